/*
 * Hosts the receipt-editing screen: a three-page ViewPager (products, receipt items, receipt
 * header) kept in step with a bottom navigation bar, plus two summary views of the app's current
 * receipt. onCreateView reads the NewReceipt argument and binds the expandable panels.
 * onViewCreated binds the remaining views, links navigation and pager in both directions, and
 * picks the start page. onResume refreshes the summary from TAppAndroBiller's receipt, and onPause
 * saves and unlocks it through the host BaseActivity. On phones in landscape, the action bar is
 * hidden and an inline search button is shown instead.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.galnolix.android.androbonownik.ui.expandablelayout.ExpandableLayout;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.receipt.model.Receipt;

public class ProductParentFragment extends BaseFragment {

    /**
     * Passed as the tag to the error handler when the summary cannot be shown.
     */
    private static final String TAG = "ProductParentFragment";

    /**
     * Argument key. When true, the screen opens on the products page instead of the receipt items
     * page.
     */
    private static final String NEW_RECEIPT = "NewReceipt";

    private boolean newReceipt = false;
    private ViewPager viewPager;

    /**
     * Menu item last checked by onPageSelected. It stays null until the first page change, which
     * is why the first item is unchecked as a fallback.
     */
    private MenuItem checkedMenuItem;

    private TextView itemsCountText, receiptNoText, tableNoText, totalText;
    private TextView headerItemsCountText, orderNoText, headerTableNoText, headerTotalText;
    private TextView kitchenCommentText;
    private TextView gastroCommentText;
    private AppCompatImageButton searchButton;
    private LinearLayout orderNoLayout;

    private ExpandableLayout largeExpandable, shortExpandable;
    private ConstraintLayout receiptInfoBar;

    /**
     * Replaces this fragment with the search fragment and adds the transaction to the back stack
     * under the class name, so Back returns here. It does nothing if the fragment is detached.
     */
    private void openSearch() {

        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                    .replace(R.id.content_frame, new ProductSearchFragment(), ProductSearchFragment.class.getName())
                    .addToBackStack(ProductSearchFragment.class.getName())
                    .commit();
        }
    }

    /**
     * Acts only when the host is a BaseActivity with an action bar controller. Landscape on a
     * non-tablet hides the action bar and shows the inline search button. Any other case restores
     * the action bar and hides the button.
     */
    private void updateLayoutForOrientation(Configuration orientation) {

        if (getActivity() != null && getActivity() instanceof BaseActivity
                && ((BaseActivity)getActivity()).getActionBarController() != null) {

            if (orientation.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && !getActivity().getResources().getBoolean(R.bool.isTablet)) {

                // In phone landscape, an expanded short panel is swapped for the large one. A
                // collapsed short panel is left as it is.
                if (shortExpandable.isExpanded()) {
                    shortExpandable.collapse();
                    largeExpandable.expand();
                }
                // The info bar is disabled only in phone landscape and is enabled again in every
                // other case.
                receiptInfoBar.setEnabled(false);
                searchButton.setVisibility(View.VISIBLE);
                ((BaseActivity)getActivity()).getActionBarController().hide();
            } else {
                receiptInfoBar.setEnabled(true);
                searchButton.setVisibility(View.GONE);
                ((BaseActivity)getActivity()).getActionBarController().show();
            }
        }
    }

    private void onSearchClick(View v) {
        openSearch();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every return to this fragment, for example after Back from search, so the
        // summary reflects edits made elsewhere.
        showReceiptSummary(getActivity());
    }

    @Override
    public void onPause() {
        // The receipt is saved before it is unlocked, and both happen before super.onPause.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).saveReceipt();
            ((BaseActivity) getActivity()).unlockReceipt();
        }

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_product_parent, container, false);

        Bundle args = getArguments();

        if(args != null){
            // A missing key keeps newReceipt false, so the receipt items page is shown first.
            newReceipt = args.getBoolean(NEW_RECEIPT, false);
        }

        // These panels are bound here because updateLayoutForOrientation, called at the end of
        // onViewCreated, needs them.
        largeExpandable = view.findViewById(R.id.expandable_large);
        shortExpandable = view.findViewById(R.id.expandable_short);
        receiptInfoBar = view.findViewById(R.id.receiptinfobar);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Shows the search action; taps on it are handled in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        orderNoLayout = view.findViewById(R.id.receiptheader_ltOrderNo);

        itemsCountText = (TextView)view.findViewById(R.id.parent_receiptshort_itemsCount);

        receiptNoText = (TextView)view.findViewById(R.id.parent_receiptshort_tvReceiptNo);
        tableNoText = (TextView)view.findViewById(R.id.parent_receiptshort_tvTableNo);
        totalText = (TextView)view.findViewById(R.id.parent_receiptshort_tvTotal);

        headerItemsCountText = view.findViewById(R.id.receiptheader_tvItemsCount);

        orderNoText = view.findViewById(R.id.receiptheader_tvOrderNo);
        headerTableNoText = view.findViewById(R.id.receiptheader_tvTableNo);
        headerTotalText = view.findViewById(R.id.receiptheader_tvTotal);

        viewPager = view.findViewById(R.id.fragment_child_viewpager);

        searchButton = view.findViewById(R.id.receiptheader_search);
        searchButton.setOnClickListener(v -> onSearchClick(v));

        // Uses the child fragment manager so the pages are nested inside this fragment's
        // lifecycle.
        final ProductPagerAdapter adapter = new ProductPagerAdapter(getChildFragmentManager());

        // Bottom Navigation View

        final BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        // Matches the starting pager page chosen below: products for a new receipt, otherwise
        // receipt items.
        bottomNavigationView.setSelectedItemId(newReceipt ? R.id.nav_receiptshort_btnProductsGroup : R.id.nav_receiptshort_btnReceiptItems);

        // Treats the navigation view's first child as its menu view and removes the padding of
        // each item's largeLabel. Items without a TextView there are skipped.
        final BottomNavigationMenuView mbnmv = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);

        for (int i = 0; i < mbnmv.getChildCount(); i++) {

            final BottomNavigationItemView navigationItemView = (BottomNavigationItemView) mbnmv.getChildAt(i);
            View view1 = navigationItemView.findViewById(R.id.largeLabel);

            if (view1 instanceof TextView) {
                ((TextView)view1).setPadding(0, 0, 0, 0);
            }
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                        switch (item.getItemId())
                        {
                            // Because getItemPosition returns POSITION_NONE, notifyDataSetChanged
                            // makes the pager treat every page as changed before switching to page
                            // 0.
                            case R.id.nav_receiptshort_btnProductsGroup:

                                adapter.notifyDataSetChanged();
                                viewPager.setCurrentItem(0);

                                return true;
                            // Menu item ids map to pager indexes 0, 1 and 2, the same order the
                            // adapter fills its list.
                            case R.id.nav_receiptshort_btnReceiptItems:

                                viewPager.setCurrentItem(1);

                                return true;
                            case R.id.nav_receiptshort_btnOptions:

                                viewPager.setCurrentItem(2);

                                return true;
                            // Changes no page. It hands off to the activity's back handling, and
                            // the event is reported as handled.
                            case R.id.nav_receiptshort_btnSend:

                                if (getActivity() != null)
                                    getActivity().onBackPressed(); // wyślij

                                return true;
                        }

                        // An unknown item id returns false, so that item is not shown as selected.
                        return false;
                    }
                }
        );

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // The page index is used directly as the menu index. For example, swiping to page 2
            // unchecks the previous item and checks menu item 2 (options).
            @Override
            public void onPageSelected(int position) {
                if (checkedMenuItem != null) {
                    checkedMenuItem.setChecked(false);
                } else {
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }

                bottomNavigationView.getMenu().getItem(position).setChecked(true);

                checkedMenuItem = bottomNavigationView.getMenu().getItem(position);

                // The receipt items page reloads its list each time it becomes current, so items
                // added on the products page appear.
                if (position == 1) {
                    for (Fragment f : getChildFragmentManager().getFragments()) {
                        if (f instanceof ReceiptItemsFragment) {
                            ((ReceiptItemsFragment) f).refreshItems();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Both listeners are registered before the adapter is set and the first page is chosen.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(newReceipt ? 0 : 1);

        kitchenCommentText = (TextView)view.findViewById(R.id.fragment_parent_kitchencomment);
        gastroCommentText = (TextView)view.findViewById(R.id.fragment_parent_comment);

        // Lets long comments scroll inside their fixed text views.
        kitchenCommentText.setMovementMethod(new ScrollingMovementMethod());
        gastroCommentText.setMovementMethod(new ScrollingMovementMethod());

        // Applies the layout for the current orientation once at creation. Later changes arrive
        // through onConfigurationChanged.
        updateLayoutForOrientation(getResources().getConfiguration());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_search) {
            openSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds three page fragments created once when the adapter is built. The list index is both
     * the pager position and the bottom menu index.
     */
    class ProductPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        ProductPagerAdapter(FragmentManager fm) {
            // Uses the legacy behaviour, under which pages receive user-visible hints as the
            // current page changes.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);

            fragments.add(0, new ProductItemsFragment());
            fragments.add(1, new ReceiptItemsFragment());
            fragments.add(2, new ReceiptHeaderFragment());
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as changed so that notifyDataSetChanged rebuilds them.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance on every call rather than creating a new fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Fills both the compact bar and the header from the current receipt. If any step throws, the
     * error is shown through the app's error handler, but only when an activity was passed in.
     */
    public void showReceiptSummary(Activity activity) {
        try {
            TAppAndroBiller App = TAppAndroBiller.getInstance();
            Receipt aReceipt = App.getReceipt();

            // Appends the count directly to the label, for example the label followed by 3.
            itemsCountText.setText(getString(R.string.lt_receiptshort_itemsCount) + aReceipt.getItemsCount());
            headerItemsCountText.setText(String.valueOf(aReceipt.getItemsCount()));

            // An order number of 0 hides both the compact order text and the header order row.
            if (aReceipt.getOrderNumber(false) == 0) {
                receiptNoText.setVisibility(View.GONE);
                orderNoLayout.setVisibility(View.GONE);
            } else {
                // The prefix is followed by the number padded to two digits, for example prefix A
                // with 7 gives A07, and 123 gives A123.
                receiptNoText.setText(getString(R.string.lt_receiptshort_orderNo) + String.format(Locale.getDefault(),"%s%02d", aReceipt.getOrderPrefix(), aReceipt.getOrderNumber(false)));
                receiptNoText.setVisibility(View.VISIBLE);
                orderNoText.setText(String.format(Locale.getDefault(),"%s%02d", aReceipt.getOrderPrefix(), aReceipt.getOrderNumber(false)));
                orderNoLayout.setVisibility(View.VISIBLE);
            }

            tableNoText.setText(getString(R.string.lt_receiptshort_tableNo) + aReceipt.getTableNo());
            headerTableNoText.setText(String.valueOf(aReceipt.getTableNo()));

            // The total uses the pattern "0.00 ", so the currency symbol follows after a space.
            totalText.setText(getString(R.string.lt_receiptshort_total) + aReceipt.getTotal().format("0.00 ") + App.getCurrencySymbol());
            headerTotalText.setText(aReceipt.getTotal().format("0.00 ") + App.getCurrencySymbol());

            String kitchenComment = aReceipt.getKitchenComment();
            String gastroComment = aReceipt.getGastroComment();

            // A null or empty comment hides the view. Otherwise the bold label is set and the
            // comment text is appended after it.
            if (kitchenComment != null && !kitchenComment.equals("")) {
                kitchenCommentText.setVisibility(View.VISIBLE);

                SpannableString string = new SpannableString(getString(R.string.fragment_productparent_KitchenCommentBold));
                // The style span covers only the label's own length, from 0 to string.length().
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), 0);

                kitchenCommentText.setText(string);
                kitchenCommentText.append(kitchenComment);
            } else {
                kitchenCommentText.setVisibility(View.GONE);
            }


            if (gastroComment != null && !gastroComment.equals("")) {
                gastroCommentText.setVisibility(View.VISIBLE);

                SpannableString string = new SpannableString(getString(R.string.fragment_productparent_GastroCommentBold));
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), 0);

                gastroCommentText.setText(string);
                gastroCommentText.append(gastroComment);
            } else {
                gastroCommentText.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // A null activity means the error is dropped without being shown.
            if (activity != null) {
                TAppAndroBiller.getErrorHandler().showError(activity, "Błąd!", TAG, e);
            }
        }

    }

    /**
     * Registers the host activity with the app singleton, clears the title and the Up arrow, and
     * enables the options menu so onCreateOptionsMenu runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TAppAndroBiller.setActivity(getActivity());

        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setTitle("");
            ((BaseActivity)getActivity()).setDisplayHomeAsUp(false);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the phone-landscape rules whenever the configuration changes while this
        // fragment is active.
        updateLayoutForOrientation(newConfig);
    }
}

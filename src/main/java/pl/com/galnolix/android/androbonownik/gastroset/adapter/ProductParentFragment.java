/*
 * Hosts the order-taking screen for the current receipt. A ViewPager holds three child pages
 * (product picker, receipt items, receipt header) and is driven by a bottom navigation bar: its
 * first three items map to pages 0 to 2, and its send item hands control to the activity's back
 * action. A short info bar and a larger header show the same receipt summary, and
 * updateReceiptInfo refreshes both on every resume. Orientation changes swap the header variant
 * and toggle the action bar and search button. Search opens a separate fragment on the back stack,
 * and destroying the screen outside a configuration change freezes the active receipt.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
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

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import order.type.OrderType;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.expandablelayout.ExpandableLayout;

public class ProductParentFragment extends ProductBaseFragment {
  /**
   * Texts of the short info bar; updateReceiptInfo fills them with labelled values.
   */
  private TextView itemsCountText;
  private TextView receiptNoText;
  private TextView tableNoText;
  private TextView totalText;
  private TextView kitchenCommentText;
  private TextView gastroCommentText;

  /**
   * Header copies of the same receipt values, filled with bare values and no label prefixes.
   */
  private TextView headerOrderNoText;
  private TextView headerTableNoText;
  private TextView headerTotalText;
  private TextView headerItemsCountText;

  /**
   * Two header variants. On a phone in landscape the large one is opened in place of the short
   * one.
   */
  private ExpandableLayout largeExpandable;
  private ExpandableLayout shortExpandable;
  private ConstraintLayout receiptInfoBar;
  private AppCompatImageButton searchButton;

  /**
   * Wraps the header order number. It is hidden together with the short bar's number when the
   * receipt has no kitchen order number.
   */
  private LinearLayout orderNoLayout;

  /**
   * Keeps one fixed instance per page. The page order in this list must match the navigation item
   * order and the indexes used with setCurrentItem.
   */
  class ProductPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();

    ProductPagerAdapter(FragmentManager fm) {
      super(fm,0);

      fragments.add(0, new ProductItemsFragment());
      fragments.add(1, new ReceiptItemsFragment());
      fragments.add(2, new ReceiptHeaderFragment());
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {

      // Reporting every page as gone makes notifyDataSetChanged rebuild the pages instead of
      // keeping them as they are. The products navigation item relies on this to refresh the
      // product page.
      return PagerAdapter.POSITION_NONE;
    }
  }

  private ViewPager viewPager;

  /**
   * Null until the first page change; before that, the first menu item is treated as the one to
   * uncheck.
   */
  private MenuItem checkedNavItem;
  /**
   * Read from the "NewReceipt" argument. A new receipt opens on the products page, and an existing
   * one opens on the receipt items.
   */
  private boolean newReceipt = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_product_parent, container, false);

    final Bundle bundle = getArguments();
    if (bundle != null) {
      newReceipt = bundle.getBoolean("NewReceipt", false);
    }

    largeExpandable = view.findViewById(R.id.expandable_large);
    shortExpandable = view.findViewById(R.id.expandable_short);
    receiptInfoBar = view.findViewById(R.id.receiptinfobar);

    return view;
  }

  /**
   * Method-reference target for the search button; the clicked view is not used.
   */
  private void onSearchClicked(View view) {
    openSearch();
  }

  private void openSearch() {
    FragmentActivity activity = getActivity();

    if (activity != null) {
      FragmentManager fm = activity.getSupportFragmentManager();
      // Unlike the login swap in the start screen, this replace is added to the back stack under
      // the search fragment's class name, so Back returns to this screen.
      FragmentTransaction ft = fm.beginTransaction()
          .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
          .replace(R.id.content_frame, new ProductSearchFragment(), ProductSearchFragment.class.getName())
          .addToBackStack(ProductSearchFragment.class.getName());
      ft.commit();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
     // While this screen is shown the toolbar title is blank and the navigation drawer is
     // disabled.
     if (getActivity() != null && getActivity() instanceof BaseActivity) {
      ((BaseActivity)getActivity()).setToolbarTitle("");
      ((BaseActivity)getActivity()).setDrawerEnabled(false);
    }

    orderNoLayout = view.findViewById(R.id.receiptheader_ltOrderNo);

    itemsCountText = view.findViewById(R.id.parent_receiptshort_itemsCount);
    receiptNoText = view.findViewById(R.id.parent_receiptshort_tvReceiptNo);
    tableNoText = view.findViewById(R.id.parent_receiptshort_tvTableNo);
    totalText = view.findViewById(R.id.parent_receiptshort_tvTotal);

    headerItemsCountText = view.findViewById(R.id.receiptheader_tvItemsCount);

    headerOrderNoText = view.findViewById(R.id.receiptheader_tvOrderNo);
    headerTableNoText = view.findViewById(R.id.receiptheader_tvTableNo);

    // Label next to the table number that tells dine-in, takeaway or plain table. Its field is
    // declared further down.
    tableNoDescText = view.findViewById(R.id.receiptheader_tvTableNoDesc);

    headerTotalText = view.findViewById(R.id.receiptheader_tvTotal);
    viewPager = view.findViewById(R.id.fragment_child_viewpager);
    searchButton = view.findViewById(R.id.receiptheader_search);
    searchButton.setOnClickListener(this::onSearchClicked);

    // Uses the child fragment manager, so the pages belong to this fragment and not to the
    // activity.
    final ProductPagerAdapter adapter = new ProductPagerAdapter(getChildFragmentManager());

    BottomNavigationView navigation = view.findViewById(R.id.bottom_navigation);

    // Selected before the listener below is attached, so this initial choice only marks the item
    // and does not move the pager.
    navigation.setSelectedItemId(newReceipt ? R.id.nav_receiptshort_btnProductsGroup : R.id.nav_receiptshort_btnReceiptItems);

    // The first child of the navigation view is taken as its menu view, and the loop strips
    // padding from each item's large label text.
    BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
    for (int i = 0; i < menuView.getChildCount(); i++) {
      final BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);

      View label = itemView.findViewById(R.id.navigation_bar_item_large_label_view);
      if (label instanceof TextView) {
        TextView tv = (TextView) label;
        tv.setPadding(0, 0, 0, 0);
      }
    }
    navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true marks the item as selected. Unknown ids return false and leave the
        // selection as it was.
        switch (item.getItemId()) {
          case R.id.nav_receiptshort_btnProductsGroup:
            // Refreshing the adapter before switching forces the product page to be rebuilt,
            // through getItemPosition returning POSITION_NONE.
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(0);
            return true;
          case R.id.nav_receiptshort_btnReceiptItems:
            viewPager.setCurrentItem(1);
            return true;
          case R.id.nav_receiptshort_btnOptions:
            viewPager.setCurrentItem(2);
            return true;
          case R.id.nav_receiptshort_btnSend:
            if (getActivity() != null) {
              // The send item does no sending here; it hands control to the activity's back
              // handling.
              getActivity().onBackPressed();
            }
            return true;
        }

        return false;
      }
    });

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int position) {
      }

      @Override
      public void onPageSelected(int position) {
        // Keeps the navigation bar in step with swipes. The previously checked item is unchecked
        // and the item at the same index as the page is checked, which relies on menu order
        // equalling page order.
        MenuItem prev = checkedNavItem != null ? checkedNavItem : navigation.getMenu().getItem(0);
        prev.setChecked(false);
        navigation.getMenu().getItem(position).setChecked(true);
        checkedNavItem = navigation.getMenu().getItem(position);

        // Przeladuj zawartosc listy
        if (position == 1) {
          // The adapter's list instance is only a fallback. After the activity is recreated,
          // FragmentPagerAdapter reattaches the restored fragment it finds by tag, so the instance
          // actually held by the child manager is preferred before the receipt items are reloaded.
          androidx.fragment.app.Fragment fragment = adapter.getItem(position);
          for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof ReceiptItemsFragment) {
              fragment = f;
            }
          }
          if (fragment instanceof ReceiptItemsFragment) {
            ((ReceiptItemsFragment)fragment).reloadItems();
          }
        }
      }
    });

    // The adapter is set only after both listeners exist.
    viewPager.setAdapter(adapter);
    // Starts on receipt items (page 1) for an existing receipt and on products (page 0) for a new
    // one, matching the navigation item chosen earlier.
    viewPager.setCurrentItem(!newReceipt ? 1 : 0);

    kitchenCommentText = view.findViewById(R.id.fragment_parent_kitchencomment);
    gastroCommentText = view.findViewById(R.id.fragment_parent_comment);

    // Umożliw przewijanie komentarzy
    kitchenCommentText.setMovementMethod(new ScrollingMovementMethod());
    gastroCommentText.setMovementMethod(new ScrollingMovementMethod());

    // Applied once here because onConfigurationChanged only reports later changes.
    applyOrientation(getResources().getConfiguration());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    {
      TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
    }

    // Powiadom Activity, ze chcemy zadawac menu
    setHasOptionsMenu(true);
  }

  /**
   * Does nothing unless the host is a BaseActivity and its getSupportActionBar() is non-null. On a landscape
   * non-tablet screen, the large header replaces the short one (only if the short one was open).
   * The info bar is disabled and the search button shown. Otherwise the info bar is enabled and
   * the search button hidden.
   */
  private void applyOrientation(Configuration newConfig) {
    if (getActivity() != null && getActivity() instanceof BaseActivity) {
      if (((BaseActivity)getActivity()).getSupportActionBar() != null) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
          !getActivity().getResources().getBoolean(R.bool.isTablet)) {
          if (shortExpandable.isExpanded()) {
            shortExpandable.collapse();
            largeExpandable.expand();
          }
          // With the action bar hidden, its search action is out of reach, so the in-layout search
          // button takes over.
          receiptInfoBar.setEnabled(false);
          searchButton.setVisibility(View.VISIBLE);
          ((BaseActivity) getActivity()).getSupportActionBar().hide();
        } else {
          receiptInfoBar.setEnabled(true);
          searchButton.setVisibility(View.GONE);
          ((BaseActivity) getActivity()).getSupportActionBar().show();
        }
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The search item belongs to the host's menu. This fragment only makes it visible, and
    // onOptionsItemSelected routes it to openSearch.
    MenuItem item = menu.findItem(R.id.action_search);
    item.setVisible(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_search) {
      openSearch();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @SuppressLint("SetTextI18n")
  public void updateReceiptInfo(Activity activity) {
    // Reads the current receipt from the application object and writes it to both the short bar
    // and the header. Any exception is shown as an error dialog when an activity is passed, and
    // otherwise dropped.
    try {
      final Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();

      itemsCountText.setText(getString(R.string.lt_receiptshort_itemsCount) + receipt.countActiveItems());
      headerItemsCountText.setText(String.valueOf(receipt.countActiveItems()));

      // A result of 0 hides the order number in both the short bar and the header. Any other value
      // shows the receipt's kitchen order label in both.
      if (receipt.nextKitchenOrderNo(false) == 0) {
        receiptNoText.setVisibility(View.GONE);
        orderNoLayout.setVisibility(View.GONE);
      } else {
        receiptNoText.setText(getString(R.string.lt_receiptshort_orderNo) + receipt.getKitchenOrderLabel());
        receiptNoText.setVisibility(View.VISIBLE);
        headerOrderNoText.setText(receipt.getKitchenOrderLabel());
        orderNoLayout.setVisibility(View.VISIBLE);
      }

      // Eat-in shows the table number with the dine-in label, and takeaway blanks the table
      // number. A null or any other dining option shows the table number with the plain table
      // label.
      if (receipt.getDiningOption() != null && receipt.getDiningOption() == OrderType.EAT_IN) {
        tableNoText.setText(getString(R.string.lt_receiptshort_tableNo) + receipt.getGastroTableNumber());
        headerTableNoText.setText(String.valueOf(receipt.getGastroTableNumber()));
        tableNoDescText.setText(R.string.dineInShort);
      } else
      if (receipt.getDiningOption() != null && receipt.getDiningOption() == OrderType.TAKEAWAY) {
        tableNoText.setText("");
        headerTableNoText.setText("");
        tableNoDescText.setText(R.string.takeawayShort);
      } else {
        tableNoText.setText(getString(R.string.lt_receiptshort_tableNo) + receipt.getGastroTableNumber());
        headerTableNoText.setText(String.valueOf(receipt.getGastroTableNumber()));
        tableNoDescText.setText(R.string.table);
      }

      // Only the short bar appends the currency, and the trailing space in the pattern separates
      // it from the amount. The header shows the amount alone.
      totalText.setText(getString(R.string.lt_receiptshort_total) + receipt.getTotalBrutto().format("0.00 ") + TAppAndroBiller.getInstance().getCurrency());
      headerTotalText.setText(receipt.getTotalBrutto().format("0.00 "));

      String kitchenComment = receipt.getKitchenComment();
      String gastroComment = receipt.getGastroInfo();

      // A null or empty comment hides its view. Otherwise a bold caption string is set first, and
      // the comment text is appended after it without the bold span.
      if (kitchenComment != null && !kitchenComment.equals("")) {
        kitchenCommentText.setVisibility(View.VISIBLE);

        SpannableString benchBold = new SpannableString(getString(R.string.fragment_productparent_KitchenCommentBold));
        benchBold.setSpan(new StyleSpan(Typeface.BOLD), 0, benchBold.length(), 0);
        kitchenCommentText.setText(benchBold);
        kitchenCommentText.append(kitchenComment);
      } else {
        kitchenCommentText.setVisibility(View.GONE);
      }

      if (gastroComment != null && !gastroComment.equals("")) {
        gastroCommentText.setVisibility(View.VISIBLE);

        SpannableString benchBold = new SpannableString(getString(R.string.fragment_productparent_GastroCommentBold));
        benchBold.setSpan(new StyleSpan(Typeface.BOLD), 0, benchBold.length(), 0);
        gastroCommentText.setText(benchBold);
        gastroCommentText.append(gastroComment);
      } else {
        gastroCommentText.setVisibility(View.GONE);
      }

    } catch (Exception e) {
      if (activity != null) AndroBaseApp.getProvider().showErrorWithCause(activity, "Błąd!", "ProductParentFragment", e);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyOrientation(newConfig);
  }

  /**
   * Bound in onViewCreated and written only by updateReceiptInfo.
   */
  private TextView tableNoDescText;

  @Override
  public void onDestroy() {
    // Skipped while the activity is being recreated for a configuration change, so rotating the
    // screen does not freeze the receipt. Any Throwable from the freeze is caught and ignored, so
    // super.onDestroy still runs.
    if (getActivity() != null && getActivity() instanceof BaseActivity) {
      if (!getActivity().isChangingConfigurations()) {
        try {
          TAppAndroBiller.getInstance().getCurrentReceipt();
          ((BaseActivity) getActivity()).freezeActiveReceipt();
          getActivity().invalidateOptionsMenu();
        } catch (Throwable e) {

        }
      }
    }

    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The receipt summary is refreshed on every onResume call, after the superclass call.
    updateReceiptInfo(getActivity());
  }
}

/*
 * Lets the user search products by a name fragment and an optional product group, shows the
 * matches in a cursor-backed list, and adds a tapped product to the current receipt. onCreate
 * picks the price level, and onViewCreated wires the widgets and loads the product groups in a
 * background task, whose result fills the group spinner and starts the first query. Each text
 * change, search action, group change or filter reset builds a fresh ProductQuery from the widget
 * state. That query runs on a new thread, and its cursor is handed back on the UI thread, where
 * the no-progress path drops results older than latestQuery. A tap either asks for a quantity or
 * price, adds the item directly, or hands it to GastrosetFragment.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.dialog.WaitDialog;
import app.data.DataException;
import app.data.DataRepository;
import app.gastro.set.DrawerState;
import app.gastro.set.Product;
import app.gastro.set.ProductGroup;
import app.gastro.set.ProductGroupList;
import app.gastro.set.ProductType;
import app.filter.criteria.ProductFilter;
import app.filter.criteria.ReportFilter;
import app.ui.progress.ProgressDialogReporter;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.LegacyBackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.PriceEditDialogFragment;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SelectionCallback;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;

public class ProductSearchFragment extends ProductBaseFragment {

    /**
     * Created in onViewCreated with no cursor. Each load swaps its cursor through changeCursor,
     * and closeCursor closes the last one when the view is destroyed.
     */
    private ProductListAdapter cursorAdapter = null;
    /**
     * Null until the background group load finishes. Spinner position n maps to index n-1 here,
     * because position 0 is the all-groups caption.
     */
    private ProductGroupList productGroups = null;
    /**
     * Last spinner position seen by the selection listener. It starts at 0 to match
     * setSelection(0), so the listener's first call does not add a second query to the explicit
     * one in onResult.
     */
    private int selectedGroup = 0;
    private EditText searchEditText;
    private Spinner groupSpinner;
    private TextView countView;
    private ListView listView;
    /**
     * Set in onCreate before the view exists. 1 keeps the price the ReceiptItem starts with, 3 and
     * 4 pick price3 and price4, and any other value picks price2.
     */
    private int priceLevel = 1;
    /**
     * Read from preferences inside the background task before any query is built. It reaches each
     * query as withExtra, which adds the hiddenOnPos condition.
     */
    private boolean hideOnPos = false;
    /**
     * Reference to the most recently requested query. reloadList compares against it by identity,
     * on the UI thread, to discard results that arrive after a newer request.
     */
    private ProductQuery latestQuery = null;

    /**
     * Immutable snapshot of one search. The type and sort flags are fixed constants, so every
     * query built here asks for all seven product types.
     */
    static class ProductQuery {
        final String nameFilter;
        final String codeFilter;
        final DataRepository.ProductField itemType;
        final boolean hasSerial;
        final int groupId;
        final boolean sortAsc = true;
        final boolean sortByName = false;
        final boolean includeArticles = true;
        final boolean includePackages = true;
        final boolean includeServices = true;
        final boolean includePrepaid = true;
        final boolean includeFuel = true;
        final boolean includeVignettes = true;
        final boolean includeGastroset = true;
        final boolean withExtra;

        private ProductQuery(String nameFilter,
                             String codeFilter,
                             DataRepository.ProductField itemType,
                             boolean hasSerial,
                             int groupId,
                             boolean withExtra) {
            this.nameFilter = nameFilter;
            this.codeFilter = codeFilter;
            this.itemType = itemType;
            this.hasSerial = hasSerial;
            this.groupId = groupId;
            this.withExtra = withExtra;
        }

        /**
         * A name is wrapped in % on both sides for a substring match, and a code gets only a
         * trailing % for a prefix match; for example, "cola" becomes "%cola%". Empty strings add
         * no condition. The type, active and hiddenOnBiller conditions are always added, while a
         * group condition is added only for groupId >= 0, so -1 means all groups.
         */
        ReportFilter[] buildConditions() {
            List<ReportFilter> conds = new ArrayList<>();
            if (!nameFilter.isEmpty()) {
                conds.add(ProductFilter.nameLike("%" + nameFilter + "%"));
            }
            if (!codeFilter.isEmpty()) {
                conds.add(ProductFilter.barcodeLike(codeFilter + "%"));
            }
            EnumSet<ProductType> types = EnumSet.noneOf(ProductType.class);
            if (includeArticles) types.add(ProductType.v00_ARTICLE);
            if (includePackages) types.add(ProductType.v01_PACKAGE);
            if (includeServices) types.add(ProductType.v02_SERVICE);
            if (includePrepaid) types.add(ProductType.v03_PREPAID);
            if (includeFuel) types.add(ProductType.v04_FUEL);
            if (includeVignettes) types.add(ProductType.v05_VIGNETTE);
            if (includeGastroset) types.add(ProductType.v06_GASTROSET);
            conds.add(ProductFilter.productTypeIn(types));
            conds.add(ProductFilter.isActiveIn(sortAsc, sortByName));
            if (withExtra) {
                conds.add(ProductFilter.hiddenOnPos());
            }
            conds.add(ProductFilter.hiddenOnBiller());
            if (groupId >= 0) {
                conds.add(ProductFilter.forProductGroup(groupId));
            }
            return conds.toArray(new ProductFilter[0]);
        }
    }

    /**
     * Reads the widgets afresh on every call, so each query reflects the text and spinner at the
     * moment it was requested.
     */
    private ProductQuery buildQuery() {
        DataRepository.ProductField type = DataRepository.ProductField.ifName;
        String fraze = searchEditText.getText().toString();
        if (fraze.isEmpty()) fraze = "";
        int groupId = -1;
        // Before the spinner gets its adapter this returns an invalid position (-1), so early
        // queries fall through to groupId -1 and search all groups.
        int pos = groupSpinner.getSelectedItemPosition();
        // position 0 is the "all product groups" entry
        if (pos > 0) {
            // For example, spinner position 3 reads productGroups.get(2). A position above 0
            // exists only after onResult has stored productGroups and set the captions.
            groupId = productGroups.get(pos - 1).getGroupId();
        }
        // The code filter is always empty here, so buildConditions never adds the barcode
        // condition for queries from this fragment.
        return new ProductQuery(fraze, "", type, false, groupId, hideOnPos);
    }

    /**
     * Used only when the item's price is zero and editing it is allowed. Accept stores the entered
     * price and adds the item. Reject only dismisses, so nothing is added to the receipt.
     */
    private void showAddProductDialog(final Receipt bill, final ReceiptItem newItem) {
        new PriceEditDialogFragment(new SelectionCallback<Decimal>() {
            @Override
            public void onReject(DialogFragment dialog, Decimal price) {
                dialog.dismiss();
            }
            @Override
            public void onAccept(DialogFragment dialog, Decimal price) {
                dialog.dismiss();
                newItem.setPrice(price, false);
                addItemAndClose(bill, newItem);
            }
        }, newItem).show(getParentFragmentManager(), "AddProductDialogFragment");
    }

    /**
     * Adds the item before asking for attributes, and only for a product with a non-empty gastro
     * attribute array. Then it shows the name and leaves the search screen through the activity's
     * back handling.
     */
    private void addItemAndClose(Receipt bill, ReceiptItem newItem) {
        bill.addItem(newItem);
        if (newItem.getProduct().getGastroAttribs() != null && newItem.getProduct().getGastroAttribs().length != 0)
            chooseAttributes(newItem);
        Toast.makeText(getActivity(), newItem.getProduct().getName(), Toast.LENGTH_SHORT).show();
        if (this.getActivity() != null)
            this.getActivity().onBackPressed();
    }

    /**
     * Closes the adapter's current cursor only if it is still open, so it can run again after the
     * adapter has already closed it.
     */
    private void closeCursor() {
        if (cursorAdapter != null) {
            Cursor c = cursorAdapter.getCursor();
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * The field accepts decimal numbers. Cancel does nothing, and OK goes through
     * onQuantityEntered. The soft keyboard is requested as visible so the user can type at once.
     */
    private void showQuantityDialog(final Receipt bill, final ReceiptItem newItem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
        final EditText inputQuantity = new EditText(this.getContext());
        alert.setTitle(R.string.fragment_receiptitems_setQuantityTitle);
        inputQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.app_cancel, null);
        alert.setPositiveButton(R.string.app_ok,
                (dialog1, id) -> onQuantityEntered(inputQuantity, newItem, bill, dialog1, id));
        alert.setView(inputQuantity);
        AlertDialog alertDialog = alert.create();
        if (alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Text that is empty or not a number makes parseDouble throw, which the catch shows as an
     * error. A zero or negative value is ignored without a message and adds nothing. For example,
     * "2.5" sets quantity 2.5 and then applies the same zero-price rule as a direct tap.
     */
    private void onQuantityEntered(final EditText inputQuantity, final ReceiptItem newItem, final Receipt bill,
                                   DialogInterface dialog, int id) {
        try {
            dialog.dismiss();
            Decimal dQty = Decimals.ofDouble(Double.parseDouble(inputQuantity.getText().toString()));
            if (dQty.isPositive()) {
                newItem.setQuantity(dQty);
                if (newItem.getPrice().isZero()) {
                    // A zero-priced item may still be added if this preference allows closed
                    // prices to change, or if the product's own price-modify level is open.
                    // Otherwise only a warning is shown.
                    final boolean allowChangeClosePrice = TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false);
                    if (allowChangeClosePrice || (newItem.getProduct().getPriceModifyLevel() == DrawerState.pml1_Open)) {
                        showAddProductDialog(bill, newItem);
                    } else {
                        AndroBaseApp.getProvider().showWarning(this.getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                    }
                } else {
                    addItemAndClose(bill, newItem);
                }
            }
        } catch (Throwable exMsg) {
            AndroBaseApp.getProvider().showErrorText(this.getActivity()
                    , this.getString(R.string.alertUi_error)
                    , exMsg.getMessage());
        }
    }

    /**
     * Takes the row's ProductId column from the adapter's cursor. A value that does not parse
     * becomes -1 before the product is loaded from the database.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = ((ProductListAdapter) parent.getAdapter()).getCursor();
        try {
            cursor.moveToPosition(position);
            int rid = TextUtils.parseIntOrDefault(cursor.getString(cursor.getColumnIndex("ProductId")), -1);
            Product item = TAppAndroBiller.getInstance().getDatabase().loadProduct(rid);
            Receipt bill = TAppAndroBiller.getInstance().getCurrentReceipt();
            // A receipt locked for gastro editing is checked first. After it, shouldShowRating can
            // block the addition with its own warning.
            if (bill.isLockedForEditionGastro()) {
                AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            } else if (this.shouldShowRating(bill)) {
                AndroBaseApp.getProvider().showWarning(this.getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToSerialConditions);
            } else {
                ReceiptItem newItem = new ReceiptItem(bill, item, null);
                // Any type other than gastroset is added as one receipt item. A gastroset goes to
                // its own screen instead.
                if (item.getProductType() != ProductType.v06_GASTROSET) {
                    // For price level 1 the price the ReceiptItem constructor gave it is kept. For
                    // example, level 3 uses price3, while level 2 or 7 both fall to price2.
                    if (priceLevel != 1) {
                        Decimal price;
                        switch (priceLevel) {
                            case 3:
                                price = item.getPrice3();
                                break;
                            case 4:
                                price = item.getPrice4();
                                break;
                            default:
                                price = item.getPrice2();
                                break;
                        }
                        newItem.setPrice(price, true);
                    }

                    // The quantity prompt appears when description4 holds the "@WR" or "@QR"
                    // marker, or when the product flags weight or quantity as required. The
                    // zero-price check then happens after the quantity is entered.
                    if ((item.getDescription4() != null && (item.getDescription4().contains("@WR") ||
                            item.getDescription4().contains("@QR"))) ||
                            item.isWeightRequired() ||
                            item.isQuantityRequired())
                        showQuantityDialog(bill, newItem);
                    else {
                        // The same zero-price rule as in onQuantityEntered, for items that need no
                        // quantity prompt.
                        if (newItem.getPrice().isZero()) {
                            final boolean allowChangeClosePrice = TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false);
                            if (allowChangeClosePrice || (newItem.getProduct().getPriceModifyLevel() == DrawerState.pml1_Open)) {
                                showAddProductDialog(bill, newItem);
                            } else {
                                AndroBaseApp.getProvider().showWarning(this.getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                            }
                        } else {
                            addItemAndClose(bill, newItem);
                        }
                    }
                } else {
                    // The set is applied with the current session. The item and its set go into
                    // the SessionHolder singleton before GastrosetFragment replaces this screen.
                    // Because of addToBackStack, Back returns here.
                    newItem.getGastroSet().applyGastroSet(TAppAndroBiller.getInstance().getSession());
                    SessionHolder holder = SessionHolder.getInstance();
                    holder.selectedItem = newItem;
                    holder.gastroSet = newItem.getGastroSet();
                    if (this.getActivity() != null) {
                        GastrosetFragment gastrosetFragment = new GastrosetFragment();
                        this.getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                                .replace(R.id.content_frame, gastrosetFragment, GastrosetFragment.class.getName())
                                .addToBackStack(GastrosetFragment.class.getName())
                                .commit();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the tap handling, such as loading the product, ends here and is shown
            // with its cause.
            AndroBaseApp.getProvider().showErrorWithCause(this.getActivity(),
                    this.getString(R.string.alertUi_error),
                    e.getMessage(), e);
        }

    }

    /**
     * Only the search IME action is consumed. It runs a refresh behind a progress dialog from the
     * top of the list and hides the keyboard. Other actions return false so default handling
     * proceeds.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            refreshListView(buildQuery(), 0);
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread. changeCursor also closes the previous cursor. A pos of -1 leaves the
     * scroll position alone. The finally block releases the progress reporter even when binding
     * fails, so the blocking dialog does not stay up.
     */
    private void onCursorLoaded(Cursor data, int pos, ProgressDialogReporter progress) {
        try {
            cursorAdapter.changeCursor(data);
            if (cursorAdapter.getCount() > 0 && pos >= 0) {
                listView.setSelection(pos);
            }
            showCount(data);
        } catch (Throwable ex) {
            AndroBaseApp.getProvider().showException(getActivity(), R.string.fragment_productlist_errorDbRead, ex);
        } finally {
            progress.release();
        }
    }

    /**
     * Runs on the worker thread started by refreshListView. If the fragment has lost its activity,
     * the new cursor is closed and the dialog released here, because no UI callback will run to do
     * it.
     */
    private void loadListInBackground(ProgressDialogReporter progress,
                                      ProductQuery filter,
                                      int pos) {
        try {
            progress.onMessage(getString(R.string.fragment_productlist_progressReadDb));
            Cursor data = ((ProductListAdapter) cursorAdapter).queryProducts(filter);
            progress.onMessage(getString(R.string.fragment_productlist_progressLoadingList));
            FragmentActivity activity = getActivity();
            if (activity == null) {
                data.close();
                progress.release();
                return;
            }
            activity.runOnUiThread(() -> onCursorLoaded(data, pos, progress));
        } catch (Throwable ex) {
            AndroBaseApp.getProvider().showException(getActivity(), R.string.fragment_productlist_errorDbRead, ex);
            progress.release();
        }
    }

    /**
     * Same binding as onCursorLoaded, but for the no-progress path, so there is no dialog to
     * release.
     */
    private void updateListOnUi(Cursor data, int pos) {
        try {
            cursorAdapter.changeCursor(data);
            if (cursorAdapter.getCount() > 0 && pos >= 0) {
                listView.setSelection(pos);
            }
            showCount(data);
        } catch (Throwable ex) {
            AndroBaseApp.getProvider().showException(getActivity(), R.string.fragment_productlist_errorDbRead, ex);
        }
    }

    /**
     * Worker-thread counterpart of loadListInBackground without a dialog. For example, if typing
     * "co" then "col" starts two threads and the "co" result arrives last, its query no longer
     * equals latestQuery, so its cursor is closed instead of shown.
     */
    private void reloadList(ProductQuery filter, int pos) {
        try {
            Cursor data = ((ProductListAdapter) cursorAdapter).queryProducts(filter);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                data.close();
                return;
            }
            activity.runOnUiThread(() -> {
                if (filter != latestQuery) {
                    data.close();
                    return;
                }
                updateListOnUi(data, pos);
            });
        } catch (Throwable ex) {
            AndroBaseApp.getProvider().showException(getActivity(), R.string.fragment_productlist_errorDbRead, ex);
        }
    }

    /**
     * latestQuery is set first, so any no-progress load still running is dropped when it finishes.
     * The dialog cannot be cancelled and stays up until loadListInBackground or onCursorLoaded
     * releases the reporter.
     */
    private void refreshListView(final ProductQuery filter, final int pos) {
        latestQuery = filter;
        WaitDialog dlg = new WaitDialog(getActivity());
        dlg.setTitle("");
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.setProgressStyle(WaitDialog.STYLE_SPINNER);
        dlg.show();

        final ProgressDialogReporter progress = new ProgressDialogReporter(dlg, getActivity());

        new Thread(() -> loadListInBackground(progress, filter, pos),
                getClass().getSimpleName() + ".refreshListView").start();
    }

    /**
     * Used for keystrokes, so nothing blocks the screen while the user types. Stale results are
     * filtered through latestQuery in reloadList.
     */
    private void refreshListViewWithoutProgress(ProductQuery filter, int pos) {
        latestQuery = filter;
        new Thread(() -> reloadList(filter, pos),
                getClass().getSimpleName() + ".refreshListViewWithoutProgress").start();
    }

    /**
     * Shows the number of rows in the cursor that was just bound, which can be 0 for an empty
     * result.
     */
    private void showCount(Cursor cr) {
        countView.setText(String.valueOf(cr.getCount()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing the text fires the TextWatcher, which starts a no-progress load. The
        // refreshListView that follows replaces latestQuery, so that earlier load is discarded. If
        // the group was not 0, the spinner listener can request one more refresh.
        if (item.getItemId() == R.id.action_clearFilters) {
            searchEditText.setText("");
            groupSpinner.setSelection(0);
            refreshListView(buildQuery(), 0);
            if (this.getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.requireView().getWindowToken(), 0);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.acty_pl_lvItems);
        searchEditText = view.findViewById(R.id.acty_pl_etContext);
        countView = view.findViewById(R.id.acty_pl_tvTabItemsCount);
        groupSpinner = view.findViewById(R.id.acty_pl_spProductGroup);

        boolean showAbbrevName = TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
        // priceLevel is already set, because onCreate runs before onViewCreated. The adapter
        // starts with a null cursor until the first load binds one.
        cursorAdapter = new ProductListAdapter(getActivity(), null, false, priceLevel, showAbbrevName);
        listView.setAdapter(cursorAdapter);

        listView.setEmptyView(view.findViewById(android.R.id.empty));

        listView.setOnItemClickListener((parent, view1, position, id)
                -> onItemClick(parent, view1, position, id));

        searchEditText.setOnEditorActionListener((v, actionId, event)
                -> onEditorAction(v, actionId, event));
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change starts its own thread with pos -1, so the list keeps its scroll position
            // while typing.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshListViewWithoutProgress(buildQuery(), -1);
            }
        });

        // compute runs off the UI thread and reads hideOnPos and the groups; onResult then builds
        // the spinner. A null result leaves the spinner empty and starts no list load.
        new LegacyBackgroundTask(getActivity(), new LegacyBackgroundTask.LegacyCallback() {

            @Override
            public void onResult(Object result) {
                if (result != null) {
                    productGroups = (ProductGroupList) result;
                    List<String> caption = new ArrayList<>();
                    // The all-groups caption goes first, so caption index equals group index plus
                    // one, which is the offset buildQuery relies on.
                    caption.add(getString(R.string.fragment_productlist_allProductGroups));
                    {
                        if (productGroups != null) {
                            for (ProductGroup item : productGroups.getItems()) {
                                caption.add(item.getName());
                            }
                        }
                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item, caption);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    groupSpinner.setAdapter(dataAdapter);
                    groupSpinner.setSelection(0);
                    groupSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Only a real change of position triggers a refresh behind the
                            // progress dialog. The position is recorded in either case.
                            if (i != selectedGroup) {
                                refreshListView(buildQuery(), 0);
                            }
                            selectedGroup = i;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    // Initial load after the groups exist, with pos -1 so no row is selected.
                    refreshListView(buildQuery(), -1);
                }
            }

            @Override
            public Object compute() throws DataException {
                try {
                    // Defaults to true, so hiddenOnPos is part of each query unless the preference
                    // turns it off.
                    hideOnPos = TAppAndroBiller.getInstance().getPreferences().getBoolean("syncList_HideOnPos", true);
                    return TAppAndroBiller.getInstance().getDatabase().loadProductGroups(false, true, true, false, true);


                } catch (DataException ex) {
                    // The failure is logged and rethrown, so the task's own handling decides what
                    // reaches onResult.
                    BaseApplication.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                    throw ex;
                }
            }
        }, null).startTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer is disabled and the action bar shown only when the host is a BaseActivity.
        TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
        if (this.getActivity() != null && (this.getActivity() instanceof BaseActivity)) {
            ((BaseActivity) this.getActivity()).setDrawerEnabled(false);
            ((BaseActivity) this.getActivity()).getSupportActionBar().show();
        }

        setHasOptionsMenu(true);
        Receipt bill = null;
        try {
            // Uses the current receipt's price level. If getting it throws, the stored preference
            // is used instead, with default 1.
            bill = TAppAndroBiller.getInstance().getCurrentReceipt();
            priceLevel = bill.getCurrentPriceLevel();
        } catch (Exception ex) {
            priceLevel = TAppAndroBiller.getInstance().getPreferences().getInt("pl.com.galnolix.android.androbiller.priceLevel", 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Makes the clear-filters action visible while this fragment's menu is shown.
        menu.findItem(R.id.action_clearFilters).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_product_search, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cursor is closed after the list view is gone, so no view still reads from it.
        closeCursor();
    }
}

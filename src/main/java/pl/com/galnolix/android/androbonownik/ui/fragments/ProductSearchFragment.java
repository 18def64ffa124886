/*
 * Lets the user find products by name text and product group, then add the tapped product to the
 * current receipt. Each filter change builds a new SearchCriteria, queries products on a new
 * thread and passes the cursor back to the UI thread for the list adapter. Typing reloads without
 * a progress window and drops results whose criteria are no longer latestCriteria, while search,
 * group change and clearing show a WaitDialog. A tap either adds the item at once, asks first for
 * a quantity and/or price through dialogs, or hands a gastro set to GastroSetSession and creates a
 * GastroSetFragment. Product groups and the HideOnPos parameter load in the background before the
 * first list load.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.DialogResultListener;
import pl.com.galnolix.android.androbonownik.ui.dialogs.EnterPriceForItemDialog;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.model.PriceMode;
import pl.com.galnolix.android.data.model.Product;
import pl.com.galnolix.android.data.model.ProductGroup;
import pl.com.galnolix.android.data.model.ProductGroupList;
import pl.com.galnolix.android.data.model.ProductType;
import pl.com.galnolix.android.data.query.ProductFilter;
import pl.com.galnolix.android.data.query.ProductFilters;
import pl.com.galnolix.android.data.receipt.Receipt;
import pl.com.galnolix.android.data.receipt.ReceiptItem;
import pl.com.galnolix.android.data.search.SearchMode;
import pl.com.galnolix.android.tasks.ProgressHandler;
import pl.com.galnolix.android.widgets.WaitDialog;
import pl.com.galnolix.numbers.decimal.Decimal;
import pl.com.galnolix.numbers.decimal.Decimals;
import pl.com.galnolix.utils.text.StringUtils;

public class ProductSearchFragment extends ReceiptItemsBaseFragment {

    /**
     * Created with no cursor during view setup; every reload swaps its cursor, and product queries
     * run through it.
     */
    private ProductCursorAdapter adapter = null;

    private ListView productList;

    private EditText searchText;

    /**
     * Null until the background load finishes; spinner position n greater than 0 maps to the group
     * at index n-1 of this list.
     */
    private ProductGroupList productGroups = null;

    private Spinner groupSpinner;

    private TextView itemsCountView;

    /**
     * Last spinner position seen by the listener; a reload happens only when a new position
     * differs from it.
     */
    private int selectedGroupPosition = 0;

    /**
     * Loaded from the HideOnPos database parameter in the background; passed to SearchCriteria as
     * includeExtra.
     */
    private boolean hideOnPos = false;

    /**
     * 1 keeps the product's default price; any other value makes new items start at the product's
     * second price.
     */
    private int priceLevel = 1;

    /**
     * Criteria of the most recent reload request; no-progress results are shown only while their
     * criteria are still this same object.
     */
    private SearchCriteria latestCriteria = null;

    /**
     * Last step of every add path: the item joins the receipt, a non-empty serial number array
     * triggers requestSerialNumbers, the product name is toasted and the back press leaves the
     * search screen.
     */
    private void finishAddingItem(Receipt receipt, ReceiptItem item) {

        receipt.addItem(item);
        if (item.getProduct().getSerialNumbers() != null && item.getProduct().getSerialNumbers().length != 0) {
            requestSerialNumbers(item);
        }

        Toast.makeText(this.s(), item.getProduct().getName(), Toast.LENGTH_SHORT).show();
        if (this.s() != null) {
            this.s().onBackPressed();
        }
    }

    /**
     * Runs on the quantity dialog's OK. Text is parsed as a double, so "1.5" gives quantity 1.5,
     * while empty or malformed text throws and ends in the error alert below. A zero or negative
     * value adds nothing.
     */
    private void applyEnteredQuantity(EditText editText, ReceiptItem item, Receipt receipt, DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
            Decimal blu = Decimals.valueOf(Double.parseDouble(editText.getText().toString()));
            if (blu.isPositive()) {
                item.setQuantity(blu);

                // A zero value may continue only through the price dialog, and only when the
                // changeCloseItemPrice preference is on or the product has the open price mode;
                // otherwise the user is told and the item is dropped.
                if (item.getValue().isZero()) {
                    if (!TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false) &&
                            item.getProduct().getPriceMode() != PriceMode.pml1_Open) {
                        TAppAndroBiller.getAlertUi().showInfo(s(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                        return;
                    }
                    showPriceDialog(receipt, item);
                } else
                    finishAddingItem(receipt, item);
            }
        } catch (Throwable ex) {
            TAppAndroBiller.getAlertUi().showAlert(s(), this.a(R.string.alertUi_error), ex.getMessage());
        }
    }

    /**
     * Builds a dialog around one decimal-number EditText; cancel just closes it, OK hands the text
     * to applyEnteredQuantity.
     */
    private void showQuantityDialog(Receipt receipt, ReceiptItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.q());

        final EditText editText = new EditText(q());

        builder.setTitle(R.string.fragment_receiptitems_setQuantityTitle);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> applyEnteredQuantity(editText, item, receipt, dialog, which));
        builder.setView(editText);

        AlertDialog dialog = builder.create();

        // getWindow can return null; when it does not, the soft keyboard is requested visible so
        // the number can be typed at once.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Accepting sets the entered price on the item and completes the add; rejecting leaves the
     * item off the receipt.
     */
    private void showPriceDialog(Receipt receipt, ReceiptItem item) {
        EnterPriceForItemDialog newFragment = new EnterPriceForItemDialog(new DialogResultListener<Decimal>() {
            @Override
            public void onAccept(DialogFragment fragment, Decimal price) {
                fragment.a();
                item.setPrice(price, false);
                finishAddingItem(receipt, item);
            }

            @Override
            public void onReject(DialogFragment fragment, Decimal price) {
                fragment.a();
            }
        }, item);

        newFragment.a(this.x(), "AddProductDialogFragment");
    }

    /**
     * Tap handler: moves the adapter's cursor to the tapped row, loads the product by its
     * ProductId column and decides how the item is added. Checks run in order: locked receipt,
     * then blocksAddingDueToSerialNumbers, then product type. Any exception ends in an error
     * alert.
     */
    private void addProductToReceipt(AdapterView parent, View l, int position, long id) {

        ProductCursorAdapter ca = (ProductCursorAdapter) parent.getAdapter();
        Cursor c = ca.getCursor();
        c.moveToPosition(position);

        try {
            // A ProductId that does not parse becomes -1 before the database lookup.
            int productId = StringUtils.parseInt(c.getString(c.getColumnIndex("ProductId")), -1);
            Product product = TAppAndroBiller.getInstance().getDatabase().getProduct(productId);
            Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();

            if (receipt.isLocked()) {
                TAppAndroBiller.getAlertUi().showInfo(s(), R.string.receipt_edit_isLocked);
            } else if (this.blocksAddingDueToSerialNumbers(receipt)) {
                TAppAndroBiller.getAlertUi().showInfo(s(), R.string.fragment_productitems_cantAddItemToReceiptDueToSerialConditions);
            } else {
                ReceiptItem item = new ReceiptItem(receipt, product, null);

                if (product.getType() != ProductType.v06_GASTROSET) {

                    // With price level 2, for example, the item starts at the product's second
                    // price instead of its default.
                    if (priceLevel != 1)
                        item.setPrice(product.getSecondPrice(), true);

                    // Products marked @WR or @QR, needing a quantity or allowing a fractional one
                    // go through the quantity dialog, which then applies the zero-value check
                    // itself.
                    if (product.getAttributes().contains("@WR") ||
                            product.getAttributes().contains("@QR") ||
                            product.requiresQuantity() ||
                            product.hasFractionalQuantity())
                        showQuantityDialog(receipt, item);
                    else if (item.getValue().isZero()) {
                        // Without a quantity prompt the same zero-value rule applies here: price
                        // dialog only when the preference or open price mode allows it.
                        if (!TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false) &&
                                item.getProduct().getPriceMode() != PriceMode.pml1_Open) {
                            TAppAndroBiller.getAlertUi().showInfo(s(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                            return;
                        }
                        showPriceDialog(receipt, item);
                    } else
                        finishAddingItem(receipt, item);
                } else {
                    // A gastro set is configured with the app's gastro configuration and stored
                    // with its item in the GastroSetSession instance instead of being added here;
                    // GastroSetFragment is created only when s() is non-null.
                    item.getGastroSet().configure(TAppAndroBiller.getInstance().getGastroConfig());

                    GastroSetSession gastr = GastroSetSession.getInstance();
                    gastr.receiptItem = item;
                    gastr.gastroSet = item.getGastroSet();
                    if (this.s() != null) {
                        this.s().m().a().a(R.anim.fadein, R.anim.fadeout)
                                .b(R.id.content_frame, new GastroSetFragment(), GastroSetFragment.class.getName())
                                .a(GastroSetFragment.class.getName()).b();
                    }
                }
            }
        } catch (Exception ex) {
            TAppAndroBiller.getAlertUi().showException(s(), a(R.string.alertUi_error), ex.getMessage(), ex);
        }
    }

    /**
     * Metoda budująca obiekty kryteriów w oparciu o kontrolki widoku.
     */
    private SearchCriteria buildSearchCriteria() {
        // The name text becomes the contains text, the start text is always empty and the mode is
        // SearchMode.ifName. Spinner position 0 leaves groupId at -1, meaning no group filter;
        // position 3, for instance, takes the id of productGroups.getGroup(2). Each call returns a
        // new object, which reloadList relies on to tell stale results apart.
        SearchCriteria retval;
        SearchMode st = SearchMode.ifName;
        String cText = this.searchText.getText().toString();
        String stText = "";

        if (cText.isEmpty()) {
            cText = "";
        }

        int groupId = -1;
        int spinSelection = groupSpinner.getSelectedItemPosition();

        if (spinSelection > 0) { // zero odpowiada wybraniu wpisu: "wszystkie grupy"
            groupId = productGroups.getGroup(spinSelection - 1).getId();
        }

        retval = new SearchCriteria(cText,
                stText,
                st,
                false,
                groupId,
                hideOnPos);

        return retval;
    }

    /**
     * Only the keyboard's search action reloads (with progress, scrolled to the top) and hides the
     * keyboard; returning false for other actions leaves them to default handling.
     */
    private boolean onSearchSubmitted(TextView v, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            refreshListAsync(this.buildSearchCriteria(), 0);
            InputMethodManager imm = (InputMethodManager) t().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }

        return false;
    }

    /**
     * Prywatna metoda prezentująca rekordy na liście.
     * <p>
     * Po zakończeniu zamyka okno postępu.
     *
     * @param records Cursor z rekordami do wyświetlenia.
     */
    private void updateListWithProgress(Cursor records, final int restorePosition, ProgressHandler progress) {
        // Runs on the UI thread. restorePosition -1 leaves the list position as the new cursor
        // puts it, 0 or more selects that row when rows exist. The finally block closes the
        // progress window even if showing the cursor fails.
        try {
            adapter.changeCursor(records);
            if (adapter.getCount() > 0 && restorePosition >= 0) {
                productList.setSelection(restorePosition);
            }

            showItemCount(records);
        } catch (Throwable ex) {
            TAppAndroBiller.getAlertUi().showError(s(), R.string.fragment_productlist_errorDbRead, ex);
        } finally {
            progress.close();
        }
    }

    /**
     * Same as updateListWithProgress but with no progress window; used by the typing-driven
     * reload.
     */
    private void updateList(Cursor records, final int restorePosition) {
        try {

            // we don't need to close previous cursor. Framework will do it for us (eventually).
            adapter.changeCursor(records);
            if (adapter.getCount() > 0 && restorePosition >= 0) {
                productList.setSelection(restorePosition);
            }

            showItemCount(records);
        } catch (Throwable ex) {
            TAppAndroBiller.getAlertUi().showError(s(), R.string.fragment_productlist_errorDbRead, ex);
        }
    }

    private void showItemCount(Cursor cursor) {
        itemsCountView.setText(String.valueOf(cursor.getCount()));
    }

    /**
     * Prywatna metoda ponownie prezentująca dane w oparciu
     * o podane kryteria.
     * <p>
     * Pobieranie danych odbywa się w wątku innym
     * od wątku interfejsu. Podczas odczytu listy rekordów
     * prezentowane jest okno postępu.
     */
    private void refreshListAsync(final SearchCriteria criteria,
                                  final int restorePosition) {
        // Set before the thread starts, so a no-progress reload already in flight finds itself
        // stale when it completes.
        latestCriteria = criteria;

        // Not cancelable; closed by updateListWithProgress or by the error path in
        // loadListInBackground.
        WaitDialog progress = new WaitDialog(s());
        progress.setTitle("");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        // The background thread sets messages on and closes the dialog through this handler.
        ProgressHandler proch = new ProgressHandler(progress, s());

        Thread reloader = new Thread(
                () -> loadListInBackground(proch, criteria, restorePosition),
                this.getClass().getSimpleName() + ".refreshListView");

        reloader.start();
    }

    /**
     * Odświeża listę w wątku rozłącznym z wątkiem interfejsu, bez okna postępu.
     */
    private void refreshListWithoutProgress(final SearchCriteria criteria,
                                            final int restorePosition) {

        // Each keystroke starts its own thread; latestCriteria marks which of the possibly
        // overlapping queries may still update the list.
        latestCriteria = criteria;
        Thread reloader = new Thread(
                () -> reloadList(criteria, restorePosition),
                this.getClass().getSimpleName() + ".refreshListViewWithoutProgress");

        reloader.start();
    }

    /**
     * Runs on the reloader thread: queries through the adapter with status messages, then posts
     * the cursor to the UI thread. On failure it reports the error and closes the progress window
     * itself, because updateListWithProgress will not run.
     */
    private void loadListInBackground(ProgressHandler progress,
                                      SearchCriteria criteria,
                                      int restorePosition) {

        try {
            progress.setMessage(a(R.string.fragment_productlist_progressReadDb));
            Cursor cur = adapter.queryProducts(criteria);
            progress.setMessage(a(R.string.fragment_productlist_progressLoadingList));

            // Zwolnienie wątku reloadera i wysłanie wiadomości do pętli komunikatów
            // odpowiedzialnej za prezentację interfejsu.
            t().runOnUiThread(
                () -> updateListWithProgress(cur, restorePosition, progress)
            );
        } catch (Throwable ex) {
            TAppAndroBiller.getAlertUi().showError(s(), R.string.fragment_productlist_errorDbRead, ex);
            progress.close();
        }

    }

    /**
     * Queries off the UI thread, then on the UI thread shows the cursor only if criteria is still
     * the object in latestCriteria, otherwise closes it. Example: typing "a" then "ab" quickly
     * starts two queries; if the "a" query finishes after "ab" was requested, its cursor is closed
     * rather than shown.
     */
    private void reloadList(SearchCriteria criteria,
                            int restorePosition) {

        try {
            Cursor cur = adapter.queryProducts(criteria);
            t().runOnUiThread(() -> {
                if (criteria == latestCriteria) {
                    updateList(cur, restorePosition);
                } else if (cur != null) {
                    cur.close();
                }
            });
        } catch (Throwable ex) {
            TAppAndroBiller.getAlertUi().showError(s(), R.string.fragment_productlist_errorDbRead, ex);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_search, container, false);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);

        // Makes the clear-filters action visible on top of what the superclass set up.
        MenuItem clearFilters = menu.findItem(R.id.action_clearFilters);
        clearFilters.setVisible(true);
    }

    /**
     * Wires the list, search box and text watcher, then loads product groups and HideOnPos in the
     * background; the spinner and the first list load are set up only once those arrive.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        productList = (ListView) view.findViewById(R.id.acty_pl_lvItems);
        searchText = (EditText) view.findViewById(R.id.acty_pl_etContext);
        itemsCountView = (TextView) view.findViewById(R.id.acty_pl_tvTabItemsCount);
        groupSpinner = (Spinner) view.findViewById(R.id.acty_pl_spProductGroup);

        boolean abbr = TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
        // The adapter starts without a cursor and takes priceLevel and the name-abbreviation
        // preference as they are at this point.
        adapter = new ProductCursorAdapter(s(), null, false, priceLevel, abbr);
        productList.setAdapter(adapter);

        View emptyView = view.findViewById(android.R.id.empty);
        productList.setEmptyView(emptyView);
        productList.setOnItemClickListener(
            (p,l,pos,ln) -> addProductToReceipt(p,l,pos,ln)
        );

        searchText.setOnEditorActionListener(
            (v,i,e) -> onSearchSubmitted(v,i,e)
        );

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including the setText("") from clear filters, starts a
                // no-progress reload with restorePosition -1.
                refreshListWithoutProgress(buildSearchCriteria(), -1);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        (new BackgroundTask(s(), new BackgroundTask.Job() {

            @Override
            public Object doInBackground() throws DataException {
                try {
                    // Boolean.parseBoolean gives true only for "true" in any case, so null or any
                    // other value means false.
                    hideOnPos = Boolean.parseBoolean(TAppAndroBiller.getInstance().getDatabase().getParameter("AndroBiller", "HideOnPos"));
                    return TAppAndroBiller.getInstance().getDatabase().getProductGroups(false, true, true, false, true);
                } catch (DataException ex) {
                    // Logged, then rethrown so the failure leaves this job.
                    TAppAndroBiller.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                    throw (ex);
                }
            }

            @Override
            public void onFinished(Object result) {
                // A null result leaves the spinner without entries and skips the initial list
                // load.
                if (result == null) return;

                productGroups = (ProductGroupList) result;

                //---------------------------------------------------------------
                // W filtrowaniu produktów zostanie uwzględniona grupa
                // wyłącznie wówczas, gdy wybrana zostanie inna pozycja niż
                // pierwsza ("wszystkie grupy").
                //---------------------------------------------------------------

                List<String> spinnerArray = new ArrayList<String>();
                // Entry 0 is "all groups", so each group name sits one position after its index in
                // productGroups, matching buildSearchCriteria.
                spinnerArray.add("" + a(R.string.fragment_productlist_allProductGroups));

                if (productGroups != null) {
                    for (ProductGroup group : productGroups.getGroups()) {
                        spinnerArray.add(group.getName());
                    }
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                        t(), R.layout.spinner_item, spinnerArray);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(spinnerArrayAdapter);
                // Set before the listener is attached; with selectedGroupPosition also 0, a first
                // position-0 callback does not reload, so the load below is the initial one.
                groupSpinner.setSelection(0);

                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != selectedGroupPosition) {
                            // wybrano inną niż poprzednio grupę
                            refreshListAsync(buildSearchCriteria(), 0);
                        }

                        selectedGroupPosition = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                refreshListAsync(buildSearchCriteria(), -1);
            }
        }, null)).execute();
    }

    /**
     * Clear filters empties the search text and resets the group to "all groups" before reloading
     * from the top; the setText also fires the text watcher's own reload. Other items go to the
     * superclass.
     */
    @Override
    public boolean a(MenuItem item) {
        if (item.getItemId() == R.id.action_clearFilters) {
            searchText.setText("");
            groupSpinner.setSelection(0);
            refreshListAsync(this.buildSearchCriteria(), 0);

            if (this.s() != null) {
                InputMethodManager imm = (InputMethodManager) this.s().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.G().getWindowToken(), 0);
            }

            return true;
        }

        return super.a(item);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // Registers s() with the app and, when it is a BaseActivity, turns its navigation off.
        TAppAndroBiller.registerActivity(s());

        if (this.s() != null && this.s() instanceof BaseActivity) {
            ((BaseActivity) this.s()).setNavigationEnabled(false);
            ((BaseActivity) this.s()).f().b();
        }

        this.b(true);

        // Read with default 1; addProductToReceipt consults it on every add.
        priceLevel = TAppAndroBiller.getInstance().getPreferences().getInt("pl.com.galnolix.android.androbiller.priceLevel", 1);
    }

    /**
     * Snapshot of one search request: text, name mode, group and includeExtra. The include flags
     * are constants: all seven product types, includeActive true, includeClosed false. reloadList
     * compares instances by identity.
     */
    static class SearchCriteria {
        final String containsText;
        final String startsWithText;
        final SearchMode nameMode;
        final boolean flag;
        /**
         * -1 means no group filter.
         */
        final int groupId;
        final boolean includeActive = true;
        final boolean includeClosed = false;
        final boolean includeArticles = true;
        final boolean includePackages = true;
        final boolean includeServices = true;
        final boolean includePrepaid = true;
        final boolean includeFuel = true;
        final boolean includeVignettes = true;
        final boolean includeGastroSets = true;
        /**
         * Set from hideOnPos; true adds the notHiddenOnPos filter.
         */
        final boolean includeExtra;

        private SearchCriteria(String containsText,
                               String startsWithText,
                               SearchMode nameMode,
                               boolean flag,
                               int groupId,
                               boolean includeExtra) {
            this.containsText = containsText;
            this.startsWithText = startsWithText;
            this.nameMode = nameMode;
            this.flag = flag;
            this.groupId = groupId;
            this.includeExtra = includeExtra;
        }


        /**
         * Turns the fields into an ordered filter array. Example: text "ab", group 7, includeExtra
         * true gives contains("%ab%"), ofTypes(all seven), withState(true, false),
         * notHiddenOnPos(), defaults(), inGroup(7). Empty text drops the contains filter; groupId
         * -1 drops the group one.
         */
        ProductFilter[] buildQueryArgs() {
            ArrayList<ProductFilter> args = new ArrayList<ProductFilter>();

            if (!this.containsText.isEmpty()) {
                args.add(ProductFilters.contains("%" + this.containsText + "%"));
            }

            if (!this.startsWithText.isEmpty()) {
                args.add(ProductFilters.startsWith(this.startsWithText + "%"));
            }

            // zbiór typów produktów
            EnumSet<ProductType> set =
                    EnumSet.noneOf(ProductType.class);
            // All include flags are constant true, so the set always holds all seven types.
            if (includeArticles) set.add(ProductType.v00_ARTICLE);
            if (includePackages) set.add(ProductType.v01_PACKAGE);
            if (includeServices) set.add(ProductType.v02_SERVICE);
            if (includePrepaid) set.add(ProductType.v03_PREPAID);
            if (includeFuel) set.add(ProductType.v04_FUEL);
            if (includeVignettes) set.add(ProductType.v05_VIGNETTE);
            if (includeGastroSets) set.add(ProductType.v06_GASTROSET);

            args.add(ProductFilters.ofTypes(set));
            args.add(ProductFilters.withState(includeActive, includeClosed));

            if (this.includeExtra) {
                args.add(ProductFilters.notHiddenOnPos());
            }

            args.add(ProductFilters.defaults());

            //----------------------------------------------------------
            // jeżeli ma być dobierana grupa produktów, to trzeba dodać
            // kryterium grupy
            //----------------------------------------------------------

            if (this.groupId != -1) {
                args.add(ProductFilters.inGroup(this.groupId));
            }

            return args.toArray(new ProductFilter[0]);
        }

    }

}

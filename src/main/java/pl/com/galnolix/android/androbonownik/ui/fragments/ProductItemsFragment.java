/*
 * Shows a browsable catalog of product groups and products in a RecyclerView and turns a tap on a
 * product into a new line on the current receipt. onViewCreated loads the group tree on a
 * background task and fills the adapter with the root groups. Tapping a group runs loadGroup,
 * which shows that group's sorted subgroups followed by its filtered products and stores a copy of
 * the group in currentGroup. The back button, the group name header and the hardware back key use
 * currentGroup to climb to the parent group or back to the root through loadRootItems. A tapped
 * product passes canAddItem, may need a quantity or a price, and ends in addItemToReceipt, which
 * offers an undo. Long presses open image dialogs, and the picked images come back through
 * onActivityResult to be stored in the configured images folder.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.TypedBackgroundTask;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.DialogResultListener;
import pl.com.galnolix.android.androbonownik.ui.dialogs.EnterPriceForItemDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.GroupImageDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ProductImageDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.UndoSnackbar;
import pl.com.galnolix.android.commonui.RecyclerItemClickListener;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.catalog.Product;
import pl.com.galnolix.android.data.catalog.ProductGroup;
import pl.com.galnolix.android.data.catalog.ProductGroupTree;
import pl.com.galnolix.android.data.catalog.ProductList;
import pl.com.galnolix.android.data.filter.ProductFilter;
import pl.com.galnolix.android.data.receipt.Receipt;
import pl.com.galnolix.android.data.receipt.ReceiptItem;
import pl.com.galnolix.android.util.UriUtils;
import pl.com.galnolix.math.decimal.Decimal;
import pl.com.galnolix.math.decimal.Decimals;
import pl.com.galnolix.util.io.FileNames;

/*   Fragment z grupami produktów z danych   */


public class ProductItemsFragment extends BaseFragment {

    /**
     * Keeps this fragment as a plain Fragment reference so anonymous listeners can hand it to the
     * image dialogs as their host; inside those inner classes 'this' is the listener, not the
     * fragment.
     */
    private final Fragment host = this;
    private RecyclerView recyclerView;
    /**
     * Grid or List, read in b(). It picks the layout manager, the card or row layout for each view
     * holder, whether product descriptions show (List only) and whether the group tile options
     * apply (Grid only).
     */
    private pl.com.galnolix.android.common.view.ItemsViewType viewType;
    private ProductItemsAdapter adapter;
    private TextView groupNameView;
    private ImageButton backButton;
    /**
     * Last product image dialog opened by a long press. importGroupImage reads its code, name and
     * description and then replaces it with the reopened dialog, so it has to be set before a
     * request code 100 result arrives.
     */
    private ProductImageDialog groupDialog;
    /**
     * When true, a zero-priced product gets the price prompt even if its price modify level is not
     * pml1_Open; when false, only pml1_Open products may take a price at that point.
     */
    private boolean changeClosePrice = false;
    /**
     * Code of the group whose tile was last long-pressed in grid mode with images enabled. The
     * image returned with request code 101 is saved under this code. It stays empty until such a
     * long press.
     */
    private String selectedGroupCode = "";
    /**
     * Copy of the group now on screen, or null at the root level. Back navigation goes to its
     * parent's id when it has a parent and to the root list otherwise.
     */
    private ProductGroup currentGroup;

    private SharedPreferences prefs;

    /**
     * Row binding shows getPrice2 only when this equals 2, while onItemSelected puts getPrice2 on
     * the receipt line whenever this differs from 1. It defaults to 1.
     */
    private int priceLevel = 1;
    /**
     * When true, product and gastro set rows show getAbbrevName instead of getName; group rows
     * always show the full group name.
     */
    private boolean showAbbrevNames = false;

    /**
     * Handles OK in the quantity dialog. It parses the typed text as a double, converts it to
     * Decimal and, only for a positive quantity, sets it on the item and applies the same
     * zero-price rule as onItemSelected: blocked, price prompt, or straight onto the receipt. A
     * zero or negative quantity closes the dialog and adds nothing.
     */
    private void applyQuantity(final EditText input, final ReceiptItem itm, final Receipt receipt, DialogInterface dialog, int which) {
        try {
            Double quantity;

            // The dialog is dismissed before parsing, so it closes even when the text turns out to
            // be invalid.
            dialog.dismiss();
            // Text such as '2.5' becomes 2.5; empty text or text that is not a number throws here
            // and ends in the catch below.
            quantity = Double.parseDouble(input.getText().toString());
            Decimal Qty = Decimals.valueOf(quantity);

            if (Qty.isPositive()) {
                itm.setQuantity(Qty);

                if (itm.getPrice().isZero()) {
                    if (!changeClosePrice && itm.getProduct().getPriceModifyLevel() != pl.com.galnolix.android.data.catalog.PriceModifyLevel.pml1_Open) {
                        TAppAndroBiller.getMessageHelper().showMessage(s(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                    } else {
                        // The quantity is passed on, so addItemToReceipt sets it again after the
                        // price is confirmed.
                        promptEnterPrice(Qty, receipt, itm);
                    }
                } else {
                    addItemToReceipt(Qty, receipt, itm);
                }
            }

        } catch (Throwable e) {
            // Any failure, including a parse error, is shown as an error message with the
            // exception text instead of leaving the click handler.
            TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), e.getMessage());
        }
    }

    /**
     * Builds a cancelable dialog with a numeric field that accepts decimals. Only OK does
     * anything, through applyQuantity; Cancel and dismissing the dialog leave the receipt
     * untouched.
     */
    private void showQuantityDialog(final Receipt receipt, final ReceiptItem itm) {
        AlertDialog.Builder Dialog = new AlertDialog.Builder(q());
        final EditText input = new EditText(q());

        Dialog.setTitle(R.string.fragment_receiptitems_setQuantityTitle);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        Dialog.setCancelable(true);

        Dialog.setNegativeButton(R.string.app_cancel, null);

        Dialog.setPositiveButton(R.string.app_ok, (dialog, which) -> applyQuantity(input, itm, receipt, dialog, which));

        Dialog.setView(input);
        AlertDialog ad = Dialog.create();
        // getWindow can return null before the dialog is shown; when a window exists, the soft
        // keyboard is asked to appear so typing can start at once.
        if (ad.getWindow()!= null) {
            ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        ad.show();

    }

    /**
     * Undo for the snackbar path. It removes the just-added line from the receipt and refreshes
     * the receipt summary when the parent is a ProductParentFragment.
     */
    private void undoAddItem(Receipt receipt, ReceiptItem itm, View v) {
        receipt.removeItem(itm, false);
        if (z() instanceof ProductParentFragment) {
            ((ProductParentFragment) z()).showReceiptSummary(s());
        }
    }

    /**
     * Same removal as undoAddItem, but for the activity's undo bar. It also clears the bar text
     * and hides the bar, because addItemToReceipt turns auto-hide off for it.
     */
    private void undoAddItemFromUndoBar(Receipt receipt, ReceiptItem itm, View v) {
        receipt.removeItem(itm, false);
        if (z() instanceof ProductParentFragment) {
            ((ProductParentFragment) z()).showReceiptSummary(s());
        }
        if (s() != null && s() instanceof BaseActivity) {
            ((BaseActivity) s()).setUndoBarText("");
            ((BaseActivity) s()).hideUndoBar();
        }
    }

    /**
     * Last step of every product path. It sets the quantity when one is given, and a null Qty
     * keeps the item's current quantity. It then adds the line and any sub-items, refreshes the
     * receipt summary and offers an undo. The undo uses the activity's undo bar when s() is a
     * BaseActivity, otherwise an UndoSnackbar on F() when F() is non-null, otherwise only a short
     * toast with no undo.
     */
    private void addItemToReceipt(Decimal Qty, Receipt receipt, ReceiptItem itm) {
        if(Qty != null) {
            itm.setQuantity(Qty);
        }

        receipt.addItem(itm);

        // addSubItems runs only for a non-null, non-empty sub product array.
        if(itm.getProduct().getSubProducts() != null && itm.getProduct().getSubProducts().length != 0) {
            addSubItems(itm);
        }

        if (z() instanceof ProductParentFragment) {
            ((ProductParentFragment) z()).showReceiptSummary(s());
        }

        String opis;
        // This text is the message of the undo bar, the snackbar or the toast, whichever path is
        // taken below.
        opis = itm.getProduct().getName() + " x " + itm.getQuantity().round(4).toString(3);

        if (s() != null && s() instanceof BaseActivity ) {
            ((BaseActivity) s()).showUndoBar(opis, R.string.undo_caps);
            ((BaseActivity) s()).setUndoBarAutoHide(false);

            ((BaseActivity) s()).setUndoBarAction(v -> {
                undoAddItemFromUndoBar(receipt, itm, v);
            });
        } else if (F() != null) {
            UndoSnackbar.make(F(), opis, -1)
                    .setAction(R.string.app_undo, v -> undoAddItem(receipt, itm, v))
                    .show();
        } else {
            // Final fallback: the addition is only announced and cannot be undone from here.
            Toast toast = Toast.makeText(q(), opis, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Marker type for adapter rows. getItemViewType maps ProductItem to 0, GastroSetItem to 1 and
     * GroupItem to 2, and onCreateViewHolder and onBindViewHolder use the same numbers.
     */
    public interface Item {
    }

    /**
     * Row for a regular product. A tap adds it to the receipt and a long press opens its image
     * dialog.
     */
    private class ProductItem implements Item {
        private final Product product;

        private ProductItem(Product product) {
            this.product = product;
        }
    }

    /**
     * Row for a product of type v06_GASTROSET. A tap loads the set elements and opens
     * GastroSetFragment instead of adding the product directly.
     */
    private class GastroSetItem implements Item {
        private final Product gastroSet;

        private GastroSetItem(Product gastroSet) {
            this.gastroSet = gastroSet;
        }
    }

    /**
     * Row for a product group. A tap opens the group through loadGroup, and in grid mode a long
     * press can open the group image picker.
     */
    private class GroupItem implements Item {
        private final ProductGroup group;

        private GroupItem(ProductGroup group) {
            this.group = group;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_items, container, false);
    }

    /**
     * Wires the header and the back button, then picks a staggered grid or a linear layout
     * manager. It loads the group tree on a background task and creates the adapter only when the
     * tree arrives. Clicks and long clicks come from one touch listener on the RecyclerView and
     * are resolved by position.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupNameView = view.findViewById(R.id.productItems_groupName);
        backButton = view.findViewById(R.id.group_backbtn);
        // Tapping the group name header works as a second back button, with the same logic as
        // backButton below.
        groupNameView.setOnClickListener(this::onGroupBackClicked);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inside a group that has a parent, the parent group is reloaded; for a top-level
                // group or with no group, the root list is shown.
                if(currentGroup != null && currentGroup.getParent() != null) {
                    loadGroup(currentGroup.getParent().getId());
                } else {
                    loadRootItems();
                }
            }
        });

        recyclerView = view.findViewById(R.id.gridProductItems);

        if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid) {
            // The column count comes from preferences and defaults to 2; a stored 3, for example,
            // gives three vertical staggered columns.
            int columns = prefs.getInt("pl.com.galnolix.android.androbiller.itemsViewType_columnQuantity", 2);
            StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
        } else {
            androidx.recyclerview.widget.LinearLayoutManager llm = new LinearLayoutManager(s());
            recyclerView.setLayoutManager(llm);
        }
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Dividers are added only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.addItemDecoration(new DividerItemDecoration(s(), DividerItemDecoration.VERTICAL));
        }

        new TypedBackgroundTask<ProductGroupTree>(s(), new TypedBackgroundTask.Callback<ProductGroupTree>() {
            @Override
            public ProductGroupTree doInBackground() throws DataException {
                try {
                    return TAppAndroBiller.getInstance().getDatabase().loadGroupTree(true, true, true, false, true);
                } catch (DataException ex) {
                    // The error is logged with the localized message and then rethrown to the
                    // task.
                    TAppAndroBiller.getLogger().log(Level.SEVERE, ProductItemsFragment.this.a(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onPostExecute(ProductGroupTree root) {
                // A null tree leaves the list empty with no adapter set.
                if (root == null) {
                    return;
                }
                adapter = new ProductItemsAdapter(root);
                recyclerView.setAdapter(adapter);
            }

        }, null).execute();

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(z().s(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Item item = adapter.getItem(position);
                        // A tap always passes a null price, so the price comes from the product or
                        // from the price prompt.
                        onItemSelected(item, null);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        Item item = adapter.getItem(position);
                        // A product opens its image dialog. In grid mode a group opens the image
                        // picker only when the 'image' tile option is on, and shows an info
                        // message otherwise. Gastro sets, and groups in list mode, ignore long
                        // presses.
                        if (item instanceof ProductItem) {
                            Product product = ((ProductItem)item).product;
                            groupDialog = ProductImageDialog.open(host, product.getCode(), product.getName(), product.getDescription(), item);
                        } else if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid && item instanceof GroupItem) {
                            // A missing option set is treated like one without 'image'.
                            Set<String> skinGroupTileViewOptions = prefs.getStringSet("pl.com.galnolix.android.androbiller.itemsGroupsTileView", null);
                            if (skinGroupTileViewOptions!= null && skinGroupTileViewOptions.contains("image")) {
                                // Remembered so that the image returned with request code 101 is
                                // saved under this group's code.
                                selectedGroupCode =  ((GroupItem) item).group.getCode();
                                FragmentActivity activity = z().s();
                                GroupImageDialog.show(activity, host, ((GroupItem) item).group, recyclerView);
                            } else  {
                                TAppAndroBiller.getMessageHelper().showInfo(z().s(), ProductItemsFragment.this.a(R.string.alertUi_info), ProductItemsFragment.this.a(R.string.fragment_productgroup_image_not_checked));
                            }
                        }
                    }
                }));

        // The root view has to be focusable in touch mode to receive key events such as back.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of BACK is handled, so each press moves up one level once. The
                // handled press returns true so it is consumed; every other key returns false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(currentGroup != null) {
                            if (currentGroup.getParent() != null) {
                                loadGroup(currentGroup.getParent().getId());
                            } else if (currentGroup.getParent() == null){
                                loadRootItems();
                            }
                        } else {
                            // At the root level the back press goes to the activity's own back
                            // handling.
                            s().onBackPressed();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void H() {
        super.H();
        if (F() != null) {
            F().requestFocus();
        }
    }

    /**
     * Routes picked images by request code: 100 goes to importGroupImage, which uses the code of
     * groupDialog, and 101 goes to importProductImage with the long-pressed group's code. Both
     * return early on null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            importGroupImage(data);
        } else if (requestCode == 101) {
            importProductImage(data, selectedGroupCode, recyclerView);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same navigation as the back button: up to the parent group, or to the root list when there
     * is no current group or it has no parent.
     */
    private void onGroupBackClicked(View view) {
        if(currentGroup != null && currentGroup.getParent() != null) {
            loadGroup(currentGroup.getParent().getId());
        } else {
            loadRootItems();
        }
    }


    /**
     * Reloads the whole group tree in the background and refills the adapter with the root-level
     * groups. It then clears currentGroup and hides the header and the back button. It expects the
     * adapter created in onViewCreated to exist already.
     */
    private void loadRootItems() {
        new BackgroundTask(s(), new BackgroundTask.Callback() {
            @Override
            public Object doInBackground() throws DataException {
                try {
                    return TAppAndroBiller.getInstance().getDatabase().loadGroupTree(true, true, true, false, true);
                } catch (DataException ex) {
                    TAppAndroBiller.getLogger().log(java.util.logging.Level.SEVERE, ProductItemsFragment.this.a(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onPostExecute(Object data) {
                // A null result leaves the current list and currentGroup as they were.
                if(data == null) return;
                ProductGroupTree root = (ProductGroupTree)data;
                adapter.refreshItems(root);
                currentGroup = null;
                // The header changes are posted through runOnUiThread and are skipped when s() is
                // null.
                if (s() != null) {
                    s().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            groupNameView.setVisibility(View.GONE);
                            backButton.setVisibility(View.GONE);
                            if (z() instanceof ProductParentFragment) {
                                ((ProductParentFragment) z()).showReceiptSummary(s());
                            }
                        }
                    });
                }
            }
        }, null).execute();
    }


    /**
     * Reads the settings that drive rendering and adding items. The view type, the close-price
     * flag and the shared preferences come from the default preferences or the application;
     * priceLevel (default 1) and showAbbrevNames come from the application's getPreferences().
     * onViewCreated and the adapter read these fields, so they need to be filled before the view
     * is built.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        TAppAndroBiller.setActivity(s());
        prefs = PreferenceManager.getDefaultSharedPreferences(q());
        viewType = TAppAndroBiller.getInstance().getItemsViewType();
        changeClosePrice = prefs.getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false);
        priceLevel = TAppAndroBiller.getInstance().getPreferences().getInt("pl.com.galnolix.android.androbiller.priceLevel", 1);
        showAbbrevNames = TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
    }

    /**
     * Holds one flat list of Item rows and rebuilds it in full each time: root groups through the
     * constructor or refreshItems, and a group's subgroups then products through loadItems. Each
     * rebuild calls notifyDataSetChanged, so the whole list rebinds.
     */
    private class ProductItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * List order is display order, and positions from the click listener index straight into
         * it.
         */
        final ArrayList<Item> items = new ArrayList<>();

        //root.size() - Count groups in root level
        //root.get(i) - Get group in position i
        ProductItemsAdapter(ProductGroupTree root) {
            // Only groups without a parent are kept; a tree of 5 groups with 2 top-level ones
            // gives 2 rows.
            for (int i = 0; i < root.size(); i++) {
                ProductGroup group = root.get(i);
                if (group.getParent() == null)
                    items.add(new GroupItem(group));
            }
        }

        //reload root level groups into this adapter
        private void refreshItems(ProductGroupTree root) {
            // Same root-only rule as the constructor, applied after clearing the old rows.
            items.clear();
            for (int i = 0; i < root.size(); i++) {
                ProductGroup group = root.get(i);
                if (group.getParent() == null)
                    items.add(new GroupItem(group));
            }
            notifyDataSetChanged();
        }

        /**
         * Subgroups come first, sorted by name, then the products in ProductList order. Gastro set
         * products become GastroSetItem rows and every other product a ProductItem row.
         */
        private void loadItems(ProductList products, ProductGroup group) {
            items.clear();
            ArrayList<ProductGroup> groupsArray = group.getSubgroups();
            // String.compareTo is case-sensitive, so 'Zebra' sorts before 'apple' because
            // uppercase letters come first.
            Collections.sort(groupsArray, new Comparator<ProductGroup>() {
                @Override
                public int compare(ProductGroup lhs, ProductGroup rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            for (ProductGroup entry : groupsArray) {
                items.add(new GroupItem(entry));
            }

            // Products keep the order returned by loadProducts, which loadGroup asks to sort by
            // name.
            for (int i = 0; i < products.size(); i++) {
                Product prod = products.get(i);
                if(prod.getProductType() == pl.com.galnolix.android.data.catalog.ProductType.v06_GASTROSET) {
                    items.add(new GastroSetItem(prod));
                } else {
                    items.add(new ProductItem(prod));
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Creates the holder for a view type: 0 product, 1 gastro set, 2 and any other number
         * group. Grid mode inflates the card layouts and list mode the row layouts.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            switch (type) {
                case 0:
                {
                    // create a new view
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v;
                    if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid) {
                        v = inflater.inflate(R.layout.fragment_product_items_product_card, parent, false);
                    }  else {
                        v = inflater.inflate(R.layout.fragment_product_items_product_item, parent, false);
                    }

                    ProductViewHolder vh = new ProductViewHolder(v);

                    return vh;
                }

                case 1:
                {
                    // create a new view
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v;
                    if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid) {
                        v = inflater.inflate(R.layout.fragment_product_items_gastroset_card, parent, false);
                    }  else {
                        v = inflater.inflate(R.layout.fragment_product_items_gastroset_item, parent, false);
                    }

                    GastroSetViewHolder vh = new GastroSetViewHolder(v);

                    return vh;
                }

                // Type 2 and any unexpected number share the group holder.
                case 2:
                default:
                {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v;
                    if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid) {
                        v = inflater.inflate(R.layout.fragment_product_items_group_card, parent, false);
                    } else {
                        v = inflater.inflate(R.layout.fragment_product_items_group_item, parent, false);
                    }
                    GroupViewHolder vh = new GroupViewHolder(v);
                    return vh;
                }

            }
        }

        /**
         * Positions outside the list throw IndexOutOfBoundsException from ArrayList.get.
         */
        private Item getItem(int position) {
            return items.get(position);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding switches on holder.j() and casts both the item and the holder for case 0
            // product, 1 gastro set and 2 group.
            final Item item = items.get(position);

            switch (holder.j()) {
                case 0: { //product
                    Product product = ((ProductItem) item).product;
                    ProductViewHolder pvh = (ProductViewHolder) holder;
                    if (showAbbrevNames) {
                        pvh.nameView.setText(product.getAbbrevName());
                    } else {
                        pvh.nameView.setText(product.getName());
                    }

                    // The description is shown only in list mode and only when it is non-empty.
                    // Otherwise it is made INVISIBLE, which keeps its space in the layout.
                    if (product.getDescription()!= null && product.getDescription().length() != 0 && viewType == pl.com.galnolix.android.common.view.ItemsViewType.List) {
                        pvh.descriptionView.setText(product.getDescription());
                        pvh.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        pvh.descriptionView.setVisibility(View.INVISIBLE);
                    }

                    Decimal price;
                    // Level 2 shows price 2; every other level shows price 1.
                    if (priceLevel != 2) {
                        price = product.getPrice1();
                    } else {
                        price = product.getPrice2();
                    }

                    // The '0.00 ' pattern ends with a space that separates the amount from the
                    // currency symbol.
                    pvh.priceView.setText(price.format("0.00 ") + TAppAndroBiller.getInstance().getCurrencySymbol());
                    break;
                }

                case 1: { //gastroset
                    Product gastro = ((GastroSetItem) item).gastroSet;
                    GastroSetViewHolder gshv = (GastroSetViewHolder) holder;
                    if (showAbbrevNames) {
                        gshv.nameView.setText(gastro.getAbbrevName());
                    } else {
                        gshv.nameView.setText(gastro.getName());
                    }

                    break;
                }

                case 2: { //group
                    ProductGroup group = ((GroupItem) item).group;
                    GroupViewHolder ghv = (GroupViewHolder) holder;
                    ghv.nameView.setText(group.getName());
                    // The count comes from getItemCount(true) and the word from a string resource,
                    // so 7 items gives '(7 <word>)'.
                    ghv.descriptionView.setText(String.format("(%d " + ProductItemsFragment.this.a(R.string.fragment_productgroup_itmsCnt) + ")", group.getItemCount(true)));

                    if (viewType == pl.com.galnolix.android.common.view.ItemsViewType.Grid) {
                        Set<String> skinGroupTileViewOptions = prefs.getStringSet("pl.com.galnolix.android.androbiller.itemsGroupsTileView", null);
                        // The name is hidden only when the options contain 'image' but not 'name';
                        // with no stored options it stays visible.
                        if (skinGroupTileViewOptions != null && !skinGroupTileViewOptions.contains("name") && skinGroupTileViewOptions.contains("image")) {
                            ghv.nameView.setVisibility(View.INVISIBLE);
                        } else {
                            ghv.nameView.setVisibility(View.VISIBLE);
                        }

                        if (skinGroupTileViewOptions != null && skinGroupTileViewOptions.contains("image")) {
                            String groupfoto = TAppAndroBiller.findImageFile(group.getCode(), true);
                            // When no image file is found, the old image is cleared and the name
                            // is forced visible, so the tile still shows text.
                            if (groupfoto != null) {
                                // Picasso loads the file in the background and sets it on the
                                // tile's ImageView when it is ready.
                                Picasso.get().load(new File(groupfoto)).into(ghv.imageView);
                                ghv.imageView.setVisibility(View.VISIBLE);
                            } else {
                                ghv.imageView.setImageDrawable(null);
                                ghv.nameView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                }

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // An Item of any other class maps to 0, the product type.
            Item item = items.get(position);
            if (item instanceof ProductItem)
                return 0;
            else if (item instanceof GastroSetItem)
                return 1;
            else if (item instanceof GroupItem)
                return 2;
            else
                return 0;
        }


        /**
         * Views of a product card or row, looked up once per holder; both layouts need the tvName,
         * tvDescription and tvPrice ids.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView descriptionView;
            final TextView priceView;

            ProductViewHolder(View rowView) {
                super(rowView);

                nameView = rowView.findViewById(R.id.tvName);
                descriptionView = rowView.findViewById(R.id.tvDescription);
                priceView = rowView.findViewById(R.id.tvPrice);

            }
        }

        /**
         * Only the name is bound for gastro sets, so only the name view is kept.
         */
        class GastroSetViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            GastroSetViewHolder(View rowView) {
                super(rowView);

                nameView = rowView.findViewById(R.id.row_productitems_gastro_tvName);
            }
        }

        /**
         * The image view is set only in grid mode; list rows bind just the name and the item
         * count.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView descriptionView;
            final ImageView imageView;

            GroupViewHolder(View rowView) {
                super(rowView);

                nameView = rowView.findViewById(R.id.row_productgroups_tvName);
                descriptionView = rowView.findViewById(R.id.row_productgroups_tvDescription);
                imageView = rowView.findViewById(R.id.row_productgroups_image);

            }
        }

    }

    /**
     * Loads one group's products and the group itself in the background and then shows them.
     * Products are filtered by group id and by the standard filter, plus notHiddenOnPos when the
     * HideOnPos setting is true, and are sorted by name. The result is a two-element list with
     * products at index 0 and the group at index 1, which onPostExecute unpacks in that order.
     */
    private void loadGroup(final int groupId) {
        // A fresh filter list is built on each call and may be extended inside doInBackground
        // before use.
        final ArrayList<ProductFilter> groupFilters = new ArrayList<>();
        groupFilters.add(pl.com.galnolix.android.data.filter.ProductFilter.byGroup(groupId));
        groupFilters.add(pl.com.galnolix.android.data.filter.ProductFilter.standard());

        new BackgroundTask(s(), new BackgroundTask.Callback() {
            @Override
            public Object doInBackground() throws DataException {
                try {
                    TAppAndroBiller biller = TAppAndroBiller.getInstance();
                    ArrayList list = new ArrayList();
                    // Boolean.parseBoolean gives true only for 'true' in any letter case; a null
                    // or any other setting value keeps hidden products in the list.
                    if (Boolean.parseBoolean(biller.getDatabase().getSetting("AndroBiller", "HideOnPos"))) {
                        groupFilters.add(pl.com.galnolix.android.data.filter.ProductFilter.notHiddenOnPos());
                    }
                    // These are the product fields requested from the database for the rows and
                    // for onItemSelected: names, description, both prices, price modify level,
                    // product type and the related set and kitchen fields.
                    pl.com.galnolix.android.data.Database.ProductField[] fields = {
                            pl.com.galnolix.android.data.Database.ProductField.ifProductId,
                            pl.com.galnolix.android.data.Database.ProductField.ifGroupId,
                            pl.com.galnolix.android.data.Database.ProductField.ifName,
                            pl.com.galnolix.android.data.Database.ProductField.ifAbbrevName,
                            pl.com.galnolix.android.data.Database.ProductField.ifDescription1,
                            pl.com.galnolix.android.data.Database.ProductField.ifPrice1,
                            pl.com.galnolix.android.data.Database.ProductField.ifPrice2,
                            pl.com.galnolix.android.data.Database.ProductField.ifPriceModifyLevel,
                            pl.com.galnolix.android.data.Database.ProductField.ifProductType,
                            pl.com.galnolix.android.data.Database.ProductField.ifVatRateId,
                            pl.com.galnolix.android.data.Database.ProductField.ifDefaultBarcode,
                            pl.com.galnolix.android.data.Database.ProductField.ifGastroAttribs,
                            pl.com.galnolix.android.data.Database.ProductField.ifKitchenPrinterNumber,
                            pl.com.galnolix.android.data.Database.ProductField.ifGastroSetElements,
                            pl.com.galnolix.android.data.Database.ProductField.ifZestawJakoReceptura,
                            pl.com.galnolix.android.data.Database.ProductField.ifHideOnPos,
                    };
                    ProductList products = biller.getDatabase().loadProducts(fields, pl.com.galnolix.android.data.Database.ProductField.ifName, false, groupFilters.toArray(new ProductFilter[0]));
                    // The group is taken from a freshly loaded tree by id, so it carries its
                    // subgroups for loadItems.
                    ProductGroup group = biller.getDatabase().loadGroupTree(true, true, true, false, true).findById(groupId);
                    list.add(products);
                    list.add(group);

                    return list;


                } catch (DataException ex) {
                    TAppAndroBiller.getLogger().log(java.util.logging.Level.SEVERE, ProductItemsFragment.this.a(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onPostExecute(Object data) {
                // A null result leaves the list and currentGroup as they were.
                if(data == null) return;
                ArrayList list = (ArrayList) data;
                ProductList products = (ProductList) list.get(0);
                final ProductGroup group = (ProductGroup) list.get(1);
                adapter.loadItems(products, group);
                // currentGroup stores a copy, while the header text below reads the loaded group
                // itself.
                currentGroup = group.copy();
                if (s() != null) {
                    s().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupNameView.setText(group.getName());
                            groupNameView.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);

                            if (z() instanceof ProductParentFragment) {
                                ((ProductParentFragment) z()).showReceiptSummary(s());
                            }

                            // Scrolls back to the top so a newly opened group starts at its first
                            // row.
                            recyclerView.scrollToPosition(0);
                        }
                    });
                }
            }
        }, null).execute();

    }

    public void onItemSelected(Item item, Decimal price) {
        try {
            if (item instanceof ProductItem) {
                final Receipt newReceipt = TAppAndroBiller.getInstance().getCurrentReceipt();

                if (canAddItem(newReceipt)) {

                    Product product = ((ProductItem) item).product;

                    // The new line points at the current receipt but is only added to it later, in
                    // addItemToReceipt.
                    final ReceiptItem anItem = new ReceiptItem(newReceipt, product, null);

                    // Any price level other than 1 replaces the line price with price 2.
                    if (priceLevel != 1) {
                        anItem.setPrice(product.getPrice2(), true);
                    }

                    // Quantity-driven products skip the zero-price check here; applyQuantity makes
                    // it after the quantity is entered.
                    if (product.getAttributes().contains("@WR") || product.getAttributes().contains("@QR") || product.isWeighed() || product.isFractional()) {
                        showQuantityDialog(newReceipt, anItem);
                    } else {
                        if (anItem.getPrice().isZero()) {
                            if (!changeClosePrice && anItem.getProduct().getPriceModifyLevel() != pl.com.galnolix.android.data.catalog.PriceModifyLevel.pml1_Open) {
                                TAppAndroBiller.getMessageHelper().showMessage(s(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                            } else {
                                // The price argument is passed on as Qty; a tap from the list
                                // passes null, so the item's own quantity is kept.
                                promptEnterPrice(price, newReceipt, anItem);
                            }
                        } else {
                            addItemToReceipt(price, newReceipt, anItem);
                        }
                    }
                }
            } else if (item instanceof GastroSetItem) {
                final Receipt newReceipt = TAppAndroBiller.getInstance().getCurrentReceipt();

                if (canAddItem(newReceipt)) {

                    final ReceiptItem itmZestaw = new ReceiptItem(newReceipt, ((GastroSetItem) item).gastroSet, null);

                    // The set elements are loaded through the application connection off the main
                    // thread. On success the line and its elements are stored in GastroSetData and
                    // GastroSetFragment is shown in content_frame with fade animations.
                    new BackgroundTask(s(), new BackgroundTask.Callback() {
                        @Override
                        public Object doInBackground() throws DataException {
                            try {
                                itmZestaw.getSetElements().load(TAppAndroBiller.getInstance().getConnection());
                                return itmZestaw;
                            } catch (DataException ex) {
                                TAppAndroBiller.getLogger().log(java.util.logging.Level.SEVERE, ProductItemsFragment.this.a(R.string.fragment_productitems_cantCreateItemsList), ex);
                                throw ex;
                            }
                        }

                        @Override
                        public void onPostExecute(Object data) {
                            if (data != null) {
                                Fragment fr = new GastroSetFragment();
                                // GastroSetData.getInstance() carries the item and its elements to
                                // the new fragment, so both are filled before the transaction
                                // runs.
                                GastroSetData data1 = GastroSetData.getInstance();
                                data1.item = (ReceiptItem) data;
                                data1.elements = itmZestaw.getSetElements();
                                s().m().a()
                                        .a(R.anim.fadein, R.anim.fadeout)
                                        .b(R.id.content_frame, fr, GastroSetFragment.class.getName())
                                        .a(GastroSetFragment.class.getName())
                                        .b();
                            }
                        }
                    }, null).execute();
                }
            } else if (item instanceof GroupItem) {
                loadGroup(((GroupItem) item).group.getId());
            } else {
                // An Item that is none of the three row types ends in the catch below as an
                // unexpected error.
                throw new Exception(a(R.string.app_err_UnexpectedError));
            }

        } catch (Exception e) {
            TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
            TAppAndroBiller.getMessageHelper().showException(s(), a(R.string.alertUi_error), a(R.string.fragment_productitems_cantAddItemToReceipt), e);
        }
    }

    /**
     * Opens EnterPriceForItemDialog for the item. On confirm, the entered price is set with false
     * as the second argument and the item is added with Qty. On cancel the dialog only closes and
     * nothing is added.
     */
    private void promptEnterPrice(final Decimal Qty, final Receipt receipt, final ReceiptItem itm) {
        EnterPriceForItemDialog enterPriceDialog = new EnterPriceForItemDialog(new DialogResultListener<Decimal>() {
            @Override
            public void onConfirm(DialogFragment dialog, Decimal promptedValue) {
                dialog.a();
                itm.setPrice(promptedValue, false);
                addItemToReceipt(Qty, receipt, itm);
            }

            @Override
            public void onCancel(DialogFragment dialog, Decimal promptedValue) {
                dialog.a();
            }
        }, itm);

        enterPriceDialog.a(w(), "AddProductDialogFragment");

    }

    /**
     * Returns false and shows exactly one message when the receipt is locked or the serial
     * condition check fails; the locked message wins when both apply. Zero means no message, since
     * Android resource ids are never zero.
     */
    private boolean canAddItem(Receipt newReceipt) {

        int msgToDisplay = 0;

        if (newReceipt.isLocked()) {
            msgToDisplay = R.string.receipt_edit_isLocked;
        } else if (isSerialConditionViolated(newReceipt)) {
            msgToDisplay = R.string.fragment_productitems_cantAddItemToReceiptDueToSerialConditions;
        }

        if (msgToDisplay != 0) {
            TAppAndroBiller.getMessageHelper().showMessage(s(), msgToDisplay);
            return false;
        }

        return true;
    }

    /**
     * Saves a picked image as the group tile image. It resolves the Uri to a file path and
     * requires a configured images folder and a jpg, bmp, png or gif extension; each failed check
     * shows an error and returns. It then deletes existing images found for the code, copies the
     * file into the folder as group_<code>.png and refreshes the list.
     */
    private void importProductImage(Intent data, String groupCode, RecyclerView view) {
        if (data == null) {
            return;
        }

        FragmentActivity activity = s();
        Uri selectedImageUri = Uri.parse(data.getDataString());

        String realPath = null;
        try {
            realPath = UriUtils.getPath(activity, selectedImageUri);
        } catch (URISyntaxException ex) {
            TAppAndroBiller.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        if (realPath == null) {
            TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.app_err_UnexpectedError));
            return;
        }
        assert realPath != null;
        File image = new File(realPath);
        // This local prefs hides the field of the same name; both come from the default shared
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(q());
        final String imagesCatalog = prefs.getString("pl.com.galnolix.android.androbiller.imagesCatalog", "");

        // An unset images folder stops the import with an error.
        if ("".equals(imagesCatalog)) {
            TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.fragment_productitems_invalidCatalog));
            return;
        }

        String fileName = image.getName();
        String fileExtension = FileNames.getExtension(fileName);
        String fileNameWithoutExtension = FileNames.getBaseName(fileName);

        // The check ignores case, so 'Photo.JPG' passes and 'photo.jpeg' does not.
        boolean valid = "jpg".equalsIgnoreCase(fileExtension) || "bmp".equalsIgnoreCase(fileExtension) || "png".equalsIgnoreCase(fileExtension) || "gif".equalsIgnoreCase(fileExtension);

        if (!valid) {
            TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.fragment_productitems_invalidException));

        } else {
            // When the picked file already has the target base name, nothing is deleted. Otherwise
            // each image findImageFile returns for the code is deleted in turn until none is
            // found. A failed delete ends the loop, so the same file cannot be found forever.
            if (!fileNameWithoutExtension.equals("group_" + groupCode)) {
                while (true) {
                    String foto = TAppAndroBiller.findImageFile(groupCode, true);
                    if (foto != null && !"".equals(foto)) { //kasuje wszystkie foto tej grupy
                        if (!new File(foto).delete()) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // The copy always gets a .png name whatever the source extension; for code A1 the file
            // is group_A1.png.
            File out = new File(imagesCatalog, "group_" + groupCode + ".png");
            TAppAndroBiller.copyImage(s(), realPath, out);

            // Rebinding the tiles makes onBindViewHolder look up the new image.
            if (view != null) {
                view.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches a picked image to the code held by groupDialog. It makes the same path, folder and
     * extension checks as importProductImage, and then gives the other images found for that code
     * the extension img. The picked file is moved into the images folder as <code>.<extension>,
     * and the dialog is closed and reopened for the same code so it shows the new image.
     */
    private void importGroupImage(Intent data) {

        if (data != null) {
            Uri selectedImageUri = Uri.parse(data.getDataString());
            String realPath = null;
            try {
                realPath = UriUtils.getPath(q(), selectedImageUri);
            } catch (URISyntaxException ex) {
                TAppAndroBiller.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            if (realPath == null) {
                TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.app_err_UnexpectedError));
                return;
            }
            assert realPath != null;
            File image = new File(realPath);
            final String imagesCatalog = prefs.getString("pl.com.galnolix.android.androbiller.imagesCatalog", "");

            if ("".equals(imagesCatalog)) {
                TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.fragment_productitems_invalidCatalog));
                return;
            }

            String fileName = image.getName();
            String fileExtension = FileNames.getExtension(fileName);
            String fileNameWithoutExtension = FileNames.getBaseName(fileName);

            boolean valid = "jpg".equalsIgnoreCase(fileExtension) || "bmp".equalsIgnoreCase(fileExtension) || "png".equalsIgnoreCase(fileExtension) || "gif".equalsIgnoreCase(fileExtension);

            if (!valid) {
                TAppAndroBiller.getMessageHelper().showError(s(), a(R.string.alertUi_error), a(R.string.fragment_productitems_invalidException));
            } else {
                String groupCode = groupDialog.getCode();
                // Existing files are renamed aside, not deleted; the loop ends once findImageFile
                // returns null or an empty string for the code.
                if (!fileNameWithoutExtension.equals(groupCode)) {
                    while (true) {
                        String foto = TAppAndroBiller.findImageFile(groupCode, false);
                        if (foto != null && !"".equals(foto)) {
                            File file = new File(foto);
                            FileNames.changeExtension(file, "img");
                        } else {
                            break;
                        }
                    }
                }

                // File.renameTo moves the picked file itself, so on success it is no longer at its
                // source path.
                image.renameTo(new File(imagesCatalog, groupCode + "." + fileExtension));
                groupDialog.getDialog().dismiss();
                // The name and description are read from the dismissed dialog and passed to the
                // reopened one, which then replaces groupDialog.
                groupDialog = ProductImageDialog.reopen(host, groupCode, groupDialog.getName(), groupDialog.getDescription());
            }
        }
    }

}

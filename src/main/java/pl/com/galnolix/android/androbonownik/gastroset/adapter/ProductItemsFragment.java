/*
 * Shows a browsable list or grid of product groups, products and gastro sets read from the
 * database, and adds the chosen product to the current receipt. The root level lists groups
 * without a parent. Tapping a group loads its child groups and products in a background task and
 * swaps the adapter contents. The back button, a tap on the group name or the back key climbs one
 * level, using the currentGroup field. A chosen product passes the receipt checks and price-level
 * and quantity or price dialogs, then reaches addItemToReceipt, which refreshes the parent
 * fragment and offers undo. onCreate must read the settings (preferences, viewType, priceLevel)
 * before onViewCreated and the adapter use them.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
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

import app.data.DataException;
import app.data.DataRepository;
import app.filter.criteria.ProductFilter;
import app.gastro.set.DrawerState;
import app.gastro.set.ObjectList;
import app.gastro.set.Product;
import app.gastro.set.ProductGroup;
import app.gastro.set.ProductGroupList;
import app.gastro.set.ProductType;
import lib.shared.core.app.io.FileUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.LegacyBackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.application.AppSettingsBase;
import pl.com.galnolix.android.androbonownik.jsonutil.VibrationHelper;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ItemDetailsDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.PriceEditDialogFragment;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ProductGroupImageDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SelectionCallback;
import pl.com.galnolix.android.androbonownik.ui.dialogs.SnackbarHelper;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

public class ProductItemsFragment extends ProductBaseFragment {
    /**
     * Lets anonymous listeners pass the fragment itself to dialog factories, since "this" inside
     * them would be the listener object.
     */
    private final Fragment selfFragment = this;
    private RecyclerView itemsList;
    private TextView groupNameView;
    private ImageButton backButton;
    /**
     * Created only when the initial group load in onViewCreated finishes, so the touch handlers
     * and the results of loadAllItems and openGroup depend on that load having completed.
     */
    private ItemsAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate; it picks the layout manager and the card or row layouts, and it
     * decides whether group tiles may show images and whether product descriptions appear (List
     * mode only).
     */
    private AppSettingsBase.ItemsViewType viewType;
    /**
     * Set by a long press on a product and replaced after a catalog image import;
     * handleCatalogImage reads its image path, title and description.
     */
    private ItemDetailsDialog itemDialog;
    /**
     * Null while the root group list is shown, otherwise a clone of the opened group; the back
     * button, the group name and the back key read its parent to go up one level.
     */
    private ProductGroup currentGroup;
    /**
     * When true, a zero-priced product of any price-modify level may have its price typed in; when
     * false, only products at level pml1_Open may.
     */
    private boolean changeClosePrice = false;
    /**
     * External id of the group whose image dialog was opened last; onActivityResult passes it to
     * handleGroupImage for request code 101.
     */
    private String selectedGroupImageId = "";
    /**
     * Selects the price column: 2, 3 and 4 pick those prices. Any other value shows price1 when
     * rows are bound.
     */
    private int priceLevel = 1;
    private boolean abbreviatedNames = false;
    private boolean vibrateOnAdd = false;

    /**
     * Reloads every group in the background and turns the list back into the root level, hiding
     * the group header and back button.
     */
    private void loadAllItems() {
        new LegacyBackgroundTask(getActivity(), new LegacyBackgroundTask.LegacyCallback() {
            @Override
            public Object compute() throws DataException {
                try {
                    // Same loadProductGroups call as onViewCreated and openGroup, so the root
                    // level rebuilt here matches the first one shown.
                    return TAppAndroBiller.getInstance().getDatabase().loadProductGroups(true, true, true, false, true);
                } catch (DataException ex) {
                    // The failure is logged and then rethrown so the background task, not this
                    // callback, handles the error.
                    AndroBaseApp.getLogger().log(Level.SEVERE, getString(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onResult(Object result) {
                // A null result leaves the current list and header as they are.
                if (result == null) return;
                ProductGroupList groups = (ProductGroupList) result;
                adapter.reloadItems(groups);
                // With currentGroup cleared, the next back key press goes to the activity instead
                // of to a group.
                currentGroup = null;
                if (getActivity() != null) {
                    // Header views are changed through runOnUiThread; the getActivity check skips
                    // this once the fragment is detached.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupNameView.setVisibility(View.GONE);
                            backButton.setVisibility(View.GONE);

                            // The receipt summary is refreshed only when this fragment sits inside
                            // a ProductParentFragment.
                            if (getParentFragment() instanceof ProductParentFragment)
                                ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
                        }
                    });
                }

            }
        }, null).startTask();
    }

    /**
     * Adds the item, then asks for gastro attributes, refreshes the parent summary, vibrates if
     * enabled and shows an undo message. A null quantity keeps whatever quantity the item already
     * has.
     */
    private void addItemToReceipt(Decimal quantity, Receipt receipt, ReceiptItem item) {
        if (quantity != null)
            item.setQuantity(quantity);

        receipt.addItem(item);
        // The attribute choice starts after addItem, so the item is already on the receipt while
        // attributes are being picked.
        if (item.getProduct().getGastroAttribs() != null && item.getProduct().getGastroAttribs().length != 0)
            chooseAttributes(item);

        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());

        if (vibrateOnAdd)
            VibrationHelper.vibrate(getContext(), 100L);

        // The quantity is rounded half-up to four decimal places before it is formatted for the
        // undo message.
        String msg = item.getProduct().getName() + " x " + item.getQuantity().roundHalfUp(4).toPlainString(3);

        // Undo is offered in this order: the activity's own undo bar, then a top snackbar on this
        // view, then a plain toast that has no undo.
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            BaseActivity act = (BaseActivity) getActivity();
            act.showUndo(msg, R.string.undo_caps);
            // The activity path uses undoAddWithClear, which also resets the activity's undo
            // state; the snackbar path only removes the item and refreshes.
            act.setUndoClickListener(view -> undoAddWithClear(receipt, item, view));
        } else if (getView() != null) {
            SnackbarHelper.createTopSnackbar(getView(), msg, -1).setAction(R.string.app_undo, view -> undoAddItem(receipt, item, view)).show();
        } else {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a warning and returns false when adding is not allowed. The lock check runs first, so
     * a locked receipt shows the lock warning even when the inherited shouldShowRating also
     * applies.
     */
    private boolean canAddToReceipt(Receipt receipt) {
        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return false;
        } else if (shouldShowRating(receipt)) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToSerialConditions);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Used for zero-price items whose price may be entered by hand. Only the onAccept path stores
     * the entered value as the price and adds the item. The onReject path just closes the dialog.
     */
    private void showAddProductDialog(final Decimal quantity, final Receipt receipt, final ReceiptItem item) {
        // The quantity given here is passed unchanged to addItemToReceipt after the price is
        // accepted, so null keeps the item's own quantity.
        new PriceEditDialogFragment(new SelectionCallback<Decimal>() {

            @Override
            public void onAccept(DialogFragment dialog, Decimal value) {
                dialog.dismiss();
                item.setPrice(value, false);
                addItemToReceipt(quantity, receipt, item);
            }

            @Override
            public void onReject(DialogFragment dialog, Decimal value) {
                dialog.dismiss();
            }
        }, item).show(getFragmentManager(), "AddProductDialogFragment");
    }

    /**
     * Asks for a decimal quantity. OK goes to onQuantityEntered; Cancel or dismissing the dialog
     * leaves the receipt unchanged.
     */
    private void showQuantityDialog(final Receipt receipt, final ReceiptItem item) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        final EditText input = new EditText(getContext());
        alert.setTitle(R.string.fragment_receiptitems_setQuantityTitle);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.app_cancel, null);
        alert.setPositiveButton(R.string.app_ok, (di, i) -> onQuantityEntered(input, item, receipt, di, i));
        alert.setView(input);
        AlertDialog dialog = alert.create();
        // getWindow may be null; when it is not, the soft keyboard opens with the dialog so typing
        // can start at once.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Undo used with the activity undo bar: removes the item, refreshes the parent summary, then
     * clears and restores the activity's undo state.
     */
    private void undoAddWithClear(Receipt receipt, ReceiptItem item, View view) {
        receipt.removeItem(item, false);
        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).clearUndo();
            ((BaseActivity) getActivity()).restoreUndo();
        }

    }

    /**
     * Undo used from the snackbar; it removes the item and refreshes the summary without touching
     * any activity undo state.
     */
    private void undoAddItem(Receipt receipt, ReceiptItem item, View view) {
        receipt.removeItem(item, false);
        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
    }

    /**
     * Parses the text with Double.parseDouble. Empty or non-numeric text throws
     * NumberFormatException, which the catch below reports. Zero or a negative number adds nothing
     * and shows no message. For example, "1.5" sets quantity 1.5, and a zero-priced item then goes
     * to the price dialog.
     */
    private void onQuantityEntered(EditText input, ReceiptItem item, Receipt receipt, DialogInterface dialog, int which) {
        try {
            dialog.dismiss();
            Decimal qty = Decimals.ofDouble(Double.parseDouble(input.getText().toString()));
            if (qty.isPositive()) {
                item.setQuantity(qty);
                // The same zero-price rule as onItemSelected, applied once the quantity is known.
                if (item.getPrice().isZero()) {
                    if (changeClosePrice || item.getProduct().getPriceModifyLevel() == DrawerState.pml1_Open) {
                        showAddProductDialog(qty, receipt, item);
                    } else {
                        AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                    }
                } else {
                    addItemToReceipt(qty, receipt, item);
                }
            }
        } catch (Throwable ex) {
            AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), ex.getMessage());
        }
    }

    /**
     * Goes up one level: to the parent group when there is one, otherwise to the root list. The
     * back button listener repeats this logic.
     */
    private void onGroupNameClicked(View v) {
        if (currentGroup != null && (currentGroup.getParent()) != null) {
            openGroup(currentGroup.getParent().getGroupId());
        } else {
            loadAllItems();
        }
    }

    /**
     * Moves an image picked for the product details dialog into the images catalog, named after
     * the dialog's current image path with the picked file's extension, then reopens the dialog.
     */
    private void handleCatalogImage(Intent data) {
        if (data != null) {

            // A null path is reported and stops here, before File(path) is built.
            Uri uri = Uri.parse(data.getDataString());
            String path = null;
            try {
                path = FileUtils.getPath(getContext(), uri);
            } catch (URISyntaxException ex) {
                AndroBaseApp.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            }
            if (path == null) {
                AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.app_err_UnexpectedError));
                return;
            }
            File file1 = new File(path);

            // An empty catalog setting means no images folder is configured, so an error is shown
            // and nothing is moved.
            String catalog = preferences.getString("pl.com.galnolix.android.androbiller.imagesCatalog", "");

            if (!"".equals(catalog)) {
                String ext, fileName;
                fileName = file1.getName();
                ext = TextUtils.getExtension(fileName);
                fileName = TextUtils.getBaseName(fileName);

                // Only these four extensions pass, compared without case: "Photo.JPG" is accepted
                // and "photo.webp" is rejected.
                if ("jpg".equalsIgnoreCase(ext) || "bmp".equalsIgnoreCase(ext)
                        || "png".equalsIgnoreCase(ext) || "gif".equalsIgnoreCase(ext)) {
                    String prevFileName = itemDialog.getImagePath();
                    // When the picked base name differs from the dialog's image name, every image
                    // still found for the old name is renamed to the "img" extension. The loop
                    // repeats while findImagePath returns a non-empty path.
                    if (!fileName.equals(prevFileName)) {
                        String prevPath;
                        while ((prevPath = TAppAndroBiller.findImagePath(prevFileName, false)) != null && !"".equals(prevPath))
                            TextUtils.renameExtension(new File(prevPath), "img");
                    }

                    // File.renameTo can fail, for example across file systems; a failure is
                    // reported and the dialog is left open.
                    if (!file1.renameTo(new File(catalog, prevFileName + "." + ext))) {
                        AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.app_err_UnexpectedError));
                        return;
                    }
                    // The old dialog is dismissed and a new one is created with the same title and
                    // description, so it shows the newly placed image; itemDialog now refers to
                    // the new dialog.
                    itemDialog.getDialog().dismiss();
                    itemDialog = ItemDetailsDialog.create(selfFragment, prevFileName, itemDialog.getTitle(), itemDialog.getDescription());

                } else {
                    AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.fragment_productitems_invalidException));
                }
            } else {
                AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.fragment_productitems_invalidCatalog));
            }
        }
    }

    /**
     * Stores a picked image as "group_<id>.png" in the catalog for the given group id. For id
     * "G12" and a picked "pizza.png", existing images found for G12 are deleted first and the new
     * file is saved as group_G12.png. A picked file already named group_G12.* skips the deletion.
     */
    private void handleGroupImage(Intent data, String groupImageId, RecyclerView itemsList) {
        if (data == null) return;

        Uri uri = Uri.parse(data.getDataString());
        String path = null;
        try {
            path = FileUtils.getPath(getActivity(), uri);
        } catch (URISyntaxException ex) {
            AndroBaseApp.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }
        // A null path means the picked URI could not be turned into a file path, so there is
        // nothing to copy.
        if (path == null) {
            AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.app_err_UnexpectedError));
            return;
        }
        File file1 = new File(path);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String catalog = pref.getString("pl.com.galnolix.android.androbiller.imagesCatalog", "");

        if (!"".equals(catalog)) {
            String ext, fileName;
            fileName = file1.getName();
            ext = TextUtils.getExtension(fileName);
            fileName = TextUtils.getBaseName(fileName);

            if ("jpg".equalsIgnoreCase(ext) || "bmp".equalsIgnoreCase(ext)
                    || "png".equalsIgnoreCase(ext) || "gif".equalsIgnoreCase(ext)) {
                String prevFileName = fileName;
                String currentFileName = groupImageId;

                if (!prevFileName.equals("group_" + currentFileName)) {
                    String prevPath;
                    // Deletes one matching file per pass; the break ends the loop when a delete
                    // fails, so a file that cannot be removed does not make it repeat forever.
                    while ((prevPath = TAppAndroBiller.findImagePath(currentFileName, true)) != null && !"".equals(prevPath))
                        if (!new File(prevPath).delete())
                            break;
                }
                file1 = new File(catalog, "group_" + currentFileName + ".png");
                TAppAndroBiller.saveImage(getActivity(), path, file1);

                // Rebinding every row makes group tiles look up their image path again and load
                // the new file.
                if (itemsList != null) {
                    itemsList.getAdapter().notifyDataSetChanged();
                }
            } else {
                AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.fragment_productitems_invalidException));
            }
        } else {
            AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), getString(R.string.fragment_productitems_invalidCatalog));
        }
    }

    /**
     * Opens a group: loads its products in the background with group and hidden-on-biller filters,
     * reloads the group tree, then shows child groups and products and updates the header.
     */
    private void openGroup(int groupId) {
        ArrayList<ProductFilter> filters = new ArrayList<>();
        filters.add(ProductFilter.forProductGroup(groupId));
        filters.add(ProductFilter.hiddenOnBiller());

        LegacyBackgroundTask task = new LegacyBackgroundTask(getActivity(), new LegacyBackgroundTask.LegacyCallback() {
            @Override
            public Object compute() throws DataException {
                try {
                    TAppAndroBiller app = TAppAndroBiller.getInstance();
                    ArrayList<Object> list = new ArrayList<>();

                    // The hidden-on-POS filter is added on the background thread and defaults to
                    // on; the list is built fresh on each call, so filters never pile up across
                    // calls.
                    if (TAppAndroBiller.getInstance().getSettings().getBoolean("syncList_HideOnPos", true)) {
                        filters.add(ProductFilter.hiddenOnPos());
                    }
                    // Products are requested with this field set, passing ifName and false as the
                    // ordering arguments, and filtered by every collected filter.
                    ObjectList products = app.getDatabase().loadProducts(new DataRepository.ProductField[]{
                            DataRepository.ProductField.ifProductId, DataRepository.ProductField.ifGroupId,
                            DataRepository.ProductField.ifName, DataRepository.ProductField.ifAbbrevName,
                            DataRepository.ProductField.ifDescription1, DataRepository.ProductField.ifPrice1,
                            DataRepository.ProductField.ifPrice2, DataRepository.ProductField.ifPrice3,
                            DataRepository.ProductField.ifPrice4, DataRepository.ProductField.ifPriceModifyLevel,
                            DataRepository.ProductField.ifProductType, DataRepository.ProductField.ifVatRateId,
                            DataRepository.ProductField.ifDefaultBarcode, DataRepository.ProductField.ifGastroAttribs,
                            DataRepository.ProductField.ifKitchenPrinterNumber, DataRepository.ProductField.ifGastroSetElements,
                            DataRepository.ProductField.ifZestawJakoReceptura,
                            DataRepository.ProductField.ifHideOnPos},
                            DataRepository.ProductField.ifName, false, filters.toArray(new ProductFilter[0]));

                    // The full group tree is reloaded and searched by id, so the group's children
                    // and parent link reflect the database at this moment.
                    ProductGroup group = app.getDatabase().loadProductGroups(true, true, true, false, true).findById(groupId);
                    // The order matters: onResult reads index 0 as the products and index 1 as the
                    // group.
                    list.add(products);
                    list.add(group);
                    return list;
                } catch (DataException ex) {
                    AndroBaseApp.getLogger().log(Level.SEVERE, getString(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onResult(Object result) {
                if (result == null) return;
                ArrayList<Object> list = (ArrayList<Object>) result;
                ObjectList items = (ObjectList) list.get(0);
                ProductGroup group = (ProductGroup) list.get(1);
                adapter.loadGroupContents(items, group);
                // A clone is kept as currentGroup; the back navigation later reads its parent.
                currentGroup = group.clone();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupNameView.setText(group.getName());
                            groupNameView.setVisibility(View.VISIBLE);
                            backButton.setVisibility(View.VISIBLE);
                            if (getParentFragment() instanceof ProductParentFragment)
                                ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());

                            // The list is scrolled to the top so the newly opened level starts at
                            // its first entry.
                            itemsList.scrollToPosition(0);
                        }
                    });
                }
            }
        }, null);
        task.startTask();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested so the view's key listener receives the back key.
        if (getView() != null) getView().requestFocus();
    }

    /**
     * Wires the header buttons, layout manager, initial data load, tap and long-press handling,
     * and back-key navigation. It relies on onCreate having set preferences and viewType.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.groupNameView = (TextView) view.findViewById(R.id.productItems_groupName);
        this.backButton = (ImageButton) view.findViewById(R.id.group_backbtn);

        groupNameView.setOnClickListener(v -> onGroupNameClicked(v));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentGroup != null && (currentGroup.getParent()) != null) {
                    openGroup(currentGroup.getParent().getGroupId());
                } else {
                    loadAllItems();
                }
            }
        });

        itemsList = view.findViewById(R.id.gridProductItems);

        // In grid mode the column count comes from preferences and defaults to 2; list mode uses
        // one vertical column.
        if (this.viewType == AppSettingsBase.ItemsViewType.Grid) {
            int columnCount = this.preferences.getInt("pl.com.galnolix.android.androbiller.itemsViewType_columnQuantity", 2);
            this.itemsList.setLayoutManager(new StaggeredGridLayoutManager(columnCount, RecyclerView.VERTICAL));

        } else {
            itemsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        itemsList.setItemAnimator(new DefaultItemAnimator());

        // The divider decoration is added only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(
                    getActivity(), DividerItemDecoration.VERTICAL);
            itemsList.addItemDecoration(itemDecoration);
        }

        // The first load builds the adapter. Until it finishes, the list stays empty and the
        // adapter field stays null.
        new BackgroundTask(getActivity(), new BackgroundTask.Callback2<ProductGroupList>() {
            @Override
            public ProductGroupList compute() throws DataException {
                try {
                    return TAppAndroBiller.getInstance().getDatabase().loadProductGroups(true, true, true, false, true);
                } catch (DataException ex) {
                    AndroBaseApp.getLogger().log(Level.SEVERE, getString(R.string.fragment_productitems_cantCreateItemsList), ex);
                    throw ex;
                }
            }

            @Override
            public void onResult(ProductGroupList groups) {
                if (groups == null) return;
                adapter = adapter = new ItemsAdapter(groups);
                itemsList.setAdapter(adapter);
            }
        }, null).startTask();

        // Taps resolve the item by adapter position, so a tap is mapped to whatever the adapter
        // lists at that moment.
        itemsList.addOnItemTouchListener(new RecyclerTouchListener(getParentFragment().getActivity(), itemsList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ListItem item = adapter.getItem(position);
                // A tap passes a null quantity, so the item keeps its own quantity unless a
                // quantity dialog is shown.
                onItemSelected(item, null);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                ListItem item = adapter.getItem(position);
                if (item instanceof ProductItem) {
                    Product product = ((ProductItem) item).product;

                    // The details dialog is kept in itemDialog so an image picked from it (request
                    // code 100) can be attached by handleCatalogImage.
                    itemDialog = ItemDetailsDialog.createForItem(selfFragment, product.getDefaultBarcode(), product.getName(), product.getDescription1(), item);

                } else if (viewType == AppSettingsBase.ItemsViewType.Grid && item instanceof GroupItem) {
                    Set<String> tileSettings = preferences.getStringSet("pl.com.galnolix.android.androbiller.itemsGroupsTileView", null);

                    if (tileSettings != null && tileSettings.contains("image")) {
                        GroupItem groupItem = (GroupItem) item;
                        // The external id is stored now because the picked image comes back later
                        // through onActivityResult.
                        selectedGroupImageId = groupItem.group.getExternalId();
                        ProductGroupImageDialog.show(getParentFragment().getActivity(), selfFragment, groupItem.group, itemsList);
                    } else {
                        AndroBaseApp.getProvider().showAlertText(getParentFragment().getActivity(), getString(R.string.alertUi_info), getString(R.string.fragment_productgroup_image_not_checked));
                    }
                }
            }
        }));

        // Focusable in touch mode so the root view can hold focus and get key events.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back key on release: inside a subgroup it opens the parent, inside a top-level
                // group it reloads the root list, and at the root it lets the activity handle
                // back. The first two cases consume the event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (currentGroup != null && (currentGroup.getParent()) != null) {
                        openGroup(currentGroup.getParent().getGroupId());
                    } else if (currentGroup != null && (currentGroup.getParent()) == null) {
                        loadAllItems();
                    } else {
                        ProductItemsFragment.this.getActivity().onBackPressed();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_product_items, container, false);
        return inflate;
    }

    /**
     * Dispatches on the item type: products go to the receipt, gastro sets open their editor, and
     * groups open. Any exception, including an unknown item type, is logged and shown as a failure
     * to add.
     */
    public void onItemSelected(ListItem item, Decimal quantity) {
        try {
            if (item instanceof ProductItem) {
                Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();

                if (canAddToReceipt(receipt)) {
                    Product product = ((ProductItem) item).product;
                    ReceiptItem receiptItem = new ReceiptItem(receipt, product, null);

                    // Price-level override: level 3 uses price3, level 4 uses price4, and any
                    // other level except 1 uses price2. Level 1 keeps the price the ReceiptItem
                    // was created with.
                    if (priceLevel != 1) {
                        receiptItem.setPrice(priceLevel == 3 ? product.getPrice3() : priceLevel == 4 ? product.getPrice4() : product.getPrice2(), true);
                    }

                    // Weighed or quantity-required products ask for the quantity first
                    if ((product.getDescription4() != null && (product.getDescription4().contains("@WR")
                            || product.getDescription4().contains("@QR"))) || product.isWeightRequired() || product.isQuantityRequired()) {

                        // The quantity argument is not used on this path; the value typed into the
                        // dialog is used instead.
                        showQuantityDialog(receipt, receiptItem);
                    } else if (receiptItem.getPrice().isZero()) {
                        if (changeClosePrice || receiptItem.getProduct().getPriceModifyLevel() == DrawerState.pml1_Open) {
                            showAddProductDialog(quantity, receipt, receiptItem);
                        } else {
                            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_productitems_cantAddItemToReceiptDueToZeroValue);
                        }
                    } else {
                        addItemToReceipt(quantity, receipt, receiptItem);
                    }
                }


            } else if (item instanceof GastroSetItem) {
                Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();

                if (canAddToReceipt(receipt)) {
                    ReceiptItem receiptItem = new ReceiptItem(receipt, ((GastroSetItem) item).gastroSet, null);

                    new LegacyBackgroundTask(getActivity(), new LegacyBackgroundTask.LegacyCallback() {
                        @Override
                        public Object compute() throws DataException {
                            try {
                                // The set's elements are applied in the background through the
                                // data provider before the editor opens.
                                receiptItem.getGastroSet().applyGastroSet(TAppAndroBiller.getInstance().getDataProvider());
                                return receiptItem;
                            } catch (DataException ex) {
                                AndroBaseApp.getLogger().log(Level.SEVERE, getString(R.string.fragment_productitems_cantCreateItemsList), ex);
                                throw ex;

                            }
                        }

                        @Override
                        public void onResult(Object result) {
                            if (result != null) {
                                // The prepared item and its set are handed to GastrosetFragment
                                // through the SessionHolder singleton. The fragment is put on the
                                // back stack, so back returns to this list.
                                SessionHolder holder = SessionHolder.getInstance();
                                holder.selectedItem = (ReceiptItem) result;
                                holder.gastroSet = receiptItem.getGastroSet();

                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.fadein, R.anim.fadeout)
                                        .replace(R.id.content_frame, new GastrosetFragment(), GastrosetFragment.class.getName())
                                        .addToBackStack(GastrosetFragment.class.getName())
                                        .commit();
                            }
                        }
                    }, null).startTask();
                }

            } else if (item instanceof GroupItem) {
                openGroup(((GroupItem) item).group.getGroupId());
            } else {
                // Unknown ListItem types become an exception that the catch below reports.
                throw new Exception(getString(R.string.app_err_UnexpectedError));
            }

        } catch (Exception ex) {
            AndroBaseApp.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            AndroBaseApp.getProvider().showErrorWithCause(getActivity(), getString(R.string.alertUi_error),
                    getString(R.string.fragment_productitems_cantAddItemToReceipt), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Dispatch depends only on the request code; each handler returns early when data is null.
        if (requestCode == 100) {
            handleCatalogImage(data);
        } else if (requestCode == 101)
            handleGroupImage(data, selectedGroupImageId, itemsList);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes sure the base activity is ready before settings and the current receipt are read.
        TAppAndroBiller.openBaseActivityIfNotReady(getActivity());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        this.viewType = TAppAndroBiller.getInstance().getItemsViewType();
        this.changeClosePrice = preferences.getBoolean("pl.com.galnolix.android.androbiller.changeCloseItemPrice", false);
        this.vibrateOnAdd = preferences.getBoolean("pl.com.galnolix.android.androbiller.vibrations.addItem", true);

        try {
            // The current receipt's price level is used first. If reading it throws, the stored
            // price level setting is used, defaulting to 1.
            this.priceLevel = TAppAndroBiller.getInstance().getCurrentReceipt().getCurrentPriceLevel();
        } catch (Exception ignored) {
            this.priceLevel = TAppAndroBiller.getInstance().getSettings().getInt("pl.com.galnolix.android.androbiller.priceLevel", 1);
        }

        this.abbreviatedNames = TAppAndroBiller.getInstance().getSettings().getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
    }

    /**
     * Keeps a flat list of ListItem entries that is replaced as a whole by reloadItems or
     * loadGroupContents, followed by notifyDataSetChanged; tap positions index into this list.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final ArrayList<ListItem> items = new ArrayList<>();

        /**
         * Lists only groups without a parent, in the order the group list returns them.
         */
        ItemsAdapter(ProductGroupList groups) {
            for (int i = 0; i < groups.size(); i++) {
                ProductGroup grp = groups.get(i);
                if (grp.getParent() == null)
                    items.add(new GroupItem(grp));
            }
        }

        private ListItem getItem(int position) {
            return this.items.get(position);
        }

        private void reloadItems(ProductGroupList groups) {
            this.items.clear();
            for (int i = 0; i < groups.size(); i++) {
                ProductGroup grp = groups.get(i);
                if (grp.getParent() == null)
                    items.add(new GroupItem(grp));
            }
            notifyDataSetChanged();
        }

        /**
         * Child groups come first, sorted by name with String.compareTo, which is case-sensitive,
         * so "Zupy" sorts before "desery". Products follow in query order, and gastro-set products
         * become GastroSetItem entries.
         */
        private void loadGroupContents(ObjectList productItems, ProductGroup group) {
            this.items.clear();
            ArrayList<ProductGroup> childGroups = group.getChildren();
            Collections.sort(childGroups, new Comparator<ProductGroup>() {
                @Override
                public int compare(ProductGroup g1, ProductGroup g2) {
                    return g1.getName().compareTo(g2.getName());
                }
            });

            for (ProductGroup grp : childGroups)
                items.add(new GroupItem(grp));

            for (int i = 0; i < productItems.size(); i++) {
                Product product = productItems.get(i);

                if (product.getProductType() == ProductType.v06_GASTROSET) {
                    this.items.add(new GastroSetItem(product));
                } else {
                    this.items.add(new ProductItem(product));
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * 0 = product, 1 = gastro set, 2 = group, with 0 as the fallback. onCreateViewHolder and
         * onBindViewHolder switch on the same numbers, so all three must change together.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem item = this.items.get(position);
            if (item instanceof ProductItem) return 0;
            else if (item instanceof GastroSetItem) return 1;
            else if (item instanceof GroupItem) return 2;

            return 0;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = this.items.get(position);

            switch (holder.getItemViewType()) {
                case 0:
                    Product product = ((ProductItem) item).product;
                    ProductViewHolder view = (ProductViewHolder) holder;
                    if (ProductItemsFragment.this.abbreviatedNames)
                        view.nameView.setText(product.getAbbrevName());
                    else
                        view.nameView.setText(product.getName());

                    String description = product.getDescription1();
                    // The description shows only in List mode and only when it is non-empty;
                    // INVISIBLE keeps its space in the layout.
                    if (description == null || description.length() == 0 || viewType != AppSettingsBase.ItemsViewType.List) {
                        view.descriptionView.setVisibility(View.INVISIBLE);
                    } else {
                        view.descriptionView.setText(product.getDescription1());
                        view.descriptionView.setVisibility(View.VISIBLE);
                    }

                    Decimal price;
                    // Maps priceLevel to a price column: level 3 shows price3, and level 1 or any
                    // unlisted level shows price1.
                    switch (priceLevel) {
                        case 2:
                            price = product.getPrice2();
                            break;
                        case 3:
                            price = product.getPrice3();
                            break;
                        case 4:
                            price = product.getPrice4();
                            break;
                        default:
                            price = product.getPrice1();
                            break;
                    }

                    // The price is formatted with the "0.00 " pattern and the currency from the
                    // app instance is appended.
                    view.priceView.setText(price.format("0.00 ") + TAppAndroBiller.getInstance().getCurrency());
                    break;
                case 1:
                    Product set = ((GastroSetItem) item).gastroSet;
                    GastroSetViewHolder gastroView = (GastroSetViewHolder) holder;

                    if (ProductItemsFragment.this.abbreviatedNames)
                        gastroView.nameView.setText(set.getAbbrevName());
                    else
                        gastroView.nameView.setText(set.getName());
                    break;
                case 2:
                    ProductGroup group = ((GroupItem) item).group;
                    GroupViewHolder groupView = (GroupViewHolder) holder;
                    groupView.nameView.setText(group.getName());
                    // The count comes from group.getItemCount(true) and is inserted into the
                    // localized items-count label.
                    groupView.descriptionView.setText(String.format("(%d " + getString(R.string.fragment_productgroup_itmsCnt) + ")", group.getItemCount(true)));

                    if (viewType == AppSettingsBase.ItemsViewType.Grid) {
                        Set<String> tileSettings = preferences.getStringSet("pl.com.galnolix.android.androbiller.itemsGroupsTileView", null);
                        // The name is hidden only when the tile settings include "image" and leave
                        // out "name"; with no settings saved, the name stays visible.
                        if (tileSettings != null && !tileSettings.contains("name") && tileSettings.contains("image")) {
                            groupView.nameView.setVisibility(View.INVISIBLE);
                        } else {
                            groupView.nameView.setVisibility(View.VISIBLE);
                        }

                        if (tileSettings != null && tileSettings.contains("image")) {
                            String path = TAppAndroBiller.findImagePath(group.getExternalId(), true);
                            // When no image file exists, the image is cleared and the name shown
                            // again, so a recycled tile does not keep another group's picture.
                            if (path != null) {
                                // Picasso loads the file asynchronously into the tile.
                                Picasso.get().load(new File(path)).into(groupView.imageView);
                                groupView.imageView.setVisibility(View.VISIBLE);
                            } else {
                                groupView.imageView.setImageDrawable(null);
                                groupView.nameView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            int id;
            // Grid mode inflates card layouts and list mode inflates row layouts; the default
            // branch covers view type 2, groups.
            switch (viewType) {
                case 0:
                    id = ProductItemsFragment.this.viewType == AppSettingsBase.ItemsViewType.Grid ? R.layout.fragment_product_items_product_card : R.layout.fragment_product_items_product_item;
                    return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(id, parent, false));
                case 1:
                    id = ProductItemsFragment.this.viewType == AppSettingsBase.ItemsViewType.Grid ? R.layout.fragment_product_items_gastroset_card : R.layout.fragment_product_items_gastroset_item;
                    return new GastroSetViewHolder(LayoutInflater.from(parent.getContext()).inflate(id, parent, false));
                default:
                    id = ProductItemsFragment.this.viewType == AppSettingsBase.ItemsViewType.Grid ? R.layout.fragment_product_items_group_card : R.layout.fragment_product_items_group_item;
                    return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(id, parent, false));
            }
        }

        /**
         * Caches the name, description and price views so binding does not look them up again.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView descriptionView;
            final TextView priceView;

            ProductViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.tvName);
                descriptionView = view.findViewById(R.id.tvDescription);
                priceView = view.findViewById(R.id.tvPrice);
            }
        }


        class GastroSetViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;

            GastroSetViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.row_productitems_gastro_tvName);
            }
        }


        class GroupViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView descriptionView;
            final ImageView imageView;

            GroupViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.row_productgroups_tvName);
                descriptionView = view.findViewById(R.id.row_productgroups_tvDescription);
                imageView = view.findViewById(R.id.row_productgroups_image);
            }
        }
    }

    /**
     * Wraps a plain product; the adapter's getItemViewType and onItemSelected tell the three item
     * kinds apart with instanceof.
     */
    private class ProductItem implements ListItem {
        private final Product product;

        private ProductItem(Product product) {
            this.product = product;
        }
    }

    private class GastroSetItem implements ListItem {
        private final Product gastroSet;

        private GastroSetItem(Product gastroSet) {
            this.gastroSet = gastroSet;
        }
    }

    private class GroupItem implements ListItem {
        private final ProductGroup group;

        private GroupItem(ProductGroup group) {
            this.group = group;
        }
    }

    /**
     * Empty marker type shared by the three list entry kinds; it is public so that onItemSelected,
     * also public, can take it.
     */
    public interface ListItem {
    }
}

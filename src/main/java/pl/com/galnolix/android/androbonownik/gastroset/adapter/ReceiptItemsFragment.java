/*
 * Shows the current receipt's non-cancelled items in a RecyclerView and lets the user change each
 * one from a popup menu. The menu covers quantity, attributes, comments, gastro-set editing and
 * cancellation (storno). onCreateView only finds the views; onViewCreated sets up the list and
 * calls reloadItems, which reads the current receipt into the receipt field and builds a new
 * adapter over it. Taps and long presses go to editGastroSet or to the popup menu, whose handler
 * calls an action method. Each action changes a ReceiptItem, refreshes the adapter and, when the
 * parent is a ProductParentFragment, asks it to update the receipt info. Attribute and comment
 * dialogs are waited on by a worker thread, which posts the row refresh back to the UI thread.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.DataException;
import app.gastro.set.ProductType;
import app.dialog.BaseApplication;
import app.decimal.Decimal;
import app.decimal.Decimals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.LegacyBackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;
import pl.com.galnolix.android.androbonownik.ui.dialogs.AttribsSelectDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.TextInputDialog;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

/**
 * All item actions read the receipt field, so they only work after reloadItems has run from
 * onViewCreated.
 */
public class ReceiptItemsFragment extends Fragment {

    /**
     * Replaced on every successful reloadItems; null until the first load succeeds, which
     * reloadItems treats as an empty list.
     */
    private ReceiptItemsAdapter adapter;
    private TextView noDataView;
    private RecyclerView itemsList;
    /**
     * The receipt the adapter was built from; the adapter keeps its own list of that receipt's
     * non-storno items, so removals must update both.
     */
    private Receipt receipt;
    /**
     * Read once in onCreate; when true, both row kinds show the product's abbreviated name.
     */
    private boolean itemsNameAbbrev = false;

    /**
     * Shows only the item's total when the quantity is exactly one. Otherwise it shows quantity,
     * price and total, e.g. quantity 2 at price 6.25 gives "2 x 6.25<cur> = 12.50<cur>". The total
     * comes from the item and is not recomputed here. The quantity is rounded half-up to four
     * places before toPlainString(3).
     */
    private String formatItemValue(ReceiptItem item) {
        String currency = TAppAndroBiller.getInstance().getCurrency();
        if (item.getQuantity().compareTo2(Decimals.ONE) == 0) {
            return String.format("%s%s", item.getTotalBrutto().format("0.00"), currency);
        }

        return String.format("%s x %s%s = %s%s",
                item.getQuantity().roundHalfUp(4).toPlainString(3),
                item.getPrice().format("0.00"),
                currency,
                item.getTotalBrutto().format("0.00"),
                currency);
    }

    /**
     * Adds exactly one unit unless the receipt is locked for editing, and rebinds only the touched
     * row.
     */
    private void addQuantity(ReceiptItem item, int position) {
        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        Decimal quantity = item.getQuantity();
        quantity = quantity.add2(Decimals.ONE);
        item.setQuantity(quantity);
        adapter.notifyItemChanged(position);

        // Only a ProductParentFragment parent is told to refresh, so the receipt info shown
        // elsewhere stays in step with the new quantity.
        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
    }

    /**
     * Opens the multi-select attribute dialog with the product's available attributes and the
     * item's current choices. The result is applied by applyItemAttribs on a separate thread.
     */
    private void showAttribs(ReceiptItem item, int position) {
        String[] dataItems = item.getProduct().getGastroAttribs();
        String[] selectedItems = item.getGastroComments();

        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        // Products with no attribute list, null or empty, cannot get attributes, so a warning is
        // shown instead of an empty dialog.
        if (dataItems == null || dataItems.length == 0) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_receiptitems_cannotsetattribs);
            return;
        }

        AttribsSelectDialog dlg = AttribsSelectDialog.show(dataItems, selectedItems, getActivity(), true);
        // The worker thread blocks in awaitResult while the dialog stays interactive on the UI
        // thread.
        Thread thr = new Thread(() -> applyItemAttribs(dlg, item, position), "ReceiptItemsFragment.itemAttribs");
        thr.start();
    }

    /**
     * Asks for a new quantity in a decimal number field; OK hands the text to applyQuantity, which
     * reloads the whole list, so no position is needed here.
     */
    private void showChangeQuantityDialog(ReceiptItem item) {
        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        final EditText edittext = new EditText(getContext());
        alert.setTitle(R.string.fragment_receiptitems_setQuantityTitle);

        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setCancelable(true);
        alert.setNegativeButton(R.string.app_cancel, null);
        alert.setPositiveButton(R.string.app_ok, (dialog1, dialogButton) -> applyQuantity(edittext, item, dialog1, dialogButton));
        alert.setView(edittext);

        AlertDialog dialog = alert.create();
        // The window can be null before the dialog is shown; when present, the soft keyboard is
        // forced open.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * Same pattern as showAttribs: a text dialog prefilled with the current comment, answered by
     * applyItemComment on a worker thread.
     */
    private void editItemComment(ReceiptItem item, int position) {
        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        TextInputDialog dlg = TextInputDialog.create(item.getCommentsToItem(), getActivity(), true);
        Thread thr = new Thread(() -> applyItemComment(dlg, item, position), "ReceiptItemsFragment.itemComment");
        thr.start();
    }

    /**
     * Opens the gastro-set editor only after four checks in order: the receipt is not locked,
     * nextKitchenOrderNo(false) is zero, the product is a gastro set, and the quantity is exactly
     * one. The item and its set are handed over through the SessionHolder singleton, which
     * GastrosetFragment reads.
     */
    private void editGastroSet(ReceiptItem item) {
        SessionHolder sessionHolder;

        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        // A non-zero kitchen order number blocks set editing with its own warning, separate from
        // the general lock.
        if (receipt.nextKitchenOrderNo(false) != 0) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.gastroSet_edit_isLocked);
            return;
        }

        if (item.getProduct().getProductType() != ProductType.v06_GASTROSET) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_receiptitems_cannotsetgastro);
            return;
        }

        if (item.getQuantity().compareTo2(Decimals.ONE) != 0) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.fragment_receiptitems_cannoteditgastro_causequantitychanged);
            return;
        }

        sessionHolder = SessionHolder.getInstance();
        sessionHolder.selectedItem = item;
        //set edited quantity
        if (item.getQuantity().compareTo2(Decimals.ONE) != 0)
            for (OrderLine li : item.getGastroSet().getSelectedLines())
                li.setEditedQuantity(li.getEffectiveQuantity().divide(item.getQuantity(), 4));

        sessionHolder.gastroSet = item.getGastroSet();

        // Create new fragment and transaction
        GastrosetFragment newFragment = new GastrosetFragment();

        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager()
                .beginTransaction();

        // Replace whatever is in the content frame with this fragment,
        // and add the transaction to the back stack
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        // The same class-name tag is used for the fragment and the back-stack entry, so Back
        // returns to this list.
        transaction.replace(R.id.content_frame, newFragment, GastrosetFragment.class.getName());
        transaction.addToBackStack(GastrosetFragment.class.getName());

        // Commit the transaction
        transaction.commit();
    }

    /**
     * Subtracts one unit; if the result is not positive the item is cancelled instead. For
     * example, quantity 1 becomes 0 and goes to stornoItem, and 0.5 becomes -0.5 and does the
     * same. If stornoItem refuses, the item keeps its old quantity because setQuantity was never
     * called.
     */
    private void subQuantity(ReceiptItem item, int position) {
        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        Decimal quantity = item.getQuantity();
        quantity = quantity.subtract(Decimals.ONE);
        if (quantity.isPositive()) {
            item.setQuantity(quantity);
            adapter.notifyItemChanged(position);
        } else
            stornoItem(item);

        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
    }

    /**
     * Runs on the UI thread, posted from applyItemAttribs.
     */
    private void refreshItemAt(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Runs on the worker thread started by showAttribs and blocks until the dialog closes. Only an
     * rtSelected result changes the item; any other result leaves it as it was.
     */
    private void applyItemAttribs(AttribsSelectDialog dlg, ReceiptItem item, int position) {
        AttribsSelectDialog.SelectionResult result = dlg.awaitResult();

        if (result.type == AttribsSelectDialog.ResultType.rtSelected) {
            item.setGastroComments(result.items);
            // Adapter notifications must happen on the UI thread, so the refresh is posted there
            // after the item has been changed on this thread.
            getActivity().runOnUiThread(() -> refreshItemAt(position));
        }
    }

    /**
     * Parses the typed text with Double.parseDouble; empty or non-numeric text throws and is
     * reported through the catch below. A positive value becomes the quantity, e.g. "2.5" gives
     * 2.5. Zero or a negative value goes to stornoItem.
     */
    private void applyQuantity(EditText edittext, ReceiptItem item, DialogInterface dialog, int dialogButton) {
        try {
            double v = Double.parseDouble(edittext.getText().toString());

            Decimal quantity = Decimals.ofDouble(v);
            if (quantity.isPositive())
                item.setQuantity(quantity);
            else
                stornoItem(item);

            // Rebuilds the adapter from the receipt instead of notifying one row, because
            // stornoItem may have removed the item.
            reloadItems();

            if (getParentFragment() instanceof ProductParentFragment)
                ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
        } catch (Exception e) {
            // Any failure, including a parse error, is shown with the exception's message and
            // changes nothing further.
            AndroBaseApp.getProvider().showErrorText(getActivity(), getString(R.string.alertUi_error), e.getMessage());
        }
    }

    private void refreshItemAfterComment(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Worker-thread counterpart of applyItemAttribs for the free-text comment; only rtSelected
     * stores the text.
     */
    private void applyItemComment(TextInputDialog dlg, ReceiptItem item, int position) {
        TextInputDialog.Result res = dlg.awaitResult();

        if (res.resultType == TextInputDialog.ResultType.rtSelected) {
            item.setCommentsToItem(res.text);
            getActivity().runOnUiThread(() -> refreshItemAfterComment(position));
        }
    }

    /**
     * Returns true for each handled menu id and false otherwise, so unknown items fall through to
     * the popup's default handling.
     */
    @SuppressLint("NonConstantResourceId")
    private boolean onItemMenuSelected(ReceiptItem item, int position, MenuItem menu_item) {
        switch (menu_item.getItemId()) {
            case R.id.menu_receiptitems_Attribs:
                showAttribs(item, position);
                return true;
            case R.id.menu_receiptitems_EditGastroSet:
                editGastroSet(item);
                return true;
            case R.id.menu_receiptitems_EditItemComment:
                editItemComment(item, position);
                return true;
            case R.id.menu_receiptitems_addQuantity:
                addQuantity(item, position);
                return true;
            case R.id.menu_receiptitems_changeQuantity:
                showChangeQuantityDialog(item);
                return true;
            case R.id.menu_receiptitems_remove:
                stornoItem(item);
                return true;
            case R.id.menu_receiptitems_subQuantity:
                subQuantity(item, position);
                return true;
        }
        return false;
    }

    /**
     * The item and position are captured when the popup opens and used by whichever entry is
     * chosen.
     */
    private void showItemPopupMenu(View view, ReceiptItem item, int position) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.popup_receipitems);

        // The gastro-set entry stays visible but is disabled for other product types;
        // editGastroSet also checks the type itself.
        if (item.getProduct().getProductType() != ProductType.v06_GASTROSET)
            popup.getMenu().findItem(R.id.menu_receiptitems_EditGastroSet).setEnabled(false);

        popup.setOnMenuItemClickListener(menu_item -> onItemMenuSelected(item, position, menu_item));
        popup.show();
    }

    /**
     * Cancels an item after these checks in order: the ReceiptItemStorno authority, the
     * StornoSentToKitchenItem authority if the item was already sent to the kitchen, the edit
     * lock, and the last-item rule. Each refusal shows a message and returns with nothing changed.
     */
    private void stornoItem(ReceiptItem item) {
        final String permisions_def[] = getResources().getStringArray(R.array.pl_com_galnolix_android_androbiller_authorities_defaultValues);

        // The resource array is used as the authority set only when the preference key is absent.
        Set<String> authorities = TAppAndroBiller.getInstance().getDefaultPrefs().getStringSet(
                "pl.com.galnolix.android.androbiller.authorities",
                new HashSet<>(Arrays.asList(permisions_def)));

        if (!authorities.contains("ReceiptItemStorno")) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.noPermissionToStorno);
            return;
        }

        // Without this authority, only items not yet sent to the kitchen can be cancelled.
        if (!authorities.contains("StornoSentToKitchenItem"))
            if (item.isSentToKitchen()) {
                AndroBaseApp.getProvider().showWarning(getActivity(), R.string.noPermissionToStornoAfterSentToKitchen);
                return;
            }

        if (receipt.isLockedForEditionGastro()) {
            AndroBaseApp.getProvider().showWarning(getActivity(), R.string.receipt_edit_isLocked);
            return;
        }

        // A receipt with a kitchen order number must keep at least one active item, so cancelling
        // the last one is refused with a dialog.
        if (receipt.nextKitchenOrderNo(false) > 0 && receipt.countActiveItems() == 1) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(getString(R.string.fragment_receiptitems_cannotStornoAllItems));
            b.setPositiveButton(R.string.app_ok, null);
            b.show();
            return;
        }

        // The flag passed is true when the receipt has a kitchen order number or the item already
        // has a non-zero id.
        receipt.removeItem(item, ((receipt.nextKitchenOrderNo(false) != 0) || (item.getReceiptItemId() != 0)));
        // The adapter's list is separate from the receipt, so the item must also be removed here
        // or it would still be shown.
        adapter.removeItem(item);
        // A full refresh is used because this method has no position to notify.
        adapter.notifyDataSetChanged();
        // The last removal switches to the no-data view, as reloadItems does for an empty list.
        if (adapter.getItemCount() == 0) {
            itemsList.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }

        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // itemsList was found in onCreateView, which runs before this, so it is non-null here.
        super.onViewCreated(view, savedInstanceState);

        if (getParentFragment() instanceof ProductParentFragment)
            ((ProductParentFragment) getParentFragment()).updateReceiptInfo(getActivity());

        // layout manager for recycle view
        itemsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // animator for recycler view
        itemsList.setItemAnimator(new DefaultItemAnimator());

        // spacing between the items (dividers)
        itemsList.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        // load items to recycler view
        reloadItems();

        // add listener to recycler view
        itemsList.addOnItemTouchListener(new RecyclerTouchListener(getContext(), itemsList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A negative position means the touch did not map to an adapter row, so it is
                // ignored.
                if (position < 0) return;
                ReceiptItem item = adapter.getItem(position);
                // A tap on a gastro set opens the set editor directly, and a tap on any other item
                // opens the menu.
                if (item.getProduct().getProductType() == ProductType.v06_GASTROSET)
                    editGastroSet(item);
                else showItemPopupMenu(view, item, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press always opens the menu, which is the only way to reach the other
                // actions for a gastro set.
                if (position < 0) return;
                ReceiptItem item = adapter.getItem(position);
                showItemPopupMenu(view, item, position);
            }
        }));
    }

    /**
     * Package-private, so other classes in the package can trigger a refresh. It does nothing
     * before the view exists.
     */
    void reloadItems() {
        if (itemsList == null)
            return;

        // If reading the receipt or building the adapter throws, an error is shown and the
        // previous adapter, if any, stays in place.
        try {
            receipt = TAppAndroBiller.getInstance().getCurrentReceipt();
            adapter = new ReceiptItemsAdapter(receipt);
            itemsList.setAdapter(adapter);
        } catch (Exception e) {
            AndroBaseApp.getProvider().showErrorWithCause(
                    getActivity(),
                    getString(R.string.alertUi_error),
                    getString(R.string.fragment_receiptitems_cannotShowItems),
                    e);
        }

        // The list and the no-data text are shown one at a time: a missing or empty adapter shows
        // the text.
        if (adapter == null || adapter.getItemCount() == 0) {
            itemsList.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            itemsList.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = TAppAndroBiller.getInstance().getDefaultPrefs();
        itemsNameAbbrev = pref.getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_receipt_items, container, false);
        noDataView = root.findViewById(R.id.tv_receipt_no_data);
        itemsList = root.findViewById(R.id.receiptitems_list);

        return root;
    }

    /**
     * Holds a copy of the receipt's non-storno items in receipt order and uses two row kinds: 0
     * for plain items and 1 for gastro sets.
     */
    private class ReceiptItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final ArrayList<ReceiptItem> items;

        /**
         * Cancelled items are skipped, so adapter positions can differ from receipt indices. For
         * example, receipt items [A, B(storno), C] give the list [A, C], where C is at position 1.
         */
        ReceiptItemsAdapter(Receipt receipt) {
            items = new ArrayList<>();
            for (int i = 0; i < receipt.getItemCount(); ++i) {
                ReceiptItem item = receipt.getItem(i);
                if (item.isStorno()) continue;
                items.add(item);
            }
        }

        private ReceiptItem getItem(int i) {
            return items.get(i);
        }

        /**
         * Removes the first entry equal to the item; the receipt itself is changed separately by
         * stornoItem.
         */
        private void removeItem(ReceiptItem item) {
            items.remove(item);
        }

        /**
         * In this row the attribs view shows the set's selected lines rather than gastro comments.
         */
        class GastroViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;
            final TextView valueView;
            final TextView attribsView;
            final TextView commentsView;

            GastroViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.row_receiptitems_gastro_tvName);
                valueView = view.findViewById(R.id.row_receiptitems_gastro_tvValue);
                attribsView = view.findViewById(R.id.row_receiptitems_gastro_tvAttribs);
                commentsView = view.findViewById(R.id.row_receiptitems_gastro_tvComments);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;
            final TextView valueView;
            final TextView attribsView;
            final TextView commentsView;

            ItemViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.row_receiptitems_tvName);
                valueView = view.findViewById(R.id.row_receiptitems_tvValue);
                attribsView = view.findViewById(R.id.row_receiptitems_tvAttribs);
                commentsView = view.findViewById(R.id.row_receiptitems_tvComments);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReceiptItem item = items.get(position);

            switch (holder.getItemViewType()) {
                case 0:
                    ItemViewHolder ih = (ItemViewHolder) holder;
                    if (itemsNameAbbrev)
                        ih.nameView.setText(item.getProduct().getAbbrevName());
                    else
                        ih.nameView.setText(item.getProduct().getName());


                    StringBuilder bld = new StringBuilder();

                    // Each attribute goes on its own line with a dash, then the trailing newline
                    // is dropped. For example, ["spicy", "no onion"] gives "- spicy\n- no onion".
                    for (String attrib : item.getGastroComments())
                        bld.append("- " + attrib + "\n");

                    if (bld.length() > 0)
                        bld.deleteCharAt(bld.length() - 1);

                    // A row with no attributes hides the view so a recycled row cannot keep a
                    // previous item's text.
                    if (bld.length() != 0) {
                        ih.attribsView.setText(bld.toString());
                        ih.attribsView.setVisibility(View.VISIBLE);
                    } else {
                        ih.attribsView.setText("");
                        ih.attribsView.setVisibility(View.GONE);
                    }

                    String comment = item.getCommentsToItem();
                    // A null or empty comment hides the comment line.
                    if (comment != null && !comment.equals("")) {
                        ih.commentsView.setText(comment);
                        ih.commentsView.setVisibility(View.VISIBLE);
                    } else {
                        ih.commentsView.setText("");
                        ih.commentsView.setVisibility(View.GONE);
                    }

                    ih.valueView.setText(formatItemValue(item));
                    break;

                case 1:
                    GastroViewHolder gh = (GastroViewHolder) holder;
                    if (itemsNameAbbrev)
                        gh.nameView.setText(item.getProduct().getAbbrevName());
                    else
                        gh.nameView.setText(item.getProduct().getName());

                    gh.valueView.setText(formatItemValue(item));
                    // The tag marks which item this holder is currently showing, so the late
                    // result below can detect that the holder was recycled.
                    gh.itemView.setTag(item);
                    // Clears any summary left from an earlier binding until the background result
                    // arrives.
                    gh.attribsView.setText("");
                    gh.attribsView.setVisibility(View.GONE);

                    // compute applies the gastro set against the current session, and onResult
                    // then builds the summary of selected lines. A new task starts on every bind.
                    new LegacyBackgroundTask(getActivity(), new LegacyBackgroundTask.LegacyCallback() {
                        final ProductSet productSet;

                        {
                            productSet = item.getGastroSet();
                        }

                        @Override
                        public void onResult(Object result) {
                            // If the holder now shows another item, the result is dropped so the
                            // wrong row is not filled in.
                            if (gh.itemView.getTag() != item)
                                return;
                            StringBuilder bld = new StringBuilder();
                            // Writes one line per selected set line as quantity, "x" and product
                            // name, then removes the trailing newline as in the plain-item branch.
                            for (OrderLine li : productSet.getSelectedLines()) {
                                bld.append(String.format("%s x %s\n",
                                        li.getEffectiveQuantity().toPlainString(3),
                                        li.getProduct().getProductItem().getName()));
                            }

                            if (bld.length() > 0)
                                bld.deleteCharAt(bld.length() - 1);

                            if (bld.length() != 0) {
                                gh.attribsView.setText(bld.toString());
                                gh.attribsView.setVisibility(View.VISIBLE);
                            } else {
                                gh.attribsView.setText("");
                                gh.attribsView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public Object compute() throws DataException {
                            // A DataException is logged and then rethrown, so the task still sees
                            // the failure.
                            try {
                                productSet.applyGastroSet(TAppAndroBiller.getInstance().getSession());
                                return null;
                            } catch (DataException e) {
                                BaseApplication.getLogger().log(Level.SEVERE, e.getMessage(),e);
                                throw e;
                            }
                        }
                    }, null).startTask();

                    String gcomment = item.getCommentsToItem();
                    if (gcomment != null && !gcomment.equals("")) {
                        gh.commentsView.setText(gcomment);
                        gh.commentsView.setVisibility(View.VISIBLE);
                    } else {
                        gh.commentsView.setText("");
                        gh.commentsView.setVisibility(View.GONE);
                    }
                    break;
            }
        }


        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 gets the plain row layout; any other type gets the gastro-set layout.
            switch (viewType) {
                case 0: {
                    View view = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.rowlayout_receiptitems, parent, false);
                    return new ItemViewHolder(view);
                }
                default: {
                    View view = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.rowlayout_receiptitems_gastro, parent, false);
                    return new GastroViewHolder(view);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            ReceiptItem item = items.get(position);
            if (item.getProduct().getProductType() == ProductType.v06_GASTROSET)
                return 1;
            else
                return 0;
        }
    }
}

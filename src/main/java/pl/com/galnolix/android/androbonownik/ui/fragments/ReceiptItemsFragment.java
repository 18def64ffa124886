/*
 * Lists the non-hidden items of the app's current receipt in a RecyclerView, with one row layout
 * for gastro sets and another for every other item type, and lets the user change items from a
 * popup menu. reloadAdapter reads the receipt from TAppAndroBiller and builds a new adapter, so
 * the receipt and adapter fields are only usable after it has run with the views inflated. Most
 * edits first check the receipt lock, change the ReceiptItem directly, then refresh one row or the
 * whole list. Quantity changes and storno also ask z(), when it is a ProductParentFragment, to
 * redraw the receipt summary. Comment and attribute dialogs are awaited on separate threads, and
 * their results reach the list through runOnUiThread.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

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

import androidx.appcompat.widget.ai;
import androidx.fragment.app.c_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.dialogs.AttribsDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.CommentDialog;
import pl.com.galnolix.android.commonui.RecyclerItemClickListener;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.item.ItemType;
import pl.com.galnolix.android.data.receipt.Receipt;
import pl.com.galnolix.android.data.receipt.ReceiptItem;
import pl.com.galnolix.android.data.receipt.gastro.GastroSetComponent;
import pl.com.galnolix.android.data.receipt.gastro.GastroSetDetail;
import pl.com.galnolix.util.math.Decimal;
import pl.com.galnolix.util.math.Decimals;

public class ReceiptItemsFragment extends c_2 {

    /**
     * Shown instead of the list when no visible items remain; set only by the inflating method, as
     * is recyclerView.
     */
    private TextView emptyText;
    private RecyclerView recyclerView;
    /**
     * Replaced by reloadAdapter together with receipt; it holds its own copy of the item list, so
     * removing a row from it leaves the receipt's items untouched.
     */
    private ReceiptItemsAdapter adapter;

    // Parametry z preferencji
    private boolean itemsNameAbbrev = false;

    // Paragon
    private Receipt receipt;

    /**
     * Sets a LinearLayoutManager, the e animator and the g decoration, fills the list through
     * reloadAdapter, and only then adds the touch listener, which reads rows through the adapter
     * field that reloadAdapter sets.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(q()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.e());
        recyclerView.addItemDecoration(new androidx.recyclerview.widget.g(q(), LinearLayoutManager.VERTICAL));
        reloadAdapter();
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(q(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // A negative position is dropped here, because getItem indexes an ArrayList and
                // would throw IndexOutOfBoundsException for it.
                if (pos < 0)
                    return;
                // A plain tap on a gastro set opens its editor straight away; every other item
                // type gets the same popup menu that a long press shows.
                ReceiptItem receiptItem = adapter.getItem(pos);

                // Dla gastrosetów wystartuj edycję zestawu gastro
                if (receiptItem.getItem().getType() == ItemType.v06_GASTROSET) {
                    editGastroSet(receiptItem);
                    return;
                }
                // W przeciwnym przypadku pokaż Popup menu
                showItemMenu(view, receiptItem, pos);
            }

            @Override
            public void onItemLongClick(View view, int pos) {
                // Long press skips the gastro-set shortcut, so gastro sets can still reach the
                // full menu, including storno and the quantity actions.
                if (pos < 0)
                    return;
                ReceiptItem receiptItem = adapter.getItem(pos);
                showItemMenu(view, receiptItem, pos);
            }
        }));
    }

    /**
     * Inflates the fragment layout and keeps the empty-state text and the list; reloadAdapter
     * checks recyclerView for null and does nothing until this has run.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt_items, container, false);
        emptyText = (TextView) view.findViewById(R.id.tv_receipt_no_data);
        recyclerView = (RecyclerView) view.findViewById(R.id.receiptitems_list);
        return view;
    }

    /**
     * Asks z(), if it is a ProductParentFragment, to show the receipt summary, then reads the
     * itemsNameAbbrev preference, default false, which decides whether rows show an item's short
     * name or its full name.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        if( z() instanceof ProductParentFragment)
            ((ProductParentFragment)z()).showReceiptSummary(s());

        // Ustaw parametry domyślne
        final SharedPreferences prefs = TAppAndroBiller.getInstance().getPreferences();
        itemsNameAbbrev = prefs.getBoolean("pl.com.galnolix.android.androbiller.itemsNameAbbrev", false);
    }

    // Adapter
    private class ReceiptItemsAdapter extends RecyclerView.a_2<RecyclerView.x> {
        /**
         * Positions here differ from receipt indices whenever hidden items exist, and later
         * changes to the receipt are not seen until reloadAdapter builds a new adapter.
         */
        final ArrayList<ReceiptItem> items = new ArrayList<>();

        /**
         * Copies items in receipt order and skips hidden ones: with receipt items A, B (hidden)
         * and C the list is A, C, so adapter position 1 is receipt index 2.
         */
        ReceiptItemsAdapter( Receipt receipt) {
            for( int i = 0; i < receipt.getItemCount(); ++i) {
                ReceiptItem receiptItem = receipt.getItem( i);
                if( !receiptItem.isHidden())
                    items.add(receiptItem);
            }
        }

        private ReceiptItem getItem( int position) { return items.get( position); }

        /**
         * Removes by equality from this list only; the row count that storno checks afterwards
         * depends on it.
         */
        private void removeItem( ReceiptItem receiptItem) {
            items.remove( receiptItem);
        }

        /**
         * Keeps the four text views of the plain item row so binding does not look them up again.
         */
        class ItemRowHolder extends RecyclerView.x {
            final TextView tvName;
            final TextView tvValue;
            final TextView tvAttribs;
            final TextView tvComments;

            ItemRowHolder( View itemView) {
                super( itemView);
                tvName = itemView.findViewById( R.id.row_receiptitems_tvName);
                tvValue = itemView.findViewById(R.id.row_receiptitems_tvValue);
                tvAttribs = itemView.findViewById( R.id.row_receiptitems_tvAttribs);
                tvComments = itemView.findViewById( R.id.row_receiptitems_tvComments);
            }
        }

        /**
         * The same four text views for the gastro-set row layout, found under its own gastro ids.
         */
        class GastroRowHolder extends RecyclerView.x {
            final TextView tvName;
            final TextView tvValue;
            final TextView tvAttribs;
            final TextView tvComments;

            GastroRowHolder( View itemView) {
                super( itemView);
                tvName = itemView.findViewById( R.id.row_receiptitems_gastro_tvName);
                tvValue = itemView.findViewById( R.id.row_receiptitems_gastro_tvValue);
                tvAttribs = itemView.findViewById( R.id.row_receiptitems_gastro_tvAttribs);
                tvComments = itemView.findViewById( R.id.row_receiptitems_gastro_tvComments);
            }
        }

        /**
         * Returns 1 for gastro-set items and 0 for all others; b turns 1 into a GastroRowHolder
         * and any other code into an ItemRowHolder.
         */
        @Override
        public int c( int position) {
            return items.get( position).getItem().getType() == ItemType.v06_GASTROSET ? 1 : 0;
        }

        @Override
        public RecyclerView.x b(ViewGroup parent, int viewType) {
            switch ( viewType) {
                case 1:
                    return new GastroRowHolder(
                            LayoutInflater.from(parent.getContext()).inflate(
                                    R.layout.rowlayout_receiptitems_gastro, parent, false));
                default:
                    return new ItemRowHolder(
                            LayoutInflater.from(parent.getContext()).inflate(
                                    R.layout.rowlayout_receiptitems, parent, false));
            }
        }

        /**
         * Fills a row from the item at the same position; each branch clears and hides every text
         * view it has nothing for, so a holder bound again for another item keeps no stale text.
         */
        @Override
        public void a(RecyclerView.x holder, int position) {
            final ReceiptItem item = items.get( position);

            switch (holder.j()) {
                case 1:
                    final GastroRowHolder gastroHholder = (GastroRowHolder) holder;
                    // Nazwa i cena
                    gastroHholder.tvName.setText(itemsNameAbbrev
                            ? item.getItem().getShortName()
                            : item.getItem().getName());
                    gastroHholder.tvValue.setText(itemDescription(item));

                    // Atrybuty pokazujemy jako skład zestawu a'la gastro
                    gastroHholder.tvAttribs.setTag(item);
                    // The tag set just above records which item this holder shows; the composition
                    // stays empty and hidden until the background load below finishes.
                    gastroHholder.tvAttribs.setText("");
                    gastroHholder.tvAttribs.setVisibility(View.GONE);
                    // doInBackground loads the gastro-set detail from the app database; a
                    // DataException is logged as SEVERE and rethrown to BackgroundTask, and
                    // onFinished builds the composition text.
                    new BackgroundTask(ReceiptItemsFragment.this.s(), new BackgroundTask.Callback() {
                        final GastroSetDetail itemDetail = item.getGastroDetail();

                        @Override
                        public Object doInBackground() throws DataException {
                            try {
                                itemDetail.load(TAppAndroBiller.getInstance().getDatabase());
                            } catch (DataException ex) {
                                TAppAndroBiller.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                throw ex;
                            }
                            return null;
                        }

                        @Override
                        public void onFinished(Object result) {
                            // If the holder was bound to another item while loading, the tag no
                            // longer matches and this result is dropped instead of overwriting the
                            // newer row.
                            if (gastroHholder.tvAttribs.getTag() != item)
                                return;
                            // Each component adds one line of its quantity, passed through
                            // toString(3), then " x " and the product name. Two components give
                            // two lines, and the trailing newline is cut so there is no blank last
                            // line. No components leaves the view hidden.
                            StringBuilder text = new StringBuilder();
                            for (GastroSetComponent gastroItem : itemDetail.getComponents())
                                text.append(String.format("%s x %s\n",
                                        gastroItem.getQuantity().toString(3),
                                        gastroItem.getProduct().getItem().getName()));
                            if (text.length() > 0)
                                text.deleteCharAt(text.length() - 1);
                            if (text.length() != 0) {
                                gastroHholder.tvAttribs.setText(text.toString());
                                gastroHholder.tvAttribs.setVisibility(View.VISIBLE);
                            } else {
                                gastroHholder.tvAttribs.setText("");
                                gastroHholder.tvAttribs.setVisibility(View.GONE);
                            }
                        }
                    }, null).execute();

                    // Komentarze
                    String comments = item.getComment();
                    // Null and empty comments are treated the same and hide the view.
                    if( comments == null || comments.equals("")) {
                        gastroHholder.tvComments.setText("");
                        gastroHholder.tvComments.setVisibility(View.GONE);
                    }
                    else {
                        gastroHholder.tvComments.setText(comments);
                        gastroHholder.tvComments.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    final ItemRowHolder itemHolder = (ItemRowHolder) holder;
                    // Nazwa i cena
                    itemHolder.tvName.setText( itemsNameAbbrev
                            ? item.getItem().getShortName()
                            : item.getItem().getName());

                    // Atrybuty
                    StringBuilder text = new StringBuilder();
                    // Each attribute becomes a line starting with "- ", so attributes hot and
                    // large give "- hot" and "- large" on two lines once the trailing newline is
                    // removed; an empty array hides the view.
                    for( String attr : item.getAttributes()) {
                        text.append( "- ");
                        text.append( attr);
                        text.append( "\n");
                    }
                    if( text.length() > 0)
                        text.deleteCharAt( text.length()-1);
                    if( text.length() == 0) {
                        itemHolder.tvAttribs.setText( "");
                        itemHolder.tvAttribs.setVisibility(View.GONE);
                    }
                    else {
                        itemHolder.tvAttribs.setText( text.toString());
                        itemHolder.tvAttribs.setVisibility(View.VISIBLE);
                    }

                    // Komentarze
                    comments = item.getComment();
                    if( comments == null || comments.equals("")) {
                        itemHolder.tvComments.setText("");
                        itemHolder.tvComments.setVisibility(View.GONE);
                    }
                    else {
                        itemHolder.tvComments.setText(comments);
                        itemHolder.tvComments.setVisibility(View.VISIBLE);
                    }

                    // Nazwa i wartość
                    itemHolder.tvValue.setText( itemDescription(item));
                    break;
            }
        }

        /**
         * Row count; storno and reloadAdapter compare it with zero to swap the list for the
         * empty-state text.
         */
        @Override
        public int b() {
            return items.size();
        }
    };

    // Metody kalkulowanie parametrów pozycji
    private String itemDescription( ReceiptItem receiptItem) {
        // A quantity equal to 1 by compareTo gives only the value and the currency symbol. Any
        // other quantity, such as 2, gives quantity x price = value, with the quantity rounded to
        // 4 places before toString(3) and both amounts formatted with the pattern 0.00. The value
        // is taken from the item, not computed here.
        final String currency = TAppAndroBiller.getInstance().getCurrencySymbol();
        final Decimal price = receiptItem.getPrice();
        final Decimal value = receiptItem.getValue();
        if (receiptItem.getQuantity().compareTo(Decimals.ONE) == 0)
            return String.format("%s%s", value.format("0.00"), currency);

        else {
            return String.format("%s x %s%s = %s%s",
                    receiptItem.getQuantity().round(4).toString(3),
                    price.format("0.00"),
                    currency,
                    value.format("0.00"),
                    currency);
        }
    }

    // Metody do nas. pozycji
    private void showItemMenu(View v, ReceiptItem receiptItem, int pos) {
        // The lambda captures this item and position, so the chosen action applies to the row that
        // opened the menu; onMenuItemClick's boolean is returned to the ai listener.
        final ai popup = new ai( v.getContext(), v);
        popup.a( R.menu.popup_receipitems);
        popup.a(item -> onMenuItemClick( receiptItem, pos, item));
        popup.c();
    }

    /**
     * Known menu ids return true and anything else returns false. Only the actions that refresh a
     * single row get the position; storno removes the row, and changeQuantity ends in
     * reloadAdapter.
     */
    private boolean onMenuItemClick( ReceiptItem receiptItem, final int pos, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_receiptitems_remove:
                storno(receiptItem);
                return true;
            case R.id.menu_receiptitems_addQuantity:
                addQuantity(receiptItem, pos);
                return true;
            case R.id.menu_receiptitems_subQuantity:
                subQuantity(receiptItem, pos);
                return true;
            case R.id.menu_receiptitems_changeQuantity:
                changeQuantity(receiptItem);
                return true;
            case R.id.menu_receiptitems_EditItemComment:
                editComment(receiptItem, pos);
                return true;
            case R.id.menu_receiptitems_Attribs:
                editAttribs(receiptItem, pos);
                return true;
            case R.id.menu_receiptitems_EditGastroSet:
                editGastroSet(receiptItem);
                return true;
        }
        return false;
    }

    /**
     * Voids an item only after checks in a fixed order: the ReceiptItemStorno authority, then
     * StornoSentToKitchenItem if the item was sent to the kitchen, then the receipt lock, then the
     * last-active-item rule. Authorities come from a string-set preference whose default is the
     * resource array of default values.
     */
    private void storno( ReceiptItem receiptItem) {
        final SharedPreferences prefs = TAppAndroBiller.getInstance().getPreferences();
        final Set<String> authorities = prefs.getStringSet("pl.com.galnolix.android.androbiller.authorities",
                new HashSet<>(Arrays.asList(v().getStringArray(R.array.pl_com_galnolix_android_androbiller_authorities_defaultValues))));
        // Czy mamy uprawnienia do storno pozycji?

        if (!authorities.contains("ReceiptItemStorno")) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.noPermissionToStorno);
            return;
        }
        // Storno możliwe jeszcze gdy wysłana na zaplecze
        if (!authorities.contains("StornoSentToKitchenItem") && receiptItem.isSentToKitchen()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.noPermissionToStornoAfterSentToKitchen);
            return;
        }
        // Storno możliwe tylko gdy paragon nie jest zablowowany
        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }
        // Czy na paragonie są jeszcze jakies pozycje
        // Jestli nie to nie można skasować towaru ręcznie, należy zastosować kasowanie paragonu
        if (receipt.getState() > 0 && receipt.getActiveItemCount() == 1) {
            // This branch needs a receipt state above zero, so with state 0 the last active item
            // can still be voided.
            AlertDialog.Builder builder = new AlertDialog.Builder(q());
            builder.setTitle( a(R.string.fragment_receiptitems_cannotStornoAllItems));
            builder.setPositiveButton( R.string.app_ok, null);
            builder.show();
            return;
        }

        // Dopisujemy pozycję do paragonu jak storno
        receipt.stornoItem(receiptItem, receipt.getState() == 0 ? receiptItem.getState() != 0 : true);

        // Kasowanie pozycji
        adapter.removeItem( receiptItem);
        // stornoItem above gets true for any nonzero receipt state, and with state 0 only when the
        // item's own state is nonzero. The row is then removed from the adapter's copy only, e()
        // is called, and at zero rows the empty text replaces the list.
        adapter.e();
        if( adapter.b() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Aktualizacja sumy paragony
        if( z() instanceof ProductParentFragment)
            ((ProductParentFragment)z()).showReceiptSummary(s());
    }


    /**
     * Adds exactly one unit, so 2.5 becomes 3.5, then calls d with this row's position; no storno
     * case can arise here.
     */
    private void addQuantity( ReceiptItem receiptItem, int pos) {
        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }
        // Pobierz aktualną ilość i powiększ o 1.0.
        receiptItem.setQuantity( receiptItem.getQuantity().add( Decimals.ONE));
        adapter.d( pos);

        // Aktualizacja sumy paragony
        if( z() instanceof ProductParentFragment)
            ((ProductParentFragment)z()).showReceiptSummary(s());
    }

    /**
     * Asks for a new quantity in a decimal-number EditText inside a cancelable dialog; only OK
     * reaches applyQuantity, and the soft keyboard is requested visible when the dialog has a
     * window.
     */
    private void changeQuantity( ReceiptItem receiptItem) {
        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder( q());
        final EditText editText = new EditText( q());

        builder.setTitle( R.string.fragment_receiptitems_setQuantityTitle);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        builder.setCancelable( true);
        builder.setNegativeButton(R.string.app_cancel, null);
        builder.setPositiveButton(R.string.app_ok, (dialog, which) -> applyQuantity( editText, receiptItem, dialog, which));
        builder.setView( editText);
        AlertDialog alertDialog = builder.create();
        if( alertDialog.getWindow() != null)
            alertDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Parses the text as a double: "2.5" sets 2.5, while "0" is not positive and goes to storno
     * with all its permission checks. Empty or non-numeric text throws and is shown through
     * showError with the exception message. The list is then rebuilt in full, because storno may
     * have removed a row and shifted positions.
     */
    private void applyQuantity( final EditText edit_text, ReceiptItem receiptItem, final DialogInterface dialog, final int which) {
        try {
            // Próba konwersji wprowadzonej wartości
            Decimal value = Decimals.valueOf(Double.parseDouble(edit_text.getText().toString()));

            // Przy ujemnej wartości wykonaj storno
            if (value.isPositive())
                receiptItem.setQuantity(value);
            else
                storno( receiptItem);
            reloadAdapter();

            // Aktualizacja sumy paragony
            if( z() instanceof ProductParentFragment)
                ((ProductParentFragment)z()).showReceiptSummary(s());
        } catch (Exception ex) {
            TAppAndroBiller.getAlertUi().showError( s(), a( R.string.alertUi_error), ex.getMessage());
        }
    }

    /**
     * Subtracts one unit: 3 becomes 2 and only that row is passed to d, while 1 or 0.5 would reach
     * zero or below and go to storno instead, which may still refuse.
     */
    private void subQuantity(final ReceiptItem receiptItem, final int pos) {
        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }
        // Pobierz aktualną ilość minus 1.0 nie może być ujemna
        final Decimal value = receiptItem.getQuantity().subtract(Decimals.ONE);

        // Przy ujemnej wartości wykonaj storno
        if (value.isPositive()) {
            receiptItem.setQuantity(value);
            adapter.d( pos);
        }
        else
            storno( receiptItem);

        // Aktualizacja sumy paragony
        if( z() instanceof ProductParentFragment)
            ((ProductParentFragment)z()).showReceiptSummary(s());
    }

    /**
     * Needs the attributes defined on the item itself; if there are none, a message is shown and
     * no dialog opens. The dialog receives both those attributes and the ones already set on the
     * receipt item.
     */
    private void editAttribs( final ReceiptItem receiptItem, int pos) {
        final String[] itemAttribs = receiptItem.getItem().getAttributes();
        final String[] receiptItemAttribs = receiptItem.getAttributes();

        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }
        // Sprawdzenie czy towar posiada zdefiniowane atrybuty
        if( itemAttribs==null || itemAttribs.length == 0) {
            TAppAndroBiller.getAlertUi().showMessage( s(), R.string.fragment_receiptitems_cannotsetattribs);
            return;
        }
        final AttribsDialog dialog = AttribsDialog.create( itemAttribs, receiptItemAttribs, s(), true);
        // waitForResult runs on a new named thread, so this method returns at once while the
        // dialog stays open.
        new Thread(() -> onAttribsResult( dialog, receiptItem, pos), "ReceiptItemsFragment.itemAttribs").start();
    }

    /**
     * Runs on the worker thread; only an rtSelected result changes the item, and the row update is
     * handed to runOnUiThread because views must be touched on the UI thread.
     */
    private void onAttribsResult( AttribsDialog dialog, final ReceiptItem receiptItem, final int pos) {
        final AttribsDialog.Result dialogResult = dialog.waitForResult();

        if( dialogResult.type == AttribsDialog.ResultType.rtSelected) {
            receiptItem.setAttributes( dialogResult.value);
            s().runOnUiThread(() -> notifyRowChangedLater( pos));
        }
    }

    /**
     * Opens the comment dialog with the current comment and waits for its answer on a separate
     * named thread, like editAttribs.
     */
    private void editComment( final ReceiptItem item, int itemIndex) {
        final CommentDialog dialog = CommentDialog.create( item.getComment(), s(), true);
        new Thread(() -> onCommentResult( dialog, item, itemIndex), "ReceiptItemsFragment.itemComment").start();
    }

    /**
     * Any result other than rtSelected leaves the comment as it was; the position used is the one
     * taken when the menu opened.
     */
    private void onCommentResult( CommentDialog dialog, final ReceiptItem receiptItem, final int itemIndex) {
        final CommentDialog.Result dialogResult = dialog.waitForResult();

        if( dialogResult.type == CommentDialog.ResultType.rtSelected) {
            receiptItem.setComment(dialogResult.value);
            s().runOnUiThread(() -> notifyRowChanged(itemIndex));
        }
    }

    /**
     * Refuses, in this order, a locked receipt, any receipt state other than 0, an item that is
     * not a gastro set, and a quantity other than exactly 1. Otherwise it puts the item and its
     * gastro detail in the GastroSetEditData singleton for GastroSetFragment. It then passes a new
     * GastroSetFragment, tagged with its class name, to the chain started from s(), with
     * content_frame and the fadein and fadeout animations.
     */
    private void editGastroSet( ReceiptItem receiptItem) {
        if (receipt.isLocked()) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.receipt_edit_isLocked);
            return;
        }
        else if( receipt.getState() != 0) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.gastroSet_edit_isLocked);
            return;
        }
        // Można edytować tylko towary typu GASTRO
        else if( receiptItem.getItem().getType() != ItemType.v06_GASTROSET) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.fragment_receiptitems_cannotsetgastro);
            return;
        }
        // Zestawu z ilością różną od 1 nie można edytować
        else if (receiptItem.getQuantity().compareTo(Decimals.ONE) != 0) {
            TAppAndroBiller.getAlertUi().showMessage(s(), R.string.fragment_receiptitems_cannoteditgastro_causequantitychanged);
            return;
        }
        final GastroSetEditData data = GastroSetEditData.getInstance();
        data.receiptItem = receiptItem;
        // Gdy ilość jest różna od 1, przeliczamy ilości składników
        if (receiptItem.getQuantity().compareTo(Decimals.ONE) != 0) {
            for (GastroSetComponent gastroItem : receiptItem.getGastroDetail().getComponents()) {
                Decimal gastroQuantity = gastroItem.getQuantity().multiply(receiptItem.getQuantity(), 4);
                gastroItem.setQuantity(gastroQuantity);
            }
        }
        // Pobieramy szczegóły towaru gastroset
        data.detail = receiptItem.getGastroDetail();

        // Wystartuj fragment edycji zestawu gastro
        s().m()
                .a()
                .a(R.anim.fadein, R.anim.fadeout)
                .b(R.id.content_frame, new GastroSetFragment(), GastroSetFragment.class.getName())
                .a(GastroSetFragment.class.getName())
                .b();
    }

    //
    // POMOCNICZE
    //
    void reloadAdapter() {
        // Does nothing before the views are inflated. Each call reads the current receipt again
        // and replaces receipt and adapter together, so menu actions and rows refer to the same
        // receipt.
        if (recyclerView == null)
            return;

        // If reading the receipt or building the adapter throws, an error is shown and the
        // visibility of the list and the empty text is left unchanged.
        try {
            receipt = TAppAndroBiller.getInstance().getCurrentReceipt();
            adapter = new ReceiptItemsAdapter( receipt);
            recyclerView.setAdapter( adapter);
        }
        catch( Exception ex) {
            TAppAndroBiller.getAlertUi().showException( s(), a( R.string.alertUi_error), a( R.string.fragment_receiptitems_cannotShowItems), ex);
            return;
        }
        // Switches both ways between the list and the empty text, so an empty receipt that gains
        // items shows the list again.
        if( adapter.b() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Calls d for one adapter position; used after a comment change.
     */
    private void notifyRowChanged( final int index) {
        adapter.d( index);
    }

    /**
     * Makes the same call as notifyRowChanged; used after an attribute change.
     */
    private void notifyRowChangedLater( final int index) {
        adapter.d( index);
    }
}

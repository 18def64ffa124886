/*
 * Shows the current receipt's header: operator name, total with currency symbol and editable
 * gastro and kitchen comments, plus buttons to move the receipt to another table and to open
 * ReceiptItemsOrderFragment. The receipt fetched during view setup is kept in a field, and i()
 * writes the comment fields back to it only when their text changed. Choosing a table waits for
 * the dialog's result on a separate thread, then refreshes the receipt summary on the UI thread.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.dialogs.TableSelectionDialog;
import pl.com.galnolix.android.data.model.Operator;
import pl.com.galnolix.android.data.receipt.Receipt;

public class ReceiptHeaderFragment extends androidx.fragment.app.c_2 {

    /**
     * Kept from inflation so i() can read their text after the user edits them.
     */
    private EditText gastroCommentEdit, kitchenCommentEdit;
    /**
     * Not assigned when fetching the receipt throws; stays null if none is open, which makes i()
     * skip the write-back.
     */
    private Receipt receipt;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_receipt_header, container, false);

        gastroCommentEdit = (EditText) fragment.findViewById(R.id.receiptheader_etGastroComment);
        kitchenCommentEdit = (EditText) fragment.findViewById(R.id.receiptheader_etKitchenComment);

        return fragment;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        TextView total = (TextView) view.findViewById(R.id.receiptheader_tvTotal);
        TextView operator = (TextView) view.findViewById(R.id.receiptheader_tvOperatorName);

        TAppAndroBiller app = TAppAndroBiller.getInstance();
        Operator usr = app.getLoggedOperator();

        // A throw and a null receipt both show the no-receipt alert and return before any text or
        // button is set up.
        try{
            receipt = app.getCurrentReceipt();
        } catch(Exception ex){
            TAppAndroBiller.getAlertUi().showAlert(s(),
                            a(R.string.alertUi_error),
                            a(R.string.fragment_receiptheader_noReceiptIsOpen));
            return;
        }

        if(receipt == null){
            TAppAndroBiller.getAlertUi().showAlert(s(),
                            a(R.string.alertUi_error),
                            a(R.string.fragment_receiptheader_noReceiptIsOpen));
            return;
        }

        operator.setText((usr != null ? usr.getName() : a(R.string.fragment_receiptheader_unloggedOperator)));
        // Total is formatted with the pattern "0.00 " and followed by the app's currency symbol.
        total.setText(receipt.getTotal().format("0.00 ") + (app.getCurrencySymbol()));

        gastroCommentEdit.setText(receipt.getGastroComment());
        kitchenCommentEdit.setText(receipt.getKitchenComment());

        Button changeTable = (Button) view.findViewById(R.id.receiptheader_TableChange);
        changeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TableSelectionDialog dialog = TableSelectionDialog.show(TAppAndroBiller.getInstance().getTables(),
                        s(), true);
                // waitForTable is called on the separate thread thrWaiting, so the click handler
                // returns at once.
                final Thread waiting = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        int tablenumber = dialog.waitForTable();

                        // A negative number or the receipt's current table ends the thread with no
                        // change; choosing table 4 while already at 4 does nothing.
                        if(tablenumber < 0 ||
                                tablenumber == receipt.getTableNumber()) return;

                        receipt.setTableNumber(tablenumber);

                        // The summary refresh is posted to the UI thread and runs only when z() is
                        // a ProductParentFragment.
                        if(s() != null) {
                            s().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if(z() instanceof ProductParentFragment){
                                        ((ProductParentFragment)z()).showReceiptSummary(s());
                                    }
                                }
                            });
                        }
                    }

                }, "thrWaiting");

                waiting.start();
            }
        });

        Button changeSeq = (Button) view.findViewById(R.id.receiptheader_Sequence);
        // Creates ReceiptItemsOrderFragment for R.id.content_frame, tagged with its class name and
        // passing the fadein and fadeout animations, only when s() is non-null.
        changeSeq.setOnClickListener((v) -> {
            if(s() != null){
                s().m().a().
                        b(R.id.content_frame, new ReceiptItemsOrderFragment(), ReceiptItemsOrderFragment.class.getName()).
                        a(R.anim.fadein, R.anim.fadeout).
                        a(ReceiptItemsOrderFragment.class.getName()).
                        b();
            }
        });
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        TAppAndroBiller.registerActivity(s());
    }

    @Override
    public void i() {
        // Comments are written back only where they differ from the receipt's, so unchanged text
        // triggers no setter; the superclass call comes last.
        String gastroComment = gastroCommentEdit.getText().toString();
        String kitchenComment = kitchenCommentEdit.getText().toString();

        // no receipt was open when the view was created
        if(receipt != null){
            if(receipt.getGastroComment().equals(gastroComment) == false){
                receipt.setGastroComment(gastroComment);
            }

            if(receipt.getKitchenComment().equals(kitchenComment) == false){
                receipt.setKitchenComment(kitchenComment);
            }
        }

        super.i();
    }
}

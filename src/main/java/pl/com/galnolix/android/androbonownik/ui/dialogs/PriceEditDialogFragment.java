/*
 * Asks for a product price in a numeric field with the keyboard forced open. Save parses the text,
 * takes its absolute value and hands it to the callback's onAccept. Cancel calls onReject with
 * null. The callback and item are set only through the two-argument constructor, so an instance
 * the framework restores from saved state closes itself in onCreate.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.decimal.Decimal;
import app.decimal.Decimals;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;

public class PriceEditDialogFragment extends DialogFragment {

    protected ReceiptItem product;
    private SelectionCallback<Decimal> callback;

    /**
     * Used when the framework recreates the dialog (rotation, restored process). The callback and
     * item are gone then, so onCreate closes it.
     */
    public PriceEditDialogFragment() {
        super();
    }

    public PriceEditDialogFragment(SelectionCallback<Decimal> callback,
                                   ReceiptItem product) {
        super();
        this.callback = callback;
        this.product = product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Closing here avoids running with a null callback, which the button handlers would
            // otherwise call.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatEditText input = new AppCompatEditText(getContext());
        // The signed flag lets the user type a minus sign, but abs below makes the result
        // positive, so "-12.50" is saved as 12.50.
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine();
        input.setFocusable(true);
        input.requestFocus();

        MaterialAlertDialogBuilder bld = new MaterialAlertDialogBuilder(getContext());
        bld.setTitle("Wprowadź cenę dla produktu")
                .setView(input)
                .setPositiveButton(R.string.app_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Decimal price = Decimals.parse(input.getText().toString()).abs();
                        callback.onAccept(PriceEditDialogFragment.this, price);
                    }
                })
                .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        callback.onReject(PriceEditDialogFragment.this, null);
                    }
                });
        Dialog dialog = bld.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // These flags stop the dialog window from taking input-method focus. Clearing them
            // lets the field receive typing. ALWAYS_VISIBLE then shows the keyboard when the
            // dialog opens.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }


}

/*
 * Shows a modal prompt in which the user types a price for one receipt item and reports the
 * outcome to a caller-supplied DialogResultListener. The two-argument constructor stores the
 * listener and the item. onCreateDialog builds a Material alert around a single numeric field.
 * Save hands the listener the field parsed as Money, and Cancel hands it null.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.data.receipt.ReceiptItem;
import pl.com.galnolix.common.math.Decimal;
import pl.com.galnolix.common.math.Money;

public class EnterPriceForItemDialog extends DialogFragment {
    /**
     * Item the price is being entered for, set only by the two-argument constructor.
     */
    protected ReceiptItem saleItem;
    /**
     * Receives onConfirm with the parsed Money or onCancel with null, always with this dialog as
     * the source.
     */
    private DialogResultListener<Money> priceCallback;

    /**
     * Used when the framework recreates the dialog (rotation, restored process). The callback and
     * item are gone then, so onCreate closes it.
     */
    public EnterPriceForItemDialog() {
        super();
    }

    public EnterPriceForItemDialog(@NonNull DialogResultListener<Money> priceCallback, @NonNull ReceiptItem saleItem) {
        super();
        this.priceCallback = priceCallback;
        this.saleItem = saleItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle marks a re-created instance whose fields were never set again, so it
        // is closed before its buttons could reach a null listener.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    /**
     * @ Brief : Tworzy okno dialogowe z możliwością wpisania ceny dla produktu
     *
     * @param: savedInstanceState – Bundle przekazywany do DialogFragment
     *
     * @return:  Zwraca utworzone okno dialogowe
     */

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AppCompatEditText input = new AppCompatEditText(getContext());
        // The number class with the decimal and signed flags lets the keyboard offer a separator
        // and a minus sign, so fractional and negative prices can be typed.
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine();
        input.setFocusable(true);
        input.requestFocus();

        AlertDialog dialog = new MaterialAlertDialogBuilder(getContext())
                .setTitle("Wprowadź cenę dla produktu")
                .setView(input)
                .setPositiveButton(R.string.app_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The raw field text is parsed with Decimal.parse and converted with
                        // toMoney before the listener sees it.
                        priceCallback.onConfirm(EnterPriceForItemDialog.this, Decimal.parse(input.getText().toString()).toMoney());
                    }
                })
                .setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        priceCallback.onCancel(EnterPriceForItemDialog.this, null);
                    }
                })
                .create();
        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing these flags lets the embedded EditText take focus and talk to the input
            // method. Together with the always-visible soft input mode, the keyboard opens with
            // the dialog instead of waiting for a tap.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }
}

/*
 * Edits one string preference, stored as host and port joined by a colon, through a dialog with
 * two text fields. The constructor reads the default value and the dialog message from XML
 * attributes. onBindDialogView splits the persisted value into the two fields and locks the port
 * field until it is long-pressed. onDialogClosed joins the fields again and persists the result
 * only for a confirmed dialog whose change listener accepts it.
 */
package pl.com.galnolix.android.androbonownik.ui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import pl.com.galnolix.android.androbonownik.R;

public class DoubleEditTextPreference extends DialogPreference {
    private String defaultValue = "";
    private String dialogMessage = "";

    private EditText hostEdit;
    private EditText portEdit;

    public DoubleEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.preference_double_edit_text);

        TypedArray attrArray = context.obtainStyledAttributes(attrs, androidx.preference.R.styleable.Preference, 0, 0);
        try {
            // default value attribute
            defaultValue = attrArray.getString(11);
        } finally {
            attrArray.recycle();
        }

        TypedArray titleAttrs = context.obtainStyledAttributes(attrs, androidx.preference.R.styleable.DialogPreference);
        // dialog message attribute
        int resId = titleAttrs.getResourceId(1, 0);
        // A resource id of 0 means no message was given, so the message stays empty.
        if (resId != 0) {
            dialogMessage = context.getString(resId);
        }
        titleAttrs.recycle();
    }

    private boolean focusPort(View view) {
        portEdit.setFocusable(true);
        portEdit.setFocusableInTouchMode(true);
        portEdit.requestFocus();
        portEdit.setAlpha(1.0f);
        // Returning true consumes the long click.
        return true;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        hostEdit = view.findViewById(R.id.host);
        portEdit = view.findViewById(R.id.port);

        // A missing default attribute gives null, which is replaced by an empty string before the
        // stored value is read.
        String text = getPersistedString(defaultValue == null ? "" : defaultValue);
        String[] array = text.split(":", -1);
        // Any other shape leaves both fields blank: no colon or extra colons. The negative limit
        // keeps trailing empty strings, so a saved host with an empty port is still shown.
        if(array.length == 2) {
            hostEdit.setText(array[0]);
            portEdit.setText(array[1]);
        }

        portEdit.setOnLongClickListener(this::focusPort);
        // The port starts unfocusable and half transparent, so typing goes to the host until a
        // long press unlocks the port.
        portEdit.setFocusable(false);
        portEdit.setAlpha(0.5f);
        hostEdit.requestFocus();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setMessage(dialogMessage);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Example: host "kds" and port "8001" are saved as "kds:8001"; two empty fields still
            // save ":".
            String value = hostEdit.getText().toString() + ":" + portEdit.getText().toString();
            // If the listener rejects the value, nothing is persisted.
            if (callChangeListener(value)) {
                persistString(value);
            }
        }
    }
}

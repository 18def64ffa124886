/*
 * A dialog preference with a fixed layout and fixed button texts, whose default value is read as a
 * string. The two-argument constructor uses the dialogPreferenceStyle attribute. The
 * three-argument one passes one style as both the attribute and the resource.
 */
package pl.com.galnolix.android.commonui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import lib.android.common.app.port.PortDriver;
import pl.com.galnolix.android.androbonownik.R;

@SuppressWarnings("unused")
public class SerialPortPreferenceDialog extends DialogPreference {

	private final int dialogLayout = R.layout.dialog;

	public SerialPortPreferenceDialog(Context context, AttributeSet attrs) {
			this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public SerialPortPreferenceDialog(Context context, AttributeSet attrs, int defStyle) {
        // The same style is used as both the default attribute and the default resource.
        this(context, attrs, defStyle, defStyle);
    }

    @SuppressLint("ResourceType")
	public SerialPortPreferenceDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    	super(context, attrs, defStyleAttr, defStyleRes);
		// Field initializers have already run after super returns, so dialogLayout is set here.
		setDialogLayoutResource(dialogLayout);
    	setPositiveButtonText(R.string.positiveButtonText);
    	setNegativeButtonText(R.string.negativeButtonText);
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default value from the XML attribute is read as a string.
        return a.getString(index);
    }      
    
    private PortDriver driver = PortDriver.Native;
    
    private String value = "";
}

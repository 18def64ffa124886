/*
 * A Button that takes its typeface from the fontFamily attribute of the CustomFont styleable when
 * inflated from XML. The constructor reads that attribute and passes it to applyFont, which can
 * also be called later to switch fonts.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import pl.com.galnolix.android.androbonownik.R;

public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // getString returns null when the attribute is not set, and that null is passed on to
        // applyFont as is.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String fontFamily = a.getString(R.styleable.CustomFont_fontFamily);
        applyFont(context, fontFamily);
        a.recycle();
    }

    /**
     * Returns true only when FontLoader.load gave a typeface; otherwise the current typeface stays
     * unchanged.
     */
    public boolean applyFont(Context context, String customFont) {
        Typeface typeface = FontLoader.load(context, customFont);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }

}

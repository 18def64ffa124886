package lib.android.common.res;

import pl.com.galnolix.android.androbonownik.R;

/**
 * Font attributes read by the custom controls.
 */
public final class FontAttrs {

    private FontAttrs() {
    }

    public static final int[] STYLEABLE = R.styleable.CustomFont;
    public static final int FONT_FAMILY = R.styleable.CustomFont_fontFamily;
}

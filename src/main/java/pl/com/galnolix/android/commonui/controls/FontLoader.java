package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from the application assets (the font attribute names the asset path) and keeps
 * it, so every control with the same font shares one typeface. Null when there is no such font.
 */
final class FontLoader {

    private static final Map<String, Typeface> cache = new HashMap<>();

    private FontLoader() {
    }

    static synchronized Typeface load(Context context, String fontFamily) {
        if (fontFamily == null || fontFamily.isEmpty())
            return null;
        Typeface typeface = cache.get(fontFamily);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontFamily);
            } catch (RuntimeException e) {
                return null;
            }
            cache.put(fontFamily, typeface);
        }
        return typeface;
    }
}

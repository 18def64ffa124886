/*
 * Small UI helpers: a touch handler that lets a user unselect a checked radio button by tapping it
 * again, and two integer checks on text.
 */
package pl.com.galnolix.android.androbonownik.jsonutil;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ViewUtils {
    /**
     * Only RadioButtons that are direct children at call time get the listener; buttons nested in
     * other layouts or added later keep their normal behaviour.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void enableToggleChecking(RadioGroup group) {

        for (int i = 0; i < group.getChildCount(); i++) {

            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {

                RadioButton rb = (RadioButton) child;

                rb.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Tapping the checked button clears the group and consumes the down event,
                        // so the normal click does not check it again.
                        if (rb.isChecked()) {
                            group.clearCheck();
                            view.setPressed(false);
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        view.setPressed(false);
                        view.refreshDrawableState();
                    }

                    return false;
                });
            }

        }
    }

    /**
     * The text is trimmed first, so " 42 " matches 42; null, blank or non-numeric text gives
     * false.
     */
    public static boolean matchesInt(int value, final String str) {
        if (str == null || str.trim().isEmpty())
            return false;
        try {
            return value == Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isPositiveInt(Editable editable) {
        if (editable == null)
            return false;

        final String str = editable.toString();

        // Unlike matchesInt, the text is not trimmed, so " 5" fails to parse; "0" and values
        // beyond int range also give false.
        if (str.isEmpty())
            return false;

        try {
            return Integer.parseInt(str) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

/*
 * Creates a Snackbar that appears at the top of the screen instead of the bottom, by changing the
 * gravity in its layout params. The caller still has to call show.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.view.Gravity;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    public static Snackbar createTopSnackbar(View view, String snackBarMessage, int duration) {

        final Snackbar snackbar = Snackbar.make(view, snackBarMessage, duration);
        final View snackbarView = snackbar.getView();
        // This cast succeeds only when Snackbar.make attached the bar to a CoordinatorLayout. With
        // any other parent it throws ClassCastException.
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(params);

        return snackbar;
    }
}

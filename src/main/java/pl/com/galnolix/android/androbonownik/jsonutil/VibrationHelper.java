/*
 * Vibrates the device once for the given number of milliseconds at default amplitude, and does
 * nothing for a null context or a device without a vibrator.
 */
package pl.com.galnolix.android.androbonownik.jsonutil;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class VibrationHelper {
    public static void vibrate(Context context, long duration) {
        if (context == null)
            return;

        Vibrator v;
        // From Android 12 the vibrator is VibratorManager's default one; earlier versions get it
        // from the vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager
                    = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            v = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        } else
            v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (v != null && v.hasVibrator())
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}

/*
 * Shows Material alert dialogs for errors, notices, confirmations and single-choice lists, and
 * lets callers on worker threads block until the user answers. Every dialog is built with
 * MaterialAlertDialogBuilder and shown on the UI thread. When the caller is off that thread, a
 * Runnable is posted with runOnUiThread and the caller polls a synchronized flag or result every
 * 100 ms until a click or cancel sets it. Confirm and choice dialogs return the pressed button or
 * the chosen index this way, while message dialogs only wait. Error variants log at SEVERE and
 * append the exception's cause chain, and message dialogs end by passing their text to onMessage.
 */
package app.dialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import app.message.MessageListener;
import pl.com.galnolix.android.androbonownik.R;
import app.util.TextUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.logging.Level;

@TargetApi(16)
public final class AndroidDialogHandler implements DialogHandler, MessageListener
{
  /**
   * Receivers that onMessage forwards each shown dialog text to, in insertion order.
   */
  private ArrayList<MessageListener> listeners = new ArrayList<>();

  /**
   * Walks the exception and its getCause() chain, writing one numbered "cause N" entry per
   * message, and returns the text with trailing newlines and dashes trimmed. The top exception is
   * skipped when its message equals title, so it is not shown twice. Example: with title "Save
   * failed", an exception whose message is "Save failed" and a cause whose message is "Disk full"
   * give one entry, numbered 1, for "Disk full". ex and title must be non-null.
   */
  private String formatCauses(Throwable ex, Activity activity, String title)
  {
    StringBuilder txt = new StringBuilder();
    int level = 1;
    while (true) {
      // Komunikat powtarzający tytuł nie jest wypisywany jako pierwsza przyczyna.
      if (level != 1 || !title.equals(ex.getMessage())) {
        txt.append(String.format("%s %d: \"%s\"\n\n", activity.getString(R.string.cause), level, ex.getMessage()));
        level++;
      }
      // Stops on a cause that points to itself, at the end of the chain, or once ten entries have
      // been written and level has reached 11.
      if (ex.getCause() == ex || ex.getCause() == null || level > 10) {
        break;
      }
      ex = ex.getCause();
    }
    // Level only exceeds 10 after the tenth entry, so this marks a chain that was cut short.
    if (level > 10) {
      txt.append("(...)");
    }
    if (txt.length() != 0) {
      // Each entry ends with two newlines; trimming them leaves the text ending at the last quote
      // or at "(...)", so the loop cannot empty the buffer.
      while (txt.charAt(txt.length() - 1) == '\n' || txt.charAt(txt.length() - 1) == '-') {
        txt.deleteCharAt(txt.length() - 1);
      }
    }
    return txt.toString();
  }

  /**
   * Every caller, including showInfo, logs at SEVERE under this fixed prefix.
   */
  private void logError(String message)
  {
    BaseApplication.getLogger().log(Level.SEVERE, "Error window: " + message);
  }
  /**
   * Shows an error-icon dialog with a single OK button, then plays the default notification sound
   * and forwards message to onMessage. On the UI thread it returns right after show(); on any
   * other thread it blocks until the user presses OK or cancels.
   */
  private void showMessageDialog(final Activity activity, final CharSequence title, final CharSequence message)
  {
    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setIcon(R.drawable.error);
    builder.setCancelable(true);
    // On the main thread the dialog is shown directly and not waited for, because the click it
    // would wait for is delivered on this same thread.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

      builder.setPositiveButton(R.string.ok, null);

      final Dialog dialog = builder.create();
      dialog.show();
      // On full-screen device types from KitKat on, the immersive flags are set on the dialog
      // window after show(), because the dialog has its own decor view that the activity's flags
      // do not reach.
      if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getDecorView().setSystemUiVisibility(
              SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }
    } else {
      // Listeners are attached inside the posted Runnable; blocker turns done on OK or cancel,
      // which ends the polling loop below.
      final BlockingListener blocker = new BlockingListener();
      activity.runOnUiThread(new Runnable()
      {

        @Override
        public void run()
        {
          builder.setPositiveButton(R.string.ok, blocker);
          builder.setOnCancelListener(blocker);

          final Dialog dialog = builder.create();
          dialog.show();
          if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
            if (dialog.getWindow() != null) {
              dialog.getWindow().getDecorView().setSystemUiVisibility(
                  SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
          }
        }
      });
      // Czeka, aż użytkownik zamknie okno.
      while (!blocker.isDone()) {
        // Polls every 100 ms; a dialog that is never dismissed keeps this thread here.
        TextUtils.sleep(100);
      }
    }
    // Any sound failure, such as no default tone or a null ringtone, is swallowed. On the worker
    // path this runs only after the dialog was dismissed.
    try {
      Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
      r.play();
    } catch (Exception e) {
      // Nie będzie dźwięku.
    }
    // Runs on the calling thread, after the dialog is shown (UI thread) or closed (worker thread).
    onMessage(message.toString());
  }
  /**
   * Works like showMessageDialog, but with an optional icon (0 means none), caller-supplied
   * listeners, and the sound played before show(). Here cancelable only decides whether the sound
   * plays; whether the dialog can be cancelled is set separately on each thread path.
   */
  private void showStyledDialog(final Activity activity, final CharSequence title, final CharSequence message,
      int iconRes, final boolean cancelable, final OnCancelListener cancelListener, final OnClickListener clickListener)
  {
    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    if (iconRes != 0) {
      builder.setIcon(iconRes);
    }

    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      // The main-thread path builds a non-cancelable dialog, so cancelListener fires only if code
      // calls cancel() on it.
      builder.setCancelable(false);
      if (cancelListener != null) {
        builder.setOnCancelListener(cancelListener);
      }
      // A null clickListener gives an OK button that only dismisses the dialog.
      builder.setPositiveButton(R.string.ok, clickListener);

      final Dialog dialog = builder.create();
      if (cancelable) {
        try {
          Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
          r.play();
        } catch (Exception e) {
          // Nie będzie dźwięku.
        }
      }
      dialog.show();
      if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getDecorView().setSystemUiVisibility(
              SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }
    } else {
      // blocker forwards each click or cancel to the caller's listeners before marking done, so
      // they have run on the UI thread by the time this caller resumes.
      final BlockingListener blocker = new BlockingListener(cancelListener, clickListener);
      activity.runOnUiThread(new Runnable()
      {

        @Override
        public void run()
        {
          // On this path Back closes the dialog and counts as done through blocker.onCancel.
          builder.setCancelable(true);
          builder.setPositiveButton(R.string.ok, blocker);
          builder.setOnCancelListener(blocker);

          final Dialog dialog = builder.create();
          if (cancelable) {
            try {
              Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
              Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
              r.play();
            } catch (Exception e) {
              // Nie będzie dźwięku.
            }
          }
          dialog.show();
          if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
            if (dialog.getWindow() != null) {
              dialog.getWindow().getDecorView().setSystemUiVisibility(
                  SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
          }
        }
      });
      // Czeka, aż użytkownik zamknie okno.
      while (!blocker.isDone()) {
        TextUtils.sleep(100);
      }
    }
    onMessage(message.toString());
  }

  /**
   * Resolves the resource ids, posts a ConfirmDialogTask and polls until a button sets its result.
   * It must be called off the UI thread: there runOnUiThread runs the task at once, and the loop
   * would then hold the thread that delivers the click.
   */
  @Override
  public ButtonResult showConfirm(Activity activity, int titleId, int messageId, boolean cancelable)
  {
    ConfirmDialogTask c = new ConfirmDialogTask(activity, activity.getText(titleId), activity.getText(messageId), activity.getString(R.string.yes), activity
        .getString(R.string.no), activity.getString(R.string.cancel), cancelable);
    activity.runOnUiThread(c);
    while (c.getResult() == null) {
      TextUtils.sleep(100);
    }
    return c.getResult();
  }

  /**
   * Runnable that builds and shows a yes/no dialog, with an optional cancel button, on the UI
   * thread and publishes the pressed button through result for a polling caller.
   */
  private class ConfirmDialogTask implements Runnable
  {

    /**
     * Stays null until the user answers; a non-null value is the signal that waiting callers poll
     * for.
     */
    private volatile ButtonResult result = null;

    private final Activity activity;
    private final CharSequence title;
    private final CharSequence message;
    private final boolean cancelable;
    private final String yesLabel, noLabel, cancelLabel;

    ConfirmDialogTask(Activity a, CharSequence t, CharSequence m, String yes, String no, String cancel, boolean c)
    {
      this.activity = a;
      this.title = t;
      this.message = m;
      this.cancelable = c;
      yesLabel = yes;
      noLabel = no;
      cancelLabel = cancel;
    }

    private synchronized ButtonResult getResult()
    {
      return result;
    }

    private synchronized void setResult(ButtonResult res)
    {
      result = res;
    }

    @Override
    public void run()
    {
      final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.setCancelable(cancelable);
      // One listener serves all three buttons and maps the which code to a ButtonResult.
      final OnClickListener listener = new ConfirmClickListener();
      builder.setPositiveButton(yesLabel, listener);
      builder.setNegativeButton(noLabel, listener);
      // Without cancelable there is no neutral button and Back is disabled, so only YES or NO can
      // end the wait.
      if (cancelable) {
        builder.setNeutralButton(cancelLabel, listener);
      }
      // A cancel by Back or an outside tap is reported as the neutral button, so it yields CANCEL.
      builder.setOnCancelListener(new OnCancelListener()
      {

        @Override
        public void onCancel(DialogInterface dialog)
        {
          listener.onClick(dialog, BUTTON_NEUTRAL);
        }
      });
      final Dialog dialog = builder.create();
      try {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
        r.play();
      } catch (Exception e) {
        // Nie będzie dźwięku.
      }
      dialog.show();
      if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getDecorView().setSystemUiVisibility(
              SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }
    }

    private class ConfirmClickListener implements OnClickListener
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Any other which code leaves result null, so the caller keeps waiting.
        switch (which) {
        case BUTTON_NEUTRAL:
          setResult(ButtonResult.CANCEL);
          break;
        case BUTTON_NEGATIVE:
          setResult(ButtonResult.NO);
          break;
        case BUTTON_POSITIVE:
          setResult(ButtonResult.YES);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Wraps optional caller listeners, either of which may be null, and records that the dialog
   * ended so a worker thread polling isDone() can continue.
   */
  private class BlockingListener implements OnClickListener, OnCancelListener
  {
    /**
     * Set once on the UI thread and read by the waiting thread; it is never reset, so one instance
     * serves one dialog.
     */
    private volatile boolean done = false;
    private OnCancelListener cancelListener = null;
    private OnClickListener clickListener = null;

    public BlockingListener()
    {
    }

    public BlockingListener(OnCancelListener cancelListener, OnClickListener clickListener)
    {
      this.cancelListener = cancelListener;
      this.clickListener = clickListener;
    }

    private synchronized boolean isDone()
    {
      return done;
    }

    private synchronized void markDone()
    {
      done = true;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (cancelListener != null) {
        cancelListener.onCancel(dialog);
      }
      markDone();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      if (clickListener != null) {
        clickListener.onClick(dialog, which);
      }
      markDone();
    }

  }

  @Override
  public void showInfo(Activity activity, int titleId, int messageId)
  {
    logError(activity.getString(messageId));
    showMessageDialog(activity, activity.getText(titleId), activity.getText(messageId));
  }

  /**
   * Logs the message text, then shows it followed by the formatted cause chain. A
   * NullPointerException replaces all of that with just its class name. throwable must be
   * non-null, because formatCauses dereferences it.
   */
  @Override
  public void showError(Activity activity, int titleId, int messageId, Throwable throwable)
  {
    logError(activity.getString(messageId));

    boolean npe = false;
    if (throwable instanceof NullPointerException) {
      npe = true;
    }

    // The message is passed as the title to formatCauses, so a top exception that repeats it is
    // left out of the listing.
    showMessageDialog(activity, activity.getText(titleId), npe ? "NullPointerException" : activity.getText(messageId) + "\n\n" + formatCauses(throwable, activity,
        activity.getString(messageId)));
  }

  @Override
  public void showAlert(Activity activity, int titleId, int messageId)
  {
    showStyledDialog(activity, activity.getText(titleId), activity.getText(messageId), 0, true, null, null);
  }

  @Override
  public void showErrorText(Activity activity, String title, String message)
  {
    logError(message);
    showMessageDialog(activity, title, message);
  }

  @Override
  public ButtonResult showConfirmText(Activity activity, String title, String message, boolean cancelable)
  {
    return showConfirmLabels(activity, title, message, activity.getString(R.string.yes), activity.getString(R.string.no), activity
        .getString(R.string.cancel), cancelable);
  }

  /**
   * The same blocking confirm with caller-chosen button labels; cancelLabel is used only when
   * cancelable is true.
   */
  public ButtonResult showConfirmLabels(Activity activity, String title, String message, String yesLabel, String noLabel, String cancelLabel,
      boolean cancelable)
  {
    ConfirmDialogTask c = new ConfirmDialogTask(activity, title, message, yesLabel, noLabel, cancelLabel, cancelable);
    activity.runOnUiThread(c);
    while (c.getResult() == null) {
      TextUtils.sleep(100);
    }
    return c.getResult();
  }

  @Override
  public void showAlertText(Activity activity, String title, String message)
  {
    showStyledDialog(activity, title, message, 0, true, null, null);
  }

  @Override
  public void showErrorWithCause(Activity activity, String title, String message, Throwable throwable)
  {
    logError(message);
    // Unlike showError, the NPE case gets no message at all. The message is logged here and again
    // inside showErrorText.
    showErrorText(activity, title, throwable instanceof NullPointerException ? "NullPointerException" : message + "\n\n" + formatCauses(throwable, activity,
        message));
  }

  @Override
  public void showCustomDialog(Activity activity, String title, String message, OnCancelListener onCancelLister, OnClickListener onClicklistener)
  {
    // Uses the info icon and passes on the caller's listeners; on the worker-thread path the call
    // returns only after they have run.
    showStyledDialog(activity, title, message, R.drawable.info, true, onCancelLister, onClicklistener);
  }

  @Override
  public void onMessage(String message)
  {
    for (MessageListener listener : listeners) {
      listener.onMessage(message);
    }
  }

  /**
   * Returns the index of the chosen option after OK, or -1 if the dialog was cancelled. Like
   * showConfirm it blocks and must run off the UI thread. Example: with options {"A","B","C"}, if
   * the user taps B then OK, the result is 1.
   */
  @Override
  public int showChoice(Activity activity, String title, String message, String[] options, boolean cancelable)
  {
    ChoiceDialogTask c = new ChoiceDialogTask(activity, title, message, options, cancelable);
    activity.runOnUiThread(c);
    while (c.getResult() == -999) {
      TextUtils.sleep(100);
    }
    return c.getResult();
  }

  /**
   * Shows a single-choice list with OK and an optional Cancel button, and publishes the answer
   * through result.
   */
  private class ChoiceDialogTask implements Runnable
  {
    /**
     * -999 means no answer yet; it cannot collide with a list index (0 or more) or with the cancel
     * value -1.
     */
    private volatile int result = -999;
    /**
     * Starts at 0 to match the item preselected by setSingleChoiceItems, so OK without a tap
     * returns 0.
     */
    private volatile int selected = 0;
    private final Activity activity;
    private final String title;
    private final String message;
    private final String[] items;
    private final boolean cancelable;

    ChoiceDialogTask(Activity a, String t, String m, String[] items, boolean cancelable)
    {
      this.activity = a;
      this.title = t;
      this.message = m;
      this.items = items;
      this.cancelable = cancelable;
    }

    private synchronized int getResult()
    {
      return result;
    }

    private synchronized void setResult(int res)
    {
      result = res;
    }

    @Override
    public void run()
    {
      final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
      // The message string, not title, becomes the dialog heading.
      builder.setTitle(message);
      builder.setCancelable(cancelable);
      final OnClickListener listener = new ChoiceClickListener();
      builder.setPositiveButton(R.string.ok, listener);
      if (cancelable) {
        builder.setNeutralButton(R.string.cancel, listener);
      }
      builder.setOnCancelListener(new OnCancelListener()
      {

        @Override
        public void onCancel(DialogInterface dialog)
        {
          listener.onClick(dialog, BUTTON_NEUTRAL);
        }
      });
      DialogInterface.OnClickListener itemListener = new OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Tapping a row only records its index; the result is set when OK is pressed.
          selected = which;
        }
      };
      builder.setSingleChoiceItems(items, 0, itemListener);
      final Dialog dialog = builder.create();
      try {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(BaseApplication.getAppContext(), notification);
        r.play();
      } catch (Exception e) {
        // Nie będzie dźwięku.
      }
      dialog.show();
      if ((BaseApplication.getInstance().getDeviceType().isFullScreen() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
        if (dialog.getWindow() != null) {
          dialog.getWindow().getDecorView().setSystemUiVisibility(
              SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      }
    }

    /**
     * No negative button is added, so BUTTON_NEGATIVE sets nothing. Cancel and the neutral button
     * give -1, and OK gives the recorded index.
     */
    private class ChoiceClickListener implements OnClickListener
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
        case BUTTON_NEUTRAL:
          setResult(-1);
          break;
        case BUTTON_NEGATIVE:
          break;
        case BUTTON_POSITIVE:
          setResult(selected);
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public void showNotice(Activity activity, int messageId)
  {
    // Uses the fixed notice title and the info icon.
    showStyledDialog(activity, activity.getText(R.string.notice), activity.getText(messageId), R.drawable.info, true, null, null);
  }

  @Override
  public void showIconText(Activity activity, String title, String message)
  {
    showStyledDialog(activity, title, message, R.drawable.info, true, null, null);
  }

  @Override
  public void showCustomMessage(Activity activity, String messageTitle, String message, String positiveLabel, String negativeLabel, int positiveResult,
      String neutralLabel, int neutralResult)
  {
    showErrorText(activity, "Błąd programisty", "Metoda showCommonMessage w tym wypadku nie jest oprogramowana.");
  }

  @Override
  public void showException(Activity activity, int messageId, Throwable throwable)
  {
    // Shown under the generic error title.
    showError(activity, R.string.error, messageId, throwable);
  }

  @Override
  public void showNonCancelable(Activity activity, int titleId, int messageId)
  {
    // Passes cancelable as false, which in showStyledDialog only suppresses the notification
    // sound.
    showStyledDialog(activity, activity.getText(titleId), activity.getText(messageId), 0, false, null, null);
  }

  @Override
  public void showWarning(Activity activity, int resId)
  {
    showAlert(activity, R.string.warning, resId);
  }

  @Override
  public void showFailure(Activity activity, int messageId)
  {
    logError(activity.getString(messageId));
    // Like showInfo, but with the fixed error title.
    showMessageDialog(activity, activity.getText(R.string.error), activity.getText(messageId));
  }
}

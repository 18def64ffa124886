package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Shows messages and questions over an activity. Methods taking int ids expect string resource
 * ids; their Text counterparts take the text itself.
 */
public interface DialogHandler
{
  /**
   * Answer to a yes/no question; AndroidDialogHandler also returns CANCEL when the dialog is
   * dismissed without a button.
   */
  enum ButtonResult
  {
    NO, YES, CANCEL
  }

  /**
   * Wyświetla komunikat o błędzie.
   *
   * @see #showErrorText(android.app.Activity, String, String)
   */
  void showError(Activity activity, int titleId, int messageId, Throwable throwable);

  /**
   * Wyświetla komunikat o błędzie
   */
  void showErrorText(Activity activity, String title, String message);

  void showInfo(Activity activity, int titleId, int messageId);

  /**
   * Wyświetla komunikat o wyjątku.
   */
  void showException(Activity activity, int messageId, Throwable throwable);

  /**
   * Pytanie tak/nie
   *
   * @see #showConfirmText(android.app.Activity, String, String, boolean)
   */
  ButtonResult showConfirm(Activity activity, int titleId, int messageId, boolean cancelable);

  /**
   * Pytanie tak/nie/(anuluj)
   *
   * @see #showConfirm(android.app.Activity, int, int, boolean)
   */
  ButtonResult showConfirmText(Activity activity, String title, String message, boolean cancelable);

  /**
   * Wyświetla ostrzeżenie.
   *
   * @see #showAlertText(android.app.Activity, String, String)
   */
  void showAlert(Activity activity, int titleId, int messageId);

  /**
   * Wyświetla ostrzeżenie.
   */
  void showAlertText(Activity activity, String title, String message);

  /**
   * Lets the user pick one of options; AndroidDialogHandler returns the chosen index, or -1 when
   * cancelled.
   */
  int showChoice(Activity activity, String title, String message, String[] options, boolean cancelable);

  /**
   * Jak showErrorText ale pokazuje przyczynę błędu.
   */
  void showErrorWithCause(Activity activity, String title, String message, Throwable throwable);

  /**
   * Wyświetla dialog ze stałą ikoną i podanymi słuchaczami.
   */
  void showCustomDialog(Activity activity, String title, String message, DialogInterface.OnCancelListener onCancelLister,
      DialogInterface.OnClickListener onClickListener);

  void showNotice(Activity activity, int messageId);

  void showIconText(Activity activity, String title, String message);

  void showCustomMessage(Activity activity, String messageTitle, String message, String positiveLabel, String negativeLabel, int positiveResult,
      String neutralLabel, int neutralResult);

  void showNonCancelable(Activity activity, int titleId, int messageId);

  /**
   * resId is the string resource of the message; the title is the generic warning.
   */
  void showWarning(Activity activity, int resId);

  void showFailure(Activity activity, int messageId);

}

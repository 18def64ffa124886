/*
 * Checked exception for printer failures that pairs a message with an ErrorDetail whose text
 * getMessage merges in. Constructors taking only a string wrap it as the detail, so the message
 * still shows once.
 */
package fiscal.printer;

public class PrinterException extends Exception {
   private ErrorDetail cause = new PrinterException.DetailText("");
   private String text;

   public PrinterException(String cause) {
      super(cause);
      this.text = cause;
      this.cause = new PrinterException.DetailText(cause);
   }

   public PrinterException(String cause, Throwable error) {
      super(cause, error);
      this.text = cause;
      this.cause = new PrinterException.DetailText(cause);
   }

   public PrinterException(String cause, ErrorDetail error) {
      super(cause);
      this.text = cause;
      this.cause = error;
   }

   public PrinterException(String cause, ErrorDetail error, Exception e) {
      super(cause, e);
      this.text = cause;
      this.cause = error;
   }

   public ErrorDetail getDetail() {
      return this.cause;
   }

   /**
    * Delegates so the localized and plain messages always match.
    */
   @Override
   public String getLocalizedMessage() {
      return this.getMessage();
   }

   /**
    * Joins message and detail: "Port busy" with detail "timeout" gives "Port busy: timeout"; equal
    * texts appear once, an empty message yields just the detail, and a null detail yields just the
    * message.
    */
   @Override
   public String getMessage() {
      String strMessage = new String();
      if (this.text != null && this.text.length() > 0) {
         strMessage = this.text;
      }

      if (this.cause != null && this.cause.getText().length() > 0) {
         if (strMessage.length() > 0) {
            if (!strMessage.equals(this.cause.getText())) {
               strMessage = strMessage + ": " + this.cause.getText();
            }
         } else {
            strMessage = this.cause.getText();
         }
      }

      return strMessage;
   }

   public interface ErrorDetail {
      String getText();
   }

   private class DetailText implements ErrorDetail {
      private String text;

      DetailText(String errorText) {
         this.text = errorText;
      }

      @Override
      public String getText() {
         return this.text;
      }
   }

   /**
    * Passed with a number to createError, for example IO_ERROR when a serial write fails.
    */
   public static enum ErrorType {
      IO_ERROR,
      LINE_ERROR,
      TRANSACTION_ERROR,
      OPERATION_NOT_POSSIBLE;
   }

   public static enum ReceiptPhase {
      UNKNOWN,
      RECEIPT_START,
      RECEIPT_ITEM,
      RECEIPT_END;
   }
}

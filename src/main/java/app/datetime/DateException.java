/*
 * Checked exception with a message and, for parse failures, the underlying cause.
 */
package app.datetime;

public class DateException extends Exception {

	public DateException(String message) {
		super(message);
	}

	public DateException(String message, Throwable cause) {
		super(message, cause);
	}
}

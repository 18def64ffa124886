/*
 * Three completion states, as plain enum constants with no fields or methods.
 */
package app.document;

public enum CompletionStatus {
	Done,
	PartialDone,
	DoneWithoutNotification;
}

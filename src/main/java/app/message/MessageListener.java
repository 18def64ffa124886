package app.message;

/**
 * Receives text messages, e.g. progress lines to show to the user.
 */
public interface MessageListener {

    void onMessage(String message);
}

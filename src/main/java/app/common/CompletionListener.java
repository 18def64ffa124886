package app.common;

/**
 * Told once when a background job ends, with whether it succeeded.
 */
public interface CompletionListener {

    void onSuccess(Object data);

    void onFailure(Object data);
}

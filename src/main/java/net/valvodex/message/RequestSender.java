/*
 * Sends a text request and delivers its text reply later through a callback.
 */
package net.valvodex.message;

public interface RequestSender {    
    public interface ResponseCallback {
        void onResult(String result);
    }
    
    void send(String request, ResponseCallback callback);
}

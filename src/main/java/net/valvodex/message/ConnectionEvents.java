/*
 * Callback pair, signalled when a connection opens and when it closes.
 */
package net.valvodex.message;

public interface ConnectionEvents {
    void onOpen();
    void onClose();
}

/*
 * A lazily created singleton that gives access to localized printer messages. getInstance calls
 * getBundle on every call, even when the instance already exists, and both gettext and get return
 * getText for the key.
 */
package fiscal.printer;

import app.locale.LocalizedText;

public class MessageBundle extends LocalizedText {

    private static MessageBundle instance = null;

    private MessageBundle() {
    }

    public static MessageBundle getInstance() {

        if (instance == null) {
            instance = new MessageBundle();
        }
        instance.getBundle();

        return instance;
    }

    // to samo co getText
    public String gettext(String key) {
        return getText(key);
    }

    public String get(String key) {
        return getText(key);
    }

    @Override
    public String getBundleName() {
        return "pl.com.galnolix.fiscalprinter.messages";
    }
}

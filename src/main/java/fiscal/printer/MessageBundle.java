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

    @Override
    public String getBundleName() {
        return "pl.com.galnolix.fiscalprinter.messages";
    }
}

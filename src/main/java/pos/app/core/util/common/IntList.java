package pos.app.core.util.common;

import java.util.ArrayList;

/**
 * Lista liczb całkowitych z zapisem tekstowym "1;2;3".
 */
public class IntList extends ArrayList<Integer> {

    /**
     * Dopisuje liczby z tekstu rozdzielonego średnikami (lub przecinkami); puste pola są
     * pomijane, a tekst null nie dodaje niczego.
     */
    public void parse(String text) {
        if (text == null) return;
        for (String part : text.split("[;,]")) {
            if (part.trim().length() > 0) add(Integer.valueOf(part.trim()));
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) result.append(';');
            result.append(get(i));
        }
        return result.toString();
    }
}

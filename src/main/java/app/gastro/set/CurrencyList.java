/*
 * Reads every row of a ResultCursor into a Currency, keeping cursor order, and finds entries by
 * id. The two include flags are stored for callers to read, and the constructor adds every row
 * regardless of them.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;

public class CurrencyList extends ElementList<Currency> {
    public final boolean includeInactive;
    public final boolean includeDeleted;

    public CurrencyList(ResultCursor resultCursor, boolean includeInactive, boolean includeDeleted) throws DataException {
        this.includeInactive = includeInactive;
        this.includeDeleted = includeDeleted;
        while (resultCursor.next()) {
            add(new Currency(resultCursor.getCurrent()));
        }
    }

    /**
     * A linear scan that returns the first match, or null when no entry has that id.
     */
    public Currency findByCurrencyId(int currencyId) {
        for (Currency next : getItems()) {
            if (next.getCurrencyId() == currencyId) {
                return next;
            }
        }
        return null;
    }
}

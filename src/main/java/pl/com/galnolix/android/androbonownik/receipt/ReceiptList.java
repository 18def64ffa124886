/*
 * Loads receipt headers from a query cursor, one per row in cursor order, until next returns
 * false.
 */
package pl.com.galnolix.android.androbonownik.receipt;

import app.gastro.set.ElementList;
import udr.model.DataException;
import udr.model.ResultCursor;

public class ReceiptList extends ElementList<ReceiptHeader> {

    /**
     * A row that fails to parse stops the loading with DataException.
     */
    public ReceiptList(ResultCursor resultCursor) throws DataException {
        while (resultCursor.next()) {
            add(new ReceiptHeader(resultCursor.getRecord()));
        }
    }

}

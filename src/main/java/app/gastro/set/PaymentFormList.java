/*
 * Collects every PaymentForm row from a cursor into a list and finds forms by id.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;
import udr.model.UdrStruct;

public class PaymentFormList extends ElementList<PaymentForm> {

    /**
     * Recorded for callers; the constructor adds every row whatever these flags hold.
     */
    public final boolean includeInactive, includeHidden;

    public PaymentFormList(ResultCursor csr, boolean includeInactive, boolean includeHidden) throws DataException {
        UdrStruct rs;


        this.includeInactive = includeInactive;
        this.includeHidden = includeHidden;
        while (csr.next()) {
            rs = csr.getRow();
            PaymentForm pf = new PaymentForm(rs);
            add(pf);
        }

    }

    /**
     * Returns the first form whose id matches, or null when none does.
     */
    public PaymentForm findById(int pfid) {
        for (PaymentForm pf : this.getItems()) {
            if (pf.getId() == (pfid))
                return pf;
        }
        return null;
    }

}

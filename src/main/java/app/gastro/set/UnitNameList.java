/*
 * Reads every UnitName row from a cursor without precision remapping and finds units by id.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;
import udr.model.UdrStruct;

public class UnitNameList extends ElementList<UnitName> {

    /**
     * Stored for callers; rows are added whatever these flags hold.
     */
    public final boolean includeInactive,includeHidden;

    public UnitNameList(ResultCursor csr,boolean includeInactive,boolean includeHidden) throws DataException {
        UdrStruct rs;

        this.includeInactive = includeInactive;
        this.includeHidden = includeHidden;
        while (csr.next()) {
            rs = csr.getRow();
            UnitName un = new UnitName(rs,false);
            add(un);
        }
    }

    /**
     * Returns the first unit with the given id, or null when none matches.
     */
    public UnitName findById(int unid) {
        for (final UnitName unit : this.getItems()) {
            if (unit.getId().intValue() == (unid))
                return unit;
        }
        return null;
    }

}

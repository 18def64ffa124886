/*
 * Builds a list of OperatorProfile objects, one per row read from a ResultCursor, and looks them
 * up by id.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;
import udr.model.UdrStruct;

public class OperatorProfileList extends ElementList<OperatorProfile> {

    public OperatorProfileList(ResultCursor csr) throws DataException {
        UdrStruct rs;

        while (csr.next()) {
            rs = csr.getRow();
            OperatorProfile profile = new OperatorProfile(rs);
            add(profile);
        }
    }

    /**
     * Linear search that returns the first profile with the given id, or null; profiles read from
     * rows without ProfileId hold -1.
     */
    public OperatorProfile findById(int profileId) {
        for (OperatorProfile barItem : this.getItems()) {
            if (barItem.getProfileId().intValue() == (profileId))
                return barItem;
        }
        return null;
    }

}

/*
 * Builds a list of PosEntity objects by reading each cursor row until next returns false.
 */
package app.data;

import app.gastro.set.ElementList;
import udr.model.DataException;
import udr.model.ResultCursor;

public class PosList  extends ElementList<PosEntity>{

    public PosList(ResultCursor cursor) throws DataException {
        
        while (cursor.next()) {
            add(new PosEntity(cursor.getStruct()));
        }
        
    }
}

/*
 * A contract for entities that carry an int id and supply their own insert SQL, update SQL and
 * bound parameters.
 */
package app.gastro.set;

import java.util.ArrayList;

import app.param.NamedValue;

public interface SearchableEntity {
    void setId(int id);

    String getUpdateSql();

    ArrayList<NamedValue> toParameters();

    String getInsertSql(boolean addId);

    int getId();
}

/*
 * Describes a unit of measure with an id, name, precision code, active flag and external id.
 * Instances come from defaults or from a UdrStruct row, where the remap flag rewrites two
 * precision codes. toParams binds the placeholders used by buildInsertSql and buildUpdateSql,
 * whose column keeps the spelling Precission.
 */
package app.gastro.set;

import app.param.NamedValue;
import app.param.ParamFactory;
import java.util.ArrayList;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;

public class UnitName implements Cloneable {
    private int id;
    private String name;
    private int precision;
    private boolean active;
    private String externalId;

    /**
     * Defaults: unsaved id -1, precision code -3, active.
     */
    public UnitName() {
        this.id = -1;
        this.name = "";
        this.precision = -3;
        this.active = true;
        this.externalId = "";
    }

    /**
     * Every column is optional; a missing one gives id -1, an empty string, precision -3 or active
     * true.
     */
    public UnitName(UdrStruct s, boolean remap) throws DataException {
        int x;
        if (s.has("UnitNameId")) {
            this.id = s.getInteger("UnitNameId").intValue();
        } else {
            this.id = -1;
        }
        if (s.has("Name")) {
            this.name = s.getString("Name");
        } else {
            this.name = "";
        }
        if (s.has("Precission")) {
            x = s.getInteger("Precission").intValue();
            // With remap, code 1 becomes 99 and 2 becomes 98; any other code, and every code
            // without remap, is stored as read, so 3 stays 3.
            if (remap) {
                if (x == 1) {
                    x = 99;
                } else if (x == 2) {
                    x = 98;
                }
            } else {
                if (x == 1 || x == 2 || x == 3) {
                    this.precision = -3;
                }
            }
            this.precision = x;
        } else {
            this.precision = -3;
        }
        if (s.has("IsActive")) {
            this.active = s.getBoolean("IsActive");
        } else {
            this.active = true;
        }
        if (s.has("ExternalId")) {
            this.externalId = s.getString("ExternalId");
        } else {
            this.externalId = "";
        }
    }

    public static HashMap<String, UdrType> fieldTypes() {
        HashMap<String, UdrType> m = new HashMap<String, UdrType>();
        m.put("UnitNameId", UdrType.INTEGER);
        m.put("Name", UdrType.STRING);
        m.put("Precission", UdrType.INTEGER);
        m.put("IsActive", UdrType.BOOLEAN);
        m.put("ExternalId", UdrType.STRING);
        return m;
    }

    /**
     * Shallow copy through Object.clone; every field is a primitive or a String.
     */
    public UnitName clone() {
        UnitName temp = null;
        try {
            temp = (UnitName) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Boxes the primitive id, so the result is never null and findById can call intValue.
     */
    public Integer getId() {
        return this.id;
    }

    public Integer getPrecision() {
        return this.precision;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The UnitNameId column and placeholder are included only when incl is true.
     */
    public String buildInsertSql(boolean incl) {
        String qry = "INSERT INTO UnitName (" + (incl ? "UnitNameId, " : "") +
                "IsActive, Name, Precission, ExternalId, Creation, LastUpdate) VALUES ("
                + (incl ? ":UnitNameId, " : "") + ":IsActive, :Name, :Precission, :ExternalId, GETDATE(), GETDATE())";
        return qry;
    }

    /**
     * The precision code is sent unchanged, so a value remapped to 99 or 98 on load is written
     * back as that code.
     */
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> p = new ArrayList<>();
        p.add(ParamFactory.intParam("UnitNameId", this.id));
        p.add(ParamFactory.intParam("IsActive", (this.active ? 1 : 0)));
        p.add(ParamFactory.stringParam("Name", this.name));
        p.add(ParamFactory.intParam("Precission", this.precision));
        p.add(ParamFactory.stringParam("ExternalId", this.externalId));
        return p;
    }

    public String buildUpdateSql() {
        // Matches the row by UnitNameId and rewrites every other stored column except Creation.
        String qry = "UPDATE UnitName SET IsActive = :IsActive, Name = :Name, Precission = :Precission, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE UnitNameId = :UnitNameId";
        return qry;
    }

    public String toString() {
        return name + "[" + id + "]";
    }
}

/*
 * Represents an operator profile read from a UdrStruct row: its id, role, name, external id and an
 * Availability for each Permission. The constructor first gives every Permission the default
 * AVAILABLE and then applies any overrides from the row's authorities table, so getAccess has an
 * entry for each constant. buildInsertSql and buildUpdateSql return named-parameter SQL whose
 * placeholders are bound from toParams. buildConfigInsertSql needs parameters that toParams does
 * not supply. fieldTypes lists the scalar columns and their UdrType for reading rows.
 */
package app.gastro.set;

import app.param.NamedValue;
import app.param.ParamFactory;
import app.permission.Availability;
import app.permission.Permission;
import pl.com.galnolix.android.androbonownik.R;
import java.util.ArrayList;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import udr.model.UdrTable;

public class OperatorProfile {

    /**
     * Access used for any Permission with no explicit entry, and returned by getAccess for a key
     * the map lacks.
     */
    private static final Availability defaultAccess = Availability.AVAILABLE;

    public enum OperatorRole {
        Cashier(0), Supervisor(1), Manager(2), Service(3);

        private final int code;

        private OperatorRole(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the four roles; an unknown code such as 7 falls back to Cashier rather
         * than failing.
         */
        public static OperatorRole fromCode(int code) {
            for (OperatorRole type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return Cashier;
        }

        /**
         * Maps each role to its string resource; the trailing return is reached only if the switch
         * matches no case.
         */
        public int getLabelRes() {
            switch (this) {
                case Cashier:
                    return R.string.operator_role_cashier;
                case Manager:
                    return R.string.operator_role_manager;
                case Service:
                    return R.string.operator_role_service;
                case Supervisor:
                    return R.string.operator_role_supervisor;
            }
            return R.string.operator_role_default;
        }
    }

    private Integer profileId;
    private String name;
    private final String externalId;
    private final OperatorRole type;
    private final HashMap<Permission, Availability> authorities;

    public OperatorProfile(UdrStruct st) throws DataException {
        // A row without ProfileId gets -1, which buildInsertSql treats as having no id.
        this.profileId = st.has("ProfileId") ? st.getInteger("ProfileId") : Integer.valueOf(-1);
        this.type = OperatorRole.fromCode(st.getInteger("Type"));
        this.name = st.getString("Name");
        this.externalId = st.has("ExternalId") ? st.getString("ExternalId") : null;
        this.authorities = new HashMap<>();
        // Prefill so every Permission has a value even when the row carries no authorities.
        for (Permission p : Permission.values()) {
            authorities.put(p, defaultAccess);
        }
        if (st.has("authorities")) {
            UdrTable table = st.getTable("Authorities");
            for (int i = 0; i < table.getCount(); ++i) {
                UdrStruct sub = (UdrStruct) table.getItem(i);
                String aName = sub.getString("name");
                String aType = sub.getString("type");
                // An entry whose name or type matches no enum constant is skipped without error,
                // leaving the prefilled AVAILABLE in place.
                try {
                    authorities.put(Permission.valueOf(aName), Availability.valueOf(aType));
                } catch (Throwable e) {
                }
            }
        }
    }

    public static HashMap<String, UdrType> fieldTypes() {
        HashMap<String, UdrType> m = new HashMap<>();
        m.put("ProfileId", UdrType.INTEGER);
        m.put("Type", UdrType.INTEGER);
        m.put("Name", UdrType.STRING);
        m.put("ExternalId", UdrType.STRING);
        return m;
    }

    public OperatorRole getType() {
        return type;
    }

    public Availability getAccess(Permission key) {
        if (authorities.containsKey(key)) {
            return authorities.get(key);
        }
        return defaultAccess;
    }

    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String buildInsertSql() {
        // The id column is written only for a positive id; with -1 or null both the column and the
        // :ProfileId placeholder are left out, while profileId 5 yields "ProfileId, Type, Name,
        // ...".
        boolean pid = (profileId != null && profileId > 0);
        String qry = "INSERT INTO OperatorProfile ("
                + (pid ? "ProfileId, " : "")
                + "Type, Name, ExternalId, Creation, LastUpdate) VALUES ("
                + (pid ? ":ProfileId, " : "")
                + ":Type, :Name, :ExternalId, GETDATE(), GETDATE())";
        return qry;
    }

    /**
     * Binds the placeholders of buildInsertSql and buildUpdateSql; Type is sent as the role's
     * numeric code.
     */
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> p = new ArrayList<>();
        p.add(ParamFactory.integerParam("ProfileId", this.profileId));
        p.add(ParamFactory.stringParam("ExternalId", this.externalId));
        p.add(ParamFactory.intParam("Type", this.type.code));
        p.add(ParamFactory.stringParam("Name", this.name));
        return p;
    }

    public String buildConfigInsertSql() {
        // Of these placeholders only :ProfileId comes from toParams; the caller must bind
        // ParamGroup, ParamName, Ordinal and ParamValue.
        String qry = "INSERT INTO ProfileConfig (ProfileId, ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) "
                + "VALUES (:ProfileId, :ParamGroup, :ParamName, :Ordinal, :ParamValue, GETDATE())";
        return qry;
    }

    public String buildUpdateSql() {
        // Type is not changed by this update; the row is matched by ProfileId, so the id must
        // already be set.
        String qry = "UPDATE OperatorProfile SET Name = :Name, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE ProfileId = :ProfileId";
        return qry;
    }
}

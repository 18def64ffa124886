/*
 * Models a product group that can sit in a parent/child tree: flags for visibility and for what a
 * sale in the group requires, a customer age and an item count. Rows are read through the
 * UdrStruct constructor, links are made by addChild from the list class, and getItemCount can sum
 * counts down the tree. buildInsertSql and buildUpdateSql return named-parameter SQL whose
 * placeholders toParams binds, with booleans sent as 1 or 0 and an unset age as null.
 */
package app.gastro.set;

import app.param.NamedValue;
import app.param.ParamFactory;
import java.util.ArrayList;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;

public class ProductGroup implements Cloneable {

    private int groupId;
    private boolean active;

    private String name;
    private String externalId;
    private int itemCount;
    private boolean hiddenOnPanels, hiddenOnBiller;
    private boolean quantityRequired;
    private boolean weightRequired;
    private boolean serialNumberRequired;
    private int customerAge;
    private boolean isExisable;
    /**
     * Only the row constructor creates this list; addChild and countItems depend on it.
     */
    private ArrayList<ProductGroup> children;
    /**
     * Set by the parent's addChild; stays null for a top-level group.
     */
    private ProductGroup parent = null;

    /**
     * customerAge -1 marks no age and is sent as null by toParams; children and
     * serialNumberRequired keep their Java defaults of null and false.
     */
    public ProductGroup() {
        groupId = -1;
        active = true;
        externalId = "";
        name = "";
        itemCount = 0;
        hiddenOnPanels = false;
        hiddenOnBiller = false;
        quantityRequired = false;
        weightRequired = false;
        customerAge = -1;
        isExisable = false;
    }

    /**
     * Name, GroupId, ItemCount, IsActive and ExternalId are read without a presence check; the
     * other columns are optional, and a missing or null value falls back to false or -1.
     */
    public ProductGroup(UdrStruct s) throws DataException {
        name = s.getString("Name");
        groupId = s.getInteger("GroupId");
        itemCount = s.getInteger("ItemCount");
        active = s.getBoolean("IsActive");
        externalId = s.getString("ExternalId");
        children = new ArrayList<ProductGroup>();

        if (s.has("HiddenOnPanels")) {
            Boolean flag = s.getBoolean("HiddenOnPanels");
            hiddenOnPanels = (flag == null ? false : flag.booleanValue());
        } else {
            hiddenOnPanels = false;
        }
        // Read after HiddenOnPanels because a missing HiddenOnBiller column copies that value.
        if (s.has("HiddenOnBiller")) {
            Boolean flag = s.getBoolean("HiddenOnBiller");
            hiddenOnBiller = (flag == null ? false : flag.booleanValue());
        } else {
            hiddenOnBiller = this.hiddenOnPanels;
        }

        if (s.has("QuantityRequired")) {
            Boolean flag = s.getBoolean("QuantityRequired");
            quantityRequired = (flag == null ? false : flag.booleanValue());
        } else {
            quantityRequired = false;
        }

        if (s.has("WeightRequired")) {
            Boolean flag = s.getBoolean("WeightRequired");
            weightRequired = (flag == null ? false : flag.booleanValue());
        } else {
            weightRequired = false;
        }
        customerAge = -1;
        if (s.has("CustomerAge")) {
            Integer c = s.getInteger("CustomerAge");
            if (c != null)
                customerAge = c;
        }

        if (s.has("SerialNumberRequired")) {
            Boolean flag = s.getBoolean("SerialNumberRequired");
            serialNumberRequired = (flag == null ? false : flag.booleanValue());
        } else {
            serialNumberRequired = false;
        }

        isExisable = false;
        if (s.has("IsExisable")) {
            Boolean flag = s.getBoolean("IsExisable");
            if (flag != null)
                isExisable = flag;
        }

    }

    /**
     * Adds this group's itemCount to the recursive counts of its children; 3 here plus children
     * holding 2 and 4 with no grandchildren gives 9. The argument supplies itemCount while
     * children come from the receiver, so every caller passes the receiver itself.
     */
    private int countItems(ProductGroup child) {
        int i = child.itemCount;
        for (ProductGroup sc : children) {
            i += sc.countItems(sc);
        }
        return i;
    }

    public static HashMap<String, UdrType> fieldTypes() {
        HashMap<String, UdrType> m = new HashMap<String, UdrType>();
        m.put("GroupId", UdrType.INTEGER);
        m.put("Name", UdrType.STRING);
        m.put("IsActive", UdrType.BOOLEAN);
        m.put("ExternalId", UdrType.STRING);
        m.put("ItemCount", UdrType.INTEGER);
        m.put("HiddenOnPanels", UdrType.BOOLEAN);
        m.put("HiddenOnBiller", UdrType.BOOLEAN);
        m.put("QuantityRequired", UdrType.BOOLEAN);
        m.put("WeightRequired", UdrType.BOOLEAN);
        m.put("SerialNumberRequired", UdrType.BOOLEAN);
        m.put("CustomerAge", UdrType.INTEGER);
        m.put("IsExisable", UdrType.BOOLEAN);
        return m;
    }

    /**
     * Package-level link used while building the list: appends the child and points its parent
     * back at this group.
     */
    void addChild(ProductGroup sc) {
        this.children.add(sc);
        sc.parent = this;
    }

    /**
     * Shallow copy: the clone shares the children list and the parent reference with the original.
     */
    public ProductGroup clone() {
        ProductGroup temp = null;
        try {
            temp = (ProductGroup) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return temp;
    }

    public ArrayList<ProductGroup> getChildren() {
        return children;
    }

    public String getExternalId() {
        // A null externalId is replaced by "-1", which is also stored on the object.
        return (externalId == null ? (externalId = "-1") : externalId);
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * With spanTree true the counts of all descendants are added in; otherwise only this group's
     * own count is returned.
     */
    public int getItemCount(boolean spanTree) {
        return (spanTree ? countItems(this) : itemCount);
    }

    public String getName() {
        return name;
    }

    public ProductGroup getParent() {
        return parent;
    }

    public boolean isHiddenOnBiller() {
        return hiddenOnBiller;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * The GroupId column and placeholder appear only when inclGroupId is true; Creation and
     * LastUpdate are filled by the database's GETDATE().
     */
    public String buildInsertSql(boolean inclGroupId) {
        String qry = "INSERT INTO ProductGroup (" + (inclGroupId ? "GroupId, " : "") +
                "IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES ("
                + (inclGroupId ? ":GroupId, " : "") + ":IsActive, :Name, :ExternalId, :HiddenOnPanels, :HiddenOnBiller, :QuantityRequired, :WeightRequired, :SerialNumberRequired, :IsExisable, :CustomerAge, GETDATE(), GETDATE())";
        return qry;
    }

    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> p = new ArrayList<>();
        p.add(ParamFactory.intParam("GroupId", this.groupId));
        p.add(ParamFactory.stringParam("Name", this.name));
        p.add(ParamFactory.intParam("IsActive", (this.active ? 1 : 0)));
        p.add(ParamFactory.stringParam("ExternalId", this.externalId));
        p.add(ParamFactory.intParam("HiddenOnPanels", (this.hiddenOnPanels ? 1 : 0)));
        p.add(ParamFactory.intParam("HiddenOnBiller", (this.hiddenOnBiller ? 1 : 0)));
        p.add(ParamFactory.intParam("QuantityRequired", (this.quantityRequired ? 1 : 0)));
        p.add(ParamFactory.intParam("WeightRequired", (this.weightRequired ? 1 : 0)));
        p.add(ParamFactory.intParam("SerialNumberRequired", (this.serialNumberRequired ? 1 : 0)));
        p.add(ParamFactory.intParam("IsExisable", (this.isExisable ? 1 : 0)));
        // -1 is bound as a null parameter and any other age as its value, so 18 stays 18.
        p.add(ParamFactory.integerParam("CustomerAge", (this.customerAge == -1 ? null : this.customerAge)));
        return p;
    }

    public String buildUpdateSql() {
        // Rewrites every stored column except ItemCount and Creation, matching the row by GroupId.
        String qry = "UPDATE ProductGroup SET IsActive = :IsActive, Name = :Name, ExternalId = :ExternalId"
                + ", HiddenOnPanels = :HiddenOnPanels, HiddenOnBiller = :HiddenOnBiller, QuantityRequired = :QuantityRequired"
                + ", WeightRequired = :WeightRequired, SerialNumberRequired = :SerialNumberRequired, IsExisable = :IsExisable, CustomerAge = :CustomerAge, LastUpdate = GETDATE() WHERE GroupId = :GroupId";
        return qry;
    }

    @Override
    public String toString() {
        // Name followed by the id in brackets, such as Drinks[12].
        return name + "[" + groupId + "]";
    }
}

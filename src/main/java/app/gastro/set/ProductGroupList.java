/*
 * Loads product groups from one cursor, then optionally links them into a tree from a second
 * cursor of GroupId/ChildGroupId pairs. Every loaded group, children included, stays in the flat
 * list; the tree is reached through each group's children.
 */
package app.gastro.set;

import android.util.SparseArray;
import android.util.SparseIntArray;
import udr.model.DataException;
import udr.model.ResultCursor;
import udr.model.UdrStruct;

public class ProductGroupList extends ElementList<ProductGroup> {

    private SparseIntArray groupIndex;
    public final boolean includeInactive, includeHidden, excludeHiddenOnBiller;

    public ProductGroupList(ResultCursor csr, ResultCursor relCsr, boolean excludeHiddenOnBiller, boolean includeInactive, boolean includeHidden) throws DataException {
        UdrStruct rs;
        this.groupIndex = new SparseIntArray();
        this.includeInactive = includeInactive;
        this.includeHidden = includeHidden;
        this.excludeHiddenOnBiller = excludeHiddenOnBiller;
        // Temporary id-to-group index for the linking pass; with a duplicate id the later group
        // wins.
        SparseArray<ProductGroup> groups = new SparseArray<ProductGroup>();
        while (csr.next()) {
            ProductGroup pg = new ProductGroup(csr.getRow());
            if (excludeHiddenOnBiller && pg.isHiddenOnBiller())
                continue;
            add(pg);
            groups.put(pg.getGroupId(), pg);
        }
        // Linking runs only after all groups are loaded, so either side of a pair can be found; a
        // null relCsr leaves the groups unlinked.
        if (relCsr != null) {
            while (relCsr.next()) {
                rs = relCsr.getRow();
                Integer parentId = rs.getInteger("GroupId");
                Integer childId = rs.getInteger("ChildGroupId");
                if (parentId == null || childId == null)
                    continue;
                ProductGroup parent = groups.get(parentId);
                ProductGroup child = groups.get(childId);
                // Pairs naming a group that was not loaded, such as one skipped as hidden on the
                // biller, are dropped.
                if (parent == null || child == null)
                    continue;
                parent.addChild(child);
            }
        }

    }

    public ProductGroup findById(int pgid) {
        for (ProductGroup product : this.getItems()) {
            if (product.getGroupId() == (pgid))
                return product;
        }
        return null;
    }

}

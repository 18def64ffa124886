/*
 * Models one product option inside a set being ordered, as a list of order lines that each point
 * back to this group. Lines come either from the option's pricing elements or from a stored
 * record, and toValueMap writes the keys that the record constructor reads. Validity compares the
 * selection count with the option's obligatory and multi-select flags. When the parent set forbids
 * zero prices, it also checks the rounded totals of selected lines. Clones get their own copies of
 * the lines but share the option and the parent set.
 */
package pl.com.galnolix.android.androbonownik.order;

import java.util.ArrayList;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.ElementList;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrFactory;
import udr.model.UdrStruct;
import udr.model.UdrTable;

public class OptionGroup extends ElementList<OrderLine> implements OptionNode, Cloneable {

    private ProductOption product;
    private ProductSet parentEditor;

    /**
     * Used only by clone, which fills in the option and parent itself, so no lines are built from
     * the option here.
     */
    private OptionGroup() { }

    /**
     * Builds one order line per pricing element of the option, in element order, so the line count
     * equals the option's element count.
     */
    public OptionGroup(ProductOption product, ProductSet parentEditor) {
        this.product = product;
        this.parentEditor = parentEditor;
        ElementList<ProductPricing> productElements = product.getElements();
        for (int i=0; i<productElements.size(); ++i) {
            add(new OrderLine(productElements.get(i), this));
        }
    }

    /**
     * Reads a record shaped like toValueMap output; each key is optional, and a missing or null
     * value leaves its field untouched, so product stays null without gsElement. The passed parent
     * is used unless the record holds its own parentEditor struct, which then replaces it.
     */
    OptionGroup(final UdrStruct source, final ProductSet parentEditor) throws DataException {
        if (source.containsKey("gsElement") && source.getValue("gsElement") != null) {
            product = new ProductOption(source.getStruct("gsElement"));
        }
        this.parentEditor = parentEditor;
        if (source.containsKey("parentEditor") && source.getValue("parentEditor") != null) {
            this.parentEditor = new ProductSet(source.getStruct("parentEditor"));
        }
        if (source.containsKey("ElementsTable") && source.getValue("ElementsTable") != null) {
            UdrTable itemTable = source.getTable("ElementsTable");
            for (int i=0; i<itemTable.getCount(); ++i) {
                UdrStruct itemStruct = itemTable.getRow(i);
                add(new OrderLine(itemStruct, this));
            }
        }
    }

    @Override
    public OptionGroup clone() throws CloneNotSupportedException {
        // Each line is cloned and attached to the new group; the option and parent set are the
        // same objects as in this group.
        OptionGroup result = new OptionGroup();
        result.product = product;
        result.parentEditor = parentEditor;
        result.clear();
        for (int i=0; i<size(); ++i) {
            OrderLine item = get(i).clone();
            // Repoints the cloned line so it reports the new group as its owner.
            item.setGroup(result);
            result.add(item);
        }
        return result;
    }

    /**
     * Commits the pending edits of every line in list order.
     */
    void refreshItems() {
        for (int i=0; i<size(); ++i) {
            get(i).commitEdits();
        }
    }

    /**
     * Reverts the pending edits of every line in list order.
     */
    void recalculateItems() {
        for (int i=0; i<size(); ++i) {
            get(i).revertEdits();
        }
    }

    public ProductOption getProduct() {
        return product;
    }

    public ProductSet getParentEditor() {
        return parentEditor;
    }

    /**
     * Counts lines whose isSelected is true; an empty group gives 0.
     */
    public int countSelected() {
        int selected_count = 0;
        for(int i = 0; i < size(); ++i) {
            if (get(i).isSelected()) {
                ++selected_count;
            }
        }
        return selected_count;
    }

    /**
     * Sums getTotal over every line, selected or not; an empty group gives zero.
     */
    public Decimal totalFactor() {
        Decimal total = Decimals.ZERO;
        for(int i = 0; i < size(); ++i) {
            total = total.plus(get(i).getTotal());
        }
        return total;
    }

    /**
     * Invalid when an obligatory option has nothing selected, or a single-select option has more
     * than one selection. Also invalid when zero prices are not allowed, the set is not a
     * recipe, and a selected line's total rounds to zero at two decimals: a total of 0.004
     * rounds to 0.00 and fails.
     */
    public boolean isValid() {
        final int selected_count = countSelected();
        if (product.isObligatory() && selected_count == 0) {
            return false;
        }
        if (!product.isMultiSelected() && selected_count > 1) {
            return false;
        }
        // Recipes skip the price check, so a recipe may hold selected lines whose total is zero.
        if (!parentEditor.isZeroPriceAllowed() && !parentEditor.getGastroSet().isRecipe()) {
            for (OrderLine ol: getItems()) {
                if (ol.isSelected() && ol.getTotal().roundHalfUp(2).isZero()) {
                    return false;
                }
            }
        }
        return true;
    }

    void setParentEditor(ProductSet parentEditor) {
        this.parentEditor = parentEditor;
    }

    /**
     * Writes the option under gsElement and each line's data as one row of ElementsTable, in list
     * order. The parent set is not written, so reading the record back uses the parent passed to
     * that constructor.
     */
    public UdrStruct toValueMap() throws DataException {
        DataRecordBuilder optg = new DataRecordBuilder();
        optg.putStruct("gsElement", product.toValueMap());
        ArrayList<UdrStruct> rows = new ArrayList<>();
        for (OrderLine ol : items) {
            rows.add(ol.toData());
        }
        optg.putTable("ElementsTable", UdrFactory.tableFromCollection(rows));
        return optg;
    }

    @Override
    public String toString() {
        return product.getName();
    }

}

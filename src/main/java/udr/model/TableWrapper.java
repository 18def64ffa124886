package udr.model;

import udr.model.UdrStruct.UdrType;

/**
 * Read-only view of another table; copies share its elements.
 */
class TableWrapper implements UdrTable {
    private final UdrTable table;

    TableWrapper(UdrTable table) {
        this.table = table;
    }

    @Override
    public int getCount() {
        return table.getCount();
    }

    @Override
    public Object get(int index) {
        return table.get(index);
    }

    @Override
    public UdrType getValuesType() {
        return table.getValuesType();
    }
}

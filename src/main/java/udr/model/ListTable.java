package udr.model;

import java.util.ArrayList;

/**
 * Cursor over records already in memory.
 */
class ListTable implements ResultCursor {
    private final ArrayList<UdrStruct> rows;
    private int index = -1;

    ListTable(ArrayList<UdrStruct> rows) {
        this.rows = rows;
    }

    @Override
    public boolean next() {
        if (index + 1 >= rows.size()) {
            return false;
        }
        index++;
        return true;
    }

    @Override
    public UdrStruct readRow() throws DataException {
        if (index < 0 || index >= rows.size()) {
            throw new DataException("Brak bieżącego wiersza");
        }
        return rows.get(index);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void close() {
    }
}

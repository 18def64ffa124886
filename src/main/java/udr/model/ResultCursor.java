package udr.model;

/**
 * Forward-only sequence of records. next() moves to the following row and returns false past the
 * last; readRow() reads the current one.
 */
public interface ResultCursor {
    boolean next();

    UdrStruct readRow() throws DataException;

    String getDescription();

    void close();

    default UdrStruct row() throws DataException { return readRow(); }

    default UdrStruct getRow() throws DataException { return readRow(); }

    default UdrStruct getRecord() throws DataException { return readRow(); }

    default UdrStruct getStruct() throws DataException { return readRow(); }

    default UdrStruct getCurrent() throws DataException { return readRow(); }

    default UdrStruct current() throws DataException { return readRow(); }
}

/*
 * Declares the contract for an order document: header values such as ids, order numbers, printer
 * and user, status flags, and an ordered list of nested items with their own data. DocumentImpl
 * implements it, DocumentFactory builds it, and toStruct turns it into a UdrStruct. Items are
 * reached by index, and sortItems can reorder them in place, so an index taken before a sort may
 * point to a different item afterward.
 */
package app.document;

import app.datetime.CalendarDate;
import app.decimal.Decimal;
import order.type.OrderType;
import udr.model.DataException;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;

public interface Document {
    /**
     * Valid indexes run from zero to getItemCount() minus one. In DocumentImpl the stored item
     * object itself is returned, not a copy.
     */
    DocumentItem getItem(int i);

    int getItemCount();

    DocumentType getType();

    UdrIdentifier getDocId();

    String getDocIdText();

    String getFullOrderNo();

    int getKasaId();

    int getPosNo();

    int getPrinterNumber();

    String getDeliveryDriverName();

    String getUserName();

    String getGastroTableNo();

    String getExtraInfo();

    void setPrinted(boolean printed);

    String getDocName();

    String getKitchenComment();

    void setDone(boolean done);

    void setPrintChanges(boolean printChanges);

    int getDayCounter();

    void markError();

    String getOrderNo();

    Decimal getQuantity();

    UdrStruct toStruct() throws DataException;

    boolean isChanged();

    void setLeavePrinting(boolean leavePrinting);

    /**
     * DocumentImpl returns a new array of new item objects built from the stored done items.
     */
    DocumentItem[] getDoneItems();

    CalendarDate getCreation();

    boolean isClosed();

    boolean isError();

    boolean isReturn();

    void setDayCounter(int dayCounter);

    boolean isDeleted();

    boolean isDone();

    boolean isFlagged();

    void setKitchenScreenAllowed(boolean allowed);

    boolean isAllowedReadByKitchenScreen();

    boolean isPrinted();

    boolean isPendingSend();

    /**
     * Gives information whether this order should be displayed on the kitchen display
     */
    boolean isOrderDisplayAllowed();

    Integer getContainerId();

    boolean isLeavePrinting();

    OrderType getDiningOption();

    /**
     * Reorders the items in place; indexes and counts from before the call keep their range but
     * not their meaning.
     */
    void sortItems();

    /**
     * In DocumentImpl, setting one of these types also sets the closed, deleted and return flags.
     */
    enum DocumentType {
        DOC_OPEN, DOC_WRITE_NORMAL, DOC_CANCELED, DOC_RETURN;
    }

    /**
     * Whether changes should be printed after a weight update
     */
    boolean isPrintChanges();

    public boolean isOrderDisplaySerialized();
    
    /**
     * One line of a document. Items can point to a parent through uuid and parentUuid and through
     * getParent.
     */
    public interface DocumentItem {
        enum ItemWriteType {
            NONE, ITEM_WRITE_NORMAL
        }

        enum ItemKind {
            None, Product, GastroSetName, Package
        }

        int[] getKitchenPrinterNumbers();

        CalendarDate getKitchenTime();

        String getName();

        String getGastroSetComment();

        Decimal getQuantity();

        Decimal getPriceUnit();

        String getDescription3();

        String getUuid();

        String getParentUuid();

        boolean isWeighted();

        String getDescription1();

        String getLabel();

        String getDescription4();

        String getDescription5();

        int getItemId();

        String getDescription2();

        String getComment();

        String getStornoType();

        boolean isStorno();

        boolean isFormulaItem();

        String getAbbrevName();

        String getGastroSetName();

        boolean isGastroSetItem();

        int getItemOrder();

        boolean isFinalized();

        boolean isStandalone();

        boolean isFirstGastroSetItem();

        String[] getGastroComments();

        ItemWriteType getItemState();

        DocumentItem getParent();

        boolean isChanged();

        boolean isChangedOnlyGastroComment();

        void setChanged(boolean changed);

        void setQuantity(Decimal quantity);

        ItemKind getKind();
    }
}

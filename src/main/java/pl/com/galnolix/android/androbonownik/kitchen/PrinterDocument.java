/*
 * Builds a snapshot of another Document for kitchen printing and serves it back through the same
 * Document interface. The constructor copies the source's scalar fields, then walks its items in
 * order. Each item's parent may be rebuilt with abbreviated names, may be preceded by a generated
 * gastro set header, and is kept or dropped by the formula and gastro set flags. After that the
 * object mostly returns what was copied, though several methods return fixed values such as 0, an
 * empty string or false, some setters do nothing, and toStruct always throws.
 */
package pl.com.galnolix.android.androbonownik.kitchen;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import udr.model.DataException;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import app.document.Document;
import app.document.DocumentFactory;
import order.type.OrderType;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.datetime.CalendarDate;

/**
 * Final and package-private, so only code in this package can create it and no class can extend
 * it.
 */
final class PrinterDocument implements Document {

    private boolean changed;
    private String extraInfo;
    private boolean allowedReadByKitchenScreen;
    private boolean pendingSend;
    private String docName;
    private Document.DocumentType docType;
    private String docIdText;
    private Document.DocumentItem[] doneItems;
    private boolean deleted;
    private UdrIdentifier docId;
    /**
     * Copied from the source but read only by toString; isError ignores it and returns false.
     */
    private boolean errored;
    private String kitchenComment;
    /**
     * The built item list, which holds the inserted headers and only the items that passed the
     * filter; getItem, getItemCount and toString all use this list, not the source's items.
     */
    private ArrayList<DocumentItem> items;
    private String deliveryDriverName;
    private Integer containerId;
    private String orderNo;
    private int kasaId;
    private CalendarDate time;
    /**
     * Not copied from the source; it starts false and changes only through setLeavePrinting.
     */
    private boolean leavePrinting;
    /**
     * These initial values for printed, diningOption and done are overwritten by the constructor
     * with the source's values.
     */
    private boolean printed = false;
    private OrderType diningOption = null;
    private boolean done = false;
    private String operator;
    private String gastroTableNo;
    private boolean orderDisplayAllowed;
    private boolean orderDisplaySerialized;
    private boolean flagged;
    private boolean printChanges;

    /**
     * Copy of a document prepared for kitchen printing.
     *
     * @param printFormulaItems if true, formula items are kept
     * @param printGastroSetItems if true, gastro set items are kept
     * @param nameFormat    format of the item names
     */
    PrinterDocument(
            Document aDocument,
            boolean printFormulaItems,
            boolean printGastroSetItems,
            KitchenServerSettings.NameFormat nameFormat
    ) {
        // Create item array
        items = new ArrayList<>();
        // Create document type
        docType = DocumentType.DOC_OPEN;
        // Fill in the simpler fields
        docIdText = aDocument.getDocIdText();
        operator = aDocument.getUserName();
        gastroTableNo = aDocument.getGastroTableNo();
        kasaId = aDocument.getKasaId();
        orderNo = aDocument.getOrderNo();
        docName = aDocument.getDocName();
        docId = aDocument.getDocId();
        time = aDocument.getCreation();
        deleted = aDocument.isDeleted();
        changed = aDocument.isChanged();
        errored = aDocument.isError();
        // Holds whatever array the source returns, which may be null; getDoneItems turns null into
        // an empty array.
        doneItems = aDocument.getDoneItems();
        pendingSend = aDocument.isPendingSend();
        deliveryDriverName = aDocument.getDeliveryDriverName();
        // Replaces the DOC_OPEN value assigned at the start with the source's own type.
        docType = aDocument.getType();
        printed = aDocument.isPrinted();
        diningOption = aDocument.getDiningOption();
        done = aDocument.isDone();
        // Fill in the items array
        for (int i = 0; i < aDocument.getItemCount(); i++) {
            // Pozycja dokumentu źródłowego
            DocumentItem item = aDocument.getItem(i).getParent();
            // Jeżeli nazwa ma mieć formę skróconą
            if (nameFormat == KitchenServerSettings.NameFormat.ABBREV_NAME) {
                // zreskona do formy skróconej
                item = toAbbreviatedItem(item);
            }
            // Czy przed pozycją dodać nagłówek zestawu
            boolean addSetHeader;
            // An item of kind None gets a header only if its GastroSetItem and FirstGastroSetItem
            // flags are set and FormulaItem is not. Otherwise, only GastroSetName items get one.
            if (item.getKind() == DocumentItem.ItemKind.None) {
                // Example: a None item that is a gastro set item, first in its set and not a
                // formula item gets a header; the second item of the same set does not.
                addSetHeader = item.isGastroSetItem() && item.isFirstGastroSetItem() && !item.isFormulaItem();
            } else {
                // An item already of kind GastroSetName gets a generated header built from itself,
                // and is then kept itself as well if the filter below passes it, so the list holds
                // both.
                addSetHeader = item.getKind() == DocumentItem.ItemKind.GastroSetName;
            }
            if (addSetHeader) {
                // The header goes in before its item. It is added even if the filter below drops
                // the item, such as a gastro set item when printGastroSetItems is false.
                items.add(toGastroSetItem(item));
            }
            // Zwykła pozycja lub pozycja dopuszczona przez tryby grupowania i dodatków
            if ((!item.isFormulaItem() && !item.isGastroSetItem())
                    || ((printGastroSetItems || !item.isGastroSetItem()) && (printFormulaItems || !item.isFormulaItem()))) {
                // Plain items are always kept. Gastro set items need printGastroSetItems true, formula
                // items need printFormulaItems true, and an item that is both needs both flags.
                items.add(item);
            }
        }

        kitchenComment = aDocument.getKitchenComment();
        // Can be changed later through setKitchenScreenAllowed, which overrides the copied value.
        allowedReadByKitchenScreen = aDocument.isAllowedReadByKitchenScreen();
        orderDisplayAllowed = aDocument.isOrderDisplayAllowed();
        flagged = aDocument.isFlagged();
        containerId = aDocument.getContainerId();
        orderDisplaySerialized = aDocument.isOrderDisplaySerialized();
        // printChanges, like printed and done, is taken from the source here but can be changed
        // afterwards through its setter.
        printChanges = aDocument.isPrintChanges();
    }

    // Konwersja normalnej pozycji dokumentu na pozycje skrócona
    private DocumentItem toAbbreviatedItem(DocumentItem item) {
        // Zreskonowanie zmodyfikowanego produktu
        return DocumentFactory.createItem(
                item.getItemId(),
                item.isFormulaItem(),
                item.isGastroSetItem(),
                item.isFirstGastroSetItem(),
                item.getQuantity(),
                item.getAbbrevName(),
                item.getAbbrevName(),
                item.getGastroComments(),
                item.isStorno(),
                item.getStornoType(),
                item.getPriceUnit(),
                item.getDescription1(),
                item.getDescription2(),
                item.getDescription3(),
                item.getDescription4(),
                item.getDescription5(),
                item.getGastroSetName(),
                item.getUuid(),
                item.getParentUuid(),
                item.getItemOrder(),
                item.getComment(),
                item.getItemState(),
                item.isFinalized(),
                item.getGastroSetComment(),
                item.getKind(),
                item.isWeighted(),
                item.getKitchenPrinterNumbers(),
                item.getKitchenTime()
        );
    }

    // Konwersja normalnej pozycji dokumentu na "menuSet grupową pozycję"
    private DocumentItem toGastroSetItem(DocumentItem item) {
        // Header item with fixed -6 and 999, zero amounts and kind GastroSetName. Its name is
        // gastroSetName in brackets, so a gastroSetName of "Lunch" gives "[Lunch]".
        return DocumentFactory.createItem(
                -6,
                false,
                false,
                false,
                Decimals.ZERO,
                "[" + item.getGastroSetName() + "]",
                "[" + item.getGastroSetName() + "]",
                new String[]{},
                false,
                null,
                Decimals.ZERO,
                "",
                "",
                "",
                "",
                "",
                "",
                item.getUuid(),
                "",
                999,
                item.getComment(),
                DocumentItem.ItemWriteType.NONE,
                false,
                item.getGastroSetComment(),
                DocumentItem.ItemKind.GastroSetName,
                false,
                item.getKitchenPrinterNumbers(),
                item.getKitchenTime()
        );
    }

    @Override
    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    @Override
    public String getDocName() {
        return docName;
    }

    @Override
    public void setPrintChanges(boolean printChanges) {
        this.printChanges = printChanges;
    }

    @Override
    public UdrIdentifier getDocId() {
        return docId;
    }

    /**
     * Always 0; no printer number is copied from the source.
     */
    @Override
    public int getPrinterNumber() {
        return 0;
    }

    /**
     * Always empty, whatever the source's full order number is.
     */
    @Override
    public String getFullOrderNo() {
        return "";
    }

    /**
     * Always false, so the copy never reports itself closed.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isOrderDisplayAllowed() {
        return orderDisplayAllowed;
    }

    /**
     * Does nothing; errored keeps its copied value and isError still returns false.
     */
    @Override
    public void markError() {
    }

    @Override
    public void setDayCounter(int dayCounter) {
    }

    @Override
    public Integer getContainerId() {
        return containerId;
    }

    @Override
    public boolean isLeavePrinting() {
        return leavePrinting;
    }

    @Override
    public OrderType getDiningOption() {
        return diningOption;
    }

    @Override
    public boolean isPrintChanges() {
        return printChanges;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Always one, independent of the items held.
     */
    @Override
    public Decimal getQuantity() {
        return Decimals.ONE;
    }

    @Override
    public CalendarDate getCreation() {
        return time;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String getGastroTableNo() {
        return gastroTableNo;
    }

    @Override
    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public boolean isPendingSend() {
        return pendingSend;
    }

    /**
     * Indexes the built list, so after inserted headers or dropped items index i need not match
     * the source's item i; an index outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public Document.DocumentItem getItem(int itemIndex) {
        return items.get(itemIndex);
    }

    @Override
    public Document.DocumentType getType() {
        return docType;
    }

    @Override
    public String getUserName() {
        return operator;
    }

    @Override
    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public void setLeavePrinting(boolean leave) {
        leavePrinting = leave;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * Always false, even when errored was copied as true.
     */
    @Override
    public boolean isError() {
        return false;
    }

    /**
     * Always false; no return flag is copied from the source.
     */
    @Override
    public boolean isReturn() {
        return false;
    }

    @Override
    public boolean isOrderDisplaySerialized() {
        return orderDisplaySerialized;
    }

    /**
     * Always throws, so this copy can never be turned into a UdrStruct.
     */
    @Override
    public UdrStruct toStruct() throws DataException {
        throw new DataException("Nie mozna wykonac operacji");
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * A null array becomes a new empty array, so callers can loop without a null check; a non-null
     * array is returned as held.
     */
    @Override
    public Document.DocumentItem[] getDoneItems() {
        if (doneItems != null) {
            return doneItems;
        } else {
            return new Document.DocumentItem[0];
        }
    }

    @Override
    public String getKitchenComment() {
        return kitchenComment;
    }

    @Override
    public int getDayCounter() {
        // Always 0, and setDayCounter ignores its argument.
        return 0;
    }

    @Override
    public void setKitchenScreenAllowed(boolean allowed) {
        allowedReadByKitchenScreen = allowed;
    }

    @Override
    public boolean isAllowedReadByKitchenScreen() {
        return allowedReadByKitchenScreen;
    }

    @Override
    public boolean isPrinted() {
        return printed;
    }

    @Override
    public int getKasaId() {
        return kasaId;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        StringBuilder orderItems = new StringBuilder();
        StringBuilder doneOrderItems = new StringBuilder();

        // Each line is the item order in parentheses, then the item's toString, then the storno
        // type in brackets for storno items, e.g. order 2 with storno type X gives "    (2)
        // ...[X]".
        for (DocumentItem each : items) {
            orderItems.append("    (");
            orderItems.append(each.getItemOrder());
            orderItems.append(") ");
            orderItems.append(each.toString());
            orderItems.append(each.isStorno() ? "[" + each.getStornoType() + "]" : "");
            orderItems.append("\n");
        }

        for (DocumentItem each : doneItems) {
            doneOrderItems.append("    (");
            doneOrderItems.append(each.getItemOrder());
            doneOrderItems.append(") ");
            doneOrderItems.append(each.toString());
            doneOrderItems.append(each.isStorno() ? "[" + each.getStornoType() + "]" : "");
            doneOrderItems.append("\n");
        }

        // DocDayCounter always prints 0 because getDayCounter is fixed, and time must be non-null
        // for time.toString().
        return String.format(
                "PosPrinterId:   %d\nIsError:        %s\nIsChanged:      %s\nDocName:        %s\nDocDayCounter:  %d\nTime:           %s\nItems[]:\n%sItemsDone[]:\n%s",
                kasaId,
                String.valueOf(errored),
                String.valueOf(changed),
                docName,
                getDayCounter(),
                time.toString(),
                orderItems.toString(),
                doneOrderItems.toString()
        );
    }

    /**
     * Always 0; no POS number is copied from the source.
     */
    @Override
    public int getPosNo() {
        return 0;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public String getDocIdText() {
        return docIdText;
    }

    @Override
    public String getDeliveryDriverName() {
        return deliveryDriverName;
    }

    /**
     * Counts the built list, headers included, so the result can be larger or smaller than the
     * source's item count.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Does nothing, leaving items in the order the constructor added them.
     */
    @Override
    public void sortItems() {
    }

}

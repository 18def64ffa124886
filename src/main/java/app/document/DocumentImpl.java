/*
 * Holds one order document: header values, status flags, the list of items still to handle and the
 * list of done items. It is filled either from constructor arguments, copying each given item, or
 * from a UdrStruct, and toStruct writes it back under the same keys, so reading and writing must
 * change together. setType derives the closed, deleted and return flags from the type, while the
 * struct constructor reads those flags as stored. sortItems rebuilds the items list in a new order
 * and swaps it in, and toString uses formatItem to render a multi-line debug text.
 */
package app.document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import order.type.OrderType;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrGetter;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import udr.model.UdrTable;

class DocumentImpl implements Document {

    static private char[] codeAlphabet = String.valueOf("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz !@#$%^&*()_-=+[{]};:',<.>/?\\|`~")
            .toCharArray();
    /**
     * The argument constructor replaces a null name with an empty string.
     */
    private String docName = "";
    /**
     * Set only by the struct constructor, when the lastUpdate key is present; toStruct writes it
     * back only when it is non-null.
     */
    private CalendarDate lastUpdate = null;
    private UdrIdentifier docId;
    private boolean changed = false;
    private CalendarDate creation;
    private boolean closed;
    private boolean error;
    private boolean returnFlag;
    private boolean deleted;
    private DocumentType type;
    /**
     * Live list whose elements getItem hands out directly; sortItems and setItems replace the
     * whole list reference.
     */
    private ArrayList<DocumentItemImpl> items = null;
    /**
     * Filled only by the struct constructor from ItemsDone and handed out only as copies through
     * getDoneItems.
     */
    private ArrayList<DocumentItemImpl> doneItems = null;
    private int kasaId;
    private int printerNumber;
    /**
     * Comes from the String posNo argument of the first constructor or from the fullPosOrderNo
     * key, not from the int posNo field.
     */
    private String fullOrderNo = "";
    private String orderNo = "";
    private boolean marked = false;
    /**
     * Always ONE after the argument constructor; only the struct constructor loads another value,
     * from the quantity key.
     */
    private Decimal quantity = Decimals.ONE;
    private String userName = "";
    private String gastroTableNo = "";
    private boolean pendingSend;
    private Integer containerId = null;
    private boolean orderDisplaySerialized = false;
    private boolean leavePrinting;
    private String deliveryDriverName = null;
    private boolean printChanges = true;
    private boolean printed = false;
    private OrderType diningOption = null;
    private boolean done = false;
    /**
     * Final, so each constructor assigns it exactly once; a struct without posno falls back to
     * kasaId.
     */
    private final int posNo;
    private String kitchenComment;
    /**
     * Null means unset; getDayCounter reports that as -1 and toStruct then omits docDayCounter.
     * The argument constructor leaves it null, while the struct constructor stores -1 when the key
     * is absent or null, so such a document writes docDayCounter -1 on its next toStruct.
     */
    private Integer dayCounter;
    private boolean kitchenAllowed;
    private boolean orderDisplayAllowed;

    /**
     * Builds a new item object from each given item, so the caller's list and this document's list
     * stay separate; a null list throws NullPointerException in the loop. setType fixes the
     * closed, deleted and return flags from the type. Done items start empty, the day counter
     * starts unset and the kitchen and order display permissions start false.
     */
    DocumentImpl(ArrayList<DocumentItem> items, int printerId, String posNo,
                 String orderNo, String user, String gastroTableNo,
                 DocumentType type, CalendarDate creation, String docName, int kasaid,
                 int posno, UdrIdentifier docId, String kitchenComment, Integer containerId,
                 boolean isOrderDisplaySerialized) {
        this.userName = user;
        this.gastroTableNo = gastroTableNo;
        this.fullOrderNo = posNo;
        this.orderNo = orderNo;
        this.printerNumber = printerId;
        this.creation = creation;
        this.docName = docName != null ? docName : "";
        this.kasaId = kasaid;
        this.posNo = posno;
        this.docId = docId;
        this.error = false;
        this.quantity = Decimals.ONE;
        this.setType(type);
        this.items = new ArrayList<DocumentItemImpl>();
        for (int i = 0; i < items.size(); i++) {
            this.items.add(new DocumentItemImpl(items.get(i)));
        }
        this.doneItems = new ArrayList<DocumentItemImpl>();
        this.kitchenComment = kitchenComment;
        this.containerId = containerId;
        this.orderDisplaySerialized = isOrderDisplaySerialized;
    }

    /**
     * The keys name, kasaid, dokid, printerNumber, SendError, isClose, isReturn, isDeleted,
     * quantity, status, creation, Items and ItemsDone are read without a has() check, while the
     * other keys fall back to defaults. The closed, deleted and return flags are taken as stored
     * rather than derived through setType.
     */
    DocumentImpl(UdrStruct entry) throws DataException {
        this.userName = UdrGetter.getString(entry, "UserName");
        this.gastroTableNo = UdrGetter.getString(entry, "GastroTableNo");
        if (entry.has("fullPosOrderNo")) {
            this.fullOrderNo = entry.getString("fullPosOrderNo");
        }
        if (entry.has("orderNo")) {
            this.orderNo = entry.getString("orderNo");
        }
        this.creation = DateUtils.fromJavaDate(entry.getDate("creation"));
        if (entry.has("lastUpdate")) {
            this.lastUpdate = DateUtils.fromJavaDate(entry.getDate("lastUpdate"));
        }
        this.docName = entry.getString("name");
        this.kasaId = entry.getInteger("kasaid");
        if (entry.has("posno")) {
            this.posNo = entry.getInteger("posno");
        } else {
            this.posNo = this.kasaId;
        }
        this.docId = entry.getIdentifier("dokid");
        this.printerNumber = entry.getInteger("printerNumber");
        this.error = entry.getBoolean("SendError");
        this.closed = entry.getBoolean("isClose");
        this.returnFlag = entry.getBoolean("isReturn");
        this.deleted = entry.getBoolean("isDeleted");
        this.quantity = Decimals.ofBigDecimal(entry.getBigDecimal("quantity"));
        // valueOf throws IllegalArgumentException for any status text that is not one of the four
        // type names.
        this.type = DocumentType.valueOf(entry.getString("status"));
        if (entry.has("docDayCounter")
                && entry.getInteger("docDayCounter") != null) {
            this.dayCounter = entry.getInteger("docDayCounter");
        } else {
            this.dayCounter = -1;
        }
        this.items = new ArrayList<DocumentItemImpl>();
        UdrTable itemsList = entry.getTable("Items");
        for (int i = 0; i < itemsList.getCount(); i++) {
            UdrStruct item = (UdrStruct) itemsList.get(i);
            DocumentItemImpl d = new DocumentItemImpl(item);
            // formula items are skipped when printFormulaItem is present and false
            if (entry.has("printFormulaItem") && d.isFormulaItem()
                    && !entry.getBoolean("printFormulaItem")) {
                continue;
            }
            this.items.add(d);
        }
        this.doneItems = new ArrayList<DocumentItemImpl>();
        // Done items are loaded without the printFormulaItem filter that applies to Items above.
        itemsList = entry.getTable("ItemsDone");
        for (int i = 0; i < itemsList.getCount(); i++) {
            UdrStruct item = (UdrStruct) itemsList.get(i);
            DocumentItemImpl d = new DocumentItemImpl(item);
            this.doneItems.add(d);
        }
        // A missing, null or empty KitchenComment all end up as an empty string.
        this.kitchenComment = entry.has("KitchenComment")
                && entry.getString("KitchenComment") != null
                && entry.getString("KitchenComment").length() > 0 ? entry
                .getString("KitchenComment") : "";

        if (entry.has("IsAllowedReadByKitchenScreen")) {
            kitchenAllowed = entry.getBoolean("IsAllowedReadByKitchenScreen");
        } else {
            kitchenAllowed = false;
        }

        if (entry.has("locIsAllowedOrderDisplay")) {
            orderDisplayAllowed = entry.getBoolean("locIsAllowedOrderDisplay");
        } else {
            orderDisplayAllowed = false;
        }

        if (entry.has("LeavePrintingOrderIfNotChanged")) {
            leavePrinting = entry.getBoolean("LeavePrintingOrderIfNotChanged");
        } else {
            leavePrinting = false;
        }

        // containerId stays null when the key is absent, and toStruct then leaves out
        // ReceiptContainerId.
        if (entry.has("ReceiptContainerId")) {
            containerId = entry.getInteger("ReceiptContainerId");
        }
        if (entry.has("isOrderDisplaySerialized")) {
            orderDisplaySerialized = entry.getBoolean("isOrderDisplaySerialized");
        } else {
            orderDisplaySerialized = false;
        }

        if (entry.has("DeliveryDriverName")) {
            this.deliveryDriverName = entry.getString("DeliveryDriverName");
        }
        // printChanges keeps its field default of true when the key is absent, whereas the flags
        // around it default to false.
        if (entry.has("PrintChangesAfterWeightUpdate")) {
            this.printChanges = entry.getBoolean("PrintChangesAfterWeightUpdate");
        }

        if (entry.has("DiningOption")) {
            diningOption = OrderType.fromCode(entry.getInteger("DiningOption"));
        }

        if (entry.has("IsDone")) {
            this.done = entry.getBoolean("IsDone");
        } else {
            this.done = false;
        }
    }

    @Override
    public void setPrinted(boolean value) {
        this.printed = value;
    }

    @Override
    public String getDocName() {
        return this.docName;
    }

    @Override
    public void setPrintChanges(boolean printChanges) {
        this.printChanges = printChanges;
    }

    @Override
    public UdrIdentifier getDocId() {
        return this.docId;
    }

    @Override
    public String getDocIdText() {
        return String.valueOf(this.docId);
    }

    @Override
    public int getPrinterNumber() {
        return this.printerNumber;
    }

    @Override
    public String getFullOrderNo() {
        return this.fullOrderNo;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public boolean isOrderDisplayAllowed() {
        return this.orderDisplayAllowed;
    }

    @Override
    public void markError() {
        this.error = true;
    }

    @Override
    public void setDayCounter(int counter) {
        this.dayCounter = counter;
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

    public void markChanged() {
        this.changed = true;
    }

    public void setPendingSend(boolean pending) {
        this.pendingSend = pending;
    }

    public void setItems(ArrayList<DocumentItemImpl> items) {
        this.items = items;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Every type except DOC_OPEN marks the document closed. Only DOC_CANCELED sets deleted, and only DOC_RETURN
     * sets the return flag.
     */
    public void setType(DocumentType newType) {
        this.type = newType;
        // type is already assigned when the switch runs, so a null newType leaves type null and
        // then throws NullPointerException before any flag changes.
        switch (newType) {
            case DOC_OPEN:
                this.closed = false;
                this.returnFlag = false;
                this.deleted = false;
                break;
            case DOC_WRITE_NORMAL:
                this.closed = true;
                this.returnFlag = false;
                this.deleted = false;
                break;
            case DOC_CANCELED:
                this.closed = true;
                this.returnFlag = false;
                this.deleted = true;
                break;
            case DOC_RETURN:
                this.closed = true;
                this.returnFlag = true;
                this.deleted = false;
                break;
        }
    }

    /**
     * Renders one item for debug output as "    (itemOrder) text[stornoType]", followed by an
     * attribute block only when attributes exist. For example, item order 2 with storno type "Normal" gives "
     * (2) <item>[Normal]".
     */
    public String formatItem(DocumentItemImpl item) {
        StringBuilder localItemAttribs = new StringBuilder();
        // A null gastro comment array is treated like an empty one: no attribute lines and the
        // short format.
        String[] s = item.getGastroComments();
        if (s != null) {
            for (String att : s) {
                localItemAttribs.append(String.format("        - %s\n", att));
            }
        }
        String attributes = localItemAttribs.toString();
        String itemDesc = "";
        if (s != null && s.length > 0) {
            itemDesc = String
                    .format("    (%d) %s%s\n        Atrybuty:\n%s",
                            item.getItemOrder(),
                            item.toString(),
                            (item.isStorno() ? "[" + item.getStornoType() + "]"
                                    : ""), attributes);
        } else {
            itemDesc = String
                    .format("    (%d) %s%s\n", item.getItemOrder(), item.toString(),
                            (item.isStorno() ? "[" + item.getStornoType() + "]"
                                    : ""));
        }
        return itemDesc;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public Decimal getQuantity() {
        return this.quantity;
    }

    @Override
    public CalendarDate getCreation() {
        return this.creation;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String getExtraInfo() {
        return "";
    }

    @Override
    public boolean isPendingSend() {
        return pendingSend;
    }

    @Override
    public DocumentItemImpl getItem(int index) {
        return this.items.get(index);
    }

    @Override
    public DocumentType getType() {
        return this.type;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getOrderNo() {
        return this.orderNo;
    }

    @Override
    public void setLeavePrinting(boolean leavePrinting) {
        this.leavePrinting = leavePrinting;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public boolean isReturn() {
        return returnFlag;
    }

    @Override
    public boolean isOrderDisplaySerialized() {
        return orderDisplaySerialized;
    }

    @Override
    public UdrStruct toStruct() throws DataException {
        // Writes the keys the struct constructor reads, plus isChanged, which that constructor
        // does not read back. printed, pendingSend and marked are not written, so a document
        // rebuilt from this struct has them, and changed, set to false.
        DataRecordBuilder data = new DataRecordBuilder();
        int i;
        ListBuilder itemsAsBuilder = new ListBuilder(UdrStruct.UdrType.STRUCT);

        for (i = 0; i < this.items.size(); i++) {
            itemsAsBuilder.add(this.items.get(i).toStruct());
        }
        data.putList("Items", itemsAsBuilder);

        itemsAsBuilder = new ListBuilder(UdrStruct.UdrType.STRUCT);
        for (i = 0; i < this.doneItems.size(); i++) {
            itemsAsBuilder.add(this.doneItems.get(i).toStruct());
        }
        data.putList("ItemsDone", itemsAsBuilder);
        data.putDecimal("quantity", this.quantity.toBigDecimal());
        data.putInt("kasaid", this.kasaId);
        data.putInt("posno", this.posNo);
        data.putIdentifier("dokid", this.docId);
        data.putString("fullPosOrderNo", this.fullOrderNo);
        data.putString("orderNo", this.orderNo);
        data.putInt("printerNumber", this.printerNumber);
        data.putString("name", this.docName);
        data.putString("status", this.type.name());
        // creation is dereferenced here, so a null creation throws NullPointerException.
        data.putDate("creation", this.creation.getDate());

        if (this.lastUpdate != null) {
            data.putDate("lastUpdate", this.lastUpdate.getDate());
        }

        data.putBoolean("SendError", this.error);
        data.putBoolean("isClose", this.closed);
        data.putBoolean("isDeleted", this.deleted);
        data.putBoolean("isReturn", this.returnFlag);
        data.putBoolean("isChanged", this.changed);
        if (this.dayCounter != null) {
            data.putInt("docDayCounter", this.dayCounter);
        }
        data.putString("UserName", this.userName);
        data.putString("GastroTableNo", this.gastroTableNo);
        data.putString("KitchenComment", this.kitchenComment);
        data.putBoolean("IsAllowedReadByKitchenScreen", this.kitchenAllowed);
        data.putBoolean("locIsAllowedOrderDisplay", this.orderDisplayAllowed);
        data.putBoolean("LeavePrintingOrderIfNotChanged", this.leavePrinting);
        if (containerId != null) {
            data.putInt("ReceiptContainerId", containerId);
        }
        data.putBoolean("isOrderDisplaySerialized", orderDisplaySerialized);
        if (deliveryDriverName != null) {
            data.putString("DeliveryDriverName", deliveryDriverName);
        }
        data.putBoolean("PrintChangesAfterWeightUpdate", printChanges);
        if (diningOption != null) {
            data.putInt("DiningOption", diningOption.getCode());
        }

        data.putBoolean("IsDone", done);

        return data;
    }

    @Override
    public boolean isDeleted() {
        return this.deleted;
    }

    @Override
    public DocumentItem[] getDoneItems() {
        // Each stored done item is wrapped in a new DocumentItemImpl, so replacing entries in the
        // returned array leaves the stored list unchanged; getItem, by contrast, returns the
        // stored object itself.
        DocumentItemImpl[] r = new DocumentItemImpl[doneItems.size()];
        for (int i = 0; i < doneItems.size(); i++) {
            r[i] = new DocumentItemImpl(doneItems.get(i));
        }
        return r;
    }

    @Override
    public String getKitchenComment() {
        return this.kitchenComment != null ? this.kitchenComment : "";
    }

    @Override
    public int getDayCounter() {
        return this.dayCounter != null ? this.dayCounter : -1;
    }

    @Override
    public void setKitchenScreenAllowed(boolean allowed) {
        this.kitchenAllowed = allowed;
    }

    @Override
    public boolean isAllowedReadByKitchenScreen() {
        return this.kitchenAllowed;
    }

    @Override
    public boolean isPrinted() {
        return this.printed;
    }

    @Override
    public int getKasaId() {
        return this.kasaId;
    }

    @Override
    public String toString() {
        // docId and creation are dereferenced directly below, so both must be non-null. Items and
        // done items each go through formatItem, and the day counter goes through getDayCounter,
        // so an unset one prints as -1.
        StringBuilder items_ = new StringBuilder();
        StringBuilder itemsDone = new StringBuilder();
        for (DocumentItemImpl i : this.items) {
            items_.append(formatItem(i));
        }

        for (DocumentItemImpl i : this.doneItems) {
            itemsDone.append(formatItem(i));
        }
        return String
                .format("DocID:          %s\nPosPrinterId:   %d\nPosPrinterNo:   %d\nIsClosed:       %s\nIsError:        %s\nIsChanged:      %s\nIsKitchenCommentChanged: %s\nDocName:        %s\nDocDayCounter:  %d\nTime:           %s\nItems[]:\n%sItemsDone[]:\n%s",
                        this.docId.toString(), this.kasaId, this.printerNumber,
                        String.valueOf(this.isClosed()),
                        String.valueOf(this.error),
                        String.valueOf(this.isChanged()),
                        String.valueOf(this.isFlagged()), this.docName,
                        this.getDayCounter(), this.creation.toString(),
                        items_.toString(), itemsDone.toString());
    }

    @Override
    public int getPosNo() {
        return this.posNo;
    }

    @Override
    public boolean isFlagged() {
        return this.marked;
    }

    @Override
    public String getGastroTableNo() {
        return this.gastroTableNo;
    }

    @Override
    public String getDeliveryDriverName() {
        return deliveryDriverName;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Splits the items into consecutive runs, sorts the runs by key, and keeps the order inside
     * each run. A run is one item plus any directly following formula items (key: the first item's
     * item order). Otherwise it is one item plus any directly following gastro set items.
     */
    @Override
    public void sortItems() {

        final class ItemGroup {
            final ArrayList<DocumentItem> items = new ArrayList<DocumentItem>();
            int sortKey;

            ItemGroup(int sortKey) {
                this.sortKey = sortKey;
            }
        }

        DocumentItem itemNext;
        ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();

        // i is also advanced inside the loop past each collected run, so every item lands in
        // exactly one group.
        for (int i = 0; i < this.getItemCount(); i++) {
            DocumentItem item = this.getItem(i);
            // Only the item after the head decides the run kind; the head's own flags are not
            // checked, and a formula run is tried before a gastro set run.
            itemNext = i + 1 < this.getItemCount() ? this.getItem(i + 1) : null;
            // The key starts as the head's item order; a gastro set run overwrites it below.
            ItemGroup itemGroup = new ItemGroup(item.getItemOrder());
            itemGroup.items.add(item);
            int selectedCount = 1;
            if ((itemNext != null) && itemNext.isFormulaItem()) {
                while ((itemNext != null) && itemNext.isFormulaItem()) {
                    itemGroup.items.add(itemNext);
                    selectedCount++;
                    if (i + selectedCount < this.getItemCount()) {
                        itemNext = this.getItem(i + selectedCount);
                    } else {
                        itemNext = null;
                    }
                }
                // Skips the followers already collected. Example: a head at index 0 with two
                // formula items gives selectedCount 3, so i becomes 2 and the loop's increment
                // makes 3 the next head.
                i += selectedCount - 1;
            } else if ((itemNext != null) && itemNext.isGastroSetItem()) {
                // a run of gastro set items is sorted by its lowest item order
                int bestSortIndex = 999;
                while ((itemNext != null) && itemNext.isGastroSetItem()) {
                    if (itemNext.getItemOrder() < bestSortIndex) {
                        bestSortIndex = itemNext.getItemOrder();
                    }
                    itemGroup.items.add(itemNext);
                    selectedCount++;
                    if (i + selectedCount < this.getItemCount()) {
                        itemNext = this.getItem(i + selectedCount);
                    } else {
                        itemNext = null;
                    }
                }
                i += selectedCount - 1;
                // The head's own order does not count for this key. Example: a head with order 5
                // followed by set items with orders 7 and 6 gets key 6; if every follower's order
                // is 999 or more, the key stays 999.
                itemGroup.sortKey = bestSortIndex;
            }
            groups.add(itemGroup);
        }

        // Collections.sort is stable, so runs with equal keys keep their original order. Example:
        // A(4), formula item B, C(2) gives runs [A,B]=4 and [C]=2, so the result is C, A, B.
        Collections.sort(groups, new Comparator<ItemGroup>() {

            @Override
            public int compare(ItemGroup object1, ItemGroup object2) {
                if (object1.sortKey == object2.sortKey) {
                    return 0;
                } else if (object1.sortKey < object2.sortKey) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // Every grouped item came from getItem, which returns the stored DocumentItemImpl objects,
        // so the cast holds; the new list holds the same items in a new order and then replaces
        // the old reference.
        ArrayList<DocumentItemImpl> newItems = new ArrayList<DocumentItemImpl>(
                this.getItemCount());
        for (ItemGroup g : groups) {
            for (DocumentItem i : g.items) {
                newItems.add((DocumentItemImpl) i);
            }
        }
        this.setItems(newItems);
    }

}

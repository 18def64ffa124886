package app.document;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrStruct;
import udr.model.UdrTable;

/**
 * Pozycja dokumentu kuchennego. Klucze rekordu są te same, które RemoteCommandMapper wysyła do
 * drukarki kuchennej.
 */
class DocumentItemImpl implements Document.DocumentItem {
    private int itemId;
    private boolean formulaItem;
    private boolean gastroSetItem;
    private boolean firstGastroSetItem;
    private Decimal quantity;
    private String name;
    private String abbrevName;
    private String[] gastroComments;
    private boolean storno;
    private String stornoType;
    private Decimal price;
    private String description1;
    private String description2;
    private String description3;
    private String description4;
    private String description5;
    private String gastroSetName;
    private String uuid;
    private String parentUuid;
    private int itemOrder;
    private String comment;
    private ItemWriteType itemState;
    private boolean finalized;
    private String gastroSetComment;
    private ItemKind kind;
    private boolean weighted;
    private int[] kitchenPrinterNumbers;
    private CalendarDate kitchenTime;
    private boolean changed = false;
    private boolean changedOnlyGastroComment = false;

    /**
     * Kolejność jak w DocumentFactory.createItem.
     */
    DocumentItemImpl(int itemId, boolean formulaItem, boolean gastroSetItem, boolean firstGastroSetItem,
                     Decimal quantity, String name, String abbrevName,
                     String[] gastroComments, boolean storno, String stornoType,
                     Decimal price, String description1, String description2, String description3, String description4,
                     String description5, String gastroSetName, String uuid, String parentUuid, int itemOrder,
                     String comment, ItemWriteType itemState, boolean finalized, String gastroSetComment,
                     ItemKind kind, boolean weighted, int[] kitchenPrinterNumbers, CalendarDate kitchenTime) {
        this.itemId = itemId;
        this.formulaItem = formulaItem;
        this.gastroSetItem = gastroSetItem;
        this.firstGastroSetItem = firstGastroSetItem;
        this.quantity = quantity;
        this.name = name;
        this.abbrevName = abbrevName;
        this.gastroComments = gastroComments != null ? gastroComments : new String[0];
        this.storno = storno;
        this.stornoType = stornoType;
        this.price = price;
        this.description1 = description1;
        this.description2 = description2;
        this.description3 = description3;
        this.description4 = description4;
        this.description5 = description5;
        this.gastroSetName = gastroSetName;
        this.uuid = uuid;
        this.parentUuid = parentUuid;
        this.itemOrder = itemOrder;
        this.comment = comment;
        this.itemState = itemState;
        this.finalized = finalized;
        this.gastroSetComment = gastroSetComment;
        this.kind = kind;
        this.weighted = weighted;
        this.kitchenPrinterNumbers = kitchenPrinterNumbers != null ? kitchenPrinterNumbers : new int[0];
        this.kitchenTime = kitchenTime;
    }

    DocumentItemImpl(Document.DocumentItem item) {
        this(item.getItemId(), item.isFormulaItem(), item.isGastroSetItem(), item.isFirstGastroSetItem(),
                item.getQuantity(), item.getName(), item.getAbbrevName(), item.getGastroComments(),
                item.isStorno(), item.getStornoType(), item.getPriceUnit(), item.getDescription1(),
                item.getDescription2(), item.getDescription3(), item.getDescription4(), item.getDescription5(),
                item.getGastroSetName(), item.getUuid(), item.getParentUuid(), item.getItemOrder(),
                item.getComment(), item.getItemState(), item.isFinalized(), item.getGastroSetComment(),
                item.getKind(), item.isWeighted(), item.getKitchenPrinterNumbers(), item.getKitchenTime());
        this.changed = item.isChanged();
        this.changedOnlyGastroComment = item.isChangedOnlyGastroComment();
    }

    DocumentItemImpl(UdrStruct entry) throws DataException {
        this.itemId = entry.getInteger("ItemId");
        this.name = entry.getString("ItemName");
        this.abbrevName = entry.getString("ItemAbbrevName");
        this.gastroSetComment = entry.getString("CommentsToGastroSetItem");
        this.comment = entry.getString("CommentsToItem");
        this.description1 = entry.getString("Description1");
        this.description2 = entry.getString("Description2");
        this.description3 = entry.getString("Description3");
        this.description4 = entry.getString("Description4");
        this.description5 = entry.getString("Description5");
        this.gastroSetName = entry.getString("GastroSetName");
        this.uuid = entry.getString("UUID");
        // an item without a parent is sent with an empty ParentUUID; read back, it has none
        String parentUuid = entry.getString("ParentUUID");
        this.parentUuid = parentUuid == null || parentUuid.isEmpty() ? null : parentUuid;
        this.stornoType = entry.getString("StornoType");
        this.itemOrder = entry.getInteger("ItemOrder");
        this.changed = entry.getBoolean("Changed");
        this.changedOnlyGastroComment = entry.getBoolean("ChangedOnlyGastroComment");
        this.finalized = entry.getBoolean("Finalized");
        this.firstGastroSetItem = entry.getBoolean("FirstGastroSetItem");
        this.formulaItem = entry.getBoolean("FormulaItem");
        this.gastroSetItem = entry.getBoolean("GastroSetItem");
        this.storno = entry.getBoolean("ItemStorno");
        this.weighted = entry.getBoolean("Weighted");
        this.quantity = Decimals.ofBigDecimal(entry.getBigDecimal("ItemQuantity"));
        this.price = Decimals.ofBigDecimal(entry.getBigDecimal("Price"));
        this.itemState = ItemWriteType.valueOf(entry.getString("ItemState"));
        this.kind = ItemKind.valueOf(entry.getString("ItemKind"));
        UdrTable table = entry.getTable("SelectedGastroComments");
        this.gastroComments = new String[table.getCount()];
        for (int i = 0; i < table.getCount(); i++) {
            this.gastroComments[i] = table.getRecord(i).getString("GastroComments");
        }
        table = entry.getTable("KitchenPrinterNumbers");
        this.kitchenPrinterNumbers = new int[table.getCount()];
        for (int i = 0; i < table.getCount(); i++) {
            this.kitchenPrinterNumbers[i] = (Integer) table.get(i);
        }
        if (!entry.isNull("KitchenTime")) {
            this.kitchenTime = DateUtils.fromJavaDate(entry.getDate("KitchenTime"));
        }
    }

    UdrStruct toStruct() throws DataException {
        DataRecordBuilder data = new DataRecordBuilder();
        data.putInt("ItemId", itemId);
        data.putString("ItemName", name);
        data.putString("ItemAbbrevName", abbrevName);
        data.putString("CommentsToGastroSetItem", gastroSetComment);
        data.putString("CommentsToItem", comment);
        data.putString("Description1", description1);
        data.putString("Description2", description2);
        data.putString("Description3", description3);
        data.putString("Description4", description4);
        data.putString("Description5", description5);
        data.putString("GastroSetName", gastroSetName);
        data.putString("UUID", uuid);
        data.putString("ParentUUID", parentUuid);
        data.putString("StornoType", stornoType);
        data.putInt("ItemOrder", itemOrder);
        data.putBoolean("Changed", changed);
        data.putBoolean("ChangedOnlyGastroComment", changedOnlyGastroComment);
        data.putBoolean("Finalized", finalized);
        data.putBoolean("FirstGastroSetItem", firstGastroSetItem);
        data.putBoolean("FormulaItem", formulaItem);
        data.putBoolean("GastroSetItem", gastroSetItem);
        data.putBoolean("ItemStorno", storno);
        data.putBoolean("Weighted", weighted);
        data.putDecimal("ItemQuantity", quantity.toBigDecimal());
        data.putDecimal("Price", price.toBigDecimal());
        data.putString("ItemState", itemState.name());
        data.putString("ItemKind", kind.name());
        ListBuilder list = new ListBuilder(UdrStruct.UdrType.STRUCT);
        for (String attribute : gastroComments) {
            DataRecordBuilder r = new DataRecordBuilder();
            r.putString("GastroComments", attribute);
            list.add(r);
        }
        data.putList("SelectedGastroComments", list);
        list = new ListBuilder(UdrStruct.UdrType.INTEGER);
        for (int id : kitchenPrinterNumbers) {
            list.add(id);
        }
        data.putList("KitchenPrinterNumbers", list);
        data.putDate("KitchenTime", kitchenTime != null ? kitchenTime.getDate() : null);
        return data;
    }

    @Override
    public int[] getKitchenPrinterNumbers() {
        return kitchenPrinterNumbers;
    }

    @Override
    public CalendarDate getKitchenTime() {
        return kitchenTime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGastroSetComment() {
        return gastroSetComment;
    }

    @Override
    public Decimal getQuantity() {
        return quantity;
    }

    @Override
    public Decimal getPriceUnit() {
        return price;
    }

    @Override
    public String getDescription3() {
        return description3;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getParentUuid() {
        return parentUuid;
    }

    @Override
    public boolean isWeighted() {
        return weighted;
    }

    @Override
    public String getDescription1() {
        return description1;
    }

    @Override
    public String getLabel() {
        return abbrevName;
    }

    @Override
    public String getDescription4() {
        return description4;
    }

    @Override
    public String getDescription5() {
        return description5;
    }

    @Override
    public int getItemId() {
        return itemId;
    }

    @Override
    public String getDescription2() {
        return description2;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getStornoType() {
        return stornoType;
    }

    @Override
    public boolean isStorno() {
        return storno;
    }

    @Override
    public boolean isFormulaItem() {
        return formulaItem;
    }

    @Override
    public String getAbbrevName() {
        return abbrevName;
    }

    @Override
    public String getGastroSetName() {
        return gastroSetName;
    }

    @Override
    public boolean isGastroSetItem() {
        return gastroSetItem;
    }

    @Override
    public int getItemOrder() {
        return itemOrder;
    }

    @Override
    public boolean isFinalized() {
        return finalized;
    }

    @Override
    public boolean isStandalone() {
        return !formulaItem && !gastroSetItem;
    }

    @Override
    public boolean isFirstGastroSetItem() {
        return firstGastroSetItem;
    }

    @Override
    public String[] getGastroComments() {
        return gastroComments;
    }

    @Override
    public ItemWriteType getItemState() {
        return itemState;
    }

    /**
     * Pozycja nie ma osobnego rodzica; PrinterDocument bierze ją samą.
     */
    @Override
    public Document.DocumentItem getParent() {
        return this;
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public boolean isChangedOnlyGastroComment() {
        return changedOnlyGastroComment;
    }

    @Override
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void setQuantity(Decimal quantity) {
        this.quantity = quantity;
    }

    @Override
    public ItemKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return quantity + " x " + name;
    }
}

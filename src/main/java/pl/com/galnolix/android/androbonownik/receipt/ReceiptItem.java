/*
 * Models one receipt line: its product, unit and base prices, quantity, VAT rates, discount and
 * kitchen state, plus the gross, net and discount totals derived from them. A line is built in one
 * of four ways: from a UDR record like the one toNode writes, from a product and barcode, from a
 * selected component line of a gastronomic set, or from a stored database row checked against the
 * current VAT list. Price and quantity setters call recalculate, which runs DiscountCalculator,
 * derives net from gross by the VAT rate and then asks the owning Receipt to recompute its totals.
 * Most setters also mark the owner and the kitchen state as modified. The line is written out
 * three ways: as SQL insert parameters, as a UDR record, and as typed auxiliary items that
 * applyItem reads back. Auxiliary items applyItem does not recognise are kept and emitted again
 * unchanged.
 */
package pl.com.galnolix.android.androbonownik.receipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.data.DataRepository.DocumentType;
import app.payment.model.PaymentItems;
import app.payment.model.ReceiptItem.ItemType;
import app.payment.model.ReceiptPersistable;
import app.gastro.set.Product;
import app.gastro.set.ProductType;
import app.gastro.set.VatRate;
import app.gastro.set.VatRateList;
import app.param.NamedValue;
import app.param.ParamFactory;
import pricing.discount.DiscountCalculator;
import pricing.discount.DiscountResult;
import pricing.discount.PriceSplit;
import app.util.TextUtils;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrFactory;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import pl.com.galnolix.android.androbonownik.database.UuidGenerator;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;
import pl.com.galnolix.android.androbonownik.order.ReceiptVatListener;

/**
 * Pozycja w Paragonie
 */
public class ReceiptItem implements Cloneable, ReceiptVatListener {

    /** Typ rabatu */
    public enum DiscountType {
        /**
         * The integer codes are what toDbParams and toNode store in DiscountType, and fromCode
         * maps them back.
         */
        dt0_None    (0),    //Brak rabatu
        dt1_Rate    (1),    //Rabat procentowy
        dt2_Value   (2),    //Rabat kwotowy
        ;
    private final int code;
        DiscountType(int code){
            this.code = code;
        }
        /**
         * Searches the constants one by one. An unknown stored code falls back to dt0_None, so
         * fromCode(7) gives a line with no discount type rather than an exception.
         */
        public static DiscountType fromCode(int code){
            for(DiscountType t : DiscountType.values()){
                if(t.code == code){
                    return t;
                }
            }
            return dt0_None;
        }
        /**
         * This is the value written to the database and to the UDR record.
         */
        public int getCode() {
            return code;
        }
    };

    /** Zrodlo rabatu */
    public enum DiscountSource {
        dsManual        (0),    //Recznie dodany
        dsFromCard      (1),    //Pobrany z karty
        dsFromList      (2),    //Pobrany z listy rabatow
        dsFromRAD       (3),    //Pobrany z karty (RAD)
        dsFromPCLoyalty (4),    //Pobrany z aplikacji Loyalty
        /**
         * recalculate treats this source apart from the others: a value discount from an advance
         * is split with a zero minimum price and the split's final flag set.
         */
        dsAdvance       (5);    //Zaliczka
    private final int code;

        DiscountSource(int code){
            this.code = code;
        }
        /**
         * Same lookup as DiscountType.fromCode. Unknown or missing codes become dsManual, which is
         * also what the database constructor uses when the column is empty.
         */
        public static DiscountSource fromCode(int code){
            for(DiscountSource s : DiscountSource.values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return dsManual;
        }
        public int getCode() {
            return code;
        }
    };


    /**
     * recalculate checks whether this holds any items. If it does, a value discount is taken from
     * its record times the quantity instead of from discountValue.
     */
    private ReceiptPersistable priceCalculator = new PaymentItems();

    /**
     * Shared by all instances. Three constructors copy it into priceMin, so the calculators never
     * let the unit price drop below this step; the database constructor reads its own PriceMin
     * instead.
     */
    private static Decimal priceStep = Decimals.parse("0.01");

    /**
     * Nearly every setter calls owner.setModified, and recalculate(true) calls
     * owner.recalculateTotals, so the owner must be set and usable before any setter or price
     * change runs.
     */
    private Receipt owner;           // Paragon, ktorego czescia jest pozycja
    /**
     * Stays 0 for lines built from a product until setReceiptItemId gives it a real value. The
     * auxiliary items carry this value as well.
     */
    private int receiptItemId;


    /**
     * The node constructor leaves this null. toDbParams then falls back to productId, while the
     * other constructors and the getters read prices, VAT and set lists from it.
     */
    private Product product;              // Zarejestrowany w systemie produkt
    /**
     * Owned by this line. setGastroComments replaces its contents, getGastroComments hands out a
     * copy, and clone gives the copy its own list.
     */
    private ArrayList<String> gastroComments = new ArrayList<String>();  // Komentarze dla kuchni
    /**
     * Emitted as an it08 auxiliary item only while the line is storno. applyItem replaces it with
     * the stored text.
     */
    private String stornoType = "Normal";

    /**
     * Set only by the node constructor. toDbParams uses it as ProductId when no Product object is
     * attached.
     */
    private int     productId = 0;
    /**
     * The base price, stored as BasePrice/SellPrice. It follows setPrice only when the product's
     * first price is zero.
     */
    private Decimal sellPrice;            // Cena sprzedazy produktu
    /**
     * The rate recalculate uses to split gross into net. The database constructor may swap it for
     * the matching entry of the current VAT list.
     */
    private VatRate vatRate;              // Stawka VAT
    /**
     * Built from the rate value alone, so it carries no id or external id, unlike vatRate.
     */
    private VatRate productVatRate;       // Stawka VAT produktu
    /**
     * Equal to vatRate except when the database constructor finds a separate stored VatRateVMOrg
     * for an owner that uses VAT markup.
     */
    private VatRate vatRateVMOrg;
    /**
     * Final. v06_GASTROSET makes setPrice a no-op and enables the set handling in clone,
     * getSubItems and the database constructor.
     */
    private final ProductType productType;      // Typ artykulu

    // Zawartosc rabatow
    private Decimal discountValue;        // Wartosc rabatu dla wskazanego typu rabatu
    /**
     * dt0_None and dt1_Rate go through DiscountCalculator.calculateDiscount; any other value goes
     * through calculateSplit.
     */
    private DiscountType discountType;    // Typ rabatu pozycji
    private DiscountSource discountSource = DiscountSource.dsManual; // Zrodlo rabatu
    private String  discountName = "";    // Nazwa rabatu
    /**
     * The unit price the discount calculators start from. When the node constructor finds both
     * Price and DiscountedPrice, DiscountedPrice wins.
     */
    private Decimal price;                // Cena z uwzglednionym rabatem pozycji
    /**
     * Rewritten by each recalculate. The database and node constructors take it as stored instead.
     */
    private Decimal totalDiscount;        // Wartosc rabatu pozycji

    // Podstawowe cechy pozycji
    private Decimal quantity;             // Ilosc
    /**
     * Stored as 1/0 in the database and as a boolean in the UDR record. setStorno also marks the
     * kitchen state changed.
     */
    private boolean isStorno;             // Czy pozycja jest stornowana
    private boolean isReturn;             // Czy pozycja jest zwrotem

    // Podliczenia
    private Decimal    totalNetto  = Decimals.ZERO;
    /**
     * Gross line total from the last recalculate. totalNetto is derived from it, and toNode writes
     * their difference as TotalVat.
     */
    private Decimal    totalBrutto = Decimals.ZERO;

    /**
     * Final. toDbParams writes an empty string in place of null.
     */
    private final String   barcode;

    /**
     * Minimum unit price passed to the calculators: priceStep for new lines, the stored PriceMin
     * for database rows.
     */
    private final Decimal    priceMin;

    /**
     * Identifies the line across formats. toNode writes it under both ItemUuid and UUID, and
     * order-line items reuse the order line's uuid.
     */
    private String   uuid;


    /**
     * A missing database value becomes 0.
     */
    private int extReceiptItemId;       // Identyfikator pozycji paragonu w systemie zewnetrznym
    private String externalId;          // Identyfikator zewnetrzny


    /**
     * Final and used as the database PosId, while the auxiliary items take owner.getPosId()
     * instead.
     */
    private final int PosId;


    // Loyalty
    private Decimal loyaltyPointsPrice;
    /**
     * This and loyaltyPointsPrice travel together in the it05 info string, as its third and fourth
     * fields, with two decimals each.
     */
    private Decimal valueDiscountInPrice;

    /**
     * New product lines and database rows start at 999. Order-line items take the order line's own
     * order number.
     */
    private int  orderForKitchen;              //Numer kolejnosci dla kuchni

    /**
     * Sent in an it37 auxiliary item as epoch milliseconds when set, and in the UDR record as a
     * date.
     */
    private CalendarDate kitchenTime = null;

    /**
     * toItemParts also sets this when the parent line is blocked, so a set component follows its
     * set.
     */
    private boolean blockSendToKitchen; //Flaga blokujaca przeslanie pozycji do kuchni

    /**
     * Set to false by setSentToKitchen, which clears modifiedToKitchen no matter which value is
     * passed.
     */
    private boolean sentToKitchen;
    /**
     * Set to true by the content setters and by onVatChanged, so the kitchen sees the line as
     * changed since the last send.
     */
    private boolean modifiedToKitchen;

    /**
     * -1 unless the node supplies ParentReceiptItemId. toNode writes it as ParentItemId.
     */
    private int parentItemId = -1;          // Identyfikator pozycji nadrzednej

    /**
     * Emitted as an it04 auxiliary item only when not null.
     */
    private String parentUuid;
    /**
     * Filled only by it21 auxiliary items through setProductUuidValue, and emitted again by
     * toItemParts when not null.
     */
    private String setProductUuid;
    /**
     * Set components. Lines built from a product register themselves as the listener, so
     * onVatChanged reprices this line when the set changes.
     */
    private ProductSet gastroSet;              // Komponenty zestawow gastronomicznych


    // Dodatkowe informacje
    private String commentsToItem;
    /**
     * Emitted as it16 only when not empty. The product and database constructors start it as an
     * empty string.
     */
    private String itemRelatedInfo;

    private Object extra = null;

    /**
     * Auxiliary items whose type applyItem does not handle. They are kept as they are, given this
     * line's ids by setReceiptItemId, and emitted again by toItemParts and toNode.
     */
    private ArrayList<app.payment.model.ReceiptItem> notSupportedItems = new ArrayList<app.payment.model.ReceiptItem>(); //Kolekcja niezinterpretowanych indeksow


    private ArrayList<?> extras = new ArrayList<>();

    /**
     * Emitted as an it13 auxiliary item only when not empty. comment2 works the same way with
     * it14.
     */
    private String comment1;

    private String comment2;

    private boolean priceIsLocked = false;
    private boolean quantityIsLocked = false;

    /**
     * Links a component to its set line. It is set by the order-line constructor or by resolving
     * an it11 id against the owner's items.
     */
    private ReceiptItem parentItem;

    /* Constructors **************************************************************************************************/

    public ReceiptItem(UdrStruct node, Receipt owner) throws DataException {
        // Every key below is read only when present and non-null, so an absent key leaves the
        // field's initial value. The node constructor does not call recalculate, so totals are
        // taken as stored.
        this.owner = owner;
        // Two separate VatRate objects start from the same node. One is then adjusted by the
        // VatRate* keys and the other by the VatRateVMOrg* keys, and both are assigned at the end.
        VatRate itemVatRate = new VatRate(node);
        VatRate itemVatRateVMOrg = new VatRate(node);
        if (node.hasKey("ParentReceiptItemId") && node.getValue("ParentReceiptItemId") != null) {
            this.parentItemId = node.getInteger("ParentReceiptItemId");
        }
        if (node.hasKey("ReceiptItemId") && node.getValue("ReceiptItemId") != null) {
            this.receiptItemId = node.getInteger("ReceiptItemId");
        }
        if (node.hasKey("TotalDiscount") && node.getValue("TotalDiscount") != null) {
            this.totalDiscount = Decimals.ofBigDecimal(node.getDecimal("TotalDiscount"));
        }
        if (node.hasKey("ModifiedToKitchen") && node.getValue("ModifiedToKitchen") != null) {
            this.modifiedToKitchen = node.getBoolean("ModifiedToKitchen");
        }
        if (node.hasKey("InfoLoyaltyPointsPrice") && node.getValue("InfoLoyaltyPointsPrice") != null) {
            this.loyaltyPointsPrice = Decimals.ofBigDecimal(node.getDecimal("InfoLoyaltyPointsPrice"));
        }
        if (node.hasKey("InfoValueDiscountInPrice") && node.getValue("InfoValueDiscountInPrice") != null) {
            this.valueDiscountInPrice = Decimals.ofBigDecimal(node.getDecimal("InfoValueDiscountInPrice"));
        }
        if (node.hasKey("ProductId") && node.getValue("ProductId") != null) {
            this.productId = node.getInteger("ProductId");
        }
        if (node.hasKey("ItemOrderForKitchen") && node.getValue("ItemOrderForKitchen") != null) {
            this.orderForKitchen = node.getInteger("ItemOrderForKitchen");
        }
        if (node.hasKey("itemBlockSendToKitchen") && node.getValue("itemBlockSendToKitchen") != null) {
            this.blockSendToKitchen = node.getBoolean("itemBlockSendToKitchen");
        }
        if (node.hasKey("SentToKitchenBRI") && node.getValue("SentToKitchenBRI") != null) {
            this.sentToKitchen = node.getBoolean("SentToKitchenBRI");
        }
        if (node.hasKey("ReceiptItemId") && node.getValue("ReceiptItemId") != null) {
            this.receiptItemId = node.getInteger("ReceiptItemId");
        }
        if (node.hasKey("IsStorno") && node.getValue("IsStorno") != null) {
            this.isStorno = node.getBoolean("IsStorno");
        }
        if (node.hasKey("VatRateId") && node.getValue("VatRateId") != null) {
            itemVatRate.setVatRateId(node.getInteger("VatRateId"));
        }
        if (node.hasKey("VatRateExtId") && node.getValue("VatRateExtId") != null) {
            itemVatRate.setExternalId(node.getString("VatRateExtId"));
        }
        if (node.hasKey("VatRateTaxFree") && node.getValue("VatRateTaxFree") != null) {
            itemVatRate.setUndefined(node.getBoolean("VatRateTaxFree"));
        }
        if (node.hasKey("VatRateValue") && node.getValue("VatRateValue") != null) {
            itemVatRate.setValue(Decimals.ofBigDecimal(node.getDecimal("VatRateValue")));
        }
        if (node.hasKey("VatRateVMOrgId") && node.getValue("VatRateVMOrgId") != null) {
            itemVatRateVMOrg.setVatRateId(node.getInteger("VatRateVMOrgId"));
        }
        if (node.hasKey("VatRateVMOrgExtId") && node.getValue("VatRateVMOrgExtId") != null) {
            itemVatRateVMOrg.setExternalId(node.getString("VatRateVMOrgExtId"));
        }
        if (node.hasKey("VatRateVMOrgTaxFree") && node.getValue("VatRateVMOrgTaxFree") != null) {
            itemVatRateVMOrg.setUndefined(node.getBoolean("VatRateVMOrgTaxFree"));
        }
        if (node.hasKey("VatRateVMOrgValue") && node.getValue("VatRateVMOrgValue") != null) {
            itemVatRateVMOrg.setValue(Decimals.ofBigDecimal(node.getDecimal("VatRateVMOrgValue")));
        }
        // A missing ProductType defaults to v00_ARTICLE.
        this.productType = node.hasKey("ProductType") && node.getValue("ProductType") != null
                ? ProductType.fromCode(node.getInteger("ProductType").intValue())
                : ProductType.v00_ARTICLE;
        // Barcode defaults to an empty string when absent.
        this.barcode = node.hasKey("Barcode") && node.getValue("Barcode") != null ? node.getString("Barcode") : "";
        if (node.hasKey("IsReturn") && node.getValue("IsReturn") != null) {
            this.isReturn = node.getBoolean("IsReturn");
        }
        if (node.hasKey("DiscountType") && node.getValue("DiscountType") != null) {
            this.discountType = DiscountType.fromCode(node.getInteger("DiscountType"));
        }
        if (node.hasKey("DiscountSource") && node.getValue("DiscountSource") != null) {
            this.discountSource = DiscountSource.fromCode(node.getInteger("DiscountSource"));
        }
        if (node.hasKey("DiscountValue") && node.getValue("DiscountValue") != null) {
            this.discountValue = Decimals.ofBigDecimal(node.getDecimal("DiscountValue"));
        }
        if (node.hasKey("Quantity") && node.getValue("Quantity") != null) {
            // Quantity is rounded half-up to four decimals, so 1.23456 becomes 1.2346.
            this.quantity = Decimals.ofBigDecimal(node.getDecimal("Quantity")).roundHalfUp(4);
        }
        // Price is read first and DiscountedPrice then overwrites it. toNode writes the same value
        // under both keys.
        if (node.hasKey("Price") && node.getValue("Price") != null) {
            this.price = Decimals.ofBigDecimal(node.getDecimal("Price"));
        }
        if (node.hasKey("DiscountedPrice") && node.getValue("DiscountedPrice") != null) {
            this.price = Decimals.ofBigDecimal(node.getDecimal("DiscountedPrice"));
        }
        // BasePrice overwrites SellPrice when both are present; toNode writes both keys with the
        // same value.
        if (node.hasKey("SellPrice") && node.getValue("SellPrice") != null) {
            this.sellPrice = Decimals.ofBigDecimal(node.getDecimal("SellPrice"));
        }
        if (node.hasKey("BasePrice") && node.getValue("BasePrice") != null) {
            this.sellPrice = Decimals.ofBigDecimal(node.getDecimal("BasePrice"));
        }
        if (node.hasKey("TotalNetto") && node.getValue("TotalNetto") != null) {
            this.totalNetto = Decimals.ofBigDecimal(node.getDecimal("TotalNetto"));
        }
        if (node.hasKey("TotalBrutto") && node.getValue("TotalBrutto") != null) {
            this.totalBrutto = Decimals.ofBigDecimal(node.getDecimal("TotalBrutto"));
        }
        // DiscountName overrides ReceiptAdvanceID. toNode writes this value under ReceiptAdvanceID
        // for advance receipts and under DiscountName for every other document type.
        if (node.hasKey("ReceiptAdvanceID") && node.getValue("ReceiptAdvanceID") != null) {
            this.discountName = node.getString("ReceiptAdvanceID");
        }
        if (node.hasKey("DiscountName") && node.getValue("DiscountName") != null) {
            this.discountName = node.getString("DiscountName");
        }
        // priceMin is not read from the node; it is always the shared step.
        this.priceMin = ReceiptItem.priceStep;
        if (node.hasKey("GastroComments") && node.getValue("GastroComments") != null) {
            // toNode joins the comments with a pipe, and this pattern splits them again.
            // setGastroComments also marks the owner and the kitchen state as modified.
            setGastroComments(TextUtils.split(node.getString("GastroComments"), "[|]"));
        }
        // This key sets the owning receipt's kitchen status (sent or not), not its kitchen order
        // status, and marks it modified. The item's own flag comes from SentToKitchenBRI.
        if (node.hasKey("SentToKitchen") && node.getValue("SentToKitchen") != null) {
            this.owner.setKitchenStatus(Receipt.KitchenStatus.fromString(node.getString("SentToKitchen")));
        }
        // PosId is final and must be set on every path, so a missing key gives 0.
        if (node.hasKey("PosId") && node.getValue("PosId") != null) {
            this.PosId = node.getInteger("PosId");
        } else {
            this.PosId = 0;
        }
        // ItemUuid is used when present, otherwise a new uuid is generated. A UUID key, if
        // present, then overrides either.
        this.uuid = node.hasKey("ItemUuid") && node.getString("ItemUuid") != null
                ? node.getString("ItemUuid")
                : UuidGenerator.generate();
        if (node.hasKey("UUID") && node.getValue("UUID") != null) {
            this.uuid = node.getString("UUID");
        }
        if (node.hasKey("ParentUUID") && node.getValue("ParentUUID") != null) {
            this.parentUuid = node.getString("ParentUUID");
        }
        if (node.hasKey("ItemRelatedInfo") && node.getValue("ItemRelatedInfo") != null) {
            this.itemRelatedInfo = node.getString("ItemRelatedInfo");
        }
        if (node.hasKey("CommentsToItem") && node.getValue("CommentsToItem") != null) {
            this.commentsToItem = node.getString("CommentsToItem");
        }
        if (node.hasKey("GastroSetList") && node.getValue("GastroSetList") != null) {
            // Built only from the stored list. Unlike in the product constructor, no listener is
            // passed here.
            this.gastroSet = new ProductSet(node.getList("GastroSetList"));
        }
        if (node.hasKey("ItemKitchenTime") && node.getValue("ItemKitchenTime") != null) {
            this.kitchenTime = DateUtils.fromDate(node.getDate("ItemKitchenTime"));
        }
        if (node.hasKey("NotSupportedItemIndexes") && node.getValue("NotSupportedItemIndexes") != null) {
            // Each row becomes an auxiliary item tagged with the owner's ids and this line's
            // receiptItemId. That id has to be read first, as it is above.
            UdrTable indexes = node.getTable("NotSupportedItemIndexes");
            for (int i = 0; i < indexes.getCount(); i++) {
                UdrStruct row = (UdrStruct) indexes.get(i);
                this.notSupportedItems.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, row));
            }
        }
        // The VAT rates are assigned only after every key has adjusted them.
        this.vatRate = itemVatRate;
        this.vatRateVMOrg = itemVatRateVMOrg;
    }

    /**
     * Creates one unit of the product at its first price with no discount, then computes its
     * totals. recalculate(true) also refreshes the owner's totals, so the owner must be ready for
     * that call.
     */
    public ReceiptItem(Receipt owner, Product product, String barcode){
        this.owner = owner;
        this.product = product;
        this.parentItem = null;

        // A new line always gets a fresh uuid.
        this.uuid = UuidGenerator.generate();

        this.PosId = owner.getPosId();

        this.receiptItemId = 0;
        this.vatRate = product.getVatRate();
        this.productVatRate = new VatRate(product.getVatRate().getValue());
        this.vatRateVMOrg = this.vatRate;
        this.productType = product.getProductType();
        // Base price and unit price both start at the product's first price, so the line opens
        // undiscounted.
        this.sellPrice = product.getPrice1();
        this.price = product.getPrice1();
        this.discountType   = DiscountType.dt0_None;
        this.discountSource = DiscountSource.dsManual;
        this.discountValue  = Decimals.ZERO;
        this.discountName   = "";
        this.quantity = Decimals.ONE;
        this.totalDiscount = Decimals.ZERO;
        this.isStorno = false;
        this.isReturn = false;
        this.barcode = barcode;
        this.priceMin = ReceiptItem.priceStep;
        this.extReceiptItemId = 0;
        this.externalId       = "";
        this.sentToKitchen = false;
        // A new line counts as changed for the kitchen until setSentToKitchen clears the flag.
        this.modifiedToKitchen = true;
        this.loyaltyPointsPrice = Decimals.ZERO;
        this.valueDiscountInPrice = Decimals.ZERO;
        this.orderForKitchen = 999;
        this.blockSendToKitchen = false;
        this.commentsToItem = "";
        this.itemRelatedInfo = "";
        this.comment1 = "";
        this.comment2 = "";
        // Passing this as the listener lets set changes reprice the line through onVatChanged.
        this.gastroSet =  new ProductSet(product.getGastroSetList(), this);

        //Calculate prices dependend from properties defined above
        recalculate(true);

    }

    /**
     * Creates the receipt line for one selected component of a gastronomic set. Its uuid, parent
     * uuid, receipt item id and kitchen order come from the order line, and the parent set line is
     * kept as parentItem.
     */
    public ReceiptItem(Receipt owner,ReceiptItem parent, OrderLine orderLine){
        this.owner      = owner;
        this.product    = orderLine.getProduct().getProductItem();
        this.parentItem = parent;
        this.uuid = orderLine.getUuid();
        this.parentUuid = orderLine.getParentUuid();
        this.PosId      = owner.getPosId();
        this.receiptItemId = orderLine.getReceiptItemId();
        this.vatRate = product.getVatRate();
        this.productVatRate  = new VatRate(product.getVatRate().getValue());
        this.vatRateVMOrg    = this.vatRate;
        this.productType     = product.getProductType();

        // The option's single price is used only when the option does not allow different prices
        // and that price is non-zero. Otherwise the product's first price is used.
        this.sellPrice    = !orderLine.getGroup().getProduct().isDifferentPrice() &&
                            !orderLine.getGroup().getProduct().getPrice().isZero()
                            ? orderLine.getGroup().getProduct().getPrice()
                            : product.getPrice1();


        // The effective price of the order line may differ from sellPrice. Discounts and totals
        // are computed from this value.
        this.price        = orderLine.getEffectivePrice();

        this.discountType   = DiscountType.dt0_None;
        this.discountSource = DiscountSource.dsManual;
        this.discountValue  = Decimals.ZERO;
        this.discountName   = "";

        // The component's quantity is the order line's effective quantity, not the parent's
        // quantity.
        this.quantity       = orderLine.getEffectiveQuantity();
        this.totalDiscount  = Decimals.ZERO;

        this.isStorno = false;
        this.isReturn = false;
        this.barcode = product.getDefaultBarcode();
        this.priceMin = ReceiptItem.priceStep;
        this.extReceiptItemId = 0;
        this.externalId       = "";
        this.sentToKitchen = false;
        this.modifiedToKitchen = true;
        this.loyaltyPointsPrice = Decimals.ZERO;
        this.valueDiscountInPrice = Decimals.ZERO;
        this.orderForKitchen = orderLine.getOrder();
        this.blockSendToKitchen = false;
        this.commentsToItem = "";
        this.itemRelatedInfo = "";
        // The set reference comes from the order line's group editor rather than from the
        // product's set list.
        this.gastroSet = orderLine.getGroup().getParentEditor();

        // Each component line built this way triggers a recalculation of the owner's totals.
        recalculate(true);
    }


    /**
     * Recomputes totalBrutto, totalDiscount and discountValue from price, quantity, priceMin and
     * the discount settings, then derives totalNetto from vatRate. Callers set price or quantity
     * first; passing false skips the owner refresh so several changes can be made before one owner
     * recalculation.
     */
    private void recalculate(boolean recalculateOwner) {
        //1.Calculate the discounts
        Decimal newTotalBrutto;
        Decimal newTotalDiscount;
        Decimal newDiscountValue;

        Decimal newTotalNetto;

        PriceSplit priceSplit;

        // No discount and a percentage discount share one path. The owner's rounding method
        // decides how the discounted total is rounded.
        if ((discountType == DiscountType.dt1_Rate) || (discountType == DiscountType.dt0_None)) {
            DiscountResult result = DiscountCalculator.calculateDiscount(
                this.discountValue,
                this.price,
                this.priceMin,
                this.quantity,
                owner.getDiscountRoundupMethod()
            );
            newTotalBrutto = result.getTotalBrutto();
            newTotalDiscount = result.getTotalDiscount();
            newDiscountValue = result.getDiscountValue();

        } else  /* (discountType == DiscountType.dt2_Value) */ {
            // With items present, the record is a unit amount, for example 1.50, which times
            // quantity 3 gives a discount of 4.50, rounded half-up to two decimals.
            if (priceCalculator.getItems().size() > 0) {

                Decimal discountPrice = priceCalculator.getRecord(false).multiply(quantity).roundHalfUp(2);
                priceSplit = DiscountCalculator.calculateSplit(discountPrice, price, this.priceMin, this.quantity, false);
            } else {
                // Rabat kwotowy pozycji paragonu
                if (this.discountSource == DiscountSource.dsAdvance) {
                    priceSplit = DiscountCalculator.calculateSplit(this.discountValue, this.price, Decimals.ZERO, this.quantity, true);
                } else {
                    // Standardowy rabat kwotowy
                    priceSplit = DiscountCalculator.calculateSplit(this.discountValue, this.price, this.priceMin, this.quantity, false);
                }
            }
            newTotalBrutto = priceSplit.getTotalBrutto();
            newTotalDiscount = priceSplit.getTotalDiscount();
            // For value discounts discountValue is overwritten with the split's total discount, so
            // after this it holds the amount actually deducted.
            newDiscountValue = priceSplit.getTotalDiscount();
        }

        totalBrutto = newTotalBrutto;
        this.totalDiscount = newTotalDiscount;
        this.discountValue = newDiscountValue;

        if (vatRate.getValue().isPositive()) {
            // The divisor is rate/100 kept to two decimals plus one. A rate of 23 gives 1.23, so a
            // gross of 12.30 gives a net of 10.00.
            Decimal vatDivisor = (vatRate.getValue().divide(Decimals.HUNDRED, 2)).add2(Decimals.ONE);
            newTotalNetto = totalBrutto.divide(vatDivisor, 2);
        }
        else {
            // A zero or negative rate leaves net equal to gross.
            newTotalNetto = totalBrutto;
        }


        this.totalNetto = newTotalNetto;

        if (recalculateOwner) {
            owner.recalculateTotals();
        }
    }

    /**
     * Column names and storage types for the receipt-line table. Flags are listed as INTEGER
     * because they are stored as 1 or 0.
     */
    public static HashMap<String, UdrStruct.UdrType> fieldTypes(){
        HashMap<String, UdrStruct.UdrType> list = new HashMap<String, UdrStruct.UdrType>();
        list.put("PosId",         UdrStruct.UdrType.INTEGER);
        list.put("ProductId",     UdrStruct.UdrType.INTEGER);
        list.put("ReceiptItemId", UdrStruct.UdrType.INTEGER);
        list.put("VatRate",       UdrStruct.UdrType.BIGDECIMAL);
        list.put("VatRateVMOrg",  UdrStruct.UdrType.BIGDECIMAL);
        list.put("ProductType",   UdrStruct.UdrType.INTEGER);
        list.put("BasePrice",     UdrStruct.UdrType.BIGDECIMAL);
        list.put("Price",         UdrStruct.UdrType.BIGDECIMAL);
        list.put("DiscountType",  UdrStruct.UdrType.INTEGER);
        list.put("DiscountSource",UdrStruct.UdrType.INTEGER);
        list.put("DiscountValue", UdrStruct.UdrType.BIGDECIMAL);
        list.put("Quantity",      UdrStruct.UdrType.BIGDECIMAL);
        list.put("TotalBrutto",   UdrStruct.UdrType.BIGDECIMAL);
        list.put("TotalNetto",    UdrStruct.UdrType.BIGDECIMAL);
        list.put("TotalDiscount", UdrStruct.UdrType.BIGDECIMAL);
        list.put("IsStorno",      UdrStruct.UdrType.INTEGER);
        list.put("IsReturn",      UdrStruct.UdrType.INTEGER); //Towar zwracany
        list.put("Barcode",       UdrStruct.UdrType.STRING);
        list.put("PriceMin",      UdrStruct.UdrType.BIGDECIMAL);
        list.put("LotId",         UdrStruct.UdrType.INTEGER);
        list.put("LotNr",         UdrStruct.UdrType.STRING);
        list.put("ExtReceiptItemId",UdrStruct.UdrType.INTEGER);
        list.put("ExternalId",    UdrStruct.UdrType.STRING);
        list.put("ItemUuid",      UdrStruct.UdrType.STRING);
        return list;
    }

    /**
     * Builds a line from a stored database row. Prices, discount and totals are rounded to two
     * decimals and quantity to four. Totals are kept as stored, with no recalculate, and the VAT
     * rate is matched against the current VAT list.
     */
    public ReceiptItem(Receipt owner, UdrStruct rParagonKe_record, Product product, VatRateList vatRates) throws DataException {
        this.owner =  owner;
        this.product = product;
        this.parentItem = null;

        this.uuid = rParagonKe_record.hasKey("ItemUuid") && rParagonKe_record.getString("ItemUuid") != null
                ? rParagonKe_record.getString("ItemUuid")
                : UuidGenerator.generate();

        // PosId and ReceiptItemId are read without null checks.
        this.PosId = rParagonKe_record.getInteger("PosId");

        this.receiptItemId = rParagonKe_record.getInteger("ReceiptItemId");


        VatRate updatedVatRate;
        // Stawka VAT podmieniana na aktualna ze slownika stawek, jesli taka istnieje
        if ((updatedVatRate = vatRates.findByRate(new VatRate(Decimals.ofBigDecimal(rParagonKe_record.getDecimal("VatRate"))).getRoundedValue())) != null) {
            this.vatRate = updatedVatRate;
        } else {
            this.vatRate = this.product.getVatRate();
        }
            // Keeps the stored rate value exactly as it was, even when vatRate was replaced by the
            // list lookup.
            this.productVatRate  = new VatRate(Decimals.ofBigDecimal(rParagonKe_record.getDecimal("VatRate")));
        // The original markup rate is looked up only when the owner uses VAT markup and the column
        // exists. Otherwise it matches vatRate.
        if (owner.isVatMarkup() && rParagonKe_record.hasKey("VatRateVMOrg")) {
            if ((updatedVatRate = vatRates.findByRate(new VatRate(Decimals.ofBigDecimal(rParagonKe_record.getDecimal("VatRateVMOrg"))).getRoundedValue())) != null) {
                this.vatRateVMOrg = updatedVatRate;
            } else {
                this.vatRateVMOrg = this.vatRate;
            }
        }
        else {
            this.vatRateVMOrg= this.vatRate;
        }
        this.productType    = ProductType.fromCode(rParagonKe_record.getInteger("ProductType"));
        this.sellPrice      = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("BasePrice")).roundHalfUp(2);
        this.price          = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("Price")).roundHalfUp(2);

        this.discountType =   DiscountType.fromCode(rParagonKe_record.getInteger("DiscountType"));
        // A missing or null DiscountSource gives dsManual, the constant whose code is 0.
        if ((rParagonKe_record.hasKey("DiscountSource")) && (rParagonKe_record.getInteger("DiscountSource") != null))
            this.discountSource =
                DiscountSource.fromCode(
                    rParagonKe_record.getInteger("DiscountSource"));
        else
            this.discountSource = DiscountSource.fromCode(0);
        this.discountValue = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("DiscountValue")).roundHalfUp(2);
        this.quantity = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("Quantity")).roundHalfUp(4);
        this.totalBrutto = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("TotalBrutto")).roundHalfUp(2);
        this.totalNetto = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("TotalNetto")).roundHalfUp(2);
        this.totalDiscount = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("TotalDiscount")).roundHalfUp(2);

        // Dla zwrotow i korekt wartosci sa zapisywane ze znakiem przeciwnym
        if ((owner.getDocumentType() == DocumentType.dtReturnToReceipt)
            || (owner.getDocumentType() == DocumentType.dtInvoiceCorrection)) {
            // Return and correction documents store these values with the opposite sign. A stored
            // quantity of -2 becomes 2 here, and toDbParams turns it back into -2 on write.
            this.quantity = this.quantity.negate();
            this.totalBrutto = this.totalBrutto.negate();
            this.totalNetto = this.totalNetto.negate();
            this.totalDiscount = this.totalDiscount.negate();
        }

        // Only the value 1 means true; any other stored number reads as false.
        this.isStorno = rParagonKe_record.getInteger("IsStorno") == 1;
        this.isReturn = rParagonKe_record.getInteger("IsReturn") == 1;       //Towar zwracany
        this.barcode =                rParagonKe_record.getString("Barcode");
        this.priceMin = Decimals.ofBigDecimal(rParagonKe_record.getDecimal("PriceMin")).roundHalfUp(2);
        Integer extReceiptItemId;
        // A null ExtReceiptItemId becomes 0.
        this.extReceiptItemId = (extReceiptItemId = rParagonKe_record.getInteger("ExtReceiptItemId"))!=null?extReceiptItemId:0;
        this.externalId = rParagonKe_record.getString("ExternalId");

        this.loyaltyPointsPrice   = Decimals.ZERO;
        this.valueDiscountInPrice = Decimals.ZERO;
        this.orderForKitchen = 999;
        this.blockSendToKitchen = false;
        // Only gastronomic-set products get a component set, built from the product with this line
        // as listener.
        if (this.productType == ProductType.v06_GASTROSET){
            this.gastroSet = new ProductSet(product.getGastroSetList(), this);
        } else {
            this.gastroSet =  null;
        }
        // Lines loaded from the database start as neither sent to nor changed for the kitchen.
        modifiedToKitchen = false;
        sentToKitchen = false;
        commentsToItem = "";
        itemRelatedInfo = "";
    }


    /******************************************************************************************************************/

    public Receipt   getOwner(){ return this.owner; }
    public int getReceiptItemId(){ return this.receiptItemId; }

    public void setOwner(Receipt owner) {
        this.owner = owner;
    }

    //Flagi
    public boolean isStorno(){     return this.isStorno; }

    public boolean isSentToKitchen(){
        return sentToKitchen;
    }

    public boolean isReturn(){     return this.isReturn; }


    public boolean isBlockSendToKitchen(){
        return blockSendToKitchen;
    }

    public Product   getProduct(){ return this.product; }
    public ProductType getProductType(){ return this.productType; }
    public VatRate getVatRate(){ return this.vatRate; }
    public Decimal   getQuantity(){
        return this.quantity;
    }
    public Decimal getPrice(){
        return this.price;
    }

    public Decimal getTotalBrutto() {
        return totalBrutto;
    }

    public Decimal getTotalDiscount(){ return this.totalDiscount; }

    //Gastronomia
    public String getCommentsToItem(){
        return this.commentsToItem;
    }

    public ProductSet getGastroSet() {
        return this.gastroSet;
    }

    public int getOrderForKitchen() {
        return this.orderForKitchen;
    }

    public CalendarDate getKitchenTime() {
        return kitchenTime;
    }

    public String[] getGastroComments() {
        // Returns a fresh array, so changes made by the caller do not reach this line.
        return this.gastroComments.toArray(new String[0]);
    }

    /**
     * Replaces all comments and marks both the owner and the kitchen state as modified, even when
     * it is called while loading.
     */
    public void setGastroComments(String[] comments) {
        owner.setModified(true);
        modifiedToKitchen = true;
        this.gastroComments.clear();
        this.gastroComments.addAll(Arrays.asList(comments));
    }

    //************************************************************************************
    // Settery
    //************************************************************************************

    public void setCommentsToItem(String commentsToItem) {
        // Marks the owner modified and the line changed for the kitchen.
        owner.setModified(true);
        modifiedToKitchen = true;
        this.commentsToItem = commentsToItem;
    }

    public void setBlockSendToKitchen(boolean blockSendToKitchen) {
        // Marks the owner modified but leaves modifiedToKitchen as it is.
        owner.setModified(true);
        this.blockSendToKitchen = blockSendToKitchen;
    }

    public void setKitchenTime(CalendarDate kitchenTime) {
        // Sets no modified flag on the owner or the kitchen state.
        this.kitchenTime = kitchenTime;
    }

    public void setOrderForKitchen(int orderForKitchen) {
        owner.setModified(true);
        modifiedToKitchen = true;
        this.orderForKitchen = orderForKitchen;
    }


    /**
     * Ignored for gastronomic sets, whose price comes from onVatChanged. When the product's first
     * price is zero the base price follows too, so setting 5.00 makes both price and sellPrice
     * 5.00.
     */
    public void setPrice(Decimal price, boolean recalculateOwner) {
        if (this.productType != ProductType.v06_GASTROSET) {
            owner.setModified(true);
            modifiedToKitchen = true;
            this.price = price;
            if (this.product.getPrice1().isZero()) {
                this.sellPrice = price;
            }
            recalculate(recalculateOwner);
        }
    }

    /**
     * Always recalculates with the owner, so receipt totals follow each quantity change.
     */
    public void setQuantity(Decimal quantity) {
        owner.setModified(true);
        modifiedToKitchen = true;
        this.quantity = quantity;
        recalculate(true);
    }

    /**
     * Also updates every kept auxiliary item, so it stays attached to this line when it is saved
     * under the new id.
     */
    public void setReceiptItemId(int receiptItemId) {
        this.receiptItemId = receiptItemId;
        for(app.payment.model.ReceiptItem item : notSupportedItems) {
            item.setIds(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId);
        }
    }

    /**
     * Reads one auxiliary item produced by toItemParts back into the matching field. The itemIndex
     * text is parsed by type, and unknown types are stored in notSupportedItems. Parent links need
     * the parent line to be in the owner already.
     */
    void applyItem(app.payment.model.ReceiptItem item) {
        switch(item.itemType) {
            case it05_ExtRecItemInfo:
                // The info string has the form undefined;vatRateId;loyaltyPoints;valueDiscount.
                // Only the last two fields are read, so "0;3;12.50;1.00" gives 12.50 and 1.00.
                // With fewer than four parts both fields stay unchanged.
                String[] infoParts = TextUtils.split(item.itemIndex, ";");
                if(infoParts.length >= 4) {
                    try {
                        this.loyaltyPointsPrice = Decimals.parse(infoParts[2]);
                    } catch (NumberFormatException ex) {
                        this.loyaltyPointsPrice = Decimals.ZERO;
                    }
                    try {
                        this.valueDiscountInPrice = Decimals.parse(infoParts[3]);
                    } catch (NumberFormatException ex) {
                        this.valueDiscountInPrice = Decimals.ZERO;
                    }
                }
                break;
            case it16_ItemRelatedInfo:
                this.itemRelatedInfo = item.itemIndex;
                break;
            case it06_GastroComments:
                // The split on ";" matches how toItemParts joins the comments. Loading this way
                // also marks the owner modified.
                this.setGastroComments(TextUtils.split(item.itemIndex, ";"));
                break;
            case it18_CommentsToItem:
                this.commentsToItem = item.itemIndex;
                break;
            case it17_ItemOrderForKitchen:
                // A non-numeric value throws NumberFormatException out of applyItem.
                this.orderForKitchen = Integer.valueOf(item.itemIndex);
                break;
            case it29_ItemBlockSendToKitchen:
                try {
                    // The check ignores case: only "1" blocks sending, and any other text
                    // unblocks.
                    this.blockSendToKitchen = item.itemIndex.equalsIgnoreCase("1");
                } catch(Exception ex) {
                    ex.printStackTrace();
                    this.blockSendToKitchen = false;
                }
                break;
            case it07_ModifiedForKitchen: //Czy jest zmienione od ostatniej wysylki
                // Boolean.valueOf is true only for "true", ignoring case; anything else gives
                // false.
                this.modifiedToKitchen = Boolean.valueOf(item.itemIndex).booleanValue();
                break;
            case it08_StornoTypeForKitchen:
                this.stornoType = item.itemIndex;
                break;
            case it04_ParentUUID:
                this.parentUuid = item.itemIndex;
                break;
            case it10_SentToKitchen://czy juz wyslane
                this.sentToKitchen = Boolean.valueOf(item.itemIndex);
                break;

            case it11_ParentReceiptItemId:
                // Id 0 means no parent. Otherwise the owner's current items are scanned, and if
                // several match, the last one wins.
                int parentId = Integer.valueOf(item.itemIndex);
                if (parentId != 0) {
                    for(int i = 0; i < this.owner.getItemCount(); i++) {
                        ReceiptItem refItem = this.owner.getItem(i);
                        if(refItem.getReceiptItemId() == parentId) {
                            this.parentItem = refItem;
                        }
                    }
                }
                break;
            case it21_SkladnikZestawuProduktUUID:
                this.setProductUuidValue(item.itemIndex);
                break;
            case it24_DiscountName:
                this.discountName = item.itemIndex;
                break;
            case it13_Comment1:
                this.comment1= item.itemIndex;
                break;
            case it14_Comment2:
                this.comment2 = item.itemIndex;
                break;
            // The uuid is already set by the constructor, so this item is used up here and not
            // kept with the unrecognised ones.
            case it09_UUID:
                break;
            case it37_ItemKitchenTime:
                try {
                    // The value is epoch milliseconds, as written by toItemParts. If parsing or
                    // conversion fails, no kitchen time is kept.
                    long time = Long.parseLong(item.itemIndex);
                    this.kitchenTime = DateUtils.fromMillis(time);
                } catch (Throwable ex) {
                    this.kitchenTime = null;
                    ex.printStackTrace();
                }
                break;
            default:
                // Kept so that toItemParts and toNode can write it out again unchanged.
                this.notSupportedItems.add(item);
        }
    }

    public void setSentToKitchen(boolean sentToKitchen) {
        // Clears modifiedToKitchen whatever value is passed, and marks the owner modified.
        owner.setModified(true);
        modifiedToKitchen = false;
        this.sentToKitchen = sentToKitchen;
    }

    public void setProductUuidValue(String productUuid) {
        this.setProductUuid = productUuid;
    }

    public void setStorno(boolean storno) {
        // Marks the change for the kitchen. While storno is true, toItemParts also emits the
        // stornoType.
        owner.setModified(true);
        modifiedToKitchen = true;
        this.isStorno = storno;
    }

        /*
      SQL
     */


    /** SQL dla drivera sqlite */
    public String buildInsertSql(boolean mkVatEnabled){
        // The VatRateVMOrg column and its placeholder are included only when mkVatEnabled is true.
        // The named values come from toDbParams, which supplies VatRateVMOrg in both cases.
        return "INSERT INTO ReceiptItem (PosId, ReceiptId, ProductId, VatRate, "+ (mkVatEnabled?"VatRateVMOrg, ":"") +"ProductType, BasePrice, Price, DiscountType, DiscountValue, Quantity, TotalBrutto, TotalNetto, TotalDiscount, IsStorno, IsReturn, Barcode, PriceMin, LotId, LotNr, ExtReceiptItemId, ExternalId, ItemUuid) " +
               "VALUES(:PosId, :ReceiptId, :ProductId, :VatRate, " + (mkVatEnabled?":VatRateVMOrg, ":"") + ":ProductType, :BasePrice, :Price, :DiscountType, :DiscountValue, :Quantity, :TotalBrutto, :TotalNetto, :TotalDiscount, :IsStorno, :IsReturn, :Barcode, :PriceMin, :LotId, :LotNr, :ExtReceiptItemId, :ExternalId, :ItemUuid)";
    }

    /**
     * Named values for the insert statement. ProductId comes from the attached product when there
     * is one, else from productId. LotId and LotNr are fixed at 0 and an empty string.
     */
    public ArrayList<NamedValue> toDbParams(){
        ArrayList<NamedValue> parms = new ArrayList<NamedValue>();
        parms.add(ParamFactory.intParam("PosId", PosId));
        parms.add(ParamFactory.intParam("ReceiptId", owner.getReceiptId()));
        parms.add(this.product != null ?  ParamFactory.integerParam("ProductId", product.getProductId()):  ParamFactory.intParam("ProductId", productId));
        parms.add(ParamFactory.numberParam("VatRate", vatRate.getNormalizedValue()));
        parms.add(ParamFactory.numberParam("VatRateVMOrg",vatRateVMOrg.getNormalizedValue()));
        parms.add(ParamFactory.intParam("ProductType", productType.getCode()));
        parms.add(ParamFactory.numberParam("BasePrice", sellPrice));
        parms.add(ParamFactory.numberParam("Price", price));
        parms.add(ParamFactory.intParam("DiscountType", discountType.getCode()));
        parms.add(ParamFactory.numberParam("DiscountValue", discountValue));
        // On return and correction documents, quantity and totals are written negated. A quantity
        // of 2 is stored as -2, matching what the database constructor undoes.
        boolean isReturnDocument = owner.getDocumentType() == DocumentType.dtReturnToReceipt || owner.getDocumentType() == DocumentType.dtInvoiceCorrection;
        parms.add(ParamFactory.numberParam("Quantity", (isReturnDocument?quantity.negate():quantity)));
        parms.add(ParamFactory.numberParam("TotalBrutto", (isReturnDocument?totalBrutto.negate():totalBrutto)));
        parms.add(ParamFactory.numberParam("TotalNetto", (isReturnDocument?totalNetto.negate():totalNetto)));
        parms.add(ParamFactory.numberParam("TotalDiscount", (isReturnDocument?totalDiscount.negate():totalDiscount)));
        parms.add(ParamFactory.intParam("IsStorno", isStorno ? 1 : 0));
        parms.add(ParamFactory.intParam("IsReturn", isReturn ? 1 : 0));
        parms.add(ParamFactory.stringParam("Barcode", barcode != null ? barcode : ""));
        parms.add(ParamFactory.numberParam("PriceMin", priceMin));
        parms.add(ParamFactory.intParam("LotId", 0));
        parms.add(ParamFactory.stringParam("LotNr", ""));
            parms.add(ParamFactory.intParam("ExtReceiptItemId", extReceiptItemId));
            parms.add(ParamFactory.stringParam("ExternalId", externalId));
        parms.add(ParamFactory.stringParam("ItemUuid",  uuid));

        return parms;
    }



    /**
     * Builds the UDR record that the node constructor reads. Quantity and the three money totals
     * are written as absolute values, and the product is dereferenced, so a product must be
     * attached.
     */
    public UdrStruct toNode() throws DataException {
        DataRecordBuilder node = new DataRecordBuilder();
        node.setInt("ParentItemId", this.parentItemId);
        node.setDecimal("TotalDiscount", this.totalDiscount.toBigDecimal());
        node.setInt("ItemOrderForKitchen", this.orderForKitchen);
        node.setBoolean("ModifiedToKitchen", this.modifiedToKitchen);
        node.setBoolean("itemBlockSendToKitchen", this.blockSendToKitchen);
        node.setDecimal("InfoLoyaltyPointsPrice", this.loyaltyPointsPrice.toBigDecimal());
        node.setDecimal("InfoValueDiscountInPrice", this.valueDiscountInPrice.toBigDecimal());
        node.setString("CommentsToItem", this.commentsToItem);
        node.setString("ItemRelatedInfo", this.itemRelatedInfo);
        node.setString("ItemUuid", this.uuid);
        // The uuid is written under both keys because the node constructor reads either of them.
        node.setString("UUID", this.uuid);
        if (this.parentUuid != null) {
            node.setString("ParentUUID", this.parentUuid);
        }
        node.setInt("PosId", this.PosId);
        node.setString("ProductExtId", this.product.getExternalId());
        node.setInt("ProductId", this.product.getProductId());
        node.setInt("ReceiptItemId", this.receiptItemId);
        node.setString("ExternalId", null);
        node.setBoolean("IsStorno", this.isStorno);
        node.setInt("VatRateId", this.vatRate.getVatRateId());
        node.setString("VatRateExtId", this.vatRate.getExternalId());
        node.setBoolean("VatRateTaxFree", this.vatRate.isUndefined());
        node.setDecimal("VatRateValue",this.vatRate.getNormalizedValue().toBigDecimal());
        node.setInt("VatRateVMOrgId", this.vatRateVMOrg.getVatRateId());
        node.setString("VatRateVMOrgExtId",this.vatRateVMOrg.getExternalId());
        node.setBoolean("VatRateVMOrgTaxFree", this.vatRateVMOrg.isUndefined());
        node.setDecimal("VatRateVMOrgValue",this.vatRateVMOrg.getNormalizedValue().toBigDecimal());
        node.setInt("ProductType", this.productType.getCode());
        node.setString("Barcode", this.barcode);
        node.setString("Pkwiu", "");
        node.setBoolean("IsReturn", this.isReturn);
        node.setInt("DiscountType", this.discountType.getCode());
        node.setInt("DiscountSource", this.discountSource.getCode());
        node.setDecimal("DiscountValue", this.discountValue.toBigDecimal());
        node.setBoolean("AllowValueDiscount", false);
        node.setString("BaseItemExtId",null);
        node.setBoolean("IsLotClear", false);
        node.setBoolean("IsLotStoreClear",false);
        node.setBoolean("IsFuel", this.productType == ProductType.v04_FUEL);
        // abs drops the sign, so a line with quantity -2 is sent as 2.
        node.setDecimal("Quantity", this.quantity.toBigDecimal().abs());
        node.setDecimal("Price", this.price.toBigDecimal());
        node.setDecimal("DiscountedPrice", this.price.toBigDecimal());
        node.setDecimal("SellPrice", this.sellPrice.toBigDecimal());
        node.setDecimal("BasePrice", this.sellPrice.toBigDecimal());
        node.setDecimal("TotalNetto", this.totalNetto.toBigDecimal().abs());
        // VAT is gross minus net, so 12.30 and 10.00 give 2.30.
        node.setDecimal("TotalVat", (this.totalBrutto.subtract(this.totalNetto)).toBigDecimal().abs());
        node.setDecimal("TotalBrutto", this.totalBrutto.toBigDecimal().abs());
        node.setDecimal("TotalDiscount", this.totalDiscount.toBigDecimal());
        if (gastroSet != null) {node.setList("GastroSetList", this.gastroSet.toData());}
        // The discount name goes under ReceiptAdvanceID for advance receipts and under
        // DiscountName otherwise. The node constructor accepts both keys.
        node.setString(owner.getDocumentType() == DocumentType.dtReceiptAdvance ? "ReceiptAdvanceID" : "DiscountName", discountName);
        node.setTable("PcLoyaltyInfo", UdrFactory.tableOf());

        String[] comments = this.getGastroComments();
        if (comments.length > 0) {
            // Pipe-joined to match the node constructor's split. An empty list writes no key at
            // all.
            node.setString("GastroComments", TextUtils.join("|", comments));
        }
        node.setString("SentToKitchen", Boolean.toString(this.sentToKitchen));

        if(this.kitchenTime != null) {
            node.setDate("ItemKitchenTime", this.kitchenTime.getDate());
        }

        ArrayList<UdrStruct> items = new ArrayList<UdrStruct>();
        // Each kept auxiliary item can expand to several records, and all of them are flattened
        // into one table.
        for(app.payment.model.ReceiptItem notSupportedIndex : notSupportedItems) {
            for(UdrStruct record : notSupportedIndex.toRecords()) {
                items.add(record);
            }
        }
        node.setTable("NotSupportedItemIndexes", UdrFactory.tableFromCollection(items));

        return node;
    }

    /** Korekta pozycji po zmianie zestawu gastronomicznego */
    @Override
    public void onVatChanged(ProductSet items) {
        // Called when the component set changes. The line's unit price becomes the set's total,
        // and the line and the owner are then recalculated.
        this.price         = items.getTotalPrice();
        owner.setModified(true);
        modifiedToKitchen  = true;
        recalculate(true);
    }

    @Override
    public ReceiptItem clone() throws CloneNotSupportedException {
        ReceiptItem cloned;

        // super.clone copies references, so owner, product, parentItem and the VAT objects stay
        // shared. Only the lists below get copies.
        cloned = (ReceiptItem) super.clone();
        cloned.gastroComments = new ArrayList<String>();
        for(String comment : this.gastroComments) {
            cloned.gastroComments.add(comment);
        }

        // Only set lines get their own set copy. Its listener points to the clone, so set changes
        // reprice the copy and not the original.
        if (this.product.getProductType() == ProductType.v06_GASTROSET) {
            cloned.gastroSet = this.gastroSet.clone();
            cloned.gastroSet.setListener(cloned);
        }

        cloned.notSupportedItems = new ArrayList<app.payment.model.ReceiptItem>();
        for(app.payment.model.ReceiptItem notSupportedIndex : this.notSupportedItems) {
            app.payment.model.ReceiptItem clonedIndex = notSupportedIndex.clone();
            // The clone keeps the original's receiptItemId and owner, so the copied auxiliary
            // items carry the same ids.
            clonedIndex.setIds(cloned.getOwner().getPosId(), cloned.getOwner().getReceiptId(), cloned.getReceiptItemId());
            cloned.notSupportedItems.add(clonedIndex);
        }

        return cloned;
    }


    //Gastronomia Part2

    public List<app.payment.model.ReceiptItem> toItemParts() {
        // Builds the auxiliary items in a fixed order. it05, it07, it09, it10 and it17 are always
        // present; the others appear only when their value is set, and kept unknown items come
        // last.
        List<app.payment.model.ReceiptItem> items = new ArrayList<app.payment.model.ReceiptItem>();

        // With an undefined-rate flag of 0, rate id 3 and zero loyalty values this gives
        // "0;3;0.00;0.00", the layout applyItem splits on ";".
        String vatInfo = String.format("%d;%d;%s;%s",
                Integer.valueOf(this.vatRate.isUndefined() ? 1 : 0),
                this.vatRate.getVatRateId(),
                this.loyaltyPointsPrice.toPlainString(2),
                this.valueDiscountInPrice.toPlainString(2));
        items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it05_ExtRecItemInfo, 0, vatInfo));

        StringBuilder commentInfo = new StringBuilder();
        for(String comment : this.gastroComments) {
            commentInfo.append(comment);
            commentInfo.append(';');
        }
        // The last separator is removed. With no comments nothing is emitted.
        if(commentInfo.length() > 0) {
            commentInfo.deleteCharAt(commentInfo.length() - 1);
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it06_GastroComments, 0, commentInfo.toString()));
        }

        items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it07_ModifiedForKitchen, 0, Boolean.valueOf(modifiedToKitchen).toString()));
        if (isStorno) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it08_StornoTypeForKitchen, 0, stornoType));
        }
        items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it09_UUID, 0, uuid));
        if(parentUuid != null) { items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it04_ParentUUID, 0, parentUuid)); }

        items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it10_SentToKitchen, 0, Boolean.valueOf(sentToKitchen).toString()));

        if(parentItem != null) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it11_ParentReceiptItemId, 0, parentItem != null ? String.valueOf(parentItem.getReceiptItemId()) : "0"));
        }

        if(comment1 != null && comment1.length() > 0) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it13_Comment1, 0, this.comment1));
        }
        if(comment2 != null && comment2.length() > 0) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it14_Comment2, 0, this.comment2));
        }

        if(itemRelatedInfo.length() > 0) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it16_ItemRelatedInfo, 0, this.itemRelatedInfo));
        }
        items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it17_ItemOrderForKitchen, 0, String.valueOf(orderForKitchen)));
        if(commentsToItem.length() > 0) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it18_CommentsToItem, 0, this.commentsToItem));
        }

        if(this.setProductUuid != null) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it21_SkladnikZestawuProduktUUID, 0, this.setProductUuid));
        }

        if(discountName.length() > 0) {
            // The discount name is cut to 40 characters.
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it24_DiscountName, 0, TextUtils.truncate(this.discountName, 40)));
        }

        // Blokada wysylki do kuchni dziedziczona z pozycji nadrzednej
        if (parentItem != null && parentItem.isBlockSendToKitchen()) {
            // This permanently changes the line's own flag, so a component of a blocked set stays
            // blocked even after the parent is unblocked.
            blockSendToKitchen = parentItem.isBlockSendToKitchen();
        }

        if(blockSendToKitchen) {
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it29_ItemBlockSendToKitchen, 0, blockSendToKitchen ? "1" : "0"));
        }

        if(this.kitchenTime != null) {
            // Written as epoch milliseconds for applyItem to parse back.
            items.add(new app.payment.model.ReceiptItem(this.owner.getPosId(), this.owner.getReceiptId(), this.receiptItemId, ItemType.it37_ItemKitchenTime, 0, Long.toString(this.kitchenTime.getDate().getTime())));
        }

        // The kept items are added as the same objects, not as copies.
        items.addAll(this.notSupportedItems);
        return items;
    }


    /**
     * For a gastronomic set, builds a new component line for each selected line, and each one
     * recalculates the owner's totals as it is constructed. Other products give an empty list.
     * Every call creates new objects.
     */
    public ArrayList<ReceiptItem> getSubItems(){

        ArrayList<ReceiptItem> out = new ArrayList<>();

        if (this.getProduct().getProductType() == ProductType.v06_GASTROSET) {
            for (OrderLine ProductNew : this.getGastroSet().getSelectedLines()) {

                out.add(new ReceiptItem(this.owner, this, ProductNew));
            }
        }

        return out;
    }


    public String getUuid() {
        return uuid;
    }

    public ReceiptItem getParentItem() {
        return this.parentItem;
    }

    public String getParentUuid() {
        return this.parentUuid;
    }
}

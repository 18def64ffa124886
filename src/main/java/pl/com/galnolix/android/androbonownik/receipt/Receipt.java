package pl.com.galnolix.android.androbonownik.receipt;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.data.DataRepository;
import app.data.DataRepository.DocumentType;
import app.data.DataRepository.IdType;
import app.data.DataRepository.TaxGroup;
import app.data.DataSource;
import app.data.ReceiptFilter;
import app.payment.model.PaymentPlanInsert;
import app.payment.model.PaymentQueryFilters;
import app.payment.model.ReceiptBase;
import app.payment.model.ReceiptDescType;
import app.payment.model.ReceiptDescription;
import app.gastro.set.ProductType;
import order.type.OrderType;
import app.param.NamedValue;
import app.param.ParamFactory;
import app.param.TypedValue.ValueType;
import pricing.codes.NamedCode;
import pricing.discount.DiscountCalculator.DiscountMode;
import pricing.model.PricingContext;
import app.util.TextUtils;
import udr.model.DataRecordBuilder;
import udr.model.UdrException;
import udr.model.UdrFactory;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import udr.model.UdrTable;
import app.velmevan.VelmeVanFactoryProvider;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateRange.RangeKind;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import pl.com.galnolix.android.androbonownik.database.UuidGenerator;
import pl.com.galnolix.android.androbonownik.order.OptionGroup;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductOption;
import pl.com.galnolix.android.androbonownik.order.ProductSet;

/**
 * Fields such as posId, posNo, receiptId, operatorId, shiftId, customerId, storeId, taxPayerId,
 * documentType, docNr, docCounter, customerCard and enabled are assigned here but not declared, so
 * they are inherited from ReceiptBase.
 */
@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {

	/**
	 * Builds a new map on every call, so a caller may change the result without touching other
	 * callers. The keys are the Receipt column names read by the UdrStruct constructor, each
	 * paired with the UDR type expected for that column.
	 */
	public static HashMap<String, UdrType> getReceiptFieldTypes() {
		HashMap<String, UdrType> fieldTypes = new HashMap<String, UdrType>();

		fieldTypes.put("PosId", UdrType.INTEGER);
		fieldTypes.put("PosNo", UdrType.INTEGER);
		fieldTypes.put("ReceiptId", UdrType.INTEGER);
		fieldTypes.put("OperatorId", UdrType.INTEGER);
		fieldTypes.put("ShiftId", UdrType.INTEGER);
		fieldTypes.put("CustomerId", UdrType.INTEGER);
		fieldTypes.put("StoreId", UdrType.INTEGER);
		fieldTypes.put("TaxPayerId", UdrType.INTEGER);
		fieldTypes.put("IsActive", UdrType.INTEGER);
		fieldTypes.put("Type", UdrType.INTEGER);
		fieldTypes.put("ExtType", UdrType.INTEGER);
		fieldTypes.put("VatMarkup", UdrType.INTEGER);
		fieldTypes.put("DocCounter", UdrType.INTEGER);
		fieldTypes.put("DocNr", UdrType.STRING);
		fieldTypes.put("OperationDate", UdrType.DATE);
		fieldTypes.put("CustomerCard", UdrType.STRING);
		fieldTypes.put("PostalCode", UdrType.STRING);
		fieldTypes.put("TotalBrutto", UdrType.BIGDECIMAL);
		fieldTypes.put("TotalNetto", UdrType.BIGDECIMAL);
		fieldTypes.put("TotalDiscount", UdrType.BIGDECIMAL);
		fieldTypes.put("DepositSold", UdrType.BIGDECIMAL);
		fieldTypes.put("DepositReturned", UdrType.BIGDECIMAL);
		fieldTypes.put("TotalPrepaid", UdrType.BIGDECIMAL);
		fieldTypes.put("TotalBill", UdrType.BIGDECIMAL);
		fieldTypes.put("TotalToPay", UdrType.BIGDECIMAL);
		fieldTypes.put("PrinterStatus", UdrType.INTEGER);
		fieldTypes.put("PrinterNumber", UdrType.INTEGER);
		fieldTypes.put("PrinterReportNumber", UdrType.INTEGER);
		fieldTypes.put("PrintoutNumber", UdrType.INTEGER);
		fieldTypes.put("ValueDiscount", UdrType.BIGDECIMAL);
		fieldTypes.put("DiscountRoundupMethod", UdrType.INTEGER);
		fieldTypes.put("Creation", UdrType.DATE);
		fieldTypes.put("LastUpdate", UdrType.DATE);
		fieldTypes.put("ExternalId", UdrType.STRING);
		fieldTypes.put("CustomerId2Type", UdrType.INTEGER);
		fieldTypes.put("CustomerId2", UdrType.STRING);
		fieldTypes.put("ReceiptUuid", UdrType.STRING);

		return fieldTypes;
	}

	/**
	 * Column types for one description row: its type code, its ordinal and its text. Long texts
	 * are stored as several rows of the same type with ordinals 0, 1, 2 and so on, and
	 * loadDescriptions joins them back together.
	 */
	public static HashMap<String, UdrType> getItemFieldTypes() {
		HashMap<String, UdrType> fieldTypes = new HashMap<String, UdrType>();

		fieldTypes.put("DescType", UdrType.INTEGER);
		fieldTypes.put("Ordinal", UdrType.INTEGER);
		fieldTypes.put("Description", UdrType.STRING);

		return fieldTypes;
	}

	/**
	 * Kind of gastro handling for the receipt. The field keeps gt_Normal unless other code changes
	 * it.
	 */
	public enum GastroType {
		gt_Normal, gt_Gastro, gt_Cather
	}

	/**
	 * Set by loadDescriptions from the text of a DescApplicationType row, and written back by
	 * toDescriptionNodes. Unknown is used when that row is missing or holds other text, and in
	 * that case no application row is written.
	 */
	public enum ApplicationType {
		PcPos, AndroBiller, Unknown
	}

	/**
	 * Fiscal state of the document. The numeric code is what the PrinterStatus column and document
	 * key hold.
	 */
	public enum PrinterStatus {
		ps0_NotFiscalized(0), ps1_Fiscalized(1);

		private final int code;

		private PrinterStatus(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Only code 1 means fiscalized. Any other value, for example 0 or 7, maps to
		 * ps0_NotFiscalized.
		 */
		static PrinterStatus fromCode(int code) {
			return code == 1 ? ps1_Fiscalized : ps0_NotFiscalized;
		}
	}

	/**
	 * Each label is the exact text stored under FrozenKOSOrderStatus in the gastro description and
	 * in the matching description row.
	 */
	public enum KitchenOrderStatus {
		ksNotSent("NOTSENT"), ksRequested("REQUESTED"), ksWaiting("WAITING"), ksDone("DONE"), ksPartialDone(
				"PARTIALDONE"), ksNull("NULL"), ksErrorKitchenConnection("ERROR_KITCHEN_CONNECTION"), ksErrorGastroConnection(
				"ERROR_GASTRO_CONNECTION");

		private final String label;

		private KitchenOrderStatus(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Does a linear scan with a case-sensitive exact match. A null or unknown label, for
		 * example "waiting" in lower case, falls back to ksNotSent.
		 */
		public static KitchenOrderStatus fromLabel(String label) {
			for (KitchenOrderStatus ks : KitchenOrderStatus.values()) {
				if (ks.label.equals(label))
					return ks;
			}
			return ksNotSent;
		}

	}

	/**
	 * Whether the receipt's items went to the kitchen, from the "true"/"false" text of an item's
	 * SentToKitchen.
	 */
	public enum KitchenStatus {
		SENT, NOT_SENT;

		/**
		 * Boolean.parseBoolean accepts "true" in any letter case. Every other text, null included,
		 * gives NOT_SENT.
		 */
		public static KitchenStatus fromString(String text) {
			return Boolean.parseBoolean(text) ? SENT : NOT_SENT;
		}
	}

	/**
	 * Only stored through setKitchenStatus, which also marks the receipt modified.
	 */
	private KitchenStatus kitchenStatus;
	private UdrIdentifier parentFrozenDoc;
	private String kitchenPosNo;
	protected int linkToAnotherDoc;

	/**
	 * Top-level items only. Sub-items are reached through each item's getSubItems, as getAllItems
	 * does. A storno item stays in this list with its flag set, and the totals skip it.
	 */
	private ArrayList<ReceiptItem> items = new ArrayList<ReceiptItem>();
	private ArrayList<ReceiptItem> deletedItems = new ArrayList<ReceiptItem>();

	/**
	 * Ids of other documents appended by addConnectedIds. clone gives the copy its own list
	 * holding the same values.
	 */
	private ArrayList<Integer> connectedIds = new ArrayList<Integer>();

	private String postalCode = "";
	private Decimal totalVat = Decimals.ZERO;
	private Decimal totalBrutto = Decimals.ZERO;
	private Decimal totalNetto = Decimals.ZERO;
	private Decimal totalDiscount = Decimals.ZERO;
	private Decimal depositSold = Decimals.ZERO;
	private Decimal depositReturned = Decimals.ZERO;
	private Decimal totalPrepaid = Decimals.ZERO;
	private Decimal totalBill = Decimals.ZERO;
	private Decimal totalToPay = Decimals.ZERO;
	private PrinterStatus printerStatus = PrinterStatus.ps0_NotFiscalized;
	private Decimal valueDiscount = Decimals.ZERO;
	private DiscountMode discountRoundupMethod = DiscountMode.DISCOUNT_IN_VALUE_1;
	private CalendarDate operationDate = DateUtils.now();
	private CalendarDate creationDate = DateUtils.now();
	private CalendarDate lastUpdate = DateUtils.now();
	private CalendarDate paymentToDate = DateUtils.now();
	private int extType;
	private boolean extInvoice;
	/**
	 * Declared before ccRate so that ccRate's initializer can read it; Java field initializers run
	 * in source order.
	 */
	private Decimal zeroAmount = Decimals.ZERO;
	private int externalId;
	private int printerReportNumber;
	private int printerNumber;
	private int printoutNumber;
	private int printCount;
	private int kitchenOrderNo;
	private CalendarDate kitchenOrderTime = DateUtils.now();
	private int gastroTableNumber;
	private String gastroInfo = "";
	private String kitchenComment = "";
	private KitchenOrderStatus kitchenOrderStatus = KitchenOrderStatus.ksNotSent;
	private String kosOperatorLogin = "";
	private String kosDoneMessage = "";
	/**
	 * -1 means no container id has been assigned yet. getContainerId replaces it with a random
	 * value on first use, and loadDescriptions can restore it from a DescRecEditorInfo row.
	 */
	private int containerId = -1;
	private int systemNumber;
	private int extRecNumber;
	/**
	 * This default applies only until loadDescriptions runs. That method resets it to Unknown when
	 * no application-type row is present.
	 */
	private ApplicationType applicationType = ApplicationType.AndroBiller;
	private String textComment = "";
	private String cashierShiftType = "";
	private String receiptAdvanceId = "";
	private int phraseId;
	private String phraseText = "";
	private PaymentPlanInsert loyaltyInfo;
	private ArrayList<ReceiptDescription> notSupportedDescriptions = new ArrayList<ReceiptDescription>();
	/**
	 * Set by addItem, removeItem and the kitchen and gastro setters. It is cleared only through
	 * setModified.
	 */
	private boolean modified;
	private boolean lockedForEditionGastro;
	private String refundCashOutDescription = "";
	private GastroType gastroType = GastroType.gt_Normal;
	private String frozenReceiptLastEditedPosId = "";
	/**
	 * Each of these holds a text put together from the description rows of its DescRandomText
	 * type. Each is written back by addDescriptionLines, which needs a non-null value; the ""
	 * initial values and orEmpty in loadDescriptions keep them non-null.
	 */
	private String randomText1 = "", randomText2 = "", randomText3 = "", randomText4 = "", randomText5 = "",
			randomText6 = "", randomText7 = "", randomText8 = "", randomText9 = "", randomText10 = "";
	private boolean vatMarkup;

	private PricingContext pricingInfo = new PaymentQueryFilters();

	private ArrayList<?> pendingItems = new ArrayList<Object>();

	private HashSet<UdrIdentifier> usedIds = new HashSet<UdrIdentifier>();

	private List<NamedCode> textItems = new ArrayList<NamedCode>();

	private int isPending;
	private String serviceRequestId;

	private List<?> extraList = new ArrayList<Object>();
	private ArrayList<?> extraItems = new ArrayList<Object>();

	/**
	 * Cache for the GTU code list. null means stale: recalculateTotals clears it and getGtuGroups
	 * rebuilds it on demand.
	 */
	private String gtuGroups;
	private String realizationDate = "";

	private UdrTable billInfo;
	private UdrTable loyaltyPointsTable;
	private UdrTable currencyInfo;
	private UdrTable deletedDocItems;
	private UdrTable connectedDocument;
	private UdrTable additionalLoyaltyCoupon;
	private UdrTable receiptRateLogEntries;
	private UdrTable docItems;
	private UdrTable vatRateInfo;
	private UdrTable automaticRecipes;
	private UdrTable deletedVatRateInfo;

	private boolean includeReturnVatInRateInfo;
	private boolean notChangeStockOnPcm;
	private int totalBillCount;
	private int operatorShiftType;
	private UdrStruct gastroDescription;
	private UdrStruct documentDescription;
	private UdrStruct customerInfo;

	private CalendarDate anotherDocOperationDate = DateUtils.now();
	private String taxPayerExtId = "";
	private String description = "";
	private String addOperatorExtId = "";
	private String ccCustomerNumber = "";
	private String reasonDescription = "";
	private String customerExtId = "";
	private int shiftExtId;
	private int linkType;
	/**
	 * ccRate starts out as the same Decimal zero that zeroAmount holds, and updateFromNode
	 * replaces it when a CCRate key arrives.
	 */
	private Decimal ccRate = zeroAmount;
	private Integer androBillerFlag;
	/**
	 * Default price level 1. It can be replaced by field 2 of the DescRecEditorInfo row or by the
	 * CurrentPriceLevel document key.
	 */
	private int currentPriceLevel = 1;

	private OrderType diningOption;
	private UdrIdentifier deliveryDriverId;
	private Integer peopleAtTable;

	/**
	 * Several sources can set this value. In updateFromNode, ReceiptUuid is read after
	 * TransactionUUID, so ReceiptUuid wins when both are present.
	 */
	private String transactionUuid;

	/**
	 * Creates a new receipt with a freshly generated transaction UUID.
	 */
	public Receipt(int gastroTableNumber, int posId, int posNo, int operatorId, int shiftId,
			DiscountMode discountRoundupMethod, DocumentType documentType) {
		// receiptId is not set here. A receipt built this way keeps the inherited default until
		// another step assigns it.
		this.gastroTableNumber = gastroTableNumber;
		this.posId = posId;
		this.posNo = posNo;
		this.documentType = documentType;
		this.operatorId = operatorId;
		this.shiftId = shiftId;
		this.discountRoundupMethod = discountRoundupMethod;
		this.transactionUuid = UuidGenerator.generate();
	}

	/**
	 * Builds a receipt from a database row keyed by the columns in getReceiptFieldTypes. PosId,
	 * PosNo, ReceiptId, OperatorId, IsActive, Type, DocCounter and PrinterStatus are read without
	 * a null check, so the row must carry them. Nullable id columns fall back to the same values
	 * that the insert builder turns into NULL. No items are loaded here.
	 */
	public Receipt(UdrStruct s) throws UdrException {
		this.posId = s.getInt("PosId");
		this.posNo = s.getInt("PosNo");
		this.receiptId = s.getInt("ReceiptId");
		this.operatorId = s.getInt("OperatorId");

		// A NULL ShiftId, which buildInsertParams writes for frozen and unknown documents, becomes
		// -1 here.
		Integer shiftType = s.getInt("ShiftId");
		this.shiftId = shiftType != null ? shiftType : -1;

		Integer customerId = s.getInt("CustomerId");
		this.customerId = customerId != null ? customerId : 0;

		Integer storeId = s.getInt("StoreId");
		this.storeId = storeId != null ? storeId : 0;

		Integer taxPayerId = s.getInt("TaxPayerId");
		this.taxPayerId = taxPayerId != null ? taxPayerId : 0;

		// Only the value 1 counts as active. 0, or any other number, disables the receipt.
		this.enabled = (s.getInt("IsActive") == 1);

		this.documentType = DocumentType.fromCode(s.getInt("Type"));

		if (s.has("VatMarkup"))
			this.vatMarkup = (s.getInt("VatMarkup") == 1);

		this.docCounter = s.getInt("DocCounter");
		this.docNr = s.getString("DocNr");

		this.operationDate = DateUtils.fromJavaDate(s.getDate("OperationDate"));

		this.customerCard = s.getString("CustomerCard");
		this.postalCode = s.getString("PostalCode");
		this.totalBrutto = Decimals.ofBigDecimal(s.getBigDecimal("TotalBrutto"));
		this.totalNetto = Decimals.ofBigDecimal(s.getBigDecimal("TotalNetto"));
		// A NULL TotalDiscount keeps the zero default. The other amount columns are passed to
		// ofBigDecimal as they come.
		final BigDecimal totalDiscountValue = s.getBigDecimal("TotalDiscount");
		if (totalDiscountValue != null) {
			this.totalDiscount = Decimals.ofBigDecimal(totalDiscountValue);
		}
		this.depositSold = Decimals.ofBigDecimal(s.getBigDecimal("DepositSold"));
		this.depositReturned = Decimals.ofBigDecimal(s.getBigDecimal("DepositReturned"));
		this.totalPrepaid = Decimals.ofBigDecimal(s.getBigDecimal("TotalPrepaid"));
		this.totalBill = Decimals.ofBigDecimal(s.getBigDecimal("TotalBill"));
		this.totalToPay = Decimals.ofBigDecimal(s.getBigDecimal("TotalToPay"));
		this.printerStatus = PrinterStatus.fromCode(s.getInt("PrinterStatus"));

		if (s.has("ValueDiscount") && s.getValue("ValueDiscount") != null)
			this.valueDiscount = Decimals.ofBigDecimal(s.getBigDecimal("ValueDiscount"));

		if (s.has("DiscountRoundupMethod") && s.getValue("DiscountRoundupMethod") != null)
			this.discountRoundupMethod = DiscountMode.fromCode(s.getInt("DiscountRoundupMethod"));

		this.creationDate = DateUtils.fromJavaDate(s.getDate("Creation"));
		this.lastUpdate = DateUtils.fromJavaDate(s.getDate("LastUpdate"));
		Integer extType = s.getInt("ExtType");
		this.extType = extType != null ? extType : 0;
		// extInvoice only ever turns true here: an invoice with ExtType 1 sets it, and every other
		// combination leaves it false.
		if (this.documentType == DocumentType.dtInvoice && this.extType == 1)
			this.extInvoice = true;

		Integer printerNumber = s.getInt("PrinterNumber");
		this.printerNumber = printerNumber != null ? printerNumber : 0;

		if (s.has("PrintoutNumber")) {
			Integer printoutNumber = s.getInt("PrintoutNumber");
			this.printoutNumber = printoutNumber != null ? printoutNumber : 0;
		} else {
			this.printoutNumber = 0;
		}

		Integer printerReportNumber = s.getInt("PrinterReportNumber");
		this.printerReportNumber = printerReportNumber != null ? printerReportNumber : 0;

		// ExternalId is stored as text and parsed with 0 as the fallback. For example, "123" gives
		// 123 and a NULL column gives 0.
		String externalId = s.getString("ExternalId");
		this.externalId = externalId != null ? TextUtils.parseInt(externalId, 0) : 0;

		// A missing or NULL CustomerId2Type column gives id00_None.
		IdType value = IdType.id00_None;
		if (s.has("CustomerId2Type")) {
			Integer code = s.getInt("CustomerId2Type");
			if (code != null)
				value = IdType.fromValue(code);
		}
		this.customerId2Type = value;

		if (s.has("CustomerId2")) {
			String c2 = s.getString("CustomerId2");
			this.customerId2 = c2 != null ? c2 : "";
		}

		if (s.has("IsPending") && s.getInt("IsPending") != null)
			this.isPending = s.getInt("IsPending");

		// When the row has no ReceiptUuid, transactionUuid stays null, because this constructor
		// does not generate one.
		if (s.has("ReceiptUuid") && s.getString("ReceiptUuid") != null) {
			this.transactionUuid = s.getString("ReceiptUuid");
		}
	}

	public Receipt(UdrStruct s, boolean fromDb) throws UdrException, DateException {
		if (fromDb)
			updateFromNode(s);
	}

	/**
	 * A kitchen number counts as free when no active frozen receipt, over the full date range,
	 * uses it as its gastro order number. A database error counts as taken, so nextKitchenOrderNo
	 * moves on to the next number.
	 */
	private boolean isKitchenNumberFree(int kitchenNumber) {
		ReceiptFilter receiptFilters[] = { ReceiptFilter.byDocType(DocumentType.dtFrozenReceipt),
				ReceiptFilter.dateRange(DateUtils.createRangeOfType(RangeKind.ALL)),
				ReceiptFilter.byActive(true), ReceiptFilter.byGastroOrderNo(kitchenNumber) };

		ReceiptList receipts = null;
		try {
			receipts = BaseApplication.getInstance().getDatabase().queryReceipts(receiptFilters);
		} catch (DataException ex) {
			BaseApplication.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			return false;
		}

		// A null result from the query is treated as free.
		if (receipts != null) {
			return receipts.size() == 0;
		}
		return true;
	}

	/**
	 * Takes the first unselected active line whose product key equals the item's product id and
	 * whose effective price matches the item's price. Both sides are moved two decimal places
	 * before comparing, e.g. 1.5 becomes 150. On a match the line takes over the item's price,
	 * quantity, ids and kitchen order.
	 */
	private boolean fillMatchingGroupItem(ProductSet newParent, ReceiptItem item, boolean allowZeroPrice) {
		// Compares the line's int product id with the item's Integer product id through intValue.
		// The item's product id must therefore not be null.
		for (OrderLine line : newParent.getActiveLines())
			if (line.getProduct().getProductId() == item.getProduct().getProductId().intValue()) {
				if (!line.isSelected()) {
					if (line.getEffectivePrice().movePoint(2).compareTo2(item.getPrice().movePoint(2)) == 0) {
						// Marking the line selected makes sure that a second item with the same
						// product and price takes the next free line. For example, two identical
						// items fill two lines instead of the same one twice.
						line.setSelected(true);

						Decimal editedPrice;
						// If the caller allows zero price but the set has no fixed price, the item
						// price is divided by the parent price to 4 places. Example: price 6.00 with
						// parent price 2 gives 3.0000. A parent price of 1 keeps the price as is. The
						// parent item must not be null on this path.
						if (allowZeroPrice && !newParent.getGastroSet().isFixedPrice()) {
							Decimal itemPrice = item.getPrice();
							ReceiptItem parent = item.getParentItem();

							if (parent.getPrice().compareTo2(Decimals.ONE) != 0) {
								editedPrice = itemPrice.divide(item.getParentItem().getPrice(), 4);
							} else {
								editedPrice = item.getPrice();
							}
						} else {
							editedPrice = item.getPrice();
						}

						line.setEditedPrice(editedPrice);
						line.setEditedQuantity(item.getQuantity());
						line.setReceiptItemId(item.getReceiptItemId());
						line.setUuid(item.getUuid());
						line.setParentUuid(item.getParentUuid());
						line.setEditedOrder(item.getOrderForKitchen());

						line.commitEdits();
						line.revertEdits();
						return true;
					}
				}
			}

		return false;
	}

	/**
	 * Adds nothing for empty text; data must not be null. The text goes through limitLength and
	 * splitEvery with 255, and each resulting piece becomes one row whose ordinal is its index
	 * from 0. loadDescriptions joins the pieces back in that order.
	 */
	private void addDescriptionLines(ArrayList<UdrStruct> desc, String data, ReceiptDescType descType) {
		if (data.isEmpty())
			return;

		String[] lines = TextUtils.splitEvery(TextUtils.limitLength(data, 255), 255);
		for (int i = 0; i < lines.length; i++) {
			UdrStruct descRow = new ReceiptDescription(this, descType, i, lines[i]).toNode();
			desc.add(descRow);
		}
	}

	/**
	 * Builds a group holding only this item's product, quantity and price, then adds it and its
	 * line to the set, so the retry in attachItemToGroup has a line to match.
	 */
	private void createGroupForItem(ProductSet parent, ReceiptItem item) {
		// The option is built from the parent item's product, so the item must have a parent item
		// on this path.
		ProductOption option = new ProductOption(item.getParentItem().getProduct());
		option.addElement(item.getProduct(), item.getProduct().getPrice1());
		option.setQuantity(item.getQuantity());
		option.setPrice(item.getPrice());

		// The group is added to the set and then registered as a line. Each of its elements is
		// also registered as a line, so fillMatchingGroupItem can find the element that matches
		// the item.
		OptionGroup optionGroup = new OptionGroup(option, parent);
		parent.add(optionGroup);
		parent.addLine(optionGroup);
		for (int i = 0; i < optionGroup.size(); i++)
			parent.addLine(optionGroup.get(i));
	}

	/**
	 * Collects the GTU codes of all non-storno items and sub-items, one entry per code, since an
	 * EnumSet keeps each value once. It sorts them by numeric code and joins their string codes
	 * with commas. For example, codes with numeric values 12 and 3 come out in the order 3, 12. It
	 * stores the result in the cache and returns it; when no item has a code, the result is an
	 * empty string.
	 */
	private String updateGtuGroups() {
		EnumSet<TaxGroup> GTUs = EnumSet.noneOf(TaxGroup.class);
		for (ReceiptItem item : getAllItems())
			if (!item.isStorno()) {
				TaxGroup gtu = item.getProduct().getGtuCode();
				if (gtu != null) {
					GTUs.add(gtu);
				}
			}

		if (GTUs.size() > 0) {

			ArrayList<TaxGroup> GTUList = new ArrayList<TaxGroup>();
			GTUList.addAll(GTUs);

			// Sorts ascending by numeric code. Subtraction is used as the comparison result.
			Collections.sort(GTUList, new Comparator<TaxGroup>() {
				@Override
				public int compare(TaxGroup lhs, TaxGroup rhs) {
					return (lhs.getNumericCode() - rhs.getNumericCode());
				}
			});

			String gtuString[] = new String[GTUList.size()];
			for (int i = 0; i < GTUList.size(); i++) {
				TaxGroup gtu = GTUList.get(i);
				gtuString[i] = gtu.getStringCode();
			}

			gtuGroups = TextUtils.join(",", gtuString);
		} else {
			gtuGroups = "";
		}

		return gtuGroups;
	}

	/**
	 * Draws a random value from TextUtils.randomInt with bound 1000000000. It is called only while
	 * containerId is still -1.
	 */
	private int generateContainerId() {
		return TextUtils.randomInt(1000000000);
	}

	public DiscountMode getDiscountRoundupMethod() {
		return discountRoundupMethod;
	}

	/**
	 * Attaches raw item-description rows to the matching items in this receipt, in two passes. The
	 * first pass groups the rows: a row with ordinal 0 starts a new entry, and a row with a higher
	 * ordinal is appended to an entry with the same itemType and ReceiptItemId. The second pass
	 * applies each entry to the item in items that has the same ReceiptItemId. Entries with no
	 * matching item are ignored. Each row must carry a ReceiptItemId.
	 */
	public void linkReceiptItems(UdrStruct[] receiptitems) {
		ArrayList<app.payment.model.ReceiptItem> rl = new ArrayList<app.payment.model.ReceiptItem>();
		app.payment.model.ReceiptItem previousItem = null;

		for (UdrStruct itemRow : receiptitems) {
			int itemIndex = itemRow.getInt("ReceiptItemId");
			app.payment.model.ReceiptItem item = new app.payment.model.ReceiptItem(0, 0, itemIndex, itemRow);

			// Example: rows (id 5, ordinal 0), (id 5, ordinal 1) and (id 7, ordinal 0) give two
			// entries. The index of the second row is appended to the entry for id 5.
			if (item.ordinal == 0) {
				rl.add(item);
				previousItem = item;
			} else {
				// The check against the most recent entry avoids scanning the list when
				// continuation rows follow directly. The scan below handles a continuation that
				// arrives after an entry for a different item. A continuation row with no entry to
				// join is dropped.
				if ((previousItem != null) && (previousItem.itemType == item.itemType)
						&& (previousItem.getReceiptItemId() == item.getReceiptItemId())) {
					previousItem.appendIndex(item.itemIndex);
				} else {
					// continuation of a description that is not the last one read
					for (app.payment.model.ReceiptItem it : rl) {
						if ((it.itemType == item.itemType) && (it.getReceiptItemId() == item.getReceiptItemId())) {
							it.appendIndex(item.itemIndex);
							previousItem = it;
							break;
						}
					}
				}
			}
		}

		// parent remembers the item matched last, so consecutive entries for the same
		// ReceiptItemId skip the search through items.
		ReceiptItem parent = null;

		for (app.payment.model.ReceiptItem pri : rl) {
			if ((parent != null) && (parent.getReceiptItemId() == pri.getReceiptItemId())) {
				pri.setIds(posId, receiptId, parent.getReceiptItemId());
				parent.applyItem(pri);
			} else {
				for (ReceiptItem it : this.items) {
					if (it.getReceiptItemId() == pri.getReceiptItemId()) {
						pri.setIds(posId, receiptId, it.getReceiptItemId());
						it.applyItem(pri);
						parent = it;
						break;
					}
				}
			}
		}
	}

	public int getExternalId() {
		return externalId;
	}

	/**
	 * Named values for the statement built by buildInsertSql. The parameter names must match the
	 * placeholders there. Ids equal to 0 are sent as NULL, and the UdrStruct constructor turns
	 * them back into 0.
	 */
	public ArrayList<NamedValue> buildInsertParams() {
		ArrayList<NamedValue> p = new ArrayList<NamedValue>();

		p.add(ParamFactory.intParam("PosId", posId));
		p.add(ParamFactory.intParam("OperatorId", operatorId));

		// Frozen and unknown documents are stored without a shift; the constructor reads that NULL
		// back as -1.
		if ((documentType == DocumentType.dtFrozenReceipt) || (documentType == DocumentType.dtUnknown))
			p.add(ParamFactory.nullParam("ShiftId", ValueType.INTEGER));
		else
			p.add(ParamFactory.intParam("ShiftId", this.shiftId));

		p.add(customerId == 0 ? ParamFactory.nullParam("CustomerId", ValueType.INTEGER) : ParamFactory.intParam(
				"CustomerId", customerId));
		p.add(storeId == 0 ? ParamFactory.nullParam("StoreId", ValueType.INTEGER) : ParamFactory.intParam("StoreId",
				storeId));
		p.add(taxPayerId == 0 ? ParamFactory.nullParam("TaxPayerId", ValueType.INTEGER) : ParamFactory.intParam(
				"TaxPayerId", taxPayerId));

		p.add(ParamFactory.intParam("IsActive", enabled ? 1 : 0));
		p.add(ParamFactory.intParam("Type", documentType.getCode()));

		p.add(ParamFactory.intParam("VatMarkup", vatMarkup ? 1 : 0));

		p.add(ParamFactory.intParam("DocCounter", docCounter));
		p.add(ParamFactory.stringParam("DocNr", docNr));

		p.add(ParamFactory.stringParam("CustomerCard", customerCard));
		p.add(ParamFactory.stringParam("PostalCode", postalCode));

		p.add(ParamFactory.numberParam("DepositSold", depositSold));
		p.add(ParamFactory.numberParam("DepositReturned", depositReturned));
		p.add(ParamFactory.numberParam("TotalPrepaid", totalPrepaid));
		p.add(ParamFactory.numberParam("TotalBill", totalBill));
		p.add(ParamFactory.numberParam("TotalToPay", totalToPay));

		p.add(ParamFactory.intParam("PrinterStatus", printerStatus.getCode()));

		p.add(ParamFactory.intParam("PrinterNumber", printerNumber));

		p.add(ParamFactory.numberParam("ValueDiscount", valueDiscount));
		p.add(ParamFactory.intParam("IsPending", isPending));
		p.add(ParamFactory.intParam("DiscountRoundupMethod", discountRoundupMethod.getCode()));

		p.add(ParamFactory.intParam("ExternalId", externalId));
		p.add(ParamFactory.intParam("ExtType", extType));

		p.add(ParamFactory.intParam("CustomerId2Type", customerId2Type.getNumericValue()));
		p.add(ParamFactory.stringParam("CustomerId2", customerId2));

		// For returns and invoice corrections, brutto, netto and discount are stored negated. For
		// example, a totalBrutto of 10.00 is stored as -10.00. totalToPay is not negated here,
		// because recalculateTotals has already negated it.
		boolean return2receipt = (getDocumentType() == DocumentType.dtReturnToReceipt)
				|| (getDocumentType() == DocumentType.dtInvoiceCorrection);

		Decimal newBrutto = totalBrutto;
		if (return2receipt)
			newBrutto = newBrutto.negate();
		p.add(ParamFactory.numberParam("TotalBrutto", newBrutto));

		Decimal newNetto = totalNetto;
		if (return2receipt)
			newNetto = newNetto.negate();
		p.add(ParamFactory.numberParam("TotalNetto", newNetto));

		Decimal newTotalDiscount = totalDiscount;
		if (return2receipt)
			newTotalDiscount = newTotalDiscount.negate();
		p.add(ParamFactory.numberParam("TotalDiscount", newTotalDiscount));

		p.add(ParamFactory.dateTimeParam("OperationDate", operationDate));
		p.add(ParamFactory.dateTimeParam("LastUpdate", lastUpdate));
		p.add(ParamFactory.dateTimeParam("Creation", creationDate));

		p.add(ParamFactory.stringParam("ReceiptUuid", transactionUuid));

		return p;
	}

	/**
	 * The column list and the VALUES list must stay in the same order. With isFitoForPCM the
	 * statement adds VatMarkup, PrinterReportNumber, CustomerId2Type and CustomerId2.
	 * PrinterReportNumber is not a parameter: it is computed in SQL as the largest
	 * FiscalReportLastNum config value plus one, or 1 when no value exists. For example, a largest
	 * value of 41 gives 42. OperationDate, Creation and LastUpdate come from GETDATE() in the
	 * statement.
	 */
	public String buildInsertSql(boolean isFitoForPCM) {
		String sql = "INSERT INTO Receipt "
				+ "(PosId, ReceiptId, OperatorId, ShiftId, CustomerId, TaxPayerId, IsActive, Type, "
				+ (isFitoForPCM ? "VatMarkup, " : "")
				+ "DocCounter, DocNr, OperationDate, CustomerCard, PostalCode, TotalBrutto, TotalNetto, TotalDiscount, DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay, PrinterStatus, PrinterNumber, "
				+ (isFitoForPCM ? "PrinterReportNumber, " : "")
				+ "ValueDiscount, " + "IsPending, DiscountRoundupMethod, Creation, LastUpdate, "
				+ (isFitoForPCM ? "CustomerId2Type, " : "") + (isFitoForPCM ? "CustomerId2, " : "") + "ReceiptUuid, "
				+ "ExtType)" + "VALUES (:PosId, :ReceiptId, :OperatorId, :ShiftId, :CustomerId, :TaxPayerId, :IsActive, :Type, "
				+ (isFitoForPCM ? ":VatMarkup, " : "")
				+ ":DocCounter, :DocNr, GETDATE(), :CustomerCard, :PostalCode, :TotalBrutto, :TotalNetto, :TotalDiscount, :DepositSold, :DepositReturned, :TotalPrepaid, :TotalBill, :TotalToPay, :PrinterStatus, :PrinterNumber, "
				+ (isFitoForPCM ? "(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum'), " : "")
				+ ":ValueDiscount, " + ":IsPending, :DiscountRoundupMethod, GETDATE(), GETDATE(), "
				+ (isFitoForPCM ? ":CustomerId2Type, " : "") + (isFitoForPCM ? ":CustomerId2, " : "") + ":ReceiptUuid, :ExtType "
				+ ")";

		return sql;
	}

	/**
	 * Parameters for buildUpdateSql. ReceiptId and PosId select the row, and the other values
	 * follow the same NULL and negation rules as buildInsertParams. StoreId is not part of the
	 * update.
	 */
	public ArrayList<NamedValue> buildUpdateParams() {
		ArrayList<NamedValue> p = new ArrayList<NamedValue>();

		p.add(ParamFactory.intParam("OperatorId", operatorId));

		if ((documentType == DocumentType.dtFrozenReceipt) || (documentType == DocumentType.dtUnknown))
			p.add(ParamFactory.nullParam("ShiftId", ValueType.INTEGER));
		else
			p.add(ParamFactory.intParam("ShiftId", this.shiftId));

		p.add(customerId == 0 ? ParamFactory.nullParam("CustomerId", ValueType.INTEGER) : ParamFactory.intParam(
				"CustomerId", customerId));
		p.add(taxPayerId == 0 ? ParamFactory.nullParam("TaxPayerId", ValueType.INTEGER) : ParamFactory.intParam(
				"TaxPayerId", taxPayerId));

		p.add(ParamFactory.intParam("IsActive", enabled ? 1 : 0));
		p.add(ParamFactory.intParam("Type", documentType.getCode()));

		p.add(ParamFactory.intParam("DocCounter", docCounter));
		p.add(ParamFactory.stringParam("DocNr", docNr));

		p.add(ParamFactory.numberParam("TotalToPay", totalToPay));

		p.add(ParamFactory.intParam("ExtType", extType));

		p.add(ParamFactory.intParam("CustomerId2Type", customerId2Type.getNumericValue()));
		p.add(ParamFactory.stringParam("CustomerId2", customerId2));
		p.add(ParamFactory.intParam("IsPending", isPending));

		// These two values form the WHERE key. A receipt whose receiptId was never set would
		// target the wrong row or no row at all.
		p.add(ParamFactory.intParam("ReceiptId", receiptId));
		p.add(ParamFactory.intParam("PosId", posId));

		boolean return2receipt = (getDocumentType() == DocumentType.dtReturnToReceipt)
				|| (getDocumentType() == DocumentType.dtInvoiceCorrection);

		Decimal newBrutto = totalBrutto;
		if (return2receipt)
			newBrutto = newBrutto.negate();
		p.add(ParamFactory.numberParam("TotalBrutto", newBrutto));

		Decimal newNetto = totalNetto;
		if (return2receipt)
			newNetto = newNetto.negate();
		p.add(ParamFactory.numberParam("TotalNetto", newNetto));

		Decimal newTotalDiscount = totalDiscount;
		if (return2receipt)
			newTotalDiscount = newTotalDiscount.negate();
		p.add(ParamFactory.numberParam("TotalDiscount", newTotalDiscount));

		p.add(ParamFactory.dateTimeParam("OperationDate", operationDate));
		p.add(ParamFactory.dateTimeParam("LastUpdate", lastUpdate));

		p.add(ParamFactory.stringParam("ReceiptUuid", transactionUuid));

		return p;
	}

	/**
	 * Updates one row, keyed by ReceiptId and PosId. OperationDate and LastUpdate are reset to
	 * GETDATE() in SQL rather than taken from the parameters. The CustomerId2 columns are updated
	 * only when isFitoForPCM is true.
	 */
	public String buildUpdateSql(boolean isFitoForPCM) {

		String sql = "UPDATE Receipt "
				+ "SET " + "OperatorId = :OperatorId, "
				+ "Type = :Type, " + "ShiftId = :ShiftId, " + "CustomerId = :CustomerId, " + "TaxPayerId = :TaxPayerId, "
				+ "IsActive = :IsActive, " + "DocCounter = :DocCounter, " + "DocNr = :DocNr, "
				+ "OperationDate = GETDATE(), " + "TotalBrutto = :TotalBrutto, " + "TotalNetto = :TotalNetto, "
				+ "TotalDiscount = :TotalDiscount, " + "TotalToPay = :TotalToPay, "
				+ (isFitoForPCM ? "CustomerId2Type = :CustomerId2Type, " : "")
				+ (isFitoForPCM ? "CustomerId2 = :CustomerId2, " : "")
				+ "IsPending = :IsPending, "
				+ "ExtType = :ExtType, " + "ReceiptUuid = :ReceiptUuid, " + "LastUpdate = GETDATE() "
				+ "WHERE ReceiptId = :ReceiptId AND PosId = :PosId";

		return sql;

	}

	public String getFrozenReceiptLastEditedPosId() {
		return frozenReceiptLastEditedPosId;
	}

	/**
	 * Rebuilds the GTU string only when the cache is null, which is its state after
	 * recalculateTotals. The value is reused until the next recalculation.
	 */
	public String getGtuGroups() {
		if (gtuGroups == null)
			gtuGroups = updateGtuGroups();
		return gtuGroups;
	}

	/**
	 * Builds the document structure for this receipt. updateFromNode reads most of these keys
	 * back. posNo goes out as PosId and posId as LocalPosId.
	 */
	public UdrStruct toDocument() throws UdrException {
		DataRecordBuilder doc = new DataRecordBuilder();

		// SystemNumber is put twice: first systemNumber, then receiptId. updateFromNode reads this
		// key into both systemNumber and receiptId.
		doc.putInt("SystemNumber", systemNumber);
		doc.putInt("CurrentPriceLevel", currentPriceLevel);
		doc.putInt("ContainerId", containerId);
		doc.putString("ExternalId", String.valueOf(externalId));
		// The document is flagged as updated whenever an external id is known. For example,
		// externalId 0 gives 0, and 57 gives 1.
		doc.putInt("IsDocUpdated", externalId == 0 ? 0 : 1);
		doc.putString("FrozenReceiptLastEditedPosId", frozenReceiptLastEditedPosId);
		doc.putInt("SystemNumber", receiptId);
		doc.putString("DocNumber", docNr);
		doc.putInt("DocCounter", docCounter);
		int type = documentType.getCode();

		boolean isActive = enabled;

		// an inactive receipt is sent as an active document of type 2
		if (documentType == DocumentType.dtReceipt && !isActive) {
			type = 2;
			isActive = true;
		}

		doc.putInt("Type", type);
		doc.putInt("ExtType", extType);
		doc.putInt("VatMarkup", vatMarkup ? 1 : 0);

		doc.putInt("IsActive", isActive ? 1 : 0);
		doc.putInt("PosId", posNo);
		doc.putInt("LocalPosId", posId);
		doc.putCalendar("LastUpdate", lastUpdate.getCalendar());
		doc.putCalendar("DateTime", creationDate.getCalendar());

		doc.putInt("OperatorId", operatorId);
		doc.putInt("ShiftId", shiftId);
		doc.putString("ReceiptUuid", transactionUuid);

		// These two keys are always written as null here, whatever the operatorShiftType and
		// shiftExtId fields hold.
		doc.putInt("OperatorShiftType", null);
		doc.putInt("ShiftExtId", null);

		doc.putString("PostalCode", postalCode);

		// The Description key depends on the document type. An invoice carries gastroInfo, a
		// return or correction carries the refund text, and every other type carries an empty
		// string.
		String description = "";
		switch (documentType) {
		case dtInvoice:
			description = gastroInfo;
			break;
		case dtInvoiceCorrection:
		case dtReturnToReceipt:
			description = refundCashOutDescription;
			break;
		default:
			break;
		}

		doc.putString("Description", description);

		doc.putBoolean("NotChangeStockOnPcmSynchronization", false);
		doc.putInt("LinkToAnotherDoc", 0);
		doc.putBoolean("IsIncludeReturnProductVatInVatRateInfo", false);

		// External release documents carry no customer keys at all. The tax payer keys below are
		// written for every type.
		if (documentType != DocumentType.dtReceiptExternalRelease) {
			doc.putInt("CustomerId", customerId == 0 ? null : customerId);
			doc.putString("CustomerExtId", null);

			doc.putStruct("CustomerInfo", new DataRecordBuilder());
		}
		// A zero tax payer id becomes null, the same rule the SQL parameter builders apply.
		doc.putInt("TaxPayerId", taxPayerId == 0 ? null : taxPayerId);
		doc.putString("TaxPayerExtId", null);

		doc.putInt("PrinterStatus", printerStatus.getCode());
		doc.putInt("PrinterReportNumber", printerReportNumber);
		doc.putInt("FiscalNumber", printerNumber);
		doc.putString("CustomerCardCode", customerCard);

		String descRefundCashOut = "";
		switch (documentType) {
		case dtInvoiceCorrection:
		case dtReturnToReceipt:
			descRefundCashOut = refundCashOutDescription;
			break;
		default:
			break;
		}

		doc.putString("ReasonDescription", descRefundCashOut);
		doc.putString("AddOperatorExtId", "");

		doc.putInt("LinkType", 0);
		doc.putDecimal("CCRate", new BigDecimal(0));
		doc.putString("CCCustomerNumber", null);

		// The document always carries a zero TotalPrepaid and a null AnotherDocOperationDate,
		// whatever the fields hold.
		doc.putDecimal("TotalPrepaid", new BigDecimal(0));
		doc.putCalendar("AnotherDocOperationDate", null);

		if (discountRoundupMethod != null)
			doc.putInt("DiscountRoundupMethod", discountRoundupMethod.getCode());

		doc.putCalendar("issuedate", getOperationDate().getCalendar());

		doc.putCalendar("PaymentToDate", null);

		if (documentType == DocumentType.dtReceiptAdvance) {
			doc.putString("ReceiptAdvanceID", receiptAdvanceId);
		}

		// GrupyGTU is left out when no non-storno item has a GTU code.
		String GTUGroups = getGtuGroups();
		if (!GTUGroups.isEmpty())
			doc.putString("GrupyGTU", getGtuGroups());

		// Deposits are taken out of netto and brutto, but VAT uses the unadjusted totals. For
		// example, brutto 20.00, netto 16.26, deposit sold 1.00 and deposit returned 0.50 give
		// deposits of 0.50. That yields TotalNetto 15.76, TotalBrutto 19.50 and TotalVat 3.74.
		Decimal deposits = depositSold.subtract(depositReturned);
		Decimal realTotalNetto = totalNetto.subtract(deposits);

		Decimal realTotalBrutto = totalBrutto.subtract(deposits);
		Decimal realTotalVat = totalBrutto.subtract(totalNetto);

		boolean return2receipt = (getDocumentType() == DocumentType.dtReturnToReceipt)
				|| (getDocumentType() == DocumentType.dtInvoiceCorrection);

		// Only these three values are negated for returns and corrections. The deposit and
		// discount amounts go out as stored, and totalToPay has already been negated by
		// recalculateTotals.
		if (return2receipt) {
			realTotalVat = realTotalVat.negate();
			realTotalBrutto = realTotalBrutto.negate();
			realTotalNetto = realTotalNetto.negate();
		}

		doc.putDecimal("DepositSold", depositSold.toBigDecimal());
		doc.putDecimal("DepositReturned", depositReturned.toBigDecimal());
		doc.putDecimal("TotalNetto", realTotalNetto.toBigDecimal());
		doc.putDecimal("TotalVat", realTotalVat.toBigDecimal());
		doc.putDecimal("TotalBrutto", realTotalBrutto.toBigDecimal());
		doc.putDecimal("TotalDiscount", totalDiscount.toBigDecimal());
		doc.putDecimal("TotalToPay", totalToPay.toBigDecimal());

		if (valueDiscount != null) {
			doc.putDecimal("ValueDiscount", valueDiscount.toBigDecimal());
		}

		doc.putInt("TotalBillCount", 0);
		doc.putDecimal("TotalBill", totalBill.toBigDecimal());

		// DocItems lists the top-level items, storno ones included. Each item that has a parent
		// item carries its parent's id as ParentReceiptItemId.
		ArrayList<ReceiptItem> it = items;

		ArrayList<UdrStruct> itemsDocumentNodes = new ArrayList<UdrStruct>();

		for (ReceiptItem item : it) {
			DataRecordBuilder itemDocument = UdrFactory.toBuilder(item.toNode());
			if (item.getParentItem() != null) {
				itemDocument.putInt("ParentReceiptItemId", item.getParentItem().getReceiptItemId());
			}
			itemsDocumentNodes.add(itemDocument);
		}

		doc.putTable("DocItems", UdrFactory.tableFromCollection(itemsDocumentNodes));

		// Built from getAllItems, so storno sub-items are listed too. A storno top-level item
		// appears both here and in DocItems.
		ArrayList<ReceiptItem> items = getAllItems();
		ArrayList<UdrStruct> deletedItemsDocumentNodes = new ArrayList<UdrStruct>();

		for (ReceiptItem item : items) {
			if (item.isStorno()) {
				deletedItemsDocumentNodes.add(item.toNode());
			}
		}

		doc.putTable("DeletedDocItems", UdrFactory.tableFromCollection(deletedItemsDocumentNodes));

		{
			// Live VAT groups, packages excluded, in the order returned by getVatRateGroups.
			List<ReceiptVat> groups = getVatRateGroups(false, false);
			ArrayList<UdrStruct> res = new ArrayList<UdrStruct>();
			for (ReceiptVat group : groups) {
				res.add(group.toNode());
			}

			doc.putTable("VatRateInfo", UdrFactory.tableFromCollection(res));
		}

		{
			// The same grouping, applied to storno items only.
			List<ReceiptVat> groups = getVatRateGroups(true, false);
			ArrayList<UdrStruct> res = new ArrayList<UdrStruct>();
			for (ReceiptVat group : groups) {
				res.add(group.toNode());
			}

			doc.putTable("DeletedVatRateInfo", UdrFactory.tableFromCollection(res));
		}

		DataRecordBuilder docDesc = new DataRecordBuilder();

		// The UUID goes both at top level and in DocumentDescription. updateFromNode reads the
		// top-level key.
		if (transactionUuid != null) {
			docDesc.putString("TransactionUUID", transactionUuid);
			doc.putString("TransactionUUID", transactionUuid);
		}

		if (customerId2 != null && !customerId2.isEmpty()) {
			docDesc.putString("CustomerNip", customerId2);
		}

		doc.putStruct("DocumentDescription", docDesc);

		// Each gastro key is written only when it has a value. updateFromNode reads the same keys
		// back from this struct.
		DataRecordBuilder gdesc = new DataRecordBuilder();

		if (gastroInfo != null && !gastroInfo.isEmpty()) {
			gdesc.putString("GastroInfo", gastroInfo);
		}

		if (kitchenComment != null && !kitchenComment.isEmpty()) {
			gdesc.putString("KitchenComment", kitchenComment);
		}

		if (gastroTableNumber != 0) {
			gdesc.putString("GastroTableNumber", String.valueOf(gastroTableNumber));
		}

		if (kitchenOrderNo != 0) {
			gdesc.putString("KitchenInfoOrderNo", String.valueOf(kitchenOrderNo));
		}

		// updateFromNode parses this value with the pattern yyyyMMddHHmmssSSS, so toCompactString
		// has to produce that layout for the round trip to work.
		if (kitchenOrderTime != null) {
			gdesc.putString("KitchenInfoOrderTime", kitchenOrderTime.toCompactString());
		}

		if (kitchenOrderStatus != null) {
			gdesc.putString("FrozenKOSOrderStatus", kitchenOrderStatus.getLabel());
		}

		// "NULL" is the placeholder that toDescriptionNodes stores for an empty message. It is not
		// sent as a real message.
		if (kosDoneMessage != null && !kosDoneMessage.isEmpty() && !kosDoneMessage.equals("NULL"))
			gdesc.putString("FrozenKOSDoneMessage", kosDoneMessage);

		// KitchenInfoPosNo goes on the top-level document, not inside GastroDescription, and
		// updateFromNode reads it from there.
		if (kitchenPosNo != null && !kitchenPosNo.isEmpty()) {
			doc.putString("KitchenInfoPosNo", kitchenPosNo);
		}

		doc.putStruct("GastroDescription", gdesc);

		if (!textComment.isEmpty()) {
			doc.putString("TextComment", textComment);
		}

		if (androBillerFlag != null) {
			doc.putInt("AndroBillerFlag", androBillerFlag);
		}

		if (diningOption != null) {
			doc.putInt("DiningOption", diningOption.getCode());
		}

		if (deliveryDriverId != null) {
			doc.putIdentifier("DeliveryDriverId", deliveryDriverId);
		}

		if (peopleAtTable != null) {
			doc.putInt("PeopleAtTable", peopleAtTable);
		}

		String _docPayments[] = new String[textItems.size()];
		for (int i = 0; i < textItems.size(); i++)
			_docPayments[i] = textItems.get(i).getCode();

		ArrayList<UdrStruct> descs = new ArrayList<UdrStruct>();
		for (ReceiptDescription desc : notSupportedDescriptions)
			descs.add(desc.toNode());

		doc.putTable("NotSupportedDescriptions", UdrFactory.tableFromCollection(descs));
		doc.putBoolean("LockedForEditionGastro", lockedForEditionGastro);

		// These keys always receive empty tables, even when updateFromNode loaded data for them.
		doc.putTable("AutomatyczneRecepturyDoParagonu", UdrFactory.tableOf());
		doc.putTable("ConnectedDocument", UdrFactory.tableOf());
		doc.putTable("BillInfo", UdrFactory.tableOf());
		doc.putTable("LoyaltyPointsTable", UdrFactory.tableOf());

		doc.putTable("ReceiptRateLogEntries", UdrFactory.tableOf());

		return doc;

	}

	public String getGastroInfo() {
		return gastroInfo;
	}

	/**
	 * Only top-level gastro set items are refreshed from the source; sub-items are not visited.
	 */
	public void loadGastroSets(DataSource source) throws DataException {
		for (ReceiptItem item : items) {
			if (item.getProductType() == ProductType.v06_GASTROSET) {
				item.getGastroSet().applyGastroSet(source);
			}
		}
	}

	public String getKitchenComment() {
		return kitchenComment;
	}

	public KitchenOrderStatus getKitchenOrderStatus() {
		return kitchenOrderStatus;
	}

	/**
	 * Assigns a kitchen order number only if none exists yet, setting is true, and the application
	 * name is "AndroPos". Otherwise it returns the current value, which may be 0. The next number
	 * comes after the stored counter and wraps to 1 above 99, skipping numbers held by active
	 * frozen receipts. For example, with counter 5 and numbers 6 and 7 in use, the result is 8,
	 * and 8 is saved as the new counter.
	 */
	public int nextKitchenOrderNo(boolean setting) {
		if (kitchenOrderNo == 0 && setting
				&& BaseApplication.getInstance().getAppName().equals("AndroPos")) {

			try {
				int i = 0;
				DataRepository db = BaseApplication.getInstance().getDatabase();
				kitchenOrderNo = db.getDocCounter(DocumentType.dtKitchenOrder);
				kitchenOrderNo++;

				// Example: a stored counter of 99 gives 100, which wraps to 1.
				if (kitchenOrderNo > 99)
					kitchenOrderNo = 1;

				// After more than 100 numbers have been checked without finding a free one, the
				// search gives up and returns 0 without saving the counter.
				while (isKitchenNumberFree(kitchenOrderNo) == false) {
					kitchenOrderNo++;
					i++;

					if (i > 100) {
						kitchenOrderNo = 0;
						return 0;
					}
				}

				// The counter is saved only after a free number has been found, so a failed search
				// leaves the stored counter unchanged.
				db.saveDocCounter(DocumentType.dtKitchenOrder, kitchenOrderNo);
			} catch (DataException ex) {
				BaseApplication.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
				kitchenOrderNo = 0;
			}
		}
		return kitchenOrderNo;
	}

	public boolean isFiscal() {
		return printerStatus == PrinterStatus.ps1_Fiscalized;
	}

	public String getKitchenPosNo() {
		return kitchenPosNo;
	}

	/**
	 * Passes false, so this call never allocates a number; it only formats the current one.
	 */
	public String getKitchenOrderLabel() {
		String kitchenPosNo = getKitchenPosNo();
		kitchenPosNo = (kitchenPosNo != null) ? kitchenPosNo : "";

		// For example, kitchen pos "K" and order 7 give "K07". With no pos number the result is
		// "07", and with no order number it is "00".
		return String.format(Locale.getDefault(), "%s%02d", kitchenPosNo, nextKitchenOrderNo(false));
	}

	public int getGastroTableNumber() {
		return gastroTableNumber;
	}

	public boolean hasDeliveryDriver() {
		return (deliveryDriverId != null);
	}

	public List<Integer> getConnectedIds() {
		return connectedIds;
	}

	public CalendarDate getOperationDate() {
		return operationDate;
	}

	public UdrIdentifier getParentFrozenDoc() {
		return parentFrozenDoc;
	}

	public PaymentPlanInsert getLoyaltyInfo() {
		return loyaltyInfo;
	}

	public Integer getPeopleAtTable() {
		return peopleAtTable;
	}

	public Decimal getTotalBrutto() {
		return totalBrutto;
	}

	/**
	 * Groups top-level items by rounded VAT rate. The storno argument selects storno items or live
	 * items, and packages are skipped unless includingPackages is true. Each group sums the brutto
	 * of its items. For example, items at 23%, 23% and 8% give two groups, one holding two sums.
	 * The result comes back in descending order of ReceiptVat's natural ordering.
	 */
	@SuppressLint("UseSparseArrays")
	public List<ReceiptVat> getVatRateGroups(boolean storno, boolean includingPackages) {
		HashMap<Object, ReceiptVat> Vats = new HashMap<Object, ReceiptVat>();

		for (ReceiptItem item : items)
			if (item.isStorno() == storno && (includingPackages || (item.getProductType() != ProductType.v01_PACKAGE))) {
				// The rounded rate is the map key, so rates that round to the same value share one
				// group.
				ReceiptVat rv = Vats.get(item.getVatRate().getRoundedValue());
				if (rv == null) {
					rv = new ReceiptVat(this, item.getVatRate());
					Vats.put(item.getVatRate().getRoundedValue(), rv);
				}

				rv.add(item.getTotalBrutto());
			}

		ArrayList<ReceiptVat> result = new ArrayList<ReceiptVat>(Vats.values());
		Collections.sort(result);
		Collections.sort(result, Collections.reverseOrder());

		return result;
	}

	public boolean isLockedForEditionGastro() {
		return lockedForEditionGastro;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isVatMarkup() {
		return vatMarkup;
	}

	/**
	 * The new item goes to the end of the list. The totals are rebuilt right away, so getters see
	 * the new sums.
	 */
	public void addItem(ReceiptItem item) {
		items.add(item);
		recalculateTotals();
		modified = true;
	}

	public ReceiptItem getItem(int index) {
		return items.get(index);
	}

	public int getItemCount() {
		return items.size();
	}

	/**
	 * Counts non-storno top-level items only; sub-items are not included.
	 */
	public int countActiveItems() {

		int result = 0;

		for (ReceiptItem item : items)
			if (!item.isStorno())
				result++;

		return result;
	}

	/**
	 * With makeStorno, the first item in the list that equals the given one is flagged and stays
	 * in the list, so it still appears in the storno outputs. Without makeStorno, the item is
	 * removed from the list. Either way the totals are rebuilt.
	 */
	public void removeItem(ReceiptItem item, boolean makeStorno) {
		modified = true;

		if (makeStorno) {
			for (int i = 0; i < items.size(); i++) {
				ReceiptItem ri = items.get(i);
				if (ri.equals(item)) {
					ri.setStorno(true);
					break;
				}
			}
		} else {
			items.remove(item);
		}

		recalculateTotals();
	}

	/**
	 * Two receipts are equal when receiptId and posId match; other fields
	 * are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Receipt) {
			Receipt docToCompare = (Receipt) obj;
			return this.receiptId == docToCompare.receiptId && this.posId == docToCompare.posId;
		} else {
			return false;
		}
	}

	/**
	 * Tries to fill an existing line of the set. When none matches, it adds a group built from the
	 * item and tries again. The result of that second attempt is returned.
	 */
	public boolean attachItemToGroup(ProductSet parentProduct, ReceiptItem item, boolean isGastroZeroPriceAllowed) {
		if (fillMatchingGroupItem(parentProduct, item, isGastroZeroPriceAllowed))
			return true;

		createGroupForItem(parentProduct, item);

		return fillMatchingGroupItem(parentProduct, item, isGastroZeroPriceAllowed);
	}

	public void setAndroBillerFlag(Integer androBillerFlag) {
		this.androBillerFlag = androBillerFlag;
	}

	public void setCreationDate(CalendarDate creationDate) {
		this.creationDate = creationDate;
	}

	public void setCurrentPriceLevel(int currentPriceLevel) {
		this.currentPriceLevel = currentPriceLevel;
	}

	/**
	 * Reads description rows in the order given. For multi-row texts, a row with ordinal 0
	 * replaces the value and any other row appends to it. The rows must therefore arrive with
	 * ordinal 0 first. For example, "abc" at ordinal 0 followed by "def" at ordinal 1 gives
	 * "abcdef", while the reverse order leaves only "abc".
	 */
	public void loadDescriptions(UdrStruct[] descs) {
		boolean containsApplicationType = false;
		for (UdrStruct desc : descs) {
			ReceiptDescription recDesc = new ReceiptDescription(this, desc);
			switch (recDesc.type) {
			case DescDocumentTextComment:
				if (recDesc.ordinal == 0) {
					textComment = TextUtils.orEmpty(recDesc.text);
				} else {
					textComment += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescTextInfo:
				if (recDesc.ordinal == 0) {
					gastroInfo = TextUtils.orEmpty(recDesc.text);
				} else {
					gastroInfo += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescKitchenInfoPosNo:
				kitchenPosNo = TextUtils.orEmpty(recDesc.text);
				break;

			case DescKitchenInfoOrderNo:
				// The order number is stored with two digits, for example "07", which parses to 7.
				// Unparsable text falls back to 0.
				kitchenOrderNo = TextUtils.parseInt(recDesc.text, 0);
				break;

			case DescKitchenInfoOrderTime:
				// toDescriptionNodes writes this value as epoch milliseconds, and the text is
				// turned back into a date here. 0 is the fallback.
				kitchenOrderTime = DateUtils.fromMillis(TextUtils.parseLong(recDesc.text, 0L));
				break;
			case DescKitchenComment:
				if (recDesc.ordinal == 0)
					kitchenComment = recDesc.text;
				else
					kitchenComment += recDesc.text;
				break;
			case DescGastroTableNumber:
				gastroTableNumber = TextUtils.parseInt(recDesc.text, 0);
				break;

			case DescGastroComments:
				break;

			case DescFrozenKOSOrderStatus:
				kitchenOrderStatus = KitchenOrderStatus.fromLabel(recDesc.text);
				break;

			case DescFrozenKOSOperatorLogin:
				kosOperatorLogin = recDesc.text;
				break;

			case DescFrozenKOSDoneMessage:
				kosDoneMessage = recDesc.text;
				break;

			case DescRecEditorInfo: {
				// toDescriptionNodes writes this row as five semicolon-separated fields. Field 2
				// holds the price level (fallback 1) and field 4 the container id (fallback -1). A
				// row with fewer than five fields changes nothing.
				String RecEditorInfo[] = TextUtils.split(recDesc.text, ";");
				if (RecEditorInfo.length >= 5) {
					currentPriceLevel = TextUtils.parseInt(RecEditorInfo[2], 1);
					containerId = TextUtils.parseInt(RecEditorInfo[4], -1);
				}
			}
				break;

			case DescExtRecInfo: {
				// Fields 2 and 3 hold systemNumber and extRecNumber, each with fallback 0. A row
				// with fewer than four fields is ignored.
				String ExtRecInfo[] = TextUtils.split(recDesc.text, ";");
				if (ExtRecInfo.length >= 4) {
					systemNumber = TextUtils.parseInt(ExtRecInfo[2], 0);
					extRecNumber = TextUtils.parseInt(ExtRecInfo[3], 0);
				}
			}
				break;

			case DescExtRecItemsInfo:

				break;

			case DescApplicationType:
				containsApplicationType = true;
				if (recDesc.text.equals("PcPos"))
					applicationType = ApplicationType.PcPos;
				else if (recDesc.text.equals("AndroBiller"))
					applicationType = ApplicationType.AndroBiller;
				else {
					applicationType = ApplicationType.Unknown;
					// Unrecognised application text is kept, so toDescriptionNodes writes the row
					// back unchanged.
					notSupportedDescriptions.add(recDesc);
				}

				break;

			case DescTransactionUUID:
				transactionUuid = recDesc.text;
				break;

			case DescRandomText1:
				if (recDesc.ordinal == 0) {
					randomText1 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText1 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText2:
				if (recDesc.ordinal == 0) {
					randomText2 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText2 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText3:
				if (recDesc.ordinal == 0) {
					randomText3 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText3 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText4:
				if (recDesc.ordinal == 0) {
					randomText4 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText4 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText5:
				if (recDesc.ordinal == 0) {
					randomText5 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText5 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText6:
				if (recDesc.ordinal == 0) {
					randomText6 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText6 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText7:
				if (recDesc.ordinal == 0) {
					randomText7 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText7 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText8:
				if (recDesc.ordinal == 0) {
					randomText8 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText8 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText9:
				if (recDesc.ordinal == 0) {
					randomText9 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText9 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescRandomText10:
				if (recDesc.ordinal == 0) {
					randomText10 = TextUtils.orEmpty(recDesc.text);
				} else {
					randomText10 += TextUtils.orEmpty(recDesc.text);
				}
				break;
			case DescCashierShiftType:
				cashierShiftType = recDesc.text;
				break;
			// Boolean.valueOf gives true only for "true", ignoring letter case.
			case DescLockedForEditionGastro: {
				lockedForEditionGastro = Boolean.valueOf(recDesc.text);
			}
				break;
			case DescReceipRefundCashOutDescription: {
				if (recDesc.ordinal == 0) {
					refundCashOutDescription = recDesc.text;
				} else {
					refundCashOutDescription += recDesc.text;
				}
			}
				break;
			case DescFrozenReceiptLastEditedPosId: {

				if (recDesc.ordinal == 0) {
					frozenReceiptLastEditedPosId = TextUtils.orEmpty(recDesc.text);
				} else {
					frozenReceiptLastEditedPosId += TextUtils.orEmpty(recDesc.text);
				}

			}

				break;
			case DescDateRealizationShoper: {
				realizationDate = recDesc.text;
			}
				break;
			case DescReceiptAdvanceID: {
				receiptAdvanceId = recDesc.text;
			}
				break;
			case DescPhraseId: {
				phraseId = TextUtils.parseInt(recDesc.text, -1);
			}
				break;
			case DescPhraseText: {
				if (recDesc.ordinal == 0) {
					phraseText = TextUtils.orEmpty(recDesc.text);
				} else {
					phraseText += TextUtils.orEmpty(recDesc.text);
				}
			}
				break;

			// Integer.valueOf and Integer.parseInt throw NumberFormatException on non-numeric
			// text, which stops the whole load. The TextUtils parsing used above falls back to a
			// default instead.
			case AndroBillerFlag: {
				androBillerFlag = Integer.valueOf(recDesc.text);
			}
				break;
			case DescDiningOption: {
				diningOption = OrderType.fromCode(Integer.parseInt(recDesc.text));
			}
				break;
			// Empty text leaves the driver unset. Other text is trimmed, parsed as a number and
			// passed to the factory.
			case DescDeliveryDriverId: {
				if (recDesc.text != null && !recDesc.text.isEmpty())
					deliveryDriverId = VelmeVanFactoryProvider.getFactory().create(Integer.parseInt(recDesc.text.trim()));
			}
				break;
			case DescPeopleAtTable: {
				peopleAtTable = Integer.parseInt(recDesc.text);
			}
				break;

			// Every unhandled type is kept. toDescriptionNodes writes these rows first, so data
			// this class does not understand survives a round trip.
			default:
				notSupportedDescriptions.add(recDesc);
			}
		}
		// A receipt with no application-type row ends up Unknown, not the AndroBiller default.
		if (!containsApplicationType) {
			applicationType = ApplicationType.Unknown;
		}
	}

	public void setDiningOption(OrderType diningOption) {
		this.diningOption = diningOption;
	}

	public void setExternalId(int externalId) {
		this.externalId = externalId;
	}

	public void setGastroInfo(String gastroInfo) {
		modified = true;
		this.gastroInfo = gastroInfo;
	}

	/**
	 * Rebuilds the totals from the non-storno top-level items. Brutto and discount are summed, and
	 * package items are split into deposits sold and returned. Netto is summed from the VAT groups
	 * with packages included. valueDiscount is added to the discount, and totalToPay is brutto,
	 * negated for returns and corrections.
	 */
	public void recalculateTotals() {
		totalBrutto = Decimals.ZERO;
		totalNetto = Decimals.ZERO;
		totalDiscount = Decimals.ZERO;
		depositSold = Decimals.ZERO;
		depositReturned = Decimals.ZERO;

		for (ReceiptItem item : items)
			if (!item.isStorno()) {
				totalBrutto = totalBrutto.add(item.getTotalBrutto());
				totalDiscount = totalDiscount.add(item.getTotalDiscount());

				// A returned package has its brutto negated before it is added. For example, a
				// return with brutto -0.50 adds 0.50 to depositReturned.
				if (item.getProductType() == ProductType.v01_PACKAGE) {
					if (item.isReturn()) {
						depositReturned = depositReturned.add(item.getTotalBrutto().negate());
					} else {
						depositSold = depositSold.add(item.getTotalBrutto());
					}
				}
			}

		// Netto comes from the VAT groups, not from the items themselves, so it follows
		// ReceiptVat's own netto calculation.
		List<ReceiptVat> vats = getVatRateGroups(false, true);

		totalNetto = Decimals.ZERO;
		for (ReceiptVat vat : vats) {
			totalNetto = totalNetto.add(vat.getNetto());
		}

		// The receipt-level value discount comes on top of the item discounts. For example, item
		// discounts of 1.00 and a valueDiscount of 0.50 give 1.50.
		totalDiscount = totalDiscount.add(valueDiscount);

		totalToPay = totalBrutto;
		// Only totalToPay is negated here; totalBrutto keeps its sign. For example, a return with
		// brutto 10.00 gets totalToPay -10.00.
		boolean return2receipt = (getDocumentType() == DocumentType.dtReturnToReceipt)
				|| (getDocumentType() == DocumentType.dtInvoiceCorrection);

		if (return2receipt)
			totalToPay = totalToPay.negate();

		// Clears the GTU cache because the set of items may have changed. The next getGtuGroups
		// call rebuilds it.
		gtuGroups = null;
	}

	public void setKitchenComment(String kitchenComment) {
		modified = true;
		this.kitchenComment = kitchenComment;
	}

	/**
	 * The first pass resets the lines of every gastro set item and collects the items whose parent
	 * is a gastro set. They go into a separate list so that removing them later does not disturb
	 * the loop over this.items. The local list hides the field of the same name.
	 */
	public void mergeGastroSets(boolean isGastroZeroPriceAllowed) {
		LinkedList<ReceiptItem> items = new LinkedList<ReceiptItem>();
		for (ReceiptItem item : this.items)
			if (item.getProduct().getProductType() == ProductType.v06_GASTROSET) {
				item.getGastroSet().resetLines(false);
			} else if (item.getParentItem() != null
					&& item.getParentItem().getProduct().getProductType() == ProductType.v06_GASTROSET) {
				items.add(item);
			}

		// Only the items that fit into their parent's set are removed; the rest stay as separate
		// items. The totals are rebuilt afterwards.
		for (ReceiptItem item : items) {
			if (attachItemToGroup(item.getParentItem().getGastroSet(), item, isGastroZeroPriceAllowed)) {
				this.items.remove(item);
			}
		}

		recalculateTotals();
	}

	/**
	 * Entering ksWaiting marks every item and sub-item with at least one kitchen printer as sent
	 * to the kitchen.
	 */
	public void setKitchenOrderStatus(KitchenOrderStatus kitchenOrderStatus) {
		modified = true;
		this.kitchenOrderStatus = kitchenOrderStatus;
		// Other statuses leave the items' kitchen flags as they are.
		if (kitchenOrderStatus == KitchenOrderStatus.ksWaiting)
			for (ReceiptItem item : getAllItems())
				if (item.getProduct().getKitchenPrinterNumbers().size() != 0)
					item.setSentToKitchen(true);
	}

	/**
	 * Starts from a field-by-field copy, then gives the copy its own item list, dates, unsupported
	 * descriptions and connected ids. Cloned items and descriptions point back to the copy. Every
	 * other reference, including deletedItems, the tables and the structs, stays shared with the
	 * original.
	 */
	@Override
	public Receipt clone() throws CloneNotSupportedException {
		Receipt clon = (Receipt) super.clone();
		clon.items = new ArrayList<ReceiptItem>();
		for (ReceiptItem item : items) {
			ReceiptItem subitemClone = item.clone();
			subitemClone.setOwner(clon);
			clon.items.add(subitemClone);
		}
		// The date objects are copied so that changing them on the copy does not change the
		// original.
		clon.operationDate = operationDate.copy();
		clon.creationDate = creationDate.copy();
		clon.lastUpdate = lastUpdate.copy();
		clon.kitchenOrderTime = kitchenOrderTime.copy();
		clon.notSupportedDescriptions = new ArrayList<ReceiptDescription>();
		for (ReceiptDescription rd : notSupportedDescriptions) {
			ReceiptDescription doc2 = rd.clone();
			doc2.setReceipt(clon);
			clon.notSupportedDescriptions.add(doc2);
		}
		clon.connectedIds = new ArrayList<Integer>();
		clon.connectedIds.addAll(connectedIds);
		return clon;
	}

	public void setKitchenStatus(KitchenStatus kitchenStatus) {
		modified = true;
		this.kitchenStatus = kitchenStatus;
	}

	/**
	 * Unlike setKitchenOrderStatus, this does not set modified and does not flag items as sent to
	 * the kitchen.
	 */
	public void setKitchenOrderStatusQuietly(KitchenOrderStatus kitchenOrderStatus) {
		this.kitchenOrderStatus = kitchenOrderStatus;
	}

	public void setKitchenOrderNo(int kitchenOrderNo) {
		modified = true;
		this.kitchenOrderNo = kitchenOrderNo;
	}

	public void updateFromNode(UdrStruct s) throws UdrException, DateException {
		posId = s.getInt("PosId");

		if (s.has("SystemNumber") && s.getValue("SystemNumber") != null)
			systemNumber = s.getInt("SystemNumber");

		if (s.has("CurrentPriceLevel") && s.getValue("CurrentPriceLevel") != null)
			this.currentPriceLevel = s.getInt("CurrentPriceLevel");

		if (s.has("ContainerId") && s.getValue("ContainerId") != null)
			containerId = s.getInt("ContainerId");
		if (s.has("FrozenReceiptLastEditedPosId") && s.getValue("FrozenReceiptLastEditedPosId") != null)
			frozenReceiptLastEditedPosId = s.getString("FrozenReceiptLastEditedPosId");

		if (s.has("LinkToAnotherDoc") && s.getValue("LinkToAnotherDoc") != null)
			linkToAnotherDoc = s.getInt("LinkToAnotherDoc");

		if (s.has("PaymentToDate") && s.getValue("PaymentToDate") != null)
			paymentToDate = DateUtils.fromJavaDate(s.getDate("PaymentToDate"));

		// The document's SystemNumber is read here with no presence check and lands in receiptId.
		// buildUpdateParams later sends receiptId as ReceiptId, so a node without SystemNumber
		// leaves the row key unset.
		receiptId = s.getInt("SystemNumber");

		if (s.has("BillInfo") && s.getValue("BillInfo") != null)
			this.billInfo = s.getTable("BillInfo");

		if (s.has("DiscountRoundupMethod") && s.getValue("DiscountRoundupMethod") != null)
			this.discountRoundupMethod = DiscountMode.fromCode(s.getInt("DiscountRoundupMethod"));

		if (s.has("TotalToPay") && s.getValue("TotalToPay") != null)
			totalToPay = Decimals.ofBigDecimal(s.getBigDecimal("TotalToPay"));

		if (s.has("LastUpdate") && s.getValue("LastUpdate") != null)
			lastUpdate = DateUtils.fromJavaDate(s.getDate("LastUpdate"));

		if (s.has("OperatorId") && s.getValue("OperatorId") != null)
			operatorId = s.getInt("OperatorId");

		if (s.has("TransactionUUID") && s.getValue("TransactionUUID") != null) {
			transactionUuid = s.getString("TransactionUUID");
		}

		if (s.has("TotalVat") && s.getValue("TotalVat") != null)
			totalVat = Decimals.ofBigDecimal(s.getBigDecimal("TotalVat"));

		if (s.has("Type") && s.getValue("Type") != null)
			documentType = DocumentType.fromCode(s.getInt("Type"));

		if (s.has("TotalBill") && s.getValue("TotalBill") != null)
			totalBill = Decimals.ofBigDecimal(s.getBigDecimal("TotalBill"));

		if (s.has("IsIncludeReturnProductVatInVatRateInfo") && s.getValue("IsIncludeReturnProductVatInVatRateInfo") != null)
			includeReturnVatInRateInfo = s.getBoolean("IsIncludeReturnProductVatInVatRateInfo");

		// Only the presence of the key is checked here, so a null value is not skipped as it is
		// for the other keys.
		if (s.has("VatMarkup"))
			this.vatMarkup = (s.getInt("VatMarkup") == 1);
		if (s.has("LoyaltyPointsTable") && s.getValue("LoyaltyPointsTable") != null)
			this.loyaltyPointsTable = s.getTable("LoyaltyPointsTable");

		if (s.has("TotalPrepaid") && s.getValue("TotalPrepaid") != null)
			totalPrepaid = Decimals.ofBigDecimal(s.getBigDecimal("TotalPrepaid"));

		if (s.has("CurrencyInfo") && s.getValue("CurrencyInfo") != null)
			this.currencyInfo = s.getTable("CurrencyInfo");

		if (s.has("IsActive") && s.getValue("IsActive") != null)
			this.enabled = (s.getInt("IsActive") == 1);

		if (s.has("CustomerCardCode") && s.getValue("CustomerCardCode") != null)
			customerCard = s.getString("CustomerCardCode");

		if (s.has("TotalBrutto") && s.getValue("TotalBrutto") != null)
			totalBrutto = Decimals.ofBigDecimal(s.getBigDecimal("TotalBrutto"));

		if (s.has("DocNumber") && s.getValue("DocNumber") != null)
			docNr = s.getString("DocNumber");

		if (s.has("DocCounter") && s.getValue("DocCounter") != null)
			docCounter = s.getInt("DocCounter");

		if (s.has("DeletedDocItems") && s.getValue("DeletedDocItems") != null)
			this.deletedDocItems = s.getTable("DeletedDocItems");

		if (s.has("PrinterReportNumber") && s.getValue("PrinterReportNumber") != null) {
			Integer printerReportNumber = s.getInt("PrinterReportNumber");
			this.printerReportNumber = printerReportNumber != null ? printerReportNumber : 0;
		}

		if (s.has("DepositSold") && s.getValue("DepositSold") != null)
			depositSold = Decimals.ofBigDecimal(s.getBigDecimal("DepositSold"));

		if (s.has("TotalBillCount") && s.getValue("TotalBillCount") != null)
			this.totalBillCount = s.getInt("TotalBillCount");

		if (s.has("TotalNetto") && s.getValue("TotalNetto") != null)
			totalNetto = Decimals.ofBigDecimal(s.getBigDecimal("TotalNetto"));

		if (s.has("ShiftExtId") && s.getValue("ShiftExtId") != null)
			this.shiftExtId = s.getInt("ShiftExtId");

		if (s.has("ConnectedDocument") && s.getValue("ConnectedDocument") != null)
			this.connectedDocument = s.getTable("ConnectedDocument");

		if (s.has("AdditionalLoyaltyCoupon") && s.getValue("AdditionalLoyaltyCoupon") != null)
			this.additionalLoyaltyCoupon = s.getTable("AdditionalLoyaltyCoupon");

		if (s.has("ExtType") && s.getValue("ExtType") != null) {
			Integer extType = s.getInt("ExtType");
			this.extType = extType != null ? extType : 0;
		}

		// This check runs whether or not ExtType was present, using the type and ExtType held at
		// this point.
		if (this.documentType == DocumentType.dtInvoice && extType == 1)
			this.extInvoice = true;

		if (s.has("NotChangeStockOnPcmSynchronization") && s.getValue("NotChangeStockOnPcmSynchronization") != null)
			this.notChangeStockOnPcm = s.getBoolean("NotChangeStockOnPcmSynchronization");

		if (s.has("issuedate") && s.getValue("issuedate") != null)
			operationDate = DateUtils.fromJavaDate(s.getDate("issuedate"));

		if (s.has("OperatorShiftType") && s.getValue("OperatorShiftType") != null)
			this.operatorShiftType = s.getInt("OperatorShiftType");

		// Table number and order number arrive as text and are parsed with Integer.parseInt, which
		// throws on non-numeric text.
		if (s.has("GastroDescription") && s.getValue("GastroDescription") != null) {
			this.gastroDescription = s.getStruct("GastroDescription");
			if (gastroDescription.has("GastroInfo") && gastroDescription.getValue("GastroInfo") != null)
				gastroInfo = gastroDescription.getString("GastroInfo");

			if (gastroDescription.has("KitchenComment") && gastroDescription.getValue("KitchenComment") != null)
				kitchenComment = gastroDescription.getString("KitchenComment");

			if (gastroDescription.has("GastroTableNumber") && gastroDescription.getValue("GastroTableNumber") != null)
				gastroTableNumber = Integer.parseInt(gastroDescription.getString("GastroTableNumber"));

			if (gastroDescription.has("KitchenInfoOrderNo") && gastroDescription.getValue("KitchenInfoOrderNo") != null)
				kitchenOrderNo = Integer.parseInt(gastroDescription.getString("KitchenInfoOrderNo"));

			if (gastroDescription.has("KitchenInfoOrderTime") && gastroDescription.getValue("KitchenInfoOrderTime") != null) {
				kitchenOrderTime = DateUtils.parseWithFormat("yyyyMMddHHmmssSSS", gastroDescription.getString("KitchenInfoOrderTime"));
			}

			if (gastroDescription.has("FrozenKOSOrderStatus") && gastroDescription.getValue("FrozenKOSOrderStatus") != null)
				kitchenOrderStatus = KitchenOrderStatus.fromLabel(gastroDescription.getString("FrozenKOSOrderStatus"));

			if (gastroDescription.has("FrozenKOSDoneMessage") && gastroDescription.getValue("FrozenKOSDoneMessage") != null)
				kosDoneMessage = gastroDescription.getString("FrozenKOSDoneMessage");
		}
		if (s.has("AnotherDocOperationDate") && s.getValue("AnotherDocOperationDate") != null) {
			this.anotherDocOperationDate = DateUtils.fromJavaDate(s.getDate("AnotherDocOperationDate"));
		}

		if (s.has("AutomatyczneRecepturyDoParagonu") && s.getValue("AutomatyczneRecepturyDoParagonu") != null) {
			this.automaticRecipes = s.getTable("AutomatyczneRecepturyDoParagonu");
		}

		if (s.has("DocumentDescription") && s.getValue("DocumentDescription") != null)
			this.documentDescription = s.getStruct("DocumentDescription");

		if (s.has("TaxPayerExtId") && s.getValue("TaxPayerExtId") != null)
			this.taxPayerExtId = s.getString("TaxPayerExtId");

		if (s.has("ReceiptRateLogEntries") && s.getValue("ReceiptRateLogEntries") != null)
			this.receiptRateLogEntries = s.getTable("ReceiptRateLogEntries");

		if (s.has("CustomerId") && s.getValue("CustomerId") != null) {
			Integer customerId = s.getInt("CustomerId");
			this.customerId = customerId != null ? customerId : 0;
		}

		// Each row becomes a new item owned by this receipt and is appended after any items
		// already present.
		if (s.has("DocItems") && s.getValue("DocItems") != null) {
			this.docItems = s.getTable("DocItems");
			for (int i = 0; i < docItems.getCount(); i++) {
				UdrStruct node = (UdrStruct) docItems.get(i);
				ReceiptItem item = new ReceiptItem(node, this);

				items.add(item);
			}
		}

		if (s.has("Description") && s.getValue("Description") != null)
			description = s.getString("Description");

		if (s.has("ValueDiscount") && s.getValue("ValueDiscount") != null)
			this.valueDiscount = Decimals.ofBigDecimal(s.getBigDecimal("ValueDiscount"));

		if (s.has("LinkType") && s.getValue("LinkType") != null)
			this.linkType = s.getInt("LinkType");

		if (s.has("PrinterStatus") && s.getValue("PrinterStatus") != null)
			printerStatus = PrinterStatus.fromCode(s.getInt("PrinterStatus"));

		if (s.has("ShiftId") && s.getValue("ShiftId") != null)
			this.shiftId = s.getInt("ShiftId");

		if (s.has("TotalDiscount") && s.getValue("TotalDiscount") != null) {
			final BigDecimal totalDiscountValue = s.getBigDecimal("TotalDiscount");
			if (totalDiscountValue != null) {
				this.totalDiscount = Decimals.ofBigDecimal(totalDiscountValue);
			}
		}
		if (s.has("AddOperatorExtId") && s.getValue("AddOperatorExtId") != null)
			this.addOperatorExtId = s.getString("AddOperatorExtId");

		if (s.has("VatRateInfo") && s.getValue("VatRateInfo") != null)
			this.vatRateInfo = s.getTable("VatRateInfo");

		if (s.has("CustomerInfo") && s.getValue("CustomerInfo") != null)
			this.customerInfo = s.getStruct("CustomerInfo");

		if (s.has("TaxPayerId") && s.getValue("TaxPayerId") != null) {
			Integer taxPayerId = s.getInt("TaxPayerId");
			this.taxPayerId = taxPayerId != null ? taxPayerId : 0;
		}

		if (s.has("StoreId") && s.getValue("StoreId") != null) {
			Integer storeId = s.getInt("StoreId");
			this.storeId = storeId != null ? storeId : 0;
		}

		if (s.has("PostalCode") && s.getValue("PostalCode") != null)
			postalCode = s.getString("PostalCode");

		if (s.has("CCCustomerNumber") && s.getValue("CCCustomerNumber") != null)
			ccCustomerNumber = s.getString("CCCustomerNumber");

		// posId ends up as LocalPosId when present; otherwise it keeps the document's PosId value.
		if (s.has("LocalPosId") && s.getValue("LocalPosId") != null)
			posId = s.getInt("LocalPosId");

		if (s.has("ReasonDescription") && s.getValue("ReasonDescription") != null)
			this.reasonDescription = s.getString("ReasonDescription");

		if (s.has("CCRate") && s.getValue("CCRate") != null)
			ccRate = Decimals.ofBigDecimal(s.getBigDecimal("CCRate"));

		if (s.has("CustomerExtId") && s.getValue("CustomerExtId") != null)
			this.customerExtId = s.getString("CustomerExtId");

		if (s.has("FiscalNumber") && s.getValue("FiscalNumber") != null)
			this.printerNumber = s.getInt("FiscalNumber");

		if (s.has("DeletedVatRateInfo") && s.getValue("DeletedVatRateInfo") != null)
			this.deletedVatRateInfo = s.getTable("DeletedVatRateInfo");

		if (s.has("DateTime") && s.getValue("DateTime") != null)
			creationDate = DateUtils.fromJavaDate(s.getDate("DateTime"));

		if (s.has("DepositReturned") && s.getValue("DepositReturned") != null)
			depositReturned = Decimals.ofBigDecimal(s.getBigDecimal("DepositReturned"));

		if (s.has("ExternalId") && s.getValue("ExternalId") != null) {
			String externalId = s.getString("ExternalId");
			this.externalId = externalId != null ? TextUtils.parseInt(externalId, 0) : 0;
		}

		// Runs after the TransactionUUID key, so ReceiptUuid takes precedence when both are set.
		if (s.has("ReceiptUuid") && s.getString("ReceiptUuid") != null) {
			transactionUuid = s.getString("ReceiptUuid");

		}
		if (s.has("KitchenInfoPosNo") && s.getValue("KitchenInfoPosNo") != null)
			kitchenPosNo = s.getString("KitchenInfoPosNo");

		// Unsupported descriptions from the document are kept, so toDescriptionNodes can write
		// them back.
		if (s.has("NotSupportedDescriptions") && s.getValue("NotSupportedDescriptions") != null) {
			UdrTable notSupportedDescriptions = s.getTable("NotSupportedDescriptions");

			for (int i = 0; i < notSupportedDescriptions.getCount(); i++) {
				UdrStruct node1 = (UdrStruct) notSupportedDescriptions.get(i);
				this.notSupportedDescriptions.add(new ReceiptDescription(this, node1));
			}


		}
		if (s.has("LockedForEditionGastro") && s.getValue("LockedForEditionGastro") != null)
			this.lockedForEditionGastro = s.getBoolean("LockedForEditionGastro");

		if (s.has("DiningOption") && s.getValue("DiningOption") != null)
			this.diningOption = OrderType.fromCode(s.getInt("DiningOption"));

		if (s.has("DeliveryDriverId") && s.getValue("DeliveryDriverId") != null)
			this.deliveryDriverId = s.getIdentifier("DeliveryDriverId");

		if (s.has("PeopleAtTable") && s.getValue("PeopleAtTable") != null)
			this.peopleAtTable = s.getInt("PeopleAtTable");

		if (s.has("ParentFrozenDocId") && s.getValue("ParentFrozenDocId") != null)
			this.parentFrozenDoc = s.getIdentifier("ParentFrozenDocId");
	}

	public void setKitchenPosNo(String kitchenPosNo) {
		modified = true;
		this.kitchenPosNo = kitchenPosNo;
	}

	/**
	 * Returns a new list of the non-storno top-level items, sized for the whole list. Changing it
	 * does not change the receipt.
	 */
	public ArrayList<ReceiptItem> getNonDeletedItems() {
		ArrayList<ReceiptItem> its = new ArrayList<ReceiptItem>(items.size());
		for (ReceiptItem it : items) {
			if (!it.isStorno())
				its.add(it);
		}
		return its;
	}

	public void setKitchenOrderTime(CalendarDate kitchenOrderTime) {
		modified = true;
		this.kitchenOrderTime = kitchenOrderTime;
	}

	/**
	 * Each top-level item is followed by its own sub-items, one level deep. Storno items are
	 * included.
	 */
	public ArrayList<ReceiptItem> getAllItems() {
		ArrayList<ReceiptItem> list = new ArrayList<ReceiptItem>();

		for (ReceiptItem item : items) {
			list.add(item);
			list.addAll(item.getSubItems());
		}

		return list;
	}

	public void setGastroTableNumber(int gastroTableNumber) {
		modified = true;
		this.gastroTableNumber = gastroTableNumber;
	}

	@Override
	public String toString() {
		return String.format("ReceiptId: %d, ExternalId: %d", this.receiptId, this.externalId);
	}

	/**
	 * Kitchen printer numbers over all items and sub-items, storno included, ascending and without
	 * duplicates.
	 */
	public Integer[] getDistinctTaxIds() {
		ArrayList<Integer> taxIds = new ArrayList<>();
		List<ReceiptItem> allReceiptItems = this.getAllItems();
		Iterator<ReceiptItem> itr = allReceiptItems.iterator();

		while (itr.hasNext()) {
			ReceiptItem receiptItem = itr.next();
			List<Integer> receiptItemTaxIds = receiptItem.getProduct().getKitchenPrinterNumbers();
			for (Integer taxId : receiptItemTaxIds) {
				if (!taxIds.contains(taxId))
					taxIds.add(taxId);
			}
		}

		Collections.sort(taxIds);
		return taxIds.toArray(new Integer[0]);
	}

	public void setLastUpdate(CalendarDate lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Integer getAndroBillerFlag() {
		return androBillerFlag;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public int getContainerId() {
		if (containerId == -1)
			containerId = generateContainerId();
		return containerId;
	}

	/**
	 * Ids are appended as given, duplicates included.
	 */
	public void addConnectedIds(List<Integer> connectedDocIds) {
		connectedIds.addAll(connectedDocIds);
	}

	public int getCurrentPriceLevel() {
		return currentPriceLevel;
	}

	public void setParentFrozenDoc(UdrIdentifier parentFrozenDoc) {
		this.parentFrozenDoc = parentFrozenDoc;
	}

	/**
	 * Writes the rows that loadDescriptions reads. Unsupported rows come first, followed by the
	 * known types. The table number, kitchen status, operator login, done message, last edited
	 * pos, editor info, external info and lock flag rows are written every time. This method also
	 * stores "NULL" in kosDoneMessage when it is empty.
	 */
	public UdrStruct[] toDescriptionNodes() {
		ArrayList<UdrStruct> res = new ArrayList<UdrStruct>();
		for (ReceiptDescription desc : notSupportedDescriptions)
			res.add(desc.toNode());

		// Text comment and gastro info are split into rows of at most 255 characters, with
		// ordinals from 0.
		if (!textComment.isEmpty()) {
			String[] lines = TextUtils.splitEvery(TextUtils.limitLength(textComment, 255), 255);
			for (int i = 0; i < lines.length; i++) {
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescDocumentTextComment, i,
						lines[i]).toNode();
				res.add(descRow);
			}
		}

		if (!gastroInfo.isEmpty()) {
			String[] lines = TextUtils.splitEvery(TextUtils.limitLength(gastroInfo, 255), 255);
			for (int i = 0; i < lines.length; i++) {
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescTextInfo, i, lines[i]).toNode();
				res.add(descRow);
			}
		}

		if (kitchenPosNo != null && !kitchenPosNo.isEmpty()) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescKitchenInfoPosNo, 0, kitchenPosNo).toNode();
			res.add(descRow);
		}
		// The order time is written only for these statuses, and only when an order number exists.
		if (kitchenOrderStatus == KitchenOrderStatus.ksDone || kitchenOrderStatus == KitchenOrderStatus.ksWaiting
				|| kitchenOrderStatus == KitchenOrderStatus.ksErrorKitchenConnection
				|| kitchenOrderStatus == KitchenOrderStatus.ksRequested
				|| kitchenOrderStatus == KitchenOrderStatus.ksPartialDone) {
			if (kitchenOrderNo != 0) {
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescKitchenInfoOrderTime, 0, String
						.format("%d", kitchenOrderTime.toGregorianCalendar().getTimeInMillis()))
						.toNode();
				res.add(descRow);
			}
		}

		if (kitchenOrderNo != 0) {
			// Written with two digits, for example 7 as "07". loadDescriptions parses it back to
			// 7.
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescKitchenInfoOrderNo, 0, String.format(
					"%02d", kitchenOrderNo)).toNode();
			res.add(descRow);
		}
		// The kitchen comment goes out as one row with no 255-character split, unlike the text
		// comment.
		if (kitchenComment.length() != 0) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescKitchenComment, 0, kitchenComment).toNode();
			res.add(descRow);
		}

		{
			// The table number is written even when it is 0.
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescGastroTableNumber, 0,
					String.valueOf(gastroTableNumber)).toNode();
			res.add(descRow);
		}

		{
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescFrozenKOSOrderStatus, 0,
					kitchenOrderStatus.getLabel()).toNode();
			res.add(descRow);
		}

		{
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescFrozenKOSOperatorLogin, 0,
					kosOperatorLogin).toNode();
			res.add(descRow);
		}

		if (kosDoneMessage.length() == 0) {
			kosDoneMessage = "NULL";
		}

		{
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescFrozenKOSDoneMessage, 0,
					kosDoneMessage).toNode();
			res.add(descRow);
		}


		// Unknown writes no row. A receipt loaded with unrecognised text keeps that row among the
		// unsupported descriptions instead.
		switch (applicationType) {
		case PcPos: {
			ReceiptDescription anRec = new ReceiptDescription(this, ReceiptDescType.DescApplicationType, 0, "PcPos");
			res.add(anRec.toNode());
			break;
		}
		case AndroBiller: {
			ReceiptDescription anRec = new ReceiptDescription(this, ReceiptDescType.DescApplicationType, 0,
					"AndroBiller");
			res.add(anRec.toNode());
			break;
		}
		default:

			break;
		}

		{
			UdrStruct descRow = new ReceiptDescription(this,
					ReceiptDescType.DescFrozenReceiptLastEditedPosId, 0, frozenReceiptLastEditedPosId).toNode();
			res.add(descRow);
		}

		{
			// For example, price level 2 and container 345 give "NONE;0;2;false;345".
			// loadDescriptions reads fields 2 and 4 back. Calling getContainerId here assigns a
			// container id if none exists.
			String recEditorInfo = String.format("NONE;0;%d;false;%d", currentPriceLevel, getContainerId());
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescRecEditorInfo, 0, recEditorInfo).toNode();
			res.add(descRow);
		}

		{
			// For example, systemNumber 0 and extRecNumber 4 give "null;null;null;4;" followed by
			// the current time in milliseconds. loadDescriptions reads fields 2 and 3.
			String extRecInfo = String.format("null;null;%s;%d;%d",
					(systemNumber == 0 ? "null" : String.valueOf(systemNumber)), extRecNumber,
					DateUtils.now().toGregorianCalendar().getTimeInMillis());
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescExtRecInfo, 0, extRecInfo).toNode();
			res.add(descRow);
		}

		if (transactionUuid != null) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescTransactionUUID, 0, transactionUuid)
					.toNode();
			res.add(descRow);
		}

		if (cashierShiftType.length() != 0) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescCashierShiftType, 0,
					cashierShiftType).toNode();
			res.add(descRow);
		}
		addDescriptionLines(res, randomText1, ReceiptDescType.DescRandomText1);
		addDescriptionLines(res, randomText2, ReceiptDescType.DescRandomText2);
		addDescriptionLines(res, randomText3, ReceiptDescType.DescRandomText3);
		addDescriptionLines(res, randomText4, ReceiptDescType.DescRandomText4);
		addDescriptionLines(res, randomText5, ReceiptDescType.DescRandomText5);
		addDescriptionLines(res, randomText6, ReceiptDescType.DescRandomText6);
		addDescriptionLines(res, randomText7, ReceiptDescType.DescRandomText7);
		addDescriptionLines(res, randomText8, ReceiptDescType.DescRandomText8);
		addDescriptionLines(res, randomText9, ReceiptDescType.DescRandomText9);
		addDescriptionLines(res, randomText10, ReceiptDescType.DescRandomText10);
		// The advance id is written only for advance documents, even when it is set on other
		// types.
		if (receiptAdvanceId.length() != 0) {
			if (getDocumentType() == DocumentType.dtReceiptAdvance) {
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescReceiptAdvanceID, 0,
						receiptAdvanceId).toNode();
				res.add(descRow);
			}

		}

		// The phrase id is written only when it is positive. loadDescriptions uses -1 as its
		// fallback, so a missing or unparsable id is never written back.
		if (phraseId > 0) {
			{
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescPhraseId, 0,
						String.valueOf(phraseId)).toNode();
				res.add(descRow);
			}
		}
		if (!phraseText.isEmpty()) {
			{
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescPhraseText, 0, phraseText).toNode();
				res.add(descRow);
			}
		}

		if (!realizationDate.isEmpty()) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescDateRealizationShoper, 0,
					realizationDate).toNode();
			res.add(descRow);

		}

		if (serviceRequestId != null) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.ServiceRequestId, 0, serviceRequestId)
					.toNode();
			res.add(descRow);
		}
		{// DescLockedForEditionGastro
			// The lock flag is written as "true" or "false", which loadDescriptions reads with
			// Boolean.valueOf.
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescLockedForEditionGastro, 0,
					String.valueOf(lockedForEditionGastro)).toNode();
			res.add(descRow);
		}

		if (androBillerFlag != null) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.AndroBillerFlag, 0,
					String.valueOf(androBillerFlag)).toNode();
			res.add(descRow);
		}

		if (diningOption != null) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescDiningOption, 0,
					String.valueOf(diningOption.getCode())).toNode();
			res.add(descRow);
		}

		if (deliveryDriverId != null) {
			try {
				// The factory turns the identifier into the number that loadDescriptions later
				// passes back to create.
				UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescDeliveryDriverId, 0,
						String.valueOf(VelmeVanFactoryProvider.getFactory().getValue(deliveryDriverId))).toNode();
				res.add(descRow);
			} catch (UdrException ex) {
				// omijamy jesli nie jest mozliwe pobranie id kierowcy
			}
		}

		if (peopleAtTable != null) {
			UdrStruct descRow = new ReceiptDescription(this, ReceiptDescType.DescPeopleAtTable, 0,
					String.valueOf(peopleAtTable)).toNode();
			res.add(descRow);
		}

		// Returns the rows in the order they were built, unsupported descriptions first.
		return res.toArray(new UdrStruct[] {});
	}

	public void setLoyaltyInfo(PaymentPlanInsert loyaltyInfo) {
		this.loyaltyInfo = loyaltyInfo;
	}

	public OrderType getDiningOption() {
		return diningOption;
	}

	public void setPeopleAtTable(Integer peopleAtTable) {
		this.peopleAtTable = peopleAtTable;
	}
}

package app.data;

import android.util.Pair;

import app.filter.criteria.ReportFilter;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptList;
import pl.com.galnolix.android.androbonownik.R;

/**
 * Settings, records and document metadata, layered on DataSource.
 */
public interface DataRepository extends DataSource {
    long getTimestamp();

    String getConfigValue(final String group, final String name) throws DataException;

    /**
     * Each group's numeric code, two-digit text code and sort index all follow its position. For
     * example, gtu07 is 7, "07" and 7.
     */
    public enum TaxGroup {
        gtu00(0, "00", R.string.taxGroup00, 0),
        gtu01(1, "01", R.string.taxGroup01, 1),
        gtu02(2, "02", R.string.taxGroup02, 2),
        gtu03(3, "03", R.string.taxGroup03, 3),
        gtu04(4, "04", R.string.taxGroup04, 4),
        gtu05(5, "05", R.string.taxGroup05, 5),
        gtu06(6, "06", R.string.taxGroup06, 6),
        gtu07(7, "07", R.string.taxGroup07, 7),
        gtu08(8, "08", R.string.taxGroup08, 8),
        gtu09(9, "09", R.string.taxGroup09, 9),
        gtu10(10, "10", R.string.taxGroup10, 10),
        gtu11(11, "11", R.string.taxGroup11, 11),
        gtu12(12, "12", R.string.taxGroup12, 12),
        gtu13(13, "13", R.string.taxGroup13, 13);

        private final int labelResId;
        private final int numericCode;
        private final String stringCode;
        private final int sortIndex;

        TaxGroup(final int numericCode, final String stringCode, final int labelResId, final int sortIndex) {
            this.numericCode = numericCode;
            this.stringCode = stringCode;
            this.labelResId = labelResId;
            this.sortIndex = sortIndex;
        }

        /**
         * Only the exact two-character code matches, so "7" does not match "07". Unmatched or null
         * codes fall back to gtu00 rather than failing.
         */
        public static TaxGroup fromStringCode(final String searchedCode) {
            for (final TaxGroup taxGroup : TaxGroup.values()) {
                if (taxGroup.stringCode.equals(searchedCode)) {
                    return taxGroup;
                }
            }
            return TaxGroup.gtu00;
        }

        public int getNumericCode() {
            return this.numericCode;
        }

        public String getStringCode() {
            return this.stringCode;
        }
    }

    /**
     * Values 4 to 8 have no entry. fromValue maps them, and any other unlisted value, to
     * id99_Unknown (9999).
     */
    public enum IdType {
        id00_None(0),
        id01_Nip(1),
        id02_Pesel(2),
        id03_Regon(3),

        id09_Other(9),
        id99_Unknown(9999);

        private final int numericValue;

        private IdType(int dbValue) {
            this.numericValue = dbValue;
        }

        public static IdType fromValue(final int value) {
            for (final IdType type : values()) {
                if (type.numericValue == value) {
                    return type;
                }
            }
            return id99_Unknown;
        }

        public int getNumericValue() {
            return this.numericValue;
        }
    }

    /**
     * Codes are explicit and not contiguous: 20, 23 to 26 and 28 to 30 are absent. Because of the
     * gaps, ordinal() cannot stand in for getCode().
     */
    public enum ReceiptRelationType {
        rtr00_default(0),
        rtr01_invoiceToReceipt(1),
        rtr02_refundToReciept(2),
        rtr03_cashTransferToRefund(3),
        rtr04_formulaToReceipt(4),
        rtr05_formulaCorrectiveToRefund(5),
        rtr06_reclamationForReceipt(6),
        rtr07_returnForDocument(7),
        rtr08_packagesRotationToReceipt(8),
        rtr09_temporaryDocumentToReceipt(9),
        rtr10_previousVersionToReceipt(10),
        rtr11_safeCloseToOpen(11),
        rtr12_safeInventoryPayIn(12),
        rtr13_safeInventoryPayOut(13),
        rtr14_frozenToFrozen(14),
        rtr15_refundToReclamation(15),
        rtr16_receiptToFrozen(16),
        rtr17_invoiceToFrozen(17),
        rtr18_payInToInvoiceVat(18),
        rtr19_cashierShiftsGroup(19),
        rtr21_invoiceCorrectionToInvoice(21),
        rtr22_receiptToOrder(22),
        rtr27_documentToDocument(27),
        rtr31_DRSCouponIssueToReceipt(31),
        rtr32_completionToDocument(32),
        rtr33_DRSPackBagEventToPackBag(33),

        rtrXX_Unknown(9999);

        private final int code;

        private ReceiptRelationType(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Field selectors passed to DataSource.openStream. The entries carry no explicit codes, so
     * anything relying on ordinal() shifts if they are reordered or inserted.
     */
    public enum ProductField {
        ifAll,
        ifProductId,
        ifName,
        ifAbbrevName,
        ifVatRateId,
        ifUnitNameId,
        ifProductType,
        ifDescription1,
        ifDescription2,
        ifDescription3,
        ifDescription4,
        ifDescription5,
        ifLocation,
        ifPrice1,
        ifPrice2,
        ifPrice3,
        ifPrice4,
        ifPricePurchaseNetto,
        ifGroupId,
        ifPackageId,
        ifDefaultBarcode,
        ifGastroAttribs,
        ifKitchenPrinterNumber,
        ifPriceModifyLevel,
        ifGastroSetElements,
        ifExternalId,
        ifIsActive,
        ifFavorite,
        ifImageLink,
        ifPrecission,
        ifSoldAmount,
        ifSoldValue,
        isStockAmount,
        ifHideOnPos,
        ifZestawJakoReceptura,
        ifOrderByDefaultBarcode,
        ifOrderByDefaultBarcodeAsc,
        ifOrderByDefaultBarcodeDesc,
        ifTangoBarcode,
        ifQuantity,
        ifTotalBrutto,
        ifDishByWeight,
        ifPytacCzyWyslacNaDrukarki,
        ifUnitNameIdForUnitPrice,
        ifPkwiu,
        ifIndeks,
        ifKodSklepu,
        ifNotatka2,
        ifNotatka4,
        ifCentrTowId,
        ifOriginCountryId,
        ifClosureStatus,
        ifSaleReceivingDeadline,
        ifSaleOrderDeadline,
        ifTangoProductName,
        ifAdditionalCodePrintedOnLabels;
    }

    /**
     * Each entity names its id column. Entities listed with "" return "" from getIdColumnName, not
     * null.
     */
    public enum EntityType {
        Config(
            ""),
        Pos(
            "PosId"),
        PosGroup(
            "PosGroupId"),
        Operator(
            "OperatorId"),
        OperatorConfig(
            ""),
        OperatorProfile(
            "ProfileId"),
        Barcode(
            ""),
        ProductDescription(
            ""),
        Product(
            "ProductId"),
        ProductGroup(
            "GroupId"),
        VatRate(
            "VatRateId"),
        VatRateLtr(
            ""),
        UnitName(
            "UnitNameId"),
        ReceiptDescription(
            ""),
        ReceiptItem(
            ""),
        ReceiptItemIndex(
            ""),
        ReceiptItemRule(
            ""),
        ReceiptCurrency(
            ""),
        ReceiptPayment(
            ""),
        ReceiptPaymentBon(
            ""),
        ReceiptVat(
            ""),
        ReceiptPoints(
            ""),
        ReceiptPointsParam(
            ""),
        Receipt(
            ""),
        ReceiptToReceipt(
            ""),
        PaymentPlan(
            ""),
        GastroElement(
            ""),
        GastroElementList(
            ""),
        ProductGroupTree(
            ""),
        PosDocCounter(
            ""),
        FiscalReportVat(
            ""),
        FiscalReport(
            ""),
        OperatorShift(
            "ShiftId"),
        Currency(
            ""),
        PaymentForm(
            ""),
        BarcodeFormat(
            ""),
        ProfileConfig(
            ""),
        Customer(
            ""),
        CustomerDescription(
            ""),
        FiscalReportECopy(
            "ReportId"),
        GastroTransition(
            ""),
        CustomerCardFormat(
            "CustomerCardFormatId"),
        DiscountLevel(
            "LevelNumber"),
        DiscountDefined(
            "DiscountDefinedId"),
        Country(
            "CountryId"),
        RadDiscountDefinition(
            ""),
        Store(
            ""),
        Stock(
            ""),
        CustomerCard(
            ""),
        CustomerAccount(
            ""),
        PointsRule(
            ""),
        PointsRuleParam(
            ""),
        PointsRuleProduct(
            ""),
        PointsRuleProductCode(
            ""),
        Image(
            ""),
        ImageParam(
            ""),
        ImageRelation(
            ""),
        Phrase(
            "PhraseId"),
        LogTypeDef(
            "TypeId"),
        LogOperation(
            "OperationId"),
        LogValChangeNum(
            "ValChangeId"),
        /**
         * This shares "ValChangeId" with LogValChangeNum.
         */
        LogValChangeTxt(
            "ValChangeId"),
        CodeDefinition(
            "CodeDefId"),
        CodeDefinitionElement(
            ""),
        ProdOpak(
            ""),
        FrakcjaDRS(
            "FrakId"),
        PosOpakDRS(
            "PosOpakId"),
        PosDaneOpakDRS(
            ""),
        PosKuponDRS(
            "PosKuponId"),
        LotControlProfile(
            "LotProfileId"),
        PosNumDok(
            "");

        private final String idColumnName;

        private EntityType(String idName) {
            this.idColumnName = idName;
        }

        public String getIdColumnName() {
            return this.idColumnName;
        }
    }

    /**
     * The codes 0 to 6 match declaration order.
     */
    public enum PaymentType {
        pt00_Cash(0, R.string.paymentCash),
        pt01_Credit(1, R.string.paymentCredit),
        pt02_Card(2, R.string.paymentCard),
        pt03_Check(3, R.string.paymentCheck),
        pt04_Coupon(4, R.string.paymentCoupon),
        pt05_Moneytransfer(5, R.string.paymentMoneyTransfer),
        pt06_Other(6, R.string.paymentOther);

        private final int code;
        private final int labelResId;

        PaymentType(final int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        /**
         * Any code outside 0 to 6 maps to pt00_Cash, not to an error.
         */
        public static PaymentType fromCode(final int code) {
            for (PaymentType ptRec : PaymentType.values()) {
                if (ptRec.code == code) {
                    return ptRec;
                }
            }
            return PaymentType.pt00_Cash;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Each type has a stored code and, for a few, a paired ReceiptRelationType; the rest carry
     * null. Codes fall in separate ranges (1 to 46, 1001 to 1156, 1998, 5001 to 5021) with gaps
     * between.
     */
    public enum DocumentType {
        dtReceipt(1, ReceiptRelationType.rtr16_receiptToFrozen, R.string.docReceipt),
        dtCashIn(3, null, R.string.docCashIn),
        dtCashOut(4, null, R.string.docCashOut),
        dtDocumentOnOpen(5, null, R.string.docGeneric),
        dtDocumentOnClose(6, null, R.string.docGeneric),
        dtReturnToReceipt(8, ReceiptRelationType.rtr02_refundToReciept, R.string.docReturnToReceipt),
        dtInvoiceFromReceipt(9, ReceiptRelationType.rtr01_invoiceToReceipt, R.string.docInvoiceFromReceipt),
        dtFormula(10, ReceiptRelationType.rtr04_formulaToReceipt, R.string.docGeneric),
        dtReceiptExternalRelease(13, null, R.string.docGeneric),
        dtFrozenReceipt(20, null, R.string.docFrozenReceipt),
        dtInvoice(29, ReceiptRelationType.rtr17_invoiceToFrozen, R.string.docInvoice),
        dtInvoiceCorrection(30, ReceiptRelationType.rtr21_invoiceCorrectionToInvoice, R.string.docInvoiceCorrection),
        dtDocumentOnCloseGroup(32, null, R.string.docGeneric),
        dtOrderFromCustomer(33, null, R.string.docGeneric),
        dtFrozenInventory(36, null, R.string.docGeneric),
        dtDRSCouponIssue(44, null, R.string.docGeneric),
        dtDRSPackBag(45, null, R.string.docGeneric),
        dtDRSPackBagEvent(46, ReceiptRelationType.rtr33_DRSPackBagEventToPackBag, R.string.docGeneric),

        dtDeliveryExternal(1001, null, R.string.docDeliveryExternal),
        dtOrderInternal(1003, null, R.string.docGeneric),
        dtInventory(1005, null, R.string.docGeneric),
        dtReturnToSupplier(1010, null, R.string.docGeneric),
        dtOrderExternal(1012, null, R.string.docGeneric),
        dtWZ(1015, null, R.string.docGeneric),
        dtReturnablePackaging(1016, null, R.string.docGeneric),
        dtRW(1021, null, R.string.docGeneric),
        dtBO(1022, null, R.string.docGeneric),
        dtMW(1023, null, R.string.docGeneric),
        dtReceiptAdvance(1025, null, R.string.docGeneric),
        dtMP(1026, null, R.string.docGeneric),
        dtPW(1027, null, R.string.docGeneric),
        dtMMW(1028, null, R.string.docGeneric),
        dtMMP(1029, null, R.string.docGeneric),
        dtReturnFromCustomer(1031, null, R.string.docGeneric),
        dtReturnablePackagingDRS(1034, null, R.string.docGeneric),
        dtInventData(1156, null, R.string.docGeneric),

        dtTemplate(1998, null, R.string.docGeneric),
        dtSms(5001, null, R.string.docGeneric),
        dtKitchenOrder(5010, null, R.string.docGeneric),
        dtLocation(5020, null, R.string.docGeneric),
        dtLocalEditCompletion(5021, null, R.string.docGeneric),

        dtUnknown(9999, null, R.string.docGeneric);

        private final int code;
        private final ReceiptRelationType relationType;
        private final int labelResId;

        private DocumentType(
            int code,
            ReceiptRelationType receiptRelation,
            int labelResId
        ) {
            this.code = code;
            this.relationType = receiptRelation;
            this.labelResId = labelResId;
        }

        /**
         * Any unlisted code maps to dtUnknown, whose own code is 9999.
         */
        public static DocumentType fromCode(int code) {
            for (final DocumentType rt : DocumentType.values()) {
                if (rt.code == code)
                    return rt;
            }
            return dtUnknown;
        }

        public int getCode() {
            return this.code;
        }
    }

    Receipt loadReceipt(final int receiptId, final int posId) throws DataException;


    int deleteRecords(ReportFilter... filters) throws DataException;

    ReceiptList queryReceipts(ReceiptFilter... filters) throws DataException;

    Pair<Integer, Integer> rangeOf(ReportFilter... filters) throws DataException;

    int countRecords(ReportFilter[] filters) throws DataException;

    int getDocCounter(DataRepository.DocumentType docType) throws DataException;

    void saveDocCounter(DataRepository.DocumentType docType, int docNr) throws DataException;
}

/*
 * Lists the known receipt description type codes and maps numeric codes read from storage to
 * constants. fromCode scans all constants for a matching code. An unmatched code returns
 * DescNotKnown and is stored on that single constant, so getCode on DescNotKnown reports the code
 * of the latest unmatched lookup rather than 9999. Codes are not contiguous, so a constant's
 * position in the list says nothing about its code.
 */
package app.payment.model;

public enum ReceiptDescType {

    DescDefault(0),
    DescDocumentTextComment(1),
    DescReceipRefundCashOutDescription(2),
    DescInvoiceAddtionalInfoRegistrationNumber(3),
    DescInvoiceAddtionalInfoName(4),
    DescInvoiceAddtionalInfoMeterInfo(5),
    DescInvoiceAddtionalInfoComment(6),
    DescInvoiceAddtionalInfoCarType(7),
    DescDocumentSource(8),
    DescZmianaTime(9),
    DescTextInfo(10),
    DescKitchenInfo(11),
    DescExportedReceipt(12),
    DescSendedPart(13),
    DescPcmCustomerId(14),
    DescNotChangeStockOnPcmSynchronization(15),
    DescAirlineTicket(16),
    DescReceiptQuestion(17),
    DescKitchenComment(18),
    DescGastroTableNumber(19),
    DescRecEditorInfo(20),
    DescTandems(21),
    DescExtRecInfo(22),
    DescExtRecItemsInfo(23),
    DescChangedByFifo(24),
    DescUpdatetByPcm(25),
    DescGastroComments(26),
    DescReceiptPaymentHistory(27),
    DescReclamationReason(28),
    DescReclamationRealisation(29),
    DescReclamationDecision(30),
    DescOperationDateAfterAccept(31),
    DescFrozenKitchenOrderStatus(32),
    DescInventoryLotCleared(33),
    DescCustomerNip(34),
    DescApplicationType(35),
    DescReturnType(36),
    DescItemTandemGroup(37),
    DescItemTandemParent(38),
    DescKitchenInfoPosNo(39),
    DescKitchenInfoOrderNo(40),
    DescKitchenInfoOrderTime(41),
    DescFrozenKOSOrderStatus(42),
    DescFrozenKOSOperatorLogin(43),
    DescFrozenKOSDoneMessage(44),
    DescReceiptRefundComment2(45),
    DescTransactionUUID(46),
    ServiceRequestId(49),
    DescSmsSentDateTime(51),
    DescFrozenReceiptLastEditedPosId(53),
    DescLockedForEditionGastro(57),
    DescDrukNazwa(59),
    DescDrukNIP(60),
    DescDrukUlica(61),
    DescDrukKod(62),
    DescDrukMiasto(63),
    DescDrukAdres(64),
    DescCashierShiftType(91),
    AndroBillerFlag(94),
    DescRandomText1(101),
    DescRandomText2(102),
    DescRandomText3(103),
    DescRandomText4(104),
    DescRandomText5(105),
    DescRandomText6(106),
    DescRandomText7(107),
    DescRandomText8(108),
    DescRandomText9(109),
    DescRandomText10(110),
    DescDeliveryDriverId(114),
    
    DescDateRealizationShoper(126),
    DescReceiptAdvanceID(132),
    DescPhraseId(133),
    DescPhraseText(134),
    DescStockReservation(137),
    DescComplement(142),
    DescLastUpdateFromPCMarket(143),

    DescInventInfo(171),
    DescInventDocSendStatus(173),
    DescEStorageHopShop(174),
    DescNrSesjiKsef(186),
    DescNrReferencyjnyKsef(187),
    DescNrReferencyjnyElementuKseF(188),
    DescBladKsef(189),
    DescStatusWysylkiKsef(190),
    DescAcquisitionTimestampKsef(191),
    DescNrFakturyKSeF(192),
    DescNrUPO(194),
    DescRodzajWysylkiDokumentuDoKsef(195),
    DescContractBillingPeriodNumber(197),
    DescContractBillingPeriodDate(198),

    DescDiningOption(214),
    DescPeopleAtTable(215),
    DescSalesWithoutStock(217),
    DescCompleter(222),
    DescRelatedDocument(223),
    DescRelatedReceiptNo(224),
    DescDocumentPurpose(225),
    DescDRSFractionCode(226),
    DescDRSPackBagCode(227),
    DescDRSPackBagDateClose(228),
    DescTargetDocType(229),
    DescDRSSendErrorMessage(230),
    DescDRSCouponEmitted(231),
    DescDRSMixFractions(233),
    DescLinkFakturyKsef(237),
    DescDRSCouponSendStatus(239),
    DescObrotOpakDrsDocName(245),
    DescObrotOpakZwrotnymiDocName(248),
    DescPayments(250),
    
    /**
     * Its own code 9999 only identifies it inside getCode; callers see fallbackCode instead.
     */
    DescNotKnown(9999);

    /**
     * This is mutable state on an enum constant. Because DescNotKnown is one shared instance,
     * every holder of it sees the value set by the latest unmatched fromCode call, and it reads 0
     * before any such call.
     */
    private int fallbackCode = 0;

    /**
     * Zwraca kod typu opisu. Dla DescNotKnown zwraca kod zapamiętany
     * przy ostatnim nieudanym wyszukiwaniu w fromCode.
     * @return Kod typu opisu
     */
    public int getCode() {
        // For example, after fromCode(300) returns DescNotKnown, getCode() gives 300; any other
        // constant gives its declared code, such as 19 for DescGastroTableNumber.
        return code == DescNotKnown.code ? fallbackCode : code;
    }

    private final int code;

    private ReceiptDescType(int code) {
        this.code = code;
    }

    /**
     * Package-private, so only classes in this package, such as ReceiptDescription, resolve codes;
     * each call scans every constant in turn.
     */
    static ReceiptDescType fromCode(int descCode) {
        for (ReceiptDescType type : ReceiptDescType.values()) {
            if (type.code == descCode) {
                return type;
            }
        }
        // A lookup of 9999 matches DescNotKnown in the loop and returns before this line, so
        // fallbackCode keeps its previous value.
        DescNotKnown.fallbackCode = descCode;
        return DescNotKnown;
    }

}

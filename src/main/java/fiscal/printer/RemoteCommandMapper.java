/*
 * Converts printer commands and receipt documents into UdrStruct records and reads error
 * information back from result records. toFunctionMap turns a RemoteCommand into a record whose
 * Function field holds the name from commandName. receiptToMap flattens a Document together with
 * its active and done items, passing each item through itemToMap. On the way back, hasResult reads
 * the Result flag and throwIfException rebuilds a PrinterException from an Exception sub-record,
 * mapping its numeric type through toErrorType. Every method is static and the class keeps no
 * fields.
 */
package fiscal.printer;

import app.document.Document;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrStruct;
import udr.model.UdrTable;

class RemoteCommandMapper {
    /**
     * Constants are lower camel case. commandName gives each one its record name with the first
     * letter capitalised, so printRTAP becomes PrintRTAP; a new constant needs a matching case
     * there.
     */
    enum RemoteCommand {
        beginFiscalReceipt,
        cancelReceipt,
        cashIn,
        cashOut,
        closeConnection,
        displayMessage,
        endFiscalReceipt,
        getDeviceDateTime,
        getMaxLinesCount,
        getPrinterStatus,
        getRecItemRoundupMethod,
        initialize,
        isCashCalculated,
        isDepositAsOnlyItemAllowed,
        isDepositInFirstLineAllowed,
        isDepositReturnedInFirstLineAllowed,
        isInTransaction,
        isPackageFractionalQuantityAllowed,
        operatorLogOff,
        operatorLogOn,
        paperFeed,
        printCustomReport,
        printDailyReport,
        printPeriodicReport,
        printRecItem,
        printRecPackage,
        printSubTotal,
        printTotalCash,
        setParams,
        stornoRecItem,
        stornoRecPackage,
        openDrawer,
        printRTAP,
        printRTAS,
        printRTAN,
        printRTC,
        printRTD,
        printRTE,

        /**
         * IsZeroTotalizersAllowed
         */
        isZeroTotalizersAllowed,
        printKitchenDoc,
        printPreliminaryBill,
        printOrderNumber,
        vatInvoiceBegin,
        vatInvoicePrintItem,
        vatInvoiceEnd,
        vatInvoice,
        isVatInvoiceSupported, printTransportOrder, getMaxPackagesLinesOnReceiptTrCount, getMaxPackagesLinesOnPackageTrCount
    }


    /**
     * Builds one flat record per item under fixed key names. String getters are stored as
     * returned, booleans and ints directly, and quantity and unit price are converted to double.
     */
    private static UdrStruct itemToMap(Document.DocumentItem item) throws DataException {
        DataRecordBuilder map = new DataRecordBuilder();
        map.putString("CommentsToGastroSetItem", item.getGastroSetComment());
        map.putString("CommentsToItem", item.getComment());
        map.putString("Description1", item.getDescription1());
        map.putString("Description2", item.getDescription2());
        map.putString("Description3", item.getDescription3());
        map.putString("Description4", item.getDescription4());
        map.putString("Description5", item.getDescription5());
        map.putString("GastroSetName", item.getGastroSetName());
        map.putString("ItemName", item.getName());
        // String.valueOf sends a null UUID as "null".
        map.putString("UUID", String.valueOf(item.getUuid()));
        // ParentUUID goes through the same String.valueOf conversion, so a null parent also
        // arrives as "null".
        map.putString("ParentUUID", String.valueOf(item.getParentUuid()));
        map.putString("StornoType", item.getStornoType());
        map.putInt("ItemId", item.getItemId());
        map.putInt("ItemOrder", item.getItemOrder());
        map.putBoolean("Changed", item.isChanged());
        map.putBoolean("ChangedOnlyGastroComment", item.isChangedOnlyGastroComment());
        map.putBoolean("Finalized", item.isFinalized());
        map.putBoolean("FirstGastroSetItem", item.isFirstGastroSetItem());
        map.putBoolean("FormulaItem", item.isFormulaItem());
        map.putBoolean("GastroSetItem", item.isGastroSetItem());
        map.putBoolean("ItemStorno", item.isStorno());
        // Quantity and price must be non-null, since doubleValue is called on them.
        map.putDouble("ItemQuantity", item.getQuantity().doubleValue());
        map.putDouble("Price", item.getPriceUnit().doubleValue());
        ListBuilder table = new ListBuilder(UdrStruct.UdrType.STRUCT);
        // Each gastro comment becomes a one-field record. An empty array still writes an
        // empty list, never an absent key.
        for (int i = 0; i < item.getGastroComments().length; i++) {
            DataRecordBuilder r = new DataRecordBuilder();
            r.putString("GastroComments", item.getGastroComments()[i]);
            table.add(r);
        }
        map.putList("SelectedGastroComments", table);
        return map;
    }

    /**
     * Array order is kept, so each list position matches the item's index in the input, and an
     * empty array gives an empty list.
     */
    private static UdrTable itemsToList(Document.DocumentItem[] items) throws DataException {
        ListBuilder table = new ListBuilder(UdrStruct.UdrType.STRUCT);
        for (int i = 0; i < items.length; i++) {
            table.add(itemToMap(items[i]));
        }
        return table;
    }

    /**
     * Returns the builder, not a finished record, so more fields can be added after Function. An
     * exception from commandName propagates unchanged.
     */
    static DataRecordBuilder toFunctionMap(RemoteCommand command) throws PrinterCommandException {
        DataRecordBuilder map = new DataRecordBuilder();
        map.putString("Function", commandName(command));
        return map;
    }

    /**
     * Codes 0 to 3 map to IO_ERROR, LINE_ERROR, TRANSACTION_ERROR and OPERATION_NOT_POSSIBLE, and
     * any other value, such as 7 or -1, falls back to IO_ERROR. A null argument is unboxed and
     * throws NullPointerException, which is why throwIfException calls this only with a non-null
     * type.
     */
    static PrinterException.ErrorType toErrorType(Integer type) {
        if (type.intValue() == 0) {
            return PrinterException.ErrorType.IO_ERROR;
        }
        if (type.intValue() == 1) {
            return PrinterException.ErrorType.LINE_ERROR;
        }
        if (type.intValue() == 2) {
            return PrinterException.ErrorType.TRANSACTION_ERROR;
        }
        if (type.intValue() == 3) {
            return PrinterException.ErrorType.OPERATION_NOT_POSSIBLE;
        }
        return PrinterException.ErrorType.IO_ERROR;
    }

    /**
     * Returns normally when the Exception sub-record is missing or has no Message; in every other
     * case it throws.
     */
    static void throwIfException(UdrStruct result) throws PrinterException {
        UdrStruct exception = result.getStruct("Exception");
        // no readable exception entry in the result
        if (exception != null) {
            // Each optional field is read only when its key is present, so an absent key becomes
            // null instead of raising a DataException.
            String message = exception.contains("Message") ? exception.getString("Message") : null;
            String cause = exception.contains("CauseMessage") ? exception.getString("CauseMessage") : null;
            Integer type = exception.contains("Type") ? exception.getInteger("Type") : null;
            Integer code = exception.contains("NativeCode") ? exception.getInteger("NativeCode") : null;
            String nmsg = exception.contains("NativeMessage") ? exception.getString("NativeMessage") : null;
            // Three shapes are built. With both cause and type, a NamedValue carries the mapped
            // type, the native code and the native message. With a cause but no type, only the
            // cause is attached. With no cause, only the message is kept, and type, code and
            // native message are dropped.
            if (message != null) {
                PrinterException sourceException = null;
                if (cause != null) {
                    if (type != null) {
                        // A missing NativeCode becomes 0 and a missing NativeMessage becomes "";
                        // for example, Type 3 without a code gives OPERATION_NOT_POSSIBLE with
                        // code 0.
                        sourceException = new PrinterException(message, new NamedValue(toErrorType(type), code != null ? code.intValue() : 0, nmsg != null ? nmsg : ""), new Exception(cause));
                    } else {
                        sourceException = new PrinterException(message, new Exception(cause));
                    }
                } else {
                    sourceException = new PrinterException(message);
                }
                throw sourceException;
            }
        }
    }

    /**
     * Every current RemoteCommand constant has a case, so the default branch is reached only if a
     * constant is added without a matching case. A null command throws NullPointerException at the
     * switch before any case runs.
     */
    static String commandName(RemoteCommand command) throws PrinterCommandException {
        switch (command) {
            case beginFiscalReceipt:
                return "BeginFiscalReceipt";
            case cancelReceipt:
                return "CancelReceipt";
            case cashIn:
                return "CashIn";
            case cashOut:
                return "CashOut";
            case closeConnection:
                return "CloseConnection";
            case displayMessage:
                return "DisplayMessage";
            case endFiscalReceipt:
                return "EndFiscalReceipt";
            case getDeviceDateTime:
                return "GetDeviceDateTime";
            case getMaxLinesCount:
                return "GetMaxLinesCount";
            case getMaxPackagesLinesOnReceiptTrCount:
                return "GetMaxPackagesLinesOnReceiptTrCount";
            case getMaxPackagesLinesOnPackageTrCount:
                return "GetMaxPackagesLinesOnPackageTrCount";
            case getPrinterStatus:
                return "GetPrinterStatus";
            case getRecItemRoundupMethod:
                return "GetRecItemRoundupMethod";
            case initialize:
                return "Initialize";
            case isCashCalculated:
                return "IsCashCalculated";
            case isDepositAsOnlyItemAllowed:
                return "IsDepositAsOnlyItemAllowed";
            case isDepositInFirstLineAllowed:
                return "IsDepositInFirstLineAllowed";
            case isDepositReturnedInFirstLineAllowed:
                return "IsDepositReturnedInFirstLineAllowed";
            case isInTransaction:
                return "IsInTransaction";
            case isPackageFractionalQuantityAllowed:
                return "IsPackageFractionalQuantityAllowed";
            case openDrawer:
                return "OpenDrawer";
            case operatorLogOff:
                return "OperatorLogOff";
            case operatorLogOn:
                return "OperatorLogOn";
            case paperFeed:
                return "PaperFeed";
            case printCustomReport:
                return "PrintCustomReport";
            case printDailyReport:
                return "PrintDailyReport";
            case printPeriodicReport:
                return "PrintPeriodicReport";
            case printRecItem:
                return "PrintRecItem";
            case printRecPackage:
                return "PrintRecPackage";
            case printRTAP:
                return "PrintRTAP";
            case printRTAS:
                return "PrintRTAS";
            case printRTAN:
                return "PrintRTAN";
            case printRTC:
                return "PrintRTC";
            case printRTD:
                return "PrintRTD";
            case printRTE:
                return "PrintRTE";
            case printSubTotal:
                return "PrintSubTotal";
            case printTotalCash:
                return "PrintTotalCash";
            case setParams:
                return "SetParams";
            case stornoRecItem:
                return "StornoRecItem";
            case stornoRecPackage:
                return "StornoRecPackage";
            case isZeroTotalizersAllowed:
                return "IsZeroTotalizersAllowed";
            case printKitchenDoc:
                return "PrintKitchenDoc";
            case printPreliminaryBill:
                return "PrintPreliminaryBill";
            case printOrderNumber:
                return "PrintOrderNumber";
            case vatInvoiceBegin:
                return "VatInvoiceBegin";
            case vatInvoicePrintItem:
                return "VatInvoicePrintItem";
            case vatInvoiceEnd:
                return "VatInvoiceEnd";
            case vatInvoice:
                return "VatInvoice";
            case isVatInvoiceSupported:
                return "IsVatInvoiceSupported";
            case printTransportOrder:
                return "PrintTransportOrder";
            default:
                throw new PrinterCommandException(MessageBundle.getInstance().getText("TRemoteFPWorker.Nieprawidlowy_typ_rozkazu"));
        }
    }

    /**
     * A missing or unreadable Result counts as false because the DataException is swallowed; only
     * a stored true returns true.
     */
    static boolean hasResult(UdrStruct result) {
        try {
            return result.getBoolean("Result");
        } catch (DataException dataException) {
            return false;
        }
    }

    /**
     * Writes header fields first, then three item lists, then kitchen and display flags. Some keys
     * differ from the getter names: PagerNumber takes getExtraInfo, KitchenCommentChanged takes
     * isFlagged, and isFromBonownik takes isPrinted.
     */
    static UdrStruct receiptToMap(Document rdoc) throws DataException {
        DataRecordBuilder map = new DataRecordBuilder();
        map.putString("UserName", rdoc.getUserName());
        map.putString("GastroTableNo", rdoc.getGastroTableNo());
        map.putString("fullPosOrderNo", rdoc.getFullOrderNo());
        map.putString("orderNo", rdoc.getOrderNo());
        // getCreation must not return null, since toDate is called on it before storing.
        map.putDate("creation", rdoc.getCreation().toDate());
        map.putString("name", rdoc.getDocName());
        map.putInt("kasaid", rdoc.getKasaId());
        map.putIdentifier("dokid", rdoc.getDocId());
        map.putInt("printerNumber", rdoc.getPrinterNumber());
        map.putBoolean("SendError", rdoc.isError());
        map.putBoolean("isClose", rdoc.isClosed());
        map.putBoolean("isReturn", rdoc.isReturn());
        map.putBoolean("isDeleted", rdoc.isDeleted());
        map.putBoolean("isChanged", rdoc.isChanged());
        map.putDouble("quantity", rdoc.getQuantity().doubleValue());
        // getType must not return null; status holds its toString form.
        map.putString("status", rdoc.getType().toString());
        map.putInt("docDayCounter", rdoc.getDayCounter());
        // Active items are copied by index into an array of getItemCount entries, so they go
        // through the same itemsToList path as the done items.
        app.document.Document.DocumentItem[] active = new app.document.Document.DocumentItem[rdoc.getItemCount()];
        for (int i = 0; i < rdoc.getItemCount(); i++) {
            active[i] = rdoc.getItem(i);
        }
        map.putList("Items", itemsToList(active));
        // ItemsDone and ItemsDoneNoCopy are each built from their own getDoneItems call, as two
        // separate lists.
        map.putList("ItemsDone", itemsToList(rdoc.getDoneItems()));
        map.putList("ItemsDoneNoCopy", itemsToList(rdoc.getDoneItems()));
        map.putString("KitchenComment", rdoc.getKitchenComment());
        map.putBoolean("isAllowedReadByKitchenScreen", rdoc.isAllowedReadByKitchenScreen());
        map.putBoolean("LocIsAllowedOrderDisplay", rdoc.isOrderDisplayAllowed());
        map.putBoolean("LeavePrintingOrderIfNotChanged", rdoc.isLeavePrinting());
        map.putInt("ReceiptContainerId", rdoc.getContainerId());
        map.putBoolean("isOrderDisplaySerialized", rdoc.isOrderDisplaySerialized());
        map.putString("DeliveryDriverName", rdoc.getDeliveryDriverName());
        map.putBoolean("PrintChangesAfterWeightUpdate", rdoc.isPrintChanges());
        map.putString("PagerNumber", rdoc.getExtraInfo());
        map.putBoolean("KitchenCommentChanged", rdoc.isFlagged());
        // ItemCount repeats the number of active items already written under Items.
        map.putInt("ItemCount", rdoc.getItemCount());
        map.putBoolean("isFromBonownik", rdoc.isPrinted());
        // DiningOption is written only when set, so readers must handle its absence; every other
        // key above is always written.
        if (rdoc.getDiningOption() != null) {
            map.putInt("DiningOption", rdoc.getDiningOption().getCode());
        }
        return map;
    }
}

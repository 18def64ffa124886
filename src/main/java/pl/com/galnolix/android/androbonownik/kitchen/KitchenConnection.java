/*
 * Builds kitchen order documents from a receipt, one per kitchen printer number, queues them per
 * kitchen config number, and later delivers each queue either to a remote fiscal printer or as a
 * JSON POST to an HTTP kitchen endpoint. pushToKitchen runs PushToKitchenTask, which builds and
 * queues the documents, stamps the receipt with its kitchen order data, records in the
 * "KitchenOrder" config entry which kitchens got the order, and probes each target; sendPending
 * later drains the queues. pendingDocuments is shared between these paths and every access
 * synchronizes on it; sending works on a snapshot, so new documents can be queued meanwhile. After
 * each delivery removeSentItem drops that kitchen from the stored entry, and failed deliveries
 * return to the queue marked as errors.
 */
package pl.com.galnolix.android.androbonownik.kitchen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import app.data.DataException;
import app.data.DataRepository;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.dialog.PrefsStore2;
import app.document.Document;
import app.document.DocumentCopier;
import app.document.DocumentException;
import app.document.DocumentFactory;
import app.gastro.set.Product;
import app.gastro.set.ProductType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.shop.info.ShopInfo;
import app.ui.progress.ProgressDialogReporter;
import app.velmevan.VelmeVanFactory;
import app.velmevan.VelmeVanFactoryProvider;
import app.util.BusyFlag;
import app.util.TextUtils;
import app.xmlio.ChannelCallback;
import fiscal.printer.FiscalPrinter;
import fiscal.printer.FiscalPrinterFactory;
import fiscal.printer.PrinterException;
import net.valvodex.adapter.ConnectionAdapters;
import order.type.Limits;
import remote.client.RemoteResource;
import remote.client.RemoteResourceException;
import remote.client.RemoteResourceFactory;
import udr.model.DataRecordBuilder;
import udr.model.UdrException;
import udr.model.UdrIdentifier;
import udr.model.UdrJson;
import udr.model.UdrStruct;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;

public class KitchenConnection {

    private final Logger logger;
    /**
     * Kitchen servers as supplied by the caller; every lookup here matches on a server's config
     * number, not on its key in this array.
     */
    private final SparseArray<KitchenServer> kitchens;
    private final boolean changesAfterWeightUpdate;
    private final boolean printFormulaItems;
    private final boolean printGastroSetItems;
    private final boolean printOnlyChanges;
    private final KitchenServerSettings.NameFormat productNameType;

    private final List<Document> documentQueue;

    /**
     * Documents waiting to be sent, keyed by kitchen config number. The constructor creates one
     * list per configured number, so the queue methods can treat a null list as an unknown or
     * inactive kitchen. Guarded by synchronizing on this array.
     */
    private final SparseArray<ArrayList<Document>> pendingDocuments;

    /**
     * The option flags are kept as given: changesAfterWeightUpdate goes to every built document,
     * and the three print flags and the name format are passed to each PrinterDocument on the
     * fiscal path.
     */
    public KitchenConnection(Logger logger, SparseArray<KitchenServer> kitchens,
                             boolean changesAfterWeightUpdate, boolean printFormulaItems,
                             boolean printGastroSetItems, boolean printOnlyChanges,
                             KitchenServerSettings.NameFormat productNameType) {
        this.kitchens = kitchens;
        this.logger = LoggerFactory.createChild("KTN", logger);
        this.changesAfterWeightUpdate = changesAfterWeightUpdate;
        this.printFormulaItems = printFormulaItems;
        this.printGastroSetItems = printGastroSetItems;
        this.printOnlyChanges = printOnlyChanges;
        this.productNameType = productNameType;

        pendingDocuments = new SparseArray<>();

        // Seeding an empty list per config number here is what lets addToPending, requeueDocuments
        // and sendPending find a list for every configured kitchen.
        for (int i = 0; i < kitchens.size(); i++) {
            pendingDocuments.put(kitchens.valueAt(i).getConfigNumber(), new ArrayList<Document>());
        }

        documentQueue = Collections.synchronizedList(new ArrayList<Document>());

        this.logger.log(Level.FINEST, "KitchenConnection(): "
                + "Kitchen/ChangesAfterWeightUpdate " + this.changesAfterWeightUpdate + ", "
                + "Fiscal/PrintFormulaItems " + this.printFormulaItems + ", "
                + "Fiscal/PrintGastroSetItems " + this.printGastroSetItems + ", "
                + "Fiscal/PrintOnlyChanges " + this.printOnlyChanges + ", "
                + "Fiscal/ProductNameType " + this.productNameType);

    }

    public SparseArray<KitchenServer> getKitchens() {
        return kitchens;
    }

    /**
     * Stores the kitchen config numbers joined with ";" under the "KitchenOrder" section, keyed
     * "receiptId;posId", for example items {"1","3"} for receipt 12 at pos 2 gives key "12;2" and
     * value "1;3". A data error is logged, not thrown.
     */
    private void saveOrderItems(int receiptId, int posId, String[] items) {
        try {
            TAppAndroBiller.getInstance().getDatabase2().setConfigValue("KitchenOrder", receiptId + ";" + posId, TextUtils.join(";", items));

        } catch (DataException e) {
            logger.logException(Level.WARNING, "[deleteOrderFromConfigTable()]", e);
        }
    }

    /**
     * Checks that a remote resource can be opened at the address: it is created and then
     * immediately released and closed in the finally block, so nothing stays connected. Fiscal
     * targets use the printer key and the app version; other targets use the background-screen key
     * and no version.
     */
    public static void connectAndRelease(Context context, String ipAddress, Integer port, boolean isFiscal) throws RemoteResourceException {
        RemoteResource resource = null;
        try {
            resource = RemoteResourceFactory.createWithKey(
                    ipAddress,
                    port,
                    isFiscal ? "FiscalPrinter" : "ExternalServerBackgroundScreen",
                    isFiscal ? "Drukarka" : "BackgroundScreen",
                    isFiscal ? "Drukarka" : "BackgroundScreen",
                    new DocumentSourceAdapter(VelmeVanFactoryProvider.getFactory()),
                    isFiscal ? TAppAndroBiller.getInstance().getAppVersion() : null,
                    BaseApplication.getLogger(),
                    5000,
                    false,
                    false,
                    "",
                    false);


        } catch (RemoteResourceException e) {
            // The failure is rethrown with the localized connection-failed text, keeping the
            // original exception as its cause, so the caller can show it directly.
            throw new RemoteResourceException(context.getString(R.string.kitchen_connectionFailed), e);
        } finally {
            if (resource != null) {
                resource.release();
                resource.close();
            }
        }
    }

    /**
     * Sends a GET to /kitchen/test and blocks the calling thread until the asynchronous call
     * finishes, polling the callback every 10 ms.
     */
    private boolean testKitchenConnection(Context context, String ipAddress, Integer port) {
        OkHttpClient client = new OkHttpClient();
        try {
            String url = "http://" + ipAddress + ":" + port + "/kitchen/test";

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            DeliveryCallback callback = new DeliveryCallback();
            // enqueue runs the request on OkHttp's dispatcher thread; the volatile flags in
            // DeliveryCallback carry the outcome back to this thread.
            client.newCall(request).enqueue(callback);

            while (!callback.done) Thread.sleep(10);

            // Any HTTP response counts as reachable, since onResponse sets success without looking
            // at the status code; only a transport failure gives false.
            return callback.success;

        } catch (InterruptedException e) {
            logger.logException(Level.WARNING, context.getString(R.string.kitchen_udrFailed), e);
        }
        // Reached only after an interrupt, which is logged; the kitchen is then treated as
        // unreachable.
        return false;
    }

    /**
     * Gives a kitchen time to each item that has at least one kitchen printer but no kitchen time
     * yet; items with no kitchen printers are never touched.
     */
    private void fillMissingSettings(Receipt receipt, CalendarDate time) {
        for (ReceiptItem item : receipt.getAllItems()) {
            if (item.getProduct().getKitchenPrinterNumbers().size() != 0 && item.getKitchenTime() == null) {
                // With a null time nothing is set, so those items stay without a kitchen time.
                if (time != null) {
                    item.setKitchenTime(DateUtils.fromJavaDate(time.getDate()));
                }
            }
        }
    }

    /**
     * Copies the three ";" fields of the document's full order number back onto the receipt;
     * "A;07;t" gives pos "A", order number 7 and the time t.
     */
    private void applyDocumentToOrder(Receipt receipt, Document document) {
        String[] orderInfo = TextUtils.split(document.getFullOrderNo(), ";");

        receipt.setKitchenPosNo(orderInfo[0]);
        receipt.setKitchenOrderNo(TextUtils.parseInt(orderInfo[1], 0));
        // An unparsable order number becomes 0 and an unparsable time becomes the current time.
        receipt.setKitchenOrderTime(DateUtils.fromMillis(TextUtils.parseLong(orderInfo[2], System.currentTimeMillis())));
        // Once the status leaves ksNotSent, later buildDocument calls for this receipt take the
        // pos number and time from the receipt and nextOrderNo reuses the receipt's own order
        // number.
        receipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksWaiting);
    }

    /**
     * Returns the ";"-joined kitchen list saved by saveOrderItems for this receipt, or null when
     * the read fails.
     */
    public static String loadSavedOrder(int receiptId, int posId) {
        try {
            return TAppAndroBiller.getInstance().getDatabase2().getConfigValue("KitchenOrder", receiptId + ";" + posId);
        } catch (DataException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reuses the receipt's kitchen order number once the order has been sent; a connection error
     * with a stored number of 0 is treated like a fresh order.
     */
    private int nextOrderNo(Receipt receipt) {
        if (receipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksNotSent &&
                receipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksNull &&
                (receipt.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksErrorKitchenConnection ||
                        receipt.nextKitchenOrderNo(false) != 0)) {
            return receipt.nextKitchenOrderNo(false);
        }
        // For a fresh order the number comes from the frozen-receipt document counter; if the
        // counter can't be read it stays 0 and the result is 1.
        int orderNo = 0;
        try {
            orderNo = TAppAndroBiller.getInstance().getDatabase2().getDocCounter(DataRepository.DocumentType.dtFrozenReceipt);
        } catch (DataException e) {
            logger.logException(Level.WARNING, "[getOrderNo()]", e);
        }
        // The number runs from 1 to 99: a counter of 5 gives 6, and a counter of 99 gives 100,
        // which wraps to 1. The counter itself is written back only by saveOrderNo.
        orderNo++;
        if (orderNo == 100)
            orderNo = 1;
        return orderNo;
    }

    /**
     * True only when the unit found by id has precision -3. A data error gives false.
     */
    private boolean hasStatusError(Integer id) {
        try {
            return TAppAndroBiller.getInstance().getDatabase2().loadUnitNames(true, true, true).findById(id).getPrecision() == -3;
        } catch (DataException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes one INFO entry per sent document, with one line per item giving its order, name,
     * quantity, UUID, parent UUID and state, plus the document and kasa ids and the target host
     * and port.
     */
    private void logSentDocument(Document document, String host, Integer port) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < document.getItemCount(); i++) {
            Document.DocumentItem item = document.getItem(i);
            result.append(String.format(Locale.getDefault(), "(%d) %s x %s UUID: %s ParentUUID: %s ItemState: %s\n",
                    item.getItemOrder(),
                    item.getName(),
                    item.getQuantity().toString(),
                    item.getUuid(),
                    item.getParentUuid(),
                    item.getItemState().toString()));
        }
        logger.log(Level.INFO, "Wysyłano dokument dokId: " + document.getDocId() + " z kasaId: " + document.getKasaId() +
                " do " + host + ":" + port + "\n" + result.toString());
    }

    /**
     * Returns the middle field of the full order number; "A;07;t" gives 7, and a field that does
     * not parse gives 0.
     */
    private int getOrderNumber(Document document) {
        String[] values = TextUtils.split(document.getFullOrderNo(), ";");
        return TextUtils.parseInt(values[1], 0);
    }

    /**
     * Appends documents to the pending list of the given kitchen. Runs under the pendingDocuments
     * lock, like addToPending and the snapshot in sendPending.
     */
    private void requeueDocuments(ArrayList<Document> documents, Integer printerNumber, boolean markedAsError, Context context) {
        synchronized (pendingDocuments) {
            ArrayList<Document> docs = pendingDocuments.get(printerNumber);
            if (docs != null) {
                // Keeps at most 100 incoming documents by dropping from the front, one warning per
                // dropped document; 103 documents lose the first 3.
                while (documents.size() > 100) {
                    logger.log(Level.WARNING, context.getString(R.string.kitchen_queueLengthFailed));
                    documents.remove(0);
                }
                docs.addAll(documents);
                // The error mark goes onto every document in the kitchen's list, including ones
                // that were already waiting before this call.
                if (markedAsError) {
                    for (Document document : docs) {
                        document.markError();
                    }
                }
            } else {
                // For a kitchen number with no pending list the documents are discarded: the
                // passed list is cleared, so a caller sees it empty.
                logger.log(Level.WARNING, context.getString(R.string.kitchen_readFailed) + printerNumber);
                documents.clear();
            }
        }
    }

    /**
     * Turns one receipt line into a document item. index is the line's position in the receipt;
     * refTime is the kitchen time for lines that have none of their own.
     */
    private Document.DocumentItem buildItem(ReceiptItem receiptItem, int index, CalendarDate refTime) {
        boolean isGastroSet = false, isCommentToParent = false;
        String parentName = "", parentComment = "";
        Document.DocumentItem.ItemKind itemKind;
        Product product = receiptItem.getProduct();

        // A line with a parent is sent as a comment to that parent and carries the parent
        // product's name and comments.
        if (receiptItem.getParentItem() != null) {
            isCommentToParent = true;
            parentName = receiptItem.getParentItem().getProduct().getName();
            parentComment = receiptItem.getParentItem().getCommentsToItem();
        }

        switch (product.getProductType()) {
            case v06_GASTROSET:
                itemKind = Document.DocumentItem.ItemKind.GastroSetName;
                isGastroSet = true;
                // A gastro set line names itself as the parent, so its components and the set
                // header share the same parent name and comment.
                parentName = receiptItem.getProduct().getName();
                parentComment = receiptItem.getCommentsToItem();
                break;
            case v01_PACKAGE:
                itemKind = Document.DocumentItem.ItemKind.Package;
                break;
            default:
                itemKind = Document.DocumentItem.ItemKind.Product;
        }

        // The product's kitchen printer list is copied into a plain int array, as the item factory
        // requires.
        int[] kitchenPrinterNumbers = new int[product.getKitchenPrinterNumbers().size()];
        for (int j = 0; j < product.getKitchenPrinterNumbers().size(); j++) {
            kitchenPrinterNumbers[j] = product.getKitchenPrinterNumbers().get(j);
        }
        CalendarDate kitchenTime = receiptItem.getKitchenTime() != null ?
                receiptItem.getKitchenTime() : DateUtils.fromJavaDate(refTime.getDate());
        // Null parent UUID and null comments become empty strings, and the storno flag is also
        // passed as the text "Normal" for a storno and "null" otherwise. The status-error flag is
        // looked up from the product's unit.
        return DocumentFactory.createItem(index, false, isCommentToParent, isGastroSet, receiptItem.getQuantity(),
                product.getName(), product.getAbbrevName(), receiptItem.getGastroComments(),
                receiptItem.isStorno(),
                receiptItem.isStorno() ? "Normal" : "null", receiptItem.getPrice(),
                product.getDescription1(), product.getDescription2(), product.getDescription3(),
                product.getDescription4(), product.getDescription5(), parentName,
                receiptItem.getUuid(), receiptItem.getParentUuid() != null ? receiptItem.getParentUuid().toString() : "",
                receiptItem.getOrderForKitchen(),
                receiptItem.getCommentsToItem() != null ? receiptItem.getCommentsToItem() : "",
                Document.DocumentItem.ItemWriteType.NONE, false, parentComment,
                itemKind,
                hasStatusError(product.getUnitNameId()), kitchenPrinterNumbers, kitchenTime);
    }

    /**
     * Builds the document for one kitchen printer number from every receipt line routed to that
     * printer; lines for other printers are left out.
     */
    private Document buildDocument(Context context, Receipt receipt, int printerNumber, CalendarDate referenceDate) {
        ArrayList<Document.DocumentItem> itemsList = new ArrayList<>();
        ArrayList<ReceiptItem> receiptItems = receipt.getAllItems();

        for (int i = 0; i < receiptItems.size(); i++) {
            ReceiptItem receiptItem = receiptItems.get(i);
            // Lines blocked from the kitchen are skipped, but i still counts them, so item indexes
            // keep the receipt positions.
            if (receiptItem.isBlockSendToKitchen()) {
                continue;
            }

            // For a set component, the nearest earlier gastro set line with the parent's product
            // name gives it the set's storno flag and multiplies its quantity by the set quantity:
            // 2 per set in a set ordered 3 times gives 6. Both values are written onto the receipt
            // line itself.
            if (receiptItem.getParentItem() != null) {
                String gastroSetName = receiptItem.getParentItem().getProduct().getName();

                for (int j = i - 1; j >= 0; j--) {
                    if (receiptItems.get(j).getProductType() == ProductType.v06_GASTROSET &&
                            receiptItems.get(j).getProduct().getName().equals(gastroSetName)) {
                        receiptItem.setStorno(receiptItems.get(j).isStorno());

                        receiptItem.setQuantity(receiptItem.getQuantity()
                                .multiply(receiptItems.get(j).getQuantity()));
                        break;
                    }
                }
            }

            // A line is included once if any of its kitchen printer numbers equals the target
            // printer.
            for (Integer printerNum : receiptItem.getProduct().getKitchenPrinterNumbers()) {
                if (printerNum == printerNumber) {
                    itemsList.add(buildItem(receiptItem, i, referenceDate));
                    break;
                }
            }

        }

        // The order number, pos number and time are fixed here. A not-sent order or one that
        // failed on the gastro connection gets the current time and this device's pos label; any
        // other status reuses the receipt's stored pos number and operation date.
        int orderNo = nextOrderNo(receipt);
        String posNo;
        long time;
        Receipt.KitchenOrderStatus orderStatus = receipt.getKitchenOrderStatus();
        if (orderStatus == Receipt.KitchenOrderStatus.ksNotSent || orderStatus == Receipt.KitchenOrderStatus.ksErrorGastroConnection) {
            time = System.currentTimeMillis();
            posNo = TAppAndroBiller.toColumnLabel(TAppAndroBiller.getInstance().getPosNumber());
        } else {
            time = receipt.getOperationDate().getDate().getTime();
            posNo = receipt.getKitchenPosNo();
        }
        int receiptNo = receipt.getReceiptId();
        // When the receipt comes from a frozen document, the receipt number in the document id is
        // taken from the second value of that document's id; a decoding error is logged and the
        // receipt's own id is kept.
        UdrIdentifier uuid = receipt.getParentFrozenDoc();
        if (uuid != null && !uuid.isNull()) {
            try {
                int[] obj = VelmeVanFactoryProvider.getFactory().getIntArray(uuid);
                receiptNo = obj[1];
            } catch (UdrException e) {
                BaseApplication.getLogger().logException(Level.SEVERE, e.getMessage(), e);
            }
        }

        // orderNo is padded to two digits: posNo "A" with orderNo 7 gives "A07". A receipt with no
        // non-deleted items is sent as DOC_CANCELED. The id is {posId, receiptNo, 0}, the form
        // LocalDatabase.findReceiptKey builds.
        Document document = DocumentFactory.create(itemsList, printerNumber,
                String.format(Locale.getDefault(), "%s;%02d;%d", posNo, orderNo, time),
                String.format(Locale.getDefault(), "%s%02d", posNo, orderNo),
                TAppAndroBiller.getInstance().getCurrentCatalog().getFullName(),
                String.valueOf(receipt.getGastroTableNumber()),
                receipt.getNonDeletedItems().size() == 0 ? Document.DocumentType.DOC_CANCELED : Document.DocumentType.DOC_OPEN,
                DateUtils.fromMillis(System.currentTimeMillis()),
                context.getString(R.string.kitchen_receiptFromAndroBiller) + String.format(Locale.getDefault(), " %s%02d", posNo, orderNo),
                TAppAndroBiller.getInstance().getPosNumber(),
                TAppAndroBiller.getInstance().getPosNumber(),
                VelmeVanFactoryProvider.getFactory().createIntArrayId(new int[]{receipt.getPosId(), receiptNo, 0}),
                receipt.getKitchenComment(), receipt.getContainerId(), true);

        document.setKitchenScreenAllowed(true);
        document.setDayCounter(-1);
        document.setLeavePrinting(true);
        // changesAfterWeightUpdate controls whether changes are printed; the document is flagged
        // done only when the receipt is already in ksDone.
        document.setPrintChanges(changesAfterWeightUpdate);
        document.setDone(receipt.getKitchenOrderStatus() == Receipt.KitchenOrderStatus.ksDone);

        return document;

    }

    /**
     * Removes one kitchen from the "KitchenOrder" entry after its document was delivered. The
     * document id decodes as {posId, receiptId, ...}, the same order buildDocument used to create
     * it.
     */
    private void removeSentItem(UdrIdentifier uuid, int printerNumber) {
        try {
            int[] obj = VelmeVanFactoryProvider.getFactory().getIntArray(uuid);
            int receiptId = obj[1];
            int posId = obj[0];

            String items = loadSavedOrder(receiptId, posId);
            // With nothing stored the entry is written empty through setConfigValueOnly.
            if (items == null) {
                TAppAndroBiller.getInstance().getDatabase2().setConfigValueOnly("KitchenOrder", receiptId + ";" + posId);
            } else {
                String[] keys = TextUtils.split(items, ";");

                ArrayList<String> filteredItems = new ArrayList<>();

                // Every entry equal to the printer number is removed, comparing as text without
                // case: "1;2;1" minus printer 1 leaves "2".
                for (String key : keys) {
                    if (!key.equalsIgnoreCase(String.valueOf(printerNumber))) {
                        filteredItems.add(key);
                    }
                }
                // When no kitchen remains the entry is emptied instead of saved as an empty list.
                if (filteredItems.size() > 0) {
                    saveOrderItems(receiptId, posId, filteredItems.toArray(new String[0]));
                } else {
                    TAppAndroBiller.getInstance().getDatabase2().setConfigValueOnly("KitchenOrder", receiptId + ";" + posId);
                }
            }
        } catch (DataException | UdrException e) {
            logger.logException(Level.WARNING, "[deleteOrderFromConfigTable()]", e);
        }
    }

    /**
     * Persists the kitchen order number as the frozen-receipt document counter that nextOrderNo
     * reads next time; any failure is only logged.
     */
    private void saveOrderNo(int orderNo) {
        try {
            TAppAndroBiller.getInstance().getDatabase2().saveDocCounter(DataRepository.DocumentType.dtFrozenReceipt, orderNo);
        } catch (Exception e) {
            logger.logException(Level.WARNING, "[saveOrderNo()]", e);
        }
    }


    /**
     * Documents are printed front first and removed one by one after printing. A failed resource
     * or print ends the batch with a RemoteResourceException, and sendPending requeues whatever is
     * left. A PrinterException is logged and ends the batch the same way.
     */
    private void sendFiscal(ArrayList<Document> documents, String ipAddress, Integer port, Context context) throws RemoteResourceException {
        RemoteResource resource = null;
        FiscalPrinter printer = null;

        try {
            resource = RemoteResourceFactory.create(
                    ipAddress,
                    port,
                    "FiscalPrinter",
                    "Drukarka",
                    "Drukarka",
                    TAppAndroBiller.getInstance().getAppVersion(),
                    new DocumentSourceAdapter(VelmeVanFactoryProvider.getFactory()),
                    logger,
                    20000,
                    false,
                    false,
                    false);

            // Shop data is optional for the printer; if it can't be loaded, null is passed on.
            ShopInfo shopInfo = null;

            try {
                shopInfo = TAppAndroBiller.getInstance().getDatabase2().loadShopData();
            } catch (DataException e) {
                e.printStackTrace();
            }

            // The printer talks through the resource opened above, so both are closed in the
            // finally block, the printer first.
            printer = FiscalPrinterFactory.create("RemoteFiscalPrinter", new PrefsStore2(TAppAndroBiller.getInstance().getDefaultPrefs(), "FiscalPrinter"),
                    null, logger, null, false, ConnectionAdapters.create(resource), false, null, false, shopInfo);

            while (documents.size() > 0) {
                Document doc = documents.get(0);
                try {
                    if (doc != null) {
                        // The struct round trip gives an independent copy, so recalculating
                        // quantities and sorting items never change the document held in the
                        // queue.
                        Document clonedDoc = DocumentFactory.fromStruct(doc.toStruct());

                        recalcItemQuantities(clonedDoc);

                        clonedDoc.sortItems();
                        // The printed flag is set on a further copy, so the queued document stays
                        // unprinted if a later step fails.
                        Document copiedDoc = DocumentCopier.copy(clonedDoc);
                        copiedDoc.setPrinted(true);

                        PrinterDocument document = new PrinterDocument(
                                copiedDoc,
                                printFormulaItems,
                                printGastroSetItems,
                                productNameType);

                        printer.visit(document);

                        logSentDocument(copiedDoc, ipAddress, port);
                    } else {
                        logger.log(Level.INFO, "Nie wysyłano dokumentu do " + ipAddress + ":" + port + " z powodu braku dokumentu na liscie.");
                    }
                    //całe drukowanie zakończone, usuń z listy oczekujących drukowania
                    documents.remove(0);
                    TAppAndroBiller.getInstance().setReceiptsPending(true);
                    // Removal happens only after visit returns, so a document whose printing fails
                    // stays at the front of the list and goes back to the queue with the rest.
                    removeSentItem(doc.getDocId(), doc.getPrinterNumber());
                } catch (DocumentException e) {
                    logger.logException(Level.SEVERE, context.getString(R.string.kitchen_fiscal_sendFailed), e);
                    throw new RemoteResourceException(context.getString(R.string.kitchen_fiscal_sendFailed), e);
                } catch (Throwable t) {
                    logger.logException(Level.SEVERE, t.getMessage(), t);
                    throw new RemoteResourceException(t.getMessage(), t);
                }
            }
        } catch (PrinterException e) {
            logger.logException(Level.SEVERE, context.getString(R.string.kitchen_fiscal_createFailed), e);
            throw new RemoteResourceException(context.getString(R.string.kitchen_fiscal_createFailed), e);
        } finally {
            if (printer != null) {
                printer.closeConnection();
            }
            if (resource != null) {
                resource.close();
            }
        }
    }

    /**
     * Posts the documents one at a time, front first, as JSON to /kitchen/post, waiting on each
     * response before the next. Unlike sendFiscal it throws nothing: failures are handled and
     * requeued here.
     */
    private void sendOverHttp(ArrayList<Document> documents, String ipAddress, Integer port, Context context, ProgressDialogReporter progressReporter) {
        OkHttpClient client = new OkHttpClient();
        // all is the batch size at the start; together with i it feeds the "i of all" progress
        // text.
        int all = documents.size();
        int i = 0;
        while (documents.size() > 0) {
            i++;
            Document doc = documents.get(0);
            try {
                // The body is a record whose "IDocDisplay" field holds the struct of a
                // recalculated copy, so the queued document keeps its quantities.
                DataRecordBuilder rec = new DataRecordBuilder();
                Document clonedDoc = DocumentFactory.fromStruct(doc.toStruct());
                recalcItemQuantities(clonedDoc);
                rec.put("IDocDisplay", clonedDoc.toStruct());

                JSONObject data = UdrJson.toJson(rec);

                logSentDocument(doc, ipAddress, port);

                // The document leaves the list before the request is made. A failed post is logged,
                // and this document and the rest are put back in the pending queue, ending the loop.
                documents.remove(0);

                String url = "http://" + ipAddress + ":" + port + "/kitchen/post";

                RequestBody body = RequestBody.create(
                        MediaType.parse("application/json"), data.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                KitchenPushCallback callback = new KitchenPushCallback();
                client.newCall(request).enqueue(callback);

                while (!callback.done) Thread.sleep(10);

                // Only after a response does this kitchen leave the "KitchenOrder" entry and the
                // progress reporter get updated.
                if (callback.success) {
                    removeSentItem(doc.getDocId(), doc.getPrinterNumber());
                    TAppAndroBiller.getInstance().setReceiptsPending(true);
                    if (progressReporter != null) {
                        progressReporter.onMessage("Wysłano na kuchnie : " + i + " z " + all);
                    }
                }

                if (!callback.success) {
                    documents.add(0, doc);
                    requeueDocuments(documents, doc.getPrinterNumber(), true, context);
                    documents.clear();
                    throw new Throwable("Brak połączenia z kuchnia");
                }

            } catch (Throwable e) {
                // Both a failed post and any error while building the request end up here; the
                // progress reporter is released so its dialog does not stay open.
                logger.logException(Level.WARNING, context.getString(R.string.kitchen_udrFailed), e);
                if (progressReporter != null) {
                    progressReporter.release();
                }
            }
        }
    }

    /**
     * Carries the result of the connection test from OkHttp's thread to testKitchenConnection,
     * which polls done; both flags are volatile so the polling thread sees the writes.
     */
    private class DeliveryCallback implements Callback {
        private volatile boolean done;
        private volatile boolean success;

        DeliveryCallback() {
            done = false;
            success = false;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            done = true;
            success = false;
        }

        @Override
        public void onResponse(Call call, Response response) {
            response.close();
            done = true;
            success = true;
        }
    }

    /**
     * Carries the result of one kitchen POST to sendOverHttp. success is written before done, so
     * once the poller sees done it reads the final success value.
     */
    private class KitchenPushCallback implements Callback {
        private volatile boolean done;
        private volatile boolean success;

        KitchenPushCallback() {
            done = false;
            success = false;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            success = false;
            done = true;
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Any response, whatever its status code, counts as delivered; the body is closed
            // unread.
            response.close();
            success = true;
            done = true;
        }
    }

    /**
     * Sends a receipt to its kitchens through PushToKitchenTask. Documents are only queued here;
     * sendPending delivers them.
     */
    public void pushToKitchen(Receipt order, Activity activity, BusyFlag busyFlag, boolean shouldShowConfirm, ProgressDialogReporter progressReporter) {

        ProgressDialog progressBar = null;
        // Without a reporter an indeterminate, non-cancelable spinner is created and shown, so
        // this branch has to be called on the UI thread.
        if (progressReporter == null) {
            progressBar = new ProgressDialog(activity);
            progressBar.setIndeterminate(true);
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
            progressReporter = new ProgressDialogReporter(progressBar, activity);
        }

        PushToKitchenTask task = new PushToKitchenTask(order, progressReporter, activity, busyFlag, shouldShowConfirm);

        // Only a spinner created here is dismissed afterwards; a reporter from the caller stays
        // the caller's to close.
        final ProgressDialog spinner = progressBar;
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                // Dismissal is posted to the UI thread and sits in finally, so the spinner goes
                // away even when the task throws.
                if (spinner != null) {
                    activity.runOnUiThread(spinner::dismiss);
                }
            }
        }, "PushToKitchenRunnable");
        thread.run();
    }

    /**
     * Ponowne przeliczenie ilosci poszczegolnych elementow,
     * uwzglednienie elementow usunietych w zamowieniu i przeniesionych
     * do inych rachunkow
     */
    public void recalcItemQuantities(Document document) {
        // For each plain item with a parent UUID, the quantity becomes the total over all stored
        // receipt items sharing that parent UUID, across receipts.
        for (int i = 0; i < document.getItemCount(); i++) {
            Document.DocumentItem pos = document.getItem(i);

            //zmiana ilosci na kuchni jest dostepna tylko dla pozycji spoza zestawow
            //i elementow z UUID rodzica
            if (pos.isGastroSetItem() || pos.getParentUuid() == null) {
                continue;
            }

            // The parent UUID is the key used to look up every receipt item index that shares it.
            String category = pos.getParentUuid();
            int[] obj;
            try {
                // The document id decodes as {posId, receiptId}, identifying which index rows
                // belong to this document's own receipt.
                obj = VelmeVanFactoryProvider.getFactory().getIntArray(document.getDocId());
                int posId = obj[0];
                int receiptId = obj[1];

                Decimal number = Decimals.fromInt(0);
                Decimal storno = Decimals.fromInt(0);

                // A null result leaves both sums at 0, so the item's quantity becomes 0 and its
                // changed flag is cleared.
                UdrStruct[] indexes = TAppAndroBiller.getInstance().getDatabase2().findReceiptItemIndexes(Limits.firstLimit, category);
                if (indexes != null) {
                    for (UdrStruct index : indexes) {
                        int indexReceiptId = index.getInt("ReceiptId");
                        int indexPosId = index.getInt("PosId");
                        int receiptItemId = index.getInt("ReceiptItemId");

                        UdrStruct item = TAppAndroBiller.getInstance().getDatabase2().loadReceiptItemRecord(indexPosId, indexReceiptId, receiptItemId, false);

                        boolean isPosStorno = item.getInt("IsStorno") == 1;

                        // the item of this document counts with its own quantity, items of other receipts with the stored one
                        if (posId == indexPosId && receiptId == indexReceiptId) {
                            if (!isPosStorno) {
                                number = number.add2(Decimals.copyOf(pos.getQuantity()));
                            } else {
                                storno = storno.add2(Decimals.copyOf(pos.getQuantity()));
                            }
                        } else {
                            if (!isPosStorno) {
                                // Stored quantities from other receipts are rounded half up to 4
                                // decimal places before adding. For example, 2 on this receipt
                                // plus 1 stored elsewhere gives 3.
                                number = number.add2(Decimals.valueOf(item.getValue("Quantity")).roundHalfUp(4));
                            } else {
                                storno = storno.add2(Decimals.valueOf(item.getValue("Quantity")).roundHalfUp(4));
                            }
                        }
                    }
                }
                // When only storno quantity exists, it becomes the item's quantity and the changed
                // flag is left as is; otherwise the non-storno total is used and the item is
                // marked unchanged.
                if (!number.isPositive() && storno.isPositive()) {
                    pos.setQuantity(storno);
                } else {
                    pos.setQuantity(number);
                    pos.setChanged(false);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one push of a receipt: asks for confirmation if requested, builds and queues one
     * document per printer number, stores the kitchen list, checks each target, and saves the
     * receipt. Always clears the busy flag and resumes sync at the end.
     */
    private class PushToKitchenTask implements Runnable {
        private final Receipt order;
        private final ProgressDialogReporter progress;
        private final Activity activity;
        private final BusyFlag busyFlag;
        private final boolean showConfirm;

        private PushToKitchenTask(Receipt order, ProgressDialogReporter progressReporter, Activity activity, BusyFlag busyFlag, boolean shouldShowConfirm) {
            this.order = order;
            this.progress = progressReporter;
            this.activity = activity;
            this.busyFlag = busyFlag;
            this.showConfirm = shouldShowConfirm;
        }

        /**
         * Returns the first kitchen whose config number matches, or null.
         */
        private KitchenServer findKitchenById(int kitchenId) {
            for (int i = 0; i < kitchens.size(); i++) {
                KitchenServer kitchen = kitchens.get(kitchens.keyAt(i));
                if (kitchen.getConfigNumber().equals(kitchenId)) {
                    return kitchen;
                }
            }
            return null;
        }

        /**
         * Returns every kitchen with the matching config number, so one printer number can feed
         * several kitchens.
         */
        private List<KitchenServer> findKitchensById(int kitchenId) {
            List<KitchenServer> kitchensById = new ArrayList<>();
            for (int i = 0; i < kitchens.size(); i++) {
                KitchenServer kitchen = kitchens.get(kitchens.keyAt(i));
                if (kitchen.getConfigNumber().equals(kitchenId)) {
                    kitchensById.add(kitchen);
                }
            }
            return kitchensById;
        }

        private void showSentToast() {
            Toast.makeText(activity, activity.getString(R.string.kitchen_receiptSent), Toast.LENGTH_SHORT).show();
        }

        /**
         * Queues a document for one kitchen under the pendingDocuments lock; for an unknown config
         * number the document is dropped with a warning.
         */
        private void addToPending(final Document documentSend, final Integer configNumber) {
            synchronized (pendingDocuments) {
                ArrayList<Document> documents = pendingDocuments.get(configNumber);
                if (documents != null) {
                    documents.add(documentSend);
                } else {
                    logger.log(Level.WARNING, "Klient komunikacji z kuchnią. Dokument o id = " + documentSend.getDocId() +
                            " nie może zostać wysłany ponieważ w systemie nie jest skonfigurowany serwer o numerze " +
                            configNumber + " lub jest w stanie nieaktywnym. Sprawdź konfiguracje");
                }
            }
        }

        @Override
        public void run() {
            try {
                // One reference time covers the whole push, so all documents and the items filled
                // in afterwards share it.
                CalendarDate refTime = DateUtils.now();

                DialogHandler.ButtonResult result;

                // Without confirmation the push goes ahead as if YES was chosen; any other answer
                // skips sending but still runs the save below.
                if (showConfirm) {
                    result = AndroBaseApp.getProvider().showConfirm(activity, R.string.alertUi_question, R.string.kitchen_doYouWantToSend, false);
                } else {
                    result = DialogHandler.ButtonResult.YES;
                }

                if (result == DialogHandler.ButtonResult.YES) {
                    progress.onMessage(activity.getString(R.string.kitchen_sendingToKitchen));
                    order.loadGastroSets(TAppAndroBiller.getInstance().getSession());
                    //distinct from whole order
                    Integer[] distinctFiscalPrinterNumbers = order.getDistinctTaxIds();

                    // With no printer numbers on the order a warning is shown and nothing is
                    // queued or saved to the kitchen list.
                    if (distinctFiscalPrinterNumbers.length == 0) {
                        AndroBaseApp.getProvider().showWarning(activity, R.string.kitchen_noItemsToSend);
                    } else {
                        try {
                            ArrayList<String> kitchenIds = new ArrayList<>();

                            // We must send documents and do other stuff for every printer number;
                            // each one has specific items to send
                            for (Integer printerNumber : distinctFiscalPrinterNumbers) {

                                // Read before buildDocument; 0 means the receipt had no kitchen
                                // order number yet, so the number about to be used came from the
                                // document counter.
                                int nextOrderNo = order.nextKitchenOrderNo(false);

                                Document documentToSend = buildDocument(activity, order, printerNumber, refTime);

                                List<KitchenServer> currentKitchens = findKitchensById(printerNumber);
                                // Empty documents are neither queued nor applied to the order.
                                if (documentToSend != null && documentToSend.getItemCount() > 0) {
                                    // add to KDS and printing queue(s)
                                    for (int j = 0; j < currentKitchens.size(); j++) {

                                        KitchenServer currentKitchen = currentKitchens.get(j);
                                        if (currentKitchen != null) {

                                            // The same document object is queued for each matching
                                            // kitchen.
                                            addToPending(documentToSend, currentKitchen.getConfigNumber());
                                            kitchenIds.add(currentKitchen.getConfigNumber().toString());
                                        }
                                    }

                                    // Runs after each document, so from the second printer on
                                    // buildDocument sees a sent status and reuses the same order
                                    // number and pos number.
                                    applyDocumentToOrder(order, documentToSend);

                                    // Writing the number back to the counter keeps the next fresh
                                    // order from reusing it.
                                    if (nextOrderNo == 0) {
                                        saveOrderNo(getOrderNumber(documentToSend));
                                    }

                                }

                            }
                            // The stored list holds one entry per queued kitchen, in queue order,
                            // and can repeat a number; removeSentItem later removes each kitchen
                            // as its delivery succeeds.
                            if (kitchenIds.size() > 0) {
                                saveOrderItems(order.getReceiptId(), order.getPosId(), kitchenIds.toArray(new String[0]));
                            }


                            // The reachability check runs after queuing, so documents already
                            // queued stay pending even when a check fails. Only the first kitchen
                            // with each number is checked.
                            for (Integer printerNumber : distinctFiscalPrinterNumbers) {
                                KitchenServer kitchen = findKitchenById(printerNumber);
                                if (kitchen != null) {
                                    if (kitchen.isFiscal()) {
                                        KitchenConnection.connectAndRelease(activity, kitchen.getIpAddress(), kitchen.getPort(), kitchen.isFiscal());
                                    } else {
                                        boolean isConnected = testKitchenConnection(activity, kitchen.getIpAddress(), kitchen.getPort());
                                        // A failed HTTP test is thrown so that the catch below
                                        // flags the receipt.
                                        if (!isConnected) throw new Exception("Brak połączenia z kuchnią");
                                    }
                                }
                            }

                            activity.runOnUiThread(() -> showSentToast());

                        } catch (Exception e) {
                            // The receipt is marked with a kitchen connection error and saved
                            // right away; that status also skips fillMissingSettings below.
                            order.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksErrorKitchenConnection);
                            order.loadGastroSets(TAppAndroBiller.getInstance().getSession());
                            try {
                                TAppAndroBiller.getInstance().getDatabase2().saveReceipt(order, true, false);
                            } catch (DataException dataException) {
                                BaseApplication.getLogger().log(Level.SEVERE, "Blad podczas zapisu do bazy danych:" + dataException.getMessage());
                            }
                            AndroBaseApp.getProvider().showException(activity, R.string.kitchen_sendFailed, e);
                            logger.logException(Level.WARNING, activity.getString(R.string.kitchen_sendFailed), e);
                        }
                    }
                }

                // Kitchen times are filled only when sending did not fail on the connection.
                if (order.getKitchenOrderStatus() != Receipt.KitchenOrderStatus.ksErrorKitchenConnection) {
                    fillMissingSettings(order, refTime);
                }
                // The receipt is saved only when something changed; a failure here goes to the
                // outer catch, which shows and logs it.
                if (order.isModified()) {
                    progress.onMessage(activity.getString(R.string.app_receiptsaving));
                    order.loadGastroSets(TAppAndroBiller.getInstance().getSession());
                    TAppAndroBiller.getInstance().getDatabase2().saveReceipt(order, true, false);
                }
            } catch (Throwable e) {
                AndroBaseApp.getProvider().showErrorWithCause(activity, activity.getString(R.string.alertUi_error), Thread.currentThread().getName(), e);
                logger.logException(Level.WARNING, Thread.currentThread().getName(), e);
            } finally {
                // Both branches resume sync; the busy flag is cleared only if it is still set.
                if (busyFlag != null && busyFlag.isBusy()) {
                    busyFlag.setBusy(false);
                    TAppAndroBiller.getInstance().setSyncPaused(false);
                } else {
                    TAppAndroBiller.getInstance().setSyncPaused(false);
                }
            }
        }
    }

    /**
     * Drains the pending list of every kitchen in order, sending fiscal kitchens through
     * sendFiscal and the rest through sendOverHttp.
     */
    public void sendPending(Context context, ProgressDialogReporter progressReporter) {
        for (int j = 0; j < kitchens.size(); j++) {
            Integer printerNumber = kitchens.valueAt(j).getConfigNumber();
            ArrayList<Document> documents;

            // The list is copied and cleared under the lock and sent outside it, so queuing is not
            // blocked during network work; documents added meanwhile wait for the next call.
            synchronized (pendingDocuments) {
                documents = (ArrayList<Document>) pendingDocuments.get(printerNumber).clone();
                pendingDocuments.get(printerNumber).clear();
            }

            if (documents.size() > 0) {
                try {
                    if (kitchens.valueAt(j).isFiscal()) {
                        sendFiscal(documents, kitchens.valueAt(j).getIpAddress(), kitchens.valueAt(j).getPort(), context);
                    } else {
                        sendOverHttp(documents, kitchens.valueAt(j).getIpAddress(), kitchens.valueAt(j).getPort(), context, progressReporter);
                    }
                } catch (RemoteResourceException e) {
                    logger.logException(Level.WARNING, context.getString(R.string.kitchen_connectionFailed), e);
                    TAppAndroBiller.getInstance().setConnectionError(true);
                    TAppAndroBiller.getInstance().getMessages().add(DateUtils.now() + "\n" + TAppAndroBiller.getInstance().getString(R.string.app_errorNoConn) + "\n" + TAppAndroBiller.getInstance().getString(R.string.kitchen_connectionFailed));
                    // After a fiscal failure the documents still in the copy go back to the
                    // kitchen's list marked as errors, along with the connection-error flag and a
                    // timestamped message for the user.
                    requeueDocuments(documents, printerNumber, true, context);
                }
            }
        }
    }

    /**
     * Lets the remote resource turn identifier strings into UdrIdentifier values and back,
     * delegating both directions to the factory it wraps.
     */
    private static class DocumentSourceAdapter implements ChannelCallback {

        private final VelmeVanFactory source;

        private DocumentSourceAdapter(VelmeVanFactory source) {
            this.source = source;
        }

        @Override
        public UdrIdentifier resolveIdentifier(String id) throws udr.model.DataException {
            return source.parse(id);
        }

        @Override
        public String formatIdentifier(UdrIdentifier objectId) throws udr.model.DataException {
            return source.format(objectId);
        }
    }


}

package fiscal.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.document;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.document.DocumentException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;
import udr.model.UdrTable;

/**
 * The kitchen printer the app creates sends one PrintKitchenDoc request per document and turns a
 * remote Exception entry into a DocumentException.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KitchenPrinterProxyTest {

    /** Records the request and answers with a fixed record. */
    private static class RecordingChannel implements PrinterChannel {
        AsyncClient listener;
        UdrStruct request;
        UdrStruct response = new DataRecordBuilder();

        @Override
        public void setListener(AsyncClient client) {
            listener = client;
        }

        @Override
        public UdrStruct prepare(UdrStruct request) {
            this.request = request;
            return response;
        }

        @Override
        public void close() {
        }
    }

    private static RecordingChannel answering(boolean result) {
        RecordingChannel channel = new RecordingChannel();
        ((DataRecordBuilder) channel.response).putBoolean("Result", result);
        return channel;
    }

    @Test
    public void printSendsPrintKitchenDocWithTheDocument() throws Exception {
        RecordingChannel channel = answering(true);
        FiscalPrinter printer = FiscalPrinterFactory.create("RemoteFiscalPrinter", null, null, null, null,
                false, channel, false, null, false, null);

        printer.visit(document());

        assertEquals("PrintKitchenDoc", channel.request.getString("Function"));
        UdrStruct params = channel.request.getStruct("Params");
        assertEquals("A07", params.getString("orderNo"));
        assertEquals("5", params.getString("GastroTableNo"));
        assertEquals("szybko", params.getString("KitchenComment"));
        assertEquals(Integer.valueOf(1), params.getInteger("ItemCount"));
        UdrTable items = params.getTable("Items");
        assertEquals(1, items.getCount());
        UdrStruct item = items.getRecord(0);
        assertEquals("Zupa pomidorowa", item.getString("ItemName"));
        assertEquals("uuid-3", item.getString("UUID"));
        assertEquals("uuid-1", item.getString("ParentUUID"));
        assertEquals(Integer.valueOf(2), item.getInteger("ItemOrder"));
        assertEquals(0, item.getBigDecimal("ItemQuantity").compareTo(new java.math.BigDecimal("2")));
        UdrTable comments = item.getTable("SelectedGastroComments");
        assertEquals(2, comments.getCount());
        assertEquals("bez śmietany", comments.getRecord(0).getString("GastroComments"));
        assertNotNull(params.getIdentifier("dokid"));
    }

    @Test
    public void remoteExceptionBecomesDocumentException() {
        RecordingChannel channel = answering(false);
        DataRecordBuilder exception = new DataRecordBuilder();
        exception.putString("Message", "Brak papieru");
        exception.putString("CauseMessage", "pokrywa otwarta");
        exception.putInt("Type", 1);
        exception.putInt("NativeCode", 7);
        exception.putString("NativeMessage", "papier");
        ((DataRecordBuilder) channel.response).putStruct("Exception", exception);

        try {
            new KitchenPrinterProxy(null, channel).visit(document());
            fail("expected DocumentException");
        } catch (DocumentException e) {
            assertEquals("TRemoteFiscalPrinter::printKitchenDoc(): Brak papieru: papier", e.getMessage());
            assertTrue(e.getCause() instanceof PrinterException);
        }
    }

    @Test
    public void falseResultWithoutExceptionEntryPasses() throws Exception {
        RecordingChannel channel = answering(false);
        new KitchenPrinterProxy(null, channel).visit(document());
        assertNotNull(channel.request);
    }

    @Test(expected = DocumentException.class)
    public void withoutChannelEveryPrintFails() throws Exception {
        new KitchenPrinterProxy(null, null).visit(document());
    }

    @Test
    public void serverMessageIsAnsweredWithoutListener() {
        RecordingChannel channel = answering(true);
        new KitchenPrinterProxy(null, channel);
        final String[] answer = new String[1];
        channel.listener.fetch("Wymień papier", result -> answer[0] = result);
        assertNotNull(answer[0]);
        assertNotEquals("OK", answer[0]);
    }

    @Test
    public void otherModelsAreRefused() {
        try {
            FiscalPrinterFactory.create("ElzabSTX", null, null, null, null, false, null, false, null, false, null);
            fail("expected PrinterException");
        } catch (PrinterException e) {
            assertTrue(e.getMessage().contains("ElzabSTX"));
        }
    }
}

/*
 * Downloads receipts from a REST endpoint one page at a time and imports them as they stream in.
 * downloadAll loads the last import time from SyncTimes. It then loops: buildRequest encodes the
 * cursor as HTTP headers, fetchPage runs the call through OkHttp, and parsePage reads the JSON.
 * parsePage hands the receipt list to the application's importer and collects the cursor for the
 * next page. Paging goes on while a response carries the full cursor. At the end, the server time
 * from the latest page that sent one is saved as the new checkpoint, unless skipCheckpoint is set.
 */
package pl.com.galnolix.android.androbonownik.receipts;

import android.util.JsonReader;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.sync.SyncTimes;
import app.sync.SyncTimes.SyncKey;
import resource.callback.ExtendedCallback;
import udr.model.UdrException;
import app.datetime.CalendarDate;
import app.datetime.DateException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.database.DataExchangeStore;
import pl.com.galnolix.android.androbonownik.jsonutil.UdrJsonReader;

public class ReceiptDownloader {

    private final OkHttpClient client;

    private final String host;
    /**
     * Page size sent to the server. Zero or a negative value leaves the header out.
     */
    private final int limit;
    /**
     * Passed on to the importer. It also stops downloadAll from saving the import time.
     */
    private final boolean skipCheckpoint;

    private final DataExchangeStore settings;

    public ReceiptDownloader(OkHttpClient client, String host, int limit, boolean skipCheckpoint, DataExchangeStore settings) {
        this.client = client;
        this.host = host;
        this.limit = limit;
        this.skipCheckpoint = skipCheckpoint;
        this.settings = settings;
    }

    /**
     * LastTime is always sent. The receipt and POS ids are sent only as a pair, so if either one
     * is null, neither header is added.
     */
    private Request buildRequest(CalendarDate lastTime, Integer lastReceiptId, Integer lastPosId) {

        Request.Builder builder = new Request.Builder()
            .url("http://" + host + "/receipt/get")
            .addHeader("LastTime", lastTime.formatCompact());

        if (limit > 0)
            builder.addHeader("Limit", String.valueOf(limit));

        if (lastReceiptId != null && lastPosId != null) {
            builder.addHeader("LastReceiptId", String.valueOf(lastReceiptId));
            builder.addHeader("LastPosId", String.valueOf(lastPosId));
        }

        return builder.build();
    }

    private ReceiptPage fetchPage(CalendarDate lastTime,
                                  Integer lastReceiptId,
                                  Integer lastPosId,
                                  int pageNumber,
                                  ExtendedCallback callback)
        throws IOException, DataException, UdrException, DateException {

        Request request = buildRequest(lastTime, lastReceiptId, lastPosId);

        // try-with-resources closes the response once the body has been parsed.
        try (Response response = client.newCall(request).execute()) {

            if (!response.isSuccessful())
                throw new IOException("Błąd pobierania rachunków. HTTP: " + response.code());

            ResponseBody body = response.body();
            if (body == null)
                throw new IOException("Pusta odpowiedź serwera podczas pobierania rachunków");

            // Parsing happens inside the try block, so the body is read before the response
            // closes.
            return parsePage(body, pageNumber, callback);
        }
    }

    private ReceiptPage parsePage(ResponseBody body, int pageNumber, ExtendedCallback callback) throws IOException, DataException, UdrException, DateException {

        ReceiptPage page = new ReceiptPage();

        // The body is read as a UTF-8 stream and never loaded whole. All three readers close
        // together.
        try (InputStream stream = body.byteStream();
             InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8);
             JsonReader reader = new JsonReader(isr)) {

            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();

                // The importer reads the receipt list straight from the same reader. The loop then
                // calls nextName, so the importer must leave the reader just past the list value.
                if (UdrJsonReader.isFieldNamed(name, "ReceiptList")) {
                    TAppAndroBiller app = TAppAndroBiller.getBillerInstance();
                    Pair<Integer, ?> result = app.importExternalReceipts(
                        callback, name, reader, skipCheckpoint, pageNumber);
                    // The first value of the pair is taken as the number of receipts imported from
                    // this page.
                    page.receiptCount = result.first;
                } else if (UdrJsonReader.isFieldNamed(name, "CurrentTime")) page.currentTime = UdrJsonReader.readDate(name, reader);
                else if (UdrJsonReader.isFieldNamed(name, "LastTime")) page.nextLastTime = UdrJsonReader.readDate(name, reader);
                else if (UdrJsonReader.isFieldNamed(name, "LastReceiptId")) page.nextReceiptId = UdrJsonReader.readInteger(name, reader);
                else if (UdrJsonReader.isFieldNamed(name, "LastPosId")) page.nextPosId = UdrJsonReader.readInteger(name, reader);
                else reader.skipValue();
            }

            reader.endObject();
        }

        return page;
    }

    private void logPage(int pageNumber, CalendarDate lastTime, ReceiptPage page, boolean hasNext) {
        BaseApplication.getLogger().log(
            Level.INFO,
            "Odczytano paczkę rachunków REST. Nr: " + pageNumber
                + ", Liczba rachunków: " + page.receiptCount
                + ", LastTime: " + lastTime
                + ", CurrentTime: " + page.currentTime
                + ", NextLastTime: " + page.nextLastTime
                + ", NextReceiptId: " + page.nextReceiptId
                + ", NextPosId: " + page.nextPosId
                + ", HasNextPage: " + hasNext);
    }

    /**
     * With pobieraj2pB set, the cursor ids start at -1. That makes the first request send them as
     * well as LastTime; otherwise the first request sends only LastTime.
     */
    public void downloadAll(boolean pobieraj2pB, ExtendedCallback callback)
        throws IOException, DataException, UdrException, DateException {

        SyncTimes syncTimes = new SyncTimes(settings);

        CalendarDate lastTime = syncTimes.loadTime(SyncKey.t12_ReceiptsImport);
        int receiptsCount = 0;
        int pageNumber = 0;

        CalendarDate lastCurrentTime = null;

        Integer lastReceiptId = pobieraj2pB ? -1 : null;
        Integer lastPosId = pobieraj2pB ? -1 : null;

        ReceiptPage page;
        boolean hasNextPage;

        do {
            pageNumber++;

            page = fetchPage(lastTime, lastReceiptId, lastPosId, receiptsCount, callback);

            // A page without CurrentTime keeps the value from an earlier page, so a later page
            // cannot erase the checkpoint.
            if (page.currentTime != null)
                lastCurrentTime = page.currentTime;

            // There is a next page only if all three cursor fields came back.
            hasNextPage = page.hasNextCursor();

            if (page.hasReceipts())
                logPage(pageNumber, lastTime, page, hasNextPage);

            // Only pages followed by another page add to receiptsCount and move the cursor
            // forward.
            if (hasNextPage) {
                receiptsCount += page.receiptCount;

                // Przygotuj dane dla kolejnej strony
                lastTime = page.nextLastTime;
                lastReceiptId = page.nextReceiptId;
                lastPosId = page.nextPosId;
            }

        } while (hasNextPage);

        // Zapamiętaj czas ostatniego importu
        if (!skipCheckpoint && lastCurrentTime != null)
            syncTimes.saveTime(SyncKey.t12_ReceiptsImport, lastCurrentTime);
    }

    /**
     * Result of one page: the count of imported receipts plus the server's cursor and time.
     */
    private static class ReceiptPage {
        public int receiptCount;
        private CalendarDate currentTime;
        private CalendarDate nextLastTime;
        private Integer nextReceiptId;
        private Integer nextPosId;

        /**
         * A cursor missing any part ends the paging loop.
         */
        public boolean hasNextCursor() {
            return nextLastTime != null &&
                nextReceiptId != null &&
                nextPosId != null;
        }

        public boolean hasReceipts() {
            return receiptCount > 0;
        }
    }
}

// Stand-in for the back-office REST server the app syncs with (pref pl.com.galnolix.android.db.dbase.rest.host):
// serves the catalogue from stubs/data/catalogue.json and keeps the receipts and edit locks the app posts.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes, as TAppAndroBiller and ReceiptDownloader call them:
 * <ul>
 * <li>GET /list/get (headers LastTime, isFullSync): POS, operator profiles, operators, units, VAT
 * rates, groups changed since LastTime (all when isFullSync is true), the whole group tree,
 * shifts, ConfigParams and CurrentTime.</li>
 * <li>GET /products/get (LastTime, LastId): products changed since LastTime with ProductId above
 * LastId, by id, one page at a time; B_OstatniaPaczka tells the last page.</li>
 * <li>GET /shifts/get (LastTime): ShiftsList, CurrentTime.</li>
 * <li>POST /receipt/post (optional LastSyncTime): keeps the receipt under (LocalPosId or PosId,
 * SystemNumber). Without LastSyncTime (a save by the editing device) it ends that receipt's edit
 * lock. With LastSyncTime (a sync upload) a copy older than the stored one is refused with 409.</li>
 * <li>GET /receipt/get (LastTime, Limit, LastReceiptId, LastPosId): receipts changed after the
 * cursor, ordered by (change time, PosId, ReceiptId); LastTime, LastReceiptId and LastPosId are
 * sent back only when more pages follow.</li>
 * <li>GET /receipt/lastids/get (LastTime): the newest receipt of each POS.</li>
 * <li>POST /receipt/editflag/post ({ReceiptId, PosId, FromPosId, Edit, ReceiptLastUpdate}): Edit
 * true takes the lock, 409 while another POS holds it or when another POS changed the receipt on
 * the server after ReceiptLastUpdate (the app then downloads receipts and asks again); Edit false
 * frees it.</li>
 * <li>GET /receipt/editflag/get (ReceiptId, PosId): AndroBillerFlag = the PosId holding the lock,
 * null when free.</li>
 * </ul>
 * Times are server times handed out strictly increasing, so a CurrentTime never equals a change
 * time. The catalogue rows change at load time (or at their own T_LastUpdate).
 */
public class BackOfficeServer extends HttpStub<BackOfficeServer> {
    public static final String DEFAULT_DATA = "stubs/data/catalogue.json";

    private final int pageSize;
    private final Map<String, Object> catalogue;
    private final long catalogueTime;

    private long lastTick = 0;

    private final Map<String, StoredReceipt> receipts = new LinkedHashMap<>();
    private final Map<String, Integer> locks = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    static final class StoredReceipt {
        final int posId;
        final int receiptId;
        long changed;
        String json;
        Integer lastEditor;

        StoredReceipt(int posId, int receiptId) {
            this.posId = posId;
            this.receiptId = receiptId;
        }
    }

    /** Catalogue from the class path resource catalogue.json, or else from stubs/data/catalogue.json. */
    public BackOfficeServer(int port) throws IOException {
        this(port, loadDefaultCatalogue(), 20);
    }

    public BackOfficeServer(int port, String catalogueJson, int pageSize) {
        super(port);
        this.pageSize = pageSize;
        this.catalogue = Json.parseObject(catalogueJson);
        this.catalogueTime = tick();
    }

    public static String loadDefaultCatalogue() throws IOException {
        try (InputStream in = BackOfficeServer.class.getResourceAsStream("/catalogue.json")) {
            if (in != null)
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return loadCatalogue(new File(DEFAULT_DATA));
    }

    public static String loadCatalogue(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** "127.0.0.1:port", the form of the app's REST host preference. */
    public String getHostPref() {
        return "127.0.0.1:" + getPort();
    }

    // ---- state for tests

    /** Receipts as posted (UDR-JSON objects), in the order they were first posted. */
    public synchronized List<Map<String, Object>> getReceipts() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (StoredReceipt r : receipts.values())
            list.add(Json.parseObject(r.json));
        return list;
    }

    /** The PosId holding the edit lock of the receipt, or null. */
    public synchronized Integer getLockHolder(int posId, int receiptId) {
        return locks.get(key(posId, receiptId));
    }

    /** "METHOD path" of every request served, oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP

    @Override
    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            requests.add(method + " " + path);
        }
        try {
            if (method.equals("GET")) {
                switch (path) {
                    case "/list/get": reply(ex, 200, listGet(ex)); return;
                    case "/products/get": reply(ex, 200, productsGet(ex)); return;
                    case "/shifts/get": reply(ex, 200, shiftsGet(ex)); return;
                    case "/receipt/get": reply(ex, 200, receiptGet(ex)); return;
                    case "/receipt/lastids/get": reply(ex, 200, receiptLastIdsGet(ex)); return;
                    case "/receipt/editflag/get": reply(ex, 200, editFlagGet(ex)); return;
                    default: break;
                }
            } else if (method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                switch (path) {
                    case "/receipt/post": reply(ex, receiptPost(ex, body), null); return;
                    case "/receipt/editflag/post": reply(ex, editFlagPost(body), null); return;
                    default: break;
                }
            }
            reply(ex, 404, null);
        } catch (IllegalArgumentException e) {
            System.out.println("[BackOfficeServer] " + method + " " + path + ": " + e.getMessage());
            reply(ex, 400, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, null);
        }
    }

    private static void reply(HttpExchange ex, int code, Map<String, Object> body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? null : v.trim();
    }

    private static Date dateHeader(HttpExchange ex, String name) {
        String v = header(ex, name);
        if (v == null)
            return null;
        Date d = Udr.parseDate(v);
        if (d == null)
            throw new IllegalArgumentException("bad " + name + " header: " + v);
        return d;
    }

    private static Integer intHeader(HttpExchange ex, String name) {
        String v = header(ex, name);
        if (v == null)
            return null;
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name + " header: " + v);
        }
    }

    /** Server time in ms, strictly increasing from call to call. */
    private synchronized long tick() {
        long now = System.currentTimeMillis();
        lastTick = now > lastTick ? now : lastTick + 1;
        return lastTick;
    }

    private static String key(int posId, int receiptId) {
        return posId + ":" + receiptId;
    }

    // ---- catalogue

    private long rowTime(Map<String, Object> row) {
        Date d = Udr.date(row, "LastUpdate");
        return d != null ? d.getTime() : catalogueTime;
    }

    /** Rows of a catalogue table changed at or after since (all when since is null). */
    private List<Map<String, Object>> rows(String name, Date since) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : Udr.structs(catalogue, name))
            if (since == null || rowTime(row) >= since.getTime())
                result.add(row);
        return result;
    }

    private Map<String, Object> listGet(HttpExchange ex) {
        Date since = "true".equalsIgnoreCase(header(ex, "isFullSync")) ? null : dateHeader(ex, "LastTime");
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String key : catalogue.keySet()) {
            String name = Udr.nameOf(key);
            if (name == null || name.equalsIgnoreCase("ProductList"))
                continue;
            if (key.startsWith("A"))
                // the app replaces the whole group tree on each import, so it always goes whole
                reply.put(key, Udr.table(rows(name, name.equalsIgnoreCase("ProductGroupTreeList") ? null : since)));
            else
                reply.put(key, catalogue.get(key));
        }
        reply.put("T_CurrentTime", Udr.formatDate(new Date(tick())));
        return reply;
    }

    private Map<String, Object> productsGet(HttpExchange ex) {
        Date since = dateHeader(ex, "LastTime");
        Integer lastId = intHeader(ex, "LastId");
        int after = lastId == null ? Integer.MIN_VALUE : lastId;
        List<Map<String, Object>> products = new ArrayList<>();
        for (Map<String, Object> p : rows("ProductList", since)) {
            Integer id = Udr.integer(p, "ProductId");
            if (id != null && id > after)
                products.add(p);
        }
        products.sort(Comparator.comparing(p -> Udr.integer(p, "ProductId")));
        boolean last = products.size() <= pageSize;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("T_CurrentTime", Udr.formatDate(new Date(tick())));
        reply.put("AS_ProductList", Udr.table(last ? products : products.subList(0, pageSize)));
        reply.put("B_OstatniaPaczka", last ? "true" : "false");
        return reply;
    }

    private Map<String, Object> shiftsGet(HttpExchange ex) {
        Date since = dateHeader(ex, "LastTime");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("AS_ShiftsList", Udr.table(rows("ShiftsList", since)));
        reply.put("T_CurrentTime", Udr.formatDate(new Date(tick())));
        return reply;
    }

    // ---- receipts

    private int receiptPost(HttpExchange ex, String body) {
        Map<String, Object> doc = Json.parseObject(body);
        Integer receiptId = Udr.integer(doc, "SystemNumber");
        Integer posId = Udr.integer(doc, "LocalPosId");
        if (posId == null)
            posId = Udr.integer(doc, "PosId");
        if (receiptId == null || posId == null)
            throw new IllegalArgumentException("receipt without SystemNumber or PosId");
        Date lastSync = dateHeader(ex, "LastSyncTime");
        synchronized (this) {
            String key = key(posId, receiptId);
            StoredReceipt stored = receipts.get(key);
            if (lastSync != null && stored != null && stored.changed > lastSync.getTime())
                return 409;     // a sync upload of a copy older than the server's
            boolean isNew = stored == null;
            if (isNew) {
                stored = new StoredReceipt(posId, receiptId);
                receipts.put(key, stored);
            }
            if (!body.equals(stored.json)) {
                stored.json = body;
                stored.changed = tick();
            }
            if (lastSync == null) {
                // saved by the device that edits it (a new receipt: the POS that made it): the edit ends
                Integer holder = locks.remove(key);
                if (holder != null)
                    stored.lastEditor = holder;
                else if (isNew)
                    stored.lastEditor = posId;
            }
            return 200;
        }
    }

    private static final Comparator<StoredReceipt> ORDER = Comparator
            .comparingLong((StoredReceipt r) -> r.changed)
            .thenComparingInt(r -> r.posId)
            .thenComparingInt(r -> r.receiptId);

    private static boolean after(StoredReceipt r, long time, int posId, int receiptId) {
        if (r.changed != time)
            return r.changed > time;
        if (r.posId != posId)
            return r.posId > posId;
        return r.receiptId > receiptId;
    }

    private synchronized Map<String, Object> receiptGet(HttpExchange ex) {
        Date lastTime = dateHeader(ex, "LastTime");
        Integer limit = intHeader(ex, "Limit");
        Integer lastReceiptId = intHeader(ex, "LastReceiptId");
        Integer lastPosId = intHeader(ex, "LastPosId");
        long time = lastTime == null ? Long.MIN_VALUE : lastTime.getTime();
        int pos = lastPosId == null ? Integer.MIN_VALUE : lastPosId;
        int rid = lastReceiptId == null ? Integer.MIN_VALUE : lastReceiptId;

        List<StoredReceipt> changed = new ArrayList<>();
        for (StoredReceipt r : receipts.values())
            if (after(r, time, pos, rid))
                changed.add(r);
        changed.sort(ORDER);
        boolean more = limit != null && limit > 0 && changed.size() > limit;
        List<StoredReceipt> page = more ? changed.subList(0, limit) : changed;

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("AS_ReceiptList", receiptTable(page));
        reply.put("T_CurrentTime", Udr.formatDate(new Date(tick())));
        if (more) {
            StoredReceipt last = page.get(page.size() - 1);
            reply.put("T_LastTime", Udr.formatDate(new Date(last.changed)));
            reply.put("I_LastReceiptId", String.valueOf(last.receiptId));
            reply.put("I_LastPosId", String.valueOf(last.posId));
        }
        return reply;
    }

    private synchronized Map<String, Object> receiptLastIdsGet(HttpExchange ex) {
        Date lastTime = dateHeader(ex, "LastTime");
        Map<Integer, StoredReceipt> newest = new LinkedHashMap<>();
        for (StoredReceipt r : receipts.values()) {
            StoredReceipt n = newest.get(r.posId);
            if (n == null || r.receiptId > n.receiptId)
                newest.put(r.posId, r);
        }
        List<StoredReceipt> list = new ArrayList<>();
        for (StoredReceipt r : newest.values())
            if (lastTime == null || r.changed >= lastTime.getTime())
                list.add(r);
        list.sort(ORDER);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("AS_ReceiptList", receiptTable(list));
        reply.put("T_CurrentTime", Udr.formatDate(new Date(tick())));
        return reply;
    }

    private static List<Object> receiptTable(List<StoredReceipt> list) {
        List<Object> docs = new ArrayList<>();
        for (StoredReceipt r : list)
            docs.add(new Json.RawJson(r.json));
        return Udr.table(docs);
    }

    // ---- edit lock

    private synchronized Map<String, Object> editFlagGet(HttpExchange ex) {
        Integer receiptId = intHeader(ex, "ReceiptId");
        Integer posId = intHeader(ex, "PosId");
        if (receiptId == null || posId == null)
            throw new IllegalArgumentException("ReceiptId and PosId headers required");
        Integer holder = locks.get(key(posId, receiptId));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (holder == null)
            reply.put("NI_AndroBillerFlag", "");
        else
            reply.put("I_AndroBillerFlag", String.valueOf(holder));
        return reply;
    }

    private synchronized int editFlagPost(String body) {
        Map<String, Object> req = Json.parseObject(body);
        Integer receiptId = Udr.integer(req, "ReceiptId");
        Integer posId = Udr.integer(req, "PosId");
        Integer from = Udr.integer(req, "FromPosId");
        Boolean edit = Udr.bool(req, "Edit");
        if (receiptId == null || posId == null || from == null || edit == null)
            throw new IllegalArgumentException("ReceiptId, PosId, FromPosId and Edit required");
        String key = key(posId, receiptId);
        Integer holder = locks.get(key);
        if (holder != null && !holder.equals(from))
            return 409;
        if (!edit) {
            locks.remove(key);
            return 200;
        }
        StoredReceipt stored = receipts.get(key);
        Date seen = Udr.parseDate(Udr.string(req, "ReceiptLastUpdate"));
        if (holder == null && stored != null && seen != null && stored.changed > seen.getTime()
                && !from.equals(stored.lastEditor))
            return 409;     // changed on the server since the device last downloaded receipts
        locks.put(key, from);
        return 200;
    }
}

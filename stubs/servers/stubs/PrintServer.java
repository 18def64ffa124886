// Stand-in for the remote kitchen printer server (KitchenServer_FISCAL_IpAddress/_PortNumber, default port
// 4444) that KitchenConnection reaches through remote.client and app.xmlio: speaks the XML packet protocol
// and keeps the kitchen documents it is asked to print.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One packet is one XML document, as app.xmlio.PacketXmlHandler writes it:
 * {@code <Packet Description="..." Id="..."><Item Type="STRUCT" Name=""><Item Type="STRING" Name="X"
 * Value="..." IsNull="false"/>...</Item></Packet>}; dates are epoch milliseconds, tables are
 * {@code <Item Type="TABLE" TableType="STRUCT">} with unnamed children. The client writes an XML
 * declaration once per connection and no length prefix. Replies carry the request's Id and no XML
 * declaration (the client parses every reply as a fresh document from the same stream).
 * <ul>
 * <li>RegisterResource {ResourceName, ResourceType, ResourceTimeout, ...} → RegisterResource
 * {IsSuccess, Message}; resource types FiscalPrinter and ExternalServerBackgroundScreen are taken.</li>
 * <li>UdrData {Function: "PrintKitchenDoc", Params} → Response {Result: true}; the Params struct is
 * kept. Any other function, or UdrData before registering, → Response {Exception: {Message}}.</li>
 * <li>releaseResource → releaseResource {IsSuccess, Message}.</li>
 * <li>PingRequest {Id} → PingResponse {OrgId}; CloseConnection closes the connection.</li>
 * </ul>
 * Values in the kept structs: String, Integer, Boolean, BigDecimal, Date, Map (struct), List (table),
 * identifiers as their "class|value" text.
 */
public class PrintServer {
    public static final int DEFAULT_PORT = 4444;
    private static final List<String> RESOURCE_TYPES = Arrays.asList("FiscalPrinter", "ExternalServerBackgroundScreen");

    private final int requestedPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> printed = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    public PrintServer(int port) {
        this.requestedPort = port;
    }

    public synchronized PrintServer start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "PrintServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Params of every PrintKitchenDoc request, oldest first. */
    public synchronized List<Map<String, Object>> getPrinted() {
        return new ArrayList<>(printed);
    }

    /** Descriptions of the packets received ("UdrData" with ":Function"), oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void event(String e) {
        events.add(e);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                Thread t = new Thread(() -> serve(socket), "PrintServer-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- one connection

    private void serve(Socket socket) {
        boolean registered = false;
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            PacketReader reader = new PacketReader(in);
            Packet p;
            while ((p = reader.next()) != null) {
                String type = p.description;
                if (type.equalsIgnoreCase("RegisterResource")) {
                    event(type);
                    String resourceType = (String) p.data.get("ResourceType");
                    Map<String, Object> reply = new LinkedHashMap<>();
                    registered = RESOURCE_TYPES.contains(resourceType);
                    reply.put("IsSuccess", registered);
                    reply.put("Message", registered ? "" : "Nieznany typ zasobu: " + resourceType);
                    send(out, "RegisterResource", p.id, reply);
                } else if (type.equalsIgnoreCase("UdrData")) {
                    Object function = p.data.get("Function");
                    event(type + ":" + function);
                    Map<String, Object> reply = new LinkedHashMap<>();
                    Object params = p.data.get("Params");
                    if (!registered) {
                        reply.put("Exception", error("Zasób nie został zarejestrowany"));
                    } else if (!"PrintKitchenDoc".equals(function) || !(params instanceof Map)) {
                        reply.put("Exception", error("Nieobsługiwana funkcja: " + function));
                    } else {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> doc = (Map<String, Object>) params;
                        synchronized (this) {
                            printed.add(doc);
                        }
                        Object items = doc.get("Items");
                        System.out.println("[PrintServer] PrintKitchenDoc order " + doc.get("orderNo")
                                + ", table " + doc.get("GastroTableNo") + ", printer " + doc.get("printerNumber")
                                + ", " + (items instanceof List ? ((List<?>) items).size() : 0) + " item(s)");
                        reply.put("Result", Boolean.TRUE);
                    }
                    send(out, "Response", p.id, reply);
                } else if (type.equalsIgnoreCase("ReleaseResource")) {
                    event(type);
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("IsSuccess", registered);
                    reply.put("Message", registered ? "" : "Zasób nie został zarejestrowany");
                    registered = false;
                    send(out, "releaseResource", p.id, reply);
                } else if (type.equalsIgnoreCase("PingRequest")) {
                    event(type);
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("OrgId", p.data.containsKey("Id") ? p.data.get("Id") : "");
                    send(out, "PingResponse", p.id, reply);
                } else if (type.equalsIgnoreCase("CloseConnection")) {
                    event(type);
                    break;
                } else if (type.equalsIgnoreCase("PingResponse")) {
                    event(type);
                } else {
                    event(type);
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("IsSuccess", Boolean.FALSE);
                    reply.put("Message", "Nieobsługiwany pakiet: " + type);
                    send(out, "Result", p.id, reply);
                }
            }
        } catch (IOException | SAXException e) {
            System.out.println("[PrintServer] connection ended: " + e.getMessage());
        } finally {
            connections.remove(socket);
        }
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("Message", message);
        return e;
    }

    // ---- packets in

    static final class Packet {
        String description = "";
        String id = "";
        Map<String, Object> data = new LinkedHashMap<>();
    }

    /**
     * Cuts the byte stream into packets at each closing Packet tag (the client sends no length) and
     * parses each one on its own.
     */
    static final class PacketReader {
        private final InputStream in;
        private byte[] buf = new byte[8192];
        private int len = 0;

        PacketReader(InputStream in) {
            this.in = in;
        }

        /** The next packet, or null at end of stream. */
        Packet next() throws IOException, SAXException {
            while (true) {
                String view = new String(buf, 0, len, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                int start = view.indexOf("<packet");
                if (start >= 0) {
                    int end = -1;
                    int open = view.indexOf('>', start);
                    if (open > 0 && view.charAt(open - 1) == '/') {
                        end = open + 1;
                    } else {
                        int close = view.indexOf("</packet>", start);
                        if (close >= 0)
                            end = close + "</packet>".length();
                    }
                    if (end > 0) {
                        byte[] xml = Arrays.copyOfRange(buf, start, end);
                        System.arraycopy(buf, end, buf, 0, len - end);
                        len -= end;
                        return parse(xml);
                    }
                }
                if (len == buf.length)
                    buf = Arrays.copyOf(buf, buf.length * 2);
                int n = in.read(buf, len, buf.length - len);
                if (n < 0)
                    return null;
                len += n;
            }
        }
    }

    static Packet parse(byte[] xml) throws IOException, SAXException {
        PacketHandler handler = new PacketHandler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), handler);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return handler.packet;
    }

    /** Rebuilds the struct from nested Item elements (values in attributes only). */
    static final class PacketHandler extends DefaultHandler {
        final Packet packet = new Packet();
        private final List<Object[]> stack = new ArrayList<>();   // {name, type, value}

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
            if (qName.equalsIgnoreCase("Packet")) {
                packet.description = orEmpty(attr.getValue("Description"));
                packet.id = orEmpty(attr.getValue("Id"));
            } else if (qName.equalsIgnoreCase("Item")) {
                String type = orEmpty(attr.getValue("Type")).toUpperCase();
                String name = orEmpty(attr.getValue("Name"));
                Object value;
                if (type.equals("STRUCT"))
                    value = new LinkedHashMap<String, Object>();
                else if (type.equals("TABLE"))
                    value = new ArrayList<Object>();
                else
                    value = scalar(type, attr.getValue("Value"), "true".equalsIgnoreCase(attr.getValue("IsNull")));
                stack.add(new Object[]{name, type, value});
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void endElement(String uri, String localName, String qName) {
            if (!qName.equalsIgnoreCase("Item"))
                return;
            Object[] item = stack.remove(stack.size() - 1);
            if (stack.isEmpty()) {
                if (item[2] instanceof Map)
                    packet.data = (Map<String, Object>) item[2];
                return;
            }
            Object parent = stack.get(stack.size() - 1)[2];
            if (parent instanceof Map)
                ((Map<String, Object>) parent).put((String) item[0], item[2]);
            else if (parent instanceof List)
                ((List<Object>) parent).add(item[2]);
        }

        private static Object scalar(String type, String value, boolean isNull) throws SAXException {
            if (isNull || value == null)
                return null;
            try {
                switch (type) {
                    case "STRING": return value;
                    case "INTEGER": return Integer.valueOf(value);
                    case "BOOLEAN": return value.equalsIgnoreCase("true");
                    case "BIGDECIMAL": return new BigDecimal(value);
                    case "DATE": return new Date(new BigDecimal(value).longValue());
                    case "IDENTIFIER": return value;
                    default: throw new SAXException("Nierozpoznany typ danych: " + type);
                }
            } catch (NumberFormatException e) {
                throw new SAXException("Bad " + type + " value: " + value);
            }
        }

        private static String orEmpty(String s) {
            return s == null ? "" : s;
        }
    }

    // ---- packets out

    static void send(OutputStream out, String description, String id, Map<String, Object> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<Packet Description=\"").append(escape(description)).append("\" Id=\"").append(escape(id)).append("\">");
        item(sb, "", data);
        sb.append("</Packet>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @SuppressWarnings("unchecked")
    private static void item(StringBuilder sb, String name, Object value) {
        String n = escape(name);
        if (value instanceof Map) {
            sb.append("<Item Type=\"STRUCT\" Name=\"").append(n).append("\">");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                item(sb, e.getKey(), e.getValue());
            sb.append("</Item>");
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            sb.append("<Item Type=\"TABLE\" TableType=\"").append(list.isEmpty() ? "STRUCT" : typeOf(list.get(0)))
                    .append("\" Name=\"").append(n).append("\">");
            for (Object o : list)
                item(sb, "", o);
            sb.append("</Item>");
        } else {
            String text = value == null ? "" : value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
            sb.append("<Item Type=\"").append(typeOf(value)).append("\" Name=\"").append(n)
                    .append("\" Value=\"").append(escape(text)).append("\" IsNull=\"").append(value == null).append("\"/>");
        }
    }

    private static String typeOf(Object value) {
        if (value instanceof Map) return "STRUCT";
        if (value instanceof List) return "TABLE";
        if (value instanceof Integer) return "INTEGER";
        if (value instanceof Boolean) return "BOOLEAN";
        if (value instanceof BigDecimal) return "BIGDECIMAL";
        if (value instanceof Date) return "DATE";
        return "STRING";
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

// Stand-in for a kitchen display server (KitchenServer_<n> settings, KitchenConnection.sendOverHttp and
// testKitchenConnection): answers GET /kitchen/test and keeps every order POSTed to /kitchen/post.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /kitchen/post takes {"S_IDocDisplay": &lt;document struct in UDR-JSON&gt;}; the document is
 * kept and 200 returned. A body that is not such an object gets 400. GET /kitchen/test answers 200.
 */
public class KitchenDisplayServer extends HttpStub<KitchenDisplayServer> {
    private final List<Map<String, Object>> documents = new ArrayList<>();
    private int tests = 0;

    public KitchenDisplayServer(int port) {
        super(port);
    }

    /** The IDocDisplay structs received, oldest first (UDR-JSON objects; see Udr for reading them). */
    public synchronized List<Map<String, Object>> getDocuments() {
        return new ArrayList<>(documents);
    }

    public synchronized int getTestCount() {
        return tests;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code = 404;
        if (method.equals("GET") && path.equals("/kitchen/test")) {
            synchronized (this) {
                tests++;
            }
            code = 200;
        } else if (method.equals("POST") && path.equals("/kitchen/post")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            code = 400;
            try {
                Map<String, Object> doc = Udr.struct(Json.parseObject(body), "IDocDisplay");
                if (doc != null) {
                    synchronized (this) {
                        documents.add(doc);
                    }
                    System.out.println("[KitchenDisplayServer] order " + Udr.string(doc, "orderNo")
                            + ", table " + Udr.string(doc, "GastroTableNo")
                            + ", " + Udr.structs(doc, "Items").size() + " item(s)");
                    code = 200;
                }
            } catch (IllegalArgumentException e) {
                System.out.println("[KitchenDisplayServer] bad body: " + e.getMessage());
            }
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }
}

// Shared HTTP listener of the stand-in servers (BackOfficeServer, KitchenDisplayServer): one JDK
// HttpServer on 127.0.0.1 that hands every request to the subclass.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class HttpStub<S extends HttpStub<S>> {
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    HttpStub(int port) {
        this.requestedPort = port;
    }

    abstract void handle(HttpExchange ex) throws IOException;

    @SuppressWarnings("unchecked")
    public synchronized S start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return (S) this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }
}

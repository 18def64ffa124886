package remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.xmlio.Channel;
import app.xmlio.Packet;
import app.xmlio.XmlConverters;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteResourceTest {

    /**
     * Register, one request, release and close against a peer that answers over an XML channel.
     */
    @Test
    public void requestIsAnsweredOverSocket() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        final StringBuilder seen = new StringBuilder();
        Thread peer = new Thread(() -> {
            try (Socket socket = server.accept()) {
                Channel channel = XmlConverters.create(socket.getInputStream(), socket.getOutputStream());
                channel.setResolver(XmlConverters.createDefault());
                while (true) {
                    Packet packet = channel.receive();
                    String type = packet.getDescription();
                    seen.append(type).append(';');
                    DataRecordBuilder reply = new DataRecordBuilder();
                    if (type.equalsIgnoreCase("RegisterResource") || type.equalsIgnoreCase("releaseResource")) {
                        reply.setBoolean("IsSuccess", true);
                        channel.send(reply, type, packet.getId(), 0);
                    } else if (type.equals("UdrData")) {
                        reply.setBoolean("Result", true);
                        reply.setString("Echo", packet.getData().getString("Hello"));
                        channel.send(reply, "Response", packet.getId(), 0);
                    } else if (type.equals("CloseConnection")) {
                        break;
                    }
                }
            } catch (Exception e) {
                seen.append(e);
            }
        });
        peer.start();

        RemoteResource resource = RemoteResourceFactory.create("127.0.0.1", server.getLocalPort(), "FiscalPrinter",
                "Drukarka", "Drukarka", null, XmlConverters.createDefault(), null, 20000, false, false, false);
        DataRecordBuilder request = new DataRecordBuilder();
        request.setString("Hello", "world");
        UdrStruct answer = resource.execute(request);
        resource.release();
        resource.close();
        peer.join(5000);
        server.close();

        assertEquals("world", answer.getString("Echo"));
        assertEquals("RegisterResource;UdrData;releaseResource;CloseConnection;", seen.toString());
    }

    /** A peer that answers a request with CloseConnection ends the wait with an error. */
    @Test(timeout = 10000)
    public void requestEndsWhenPeerClosesConnection() throws Exception {
        final ServerSocket server = new ServerSocket(0);
        Thread peer = new Thread(() -> {
            try (Socket socket = server.accept()) {
                Channel channel = XmlConverters.create(socket.getInputStream(), socket.getOutputStream());
                channel.setResolver(XmlConverters.createDefault());
                while (true) {
                    Packet packet = channel.receive();
                    DataRecordBuilder reply = new DataRecordBuilder();
                    if (packet.getDescription().equalsIgnoreCase("RegisterResource")) {
                        reply.setBoolean("IsSuccess", true);
                        channel.send(reply, packet.getDescription(), packet.getId(), 0);
                    } else if (packet.getDescription().equals("UdrData")) {
                        channel.send(reply, "CloseConnection", "", 0);
                        break;
                    }
                }
            } catch (Exception e) {
                // a peer failure shows in the client's execute
            }
        });
        peer.setDaemon(true);
        peer.start();

        RemoteResource resource = RemoteResourceFactory.create("127.0.0.1", server.getLocalPort(), "FiscalPrinter",
                "Drukarka", "Drukarka", null, XmlConverters.createDefault(), null, 20000, false, false, false);
        long start = System.currentTimeMillis();
        try {
            resource.execute(new DataRecordBuilder());
            fail("execute must fail once the peer closed the connection");
        } catch (RemoteResourceException expected) {
            // the timeout's interrupt also ends the wait: only a prompt end counts
            assertTrue("the wait must end on the close, not on the timeout", System.currentTimeMillis() - start < 5000);
        } finally {
            resource.close();
            server.close();
        }
    }
}

package app.xmlio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import udr.model.DataRecordBuilder;
import udr.model.UdrJsonTest;
import udr.model.UdrStruct;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketXmlTest {

    @Test
    public void packetWrittenAsXmlIsReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Channel writer = XmlConverters.create(new ByteArrayInputStream(new byte[0]), out);
        writer.setResolver(XmlConverters.createDefault());
        writer.send(UdrJsonTest.sample(), "UdrData", "17", 0);
        int firstLength = out.size();
        DataRecordBuilder ping = new DataRecordBuilder();
        ping.setString("Id", "<&\">");
        writer.send(ping, "PingRequest", "", 0);
        byte[] bytes = out.toByteArray();

        // The parser reads ahead, so packets are read one at a time, as they arrive on a socket.
        Channel reader = XmlConverters.create(new ByteArrayInputStream(bytes, 0, firstLength), new ByteArrayOutputStream());
        reader.setResolver(XmlConverters.createDefault());
        Packet packet = reader.receive();
        Channel reader2 = XmlConverters.create(new ByteArrayInputStream(bytes, firstLength, bytes.length - firstLength), new ByteArrayOutputStream());
        Packet second = reader2.receive();

        assertEquals("UdrData", packet.getDescription());
        assertEquals("17", packet.getId());
        UdrJsonTest.assertSample(packet.getData());
        assertEquals("PingRequest", second.getDescription());
        assertEquals("<&\">", second.getData().getString("Id"));
    }

    @Test
    public void packetWrittenAsJsonIsReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Channel writer = XmlConverters.createWithFlag(new ByteArrayInputStream(new byte[0]), out, false);
        writer.setResolver(XmlConverters.createDefault());
        writer.send(UdrJsonTest.sample(), "UdrData", "17", 0);
        DataRecordBuilder ping = new DataRecordBuilder();
        ping.setString("Id", "{\"}");
        writer.send(ping, "PingRequest", "", 0);

        Channel reader = XmlConverters.createWithFlag(new ByteArrayInputStream(out.toByteArray()), new ByteArrayOutputStream(), false);
        reader.setResolver(XmlConverters.createDefault());
        Packet first = reader.receive();
        Packet second = reader.receive();

        assertEquals("UdrData", first.getDescription());
        assertEquals("17", first.getId());
        UdrJsonTest.assertSample(first.getData());
        assertEquals("PingRequest", second.getDescription());
        UdrStruct data = second.getData();
        assertEquals("{\"}", data.getString("Id"));
    }
}

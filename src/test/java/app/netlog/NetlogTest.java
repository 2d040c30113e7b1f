/*
 * Tests two network and logging pieces under Robolectric. The first test shows that
 * PrinterConnection.setContext writes a log only while a CSJPOSLib.cfg file with a LogSetting
 * section sits in temp/sampleprint under external storage. It also shows where the log lands for a
 * set LogPath and for an empty one. The second test runs a one-shot SNMP agent on loopback port
 * 161 in a thread and checks that SnmpClient.queryValue returns the INTEGER the agent answers
 * with; answer builds that reply by copying fields from the request.
 */
package app.netlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.printer.PrinterConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetlogTest {

    @Test
    public void printerCallsAreLoggedOnlyWhileTheConfigFileIsPresent() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "temp/sampleprint");
        File logs = new File(root, "logs");
        new PrinterConnection().setContext(RuntimeEnvironment.getApplication());
        // With no config file present, setContext leaves the logs folder uncreated.
        assertFalse(logs.exists());

        root.mkdirs();
        Files.write(new File(root, "CSJPOSLib.cfg").toPath(),
                "[LogSetting]\nLogMode=1\nLogPath=/temp/sampleprint/logs\nLogMaxSize=1\n".getBytes(StandardCharsets.UTF_8));
        new PrinterConnection().setContext(RuntimeEnvironment.getApplication());

        // LogPath is taken relative to external storage, so the log lands in
        // temp/sampleprint/logs, and exactly one file is expected there.
        File[] written = logs.listFiles();
        assertEquals(1, written.length);
        String log = new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("METHOD call   setContext([Context])"));
        assertTrue(log, log.contains("METHOD result setContext() -> Success(0)"));

        // An empty LogPath reads as "", and the log goes to the folder of the config file.
        Files.write(new File(root, "CSJPOSLib.cfg").toPath(),
                "[LogSetting]\nLogMode=1\nLogPath=\nLogMaxSize=1\n".getBytes(StandardCharsets.UTF_8));
        new PrinterConnection().setContext(RuntimeEnvironment.getApplication());
        // The logs folder from the step above does not end in .log, so only the new log file in
        // the config's own folder is counted.
        assertEquals(1, root.listFiles((folder, name) -> name.endsWith(".log")).length);
    }

    @Test
    public void queryValueReadsTheValueFromThePrintersSnmpAgent() throws Exception {
        try (DatagramSocket agent = new DatagramSocket(161, InetAddress.getLoopbackAddress())) {
            Thread responder = new Thread(() -> answer(agent, (byte) 7));
            responder.start();
            // The 2000 ms timeout gives the responder time to answer, and join makes sure it has
            // finished before the socket closes.
            assertEquals(7, new SnmpClient().queryValue(1, "localhost", "public", 2000));
            responder.join();
        }
        // Unknown commands send nothing.
        assertEquals(-1, new SnmpClient().queryValue(9, "localhost", "public", 100));
    }

    /** Answers one GetRequest with an INTEGER value, echoing its community, request id and OID. */
    private static void answer(DatagramSocket agent, byte value) {
        try {
            DatagramPacket request = new DatagramPacket(new byte[512], 512);
            agent.receive(request);
            byte[] in = Arrays.copyOf(request.getData(), request.getLength());
            // Request: 30 L | 02 01 00 | 04 c community | a0 L | 02 r id | 02 01 00 | 02 01 00 |
            // 30 L | 30 L | 06 o oid | 05 00
            int community = 7 + in[6];
            int id = community + 4 + in[community + 3];
            int oid = id + 10;
            // The reply's variable binding is the request's OID TLV (two header bytes plus its
            // length), followed by an INTEGER of length 1 that holds value.
            byte[] varBind = concat(Arrays.copyOfRange(in, oid, oid + 2 + in[oid + 1]), new byte[] {2, 1, value});
            byte[] list = concat(new byte[] {0x30, (byte) varBind.length}, varBind);
            list = concat(new byte[] {0x30, (byte) list.length}, list);
            // The request id is copied so the client can match the response, and error status and
            // error index are both set to zero; 0xa2 is the GetResponse PDU tag.
            byte[] pdu = concat(Arrays.copyOfRange(in, community + 2, id), new byte[] {2, 1, 0, 2, 1, 0});
            pdu = concat(pdu, list);
            pdu = concat(new byte[] {(byte) 0xa2, (byte) pdu.length}, pdu);
            // Version and community are copied from the request. Each length is written as a
            // single byte, which works only while every part stays under 128 bytes.
            byte[] message = concat(Arrays.copyOfRange(in, 2, community), pdu);
            message = concat(new byte[] {0x30, (byte) message.length}, message);
            agent.send(new DatagramPacket(message, message.length, request.getSocketAddress()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}

/*
 * Robolectric tests of the links DeviceRegistry.open returns: type 7 with a colon-separated
 * address gives a BluetoothLink, and type 6 with a host and port gives an IpLink. Each test writes
 * bytes through enqueueData and checks them on the far side: the shadow Bluetooth socket's sink,
 * or a loopback ServerSocket. A second open of a target that is still open fails with
 * DeviceException code 1002, and a TCP open with nothing listening fails with 1009. The registry
 * is a shared singleton, so each test closes its link with the same byte it opened with.
 */
package jpos.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import R.BluetoothLink;

import link.IpLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinksTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final DeviceRegistry registry = DeviceRegistry.getInstance();

    @Test
    public void bluetoothLinkOpensAnRfcommSocketAndWritesTheQueuedBytes() throws Exception {
        AbstractDevice link = (AbstractDevice) registry.open(7, "00:11:22:33:AA:BB", 0, app, null, 1000, (byte) 1);
        link.enqueueData(new byte[] {0x1B, 0x40, 0x41});

        // The socket is private; its Robolectric shadow exposes what was written as an input
        // stream.
        Field socketField = BluetoothLink.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        InputStream sent = shadowOf((BluetoothSocket) socketField.get(link)).getOutputStreamSink();
        byte[] received = new byte[3];
        // All three queued bytes reach the socket in the order they were enqueued.
        assertEquals(3, sent.read(received));
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x41}, received);

        // Opened again for the same status the link is busy.
        DeviceException busy = assertThrows(DeviceException.class,
                () -> registry.open(7, "00:11:22:33:AA:BB", 0, app, null, 1000, (byte) 1));
        // The first link is still open, so a second open of the same target fails with code 1002.
        assertEquals(1002, busy.getCode());
        link.close((byte) 1);
        assertFalse(link.isOpen());
    }

    @Test
    public void thePowerOffMarkerCountsAtTheEndOfTheStatusData() throws Exception {
        // A different address from the first test, so this open does not clash with a link still
        // held in the shared registry.
        AbstractDevice link = (AbstractDevice) registry.open(7, "00:11:22:33:AA:CC", 0, app, null, 1000, (byte) 1);
        // ";1" in the last two bytes
        assertEquals(1, link.parseStatus(new byte[] {0x00, 0x3B, 0x31}, 3));
        link.close((byte) 1);
    }

    @Test
    public void ipLinkTalksToThePrinterOverTcp() throws Exception {
        // Backlog 1 on the loopback address, with port 0 taking a free port, so the link has a
        // local printer to connect to.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AbstractDevice link = (AbstractDevice) registry.open(6, "localhost", printer.getLocalPort(), app, null, 1000, (byte) 1);
            assertEquals(IpLink.class, link.getClass());
            // accept() returns the connection that open() already made.
            try (Socket connection = printer.accept()) {
                link.enqueueData(new byte[] {0x1B, 0x40});
                byte[] received = new byte[2];
                connection.getInputStream().read(received);
                assertArrayEquals(new byte[] {0x1B, 0x40}, received);

                connection.getOutputStream().write(new byte[] {0x12});
                connection.getOutputStream().flush();
                byte[] status = new byte[8];
                int count = 0;
                // The byte arrives asynchronously and readNonBlocking returns 0 until it does, so
                // this polls up to 50 times, 20 ms apart, for about 1 s.
                for (int tries = 0; count == 0 && tries < 50; tries++) {
                    Thread.sleep(20);
                    count = link.readNonBlocking(status, 8);
                }
                assertEquals(1, count);
                assertEquals(0x12, status[0]);

                DeviceException busy = assertThrows(DeviceException.class,
                        () -> registry.open(6, "localhost", printer.getLocalPort(), app, null, 1000, (byte) 1));
                assertEquals(1002, busy.getCode());
                link.close((byte) 1);
                // -1 means end of stream: closing the link shut the TCP connection.
                assertEquals(-1, connection.getInputStream().read());
            }
        }
        // Nothing listens on the closed port.
        DeviceException refused = assertThrows(DeviceException.class,
                () -> registry.open(6, "localhost", 1, app, null, 1000, (byte) 1));
        // A refused connection is reported as code 1009, distinct from the busy code 1002.
        assertEquals(1009, refused.getCode());
    }
}

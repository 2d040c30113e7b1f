package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import app.main.PrinterFragment;

import com.brivirel.iseira.TestHost;

import device.printer.BasePrinter;
import jpos.error.CodedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import usbprinter.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.settle();
    }

    /**
     * The length check comes first because copyOfRange pads with zeros past the end of data, and
     * that padding could otherwise match a prefix that ends in zero bytes.
     */
    private static boolean startsWith(byte[] data, int from, byte[] prefix) {
        return data.length >= from + prefix.length
                && Arrays.equals(Arrays.copyOfRange(data, from, from + prefix.length), prefix);
    }

    @Test
    public void thePagesPrintCallsReachTheUsbPrinter() {
        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "CT-S310II", "");
        PrinterFragment page = TestHost.page(TestHost.launch().get());
        byte[] receipt = "Receipt 1\n".getBytes(StandardCharsets.US_ASCII);

        page.PrintCSMethod("usb", Base64.encodeToString(receipt, Base64.DEFAULT));
        // Each print ends with the tail of the status request that the library sends after the
        // data.
        byte[] first = UsbPrinter.printed();
        assertTrue(startsWith(first, 0, receipt));

        // With false as the third argument the data is read as hex, one byte per digit pair, so
        // 48, 69 and 0A must follow straight after the bytes of the first print.
        page.PrintCSMethod("usb", "48690A", false);
        assertTrue(startsWith(UsbPrinter.printed(), first.length, new byte[] {0x48, 0x69, 0x0A}));
    }

    @Test
    public void badDataOrNoPrinterPrintsNothing() {
        PrinterFragment page = TestHost.page(TestHost.launch().get());
        // No printer is attached yet, so this print produces no output.
        page.PrintCSMethod("usb", "SGk=");

        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "CT-S310II", "");
        // A single hex digit yields no byte pair, and "A" is not valid base64, which Android's
        // Base64 reports with IllegalArgumentException; none of the three calls in this test
        // writes a byte.
        page.PrintCSMethod("usb", "4", false);
        assertThrows(IllegalArgumentException.class, () -> page.PrintCSMethod("usb", "A"));
        assertEquals(0, UsbPrinter.printed().length);
    }

    @Test
    public void connectPrintAndDisconnectGiveThePosPrinterCodes() {
        PrinterConnection printer = new PrinterConnection();
        // Failed connects leave the connection closed, which is why the connect under status 0x12
        // further down can still succeed.
        assertEquals(1101, printer.setContext(null));
        assertEquals(0, printer.setContext(app));
        assertEquals(1101, printer.connect(6, null));
        assertEquals(1003, printer.connect(3, null));
        UsbPrinter.attach(app, 0x04B8, "CT-S310II", "");
        assertEquals(1004, printer.connect(3, null));
        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "CT-S310II", "");
        UsbPrinter.setStatus(0x1A);
        assertEquals(1005, printer.connect(3, null));

        UsbPrinter.setStatus(0x12);
        assertEquals(0, printer.connect(3, null));
        // A second connect on the open connection returns 1001 rather than opening again. After
        // disconnect, both disconnect and printData return 1002.
        assertEquals(1001, printer.connect(3, null));
        // A cover opened after the connect answers the print with its status word.
        UsbPrinter.setCoverOpen(true);
        assertEquals(1201, printer.printData(new byte[] {0x41}));
        assertEquals(0, printer.disconnect());
        assertEquals(1002, printer.disconnect());
        assertEquals(1002, printer.printData(new byte[] {0x41}));
    }

    @Test
    public void theModelNameChoosesTheModelCodeAndProtocol() throws Exception {
        // Each name is paired with the modelCode and modelType the connector must derive; for
        // example, CT-S601II gives 5003 and type 1, and CMP-20II gives 12001 and type 2.
        String[] names = {"CT-S601II", "CT-S601", "CMP-20II", "CMP-40"};
        int[][] expected = {{5003, 1}, {1003, 1}, {12001, 2}, {11003, 2}};
        for (int i = 0; i < names.length; i++) {
            UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, names[i], "");
            UsbReaderConnector connector = new UsbReaderConnector((byte) 1);
            assertEquals(0, connector.connect(app, null, 1000));
            assertArrayEquals(names[i], expected[i], new int[] {connector.modelCode, connector.modelType});
            connector.channel.close((byte) 1);
        }

        // A printer of type 2 is driven through the ESC/POS protocol.
        PrinterConnection printer = new PrinterConnection();
        printer.setContext(app);
        assertEquals(0, printer.connect(3, null));
        assertEquals(0, printer.disconnect());

        // An unknown name is asked for its maker; an unknown maker fails the connect.
        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "TM-X", "ACME");
        // The maker field is consulted only for an unknown name. With this maker the connect
        // throws with detail 60001, and PrinterConnection reports the same failure as 1004.
        CodedException unknown = assertThrows(CodedException.class,
                () -> new UsbReaderConnector((byte) 1).connect(app, null, 1000));
        assertEquals(60001, unknown.getDetail());
        assertEquals(1004, printer.connect(3, null));
    }

    @Test
    public void aConnectWithoutTimeLimitEndsWhenInterrupted() throws Exception {
        UsbPrinter.attach(app, UsbPrinter.VENDOR_ID, "CT-S310II", "");
        UsbReaderConnector first = new UsbReaderConnector((byte) 1);
        assertEquals(0, first.connect(app, null, 1000));
        // While the printer is open, a second connect keeps retrying the open.
        AtomicReference<Object> outcome = new AtomicReference<>();
        Thread second = new Thread(() -> {
            try {
                // A timeout of -1 sets no time limit, so only the interrupt can end this thread
                // while the first channel stays open.
                outcome.set(new UsbReaderConnector((byte) 1).connect(app, null, -1));
            } catch (CodedException e) {
                outcome.set(e);
            }
        });
        second.start();
        Thread.sleep(500);
        second.interrupt();
        second.join(3000);
        // Liveness is sampled before the first channel closes, so the thread is known to have
        // ended because of the interrupt and not because the open began to succeed.
        boolean ended = !second.isAlive();
        first.channel.close((byte) 1);
        second.join(3000);

        assertTrue(ended);
        // The outcome must be the CodedException with code 112; a returned code would fail the
        // cast.
        assertEquals(112, ((CodedException) outcome.get()).getCode());
    }

    @Test
    public void theCharsetChoosesTheCodepage() throws Exception {
        // codepage is private in BasePrinter, so it is read by reflection from both protocol
        // classes, and the two must agree.
        Field codepage = BasePrinter.class.getDeclaredField("codepage");
        codepage.setAccessible(true);
        UsbReaderConnector connector = new UsbReaderConnector((byte) 1);
        // Aliases give the same codepage as the canonical name, for example sjis like Shift_JIS
        // and UTF8 like UTF-8, while ISO-8859-1 and the empty name both leave 0.
        String[] charsets = {"Shift_JIS", "sjis", "UTF-8", "UTF8", "unicode-1-1-utf-8", "ISO-8859-1", ""};
        int[] codepages = {932, 932, 65001, 65001, 65001, 0, 0};
        for (int i = 0; i < charsets.length; i++) {
            assertEquals(charsets[i], codepages[i], codepage.get(new EscPosProtocol(charsets[i], connector)));
            assertEquals(charsets[i], codepages[i], codepage.get(new PrinterSession(charsets[i], connector)));
        }
    }
}

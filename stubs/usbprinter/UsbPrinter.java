/*
 * Stand-in for a USB receipt printer, a device that the app's host would have attached. It works
 * on Robolectric's USB shadows: attach() lists a printer-class device with a bulk IN and a bulk OUT
 * endpoint in ShadowUsbManager, with permission granted, and this shadow of UsbDeviceConnection
 * plays the printer. It answers the real-time status request (DLE EOT n) with its status byte and
 * the identity requests (GS I 66 and GS I 67) with its maker and model name, keeps every other
 * transfer sent to it as printed, and sends an automatic status word while its cover is open.
 */
package usbprinter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@Implements(UsbDeviceConnection.class)
public class UsbPrinter {
    public static final int VENDOR_ID = 0x1D90;
    private static final int PACKET_SIZE = 64;

    private static String model = "";
    private static String maker = "";
    private static byte status = 0x12;
    private static boolean coverOpen = false;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream replies = new ByteArrayOutputStream();

    /** Attaches a printer of the given vendor that names itself with model and maker. */
    public static UsbDevice attach(Context context, int vendorId, String modelName, String makerName) {
        model = modelName;
        maker = makerName;
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface printerInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2001, 0, 0, 0,
                makerName, modelName, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The status byte answered to DLE EOT n; 0x12 is online with no error. */
    public static synchronized void setStatus(int value) {
        status = (byte) value;
    }

    public static synchronized void setCoverOpen(boolean open) {
        coverOpen = open;
    }

    /** Every byte printed so far. */
    public static synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** Robolectric keeps a custom shadow's static state between tests: the host resets it. */
    public static synchronized void reset() {
        model = "";
        maker = "";
        status = 0x12;
        coverOpen = false;
        printed.reset();
        replies.reset();
    }

    /**
     * Always succeeds here; the real call can fail and return false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Does nothing here, so transfers keep working after close, unlike the real connection, which
     * releases the device.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receive(buffer, length);
            return length;
        }
        synchronized (UsbPrinter.class) {
            byte[] pending = replies.toByteArray();
            if (pending.length > 0) {
                int count = Math.min(Math.min(length, PACKET_SIZE), pending.length);
                System.arraycopy(pending, 0, buffer, 0, count);
                replies.reset();
                replies.write(pending, count, pending.length - count);
                return count;
            }
        }
        // Nothing to send: the transfer times out, as a real device's would.
        try {
            // A timeout of 0 returns at once here, while the real call treats 0 as waiting without
            // limit.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    private static synchronized void receive(byte[] data, int length) {
        if (length >= 3 && data[0] == 0x10 && data[1] == 0x04) {
            replies.write(status);
        } else if (length >= 3 && data[0] == 0x1D && data[1] == 0x49 && (data[2] == 66 || data[2] == 67)) {
            byte[] name = ("_" + (data[2] == 66 ? maker : model)).getBytes(StandardCharsets.US_ASCII);
            replies.write(name, 0, name.length);
            replies.write(0);
        } else if (length > 0) {
            printed.write(data, 0, length);
            if (coverOpen) {
                replies.write(new byte[] {0x30, 0, 0, 0}, 0, 4);
            }
        }
    }
}

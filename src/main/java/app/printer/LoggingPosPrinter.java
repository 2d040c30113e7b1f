/*
 * Adds call and result logging through a FileLogger around four PosPrinter operations. Each
 * wrapper checks logger.ready before and after the call, so nothing is logged while the logger is
 * not ready, and the underlying result is returned unchanged.
 */
package app.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import app.netlog.FileLogger;

public abstract class LoggingPosPrinter extends PosPrinter {
    private FileLogger logger;
    
    public LoggingPosPrinter() {
        logger = null;
        logger = new FileLogger("CSJPOSLib");
    }
    
    @Override
    public int printData(byte[] inputData) {
        if (logger.ready) {
            logger.logCall("printData", new Object[]{inputData});
        }
        int result = super.printData(inputData);
        if (logger.ready) {
            logger.logResult("printData", result);
        }
        return result;
    }
    
    @Override
    public int setContext(Context context) {
        if (logger.ready) {
            // The context and USB device are logged as fixed placeholder text, not as the objects
            // themselves.
            logger.logCall("setContext", "[Context]");
        }
        int result = super.setContext(context);
        if (logger.ready) {
            logger.logResult("setContext", result);
        }
        return result;
    }
    
    /**
     * A separate name, not an override, so callers must use this method to get logging; the call
     * to takeLastError also clears the stored error message.
     */
    public int connectLogged(int portType, UsbDevice usbDevice) {
        if (logger.ready) {
            logger.logCall("connect", portType, "[UsbDevice]");
        }
        int result = super.connect(portType, usbDevice);
        if (logger.ready) {
            logger.logResultWithMessage("connect", result, super.takeLastError());
        }
        return result;
    }
    
    public int disconnectLogged() {
        if (logger.ready) {
            logger.logCall("disconnect");
        }
        int result = super.disconnect();
        if (logger.ready) {
            logger.logResult("disconnect", result);
        }
        return result;
    }
}

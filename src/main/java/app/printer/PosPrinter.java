/*
 * Holds at most one PrinterProtocol at a time and maps what it does to integer result codes.
 * connect opens a USB connector using the context given through setContext, picks EscPosProtocol
 * or PrinterSession by the connector's model type, then opens the session and applies timings and
 * density. printData forwards bytes to the protocol and turns CodedException codes into library
 * codes through mapErrorCode; disconnect drops the protocol only when closing returns 0.
 */
package app.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.SortedMap;

import jpos.error.CodedException;

public abstract class PosPrinter {
	
    private static int defaultPort;
    private static int defaultTimeout;
    private static SortedMap charsets;
    private PrinterProtocol protocol;
    private int sendTimeout;
    private int readTimeout;
    private int writeTimeout;
    /**
     * Stays null until setContext receives a non-null value.
     */
    private Context context;
    /**
     * Set on connect failures and cleared each time takeLastError reads it.
     */
    private String lastError;
    /**
     * An empty encoding reaches the protocol as is; EscPosProtocol treats it as the JVM default.
     */
    private String encoding;
    private int density;
    
    static {
    	defaultTimeout = 1000;
    	defaultPort = 9100;
    	
        charsets = Charset.availableCharsets();
    }
    
    
    public PosPrinter() {
    	sendTimeout = 4000;
    	readTimeout = 8000;
    	writeTimeout = 8000;
    	
    	context = null;
    	lastError = "";
    	encoding = "";
    	density = 0;
    }
    
    /**
     * Codes not listed, and code 114 with an unlisted detail, give 1101. Example: (114, 206) gives
     * 1204.
     */
    private static int mapErrorCode(int code, int detailCode) {
        int errorCode = 1101;
        switch (code) {
        case 108: 
            errorCode = 1102;
            break;
        case 109: 
            errorCode = 1103;
            break;
        case 111: 
            errorCode = 1104;
            break;
        case 112: 
            errorCode = 1105;
            break;
        case 114: 
            switch (detailCode) {
            case 201: 
                errorCode = 1201;
                break;
            case 203: 
                errorCode = 1202;
                break;
            case 206: 
                errorCode = 1204;
                break;
            case 207: 
                errorCode = 1203;
                break;
            }
            break;
        }
        return errorCode;
    }
    
    public int connect(int portType, UsbDevice usbDevice) {
        int returnCode = 1003;
        lastError = "";
        try {
            // Connecting while a protocol already exists returns 1001 and leaves it untouched.
            if (protocol != null) {
                returnCode = 1001;
            } else {
                UsbReaderConnector connector = new UsbReaderConnector((byte)1);
                int resultCode;
                
                
                // Only port type 3 is handled; any other type yields 1101.
                if (portType != 3) {
                    resultCode = 1101;
                } else {
                    try {
                        resultCode = connector.connect(context, usbDevice, writeTimeout);
                    } catch (CodedException ex) {
                        int detailCode = ex.getDetail();                         
                        // Detail 60001 maps to 1004, 60003 to 1005 and anything else to 1003, and
                        // the message is kept in lastError.
                        if (detailCode == 60001) {
                            resultCode = 1004;
                        } else if (detailCode == 60003) {
                            resultCode = 1005;
                        }else {
                            resultCode = 1003;
                        }
                        Log.e("CSJPOSLib", ex.getMessage() + " (" + ex.getCode() + "," + ex.getDetail() + ")");
                        lastError = ex.getMessage();
                    }
                }
                if (resultCode == 0) {
                    protocol = (connector.modelType == 2 ? new EscPosProtocol(encoding, connector) : new PrinterSession(encoding, connector));
                    try {
                        protocol.openSession();
                        protocol.resetTimings();
                        protocol.setDensity(density);
                    } catch (CodedException ex2) {
                        disconnect();
                        return returnCode;
                    }	                    	                    
                }
                returnCode = resultCode;
            }
        } catch (Exception e) {
            Log.e("CSJPOSLib", e.toString());
            lastError = e.toString();
            disconnect();
            returnCode = 1104;
        }
        return returnCode;
    }
    
    public int disconnect() {
        int returnCode = 1002;
        try {
            // With no protocol the result is 1002; a nonzero close result keeps the protocol in
            // place.
            if (protocol != null)
                returnCode = protocol.closeConnection();
            if (returnCode == 0)
                protocol = null;
        } catch (Exception e) {
            Log.e("CSJPOSLib", e.toString());
        }
        return returnCode;
    }
    
    public String takeLastError() {
        String temp = lastError;
        lastError = "";
        return temp;
    }
    
    public int printData(byte[] inputData) {
        // Stays 1104 when sendData throws anything other than a CodedException.
        int returnCode = 1104;
        try {
            if (protocol != null)
                returnCode = protocol.sendData(inputData);
            else
                returnCode = 1002;
        } catch (CodedException ex) {
            int code = ex.getCode();
            int detailCode = ex.getDetail();
            returnCode = mapErrorCode(code, detailCode);
        } catch (Exception e) {}
        return returnCode;
    }
    
    public int setContext(Context context) {
        int returnCode = 1101;
        // A null context is rejected with 1101 and the earlier context is kept.
        if (context == null) {
            returnCode = 1101;
        } else {
            this.context = context;
            returnCode = 0;
        }
        return returnCode;
    }
}

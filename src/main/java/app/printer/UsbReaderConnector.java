/*
 * Finds a USB printer-class device whose vendor and product IDs are in an accepted set, opens a
 * channel to it through the device registry with retries, and then runs a handshake that depends
 * on mode. connect drives the flow: it selects the device, calls openWithRetry, which stores the
 * opened device in the public field channel, and then calls initialize. initialize dispatches on
 * mode to one of three paths: a reply read into modelInfo for mode 8, a ready check for modes 16
 * and 32, or a status poll plus model identification for any other mode. The handshake methods
 * share channel and fill modelInfo, vendorName, modelCode and modelType. If the handshake fails,
 * connect closes the channel and rethrows.
 */
package app.printer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import device.printer.ByteChunkList;
import jpos.device.AbstractDevice;
import jpos.device.DeviceConstants;
import jpos.device.DeviceException;
import jpos.device.DeviceRegistry;
import jpos.error.CodedException;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbReaderConnector {

    private static final String[] MAC_PREFIXES = {"00:01:90", "00:13:7B", "74:F0:7D", "00:07:80", "88:6B:0F"};

    /**
     * Passed to the registry on open and to close, and chooses the handshake path in initialize.
     */
    private byte mode = 0;

    public int status = 0;

    /**
     * Set by openWithRetry on a successful open; closeChannel clears it only once the channel
     * reports closed.
     */
    public AbstractDevice channel = null;

    /**
     * Filled by initialize in mode 8 with the nonzero reply bytes, and by identifyModel with the
     * collected identification reply.
     */
    public String modelInfo = "";

    public String vendorName = "";

    /**
     * Numeric code chosen by identifyModel from substrings of the model reply; stays 0 when no
     * listed substring is found.
     */
    public int modelCode = 0;

    /**
     * Set by identifyModel to 1 or 2, from either the matched model code group or the matched
     * vendor tag.
     */
    public int modelType = 0;

    public int flag;

    /**
     * Only stores mode and sets flag; nothing is opened until connect is called.
     */
    public UsbReaderConnector(byte mode) {
        this.mode = mode;
        flag = 1;
    }

    /**
     * Errors from close are ignored. channel is dropped only if it then reports closed, so a
     * channel that stays open is kept.
     */
    private void closeChannel() {
        if (channel == null) {
            return;
        }
        try {
            if (channel.isOpen()) {
                channel.close(mode);
            }
        } catch (Exception ex) {
        }
        if (!channel.isOpen()) {
            channel = null;
        }
    }

    /**
     * Each attempt passes deadline as its timeout: 10000 ms when timeout is -1, otherwise the part
     * of timeout not yet used. A DeviceException with code 1002 becomes CodedException(112), and
     * any other code becomes (106, 60002). Any other exception becomes (106, message). The error
     * from the latest failure is the one thrown.
     */
    private void openWithRetry(int timeout, int deviceType, String deviceName,
                               int flags, Context ctx, UsbDevice usbDev) throws CodedException {
        CodedException lastError = null;
        int deadline = (timeout == -1) ? 10000 : timeout;
        long startTime = System.currentTimeMillis();
        boolean success = false;
        while (true) {
            try {
                // On success the loop exits at once. A failed open leaves channel as it was.
                channel = (AbstractDevice) DeviceRegistry.getInstance()
                        .open(deviceType, deviceName, flags, ctx, usbDev, deadline, mode);
                success = true;
                break;
            } catch (DeviceException de) {
                switch (de.getCode()) {
                    case 1002:
                        lastError = new CodedException(112);
                        break;
                    case 1009:
                        lastError = new CodedException(106, 60002);
                        break;
                    default:
                        lastError = new CodedException(106, 60002);
                        break;
                }
                try {
                    // Waits 200 ms after a registry failure and 100 ms after any other exception
                    // before the next attempt, so retries do not spin.
                    Thread.sleep(200L);
                } catch (InterruptedException ie) {
                    // An interrupt cancels the connect with the last error.
                    Thread.currentThread().interrupt();
                    break;
                }
            } catch (Exception ex) {
                lastError = new CodedException(106, ex.getMessage());
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The remaining deadline is the timeout less the time since the start; with timeout ==
            // -1 every open keeps its 10000 ms.
            if (timeout != -1) {
                // Example: with timeout 3000 and 1200 ms already gone, the next open gets a
                // deadline of 1800.
                deadline = timeout - (int) (System.currentTimeMillis() - startTime);
            }
            // With timeout == -1 this loop never ends on its own, and it only leaves on a
            // successful open or an interrupt. The 10000 ms default only sets the per-open deadline.
            if (System.currentTimeMillis() - startTime < timeout || timeout == -1) {
            } else {
                // Once the elapsed time reaches timeout, the loop stops. With timeout 0, a single
                // failed open ends it.
                success = false;
                break;
            }
        }
        if (!success) {
            // lastError is non-null here, because success stays false only after a catch block has
            // set it.
            throw lastError;
        }
    }

    private void initialize() throws CodedException {
        // The whole handshake holds the channel's stateLock. channel must be non-null, which
        // connect ensures by opening it first.
        synchronized (channel.stateLock) {
            if (this.mode == 8) {
                // Mode 8 sends cmd and keeps its reply as modelInfo. In escape mode, each request
                // is framed with PATTERN_BYTES plus a short header, and the reply carries a header
                // that must be skipped.
                byte[] cmd = new byte[]{29, 73, 18};
                try {
                    if (channel.escapeMode) {
                        ByteChunkList chunks = new ByteChunkList();
                        chunks.addChunk(DeviceConstants.PATTERN_BYTES);
                        byte[] esc = new byte[]{0, 1, 83, 80, 49};
                        chunks.addChunk(esc);
                        channel.enqueueData(chunks.toByteArray());
                    }
                    // Loops until channel.read returns 0 or less, so input already waiting is
                    // discarded before the query is sent.
                    byte[] drain = new byte[256];
                    int available = 256;
                    while (available > 0) {
                        available = channel.read(drain, 256);
                    }
                } catch (Exception ex) {
                    throw new CodedException(106, 60002);
                }
                try {
                    ByteChunkList chunks = new ByteChunkList();
                    if (channel.escapeMode) {
                        chunks.addChunk(DeviceConstants.PATTERN_BYTES);
                        byte[] esc = new byte[]{0, 3, 68, 48};
                        chunks.addChunk(esc);
                    }
                    chunks.addChunk(cmd);
                    channel.enqueueData(chunks.toByteArray());
                } catch (Exception ex) {
                    throw new CodedException(106, 60002);
                }

                // Gives the device 60 ms before polling for the reply.
                sleepMillis(60L);

                StringBuilder info = new StringBuilder();
                byte[] resp = new byte[256];
                boolean ready = false;
                // The reply must start within 2000 ms of this point.
                long ts = System.currentTimeMillis() + 2000L;
                int count;
                while (System.currentTimeMillis() < ts) {
                    count = 0;
                    try {
                        count = channel.readNonBlocking(resp, 256);
                    } catch (Exception ex) {
                    }
                    if (count > 0) {
                        int j = 0;
                        if(channel.escapeMode && !ready) {
                            // Later fragments of a started reply are copied whole.
                            // Stops at count - 3 so that j+2 never reads past the received bytes.
                            for(; j < count - 3; j++) {
                                if(resp[j] == 0x7F && resp[j+1] == 'D' && resp[j+2] == 'T') {
                                    // Skips the three header bytes and the two after them.
                                    // Example: a 0x7F at index 10 starts copying at index 15.
                                    j += 5;
                                    ready = true;
                                    break;
                                }
                            }
                        } else {
                            ready = true;
                        }

                        if(ready) {
                            for (int i = j; i < count; i++) {
                                // Zero bytes are dropped, and each other byte is appended as a
                                // char.
                                if (resp[i] != 0) {
                                    info.append((char) resp[i]);
                                }
                            }
                        }
                    }

                    // Once the reply has started, the first empty read ends it. Before that, empty
                    // reads keep waiting until ts.
                    if (ready && count == 0) {
                        break;
                    }

                    sleepMillis(60L);
                }

                // No reply start within the window gives (106, 60002).
                if (!ready) {
                    throw new CodedException(106, 60002);
                }

                modelInfo = info.toString();
                return;
            }

            // Mode 16 runs prepareDevice (ready flag 0x10), mode 32 runs prepareDeviceAlt (flag
            // 0x20), and every mode other than 8, 16 and 32 runs identifyModel.
            if (this.mode == 16) {
                prepareDevice();
                return;
            }

            if (this.mode != 32) {
                identifyModel();
                return;
            }

            prepareDeviceAlt();
        }
    }

    /**
     * Sends initCmd1 and drains the input, then polls a one-byte status with initCmd2 until two
     * polls agree, and checks its error bits. Next it asks for the model string with imgIdCmd and
     * maps it to modelCode, modelType and vendorName. If no code matches, it sends mfgCmd and sets
     * vendorName and modelType from whichever tag appears in that reply.
     */
    private void identifyModel() throws CodedException {
        byte[] initCmd1 = new byte[]{0x10, 0x04, 0x05, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] initCmd2 = new byte[]{0x10, 0x04, 0x01};
        byte[] imgIdCmd = new byte[]{0x1D, 0x49, 0x43};
        byte[] mfgCmd = new byte[]{0x1D, 0x49, 0x42};
        // Built from bytes. The manufacturer reply is searched for these tags, and tagPrimary or
        // tagPlain can become vendorName.
        String tagPrimary = new String(new byte[]{(byte)0x5F, (byte)0x43, (byte)0x49, (byte)0x54, (byte)0x49, (byte)0x5A, (byte)0x45, (byte)0x4E});
        String tagShort = new String(new byte[]{(byte)0x5F, (byte)0x43, (byte)0x42, (byte)0x4D});
        String tagPlain = new String(new byte[]{(byte)0x43, (byte)0x49, (byte)0x54, (byte)0x49, (byte)0x5A, (byte)0x45, (byte)0x4E});
        byte[] respBuf = new byte[256];
        boolean resolved = false;

        try {
            channel.enqueueData(initCmd1);
        } catch (Exception ex) {
            throw new CodedException(106, 60002);
        }
        try {
            byte[] drain = new byte[256];
            int avail = 256;
            while (avail > 0) {
                avail = channel.read(drain, avail);
            }
        } catch (Exception ex) {
            throw new CodedException(106, 60002);
        }

        // Poll with initCmd2 until the same one-byte reply arrives twice
        long retryTimeout = 100L;
        int lastResult = 255;
        boolean stable = false;
        // Up to five polls. The first waits 100 ms for a reply and the later ones 2000 ms, because
        // retryTimeout is raised at the end of each pass.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                channel.enqueueData(initCmd2);
            } catch (Exception ex) {
                if (attempt > 4) {
                    throw new CodedException(106, 60002);
                }
                continue;
            }
            sleepMillis(50L);
            long startTs = System.currentTimeMillis() + retryTimeout;
            int bytesRead = 0;
            while (System.currentTimeMillis() < startTs) {
                try {
                    bytesRead = channel.readNonBlocking(respBuf, 256);
                } catch (Exception ex) {
                }
                if (bytesRead > 0) break;
                sleepMillis(20L);
            }
            // A reply made only of repeats of one byte counts as one byte; for example, three
            // bytes of 0x12 set bytesRead to 1. Mixed bytes leave it unchanged, and that poll is
            // not counted.
            if (bytesRead > 0 && bytesRead > 1) {
                int j;
                for (j = 1; j < bytesRead && respBuf[0] == respBuf[j]; j++) {
                }
                if (j == bytesRead) {
                    bytesRead = 1;
                }
            }
            if (bytesRead == 1) {
                // lastResult starts at 255, which no signed byte equals, so a stable status takes
                // at least two polls.
                if (lastResult == respBuf[0]) {
                    stable = true;
                    break;
                }
                lastResult = respBuf[0];
            }
            retryTimeout = 2000L;
        }
        // No two polls in a row gave the same one-byte status. lastResult is compared with a
        // signed byte, so a reply of 0xFF reads as -1.
        if (!stable) {
            throw new CodedException(106, 60002);
        }
        // check error flags
        if ((lastResult & 0x1A) == 0x1A) {
            throw new CodedException(106, 60003);
        }

        // Request the model name
        try {
            channel.enqueueData(imgIdCmd);
        } catch (Exception ex) {
            throw new CodedException(106, 60002);
        }
        sleepMillis(50L);
        String accumulated = "";
        boolean gotResp = false;
        // retryTimeout is 2000 by now, since reaching a stable status needs at least two passes.
        long waitEnd = System.currentTimeMillis() + retryTimeout;
        while (System.currentTimeMillis() < waitEnd) {
            int bytesRead = 0;
            try {
                bytesRead = channel.readNonBlocking(respBuf, 256);
            } catch (Exception ex) {
            }
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    // The reply ends at the first zero byte seen after an underscore has been
                    // collected, and that zero is not appended. Once "CMP" has been collected, the
                    // reply instead ends at the last byte of a read chunk, which is appended
                    // unless it is zero.
                    if (accumulated.indexOf('_') != -1 && respBuf[i] == 0) {
                        gotResp = true;
                        if (respBuf[i] != 0) {
                            accumulated = accumulated + String.valueOf((char)respBuf[i]);
                        }
                        break;
                    }
                    if (accumulated.indexOf("CMP") != -1 && i == bytesRead - 1) {
                        gotResp = true;
                        if (respBuf[i] != 0) {
                            accumulated = accumulated + String.valueOf((char)respBuf[i]);
                        }
                        break;
                    }
                    accumulated = accumulated + String.valueOf((char)respBuf[i]);
                }
            }
            if (gotResp) break;
            sleepMillis(20L);
        }
        if (!gotResp) {
            // No end of reply within the window gives (106, 60001), which differs from the 60002
            // used for transport failures.
            throw new CodedException(106, 60001);
        }
        modelInfo = accumulated;
        modelType = 1;
        int code = 0;
        // A longer model string is tested before any shorter string it contains. A reply that
        // matches code 5003 also contains the string for 1003, so it must resolve to 5003 first.
        if (accumulated.indexOf("CT-S601II") != -1) code = 5003;
        else if (accumulated.indexOf("CT-S651II") != -1) code = 5004;
        else if (accumulated.indexOf("CT-S801II") != -1) code = 5001;
        else if (accumulated.indexOf("CT-S851II") != -1) code = 5002;
        else if (accumulated.indexOf("CT-S251") != -1) code = 6001;
        else if (accumulated.indexOf("CT-S255") != -1) code = 6101;
        else if (accumulated.indexOf("CT-E651") != -1) code = 6102;
        else if (accumulated.indexOf("CT-D151") != -1) code = 6103;
        else if (accumulated.indexOf("CT-S257") != -1) code = 6104;
        else if (accumulated.indexOf("CT-S751") != -1) code = 6105;
        else if (accumulated.indexOf("CT-S601") != -1) code = 1003;
        else if (accumulated.indexOf("CT-S651") != -1) code = 1004;
        else if (accumulated.indexOf("CT-S801") != -1) code = 1001;
        else if (accumulated.indexOf("CT-S851") != -1) code = 1002;
        else if (accumulated.indexOf("CT-S253") != -1) code = 2003;
        else if (accumulated.indexOf("CT-E351") != -1) code = 2004;
        else if (accumulated.indexOf("CT-D150") != -1) code = 2005;
        else if (accumulated.indexOf("CT-S310II") != -1) code = 2001;
        else if (accumulated.indexOf("CT-S401") != -1) code = 2002;
        else if (accumulated.indexOf("CT-S281") != -1) code = 3001;
        else if (accumulated.indexOf("CT-S2000") != -1) code = 4001;
        else if (accumulated.indexOf("CT-S4000") != -1) code = 4002;
        else if (accumulated.indexOf("CT-S4500") != -1) code = 4003;
        else if (accumulated.indexOf("PMU2XXXIII") != -1) code = 3501;
        else if (accumulated.indexOf("PMU3300") != -1) code = 3601;
        else if (accumulated.indexOf("CMP-20II") != -1) code = 12001;
        else if (accumulated.indexOf("CMP-30II") != -1) code = 12002;
        else if (accumulated.indexOf("CMP-20") != -1) code = 11001;
        else if (accumulated.indexOf("CMP-30") != -1) code = 11002;
        else if (accumulated.indexOf("CMP-40") != -1) code = 11003;
        modelCode = code;
        // Codes 12001–12002 and 11001–11003 give modelType 2, and every other listed code gives 1.
        if (code != 0) {
            if (code != 3001 && code != 3501 && code != 3601 && code != 6001) {
                if (code == 12001 || code == 12002) {
                    modelType = 2;
                } else if (code != 1001 && code != 1002 && code != 1003 && code != 1004) {
                    if (code == 2001 || code == 2002 || code == 2003 || code == 2004 || code == 2005) {
                        modelType = 1;
                    } else if (code != 4001 && code != 4002 && code != 4003) {
                        if (code != 5001 && code != 5002 && code != 5003 && code != 5004) {
                            if (code == 6101 || code == 6102 || code == 6103 || code == 6104 || code == 6105) {
                                modelType = 1;
                            } else if (code == 11001 || code == 11002 || code == 11003) {
                                modelType = 2;
                            } else {
                                modelType = 0;
                            }
                        } else {
                            modelType = 1;
                        }
                    } else {
                        modelType = 1;
                    }
                } else {
                    modelType = 1;
                }
            } else {
                modelType = 1;
            }
            // vendorName is tagPrimary for type 1 and tagPlain for type 2.
            vendorName = (modelType == 1) ? tagPrimary : tagPlain;
            resolved = true;
        }
        // When no code matched, modelInfo is already set and modelCode stays 0. The manufacturer
        // query then decides vendorName and modelType.
        if (resolved) {
            return;
        }

        // Try manufacturer identification command
        try {
            channel.enqueueData(mfgCmd);
        } catch (Exception ex) {
            throw new CodedException(106, 60002);
        }
        sleepMillis(50L);
        String mfrStr = "";
        boolean gotMfr = false;
        long mfrWait = System.currentTimeMillis() + retryTimeout;
        while (System.currentTimeMillis() < mfrWait) {
            int bytesRead = 0;
            try {
                bytesRead = channel.readNonBlocking(respBuf, 256);
            } catch (Exception ex) {
            }
            if (bytesRead > 0) {
                for (int i = 0; i < bytesRead; i++) {
                    // Every byte, zero included, is appended. After each read the tags are checked
                    // in order: tagPrimary, tagShort, tagPlain.
                    mfrStr = mfrStr + String.valueOf((char)respBuf[i]);
                }
            }
            // The tags are checked on every pass, even when the read returned nothing new.
            if (mfrStr.indexOf(tagPrimary) != -1) {
                vendorName = tagPrimary;
                modelType = 1;
                gotMfr = true;
                break;
            } else if (mfrStr.indexOf(tagShort) != -1) {
                vendorName = tagShort;
                modelType = 1;
                gotMfr = true;
                break;
            } else if (mfrStr.indexOf(tagPlain) != -1) {
                vendorName = tagPlain;
                modelType = 2;
                gotMfr = true;
                break;
            }
            sleepMillis(20L);
        }
        if (!gotMfr) {
            throw new CodedException(106, 60001);
        }
    }

    /**
     * In escape mode it sends a framed request before draining and then waits for the 0x10 ready
     * flag. Outside escape mode it only drains the input.
     */
    private void prepareDevice() throws CodedException {
        try {
            if(channel.escapeMode) {
                ByteChunkList chunks = new ByteChunkList();
                chunks.addChunk(DeviceConstants.PATTERN_BYTES);
                byte[] dtReq = new byte[]{0, 1, 'S', 'P', '1'};
                chunks.addChunk(dtReq);
                channel.enqueueData(chunks.toByteArray());
            }

            byte[] drain = new byte[256];
            int remaining = 256;
            while(remaining > 0) {
                remaining = channel.read(drain, 256);
            }
        } catch(Exception iex) {
            throw new CodedException(106, 60002);
        }

        if(channel.escapeMode) {
            waitForAck((byte)0x10);
        }
    }

    /**
     * Same steps as prepareDevice, except waitForAck looks for the 0x20 flag that mode 32
     * requires.
     */
    private void prepareDeviceAlt() throws CodedException {
        try {
            if(channel.escapeMode) {
                ByteChunkList chunks = new ByteChunkList();
                chunks.addChunk(DeviceConstants.PATTERN_BYTES);
                byte[] dtReq = new byte[]{0, 1, 'S', 'P', '1'};
                chunks.addChunk(dtReq);
                channel.enqueueData(chunks.toByteArray());
            }

            byte[] drain = new byte[256];
            int remaining = 256;
            while(remaining > 0) {
                remaining = channel.read(drain, 256);
            }
        } catch(Exception iex) {
            throw new CodedException(106, 60002);
        }

        if(channel.escapeMode) {
            waitForAck((byte)0x20);
        }
    }

    /**
     * Sends a framed status request, then polls for up to 2000 ms for a reply headed 0x7F 'G' 'U'.
     * The byte five places after the 0x7F must have bit 0 or 1 set for 0x10, or bit 2 or 3 set for
     * 0x20.
     */
    private void waitForAck(byte expectedFlag) throws CodedException {
        ByteChunkList chunks = new ByteChunkList();
        chunks.addChunk(DeviceConstants.PATTERN_BYTES);
        byte[] sttCmd = new byte[]{0, 0, 'G', 'U'};
        chunks.addChunk(sttCmd);
        try {
            channel.enqueueData(chunks.toByteArray());
        } catch(Exception ex) {
            throw new CodedException(106, 60002);
        }

        sleepMillis(60L);

        byte[] respBuf = new byte[256];
        long timeout = System.currentTimeMillis() + 2000L;
        boolean ready = false;
        while(System.currentTimeMillis() < timeout) {
            int count = 0;
            try {
                count = channel.readNonBlocking(respBuf, 256);
            } catch(Exception ex) {
            }
            if(count > 0) {
                // search for the 0x7F 'G' 'U' reply header
                for(int j = 0; j < count - 3; j++) {
                    if(respBuf[j] == 0x7F && respBuf[j+1] == 'G' && respBuf[j+2] == 'U') {
                        // skip the header and the two bytes after it
                        j += 5;
                        // The status byte may lie past this read. Example: a header at index 0 in
                        // a 5-byte read puts the status at index 5, beyond count, so that read
                        // does not count.
                        if(j < count) {
                            // Mode 16 asks for 0x10 and mode 32 for 0x20.
                            if((expectedFlag == 0x10 && (respBuf[j] & 3) != 0)
                                    || (expectedFlag == 0x20 && (respBuf[j] & 0xC) != 0)) {
                                ready = true;
                            }
                        }
                    }
                }
            }
            if(ready) break;
            sleepMillis(60L);
        }
        if(!ready) {
            throw new CodedException(106, 60002);
        }
    }

    /**
     * Sleeps for whatever time remains and loops when woken early, ignoring interrupts, so it
     * returns only after at least duration ms of wall-clock time.
     */
    private static void sleepMillis(long duration) {
        long t0 = System.currentTimeMillis();
        long t = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(duration - (t - t0));
            } catch(Exception e) {
            }
            t = System.currentTimeMillis();
        } while(t - t0 < duration);
    }

    /**
     * Returns 1006 for a null context, and 1101 when there is no USB service or the chosen
     * device's interface 0 is not printer class. Returns 1003 when no printer-class device is
     * attached and 1004 when none is accepted, and 0 on success. Open and handshake failures
     * arrive as CodedException.
     */
    public final int connect(Context ctx, UsbDevice targetDevice, int timeout) throws CodedException {
        UsbDevice selected = null;
        if(ctx == null) {
            return 1006;
        }
        UsbManager usbMgr = (UsbManager)ctx.getSystemService(Context.USB_SERVICE);
        if(usbMgr == null) {
            return 1101;
        }
        if(targetDevice == null) {
            int printerCount = 0;
            HashMap<String, UsbDevice> devMap = usbMgr.getDeviceList();
            for(Iterator<UsbDevice> it = devMap.values().iterator(); it.hasNext(); ) {
                UsbDevice candidate = it.next();
                // Only interface 0 is checked.
                if(candidate.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }
                printerCount++;
                int vid = candidate.getVendorId();
                int pid = candidate.getProductId();
                // Accepts vendor 0x1D90 or 0x2730 with any product, and vendor 0x525 only with
                // product 0xA702. The first accepted device in the map's iteration order is
                // chosen.
                if(vid == 0x1D90 || vid == 0x2730 || (vid == 0x525 && pid == 0xA702)) {
                    selected = candidate;
                    break;
                }
            }
            if(printerCount == 0) {
                return 1003;
            }
            if(selected == null) {
                return 1004;
            }
        } else {
            int vid = targetDevice.getVendorId();
            int pid = targetDevice.getProductId();
            // An explicit target must meet the same vendor and product rule, or connect returns
            // 1004.
            if(vid != 0x1D90 && vid != 0x2730 && (vid != 0x525 || pid != 0xA702)) {
                return 1004;
            }
            selected = targetDevice;
        }
        // This check is needed because an explicit target skipped the class check done in the
        // scan.
        if(selected.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
            return 1101;
        }
        // Opens with device type 2 and flags 0; on failure it throws and initialize is never
        // reached.
        openWithRetry(timeout, 2, selected.getDeviceName(), 0, ctx, selected);
        try {
            initialize();
        } catch(CodedException ce) {
            // A failed handshake closes the channel before the error is passed on, so it does not
            // stay open.
            closeChannel();
            throw ce;
        }
        return 0;
    }
}

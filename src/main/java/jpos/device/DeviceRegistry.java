/*
 * Keeps a process-wide registry of open device links, with one list each for IP, Bluetooth and USB
 * serial, and creates links on request. open derives a key from the connection type and address,
 * refuses a duplicate with code 1002 (a Bluetooth link may be shared instead), registers the new
 * link, counts the open and sets the requested status bits. AbstractDevice.close calls remove once
 * the last open of a link ends. Both methods synchronize on the single instance, so a lookup and
 * its list change cannot interleave with another call.
 */
package jpos.device;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import R.BluetoothLink;
import link.IpLink;
import R.UsbLink;

import java.util.Vector;

public final class DeviceRegistry implements DeviceConstants {
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static DeviceRegistry instance = new DeviceRegistry();
    /**
     * Entries keyed "IP_" + address + "_" + port.
     */
    private Vector ipDevices = null;
    /**
     * Entries keyed "BD_ADDR_" + address, for both types 7 and 8.
     */
    private Vector bluetoothDevices = null;
    /**
     * Entries keyed by the raw device address.
     */
    private Vector serialDevices = null;

    protected DeviceRegistry() {
        ipDevices = new Vector(0);
        bluetoothDevices = new Vector(0);
        serialDevices = new Vector(0);
        ipDevices.setSize(0);
        bluetoothDevices.setSize(0);
        serialDevices.setSize(0);
    }

    public static synchronized DeviceRegistry getInstance() {
        return instance;
    }

    /**
     * Types are 6 for IP, 7 and 8 for Bluetooth, 2 for USB serial; any other gives code 1001. The
     * returned link already counts this open and has initialStatus set.
     */
    public final synchronized Object open(int connectionType, String deviceAddress, int port, Context context, UsbDevice usbDevice, int timeout, byte initialStatus) throws DeviceException {
        try {
            if (connectionType == 6) { // IP
                // E.g. host "printer" and port 9100 give "IP_printer_9100"; opening that same pair
                // again fails with 1002.
                String deviceId = "IP_" + deviceAddress + "_" + port;
                for (int i = 0; i < ipDevices.size(); i++) {
                    RegistryEntry entry = (RegistryEntry) ipDevices.elementAt(i);
                    if (entry.key.equals(deviceId)) {
                        throw new DeviceException(1002); // Device already open
                    }
                }
                // The entry is added only after the constructor returns, so a constructor that
                // throws leaves nothing registered.
                IpLink ipLink = new IpLink(deviceId, deviceAddress, port, timeout);
                RegistryEntry newEntry = new RegistryEntry();
                newEntry.key = deviceId;
                newEntry.device = ipLink;
                ipDevices.addElement(newEntry);
                ipLink.openState.increment();
                ipLink.setStatus(initialStatus);
                return ipLink;
            }

            if (connectionType == 7 || connectionType == 8) { // Bluetooth
                AbstractDevice btLink = null;
                int index = 0;
                while (index < bluetoothDevices.size()) {
                    RegistryEntry entry = (RegistryEntry) bluetoothDevices.elementAt(index);
                    String btId = "BD_ADDR_" + deviceAddress;
                    if (entry.key.equals(btId)) {
                        btLink = ((RegistryEntry) bluetoothDevices.elementAt(index)).device;
                        // An existing link is shared unless it already has all requested bits:
                        // opened with 1, a request for 2 reuses it, while another request for 1
                        // fails; a request with 0 always fails.
                        if (btLink.hasStatus(initialStatus)) {
                            throw new DeviceException(1002); // Device already open
                        }
                        break;
                    }
                    index++;
                }
                // Create new Bluetooth link if not found
                if (index >= bluetoothDevices.size()) {
                    if (connectionType == 8) {
                        btLink = new BluetoothLink("BD_ADDR_" + deviceAddress, deviceAddress, true);
                    } else {
                        btLink = new BluetoothLink("BD_ADDR_" + deviceAddress, deviceAddress, false);
                    }
                    RegistryEntry newEntry = new RegistryEntry();
                    newEntry.key = "BD_ADDR_" + deviceAddress;
                    newEntry.device = btLink;
                    bluetoothDevices.addElement(newEntry);
                }
                // Each open is counted, so a shared link needs one close per open before doClose
                // runs.
                btLink.openState.increment();
                btLink.setStatus(initialStatus);
                // Any status other than 1 turns escape mode on; nothing here turns it off.
                if (initialStatus != 1) {
                    btLink.escapeMode = true;
                }
                return btLink;
            }

            if (connectionType == 2) { // Serial USB
                for (int i = 0; i < serialDevices.size(); i++) {
                    RegistryEntry entry = (RegistryEntry) serialDevices.elementAt(i);
                    if (entry.key.equals(deviceAddress)) {
                        throw new DeviceException(1002); // Device already open
                    }
                }
                UsbLink usbLink = new UsbLink(deviceAddress, context, usbDevice);
                RegistryEntry newEntry = new RegistryEntry();
                newEntry.key = deviceAddress;
                newEntry.device = usbLink;
                serialDevices.addElement(newEntry);
                usbLink.openState.increment();
                usbLink.setStatus(initialStatus);
                return usbLink;
            }

            throw new DeviceException(1001); // Invalid connection type
        } catch (Throwable thrown) {
            // Other checked exceptions of the links leave this method undeclared.
            throw throwUnchecked(thrown);
        }
    }

    /**
     * Removes the first entry with an equal key from the list for type 6, 7 or 2; any other type,
     * including 8, changes nothing.
     */
    public final synchronized void remove(int connectionType, String deviceId) {
        int i;
        if (connectionType == 6) {
            for (i = 0; i < ipDevices.size(); i++) {
                RegistryEntry entry = (RegistryEntry) ipDevices.elementAt(i);
                if (entry.key.equals(deviceId)) {
                    ipDevices.removeElementAt(i);
                    break;
                }
            }
        }
        if (connectionType == 7) {
            for (i = 0; i < bluetoothDevices.size(); i++) {
                RegistryEntry entry = (RegistryEntry) bluetoothDevices.elementAt(i);
                if (entry.key.equals(deviceId)) {
                    bluetoothDevices.removeElementAt(i);
                    break;
                }
            }
        }
        if (connectionType == 2) {
            for (i = 0; i < serialDevices.size(); i++) {
                RegistryEntry entry = (RegistryEntry) serialDevices.elementAt(i);
                if (entry.key.equals(deviceId)) {
                    serialDevices.removeElementAt(i);
                    break;
                }
            }
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call and the cast is erased, so the original
        // throwable leaves unchanged; the return type lets callers write throw to end the branch.
        throw (T) thrown;
    }
}

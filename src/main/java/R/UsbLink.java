package R;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import jpos.device.AbstractDevice;
import jpos.device.ByteArrayHolder;
import jpos.device.DeviceException;
import jpos.device.ObjectHolder;

/**
 * UsbLink is a device class used to access a USB connected printer.
 *
 */
public final class UsbLink extends AbstractDevice {
	private UsbManager usbManager;
	private int writeTimeout = 8000;
	private int readTimeout = 500;
	private long permissionTimeout = 30000;
	private UsbEndpoint outEndpoint = null;
	private UsbEndpoint inEndpoint = null;
	private UsbDevice device = null;
	private UsbInterface usbInterface = null;
	Context context;
	final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);


	/**
	 * Constructor, for the UsbLink object.
	 *
	 * @param addr the address recorded for this device
	 * @param ctx A view into the app's global information.
	 * @param usbDevice USB device information
	 * @throws DeviceException if unable to open the port.
	 */
	public UsbLink(String addr, Context ctx, UsbDevice usbDevice) throws DeviceException {
		open(ctx, usbDevice);
		address = addr;
		deviceType = 2;
	}


	private UsbInterface findInterface(UsbEndpoint endpoint) {
		UsbInterface intf = null;
		for (int i = 0; i < device.getInterfaceCount(); ++i) {
			intf = device.getInterface(i);
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				if (intf.getEndpoint(j) == endpoint) {
					return intf;
				}
			}				
		}
		return null;
	}


	private void open(Context ctx, UsbDevice usbDevice ) throws DeviceException{
		try {
			outEndpoint = null;
			inEndpoint = null;
			context = ctx;
			device = usbDevice;
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			if(usbManager == null) {
				throw new DeviceException("Can not open the device");
			}
			if (device.getInterfaceCount() != 1) {
				throw new DeviceException("Can not open the device");
			}
			usbInterface = device.getInterface(0);
			if (usbInterface.getEndpointCount() <= 0) {
				throw new DeviceException("Can not open the device");
			}
			for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = ep;
					} else {
						outEndpoint = ep;
					}
				}
			}
			if (inEndpoint == null || outEndpoint == null) {
				throw new DeviceException("Can not open the device");
			}
			requestPermission(device);
			usbConnection = usbManager.openDevice(device);
			if (usbConnection != null) {
				usbConnection.claimInterface(usbInterface, false);				
			} else {
				throw new DeviceException("Can not open the device");				
			}
		} catch (Exception e) {
			throw new DeviceException("Can not open the device");
		}
	}
	
	private boolean requestPermission(UsbDevice device){
		if(!usbManager.hasPermission(device)){
			PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.example.port.android.USB_PERMISSION"), 0);
			IntentFilter filter = new IntentFilter("com.example.port.android.USB_PERMISSION");
			context.registerReceiver(permissionReceiver, filter);
			usbManager.requestPermission(device, permissionIntent);
			long startTime=System.currentTimeMillis();
			while (usbManager.hasPermission(device)==false){
				try{
					Thread.sleep(100);
				}catch (Exception e){
				}
				if((System.currentTimeMillis() - startTime)>= permissionTimeout){
					break;
				}
			}
			return usbManager.hasPermission(device);
		}
		
		return true;
	}


	private int readBulk(byte[] data, int amount, int timeout) throws DeviceException {
		int retval = 0;
		try {
			if (usbConnection.claimInterface(findInterface(inEndpoint), true) == true) {
				int size = inEndpoint.getMaxPacketSize();
				byte[] buff = new byte[size];
				int received = usbConnection.bulkTransfer(inEndpoint, buff, size, timeout);
				retval = amount < received ? amount : received;
				if (retval > 0) {
					for (int i = 0; i < retval; ++i) {
						data[i] = buff[i];
					}
				} else {
					retval = 0;
				}
			} else {
				throw new DeviceException(1009);			
			}
		} catch (Exception ex) {
			throw new DeviceException(1009);			
		}
		return retval;
	}


	private void writeBulk(byte[] data) throws DeviceException,InterruptedException {
		if (usbConnection.claimInterface(findInterface(outEndpoint), true) == true) {
			int toSendSize = data.length;
			int timeout = (toSendSize > 3 * 1024) ? writeTimeout << 1 : writeTimeout;
			int offset = 0;
			int sentSize = 0;
			while (toSendSize > 0) {
				byte[] buff = new byte[toSendSize];
				System.arraycopy(data, offset, buff, 0, toSendSize);
				sentSize = usbConnection.bulkTransfer(outEndpoint, buff, toSendSize, timeout);
				if (sentSize >= 0) {
					offset += sentSize;
					toSendSize -= sentSize;
					Thread.sleep(2);
				} else {
					throw new DeviceException("Write Fail");
				}
			}
		} else {
			throw new DeviceException("Can not connect the device");
		}
	}


	/**
	 * readAvailableBytes: A method used to read the bytes currently
	 *   available from the device.
	 *
	 * @param data Holding the data bytes read from the device.
	 * @param amount The maximum number of bytes to read.
	 * @return The actual number of bytes read.
	 * @throws DeviceException when the bytes cannot be read from the device.
	 */
	@Override
	public final int readAvailableBytes(byte[] data, int amount) throws DeviceException {
		return readBulk(data, amount, readTimeout);
	}


	/**
	 * readBytes: A method used to read requested response from the device.
	 * @param data The buffer in which to hold the data.
	 * @param amount The maximum number of bytes to read.
	 * @return The actual number of bytes.
	 * @throws DeviceException when the bytes cannot be read from the device.
	 */
	@Override
	public final int readBytes(byte[] data, int amount) throws DeviceException {
		return readBulk(data, amount, 1);
	}


	/**
	 * doClose method used to close this USB connection
	 */
	@Override
	public final void doClose() {
		try {
			writeBulk(new byte[]{});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * processQueue: A method used to take the next entry from the response
	 *   queue and send its bytes to the device.
	 * @throws DeviceException if the write fails.
	 */
	@Override
	public final void processQueue() throws DeviceException {
		ObjectHolder holder;
		if ((holder = responseQueue.takeNext()) != null) {
			byte[] data = ((ByteArrayHolder)holder.value).getBytes();
			try {
				writeBulk(data);
			} catch (Exception ex) {
				throw new DeviceException(1009);
			}
		}
	}
}

package R;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import jpos.device.AbstractDevice;
import jpos.device.ByteArrayHolder;
import jpos.device.DeviceException;
import jpos.device.ObjectHolder;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

/**
 * BluetoothLink is a device class used to access a bluetooth connected printer.
 *
 */
public final class BluetoothLink extends AbstractDevice {
	/**
	 * The service record UUID used to open the RFCOMM socket: the standard Serial Port Profile.
	 */
	private static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private boolean insecure;
	private BluetoothSocket socket;


	/**
	 * initialize some variables.
	 */
	{
		insecure = false;
		socket = null;
	}


	/**
	 * Constructor
	 *
	 * @param addr the address recorded for this device
	 * @param label the Bluetooth hardware address to connect to
	 * @param isInsecure True/False, whether the connection is insecure
	 * @throws DeviceException if the connection cannot be opened.
	 */
	public BluetoothLink(String addr, String label, boolean isInsecure) throws DeviceException {
		connect(label, isInsecure);
		address = addr;
		deviceType	= 7;
	}


	/**
	 * Connect method, used to attempt a connection with the specified Bluetooth
	 *   device.
	 *
	 * @param deviceLabel The Bluetooth address of the device
	 * @param useInsecureConnection true/false, determines whether or not an insecure
	 *     connection is created between this and the Bluetooth device.
	 * @throws DeviceException if the connection cannot be opened
	 */
	private void connect(String deviceLabel, boolean useInsecureConnection)
			throws DeviceException {
		try {
			label = deviceLabel;
			insecure = useInsecureConnection;
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(deviceLabel);
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}
			socket = useInsecureConnection
				? device.createInsecureRfcommSocketToServiceRecord(serviceUuid)
				: device.createRfcommSocketToServiceRecord(serviceUuid);
			if (socket != null) {
				socket.connect();

				output = new PrintStream(socket.getOutputStream(), false);

				input = socket.getInputStream();
			} else {
				throw new DeviceException("Can not open the device.");
			}
		} catch (Exception ex) {
			if (socket != null) {
				try {
					socket.close();
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			throw new DeviceException(ex.toString());
		}
	}


	private void writeRaw(byte[] data) throws IOException, InterruptedException {
		output.write(data, 0, data.length);
		output.flush();
		Thread.sleep(2);
		input.available();
	}


	/**
	 * readAvailableBytes: A method used to read all bytes currently
	 *   available from the device.
	 *
	 * @param data The buffer in which to read the data.
	 * @param amount The maximum number of bytes to read.
	 * @return The actual number of bytes read.
	 */
	@Override
	public final int readAvailableBytes(byte[] data, int amount)
			throws DeviceException {
		int bytesRead = 0;
		try {
			int bytesInInputStream;
			do {
				bytesInInputStream = input.available();
				if (input.available() > 0) {
					for (int i = 0; i < bytesInInputStream; ++i) {
						if (bytesRead >= amount) {
							break;
						}
						data[bytesRead++] = (byte)input.read();
					}
				}
			} while (bytesInInputStream != 0  &&  bytesRead < amount);	
		} catch (java.io.IOException ex) {
			throw new DeviceException(1009);  
		}
		return bytesRead; 
	}


	/**
	 * readBytes: A method used to read requested response from the device.
	 * @param data The buffer in which to hold the data.
	 * @param amount The maximum number of bytes to read.
	 * @return The actual number of bytes read.
	 */
	@Override
	public final int readBytes(byte[] data, int amount) throws DeviceException {
		return readAvailableBytes(data, amount);
	}


	/**
	 * doClose method used to close this Bluetooth connection
	 *
	 */
	@Override
	public final void doClose() {
		if (output == null  &&  input == null) {
			return;
		}
		if (hasStatus((byte) 1)) {
			try {
				writeRaw(new byte[] {});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			input.close();
			output.close();
			socket.close();
			output = null;
			input = null;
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
				writeRaw(data);
			} catch (Exception ex) {
				throw new DeviceException(1009);
			}
		}
	}
}

package link;

import jpos.device.AbstractDevice;
import jpos.device.ByteArrayHolder;
import jpos.device.DeviceException;
import jpos.device.ObjectHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * IpLink is a device class used to access a network connected printer over TCP.
 */
public final class IpLink extends AbstractDevice {
	private Socket socket = null;


	/**
	 * Constructor, connects to the printer.
	 *
	 * @param addr the address recorded for this device
	 * @param host the printer's host name or address
	 * @param port the printer's TCP port
	 * @param connectTimeout the connect timeout in milliseconds
	 * @throws DeviceException if the connection cannot be opened.
	 */
	public IpLink(String addr, String host, int port, int connectTimeout) throws DeviceException {
		try {
			label = host;
			socket = new Socket();
			// connectTimeout is in milliseconds; 0 means no limit for Socket.connect.
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			output = socket.getOutputStream();
			input = socket.getInputStream();
		} catch (IOException ex) {
			// The partly opened socket is closed before the failure is reported, so it is not left
			// open.
			try {
				socket.close();
			} catch (IOException e) {
			}
			throw new DeviceException(1009);
		}
		// These fields are set only after the connection has succeeded.
		address = addr;
		deviceType = 6;
		timeout = connectTimeout;
	}


	/**
	 * Reads the bytes currently available from the printer, at most amount.
	 */
	@Override
	public final int readAvailableBytes(byte[] data, int amount) throws DeviceException {
		try {
			// Reading no more than available() keeps the call from blocking; it returns 0 when
			// nothing is buffered.
			int count = Math.min(input.available(), amount);
			return (count > 0) ? input.read(data, 0, count) : 0;
		} catch (IOException ex) {
			throw new DeviceException(1009);
		}
	}


	@Override
	public final int readBytes(byte[] data, int amount) throws DeviceException {
		// This method reads only what is already buffered as well, so it never waits for the
		// printer.
		return readAvailableBytes(data, amount);
	}


	@Override
	public final void doClose() {
		try {
			socket.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// The streams are cleared so that they cannot be used after the socket is closed.
		output = null;
		input = null;
	}


	/**
	 * Takes the next entry from the response queue and sends its bytes to the printer.
	 */
	@Override
	public final void processQueue() throws DeviceException {
		ObjectHolder holder;
		// Each call sends at most one queued entry.
		if ((holder = responseQueue.takeNext()) != null) {
			byte[] data = ((ByteArrayHolder) holder.value).getBytes();
			try {
				output.write(data, 0, data.length);
				output.flush();
			} catch (IOException ex) {
				throw new DeviceException(1009);
			}
		}
	}
}

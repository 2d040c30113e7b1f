/*
 * Base for a device link that reads raw bytes through subclass hooks, splits them into framed
 * payloads and terminated response lines, decodes status words, and counts how many times the link
 * is open. read, readNonBlocking and enqueueData each hold writeLock around the subclass call, so
 * those calls never overlap. Status bit 16 makes both read methods filter through processInput,
 * which writes the kept bytes back into the caller's array and stores finished lines in responses.
 * DeviceRegistry.open increments openState and sets status bits; close undoes both and, on the
 * last release, calls doClose, deregisters the link and puts null on responseQueue.
 */
package jpos.device;

import android.hardware.usb.UsbDeviceConnection;
import device.printer.ByteChunkList;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class AbstractDevice implements DeviceConstants {
	
	public int mode;
	public OpenCounter openState = null;
	public String address = null;
	public int deviceType = 0;
	public OutputStream output = null;
	public InputStream input = null;
	public UsbDeviceConnection usbConnection = null;
	public ResponseQueue responseQueue = null;
	private int lastIndex = -1;
	public String label = null;
	public int timeout = 0;
	public boolean highSpeed = false;
	/**
	 * Line end for responses; null or empty means CR, and then one LF right after the CR is also
	 * dropped.
	 */
	public byte[] terminator = null;
	/**
	 * Bytes after the last terminator found; they are put in front of the next line data, so a
	 * line split across reads is joined.
	 */
	private byte[] partialData = null;
	private Vector responses = null;
	private Vector events = null;
	private int sequence = 0;
	/**
	 * Escape mode only: a frame whose header arrived but whose payload is incomplete, retried on
	 * the next call.
	 */
	private ByteChunkList pendingBuffer = null;
	/**
	 * Last status word found by parseStatus; kept when a scan finds none.
	 */
	public int statusBits = 0;
	public ByteChunkList receiveBuffer = new ByteChunkList();
	public int counter = 0;
	/**
	 * Bit flags changed by setStatus and clearStatus; bit 16 turns on input filtering.
	 */
	public byte status;
	/**
	 * When true, processInput extracts framed payloads instead of treating every byte as line
	 * data.
	 */
	public boolean escapeMode;
	public Object stateLock;
	private Object writeLock;

	public AbstractDevice() throws DeviceException {
		this.openState = new OpenCounter();
		this.output = null;
		this.input = null;
		this.usbConnection = null;
		this.responseQueue = new ResponseQueue();
		this.status = 0;
		this.escapeMode = false;
		this.terminator = null;
		this.partialData = new byte[0];
		this.responses = new Vector(0);
		this.events = new Vector(0);
		this.pendingBuffer = new ByteChunkList();
		this.stateLock = new Object();
		this.writeLock = new Object();
		if (this.openState.getCount() != 0) {
			throw new DeviceException(10001);
		}
	}

	// Clears the given status bits; returns false if they were not all set
	private boolean clearStatus(byte stat) {
		if(!this.hasStatus(stat)) {
			return false; 
		}
		this.status = (byte)(this.status & ~stat);
		return true;
	}

	
	// Process received data
	private synchronized int processInput(byte[] bytes, int length) {
		ByteChunkList output = new ByteChunkList();
		ByteChunkList line = new ByteChunkList();
		ByteChunkList input = new ByteChunkList();
		if (length != 0 && bytes != null) {
			// Escape mode: bytes inside frames become line data, all other bytes go to output.
			if (this.escapeMode) {
				if (this.pendingBuffer.size() > 0) {
					input.addChunk(this.pendingBuffer.toByteArray());
					this.pendingBuffer = new ByteChunkList();
				}
				input.addBytes(bytes, length);
				byte[] currentByte = input.toByteArray();
				// A header needs at least six bytes left from i; with fewer, those bytes are
				// copied to output as ordinary bytes.
				for (int i = 0; i < currentByte.length; i++) {
					// Frames starting with 127, 66, 67 and a length field go to the line buffer
					if (currentByte.length - i > 5
							&& currentByte[i] == 127
							&& currentByte[i + 1] == 66
							&& currentByte[i + 2] == 67) {
						// The length is 16 times the fourth byte plus the fifth; e.g.
						// 127,66,67,0,3,a,b,c,X puts a,b,c in line and X in output.
						int packetLength = 16
								* (currentByte[i + 3] & 255)
								+ (currentByte[i + 4] & 255);
						if (packetLength <= currentByte.length - i - 5) {
							i += 5;
							line.addRange(currentByte, i, packetLength);
							i += packetLength - 1;
						} else {
							// Incomplete payload: the frame from its header on is kept for the
							// next call, and the scan ends.
							this.pendingBuffer.addRange(currentByte, i,
									currentByte.length - i);
							i += currentByte.length - i;
						}
					} else {
						output.addByte(currentByte[i]);
					}
				}
			} else {
				// Without escape mode every byte is line data and is also passed through
				// unchanged.
				line.addBytes(bytes, length);
				output.addBytes(bytes, length);
			}
			byte[] data;
			boolean appendLF;
			if (this.terminator != null && this.terminator.length != 0) {
				data = this.terminator;
				appendLF = false;
			} else {
				data = new byte[1];
				appendLF = true;
				data[0] = 13;
			}

			// Each pass cuts one response at the first terminator; e.g. with the default,
			// "AB\r\nC" stores "AB", skips the LF, and the next pass keeps "C" in partialData.
			while (line.size() > 0) {
				ByteChunkList responseLine = new ByteChunkList();
				byte[] lineBytes = line.toByteArray();
				line = new ByteChunkList();
				if (this.partialData.length > 0) {
					ByteChunkList combined = new ByteChunkList();
					combined.addChunk(this.partialData);
					combined.addChunk(lineBytes);
					lineBytes = combined.toByteArray();
					this.partialData = new byte[0];
				}
				int lineStart = -1;
				for (int i = 0; i < lineBytes.length - data.length + 1; i++) {
					int matchCount = 0;
					while (matchCount < data.length
							&& lineBytes[i + matchCount] == data[matchCount]) {
						++matchCount;
					}
					if (matchCount == data.length) {
						lineStart = i;
						break;
					}
				}
				if (lineStart != -1) {
					responseLine.addBytes(lineBytes, lineStart);
					line = new ByteChunkList();
					int endIndex = lineStart + data.length;
					int extraBytes = lineBytes.length - endIndex;
					if (appendLF && extraBytes > 0
							&& lineBytes[endIndex] == 10) {
						++endIndex;
						--extraBytes;
					}
					if (extraBytes > 0) {
						line.addRange(lineBytes, endIndex, extraBytes);
					}
					// A terminator with nothing before it stores no response.
					if (responseLine.size() > 0) {
						byte[] response = responseLine.toByteArray();
						synchronized (this.responses) {
							this.responses.add(response);
						}
					}
				} else {
					this.partialData = lineBytes;
					break;
				}
			}

			// The kept bytes overwrite the start of the caller's array; the return value is how
			// many of them are valid.
			System.arraycopy(output.toByteArray(), 0, bytes, 0, output.size());
			return output.size();
		} else {
			// Null data or a zero count leaves every buffer untouched and returns the count as
			// given.
			return length;
		}
	}

	// Reads through readBytes; with status bit 16 set the data is filtered
	public final int read(byte[] bytes, int length) throws DeviceException {
		int readCount;
		synchronized (this.writeLock) {
			readCount = this.readBytes(bytes, length);
		}
		return this.hasStatus((byte) 16) ? this.processInput(bytes,
				readCount) : readCount;
	}
	
	public final synchronized void close(byte stat) throws DeviceException {
		synchronized (this.openState) {
			if (this.openState.getCount() == 0) {
				return;
			}
			// Other opens remain, so only the count and the given status bits drop; the link stays
			// connected.
			if (this.openState.getCount() > 1) {
				this.openState.decrement();
				this.clearStatus(stat);
			} else {
				try {
					// If doClose fails, the count is not decremented, so the link still reports
					// open.
					this.doClose();
				} catch (Throwable e) {
					throw new DeviceException(10000);
				}
				this.openState.decrement();
				clearStatus(stat);
				DeviceRegistry.getInstance().remove(this.deviceType,
						this.address);
				// Null wakes a thread blocked in ResponseQueue.take, which then returns null.
				this.responseQueue.add(null);
			}
		}
	}


	// Reads through readAvailableBytes; with status bit 16 set the data is filtered
	public final int readNonBlocking(byte[] bytes, int length)
			throws DeviceException {
		int readCount;
		synchronized (this.writeLock) {
			readCount = this.readAvailableBytes(bytes, length);
		}
		return this.hasStatus((byte) 16) ? this.processInput(bytes, readCount) : readCount;
	}

	// Returns true if all the given status bits are set
	public final boolean hasStatus(byte stat) {
		return (this.status & stat) == stat;
	}

	// Queues the data and processes the queue
	public final void enqueueData(byte[] bytes) throws DeviceException {
		ByteArrayHolder holder = new ByteArrayHolder(bytes);
		ObjectHolder newObject = new ObjectHolder(holder);
		this.responseQueue.add(newObject);
		synchronized (this.writeLock) {
			this.processQueue();
		}
	}

	// Sets the given status bits; returns false if they were already set
	public final boolean setStatus(byte stat) {
		if(this.hasStatus(stat)) {
			return false;
		}
		status = (byte) (this.status | stat);
		return true;
	}

	// Parse status message
	public final int parseStatus(byte[] bytes, int length) {
		int powerOff = 0;
		if (bytes != null && length > 0) {
			int index;
			int found;
			if (length >= 4) {
				found = 0;
				// Scans backward from the last four-byte window, so the highest-offset match wins;
				// with no match, index ends at 0.
				for (index = length - 4; index >= 0; --index) {
					// A little-endian word matches only if byte 0 has bit 4 set and bits 0, 1 and
					// 7 clear, and bytes 1 to 3 have bits 4 and 7 clear.
					if (((bytes[index] | bytes[index + 1] << 8
							| bytes[index + 2] << 16 | bytes[index + 3] << 24)
							& 0x90909093) == 0x00000010) {
						found = 1;
					} else {
						found = 0;
					}
					if (found == 1 || index == 0) {
						break;
					}
				}
			} else {
				index = 0;
				found = 0;
			}

			int pendingStatus;
			if (found == 1) {
				pendingStatus = bytes[index] | bytes[index + 1] << 8;
				pendingStatus |= bytes[index + 2] << 16;
				pendingStatus |= bytes[index + 3] << 24;
			} else {
				pendingStatus = this.statusBits;
			}

			this.statusBits = pendingStatus;

			// An adjacent pair 59, 49 anywhere also makes the result 1; e.g. {16,0,0,0} returns 1
			// and sets statusBits to 16.
			if (length >= 3) {
				for (int i = 0; i < length - 1; ++i) {
					if (bytes[i] == 59
							&& bytes[i + 1] == 49) {
						powerOff = 1;
						break;
					}
				}
			}

			return powerOff != -1 ? found | powerOff : found;
		}

		// Null or empty input returns 0 and leaves statusBits unchanged.
		return 0;
	}

	/* Scans for a status word and maps its bits to an event code;
	 * returns {code, next offset} */
	public final int[] scanCommands(byte[] bytes, int length) {
		int i = 0;
		int buffer = 0;
		int[] result = new int[2];
		// Bit 18 alone at high speed, bits 18 and 19 otherwise.
		int mask = this.highSpeed ? 262144 : 786432;
		if (bytes == null || length < 4) {
			return result;
		}
		do {
			i = result[1];
			if (i >= length) {
				return result;
			}
			boolean foundMagicByte;
			// The candidate start is the first byte from result[1] with bit 4 set and bits 0, 1
			// and 7 clear.
			for (foundMagicByte = false; i < length; ++i) {
				if ((bytes[i] & 0x93) == 0x10) {
					foundMagicByte = true;
					break;
				}
			}
			// Fewer than four bytes from the candidate ends the scan with whatever code is set,
			// possibly 0.
			if (i > length - 4) {
				return result;
			}
			buffer = bytes[i] | bytes[i + 1] << 8 | bytes[i + 2] << 16
					| bytes[i + 3] << 24;
			if ((buffer & 0x90909093) == 16) {
				// The first matching rule wins; e.g. {0x30,0,0,0} has bit 5 set and returns {201,
				// 4}.
				if ((buffer & 32) != 0) {
					result[0] = 201;
				} else if ((buffer & mask) != 0) {
					result[0] = 203;
				} else if ((buffer & 8) != 0) {
					result[0] = 108;
				} else if ((buffer & 196608) == 0 && (buffer & 2048) != 0) {
					result[0] = 108;
				}
			}
			if (foundMagicByte) {
				// Each candidate advances four bytes, even when its word did not match.
				i += 4;
				result[1] = i;
			} else {
				result[1] += 4;
			}
		} while (result[0] == 0);
		return result;
	}

	// Check if is open
	public final boolean isOpen() {
		return this.openState.getCount() != 0;
	}
	
	// Abstract methods that must be implemented by connection types
	public abstract int readAvailableBytes(byte[] bytes, int length) throws DeviceException;
	public abstract int readBytes(byte[] bytes, int length) throws DeviceException;
	public abstract void doClose();
	public abstract void processQueue() throws DeviceException;
}

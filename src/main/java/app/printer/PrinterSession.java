/*
 * Sets up and drives one printer session on top of PrinterProtocol, taking its channel, model code
 * and vendor name from a UsbReaderConnector. The constructor loads Shift_JIS and UTF-8 alias lists
 * so setEncoding can map a name to code page 932 or 65001, then fills layout, paper and timing
 * fields from the model code and ends with configure(). openSession sends the payload, plus the
 * command prefix when initMode is nonzero. sendData queues data, holds it for a print job while
 * adding delays for some escape sequences, or sends it at once. readStatus polls through exchange,
 * which waits for a repeated single status byte, and packs the bits into statusFlags.
 */
package app.printer;

import jpos.device.DeviceException;
import jpos.error.CodedException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import device.printer.BasePrinter;
import device.printer.ByteChunkList;
import device.printer.EmptyPayloadProvider;
import device.printer.PrintTimingConfig;

final class PrinterSession extends PrinterProtocol {
	/**
	 * Every charset this JVM provides, keyed by name; scanned once per session by
	 * loadCharsetAliases.
	 */
	private static SortedMap charsetMap = Charset.availableCharsets();
	private String encodingName = "";
	/**
	 * Lower-cased alias names of Shift_JIS; setEncoding maps any of them to code page 932.
	 */
	private ArrayList shiftJisAliases = new ArrayList();
	/**
	 * Lower-cased UTF-8 aliases plus the lower-cased canonical name; setEncoding maps any of them
	 * to code page 65001.
	 */
	private ArrayList utf8Aliases = new ArrayList();
	/**
	 * Bit code from the last successful readStatus (2, 4, 1, 0x10, 0x20, 0x80); left unchanged
	 * when a read fails.
	 */
	private int statusFlags = 0;
	private byte[] commandPrefix = {};
	private boolean resetOnOpen = true;
	/**
	 * Cleared only for model 3001; when false, sendData adds no delay for ESC 0x1E.
	 */
	private boolean sensorEnabled = true;
	/**
	 * Ranges 0 to 3 by model; a nonzero value makes openSession append commandPrefix, and it is
	 * copied to port.mode.
	 */
	private int initMode = 0;


	/**
	 * Order matters: the alias lists must exist before setEncoding reads them, and port must be
	 * set before the model switch, which sets port.highSpeed for 3501 and 3601.
	 */
	public PrinterSession(String encoding, UsbReaderConnector connector) {
		loadCharsetAliases();
		setEncoding(encoding);
		port = connector.channel;
		modelCode = connector.modelCode;
		vendorName = connector.vendorName;
		resetState();

		// One provider serves both as payloadSource, sent first by openSession, and as the source
		// for the timing config.
		EmptyPayloadProvider provider = new EmptyPayloadProvider();
		payloadSource = provider;
		PrintTimingConfig config = new PrintTimingConfig(provider);
		timingConfig = config;
		timeoutBase = 8000L;
		fontHeight = 12;
		// Model groups differ mainly in initMode, xOffset, printWidth, cutting and paper/cover
		// checks, mode and bitmapLimit; any code not listed takes the default profile.
		switch (modelCode) {
		case 1001:
		case 1002:
		case 1003:
		case 1004:
			initMode = 1;
			version = "";
			title = "";
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			printWidth = 1662;
			xOffset = 576;
			fontName = "";
			autoCut = true;
			checkPaper = true;
			coverOpenCheck = false;
			mode = 2;
			bitmapLimit = 393216;
			rowsPerBand = 1;
			resetOnOpen = true;
			break;
		case 2001:
		case 2002:
		case 2003:
		case 2004:
		case 2005:
			initMode = 2;
			version = "";
			title = "";
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			printWidth = 1662;
			xOffset = 576;
			fontName = "";
			autoCut = true;
			checkPaper = true;
			coverOpenCheck = false;
			mode = 2;
			bitmapLimit = 393216;
			rowsPerBand = 1;
			resetOnOpen = true;
			break;
		case 4001:
		case 4002:
			initMode = 0;
			if (modelCode == 4001) {
				xOffset = 576;
				fontName = "";
			} else {
				xOffset = 832;
				fontName = "";
			}
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			version = "";
			title = "";
			printWidth = 1662;
			autoCut = false;
			checkPaper = false;
			coverOpenCheck = false;
			mode = 2;
			bitmapLimit = 393216;
			rowsPerBand = 0;
			resetOnOpen = true;
			break;
		case 4003:
			initMode = 2;
			version = "";
			title = "";
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			printWidth = 1662;
			xOffset = 832;
			fontName = "";
			autoCut = true;
			checkPaper = true;
			coverOpenCheck = false;
			mode = 2;
			bitmapLimit = 393216;
			rowsPerBand = 1;
			resetOnOpen = true;
			break;
		case 5001:
		case 5002:
		case 5003:
		case 5004:
		case 6001:
		case 6101:
		case 6102:
		case 6103:
		case 6104:
		case 6105:
			initMode = 3;
			if (modelCode == 6001) {
				xOffset = 432;
				fontName = "";
			} else {
				xOffset = 576;
				fontName = "";
			}
			version = "";
			title = "";
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			printWidth = 1662;
			autoCut = true;
			checkPaper = true;
			coverOpenCheck = true;
			mode = 2;
			bitmapLimit = 393216;
			rowsPerBand = 1;
			resetOnOpen = true;
			break;
		case 3001:
			initMode = 0;
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			version = "";
			title = "";
			xOffset = 384;
			fontName = "";
			printWidth = 938;
			autoCut = false;
			checkPaper = false;
			coverOpenCheck = false;
			mode = 1;
			bitmapLimit = 262144;
			rowsPerBand = 0;
			resetOnOpen = true;
			sensorEnabled = false;
			break;
		case 3501:
			// A high-speed port with autoCut off, as here, makes closeConnection read status
			// before closing.
			port.highSpeed = true;
			initMode = 0;
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			version = "";
			title = "";
			xOffset = 576;
			fontName = "";
			printWidth = 938;
			autoCut = false;
			checkPaper = false;
			coverOpenCheck = false;
			mode = 1;
			bitmapLimit = 262144;
			rowsPerBand = 0;
			resetOnOpen = false;
			break;
		case 3601:
			port.highSpeed = true;
			initMode = 1;
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			version = "";
			title = "";
			xOffset = 576;
			fontName = "";
			printWidth = 938;
			autoCut = true;
			checkPaper = false;
			coverOpenCheck = false;
			mode = 1;
			bitmapLimit = 262144;
			rowsPerBand = 0;
			resetOnOpen = false;
			break;
		default:
			initMode = 0;
			xPosition = 24;
			yPosition = 34;
			model = "12,9,8";
			version = "";
			title = "";
			xOffset = 576;
			fontName = "";
			printWidth = 938;
			autoCut = false;
			checkPaper = false;
			coverOpenCheck = false;
			mode = 1;
			bitmapLimit = 262144;
			rowsPerBand = 0;
			resetOnOpen = true;
		}

		int speed;
		// A second table picks the speed handed to the timing config; for example 6104 gets 400,
		// while 3001, 3501, 3601 and unknown codes get 100.
		switch (modelCode) {
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 2001:
		case 2002:
		case 6001:
			speed = 250;
			break;
		case 2003:
		case 2004:
		case 2005:
		case 5001:
		case 5002:
		case 5003:
		case 5004:
		case 6101:
		case 6102:
		case 6103:
			speed = 300;
			break;
		case 4001:
		case 4002:
		case 4003:
			speed = 200;
			break;
		case 6104:
		case 6105:
			speed = 400;
			break;
		default:
			speed = 100;
		}

		// configure() runs after the timing config is set up because it calls
		// timingConfig.setErrorState().
		config.configureForSpeed(speed);
		configure();
		dirty = false;
	}


	/**
	 * Matches names case-insensitively and collects each family only from its first match.
	 */
	private void loadCharsetAliases() {
		boolean shiftJisLoaded = false;
		boolean utf8Loaded = false;

		Iterator iter = charsetMap.values().iterator();	
		while (iter.hasNext()) {
			Charset cs = (Charset)iter.next();
			if (!shiftJisLoaded && cs.name().toLowerCase().equals("shift_jis") == true) {
				for (String name : cs.aliases()) {
					shiftJisAliases.add(name.toLowerCase());
				}
				shiftJisLoaded = true;
			} else
			if (!utf8Loaded && cs.name().toLowerCase().equals("utf-8") == true)  {
				for (String name : cs.aliases()) {
					utf8Aliases.add(name.toLowerCase());
				}
				utf8Aliases.add(cs.name().toLowerCase());
				utf8Loaded = true;
			}
		}
	}

	
	/**
	 * Sends cmd and waits up to 2 s per try, for at most 5 tries; send and read failures become
	 * plain Exceptions, and the result is one status byte or a Timeout exception.
	 */
	private byte[] exchange(byte[] cmd) throws Exception {
		long startTime;
		byte[] rdBuff = new byte[64];
		int readLength = 0;
		byte lastStatus = 0;

		for (int retryCount = 0; retryCount < 5; ++retryCount) {
			try {
				sendRaw(cmd);
			} catch (CodedException e) {
				throw new Exception("Send Error");
			}
			startTime = System.currentTimeMillis() + 2000L;
			do {
				try {
					readLength = port.readNonBlocking(rdBuff, 64);
				} catch (DeviceException e) {
					throw new Exception("Receive Error");
				}
				if (readLength <= 0) {
					if (System.currentTimeMillis() >= startTime) {
						break;
					}
				} else {
					// Any nonempty read ends the wait at once, after the port parses it.
					port.parseStatus(rdBuff, readLength);
					break;
				}
			} while (true);
			// A reply made of one repeated byte counts as a single status byte.
			if (readLength > 1) {
				int index = 1;
				while (index < readLength && rdBuff[0] == rdBuff[index]) {
					++index;
				}
				if (index == readLength) {
					readLength = 1;
				}
			}
			// A status byte is accepted once the same value arrives on two tries in a row.
			if (readLength == 1) {
				// Mask 0x93 keeps bits 0x80, 0x10, 0x02, 0x01, and 0x12 needs only 0x10 and 0x02;
				// e.g. 0x16 passes, 0x13 fails. Replies 0x12 then 0x12 break on the second try,
				// and lastStatus starting at 0 cannot match on the first.
				if ((rdBuff[0] & 0x93) == 0x12) {
					if (rdBuff[0] == lastStatus) {
						break;
					}
				}
				lastStatus = rdBuff[0];
				readLength = 0;
			} else {
				lastStatus = 0;
			}
		}
		// Without a break, the last try leaves readLength at 0, negative or above 1, so five
		// unconfirmed tries end in Timeout.
		if (readLength != 1) {
			throw new Exception("Timeout");
		}
		return new byte[] {
			rdBuff[0]
		};
	}


	@Override
	public final void setDensity(int density) {
		waitTimeout = density;
	}


	/**
	 * The status read's result is not used, and 0 is returned in every case.
	 */
	@Override
	public final int closeConnection() {
		if (port.highSpeed == true  &&  autoCut == false) {
			readStatus();
		}
		closePort();
		return 0;
	}


	/**
	 * The mode is stored on the port only if the send succeeds, because sendRaw's CodedException
	 * propagates first.
	 */
	@Override
	public final void openSession() throws CodedException {
		ByteChunkList chunks = new ByteChunkList();
		chunks.addChunk(payloadSource.payload());
		if (initMode > 0) {
			chunks.addChunk(commandPrefix);
		}
		sendRaw(chunks.toByteArray());
		port.mode = initMode;
	}


	/**
	 * Null returns 1101; otherwise 0, whichever route the data takes.
	 */
	@Override
	public final int sendData(byte[] data) throws CodedException {
		if (data == null) {
			return 1101;
		}
		if (maxRetries == 1) {
			queue.add(data);
		} else if (inPrintJob) {
			pendingCommands.add(data);
			for (int index = 1; index < data.length; ++index) {
				// For ESC p with kind 0, 1, 0x30 or 0x31 the delay is the sum of the next two
				// bytes read unsigned; e.g. 1B 70 00 19 FA adds delay 9 of 25 + 250 = 275, and the
				// scan then skips past the command.
				if (data[index-1] == 0x1b  &&  data[index] == 0x70) {
					int offset = index + 3;
					if (offset < data.length) {
						byte kind = data[index+1];
						if (kind == 0  ||  kind == 1  ||  kind == 0x30  ||  kind == 0x31) {
							addDelay(9, (data[index+2]&0xff) + (data[offset]&0xff));
						}
					}
					index += 4;
				}
				// The index bound is checked because the ESC p skip above can move past the end of
				// data.
				if (sensorEnabled  &&  index < data.length  &&  data[index-1] == 0x1b  &&  data[index] == 0x1e) {
					addDelay(11, 1);
					++index;
				} 
			}
		} else {
			sendWithCheck(data);
		}
		return 0;
	}


	/**
	 * Returns 0 on success or 1104 if any exchange fails; the decoded bits go to statusFlags, not
	 * the return value.
	 */
	public final int readStatus() {
		int status = 0;
		try {
			byte[] statusBytes = exchange(new byte[] {});
			int code = 0;
			if ((statusBytes[0]&4) != 0) {
				code |= 2;
			}
			// Bit 8 of the first reply decides which meaning the second reply's bits carry.
			if ((statusBytes[0]&8) != 0) {
				statusBytes = exchange(new byte[] {});
				int detail = 0;
				if ((statusBytes[0]&4) != 0) {
					detail |= 0x10;
				}
				if ((statusBytes[0]&0x20) != 0) {
					detail |= 0x20;
				}
				// This branch always leaves a mark: e.g. first 0x0C, second 0x00 gives 2 | 0x80 =
				// 0x82.
				if (detail == 0) {
					detail = 0x80;
				}
				code |= detail;
			} else {
				statusBytes = exchange(new byte[] {});
				if ((statusBytes[0]&12) != 0) {
					code |= 4;
				}
				// Bit 0x40 counts only on a high-speed port.
				if (port.highSpeed  &&  (statusBytes[0]&0x40) != 0) {
					code |= 1;
				}
			}
			statusFlags = code;
		} catch (Exception e) {
			status = 1104;
		}
		return status;
	}


	/**
	 * The name is kept as charset whatever it is; an unrecognised name gets code page 0, and 0 is
	 * returned in every case.
	 */
	public final int setEncoding(String encoding) {
		if ("".equals(encoding)) {
			encodingName = System.getProperty("file.encoding");
			charset = encodingName;
			codepage = 0;
			return 0;
		}
		encodingName = encoding;
		charset = encoding;
		int cp;
		if (shiftJisAliases.contains(encoding.toLowerCase())) {
			cp = 932;
		} else {
			if (!utf8Aliases.contains(charset.toLowerCase())) {
				codepage = 0;
				return 0;
			}
			cp = 65001;
		}
		codepage = cp;
		return 0;
	}


	/**
	 * Needs yPosition, fontHeight, xOffset and xPosition already set by the constructor; the first
	 * horizontalStep of 3 is replaced by computeStep(yPosition).
	 */
	protected final void configure() {
		boldEnabled = true;
		italicEnabled = false;
		alignment = 2;
		ready = true;
		underlineEnabled = false;
		horizontalStep = 3;
		fontSize = 1;
		timingConfig.setErrorState();
		horizontalStep = BasePrinter.computeStep(yPosition);
		verticalStep = scaleDimension(fontHeight);
		scaleLength(xOffset, xPosition, xPosition, yPosition);
	}

}

/*
 * Drives one printer session over a USB connector, turning raw byte buffers into writes and timed
 * delays. The constructor copies the port and model details from the connector, picks width, font
 * and auto-cut settings by model code, and then calls configure to derive scaled dimensions from
 * them. sendData either queues data, holds it during a print job while scheduling delays for
 * drawer-pulse and ESC RS commands, or sends it with a check. Charset names map to a Windows-style
 * code page using alias lists built once at construction.
 */
package app.printer;

import jpos.error.CodedException;
import device.printer.BasePrinter;
import device.printer.ByteChunkList;
import device.printer.EmptyPayloadProvider;
import device.printer.PrintTimingConfig;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;

final class EscPosProtocol extends PrinterProtocol {
	private String charsetName; 
	/**
	 * Lowercased aliases filled by loadCharsetAliases and searched by setCharset; the UTF-8 list
	 * also holds the canonical name.
	 */
	private ArrayList shiftJisAliases; 
	private ArrayList utf8Aliases; 
	private int pendingCount; 
	private boolean specialCodeEnabled; 
	/**
	 * Shared by every instance and read once when the class loads.
	 */
	private static SortedMap charsets;
	static {
		charsets = Charset.availableCharsets();
	}
	
	public EscPosProtocol(String charset, UsbReaderConnector connector) {
		charsetName = "";
		shiftJisAliases = new ArrayList();
		utf8Aliases = new ArrayList();
		pendingCount = 0;
		specialCodeEnabled = true;
		// Must run before setCharset, which looks names up in the alias lists this fills.
		loadCharsetAliases();
		setCharset(charset);
		port = connector.channel;
		modelCode = connector.modelCode;
		vendorName = connector.vendorName;
		resetState();
		EmptyPayloadProvider provider = new EmptyPayloadProvider();
		payloadSource = provider;
		PrintTimingConfig timing = new PrintTimingConfig(provider);
		timingConfig = timing;
		timeoutBase = 8000L;
		fontHeight = 12;
		xPosition = 24;
		yPosition = 34;
		model = "12,9,8";
		version = "24,24,16";
		title = "34,34,18";
		printWidth = 938;
		checkPaper = false;
		coverOpenCheck = false;
		mode = 1;
		bitmapLimit = 262144;
		rowsPerBand = 0;
		specialCodeEnabled = false;
		// Codes 11003, 12001 and 12002 turn on autoCut; 11001 and any unknown code leave it off,
		// and unknown codes use the 576 width with the "48,64,72" font list.
		switch (modelCode) {
			case 11001:
				xOffset = 384;
				fontName = "32,42,48";
				autoCut = false;
				break;
			case 11003:
				xOffset = 832;
				fontName = "69,92,104";
				autoCut = true;
				break;
			case 12001:
				xOffset = 384;
				fontName = "32,42,48";
				autoCut = true;
				break;
			case 12002:
				xOffset = 576;
				fontName = "48,64,72";
				autoCut = true;
				break;
			default:
				xOffset = 576;
				fontName = "48,64,72";
				autoCut = false;
				break;
		}
		timing.configureForSpeed(100);
		// Runs after xOffset is set by model, since configure scales from it.
		configure();
		dirty = false;
	}
	
	/**
	 * Walks the available charsets once and keeps only the first Shift_JIS and first UTF-8 match,
	 * comparing names case-insensitively.
	 */
	private void loadCharsetAliases() {
		boolean foundUtf8 = false;
		boolean foundShiftJis = false;
		Iterator charsetIter = charsets.values().iterator();
		while (charsetIter.hasNext()) {
			Charset cs = (Charset)charsetIter.next();
			if (!foundShiftJis && cs.name().toLowerCase().equals("shift_jis")) {
				Iterator aliasIter = cs.aliases().iterator();
				while (aliasIter.hasNext()) {
					String alias = (String)aliasIter.next();
					shiftJisAliases.add(alias.toLowerCase());
				}
				foundShiftJis = true;
			} else if (!foundUtf8 && cs.name().toLowerCase().equals("utf-8")) {
				Iterator aliasIter = cs.aliases().iterator();
				while (aliasIter.hasNext()) {
					String alias = (String)aliasIter.next();
					utf8Aliases.add(alias.toLowerCase());
				}
				utf8Aliases.add(cs.name().toLowerCase());
				foundUtf8 = true;
			}
		}
	}
	
	@Override
	public final void setDensity(int density) {
		// The density value is stored as the wait timeout.
		waitTimeout = density;
	}
	
	@Override
	public final int closeConnection() {
		closePort();
		return 0;
	}
	
	@Override
	public final void openSession() throws CodedException {
		ByteChunkList chunks = new ByteChunkList();
		chunks.addChunk(payloadSource.payload());
		sendRaw(chunks.toByteArray());
		// Resets the port's mode after the opening payload.
		port.mode = 0;
	}
	
	@Override
	public final int sendData(byte[] data) throws CodedException {
		// Null input is reported as code 1101 instead of throwing.
		if (data == null) {
			return 1101;
		}
		if (maxRetries == 1) {
			queue.add(data);
		} else {
			// While inPrintJob is set, data is queued instead of sent, and delays are scheduled
			// for drawer-pulse and ESC RS commands found in it.
			if (inPrintJob) {
				pendingCommands.add(data);
				// Each byte is compared with the one before it. Example: for 1B 70 00 32 32, pin 0
				// is accepted and a kind-9 delay of 0x32 + 0x32 = 100 is added; the i += 4 then
				// skips over the parameter bytes.
				for (int i = 1; i < data.length; i++) {
					// ESC p m t1 t2: queue a delay for the pulse times
					if (data[i - 1] == 27 && data[i] == 112) {
						int last = i + 3;
						if (last < data.length) {
							byte pin = data[i + 1];
							// 48 and 49 are the ASCII digits '0' and '1', so both the numeric and
							// character forms of pins 0 and 1 are accepted.
							if (pin == 0 || pin == 1 || pin == 48 || pin == 49) {
								addDelay(9, (data[i + 2] & 0xff) + (data[last] & 0xff));
							}
						}
						i += 4;
					}
					// ESC RS adds a kind-11 delay of 1, but only while specialCodeEnabled is set.
					if (specialCodeEnabled && i < data.length && data[i - 1] == 27 && data[i] == 30) {
						addDelay(11, 1);
						i++;
					}
				}
				// Held data returns success without being written to the port.
				return 0;
			}
			sendWithCheck(data);
		}
		return 0;
	}
	
	public final int setCharset(String charsetName) {
		int returnCode = 0;
		// An empty name falls back to the JVM default encoding with code page 0.
		if ("".equals(charsetName)) {
			this.charsetName = System.getProperty("file.encoding");
			this.charset = this.charsetName;
			this.codepage = 0;
			return returnCode;
		}
		
		this.charsetName = charsetName;
		this.charset = charsetName;
		
		// Example: "SJIS" matches only if it is among Shift_JIS's aliases, giving 932; "UTF-8"
		// gives 65001; any other name is kept as given with code page 0.
		if (shiftJisAliases.contains(this.charsetName.toLowerCase())) {
			this.codepage = 932;
		} else if (utf8Aliases.contains(this.charset.toLowerCase())) {
			this.codepage = 65001;
		} else {
			this.codepage = 0;
			returnCode = 0;
		}
		
		return returnCode;
	}
	
	/**
	 * Reads fontHeight, xOffset, xPosition and yPosition, so the constructor sets all of them
	 * before calling this.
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
		// This overwrites the horizontalStep of 3 set above with a step computed from yPosition.
		horizontalStep = BasePrinter.computeStep(yPosition);
		verticalStep = scaleDimension(fontHeight);
		scaleLength(xOffset, xPosition, xPosition, yPosition);
	}
}

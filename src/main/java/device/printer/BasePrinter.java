/*
 * Abstract printer base that holds job, layout and timing settings and pushes command bytes to the
 * inherited device port. Sending runs from sendRaw or sendWithCheck through sendData, which picks
 * a timeout, into writeAndWait. writeAndWait holds the port's state lock and either writes
 * straight through or writes a framed request, then polls until a response template is seen, a
 * status scan reports an error, or the timeout ends. writeBytes does the transfer in chunks of at
 * most 3072 bytes. Layout and delay helpers delegate their arithmetic to timingConfig, which must
 * be set before they run.
 */
package device.printer;

import app.netlog.CommandBuffer;
import jpos.error.CodedException;
import jpos.device.DeviceException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class BasePrinter extends PrinterConnectionBase {
   /**
    * Static, so one table is shared by every instance. The static block allocates it as 3 rows of
    * 16, and each constructor call zeroes columns 0 to 13 of every row.
    */
   private static byte[][] byteTable;
   private static volatile boolean tablesReady;
   /**
    * computeScaled and addDelay dereference this with no null check, so it must be assigned before
    * resetTimings or addDelay is called.
    */
   protected PrintTimingConfig timingConfig;
   protected int copyCount = 1;
   private int horizontalUnit = 1;
   private int verticalUnit = 1;
   private volatile boolean busy = false;
   private volatile boolean aborted = false;
   protected int status = 0;
   private String lastText = null;
   private int lineSpacing = 110;
   protected PayloadSource payloadSource = null;
   protected Vector pendingCommands = new Vector();
   protected boolean inPrintJob = false;
   private boolean cancelled = false;
   private boolean errorPending = false;
   protected int mode = 0;
   protected int bitmapLimit = 393216;
   protected int rowsPerBand = 1;
   protected int fontHeight = 12;
   protected String title = null;
   protected String version = null;
   protected String model = null;
   private String sensorMap = null;
   protected int pageCount = 0;
   private String sequenceMap = null;
   private int jobCounter = 0;
   private int errorCount = 0;
   private int retryCount = 0;
   protected int pageIndex = 0;
   private int dataLength = 0;
   private int bytesSent = 0;
   /**
    * Chooses which trailer chunks and response template writeAndWait uses. When the port is in
    * high-speed mode and this is false, writeAndWait sends without waiting.
    */
   protected boolean autoCut = true;
   protected boolean checkPaper = true;
   protected boolean coverOpenCheck = false;
   protected boolean dirty = false;
   /**
    * When autoCut is false, its bytes are the response template that writeAndWait searches for in
    * the reply.
    */
   protected String encoding = null;
   protected int feedLines = 0;
   protected int printWidth = 936;
   protected boolean boldEnabled = false;
   protected boolean italicEnabled = false;
   protected int alignment = 0;
   protected boolean ready = false;
   protected boolean scalingEnabled = false;
   protected int codepage = 0;
   private int jobState = 0;
   protected int bandIndex = 0;
   protected String fontName = null;
   protected int xPosition = 0;
   protected int yPosition = 0;
   protected int lineIndex = 0;
   protected int xOffset = 0;
   protected int yOffset = 0;
   protected int scaleFactor = 0;
   private boolean streaming = true;
   protected int[] pageBounds = new int[2];
   private int commandFlags = 0;
   protected int printCounter = 0;
   protected int[] margins = new int[4];
   protected int stepCount = 0;
   private int phase = 0;
   protected int retries = 0;
   private CommandBuffer outputBuffer = null;
   protected List pendingPages = new ArrayList();
   public boolean debugMode = false;
   protected int maxRetries = 3;
   protected Vector queue = new Vector();
   private boolean connected = true;
   protected String charset = "";
   /**
    * Used with extraDelay only while waitTimeout is 0, giving a default wait of 8000 ms plus
    * whatever addDelay has accumulated.
    */
   protected long timeoutBase = 8000L;
   private long extraDelay = 0L;
   /**
    * A nonzero value overrides the timeoutBase plus extraDelay sum entirely.
    */
   protected long waitTimeout = 0L;
   protected int modelCode = 0;
   protected String vendorName = "";
   protected boolean underlineEnabled = false;
   protected int horizontalStep = 0;
   protected int fontSize = 0;
   protected int verticalStep = 0;
   private boolean closed = false;

   private int computeScaled(int scale, int ref, int value) {
      return this.timingConfig.scaleForResolution(scale, ref, value);
   }

   /**
    * Records the bytes in outputBuffer before sending, so they stay recorded even when the send
    * later throws.
    */
   private void queueAndSend(Object context, byte[] data) throws CodedException {
      this.outputBuffer.append(data);
      this.sendData(context, data, true);
   }

   /**
    * Example: with waitTimeout 0 and extraDelay 1200, the wait limit is 8000 + 1200 = 9200 ms.
    */
   private void sendData(Object context, byte[] data, boolean useTimeout) throws CodedException {
      long timeout = this.waitTimeout;
      if(timeout == 0L) {
         timeout = this.timeoutBase + this.extraDelay;
      }

      this.writeAndWait(data, useTimeout, timeout);
   }

   private void writeAndWait(byte[] data, boolean useTimeout, long timeout) throws CodedException {
      synchronized(this.port.stateLock) {
         // Waiting is skipped only in high-speed mode without autoCut. Otherwise the caller's
         // useTimeout flag decides.
         boolean shouldWait = this.port.highSpeed && !this.autoCut?false:useTimeout;

         try {
            if(shouldWait) {
               // Status bits are cleared before the request, so any status parsed below comes from
               // this exchange.
               this.port.statusBits = 0;
               ByteChunkList chunks = new ByteChunkList();
               chunks.addChunk(data);
               byte[] responseTemplate;
               if(this.autoCut) {
                  chunks.addChunk(new byte[]{});
                  chunks.addChunk(new byte[]{6, 0, 48, 48});
                  chunks.addChunk(new byte[]{});
                  responseTemplate = new byte[]{};
               } else {
                  chunks.addChunk(new byte[]{});
                  responseTemplate = this.encoding.getBytes();
               }

               byte[] combined = chunks.toByteArray();
               this.writeBytes(combined);
               long startTime = System.currentTimeMillis();
               int errorCode;

               // Each pass reads up to 256 bytes without blocking and appends them to the port's
               // receive buffer. A failed read counts as zero bytes, so only a match, a scan error
               // or the timeout ends the loop.
               while(true) {
                  byte[] buffer = new byte[256];
                  int result = 0;

                  try {
                     result = this.port.readNonBlocking(buffer, 256);
                  } catch (DeviceException ignored) {
                  }

                  this.port.counter += result;

                  for(int i = 0; i < result; ++i) {
                     this.port.receiveBuffer.addByte(buffer[i]);
                  }

                  int received = this.port.counter;
                  // 112 marks that no full template has been seen yet. If the timeout ends the
                  // loop, it becomes the error code thrown as "Timeout".
                  int waitStatus = 112;
                  if(received > 0) {
                     int split = received - 1;
                     int matched = 0;
                     boolean matchFound = false;

                     // Search backwards for the response template in the received bytes
                     for(; split >= 0; --split) {
                        // Stops at the end of the received bytes, so a template cut off at the
                        // tail counts as found with matched shorter than the template. Because
                        // split runs downward, the latest starting position wins.
                        for(matched = 0, matchFound = false; matched < responseTemplate.length && split + matched < this.port.counter; ++matched) {
                           if(this.port.receiveBuffer.toByteArray()[split + matched] == responseTemplate[matched]) {
                              matchFound = true;
                           } else {
                              matchFound = false;
                              break;
                           }
                        }

                        if(matchFound) {
                           break;
                        }
                     }

                     if(split < 0) {
                        // No match: everything received is handed on
                        split = received;
                     } else if(matched == responseTemplate.length) {
                        // Example: with 10 bytes received and a 3-byte template at index 4, pos is
                        // 7. Bytes 0–3 and 7–9 are kept, and counter becomes 7.
                        int pos = split + matched;
                        if(this.port.counter > pos) {
                           // Cut the template out of the receive buffer
                           byte[] backup = this.port.receiveBuffer.toByteArray().clone();
                           this.port.receiveBuffer = new ByteChunkList();

                           for(int j = 0; j < split; ++j) {
                              this.port.receiveBuffer.addByte(backup[j]);
                           }

                           for(int j = pos; j < backup.length; ++j) {
                              this.port.receiveBuffer.addByte(backup[j]);
                           }

                           received = this.port.counter = this.port.receiveBuffer.size();
                        } else {
                           // The template ends the data, so only the bytes before it are parsed,
                           // and the buffer is left as it is.
                           received = split;
                        }

                        // A full match ends the wait after this pass, unless scanCommands below
                        // reports an error first.
                        waitStatus = 0;
                     } else {
                        // A partial template at the tail may still be completed by later reads, so
                        // only the bytes before it are parsed now.
                        received = split;
                     }

                     if(received > 0) {
                        this.port.parseStatus(this.port.receiveBuffer.toByteArray(), received);
                     }

                     if(split > 0) {
                        // Only bytes before the template are scanned. A nonzero first element is
                        // taken as the device's error code and stops the wait.
                        errorCode = this.port.scanCommands(this.port.receiveBuffer.toByteArray(), split)[0];
                        if(errorCode != 0) {
                           break;
                        }
                     }
                  }

                  if(waitStatus != 112 || System.currentTimeMillis() - startTime >= timeout) {
                     errorCode = waitStatus;
                     break;
                  }
               }

               // Status 201 is reported as "Cover open" and 203 as "Paper empty". Any other
               // nonzero code, including the 112 left by a timeout, is reported as "Timeout".
               if(errorCode != 0) {
                  if(errorCode == 201) {
                     throw new CodedException(201, "Cover open", (byte)0);
                  }

                  if(errorCode == 203) {
                     throw new CodedException(203, "Paper empty", (byte)0);
                  }

                  throw new CodedException(errorCode, "Timeout");
               }
            } else {
               this.writeBytes(data);
            }

         } catch (DeviceException e) {
            // Port failures are translated into this layer's codes. Codes 201 and 203 are wrapped
            // under 114, with the original code passed as the second argument.
            if(e.getCode() == 1009) {
               throw new CodedException(108, "The device can not perform the requested operation");
            } else if(e.getCode() == 1010) {
               throw new CodedException(112, "The device can not perform the requested operation");
            } else if(e.getCode() == 201) {
               throw new CodedException(114, 201);
            } else if(e.getCode() == 203) {
               throw new CodedException(114, 203);
            } else if(e.getCode() == 108) {
               throw new CodedException(108);
            } else {
               throw new CodedException(111, "The device can not perform the requested operation");
            }
         }
      }
   }

   /**
    * Besides setting instance defaults, this clears the shared static byteTable, so creating any
    * printer resets the table for all of them.
    */
   public BasePrinter() {
      this.outputBuffer = new CommandBuffer("");
      this.boldEnabled = true;
      this.italicEnabled = true;
      this.alignment = 0;
      this.ready = true;
      this.scalingEnabled = true;
      this.lineIndex = 0;
      this.bandIndex = 1;
      this.codepage = 0;
      this.jobState = 1;
      this.scaleFactor = 1;
      this.streaming = true;
      this.pageBounds[0] = 0;
      this.pageBounds[1] = 0;
      this.commandFlags = 0;
      this.printCounter = 0;
      this.margins[0] = 0;
      this.margins[1] = 0;
      this.margins[2] = 0;
      this.margins[3] = 0;
      this.stepCount = 0;
      this.phase = 0;
      this.retries = 0;
      this.mode = 1;
      this.title = "";
      this.version = "";
      this.model = "";
      this.sensorMap = "0,1,2";
      this.sequenceMap = "0,0,0";

      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 14; ++j) {
            byteTable[i][j] = 0;
         }
      }

      this.waitTimeout = 0L;
      this.closed = false;
   }

   public static int computeStep(int pps) {
      // Rounds 102 divided by pps, so 4 gives 25.5, which rounds to 26. Since the division is in
      // float, a pps of 0 gives Infinity, which Math.round turns into Integer.MAX_VALUE.
      return Math.round(102.0F / pps);
   }

   /**
    * Close errors are swallowed. The port reference is dropped only when the port reports itself
    * closed, so a failed close leaves it in place for another attempt.
    */
   protected final void closePort() {
      if(this.port != null) {
         try {
            if(this.port.isOpen()) {
               this.port.close((byte)1);
            }
         } catch (Exception ignored) {
         }

         if(!this.port.isOpen()) {
            this.port = null;
         }
      }
   }

   protected final void resetState() {
      this.jobState = 1;
      this.scaleFactor = 1;
      this.xPosition = 0;
      this.yPosition = 0;
      this.lastText = "";
   }

   public final int scaleLength(int nominal, int ref, int offset, int unit) {
      // Returns 0 when both italicEnabled and scalingEnabled are false. Otherwise it returns
      // floor((nominal - (ref - offset)) / unit): nominal 500, ref 200, offset 20 and unit 8 give
      // 320 / 8 = 40, while negative results round down, so -5 / 2 gives -3.
      return !this.italicEnabled && !this.scalingEnabled?0:(int)Math.floor((float)(nominal - (ref - offset)) / unit);
   }

   public final int scaleDimension(int dim) {
      // Example: the default printWidth 936 with dim 72 gives 13.
      return !this.italicEnabled && !this.scalingEnabled?0:Math.round((float)this.printWidth / dim);
   }

   /**
    * extraDelay is only ever increased, and nothing in this class resets it, so each call
    * lengthens every later default-timeout wait.
    */
   public final void addDelay(int bytes, int delay) {
      this.extraDelay += this.timingConfig.computeDelay(bytes, delay);
   }

   /**
    * The receive buffer and counter are reset first, so replies are counted from this transfer on.
    */
   protected final void writeBytes(byte[] data) throws DeviceException {
      int[] scanResult = new int[]{0, 0};
      this.port.receiveBuffer = new ByteChunkList();
      this.port.counter = 0;
      byte[] drainBuffer = new byte[256];

      // Drain pending input; each read uses the previous read's count as its length
      for(int index = 256; index > 0; index = this.port.read(drainBuffer, index)) {
      }

      // With null data the method only drains pending input.
      if(data != null) {
         int length = data.length;
         int offset = 0;
         int pending = 0;

         while(length > 0) {
            try {
               // Pauses 30 ms before each chunk. An interrupt here is printed and ignored.
               Thread.sleep(30);
            } catch (Exception e) {
               e.printStackTrace();
            }

            int chunkSize;
            try {
               byte[] readBuffer = new byte[256];
               // Example: 7000 bytes go out as 3072, 3072 and 856. The reply check below runs
               // after the first two chunks only.
               if(length >= 3072) {
                  chunkSize = 3072;
               } else {
                  chunkSize = length;
               }

               byte[] chunk = new byte[chunkSize];
               System.arraycopy(data, offset, chunk, 0, chunkSize);
               this.port.enqueueData(chunk);
               pending += chunkSize;
               // After every 3072 bytes queued, up to 256 reply bytes are read and scanned for
               // status and command errors.
               if(3072 <= pending) {
                  int len = this.port.read(readBuffer, 256);

                  for(int i = 0; i < len; ++i) {
                     this.port.receiveBuffer.addByte(readBuffer[i]);
                  }

                  this.port.counter += len;
                  if(this.port.counter > 0) {
                     scanResult[0] = 0;
                     scanResult[1] = 0;
                     scanResult = this.port.scanCommands(this.port.receiveBuffer.toByteArray(), this.port.counter);
                     this.port.parseStatus(this.port.receiveBuffer.toByteArray(), this.port.counter);
                     // scanResult[1] is the count of bytes the scan consumed. The unconsumed tail
                     // is kept as the new buffer, so a reply split across reads can be scanned
                     // whole next time.
                     int remaining = this.port.counter - scanResult[1];
                     byte[] remainder = new byte[remaining];
                     System.arraycopy(this.port.receiveBuffer.toByteArray(), scanResult[1], remainder, 0, remaining);
                     this.port.receiveBuffer = new ByteChunkList();
                     this.port.receiveBuffer.addChunk(remainder);
                     this.port.counter = remaining;
                     if(scanResult[0] != 0) {
                        throw new DeviceException(scanResult[0]);
                     }
                  }

                  pending -= 3072;
               }
            } catch (DeviceException e) {
               throw e;
            } catch (Exception e) {
               // Any other failure becomes code 1009, which writeAndWait reports as CodedException
               // 108.
               throw new DeviceException(1009);
            }

            offset += chunkSize;
            length -= chunkSize;
         }

      }
   }

   /**
    * Sends without waiting for a reply and without recording the bytes in outputBuffer.
    */
   protected final void sendRaw(byte[] data) throws CodedException {
      this.sendData(null, data, false);
   }

   /**
    * Records the bytes and waits for the device reply, with errors raised as CodedException.
    */
   protected final void sendWithCheck(byte[] data) throws CodedException {
      this.queueAndSend(null, data);
   }

   public final void resetTimings() {
      this.phase = 2;
      this.commandFlags = 10;
      this.retries = 0;
      this.printCounter = 0;
      this.stepCount = 1;
      this.pageBounds[0] = this.xOffset;
      // Converts printWidth from precision 1 to precision jobState. With the constructor's
      // jobState of 1 the two match, so the width stays 936.
      this.pageBounds[1] = this.computeScaled(1, this.jobState, this.printWidth);
      this.margins[0] = 0;
      this.margins[1] = 0;
      this.margins[2] = 0;
      this.margins[3] = 0;
      // In mode 0 the flags become 10 | 5 = 15.
      if(this.mode == 0) {
         this.commandFlags |= 5;
      }

   }

   static {
      byteTable = new byte[3][16];
      tablesReady = false;
   }
}

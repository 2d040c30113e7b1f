package device.printer;

import jpos.device.AbstractDevice;

/**
 * PrinterConnectionBase serves as a base class holding the device port
 * and a description text. It is intended to be extended by printer implementations.
 */
public abstract class PrinterConnectionBase {
   /** The device port managing the connection. */
   protected AbstractDevice port = null;
   
   /** Textual description. */
   protected String description = "";
}

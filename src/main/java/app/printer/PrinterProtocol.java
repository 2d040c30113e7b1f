/*
 * Declares the four session operations PosPrinter calls, on top of BasePrinter's state and
 * helpers.
 */
package app.printer;

import jpos.error.CodedException;
import device.printer.BasePrinter;

abstract class PrinterProtocol extends BasePrinter {
    public abstract void openSession() throws CodedException;
    public abstract void setDensity(int density);
    public abstract int closeConnection();
    public abstract int sendData(byte[] data) throws CodedException;
}

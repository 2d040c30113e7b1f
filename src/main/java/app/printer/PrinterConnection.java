package app.printer;

/**
 * The printer that the app prints through: PosPrinter's connect, printData and disconnect, with
 * the logging of LoggingPosPrinter.
 */
public class PrinterConnection extends LoggingPosPrinter {
}

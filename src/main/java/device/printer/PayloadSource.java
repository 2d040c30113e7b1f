package device.printer;

/**
 * Interface representing a payload source which can provide bytes of content.
 */
public interface PayloadSource {
   /**
    * Retrieves the payload content as a byte array.
    *
    * @return byte array containing the payload content
    */
   byte[] payload();
}

package device.printer;

/**
 * Implementation of PayloadSource that returns an empty byte array.
 * Used as a no-op payload provider.
 */
public final class IoStreamPort implements PayloadSource {
   @Override
   public byte[] payload() {
      return new byte[] {};
   }
}

package device.printer;

/**
 * PayloadSource implementation that provides an empty byte array.
 * Used as a no-op payload source.
 */
public final class EmptyPayloadProvider implements PayloadSource {
   @Override
   public byte[] payload() {
      return new byte[] {};
   }
}

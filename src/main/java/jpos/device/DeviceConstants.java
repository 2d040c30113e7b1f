/*
 * Shares one fixed eight-byte pattern with each implementing class.
 */
package jpos.device;

public interface DeviceConstants {
    public static final byte[] PATTERN_BYTES = new byte[] { -128, 127, -128, -120, 127, -126, -121, 127 };
}

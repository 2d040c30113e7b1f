/*
 * Wraps a byte array without copying it, for queued data.
 */
package jpos.device;

public final class ByteArrayHolder {
    private byte[] bytes;

    public ByteArrayHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }
}

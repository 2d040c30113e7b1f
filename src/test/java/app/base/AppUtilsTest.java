package app.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void hexToBytesReadsPairsAndRejectsTooShortInput() {
        assertArrayEquals(new byte[] {0x1F, (byte) 0xAB, 0x00}, AppUtils.hexToBytes("1fAB00"));
        // An odd length drops the last character.
        assertArrayEquals(new byte[] {(byte) 0xAB}, AppUtils.hexToBytes("abc"));
        assertNull(AppUtils.hexToBytes("a"));
        assertNull(AppUtils.hexToBytes(null));
    }
}

package app.netlog;

import java.io.ByteArrayOutputStream;

/**
 * Collects the command bytes sent to a printer, after the given header text.
 */
public final class CommandBuffer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public CommandBuffer(String header) {
        // The header is encoded with the platform default charset.
        append(header.getBytes());
    }

    public void append(byte[] data) {
        bytes.write(data, 0, data.length);
    }
}

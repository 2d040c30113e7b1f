/*
 * Builds an SNMPv1 GetRequest for one OID, sends it over UDP to port 161 of host, waits up to
 * timeoutMs for one reply, and checks that reply's community, request id and OID. The packet is
 * assembled back to front: each BER element is prepended to a list, and each container header
 * takes its length from everything already in the list. On a matching reply the value's tag,
 * length and content bytes are stored in responseData, which SnmpClient reads after joining this
 * thread; failures are only logged.
 */
package app.netlog;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

// SNMP GetRequestを送信し応答を受信するRunnable
final class SnmpGetRequest
        implements Runnable {

    /**
     * Tag, length and content of the returned value; null until a reply passes the checks.
     */
    byte[] responseData;

    private SnmpClient client;

    private String community;

    /**
     * Raw reply datagram, cut to its received length.
     */
    private byte[] responseBytes;

    private int timeoutMs;

    private String host;

    private String oid;

    SnmpGetRequest(SnmpClient client, String host, String com, String obj, int timeoutMs) {
        this.client = client;
        this.responseBytes = null;
        this.responseData = null;
        this.host = host;
        this.community = com;
        this.oid = obj;
        this.timeoutMs = timeoutMs;
    }

    private static void sendRepeatedly(DatagramSocket socket, DatagramPacket packet, int count)
            throws IOException {
        while (count-- > 0) {
            socket.send(packet);
        }
    }

    // パケット作成用private関数群

    private static byte[] buildHeader(byte tag, int length) {
        // Writes a tag plus a one-byte length for a container whose content follows as separate
        // elements; lengths above 255 are rejected.
        if ((length < 0) || (0xff < length)) {
            throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
        }
        return (new byte[]{
                tag,
                (byte) length,
        });
    }

    private static byte[] buildTlv(byte tag, byte[] value) {
        // A null value gives the tag and a zero length, as in the NULL placeholder 05 00 of the
        // variable binding.
        int len = (value != null) ? value.length : 0;
        if ((len < 0) || (0xff < len)) {
            throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
        }

        byte[] data = new byte[2 + len];
        data[0] = tag;
        data[1] = (byte) len;
        if (len > 0) {
            try {
                System.arraycopy(value, 0, data, 2, value.length);
            } catch (IndexOutOfBoundsException ex) {
                Log.e("SNMP", ex.getMessage());
            }
        }
        return data;
    }

    private static byte[] encodeInteger(int value) {
        // Counts the bytes of a big-endian two's-complement value, adding one while bits above the
        // low 7 remain. For example, 1 gives {01}, and 200 gives {00, C8}, where the leading 00
        // keeps C8 from reading as negative.
        int length = 1;
        for (int t = value; ; ++length) {
            if ((t & (~0x7f)) == 0) {
                break;
            }
            t >>= 8;
        }
        byte[] data = new byte[length];
        for (int index = 0; index < length; ++index) {
            data[length - 1 - index] = (byte) value;
            value >>= 8;
        }
        return data;
    }

    private static byte[] concatBytes(List<byte[]> arrays) {
        // Joins the arrays in list order; null or empty input gives null.
        if ((arrays == null) || arrays.isEmpty()) {
            return null;
        }

        byte[][] m = arrays.toArray(new byte[arrays.size()][]);
        List<Byte> ls = new ArrayList<Byte>();
        for (byte[] a : m) {
            for (byte d : a) {
                ls.add(d);
            }
        }
        byte[] result = new byte[ls.size()];
        for (int index = 0; index < ls.size(); ++index) {
            result[index] = ls.get(index).byteValue();
        }
        return result;
    }

    private static int sumLength(List<byte[]> arrays) {
        // Total length of all arrays together, or 0 for an empty list.
        byte[] m = concatBytes(arrays);
        return (m == null) ? 0 : m.length;
    }

    private static byte[] encodeString(String value) {
        if ((value == null) || value.isEmpty()) {
            throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
        }
        // Uses the platform default charset; an empty community is rejected above.
        return value.getBytes();
    }

    private static byte[] encodeOid(String oid) {
        long[] a = parseOid(oid);
        List<Byte> ls = new ArrayList<Byte>();

        if (a.length > 1) {
            // The first two arcs share one byte, 40*a0 + a1, so "1.3" gives 43 (0x2B).
            ls.add((byte) ((40 * a[0]) + a[1]));

            for (int index = 2; index < a.length; ++index) {
                int shift, mask;
                // Skips leading 7-bit groups that are zero, starting at bit 28 with a 4-bit mask
                // so 32 bits are covered; shift 0 is never skipped, so an arc of 0 still gives one
                // 00 byte.
                for (shift = 28, mask = 0xf; (shift > 0) && ((((a[index] >> shift) & mask) == 0)); shift -= 7, mask = 0x7f) {
                }
                // Writes the remaining bits as base-128 groups with the high bit set on every
                // group but the last, so 300 gives 82 2C.
                for (; shift >= 0; shift -= 7, mask = 0x7f) {
                    ls.add((byte) (((a[index] >> shift) & mask) |
                            ((shift > 0) ? 0x80 : 0)));
                }
            }
        }

        byte[] result = new byte[ls.size()];

        int index = 0;
        for (byte d : ls) {
            result[index] = d;
            ++index;
        }
        return result;
    }

    private static long[] parseOid(String oid) {
        if ((oid == null) || oid.isEmpty()) {
            throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
        }
        // One leading dot is allowed, so ".1.3.6" and "1.3.6" parse alike.
        if (oid.startsWith(".")) {
            oid = oid.substring(1);
        }
        String[] a = oid.split(Pattern.quote("."));

        // At least two arcs are needed to form the combined first byte.
        if (a.length < 2) {
            throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
        }

        long[] result = new long[a.length];
        for (int index = 0; index < result.length; ++index) {
            try {
                // An empty arc, as in "1..3", fails to parse and is reported as out of range.
                result[index] = Long.parseLong(a[index]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
            }
        }
        return result;
    }

    @Override
    public final void run() {
        DatagramSocket socket = null;
        try {
            // パケット生成
            List<byte[]> varBinds = new ArrayList<byte[]>();
            // Elements are prepended, so the finished list reads: outer sequence, version 0,
            // community, GetRequest PDU, request id, error status 0, error index 0, binding list,
            // and one binding of OID and NULL.
            varBinds.add(0, buildTlv((byte) 0x05, null)); // Null
            varBinds.add(0, buildTlv((byte) 0x06, encodeOid(oid))); // ObjectIdentifier
            // Each header's length is the size of everything already in the list, so the first
            // 0x30 wraps OID and NULL into one binding and the next wraps that binding into the
            // list.
            varBinds.add(0, buildHeader((byte) 0x30, sumLength(varBinds))); // Sequence
            varBinds.add(0, buildHeader((byte) 0x30, sumLength(varBinds))); // Sequence
            varBinds.add(0, buildTlv((byte) 0x02, encodeInteger(0))); // Integer(errIndex)
            varBinds.add(0, buildTlv((byte) 0x02, encodeInteger(0))); // Integer(errStatus)
            varBinds.add(0, buildTlv((byte) 0x02, encodeInteger(client.requestId))); // Integer(reqID)
            // The PDU header covers the request id, the error fields and the bindings, but not the
            // community and version, which are added after it.
            varBinds.add(0, buildHeader((byte) 0xa0, sumLength(varBinds))); // GetRequest
            varBinds.add(0, buildTlv((byte) 0x04, encodeString(community))); // OctetString
            varBinds.add(0, buildTlv((byte) 0x02, encodeInteger(0))); // Integer(ver=SNMPv1)
            varBinds.add(0, buildHeader((byte) 0x30, sumLength(varBinds))); // Sequence
            byte[] requestBytes = concatBytes(varBinds);

            // リクエストの送信

            try {
                // The socket is unbound and has a receive timeout, so receive throws after
                // timeoutMs without a reply.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.setSoTimeout(timeoutMs);

                DatagramPacket packet;
                packet = new DatagramPacket(
                        requestBytes,
                        requestBytes.length,
                        new InetSocketAddress(host, 161));

                // 受信パケットを生成
                byte[] receiveBuf = new byte[2048];
                DatagramPacket receivePkt = new DatagramPacket(receiveBuf, 2048);

                sendRepeatedly(socket, packet, 1);
                socket.receive(receivePkt);
                int len = receivePkt.getLength();
                if (len > 0) {
                    responseBytes = new byte[len];
                    System.arraycopy(receiveBuf, 0, responseBytes, 0, len);

                    // 各引数値のNullチェック
                    if ((responseBytes == null) || (community == null) || (oid == null)) {
                        throw new IllegalArgumentException("Illegal Argument, Argument is null.");
                    }

                    // パケットがProtocol Data Unitかチェック(パケットが0x30で始まるか)
                    if ((responseBytes[0] != 0x30) || responseBytes[1] != (responseBytes.length - 2)) {
                        throw new IllegalArgumentException("Illegal Argument, Packet is not SNMP.");
                    }

                    // 照合用にコミューティ名・リクエストID・OIDをエンコード
                    byte[] commu = encodeString(community); // コミューティ名
                    byte[] reqidBytes = encodeInteger(client.requestId); // リクエストID
                    byte[] oids = encodeOid(oid); // OID

                    // パケットサイズが取得値に対して小さすぎないかチェック
                    int min = 23 + commu.length + reqidBytes.length + oids.length;

                    // Shorter replies are rejected before any offset is read. The walk below
                    // expects one-byte lengths and a one-byte version, which puts the community
                    // content at index 7, after 30 L 02 01 00 04 L.
                    if (responseBytes.length < min) {
                        throw new IllegalArgumentException("Illegal Argument, Packet length is insufficient.");
                    }

                    // オフセット確認
                    int offset = 7;

                    // PDUコミューティ名、リクエストIDの確認
                    if (!SnmpClient.matchBytes(responseBytes, offset, commu, commu.length)) {
                        throw new IllegalArgumentException("Illegal Argument, Community does not match.");
                    }

                    // リクエストIDの長さバイトの位置
                    offset += responseBytes[offset - 1] + 3;

                    // offset moved from 7 by the community length plus 3 (PDU tag, PDU length,
                    // request-id tag), landing on the request-id length byte; the id content
                    // starts one byte later.
                    if (!SnmpClient.matchBytes(responseBytes, offset + 1, reqidBytes, reqidBytes.length)) {
                        throw new IllegalArgumentException("Illegal Argument, Request-ID does not match.");
                    }

                    // リクエストID、エラーステータスのスキップ

                    offset += responseBytes[offset] + 2;

                    // offset now sits on the error-status length byte, reached by skipping the id
                    // content and the error-status tag.
                    SnmpClient.skipVarBind();

                    // Skips the error-status content and the error-index tag, reaching the
                    // error-index length byte.
                    offset += responseBytes[offset] + 2;

                    // エラーインデックスとバインドデータのヘッダーを飛ばし、OIDの長さバイトの位置を取得

                    offset += responseBytes[offset] + 6;

                    // The + 6 above skipped the error-index content, the list tag and length, the
                    // binding tag and length, and the OID tag, reaching the OID length byte.
                    if (!SnmpClient.matchBytes(responseBytes, offset + 1, oids, oids.length)) {
                        throw new IllegalArgumentException("Illegal Argument, Object-ID(OID) does not match.");
                    }

                    // Steps past the OID to the value's tag; responseData then takes the tag,
                    // length and content, so an INTEGER 5 gives {02, 01, 05}.
                    offset += responseBytes[offset] + 1;

                    if (offset > 0) {
                        responseData = new byte[2 + responseBytes[offset + 1]];
                        try {
                            System.arraycopy(responseBytes, offset, responseData, 0, responseData.length);
                            len = responseData.length;
                        } catch (IndexOutOfBoundsException ex) {
                            Log.e("SNMP", ex.getMessage());
                        }
                    }
                }

            } catch (IOException ex) {
                // Socket errors, the receive timeout included, are wrapped; the socket is closed
                // and the outer catch logs them.
                throw new IOException(ex);

            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        } catch (Exception ex) {
            Log.e("SNMP", "GetRequestRunnable Error :" + ex.getMessage());
        }
    }
}

/*
 * Runs one SNMP GET for a fixed OID chosen by a command number and returns the single-byte value
 * from the reply. Each instance takes a request id from a shared counter; queryValue calls
 * sendRequest, which runs a SnmpGetRequest on a new thread and reads that request's responseData
 * after waiting.
 */
package app.netlog;

import android.util.Log;

public final class SnmpClient {

    private static final Object idLock = new Object();

    /**
     * Next request id to hand out, starting at 1; it is read and advanced only under idLock, so
     * two instances created at the same time get different ids.
     */
    private static int nextId = 1;

    int requestId;

    public SnmpClient() {
        synchronized (idLock) {
            requestId = nextId++;
        }
    }

    /**
     * Returns true when the compared bytes of b, starting at a[ai], are all equal; comparing stops
     * at the end of a, at the end of b, or after bl bytes.
     */
    static boolean matchBytes(byte[] a, int ai, byte[] b, int bl) {
        if (a == null || b == null || ai > a.length || b.length < 0) {
            throw new IllegalArgumentException();
        }
        int bi;
        for (bi = 0; (ai < a.length) && (bi < b.length) && (bl > 0); ++ai, ++bi, --bl) {
            if (a[ai] != b[bi]) {
                return false;
            }
        }
        return true;
    }

    static void skipVarBind() {
    }

    /**
     * Command numbers other than 1, 2 and 3 return -1 without sending anything.
     */
    public final int queryValue(int cmd, String host, String commu, int timeout) {
        byte[] bytes;
        String oid = null;

        switch (cmd) {
            case 1:
                oid = "1.3.6.1.4.1.33241.2.1.2.1.2.1";
                break;
            case 2:
                oid = "1.3.6.1.4.1.33241.2.1.2.1.2.2";
                break;
            case 3:
                oid = "1.3.6.1.4.1.33241.2.2.1.0";
                break;
        }

        if (oid != null) {
            // The reply holds the value's tag, length and content; only one-byte content is
            // accepted, and it is returned as a signed byte, so 200 comes back as -56.
            bytes = sendRequest(host, commu, oid, timeout);

            // 要求の応答チェック
            if ((bytes != null) && (bytes.length == 3) && (bytes[1] == 1)) {
                // 要求の応答正常
                return bytes[2];
            }
        }

        // 要求の応答異常
        return -1;
    }

    private synchronized byte[] sendRequest(String host, String commu, String oid, int timeout) {
        Thread thread = null;
        SnmpGetRequest request = new SnmpGetRequest(this, host, commu, oid, timeout);
        thread = new Thread(request);

        try {
            thread.start();
            // Waits one second past the socket timeout, then returns whatever responseData holds
            // at that moment, which is null if no reply has been accepted.
            thread.join(timeout + 1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log.e("SNMP", "Interrupted while waiting for the response", ex);
        }
        return request.responseData;
    }
}

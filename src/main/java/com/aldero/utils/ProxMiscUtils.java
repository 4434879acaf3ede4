package com.aldero.utils;

import com.aldero.agentcomm.model.ConfigParam;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxMiscUtils {

    private static Logger log = LoggerFactory.getLogger(ProxMiscUtils.class.getName());

    private ProxMiscUtils() {
        //NOP
    }

    /**
     * Math.round sends ties toward positive infinity, so 1.26 gives 1.3 and -1.25 gives -1.2.
     */
    public static double roundTo1Decimal(double d) {
        return Math.round(d * 10.0) / 10.0;
    }

    public static double roundTo2Decimal(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    public static double roundTo3Decimal(double d) {
        return Math.round(d * 1000.0) / 1000.0;
    }

    public static double roundTo4Decimal(double d) {
        return Math.round(d * 10000.0) / 10000.0;
    }

    public static double roundTo5Decimal(double d) {
        return Math.round(d * 100000.0) / 100000.0;
    }

    /**
     * Widens to the long overload.
     */
    public static void nonIntrusiveSleep(int timeout) {
        nonIntrusiveSleep((long) timeout);
    }

    /**
     * An interrupt ends the sleep early and is not reported to the caller.
     */
    public static void nonIntrusiveSleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            // NOP
        }
    }

    /**
     * Converts the byte array to HEX string.
     *
     * @param bytes
     * @return A HEX string representation of the given byte array
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return bytesToHexString(bytes, bytes.length);
    }

    /**
     * Converts the first size elements of the byte array to HEX string.
     *
     * @param bytes
     * @param size
     * @return A HEX string representation of the first size elements of the given byte array
     */
    public static String bytesToHexString(byte[] bytes, int size) {
        if (bytes == null) {
            return null;
        }
        return bytesToHexString(ByteBuffer.wrap(bytes), size);
    }

    /**
     * Converts the byte buffer to HEX string.
     *
     * @param bytes
     * @return A HEX string representation of the given byte buffer
     */
    public static String bytesToHexString(ByteBuffer bytes) {
        if (bytes == null) {
            return null;
        }
        // Uses limit rather than remaining, so output always starts at index 0 whatever the buffer
        // position is.
        return bytesToHexString(bytes, bytes.limit());
    }

    /**
    * Converts the first size elements of the byte buffer to HEX string.
    *
    * @param bytes
    * @param size
    * @return A HEX string representation of the first size elements of the given byte buffer
    */
    public static String bytesToHexString(ByteBuffer bytes, int size) {
        if (bytes == null) {
            return null;
        }
        // Gives two hex digits per byte, so {0x0A, 0xFF} becomes "0AFF". Absolute get(i) leaves
        // the position unchanged, and a size above the limit throws IndexOutOfBoundsException.
        StringBuilder sb = new StringBuilder(size * 2 + 1);
        for (int i = 0; i < size; ++i) {
            // %02X prints a negative byte as its unsigned value, so -1 becomes "FF".
            sb.append(String.format("%02X", bytes.get(i)));
        }
        return sb.toString();
    }

    /**
     * Converts a byte array presented as a hex string into byte array.
     * <p>
     * The input char sequence <em>must</em> have even length and
     * contain only characters [0-9a-fA-F].
     * </p>
     *
     * @param s
     * @return Converted hex-string to a byte array.
     * @throws IllegalArgumentException If the input bytes sequence does not have an even number of hex digits.
     */
    public static byte[] hexStringToByteArray(String s) throws IllegalArgumentException {
        // A null string throws NullPointerException here.
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException(String.format("String length is not even: '%s'", s));
        }

        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            // A pair that is not hex throws NumberFormatException. "FF" parses to 255, and the
            // cast stores it as byte -1.
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process still runs. Any exception
     * counts as running, including one from a null p.
     */
    public static boolean isProcessRunning(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the given string, or "" if it is null.
     */
    public static String addValueSafe(String arg) {
        return arg != null ? arg : "";
    }

    /**
     * Compares the last config params list with the current one.
     * Returns false if either of them is null.
     */
    public static boolean airsyncConfigsAreEqual(List<ConfigParam> last, List<ConfigParam> curr) {
        // Two nulls also give false. Otherwise order is ignored, but each ConfigParam must appear
        // the same number of times in both lists, as judged by equals.
        if (last == null || curr == null) {
            return false;
        }
        return CollectionUtils.isEqualCollection(last, curr);
    }
}

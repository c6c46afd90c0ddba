/*
 * Turns the platform's global long id into an 8-digit short id and a long into big-endian bytes,
 * reusing per-thread buffers.
 */
package kd.ai.chatbi.common.utils;

import java.nio.ByteBuffer;

import kd.bos.servicehelper.DBServiceHelper;

public class ShortIdUtil {

    private static final ThreadLocal<ByteBuffer> buffHolder = ThreadLocal.withInitial(() -> ByteBuffer.allocate(8));

    private static final ThreadLocal<StringBuilder> sbHolder = ThreadLocal.withInitial(() -> new StringBuilder(8));

    public static byte[] longToBytes(long x) {
        // The array returned is this thread's reused buffer, overwritten by its next call; 1L
        // gives seven zero bytes then 1.
        ByteBuffer buffer = buffHolder.get();
        buffer.putLong(0, x);
        return buffer.array();
    }

    public static String getSid() {
        StringBuilder ret = sbHolder.get();
        ret.setLength(0);
        long gid = DBServiceHelper.genGlobalLongId();
        // The lowest 8 decimal digits of the global id, padded with leading zeros.
        // The id is always 8 digits.
        String digits = Long.toString(Math.floorMod(gid, 100000000L));
        for (int i = digits.length(); i < 8; i++) {
            ret.append('0');
        }
        ret.append(digits);
        return ret.toString();
    }
}

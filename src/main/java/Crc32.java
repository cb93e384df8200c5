/**
 * Computes a table-driven CRC-32 and hands delays to client.sleep, counting calls to each in
 * crcCalls and sleepCalls. computeCrc starts from -1, folds each byte of buffer from start up to,
 * but not including, end into the value through CodecHolder.crcTable, and returns the bitwise
 * complement. With client.flowFlag 0, an empty range (end <= start) therefore returns 0. sleep
 * returns at once for a delay of 0 or less. Both methods rethrow a RuntimeException wrapped in
 * WrappedException, with a text listing their arguments.
 */
final class Crc32 {

    static int crcCalls;
    static int sleepCalls;

    static int state = 0;
    /**
     * Entry n is 2 to the power n minus 1, a mask of the n low bits, running from 0 at n 0 to -1
     * (all 32 bits) at n 32.
     */
    static int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1 };
    static int maskIndex = 0;
    static byte[][] chunkCache = new byte[250][];
    static int pending;

    static final int computeCrc(int end, byte guard, int start, byte[] buffer) {
        int flowFlag = client.flowFlag;
        try {
            crcCalls++;
            if (guard <= 65)
                state = -93;
            int crc = -1;
            int index = start;
            boolean checkNext = !(flowFlag != 0);
            for (;;) {
                if (checkNext) {
                    // ~index <= ~end holds exactly when index >= end, because ~x equals -x - 1.
                    if (~index <= ~end)
                        return ~crc;
                    checkNext = false;
                    continue;
                }
                // Java reduces the shift distance mod 32, so this is crc >>> 8. That is XORed with
                // the table entry chosen by the low byte of crc XOR the next buffer byte.
                crc = crc >>> 1205232872 ^ CodecHolder.crcTable[0xff & (crc ^ buffer[index])];
                index++;
                checkNext = true;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fb.B(")).append(end).append(',').append(guard).append(',').append(start).append(',').append(buffer != null ? "{...}" : "null").append(')').toString());
        }
    }

    static final void sleep(byte guard, long millis) {
        try {
            // Throws ArithmeticException unless -guard / 62 is not 0, i.e. guard <= -62 or >= 62.
            int i = 127 % (-guard / 62);
            sleepCalls++;
            if (millis <= 0L)
                return;
            // Values that are multiples of 10 are passed on in two parts
            if (~(millis % 10L) != -1L)
                client.sleep(65535, millis);
            else {
                // The two parts still add up to millis, so 20 is passed as 19 and then 1.
                client.sleep(65535, -1L + millis);
                client.sleep(65535, 1L);
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fb.A(")).append(guard).append(',').append(millis).append(')').toString());
        }
    }
}

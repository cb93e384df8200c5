final class Crc32 {

    static int crcCalls;
    static int longCalls;

    static int state = 0;
    /**
     * bitMasks[n] has the low n bits set, so bitMasks[5] is 31. bitMasks[32] is -1, with all bits
     * set.
     */
    static int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535, 131071, 262143, 524287, 1048575, 2097151, 4194303, 8388607, 16777215, 33554431, 67108863, 134217727, 268435455, 536870911, 1073741823, Integer.MAX_VALUE, -1 };
    static int maskIndex = 0;
    static byte[][] chunkCache = new byte[250][];
    static int pending;

    /**
     * Table-driven CRC of buffer[start, end). It starts from all ones, shifts right by 8 per byte
     * and returns the inverse, so an empty range gives 0.
     */
    static final int computeCrc(int end, byte b, int start, byte[] buffer) {
        int flowFlag = client.flowFlag;
        try {
            crcCalls++;
            if (b <= 65)
                state = -93;
            int crc = -1;
            int index = start;
            boolean bool = !(flowFlag != 0);
            for (;;) {
                if (bool) {
                    if (~index <= ~end)
                        return ~crc;
                    bool = false;
                    continue;
                }
                crc = crc >>> 1205232872 ^ CodecHolder.crcTable[0xff & (crc ^ buffer[index])];
                index++;
                bool = true;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fb.B(")).append(end).append(',').append(b).append(',').append(start).append(',').append(buffer != null ? "{...}" : "null").append(')').toString());
        }
    }

    static final void writeLong(byte b, long l) {
        try {
            // Throws ArithmeticException unless -b / 62 is non-zero, i.e. b <= -62 or b >= 62.
            int i = 127 % (-b / 62);
            longCalls++;
            if (l <= 0L)
                return;
            // Values that are multiples of 10 are passed on in two parts
            if (~(l % 10L) != -1L)
                client.sleep(65535, l);
            else {
                // The two parts still add up to l, so 20 is passed as 19 and then 1.
                client.sleep(65535, -1L + l);
                client.sleep(65535, 1L);
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fb.A(")).append(b).append(',').append(l).append(')').toString());
        }
    }
}

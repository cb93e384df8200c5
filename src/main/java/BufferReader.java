/**
 * Reads a big-endian signed 16-bit value and XORs two ints, and also holds shared counters and
 * tables. readSignedShort joins two bytes high byte first and maps any value above 32767 to a
 * negative one, so the bytes 0xFF 0xFE give 65534 - 65536 = -2. With flag false it returns -107
 * without reading data.
 */
final class BufferReader {

    int mode;

    static final int readSignedShort(int offset, boolean flag, byte data[]) {
        try {
            if(!flag) {
                return -107;
            }
            shortReadCount++;
            int value = client.toUnsignedByte(data[offset], 199) * 256 - -client.toUnsignedByte(data[1 + offset], 199);
            // values above 32767 wrap around to negative
            if(~value < -32768) {
                value -= 65536;
            }
            return value;
        } catch(RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, new StringBuffer("pa.B(").append(offset).append(',').append(flag).append(',').append(data != null ? "{...}" : "null").append(')').toString());
        }
    }

    static int xor(int a, int b) {
        try {
            return a ^ b;
        } catch(RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, new StringBuffer("pa.A(").append(a).append(',').append(b).append(')').toString());
        }
    }

    static int callCount;
    public BufferReader() {
    }

    static String names[] = new String[100];
    static int tick;
    static int seed;
    static int shortReadCount;
    static int buffer[];
    static int tables[][];
    int offset;
    int length;
    int position;
}

/*
 * Checks bit, short, int and key-byte reads, power-of-two rounding and byte remapping against
 * values worked out here. Three tests swap static arrays or positions of other classes; the fields
 * capture them and restore puts them back after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadersTest {

    /**
     * JUnit makes a new instance per test by default, so these hold the values from before each
     * test.
     */
    private final byte[] keyBytes = MiscUtil.keyBytes;
    private final int keyBytesPosition = RenderState.keyBytesPosition;
    private final byte[] muLawTable = SharedData.muLawTable;

    @AfterEach
    void restore() {
        MiscUtil.keyBytes = keyBytes;
        RenderState.keyBytesPosition = keyBytesPosition;
        SharedData.muLawTable = muLawTable;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    // n bits from bit pos on, most significant bit of each byte first
    private static int bits(byte[] data, int pos, int n) {
        long v = 0;
        for (int i = pos; i < pos + n; i++) {
            // i >> 3 picks the byte and 7 - (i & 7) the bit from the top; & 1 drops the sign bits.
            // For pos 8, n 3 and byte 0xb3 this gives 101, or 5.
            v = v << 1 | (data[i >> 3] >> (7 - (i & 7)) & 1);
        }
        return (int) v;
    }

    @Test
    void bitReadsCrossByteEdgesAndRoundUpToBytes() {
        BitReader r = new BitReader(10);
        r.data = bytes(0xff, 0xb3, 0x5c, 0xa5, 0x0f, 0xf0, 0x96, 0x3c, 0xe1, 0x7e);
        r.position = 1;
        r.resetBitPos((byte) -42);
        int pos = 8;
        // These widths add to 68 bits, so reading ends at bit 76 of the 80.
        for (int n : new int[] {3, 6, 8, 13, 1, 5, 32}) {
            assertEquals(bits(r.data, pos, n), r.readBits(n, true), "bits " + n + " at " + pos);
            pos += n;
        }
        // Bit 76 lies in byte 9, so the length rounds up to 10; after bits 16 to 23 below it is
        // exactly 3.
        r.computeByteLength((byte) 31);
        assertEquals(10, r.position);
        r.position = 2;
        r.resetBitPos((byte) -42);
        r.readBits(8, true);
        r.computeByteLength((byte) 31);
        assertEquals(3, r.position);
    }

    @Test
    void shortsAndIntsAreBigEndian() {
        byte[] d = bytes(0x12, 0x34, 0xff, 0xff, 0x80, 0x00, 0x7f, 0xff);
        assertEquals(4660, BufferReader.readSignedShort(0, true, d));
        assertEquals(-1, BufferReader.readSignedShort(2, true, d));
        assertEquals(-32768, BufferReader.readSignedShort(4, true, d));
        assertEquals(32767, BufferReader.readSignedShort(6, true, d));
        assertEquals(4660, ParamTable.readUnsignedShort(d, (byte) 92, 0));
        assertEquals(65535, ParamTable.readUnsignedShort(d, (byte) 92, 2));
        assertEquals(32768, ParamTable.readUnsignedShort(d, (byte) 92, 4));
        assertEquals(0x1234ffff, DataReader.readInt(true, d, 0));
        assertEquals(0xffff8000, DataReader.readInt(true, d, 2));
        assertEquals(0x80007fff, DataReader.readInt(true, d, 4));
    }

    @Test
    void readShortValueReadsKeyBytesAtGlobalIndexAndAdvances() {
        // Index 0 is skipped because the position is 1; two reads advance it to 5, and 0xfe01
        // shows the bytes taken unsigned.
        MiscUtil.keyBytes = bytes(9, 0x12, 0x34, 0xfe, 0x01);
        RenderState.keyBytesPosition = 1;
        assertEquals(0x1234, ListUtils.readShortValue(100));
        assertEquals(0xfe01, ListUtils.readShortValue(100));
        assertEquals(5, RenderState.keyBytesPosition);
    }

    @Test
    void roundUpPow2() {
        // Zero stays zero and exact powers stay themselves.
        int[][] cases = {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {120, 128}, {128, 128}, {129, 256},
                {1 << 30, 1 << 30}, {0x1000001, 0x2000000}};
        for (int[] c : cases) {
            assertEquals(c[1], BitReader.roundUpPow2(false, c[0]), "of " + c[0]);
        }
    }

    @Test
    void remapBytesMapsUnsignedBytesThroughByteMapFromOffset() {
        byte[] map = new byte[256];
        for (int i = 0; i < 256; i++) {
            map[i] = (byte) (i * 7 + 3);
        }
        SharedData.muLawTable = map;
        // The expected bytes are the map entries for input bytes 1 to 3, with 0xff used as index
        // 255.
        byte[] out = BitReader.remapBytes(3, 1, -100, bytes(5, 0, 0x80, 0xff, 6));
        assertArrayEquals(bytes(3, 0x80 * 7 + 3, 0xff * 7 + 3), out);
    }
}

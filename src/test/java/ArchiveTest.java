/*
 * Checks archive decoding against inputs built here: ArchiveUnpacker.unpack on a size-prefixed
 * body and CacheFile.findEntry on a hand-built directory of hashed names. It also checks
 * Crc32.computeCrc and ByteBuffer.checkCrc against java.util.zip.CRC32. Helpers produce repetitive
 * text that compresses well, headerless bzip2 bodies and 3-byte big-endian fields.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;

class ArchiveTest {

    private static byte[] text(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Steps through the 44-character sentence with stride 7, drifting once every 50 bytes,
            // so the data repeats enough for bzip2 to shrink it.
            b[i] = (byte) "the quick brown fox jumps over the lazy dog ".charAt((i * 7 + i / 50) % 44);
        }
        return b;
    }

    /** bzip2 with block size 1, without the "BZh1" header. */
    private static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out, 1)) {
            bz.write(data);
        }
        byte[] all = out.toByteArray();
        // Drops the four-byte stream header, leaving the form unpack is given.
        return Arrays.copyOfRange(all, 4, all.length);
    }

    private static void put3(ByteArrayOutputStream out, int value) {
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Layout is unpacked size, stored size, then the body. Equal sizes mark a body kept
     * uncompressed, which the second assert in the test below relies on.
     */
    private static byte[] packed(int size, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put3(out, size);
        put3(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    void unpackDecompressesOrCopies() throws IOException {
        byte[] data = text(5000);
        byte[] body = bzip2(data);
        assertTrue(body.length < data.length);
        assertArrayEquals(data, ArchiveUnpacker.unpack(14656, false, packed(data.length, body)));
        assertArrayEquals(data, ArchiveUnpacker.unpack(14656, false, packed(data.length, data)));
    }

    @Test
    void findEntryLooksUpNamesInTheDirectory() throws IOException {
        String[] names = {"title.dat", "logo.dat", "index.txt"};
        byte[][] files = {text(700), text(3000), new byte[] {9, 8, 7}};
        byte[][] bodies = {files[0], bzip2(files[1]), files[2]};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two-byte entry count, then per entry a 4-byte name hash, unpacked size and stored size,
        // then all bodies in entry order.
        out.write(0);
        out.write(names.length);
        for (int i = 0; i < names.length; i++) {
            int hash = 0;
            // Hashes the upper-cased name, so lookup ignores case, as the LOGO.DAT query checks.
            for (char c : names[i].toUpperCase().toCharArray()) {
                hash = hash * 61 + c - 32;
            }
            out.write(hash >>> 24);
            put3(out, hash);
            put3(out, files[i].length);
            put3(out, bodies[i].length);
        }
        for (byte[] body : bodies) {
            out.write(body, 0, body.length);
        }
        byte[] archive = out.toByteArray();
        assertArrayEquals(files[0], CacheFile.findEntry(0, null, "title.dat", archive, (byte) -60));
        assertArrayEquals(files[1], CacheFile.findEntry(0, null, "LOGO.DAT", archive, (byte) -60));
        // With a first argument of 2 the returned array is two bytes longer, with the entry at its
        // start.
        byte[] last = CacheFile.findEntry(2, null, "index.txt", archive, (byte) -60);
        assertArrayEquals(files[2], Arrays.copyOf(last, 3));
        assertEquals(5, last.length);
        assertNull(CacheFile.findEntry(0, null, "absent.dat", archive, (byte) -60));
    }

    @Test
    void crcMatchesCrc32AndChecksTheTrailingInt() {
        byte[] data = text(300);
        CRC32 crc = new CRC32();
        crc.update(data, 10, 250);
        // computeCrc covers data[10..260), the same range as the CRC32 above; an empty range gives
        // 0.
        assertEquals((int) crc.getValue(), Crc32.computeCrc(260, (byte) 84, 10, data));
        assertEquals(0, Crc32.computeCrc(10, (byte) 84, 10, data));
        // Twelve ints then their CRC, read as AudioStream.checkContentCrcs reads them.
        byte[] file = new byte[52];
        System.arraycopy(data, 0, file, 0, 48);
        crc.reset();
        crc.update(file, 0, 48);
        int value = (int) crc.getValue();
        for (int i = 0; i < 4; i++) {
            // Stores the CRC big-endian after the twelve ints.
            file[48 + i] = (byte) (value >> 24 - 8 * i);
        }
        assertTrue(readAndCheck(file));
        // One flipped bit in the data makes the check fail.
        file[7] ^= 1;
        assertFalse(readAndCheck(file));
    }

    private static boolean readAndCheck(byte[] file) {
        ByteBuffer buffer = new ByteBuffer(file);
        for (int i = 0; i < 13; i++) {
            buffer.readInt(false);
        }
        return buffer.checkCrc((byte) 84);
    }
}

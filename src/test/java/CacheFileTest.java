/*
 * Tests CacheFile's sector storage, and the RandomAccessBuffer under it, on real files in a
 * temporary folder. The expected file lengths fit a data file of 520-byte sectors, each with an
 * 8-byte header and 512 data bytes, sector 0 unused, and an index of six bytes per entry. Stored
 * entries are read back both through the same CacheFile and through a fresh one over the same
 * files, so they must be on disk. The buffer tests check reads that straddle or exceed the read
 * window, and reads that must include writes still held in the write buffer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheFileTest {

    // readEntry's guard divides by zero for -121..-21; 0 passes it.
    private static final int READ = 0;

    @TempDir
    File dir;

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * readSize sets the read window and writeSize the write buffer; these tests use 0 for direct
     * writes.
     */
    private RandomAccessBuffer open(String name, int readSize, int writeSize) throws IOException {
        return new RandomAccessBuffer(new FileHandle(new File(dir, name)), readSize, writeSize);
    }

    /** As AudioStream.checkContentCrcs builds the cache. */
    private CacheFile cache(int cacheId) throws IOException {
        // The last argument caps entry size, as the 500 case below shows.
        return new CacheFile(cacheId, open("cache.dat", 5200, 0), open("cache.idx", 6000, 0), 1000000);
    }

    @Test
    void storedEntriesReadBackFromTheFiles() throws IOException {
        CacheFile cache = cache(0);
        byte[] big = bytes(1300, 1);
        byte[] small = bytes(100, 2);
        // 1300 bytes need three 512-byte sectors.
        assertTrue(cache.store(1678, 3, big, big.length));
        assertTrue(cache.store(1678, 5, small, small.length));
        assertArrayEquals(big, cache.readEntry(READ, 3));
        // A new cache over the same files finds what was written to disk.
        CacheFile reopened = cache(0);
        assertArrayEquals(big, reopened.readEntry(READ, 3));
        assertArrayEquals(small, reopened.readEntry(READ, 5));
        // Entry 3: three sectors from 1, entry 5 one sector after them.
        assertEquals(4 * 520 + 8 + 100, new File(dir, "cache.dat").length());
        // Indexes 0 to 5 at six bytes each.
        assertEquals(6 * 6, new File(dir, "cache.idx").length());
    }

    @Test
    void overwriteReusesTheChainAndExtendsIt() throws IOException {
        CacheFile cache = cache(0);
        byte[] small = bytes(100, 2);
        cache.store(1678, 3, bytes(1300, 1), 1300);
        cache.store(1678, 5, small, small.length);
        long length = new File(dir, "cache.dat").length();
        byte[] shorter = bytes(1100, 3);
        assertTrue(cache.store(1678, 3, shorter, shorter.length));
        // 1100 bytes still fit in the old three sectors, so the file does not grow.
        assertEquals(length, new File(dir, "cache.dat").length());
        assertArrayEquals(shorter, cache.readEntry(READ, 3));
        // Four sectors: the old three, then one appended after entry 5's.
        byte[] longer = bytes(2000, 4);
        assertTrue(cache.store(1678, 3, longer, longer.length));
        // Sector 5 holds the last 2000 - 1536 = 464 bytes after its header.
        assertEquals(5 * 520 + 8 + 2000 - 3 * 512, new File(dir, "cache.dat").length());
        assertArrayEquals(longer, cache(0).readEntry(READ, 3));
        assertArrayEquals(small, cache(0).readEntry(READ, 5));
        // The chain's last sector, 5, cut from the file: the entry is written anew at the end.
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, "cache.dat"), "rw")) {
            // Keeps sectors 0 to 4 only.
            file.setLength(5 * 520);
        }
        assertTrue(cache(0).store(1678, 3, longer, longer.length));
        assertArrayEquals(longer, cache(0).readEntry(READ, 3));
    }

    @Test
    void missingOrForeignEntriesReadAsNull() throws IOException {
        CacheFile cache = cache(0);
        cache.store(1678, 3, bytes(600, 1), 600);
        // Index 9 lies past the index file's end, and entry 1 was never stored.
        assertNull(cache.readEntry(READ, 9));
        assertNull(cache.readEntry(READ, 1));
        // Entry 3 was stored by cache 0, so it reads as null for cache 1.
        assertNull(cache(1).readEntry(READ, 3));
        // A chain of another cache id is not overwritten but a new one appended.
        CacheFile other = cache(1);
        byte[] mine = bytes(700, 5);
        assertTrue(other.store(1678, 3, mine, mine.length));
        assertArrayEquals(mine, other.readEntry(READ, 3));
        // The shared index now points to cache 1's chain, so cache 0 finds nothing.
        assertNull(cache(0).readEntry(READ, 3));
        // 700 bytes over a cap of 500 makes store throw.
        assertThrows(RuntimeException.class, () -> new CacheFile(0, open("cache.dat", 5200, 0),
            open("cache.idx", 6000, 0), 500).store(1678, 3, mine, mine.length));
    }

    @Test
    void readsCrossTheReadWindow() throws IOException {
        byte[] file = bytes(100, 6);
        Files.write(new File(dir, "f").toPath(), file);
        RandomAccessBuffer buffer = open("f", 16, 0);
        // With a 16-byte window, this read loads bytes 0 to 16.
        assertArrayEquals(Arrays.copyOfRange(file, 0, 4), read(buffer, 0, 4));
        // Six bytes from the window at 0, six from a refill at 16.
        assertArrayEquals(Arrays.copyOfRange(file, 10, 22), read(buffer, 10, 12));
        // Larger than the window: read straight from the file.
        assertArrayEquals(Arrays.copyOfRange(file, 5, 45), read(buffer, 5, 40));
        // A direct write refreshes the window at 16..32 it overlaps.
        buffer.seek(20, -3669);
        buffer.writeRange(new byte[] {1, 2, 3, 4}, 0, 4, (byte) 117);
        System.arraycopy(new byte[] {1, 2, 3, 4}, 0, file, 20, 4);
        assertArrayEquals(Arrays.copyOfRange(file, 18, 26), read(buffer, 18, 8));
        assertArrayEquals(file, Files.readAllBytes(new File(dir, "f").toPath()));
        // 95 + 10 runs past the end of the 100-byte file.
        assertThrows(EOFException.class, () -> read(buffer, 95, 10));
    }

    @Test
    void readsSeePendingWrites() throws IOException {
        byte[] file = bytes(100, 7);
        File f = new File(dir, "f");
        Files.write(f.toPath(), file);
        // A 32-byte write buffer holds pending writes.
        RandomAccessBuffer buffer = open("f", 16, 32);
        byte[] logical = Arrays.copyOf(file, 130);
        write(buffer, logical, 40, bytes(10, 8));
        // The write at 40 is still buffered, so the disk is unchanged.
        assertArrayEquals(file, Files.readAllBytes(f.toPath()));
        assertArrayEquals(Arrays.copyOfRange(logical, 42, 48), read(buffer, 42, 6));
        // Spans disk bytes 36 to 40 and buffered bytes 40 to 46.
        assertArrayEquals(Arrays.copyOfRange(logical, 36, 46), read(buffer, 36, 10));
        assertArrayEquals(Arrays.copyOfRange(logical, 30, 60), read(buffer, 30, 30));
        // A write elsewhere flushes the first; past the end the gap reads as zeros.
        write(buffer, logical, 120, bytes(10, 9));
        assertArrayEquals(Arrays.copyOf(logical, 100), Files.readAllBytes(f.toPath()));
        // The length includes the buffered write that ends at 130.
        assertEquals(130, buffer.getLength(2));
        assertArrayEquals(Arrays.copyOfRange(logical, 36, 46), read(buffer, 36, 10));
        // Bytes 100 to 120 were never written and read as zero.
        assertArrayEquals(Arrays.copyOfRange(logical, 95, 125), read(buffer, 95, 30));
    }

    private static byte[] read(RandomAccessBuffer buffer, long at, int length) throws IOException {
        byte[] out = new byte[length];
        buffer.seek(at, -3669);
        buffer.readRange(-1, length, 0, out);
        return out;
    }

    /**
     * Mirrors each write into logical, which holds the expected file contents.
     */
    private static void write(RandomAccessBuffer buffer, byte[] logical, int at, byte[] data)
            throws IOException {
        buffer.seek(at, -3669);
        buffer.writeRange(data, 0, data.length, (byte) 117);
        System.arraycopy(data, 0, logical, at, data.length);
    }
}

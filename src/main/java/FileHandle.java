/*
 * Wraps one RandomAccessFile opened in read-write mode, which creates the file if it is absent,
 * and exposes seek, read, write and length on it. Reads and writes act at the file pointer where
 * the last seek or transfer left it. Each method counts its calls, and the guarded ones return
 * null, -1 or nothing when handed the wrong guard.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file opened for reading and writing.
 */
final class FileHandle {

    private File file;
    private RandomAccessFile access;

    static int seekCount;
    static int readCount;
    static int writeCount;
    static int lengthCount;

    FileHandle(File file) throws IOException {
        this.file = file;
        access = new RandomAccessFile(file, "rw");
    }

    final File getFile(int guard) {
        try {
            if (guard != 1) {
                return null;
            }
            return file;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "FileHandle.getFile(" + guard + ')');
        }
    }

    final void seek(byte guard, long position) throws IOException {
        try {
            // Any guard other than 86 skips the seek and leaves the pointer where it was, so a
            // following read or write acts at the old position.
            if (guard != 86) {
                return;
            }
            seekCount++;
            access.seek(position);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "FileHandle.seek(" + guard + ',' + position + ')');
        }
    }

    /**
     * Reads up to length bytes into b from offset, and returns the count or -1 at the end of the
     * file.
     */
    final int read(byte guard, byte[] b, int length, int offset) throws IOException {
        try {
            readCount++;
            // This method takes length before offset, and the call swaps them back into
            // RandomAccessFile's order.
            return access.read(b, offset, length);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "FileHandle.read(" + guard + ',' + (b != null ? "{...}" : "null") + ',' + length + ',' + offset + ')');
        }
    }

    final void write(byte[] b, int length, byte guard, int offset) throws IOException {
        try {
            writeCount++;
            // Writes at the current pointer and extends the file when it passes the end.
            access.write(b, offset, length);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "FileHandle.write(" + (b != null ? "{...}" : "null") + ',' + length + ',' + guard + ',' + offset + ')');
        }
    }

    final long length(int guard) throws IOException {
        try {
            // A wrong guard returns -1, a value that no real file length can have.
            if (guard != -1) {
                return -1L;
            }
            lengthCount++;
            return access.length();
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "FileHandle.length(" + guard + ')');
        }
    }
}

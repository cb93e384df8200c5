/*
 * Caches access to a FileHandle through two buffers. One is a read window of bufferFill bytes
 * starting at windowStart. The other is a pending write buffer of bufferValid bytes starting at
 * bufferStart, where a bufferStart of -1 means nothing is pending. Reads and writes move a logical
 * position that is separate from sourcePosition, the place the handle is believed to be, so the
 * handle is seeked only when the two differ. Writes gather until a non-adjacent or overflowing
 * write calls flushBuffer, and oversized writes go straight to the handle. Both paths patch any
 * overlapping part of the read window, and reads lay pending bytes over what the handle returns.
 */
import java.io.EOFException;
import java.io.File;
import java.io.IOException;

/**
 * Buffered random-access view of a file handle, with a read window and a
 * separate write buffer that are kept consistent with each other.
 */
final class RandomAccessBuffer {
    /**
     * Supplies the file named in the message that seek builds when it rejects a negative target.
     */
    private final File fetchSource(int guard) {
        try {
            fetchSourceCount++;
            if (guard <= 48) {
                size = 93L;
            }
            return source.getFile(1);
        } catch (RuntimeException ex) {
            // Every method in this class wraps a RuntimeException with a tag naming the method and
            // its arguments, showing array arguments only as null or {...}, so a failure carries
            // its call context.
            throw WrappedException.wrap(ex, new StringBuffer().append("na.H(").append(guard).append(')').toString());
        }
    }

    /**
     * Reloads the read window so it starts at the current position, reading until the window is
     * full or the handle returns -1 at end of file. Position itself is not advanced, so callers
     * copy from the window and move position themselves.
     */
    private final void fillBuffer(int guard) throws IOException {
        int flag = client.controlFlag;
        try {
            // Emptying the window first means a failing seek leaves no stale bytes counted as
            // valid.
            bufferFill = 0;
            fillCount++;
            // Seeks only when the handle is not already at position, which saves a seek on
            // sequential reads.
            if (sourcePosition != position) {
                source.seek((byte) 86, position);
                sourcePosition = position;
            }
            windowStart = position;
            boolean checkNext;
            if (guard <= 40) {
                position = 20L;
                checkNext = flag == 0;
            } else
                checkNext = true;
            for (;;) {
                if (checkNext) {
                    if (buffer.length <= bufferFill)
                        break;
                    checkNext = false;
                }
                if (!checkNext) {
                    // A single read asks for at most 200000000 bytes; the loop keeps reading until
                    // the window is full.
                    int toRead
                        = -bufferFill + buffer.length;
                    if (toRead > 200000000)
                        toRead = 200000000;
                    // Bytes land after those already read, and sourcePosition advances with them
                    // so it keeps matching the handle.
                    int read
                        = source.read((byte) -71, buffer, toRead,
                                      bufferFill);
                    // A -1 result means end of file, so the window may stay shorter than
                    // buffer.length.
                    if (read != -1) {
                        bufferFill += read;
                        sourcePosition += read;
                        checkNext = true;
                    } else
                        break;
                }
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.C(").append(guard).append(')')
                          .toString());
        }
    }
    
    /**
     * Writes length bytes of data from offset at position and advances position by length. Size
     * grows to cover the end of the write even before anything is flushed.
     */
    final void writeRange
	(byte[] data, int offset, int length, byte guard) throws IOException {
        int flag = client.controlFlag;
        try {
            writeCount++;
            try {
                if (size < length + position)
                    size = length + position;
                if (guard < 112)
                    size = -109L;
                // A pending buffer is extended only by a write that starts inside it or exactly at
                // bufferStart + bufferValid. Any other start flushes it, so the buffer always
                // stays one contiguous run.
                if (bufferStart != -1L) {
                    if
                        (position < bufferStart
                         || bufferValid + bufferStart < position)
                        flushBuffer(-1);
                }
                if (bufferStart != -1L) {
                    // A write that runs past the end of writeBuffer fills it to the end and
                    // flushes. For example, with an 8-byte writeBuffer, bufferStart 100,
                    // bufferValid 3, position 103 and length 10, count is 5 and the bytes go to
                    // indices 3..7. After the flush, the last 5 bytes continue from position 108.
                    if ((bufferStart + writeBuffer.length)
                        < length + position) {
                        int count
                            = (int) (bufferStart - position
			       + writeBuffer.length);
                        ByteCopy.copy(data, offset, writeBuffer,
                             (int) (position - bufferStart), count);
                        position += count;
                        length -= count;
                        offset += count;
                        bufferValid = writeBuffer.length;
                        flushBuffer(-1);
                    }
                }
                // What remains is still larger than writeBuffer, so it goes to the handle in one
                // call rather than through the buffer.
                if (writeBuffer.length < length) {
                    if (position != sourcePosition) {
                        source.seek((byte) 86, position);
                        sourcePosition = position;
                    }
                    source.write(data, length, (byte) -63, offset);
                    sourcePosition += length;
                    // highWater keeps the furthest offset ever written to the handle.
                    if (highWater < sourcePosition)
                        highWater = sourcePosition;
                    // Refresh the part of the read window that this write overlaps
                    long from = -1L;
                    long to = -1L;
                    // from becomes the later of position and windowStart when the write and the
                    // window overlap; -1 means no overlap.
                    findStart: {
                        if (position >= windowStart
                            && bufferFill + windowStart > position) {
                            from = position;
                            if (flag == 0)
                                break findStart;
                        }
                        if (windowStart >= position
                            && position + length > windowStart)
                            from = windowStart;
                    }
                    // to becomes the earlier of the write's end and the window's end.
                    findEnd: {
                        if (length + position > windowStart
                            && (length + position
			        <= bufferFill + windowStart)) {
                            to = position + length;
                            if (flag == 0)
                                break findEnd;
                        }
                        if (position < bufferFill + windowStart
                            && length + position >= bufferFill + windowStart)
                            to = windowStart + bufferFill;
                    }
                    // Example: a window at 200 holding 50 bytes and a write of 40 bytes at 180
                    // give from 200 and to 220. So data[offset+20..offset+39] replaces
                    // buffer[0..19].
                    if (from > -1L && from < to)
                        ByteCopy.copy(data, (int) (from + offset - position), buffer,
                             (int) (from - windowStart),
                             (int) (to - from));
                    position += length;
                } else {
                    // A zero-length write leaves the buffer untouched, so it never starts a new
                    // buffer.
                    if (length > 0) {
                        // An empty buffer starts at the current position; otherwise the flush
                        // check above keeps position - bufferStart within 0..bufferValid.
                        if (bufferStart == -1L)
                            bufferStart = position;
                        ByteCopy.copy(data, offset, writeBuffer,
                             (int) (position - bufferStart), length);
                        position += length;
                        // bufferValid only grows, since a write inside the buffer may overwrite
                        // bytes without extending it.
                        if (position - bufferStart > bufferValid)
                            bufferValid
                                = (int) (position - bufferStart);
                    }
                }
            } catch (IOException ioException) {
                // After a failed handle operation its real position is unknown, so -1 forces a
                // seek on the next access.
                sourcePosition = -1L;
                throw ioException;
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.A(")
                          .append(data != null ? "{...}" : "null")
                          .append(',').append(offset).append(',').append(length)
                          .append(',').append(guard).append(')').toString());
        }
    }
    
    static int instanceCount = 0;
    /**
     * Static call counters are shared by all instances, each bumped on entry to its method.
     */
    static int fetchSourceCount;
    private byte[] buffer;
    static int readCount;
    private byte[] writeBuffer;
    static int flushCount;
    /**
     * Logical length: the handle's length at construction, raised by every write to cover its end;
     * getLength returns it.
     */
    private long size;
    static long totalBytes = 0L;
    /**
     * Furthest offset the handle has actually been written to, through flushes or direct writes.
     */
    private long highWater;
    /**
     * File offset of writeBuffer[0], or -1 when no write is pending.
     */
    private long bufferStart;
    /**
     * Count of valid bytes in buffer, counted from windowStart.
     */
    private int bufferFill;
    
    /**
     * Fills the whole of data from the current position through readRange, which throws
     * EOFException if the bytes run out.
     */
    final void readArray(int guard, byte[] data) throws IOException {
        try {
            if (guard != -3388)
                getLength(-49);
            readRange(-1, data.length, 0, data);
            readCount++;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.F(").append(guard)
                          .append(',')
                          .append(data != null ? "{...}" : "null").append(')')
                          .toString());
        }
    }
    static int seekCount;
    /**
     * Offset the handle is believed to be at. It is compared with position to skip needless seeks,
     * and set to -1 after an I/O error so it cannot match.
     */
    private long sourcePosition;
    static int readRangeCount;
    static int writeCount;
    static int fillCount;
    
    /**
     * readSize and writeSize fix the capacities of the read window and the write buffer; the
     * handle's length seeds both size and highWater.
     */
    RandomAccessBuffer(FileHandle handle, int readSize, int writeSize)
	throws IOException {
        bufferStart = -1L;
        try {
            source = handle;
            highWater = size = handle.length(-1);
            position = 0L;
            buffer = new byte[readSize];
            writeBuffer = new byte[writeSize];
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.<init>(")
                          .append(handle != null ? "{...}" : "null").append(',')
                          .append(readSize).append(',').append(writeSize).append(')')
                          .toString());
        }
    }
    
    /**
     * Copies length bytes at position into data from offset, then advances position. The bytes
     * come from the write buffer when it covers the whole request; otherwise from the read window,
     * then a refilled window or a direct read. Pending write bytes are laid over the result last,
     * because they are newer than the handle's copy. Throws EOFException if bytes remain unfilled.
     */
    final void readRange
	(int guard, int length, int offset, byte[] data) throws IOException {
        int flag = client.controlFlag;
        try {
            readRangeCount++;
            try {
                // The exception value is the number of bytes by which the request runs past the
                // end of data.
                if (data.length < length + offset)
                    throw new ArrayIndexOutOfBoundsException
			      (-data.length + offset - -length);
                // Shortcut for a request lying wholly inside the pending writes; with guard -1, as
                // readArray passes, the first test just checks that writes are pending.
                if (bufferStart != guard && position >= bufferStart
                    && bufferValid + bufferStart >= length + position) {
                    ByteCopy.copy(writeBuffer,
                         (int) (position - bufferStart), data, offset,
                         length);
                    position += length;
                    return;
                }
                // Saved so the overlay step can cover the whole request after position has moved.
                long startPosition = position;
                int startOffset = offset;
                int startLength = length;
                // Takes any bytes the current window already holds from position onward.
                if
                    (windowStart <= position
                     && position < windowStart + bufferFill) {
                    int count
                        = (int) (bufferFill + (windowStart - position));
                    if (count > length)
                        count = length;
                    ByteCopy.copy(buffer, (int) (position - windowStart), data,
                         offset, count);
                    position += count;
                    length -= count;
                    offset += count;
                }
                readThrough: {
                    // A remainder that fits in the window refills it at position, so nearby later
                    // reads hit the window; a larger remainder bypasses it.
                    if (buffer.length >= length) {
                        if (length <= 0)
                            break readThrough;
                        fillBuffer(guard ^ 0xffffff96);
                        int count = length;
                        // The refilled window may be short at end of file, so no more is copied
                        // than it holds.
                        if (bufferFill < count)
                            count = bufferFill;
                        ByteCopy.copy(buffer, 0, data, offset, count);
                        offset += count;
                        position += count;
                        length -= count;
                        if (flag == 0)
                            break readThrough;
                    }
                    // Too large for the read window: read straight from the source
                    source.seek((byte) 86, position);
                    sourcePosition = position;
                    // Reads straight into data until length reaches zero or the handle reports -1.
                    boolean checkNext = flag == 0;
                    for (;;) {
                        if (checkNext) {
                            if (length <= 0)
                                break;
                            checkNext = false;
                        }
                        if (!checkNext) {
                            int read
                                = source.read((byte) -71, data,
                                              length, offset);
                            if (read != -1) {
                                offset += read;
                                sourcePosition += read;
                                position += read;
                                length -= read;
                                checkNext = true;
                            } else
                                break;
                        }
                    }
                }
                // Pending writes may lie beyond the handle's end of file, so bytes still missing
                // can be supplied from them.
                if (bufferStart != -1L) {
                    if
                        (bufferStart > position
                         && length > 0) {
                        // end is the index in data that matches bufferStart, capped at the
                        // request's end; bytes before it fall in a gap the handle did not return.
                        int end
                            = (offset
                               + (int) (bufferStart - position));
                        boolean checkNext;
                        if (length + offset < end) {
                            end = length + offset;
                            checkNext = flag == 0;
                        } else
                            checkNext = true;
                        // Zero-fill the gap before the unflushed write buffer
                        for (;;) {
                            if (checkNext) {
                                if (offset >= end)
                                    break;
                                checkNext = false;
                            } else {
                                data[offset++] = (byte) 0;
                                length--;
                                position++;
                                checkNext = true;
                            }
                        }
                    }
                    // Example: handle length 50, pending writes at 60 with bufferValid 10, and a
                    // read of 20 bytes at 45. The handle gives 5 bytes and offsets 50..59 become
                    // zeros. Then from is 60 and to is min(70, 65) = 65, so 5 buffered bytes fill
                    // the tail and length drops to 0 at position 65.
                    long from = -1L;
                    findStart: {
                        if (bufferStart >= startPosition
                            && bufferStart < startLength + startPosition) {
                            from = bufferStart;
                            if (flag == 0)
                                break findStart;
                        }
                        if (bufferStart <= startPosition
                            && startPosition < bufferValid + bufferStart)
                            from = startPosition;
                    }
                    // to is the earlier of the request's end and bufferStart + bufferValid, when
                    // the two overlap.
                    long to = -1L;
                    if
                        (bufferStart - -bufferValid <= startPosition
                         || (bufferValid + bufferStart
                             > startPosition + startLength)) {
                        if
                            (bufferStart < startPosition + startLength
                             && (bufferValid + bufferStart
			         >= startPosition + startLength)) {
                            to = startPosition + startLength;
                            if (flag != 0)
                                to = bufferStart - -bufferValid;
                        }
                    } else
                        to = bufferStart - -bufferValid;
                    if (from > -1L && to > from) {
                        ByteCopy.copy(writeBuffer,
                             (int) (from - bufferStart), data,
                             (int) (from - startPosition) + startOffset,
                             (int) (to - from));
                        // Only bytes past position were still missing, so length falls by that
                        // part alone; bytes already read are merely overwritten.
                        if (to > position) {
                            length = (int) (length - (to - position));
                            position = to;
                        }
                    }
                }
            } catch (IOException ioException) {
                sourcePosition = -1L;
                throw ioException;
            }
            // A shortfall here means the request ran past both the handle's data and the pending
            // writes.
            if (length > 0)
                throw new EOFException();
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.E(").append(guard)
                          .append(',').append(length).append(',')
                          .append(offset).append(',')
                          .append
                          (data != null ? "{...}" : "null").append(')')
                          .toString());
        }
    }
    
    /**
     * Offset of buffer[0]; with bufferFill 0 the window starts out empty.
     */
    private long windowStart = -1L;
    private FileHandle source;
    static int unusedCount = 0;
    
    /**
     * Moves only the logical position; the handle is seeked lazily by the next read, fill or flush
     * that finds sourcePosition different. Targets past the current size are accepted, and a later
     * write there raises size.
     */
    final void seek(long target, int guard) throws IOException {
        try {
            seekCount++;
            if (target < 0L)
                throw new IOException(new StringBuffer().append
					  ("Invalid seek to ").append(target)
					  .append(" in file ")
					  .append(fetchSource(84))
					  .toString());
            position = target;
            if (guard != -3669)
                source = null;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.G(").append(target)
                          .append(',').append(guard).append(')').toString());
        }
    }
    /**
     * Logical offset of the next read or write, independent of the handle's own position.
     */
    private long position;
    
    /**
     * Writes the pending bytes to the handle at bufferStart, copies them into any overlapping part
     * of the read window so it does not go stale, then marks the buffer empty. Callers here pass
     * -1, so the early return skips an empty buffer.
     */
    private final void flushBuffer(int guard) throws IOException {
        int flag = client.controlFlag;
        try {
            flushCount++;
            if (guard == bufferStart)
                return;
            if (bufferStart != sourcePosition) {
                source.seek((byte) 86, bufferStart);
                sourcePosition = bufferStart;
            }
            // sourcePosition ends just past the written bytes, so a sequential next access skips
            // its seek.
            source.write(writeBuffer, bufferValid, (byte) -8, 0);
            sourcePosition += bufferValid;
            if (highWater < sourcePosition)
                highWater = sourcePosition;
            // Copy the flushed bytes into the overlapping part of the read window
            long from = -1L;
            long to = -1L;
            // from is the later of bufferStart and windowStart where the two ranges overlap; to
            // below is the earlier of their ends.
            findStart: {
                if (windowStart <= bufferStart
                    && bufferFill + windowStart > bufferStart) {
                    from = bufferStart;
                    if (flag == 0)
                        break findStart;
                }
                if (windowStart >= bufferStart
                    && windowStart < bufferValid + bufferStart)
                    from = windowStart;
            }
            if
                (bufferStart - -bufferValid <= windowStart
                 || (windowStart + bufferFill
                     < bufferValid + bufferStart)) {
                if (bufferStart < bufferFill + windowStart
                    && (bufferFill + windowStart
		        <= bufferStart + bufferValid)) {
                    to = bufferFill + windowStart;
                    if (flag != 0)
                        to = bufferValid + bufferStart;
                }
            } else
                to = bufferValid + bufferStart;
            // Example: a window at 100 holding 50 bytes and a buffer at 140 holding 20 give from
            // 140 and to 150. So writeBuffer[0..9] goes to buffer[40..49].
            if (from > -1L && to > from)
                ByteCopy.copy(writeBuffer,
                     (int) (from - bufferStart), buffer,
                     (int) (from - windowStart), (int) (to - from));
            // Resetting to -1 tells readRange and writeRange that nothing is pending.
            bufferValid = 0;
            bufferStart = -1L;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.D(").append(guard)
                          .append(')').toString());
        }
    }
    
    /**
     * Returns size, which counts buffered writes, so it can exceed the handle's current length
     * until a flush.
     */
    final long getLength(int guard) {
        try {
            lengthCount++;
            if (guard != 2)
                source = null;
            return size;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex,
                      new StringBuffer().append("na.B(").append(guard)
                          .append(')').toString());
        }
    }
    static int lengthCount;
    /**
     * Number of pending bytes in writeBuffer counted from bufferStart; zero whenever bufferStart
     * is -1.
     */
    private int bufferValid = 0;
}

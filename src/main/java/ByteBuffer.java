/**
 * A byte array read from position onwards.
 */
class ByteBuffer {

    byte[] data;
    int position;

    static int intCount;
    static int lengthCount;
    static int crcCount;
    static int[] scratch;

    ByteBuffer(int size) {
        data = new byte[size];
        position = 0;
    }

    ByteBuffer(byte[] data) {
        this.data = data;
        position = 0;
    }

    /**
     * Reads a big-endian 32-bit int. Any flag other than false also clears scratch.
     */
    final int readInt(boolean flag) {
        try {
            if (flag) {
                scratch = null;
            }
            intCount++;
            // position moves first, so the int is read from the old position. Reading at 10 leaves
            // position at 14.
            position += 4;
            return DataReader.readInt(true, data, position - 4);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ByteBuffer.readInt(" + flag + ')');
        }
    }

    /**
     * A length below 128 takes one byte. A larger one takes two bytes, less 32768, so it is at
     * most 32767.
     */
    final int readLength(byte guard) {
        try {
            if (guard != 35) {
                return -1;
            }
            lengthCount++;
            // When the first byte is below 128 it is the whole length. Otherwise a two-byte value
            // of 33068 gives 33068 - 32768 = 300.
            if ((data[position] & 0xff) < 128) {
                return data[position++] & 0xff;
            }
            position += 2;
            return ParamTable.readUnsignedShort(data, (byte) 92, position - 2) - 32768;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ByteBuffer.readLength(" + guard + ')');
        }
    }

    /**
     * Steps back over the int just read and compares it with the CRC-32 of all the bytes before
     * it.
     */
    final boolean checkCrc(byte guard) {
        try {
            if (guard != 84) {
                return false;
            }
            crcCount++;
            // Call this only after the trailing int has been read. The CRC covers the bytes before
            // it, and readInt then moves position back to where it was.
            position -= 4;
            int crc = Crc32.computeCrc(position, guard, 0, data);
            return crc == readInt(false);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ByteBuffer.checkCrc(" + guard + ')');
        }
    }
}

/**
 * The client's context and code, and the chat text codec: a prefix code given by the length in
 * bits of each of the 256 byte values, with the codes assigned canonically (shorter codes first,
 * equal lengths by value).
 */
final class ClientConstants {

    static client context;
    static int clientCode;

    static int decodeCount;

    /**
     * For each length: the first code, how many values have it, and where they start in symbols.
     */
    private int[] firstCode = new int[33];
    private int[] lengthCount = new int[33];
    private int[] lengthStart = new int[33];
    private byte[] symbols = new byte[256];

    ClientConstants(byte[] lengths) {
        try {
            for (int value = 0; value < 256; value++) {
                // Every length must be 0 to 32, or the count update throws.
                lengthCount[lengths[value]]++;
            }
            // Length 0 means the value has no code, so it gets no place in the code space.
            lengthCount[0] = 0;
            int code = 0;
            int start = 0;
            for (int length = 1; length <= 32; length++) {
                firstCode[length] = code;
                lengthStart[length] = start;
                start += lengthCount[length];
                // Parsed as (code + count) << 1. With one value of length 1 and two of length 2,
                // the codes are 0, 10 and 11.
                code = code + lengthCount[length] << 1;
            }
            // next is a copy, so lengthStart keeps each length's first position.
            int[] next = lengthStart.clone();
            for (int value = 0; value < 256; value++) {
                if (lengths[value] != 0) {
                    // Values are visited in ascending order, which keeps equal-length codes in
                    // value order.
                    symbols[next[lengths[value]]++] = (byte) value;
                }
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ClientConstants.<init>(" + (lengths != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Decodes count bytes into out from outOffset, reading in from inOffset from the high bit
     * down, and returns how many input bytes it used.
     */
    final int decode(boolean flag, int count, byte[] out, int outOffset, byte[] in, int inOffset) {
        try {
            // A true flag decodes nothing and returns 0.
            if (flag) {
                return 0;
            }
            decodeCount++;
            int bit = 0;
            for (int written = 0; written < count; written++) {
                int code = 0;
                int length = 0;
                do {
                    // Takes the next input bit, highest bit of each byte first.
                    code = code << 1 | (in[inOffset + (bit >> 3)] >> 7 - (bit & 7) & 1);
                    bit++;
                    length++;
                } while (code - firstCode[length] >= lengthCount[length]);
                out[outOffset + written] = symbols[lengthStart[length] + code - firstCode[length]];
            }
            // Partial bytes count as used: 13 bits give 2.
            return (bit + 7) / 8;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ClientConstants.decode(" + flag + ',' + count + ',' + (out != null ? "{...}" : "null") + ',' + outOffset + ',' + (in != null ? "{...}" : "null") + ',' + inOffset + ')');
        }
    }
}

/**
 * Holds the chat text codec and the CRC-32 table.
 */
final class CodecHolder {

    static ClientConstants codec;

    /**
     * The CRC-32 table for the reflected polynomial 0xEDB88320.
     */
    static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                // Entry 1 is 0x77073096 and entry 128 is 0xEDB88320.
                if ((crc & 1) == 1) {
                    crc = crc >>> 1 ^ 0xedb88320;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[i] = crc;
        }
    }
}

/**
 * The state that Bzip2Decoder keeps while it decodes one stream.
 */
final class Bzip2State {

    static int[] transformTable;

    byte[] inputBuffer;
    int inputOffset;
    int inputBytesRead;
    int bitBuffer;
    int bitCount;

    byte[] outputBuffer;
    int outputOffset;
    int outputRemaining;
    int totalOutput;

    int blockSizeMultiplier;
    int originalPointer;
    int blockLength;
    int tablePosition;
    int decodedCount;
    int previousByte;
    int runRemaining;
    byte currentByte;

    /**
     * rangeInUse marks which of the 16 groups of 16 byte values occur; byteInUse then marks single
     * values, and usedBytes lists the used values in ascending order, usedByteCount of them.
     */
    boolean[] rangeInUse = new boolean[16];
    boolean[] byteInUse = new boolean[256];
    byte[] usedBytes = new byte[256];
    int usedByteCount;

    /**
     * Sized to the bzip2 format's bounds: up to 18002 selectors, and up to six code tables of up
     * to 258 symbols each, one row per table in the arrays below.
     */
    byte[] selectorMtf = new byte[18002];
    byte[] selectors = new byte[18002];
    byte[][] codeLengths = new byte[6][258];
    int[][] limits = new int[6][258];
    int[][] bases = new int[6][258];
    int[][] perms = new int[6][258];
    int[] minLengths = new int[6];

    int[] byteCounts = new int[256];
    byte[] mtfList = new byte[4096];
    int[] mtfBase = new int[16];
    int[] cumulativeCounts = new int[257];
}

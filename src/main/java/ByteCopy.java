/**
 * Thin wrappers over System.arraycopy and Arrays.fill that count their calls in copyCount and
 * clearCount, and rethrow any runtime failure, such as an out-of-range offset or a null array,
 * through WrappedException with the arguments, each array shown only as null or not.
 */
final class ByteCopy {

    static int copyCount;
    static int clearCount;

    static final void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        try {
            copyCount++;
            System.arraycopy(source, sourceOffset, target, targetOffset, length);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ByteCopy.copy(" + (source != null ? "{...}" : "null") + ',' + sourceOffset + ',' + (target != null ? "{...}" : "null") + ',' + targetOffset + ',' + length + ')');
        }
    }

    /**
     * Sets length ints from offset to 0.
     */
    static final void clear(int[] values, int offset, int length) {
        try {
            clearCount++;
            java.util.Arrays.fill(values, offset, offset + length, 0);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "ByteCopy.clear(" + (values != null ? "{...}" : "null") + ',' + offset + ',' + length + ')');
        }
    }
}

import java.net.URL;

final class ListUtils {

    /**
     * Reads an unsigned 16-bit value from MiscUtil.keyBytes at RenderState.keyBytesPosition and
     * advances that index by 2.
     */
    static final int readShortValue(int guard) {
        try {
            readCount++;
            int value = ParamTable.readUnsignedShort(MiscUtil.keyBytes, (byte) 92, RenderState.keyBytesPosition);
            if (guard <= 97) {
                isSeparator(-48, '\uffc8');
            }
            RenderState.keyBytesPosition += 2;
            return value;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, new StringBuffer("t.B(").append(guard).append(')').toString());
        }
    }

    /**
     * True for no-break space (160), space, underscore and hyphen. Any guard of -14 or above first
     * sets CodecHolder.codec to null through setCodec(-46, null).
     */
    static final boolean isSeparator(int guard, char c) {
        try {
            if (guard >= -14) {
                setCodec(-46, null);
            }
            checkCount++;
            if (c == (char) 160 || c == ' ' || c == '_' || c == '-') {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, new StringBuffer("t.C(").append(guard).append(',').append(c).append(')').toString());
        }
    }

    /**
     * existingNode.prev must be non-null, because the list is circular with a head node.
     */
    static final void insertNode(Node newNode, Node existingNode, int guard) {
        try {
            linkCount++;
            if (newNode.prev != null) {
                newNode.unlink(0);
            }
            // link newNode in just before existingNode
            newNode.next = existingNode;
            newNode.prev = existingNode.prev;
            newNode.prev.next = newNode;
            newNode.next.prev = newNode;
            // The divisor is zero for guard from -74 to 2, which throws and is wrapped. The value 9,
            // used by AudioMixer, passes.
            int junk = -98 % ((guard - -36) / 39);
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, new StringBuffer("t.A(").append(newNode != null ? "{...}" : "null").append(',').append(existingNode != null ? "{...}" : "null").append(',').append(guard).append(')').toString());
        }
    }

    /**
     * Replaces the shared codec, which may be null. For guard < 22, the isSeparator call only counts,
     * because -125 is below -14.
     */
    static final void setCodec(int guard, ClientConstants codec) {
        try {
            CodecHolder.codec = codec;
            if (guard < 22) {
                isSeparator(-125, 'b');
            }
            loadCount++;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e, new StringBuffer("t.D(").append(guard).append(',').append(codec != null ? "{...}" : "null").append(')').toString());
        }
    }

    static URL contentUrl;
    static int audioPriority;

    static int[] sampleData;
    static int readCount;
    static int[] pitchArray;
    static int checkCount;
    static int linkCount;
    static int sizeCount;
    static int loadCount;
}

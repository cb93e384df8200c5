final class ParamTable {

    String name;
    String label;
    int maxSize;
    int tag;

    /**
     * The parameter order differs from the field order, for example sizeB comes before sizeA, so
     * check positions at each call.
     */
    final void setParameters(String name, String label, int sizeB, int flags, int sizeA, int maxSize, int token, int minSize, int tag) {
        try {
            this.label = label;
            this.tag = tag;
            this.minSize = minSize;
            this.sizeA = sizeA;
            createdCount++;
            // Any other token calls isIdentifierChar with -20, which sets the static scratch to
            // null.
            if (token != -3269) {
                isIdentifierChar(',', -20);
            }
            this.name = name;
            this.maxSize = maxSize;
            this.sizeB = sizeB;
            this.flags = flags;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e,
                    new StringBuffer("ua.B(").append(name != null ? "{...}" : "null").append(',').append(label != null ? "{...}" : "null").append(',').append(sizeB).append(',').append(flags).append(',').append(sizeA).append(',').append(maxSize).append(',').append(token).append(',').append(minSize).append(',').append(tag).append(')').toString());
        }
    }

    static final boolean isIdentifierChar(char c, int i) {
        try {
            // Any i other than -1199801112 discards scratch.
            if (i != -1199801112) {
                scratch = null;
            }
            lookupCount++;
            // False unless c is an ASCII digit (48..57) or a letter. The "~" tests read as c < 48,
            // c > 57 and c > 122.
            if ((~c > -49 || ~c < -58) && ((c < 'A' || c > 'Z') && (c < 'a' || ~c < -123))) {
                return false;
            }
            return true;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, new StringBuffer("ua.C(").append(c).append(',').append(i).append(')').toString());
        }
    }

    int sizeA;
    int sizeB;
    int flags;
    static int lookupCount;
    int minSize;

    static final int readUnsignedShort(byte[] data, byte offset, int index) {
        try {
            // The divisor is zero for offset from -14 to 70, which throws and is wrapped. The
            // value 92 passes.
            int junk = 122 / ((offset - 28) / 43);
            count++;
            // The shift count reduces to 8, giving an unsigned big-endian value: 0x12 and 0x34
            // give 4660.
            return (data[index] << -1199801112 & 0xff00) + (data[index + 1] & 0xff);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, new StringBuffer("ua.A(").append(data != null ? "{...}" : "null").append(',').append(offset).append(',').append(index).append(')').toString());
        }
    }

    static int count;
    static int scratch[] = new int[512];
    static int createdCount;
    static String[] keys;
    static RandomAccessBuffer cache;
    static String prompts[] = {"Please enter the number of items to deposit", "and press enter"};

    ParamTable() {
        name = null;
        label = null;
    }
}

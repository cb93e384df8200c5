final class ParamTable {

    String name;
    String label;
    int color;
    int tag;

    /**
     * The parameter order differs from the field order, for example mode comes before spacing, so
     * check positions at each call.
     */
    final void setParameters(String name, String label, int mode, int depth, int spacing, int color, int guard, int flags, int tag) {
        try {
            this.label = label;
            this.tag = tag;
            this.flags = flags;
            this.spacing = spacing;
            setParametersCount++;
            // Any other guard calls isIdentifierChar with -20, which sets the static scratch to
            // null.
            if (guard != -3269) {
                isIdentifierChar(',', -20);
            }
            this.name = name;
            this.color = color;
            this.mode = mode;
            this.depth = depth;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e,
                    new StringBuffer("ua.B(").append(name != null ? "{...}" : "null").append(',').append(label != null ? "{...}" : "null").append(',').append(mode).append(',').append(depth).append(',').append(spacing).append(',').append(color).append(',').append(guard).append(',').append(flags).append(',').append(tag).append(')').toString());
        }
    }

    static final boolean isIdentifierChar(char c, int guard) {
        try {
            // Any guard other than -1199801112 discards scratch.
            if (guard != -1199801112) {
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
            throw WrappedException.wrap(ex, new StringBuffer("ua.C(").append(c).append(',').append(guard).append(')').toString());
        }
    }

    int spacing;
    int mode;
    int depth;
    static int lookupCount;
    int flags;

    static final int readUnsignedShort(byte[] data, byte guard, int index) {
        try {
            // The divisor is zero for guard from -14 to 70, which throws and is wrapped. The
            // value 92 passes.
            int junk = 122 / ((guard - 28) / 43);
            readUnsignedShortCount++;
            // The shift count reduces to 8, giving an unsigned big-endian value: 0x12 and 0x34
            // give 4660.
            return (data[index] << -1199801112 & 0xff00) + (data[index + 1] & 0xff);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, new StringBuffer("ua.A(").append(data != null ? "{...}" : "null").append(',').append(guard).append(',').append(index).append(')').toString());
        }
    }

    static int readUnsignedShortCount;
    static int scratch[] = new int[512];
    static int setParametersCount;
    static String[] keys;
    static RandomAccessBuffer indexBuffer;
    static String prompts[] = {"Please enter the number of items to deposit", "and press enter"};

    ParamTable() {
        name = null;
        label = null;
    }
}

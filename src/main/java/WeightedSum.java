/**
 * Two static helpers: toText reads a string from a ByteBuffer through
 * AudioStream.readPacketString, and sumWeighted adds up count weighted terms whose percentage
 * shifts with the index. Both wrap runtime failures with their argument values, and static
 * counters record how often each runs.
 */
final class WeightedSum {
    /**
     * Returns null for any guard other than -30; for -30 the last argument passed, guard ^
     * 0xffffffe2, works out to 0.
     */
    static final String toText(ByteBuffer data, byte guard) {
        try {
            if (guard != -30) {
                return null;
            }
            callCount++;
            return AudioStream.readPacketString(data, 32767, guard ^ 0xffffffe2);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, new StringBuffer().append("nb.A(").append((data == null) ? "null" : "{...}").append(',').append(guard).append(')').toString());
        }
    }

    /**
     * Each term's modifier is (level - offset + index) * scale, with index negated when ascending
     * is false, clamped to -100..100. Percent is base + modifier, at least 10, and each term
     * percent * weight / 100 is truncated on its own. Example: count 2, scale 10, weight 50,
     * offset 3, base 100, level 5, ascending gives modifiers 20 and 30, terms 60 and 65, sum 125.
     */
    static final int sumWeighted(int count, byte guard, int scale, int weight, int offset, int base, int level, boolean ascending) {
        int controlFlag = client.controlFlag;
        try {
            computeCount++;
            int sum = 0;
            if (guard != 84)
                return 108;
            int index = 0;
            boolean checkNext = controlFlag == 0;
            for (;;) {
                if (checkNext) {
                    if (count <= index)
                        return sum;
                    checkNext = false;
                    continue;
                }
                int modifier = ((level - (-(ascending ? index : -index) - -offset)) * scale);
                // Limit the modifier to the range -100..100
                if (modifier >= -100) {
                    if (modifier > 100) {
                        modifier = 100;
                        if (controlFlag != 0)
                            modifier = -100;
                    }
                } else
                    modifier = -100;
                int percent = base + modifier;
                if (percent < 10)
                    percent = 10;
                sum += (percent * weight / 100);
                index++;
                checkNext = true;
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, new StringBuffer().append("nb.B(").append(count).append(',').append(guard).append(',').append(scale).append(',').append(weight).append(',').append(offset).append(',').append(base).append(',').append(level).append(',').append(ascending).append(')').toString());
        }
    }

    static int[] table;
    static int[] indexes;
    static String[] names;
    static int callCount;
    static byte[][] chunks = new byte[1000][];
    static int computeCount;
}

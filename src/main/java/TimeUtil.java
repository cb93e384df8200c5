final class TimeUtil {

    static int nowCount;
    static int[] scratch;

    /**
     * The current time in milliseconds. Any flag other than false also clears scratch.
     */
    static final long now(boolean flag) {
        if (flag) {
            scratch = null;
        }
        nowCount++;
        // This is wall-clock time, so it jumps if the system clock is set.
        return System.currentTimeMillis();
    }
}

/**
 * The audio thread: it keeps both output streams filled until it is asked to stop.
 */
final class AudioState implements Runnable {

    /**
     * The stereo flag. Stereo output is interleaved, so its buffers are twice as long.
     */
    static boolean stereo;

    static int runCount;

    ArchiveLoader host;
    AudioStream[] streams = new AudioStream[2];
    /**
     * Both are volatile because another thread reads or sets them. A stop request ends the loop
     * after the current pass.
     */
    volatile boolean stopRequested = false;
    volatile boolean running = false;

    public final void run() {
        // running stays true from entry until run ends, even when it ends by an exception.
        running = true;
        try {
            runCount++;
            while (!stopRequested) {
                for (int slot = 0; slot < 2; slot++) {
                    AudioStream audioStream = streams[slot];
                    // An empty slot is skipped.
                    if (audioStream != null) {
                        audioStream.updateStream((byte) -90);
                    }
                }
                Crc32.sleep((byte) 125, 10L);
            }
        } catch (Exception ex) {
            OptionMenu.reportError(ex, null, false);
        } finally {
            running = false;
        }
    }
}

/**
 * Plays a clip once into the mix, at the output rate and at the volume it was made with.
 */
final class SoundPlayer extends SampleSource {

    /**
     * The player only reads the clip. depth over maxDepth scales every sample, so maxDepth must
     * not be zero.
     */
    private SoundClip clip;
    private int depth;
    private int maxDepth;
    /**
     * Place in the clip in 1/65536 of a sample, and the step per output sample.
     */
    private long position;
    private long step;

    static int createCount;

    static final SoundPlayer create(SoundClip clip, int depth, int maxDepth) {
        try {
            createCount++;
            SoundPlayer player = new SoundPlayer();
            player.clip = clip;
            player.depth = depth;
            player.maxDepth = maxDepth;
            // Fixed-point ratio of clip rate to output rate. A clip at 11025 with output at 22050
            // gives (11025 << 16) / 22050 = 32768, which is half a clip sample per output sample.
            player.step = ((long) clip.sampleRate << 16) / MiscUtil.outputRate;
            return player;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "SoundPlayer.create(" + (clip != null ? "{...}" : "null") + ',' + depth + ',' + maxDepth + ')');
        }
    }

    final int getAvailable() {
        return position >> 16 < clip.samples.length ? 1 : 0;
    }

    /**
     * Adds into samples rather than overwriting them, so several sources sum in one buffer. In
     * stereo the same value goes to both slots of frame offset + i, because + binds before <<.
     */
    final void fillSamples(int[] samples, int offset, int count) {
        for (int i = 0; i < count; i++) {
            int index = (int) (position >> 16);
            // Past the clip's end the player unlinks itself and leaves the rest of the buffer as
            // it was.
            if (index >= clip.samples.length) {
                unlink(0);
                return;
            }
            // Widens the signed byte to 16-bit range, then scales, multiplying first to keep
            // precision. For example, 10 at 3/4 gives 2560 * 3 / 4 = 1920.
            int value = (clip.samples[index] << 8) * depth / maxDepth;
            if (AudioState.stereo) {
                samples[offset + i << 1] += value;
                samples[(offset + i << 1) + 1] += value;
            } else {
                samples[offset + i] += value;
            }
            position += step;
        }
    }

    /**
     * Advances as fillSamples would but adds nothing. It unlinks as soon as the position reaches
     * the end, not on the next call.
     */
    final void skipSamples(int count) {
        position += step * count;
        if (position >> 16 >= clip.samples.length) {
            unlink(0);
        }
    }

    final SampleSource firstChild() {
        return null;
    }

    final SampleSource nextChild() {
        return null;
    }
}

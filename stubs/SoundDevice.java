import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the native sound device that ArchiveLoader.getRenderer hands to HandleWrapper. It
 * keeps a queue of frames for each handle that drains at the sample rate, and when the system
 * property sounddevice.file names a file it appends every queued block to it as 16-bit
 * little-endian PCM, so what would be heard can be checked.
 */
final class SoundDevice implements Renderer {

    private boolean stereo;
    private int rate;
    private int[] capacity = new int[2];
    private long[] queued = new long[2];
    private long[] drainedAt = new long[2];
    private OutputStream file;

    public void attachCanvas(Component component, boolean stereo, int guard, int rate) {
        this.stereo = stereo;
        this.rate = rate;
    }

    public void configure(int guard, int frames, int handle) {
        capacity[handle] = frames;
        queued[handle] = 0;
        drainedAt[handle] = System.nanoTime();
    }

    /**
     * Queues 256 frames of samples on handle.
     */
    public synchronized void setPalette(int handle, int[] samples) {
        drain(handle);
        queued[handle] = Math.min(capacity[handle], queued[handle] + 256);
        String name = System.getProperty("sounddevice.file");
        if (name == null) {
            return;
        }
        int count = stereo ? 512 : 256;
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            int sample = Math.max(-32768, Math.min(32767, samples[i]));
            bytes[i * 2] = (byte) sample;
            bytes[i * 2 + 1] = (byte) (sample >> 8);
        }
        try {
            if (file == null) {
                file = new FileOutputStream(name, true);
            }
            file.write(bytes);
            file.flush();
        } catch (IOException ex) {
            file = null;
        }
    }

    /**
     * The frames still queued on handle.
     */
    public synchronized int getValue(int guard, int handle) {
        drain(handle);
        return (int) queued[handle];
    }

    /**
     * Drops what is queued on handle.
     */
    public synchronized void setBounds(int guard, int handle) {
        queued[handle] = 0;
        drainedAt[handle] = System.nanoTime();
    }

    public void setVolume(byte check, int volume) {
        // Nothing in the client sets the device's volume.
    }

    private void drain(int handle) {
        long now = System.nanoTime();
        long frames = (now - drainedAt[handle]) * rate / 1000000000L;
        if (frames > 0) {
            queued[handle] = Math.max(0, queued[handle] - frames);
            drainedAt[handle] = now;
        }
    }
}

import java.awt.Component;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/**
 * Audio output through Java Sound. SoundMixer.createStream tries this class first; where no line
 * can be had, pause throws and createStream falls back to the sound device.
 */
final class e extends AudioStream {

    private AudioFormat format;
    private SourceDataLine line;
    private byte[] bytes;

    final void attach(Component component) {
        int channels = AudioState.stereo ? 2 : 1;
        // 16-bit signed little-endian PCM at the output rate, matching the byte order tick writes.
        format = new AudioFormat((float) MiscUtil.outputRate, 16, channels, true, false);
        // One block: 256 frames of 2 bytes a channel.
        bytes = new byte[256 * 2 * channels];
    }

    final void pause(int frames) throws Exception {
        int frameSize = format.getFrameSize();
        // The line's buffer holds the given number of frames.
        line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format, frames * frameSize));
        line.open(format, frames * frameSize);
        line.start();
    }

    /**
     * The frames still queued in the line.
     */
    final int getCapacity() {
        // Bytes in use (buffer size minus free space), turned into frames.
        return (line.getBufferSize() - line.available()) / format.getFrameSize();
    }

    final void tick() {
        int count = AudioState.stereo ? 512 : 256;
        for (int i = 0; i < count; i++) {
            int sample = output[i];
            // Sources are summed in ints, so the mix can pass the 16-bit range and is clamped
            // here.
            if (sample > 32767) {
                sample = 32767;
            } else if (sample < -32768) {
                sample = -32768;
            }
            // Low byte first, for the little-endian format.
            bytes[i * 2] = (byte) sample;
            bytes[i * 2 + 1] = (byte) (sample >> 8);
        }
        // SourceDataLine.write blocks until the line has taken every byte.
        line.write(bytes, 0, count * 2);
    }

    final void reset() {
        if (line != null) {
            line.close();
            line = null;
        }
    }
}

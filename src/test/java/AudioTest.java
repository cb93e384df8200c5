/*
 * Exercises the audio path: SoundMixer.createStream choosing an output and registering it with the
 * shared audio thread, and IsaacRandom.configureAudio's range checks. It also covers mixing a clip
 * through AudioMixer into a PCM file, plus AudioStream.updateStream's level pass, underrun growth
 * and failure back-off. The sounddevice.file property sends device output to a file, so the
 * written bytes can be checked. Probe replaces the device with counters and an empty capacity to
 * drive updateStream directly. Each test saves and restores the static audio settings and closes
 * every stream it opened, since that state is shared across tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioTest {

    @TempDir
    Path dir;

    private int savedRate;
    private boolean savedStereo;
    private int savedPriority;
    private AudioState savedThread;
    private String savedFile;
    private final List<AudioStream> open = new ArrayList<>();

    /**
     * Pins a known state of 22050 Hz, mono, priority 0 and no audio thread, so every test starts
     * from the same settings.
     */
    @BeforeEach
    void save() {
        savedRate = MiscUtil.outputRate;
        savedStereo = AudioState.stereo;
        savedPriority = ListUtils.audioPriority;
        savedThread = ResourceLoader.audioThread;
        savedFile = System.getProperty("sounddevice.file");
        MiscUtil.outputRate = 22050;
        AudioState.stereo = false;
        ListUtils.audioPriority = 0;
        ResourceLoader.audioThread = null;
    }

    @AfterEach
    void restore() {
        // Closing every stream it opened lets the audio thread end before the next test starts.
        for (AudioStream s : open) {
            s.close((byte) -123);
        }
        MiscUtil.outputRate = savedRate;
        AudioState.stereo = savedStereo;
        ListUtils.audioPriority = savedPriority;
        ResourceLoader.audioThread = savedThread;
        if (savedFile == null) {
            System.clearProperty("sounddevice.file");
        } else {
            System.setProperty("sounddevice.file", savedFile);
        }
    }

    /** Observes the hooks updateStream calls; capacity is always 0 (an empty device). */
    static class Probe extends AudioStream {
        int ticks, resets, fail;
        List<Integer> pauses = new ArrayList<>();

        /**
         * Zero queued frames, as a device with nothing buffered would report.
         */
        int getCapacity() {
            return 0;
        }

        void pause(int frames) {
            pauses.add(frames);
        }

        void reset() {
            resets++;
        }

        /**
         * Each pending failure throws once; after that, ticks are counted again.
         */
        void tick() throws Exception {
            if (fail > 0) {
                fail--;
                throw new Exception("device lost");
            }
            ticks++;
        }
    }

    private AudioStream create(Path cache, int channel) {
        // Passes a null applet. The channel must be 0 or 1, as the error test shows.
        ArchiveLoader host = new ArchiveLoader(null, cache.toFile());
        AudioStream s = SoundMixer.createStream(host, null, 0, true, channel);
        open.add(s);
        return s;
    }

    private static void await(String what, BooleanSupplier done) throws Exception {
        // Polls every 10 ms and fails with the message once five seconds pass.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, what);
        }
    }

    private static Probe probe(int minLevel, int bufferLevel) {
        Probe p = new Probe();
        // 256 ints hold one mono block; the stereo test replaces them with 512.
        p.output = new int[256];
        p.minLevel = minLevel;
        p.bufferLevel = bufferLevel;
        return p;
    }

    @Test
    void createStreamFallsBackToDeviceAndRunsAudioThread() throws Exception {
        File pcm = dir.resolve("thread.pcm").toFile();
        System.setProperty("sounddevice.file", pcm.getPath());
        IsaacRandom.configureAudio(5, 0, false, 22050);
        AudioStream s0 = create(dir, 0);
        // With no Java Sound line, the file-backed device is used.
        assertEquals(HandleWrapper.class, s0.getClass(), "no Java Sound line here: the device");
        AudioState thread = ResourceLoader.audioThread;
        assertNotNull(thread);
        assertSame(s0, thread.streams[0]);
        await("audio thread running", () -> thread.running);
        // 512 bytes is one block of 256 16-bit mono frames.
        await("audio thread feeds the device", () -> pcm.length() >= 512);
        AudioStream taken = create(dir, 0);
        // A second stream on an occupied channel is a plain AudioStream and does not replace the
        // first.
        assertEquals(AudioStream.class, taken.getClass(), "channel taken: silent stream");
        assertSame(s0, thread.streams[0]);
        AudioStream s1 = create(dir, 1);
        assertEquals(HandleWrapper.class, s1.getClass());
        assertSame(s1, thread.streams[1]);
        s0.close((byte) -123);
        // The thread lives while any channel is open; closing the last clears audioThread and
        // stops it.
        assertSame(thread, ResourceLoader.audioThread, "channel 1 still open");
        assertTrue(thread.running);
        s1.close((byte) -123);
        assertNull(ResourceLoader.audioThread);
        assertFalse(thread.running);
    }

    @Test
    void closeReturnsWhileAudioThreadWaitsForStream() throws Exception {
        IsaacRandom.configureAudio(5, 0, false, 22050);
        AudioStream s = create(dir, 0);
        AudioState thread = ResourceLoader.audioThread;
        await("audio thread running", () -> thread.running);
        // Another holder of the stream's lock (as setHead) makes the audio thread, which has
        // read streams[0], wait for it; close is called meanwhile.
        Thread holder = new Thread(() -> {
            // The holder keeps s locked for 100 ms; the closer starts 30 ms in, while the lock is
            // still held.
            synchronized (s) {
                client.sleep(0, 100L);
            }
        });
        holder.start();
        Thread.sleep(30);
        Thread closer = new Thread(() -> {
            try {
                s.close((byte) -123);
            } catch (RuntimeException ex) {
                // freed below
            }
        });
        // Daemon, so a close that never returns cannot keep the JVM alive.
        closer.setDaemon(true);
        closer.start();
        holder.join();
        // A close still running two seconds after the holder lets go counts as stuck.
        closer.join(2000);
        boolean stuck = closer.isAlive();
        ResourceLoader.audioThread = null; // a stuck close then fails and lets go of the lock
        await("audio thread stopped", () -> !thread.running);
        assertFalse(stuck, "close waits for the audio thread while holding the lock it waits for");
    }

    @Test
    void createStreamAndConfigureAudioErrors() {
        // Only channels 0 and 1 are valid, and an output rate of 0 is refused.
        assertThrows(RuntimeException.class, () -> create(dir, 2));
        assertThrows(RuntimeException.class, () -> create(dir, -1));
        MiscUtil.outputRate = 0;
        assertThrows(RuntimeException.class, () -> create(dir, 0));
        // 8000 and 48000 are accepted as the ends of the range.
        IsaacRandom.configureAudio(3, 0, true, 8000);
        IsaacRandom.configureAudio(3, 0, true, 48000);
        for (int bad : new int[] {7999, 48001}) {
            assertThrows(RuntimeException.class,
                    () -> IsaacRandom.configureAudio(7, 0, false, bad));
            // A rejected call leaves the previous rate, stereo flag and priority in place.
            assertEquals(48000, MiscUtil.outputRate);
            assertTrue(AudioState.stereo);
            assertEquals(3, ListUtils.audioPriority);
        }
        // No stream was made, so no audio thread started.
        assertNull(ResourceLoader.audioThread);
    }

    @Test
    void clipMixedThroughMixerReachesDevice() throws Exception {
        byte[] samples = {10, -20, 30, -40, 127, -128};
        for (int clipRate : new int[] {22050, 11025}) {
            // The half-rate clip also runs in stereo, covering resampling and interleaving in one
            // pass.
            boolean stereo = clipRate != 22050;
            Path cache = dir.resolve("c" + clipRate);
            File pcm = cache.resolve("out.pcm").toFile();
            System.setProperty("sounddevice.file", pcm.getPath());
            IsaacRandom.configureAudio(0, 0, stereo, 22050);
            AudioStream s = create(cache, 0);
            assertEquals(HandleWrapper.class, s.getClass());
            AudioMixer mixer = new AudioMixer();
            SoundClip clip = new SoundClip();
            clip.samples = samples;
            clip.sampleRate = clipRate;
            // Volume 3 of 4 scales every sample by three quarters.
            mixer.playClip(clip, 3, 4);
            s.setHead(0, mixer);
            s.updateStream((byte) -90);
            int channels = stereo ? 2 : 1;
            byte[] out = Files.readAllBytes(pcm.toPath());
            assertEquals(256 * channels * 2, out.length, "one block of 256 frames");
            for (int frame = 0; frame < 256; frame++) {
                // At 11025 each clip sample spans two frames. Frame 3 reads index 1, which is -20,
                // giving (-20 << 8) * 3 / 4 = -3840; frames past the clip expect 0.
                int index = frame * clipRate / 22050;
                int expected = index < samples.length ? (samples[index] << 8) * 3 / 4 : 0;
                for (int c = 0; c < channels; c++) {
                    int at = (frame * channels + c) * 2;
                    // Rebuilds the little-endian 16-bit sample, taking the sign from the high
                    // byte.
                    assertEquals(expected, (short) (out[at] & 0xff | out[at + 1] << 8),
                            "frame " + frame + " channel " + c);
                }
            }
            // fillSamples removed the player once the clip ran out within the block.
            assertNull(mixer.firstChild(), "the finished clip left the mixer");
        }
    }

    @Test
    void levelPassLeavesSourcesPastBudgetInactive() {
        AudioMixer mixer = new AudioMixer();
        SoundClip clip = new SoundClip();
        clip.samples = new byte[512];
        Arrays.fill(clip.samples, (byte) 1);
        clip.sampleRate = 22050;
        // Forty players of 512 ones each. The level pass leaves the last eight inactive.
        for (int i = 0; i < 40; i++) {
            mixer.playClip(clip, 1, 1);
        }
        AudioState.stereo = true;
        Probe p = probe(256, 1024);
        p.output = new int[512];
        p.setHead(0, mixer);
        String active = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
        // After the second pass, the eight inactive players have skipped to sample 512 and left.
        // The 32 active ones, also at 512, stay until their next fill.
        for (String expected : new String[] {active + "--------", active}) {
            p.updateStream((byte) -90);
            StringBuilder flags = new StringBuilder();
            for (SampleSource s = mixer.firstChild(); s != null; s = mixer.nextChild()) {
                flags.append(s.active ? 'A' : '-');
            }
            // Inactive players skip: they add nothing, and leave once skipped to the clip end.
            assertEquals(expected, flags.toString());
            // Each active player adds 1 << 8 = 256 per slot, so 32 of them give 8192.
            assertEquals(32 * 256, p.output[0]);
            assertEquals(32 * 256, p.output[511], "stereo buffer cleared whole");
        }
        // One block is mixed per update.
        assertEquals(2, p.ticks);
    }

    @Test
    void updateStreamGrowsBufferOnUnderrun() {
        // {minLevel, bufferLevel, new bufferLevel, blocks mixed}
        int[][] cases = {{1000, 1024, 2048, 4}, {4000, 2048, 3072, 11}, {20000, 16000, 16384, 63}};
        // With these minLevels each case underruns, giving one reset, a single pause at the grown
        // level, then the listed number of blocks mixed. In the last case the level stops at
        // 16384.
        for (int[] c : cases) {
            Probe p = probe(c[0], c[1]);
            p.updateStream((byte) -90);
            assertEquals(c[2], p.bufferLevel);
            assertEquals(List.of(c[2]), p.pauses);
            assertEquals(1, p.resets);
            assertEquals(c[3], p.ticks);
        }
        // The same empty device with minLevel 256 mixes one block and neither pauses nor grows.
        Probe p = probe(256, 1024);
        p.updateStream((byte) -90);
        assertEquals(List.of(), p.pauses, "no underrun, no growth");
        assertEquals(1024, p.bufferLevel);
        assertEquals(1, p.ticks);
    }

    @Test
    void updateStreamBacksOffAfterFailure() throws Exception {
        Probe p = probe(256, 1024);
        p.fail = 1;
        // The failed tick resets the device and is not counted.
        p.updateStream((byte) -90);
        assertEquals(1, p.resets);
        assertEquals(0, p.ticks);
        long failed = System.currentTimeMillis();
        // At 0 and 1000 ms after the failure, updates still do nothing.
        for (long at : new long[] {0, 1000}) {
            Thread.sleep(Math.max(0, failed + at - System.currentTimeMillis()));
            p.updateStream((byte) -90);
            assertEquals(0, p.ticks, "nothing mixed during the back-off");
            assertEquals(List.of(), p.pauses);
        }
        // Past 2100 ms the stream is paused at the unchanged bufferLevel and mixes again.
        Thread.sleep(failed + 2100 - System.currentTimeMillis());
        p.updateStream((byte) -90);
        assertEquals(List.of(1024), p.pauses, "paused again at bufferLevel");
        assertEquals(1, p.ticks);
    }
}

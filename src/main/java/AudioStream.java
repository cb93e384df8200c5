/*
 * Keeps an audio output buffer filled from a tree of SampleSources. updateStream is called
 * repeatedly and first measures how far lastTime lags behind the clock. If it lags, consume skips
 * 256-sample blocks without output. It then renders 256-sample blocks through the private
 * fillSamples until the level reaches a threshold, and adjusts bufferLevel and targetLevel from
 * how fast the level drains. The private fillSamples uses eight level queues to set active flags
 * and add load, up to maxLoad, before head renders the samples. close detaches the stream from
 * ResourceLoader.audioThread, while readPacketString and checkContentCrcs are static helpers that
 * use no stream state.
 */
import java.awt.Component;
import java.io.IOException;
import java.net.URL;

class AudioStream {

    /**
     * Here it only counts calls. updateStream calls it after every 256-sample block it renders.
     */
    void tick() throws Exception {
        try {
            tickCount++;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.D(").append(')').toString());
        }
    }

    /**
     * Synchronized with setHead and the locked part of close, so head and output cannot change in
     * the middle of an update.
     */
    final synchronized void updateStream(byte code) {
        int flowFlag = client.flowFlag;
        try {
            updateCount++;
            if (closed) {
                return;
            }
            int unused = -57 / ((-code + 7) / 47);
            long now = TimeUtil.now(false);
            try {
                int step;
                // When the lag exceeds 500000, lastTime jumps to now - 500000, so the catch-up
                // loop below never skips more than that span.
                if (now > 500000L + lastTime) {
                    lastTime = now + -500000L;
                    if (flowFlag != 0) {
                        step = 0;
                    } else {
                        step = 1;
                    }
                } else {
                    step = 1;
                }
                while (true) {
                    if (step != 0) {
                        // The loop ends once lastTime + 5000 >= now. Each pass skips 256 samples
                        // and moves lastTime by 256000 / outputRate, for example 11 at 22050.
                        if (~(lastTime - -5000L) <= ~now) {
                            break;
                        }
                        step = 0;
                    } else {
                        // Flag 1 makes consume return before it clears sampleTable.
                        consume(256, 1);
                        lastTime += (long) (256000 / MiscUtil.outputRate);
                        step = 1;
                    }
                }
            } catch (Exception exception2) {
                // Any failure, including division by zero when outputRate is 0, resynchronises
                // lastTime to now.
                lastTime = now;
            }
            // With no output buffer, only the catch-up above takes place.
            if (output == null) {
                return;
            }
            try {
                // ~timeout != -1 means timeout != 0, which marks a back-off set after a failure.
                // Until it passes, the method returns. Once it has passed, pause is reapplied with
                // bufferLevel and the state is marked dirty.
                if (~timeout != -1L) {
                    if (timeout > now) {
                        return;
                    }
                    pause(bufferLevel);
                    dirty = true;
                    timeout = 0L;
                }
                // Here getCapacity returns bufferLevel.
                int filled = getCapacity();
                // ~a < ~b means a > b, so maxLevel keeps the largest drop since the last check.
                // For example, lastLevel 4096 and filled 3072 give 1024.
                if (~(lastLevel - filled) < ~maxLevel) {
                    maxLevel = lastLevel - filled;
                }
                int threshold = minLevel + targetLevel;
                // ~(threshold + 256) < -16385 means threshold + 256 > 16384. The cap of 16128
                // keeps threshold + 256 at no more than the 16384 ceiling of bufferLevel.
                if (~(threshold + 256) < -16385) {
                    threshold = 16128;
                }
                int step;
                // The level grows by 1024 up to 16384. For example, bufferLevel 2048 with
                // threshold 2000 gives 2048 < 2256, so the level becomes 3072 and filled restarts
                // from 0.
                if (bufferLevel < threshold + 256) {
                    bufferLevel += 1024;
                    if (bufferLevel > 16384) {
                        bufferLevel = 16384;
                    }
                    reset();
                    pause(bufferLevel);
                    filled = 0;
                    dirty = true;
                    // If the grown level is still too small, the threshold is pulled down to
                    // bufferLevel - 256, and targetLevel is set so that minLevel + targetLevel
                    // equals the new threshold.
                    if (threshold + 256 > bufferLevel) {
                        threshold = bufferLevel - 256;
                        targetLevel = threshold - minLevel;
                        if (flowFlag != 0) {
                            step = 0;
                        } else {
                            step = 1;
                        }
                    } else {
                        step = 1;
                    }
                } else {
                    step = 1;
                }
                while (true) {
                    if (step != 0) {
                        // Blocks of 256 are rendered until filled reaches threshold. For example,
                        // threshold 600 from filled 0 takes three blocks, ending at 768.
                        if (threshold <= filled) {
                            // ~now < ~nextCheck means now > nextCheck, so targetLevel is
                            // reconsidered at most once per 2000 of the clock.
                            if (~now < ~nextCheck) {
                                check: {
                                    // While flowFlag is 0, the first check after a dirty change
                                    // only clears the flag and restarts the window, because the
                                    // drop measured across a pause or reset is not used.
                                    if (dirty) {
                                        dirty = false;
                                        if (flowFlag == 0) {
                                            break check;
                                        }
                                    }
                                    // A maximum drop of zero in this window and the previous one
                                    // makes the stream reset and back off for 2000.
                                    if (~maxLevel == -1 && ~prevLevel == -1) {
                                        reset();
                                        timeout = now + 2000L;
                                        return;
                                    }
                                    // The new target is the smaller of the last two windows'
                                    // maximum drops, and the current one is kept for the next
                                    // comparison.
                                    targetLevel = Math.min(prevLevel, maxLevel);
                                    prevLevel = maxLevel;
                                }
                                nextCheck = now - -2000L;
                                maxLevel = 0;
                            }
                            // Remembered so that the next call can measure the drop from this
                            // level.
                            lastLevel = filled;
                            return;
                        }
                        step = 0;
                    } else {
                        fillSamples(output, 256);
                        tick();
                        filled += 256;
                        step = 1;
                    }
                }
            } catch (Exception exception6) {
                // Any failure while filling resets the stream and suspends filling until 2000
                // later.
                reset();
                timeout = now + 2000L;
                return;
            }
        } catch (RuntimeException e1) {
            throw WrappedException.wrap(e1,
                    new StringBuffer("s.K(").append(code).append(')').toString());
        }
    }

    /**
     * Counts calls and reports bufferLevel, which updateStream reads as the current fill level.
     */
    int getCapacity() throws Exception {
        try {
            capacityCount++;
            return bufferLevel;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.A(").append(')').toString());
        }
    }

    /**
     * Reads a length with readLength and caps it at cap. The shared codec then decodes the bytes
     * from buffer.data at buffer.position, and the position advances by the count that decode
     * returns. Any Exception, including one thrown when CodecHolder.codec is null, returns the
     * fixed fallback string instead.
     */
    static final String readPacketString(ByteBuffer buffer, int cap, int offset) {
        try {
            readStringCount++;
            try {
                int length = buffer.readLength((byte) 35);
                if (length > cap) {
                    length = cap;
                }
                byte[] data = new byte[length];
                buffer.position += CodecHolder.codec.decode(false, length, data, offset, buffer.data, buffer.position);
                return StringUtil.decodeString(0, data, length, 0);
            } catch (Exception e) {
                return "Cabbage";
            }
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e,
                    new StringBuffer("s.G(").append(buffer != null ? "{...}" : "null").append(',').append(cap).append(',').append(offset).append(')').toString());
        }
    }

    /**
     * Skips amount samples on head without output, and lowers delay by the same amount with a
     * floor of 0. Any flag other than 1 also sets the static sampleTable to null.
     */
    private final void consume(int amount, int flag) {
        try {
            consumeCount++;
            delay -= amount;
            if (delay < 0) {
                delay = 0;
            }
            if (head != null) {
                head.skipSamples(amount);
            }
            if (flag == 1) {
                return;
            }
            sampleTable = null;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.F(").append(amount).append(',').append(flag).append(')').toString());
        }
    }

    /**
     * Here it only counts calls. updateStream passes bufferLevel to it after a back-off ends or
     * the level grows.
     */
    void pause(int frames) throws Exception {
        try {
            pauseCount++;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.C(").append(frames).append(')').toString());
        }
    }

    /**
     * Removes this stream from the audio thread. If both slots are then empty, the thread is asked
     * to stop and is polled, with Crc32.sleep(..., 50L) between checks, until it is not
     * running, and then it is dropped.
     */
    final void close(byte code) {
        int flowFlag = client.flowFlag;
        try {
            if (ResourceLoader.audioThread != null) {
                boolean allEmpty = true;
                int slot = 0;
                int step;
                if (flowFlag != 0) {
                    step = 0;
                } else {
                    step = 1;
                }
                // remove this stream from the audio thread's two slots
                while (true) {
                    if (step != 0) {
                        // ~slot <= -3 means slot >= 2, so only slots 0 and 1 are checked.
                        if (~slot <= -3) {
                            break;
                        }
                        step = 0;
                    } else {
                        if (ResourceLoader.audioThread.streams[slot] == this) {
                            ResourceLoader.audioThread.streams[slot] = null;
                        }
                        if (ResourceLoader.audioThread.streams[slot] != null) {
                            allEmpty = false;
                        }
                        slot++;
                        step = 1;
                    }
                }
                // The thread is waited on only when neither slot still holds a stream.
                if (allEmpty) {
                    ResourceLoader.audioThread.stopRequested = true;
                    int waiting;
                    if (flowFlag != 0) {
                        waiting = 0;
                    } else {
                        waiting = 1;
                    }
                    while (true) {
                        if (waiting != 0) {
                            if (!ResourceLoader.audioThread.running) {
                                ResourceLoader.audioThread = null;
                                break;
                            }
                            waiting = 0;
                        } else {
                            Crc32.sleep((byte) -107, 50L);
                            waiting = 1;
                        }
                    }
                }
            }
            // Only this part holds the stream's lock: the wait above must not, or the audio
            // thread could wait for the lock in updateStream while close waits for the thread.
            synchronized (this) {
                closeCount++;
                reset();
                closed = true;
                // The recursive call passes -123, which is below -74, so it recurses no further.
                // The monitor is reentrant, so that call can take the lock again.
                if (code >= -74) {
                    close((byte) -123);
                }
                output = null;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.L(").append(code).append(')').toString());
        }
    }

    /**
     * Appends node to the queue for level >> 5, since the shift count's low 5 bits are 5. Levels
     * must be 0..255 to fit the 8 slots. tails holds each queue's tail. A key other than 717179557
     * does nothing.
     */
    private final void insert(int key, SampleSource node, int level) {
        try {
            insertCount++;
            int slot = level >> 717179557;
            if (key != 717179557) {
                return;
            }
            SampleSource tail = tails[slot];
            // For an empty queue, node becomes both its head and its tail.
            if (tail == null) {
                queues[slot] = node;
                if (client.flowFlag != 0) {
                    tail.nextSource = node;
                }
            } else {
                tail.nextSource = node;
            }
            tails[slot] = node;
            // The level is stored so that children queued later in the pass can scale their own
            // levels by it.
            node.level = level;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.J(").append(key).append(',').append(node != null ? "{...}" : "null").append(',').append(level).append(')').toString());
        }
    }

    /**
     * Here it only counts calls.
     */
    void attach(Component component) throws Exception {
        try {
            attachCount++;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.B(").append(component != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Runs only for guard == -22545. The current time in hex is appended to the file name, so each
     * request uses a distinct URL.
     */
    static final void checkContentCrcs(client c, URL url, int guard) throws IOException {
        int flowFlag = client.flowFlag;
        try {
            if (guard != -22545) {
                return;
            }
            ListUtils.contentUrl = url;
            checkCount++;
            ClientConstants.context = c;
            URL contentCrcsUrl = new URL(ListUtils.contentUrl, new StringBuffer("contentcrcs").append(Long.toHexString(TimeUtil.now(false))).toString());
            OptionMenu.loadingText = "Checking for new content";
            byte[] crcBytes = SpriteImageSource.downloadFile(-79, contentCrcsUrl, true);
            ByteBuffer crcBuffer = new ByteBuffer(crcBytes);
            // idx runs from 0 while ~idx > -13, which reads 12 ints into ClientState.contentCrcs.
            int idx = 0;
            int step;
            if (flowFlag != 0) {
                step = 0;
            } else {
                step = 1;
            }
            // read the twelve content checksums
            while (true) {
                if (step != 0) {
                    if (~idx <= -13) {
                        break;
                    }
                    step = 0;
                } else {
                    ClientState.contentCrcs[idx] = crcBuffer.readInt(false);
                    idx++;
                    step = 1;
                }
            }
            // A 13th int is read, and checkCrc then decides whether the file is accepted.
            crcBuffer.readInt(false);
            if (!crcBuffer.checkCrc((byte) 84)) {
                throw new IOException("Invalid CRC in CRC check file");
            }
            try {
                // The disk cache is built only while the data file is still held. Both file fields
                // are cleared afterwards, so a later call skips this block.
                if (ResourceLoader.gameClient.dataFile == null) {
                    return;
                }
                ImageSize.dataBuffer = new RandomAccessBuffer(ResourceLoader.gameClient.dataFile,
                        5200, 0);
                ParamTable.indexBuffer = new RandomAccessBuffer(ResourceLoader.gameClient.indexFile,
                        6000, 0);
                OptionMenu.diskCache = new CacheFile(0, ImageSize.dataBuffer,
                        ParamTable.indexBuffer, 1000000);
                ResourceLoader.gameClient.dataFile = null;
                ResourceLoader.gameClient.indexFile = null;
            } catch (IOException e) {
                ImageSize.dataBuffer = null;
                ParamTable.indexBuffer = null;
            }
        } catch (RuntimeException e1) {
            throw WrappedException.wrap(e1,
                    new StringBuffer("s.H(").append(c != null ? "{...}" : "null").append(',').append(url != null ? "{...}" : "null").append(',').append(guard).append(')').toString());
        }
    }

    static String labels[] = new String[100];
    static String messages[] = {
        "Please enter the number of items to withdraw",
        "and press enter"
    };

    /**
     * A non-zero flush calls reset before the new head is set. The lock keeps updateStream from
     * seeing a half-changed head.
     */
    final synchronized void setHead(int flush, SampleSource head) {
        try {
            if (flush != 0) {
                reset();
            }
            this.head = head;
            setCount++;
        } catch (RuntimeException e) {
            throw WrappedException.wrap(e,
                    new StringBuffer("s.M(").append(flush).append(',').append(head != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Set to 32 in the constructor. It caps the sum of getAvailable over one level pass.
     */
    private int maxLoad;
    static int insertCount;

    /**
     * Zeroes count slots of buffer, or twice as many in stereo, before head renders into it. When
     * delay runs out, it first runs the level pass.
     */
    private final void fillSamples(int[] buffer, int count) {
        int length = count;
        if (AudioState.stereo) {
            length <<= 1;
        }
        ByteCopy.clear(buffer, 0, length);
        delay -= count;
        // delay counts down by samples rendered. When it runs out, the level pass runs and is
        // re-armed by outputRate >> 4, for example 1378 at 22050.
        if (head != null && delay <= 0) {
            delay += MiscUtil.outputRate >> 4;
            Node.prepare(head, -26054);
            // The head is queued at the level given by its own getMaxLevel, so it lands in queue
            // level >> 5.
            insert(717179557, head, head.getMaxLevel());
            int total = 0;
            // Each bit of mask marks a queue that may still hold work. For pass >= 0, queue pass
            // is visited at depth 0. For a negative pass, bit is pass & 3 and depth is -(pass >>
            // 2), so -1 gives queue 3 at depth 1 and -5 gives queue 3 at depth 2.
            int mask = 255;
            int pass = 7;
            // walk the queues by level until the mixed amount reaches maxLoad
            mixing:
            for (; mask != 0; pass--) {
                int bit;
                int depth;
                if (pass < 0) {
                    bit = pass & 0x3;
                    depth = -(pass >> 2);
                } else {
                    bit = pass;
                    depth = 0;
                }
                // mask never goes above 255, so only bit and bit + 4 can be set. Pass 3, for
                // example, visits queue 3 at depth 0 and then queue 7 at depth 1.
                for (int bits = (mask >>> bit & 0x11111111); bits != 0;
                        bits >>>= 4) {
                    if ((bits & 0x1) != 0) {
                        mask &= ~(1 << bit);
                        SampleSource prev = null;
                        SampleSource source = queues[bit];
                        while (source != null) {
                            AudioChannel owner = source.owner;
                            // A source whose owner's load already exceeds depth is passed over and
                            // its bit stays set. A later pass retries it with a higher depth.
                            if (owner != null && owner.load > depth) {
                                mask |= 1 << bit;
                                prev = source;
                                source = source.nextSource;
                            } else {
                                source.active = true;
                                // The active source's getAvailable value counts toward both the
                                // pass total and its owner's load, which can then defer other
                                // sources of the same owner.
                                int available = source.getAvailable();
                                total += available;
                                if (owner != null) {
                                    owner.load += available;
                                }
                                // The whole pass stops once maxLoad, which is 32, is reached.
                                if (total >= maxLoad) {
                                    break mixing;
                                }
                                SampleSource child = source.firstChild();
                                if (child != null) {
                                    // A child's level is the parent's level times the child's
                                    // getMaxLevel, shifted right by 8. For example, 200 * 128 >> 8
                                    // = 100, which goes to queue 100 >> 5 = 3.
                                    int parentLevel = source.level;
                                    while (child != null) {
                                        insert(717179557, child,
                                                parentLevel * child.getMaxLevel()
                                                >> 8);
                                        child = source.nextChild();
                                    }
                                }
                                // The visited source is unlinked from its queue. When it was the
                                // last one, the tail moves back to prev, which may be null.
                                SampleSource nextSrc = source.nextSource;
                                source.nextSource = null;
                                if (prev == null) {
                                    queues[bit] = nextSrc;
                                } else {
                                    prev.nextSource = nextSrc;
                                }
                                if (nextSrc == null) {
                                    tails[bit] = prev;
                                }
                                source = nextSrc;
                            }
                        }
                    }
                    bit += 4;
                    depth++;
                }
            }
            // Every queue is emptied and its links cleared, including sources left queued when the
            // pass broke off at maxLoad, so the next pass starts fresh.
            for (int slot = 0; slot < 8; slot++) {
                SampleSource node = queues[slot];
                tails[slot] = queues[slot] = null;
                while (node != null) {
                    SampleSource next = node.nextSource;
                    node.nextSource = null;
                    node = next;
                }
            }
        }
        if (delay < 0) {
            delay = 0;
        }
        // Head renders count samples at index 0, over the cleared buffer.
        if (head != null) {
            head.fillSamples(buffer, 0, count);
        }
        // updateStream measures its lag from this time.
        lastTime = TimeUtil.now(false);
    }

    /**
     * Here it only counts calls. updateStream, close and setHead all call it.
     */
    void reset() {
        try {
            resetCount++;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception,
                    new StringBuffer("s.E(").append(')').toString());
        }
    }

    /**
     * Advanced by 256000 / outputRate per skipped block in updateStream, and set to the clock
     * after each rendered block.
     */
    private long lastTime;
    private boolean closed;
    int output[];
    /**
     * Added to targetLevel to form the fill threshold in updateStream.
     */
    int minLevel;
    private int targetLevel;
    private SampleSource[] tails;
    private int prevLevel;
    private boolean dirty;
    private long nextCheck;
    private long timeout;
    private SampleSource[] queues;
    private int maxLevel;
    static int[] mixBuffer = new int[2048];
    static int attachCount;
    static int sampleTable[];
    static int pauseCount;
    static int updateCount;
    static int resetCount;
    static int setCount;
    /**
     * Between 0 and 16384. updateStream grows it in steps of 1024 when the threshold gets too
     * close.
     */
    int bufferLevel;
    static int closeCount;
    static int tickCount;
    static String[] statusLines;
    static int[] pitchTable;
    private SampleSource head;
    /**
     * A countdown in samples. At 0 or below, the level pass runs in fillSamples, and it never
     * stays below 0.
     */
    private int delay;
    private int lastLevel;
    static int checkCount;
    static int readStringCount;
    static int capacityCount;
    static int consumeCount;

    /**
     * There are eight queues because levels 0..255 map to level >> 5 = 0..7.
     */
    public AudioStream() {
        closed = false;
        lastTime = TimeUtil.now(false);
        maxLoad = 32;
        tails = new SampleSource[8];
        queues = new SampleSource[8];
        dirty = true;
        prevLevel = 0;
        nextCheck = 0L;
        maxLevel = 0;
        delay = 0;
        lastLevel = 0;
        timeout = 0L;
    }
}

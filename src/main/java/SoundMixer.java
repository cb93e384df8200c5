/*
 * Keeps a ring of nodes with the newest first, builds audio streams and draws textured spans.
 * linkNode puts each node straight after the sentinel. getNextNode returns that first node and
 * parks cursor on its successor; repeated getNextCursorNode calls then walk on until they reach
 * the sentinel and return null. createStream needs MiscUtil.outputRate to be set, builds a stream
 * for channel 0 or 1, and stores it in ResourceLoader.audioThread when that thread exists. Each
 * method except the constructor bumps a static call counter, and every method rethrows a
 * RuntimeException wrapped in WrappedException with its arguments.
 */
import java.awt.Component;

/**
 * Keeps a circular doubly linked list of Node around a sentinel, plus the static helpers
 * drawTranslucentTexturedSpan and createStream.
 */
final class SoundMixer {

    /**
     * Counts getNextCursorNode calls. renderCount, createCount, linkCount and accessCount below
     * count calls to the other methods.
     */
    static int pollCount;

    /**
     * Starts a walk over the ring. It returns sentinel.next, which is the most recently linked
     * node, or null when the ring is empty. It also sets cursor so that getNextCursorNode carries
     * on from the second node.
     */
    final Node getNextNode(int guard) {
        try {
            accessCount++;
            Node first = sentinel.next;
            // Throws ArithmeticException, wrapped below, unless (68 - guard) / 46 is non-zero, which
            // holds only for guard <= 22 or guard >= 114.
            int discarded = -86 / ((68 - guard) / 46);
            // sentinel.next is the sentinel itself only when the ring is empty. getNextCursorNode
            // needs a non-null cursor, so getNextNode must be called again before using it.
            if (sentinel == first) {
                cursor = null;
                return null;
            } else {
                // Example: link A and then B, so the ring runs sentinel, B, A. This returns B and
                // leaves cursor on A; getNextCursorNode then returns A, and on the call after
                // that, null.
                cursor = first.next;
                return first;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.C(")).append(guard).append(')').toString());
        }
    }

    /**
     * Draws length pixels into buffer from offset. Texture coordinates are found by perspective
     * division, u = width / div and v = height / div shifted left 7, at every 16-pixel boundary,
     * and are stepped linearly by du and dv2 in between. Each pixel is the existing pixel halved
     * byte by byte through masks, plus a lut entry shifted right by w >> 23. Per block, width,
     * height and div advance by dwidth, dheight and dv; per group of four pixels, w advances by
     * dw.
     */
    static final void drawTranslucentTexturedSpan(int div, int height, int[] lut, int dheight, byte guard, int u, int dw, int[] buffer, int dwidth, int w, int length, int offset, int v, int width, int dv) {
        int flowFlag = client.flowFlag;
        try {
            renderCount++;
            // ~length >= -1 holds for length <= 0, so a span that is empty or negative writes
            // nothing.
            if (~length >= -1)
                return;
            int v2 = 0;
            int u2 = 0;
            // Throws ArithmeticException, wrapped below, unless (27 - guard) / 60 is non-zero,
            // i.e. guard <= -33 or guard >= 87.
            int check = 20 / ((27 - guard) / 60);
            // ~div != -1 means div != 0. With div 0 the u and v passed in are kept, so nothing is
            // divided by zero.
            if (~div != -1) {
                u = width / div << 1208064263;
                v = height / div << 2101097991;
            }
            int shift = 0;
            // ~v <= -1 means v >= 0. v is clamped to 0..16256 (127 << 7) so that v >> 7 stays
            // within 0..127. u is not clamped, because only u & 16256 is ever used.
            if (~v <= -1) {
                if (v > 16256) {
                    v = 16256;
                    if (flowFlag != 0)
                        v = 0;
                }
            } else
                v = 0;
            // Moves the numerators and div to the end of the first 16-pixel block, so u2 and v2
            // are the coordinates there.
            width += dwidth;
            div += dv;
            height += dheight;
            if (div != 0) {
                u2 = width / div << -2069824025;
                v2 = height / div << -2062099225;
            }
            if (v2 >= 0) {
                if (v2 > 16256) {
                    v2 = 16256;
                    if (flowFlag != 0)
                        v2 = 0;
                }
            } else
                v2 = 0;
            // Java reduces these shift distances mod 32, and both give >> 4, so du and dv2 are
            // per-pixel steps across 16 pixels. For example, u 0 and u2 1280 give du 80.
            int du = u2 + -u >> 266533956;
            int dv2 = v2 + -v >> -1953417596;
            // Full blocks of 16 pixels; the remaining (length & 15) pixels are drawn one by one
            int blocks = length >> 496690020;
            // With flowFlag 0 the loop alternates. A true checkBlocks checks for remaining blocks; a
            // false one draws a block of 16 and sets checkBlocks back to true.
            boolean checkBlocks = !(flowFlag != 0);
            for (;;) {
                if (checkBlocks) {
                    // ~blocks >= -1 means blocks <= 0. Once every block is drawn, this loop draws
                    // the length & 15 leftover pixels and then returns. For example, length 37
                    // gives 2 blocks and 5 leftover pixels.
                    if (~blocks >= -1) {
                        int index = 0;
                        boolean tail = !(flowFlag != 0);
                        for (;;) {
                            if (tail) {
                                if ((0xf & length) <= index)
                                    return;
                                tail = false;
                            } else {
                                // On every fourth leftover pixel, counting from the first, the lut
                                // shift is reread from w >> 23, bits 21 and 22 of w replace
                                // everything in v above its low 14 bits, and w advances. This
                                // matches the per-group updates inside a block.
                                if ((3 & index) == 0) {
                                    shift = w >> 1716464247;
                                    v = (v & 0x3fff) + (0x600000 & w);
                                    w += dw;
                                }
                                // offset++ on the left runs before the right side is evaluated, so
                                // buffer[offset - 1] is the element being overwritten. The lut
                                // index is (u & 16256) + (v >> 7): u gives a multiple of 128, v
                                // adds 0..127, and the bits of w carried in v add a multiple of
                                // 16384.
                                buffer[offset++] = (ArchiveUnpacker.bitAnd(buffer[offset - 1], 16711423) >> -2119785599)
                                        + (lut[ArchiveUnpacker.bitAnd(16256, u) + (v >> 2011444839)] >>> shift);
                                v += dv2;
                                u += du;
                                index++;
                                tail = true;
                            }
                        }
                    }
                    checkBlocks = false;
                } else {
                    // A block is four groups of four pixels. Each group takes its lut shift from w
                    // >> 23 and its lut section from bits 21..22 of w, and advances w by dw once.
                    v += 0x600000 & w;
                    int shift1 = w >> -1282422025;
                    // The - -x form is plain addition: the texel shifted right by shift1, plus
                    // half of the existing pixel.
                    buffer[offset++] = (lut[(v >> -555911001) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift1)
                            - -ArchiveUnpacker.bitAnd(8355711, buffer[offset - 1] >> 511128385);
                    w += dw;
                    u += du;
                    v += dv2;
                    buffer[offset++] = (ArchiveUnpacker.bitAnd(buffer[offset - 1], 16711423) >> -1819575903)
                            + (lut[(v >> -648190137) + ArchiveUnpacker.bitAnd(16256, u)] >>> shift1);
                    v += dv2;
                    u += du;
                    buffer[offset++] = (lut[(v >> -1426906617) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift1)
                            - -(ArchiveUnpacker.bitAnd(buffer[offset - 1], 16711423) >> 1543137409);
                    v += dv2;
                    u += du;
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(16256, u) + (v >> 1744924519)] >>> shift1)
                            - -(ArchiveUnpacker.bitAnd(buffer[offset - 1], 16711423) >> 1180723169);
                    u += du;
                    v = (w & 0x600000) + (0x3fff & v + dv2);
                    int shift2 = w >> -363012297;
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(16256, u) + (v >> 1162325767)] >>> shift2)
                            + ArchiveUnpacker.bitAnd(8355711, buffer[offset - 1] >> 716190817);
                    w += dw;
                    u += du;
                    v += dv2;
                    buffer[offset++] = (lut[(v >> -362447065) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift2)
                            - -(ArchiveUnpacker.bitAnd(16711423, buffer[offset - 1]) >> -1711319839);
                    u += du;
                    v += dv2;
                    buffer[offset++] = ArchiveUnpacker.bitAnd(8355711, buffer[offset - 1] >> 1453854753)
                            + (lut[(v >> -1176901401) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift2);
                    v += dv2;
                    u += du;
                    buffer[offset++] = (lut[(v >> 1435238567) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift2)
                            + ArchiveUnpacker.bitAnd(buffer[offset - 1] >> -2123695935, 8355711);
                    u += du;
                    int stepV1 = v + dv2;
                    int shift3 = w >> 1924141207;
                    v = (w & 0x600000) + (0x3fff & stepV1);
                    buffer[offset++] = (lut[(v >> 1974269063) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift3)
                            + ArchiveUnpacker.bitAnd(buffer[offset - 1] >> -1048186175, 8355711);
                    w += dw;
                    u += du;
                    v += dv2;
                    buffer[offset++] = (lut[(v >> 797721831) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift3)
                            - -(ArchiveUnpacker.bitAnd(16711423, buffer[offset - 1]) >> -740412543);
                    u += du;
                    v += dv2;
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(u, 16256) - -(v >> -2132110425)] >>> shift3)
                            + (ArchiveUnpacker.bitAnd(16711423, buffer[offset - 1]) >> -1667923423);
                    u += du;
                    v += dv2;
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(u, 16256) + (v >> -438483929)] >>> shift3)
                            + ArchiveUnpacker.bitAnd(8355711, buffer[offset - 1] >> 1114292129);
                    int stepV2 = v + dv2;
                    u += du;
                    shift = w >> 87753399;
                    v = (0x600000 & w) + (0x3fff & stepV2);
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(u, 16256) + (v >> -1338019897)] >>> shift)
                            - -(ArchiveUnpacker.bitAnd(16711422, buffer[offset - 1]) >> 953000577);
                    w += dw;
                    u += du;
                    v += dv2;
                    buffer[offset++] = (lut[ArchiveUnpacker.bitAnd(u, 16256) + (v >> -1236768601)] >>> shift)
                            + (ArchiveUnpacker.bitAnd(16711422, buffer[offset - 1]) >> 1975985825);
                    v += dv2;
                    u += du;
                    buffer[offset++] = (ArchiveUnpacker.bitAnd(16711423, buffer[offset - 1]) >> 670458497)
                            + (lut[ArchiveUnpacker.bitAnd(u, 16256) - -(v >> 1144528903)] >>> shift);
                    u += du;
                    v += dv2;
                    buffer[offset++] = (ArchiveUnpacker.bitAnd(buffer[offset - 1], 16711422) >> -645394207)
                            + (lut[(v >> 487739943) + ArchiveUnpacker.bitAnd(u, 16256)] >>> shift);
                    // At the end of a block, the numerators and div advance by one block and u and
                    // v jump to the exact values computed for this block's end. The next end point
                    // is then divided out, so rounding from the >> 4 steps does not build up
                    // across blocks.
                    width += dwidth;
                    height += dheight;
                    u = u2;
                    v = v2;
                    div += dv;
                    // Only a non-zero div is divided by. Otherwise u2 and v2 keep the values of
                    // the block just drawn, which makes du and dv2 both 0.
                    if (div != 0) {
                        v2 = height / div << 1588942183;
                        u2 = width / div << -1569946329;
                    }
                    clamp: {
                        // ~v2 > -1 means v2 < 0.
                        if (~v2 > -1) {
                            v2 = 0;
                            if (flowFlag == 0)
                                break clamp;
                        }
                        if (v2 > 16256)
                            v2 = 16256;
                    }
                    dv2 = -v + v2 >> -1051335260;
                    du = -u + u2 >> -1870080700;
                    blocks--;
                    checkBlocks = true;
                }
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.B(")).append(div).append(',').append(height).append(',').append(lut != null ? "{...}" : "null").append(',').append(dheight).append(',').append(guard).append(',').append(u).append(',').append(dw).append(',').append(buffer != null ? "{...}" : "null").append(',').append(dwidth).append(',').append(w).append(',').append(length).append(',').append(offset).append(',').append(v).append(',').append(width).append(',').append(dv).append(')').toString());
        }
    }

    /**
     * Holds no data and marks both ends of the ring, so the ring is empty exactly when
     * sentinel.next is the sentinel. The constructor must link it to itself before linkNode reads
     * sentinel.next.
     */
    Node sentinel = new Node();
    static int renderCount;
    static int createCount;

    /**
     * Pushes newNode at the front, straight after the sentinel, so it is the next node getNextNode
     * returns. On an empty ring, newNode.next becomes the sentinel, and then sentinel.next and
     * sentinel.prev both become newNode.
     */
    final void linkNode(byte guard, Node newNode) {
        try {
            // A node still linked elsewhere is unlinked first, or its old neighbours would keep
            // pointing at it. With guard 123, 0x7b ^ guard passes 0.
            if (newNode.prev != null)
                newNode.unlink(0x7b ^ guard);
            linkCount++;
            newNode.prev = sentinel;
            // guard must be 123. Any other value calls createStream with channel 40, which throws on
            // every path, and the exception is wrapped below.
            if (guard != 123)
                createStream(null, null, 97, true, 40);
            // sentinel.next has to be read here, before the next line overwrites it through
            // newNode.prev. Otherwise the old first node would drop out of the ring.
            newNode.next = sentinel.next;
            newNode.prev.next = newNode;
            newNode.next.prev = newNode;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.A(")).append(guard).append(',').append(newNode != null ? "{...}" : "null").append(')').toString());
        }
    }

    /**
     * Holds 256 ints. getNextCursorNode sets it to null whenever its guard is 36 or less.
     */
    static int[] scratchBuffer = new int[256];
    static int linkCount;
    /**
     * The node getNextCursorNode will return next. It is null before the first getNextNode and
     * after a walk reaches the sentinel.
     */
    private Node cursor;
    static int accessCount;

    /**
     * Builds an AudioStream for channel 0 or 1. It first instantiates class e reflectively; if
     * anything in that setup throws, it builds a HandleWrapper from archive instead; if that also
     * throws, it returns a bare new AudioStream. When the audio thread exists, the stream is
     * stored in its streams[channel].
     */
    static final AudioStream createStream(ArchiveLoader archive, Component component, int level, boolean flag, int channel) {
        try {
            createCount++;
            // MiscUtil.outputRate must be non-zero before any stream is made.
            if (~MiscUtil.outputRate == -1)
                throw new IllegalStateException();
            // ~channel <= -1 and ~channel > -3 hold for 0 <= channel < 2. Any other channel, such
            // as the 40 that linkNode passes, reaches the IllegalArgumentException at the end,
            // provided outputRate is set.
            if (~channel <= -1 && ~channel > -3) {
                // Both paths use level as minLevel, so it is first raised to at least 256.
                if (level < 256)
                    level = 256;
                try {
                    AudioStream stream = (AudioStream) Class.forName("e").newInstance();
                    stream.minLevel = level;
                    // output gets 256 ints, or 512 when AudioState.stereo is true.
                    stream.output = new int[256 * (AudioState.stereo ? 2 : 1)];
                    stream.attach(component);
                    // level is rounded down to a multiple of 1024 and 1024 is added; the next
                    // check caps anything above 16384. Level 256 gives 1024, 3000 gives 3072, and
                    // 20000 gives 16384.
                    stream.bufferLevel = 1024 + (level & 0xfffffc00);
                    if (~stream.bufferLevel < -16385)
                        stream.bufferLevel = 16384;
                    stream.pause(stream.bufferLevel);
                    // The audio thread is made only while it is null and ListUtils.audioPriority is above
                    // 0, and it is then given archive.
                    if (ListUtils.audioPriority > 0 && ResourceLoader.audioThread == null) {
                        ResourceLoader.audioThread = new AudioState();
                        ResourceLoader.audioThread.host = archive;
                        archive.startThread(ListUtils.audioPriority, (byte) -101, ResourceLoader.audioThread);
                    }
                    if (ResourceLoader.audioThread != null) {
                        // A channel that already holds a stream throws here. Inside this try, that
                        // sends control to the fallback, which throws the same way, so the call
                        // ends by returning the bare stream.
                        if (ResourceLoader.audioThread.streams[channel] != null)
                            throw new IllegalArgumentException();
                        ResourceLoader.audioThread.streams[channel] = stream;
                    }
                    return stream;
                } catch (Throwable throwable) {
                    try {
                        AudioStream fallback = new HandleWrapper(archive, channel);
                        fallback.output = (new int[256 * (AudioState.stereo ? 2 : 1)]);
                        fallback.minLevel = level;
                        fallback.attach(component);
                        // With flag false the span call runs, but its length of -79 makes it
                        // return at its first check, so it only increments renderCount.
                        if (!flag)
                            drawTranslucentTexturedSpan(6, -61, null, 0, (byte) -15, 3, -62, null, 117, 29, -79, 115, 26, 24, -76);
                        // The fallback always uses the capped buffer level of 16384, whatever
                        // level was requested.
                        fallback.bufferLevel = 16384;
                        fallback.pause(fallback.bufferLevel);
                        if (~ListUtils.audioPriority < -1 && ResourceLoader.audioThread == null) {
                            ResourceLoader.audioThread = new AudioState();
                            ResourceLoader.audioThread.host = archive;
                            archive.startThread(ListUtils.audioPriority, (byte) -128, ResourceLoader.audioThread);
                        }
                        if (ResourceLoader.audioThread != null) {
                            if (ResourceLoader.audioThread.streams[channel] != null)
                                throw new IllegalArgumentException();
                            ResourceLoader.audioThread.streams[channel] = fallback;
                        }
                        return fallback;
                    } catch (Throwable throwable2) {
                        // None of the setup above is applied to this stream, and it is not stored
                        // in streams.
                        return new AudioStream();
                    }
                }
            }
            throw new IllegalArgumentException();
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.D(")).append(archive != null ? "{...}" : "null").append(',').append(component != null ? "{...}" : "null").append(',').append(level).append(',').append(flag).append(',').append(channel).append(')').toString());
        }
    }

    /**
     * Returns the node at cursor and moves cursor to that node's successor; at the sentinel it
     * returns null and clears cursor. cursor must have been set by getNextNode: if cursor is null,
     * node.next throws a NullPointerException, which is wrapped.
     */
    final Node getNextCursorNode(byte guard) {
        try {
            pollCount++;
            if (guard <= 36)
                scratchBuffer = null;
            Node node = cursor;
            if (sentinel == node) {
                cursor = null;
                return null;
            } else {
                cursor = node.next;
                return node;
            }
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.E(")).append(guard).append(')').toString());
        }
    }

    /**
     * The self-links form the empty ring, so linkNode and getNextNode find the sentinel in
     * sentinel.next rather than null.
     */
    public SoundMixer() {
        try {
            sentinel.prev = sentinel;
            sentinel.next = sentinel;
        } catch (RuntimeException runtimeexception) {
            throw WrappedException.wrap(runtimeexception, (new StringBuffer("fa.<init>(")).append(')').toString());
        }
    }
}

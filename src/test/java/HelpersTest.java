/*
 * Checks small helpers through worked values: the base-37 name hash, the clamped percentage sum
 * and RGB packing. It also checks stack-trace formatting with WrappedException labels, and
 * SoundMixer's linked node list as walked through its cursor.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelpersTest {

    @Test
    void hashNameIsBase37OfTheCleanedName() {
        // Letters count 1 to 26 whatever their case, digits count 27 to 36 (so z0 gives 26*37+27),
        // and a space counts 0, as in A b9 giving the digits 1, 0, 2, 36.
        assertEquals(1L, MiscUtil.hashName((byte) -50, "a"));
        // Only b, o and b contribute digits here.
        assertEquals(2 * 37 * 37 + 15 * 37 + 2, MiscUtil.hashName((byte) -50, "_Bob-"));
        assertEquals(37 * 37 * 37 + 2 * 37 + 36, MiscUtil.hashName((byte) -50, "A b9"));
        assertEquals(26 * 37 + 27, MiscUtil.hashName((byte) -50, "z0"));
        long twelve = 0;
        for (int i = 0; i < 12; i++) {
            twelve = twelve * 37 + 1;
        }
        // Only the first 12 characters count: the twelve a's make the expected value and the final
        // z is dropped.
        assertEquals(twelve, MiscUtil.hashName((byte) -50, "aaaaaaaaaaaaz"));
    }

    @Test
    void sumWeightedClampsModifierAndFloorsPercent() {
        // percents 80, 90, 100 of 7 give 5 + 6 + 7; descending 80, 70, 60 give 5 + 4 + 4
        assertEquals(18, WeightedSum.sumWeighted(3, (byte) 84, 10, 7, 2, 50, 5, true));
        assertEquals(13, WeightedSum.sumWeighted(3, (byte) 84, 10, 7, 2, 50, 5, false));
        // modifier 500 and 600 clamp to 100: 150% twice
        assertEquals(300, WeightedSum.sumWeighted(2, (byte) 84, 100, 100, 0, 50, 5, true));
        // modifier -500 clamps to -100, 50 - 100 floors to 10%
        assertEquals(20, WeightedSum.sumWeighted(2, (byte) 84, 100, 100, 5, 50, 0, true));
        // base 5 with no modifier floors to 10%
        assertEquals(10, WeightedSum.sumWeighted(1, (byte) 84, 0, 100, 0, 5, 0, true));
        // A count of 0 sums no terms and gives 0.
        assertEquals(0, WeightedSum.sumWeighted(0, (byte) 84, 10, 7, 2, 50, 5, true));
    }

    @Test
    void cacheHashPacksRgbAndCarries() {
        assertEquals(0x123456, CacheFile.packRgb(99, 0x12, 0x34, 0x56));
        // The channels are combined by adding shifted values, so a green of 256 carries into red:
        // 0x010000 + 0x010000 + 0x01 = 0x020001.
        assertEquals(0x020001, CacheFile.packRgb(99, 1, 256, 1));
    }

    /**
     * A fixed two-frame trace keeps the formatted text predictable: one frame has a file and line,
     * the other has neither.
     */
    private static IllegalStateException plain() {
        IllegalStateException e = new IllegalStateException("bad");
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement("Foo", "bar", "Foo.java", 12),
                new StackTraceElement("Baz", "qux", null, -1)});
        return e;
    }

    @Test
    void formatStackTraceListsFramesAfterTheWrappedDetail() throws Exception {
        // A frame shows its line number only when it has one, and the frames are followed by a bar
        // and the exception's own text.
        String frames = "Foo.bar:12 Baz.qux | java.lang.IllegalStateException: bad";
        assertEquals(frames, DataReader.formatStackTrace(-24163, plain()));
        WrappedException w = WrappedException.wrap(WrappedException.wrap(plain(), "ia.B(1)"), "t.A(2)");
        // The labels come first, innermost wrap first, and the cause's trace follows them.
        assertEquals("ia.B(1) t.A(2) | " + frames, DataReader.formatStackTrace(-24163, w));
    }

    @Test
    void wrapKeepsCauseAndAddsEachLabel() {
        byte[] keyBytes = MiscUtil.keyBytes;
        int index = RenderState.keyBytesPosition;
        // A null key buffer makes the read throw, and that exception is then wrapped.
        MiscUtil.keyBytes = null;
        RenderState.keyBytesPosition = 0;
        try {
            WrappedException w = assertThrows(WrappedException.class, () -> ListUtils.readShortValue(100));
            // The inner call's label comes before the outer call's label.
            assertEquals("ua.A(null,92,0) t.B(100)", w.detail);
            assertInstanceOf(NullPointerException.class, w.cause);
            // Wrapping a WrappedException returns the same object with the new label appended.
            assertSame(w, WrappedException.wrap(w, "x"));
            assertEquals("ua.A(null,92,0) t.B(100) x", w.detail);
        } finally {
            MiscUtil.keyBytes = keyBytes;
            RenderState.keyBytesPosition = index;
        }
    }

    /**
     * Collects nodes in cursor order: getNextNode starts the walk and getNextCursorNode continues
     * it until it returns null.
     */
    private static List<Node> walk(SoundMixer m) {
        List<Node> seen = new ArrayList<>();
        for (Node n = m.getNextNode(-9); n != null; n = m.getNextCursorNode((byte) 47)) {
            seen.add(n);
        }
        return seen;
    }

    @Test
    void listLinksInsertsMovesAndUnlinks() {
        SoundMixer m = new SoundMixer();
        assertEquals(List.of(), walk(m));
        Node a = new Node(), b = new Node(), c = new Node();
        m.linkNode((byte) 123, a);
        m.linkNode((byte) 123, b);
        ListUtils.insertNode(c, a, 9);
        // A later link comes first in walk order, and insertNode places c directly before a.
        assertEquals(List.of(b, c, a), walk(m));
        m.linkNode((byte) 123, a);
        ListUtils.insertNode(b, m.sentinel, 9);
        // Linking a again moves it to the front without duplicating it, and inserting before the
        // sentinel puts b last.
        assertEquals(List.of(a, c, b), walk(m));
        c.unlink(0);
        assertNull(c.next);
        assertNull(c.prev);
        // Unlinking a node that is already unlinked does nothing.
        c.unlink(0);
        assertEquals(List.of(a, b), walk(m));
        // the walk holds the next node, so the one returned may be unlinked
        for (Node n = m.getNextNode(-9); n != null; n = m.getNextCursorNode((byte) 47)) {
            n.unlink(0);
        }
        assertEquals(List.of(), walk(m));
        // The sentinel of an empty list points to itself both ways.
        assertSame(m.sentinel, m.sentinel.next);
        assertSame(m.sentinel, m.sentinel.prev);
    }
}

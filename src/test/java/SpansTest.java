import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/*
 * Each span is drawn at offset 1 of a 30-pixel row, up to its last pixel: one full block of 16
 * and a tail of 13, so the tail has three shade or gradient steps. The expected rows are built
 * from the documented rules; a blended pixel adds half of the old pixel it replaces.
 */
class SpansTest {

    /**
     * 29 pixels make one full block of 16 and a tail of 13.
     */
    static final int LEN = 29;

    static int[] row() {
        int[] r = new int[30];
        for (int i = 0; i < r.length; i++) {
            // Every pixel starts different, so one that is wrongly left alone or wrongly blended
            // shows up.
            r[i] = i * 0x9e3779b9;
        }
        return r;
    }

    static int put(int[] old, int p, int colour, boolean blend) {
        // The old pixel is at p + 1 because spans start at offset 1. Shifting right by one and
        // masking with 0x7f7f7f halves each of the three low bytes with no bit spilling into the
        // byte below.
        return blend ? colour + (old[p + 1] >> 1 & 0x7f7f7f) : colour;
    }

    // The colour steps once per four pixels: gradient index is bits 8..15 of coord + group * 4 * step.
    static int[] gradient(int coord, int step, int[] pal, boolean blend) {
        int[] old = row(), out = row();
        for (int p = 0; p < LEN; p++) {
            // With coord 0xfe80 and step 0x40 the index goes 0xfe, 0xff, then 0x10080 >> 8 & 255 =
            // 0, so it wraps.
            out[1 + p] = put(old, p, pal[(coord + p / 4 * 4 * step) >> 8 & 255], blend);
        }
        return out;
    }

    // Texture of 4 banks of side * side texels; some texels are 0 (transparent when opaque).
    static int[] texture(int bits) {
        // 4 banks of side * side texels: for bits 6 that is 4 << 12 = 16384.
        int[] t = new int[4 << 2 * bits];
        for (int i = 0; i < t.length; i++) {
            // Every third texel is 0, so the skipping of transparent texels is tested.
            t[i] = i % 3 == 0 ? 0 : i << 8 | 0x81;
        }
        return t;
    }

    /*
     * Perspective span: at the start and every 16 pixels the point (num / depth) << bits is worked
     * out (the column clamped to 0..max, the row masked with max), then nums and depth step on;
     * in between the point steps by a sixteenth of the way to the next one. The shade steps by
     * gStep per four pixels; shade >> sh is the texel's right shift and the two bits below sh
     * pick the bank.
     */
    static int[] perspective(int bits, int sh, int cN, int rN, int d, int cS, int rS, int dS, int shade,
            int gStep, int[] tex, boolean blend) {
        // The last column shifted into place: for bits 6 this is 63 << 6 = 4032.
        int max = (1 << bits) - 1 << bits;
        int[] old = row(), out = row();
        int nc = Math.min(max, cN / d << bits), nr = rN / d << bits;
        for (int b = 0; b * 16 < LEN; b++) {
            int c = nc, r = nr;
            cN += cS;
            rN += rS;
            d += dS;
            nc = Math.min(max, cN / d << bits);
            nr = rN / d << bits;
            // Dividing the gap by 16 gives the step per pixel; the arithmetic shift rounds
            // negative gaps down.
            int dc = nc - c >> 4, dr = nr - r >> 4;
            for (int i = 0; i < 16 && b * 16 + i < LEN; i++) {
                int p = b * 16 + i, s = shade + p / 4 * gStep;
                int t = tex[(c + i * dc >> bits) + (r + i * dr & max) + ((s >> sh - 2 & 3) << 2 * bits)] >>> (s >> sh);
                // Opaque drawing keeps the old pixel under a 0 texel; blended drawing always
                // writes.
                out[1 + p] = blend || t != 0 ? put(old, p, t, blend) : old[1 + p];
            }
        }
        return out;
    }

    static int[] palette() {
        int[] pal = new int[256];
        for (int i = 0; i < 256; i++) {
            pal[i] = i * 0x10101 + 0x10000000;
        }
        return pal;
    }

    @Test
    void fillScanlineStepsColourEveryFourPixelsAndWrapsIndex() {
        int[] out = row();
        CacheFile.fillScanline(0xfe80, 0, -LEN, -12664, 1, out, 0x40, palette());
        assertArrayEquals(gradient(0xfe80, 0x40, palette(), false), out);
    }

    @Test
    void transformBlocksAddsGradientToHalvedPixelsSteppingOncePerFour() {
        int[] out = row();
        MiscUtil.transformBlocks((byte) 6, 0, 1, -LEN, 0xfe80, palette(), out, 0x40);
        assertArrayEquals(gradient(0xfe80, 0x40, palette(), true), out);
    }

    // Column from 2 across a 16-pixel block, then clamped at the last column in the tail's block;
    // the shade runs through the four banks and then shifts by one.
    static void draw(int bits, int sh, boolean blend, Drawer drawer) {
        int side = 1 << bits;
        int[] out = row();
        // For bits 7 the column goes 20 / 10 = 2, then 804 / 11 = 73, then 1588 / 12 = 132, which
        // is clamped to 127.
        drawer.draw(out, texture(bits), 20, 30, 10, side * 6 + 16, 40, 1, 0, 1 << sh - 2);
        assertArrayEquals(perspective(bits, sh, 20, 30, 10, side * 6 + 16, 40, 1, 0, 1 << sh - 2,
                texture(bits), blend), out);
    }

    interface Drawer {
        void draw(int[] out, int[] tex, int cN, int rN, int d, int cS, int rS, int dS, int shade, int gStep);
    }

    @Test
    void drawTexturedSpan() {
        draw(7, 23, false, (out, tex, cN, rN, d, cS, rS, dS, shade, g) ->
                ScanlineRenderer.drawTexturedSpan(LEN, rS, d, 0, cN, out, g / 4, dS, cS, 1, 0, false, 0, rN,
                        tex, shade));
    }

    @Test
    void drawTexturedScanlines() {
        draw(6, 20, false, (out, tex, cN, rN, d, cS, rS, dS, shade, g) ->
                MiscUtil.drawTexturedScanlines(1, 0, shade, dS, 0, d, tex, cN, rS, 0, true, g / 4, LEN, rN, cS,
                        out));
    }

    @Test
    void drawTranslucentSpan() {
        draw(6, 20, true, (out, tex, cN, rN, d, cS, rS, dS, shade, g) ->
                IsaacRandom.drawTranslucentSpan(cS, -726961818, 0, rS, rN, cN, dS, tex, shade, out, g / 4, LEN,
                        0, d, 1));
    }

    // The column comes from height and dheight, the row from width; w steps by dw per four pixels.
    @Test
    void drawTranslucentTexturedSpan() {
        // This one is given g itself, where the other three are given g / 4.
        draw(7, 23, true, (out, tex, cN, rN, d, cS, rS, dS, shade, g) ->
                SoundMixer.drawTranslucentTexturedSpan(d, cN, tex, cS, (byte) 100, 0, g, out, rS, shade, LEN, 1, 0, rN, dS));
    }
}

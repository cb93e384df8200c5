/*
 * Checks IsaacRandom against an ISAAC implementation written in the test itself. Both are fed the
 * same four-int seed and compared over 512 outputs, which is two full batches of 256, so the first
 * batch and a regenerated one are both covered.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class IsaacRandomTest {

    /** Bob Jenkins' ISAAC: randinit with flag 1, then rand() handing out randrsl[255] down to 0. */
    private static int[] reference(int[] seed, int count) {
        int[] mm = new int[256];
        // The seed fills the first four words, and the other 252 stay 0.
        int[] rsl = Arrays.copyOf(seed, 256);
        int[] s = new int[8];
        Arrays.fill(s, 0x9e3779b9);
        for (int i = 0; i < 4; i++) {
            mix(s);
        }
        // Pass 0 mixes in the seed words, and pass 1 mixes in the table that pass 0 just filled.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 256; i += 8) {
                for (int j = 0; j < 8; j++) {
                    s[j] += pass == 0 ? rsl[i + j] : mm[i + j];
                }
                mix(s);
                System.arraycopy(s, 0, mm, i, 8);
            }
        }
        int aa = 0;
        int bb = 0;
        int cc = 0;
        int[] out = new int[count];
        for (int n = 0; n < count;) {
            // cc counts batches and feeds into bb before each batch.
            bb += ++cc;
            for (int i = 0; i < 256; i++) {
                int x = mm[i];
                int k = i & 3;
                // The shift pattern repeats every four words: left 13, right 6, left 2, right 16.
                aa ^= k == 0 ? aa << 13 : k == 1 ? aa >>> 6 : k == 2 ? aa << 2 : aa >>> 16;
                aa += mm[(i + 128) & 255];
                int y = mm[(x >>> 2) & 255] + aa + bb;
                mm[i] = y;
                rsl[i] = bb = mm[(y >>> 10) & 255] + x;
            }
            // Each batch is handed out from the last word down to the first.
            for (int i = 255; i >= 0 && n < count; i--) {
                out[n++] = rsl[i];
            }
        }
        return out;
    }

    /** mix(a..h): a ^= b << 11; d += a; b += c; b ^= c >>> 2; e += b; c += d; ... */
    private static void mix(int[] s) {
        // Positive entries shift left and negative entries shift right, unsigned.
        int[] shifts = {11, -2, 8, -16, 10, -4, 8, -9};
        for (int k = 0; k < 8; k++) {
            int n = shifts[k];
            s[k] ^= n > 0 ? s[(k + 1) & 7] << n : s[(k + 1) & 7] >>> -n;
            s[(k + 3) & 7] += s[k];
            s[(k + 1) & 7] += s[(k + 2) & 7];
        }
    }

    @Test
    void outputsMatchPublishedIsaac() {
        int[] seed = {0x12345678, -1, 42, 0x7fedcba9};
        IsaacRandom random = new IsaacRandom(seed);
        int[] actual = new int[512];
        for (int i = 0; i < 512; i++) {
            // next's guard divides by (guard + 17) / 39, so it must be 22 or more.
            actual[i] = random.next(22);
        }
        assertArrayEquals(reference(seed, 512), actual);
    }
}

/*
 * Checks packet-string decoding through a codec built from per-byte code lengths, name cleaning,
 * and CP-1252 conversion. The local encoder writes a length prefix and canonical codes that
 * decoding must read back exactly; the codec is static state reset after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TextTest {

    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final byte[] LENGTHS = new byte[256];

    static {
        // Six 3-bit codes, four 5-bit codes and 11 bits for the rest.
        Arrays.fill(LENGTHS, (byte) 11);
        for (char c : "tonea ".toCharArray()) {
            LENGTHS[c] = 3;
        }
        for (char c : "Hsl,".toCharArray()) {
            LENGTHS[c] = 5;
        }
    }

    @AfterEach
    void restore() {
        ListUtils.setCodec(0, null);
    }

    // Canonical codes (shorter first, equal lengths by value) after a one- or two-byte length.
    private static byte[] encode(byte[] text) {
        int[] codes = new int[256];
        // Codes count up within a length and double per extra bit: the six 3-bit values get 0 to
        // 5, the 5-bit ',' 'H' 'l' 's' get 24 to 27, and 11-bit codes start at 1792.
        int code = 0;
        for (int length = 1; length <= 32; length++, code <<= 1) {
            for (int value = 0; value < 256; value++) {
                if (LENGTHS[value] == length) {
                    codes[value] = code++;
                }
            }
        }
        int n = text.length;
        byte[] out = new byte[2 + n * 4];
        // Under 128 the length is one byte; otherwise two bytes of n + 32768, so 128 is written
        // 0x80 0x80 and the codes start at bit 16.
        int bit = n < 128 ? 8 : 16;
        out[0] = (byte) (n < 128 ? n : n + 32768 >> 8);
        out[1] = (byte) (n < 128 ? 0 : n);
        for (byte b : text) {
            int value = b & 0xff;
            for (int i = LENGTHS[value] - 1; i >= 0; i--, bit++) {
                if ((codes[value] >> i & 1) != 0) {
                    out[bit >> 3] |= 0x80 >> (bit & 7);
                }
            }
        }
        // "hello" takes 8 + 11 + 3 + 5 + 5 + 3 = 35 bits, so 5 bytes are kept.
        return Arrays.copyOf(out, (bit + 7) / 8);
    }

    @Test
    void packetStringsDecodeThroughTheInstalledCodec() {
        ListUtils.setCodec(0, new ClientConstants(LENGTHS));
        String base = "Hello, note: a café costs €5 — ok? ";
        // 127 and 128 cover both length forms.
        for (int n : new int[] {127, 128}) {
            String text = (base + base + base + base).substring(0, n);
            byte[] data = encode(text.getBytes(CP1252));
            ByteBuffer buffer = new ByteBuffer(data);
            assertEquals(text, WeightedSum.toText(buffer, (byte) -30));
            assertEquals(data.length, buffer.position);
            assertEquals(text.substring(0, 9), AudioStream.readPacketString(new ByteBuffer(data), 9, 0));
        }
    }

    @Test
    void badInputGivesCabbage() {
        byte[] data = encode("hello".getBytes(CP1252));
        ListUtils.setCodec(0, null);
        assertEquals("Cabbage", WeightedSum.toText(new ByteBuffer(data), (byte) -30));
        ListUtils.setCodec(0, new ClientConstants(LENGTHS));
        assertEquals("hello", WeightedSum.toText(new ByteBuffer(data), (byte) -30));
        // Two bytes hold the prefix and only 8 of the 27 code bits, so this is also expected to
        // give "Cabbage".
        assertEquals("Cabbage", WeightedSum.toText(new ByteBuffer(Arrays.copyOf(data, 2)), (byte) -30));
    }

    @Test
    void cleanNameTrimsSeparatorsAndLowersCase() {
        ClientConstants codec = new ClientConstants(LENGTHS);
        ListUtils.setCodec(0, codec);
        // Spaces, underscores, hyphens and the non-breaking space are dropped at the ends and
        // turned into '_' inside; twelve kept characters pass, thirteen give null.
        assertEquals("mod_ash", StringUtil.cleanName("  _Mod Ash-\u00a0", -10));
        assertEquals("a_b_c\u00e9", StringUtil.cleanName("-A_b-C\u00c9-", -10));
        assertEquals("ab", StringUtil.cleanName("a!b", -10));
        assertEquals("abcdefghijk9", StringUtil.cleanName(" ABCDEFGHIJK9 ", -10));
        assertNull(StringUtil.cleanName("abcdefghijklm", -10));
        assertNull(StringUtil.cleanName(" _-\u00a0", -10));
        assertNull(StringUtil.cleanName("", -10));
        assertNull(StringUtil.cleanName("!?", -10));
        assertSame(codec, CodecHolder.codec, "cleaning a name keeps the codec");
    }

    @Test
    void cp1252RoundTripsEveryDefinedCharacter() {
        StringBuilder all = new StringBuilder();
        for (int b = 0x20; b <= 0xff; b++) {
            String c = new String(new byte[] {(byte) b}, CP1252);
            if (c.charAt(0) != '\ufffd') {
                all.append(c);
            }
        }
        String text = all.toString();
        // 224 byte values from 0x20, less the 5 that windows-1252 leaves undefined in Java.
        assertEquals(224 - 5, text.length());
        byte[] bytes = new byte[text.length() + 3];
        assertEquals(text.length(), TextWidget.encodeCp1252(text.length(), (byte) 103, 0, 3, text, bytes));
        assertArrayEquals(text.getBytes(CP1252), Arrays.copyOfRange(bytes, 3, bytes.length));
        assertEquals(text, StringUtil.decodeString(3, bytes, text.length(), 0));
        byte[] lacking = new byte[3];
        // Only characters 1 to 3 are written; those without a CP-1252 byte become '?' (63) and €
        // becomes 0x80.
        TextWidget.encodeCp1252(4, (byte) 103, 1, 0, "x\u0100\u20ac\u4e00", lacking);
        assertArrayEquals(new byte[] {63, -128, 63}, lacking);
        assertEquals("?a", StringUtil.decodeString(0, new byte[] {(byte) 0x81, 'a'}, 2, 0));
    }
}

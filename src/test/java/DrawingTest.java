/*
 * Checks font loading and pixel drawing against the JDK. Fonts loaded into numbered slots are
 * measured against AWT FontMetrics, and QuickSort and TextWidget areas are checked pixel by pixel
 * after boxes, strings and widgets are drawn. Font data, slot flags and the load count are static,
 * so each test uses its own slots from 30 to 35, and restore() resets the two entries that one
 * test changes. A last test checks that QuickSort.sort moves values in step with their keys.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DrawingTest {

    /**
     * One client is shared by every test wherever a client argument is needed.
     */
    private final client applet = new client();

    @AfterEach
    void restore() {
        // Runs after every test so a set flag on slot 33 or the array planted in slot 34 cannot
        // carry over into later tests.
        SpriteImageSource.slotFlags[33] = false;
        FontStore.fontData[34] = null;
    }

    @Test
    void fontsLoadWithTextWidthsFromTheirGlyphs() {
        // A 1x1 area is enough because only its font queries are used.
        QuickSort area = new QuickSort(1, 1, 0, applet);
        String text = "Take Bones ~{x}£";
        int[] widths = new int[2];
        for (int style = 0; style < 2; style++) {
            int slot = 30 + style;
            assertTrue(IsaacRandom.loadFont(slot, (byte) 0, style == 0 ? "h12p" : "h12b", applet));
            // The expected values come from AWT's Helvetica 12 in the same style, so the loaded
            // font's height must equal the platform ascent and each glyph width must match the
            // platform's.
            FontMetrics metrics = applet.getFontMetrics(new Font("Helvetica", style, 12));
            assertEquals(metrics.getAscent(), area.getFontHeight(436523432, slot));
            int sum = 0;
            for (int i = 0; i < text.length(); i++) {
                int one = area.getTextWidth(slot, -30938, text.substring(i, i + 1));
                assertEquals(metrics.charWidth(text.charAt(i)), one);
                assertTrue(one > 0);
                sum += one;
                // Each prefix's width must equal the running sum of single-character widths, so
                // text width adds up character by character with no pairing adjustment.
                assertEquals(sum, area.getTextWidth(slot, -30938, text.substring(0, i + 1)));
            }
            widths[style] = sum;
        }
        assertTrue(widths[1] > widths[0], "bold is wider");
    }

    @Test
    void fontNameReloadsAndTooBigFontKeepsSlot() {
        IsaacRandom.loadFont(30, (byte) 0, "h12p", applet);
        byte[] plain = FontStore.fontData[30];
        // Loads are counted in a static total, so the checks below compare against this snapshot.
        int loads = IsaacRandom.fontCount;
        // "f12p" loads, then reloads the slot as "d12p".
        assertTrue(IsaacRandom.loadFont(32, (byte) 0, "f12p", applet));
        assertEquals(loads + 2, IsaacRandom.fontCount);
        assertArrayEquals(plain, FontStore.fontData[32]);
        // A bold load with the slot flag set reloads as "f12p" (and so "d12p"), clearing the flag.
        SpriteImageSource.slotFlags[33] = true;
        assertTrue(IsaacRandom.loadFont(33, (byte) 0, "h12b", applet));
        // Three more loads are counted: the bold name, then each of the two reloads.
        assertEquals(loads + 5, IsaacRandom.fontCount);
        assertFalse(SpriteImageSource.slotFlags[33]);
        assertArrayEquals(plain, FontStore.fontData[33]);
        // Glyphs that do not fit the buffer fail the load and leave the slot as it was.
        byte[] old = new byte[1];
        FontStore.fontData[34] = old;
        assertFalse(IsaacRandom.loadFont(34, (byte) 0, "h300p", applet));
        assertSame(old, FontStore.fontData[34]);
    }

    @Test
    void areaBlendsClippedBoxesAndDrawsItsPixels() {
        QuickSort area = new QuickSort(4, 3, 0, applet);
        // The expected array reads the arguments as x, width, y, height. After clipping, the first
        // box covers columns 0 to 1 of rows 1 to 2, and the second covers columns 1 to 3 of rows 0
        // to 1. Alpha 256 replaces a pixel and 128 blends it half and half. Blue over orange at
        // column 1, row 1 gives red 255*128/256 = 127 (0x7f), green 128*128/256 = 64 (0x40) and
        // blue 127, so 0x7f407f.
        area.fillBox(-2, 4, 1, 9, 0xff8000, -81, 256);
        area.fillBox(1, 9, -5, 7, 0x0000ff, -81, 128);
        assertArrayEquals(new int[] {0, 0x7f, 0x7f, 0x7f, 0xff8000, 0x7f407f, 0x7f, 0x7f,
            0xff8000, 0xff8000, 0, 0}, area.pixels);
        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        // draw copies the area at its offset, so pixel i lands at column 5 + i % 4, row 5 + i / 4.
        area.draw(image.getGraphics(), 5, 5);
        for (int i = 0; i < 12; i++) {
            assertEquals(area.pixels[i], image.getRGB(5 + i % 4, 5 + i / 4) & 0xffffff);
        }
        area.fillBox(0, 1, 0, 1, 0x00ff00, -81, 256);
        // A redraw after another fill shows the later change, while the pixel just outside the
        // copied block stays black.
        area.draw(image.getGraphics(), 5, 5);
        assertEquals(0x00ff00, image.getRGB(5, 5) & 0xffffff);
        assertEquals(0, image.getRGB(4, 4) & 0xffffff);
    }

    @Test
    void drawStringPutsGlyphsOnTheBaselineOverAShadow() {
        assertTrue(IsaacRandom.loadFont(35, (byte) 0, "h12p", applet));
        QuickSort area = new QuickSort(20, 20, 0, applet);
        Arrays.fill(area.pixels, 0x808080);
        // The text is drawn white with the shadow flag set over mid grey, so text, black shadow
        // and background can be told apart.
        area.drawString(0xffffff, "H", 35, true, 2, 14);
        int lowest = -1;
        int shadows = 0;
        for (int i = 0; i < 400; i++) {
            if (area.pixels[i] == 0xffffff) {
                lowest = i / 20;
                // Index i + 21 is one row down and one column right. Wherever the text is white,
                // that pixel must be text or black shadow, which puts the shadow one pixel down
                // and to the right.
                assertTrue(area.pixels[i + 21] == 0xffffff || area.pixels[i + 21] == 0);
            }
            shadows += area.pixels[i] == 0 ? 1 : 0;
        }
        // For y 14 the lowest white row is 13, so the glyphs end on the row above the given y.
        assertEquals(13, lowest);
        assertTrue(shadows > 0);
    }

    @Test
    void drawWidgetDispatchesEachRangeToItsDrawCall() {
        TextWidget widget = new TextWidget(120, 40, 0, applet);
        widget.owner = applet;
        // The widget and the applet are linked both ways before any drawing.
        applet.widget = widget;
        // type, then where the 5x4 box lands: sprite at x - 7 on the top row, player and npc at
        // 0, ground item at x - 72, teleport bubble at x - 9.
        int[][] cases = {{4999, 93, 0}, {5000, 0, 20}, {19999, 0, 20}, {20000, 0, 20},
            {39999, 0, 20}, {40000, 28, 20}, {49999, 28, 20}, {50000, 91, 20}};
        // Each range is tested at both of its edges, for example 4999 against 5000 and 39999
        // against 40000, so a shifted boundary moves the box and fails the check.
        for (int[] c : cases) {
            // The pixels are cleared for each case so that only that case's box is checked.
            Arrays.fill(widget.pixels, 0);
            widget.drawWidget(100, 20, 0x123456, c[0], 5, 4, 0, 0);
            int count = 0;
            for (int i = 0; i < widget.pixels.length; i++) {
                int px = i % 120;
                int py = i / 120;
                boolean inside = px >= c[1] && px < c[1] + 5 && py >= c[2] && py < c[2] + 4;
                // Every pixel outside the 5x4 box must stay 0, so a draw that spills even one
                // pixel fails.
                assertEquals(inside ? 0x123456 : 0, widget.pixels[i], "type " + c[0] + " at " + px + "," + py);
            }
        }
    }

    @Test
    void sortMovesValuesWithKeys() {
        int[] keys = {5, -3, 9, 5, 0, 12, -3, 7, 1, 5};
        Object[] values = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            values[i] = keys[i] + "#" + i;
        }
        // Indices 0 to 9 inclusive are sorted, and the keys include duplicates of -3 and 5.
        QuickSort.sort(0, values, keys, keys.length - 1, -1);
        assertArrayEquals(new int[] {-3, -3, 0, 1, 5, 5, 5, 7, 9, 12}, keys);
        for (int i = 0; i < keys.length; i++) {
            assertTrue(((String) values[i]).startsWith(keys[i] + "#"), values[i] + " with " + keys[i]);
        }
        // All ten tags are still present once each, so no swap copied one value over another.
        assertEquals(keys.length, Arrays.stream(values).distinct().count());
        int[] part = {9, 8, 7, 6, 5, 4};
        Object[] tags = {"9", "8", "7", "6", "5", "4"};
        // Only indices 1 to 4 are sorted: 8, 7, 6, 5 becomes 5, 6, 7, 8, while the 9 at index 0
        // and the 4 at index 5 stay where they are.
        QuickSort.sort(1, tags, part, 4, -1);
        assertArrayEquals(new int[] {9, 5, 6, 7, 8, 4}, part);
        assertArrayEquals(new Object[] {"9", "5", "6", "7", "8", "4"}, tags);
    }
}

/*
 * Keeps a width by height array of 0xRRGGBB pixels wrapped in an animated MemoryImageSource, so
 * draw only has to signal newPixels before painting. fillBox blends a colour into a clipped
 * rectangle, and drawString and getTextWidth walk the 9-byte glyph records in FontStore. loadGlyph
 * rasterises an AWT font character into CacheFile.buffer in that same record layout. The static
 * sort orders parallel key and value arrays, and convertChar maps characters to their name form.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

/**
 * The drawing area: width x height pixels behind an image, with boxes and text drawn into them.
 * Text uses the fonts in FontStore, where each glyph has a 9-byte record at
 * ArchiveUnpacker.glyphOffsets[c]: the offset of its pixels (3 bytes), its width and height, its
 * left offset, the font's ascent, its advance and a spare byte.
 */
class QuickSort {

    /**
     * Row-major: pixel (x, y) is pixels[y * width + x]. The colour model has no alpha mask, so the
     * top byte of each int is ignored.
     */
    int[] pixels;
    int width;
    int height;
    private Component component;
    private MemoryImageSource source;
    private Image image;

    static int fillCount;
    static int textCount;
    static int sortCount;
    static int glyphCount;
    static int convertCount;
    /**
     * Cleared by convertChar whenever its flag is false.
     */
    static String[] labels;

    QuickSort(int width, int height, int depth, Component component) {
        try {
            this.width = width;
            this.height = height;
            this.component = component;
            pixels = new int[width * height];
            // The scan size equals width, which matches the row-major layout; setAnimated lets
            // later newPixels calls push changes in the array to images already made from this
            // source.
            source = new MemoryImageSource(width, height, new DirectColorModel(32, 0xff0000, 0xff00, 0xff), pixels, 0, width);
            source.setAnimated(true);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.<init>(" + width + ',' + height + ',' + depth + ',' + (component != null ? "{...}" : "null") + ')');
        }
    }

    final void draw(Graphics graphics, int x, int y) {
        try {
            // Created once, on the first draw, and then reused; newPixels sends the array's
            // current contents before each paint.
            if (image == null) {
                image = component.createImage(source);
            }
            source.newPixels();
            graphics.drawImage(image, x, y, component);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.draw(" + (graphics != null ? "{...}" : "null") + ',' + x + ',' + y + ')');
        }
    }

    /**
     * Blends color over the box with alpha out of 256, clipped to the area.
     */
    final void fillBox(int x, int boxWidth, int y, int boxHeight, int color, int guard, int alpha) {
        try {
            if (guard != -81) {
                return;
            }
            fillCount++;
            // Clips the box to the area; a box wholly outside leaves start at or past end, and the
            // loops do nothing. Example: x = -5 and boxWidth = 20 on a 100-wide area fill columns
            // 0 to 14.
            int startX = Math.max(x, 0);
            int endX = Math.min(x + boxWidth, width);
            int startY = Math.max(y, 0);
            int endY = Math.min(y + boxHeight, height);
            // Each channel is multiplied by alpha once, and per pixel the result is (c * alpha + p
            // * (256 - alpha)) >> 8. With alpha 256 the colour replaces the pixel; with alpha 128,
            // 0xff over 0x00 gives 32640 >> 8 = 127. For alpha from 0 to 256 each channel stays
            // within 0 to 255.
            int red = (color >> 16 & 0xff) * alpha;
            int green = (color >> 8 & 0xff) * alpha;
            int blue = (color & 0xff) * alpha;
            int keep = 256 - alpha;
            for (int row = startY; row < endY; row++) {
                for (int column = startX; column < endX; column++) {
                    int pixel = pixels[row * width + column];
                    pixels[row * width + column] = (red + (pixel >> 16 & 0xff) * keep >> 8) << 16
                            | (green + (pixel >> 8 & 0xff) * keep >> 8) << 8
                            | blue + (pixel & 0xff) * keep >> 8;
                }
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.fillBox(" + x + ',' + boxWidth + ',' + y + ',' + boxHeight + ',' + color + ',' + guard + ',' + alpha + ')');
        }
    }

    /**
     * Byte offset of c's 9-byte record in a font: glyphOffsets for characters below 256, otherwise
     * the record at index 74 (offset 666).
     */
    private static final int record(char c) {
        return c < 256 ? ArchiveUnpacker.glyphOffsets[c] : 74 * 9;
    }

    /**
     * Draws text with its baseline at y, and a black shadow one pixel down and right first when
     * shadow is set.
     */
    final void drawString(int color, String text, int fontId, boolean shadow, int x, int y) {
        try {
            textCount++;
            // The shadow is drawn first in colour 0, so the main text covers it where they
            // overlap; the inner call passes shadow false, so it goes only one level deep.
            if (shadow) {
                drawString(0, text, fontId, false, x + 1, y + 1);
            }
            byte[] font = FontStore.fontData[fontId];
            for (int i = 0; i < text.length(); i++) {
                int glyph = record(text.charAt(i));
                // 24-bit big-endian offset of the glyph's pixels: one byte each, nonzero meaning
                // set, stored row by row at glyphWidth per row, as loadGlyph writes them.
                int offset = (font[glyph] & 0xff) << 16 | (font[glyph + 1] & 0xff) << 8 | font[glyph + 2] & 0xff;
                int glyphWidth = font[glyph + 3] & 0xff;
                int glyphHeight = font[glyph + 4] & 0xff;
                // Byte 5 is read signed, so a glyph can start left of the pen; byte 6, the ascent,
                // puts the glyph's top row that far above the baseline y.
                int left = x + font[glyph + 5];
                int top = y - (font[glyph + 6] & 0xff);
                for (int row = 0; row < glyphHeight; row++) {
                    for (int column = 0; column < glyphWidth; column++) {
                        int pixelX = left + column;
                        int pixelY = top + row;
                        // Each set pixel is clipped on its own, so text partly off the edge still
                        // draws its visible part; zero bytes leave the pixel behind them
                        // unchanged.
                        if (font[offset + row * glyphWidth + column] != 0 && pixelX >= 0 && pixelX < width && pixelY >= 0 && pixelY < height) {
                            pixels[pixelY * width + pixelX] = color;
                        }
                    }
                }
                // The pen moves by the advance byte, not by glyphWidth. The error message shows x
                // as the pen position reached, not the starting x.
                x += font[glyph + 7] & 0xff;
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.drawString(" + color + ',' + (text != null ? "{...}" : "null") + ',' + fontId + ',' + shadow + ',' + x + ',' + y + ')');
        }
    }

    /**
     * The font's ascent, the height of a line of text above its baseline.
     */
    final int getFontHeight(int guard, int fontId) {
        try {
            if (guard != 436523432) {
                return -1;
            }
            // Byte 6 of the 'A' record: the ascent that loadGlyph writes from the font metrics.
            return FontStore.fontData[fontId][record('A') + 6] & 0xff;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.getFontHeight(" + guard + ',' + fontId + ')');
        }
    }

    /**
     * Sums the same advance bytes that drawString moves the pen by, so the result is the pen's
     * total travel, and empty text gives 0. Example: advances 6 and 7 give 13. Overhang from a
     * signed left offset is not counted.
     */
    final int getTextWidth(int fontId, int guard, String text) {
        try {
            if (guard != -30938) {
                return -1;
            }
            byte[] font = FontStore.fontData[fontId];
            int total = 0;
            for (int i = 0; i < text.length(); i++) {
                total += font[record(text.charAt(i)) + 7] & 0xff;
            }
            return total;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.getTextWidth(" + fontId + ',' + guard + ',' + (text != null ? "{...}" : "null") + ')');
        }
    }

    /**
     * Stand-in for the game's sprite renderer, which these files do not hold: fills a box of the
     * sprite's size and colour at x, on the top row.
     */
    void drawSprite(int spriteWidth, int spriteId, int x, int flags, int spriteHeight, int color) {
        // Fills from row 0 with alpha 256, so the colour replaces the pixels; fillBox runs only
        // because -81 is passed as its guard.
        fillBox(x, spriteWidth, 0, spriteHeight, color, -81, 256);
    }

    /**
     * Sorts keys[low..high] ascending, moving each value with its key.
     */
    static final void sort(int low, Object[] values, int[] keys, int high, int guard) {
        try {
            if (guard != -1) {
                return;
            }
            sortCount++;
            // An empty or one-element range ends the recursion.
            if (low >= high) {
                return;
            }
            // The middle key is the pivot; >>> 1 keeps the midpoint correct even when low + high
            // overflows int.
            int pivot = keys[(low + high) >>> 1];
            int left = low;
            int right = high;
            // Partition: both scans stop at keys equal to the pivot, so equal keys are swapped as
            // well. When the loop ends, right < left, low..right holds keys <= pivot and
            // left..high holds keys >= pivot. Example: [3, 1, 2] with pivot 1 becomes [1, 3, 2],
            // then the right half sorts to [1, 2, 3]. Equal keys may change order.
            while (left <= right) {
                while (keys[left] < pivot) {
                    left++;
                }
                while (keys[right] > pivot) {
                    right--;
                }
                // Values are swapped in step with keys, so values must cover the whole low..high
                // range.
                if (left <= right) {
                    int key = keys[left];
                    keys[left] = keys[right];
                    keys[right] = key;
                    Object value = values[left];
                    values[left] = values[right];
                    values[right] = value;
                    left++;
                    right--;
                }
            }
            sort(low, values, keys, right, guard);
            sort(left, values, keys, high, guard);
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.sort(" + low + ',' + (values != null ? "{...}" : "null") + ',' + (keys != null ? "{...}" : "null") + ',' + high + ',' + guard + ')');
        }
    }

    /**
     * The name form of a valid name character: letters in lower case, digits as they are and
     * separators as '_'. Any other character gives 0.
     */
    static final char convertChar(boolean flag, char c) {
        try {
            // A false flag also clears labels, before any conversion.
            if (!flag) {
                labels = null;
            }
            convertCount++;
            // Letters are tested first, so a letter that isIdentifierChar would also accept still
            // comes back in lower case. Example: 'A' gives 'a'.
            if (Character.isLetter(c)) {
                return Character.toLowerCase(c);
            }
            if (ParamTable.isIdentifierChar(c, -1199801112)) {
                return c;
            }
            if (ListUtils.isSeparator(-76, c)) {
                return '_';
            }
            // 0 means no name form; CharValidator.isValidChar applies the same three tests.
            return 0;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.convertChar(" + flag + ',' + c + ')');
        }
    }

    /**
     * Draws c in font into the glyph record at 9 * index of CacheFile.buffer, and appends its
     * pixels at RenderState.fontDataLength. Returns false when they do not fit.
     */
    static final boolean loadGlyph(int slot, int index, FontMetrics metrics, Font font, boolean dPrefix, Component component, int type, char c) {
        try {
            glyphCount++;
            // The width is at least 1, so a zero-width character still gets one column. The height
            // is ascent plus descent, and drawing at y = ascent puts the baseline ascent rows
            // down.
            int glyphWidth = Math.max(1, metrics.charWidth(c));
            int ascent = metrics.getAscent();
            int glyphHeight = ascent + metrics.getDescent();
            // Room is checked before anything is drawn, so a glyph that does not fit leaves the
            // buffer and fontDataLength unchanged.
            if (RenderState.fontDataLength + glyphWidth * glyphHeight > CacheFile.buffer.length) {
                return false;
            }
            BufferedImage image = new BufferedImage(glyphWidth, glyphHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setFont(font);
            graphics.setColor(Color.white);
            graphics.drawString(String.valueOf(c), 0, ascent);
            graphics.dispose();
            int offset = RenderState.fontDataLength;
            byte[] buffer = CacheFile.buffer;
            for (int row = 0; row < glyphHeight; row++) {
                for (int column = 0; column < glyphWidth; column++) {
                    // One byte per pixel, 1 where the blue channel is at least 128 (white text on
                    // the new image's black background), written row by row. Advancing
                    // RenderState.fontDataLength marks where the next glyph starts.
                    buffer[RenderState.fontDataLength++] = (byte) ((image.getRGB(column, row) & 0xff) >= 128 ? 1 : 0);
                }
            }
            // Records and pixels share CacheFile.buffer, so the caller must keep fontDataLength
            // past the record area. The offset takes three big-endian bytes, which drawString
            // reads back.
            int record = 9 * index;
            buffer[record] = (byte) (offset >> 16);
            buffer[record + 1] = (byte) (offset >> 8);
            buffer[record + 2] = (byte) offset;
            buffer[record + 3] = (byte) glyphWidth;
            buffer[record + 4] = (byte) glyphHeight;
            // The left offset is 0. Byte 7 holds the AWT advance, which can be 0 even though
            // glyphWidth was raised to 1. Width, height, ascent and advance must fit in 0 to 255,
            // since they are read back unsigned.
            buffer[record + 5] = 0;
            buffer[record + 6] = (byte) ascent;
            buffer[record + 7] = (byte) metrics.charWidth(c);
            buffer[record + 8] = 0;
            return true;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "QuickSort.loadGlyph(" + slot + ',' + index + ',' + (metrics != null ? "{...}" : "null") + ',' + (font != null ? "{...}" : "null") + ',' + dPrefix + ',' + (component != null ? "{...}" : "null") + ',' + type + ',' + c + ')');
        }
    }
}

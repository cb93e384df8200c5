/*
 * Checks OptionMenu layout, hit testing, drawing, item storage and ordering against a real font
 * loaded once into slot 40. The expected sizes are built from the same font calls the menu uses: a
 * row is the font height plus one, and a row's width is its text width plus 5. Each test draws on
 * a fresh 200x200 TextWidget, so the pixel counts see only that test's menu.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OptionMenuTest {

    private static final int SLOT = 40;
    private static final String[] LABELS = {"Bones", "Big bones, long", "Coins"};
    private static final client APPLET = new client();
    private TextWidget widget;
    /**
     * The height of one menu row in pixels.
     */
    private int line;

    @BeforeAll
    static void loadFont() {
        assertTrue(IsaacRandom.loadFont(SLOT, (byte) 0, "h12p", APPLET));
    }

    @BeforeEach
    void makeWidget() {
        widget = new TextWidget(200, 200, 0, APPLET);
        line = widget.getFontHeight(436523432, SLOT) + 1;
    }

    private OptionMenu menu(String title) {
        OptionMenu menu = title == null ? new OptionMenu(widget, SLOT) : new OptionMenu(widget, SLOT, title);
        for (int i = 0; i < LABELS.length; i++) {
            // The items get ids 100, 99 and 98, so no id equals its position.
            menu.addItem(0, 0, "Take", 0, 0, 100 - i, LABELS[i], 0, 0);
        }
        return menu;
    }

    private int width(String text) {
        // 5 is the padding that the expected menu widths include.
        return 5 + widget.getTextWidth(SLOT, -30938, text);
    }

    // Pixels of color in rows top (inclusive) to bottom (exclusive).
    private int count(int color, int top, int bottom) {
        int count = 0;
        // Rows are 200 pixels wide, matching the widget.
        for (int i = top * 200; i < bottom * 200; i++) {
            count += widget.pixels[i] == color ? 1 : 0;
        }
        return count;
    }

    @Test
    void laysOutFromTextWidthsAndHitTestsRows() {
        OptionMenu menu = menu("Choose Option");
        int widest = width("Take " + LABELS[1]);
        // The widest row, title then space then subtitle, sets the width, and a title plus three
        // rows makes four lines.
        assertEquals(widest, menu.getMaxWidth(1));
        assertEquals(4 * line, menu.getTotalHeight(0));
        // With the menu at 10,10, the title row answers -2.
        assertEquals(-2, menu.findItemAt(-3, 10 + line / 2, 10, 11, 10));
        for (int i = 0; i < 3; i++) {
            // Column 9 + widest is the last column still inside the menu.
            assertEquals(i, menu.findItemAt(-3, 10 + line * (i + 1) + line / 2, 10, 9 + widest, 10));
        }
        // Column 10, the left edge itself, and column 10 + widest both fall outside, as do the row
        // below the last item and the top row 10.
        assertEquals(-1, menu.findItemAt(-3, 10 + line + line / 2, 10, 10, 10));
        assertEquals(-1, menu.findItemAt(-3, 10 + line + line / 2, 10, 10 + widest, 10));
        assertEquals(-1, menu.findItemAt(-3, 10 + line * 4, 10, 20, 10));
        assertEquals(-1, menu.findItemAt(-3, 10, 10, 20, 10));
    }

    @Test
    void drawsBlendedBoxWithTitleAndRows() {
        OptionMenu menu = menu("Choose Option");
        int x = 20;
        int y = 30;
        int w = menu.getMaxWidth(1);
        int h = menu.getTotalHeight(0);
        // Draws the menu at 20,30 with the mouse over row 1, and returns that row.
        assertEquals(1, menu.selectItemAt(x + 3, -9574, y + 2 * line + line / 2, x, y));
        // 0xd0d0d0 at alpha 160 over black.
        for (int row = y; row < y + h; row++) {
            // Each channel of 0xd0 (208) at alpha 160 gives 208 * 160 / 256 = 130, which is 0x82,
            // in the left and right columns of every row.
            assertEquals(0x828282, widget.pixels[row * 200 + x]);
            assertEquals(0x828282, widget.pixels[row * 200 + x + w - 1]);
            assertEquals(0, widget.pixels[row * 200 + x - 1]);
            assertEquals(0, widget.pixels[row * 200 + x + w]);
        }
        // The pixels just outside the box on each side stay 0, so the box is exactly w by h.
        assertEquals(0, widget.pixels[(y - 1) * 200 + x]);
        assertEquals(0, widget.pixels[(y + h) * 200 + x]);
        assertTrue(count(0x00ffff, y, y + line) > 0, "title");
        for (int i = 0; i < 3; i++) {
            // Each row is checked from 2 below its top to 3 above the next row, so neighbouring
            // rows do not bleed in.
            int top = y + (i + 1) * line + 2;
            int bottom = y + (i + 2) * line - 3;
            // The hovered row is drawn in yellow and the other rows in white.
            assertEquals(i == 1, count(0xffff00, top, bottom) > 0, "row " + i + " hovered");
            assertEquals(i != 1, count(0xffffff, top, bottom) > 0, "row " + i + " plain");
        }
    }

    @Test
    void itemKeepsEachValueAddItemGaveIt() {
        OptionMenu menu = new OptionMenu(widget, SLOT, "Menu");
        // Each argument that has a getter gets a distinct number, so each getter can be seen to
        // return its own value.
        menu.addItem(1, 0, "Take", 2, 3, 4, "Coins", 5, 6);
        assertEquals("Take", menu.getItemTitle((byte) 26, 0));
        assertEquals("Coins", menu.getItemSubtitle(0, -2));
        assertEquals(1, menu.getFlags(0, 2));
        assertEquals(2, menu.getItemDepth((byte) -38, 0));
        assertEquals(3, menu.getItemSpacing(0, (byte) 11));
        assertEquals(4, menu.getItemId((byte) 87, 0));
        assertEquals(5, menu.getItemMode(0, 0));
        assertEquals(6, menu.getItemColor(-1, 0));
    }

    @Test
    void growsPastTenRemovesAndSnapshotSortsById() {
        OptionMenu menu = new OptionMenu(widget, SLOT, "Menu");
        for (int i = 0; i < 12; i++) {
            // i * 7 % 12 gives the ids 0, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5, each exactly once,
            // because 7 and 12 share no factor.
            menu.addItem(0, 0, "Opt", 0, 0, i * 7 % 12, "s" + i, 0, 0);
        }
        assertEquals(12, menu.getSize(24992));
        assertEquals(13 * line, menu.getTotalHeight(0));
        // The twelfth item is still hit-tested at its own row.
        assertEquals(11, menu.findItemAt(-3, 10 + 12 * line + line / 2, 10, 12, 10));
        menu.snapshotItems(10);
        for (int id = 0; id < 12; id++) {
            assertEquals(id, menu.getItemId((byte) 87, id));
            // The item with a given id was added at i = id * 7 % 12, because 7 * 7 = 49 is 1 mod
            // 12. For example, id 7 is the second item added, with subtitle s1.
            assertEquals("s" + id * 7 % 12, menu.getItemSubtitle(id, -2));
        }
        menu.removeItem(1, 0);
        menu.removeItem(1, 4);
        menu.removeItem(1, 10);
        // After index 0 and then index 4 (id 5) are removed, later items shift down. Index 10 is
        // now past the end and -1 is before the start, so both removals are ignored.
        menu.removeItem(1, -1);
        assertEquals(10, menu.getSize(24992));
        assertEquals(11 * line, menu.getTotalHeight(0));
        int[] ids = {1, 2, 3, 4, 6, 7, 8, 9, 10, 11};
        for (int i = 0; i < 10; i++) {
            assertEquals(ids[i], menu.getItemId((byte) 87, i));
            assertEquals("s" + ids[i] * 7 % 12, menu.getItemSubtitle(i, -2));
        }
        menu.addItem(0, 0, "Opt", 0, 0, 0, "a longer subtitle", 0, 0);
        assertEquals(11, menu.getSize(24992));
        assertEquals(11, menu.getItemId((byte) 87, 9));
        // A new item goes on the end without re-sorting.
        assertEquals(0, menu.getItemId((byte) 87, 10));
        // The width grows to fit the new longest row.
        assertEquals(width("Opt a longer subtitle"), menu.getMaxWidth(1));
        menu.snapshotItems(10);
        assertEquals(0, menu.getItemId((byte) 87, 0));
        assertEquals("a longer subtitle", menu.getItemSubtitle(0, -2));
    }

    @Test
    void emptyMenuTitleOnlyAndNoTitle() {
        OptionMenu empty = new OptionMenu(widget, SLOT);
        assertEquals(0, empty.getMaxWidth(1));
        assertEquals(0, empty.getTotalHeight(0));
        empty.snapshotItems(10);
        assertEquals(-1, empty.findItemAt(-3, 15, 10, 12, 10));
        assertEquals(-1, empty.selectItemAt(12, -9574, 15, 10, 10));
        // Every pixel stays 0.
        assertEquals(0, 200 * 200 - count(0, 0, 200), "nothing drawn");

        String title = "A title wider than the items";
        OptionMenu titled = new OptionMenu(widget, SLOT, title);
        assertEquals(line, titled.getTotalHeight(0));
        assertEquals(width(title), titled.getMaxWidth(1));
        assertEquals(-2, titled.findItemAt(-3, 10 + line / 2, 10, 12, 10));
        titled.addItem(0, 0, "Take", 0, 0, 1, "Bones", 0, 0);
        // A narrower item keeps the title's width.
        assertEquals(width(title), titled.getMaxWidth(1));
        assertEquals(0, titled.findItemAt(-3, 10 + line + line / 2, 10, 12, 10));

        OptionMenu plain = menu(null);
        assertEquals(3 * line, plain.getTotalHeight(0));
        assertEquals(width("Take " + LABELS[1]), plain.getMaxWidth(1));
        // Without a title, the first item row starts at the top and -2 is never returned.
        assertEquals(0, plain.findItemAt(-3, 10 + line / 2, 10, 12, 10));
        assertEquals(2, plain.findItemAt(-3, 10 + 2 * line + line / 2, 10, 12, 10));
        assertEquals(-1, plain.findItemAt(-3, 10 + 3 * line + line / 2, 10, 12, 10));
    }
}

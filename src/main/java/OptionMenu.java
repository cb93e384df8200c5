/*
 * Keeps a growable list of menu rows, each a ParamTable with a name, label, mode, depth, spacing,
 * colour, flags and numeric tag, and measures and draws them as a text box through a TextWidget.
 * addItem, removeItem and setSize change the list and then rerun layout, which caches totalHeight
 * and maxWidth; hitTest reads those two values to paint the box and find the row under the mouse,
 * so layout has to run after every change. Most methods take a check argument that picks a
 * fallback return or a side effect, and wrap any RuntimeException with their arguments.
 * reportError posts a formatted error report to the applet's code base.
 */
import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.URL;

final class OptionMenu {
	static int reportErrorCalls;
	static int getItemModeCalls;
	
	/**
	 * Per-method call counters; some are bumped only after the check test passes, as in
	 * getItemDepth and findItemAt.
	 */
	static int layoutCalls;
	static int addItemCalls;
	static int getTotalHeightCalls;
	static int getItemIdCalls;
	static int getItemTitleCalls;
	static int getItemColorCalls;
	static int getSizeCalls;
	static int getItemSpacingCalls;
	static int getItemDepthCalls;
	static int getFlagsCalls;
	static int snapshotCalls;
	static int findItemCalls;
	static int setSizeCalls;
	static int getSubtitleCalls;
	static int getMaxWidthCalls;
	static int selectCalls;
	static int hitTestCalls;
	static int removeItemCalls;
	/**
	 * Capacity grows in steps of ten; slots at and past size still hold ParamTable objects, so
	 * addItem fills the next one with setParameters instead of allocating.
	 */
	private ParamTable[] items;
	private String title;
	private TextWidget drawer;
	private int fontId;
	/**
	 * maxWidth and totalHeight are cached by layout; a zero in either makes hitTest return -1
	 * without drawing.
	 */
	private int maxWidth = 0;
	private int size = 0;
	private int totalHeight = 0;
	
	/**
	 * Delegates with a null title, so layout starts both totals at zero before counting rows.
	 */
	OptionMenu(TextWidget drawer, int fontId) {
		this(drawer, fontId, null);
	}
	
	/**
	 * Appends by overwriting the ParamTable in slot size, growing the array by ten first when
	 * full; with ten items the array becomes twenty slots, the old ten copied and ten fresh. The
	 * check passes only when it is 26 or less or 122 or more; layout(-94) then recomputes the
	 * sizes.
	 */
	final void addItem(int flags, int check, String title, int depth, int spacing, int id, String subtitle, int mode, int color) {
		int flag = client.controlFlag;
		try {
			if (this.size == this.items.length) {
				ParamTable[] oldItems = this.items;
				this.items = new ParamTable[10 + this.size];
				// existing entries are copied, the new slots get fresh items; with the flag set every slot gets a fresh item
				for (int i = 0; i < this.items.length; i++) {
					if (i < this.size) {
						this.items[i] = oldItems[i];
						if (flag == 0) {
							continue;
						}
					}
					this.items[i] = new ParamTable();
				}
			}
			addItemCalls++;
			this.items[this.size++].setParameters(title, subtitle, mode, depth, spacing, color, -3269, flags, id);
			// throws ArithmeticException when (74 - check) / 48 is zero
			int guard = 37 % ((74 - check) / 48);
			this.layout(-94);
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
					"f.K(" + flags + ',' + check + ',' + (title != null ? "{...}" : "null") + ',' + depth + ',' + spacing + ',' + id + ',' + (subtitle != null ? "{...}" : "null") + ',' + mode + ',' + color + ')');
		}
	}
	
	/**
	 * Returns the row count only for check 24992, otherwise -50.
	 */
	final int getSize(int check) {
		try {
			getSizeCalls++;
			if (check != 24992)
				return -50;
			return this.size;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.M(" + check + ')');
		}
	}
	
	/**
	 * Returns the cached height only for check 0, otherwise -43.
	 */
	final int getTotalHeight(int check) {
		try {
			getTotalHeightCalls++;
			if (check != 0)
				return -43;
			return this.totalHeight;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.E(" + check + ')');
		}
	}
	
	/**
	 * Shifts later rows down one slot; with size 3, removing index 0 moves rows 1 and 2 to 0 and
	 * 1, puts the old row 0 into slot 2 and leaves size 2. An out-of-range index does nothing. A
	 * check other than 1 first calls getMaxWidth(-125), which clears the title before layout
	 * reruns.
	 */
	final void removeItem(int check, int index) {
		int flag = client.controlFlag;
		try {
			removeItemCalls++;
			if (index >= 0 && this.size > index) {
				// The removed object goes into the freed last slot, so every slot keeps holding a
				// ParamTable and addItem can reuse it.
				ParamTable removed = this.items[index];
				int pos = index;
				boolean first = false;
				if (check != 1) {
					this.getMaxWidth(-125);
					first = flag != 0;
				}
				for (; first || pos < this.size - 1; pos++) {
					first = false;
					this.items[pos] = this.items[pos + 1];
				}
				this.items[--this.size] = removed;
				this.layout(-118);
			}
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.R(" + check + ',' + index + ')');
		}
	}
	
	/**
	 * Only check >= 26 or check <= -60 gets past the guard, since (check + 17) / 43 must be nonzero.
	 */
	final String getItemTitle(byte check, int index) {
		try {
			// throws ArithmeticException when (check + 17) / 43 is zero
			int guard = 75 / ((check + 17) / 43);
			getItemTitleCalls++;
			return this.items[index].name;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.B(" + check + ',' + index + ')');
		}
	}
	
	/**
	 * Each row costs the font height plus one, the title counting as a row; with font height 12, a
	 * title and three rows give 4 * 13 = 52. Width is five plus the widest of the title and the
	 * "name label" strings. A check of -93 or more first stores 88, which the branches below
	 * overwrite.
	 */
	private final void layout(int check) {
		int flag = client.controlFlag;
		try {
			if (check >= -93)
				this.totalHeight = 88;
			layoutCalls++;
			int charHeight = 1 + this.drawer.getFontHeight(436523432, this.fontId);
			if (this.title == null) {
				this.totalHeight = 0;
				this.maxWidth = 0;
				if (flag != 0) {
					this.totalHeight = charHeight;
					this.maxWidth = 5 + this.drawer.getTextWidth(this.fontId, -30938, this.title);
				}
			} else {
				this.totalHeight = charHeight;
				this.maxWidth = 5 + this.drawer.getTextWidth(this.fontId, -30938, this.title);
			}
			boolean first = flag != 0;
			for (int i = 0; first || i < this.size; i++) {
				first = false;
				this.totalHeight += charHeight;
				int newWidth = 5 + this.drawer.getTextWidth(this.fontId, -30938, this.items[i].name + " " + this.items[i].label);
				if (this.maxWidth < newWidth)
					this.maxWidth = newWidth;
			}
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.F(" + check + ')');
		}
	}
	
	/**
	 * A check other than 87 switches fontId to 87, so later layouts and drawing measure with that
	 * font.
	 */
	final int getItemId(byte check, int index) {
		try {
			if (check != 87)
				fontId = 87;
			getItemIdCalls++;
			return this.items[index].tag;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.H(" + check + ',' + index + ')');
		}
	}
	
	final int getMaxWidth(int check) {
		try {
			getMaxWidthCalls++;
			// Any check other than 1 clears the title. The width returned is still the old one until
			// the next layout.
			if (check != 1)
				this.title = null;
			return this.maxWidth;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.T(" + check + ')');
		}
	}
	
	/**
	 * Sorts the rows by tag through CacheFile.sort on parallel arrays of tags and objects, then
	 * writes the reordered objects back; an empty list returns at once. A check other than 10 lays
	 * out before sorting.
	 */
	final void snapshotItems(int check) {
		int flag = client.controlFlag;
		try {
			snapshotCalls++;
			if (this.size == 0)
				return;
			int[] ids = new int[this.size];
			Object[] objects = new Object[this.size];
			if (check != 10)
				this.layout(19);
			boolean first = flag != 0;
			for (int i = 0; first || i < this.size; i++) {
				first = false;
				ParamTable item = this.items[i];
				ids[i] = item.tag;
				objects[i] = item;
			}
			CacheFile.sort(false, ids, objects);
			first = flag != 0;
			for (int i = 0; first || i < this.size; i++) {
				first = false;
				this.items[i] = (ParamTable) objects[i];
			}
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.Q(" + check + ')');
		}
	}
	
	/**
	 * A check below 11 returns 67 instead of the row's spacing.
	 */
	final int getItemSpacing(int index, byte check) {
		try {
			getItemSpacingCalls++;
			if (check < 11)
				return 67;
			return this.items[index].spacing;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.S(" + index + ',' + check + ')');
		}
	}
	
	/**
	 * Sets the count directly without touching slots, so size must not exceed the array length or
	 * layout indexes past the end. size ^ 0xffffff83 is size ^ -125; for size 2 that is -127,
	 * below -93.
	 */
	final void setSize(int size) {
		try {
			setSizeCalls++;
			this.size = size;
			this.layout(size ^ 0xffffff83);
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.J(" + size + ')');
		}
	}
	
	/**
	 * Draws the menu and returns the hovered row; check -9574 hands hitTest -77, where (-77 - 1) /
	 * 52 = -1 passes its test. Any other check first sets size to -120, leaving the row loop
	 * empty.
	 */
	final int selectItemAt(int mouseX, int check, int mouseY, int x, int y) {
		try {
			selectCalls++;
			if (check != -9574)
				this.size = -120;
			return this.hitTest(x, y, true, mouseX, check + 9497, mouseY);
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.O(" + mouseX + ',' + check + ',' + mouseY + ',' + x + ',' + y + ')');
		}
	}
	
	/**
	 * All ten initial slots get fresh objects before layout, so addItem always has one to reuse;
	 * -120 keeps layout from storing its 88.
	 */
	OptionMenu(TextWidget drawer, int fontId, String title) {
		int flag = client.controlFlag;
		this.size = 0;
		this.totalHeight = 0;
		try {
			this.title = title;
			this.fontId = fontId;
			this.drawer = drawer;
			this.items = new ParamTable[10];
			boolean first = flag != 0;
			for (int i = 0; first || i < 10; i++) {
				first = false;
				this.items[i] = new ParamTable();
			}
			this.layout(-120);
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.<init>(" + (drawer != null ? "{...}" : "null") + ',' + fontId + ',' + (title != null ? "{...}" : "null") + ')');
		}
	}
	
	final int getItemColor(int check, int index) {
		try {
			// Any check other than -1 calls getItemTitle with check = 23, where (23 + 17) / 43 = 0, so it
			// always throws.
			if (check != -1)
				getItemTitle((byte) 23, 44);
			getItemColorCalls++;
			// Reached only for check -1.
			return this.items[index].color;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.C(" + check + ',' + index + ')');
		}
	}
	
	/**
	 * Joins the formatted stack trace and the label with " | ", prints it, and percent-encodes
	 * ':', '@', '&' and '#' so they cannot break the query string. reportEmptyFirst first sends a
	 * report with no cause or label. With no applet nothing is sent.
	 */
	static final void reportError(Throwable cause, String label, boolean reportEmptyFirst) {
		int flag = client.controlFlag;
		try {
			OptionMenu.reportErrorCalls++;
			try {
				if (reportEmptyFirst)
					reportError(null, null, false);
				String message = "";
				if (cause != null) {
					message = DataReader.formatStackTrace(-24163, cause);
				}
				if (label != null) {
					if (cause != null)
						message += " | ";
					message += label;
				}
				WrappedException.printError(message, 32);
				String encoded = ArchiveLoader.replaceAll(message, ":", "%3a", 0);
				encoded = ArchiveLoader.replaceAll(encoded, "@", "%40", 0);
				encoded = ArchiveLoader.replaceAll(encoded, "&", "%26", 0);
				encoded = ArchiveLoader.replaceAll(encoded, "#", "%23", 0);
				// Any Exception from here on, including a failed request, is swallowed by the
				// inner catch.
				if (ResourceLoader.gameClient.applet == null)
					return;
				StreamRequest request = ResourceLoader.gameClient.openUrl(new URL(ResourceLoader.gameClient.applet.getCodeBase(), "clienterror.ws?c=" + ClientConstants.clientCode + "&u=" + ClientState.user + "&v1=" + ArchiveLoader.version1 + "&v2=" + ArchiveLoader.version2 + "&e=" + encoded), 5);
				// wait until the request has finished
				boolean first = flag != 0;
				while (first || request.status == 0) {
					first = false;
					Crc32.sleep((byte) -77, 1L);
				}
				// Status 1 means result holds a stream; one byte is read and the stream closed.
				if (request.status == 1) {
					DataInputStream inputStream = (DataInputStream) request.result;
					inputStream.read();
					inputStream.close();
				}
			} catch (Exception e) {
			}
		} catch (RuntimeException ex) {
			throw ex;
		}
	}
	
	/**
	 * Returns depth only for check -38, otherwise -68.
	 */
	final int getItemDepth(byte check, int index) {
		try {
			if (check != -38)
				return -68;
			getItemDepthCalls++;
			return this.items[index].depth;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.N(" + check + ',' + index + ')');
		}
	}
	
	/**
	 * A check other than 2 runs a non-drawing hitTest with check 74, where (74 - 1) / 52 = 1, and
	 * discards its result.
	 */
	final int getFlags(int index, int check) {
		try {
			getFlagsCalls++;
			if (check != 2)
				this.hitTest(94, 19, false, -90, 74, 125);
			return this.items[index].flags;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.P(" + index + ',' + check + ')');
		}
	}
	
	/**
	 * A nonzero check calls findItemAt(-35, ...), which returns 47 at once since -35 is not -3.
	 */
	final int getItemMode(int check, int index) {
		try {
			getItemModeCalls++;
			if (check != 0)
				this.findItemAt(-35, 48, 16, 117, 42);
			return this.items[index].mode;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.D(" + check + ',' + index + ')');
		}
	}
	
	static {
		OptionMenu.loadingText = "";
	}
	
	static CacheFile diskCache = null;
	static int pendingCount;
	static String loadingText;
	static BigInteger modulus = new BigInteger(
			"58778699976184461502525193738213253649000149147835990136706041084440742975821");
	static int[] indexBuffer;
	static int[] tempBuffer = new int[100];
	
	/**
	 * Returns -1 before layout, -2 when the mouse is over the title, else the hovered row index or
	 * -1. Without draw it returns at the first hit; with draw it paints everything and keeps the
	 * last hit. With y 100 and charHeight 13 the title band is 100 < mouseY < 113 and the first
	 * row's is 113 < mouseY < 126.
	 */
	private final int hitTest(int x, int y, boolean draw, int mouseX, int check, int mouseY) {
		int flag = client.controlFlag;
		try {
			hitTestCalls++;
			if (this.maxWidth == 0 || this.totalHeight == 0)
				return -1;
			if (draw)
				this.drawer.fillBox(x, this.maxWidth, y, this.totalHeight, 13684944, -81, 160);
			int charHeight = this.drawer.getFontHeight(436523432, this.fontId) + 1;
			// throws ArithmeticException when (check - 1) / 52 is zero
			int guard = -51 % ((check - 1) / 52);
			int lineY = y + charHeight - 3;
			int result = -1;
			if (this.title != null) {
				if (mouseX > x && mouseY > lineY - (charHeight - 3) && mouseY < lineY + 3 && x + this.maxWidth > mouseX) {
					if (!draw)
						return -2;
					result = -2;
				}
				if (draw)
					this.drawer.drawString(65535, this.title, this.fontId, false, x + 2, lineY);
				lineY += charHeight;
			}
			boolean first = flag != 0;
			for (int i = 0; first || i < this.size; i++) {
				first = false;
				int color = 16777215;
				// Bounds are strict, so a mouse exactly on a band edge or on x or x + maxWidth
				// misses.
				if (mouseX > x && lineY + 3 - charHeight < mouseY && lineY + 3 > mouseY && mouseX < x + this.maxWidth) {
					color = 16776960;
					if (!draw)
						return i;
					result = i;
				}
				if (draw)
					this.drawer.drawString(color, this.items[i].name + " " + this.items[i].label, this.fontId, false, x + 2, lineY);
				lineY += charHeight;
			}
			return result;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex,
					"f.L(" + x + ',' + y + ',' + draw + ',' + mouseX + ',' + check + ',' + mouseY + ')');
		}
	}
	
	/**
	 * Returns the label only for check -2, otherwise null.
	 */
	final String getItemSubtitle(int index, int check) {
		try {
			getSubtitleCalls++;
			if (check != -2)
				return null;
			return this.items[index].label;
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.I(" + index + ',' + check + ')');
		}
	}
	
	/**
	 * Returns 47 unless check is -3; the 71 passed on gives (71 - 1) / 52 = 1, so hitTest runs
	 * without drawing.
	 */
	final int findItemAt(int check, int mouseY, int x, int mouseX, int y) {
		try {
			if (check != -3)
				return 47;
			findItemCalls++;
			return this.hitTest(x, y, false, mouseX, 71, mouseY);
		} catch (RuntimeException ex) {
			throw WrappedException.wrap(ex, "f.A(" + check + ',' + mouseY + ',' + x + ',' + mouseX + ',' + y + ')');
		}
	}
	
}

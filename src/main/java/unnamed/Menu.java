package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A vertical list of texts with a cursor. Rows may be disabled (grey, skipped by the cursor) and may carry a
// list of values ("Sound: On") that cycleValue steps through. A list longer than the screen scrolls.
public final class Menu {
	private static final int NORMAL = 0xFFFFFF, SELECTED = 0xFFD040, DISABLED = 0x808080, REMOTE = 0x80C0FF;
	private static Sprite cursorSprite = null;

	public short selected = 0;
	public short offsetY = 0;
	private Label[] items;
	private boolean[] enabled;
	private Label[][] options;
	private byte[] values;
	private Label title = null;
	private int left = -1;
	private int first = 0;
	private boolean changed = true;

	public Menu(Label[] items) {
		this.items = items;
		enabled = new boolean[items.length];
		for (int i = 0; i < items.length; i++) {
			enabled[i] = true;
		}
		options = new Label[items.length][];
		values = new byte[items.length];
	}

	// The cursor image drawn on both sides of the selected row.
	public static void setCursorSprite(Sprite cursor) {
		cursorSprite = cursor;
	}

	public void setTitle(Label title) {
		this.title = title;
		changed = true;
	}

	private int titleLines() {
		if (title == null) {
			return 0;
		}
		int max = Config.screenWidth - (Label.charWidth << 1);
		if (title.width <= max) {
			return 1;
		}
		// Lays the title out again if it never was, or was wrapped for a wider line than now fits.
		if (title.textWidth == 0 || title.textWidth > max) {
			title.layout(max, 0);
		}
		return title.lineCount;
	}

	private int titleHeight() {
		int lines = titleLines();
		// Half a line of space below the title: 2 lines at lineHeight 12 give 30.
		return lines == 0 ? 0 : lines * Label.lineHeight + (Label.lineHeight >> 1);
	}

	private int rowHeight() {
		int h = Label.lineHeight;
		if (cursorSprite != null && cursorSprite.image != null && cursorSprite.image.getHeight() > h) {
			h = cursorSprite.image.getHeight();
		}
		// A row is at least as high as the cursor image, plus 2 pixels.
		return h + 2;
	}

	public int getHeight() {
		return titleHeight() + items.length * rowHeight();
	}

	// x: left edge of the rows, -1 = centred; y: top, -2 (any negative value) = centred above the soft keys.
	public void layout(int x, int y) {
		left = x;
		if (y < 0) {
			// (screenHeight - margin - height) / 2, clamped to 0 when the menu is taller than the
			// screen.
			int top = Config.screenHeight - Label.margin - getHeight() >> 1;
			offsetY = (short) (top < 0 ? 0 : top);
		} else {
			offsetY = (short) y;
		}
		changed = true;
	}

	Label itemAt(int i) {
		return i >= 0 && i < items.length ? items[i] : null;
	}

	boolean isEnabled(int i) {
		return i >= 0 && i < items.length && enabled[i] && items[i] != null;
	}

	public void setCursor(int index) {
		if (index >= 0 && index < items.length) {
			selected = (short) index;
			changed = true;
		}
	}

	public void setEnabledAt(int index, boolean on) {
		if (index >= 0 && index < items.length) {
			enabled[index] = on;
			changed = true;
		}
	}

	public void setItemAt(int index, Label item) {
		if (index >= 0 && index < items.length) {
			items[index] = item;
			changed = true;
		}
	}

	public void moveUp() {
		// Adding n - 1 modulo n steps back one row without a negative remainder.
		step(items.length - 1);
	}

	public void moveDown() {
		step(1);
	}

	private void step(int delta) {
		int n = items.length;
		int i = selected;
		// Tries every row once; if none is enabled the cursor stays where it is.
		for (int k = 0; k < n; k++) {
			i = (i + delta) % n;
			if (isEnabled(i)) {
				selected = (short) i;
				changed = true;
				return;
			}
		}
	}

	// True once after every change of the menu (the screen must be drawn again).
	public boolean consumeChanged() {
		boolean was = changed;
		changed = false;
		return was;
	}

	public void setOptions(int row, Label[] labels) {
		if (row < 0 || row >= items.length) {
			return;
		}
		options[row] = labels;
		// Clamps the stored value again to the new list.
		setValueAt(row, this.values[row]);
	}

	public void setValueAt(int row, int value) {
		if (row < 0 || row >= items.length) {
			return;
		}
		if (options[row] != null && value >= options[row].length) {
			value = options[row].length - 1;
		}
		// Stored as a byte, clamped to the last option and to 0.
		values[row] = (byte) (value < 0 ? 0 : value);
		changed = true;
	}

	// Steps the row's value to the next one (wrapping) and returns it.
	public byte cycleValue(int row) {
		if (row < 0 || row >= items.length) {
			return 0;
		}
		// Disabled rows and rows without options keep their value.
		if (options[row] != null && options[row].length > 0 && isEnabled(row)) {
			values[row] = (byte) ((values[row] + 1) % options[row].length);
			changed = true;
		}
		return values[row];
	}

	public byte valueAt(int row) {
		return row >= 0 && row < items.length ? values[row] : 0;
	}

	public int size() {
		return items.length;
	}

	public void draw(Graphics g) {
		drawRows(g, -1);
	}

	// The list with the rows from firstRemote on (except the last row) marked as not yet downloaded.
	public void drawList(Graphics g, int firstRemote) {
		drawRows(g, firstRemote);
	}

	// Scrolls the first shown row of a window of rows (over the first n rows) so that the cursor stays in it.
	int window(int rows, int n) {
		if (selected < first) {
			first = selected;
		}
		if (selected >= first + rows) {
			first = selected - rows + 1;
		}
		// Clamps so that the window never runs past the end: rows 5, n 8, selected 7 gives first
		// 3.
		if (first > n - rows) {
			first = n - rows;
		}
		if (first < 0) {
			first = 0;
		}
		return first;
	}

	private void drawRows(Graphics g, int firstRemote) {
		int width = Config.screenWidth;
		int y = offsetY;
		int lines = titleLines();
		if (lines == 1) {
			title.drawAt(g, -199, y);
		} else if (lines > 1) {
			title.drawWrapped(g, Label.charWidth, y, width - (Label.charWidth << 1));
		}
		y += titleHeight();
		int n = items.length;
		if (n == 0) {
			return;
		}
		int rowH = rowHeight();
		// Rows that fit between the title and the soft-key margin.
		int rows = (Config.screenHeight - Label.margin - 2 - y) / rowH;
		if (rows < 1) {
			rows = 1;
		}
		if (rows > n) {
			rows = n;
		}
		window(rows, n);
		Label separator = null;
		for (int k = 0; k < rows; k++) {
			int i = first + k;
			Label item = items[i];
			if (item == null) {
				continue;
			}
			int rowY = y + k * rowH;
			int textY = rowY + (rowH - Label.lineHeight >> 1);
			Label value = null;
			// An empty option list leaves value 0 out of range; such a row shows no value.
			if (options[i] != null && values[i] < options[i].length) {
				value = options[i][values[i]];
				if (separator == null) {
					separator = new Label(" ");
				}
			}
			int w = item.width + (value != null ? separator.width + value.width : 0);
			int x = left >= 0 ? left : width - w >> 1;
			int c = NORMAL;
			if (!isEnabled(i)) {
				c = DISABLED;
			} else if (i == selected) {
				c = SELECTED;
			} else if (firstRemote >= 0 && i >= firstRemote && i < n - 1) {
				c = REMOTE;
			}
			if (i == selected && cursorSprite != null && cursorSprite.image != null) {
				Image image = cursorSprite.image;
				int iy = rowY + (rowH - image.getHeight() >> 1);
				g.drawImage(image, x - image.getWidth() - 3, iy, Graphics.TOP | Graphics.LEFT);
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
						javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + w + 3, iy, Graphics.TOP | Graphics.LEFT);
			}
			// Label.color is shared by all labels, so it is reset after every row.
			Label.color = c;
			x = item.drawAt(g, x, textY);
			if (value != null) {
				x = separator.drawAt(g, x, textY);
				value.drawAt(g, x, textY);
			}
			Label.color = NORMAL;
		}
		int ax = width - 6;
		g.setColor(NORMAL);
		if (first > 0) {
			g.fillTriangle(ax - 3, y + 4, ax + 3, y + 4, ax, y + 1);
		}
		if (first + rows < n) {
			int by = y + rows * rowH - 2;
			g.fillTriangle(ax - 3, by - 3, ax + 3, by - 3, ax, by);
		}
	}
}

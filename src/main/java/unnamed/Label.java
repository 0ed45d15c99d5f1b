package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

// A text drawn with the phone's own fonts. '^' in a text starts a new line; the characters U+E000..U+E03F
// draw frame 0..63 of inlineIcons (inline icons, e.g. the medals in the help). A font file (/res/<name>.fnt)
// holds three numbers "face style size" of javax.microedition.lcdui.Font.
public class Label {
	/**
	 * Derived from the current text font in applyFonts and recomputed on every font change, so
	 * never cache them across loadFont calls.
	 */
	public static int charWidth, lineHeight, margin;
	public static Sprite inlineIcons = null;
	static int color = 0xFFFFFF;
	private static final char ICON = '\uE000';
	private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
	// font slots: 0 Latin text, 1 numbers, 2 the chosen language
	private static Font[] fonts = new Font[3];
	private static Font font, numberFont;

	public String text;
	public short width; // width on one line
	public int textWidth; // widest line after layout
	public int lineCount;
	private String[] lines = null;
	private int layoutWidth = -1, pageHeight = 0, firstLine = 0;

	static {
		applyFonts();
	}

	public Label(String text) {
		this.text = text == null ? "" : text;
		width = (short) measure(this.text, 0, this.text.length());
	}

	public Label(short[] codes) {
		char[] chars = new char[codes.length];
		for (int i = 0; i < codes.length; i++) {
			chars[i] = (char) codes[i];
		}
		text = new String(chars);
		width = (short) measure(text, 0, text.length());
	}

	public static void loadFonts(String[] files, int n) {
		// At least three slots, so that slots 1 and 2 can always be read; files beyond the array
		// are ignored.
		fonts = new Font[n > 3 ? n : 3];
		for (int i = 0; i < files.length && i < fonts.length; i++) {
			fonts[i] = readFont(files[i]);
		}
		applyFonts();
	}

	public static boolean loadFont(String file) {
		Font f = readFont(file);
		if (f == null) {
			return false;
		}
		fonts[2] = f;
		applyFonts();
		return true;
	}

	private static Font readFont(String file) {
		InputStream in = null;
		try {
			in = Midlet.getResourceStream("/res/" + file);
			if (in == null) {
				return null;
			}
			int[] values = new int[3];
			int count = 0;
			boolean inNumber = false;
			int c;
			// Any non-digit ends a number, so spaces, commas or line breaks all separate them, and
			// a '-' is not read as a sign. Reading stops after three numbers: "0 1 8" gives face
			// 0, style 1, size 8.
			while ((c = in.read()) >= 0 && count < 3) {
				if (c >= '0' && c <= '9') {
					values[count] = values[count] * 10 + c - '0';
					inNumber = true;
				} else if (inNumber) {
					inNumber = false;
					count++;
				}
			}
			// A last number with nothing after it still counts.
			if (inNumber) {
				count++;
			}
			if (count < 3) {
				return null;
			}
			// Values that Font.getFont rejects throw, and the catch below turns that into null.
			return Font.getFont(values[0], values[1], values[2]);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void applyFonts() {
		// The language font wins over the Latin one; with neither, the system's small plain font
		// is used, so font is never null afterwards.
		font = fonts[2] != null ? fonts[2] : fonts[0];
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		// Without a number font, numbers use the text font.
		numberFont = fonts[1] != null ? fonts[1] : font;
		lineHeight = font.getHeight();
		charWidth = font.charWidth('0');
		margin = lineHeight + 2;
	}

	private static boolean isIcon(char c) {
		return c >= ICON && c < ICON + 64;
	}

	private static int iconWidth() {
		return inlineIcons == null ? 0 : inlineIcons.frameWidth + 1;
	}

	// Width of s[from, to) on one line ('^' takes no room).
	private static int measure(String s, int from, int to) {
		int w = 0;
		int run = from;
		// Runs one step past the end with a virtual '^' so that the last plain run is measured
		// too.
		for (int i = from; i <= to; i++) {
			char c = i < to ? s.charAt(i) : '^';
			if (c == '^' || isIcon(c)) {
				if (i > run) {
					w += font.substringWidth(s, run, i - run);
				}
				// Neither '^' nor the virtual end marker takes room. An icon takes frameWidth + 1,
				// or 0 while inlineIcons is null.
				if (i < to && c != '^') {
					w += iconWidth();
				}
				run = i + 1;
			}
		}
		return w;
	}

	private static void drawPlain(Graphics g, Font f, String s, int from, int length, int x, int y) {
		g.setFont(f);
		// Black shadow first, one pixel down and to the right, then the colour on top; the reverse
		// order would hide the text.
		g.setColor(0);
		g.drawSubstring(s, from, length, x + 1, y + 1, ANCHOR);
		g.setColor(color);
		g.drawSubstring(s, from, length, x, y, ANCHOR);
	}

	// Draws s[from, to) on one line at (x, y) (top left); returns the x after it.
	private static int drawRun(Graphics g, String s, int from, int to, int x, int y) {
		int run = from;
		for (int i = from; i <= to; i++) {
			char c = i < to ? s.charAt(i) : '^';
			if (c == '^' || isIcon(c)) {
				if (i > run) {
					drawPlain(g, font, s, run, i - run, x, y);
					x += font.substringWidth(s, run, i - run);
				}
				// Without inlineIcons an icon character draws nothing and takes no room, which
				// matches measure.
				if (i < to && c != '^' && inlineIcons != null) {
					drawIcon(g, c - ICON, x, y);
					x += iconWidth();
				}
				run = i + 1;
			}
		}
		return x;
	}

	private static void drawIcon(Graphics g, int frame, int x, int y) {
		Image image = inlineIcons.image;
		int w = inlineIcons.frameWidth, h = inlineIcons.frameHeight;
		if (image == null || w <= 0 || h <= 0) {
			return;
		}
		int columns = image.getWidth() / w;
		if (columns <= 0) {
			return;
		}
		// Frames run row by row through the image: with 3 columns, frame 4 is column 1, row 1.
		// Frames below the image are skipped.
		int sx = frame % columns * w, sy = frame / columns * h;
		if (sy + h > image.getHeight()) {
			return;
		}
		// Centred vertically on the text line.
		g.drawRegion(image, sx, sy, w, h, 0, x, y + (lineHeight - h) / 2, ANCHOR);
	}

	public static void drawText(Graphics g, String s, int x, int y) {
		// Uses the number font and draws the text as it is, with no '^' or icon handling.
		drawPlain(g, numberFont, s, 0, s.length(), x, y);
	}

	public void append(Label other) {
		text = text + other.text;
		width = (short) measure(text, 0, text.length());
		// Drops the layout so the next draw lays the longer text out again.
		lines = null;
		textWidth = 0;
		lineCount = 0;
		layoutWidth = -1;
		firstLine = 0;
	}

	// Wraps the text by words to maxWidth (0 = no limit); maxHeight is the page height of drawPadded/scroll
	// (0 = everything). Returns the number of lines.
	public int layout(int maxWidth, int maxHeight) {
		Vector v = new Vector();
		String s = text;
		int n = s.length();
		int p = 0;
		// p <= n makes a trailing '^' yield a final empty line; an empty text gives one empty
		// line.
		while (p <= n) {
			int e = s.indexOf('^', p);
			if (e < 0) {
				e = n;
			}
			wrap(s, p, e, maxWidth, v);
			p = e + 1;
		}
		lines = new String[v.size()];
		v.copyInto(lines);
		textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = measure(lines[i], 0, lines[i].length());
			if (w > textWidth) {
				textWidth = w;
			}
		}
		lineCount = lines.length;
		layoutWidth = maxWidth;
		pageHeight = maxHeight;
		firstLine = 0;
		return lineCount;
	}

	private static void wrap(String s, int from, int to, int maxWidth, Vector v) {
		int pos = from;
		// Leading spaces are dropped; a segment with nothing else gives an empty line.
		while (pos < to && s.charAt(pos) == ' ') {
			pos++;
		}
		if (pos >= to) {
			v.addElement("");
			return;
		}
		int start = pos, end = pos;
		while (pos < to) {
			int ws = pos;
			while (ws < to && s.charAt(ws) == ' ') {
				ws++;
			}
			if (ws >= to) {
				break;
			}
			int we = ws;
			while (we < to && s.charAt(we) != ' ') {
				we++;
			}
			// end == start: the current line holds no word yet.
			if (end == start) {
				if (maxWidth > 0 && measure(s, start, we) > maxWidth) {
					// a word wider than the line: break it
					int k = start + 1;
					while (k < we && measure(s, start, k + 1) <= maxWidth) {
						k++;
					}
					v.addElement(s.substring(start, k));
					start = k;
					end = k;
					pos = k;
					continue;
				}
				end = we;
				pos = we;
			} else if (maxWidth <= 0 || measure(s, start, we) <= maxWidth) {
				end = we;
				pos = we;
			} else {
				v.addElement(s.substring(start, end));
				// The word that did not fit starts the next line; the spaces before it are
				// dropped.
				start = ws;
				end = ws;
				pos = ws;
			}
		}
		if (end > start) {
			v.addElement(s.substring(start, end));
		}
	}

	private int pageRows() {
		if (pageHeight <= 0 || lineHeight <= 0) {
			// Without a page height every line is one page; otherwise at least one row.
			return lines.length;
		}
		int rows = pageHeight / lineHeight;
		return rows < 1 ? 1 : rows;
	}

	public void scroll(boolean down) {
		if (lines == null) {
			return;
		}
		if (down) {
			// Stops once the last line is on the page.
			if (firstLine + pageRows() < lines.length) {
				firstLine++;
			}
		} else if (firstLine > 0) {
			firstLine--;
		}
	}

	// One line at (x, y); x == -199 centres it on the screen. Returns the x after the text.
	public int drawAt(Graphics g, int x, int y) {
		if (x == -199) {
			// '>>' binds looser than '-': (screenWidth - width) / 2, e.g. (176 - 60) / 2 = 58.
			x = Config.screenWidth - width >> 1;
		}
		drawRun(g, text, 0, text.length(), x, y);
		return x + width;
	}

	// All lines wrapped to width, each centred in [x, x + width).
	public void drawWrapped(Graphics g, int x, int y, int boxWidth) {
		// Lays out again when the box width changes, keeping the page height.
		if (lines == null || layoutWidth != boxWidth) {
			layout(boxWidth, pageHeight);
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int w = measure(line, 0, line.length());
			drawRun(g, line, 0, line.length(), x + (boxWidth - w) / 2, y + i * lineHeight);
		}
	}

	// The laid-out page from the scroll position, left-aligned at x, with arrows when there is more text.
	public void drawPadded(Graphics g, int x, int y) {
		if (lines == null) {
			// Not laid out yet: wraps to the screen width less x on each side, with no page limit.
			layout(Config.screenWidth - (x << 1), 0);
		}
		int rows = pageRows();
		for (int i = 0; i < rows && firstLine + i < lines.length; i++) {
			String line = lines[firstLine + i];
			drawRun(g, line, 0, line.length(), x, y + i * lineHeight);
		}
		// Arrows sit half of x in from the right edge.
		int ax = Config.screenWidth - (x >> 1) - 3;
		g.setColor(color);
		if (firstLine > 0) {
			g.fillTriangle(ax - 3, y + 4, ax + 3, y + 4, ax, y + 1);
		}
		if (firstLine + rows < lines.length) {
			int by = y + rows * lineHeight - 2;
			g.fillTriangle(ax - 3, by - 3, ax + 3, by - 3, ax, by);
		}
	}
}

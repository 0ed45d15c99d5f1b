package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A one-line input field typed with the phone keys: digits (numeric) or multi-tap letters (press a key again
// within a second for its next letter). The clear key and '*' delete the last character. tick() takes the
// key it uses away from Input, so the digits do not also move the cursor of the screen.
public final class TextBox {
	/**
	 * The index is key - KEY_NUM0. Each key's letters end with its digit, so repeated taps run
	 * through the letters, then the digit, then wrap.
	 */
	private static final String[] LETTERS = { " 0", ".,-!?1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
			"tuv8", "wxyz9" };

	public String text;
	public int width;
	private int maxLength;
	private boolean numeric;
	private int lastKey = 0;
	private int tapCount = 0;
	private long lastTapTime = 0L;

	public TextBox(String initial, int width, int maxLength, boolean numeric) {
		this.text = initial == null ? "" : initial;
		this.width = width;
		this.maxLength = maxLength;
		this.numeric = numeric;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		// Clearing lastKey keeps the next tap from overwriting the last character of the new text.
		lastKey = 0;
	}

	private boolean full() {
		// A negative maxLength means no limit.
		return maxLength >= 0 && text.length() >= maxLength;
	}

	public void tick() {
		int key = Input.lastKeyCode;
		long now = System.currentTimeMillis();
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			if (numeric) {
				if (!full()) {
					// KEY_NUM0..KEY_NUM9 are the character codes of '0'..'9', so the key code is
					// the digit itself.
					text = text + (char) key;
				}
			} else {
				String letters = LETTERS[key - Canvas.KEY_NUM0];
				// The same key within a second replaces the last character. Three quick presses of
				// 2 give a, b, c; a fourth gives 2, and a fifth gives a again.
				if (key == lastKey && now - lastTapTime < 1000L && text.length() > 0) {
					tapCount = (tapCount + 1) % letters.length();
					text = text.substring(0, text.length() - 1) + letters.charAt(tapCount);
				} else if (!full()) {
					tapCount = 0;
					text = text + letters.charAt(0);
				} else {
					key = 0; // nothing typed: a second press is not a second tap
				}
			}
			lastKey = key;
			lastTapTime = now;
			// The key is consumed, so the same press does not also move the focus or confirm on
			// the screen.
			Input.lastKeyCode = 0;
			Input.selectPressed = false;
			Input.firePressed = false;
			Input.upPressed = false;
			Input.downPressed = false;
			Input.leftPressed = false;
			Input.rightPressed = false;
			Game.needsRedraw = true;
		} else if (key == Config.backKeyCode || key == Canvas.KEY_STAR) {
			if (text.length() > 0) {
				text = text.substring(0, text.length() - 1);
			}
			// After a delete, the next digit starts a new character instead of changing the one
			// now at the end.
			lastKey = 0;
			Input.lastKeyCode = 0;
			Input.backPressed = false;
			Input.starPressed = false;
			Game.needsRedraw = true;
		}
	}

	public void draw(Graphics g, int x, int y, boolean focused) {
		int h = Label.lineHeight + 4;
		g.setColor(0x000000);
		g.fillRect(x, y, width, h);
		g.setColor(focused ? 0xFFD040 : 0x808080);
		g.drawRect(x, y, width - 1, h - 1);
		Label shown = new Label(text);
		int room = width - 6;
		int start = 0;
		// Leading characters are dropped until the rest fits, so the end of the text, where typing
		// happens, stays visible.
		while (shown.width > room && start < text.length()) {
			start++;
			shown = new Label(text.substring(start));
		}
		int end = shown.drawAt(g, x + 3, y + 2);
		// The cursor blinks: shown for 500 ms, hidden for 500 ms.
		if (focused && System.currentTimeMillis() / 500L % 2L == 0L) {
			g.setColor(0xFFFFFF);
			g.drawLine(end + 1, y + 2, end + 1, y + h - 3);
		}
	}
}

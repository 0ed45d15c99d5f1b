package unnamed;

import javax.microedition.lcdui.Canvas;

// Key state of the game. GameCanvas hands every key press/release to onKey; the game thread reads the flags.
// Edge flags are set on a press and cleared by whoever uses them (or by consume()); held flags are true while
// the key is down.
//   left soft key (-6, Motorola -21)  -> selectPressed, okPressed (confirm / "OK")
//   right soft key (-7, -22), clear   -> backPressed
//   fire / centre / 5                 -> selectPressed, altPressed; held: idleKey
//   up / 2, down / 8, left / 4, right / 6 -> upPressed, downPressed, leftPressed, rightPressed (cleared on release);
//                                        held: clearKey, homeKey, endKey, rightKey
//   * and #                           -> softKeyLeft, softKeyRight (weapon choice in a battle); with
//                                        Config.showKeyLabels they are the soft keys instead
//   every key                         -> lastKeyCode (raw code, digits '0'..'9' = 48..57)
public class Input {
	public static boolean selectPressed, backPressed, okPressed, altPressed;
	public static boolean upPressed, downPressed, leftPressed, rightPressed;
	public static boolean softKeyLeft, softKeyRight;
	public static boolean idleKey, endKey, rightKey, clearKey, homeKey;
	public static int lastKeyCode;
	public static boolean finished, repeating;
	private static GameCanvas canvas = null;

	public static void setCanvas(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	public static void consume() {
		selectPressed = false;
		backPressed = false;
		okPressed = false;
		altPressed = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		softKeyLeft = false;
		softKeyRight = false;
		lastKeyCode = 0;
	}

	public static void clearKeys() {
		consume();
		idleKey = false;
		endKey = false;
		rightKey = false;
		clearKey = false;
		homeKey = false;
		repeating = false;
	}

	private static boolean isLeftSoft(int code) {
		return code == -6 || code == -21 || Config.showKeyLabels && code == Canvas.KEY_STAR;
	}

	private static boolean isRightSoft(int code) {
		return code == -7 || code == -22 || Config.showKeyLabels && code == Canvas.KEY_POUND;
	}

	private static int gameAction(int code) {
		switch (code) {
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM8:
			return Canvas.DOWN;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM5:
			return Canvas.FIRE;
		default:
			break;
		}
		if (canvas == null || isLeftSoft(code) || isRightSoft(code) || code == Config.backKeyCode
				|| code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9 || code == Canvas.KEY_STAR || code == Canvas.KEY_POUND) {
			return 0;
		}
		try {
			return canvas.getGameAction(code);
		} catch (Exception e) {
			return 0;
		}
	}

	public static void onKey(int code, boolean down) {
		repeating = down;
		switch (gameAction(code)) {
		case Canvas.UP:
			upPressed = clearKey = down;
			break;
		case Canvas.DOWN:
			downPressed = homeKey = down;
			break;
		case Canvas.LEFT:
			leftPressed = endKey = down;
			break;
		case Canvas.RIGHT:
			rightPressed = rightKey = down;
			break;
		case Canvas.FIRE:
			idleKey = down;
			selectPressed |= down;
			altPressed |= down;
			break;
		default:
			break;
		}
		if (!down) {
			return;
		}
		lastKeyCode = code;
		if (isLeftSoft(code)) {
			selectPressed = true;
			okPressed = true;
		} else if (isRightSoft(code) || code == Config.backKeyCode) {
			backPressed = true;
		} else if (code == Canvas.KEY_STAR) {
			softKeyLeft = true;
		} else if (code == Canvas.KEY_POUND) {
			softKeyRight = true;
		}
	}
}

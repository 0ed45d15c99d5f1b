package unnamed;

import javax.microedition.lcdui.Canvas;

// Key state of the game. GameCanvas hands every key press/release to onKey; the game thread reads the flags.
// Edge flags are set on a press and cleared by whoever uses them (or by consume()); held flags are true while
// the key is down.
//   left soft key (-6, Motorola -21)  -> selectPressed, okPressed (confirm / "OK")
//   right soft key (-7, -22), clear   -> backPressed
//   fire / centre / 5                 -> selectPressed, firePressed; held: fireHeld
//   up / 2, down / 8, left / 4, right / 6 -> upPressed, downPressed, leftPressed, rightPressed (cleared on release);
//                                        held: upHeld, downHeld, leftHeld, rightHeld
//   * and #                           -> starPressed, hashPressed (weapon choice in a battle); with
//                                        Config.showKeyLabels they are the soft keys instead
//   every key                         -> lastKeyCode (raw code, digits '0'..'9' = 48..57)
public class Input {
	public static boolean selectPressed, backPressed, okPressed, firePressed;
	public static boolean upPressed, downPressed, leftPressed, rightPressed;
	public static boolean starPressed, hashPressed;
	public static boolean fireHeld, leftHeld, rightHeld, upHeld, downHeld;
	public static int lastKeyCode;
	public static boolean finished, keyDown;
	private static GameCanvas canvas = null;

	public static void setCanvas(GameCanvas gameCanvas) {
		canvas = gameCanvas;
	}

	/**
	 * Clears only edge flags and lastKeyCode; held flags stay.
	 */
	public static void consume() {
		selectPressed = false;
		backPressed = false;
		okPressed = false;
		firePressed = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		starPressed = false;
		hashPressed = false;
		lastKeyCode = 0;
	}

	public static void clearKeys() {
		consume();
		fireHeld = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		keyDown = false;
	}

	private static boolean isLeftSoft(int code) {
		return code == -6 || code == -21 || Config.showKeyLabels && code == Canvas.KEY_STAR;
	}

	private static boolean isRightSoft(int code) {
		return code == -7 || code == -22 || Config.showKeyLabels && code == Canvas.KEY_POUND;
	}

	/**
	 * Keys 2, 4, 5, 6 and 8 are mapped here before the canvas is asked. Soft keys, back, the other
	 * digits, * and # return 0, so getGameAction cannot make them directions or fire.
	 */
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
		// Before setCanvas, only the mapped digits act.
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
		// Reflects only the latest event, not whether any key is still down.
		keyDown = down;
		switch (gameAction(code)) {
		case Canvas.UP:
			// Releasing a direction also clears its pending press.
			upPressed = upHeld = down;
			break;
		case Canvas.DOWN:
			downPressed = downHeld = down;
			break;
		case Canvas.LEFT:
			leftPressed = leftHeld = down;
			break;
		case Canvas.RIGHT:
			rightPressed = rightHeld = down;
			break;
		case Canvas.FIRE:
			fireHeld = down;
			// |= so a release never clears a pending select or fire press; only its consumer does.
			selectPressed |= down;
			firePressed |= down;
			break;
		default:
			break;
		}
		// lastKeyCode and the soft, back, * and # flags change only on a press.
		if (!down) {
			return;
		}
		lastKeyCode = code;
		// With Config.showKeyLabels, * and # match here first, so starPressed and hashPressed stay
		// false.
		if (isLeftSoft(code)) {
			selectPressed = true;
			okPressed = true;
		} else if (isRightSoft(code) || code == Config.backKeyCode) {
			backPressed = true;
		} else if (code == Canvas.KEY_STAR) {
			starPressed = true;
		} else if (code == Canvas.KEY_POUND) {
			hashPressed = true;
		}
	}
}

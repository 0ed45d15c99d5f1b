/*
 * Full-screen canvas that hands painting to Game, key presses and releases to Input, and
 * visibility changes to Midlet's pause and resume.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas {
	private static Game game;
	public static boolean repaintPending = false, alphaBlend = false;

	public GameCanvas(Game game) {
		// Full-screen mode is set first so that the stored width and height cover the whole
		// screen.
		setFullScreenMode(true);
		Config.screenWidth = (short) getWidth();
		Config.screenHeight = (short) getHeight();
		GameCanvas.game = game;
	}

	public final void paint(Graphics g) {
		try {
			if (Midlet.paused || !Game.initialized) {
				return;
			}
			Game.paint(g);
		} finally {
			repaintPending = false;
		}
	}

	public final void keyPressed(int code) {
		Input.onKey(code, true);
	}

	public final void keyReleased(int code) {
		Input.onKey(code, false);
	}

	public final void hideNotify() {
		Midlet.pause();
	}

	public final void showNotify() {
		Midlet.resume();
	}

	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
	}
}

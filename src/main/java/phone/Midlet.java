/*
 * Runs the game as a MIDlet: the constructor builds the Game and GameCanvas and starts a
 * background thread that loads Config, initialises the Game and then loops, handling input and
 * forcing a repaint about every 30 ms. The platform lifecycle calls and the canvas's hide and show
 * events flip the shared paused flag through pause and resume, and the loop polls that flag.
 * Clearing running through stopLoop makes the loop call destroyApp and exit. Static helpers give
 * the rest of the game access to resources, URL requests and vibration through the single
 * instance.
 */
package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Config;
import unnamed.Input;
import unnamed.Game;
import unnamed.GameCanvas;

public class Midlet extends MIDlet implements Runnable {
	public static volatile boolean running = true, paused = false;
	private static Game game = null;
	private static Thread gameThread = null;
	public static GameCanvas canvas = null;
	public static Display display = null;
	public static long frameStart;
	public static Midlet instance = null;

	/**
	 * Starts the game thread here, before startApp has obtained the display.
	 */
	public Midlet() {
		instance = this;
		game = new Game();
		canvas = new GameCanvas(game);
		Input.setCanvas(canvas);
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void startApp() throws MIDletStateChangeException {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		if (display.numAlphaLevels() > 2 || Config.forceAlpha)
			GameCanvas.alphaBlend = true;
		resume();
	}

	public void pauseApp() {
		pause();
		notifyPaused();
	}

	/**
	 * Both resume and pause act only when the paused flag actually changes, so repeated lifecycle
	 * and visibility calls are harmless.
	 */
	public static void resume() {
		if (paused) {
			Input.clearKeys();
			paused = false;
			Game.resume();
		}
	}

	public static void pause() {
		if (!paused) {
			Input.clearKeys();
			paused = true;
			Game.stopMusic();
		}
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		Game.shutdown();
		notifyDestroyed();
	}

	public void run() {
		Config.load();
		Game.init();
		for (;;) {
			if (!running) {
				destroyApp(false);
				break;
			}
			if (paused) {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				continue;
			}
			frameStart = System.currentTimeMillis();
			Game.handleInput();
			repaintNow();
			long duration = System.currentTimeMillis() - frameStart;
			// a very long frame is handled by a pause/resume cycle
			if (Config.restartOnLag) {
				if (duration > 3000) {
					pause();
					resume();
				}
			}
			// Pads each frame to 30 ms, so a 12 ms frame sleeps 18 ms; slower frames only sleep 10
			// ms and yield.
			if (duration < 30) {
				try {
					Thread.sleep(30 - duration);
				} catch (Exception e) {
				}
				continue;
			}
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			Thread.yield();
		}
	}

	public static void stopLoop() {
		running = false;
	}

	public static void repaintNow() {
		GameCanvas.repaintPending = true;
		canvas.repaint();
		// With waitForRepaint, this spins until GameCanvas.paint clears the flag in its finally
		// block; otherwise serviceRepaints blocks until the pending paint has run.
		if (Config.waitForRepaint) {
			while (GameCanvas.repaintPending)
				Thread.yield();
		} else {
			canvas.serviceRepaints();
		}
	}

	public final static InputStream getResourceStream(String name) {
		return instance.getClass().getResourceAsStream(name);
	}

	public static boolean requestUrl(String url) {
		try {
			return instance.platformRequest(url);
		} catch (Exception ignored) {
		}
		return false;
	}

	public static boolean vibrate(int duration) {
		if (Config.vibrateOn) {
			try {
				return display.vibrate(duration);
			} catch (Exception ignored) {
			}
		}
		return false;
	}
}

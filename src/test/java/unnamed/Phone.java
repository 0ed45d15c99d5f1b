package unnamed;

import phone.Midlet;

/** Test helper: the game's MIDlet running in MicroEmulator's headless phone, driven by key presses. */
public final class Phone {
	/**
	 * Key codes passed straight to the canvas's keyPressed.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private Phone() {
	}

	/** Starts the MIDlet once per test JVM and waits for the main menu (Game state 8), answering the sound question. */
	public static void startToMenu(boolean sound) {
		// An already running MIDlet must be back at its start, as after setState 3, or the wait
		// for state 7 times out.
		if (Midlet.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "phone.Midlet" });
		}
		waitFor(7, 20000);
		// Left soft steps through the start screens up to the sound question (5). The error screen
		// (13) fails at once instead of looping forever.
		while (Game.screenState != 5) {
			press(LEFT_SOFT);
			check(Game.screenState != 13, "error screen: " + ImageCache.lastError);
		}
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor(8, 5000);
	}

	/** Presses and releases a key, then gives the game thread time for a few frames and the menu throttle. */
	public static void press(int code) {
		Midlet.canvas.keyPressed(code);
		sleep(60);
		Midlet.canvas.keyReleased(code);
		sleep(350);
	}

	public static void waitFor(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (Game.screenState != state) {
			// Once millis have passed, this fails with the state that was reached and any image
			// error.
			check(System.currentTimeMillis() < end, "state " + Game.screenState + " instead of " + state
					+ (ImageCache.lastError != null ? ", error: " + ImageCache.lastError : ""));
			sleep(20);
		}
	}

	/** Moves the cursor of the current menu to an entry and selects it. */
	public static void choose(int entry) {
		// At most 20 presses. The check below catches disabled entries or wrap-around that keep
		// the cursor off the target.
		for (int i = 0; i < 20 && menu().selected != entry; i++) {
			press(menu().selected < entry ? DOWN : UP);
		}
		check(menu().selected == entry, "cursor at " + menu().selected + ", not " + entry);
		press(FIRE);
	}

	/** The menu that Game shows now. */
	public static Menu menu() {
		try {
			// currentMenu is a private static field, hence the null object.
			return (Menu) field(Game.class, null, "currentMenu");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A private field's value (of object o, or static with o null). */
	static Object field(Class c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void check(boolean ok, String message) {
		if (!ok) {
			throw new AssertionError(message);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}

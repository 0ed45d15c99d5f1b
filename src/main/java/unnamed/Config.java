package unnamed;

import phone.Midlet;

// Device settings (read once by load()) and the user's settings (kept in the save record by Game.save/load).
public final class Config {
	// Screen size; GameCanvas stores the real size. The defaults only serve code that runs before the canvas exists.
	public static short screenWidth = 176, screenHeight = 220;

	// Device quirks (optional JAD properties, see load()).
	public static boolean forceAlpha = false;
	public static boolean restartOnLag = false;
	public static boolean waitForRepaint = false;
	public static boolean keepSplash = false;
	public static boolean showKeyLabels = false;
	public static boolean noJpeg = false;
	public static boolean useMtu = true;
	/**
	 * Used only while useMtu is true. load() turns useMtu off when BT-MTU parses to zero or less.
	 */
	public static int mtuSize = 672;
	// Build switches.
	public static boolean cheatMode = false;
	public static boolean showParticles = true;
	// Key code of the "clear" key (text boxes delete with it, so it does not act as "back" there).
	public static int backKeyCode = -8;

	// Languages: display names and the codes of texts_<code>.bin, <code>.fnt and the level server folder.
	public static String[] languages = { "English" };
	/**
	 * Same order and length as languages. Entry 0 is the fallback code.
	 */
	private static String[] languageCodes = { "en" };
	/**
	 * -1 means no language chosen yet. languageCode() then gives the first code.
	 */
	public static byte languageIndex = -1;

	// User settings.
	public static boolean soundOn = true, musicOn = true, vibrateOn = true;
	public static boolean damageNumbersOn = true; // settings entry "damage numbers"
	public static boolean notifyOn = true;
	public static boolean tankNamesOn = true; // settings entry "tank names"

	// Arguments of the sound loading call SoundPlayer.load(files, soundVolume, musicCount, prefetchSounds, exclusiveSounds):
	public static int soundVolume = 80; // volume, 0..100
	public static int musicCount = 1; // the first musicCount files are music (music setting, loop), the rest effects (sound setting)
	public static boolean prefetchSounds = false; // create and prefetch every player when loading (else at first use)
	public static boolean exclusiveSounds = true; // one effect at a time: a new effect stops the one playing

	// Part rectangles {x, y, w, h} and frames ({part, dx, dy}..., {halfW, halfH}) of the image gui_game:
	// frame 0 end cap of the ammo bar, 1 tick piece (its width = tick spacing), 2 selection marker,
	// 3..10 the ammo icons of slots 1..8 (centred).
	public static short[][] guiBounds = { { 0, 0, 8, 16 }, { 8, 0, 16, 16 }, { 24, 0, 16, 16 }, { 40, 0, 12, 12 },
			{ 52, 0, 12, 12 }, { 64, 0, 12, 12 }, { 76, 0, 12, 12 }, { 88, 0, 12, 12 }, { 100, 0, 12, 12 },
			{ 112, 0, 12, 12 }, { 124, 0, 12, 12 } };
	/**
	 * Icons 3..10 carry half sizes {6, 6}, half of their 12 x 12 rectangle, so they are drawn
	 * centred. Frames 0..2 have {0, 0} and are drawn from their corner.
	 */
	public static short[][][] guiFrames = { { { 0, 0, 0 }, { 0, 0 } }, { { 1, 0, 0 }, { 0, 0 } },
			{ { 2, 0, 0 }, { 0, 0 } }, { { 3, 0, 0 }, { 6, 6 } }, { { 4, 0, 0 }, { 6, 6 } }, { { 5, 0, 0 }, { 6, 6 } },
			{ { 6, 0, 0 }, { 6, 6 } }, { { 7, 0, 0 }, { 6, 6 } }, { { 8, 0, 0 }, { 6, 6 } }, { { 9, 0, 0 }, { 6, 6 } },
			{ { 10, 0, 0 }, { 6, 6 } } };

	/**
	 * Any index outside languageCodes, including the initial -1, yields the first code rather than
	 * throwing.
	 */
	public static String languageCode() {
		if (languageIndex < 0 || languageIndex >= languageCodes.length) {
			return languageCodes[0];
		}
		return languageCodes[languageIndex];
	}

	// Device settings from the JAD/manifest: Force-Alpha, Restart-On-Lag, Wait-Repaint, Keep-Splash,
	// Key-Labels, No-Jpeg ("1"/"true" = on) and BT-MTU (L2CAP MTU in bytes).
	public static void load() {
		// Each flag keeps its current value when the property is absent.
		forceAlpha = flag("Force-Alpha", forceAlpha);
		restartOnLag = flag("Restart-On-Lag", restartOnLag);
		waitForRepaint = flag("Wait-Repaint", waitForRepaint);
		keepSplash = flag("Keep-Splash", keepSplash);
		showKeyLabels = flag("Key-Labels", showKeyLabels);
		noJpeg = flag("No-Jpeg", noJpeg);
		String mtu = property("BT-MTU");
		if (mtu != null) {
			try {
				// A value that does not parse leaves both mtuSize and useMtu as they were. "0"
				// keeps mtuSize 0 and turns useMtu off.
				mtuSize = Integer.parseInt(mtu.trim());
				useMtu = mtuSize > 0;
			} catch (Exception e) {
			}
		}
	}

	private static String property(String name) {
		try {
			// Any exception from the lookup is treated like an absent property.
			return Midlet.instance.getAppProperty(name);
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean flag(String name, boolean value) {
		String s = property(name);
		if (s == null) {
			return value;
		}
		s = s.trim();
		// A present value other than 1, true or yes (case-insensitive for the words) turns the
		// flag off, even if its default was on.
		return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}
}

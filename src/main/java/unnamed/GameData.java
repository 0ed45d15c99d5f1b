package unnamed;

// Static game data: resource names, prices, frame sequences and the sprite tables of /res/objects.bin.
public final class GameData {
	// Unit skins (image names), index = unit type. 0..8 selectable tanks (3 x 3 grid of tank_icon),
	// 9, 12, 13 vehicles, 10 gun, 11 tank, 14 static object, 15 bunker ("Dzot"), 16 base.
	public static String[] skinNames = { "tank1", "tank2", "tank3", "tank4", "tank5", "tank6", "tank7", "tank8",
			"tank9", "jeep", "gun", "tank10", "truck", "apc", "tower", "dzot", "base" };

	// Map objects: level key prefix ("<name>X", "<name>Y") and image name.
	// Index -> object type: 26, 27, 28, 33, 34, 29, 30, 31, 32, 35, 36, 38.
	public static String[] objectNames = { "box", "barrel", "crate", "tree", "bush", "hay", "fence", "rock",
			"smoke", "house", "ruins", "tent" };

	// Shell and mine images (see GameUnit types 0..8).
	public static String[] shellNames = { "shell4", "shell3", "shell0", "mine", "mine_stun", "shell6", "shell5",
			"shell2", "shell1" };

	// Whole-image icons of pick-ups 12, 15, 14, 13, 24 and of the crater decal 25.
	public static String[] iconImages = { "b_arm", "b_hel", "b_speed", "b_life", "b_reload", "crater" };

	// Images every level needs (appended to the level's preload list).
	public static String[] extraResources = { "exp", "fire1", "fire2", "gui_game", "hud_down", "b_arm", "b_hel",
			"b_speed", "b_life", "b_reload", "crater", "shell4", "shell3", "shell0", "mine", "mine_stun", "shell6",
			"shell5", "shell2", "shell1", "smoke", "ruins" };

	// Images preloaded at start-up.
	public static String[] imageNames = { "gui_game" };

	// Sound files: 0 music, 1 level clear, 2 level failed, 3 shot, 4 heavy shot, 5 pick-up, 6 enemy destroyed,
	// 7 own unit destroyed.
	public static String[] soundFiles = { "/res/music.mid", "/res/clear.mid", "/res/fail.mid", "/res/shot.wav",
			"/res/shot2.wav", "/res/bonus.wav", "/res/boom.wav", "/res/boom2.wav" };

	// Shop prices, in the order of GameScreen.shopItems (armour, health, life, speed, reload, ammo 1..8).
	public static short[] costs = { 5, 5, 10, 8, 8, 3, 3, 5, 5, 6, 6, 8, 8 };
	// Prices of the Bluetooth licence (durations of Game state 112).
	public static short[] purchaseCosts = { 30, 15, 5 };

	// Tile numbers (as text) of the default tileset "tileset01" and of the others.
	public static String[] defaultSmokeTiles = { "40", "41" };
	/**
	 * The alt tables hold the same tile numbers as the defaults.
	 */
	public static String[] defaultBonusTiles = { "20", "21", "22", "23" };
	public static String[] altSmokeTiles = { "40", "41" };
	public static String[] altBonusTiles = { "20", "21", "22", "23" };
	/**
	 * Craters have no default-tileset table.
	 */
	public static String[] altCraterTiles = { "24", "25" };

	// Explosion sequences over the frames of "exp".
	public static byte[] seqBlink = { 0, 1, 2, 3 };
	public static byte[] seqPop = { 0, 1, 2, 3, 4 };
	public static byte[] seqBurst = { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Starts at frame 4, so "exp" needs at least 8 frames; seqBurst needs 7.
	 */
	public static byte[] seqFade = { 4, 5, 6, 7 };
	public static int expStartFrame = 0;
	public static int expResetFrame = 0;

	// Smoke (type 32) drifting left / right.
	public static byte[] driftLeftFrames = { 0, 1, 2, 3 };
	/**
	 * The same frames as driftLeftFrames in reverse order.
	 */
	public static byte[] driftRightFrames = { 3, 2, 1, 0 };

	// Frames of a tank, vehicle or gun record: 0-1 up, 2-3 down, 4-5 left (mirrored = right),
	// 6 up-left, 7 down-left, 8 firing up, 9 firing down, 10 firing left, 11 burning wreck, 12 wreck.
	public static byte[] tankFrameFacingUp = { 0, 1 };
	public static byte[] tankFrameFacingDown = { 2, 3 };
	public static byte[] tankFrameFacingSide = { 4, 5 };
	/**
	 * Each firing sequence shows the firing frame once, then returns to the facing frame: 8 to 0,
	 * 9 to 2, 10 to 4.
	 */
	public static byte[] tankFrameFiringUp = { 8, 0 };
	public static byte[] tankFrameFiringDown = { 9, 2 };
	public static byte[] tankFrameFiringSide = { 10, 4 };
	/**
	 * Turns pass through the diagonal frames 6 (up-left) and 7 (down-left). A full up/down turn
	 * also crosses side frame 4.
	 */
	public static byte[] tankFrameTurnUpToSide = { 0, 6, 4 };
	public static byte[] tankFrameTurnUpToDown = { 0, 6, 4, 7, 2 };
	public static byte[] tankFrameTurnSideToDown = { 4, 7, 2 };
	public static byte[] tankFrameTurnDownToUp = { 2, 7, 4, 6, 0 };
	public static byte[] tankFrameTurnDownToSide = { 2, 7, 4 };
	public static byte[] tankFrameTurnSideToUp = { 4, 6, 0 };
	/**
	 * Both directions share one sequence because right is the mirrored left; only the mirroring
	 * differs between them.
	 */
	public static byte[] tankFrameTurnLeftToRight = { 4, 6, 0, 0, 6, 4 };
	public static byte[] tankFrameTurnRightToLeft = { 4, 6, 0, 0, 6, 4 };
	public static byte[] tankFrameBurning = { 11 };
	public static byte[] tankFrameWreck = { 12 };

	/**
	 * These are the same array objects as the tank tables, so changing an element here changes the
	 * tanks too. The same holds for the gun tables that reuse them.
	 */
	public static byte[] vehicleFrameFacingUp = tankFrameFacingUp;
	public static byte[] vehicleFrameFacingDown = tankFrameFacingDown;
	public static byte[] vehicleFrameFacingSide = tankFrameFacingSide;
	public static byte[] vehicleFrameFiringUp = tankFrameFiringUp;
	public static byte[] vehicleFrameFiringDown = tankFrameFiringDown;
	public static byte[] vehicleFrameFiringSide = tankFrameFiringSide;
	public static byte[] vehicleFrameTurnUpToSide = tankFrameTurnUpToSide;
	public static byte[] vehicleFrameTurnUpToDown = tankFrameTurnUpToDown;
	public static byte[] vehicleFrameTurnSideToDown = tankFrameTurnSideToDown;
	public static byte[] vehicleFrameTurnDownToUp = tankFrameTurnDownToUp;
	public static byte[] vehicleFrameTurnDownToSide = tankFrameTurnDownToSide;
	public static byte[] vehicleFrameTurnSideToUp = tankFrameTurnSideToUp;
	public static byte[] vehicleFrameTurnLeftToRight = tankFrameTurnLeftToRight;
	public static byte[] vehicleFrameTurnRightToLeft = tankFrameTurnRightToLeft;
	public static byte[] vehicleFrameBurning = tankFrameBurning;
	public static byte[] vehicleFrameWreck = tankFrameWreck;

	// Guns turn with flipFrameIndex 1: the left/right turn flips its mirroring at step 2.
	public static byte[] gunFrameFacingUp = { 0 };
	public static byte[] gunFrameFacingDown = { 2 };
	public static byte[] gunFrameFacingSide = { 4 };
	public static byte[] gunFrameFiringUp = { 8, 0 };
	public static byte[] gunFrameFiringDown = { 9, 2 };
	public static byte[] gunFrameFiringSide = { 10, 4 };
	public static byte[] gunFrameTurnUpToSide = tankFrameTurnUpToSide;
	public static byte[] gunFrameTurnUpToDown = tankFrameTurnUpToDown;
	public static byte[] gunFrameTurnSideToDown = tankFrameTurnSideToDown;
	public static byte[] gunFrameTurnDownToUp = tankFrameTurnDownToUp;
	public static byte[] gunFrameTurnDownToSide = tankFrameTurnDownToSide;
	public static byte[] gunFrameTurnSideToUp = tankFrameTurnSideToUp;
	/**
	 * Four steps, with the mirroring flipped between the two 6 frames.
	 */
	public static byte[] gunFrameTurnLeftToRight = { 4, 6, 6, 4 };
	public static byte[] gunFrameTurnRightToLeft = { 4, 6, 6, 4 };
	public static byte[] gunFrameBurning = tankFrameBurning;
	public static byte[] gunFrameWreck = tankFrameWreck;

	// Static skins (strip of square frames): 0 intact, 1 destroyed.
	public static byte[] staticFrames = { 0 };
	/**
	 * Frame 1 of the static strip, the destroyed look.
	 */
	public static byte[] staticEndFrames = { 1 };

	// Sprite tables read from /res/objects.bin by GameScreen.loadObjects (part rectangles, frames).
	public static short[][][] shellBounds, skinBounds, objectBounds;
	public static short[][][][] shellFrames, skinFrames, objectFrames;
	// The three single records: "exp", "fire1", "fire2".
	public static short[][] expBounds, fire1Bounds, fire2Bounds;
	public static short[][][] expFrames, fire1Frames, fire2Frames;
}

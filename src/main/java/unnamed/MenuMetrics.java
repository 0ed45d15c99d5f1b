package unnamed;

// Sprite tables of the image gui_menu: part rectangles {x, y, w, h} and frames ({part, dx, dy}, {halfW, halfH}).
// Part/frame 0 side strip of the background (drawn at the left edge and mirrored at the right edge, repeated
// downwards), 1 bottom bar (the same way at the bottom), 2 arrow pointing left (mirrored for the right one).
public final class MenuMetrics {
	/**
	 * Rows are {x, y, w, h}. The parts lie one below another in the image: 0 at y 0..32, 1 at
	 * 32..52, 2 at 52..64.
	 */
	public static short[][] bounds = { { 0, 0, 180, 32 }, { 0, 32, 180, 20 }, { 0, 52, 8, 12 } };
	public static short[][][] frames = { { { 0, 0, 0 }, { 0, 0 } }, { { 1, 0, 0 }, { 0, 0 } },
			{ { 2, 0, 0 }, { 0, 0 } } };
}

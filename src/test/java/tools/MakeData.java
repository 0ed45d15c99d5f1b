package tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

// Writes the game data under <res> (the game reads /res/<name>) from the plain tables below:
//   objects.bin         sprite tables (GameScreen.loadObjects): parts {x, y, w, h}, frames {part, dx, dy}... {halfW, halfH}
//   <image>.png         flat placeholder pictures, one colour each, of the sizes the tables use
//   tileset0N.png       16x16 tiles, 8 per row; tile meaning in TILES (rates/transitions of every level)
//   <map>.map           MAPS: ASCII art, one char per cell = ground tile + overlay tile (LEGEND), 2 layers of bytes
//   <level>.txt         LEVELS: key=value lines, CR LF (SceneLoader); every level gets the map/tile header
// The other images (logo, splash, gui_menu, gui_game, medals, light, mine) are not made here.
// Image names and frame sequences come from unnamed.GameData, so compile the game first. Run from the project root:
//   mvn -B -q -ntp compile
//   javac -cp target/classes -d target/tools src/test/java/tools/MakeData.java
//   java -cp target/tools:target/classes tools.MakeData src/main/resources/res
// ("... tools.MakeData src/main/resources/res show" prints the maps with their coordinates instead). The output is the same on every run.
public final class MakeData {

	// ---------------------------------------------------------------------------------------------------------------
	// Tiles. Index = tile number of every tileset; {rate, transition}: rate = speed % (0 impassable),
	// transition 127 terrain, 126 wall (stops shots), 125 shots fly over, other = tile it turns into when shot.
	// GameData: 20-23 may drop a bonus when shot (tileset01), 24-25 leave a crater (other tilesets), 40-41 smoke;
	// 45 is counted by GameScreen.countedTiles. Destroyed tiles become rubble (10), which AI path finding sees as passable.
	static final int NUMTILE = 46;
	static final int[][] TILES = new int[NUMTILE][];
	static {
		// Every tile number below NUMTILE gets an entry first, because each level writes all
		// NUMTILE rates and transitions.
		for (int i = 0; i < NUMTILE; i++) {
			TILES[i] = new int[] { 100, 127 }; // spare tiles: plain ground
		}
		TILES[0] = new int[] { 100, 127 }; // ground (grass / snow / sand)
		TILES[1] = new int[] { 100, 127 }; // light ground (path)
		TILES[2] = new int[] { 100, 127 }; // road
		TILES[3] = new int[] { 50, 127 }; // mud / deep snow: slow
		TILES[4] = new int[] { 0, 125 }; // water: impassable, shots fly over
		TILES[5] = new int[] { 0, 126 }; // rock
		TILES[6] = new int[] { 0, 126 }; // concrete wall
		TILES[7] = new int[] { 100, 127 }; // bridge
		TILES[8] = new int[] { 100, 127 }; // overlay: flowers
		// Forest blocks both movement and shots.
		TILES[9] = new int[] { 0, 126 }; // overlay: forest
		TILES[10] = new int[] { 80, 127 }; // overlay: rubble
		// Shots chain the transitions: brick 20 becomes broken brick 21, which becomes rubble 10,
		// so two hits clear a wall.
		TILES[20] = new int[] { 100, 21 }; // overlay: brick wall -> broken brick
		TILES[21] = new int[] { 100, 10 }; // overlay: broken brick -> rubble
		TILES[22] = new int[] { 100, 10 }; // overlay: crates
		TILES[23] = new int[] { 100, 10 }; // overlay: sandbags
		TILES[24] = new int[] { 100, 10 }; // overlay: barrels
		TILES[25] = new int[] { 100, 10 }; // overlay: ice blocks / tyres
		TILES[40] = new int[] { 100, 127 }; // overlay: smoking ruin
		TILES[41] = new int[] { 100, 127 }; // overlay: smoking wreck
		TILES[45] = new int[] { 100, 10 }; // overlay: wooden fence
	}

	// Map chars: {ground, overlay}; 255 = no overlay.
	static final Map<Character, int[]> LEGEND = new LinkedHashMap<Character, int[]>();
	static {
		// A char used twice would silently replace its first entry. LinkedHashMap keeps the
		// insertion order.
		legend('.', 0, 255, "ground");
		legend(':', 1, 255, "path");
		legend('=', 2, 255, "road");
		legend('%', 3, 255, "mud");
		legend('~', 4, 255, "water");
		legend('#', 5, 255, "rock");
		legend('H', 6, 255, "concrete");
		legend('_', 7, 255, "bridge");
		legend('*', 0, 8, "flowers");
		legend('T', 0, 9, "forest");
		legend('r', 0, 10, "rubble");
		legend('B', 0, 20, "brick wall");
		legend('b', 0, 21, "broken brick");
		legend('c', 1, 22, "crates");
		legend('s', 0, 23, "sandbags");
		legend('o', 0, 24, "barrels");
		legend('i', 0, 25, "ice blocks / tyres");
		legend('z', 0, 40, "smoking ruin");
		legend('w', 0, 41, "smoking wreck");
		legend('f', 0, 45, "fence");
	}

	static void legend(char c, int ground, int overlay, String what) {
		LEGEND.put(c, new int[] { ground, overlay });
	}

	// Tileset colours (RGB), per tile; tiles not listed take the colour of tile 0.
	static final String[] TILESETS = { "tileset01", "tileset02", "tileset03" };
	/**
	 * Each list holds {tile, colour} pairs and must start with tile 0. makeImages fills unlisted
	 * tiles with the second value, which is tile 0's colour.
	 */
	static final int[][] TILE_COLOURS = {
			// summer
			{ 0, 0x4c8c3c, 1, 0xa8a060, 2, 0x8c8070, 3, 0x6c5030, 4, 0x3060c0, 5, 0x606060, 6, 0x909090, 7, 0x8c6030,
					8, 0x70b050, 9, 0x1c5020, 10, 0x807060, 20, 0xa04830, 21, 0x804030, 22, 0xb08040, 23, 0xc0b080,
					24, 0x705030, 25, 0x404040, 40, 0x403830, 41, 0x302820, 45, 0x906040 },
			// winter
			{ 0, 0xe8ecf4, 1, 0xc8d0dc, 2, 0xa0a0a8, 3, 0xd0d8e8, 4, 0x8cb4dc, 5, 0x707880, 6, 0x9098a0, 7, 0x8c6c50,
					8, 0xd8e0ec, 9, 0x305838, 10, 0x9c9488, 20, 0xa05848, 21, 0x885040, 22, 0xb08858, 23, 0xc8c0a0,
					24, 0x705840, 25, 0xb0d0f0, 40, 0x504840, 41, 0x403830, 45, 0x987050 },
			// steppe
			{ 0, 0xc8b070, 1, 0xd8c890, 2, 0x908878, 3, 0x8c7048, 4, 0x4070b0, 5, 0x786858, 6, 0xa09888, 7, 0x906840,
					8, 0xb0a050, 9, 0x607830, 10, 0x988870, 20, 0xb05c38, 21, 0x904c30, 22, 0xb88848, 23, 0xd0c090,
					24, 0x785838, 25, 0x383838, 40, 0x484038, 41, 0x383028, 45, 0xa07048 } };

	// ---------------------------------------------------------------------------------------------------------------
	// Maps: name -> rows (all rows as wide as the first). Larger than the 176x205 view.
	static final Map<String, String[]> MAPS = new LinkedHashMap<String, String[]>();
	static {
		// 24 x 24 cells at 16 px each is 384 x 384, larger than the 176x205 view both ways.
		MAPS.put("field_01.map", new String[] {
				"########################",
				"#......TT.......*.....T#",
				"#..*...TT....ff......TT#",
				"#.......=============..#",
				"#..BB...=.......:....*.#",
				"#..Bz...=..TTT..:..s...#",
				"#.......=..TTT..:..s...#",
				"#..*....=.......:......#",
				"#.......=...cc..:...TT.#",
				"#==========.....:...TT.#",
				"#....f..=.......:......#",
				"#....f..=..*....:..BBB.#",
				"#.......=.......:..BzB.#",
				"#..TT...=..ss...:......#",
				"#..TT...=.......:..*...#",
				"#.......=.......:......#",
				"#...*...=..TT...======.#",
				"#.......=..TT.......=..#",
				"#..ooo..=...........=..#",
				"#.......=...*...BB..=..#",
				"#..TT...=.......Bw..=..#",
				"#..TT...=...........=..#",
				"#.....*.=..ff.....*.=..#",
				"########################" });
		MAPS.put("river_01.map", new String[] {
				"########################",
				"#.....TT.......TT......#",
				"#..B..TT..*....TT..cc..#",
				"#..Bz..........:.......#",
				"#.....s........:..TT...#",
				"#..*..s...TT...:..TT...#",
				"#.........TT...:.......#",
				"#..TT..........:...*...#",
				"#..TT...ss.....:.......#",
				"#..............:..ss...#",
				"#..*...............%%..#",
				"#~~~~__~~~~~~~~~~__~~~~#",
				"#~~~~__~~~~~~~~~~__~~~~#",
				"#..%%..........*.......#",
				"#.........TT...........#",
				"#..ss.....TT......TT...#",
				"#.....=========...TT...#",
				"#.....=.......=........#",
				"#..TT.=..ff...=...BB...#",
				"#..TT.=.......=...Bw...#",
				"#.....=...*...=........#",
				"#..*..=.......=....*...#",
				"#.....=.......=........#",
				"########################" });
		MAPS.put("village_01.map", new String[] {
				"########################",
				"#..........=...........#",
				"#.BBBB..BB.=.BBB..BBBB.#",
				"#.BzzB..BB.=.BzB..B**B.#",
				"#.BBBB.....=.BBB..BBBB.#",
				"#..........=..........*#",
				"#======================#",
				"#..*.......=...........#",
				"#.BBB.TT...=..cc..BBB..#",
				"#.BzB.TT...=......B.B..#",
				"#.BBB......=..oo..BBB..#",
				"#..........=...........#",
				"#..ff..HHH.=.HHH..ff...#",
				"#......H.H.=.H.H.......#",
				"#......HHH.=.HHH...*...#",
				"#..........=...........#",
				"#======================#",
				"#...*......=.......TT..#",
				"#.BBBB..ss.=.BBBB..TT..#",
				"#.B..B.....=.BzzB......#",
				"#.BBBB.....=.BBBB..*...#",
				"#..........=...........#",
				"#...TT.....=.....ff....#",
				"########################" });
		MAPS.put("fortress_01.map", new String[] {
				"########################",
				"#......................#",
				"#.HHHHHHHHHHHHHHHHHHHH.#",
				"#.H........HH........H.#",
				"#.H..ss....HH....ss..H.#",
				"#.H..................H.#",
				"#.H...cc........oo...H.#",
				"#.H..................H.#",
				"#.HHHHHHHBBBBBBHHHHHHH.#",
				"#......................#",
				"#..TT....ss....ss...TT.#",
				"#..TT...............TT.#",
				"#......%%%....%%%......#",
				"#......................#",
				"#..*...TT......TT...*..#",
				"#......TT......TT......#",
				"#..........==..........#",
				"#..BB......==......BB..#",
				"#..Bz......==......Bw..#",
				"#..........==..........#",
				"#...ff.....==.....ff...#",
				"#..........==..........#",
				"#..*.......==.......*..#",
				"########################" });
		MAPS.put("pass_01.map", new String[] {
				"########################",
				"#########......#########",
				"#########..**..#########",
				"#####.............######",
				"#####..TT.....ss..######",
				"#####..TT.........######",
				"##########....##########",
				"##########....##########",
				"####........B.....######",
				"####..%%....B.....######",
				"####..%%..........######",
				"####......######..######",
				"########..######..######",
				"########..######......##",
				"###.......######..ii..##",
				"###..ss...######......##",
				"###......########..#####",
				"#####....########..#####",
				"#####....#....TT...#####",
				"#####.........TT...#####",
				"#####..**..........#####",
				"#####...........ff.#####",
				"#####..............#####",
				"########################" });
		MAPS.put("factory_01.map", new String[] {
				"########################",
				"#......................#",
				"#.HHHHH..cc..HHHHHHHH..#",
				"#.H...H......H......H..#",
				"#.H.z.B......B..oo..H..#",
				"#.H...H......H......H..#",
				"#.HHHHH..oo..HHHHHHHH..#",
				"#......................#",
				"#======================#",
				"#......................#",
				"#..ccc....HHHH....ooo..#",
				"#.........HzzB.........#",
				"#..ss.....HHHH.....ss..#",
				"#......................#",
				"#======================#",
				"#......................#",
				"#.HHHHHHH..ff..HHHHHHH.#",
				"#.H.....B......B.....H.#",
				"#.H..w..H..cc..H..z..H.#",
				"#.H.....H......H.....H.#",
				"#.HHHHHHH......HHHHHHH.#",
				"#......................#",
				"#..oo..............cc..#",
				"########################" });
		// skirmish: summer field (deathmatch)
		MAPS.put("leto_04.map", new String[] {
				"########################",
				"#......................#",
				"#..TT.......*.....TT...#",
				"#..TT.............TT...#",
				"#.........ss...........#",
				"#...*..............*...#",
				"#......TT.....TT.......#",
				"#......TT.....TT.......#",
				"#..ss..............ss..#",
				"#..........**..........#",
				"#...TT............TT...#",
				"#...TT.....BB.....TT...#",
				"#..........BB..........#",
				"#..*...............*...#",
				"#......TT.....TT.......#",
				"#......TT.....TT.......#",
				"#..ss..............ss..#",
				"#.........**...........#",
				"#...TT............TT...#",
				"#...TT...ff..ff...TT...#",
				"#......................#",
				"#..*.......ss.......*..#",
				"#......................#",
				"########################" });
		// skirmish: winter valley (deathmatch)
		MAPS.put("winter_02.map", new String[] {
				"########################",
				"#.......####...........#",
				"#..TT...####...ii..TT..#",
				"#..TT..........ii..TT..#",
				"#.......####...........#",
				"####..######..######..##",
				"####..######..######..##",
				"#......................#",
				"#..%%%....~~~~....%%%..#",
				"#..%%%....~~~~....%%%..#",
				"#......................#",
				"##..######..####..###..#",
				"##..######..####..###..#",
				"#......................#",
				"#..ii..TT........TT....#",
				"#......TT..####..TT..ii#",
				"#..........####........#",
				"####..####......####..##",
				"####..####......####..##",
				"#......................#",
				"#..TT......ss......TT..#",
				"#..TT..............TT..#",
				"#......................#",
				"########################" });
		// skirmish: green hills (deathmatch, small)
		MAPS.put("leto_01.map", new String[] {
				"####################",
				"#..................#",
				"#..TT....*.....TT..#",
				"#..TT..........TT..#",
				"#.......ss.........#",
				"#..*...........*...#",
				"#.....BB....BB.....#",
				"#.....Bz....Bw.....#",
				"#..................#",
				"#..ff....TT....ff..#",
				"#........TT........#",
				"#..................#",
				"#.....BB....BB.....#",
				"#.....B.....B......#",
				"#..*...........*...#",
				"#.......ss.........#",
				"#..TT..........TT..#",
				"#..TT....*.....TT..#",
				"#..................#",
				"####################" });
		// skirmish: fortress (base mode), blue base at the top, red at the bottom
		MAPS.put("fort_01.map", new String[] {
				"########################",
				"#......................#",
				"#...ss....HHHH....ss...#",
				"#.........H..H.........#",
				"#...BB............BB...#",
				"#......................#",
				"#..TT..............TT..#",
				"#..TT......ss......TT..#",
				"#......................#",
				"#....*...........*.....#",
				"#......TT......TT......#",
				"#......TT......TT......#",
				"#......................#",
				"#..%%..............%%..#",
				"#......................#",
				"#~~~__~~~~~__~~~~~__~~~#",
				"#~~~__~~~~~__~~~~~__~~~#",
				"#......................#",
				"#..%%..............%%..#",
				"#......................#",
				"#......TT......TT......#",
				"#......TT......TT......#",
				"#....*...........*.....#",
				"#......................#",
				"#..TT......ss......TT..#",
				"#..TT..............TT..#",
				"#......................#",
				"#...BB............BB...#",
				"#.........H..H.........#",
				"#...ss....HHHH....ss...#",
				"#......................#",
				"########################" });
		// skirmish: two bases (base mode), blue base on the left, red on the right
		MAPS.put("road_02.map", new String[] {
				"################################",
				"#..............................#",
				"#..TT.....TT........TT.....TT..#",
				"#..TT.....TT........TT.....TT..#",
				"#..............................#",
				"#....BBB......####......BBB....#",
				"#.............####.............#",
				"#..ss......................ss..#",
				"#..............................#",
				"#..............................#",
				"#==============================#",
				"#..............................#",
				"#..............................#",
				"#..ss......................ss..#",
				"#.............####.............#",
				"#....BBB......####......BBB....#",
				"#..............................#",
				"#..TT.....TT........TT.....TT..#",
				"#..TT.....TT........TT.....TT..#",
				"################################" });
	}

	/**
	 * Bounds are taken from the first row. A shorter later row is caught by the width check in
	 * mapBytes before it reaches charAt.
	 */
	static int[] cell(String map, int x, int y) {
		String[] rows = MAPS.get(map);
		if (y < 0 || y >= rows.length || x < 0 || x >= rows[0].length()) {
			throw new IllegalArgumentException(map + ": (" + x + "," + y + ") outside the map");
		}
		int[] c = LEGEND.get(rows[y].charAt(x));
		if (c == null) {
			throw new IllegalArgumentException(map + ": unknown char '" + rows[y].charAt(x) + "'");
		}
		return c;
	}

	// As SceneLoader.tileRate: > 0 when a tank can stand on the cell.
	static boolean passable(String map, int x, int y) {
		int[] c = cell(map, x, y);
		// The ground tile must have a non-zero rate and transition 127. Water (125) and rock (126)
		// fail even though water lets shots over.
		if (TILES[c[0]][0] == 0 || TILES[c[0]][1] != 127) {
			return false;
		}
		// An overlay must also be plain terrain. 'B' = {0, 20} fails because TILES[20][1] is 21,
		// not 127. '*' = {0, 8} passes with {100, 127}.
		return c[1] == 255 || TILES[c[1]][0] != 0 && TILES[c[1]][1] == 127;
	}

	static byte[] mapBytes(String name) {
		String[] rows = MAPS.get(name);
		int w = rows[0].length(), h = rows.length;
		// Layout: w*h ground bytes, then w*h overlay bytes, both row-major. For 24 x 24 that is
		// 1152 bytes, and the overlay of (x, y) is at 576 + y*24 + x. Overlay 255 is stored as
		// byte 0xFF.
		byte[] b = new byte[2 * w * h];
		for (int y = 0; y < h; y++) {
			// This check must come before cell() for the row. cell() only compares x with the
			// first row's width, so a short row would end in charAt throwing instead of this
			// message.
			if (rows[y].length() != w) {
				throw new IllegalArgumentException(name + ": row " + y + " is " + rows[y].length() + " wide, not " + w);
			}
			for (int x = 0; x < w; x++) {
				int[] c = cell(name, x, y);
				b[y * w + x] = (byte) c[0];
				b[w * h + y * w + x] = (byte) c[1];
			}
		}
		// Both sides must be larger than the view. 11 columns (176 px) or 12 rows (192 px) are
		// rejected, so a map needs at least 12 columns and 13 rows.
		if (w * 16 <= 176 || h * 16 <= 205) {
			throw new IllegalArgumentException(name + ": not larger than the 176x205 view");
		}
		return b;
	}


	// ---------------------------------------------------------------------------------------------------------------
	// Sprites. A record of objects.bin: parts {x, y, w, h} (rectangles of the image) and frames; a frame lists
	// {part, dx, dy} entries and ends with {halfW, halfH} (Sprite draws part p at x - halfW + dx, y - halfH + dy).
	static int[][] frame(int halfW, int halfH, int... partDxDy) {
		// One {part, dx, dy} entry per three values, plus the closing {halfW, halfH}. Values left
		// over beyond a multiple of three are dropped. frame(8, 8, 4, 2, 2) gives {{4, 2, 2}, {8,
		// 8}}.
		int[][] f = new int[partDxDy.length / 3 + 1][];
		for (int i = 0; i < partDxDy.length / 3; i++) {
			f[i] = new int[] { partDxDy[3 * i], partDxDy[3 * i + 1], partDxDy[3 * i + 2] };
		}
		f[f.length - 1] = new int[] { halfW, halfH };
		return f;
	}

	// One part = the whole w x h image; each frame shows it centred (or anchored at halfW, halfH).
	static int[][][] single(int w, int h, int halfW, int halfH, int frames, int[][] partsOut) {
		// partsOut must have room for one part. The caller reads it back as the record's part
		// list.
		partsOut[0] = new int[] { 0, 0, w, h };
		int[][][] f = new int[frames][][];
		for (int i = 0; i < frames; i++) {
			f[i] = frame(halfW, halfH, 0, 0, 0);
		}
		return f;
	}

	// Growing squares of one image (explosions, fire, smoke): frame i shows a centred square of sizes[i].
	static int[][][] squares(int box, int[] sizes, List<int[]> parts) {
		int[][][] f = new int[sizes.length][][];
		for (int i = 0; i < sizes.length; i++) {
			int s = sizes[i];
			int p = -1;
			// A square of a size already in the list reuses that part, so fire sizes {4, 6, 8, 6}
			// make three parts, and frame 3 uses part 1.
			for (int k = 0; k < parts.size(); k++) {
				if (parts.get(k)[2] == s) {
					p = k;
				}
			}
			if (p < 0) {
				parts.add(new int[] { 0, 0, s, s });
				p = parts.size() - 1;
			}
			// The offset centres the square in the box. With box 16 and size 6, dx = dy = 5, and
			// the anchor is (8, 8).
			f[i] = frame(box / 2, box / 2, p, (box - s) / 2, (box - s) / 2);
		}
		return f;
	}

	// Tanks, vehicles and guns (16x16 image, one colour): a body and a barrel that shows the facing.
	// Frame layout as in GameData: 0-1 up, 2-3 down, 4-5 left (mirrored = right), 6 up-left, 7 down-left,
	// 8 firing up, 9 firing down, 10 firing left, 11 burning wreck, 12 wreck.
	static final int[][] UNIT_PARTS = { { 0, 0, 12, 14 }, { 0, 0, 14, 12 }, { 0, 0, 2, 6 }, { 0, 0, 6, 2 },
			{ 0, 0, 12, 12 }, { 0, 0, 3, 3 } };
	/**
	 * With the anchor (8, 8), frame 0 draws the 12x14 body at (2, 2) and the 2x6 barrel at (7, 0).
	 * The firing frames move the barrel one pixel back (y 1 instead of 0).
	 */
	static final int[][][] UNIT_FRAMES = {
			frame(8, 8, 0, 2, 2, 2, 7, 0), // 0 up: body, barrel above
			frame(8, 8, 0, 2, 2, 2, 7, 0), // 1 up
			frame(8, 8, 0, 2, 0, 2, 7, 10), // 2 down
			frame(8, 8, 0, 2, 0, 2, 7, 10), // 3 down
			frame(8, 8, 1, 2, 2, 3, 0, 7), // 4 left
			frame(8, 8, 1, 2, 2, 3, 0, 7), // 5 left
			frame(8, 8, 4, 3, 3, 5, 1, 1), // 6 up-left
			frame(8, 8, 4, 3, 1, 5, 1, 12), // 7 down-left
			frame(8, 8, 0, 2, 2, 2, 7, 1), // 8 firing up (barrel recoils)
			frame(8, 8, 0, 2, 0, 2, 7, 9), // 9 firing down
			frame(8, 8, 1, 2, 2, 3, 1, 7), // 10 firing left
			frame(8, 8, 4, 2, 2), // 11 burning wreck
			frame(8, 8, 4, 2, 2) }; // 12 wreck

	// Shells (6x6 image): frame 0 up, 1 down, 2 sideways (BattleUnit.spawnUnit).
	static final int[][] SHELL_PARTS = { { 0, 0, 3, 6 }, { 0, 0, 6, 3 } };
	/**
	 * The 3x6 part is anchored at (1, 3), and the sideways 6x3 part at (3, 1), so both are
	 * centred.
	 */
	static final int[][][] SHELL_FRAMES = { frame(1, 3, 0, 0, 0), frame(1, 3, 0, 0, 0), frame(3, 1, 1, 0, 0) };

	// Colours of the placeholder images, by image name.
	static final Map<String, Integer> COLOURS = new LinkedHashMap<String, Integer>();
	static {
		// names and rgb are read by the same index, so an entry added to one must be added to the
		// other at the same place.
		String[] names = { "tank1", "tank2", "tank3", "tank4", "tank5", "tank6", "tank7", "tank8", "tank9", "jeep",
				"gun", "tank10", "truck", "apc", "tower", "dzot", "base" };
		int[] rgb = { 0x2050e0, 0xd03020, 0xe07020, 0xa02080, 0x802020, 0xe0c020, 0x20a0a0, 0x603010, 0x202020,
				0xc08080, 0x505020, 0x800000, 0x806040, 0x406080, 0x303050, 0x505050, 0x2020a0 };
		for (int i = 0; i < names.length; i++) {
			COLOURS.put(names[i], rgb[i]);
		}
		colour("shell0", 0xffff80); colour("shell1", 0xffffff); colour("shell2", 0xffc040); colour("shell3", 0xff8040);
		colour("shell4", 0xff4040); colour("shell5", 0x80ffff); colour("shell6", 0xc080ff); colour("mine_stun", 0x4080ff);
		colour("exp", 0xffa020); colour("fire1", 0xff6010); colour("fire2", 0xffd030);
		colour("box", 0xc09050); colour("barrel", 0x307030); colour("crate", 0xa07030); colour("tree", 0x106010);
		colour("bush", 0x308030); colour("hay", 0xe0d060); colour("fence", 0x805020); colour("rock", 0x707070);
		colour("smoke", 0xb0b0b0); colour("house", 0xa04040); colour("ruins", 0x504030); colour("tent", 0x708040);
		colour("b_arm", 0x4060ff); colour("b_hel", 0xff4060); colour("b_speed", 0x40ff60); colour("b_life", 0xffff40);
		colour("b_reload", 0xff80ff); colour("crater", 0x403020); colour("hud_down", 0x303030);
	}

	static void colour(String name, int rgb) {
		COLOURS.put(name, rgb);
	}

	static final Map<String, int[]> IMAGES = new LinkedHashMap<String, int[]>(); // name -> {w, h}
	static final ByteArrayOutputStream OBJECTS = new ByteArrayOutputStream();
	static final DataOutputStream OBJ = new DataOutputStream(OBJECTS);

	static void image(String name, int w, int h) {
		int[] old = IMAGES.get(name);
		// One PNG is written per name, so a name registered twice must have the same size both
		// times.
		if (old != null && (old[0] != w || old[1] != h)) {
			throw new IllegalArgumentException(name + ": two sizes");
		}
		// makeImages unboxes the colour of every registered image, so a name without a colour is
		// rejected here.
		if (!COLOURS.containsKey(name)) {
			throw new IllegalArgumentException(name + ": no colour");
		}
		IMAGES.put(name, new int[] { w, h });
	}

	// Appends one record to objects.bin, after checking it against its image and the frame sequences it must serve.
	static void record(String image, int w, int h, int[][] parts, int[][][] frames, int framesNeeded) throws Exception {
		image(image, w, h);
		if (frames.length < framesNeeded) {
			throw new IllegalArgumentException(image + ": " + frames.length + " frames, needs " + framesNeeded);
		}
		for (int[] p : parts) {
			// Only the right and bottom edges are checked; the parts made here all start at (0,
			// 0).
			if (p[0] + p[2] > w || p[1] + p[3] > h) {
				throw new IllegalArgumentException(image + ": part outside the image");
			}
		}
		OBJ.writeShort(parts.length);
		for (int[] p : parts) {
			OBJ.writeShort(p.length);
			for (int v : p) {
				OBJ.writeShort(v);
			}
		}
		OBJ.writeShort(frames.length);
		for (int[][] f : frames) {
			OBJ.writeShort(f.length);
			for (int[] e : f) {
				// Only 3-value entries refer to a part. The 2-value entry closing each frame is
				// the anchor.
				if (e.length == 3 && e[0] >= parts.length) {
					throw new IllegalArgumentException(image + ": frame uses a missing part");
				}
				OBJ.writeShort(e.length);
				for (int v : e) {
					OBJ.writeShort(v);
				}
			}
		}
	}

	// Largest frame index + 1 over the byte[] fields of GameData whose names start with one of the prefixes.
	static int needed(String... prefixes) throws Exception {
		int n = 0;
		for (java.lang.reflect.Field f : unnamed.GameData.class.getFields()) {
			for (String p : prefixes) {
				if (f.getName().startsWith(p) && f.getType() == byte[].class) {
					for (byte b : (byte[]) f.get(null)) {
						n = Math.max(n, b + 1);
					}
				}
			}
		}
		return n;
	}

	// objects.bin in the order GameScreen.loadObjects reads it, and the images of every sprite.
	static void makeSprites() throws Exception {
		String[] icons = unnamed.GameData.shellNames, skins = unnamed.GameData.skinNames,
				objects = unnamed.GameData.objectNames, iconImages = unnamed.GameData.iconImages;
		// (shellNames.length - 3) shell records; GameUnit types 0, 1, 2, 3, 4, 6 use records 0..5 with these images
		String[] shellImages = { icons[2], icons[8], icons[7], icons[1], icons[0], icons[5] };
		// This loop indexes shellImages, which has six entries, so it relies on shellNames.length
		// - 3 being at most 6.
		for (int i = 0; i < unnamed.GameData.shellNames.length - 3; i++) {
			record(shellImages[i], 6, 6, SHELL_PARTS, SHELL_FRAMES, 3);
		}
		// Only the image is registered here. No record is written, so the record order is
		// unchanged.
		image(icons[6], 6, 6); // type 5: whole-image shell
		image(icons[4], 10, 10); // type 7: stun mine (icons[3], "mine", is another helper's image)
		// (skinNames.length - 3) unit records: skins 0..13
		int unitFrames = needed("tankFrame", "gunFrame", "vehicleFrame");
		for (int i = 0; i < unnamed.GameData.skinNames.length - 3; i++) {
			record(skins[i], 16, 16, UNIT_PARTS, UNIT_FRAMES, unitFrames);
		}
		// static skins 14..16: strips of square frames (0 intact, 1 destroyed)
		int staticFrames = Math.max(needed("staticFrames", "staticEndFrames"), 2);
		image(skins[14], 16 * staticFrames, 16);
		image(skins[15], 16 * staticFrames, 16);
		// Skin 16 has 24x24 frames. With 2 frames its strip is 48x24.
		image(skins[16], 24 * staticFrames, 24);
		// the three single records: "exp" (explosions), "fire1" and "fire2"
		List<int[]> parts = new ArrayList<int[]>();
		// Sizes 2..16 in steps of 2 give 8 parts and 8 frames in a 16-px box.
		int[][][] f = squares(16, new int[] { 2, 4, 6, 8, 10, 12, 14, 16 }, parts);
		record("exp", 16, 16, parts.toArray(new int[0][]), f,
				Math.max(needed("seq"), Math.max(unnamed.GameData.expStartFrame, unnamed.GameData.expResetFrame) + 1));
		parts = new ArrayList<int[]>();
		f = squares(8, new int[] { 4, 6, 8, 6 }, parts);
		// fire1 and fire2 share the same parts and frames and differ only in colour.
		record("fire1", 8, 8, parts.toArray(new int[0][]), f, 1);
		record("fire2", 8, 8, parts.toArray(new int[0][]), f, 1);
		// (objectNames.length - 3) object records: objectNames 0..8 -> types 26, 27, 28, 33, 34, 29, 30, 31, 32.
		// {w, h, halfW, halfH}: GameUnit draws them at the cell + (8, 8), trees + (8, 12), hay/fence/rock + (8, 16),
		// so those are anchored at their bottom edge.
		int[][] sizes = { { 12, 12, 6, 6 }, { 10, 12, 5, 6 }, { 14, 14, 7, 7 }, { 14, 20, 7, 16 }, { 12, 10, 6, 5 },
				{ 14, 12, 7, 12 }, { 16, 8, 8, 8 }, { 14, 12, 7, 12 } };
		for (int i = 0; i < unnamed.GameData.objectNames.length - 3; i++) {
			int[][] p = new int[1][];
			// The smoke record is written in its own slot (i == 8), so the records that follow
			// keep their order.
			if (i == 8) { // smoke: drifting puff, GameData.driftLeftFrames/driftRightFrames
				parts = new ArrayList<int[]>();
				f = squares(8, new int[] { 2, 4, 6, 8 }, parts);
				record(objects[i], 8, 8, parts.toArray(new int[0][]), f, needed("drift"));
			} else {
				int[] s = sizes[i];
				f = single(s[0], s[1], s[2], s[3], 1, p);
				record(objects[i], s[0], s[1], p, f, 1);
			}
		}
		image(objects[9], 16, 16); // type 35 house: whole image, drawn from the cell's top-left corner
		image(objects[10], 12, 12); // type 36 ruins (also the remains of types 26-29): centred
		image(objects[11], 16, 16); // type 38 tent: from the top-left corner
		// whole-image icons of the pick-ups 12, 15, 14, 13, 24 (centred) and of the crater decal 25 (cell corner)
		for (int i = 0; i < 5; i++) {
			image(iconImages[i], 10, 10);
		}
		image(iconImages[5], 16, 16);
		// The panel is 240 x 15.
		image("hud_down", 240, 15); // bottom panel, drawn at screenHeight - 15
	}

	static void writePng(File dir, String name, BufferedImage img) throws Exception {
		ImageIO.write(img, "png", new File(dir, name + ".png"));
	}

	static void makeImages(File dir) throws Exception {
		for (Map.Entry<String, int[]> e : IMAGES.entrySet()) {
			int[] s = e.getValue();
			BufferedImage img = new BufferedImage(s[0], s[1], BufferedImage.TYPE_INT_RGB);
			int rgb = COLOURS.get(e.getKey());
			for (int y = 0; y < s[1]; y++) {
				for (int x = 0; x < s[0]; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			writePng(dir, e.getKey(), img);
		}
		// tank choice (GameScreen state 14): 3 x 3 grid, cell = row * 3 + column = skin 0..8 in its colour
		BufferedImage icon = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 9; i++) {
			int rgb = COLOURS.get(unnamed.GameData.skinNames[i]);
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					icon.setRGB(i % 3 * 32 + x, i / 3 * 32 + y, rgb);
				}
			}
		}
		writePng(dir, "tank_icon", icon);
		// tilesets: 8 x 6 tiles of 16x16, one colour per tile
		for (int t = 0; t < TILESETS.length; t++) {
			BufferedImage ts = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
			// 48 slots fill the 8 x 6 grid of the 128x96 image. Slots that no list names,
			// including those above tile 45, get tile 0's colour.
			int[] c = new int[48];
			java.util.Arrays.fill(c, TILE_COLOURS[t][1]);
			for (int i = 0; i < TILE_COLOURS[t].length; i += 2) {
				c[TILE_COLOURS[t][i]] = TILE_COLOURS[t][i + 1];
			}
			for (int i = 0; i < 48; i++) {
				for (int y = 0; y < 16; y++) {
					for (int x = 0; x < 16; x++) {
						// Tile i sits at (i % 8 * 16, i / 8 * 16), so tile 45 is at (80, 80).
						ts.setRGB(i % 8 * 16 + x, i / 8 * 16 + y, c[i]);
					}
				}
			}
			writePng(dir, TILESETS[t], ts);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Levels (SceneLoader keys). Coordinates in cells, x = column, y = row. Tanks t0, t1, ... are numbered
	// in the order they are added; only tanks listed in a group (gr<k>) or as allies (grCl0) are placed.
	static final String[] BONUSES = { "hel", "arm", "life", "bul01", "bul02", "bul03", "bul04", "bul05", "bul06",
			"bul07", "bul08", "speed", "speedReload" };
	static final List<Level> LEVELS = new ArrayList<Level>();

	static final class Level {
		final String file, map, tileset;
		final boolean multiplayer;
		final List<String> lines = new ArrayList<String>();
		final Map<String, String> cells = new LinkedHashMap<String, String>(); // "x,y" -> what stands there
		final List<int[]> tanks = new ArrayList<int[]>(); // {x, y}
		/**
		 * Ids of tanks already put in a group or among the allies. A tank may be in only one of
		 * them.
		 */
		final Set<Integer> placed = new HashSet<Integer>();
		final List<Integer> ruleIds = new ArrayList<Integer>();
		int groups, bonusCount, objectCount;

		Level(String name, String map, int tileset, boolean multiplayer) {
			this.file = name + ".txt";
			this.map = map + ".map";
			// Tileset numbers start at 1: 1 is tileset01.
			this.tileset = TILESETS[tileset - 1];
			this.multiplayer = multiplayer;
			if (!MAPS.containsKey(this.map)) {
				throw new IllegalArgumentException(file + ": no map " + this.map);
			}
		}

		int width() {
			return MAPS.get(map)[0].length();
		}

		int height() {
			return MAPS.get(map).length;
		}

		void check(boolean ok, String what) {
			if (!ok) {
				throw new IllegalArgumentException(file + ": " + what);
			}
		}

		// Marks a cell as used by something; it must be free ground.
		void occupy(int x, int y, String what) {
			// Everything placed through occupy must stand on passable ground and alone in its
			// cell.
			check(passable(map, x, y), what + " at (" + x + "," + y + ") is not passable");
			String old = cells.put(x + "," + y, what);
			check(old == null, what + " at (" + x + "," + y + ") on " + old);
		}

		Level kv(String key, Object value) {
			lines.add(key + "=" + value);
			return this;
		}

		static String list(int[] values, int from, int step) {
			StringBuilder b = new StringBuilder();
			for (int i = from; i < values.length; i += step) {
				// The values from `from` in steps of `step`, joined by ';'. {2, 1, 12, 1} gives
				// "2;12" from 0 and "1;1" from 1.
				b.append(b.length() > 0 ? ";" : "").append(values[i]);
			}
			return b.toString();
		}

		// Mission rule, "key=value" (SceneLoader.checkWinCondition): tank lists are checked to be placed tanks,
		// areas "x;y;w;h" to lie in the map.
		Level rule(String line) {
			// The line must contain '=', otherwise substring throws.
			String key = line.substring(0, line.indexOf('=')), value = line.substring(line.indexOf('=') + 1);
			if (key.equals("mustdie") || key.equals("aliveintime") || key.equals("insideWho")
					|| key.equals("dieinoutsideWho")) {
				// These tank ids are only collected here. text() checks them once all groups are
				// known, since rules come before the tanks.
				for (String id : value.split(";")) {
					ruleIds.add(Integer.parseInt(id));
				}
			}
			if (key.equals("insideXY") || key.equals("dieinoutside")) {
				String[] a = value.split(";");
				check(a.length == 4, key + " needs x;y;w;h");
				int x = Integer.parseInt(a[0]), y = Integer.parseInt(a[1]);
				int w = Integer.parseInt(a[2]), h = Integer.parseInt(a[3]);
				// The area must lie wholly inside the map. insideXY=8;1;5;3 on a 24-wide map ends
				// at column 13.
				check(x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= width() && y + h <= height(), key + " outside");
			}
			lines.add(line);
			return this;
		}

		// The player (single player: start cell; multiplayer: only the skin, the tanks start at respawn points).
		Level player(int x, int y, String... extra) {
			kv("tCl0Skin", "tank1");
			// A negative x means no start cell, as in multiplayer.
			if (x >= 0) {
				occupy(x, y, "player");
				kv("tCl0X", x).kv("tCl0Y", y);
			}
			for (String e : extra) {
				lines.add("tCl0" + e);
			}
			return this;
		}

		// A scripted tank t<id> (one life unless extra says otherwise); extra: "TX=..", "TY=..", "PathX=..",
		// "PathY=..", "pacific=1", "speed=0", "life=1", ... Returns its id.
		int tank(String skin, int x, int y, String... extra) {
			int id = tanks.size();
			occupy(x, y, "t" + id);
			tanks.add(new int[] { x, y });
			kv("t" + id + "Skin", skin).kv("t" + id + "X", x).kv("t" + id + "Y", y);
			// Every tank gets life=0 unless an extra starting with "life=" sets it.
			boolean life = false;
			for (String e : extra) {
				life |= e.startsWith("life=");
				lines.add("t" + id + e);
			}
			if (!life) {
				kv("t" + id + "life", 0);
			}
			return id;
		}

		void placeAll(String key, int... ids) {
			for (int id : ids) {
				// Each id must already be made by tank(). placed.add is false for an id that is
				// already in a group, so a second listing fails.
				check(id < tanks.size() && placed.add(id), key + ": tank " + id + " missing or in two groups");
			}
			kv(key, list(ids, 0, 1));
		}

		Level allies(int... ids) {
			placeAll("grCl0", ids);
			return this;
		}

		Level group(int... ids) {
			// Groups are numbered gr0, gr1, ... in call order. The count goes into tGroup.
			placeAll("gr" + groups++, ids);
			return this;
		}

		// Pick-ups (BONUSES, key b<name>X/Y), map objects (GameData.objectNames) and fires (fire1, fire2): x, y, x, y, ...
		Level put(String name, int... xy) {
			// Pick-ups are written with a "b" prefix: put("hel", 14, 17) writes bhelX=14 and
			// bhelY=17. Objects and fires keep their name.
			boolean bonus = java.util.Arrays.asList(BONUSES).contains(name);
			check(bonus || java.util.Arrays.asList(unnamed.GameData.objectNames).contains(name) || name.startsWith("fire"),
					"unknown thing " + name);
			for (int i = 0; i < xy.length; i += 2) {
				occupy(xy[i], xy[i + 1], name);
			}
			if (bonus) {
				// Counted per cell, not per call.
				bonusCount += xy.length / 2;
				name = "b" + name;
			} else {
				objectCount += xy.length / 2;
			}
			return kv(name + "X", list(xy, 0, 2)).kv(name + "Y", list(xy, 1, 2));
		}

		// Multiplayer: respawn points (base mode: first half the blue side, second half the red side).
		Level respawn(int... xy) {
			for (int i = 0; i < xy.length; i += 2) {
				occupy(xy[i], xy[i + 1], "respawn");
			}
			return kv("RespawnPointX", list(xy, 0, 2)).kv("RespawnPointY", list(xy, 1, 2));
		}

		// Multiplayer: cells the bots roam between.
		Level wayPoints(int... xy) {
			for (int i = 0; i < xy.length; i += 2) {
				// Way points are only checked for passability and may share a cell with anything.
				check(passable(map, xy[i], xy[i + 1]), "way point (" + xy[i] + "," + xy[i + 1] + ") not passable");
			}
			return kv("wayPointsX", list(xy, 0, 2)).kv("wayPointsY", list(xy, 1, 2));
		}

		// Base mode: a side's base (skinNames[16]) and its guns (skinNames[10]) and bunkers (skinNames[15]).
		Level base(String side, int x, int y, int[] guns, int[] dzots) {
			// The base, its guns and its bunkers each take their own free, passable cell.
			occupy(x, y, side + "Base");
			kv(side + "BaseSkin", unnamed.GameData.skinNames[16]).kv(side + "BaseX", x).kv(side + "BaseY", y);
			kv(side + "Baselife", 0).kv(side + "Basemaxhel", 300).kv(side + "Basemaxarm", 200);
			for (int i = 0; i < guns.length; i += 2) {
				occupy(guns[i], guns[i + 1], side + "Gun");
			}
			for (int i = 0; i < dzots.length; i += 2) {
				occupy(dzots[i], dzots[i + 1], side + "Dzot");
			}
			// A side without guns or bunkers writes no key for them.
			if (guns.length > 0) {
				kv(side + "GunX", list(guns, 0, 2)).kv(side + "GunY", list(guns, 1, 2));
			}
			if (dzots.length > 0) {
				kv(side + "DzotX", list(dzots, 0, 2)).kv(side + "DzotY", list(dzots, 1, 2));
			}
			return this;
		}

		// Checks what needs the whole level and returns the file text (CR LF lines).
		String text() {
			// Every tank a rule names must have been placed in a group or among the allies.
			for (int id : ruleIds) {
				check(placed.contains(id), "rule names tank " + id + ", which is in no group");
			}
			check(tanks.size() == placed.size(), "a tank is in no group");
			// At most 40 pick-ups, and fewer than 40 objects and fires together.
			check(bonusCount <= 40 && objectCount < 40, "too many pick-ups or objects");
			for (int i = 0; i < tanks.size(); i++) {
				int[] t = target(i, "TX", "TY");
				if (t != null) {
					check(passable(map, t[0], t[1]), "t" + i + " target not passable");
					// The check message gives the reason: a target cell holding a unit makes the
					// tank follow it.
					check(cells.get(t[0] + "," + t[1]) == null || !cells.get(t[0] + "," + t[1]).startsWith("t"),
							"t" + i + " target holds a unit (it would follow it)");
				}
				String px = value("t" + i + "PathX"), py = value("t" + i + "PathY");
				if (px != null) {
					String[] xs = px.split(";"), ys = py.split(";");
					check(xs.length == ys.length, "t" + i + " path lengths");
					for (int k = 0; k < xs.length; k++) {
						check(passable(map, Integer.parseInt(xs[k]), Integer.parseInt(ys[k])), "t" + i + " path");
					}
				}
			}
			StringBuilder b = new StringBuilder();
			String[] rates = new String[NUMTILE], transitions = new String[NUMTILE];
			for (int i = 0; i < NUMTILE; i++) {
				rates[i] = "" + TILES[i][0];
				transitions[i] = "" + TILES[i][1];
			}
			List<String> all = new ArrayList<String>();
			// Header order: map size, map name, tileset, tile tables, then the level's own lines.
			all.add("mapW=" + width());
			all.add("mapH=" + height());
			all.add("mapName=" + map);
			all.add("tileset=" + tileset);
			all.add("numtile=" + NUMTILE);
			all.add("rates=" + String.join(";", rates));
			all.add("transitions=" + String.join(";", transitions));
			all.addAll(lines);
			// Skirmish files carry no tCount or tGroup.
			if (!multiplayer) {
				all.add("tCount=" + tanks.size());
				all.add("tGroup=" + groups);
			}
			for (String l : all) {
				b.append(l).append("\r\n");
			}
			return b.toString();
		}

		String value(String key) {
			for (String l : lines) {
				// The "=" makes "t1TX" not match "t11TX=...". The first matching line wins.
				if (l.startsWith(key + "=")) {
					return l.substring(key.length() + 1);
				}
			}
			return null;
		}

		int[] target(int id, String kx, String ky) {
			String x = value("t" + id + kx), y = value("t" + id + ky);
			return x == null ? null : new int[] { Integer.parseInt(x), Integer.parseInt(y) };
		}
	}

	static Level campaign(String name, String map, int tileset) {
		Level l = new Level(name, map, tileset, false);
		LEVELS.add(l);
		return l;
	}

	static Level skirmish(String name, String map, int tileset) {
		Level l = new Level(name, map, tileset, true);
		LEVELS.add(l);
		return l;
	}

	// The campaign (GameScreen.levelFiles; mission texts 216 + i, 256 + i) and the skirmish maps (getTrackList).
	// Enemies have one life (t<i>life=0); the player keeps the lives, health and ammunition of the last mission.
	static void levels() {
		Level l;
		// These hold the ids returned by tank(). Ids restart at 0 in each level, so mustdie=0;1;2
		// names the first three tanks added.
		int a, b, c, d, e, f, g, h, i, j;
		// ---- chapter 1: the border (summer, tileset01) ----
		// 1 First Patrol: destroy all enemies
		l = campaign("a01_m00_p01", "field_01", 1).rule("killthemall=1").player(10, 21, "numbullet=100");
		a = l.tank("tank2", 14, 7);
		b = l.tank("tank2", 6, 4);
		l.group(a, b).put("bul01", 12, 20).put("hel", 18, 14).put("box", 13, 17).put("barrel", 5, 15).put("tree", 21, 10);
		// 2 Training Ground: destroy the two towers and the truck
		l = campaign("a01_m00_p02", "field_01", 1).rule("mustdie=0;1;2").player(6, 20);
		// A tank with speed=0 does not move; towers, guns and bunkers are used this way.
		a = l.tank("tower", 6, 6, "speed=0");
		b = l.tank("tower", 22, 13, "speed=0");
		c = l.tank("truck", 14, 10, "pacific=1", "PathX=14;19;14", "PathY=10;15;15");
		d = l.tank("tank3", 17, 8);
		l.group(a, b, c, d).put("bul01", 7, 19).put("hel", 13, 20).put("crate", 10, 14);
		// 3 River Crossing: destroy all enemies, then drive into the area on the north bank
		l = campaign("a01_m00_p03", "river_01", 1).rule("killthemall=1").rule("insideXY=8;1;5;3")
				.rule("insideOurTank=1").player(10, 21);
		a = l.tank("tank2", 12, 7);
		b = l.tank("tank3", 4, 9);
		c = l.tank("tank2", 19, 6);
		l.group(a, b, c).put("hel", 12, 14).put("bul01", 16, 20).put("bush", 8, 13).put("tree", 21, 14);
		// 4 The Old Bridge: hold out 2 minutes; the tank guarding the bridge must survive
		l = campaign("a01_m01_p01", "river_01", 1).rule("timelim=120").rule("aliveintime=0").player(16, 14);
		a = l.tank("tank7", 18, 13);
		b = l.tank("tank2", 17, 4, "TX=17", "TY=14");
		c = l.tank("tank3", 5, 3, "TX=6", "TY=13");
		d = l.tank("tank2", 12, 2, "TX=16", "TY=15");
		// allies(a) keeps tank 0 out of the enemy groups, and aliveintime=0 requires it to
		// survive.
		l.allies(a).group(b, c, d).put("hel", 14, 17).put("arm", 20, 17).put("bul01", 10, 20);
		// 5 Supply Route: destroy the raiders before they reach the depot (bottom left)
		l = campaign("a01_m01_p02", "field_01", 1).rule("dieinoutside=2;15;5;5").rule("dieinoutsideWho=0;1;2")
				.player(12, 14);
		a = l.tank("tank2", 21, 4, "TX=4", "TY=16");
		b = l.tank("tank3", 18, 2, "TX=5", "TY=17");
		c = l.tank("jeep", 14, 1, "TX=3", "TY=15");
		l.group(a, b, c).put("bul01", 13, 13).put("hay", 2, 19).put("tent", 6, 19);
		// 6 Forest Ambush: destroy all enemies
		l = campaign("a01_m01_p03", "field_01", 1).rule("killthemall=1").player(2, 21);
		a = l.tank("tank3", 9, 5);
		b = l.tank("tank2", 14, 6);
		c = l.tank("tank4", 22, 11);
		d = l.tank("tank2", 13, 17);
		l.group(a, b).group(c, d).put("hel", 6, 13).put("bul01", 9, 22).put("bush", 10, 4, 15, 16);
		// 7 Village Defence: hold out 2.5 minutes
		l = campaign("a01_m02_p01", "village_01", 1).rule("timelim=150").player(11, 15);
		a = l.tank("tank2", 2, 1, "PathX=2;11;20", "PathY=1;11;21");
		b = l.tank("tank3", 22, 7, "PathX=22;12;2", "PathY=7;11;21");
		c = l.tank("tank2", 21, 22, "PathX=21;9;21", "PathY=22;15;11");
		d = l.tank("jeep", 6, 5, "PathX=6;16", "PathY=5;5");
		l.group(a, b, c, d).put("hel", 14, 15).put("arm", 8, 7).put("bul01", 11, 21).put("box", 16, 11)
				.put("crate", 5, 11);
		// 8 Night Raid: destroy the two trucks and the APC of the camp
		l = campaign("a01_m02_p02", "village_01", 1).rule("mustdie=0;1;2").player(3, 21);
		a = l.tank("truck", 19, 1, "pacific=1");
		b = l.tank("truck", 21, 1, "pacific=1");
		c = l.tank("apc", 16, 5);
		d = l.tank("tank2", 13, 5);
		e = l.tank("tank3", 21, 7);
		l.group(a, b, c, d, e).put("bul01", 6, 21).put("hel", 12, 15).put("tent", 17, 1, 14, 1);
		// 9 The Checkpoint: break through and reach the north exit
		l = campaign("a01_m03_p01", "village_01", 1).rule("insideXY=9;1;5;1").rule("insideOurTank=1").player(11, 21);
		a = l.tank("gun", 11, 7, "speed=0");
		b = l.tank("tank2", 9, 5);
		c = l.tank("tank2", 13, 7);
		l.group(a, b, c).put("hel", 8, 15).put("bul01", 9, 21).put("fence", 10, 7, 12, 7);
		// 10 Broken Line: no enemy may reach our lines in the south
		l = campaign("a01_m04_p01", "fortress_01", 1).rule("dieinoutside=1;20;22;3")
				.rule("dieinoutsideWho=0;1;2;3").player(11, 14);
		a = l.tank("tank2", 5, 9, "TX=5", "TY=21");
		b = l.tank("tank3", 18, 9, "TX=17", "TY=21");
		c = l.tank("tank2", 11, 1, "TX=12", "TY=22");
		d = l.tank("jeep", 22, 1, "TX=20", "TY=21");
		l.group(a, b).group(c, d).put("hel", 9, 16).put("bul01", 14, 19);
		// 11 Artillery Hill: destroy the three guns in the fort
		l = campaign("a01_m05_p01", "fortress_01", 1).rule("mustdie=0;1;2").player(11, 21);
		a = l.tank("gun", 6, 5, "speed=0");
		b = l.tank("gun", 17, 5, "speed=0");
		c = l.tank("gun", 11, 7, "speed=0");
		d = l.tank("tank2", 7, 10);
		e = l.tank("tank4", 18, 12);
		l.group(a, b, c).group(d, e).put("bul01", 6, 19).put("hel", 16, 19);
		// 12 Fuel Depot: destroy the three fuel trucks
		l = campaign("a01_m05_p02", "factory_01", 1).rule("mustdie=0;1;2").player(11, 21);
		a = l.tank("truck", 4, 3, "pacific=1");
		b = l.tank("truck", 16, 3, "pacific=1");
		c = l.tank("truck", 18, 5, "pacific=1");
		d = l.tank("tank3", 10, 4);
		e = l.tank("tank2", 21, 9);
		l.group(a, b, c, d, e).put("hel", 5, 15).put("bul01", 17, 13).put("barrel", 8, 1, 11, 7);
		// 13 Border Fortress: destroy all enemies, bunkers and guns
		l = campaign("a01_m06_p01", "fortress_01", 1).rule("killthemall=1").player(11, 21);
		a = l.tank("dzot", 8, 3, "speed=0");
		b = l.tank("dzot", 15, 3, "speed=0");
		c = l.tank("gun", 11, 6, "speed=0");
		d = l.tank("tank10", 4, 5);
		e = l.tank("tank2", 19, 7);
		f = l.tank("tank3", 11, 11);
		l.group(a, b, c).group(d, e, f).put("hel", 4, 16).put("arm", 19, 16).put("bul01", 8, 21);
		// ---- chapter 2: winter front (tileset02) ----
		// 14 Snowfall: destroy all enemies
		l = campaign("a02_m01_p01", "field_01", 2).rule("killthemall=1").player(10, 21);
		a = l.tank("tank5", 16, 2);
		b = l.tank("tank5", 5, 7);
		c = l.tank("tank6", 20, 14);
		l.group(a, b).group(c).put("bul01", 12, 20).put("hel", 6, 15).put("tree", 10, 10, 14, 12);
		// 15 Frozen Lake: destroy all enemies
		l = campaign("a02_m01_p02", "river_01", 2).rule("killthemall=1").player(4, 21);
		a = l.tank("tank5", 12, 4);
		b = l.tank("tank6", 20, 8);
		c = l.tank("tank5", 8, 6);
		d = l.tank("apc", 14, 15);
		l.group(a, b, c, d).put("hel", 9, 19).put("bul01", 3, 13);
		// 16 Mountain Pass: destroy all enemies, then reach the top of the pass
		l = campaign("a02_m01_p03", "pass_01", 2).rule("killthemall=1").rule("insideXY=9;1;6;2")
				.rule("insideOurTank=1").player(8, 21);
		a = l.tank("tank5", 17, 14);
		b = l.tank("tank6", 8, 14);
		c = l.tank("tank5", 14, 9);
		d = l.tank("gun", 11, 4, "speed=0");
		l.group(a, b).group(c, d).put("hel", 5, 10).put("bul01", 16, 20);
		// 17 Lost Convoy: bring both trucks and your tank to the base in the south-west
		l = campaign("a02_m02_p01", "field_01", 2).rule("insideXY=2;19;5;3").rule("insideWho=0;1")
				.rule("insideOurTank=1").player(19, 4);
		a = l.tank("truck", 20, 2, "pacific=1", "TX=5", "TY=20");
		b = l.tank("truck", 21, 3, "pacific=1", "TX=6", "TY=19");
		c = l.tank("tank5", 13, 11);
		d = l.tank("tank6", 5, 8);
		e = l.tank("jeep", 18, 14);
		l.allies(a, b).group(c, d, e).put("hel", 14, 8).put("arm", 9, 21).put("bul01", 18, 5);
		// 18 Ice Road: keep the two convoy trucks alive for 2 minutes
		l = campaign("a02_m03_p01", "river_01", 2).rule("timelim=120").rule("aliveintime=0;1").player(10, 17);
		a = l.tank("truck", 8, 16, "pacific=1");
		b = l.tank("truck", 11, 16, "pacific=1");
		c = l.tank("tank5", 5, 2, "TX=9", "TY=15");
		d = l.tank("tank6", 18, 3, "TX=12", "TY=17");
		e = l.tank("tank5", 12, 8, "TX=7", "TY=17");
		l.allies(a, b).group(c, d, e).put("hel", 13, 20).put("arm", 4, 17).put("bul01", 12, 18);
		// 19 The Bunkers: destroy the three bunkers
		l = campaign("a02_m03_p02", "fortress_01", 2).rule("mustdie=0;1;2").player(11, 21);
		a = l.tank("dzot", 5, 10, "speed=0");
		b = l.tank("dzot", 18, 10, "speed=0");
		c = l.tank("dzot", 10, 5, "speed=0");
		d = l.tank("tank6", 8, 12);
		e = l.tank("tank5", 14, 7);
		l.group(a, b, c, d, e).put("hel", 3, 19).put("bul01", 13, 21).put("bul02", 20, 19);
		// 20 Blizzard: hold out 2.5 minutes against the patrols
		l = campaign("a02_m04_p01", "field_01", 2).rule("timelim=150").player(12, 12);
		a = l.tank("tank5", 2, 1, "PathX=2;12;21", "PathY=1;14;21");
		b = l.tank("tank6", 21, 1, "PathX=21;4;18", "PathY=1;15;7");
		c = l.tank("tank5", 2, 14, "PathX=2;20;9", "PathY=14;17;3");
		d = l.tank("tank4", 14, 22, "PathX=14;14", "PathY=22;4");
		l.group(a, b).group(c, d).put("hel", 6, 10).put("arm", 18, 18).put("bul01", 15, 12);
		// 21 Radar Station: destroy the radar tower inside the brick building
		l = campaign("a02_m05_p01", "village_01", 2).rule("mustdie=0").player(3, 21);
		a = l.tank("tower", 19, 9, "speed=0");
		b = l.tank("tank6", 15, 11);
		c = l.tank("tank5", 21, 5);
		d = l.tank("gun", 16, 9, "speed=0");
		l.group(a, b, c, d).put("bul01", 5, 15).put("hel", 13, 17);
		// 22 White Silence: find and destroy the enemy ace (two lives)
		l = campaign("a02_m05_p02", "pass_01", 2).rule("mustdie=0").player(12, 22);
		// Giving "life=1" suppresses the default life=0.
		a = l.tank("tank9", 11, 1, "life=1");
		b = l.tank("tank5", 9, 8);
		c = l.tank("tank6", 19, 13);
		l.group(a).group(b, c).put("hel", 4, 16).put("bul01", 17, 17);
		// 23 Railway Junction: stop the supply column before it reaches the junction in the north
		l = campaign("a02_m06_p01", "village_01", 2).rule("dieinoutside=9;5;5;3").rule("dieinoutsideWho=0;1;2")
				.player(11, 11);
		a = l.tank("truck", 22, 16, "pacific=1", "TX=11", "TY=6");
		b = l.tank("truck", 1, 16, "pacific=1", "TX=10", "TY=6");
		c = l.tank("apc", 22, 21, "TX=12", "TY=6");
		d = l.tank("tank5", 20, 15);
		l.group(a, b, c, d).put("hel", 8, 11).put("bul01", 13, 11);
		// 24 Winter Stronghold: destroy all enemies
		l = campaign("a02_m07_p01", "fortress_01", 2).rule("killthemall=1").player(11, 21);
		a = l.tank("dzot", 8, 4, "speed=0");
		b = l.tank("dzot", 15, 4, "speed=0");
		c = l.tank("gun", 4, 7, "speed=0");
		d = l.tank("gun", 19, 7, "speed=0");
		e = l.tank("tank9", 11, 5);
		f = l.tank("tank5", 6, 10);
		g = l.tank("tank6", 17, 13);
		l.group(a, b, c, d).group(e, f, g).put("hel", 5, 19).put("arm", 18, 19).put("bul01", 11, 17)
				.put("life", 8, 13);
		// ---- chapter 3: the offensive (steppe, tileset03) ----
		// 25 Counterattack: with an allied tank, destroy all enemies south of the river
		l = campaign("a03_m01_p01", "river_01", 3).rule("killthemall=1").player(10, 2, "vect=3");
		a = l.tank("tank7", 8, 17);
		b = l.tank("tank8", 16, 20);
		c = l.tank("tank7", 3, 14);
		d = l.tank("tank10", 20, 22);
		e = l.tank("tank1", 12, 2, "vect=3");
		l.allies(e).group(a, b).group(c, d).put("hel", 13, 9).put("bul01", 20, 3);
		// 26 Open Steppe: reach the hill in the north-east
		l = campaign("a03_m01_p02", "field_01", 3).rule("insideXY=19;1;4;3").rule("insideOurTank=1").player(2, 21);
		a = l.tank("tank7", 15, 6);
		b = l.tank("tank8", 18, 11);
		c = l.tank("jeep", 5, 3);
		l.group(a, b, c).put("speed", 9, 20).put("hel", 13, 15).put("bul01", 6, 21);
		// 27 Burning Fields: destroy all enemies
		l = campaign("a03_m01_p03", "field_01", 3).rule("killthemall=1").player(12, 21);
		a = l.tank("tank7", 10, 5);
		b = l.tank("tank8", 20, 4);
		c = l.tank("tank7", 18, 12);
		d = l.tank("apc", 4, 9);
		l.group(a, b).group(c, d).put("hel", 14, 18).put("bul01", 10, 21).put("fire1", 6, 7, 12, 14, 18, 19).put("fire2", 3, 11, 21, 7)
				.put("smoke", 9, 15);
		// 28 The Factory: destroy the two new APCs and the truck
		l = campaign("a03_m02_p01", "factory_01", 3).rule("mustdie=0;1;2").player(11, 1, "vect=3");
		a = l.tank("apc", 4, 17);
		b = l.tank("apc", 18, 19);
		c = l.tank("truck", 12, 11, "pacific=1");
		d = l.tank("tank8", 11, 19);
		e = l.tank("tank7", 20, 9);
		f = l.tank("gun", 7, 13, "speed=0");
		l.group(a, b, c, d, e, f).put("hel", 3, 7).put("bul01", 20, 1);
		// 29 Minefield: destroy all enemies; the barrels explode
		l = campaign("a03_m03_p01", "factory_01", 3).rule("killthemall=1").player(11, 22);
		a = l.tank("tank7", 4, 4);
		b = l.tank("tank8", 11, 4);
		c = l.tank("tank10", 17, 12);
		d = l.tank("gun", 4, 11, "speed=0");
		l.group(a, b).group(c, d).put("hel", 21, 15).put("bul01", 9, 22)
				.put("barrel", 6, 9, 9, 13, 15, 13, 18, 7, 5, 15, 14, 21);
		// 30 Tank Duel: destroy the enemy ace (two lives, strong armour)
		l = campaign("a03_m03_p02", "field_01", 3).rule("mustdie=0").player(12, 21);
		a = l.tank("tank10", 12, 2, "life=1", "maxhel=200", "maxarm=200");
		b = l.tank("tank8", 16, 7);
		l.group(a, b).put("hel", 4, 12).put("arm", 21, 14).put("bul01", 14, 21);
		// 31 Airfield: destroy all enemies, then take the runway
		l = campaign("a03_m04_p01", "factory_01", 3).rule("killthemall=1").rule("insideXY=8;7;8;3")
				.rule("insideOurTank=1").player(11, 22);
		a = l.tank("tank7", 4, 9);
		b = l.tank("tank8", 19, 7);
		c = l.tank("gun", 11, 13, "speed=0");
		d = l.tank("apc", 16, 1);
		l.group(a, b).group(c, d).put("hel", 3, 21).put("bul01", 20, 21);
		// 32 The Last Bridge: destroy the sappers before they reach the east bridge
		l = campaign("a03_m05_p01", "river_01", 3).rule("dieinoutside=16;10;4;4").rule("dieinoutsideWho=0;1;2")
				.player(14, 17);
		a = l.tank("truck", 4, 22, "pacific=1", "speed=60", "TX=17", "TY=13");
		b = l.tank("truck", 20, 22, "pacific=1", "speed=60", "TX=18", "TY=13");
		c = l.tank("jeep", 3, 20, "speed=60", "TX=16", "TY=13");
		d = l.tank("tank8", 12, 20);
		l.group(a, b, c, d).put("hel", 14, 9).put("bul01", 12, 17);
		// 33 Headquarters: destroy the command tower and the command APC
		l = campaign("a03_m06_p01", "village_01", 3).rule("mustdie=0;1").player(11, 21);
		a = l.tank("tower", 3, 3, "speed=0");
		b = l.tank("apc", 14, 3, "speed=0");
		c = l.tank("tank10", 7, 5);
		d = l.tank("tank7", 16, 7);
		e = l.tank("gun", 11, 2, "speed=0");
		l.group(a, b, c, d, e).put("hel", 4, 15).put("bul01", 9, 21).put("bul02", 18, 15);
		// 34 Final Push: destroy all enemies, then take the courtyard of the fort
		l = campaign("a03_m07_p01", "fortress_01", 3).rule("killthemall=1").rule("insideXY=9;4;6;3")
				.rule("insideOurTank=1").player(11, 21);
		a = l.tank("dzot", 9, 9, "speed=0");
		b = l.tank("dzot", 14, 9, "speed=0");
		c = l.tank("tank10", 5, 5);
		d = l.tank("tank8", 18, 5);
		e = l.tank("gun", 11, 12, "speed=0");
		l.group(a, b, e).group(c, d).put("hel", 4, 19).put("arm", 19, 19).put("bul01", 7, 16);
		// 35 Victory: with two allied tanks, destroy all enemies
		l = campaign("a03_m08_p01", "village_01", 3).rule("killthemall=1").player(11, 21);
		a = l.tank("tank10", 2, 1);
		b = l.tank("tank10", 21, 1);
		c = l.tank("tank9", 11, 3);
		d = l.tank("tank8", 6, 7);
		e = l.tank("tank7", 16, 10);
		f = l.tank("gun", 4, 11, "speed=0");
		g = l.tank("dzot", 20, 11, "speed=0");
		h = l.tank("apc", 17, 13);
		i = l.tank("tank1", 9, 21);
		j = l.tank("tank1", 13, 21);
		l.allies(i, j).group(a, b, c).group(d, e, f).group(g, h).put("hel", 6, 15).put("arm", 16, 15)
				.put("life", 11, 17).put("bul01", 2, 21);

		// ---- skirmish, deathmatch (getTrackList(0)): respawn points for up to 8 tanks, way points for the bots ----
		// Every skirmish tank needs shells (tCl0numbullet): a bot without them only evades (BattleUnit.think).
		skirmish("dm_leto_04", "leto_04", 1).player(-1, -1, "numbullet=100")
				.respawn(2, 1, 12, 1, 21, 1, 1, 8, 22, 12, 6, 12, 16, 9, 2, 22, 12, 22, 21, 22, 9, 20)
				.wayPoints(5, 4, 18, 4, 11, 8, 5, 12, 17, 12, 11, 16, 5, 20, 18, 20)
				.put("hel", 11, 13).put("arm", 11, 5).put("bul02", 3, 17).put("box", 9, 10);
		skirmish("dm_winter_02", "winter_02", 2).player(-1, -1, "numbullet=100")
				.respawn(1, 1, 22, 1, 12, 3, 1, 7, 22, 7, 12, 10, 1, 13, 22, 13, 1, 19, 22, 19, 12, 22)
				.wayPoints(6, 3, 17, 4, 12, 7, 4, 10, 19, 10, 12, 13, 5, 16, 19, 16, 12, 19, 6, 21)
				.put("hel", 9, 16).put("arm", 16, 10);
		skirmish("dm_leto_01", "leto_01", 1).player(-1, -1, "numbullet=100")
				.respawn(1, 1, 10, 1, 18, 1, 1, 8, 18, 8, 9, 11, 1, 18, 10, 18, 18, 18, 9, 5)
				.wayPoints(5, 5, 14, 5, 9, 8, 5, 14, 14, 14, 9, 13)
				.put("hel", 11, 15);
		// ---- skirmish, base mode (getTrackList(1)): respawn points blue half then red half, bases, guns ----
		int gunCount = 6;
		skirmish("dtb_01_t01", "fort_01", 1).player(-1, -1, "numbullet=100")
				.respawn(2, 1, 6, 1, 9, 1, 15, 1, 19, 1, 22, 1, 2, 5, 8, 5, 15, 5, 21, 5,
						2, 30, 6, 30, 9, 30, 15, 30, 19, 30, 22, 30, 2, 26, 8, 26, 15, 26, 21, 26)
				.kv("gunCount", gunCount)
				.base("blue", 11, 3, new int[] { 7, 3, 16, 3 }, new int[] { 12, 4 })
				.base("red", 11, 28, new int[] { 7, 28, 16, 28 }, new int[] { 12, 27 })
				.wayPoints(5, 14, 12, 14, 19, 14, 5, 17, 12, 17, 19, 17, 11, 8, 11, 23, 3, 9, 20, 22, 3, 8, 20, 8, 3, 23, 20, 23)
				.put("hel", 6, 12, 17, 19).put("arm", 17, 12, 6, 19);
		skirmish("dtb_02_t02", "road_02", 1).player(-1, -1, "numbullet=100")
				.respawn(2, 1, 6, 1, 2, 4, 6, 4, 2, 8, 5, 12, 2, 16, 6, 16, 2, 18, 8, 9,
						29, 1, 25, 1, 29, 4, 25, 4, 29, 8, 26, 12, 29, 16, 25, 16, 29, 18, 23, 9)
				.kv("gunCount", gunCount)
				.base("blue", 2, 10, new int[] { 4, 9, 4, 11 }, new int[] { 7, 10 })
				.base("red", 29, 10, new int[] { 27, 9, 27, 11 }, new int[] { 24, 10 })
				.wayPoints(10, 8, 16, 8, 22, 8, 10, 12, 16, 12, 22, 12, 16, 4, 16, 16, 7, 6, 7, 14, 24, 6, 24, 14)
				.put("hel", 16, 11, 12, 6).put("arm", 20, 14);
	}

	// ---------------------------------------------------------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		// Without arguments the output goes to src/main/resources/res.
		File res = new File(args.length > 0 ? args[0] : "src/main/resources/res");
		if (args.length > 1 && args[1].equals("show")) {
			for (String name : MAPS.keySet()) {
				show(name);
			}
			return;
		}
		// makeSprites fills IMAGES and OBJECTS, so it must run before objects.bin and the images
		// are written.
		makeSprites();
		levels();
		write(new File(res, "objects.bin"), OBJECTS.toByteArray());
		makeImages(res);
		for (String name : MAPS.keySet()) {
			write(new File(res, name), mapBytes(name));
		}
		for (Level l : LEVELS) {
			// Written as US-ASCII with CR LF line ends.
			write(new File(res, l.file), l.text().getBytes("US-ASCII"));
		}
		// +1 for tank_icon, plus one image per tileset.
		System.out.println(res + ": objects.bin, " + (IMAGES.size() + 1 + TILESETS.length) + " images, " + MAPS.size()
				+ " maps, " + LEVELS.size() + " levels");
	}

	static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static void show(String name) {
		String[] rows = MAPS.get(name);
		System.out.println(name);
		StringBuilder head = new StringBuilder("    ");
		for (int x = 0; x < rows[0].length(); x++) {
			// The column header shows x % 10, so columns 10 and 20 show as 0.
			head.append(x % 10);
		}
		System.out.println(head);
		for (int y = 0; y < rows.length; y++) {
			// Row numbers below 10 get a leading space so the map rows line up.
			System.out.println((y < 10 ? " " : "") + y + "  " + rows[y]);
		}
	}
}

/*
 * Runs one unit on a tile map, frame by frame: it chooses a destination or facing, requests paths,
 * turns and moves tile by tile with pixel offsets, fires projectiles, dies, burns and respawns,
 * and draws itself with flames, explosion and health bars. think() chooses a destination, target
 * or order and queues PathSearch requests. act() turns the order, or the local player's held keys
 * when order is -1, into state changes and runs the state machine. Occupancy is shared through
 * SceneLoader.mapLayers[1]: a unit holds its current tile and, while moving, also the anchor tile
 * it left, until the move settles. Multiplayer sync goes through BluetoothController messages, and
 * some decisions (death, respawn, shot spawning) are made only in single-player or when the
 * controller role is 1.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * Position, facing, health, armor, item slots, boosts and network coordinates are not declared
 * here; they come from Entity and are read and written throughout.
 */
public final class BattleUnit extends Entity 
{
	/**
	 * Unit this one trails when no enemy is set; think() copies its tile or its destination into
	 * destX/destY.
	 */
	public BattleUnit leader;
	/**
	 * Item to drive onto when there is no enemy and no leader; its tile becomes the destination.
	 */
	public GameUnit pickupTarget;

	/**
	 * Frame index sequences handed to sprite.setSequence. Each side sequence is drawn plain for
	 * facing 8 and mirrored for facing -8, so left and right share the same art.
	 */
	public byte[] frameTurnUpToSide;
	public byte[] frameTurnSideToUp;
	public byte[] frameTurnSideToDown;
	public byte[] frameTurnDownToSide;
	public byte[] frameTurnUpToDown;
	public byte[] frameTurnDownToUp;
	public byte[] frameTurnLeftToRight;
	public byte[] frameTurnRightToLeft;
	public byte[] frameFacingUp;
	public byte[] frameFacingSide;
	public byte[] frameFacingDown;
	public byte[] frameFiringUp;
	public byte[] frameFiringSide;
	public byte[] frameFiringDown;
	public byte[] frameBurning;
	public byte[] frameWreck;

	/**
	 * Patrol points as rows of {x, y} tile coordinates, visited in order and wrapped back to the
	 * first by nextWaypoint(). think() indexes mapLayers with them directly, so each one must lie
	 * inside the map.
	 */
	public short[][] waypoints; 
	public short[] waypointWaits;

	/**
	 * Top-left tile of a sightWidth by sightHeight window centred on the unit, recomputed by
	 * setPosition(). computePath() clips it to the map before using it.
	 */
	public int sightX;
	public int sightY;
	public int sightWidth;
	public int sightHeight;
	/**
	 * Target tile for which computePath() last queued a search, so chaseTarget() does not queue
	 * again while the target stays there.
	 */
	public int lastTargetX = -1, lastTargetY = -1;
	/**
	 * Tile where the latest think() path request began.
	 */
	public int pathStartX = -1, pathStartY = -1;
	/**
	 * Destination of the last path request from think(). A match with destX/destY means the
	 * request is already made; resetPath() sets these to the current tile so a new request can
	 * follow.
	 */
	public int lastPathX = -1, lastPathY = -1;	
	/**
	 * Tile the unit wants to reach; equal to posX/posY means stay put, and think() requests no
	 * path then.
	 */
	public int destX, destY;
	/**
	 * Set by configure() from the placement tile and used by single-player respawn.
	 */
	public int homeX, homeY;
	public int pathStep;
	/**
	 * Percentage applied to reload time, set by setTeamSlot(): 100 for human units and 160 for
	 * bots.
	 */
	public short reloadFactor;
	/**
	 * Path result for the unit; cleared when think() starts a new request and by resetPath().
	 */
	public Path currentPath;
	public long lastShotTime = 0;
	/**
	 * Base milliseconds between shots per item slot, indexed by selectedSlot, with nine entries
	 * for the nine slots. act() uses delay * reloadFactor / (100 * reloadBoost): slot 2 for a bot
	 * without boost waits 1400 * 160 / 100 = 2240 ms.
	 */
	public static final int[] reloadDelays = new int[] { 
		700, 700, 1400, 700, 1200, 1200, 4000, 2000, 1000 };
	public boolean isRuleTarget = false;
	/**
	 * Passed to PathSearch with each request. It is set while trailing a leader and cleared when
	 * chasing, evading or taking up a waypoint.
	 */
	public boolean followingLeader = false;
	/**
	 * One reusable search object per unit, created on the first request. It is restarted only
	 * while not running, and added to PathFinder.pathQueue only if absent.
	 */
	public PathSearch pathSearch;
	public long lastMoveTime = 0;
	public long lastScanTime = 0;
	public long scanPeriod = 500;

	/**
	 * Index into GameData skin tables; setSprite() gives indices from the third-last skin name
	 * upward square frames built from the image height.
	 */
	public byte unitType = 0;
	public int spawnDelay = 5;
	/**
	 * Compared with enemyPower in think(): a single-player unit with no lives left flees when
	 * allyPower is lower and its health is low.
	 */
	public int allyPower = 100;
	/**
	 * Effect objects drawn over the unit; draw() drops finished ones before drawing the rest.
	 */
	public Vector effects = new Vector();

	public int kills = 0;
	public int shots = 0;
	public int score = 0;
	public int enemyPower = 0;
	/**
	 * Pixel displacement of the sprite from its tile centre while moving. posX/posY already hold
	 * the new tile, so the offset starts near -16 * direction and runs toward 0.
	 */
	public int pixelOffsetX, pixelOffsetY;
	/**
	 * Pixels travelled in the current tile step, 0 to 16; reaching 16 lets stepTowards() commit
	 * the next tile.
	 */
	public int moveProgress;
	/**
	 * Thousandths of a pixel carried between frames by moveStep(), so slow speeds still accumulate
	 * movement.
	 */
	public int moveRemainder = 0;
	/**
	 * Milliseconds between turn animation frames, divided by speedBoost in act(). configure() sets
	 * it to 10000 / speedPercent, e.g. 200 for speed 50, or to 400 for speed 0.
	 */
	public long turnFrameDelay = 100000;
	public int prevWaypointIndex = 0;
	public int waypointIndex = 0;
	/**
	 * Command read by act(): 10 fire, 8 left, -8 right, 4 up, 0 down. act() never overwrites -1,
	 * which lets the local player's held keys drive the unit. It replaces any other value with -2
	 * once the order is used, so each order acts only once.
	 */
	public byte order = -1;
	/**
	 * Set when the tile or facing changes. At the end of act() a position message is sent if this
	 * side owns the unit, and the flag is then cleared.
	 */
	public boolean needsSync = false;
	/**
	 * Turn animation step after which a left/right turn swaps the mirror transform, so the side
	 * sprite flips halfway through the turn.
	 */
	public byte flipFrameIndex = 3;	
	/**
	 * Frames shown so far in the current turn animation; reset to 0 when the turn ends.
	 */
	private int animStep = 0;

	/**
	 * Sprite centre in screen pixels, computed by draw() and reused by drawHealthBar(), so draw()
	 * has to run first in each frame.
	 */
	public short screenX;
	public short screenY = 0;
	/**
	 * True while turning, moving, firing or dying; act() ignores new orders and keys while it is
	 * set.
	 */
	public boolean busy = false;
	/**
	 * Makes think() ignore the enemy and the pickup item, and keeps it from skipping waypoints
	 * whose tile is occupied.
	 */
	public boolean isPacific = false;
	public Sprite sprite = null;
	/**
	 * When the last turn began; a move in the new facing waits until 300 ms after it.
	 */
	public long turnStartTime = 0;
	/**
	 * Timestamps compared with Midlet.frameStart: movement frames step every 70 ms, firing frames
	 * every attackPeriod, and death effects every blinkPeriod.
	 */
	public long lastFrameTime = Midlet.frameStart;
	public long lastAnimTime = Midlet.frameStart;
	public long lastAttackTime = Midlet.frameStart;
	public long attackPeriod = 200;
	public long lastBlinkTime = Midlet.frameStart;
	public long blinkPeriod = 80;
	public long lastDrawTime = 0;
	public long drawPeriod = 150;

	/**
	 * Keeps act() from starting the death sequence twice; respawn() clears it.
	 */
	public boolean deathHandled = false;
	public boolean isShowingEffect = false;
	public boolean isGlowing = false;
	public long deathTime = Midlet.frameStart;
	public long effectStartTime = Midlet.frameStart;
	/**
	 * Time after death from which the local single-player unit can skip the wait with fire.
	 */
	public long skipDelay = 1500;
	/**
	 * Time from death until the explosion effect starts playing.
	 */
	public long explosionDelay = 3000;
	/**
	 * Time spent in state 40 before the final effect, then respawn or removal.
	 */
	public long effectDuration = 7000;
	/**
	 * Ammo given by configure(); zero makes think() treat the unit as unarmed and flee from any
	 * enemy.
	 */
	public int startAmmo = 0;
	/**
	 * True while think() is fleeing. stepAway() redirects teammates only while it is still false,
	 * which means only on the first evading frame.
	 */
	public boolean isEvading = false;
	/**
	 * Random pixel offsets for each flame drawn over a dead unit. The ten rows cover the largest
	 * frameCount act() picks, 5 + 5.
	 */
	public short[][] frameOffsets = new short[10][2];
	/**
	 * Number of flames draw() shows in states 11 and 40.
	 */
	public byte frameCount = 1;
	public long waypointTime;

	public Sprite fireSprite = null;
	public Sprite effectSprite = null;
	/**
	 * Multiplier in getAttackPower(), and the divisor of this unit's opponent's health in
	 * think()'s flee test.
	 */
	public int powerFactor = 15;

	/**
	 * Unit chased by chaseTarget() and handed to PathSearch. Stationary units point it at enemy;
	 * when it is null, fallbackTarget is used.
	 */
	public BattleUnit target = null;
	/**
	 * Opponent whose presence puts think() into fight-or-flee mode.
	 */
	public BattleUnit enemy = null;
	public BattleUnit fallbackTarget = null;
	/**
	 * Reset to -1 by resetPath() and respawn().
	 */
	public byte sharedWaypointIndex = -1;

	// 2 standing, 7 moving, 9 turn started, 11 dying, 12 firing, 13 turning, 40 burning, 41 removed
	public byte state = 2;
	/**
	 * Shared by all units and seeded with the frame start time; used for flame counts and flame
	 * offsets.
	 */
	public static Random random = new Random(Midlet.frameStart);

	/**
	 * Skin name compared with GameData.skinNames entries to pick drop and drawing behaviour. It
	 * must be set before draw() runs or act() reaches state 40, since both call kind.equals.
	 */
	public String kind;
	/**
	 * Picks green or red bars for teams above 1 in game mode 1.
	 */
	public boolean isPlayerSide = true;

	/**
	 * Builds an idle unit facing up, with explosion and fire sprites from cached images, half
	 * armor and speed, and full health. The sight window is one tile wider and taller than the
	 * screen in 16-pixel tiles: a 176-pixel screen gives 176 / 16 + 1 = 12 columns. The skin
	 * sprite, position and team come later, through configure() and setTeamSlot().
	 */
	public BattleUnit() 
	{
		this.unitType = 0;
		this.teamSlot = 0;

		Image exp = ImageCache.getCachedImage("exp");
		effectSprite = new Sprite(exp, GameData.expBounds, GameData.expFrames);
		effectSprite.setFrame(GameData.expStartFrame);

		Image fireImage = ImageCache.getCachedImage("fire1");
		fireSprite = new Sprite(fireImage, GameData.fire1Bounds, GameData.fire1Frames);	

		facing = 4;
		prevFacing = 4;
		armorPercent = 50;
		speedPercent = 50;

		pixelOffsetY = 0;
		pixelOffsetX = 0;
		healthPercent = 100;
		state = 2;         

		this.sightWidth = (Config.screenWidth / 16 + 1);
		this.sightHeight = (Config.screenHeight / 16 + 1);
	}

	/**
	 * Maps the 0..3 direction code passed to configure() to a facing: 0 up (4), 1 left (8), 2
	 * right (-8), 3 down (0). Unknown codes face up.
	 */
	private void setDirection(byte direction)
	{
		switch (direction)
		{
		case 0:
			facing = 4;
			break;
		case 1:
			facing = 8;
			break;
		case 2:
			facing = -8;
			break;
		case 3:
			facing = 0;
			break;				
		default:
			facing = 4;
			break;
		}			
	}

	/**
	 * Skins from the third-last skin index upward use square frames as tall as the image, with a
	 * centred half-size; other skins use GameData's bounds and frame tables. The facing-up
	 * sequence is shown at once.
	 */
	public final void setSprite(Image image) 
	{
		if (unitType >= GameData.skinNames.length - 3) {
			sprite = new Sprite(image, (short) image.getHeight(), (short) image.getHeight());
			sprite.setHalfSize((short) (sprite.frameWidth >> 1), (short) (sprite.frameHeight >> 1));
		} else {
		sprite = new Sprite(image, GameData.skinBounds[unitType], GameData.skinFrames[unitType]);
		}
		sprite.setSequence(frameFacingUp);
	}

	/**
	 * Applies level settings, keeping current values where an argument is out of range. The
	 * position is ignored outside the map, lives are kept unless positive, and armor and health
	 * are kept if negative. Item slots are copied from GameScreen's shared tables; then the chosen
	 * slot is forced unlocked and filled with bullets, which also becomes startAmmo.
	 */
	public final void configure(final int x, final int y, Image image, 
			int lives, int armorPercent, int healthPercent, final int tileTime, 
			int speedPercent,  byte direction, byte state, int bullets, 
			byte initialOrder, byte ammoType)
	{	
		// Statistics are reset even when the other arguments keep old values.
		kills = 0;
		shots = 0;
		damageTaken = 0;
		score = 0;

		if (x >= 0 && x < SceneLoader.mapWidth && y >= 0 && y < SceneLoader.mapHeight) {
			homeX = x;
			homeY = y;				
			setPosition(x, y);
			if (netX == -1 || netY == -1) { 
				netX = posX; netY = posY; 
			} 
		}

		if (image != null) {
			setSprite(image);
		}

		if (lives > 0) {
			this.lives = lives;
		} 
		if (armorPercent >= 0) {
			this.armorPercent = armorPercent;
		} 
		if (healthPercent >= 0) {
			this.healthPercent = healthPercent;
		} 
		// Speed settings change only for a non-negative tileTime. A negative speedPercent still
		// recomputes turnFrameDelay but leaves speedPercent and tileTime as they were.
		if (tileTime >= 0) {
			if (speedPercent != 0) {
				turnFrameDelay = 10000L / speedPercent;
			} else {
				turnFrameDelay = 400;
			}
			if (speedPercent >= 0) {
				this.speedPercent = speedPercent;
				this.tileTime = tileTime;
			}
		}

		setDirection(direction);
		this.state = state; 
		this.selectedSlot = ammoType;

		// Nine slots here, as in setSingleAmmo() and reloadDelays.
		for (int i = 0; i < 9; i++) {
			unlockedSlots[i] = GameScreen.slotUnlocked[i];
			itemCounts[i] = GameScreen.slotCounts[i];
		}
		unlockedSlots[selectedSlot] = true;
		this.startAmmo = itemCounts[selectedSlot] = (short) bullets;
		order = initialOrder;		
	}

	/**
	 * Bots reload 60% slower: reloadFactor 160 against 100 for human units.
	 */
	public final void setTeamSlot(int newTeam, int newSlot) 
	{
		team = newTeam;
		teamSlot = newSlot;
		if (!GameScreen.isBot((byte) newTeam, (byte) newSlot)) {	
			 reloadFactor = 100;
		} else {
			 reloadFactor = 160;
		}
	}

	/**
	 * Moves the logical tile without touching mapLayers, so callers handle occupancy. It recentres
	 * the sight window: x = 10 with sightWidth 12 gives sightX = 10 - 6 = 4.
	 */
	public final void setPosition(final int x, final int y) 
	{
		posX = x;
		posY = y;

		// netX/netY of -1 mean no network position yet; seed them from the local tile.
		if (netX == -1 || netY == -1) { 
			netX = posX; netY = posY; 
		} 	

		sightX = x - (sightWidth >> 1);
		sightY = y - (sightHeight >> 1);		
		
	}

	/**
	 * Teleports the unit and keeps mapLayers[1] consistent. It clears the current tile outright
	 * and the anchor tile if this unit still holds it, cancels any partial move, goes idle and
	 * claims the new tile.
	 */
	public final void relocate(int x, int y) 
	{	
		SceneLoader.mapLayers[1][posX][posY] = null;
		if (SceneLoader.mapLayers[1][anchorX][anchorY] == this) {
			SceneLoader.mapLayers[1][anchorX][anchorY] = null; 
		}	
		setPosition(x, y);
		anchorX = x;
		anchorY = y;
		pixelOffsetY = 0;
		pixelOffsetX = 0;
		moveProgress = 0;
		state = 2;
		busy = false;
		moveRemainder = 0;
		SceneLoader.mapLayers[1][posX][posY] = this;
	}

	/**
	 * Returns the facing for one step toward (x, y), testing left, up, right, down in that order.
	 * The first axis that differs wins: a target at (posX - 1, posY + 1) gives 8, and one at (posX
	 * + 1, posY - 1) gives 4. fallback is returned only for the unit's own tile.
	 */
	public final byte directionTowards(int x, int y, byte fallback)
	{
		byte result = fallback;
		if (x < posX) {
			result = 8;
		} else if (y < posY) {
			result = 4;
		} else if (x > posX) {
			result = -8;
		} else if (y > posY) {
			result = 0;
		} 
		return result;
	}

	/**
	 * Targets the leader's current tile only while the leader is partway along a path, past step 0
	 * and before its end; otherwise the old destination stands.
	 */
	private void followLeader() 
	{		
		if (leader.currentPath != null && leader.pathStep > 0 
		&& leader.pathStep < leader.currentPath.size()) 
		{
			destX = leader.posX;
			destY = leader.posY;
		}
	}

	public final void setLeader(final BattleUnit unit) 
	{
		leader = unit;
		followingLeader = true;
	}

	/**
	 * Queues a search toward firing positions: tiles in the target's row or column, inside the
	 * clipped sight window, with a clear line to the target. For each axis it keeps at most one
	 * open tile on each side of the target, the one nearest this unit. Each candidate row is
	 * {startX, startY, goalX, goalY, Manhattan length}. Rows are sorted by length before the
	 * shared PathSearch is started and queued.
	 */
	private void computePath() 
	{
		int gx = target.posX;
		int gy = target.posY;
		int sx = sightX;
		int sy = sightY;
		int w = sightWidth;
		int h = sightHeight;

		// Clip the window to the map; w and h shrink so that sx + w and sy + h never pass the map
		// edge.
		if (sx < 0) { 
			sx = 0; 
		} 
		if (sy < 0) { 
			sy = 0; 
		}
		if (sx + w >= SceneLoader.mapWidth) { 
			w = SceneLoader.mapWidth - sx; 
		}		
		if (sy + h >= SceneLoader.mapHeight) { 
			h = SceneLoader.mapHeight - sy; 
		}
		// true marks a column (xIndices) or a row (yIndices) that still has a clear view of the
		// target along the target's row or column.
		boolean[] xIndices = new boolean[w];
		boolean[] yIndices = new boolean[h];

		for (int i = 0; i < w; i++) {
			xIndices[i] = true;
		}
		for (int i = 0; i < h; i++) {
			yIndices[i] = true;
		}		
		int[][] candidates = new int[4][5];
		int x; 
		int y;

		//For each column on the target's row, block everything behind an obstacle
		for (x = sx; x < sx + w; x++) 
		{			
			// An obstacle left of the target hides it from that tile and everything further left,
			// so the whole stretch closes; later columns do not reopen it. With gx = 8, a window
			// of 3..14 and an obstacle at 5, columns 3 to 5 close and 6 and 7 stay open.
			if (x < gx) { // tile is left of target
				if (SceneLoader.tileRate(x, gy) == 0 || //not passable or                                                                          
				!(SceneLoader.mapLayers[1][x][gy] == null 
				|| SceneLoader.mapLayers[1][x][gy] == target)) 
				{ // not empty or target
					for (int i = x - sx; i >= 0; i--) {
						xIndices[i] = false;
					}
				}
			} else if (x > gx) { // tile is right of target
				if (SceneLoader.tileRate(x, gy) == 0 || //not passable or
				!(SceneLoader.mapLayers[1][x][gy] == null 
				|| SceneLoader.mapLayers[1][x][gy] == target)) 
				{ // not empty or target
					for (int i = x - sx; i < w; i++) {
						xIndices[i] = false;
					}
				}
			} else {	//x == gx, column contains target
				// The target's own tile is never a goal.
				xIndices[x - sx] = false;
			}
		}

		//For each row on the target's column, block everything behind an obstacle
		for (y = sy; y < sy + h; y++) 
		{
			if (y < gy) { // tile is above target
				if (SceneLoader.tileRate(gx, y) == 0 || //not passable or
				!(SceneLoader.mapLayers[1][gx][y] == null || 
				SceneLoader.mapLayers[1][gx][y] == target)) 
				{  // not empty or target
					for (int i = y - sy; i >= 0; i--) {
						yIndices[i] = false;
					}
				}
			} else if (y > gy) { // tile is below target
				if (SceneLoader.tileRate(gx, y) == 0 || //not passable or
				!(SceneLoader.mapLayers[1][gx][y] == null 
				|| SceneLoader.mapLayers[1][gx][y] == target)) 
				{	// not empty or target
					for (int i = y - sy; i < h; i++) {
						yIndices[i] = false;
					}
				}
			} else { // y == gy, row contains target
				yIndices[y - sy] = false;
			}
		}

		//Prepare sort table for path-finding 
		int distance = Integer.MAX_VALUE;
		// Each side picks the open tile nearest the unit by squared Euclidean distance, but stores
		// the Manhattan distance as the length. Example: unit (9,3), target (6,5), columns 3..14
		// open except 6. The left side picks (5,5): squared distance 16 + 4, length 6. The right
		// side picks (9,5): squared distance 0 + 4, length 2.
		boolean found = false;		
		if (posX > gx) {
			for (x = sx; x < gx; x++) 
			{                 // for each open candidate left of target
				if (xIndices[x - sx]) { 	// find closest to this unit
					if (((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy)) < distance) {
						distance = ((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy));
						candidates[0][0] = posX;
						candidates[0][1] = posY;
						candidates[0][2] = x;
						candidates[0][3] = gy;
						candidates[0][4] = Math.abs(candidates[0][2] - candidates[0][0])
						+ Math.abs(candidates[0][3] - candidates[0][1]);
					}
					found = true;
				}
			}
			// A side with no open tile gets goal -1 and length -1.
			if (!found) { 	// no candidate found
				candidates[0][0] = posX;
				candidates[0][1] = posY;
				candidates[0][2] = -1;
				candidates[0][3] = -1;
				candidates[0][4] = -1;
			}

			found = false;
			distance = Integer.MAX_VALUE;
			for (x = gx; x < sx + w; x++) {
				if (xIndices[x - sx]) {
					if (((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy)) < distance) {
						distance = ((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy));
						candidates[1][0] = posX;
						candidates[1][1] = posY;
						candidates[1][2] = x;
						candidates[1][3] = gy;
						candidates[1][4] = Math.abs(candidates[1][2] - candidates[1][0])
						+ Math.abs(candidates[1][3] - candidates[1][1]);
					}
					found = true;
				}
			}			
			if (!found) { 
				candidates[1][0] = posX;
				candidates[1][1] = posY;
				candidates[1][2] = -1;
				candidates[1][3] = -1;
				candidates[1][4] = -1;
			}
		} else if (posX < gx) 
		{
			found = false;
			distance = Integer.MAX_VALUE;
			// Unit left of the target: row 0 scans from the right window edge down to just right
			// of the target, and row 1 from just left of the target down to the left edge. Strict
			// < keeps the first tile found on a tie.
			for (x = sx + w - 1; x > gx; x--) {
				if (xIndices[x - sx]) {
					if (((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy)) < distance) {
						distance = ((posX - x) * (posX - x)) + ((posY - gy) * (posY - gy));
						candidates[0][0] = posX;
						candidates[0][1] = posY;
						candidates[0][2] = x;
						candidates[0][3] = gy;
						candidates[0][4] = Math.abs(candidates[0][2] - candidates[0][0])
						+ Math.abs(candidates[0][3] - candidates[0][1]);
					}
					found = true;
				}
			}
			if (!found) { 	// no candidate found
				candidates[0][0] = posX;
				candidates[0][1] = posY;
				candidates[0][2] = -1;
				candidates[0][3] = -1;
				candidates[0][4] = -1;
			}
			found = false;
			distance = Integer.MAX_VALUE;
			for (x = gx - 1; x >= sx; x--) {
				if (xIndices[x - sx]) {
					if (((posX - x) * (posX - x)) 
					+ ((posY - gy) * (posY - gy)) < distance) 
					{			   
						distance = ((posX - x) * (posX - x)) 
						+ ((posY - gy) * (posY - gy));
						candidates[1][0] = posX;
						candidates[1][1] = posY;
						candidates[1][2] = x;
						candidates[1][3] = gy;
						candidates[1][4] = Math.abs(candidates[1][2] - candidates[1][0])
						+ Math.abs(candidates[1][3] - candidates[1][1]);
					}
					found = true;
				}
			}
			if (!found) { 
				candidates[1][0] = posX;
				candidates[1][1] = posY;
				candidates[1][2] = -1;
				candidates[1][3] = -1;
				candidates[1][4] = -1;
			}
		}

		found = false; 
		distance = Integer.MAX_VALUE;
		// The same selection along the target's column fills rows 2 and 3.
		if (posY > gy) {
			for (y = sy; y < gy; y++) {
				if (yIndices[y - sy]) {
					if (((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y)) < distance) {
						distance = ((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y));
						candidates[2][0] = posX;
						candidates[2][1] = posY;
						candidates[2][2] = gx;
						candidates[2][3] = y;
						candidates[2][4] = Math.abs(candidates[2][2] - candidates[2][0])
						+ Math.abs(candidates[2][3] - candidates[2][1]);
					}
					found = true;
				}
			}
			if (!found) { 
				candidates[2][0] = posX;
				candidates[2][1] = posY;
				candidates[2][2] = -1;
				candidates[2][3] = -1;
				candidates[2][4] = -1;
			} 
			found = false; 
			distance = Integer.MAX_VALUE;
			for (y = gy; y < sy + h; y++) {
				if (yIndices[y - sy]) {
					if (((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y)) < distance) {
						distance = ((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y));
						candidates[3][0] = posX;
						candidates[3][1] = posY;
						candidates[3][2] = gx;
						candidates[3][3] = y;
						candidates[3][4] = Math.abs(candidates[3][2] - candidates[3][0])
						+ Math.abs(candidates[3][3] - candidates[3][1]);
					}
					found = true;
				}
			}
			if (!found) { 
				candidates[3][0] = posX;
				candidates[3][1] = posY;
				candidates[3][2] = -1;
				candidates[3][3] = -1;
				candidates[3][4] = -1;
			} 
		} else if (posY < gy) 
		{	
			found = false;
			distance = Integer.MAX_VALUE;
			for (y = sy + h - 1; y > gy; y--) {
				if (yIndices[y - sy]) {
					if (((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y)) < distance) {
						distance = ((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y));
						candidates[2][0] = posX;
						candidates[2][1] = posY;
						candidates[2][2] = gx;
						candidates[2][3] = y;
						candidates[2][4] = Math.abs(candidates[2][2] - candidates[2][0])
						+ Math.abs(candidates[2][3] - candidates[2][1]);
					}
					found = true;
				}
			}
			if (!found) { 	// no candidate found
				candidates[2][0] = posX;
				candidates[2][1] = posY;
				candidates[2][2] = -1;
				candidates[2][3] = -1;
				candidates[2][4] = -1;
			} 
			found = false; 
			distance = Integer.MAX_VALUE;
			for (y = gy - 1; y >= sy; y--) {
				if (yIndices[y - sy]) {
					if (((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y)) < distance) {
						distance = ((posX - gx) * (posX - gx)) + ((posY - y) * (posY - y));
						candidates[3][0] = posX;
						candidates[3][1] = posY;
						candidates[3][2] = gx;
						candidates[3][3] = y;
						candidates[3][4] = Math.abs(candidates[3][2] - candidates[3][0])
						+ Math.abs(candidates[3][3] - candidates[3][1]);
					}
					found = true;
				}
			}
			if (!found) { 
				candidates[3][0] = posX;
				candidates[3][1] = posY;
				candidates[3][2] = -1;
				candidates[3][3] = -1;
				candidates[3][4] = -1;
			}
		}

		//Sort candidate paths by distance 
		for (byte i = 0; i < candidates.length - 1; i++) {
			// Exchange sort on element 4, ascending, swapping whole rows.
			for (byte j = (byte)(i + 1); j < candidates.length; j++) {
				if (candidates[j][4] < candidates[i][4]) {
					for (byte k = 0; k < 5; k++) {
						int temp = candidates[i][k];
						candidates[i][k] = candidates[j][k];
						candidates[j][k] = temp;
					}
				}
			}
			// For each of rows 0 to 2, a goal equal to its start means the unit already stands on
			// that firing tile, so the goal is cleared to -1.
			if (candidates[i][0] == candidates[i][2] 
			&& candidates[i][1] == candidates[i][3]) {
				candidates[i][2] = -1;
				candidates[i][3] = -1;
			}
		}
		// A running search is left alone and the request is dropped. lastTargetX/Y then stay
		// unchanged, so chaseTarget() can try again on a later frame.
		if (pathSearch == null) {
			pathSearch = new PathSearch(this, target, candidates, true);
		}
		if (pathSearch != null && !pathSearch.running) 
		{
			pathSearch.start(this, target, candidates, followingLeader);
			if (!PathFinder.pathQueue.contains(pathSearch)) {
				PathFinder.pathQueue.addElement(pathSearch); 
			}
			lastTargetX = target.posX;
			lastTargetY = target.posY;
		} 
	}

	/**
	 * Checks the tiles strictly between the unit and the target on a shared row or column. A unit
	 * of this team blocks, and so does an impassable tile whose tileTransition is 126; units of
	 * other teams do not. Returns false when the unit and target are not aligned.
	 */
	private boolean hasBlockerToTarget() 
	{
		boolean blocked = false;
		int gx = target.posX;
		int gy = target.posY;

		if (posY == gy) { // on same horizontal line
			if (posX < gx) {     // target to the right
				for (int x = posX + 1; x < gx; x++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][x][gy] != null 
						&& SceneLoader.mapLayers[1][x][gy].team == team 
						|| SceneLoader.tileRate(x, gy) == 0 
							&& SceneLoader.tileTransition(x, gy) == 126) 
					{
						blocked = true;
						break;
					}
				}
			} else {           // target to the left
				for (int x = gx + 1; x < posX; x++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][x][gy] != null 
							&& SceneLoader.mapLayers[1][x][gy].team == team 
							|| SceneLoader.tileRate(x, gy) == 0 
								&& SceneLoader.tileTransition(x, gy) == 126) 
					{
						blocked = true;
						break;
					}
				}
			}
		} else if (posX == gx) {    // on same vertical line
			if (posY < gy) {      // target below
				for (int y = posY + 1; y < gy; y++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][gx][y] != null 
							&& SceneLoader.mapLayers[1][gx][y].team == team 
							|| SceneLoader.tileRate(gx, y) == 0 
							&& SceneLoader.tileTransition(gx, y) == 126) {
						blocked = true;
						break;
					}
				}
			} else {           // target above
				for (int y = gy + 1; y < posY; y++) { // is a blocker in the way?
						if (SceneLoader.mapLayers[1][gx][y] != null 
							&& SceneLoader.mapLayers[1][gx][y].team == team 
							|| SceneLoader.tileRate(gx, y) == 0 
							&& SceneLoader.tileTransition(gx, y) == 126) {
						blocked = true;
						break;
					}
				}
			}
		}

		return blocked;
	}

	/**
	 * Acts only when the target's position differs from the target's own lastTargetX/lastTargetY
	 * fields. If aligned, within half the sight window and unobstructed, the unit stops and
	 * updateFacing() orders a turn or a shot. Otherwise, when in range, able to move, and no
	 * search has been queued for this target position, it requests firing positions through
	 * computePath().
	 */
	private void chaseTarget() 
	{
		int gx = target.posX;
		int gy = target.posY;

		if (gx != target.lastTargetX || gy != target.lastTargetY) 
		{
			if ((posX == gx || posY == gy)    // in line with target?
			&& Math.abs(gx - posX) <= sightWidth >> 1   // within proximity?
			&& Math.abs(gy - posY) <= sightHeight >> 1  // within proximity?
			&& !hasBlockerToTarget()) 	  // free of blockers?
			{   
				destX = posX;
				destY = posY;   
				updateFacing();           // set facing
				return;
			} 
			if (Math.abs(gx - posX) <= sightWidth >> 1 // within proximity?
			&& Math.abs(gy - posY) <= sightHeight >> 1  // within proximity?
			&& tileTime != 0
			&& speedPercent > 0
			&& (lastTargetX != target.posX 	// no path computed for this position yet?
			|| lastTargetY != target.posY)) 
			{
				computePath();
				followingLeader = false;
			}	
		} 		
	}

	/**
	 * Picks one neighbouring tile that moves away from the enemy along one axis, trying right,
	 * left, down, then up. A move qualifies if it raises the squared distance on that axis, the
	 * tile is on the map and empty, and tileRateIfCleared() is non-zero. With enemy x = 3 and unit
	 * x = 5: 4 < 9, so right is tried first.
	 */
	private void stepAway(int enemyX, int enemyY) 
	{
		int nx = posX;
		int ny = posY;
		if (nx < 0) { 
			nx = 0; 
		} 
		if (nx >= SceneLoader.mapWidth) { 
			nx = SceneLoader.mapWidth - 1; 
		}		
		if (ny < 0) { 
			ny = 0; 
		} 
		if (ny >= SceneLoader.mapHeight) { 
			ny = SceneLoader.mapHeight - 1; 
		}
		if ((posX - enemyX) * (posX - enemyX) < ((posX + 1) - enemyX) * ((posX + 1) - enemyX) 
		&& nx + 1 < SceneLoader.mapWidth && SceneLoader.mapLayers[1][nx + 1][ny] == null
			&& SceneLoader.tileRateIfCleared(nx + 1, ny) != 0) 
		{
			nx = nx + 1; // move right
		} 
		else if ((posX - enemyX) * (posX - enemyX) < ((posX - 1) - enemyX) * ((posX - 1) - enemyX) 
			&& nx - 1 >= 0  && SceneLoader.mapLayers[1][nx - 1][ny] == null
				&& SceneLoader.tileRateIfCleared(nx - 1, ny) != 0) 
		{
			nx = nx - 1;	// move left
		} 
		else if ((posY - enemyY) * (posY - enemyY) < ((posY + 1) - enemyY) * ((posY + 1) - enemyY) 
			&& ny + 1 < SceneLoader.mapHeight && SceneLoader.mapLayers[1][nx][ny + 1] == null
				&& SceneLoader.tileRateIfCleared(nx, ny + 1) != 0) 
		{
			ny = ny + 1;		 // move down
		} 
		else if ((posY - enemyY) * (posY - enemyY) < ((posY - 1) - enemyY) * ((posY - 1) - enemyY) 
			&& ny - 1 >= 0  && SceneLoader.mapLayers[1][nx][ny - 1] == null 
				&& SceneLoader.tileRateIfCleared(nx, ny - 1) != 0) 
		{
			ny = ny - 1;		 // move up
		}
		// Dropping the path and pinning the destination to the current tile makes the step a
		// direct order. If no tile qualified, directionTowards() returns its fallback 10, which
		// act() treats as a fire order.
		resetPath();
		destX = posX;
		destY = posY;	
		order = directionTowards(nx, ny, (byte) 10);

		// Every other living unit in this team's BotDriver list is sent to this unit's tile, only
		// while isEvading is still false.
		for (int i = 0; i < BotDriver.tanks[team].length; i++) {
			if (BotDriver.tanks[team][i] != null && i != teamSlot
			&& !BotDriver.tanks[team][i].isDead
			&& !isEvading) {
				BotDriver.tanks[team][i].destX = posX;
				BotDriver.tanks[team][i].destY = posY;
			}
		}
	}

	/**
	 * A fresh unit with default factors gives 100 * 50 * 15 = 75000.
	 */
	public final int getAttackPower() 
	{
		return healthPercent * armorPercent * powerFactor;
	}

	/**
	 * Advances with wrap-around: with three waypoints the index runs 0, 1, 2, 0.
	 */
	private void nextWaypoint() 
	{
		if (waypointIndex + 1 < waypoints.length) {
			prevWaypointIndex = waypointIndex;
			waypointIndex++;
		} else { //if has reached the last waypoint - start over 
			prevWaypointIndex = waypointIndex;
			waypointIndex = 0;
		}
	}
	
	/**
	 * think() calls this before nextWaypoint(), so the destination comes from the current index,
	 * which then moves on.
	 */
	private void loadWaypoint() 
	{
		destX = waypoints[waypointIndex][0];
		destY = waypoints[waypointIndex][1];
	}

	/**
	 * Sets order to 10 (fire) when the facing already points at the aligned target, otherwise to
	 * the facing needed. A later check overrides an earlier one, but a check whose facing is
	 * already right keeps the earlier value: with the target up-left and facing up, the result is
	 * 8.
	 */
	private void updateFacing() 
	{
		int gx = target.posX;
		int gy = target.posY;
		order = 10;
		if (posX < gx) {
			if (facing != -8) {
				order = -8;
			}
		} 
		if (posX > gx) {
			if (facing != 8) {
				order = 8;
			}
		}
		if (posY > gy) {
			if (facing != 4) {
				order = 4;
			}
		}
		if (posY < gy) {
			if (facing != 0) {
				order = 0;
			}
		}				
	}

	/**
	 * Setting lastPathX/Y to the current tile makes think() treat the destination as not yet
	 * requested.
	 */
	public final void resetPath() 
	{
		lastPathX = posX;
		lastPathY = posY;
		currentPath = null;
		sharedWaypointIndex = -1;	
	}

	/**
	 * Decides what the unit wants, in priority order: enemy (flee or chase), leader, pickup item,
	 * then patrol waypoints. Then, unless it is on the destination, has already requested it, or
	 * cannot move, it queues a single-goal PathSearch from the current tile. Its outputs are
	 * destX/destY, target, order and the queued search; act() and the path follower carry them
	 * out.
	 */
	public final void think()
	{
		if (enemy != null && !isPacific) 
		{
			// Flee in single-player when out of lives, weaker in power and low on health, or in
			// any mode when the unit started without ammo. The health test uses integer division:
			// healthPercent 40 against powerFactor 15 gives 2, which is below 3.
			if ((!GameScreen.multiplayer && lives == 0
			&& allyPower < enemyPower
			&& (healthPercent / enemy.powerFactor < 3))
			|| startAmmo == 0) 
			{
				int enemyX = enemy.posX;
				int enemyY = enemy.posY;
				// A new escape step is chosen only when at the destination or without a path, and
				// only while the enemy is inside the sight window.
				if ((destX == posX && destY == posY)  //reached destination?
				|| currentPath == null) 					//no path?
				{          
					if (Math.abs(enemyX - posX) <= sightWidth >> 1
					&& Math.abs(enemyY - posY) <= sightHeight >> 1)
					{       
						stepAway(enemyX, enemyY);   //try to move away from enemy
						followingLeader = false;
					}
				}
				isEvading = true;
			} else {
				isEvading = false;
				// A unit with no speed aims at the enemy directly instead of a path target.
				if (speedPercent <= 0) { 
					target = enemy;
				} 
				if (target == null) { 
					target = fallbackTarget;
				}
				if (target != null) {
					chaseTarget();
				}
			}		
		}
		else if (leader != null) 
		{	
			isEvading = false;
			// Manhattan distance to the leader. Within 8 tiles of a leader not on team 0, the
			// follower copies the leader's destination once the leader is past path step 1, and
			// otherwise waits. Further away, or with a team 0 leader, it heads for the leader's
			// tile.
			int dist = Math.abs(posX - leader.posX) + Math.abs(posY - leader.posY);
			followingLeader = true;

			if (dist < 8 && leader.team != 0)
			{ 		
				if (leader.currentPath != null				//leader is moving?
				&& leader.pathStep > 1)
				{	
					destX = leader.destX;
					destY = leader.destY; 
				}	
			} 
			else 
			{
				followLeader();			//seek leader's last position			
			}
		}
		else if (pickupTarget != null && !isPacific) 
		{
			isEvading = false;
			destX = pickupTarget.posX;
			destY = pickupTarget.posY;
		}
		else if (waypoints != null)
		{
			isEvading = false;	

			// Arrived and no path pending: take up the next waypoint and mark the current tile as
			// held again.
			if (currentPath == null
			&& destX == posX && destY == posY) //reached waypoint?
			{     
				followingLeader = false;
				loadWaypoint();
				nextWaypoint();
				waypointTime = Midlet.frameStart;
				SceneLoader.mapLayers[1][posX][posY] = this;

			} else if (!(SceneLoader.mapLayers[1][destX][destY] 
			    == null) && !isPacific) 
			{	
				// The waypoint tile is held by something on layer 1, so this waypoint is skipped
				// for the next one, unless the unit is pacific.
				loadWaypoint();
				nextWaypoint();
				waypointTime = Midlet.frameStart;	
			}				
		}

		// No request when on the destination, when this destination was already requested, or when
		// the unit cannot move. If that request ended without a path, and the search is idle and
		// not queued, resetPath() reopens it so the next frame retries.
		if ((posX == destX && posY == destY)  //unit is on target?
			|| (lastPathX == destX && lastPathY == destY)
		    || speedPercent == 0) 
		{	
			if (pathSearch != null && !pathSearch.running
				&& !PathFinder.pathQueue.contains(pathSearch) //not in path queue? 
				&& lastPathX == destX && lastPathY == destY
				&& currentPath == null) 
			{
				resetPath();
			}
			return;
		} 
		// One candidate of {startX, startY, goalX, goalY}; there is nothing to sort here, so no
		// length column is needed.
		int[][] candidates = new int[1][4];   //generate new candidates
		candidates[0][0] = posX;
		candidates[0][1] = posY;
		candidates[0][2] = destX;
		candidates[0][3] = destY;

		if (pathSearch == null) {
			pathSearch = new PathSearch(this, target, candidates, followingLeader);
		}
		if (pathSearch != null && !pathSearch.running) {				
			currentPath = null;
			pathSearch.start(this, target, candidates, followingLeader);
			if (!PathFinder.pathQueue.contains(pathSearch)) {  
				PathFinder.pathQueue.addElement(pathSearch); //add to queue
			}
			lastPathX = destX;
			lastPathY = destY;
			pathStartX = posX;
			pathStartY = posY;
		}
	}

	/**
	 * Facing -8 reuses the side sequence mirrored. State 12 is set whatever the facing, so act()
	 * plays the firing frames.
	 */
	private void applyFiringSprite(byte direction) 
	{
		switch (direction) {
		case -8:
			sprite.setSequence(frameFiringSide);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			break;
		case 0:
			sprite.setSequence(frameFiringDown);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		case 4:
			sprite.setSequence(frameFiringUp);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		case 8:
			sprite.setSequence(frameFiringSide);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		}
		state = 12;
	}

	/**
	 * Used when the firing animation ends, to return to the still frame for the facing, mirrored
	 * for -8.
	 */
	private void applyIdleSprite(byte direction) 
	{
		switch (direction) {
		case -8:
			sprite.setSequence(frameFacingSide);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			break;
		case 0:
			sprite.setSequence(frameFacingDown);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		case 4:
			sprite.setSequence(frameFacingUp);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		case 8:
			sprite.setSequence(frameFacingSide);
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			break;
		}
	}

	/**
	 * Leaves only ammoType usable, filled to Entity.maxItemCount; every other slot is emptied and
	 * locked, losing its earlier unlock state. For the local player the ammo label and the HUD
	 * icon (frame selectedSlot + 2) are refreshed.
	 */
	public final void setSingleAmmo(final int ammoType) 
	{
		for (int i = 0; i < 9; i++) {
			if(i != ammoType) {
				itemCounts[i] = 0;
				unlockedSlots[i] = false;
			}
		}
		selectedSlot = (byte) ammoType;
		itemCounts[selectedSlot] = Entity.maxItemCount;
		if (team == BluetoothController.localTeam 
			&& teamSlot == BluetoothController.localSlot) 
		{
			GameScreen.hudLabels[3] 
	                = new Label(itemCounts[selectedSlot] + "");	
			GameScreen.hudSprite.setFrame(selectedSlot - 1 + 3);
		}
	}

	/**
	 * Creates the projectile or placed item for one shot and charges one item of that type. Types
	 * 7 and 8 go on layer 0, and only if that tile is free, with a 250 ms vibration. Every other
	 * type goes on layer 2, with a sound when on screen, the firing sprite, and a projectile frame
	 * turned to direction. When no unit results, nothing is consumed or counted.
	 */
	private void spawnUnit(final GameUnit u, final byte type, final short x, final short y, 
			byte direction, final short index) 
	{	
		GameUnit unit = u;
		if (type != 7 && type != 8) {
			unit = new GameUnit(type, x, y, index, teamSlot, team);	
			if (onScreen) {	
				if (type == 2) {				
					Game.soundPlayer.play(4, 1);
				} else {
					Game.soundPlayer.play(3, 1);
				}				
			}			
			applyFiringSprite(facing);
			// Horizontal shots get offsetY 8 and vertical ones offsetX 8. Type 5 keeps its own
			// frame and transform.
			switch (direction) {
			case -8:
				if (type != 5) { 
					unit.sprite.setFrame(2); 
					unit.sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR; 
				}
				unit.offsetX = 0;
				unit.offsetY = 8;
				break;
			case 0:
				if (type != 5) { 
					unit.sprite.setFrame(1); 
					unit.sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE; 
				}
				unit.offsetY = 0;
				unit.offsetX = 8;
				break;
			case 4:
				if (type != 5) { 
					unit.sprite.setFrame(0); 
					unit.sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE; 
				}
				unit.offsetY = 0;
				unit.offsetX = 8;
				break;
			case 8:
				if (type != 5) { 
					unit.sprite.setFrame(2); 
					unit.sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE; 
				}
				unit.offsetX = 0;
				unit.offsetY = 8;
				break;
			}	
		} 
		else if (SceneLoader.mapLayers[0][x][y] == null) 
		{    
			unit = new GameUnit(type, x, y, index, teamSlot, team);
			unit.sprite.setFrame(0);		
			Midlet.vibrate(250);
		}
		if (unit != null) 
		{	
			unit.flightDirection = direction;
			unit.startX = x;
			unit.startY = y;
			unit.lastMoveTime = Midlet.frameStart;
			
			if (team == BluetoothController.localTeam 
			&& teamSlot == BluetoothController.localSlot) {
				unit.playerShot = true;
			}			
			if (type != 7 && type != 8) {
				SceneLoader.mapLayers[2][x][y] = unit;
			} else {
				SceneLoader.mapLayers[0][x][y] = unit;
			}
			// index is the entry chosen by trySpawn(), or the one its caller supplied.
			GameScreen.projectiles[index] = unit;
			// The count is charged by type, which is the slot passed in; the label shows the count
			// of selectedSlot.
			itemCounts[type]--;
			if (team == BluetoothController.localTeam
			&& teamSlot == BluetoothController.localSlot) 
			{
				GameScreen.hudLabels[3] 
	                    = new Label(itemCounts[selectedSlot] + "");	
			}
			shots++;
			busy = true;
			state = 12;
		}
	}

	/**
	 * Brings a burnt-out unit back with full stats, idle and on a tile. In single-player it costs
	 * a life. In multiplayer role 1 picks a spawn point unless a position is given.
	 */
	public final void respawn(boolean givenPosition, int x, int y) 
	{
		int ox, oy; 
		if (!GameScreen.multiplayer) 
		{
			// The first player's unit comes back where it died, because its home is first moved to
			// the current tile; other units return to their home tile.
			if (team == 0 && teamSlot == 0) 
			{
				homeX = posX;
				homeY = posY;
			}
			relocate(homeX, homeY);
			lives--;
			if (team == BluetoothController.localTeam
			&& teamSlot == BluetoothController.localSlot) {
				GameScreen.livesLost++;
			}
		} else {	// multiplayer
			facing = 4;	
			// In multiplayer only role 1 or a given position moves the unit. Role 1 picks a spawn
			// point by team in game mode 1, freely otherwise, and announces it with message 36.
			// Other roles without a position keep the current tile.
			if (BluetoothController.role == 1 || givenPosition) 
			{
				if (team == BluetoothController.localTeam 
				&& teamSlot == BluetoothController.localSlot) 
				{
					setSingleAmmo(1);
				}
				lives = 0;
				
				if (!givenPosition) {
					if (BluetoothController.gameMode == 1) 
					{
						SceneLoader.chooseRespawnPointFor((byte) team);
					} else {
						SceneLoader.chooseRespawnPointFree();
					}
					relocate(SceneLoader.respawnX, SceneLoader.respawnY);
					ox = posX;
					oy = posY;
					BluetoothController.sendQuad(facing, ox, oy, (byte) teamSlot, 
							(byte) 36, (byte) team);
				} else {
					relocate(x, y);
				}
			}			
		}
		// Shared reset for both modes. Order -1 (key control) is kept and any other order becomes
		// -2.
		resetTimers();
		
		state = 2;
		isShowingEffect = false;
		deathHandled = false;
		sharedWaypointIndex = -1;	

		if (order != -1) {
			order = -2; 
		}

		// Only the sequence is chosen here; the mirror for facing -8 is applied by act()'s state 2
		// handling.
		switch (facing) {
		case -8:
			sprite.setSequence(frameFacingSide);
			break;
		case 0:
			sprite.setSequence(frameFacingDown);
			break;
		case 4:
			sprite.setSequence(frameFacingUp);
			break;
		case 8:
			sprite.setSequence(frameFacingSide);
			break;
		}
			
		armorPercent = maxArmorPercent;
		armor = maxArmor;
		healthPercent = maxHealthPercent;
		health = maxHealth;	

		anchorX = posX;
		anchorY = posY;		
		isDead = false;

		if (team == BluetoothController.localTeam 
			&& teamSlot == BluetoothController.localSlot) 
		{
            GameScreen.hudLabels[0] 
                    = new Label(lives + "");
            // Divides by a fixed 150: armor 75 shows as 50.
            GameScreen.hudLabels[1] 
                    = new Label(((armor * 100) / 150) + "");
            GameScreen.hudLabels[2] 
                    = new Label(((health * 100) / 150) + "");
		}
		SceneLoader.mapLayers[1][posX][posY] = this;		
	}

	/**
	 * Fires one shot from tile (x, y) if the unit is active and has ammo for ammoType. Returns the
	 * projectile entry chosen, or shotIndex as passed (-1 from act()) when nothing is fired. It
	 * also clears any pending order other than -1.
	 */
	public final int trySpawn(final int x, final int y, byte direction, byte ammoType, int shotIndex) 
	{	
		if (order != -1) {
			order = -2; 
		}
		if (isActive()) 
		{
			// Bots simulated under role 1 in multiplayer fall back to the highest non-empty slot
			// at or below the empty one, and select it.
			if (!(itemCounts[ammoType] > 0) 
				&& GameScreen.isBot((byte) team, (byte) teamSlot)
				&& GameScreen.multiplayer 
				&& BluetoothController.role == 1) 
			{	// selected slot is empty, fall back to a lower one
				for (byte i = ammoType; i >= 0; i--) {
					if (itemCounts[i] > 0) {
						selectedSlot = i;
						ammoType = selectedSlot;
						break;
					}
				}
			}				
			if (itemCounts[ammoType] > 0) 
			{ 	//still items in inventory
				// The search for a free entry runs downward from GameScreen.lastSlot, wrapping to
				// the top, and loops until some entry is null. With 20 entries and entry 0 taken,
				// entry 19 is tried next.
				if (shotIndex == -1) { // no slot given, search a free one
					while (!(GameScreen.projectiles[GameScreen.lastSlot] == null)) {
						GameScreen.lastSlot--;
						if (GameScreen.lastSlot < 0) {
							GameScreen.lastSlot = GameScreen.projectiles.length
									- 1;	// wrap around
						}
					}
					shotIndex = (GameScreen.lastSlot);
				}			
				if (shotIndex >= 0) {
					// lastSlot moves just below the used entry so the next search starts there;
					// the check after this block wraps -1 back to the top.
					GameScreen.lastSlot = shotIndex - 1;
					final GameUnit u = null;					
					spawnUnit(u, ammoType, (short) x, (short) y, direction, (short) shotIndex);
					// Smoke goes one tile back from (x, y) against the facing; for shots spawned
					// ahead of the unit, that is the unit's own tile.
					final byte d = facing;
					switch (d) {
					case -8:
						SceneLoader.spawnSmokeNear((x - 1), (y));
						break;
					case 0:
						SceneLoader.spawnSmokeNear((x), (y - 1));
						break;
					case 4:
						SceneLoader.spawnSmokeNear((x), (y + 1));
						break;
					case 8:
						SceneLoader.spawnSmokeNear((x + 1), (y));
						break;
					}
				}		
				if (GameScreen.lastSlot < 0) {
					GameScreen.lastSlot = GameScreen.projectiles.length - 1;
				}
			} else {
				// Out of ammo: drop back to idle unless dying.
				if (!(state == 11)) {
					state = 2;
				}
			}						
		}
		return shotIndex;
	}

	/**
	 * Returns false only for bots while the controller role is 2, so act() does not start their
	 * death sequence on this side.
	 */
	private boolean isSimulatedHere() 
	{
		if (BluetoothController.role == 2
		&& GameScreen.isBot((byte) team, (byte) teamSlot)) 
		{
			return false;
		}
		return true;
	}

	/**
	 * One frame of behaviour. It first starts the death sequence when health runs out. Otherwise
	 * it expires timed effects and turns a fire or move order, or held keys, into a shot, a turn
	 * or a move. Then it runs the state handler, begins any turn started this frame, steps the
	 * turn animation and sends a sync message if needed.
	 */
	public final void act() 
	{
		if (isActive()) 				//unit is alive?
        {
		    // Death starts once, on the side that simulates the unit, and only in single-player or
		    // under role 1.
		    if (isSimulatedHere() && health <= 0
		    && !deathHandled
		    && (!GameScreen.multiplayer
		    || (GameScreen.multiplayer
		    && BluetoothController.role == 1))) 
		    {
		        lastBlinkTime = Midlet.frameStart;
		        sprite.setSequence(frameBurning);
		        sprite.setFrame(0);
		        healthPercent = 0;
		        health = 0;
		        state = 11;

		        // 1 to 5 flames with offsets between -3 and 3 pixels, since % keeps the sign of
		        // nextInt().
		        frameCount = (byte) (1 + Math.abs(random.nextInt() % 5));
		        byte count = frameCount;
		        while (--count >= 0) 
		        {
		            frameOffsets[count][0] = (short) (random.nextInt() % 4);
		            frameOffsets[count][1] = (short) (random.nextInt() % 4);
		        }
		        // Role 1 announces the death with message 37.
		        if (BluetoothController.role == 1) 
		        {
		            BluetoothController.sendInt(teamSlot, (byte) 37, (byte) team);
		        }
		        isDead = true;
		        deathTime = Midlet.frameStart;
		        effectStartTime = Midlet.frameStart;
		        deathHandled = true;
		        isShowingEffect = true;
		        busy = true;		       
		        	            
		        // The local player's unit and stationary units use sound 7 with a small shake;
		        // other units use sound 6 with a larger shake, and only when on screen.
		        if ((teamSlot == BluetoothController.localSlot && team == BluetoothController.localTeam)
			        || speedPercent == 0)
		    	{	
		    		Game.soundPlayer.play(7, 1);
		    		GameScreen.startShake((short) 2);       			
		        }
		    	else if (onScreen)
		    	{
		    		Game.soundPlayer.play(6, 1);
		    		GameScreen.startShake((short) 3);     
		        }
		    } 
		    else
		    {
		        // Timed hit effects and boosts expire once their durations pass; boost factors
		        // return to 1.
		        if (slowdown != 0 && Midlet.frameStart 
		            - slowdownStart > hitEffectLength) {
		            slowdown = 0;
		        }
		        if (Midlet.frameStart - this.stunStart 
		            > hitEffectLength && stunned) {
		            this.stunned = false;
		            this.stunStart = 0;
		        }
		        if (Midlet.frameStart - super.speedBoostStart 
		            > super.speedBoostDuration && this.speedBoost != 1) {
		            speedBoost = 1;
		            speedBoostStart = 0;
		        }
		        if (Midlet.frameStart - super.reloadBoostStart 
		            > super.reloadBoostDuration && this.reloadBoost != 1) {
		            reloadBoost = 1;
		            reloadBoostStart = 0;
		        }
		        // A stunned unit takes no orders or keys and is held idle, unless dying.
		        if (stunned) { // unit still recovering
		            if (state != 11) {
		                state = 2;
		            }
		        } 
		        else if ((order == 10 
			            || order == -1 && Input.fireHeld 
			                && team == BluetoothController.localTeam 
			                && teamSlot == BluetoothController.localSlot) 
			            && !busy)
		        {	// fire
		            // Fire on order 10, or while fire is held for the locally controlled unit with
		            // order -1, once the reload delay has passed. A human unit on slot 0 waits 700
		            // * 100 / 100 = 700 ms; with reloadBoost 2 that drops to 350 ms.
		            if ((Midlet.frameStart - lastShotTime) 
		                > reloadDelays[selectedSlot] * reloadFactor 
		                / (100 * reloadBoost)) 
		            {
		                int newPosX = posX;
		                int newPosY = posY;		    		                    

		                // Shots start on the tile ahead of the facing; slots 7 and 8 use the
		                // unit's own tile.
		                if (selectedSlot != 7 && selectedSlot != 8) 
		                {
			                switch (facing) 
			                {
			                    case -8: newPosX++; break;
			                    case 0: newPosY++; break;
			                    case 4: newPosY--; break;
			                    case 8: newPosX--; break;
			                }
		                }
		                int idx = -1;
		                // Only single-player or role 1 spawn the projectile. In multiplayer every
		                // side sends the shooter's position (message 14) and, if the spawn tile is
		                // on the map, the shot record (message 12) with the entry index, which is
		                // -1 when nothing was spawned here.
		                if ((BluetoothController.role == 1 
		                	|| !GameScreen.multiplayer) 
		                	&& newPosX >= 0 && newPosX < SceneLoader.mapWidth 
		                	&& newPosY >= 0 && newPosY < SceneLoader.mapHeight) {
		                    idx = trySpawn(newPosX, newPosY, facing,
		                            selectedSlot, -1);
		                }
		                if (GameScreen.multiplayer) {
		                    BluetoothController.sendQuad(posX,
		                            posY, facing, teamSlot, (byte) 14,
		                            (byte) team);
		                    if (newPosX >= 0 
		                    	&& newPosX < SceneLoader.mapWidth 
		                    	&& newPosY >= 0 
		                    	&& newPosY < SceneLoader.mapHeight) 
		                    {		                         	
		                        BluetoothController.sendRecord((byte) teamSlot,
		                                newPosX, newPosY, selectedSlot,
		                                idx, facing, (byte) 12,
		                                (byte) team);
		                    }
		                    if ((BluetoothController.role == 1 
		                    	|| !GameScreen.multiplayer)
		                    	&& idx != -1) {
		                        // Under role 1 the new projectile's enterTile() runs at once; in
		                        // single-player it is not called here.
		                        GameScreen.projectiles[idx].enterTile();
		                    }
		                }
                        // The reload clock restarts after any attempt, including when no ammo was
                        // left or the spawn tile was off the map. Any pending movement offset is
                        // cancelled.
                        lastShotTime = Midlet.frameStart;
                        pixelOffsetX = 0;	//cancel pending movement
                        pixelOffsetY = 0;
                        moveProgress = 0;
		            }	            	
		        }
		        else if ((order == 8 
		             || order == -1 && Input.leftHeld 
		                && team == BluetoothController.localTeam 
		                && teamSlot == BluetoothController.localSlot) 
		             && !busy) 
		        {
		            // Already facing left: the move begins once 300 ms have passed since the last
		            // turn started. Otherwise a turn to 8 starts (state 9) and the move waits for
		            // a later frame.
		            if (facing == 8) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;    //movement started
		                    // Pixels per time unit scaled by speed and tile rate: speedBoost 1,
		                    // speedPercent 50, no slowdown and a tile at maxPercent give 16 * 50 /
		                    // 100 = 8; a tile at half maxPercent gives 4. targetSpeed uses the
		                    // tile being entered.
		                    startSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    currentSpeed = startSpeed;
		                    targetSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX - 1, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastMoveTime = Midlet.frameStart;
		                    sprite.setSequence(frameFacingSide);
		                    sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;    
		                    // moveProgress 16 makes the first moveStep() commit the next tile at
		                    // once, so the unit claims it before any pixels of travel are drawn.
		                    moveProgress = 16;
		                    // Orders from think() act once; -1 stays for key control.
		                    if (order != -1) {
		                        order = -2;
							}
		                }
		            } else {
		                state = 9;  // start turn animation
		                super.prevFacing = facing;
		                facing = 8;
		                turnStartTime = Midlet.frameStart;
		                busy = true;
		            }
		        } 
		        else if ((order == -8 
		             || order == -1 && Input.rightHeld 
		                && team == BluetoothController.localTeam 
		                && teamSlot == BluetoothController.localSlot) 
		             && !busy) 
		        {
		            // Right mirrors the left branch: speeds read the tile at posX + 1 and the side
		            // sequence is drawn mirrored.
		            if (facing == -8) {  
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;	//movement started
		                    startSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    currentSpeed = startSpeed;
		                    targetSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX + 1, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastMoveTime = Midlet.frameStart;
		                    sprite.setSequence(frameFacingSide);
		                    sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		                    moveProgress = 16;
		                    if (order != -1) {
		                        order = -2;
							}
		                }    
		            } else {
		                state = 9;  // start turn animation
		                super.prevFacing = facing;
		                facing = -8;
		                turnStartTime = Midlet.frameStart;
		                busy = true;
		            }        
		        } 
		        else if ((order == 4
		            || order == -1 && Input.upHeld 
		                && team == BluetoothController.localTeam 
		                && teamSlot == BluetoothController.localSlot) 
		            && !busy) 
		        {
		            // Up follows the same pattern, with the tile at posY - 1 and the up sequence.
		            if (facing == 4) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    // more than 3/10 of a second
		                    state = 7;
		                    startSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    currentSpeed = startSpeed;
		                    targetSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY - 1) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastMoveTime = Midlet.frameStart;
		                    sprite.setSequence(frameFacingUp);
		                    sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		                    moveProgress = 16;
		                    if (order != -1) {
		                        order = -2;
							}
		                }		
		            } else {
		                state = 9; 	  // start turn animation
		                super.prevFacing = facing;
		                facing = 4;         // face up
		                turnStartTime = Midlet.frameStart;
		                busy = true;
		            }
		        } 
		        else if ((order == 0 
		             || order == -1 && Input.downHeld 
		                && team == BluetoothController.localTeam 
		                && teamSlot == BluetoothController.localSlot) 
		             && !busy) 
		        {
		            // Down follows the same pattern, with the tile at posY + 1 and the down
		            // sequence.
		            if (facing == 0) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;
		                    startSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    currentSpeed = startSpeed;
		                    targetSpeed = 16 * speedBoost * (speedPercent
		                                - slowdown) * SceneLoader.tileRate(posX, posY + 1) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastMoveTime = Midlet.frameStart;
		                    sprite.setSequence(frameFacingDown);
		                    sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		                    moveProgress = 16;
		                    if (order != -1) {
		                        order = -2;
							}
		                }
		            } else {
		                state = 9;     // start turn animation
		                super.prevFacing = facing;
		                facing = 0;   // face down
		                turnStartTime = Midlet.frameStart;
		                busy = true;
		            }
		        } 
		    }
		}
		
		switch (state) 
		{
		case 2:				//stationary
			// Idle: release the anchor tile, hold only the current one, and clear leftover offsets
			// and orders.
			if (SceneLoader.mapLayers[1][
			      anchorX][anchorY] == this) 
		      {
	               SceneLoader.mapLayers[1][anchorX][anchorY] 
	                   = null; // release old tile
		      }	
		    SceneLoader.mapLayers[1][posX][posY] = this;
		      busy = false;
		      effectSprite.setFrame(0);	
		      
		      if (order != -1) {
		        order = -2;
		      }		
		      pixelOffsetX = 0;
		      pixelOffsetY = 0;
		      moveProgress = 0;	
		        
		      switch (facing) {
					case -8:					
						sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
						break;
					case 0:
						sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
						break;
					case 4:						
						sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
						break;
					case 8:					
						sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
						break;
			}			
            break;

		// Entity.moveKeyHeld is a shared static set from the key matching this unit's facing;
		// moveStep() reads it to keep a key-driven unit going.
		case 7:				//moving
		{
			int dx = 0;
			int dy = 0;
			switch (facing) {
			case -8:
				Entity.moveKeyHeld = Input.rightHeld;
				dx = 1;
				dy = 0;
				break;
			case 0:
				Entity.moveKeyHeld = Input.downHeld;
				dx = 0;
				dy = 1;
				break;
			case 4:
				Entity.moveKeyHeld = Input.upHeld;
				dx = 0;
				dy = -1;
				break;
			case 8:
				Entity.moveKeyHeld = Input.leftHeld;
				dx = -1;
				dy = 0;
				break;
			}
			moveStep(dx, dy);
			break;
		}
		    
		// Dying: wait, play the explosion, switch to the wreck, then move on to burning.
		case 11:                      //death animation
		    // In single-player the local player can cut the wait short. After 1.5 s, fire sets
		    // deathTime to 0, so the 3 s explosion delay counts as passed, and the press is
		    // consumed.
		    if (!GameScreen.multiplayer 
		        && Midlet.frameStart 
		             - deathTime > skipDelay
	            && Input.fireHeld 
	                && team == BluetoothController.localTeam 
		            && teamSlot == BluetoothController.localSlot) 
		    {	
		    	deathTime = 0;
		        Input.fireHeld = false;
		    }
		    // draw() also advances effectSprite using the same lastBlinkTime, so whichever runs
		    // first in a blink period moves the effect on.
		    if (Midlet.frameStart 
		           - deathTime > explosionDelay) {
		    	isShowingEffect = true;
		        if (Midlet.frameStart 
		            - lastBlinkTime > blinkPeriod) 
		        {
		            if (effectSprite.frameIndex > 0
		                && effectSprite.frameIndex 
		                   < effectSprite.sequence.length - 1) {
                        isGlowing = true;
		            } else {
		                isGlowing = false;
		            }
		            if ((effectSprite.frameIndex + 1) 
		                < effectSprite.sequence.length) {
		                // From the halfway frame of the explosion on, the unit shows its wreck.
		                if (effectSprite.frameIndex 
		                  >= (effectSprite.sequence.length >> 1)) {
		                    sprite.setSequence(frameWreck);
		                    sprite.setFrame(0);
		                }                                   
		                effectSprite.nextFrame();
		            } else {             // end of sequence
		                effectSprite.setFrame(0);
		               
		                if (BluetoothController.role == 1) {
		                    BluetoothController.sendInt(teamSlot,
		                            (byte) 38,
		                            (byte) team);
		                }
		                // Only single-player or role 1 move on to burning (state 40), with 5 to 10
		                // flames spread -4 to 4 pixels.
		                if (!GameScreen.multiplayer || BluetoothController.role == 1) 
		                {
		                    frameCount = (byte) (5 +
		                         Math.abs(random.nextInt() % 6));
		                    byte count = frameCount;
		                    while (--count >= 0) 
		                    {
		                        frameOffsets[count][0] = (short) (random.nextInt() % 5);
		                        frameOffsets[count][1] = (short) (random.nextInt() % 5);
		                    }		                 
		                    state = 40;
		                    effectSprite.setFrame(GameData.expResetFrame);
		                    effectStartTime = Midlet.frameStart;
		                }
		            }
		            lastBlinkTime = Midlet.frameStart;
		        }
		    }
		    break;
		// Firing: step the firing frames every attackPeriod, and return to idle once nextFrame()
		// reports true.
		case 12:	//firing animation	   
		    if (Midlet.frameStart 
		        - lastAttackTime > attackPeriod) 
		    {
		        if (sprite.nextFrame()) {
		            state = 2;
		            busy = false;
		            applyIdleSprite(facing);
		        }
		        lastAttackTime = Midlet.frameStart;
		    }
		    break;
		// Burning: after effectDuration the final effect plays, then the unit drops an item,
		// respawns or leaves the map. The local single-player unit can skip the wait with fire.
		case 40:				//burning wreck
			if (!GameScreen.multiplayer && Input.fireHeld
				&& team == BluetoothController.localTeam
				&& teamSlot == BluetoothController.localSlot)
			{
				effectStartTime = 0;
				Input.fireHeld = false;
			}
			if (Midlet.frameStart - effectStartTime > effectDuration) {
				isShowingEffect = true;
				if (Midlet.frameStart - lastBlinkTime > blinkPeriod) 
				{
					if (effectSprite.frameIndex > 0
						&& effectSprite.frameIndex 
						   < effectSprite.sequence.length - 1) {
						isGlowing = true;
					} else {
						isGlowing = false;
					}
					lastBlinkTime = Midlet.frameStart;
					if ((effectSprite.frameIndex + 1) 
						< effectSprite.sequence.length) {
						effectSprite.nextFrame();
						break;
					}
					// leave a drop behind for these kinds
					if (kind.equals(GameData.skinNames[13]) 
						|| kind.equals(GameData.skinNames[15]) 
						|| kind.equals(GameData.skinNames[16])) {
						// Kinds matching skin names 13, 15 or 16 leave a type 25 unit in the first
						// free dynamicUnits entry, at their tile and pixel offset; if no entry is
						// free, nothing is dropped.
						for (short i = 0; i < GameScreen.dynamicUnits.length; i++) {
							if (GameScreen.dynamicUnits[i] == null) {
								GameUnit drop = new GameUnit((byte) 25, posX, posY, i, -1, -1);
								drop.arrayIndex = i;
								drop.offsetX = pixelOffsetX;
								drop.offsetY = pixelOffsetY;
								SceneLoader.mapLayers[0][drop.posX][drop.posY] = drop;
								GameScreen.dynamicUnits[i] = drop;
								break;
							}
						}
					}
					// Respawn when single-player lives remain, or under role 1 in multiplayer,
					// except in game mode 1 for teams above 1.
					if (lives > 0 && !GameScreen.multiplayer 
						|| GameScreen.multiplayer && BluetoothController.role == 1 
						&& (BluetoothController.gameMode != 1 || team <= 1)) {
						respawn(false, -1, -1);
						break;
					}
					// Otherwise a single-player unit leaves the map for good (state 41).
					if (!GameScreen.multiplayer) {
						state = 41;
						SceneLoader.mapLayers[1][posX][posY] = null;
						if (SceneLoader.mapLayers[1][anchorX][anchorY] == this) {
							SceneLoader.mapLayers[1][anchorX][anchorY] = null;
						}
					}
				}
			}
			break;
		// Re-applied every frame, so these tiles stay clear of this unit.
		case 41:					//removed from the map
			SceneLoader.mapLayers[1][posX][posY] = null;
			if (SceneLoader.mapLayers[1][anchorX][anchorY] == this) {
			      SceneLoader.mapLayers[1][anchorX][anchorY] = null;
			}
			break;		
		}
		// A turn ordered this frame: pick the transition sequence from the old and new facing,
		// mirroring sequences that involve the right-facing side, then play it in state 13.
		if (state == 9) 
		{
		    switch (super.prevFacing) 
		    {
		    case -8:
		        switch (facing) 
		        {
		        case 0:
		            sprite.setSequence(frameTurnSideToDown);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        case 4:
		            sprite.setSequence(frameTurnSideToUp);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnRightToLeft);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        }
		        break;
		    case 0:
		        switch (facing) {
		        case -8:
		            sprite.setSequence(frameTurnDownToSide);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        case 4:
		            sprite.setSequence(frameTurnDownToUp);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnDownToSide);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		            break;
		        }
		        break;
		    case 4:
		        switch (facing) {
		        case -8:
		            sprite.setSequence(frameTurnUpToSide);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        case 0:
		            sprite.setSequence(frameTurnUpToDown);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnUpToSide);
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		            break;
		        }
		        break;
		    case 8:
		        switch (facing) 
		        {  
			        case -8:
		                sprite.setSequence(frameTurnLeftToRight);
		                sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		                break;
			        case 0:
		                sprite.setSequence(frameTurnSideToDown);
		                sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		                break;
			        case 4:
		                sprite.setSequence(frameTurnSideToUp);
		                sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		                break;
		        }
		        break;
		    }
		    
		    // A real change of facing is synced to other devices.
		    if (facing != super.prevFacing) { 
		        needsSync = true; 
		    }		    
		    state = 13;
		}
		// Turning: advance the turn frames and stay busy until the sequence ends, then go idle.
		if (state == 13) 
		{
		    if ((sprite.frameIndex + 1) < sprite.sequence.length) {
		        // Left/right turns swap the mirror at step flipFrameIndex + 1 (4 by default), so
		        // the side sprite flips halfway. The swap to mirrored is skipped for units with
		        // speed 0.
		        if (animStep == flipFrameIndex + 1
		            && super.prevFacing == 8
		            && facing == -8
		            && speedPercent != 0) {
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		        }
		        if (animStep == flipFrameIndex + 1
		            && super.prevFacing == -8
		            && facing == 8) {
		            sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		        }
		        // turnFrameDelay 200 with speedBoost 2 gives a new frame every 100 ms.
		        if (Midlet.frameStart - lastAnimTime 
		               > turnFrameDelay / speedBoost) 
		        {
		            sprite.nextFrame();
		            lastAnimTime = Midlet.frameStart;
		            animStep++;
		        } 
		        busy = true;
		    } else {
		        if (order != -1) {
		            order = -2;
				}
		        state = 2;
		        busy = false;
		        animStep = 0;
		    }
		}
		final boolean isBot 
	            = GameScreen.isBot((byte) team, (byte) teamSlot);
		// Only the side that owns the unit sends: the local player's unit, or bots when the role
		// is 1. The flag is cleared either way, so an unsent change is not re-sent later.
		if(needsSync && GameScreen.multiplayer 
            && ((team == BluetoothController.localTeam 
            && teamSlot == BluetoothController.localSlot) 
            || BluetoothController.role == 1
            	&& isBot)) 
		{
	        if (order != -1) {
	            order = -2;
			}  
		    BluetoothController.sendQuad(posX, 
		    		posY, facing, teamSlot, 
		    		(byte) 14, (byte) team);
		}
		needsSync = false;
	}	
	
	/**
	 * True for an in-map, passable tile that is empty or held by a unit with this team and slot.
	 */
	private boolean isWalkable(int x, int y) 
	{
		Entity u;
		if (!(x < 0 || x >= SceneLoader.mapWidth || y < 0 
			|| y >= SceneLoader.mapHeight
			|| SceneLoader.tileRate(x, y) == 0   // blocked
			|| (!((u = SceneLoader.mapLayers[1][x][y]) 
					== null 
					|| u.team == team && u.teamSlot == teamSlot)))) {
			return true;
		}
		return false;
	}

	/**
	 * Commits a tile step once moveProgress reaches 16. It claims the next tile and keeps the one
	 * just left as the anchor until the move ends, so a moving unit holds two tiles. A blocked
	 * step cancels the move and idles.
	 */
	private void stepTowards(int dx, int dy) {
		if (moveProgress >= 16) {        		// if move completed
			if (isWalkable(posX + dx, posY + dy)) // valid position
			{
				moveProgress -= 16;
		        if (SceneLoader.mapLayers[1][
		            anchorX][anchorY] == this) {
		            if (!(anchorX == posX && anchorY == posY)) {
		                SceneLoader.mapLayers[1][anchorX][anchorY] 
		                    = null; // release old tile
		            }
		        }
		        anchorX = posX;
		        anchorY = posY;
		        posX += dx;
		        posY += dy;		// move in new direction
		        final boolean isHuman 
		        	= !GameScreen.isBot((byte) team, (byte) teamSlot);
		        
		        // For another player's human unit in multiplayer, netX/netY replace the locally
		        // stepped coordinates.
		        if ((BluetoothController.localTeam != team
			        || BluetoothController.localSlot != teamSlot)
			        && GameScreen.multiplayer 
			        && isHuman) 
		         {                       //a remote player's unit
			        if (netX != posX) { 
			            posX = netX;
			        }
			        if (netY != posY) {
			            posY = netY;
			        }
		        } 
		        // Speed blends from the rate of the tile left (startSpeed) to that of the tile
		        // entered (targetSpeed) in moveStep().
		        startSpeed = 16 * speedBoost * (speedPercent - slowdown) 
		        	* SceneLoader.tileRate(anchorX, anchorY) 
		        		/ (SceneLoader.maxPercent * 100);
		      
		        currentSpeed = startSpeed; 
		        targetSpeed = 16 * speedBoost * (speedPercent - slowdown) 
			    	* SceneLoader.tileRate(posX, posY) 
		        		/ (SceneLoader.maxPercent * 100);
		        setPosition(posX, posY);
		        SceneLoader.mapLayers[1][posX][posY] = this;
		        needsSync = true;
		        return;
			}
			// Blocked: snap to the network position where that applies, release the anchor, drop
			// the path and idle.
			snapToNetPosition();
	        if (SceneLoader.mapLayers[1][
	            anchorX][anchorY] == this) {
	            if (!(anchorX == posX && anchorY == posY)) {
	                SceneLoader.mapLayers[1][anchorX][anchorY] 
	                    = null; // release old tile
	            }
	        }				
			resetPath();
			anchorX = posX;
			anchorY = posY;
			pixelOffsetX = 0;		//cancel pending movement
			pixelOffsetY = 0;
			// moveProgress stays at 16 here; state 2's handling zeroes it on the next act().
			moveProgress = 16;
			moveRemainder = 0;
			state = 2;		//encountered obstruction
		}
	}

	/**
	 * Advances sub-tile travel by the time elapsed since the last call, ends the move after a full
	 * tile, and updates the pixel offsets and the track animation.
	 */
	private void moveStep(int dx, int dy) 
	{	
		stepTowards(dx, dy);										
		// Pixels gained equal elapsed * currentSpeed / tileTime, kept in thousandths: 50 ms at
		// speed 8 with tileTime 400 adds 1000, which is 1 pixel with no remainder.
		moveRemainder 
			+= (int) (((Midlet.frameStart - lastMoveTime) 			
				* currentSpeed * 1000L) / tileTime);            

		moveProgress += moveRemainder / 1000;       
		moveRemainder -= (moveRemainder / 1000) * 1000; 		
		
		// A full tile ends the move, unless the local key is still held under key control. In that
		// case the stepTowards() call below commits the next tile and travel continues without
		// stopping.
		if (moveProgress >= 16 
		&& !(Entity.moveKeyHeld && order == -1)) 
		{
	        if (SceneLoader.mapLayers[1][
	            anchorX][anchorY] == this) {
	            if (!(anchorX == posX && anchorY == posY)) {
	                SceneLoader.mapLayers[1][anchorX][anchorY] 
	                    = null; // release old tile
	            }
	        }
	        anchorX = posX;
	        anchorY = posY;
			pixelOffsetX = 0;
			pixelOffsetY = 0;
			moveProgress = 0;
			SceneLoader.mapLayers[1][posX][posY] = this;			
			state = 2;			
			busy = false;
			moveRemainder = 0;
		} else if (state == 7) {
			stepTowards(dx, dy);
			// Linear blend by progress into the tile: with startSpeed 8, targetSpeed 4 and 4
			// pixels covered, 8 + (-4) * 4 / 16 = 7.
			if (targetSpeed != currentSpeed)        				// blend speed into next tile's rate
			{	
				if (pixelOffsetY != 0 
						&& (pixelOffsetY < 16 && pixelOffsetY > 0 && dy == -1
						 || pixelOffsetY > -16 && pixelOffsetY < 0 && dy == 1))
                {
					currentSpeed = startSpeed + (targetSpeed - startSpeed)
					* (16 - ((- dy) * pixelOffsetY)) * 1000 / 16 / 1000;
				}
				if (pixelOffsetX != 0 
						&& (pixelOffsetX < 16 && pixelOffsetX > 0 && dx == -1 
						|| pixelOffsetX > -16 && pixelOffsetX < 0 && dx == 1)) 
                {
						currentSpeed = startSpeed + (targetSpeed - startSpeed)
								* (16 - ((- dx) * pixelOffsetX)) * 1000 / 16 / 1000;
				}
			}						 	   
			// The offset runs from -16 * dx toward 0: moving right with progress 4 gives -12,
			// drawing the unit 12 pixels short of its new tile.
			if (dx != 0) 
			{					
				pixelOffsetX = moveProgress * dx - (16 * dx);
			}
			if (dy != 0) 
			{
				pixelOffsetY = moveProgress * dy - (16 * dy);
			}
		}		
		lastMoveTime = Midlet.frameStart;
		// Track frames step every 70 ms while the unit moves.
		if (Midlet.frameStart - lastFrameTime > 70) {
			sprite.nextFrame();
			lastFrameTime = Midlet.frameStart;
		}
		if (state == 7) {
			busy = true;
		}
	}

	/**
	 * For another player's human unit in multiplayer, moves the tile claim and position onto
	 * netX/netY one axis at a time, and reverts facing to netFacing. Local and bot units are left
	 * unchanged.
	 */
	private void snapToNetPosition() 
	{
		final boolean isHuman 
            = !GameScreen.isBot((byte) team, (byte) teamSlot);     
		
        if ((BluetoothController.localTeam != team
	        || BluetoothController.localSlot != teamSlot)
	        && GameScreen.multiplayer 
	        && isHuman) {                       //a remote player's unit
	        if (netX != posX) {                          //Release occupied slot
		        SceneLoader.mapLayers[1][posX][posY] = null; 
		        posX = netX;
		        anchorX = posX;
		        SceneLoader.mapLayers[1][posX][posY] = this; //occupy the new slot
	        }
	        if (netY != posY) {
	        	SceneLoader.mapLayers[1][posX][posY] = null; 
	            posY = netY;
	            anchorY = posY;
	            SceneLoader.mapLayers[1][posX][posY] = this;	
	        }	        
            if (facing != super.netFacing) { //revert back
                facing = super.netFacing;
            }
        }
	}
	
	/**
	 * Draws the unit and its effects and, while dying or burning, its flames and explosion. It
	 * also sets screenX/screenY for drawHealthBar().
	 */
	public final void draw(final Graphics g) 
	{
		// Tile centre minus scroll plus the movement offset: posX 3, offset -12 and scrollX 20
		// give 48 + 8 - 12 - 20 = 24.
		screenX = (short) (((posX * 16) + 8) + pixelOffsetX 
						- TileMap.scrollX);
		screenY = (short) (((posY * 16) + 8) + pixelOffsetY 
						- TileMap.scrollY); 

		sprite.setPosition(screenX, screenY);	
			
		// Skins 15 and 16 are always drawn unmirrored.
		if (kind.equals(GameData.skinNames[16]) 
				|| kind.equals(GameData.skinNames[15])) {
			sprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
		}	

		sprite.draw(g);
		
		for (byte i = 0; i < effects.size(); i++) {	
			if (((Effect) effects.elementAt(i)).isFinished()) {
				// Stepping i back after a removal keeps the element that slides into slot i from
				// being skipped.
				effects.removeElementAt(i--);
	 		}
		}
		for (byte i = 0; i < effects.size(); i++) {
			final Effect effect = (Effect) effects.elementAt(i);
			effect.draw(g);
		}
		switch (state) 
		{
			case 11:
			case 40:
		        // Flames advance every 150 ms, with an extra frame when bit 1 of frameStart is
		        // clear, so their speed varies.
		        if (Midlet.frameStart 
		            - lastDrawTime > drawPeriod) {
		            fireSprite.nextFrame();
		            if ((Midlet.frameStart & 2) == 0) {
		                fireSprite.nextFrame();
				    }   
			    	lastDrawTime = Midlet.frameStart;
		        }
	            final byte savedFrame = fireSprite.frameIndex;
	            final int len = fireSprite.sequence.length;
	            byte count = frameCount;
	        
	            // Each flame sits at its random frameOffsets entry and runs two frames apart from
	            // the others: flame 3 shows savedFrame + 6, wrapped by the sequence length. The
	            // shared frame index is restored afterwards.
	            while (--count >= 0) {
		    		fireSprite.setPosition((short)(screenX + frameOffsets[count][0]),
		    				(short)(screenY + frameOffsets[count][1]));
		    		fireSprite.frameIndex = (byte) 
		                ((savedFrame + (count << 1)) % len);
		    		fireSprite.draw(g);
	            }
	            fireSprite.frameIndex = savedFrame;		                                                       
	            if (isShowingEffect) 
	            {
	        	    // The light sprite is drawn twice, plain up-left and mirrored up-right, only
	        	    // while an inner effect frame is showing and alpha blending is available.
	        	    if (isGlowing && GameCanvas.alphaBlend
					&& Game.lightSprite != null) 
	        	    {
	            		Game.lightSprite.setPosition(
	                 		(short) (screenX - 16), (short) (screenY - 16));
	            		Game.lightSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
	            		Game.lightSprite.draw(g);
	            		Game.lightSprite.setPosition(screenX, (short) (screenY - 16));
	            		Game.lightSprite.transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
	            		Game.lightSprite.draw(g);
	            	}
	            	effectSprite.setPosition(screenX, screenY);
	            	effectSprite.draw(g);
	            	// Shares lastBlinkTime with act(). At the end of the sequence the effect stops
	            	// showing and rewinds.
	            	if (Midlet.frameStart 
		                - lastBlinkTime > blinkPeriod) 
	                {
	                    if ((effectSprite.frameIndex + 1)
	                        < effectSprite.sequence.length) {
	                        effectSprite.nextFrame();
	                    } else {
	                        isShowingEffect = false;
	                        effectSprite.setFrame(0);   
	                    }
	                    lastBlinkTime = Midlet.frameStart;
	                }
	            }
	            break;
	        }
	}
	
	/**
	 * Dying (11), burning (40) and removed (41) units are inactive; every other state counts as
	 * alive.
	 */
	private boolean isActive() 
	{
		if (state != 11 && state != 40 && state != 41) {
			return true;
		}
		return false;
	}
	
	/**
	 * Draws a name label and health and armor bars above every unit except the local player's,
	 * using the screenX/screenY set by draw().
	 */
	public final void drawHealthBar(final Graphics g) 
	{
	    if (!(team == BluetoothController.localTeam
	        && teamSlot == BluetoothController.localSlot)) 
	    {      
	        final byte index 
	        	= GameScreen.toIndex((byte) team, (byte) teamSlot);       
	        
	        // Names show in multiplayer when enabled, available for the unit's index, and not for
	        // the last team in game mode 1.
	        if (GameScreen.multiplayer 
	        		&& Config.tankNamesOn 									//user preference
	        		&& index < GameScreen.nameLabels.length
	        		&& GameScreen.nameLabels[index] != null
	        		&& (BluetoothController.gameMode != 1
	        			|| team != SceneLoader.units.length - 1)) 
	        {
	            GameScreen.nameLabels[index].drawAt(g, (screenX 
	                    - (GameScreen.nameLabels[index].width >> 1)),
	                    ((screenY - 8 - Label.lineHeight)));
	        }
	        // In game mode 1, teams above 1 are coloured by side: green when isPlayerSide matches
	        // local team 0, or when it is false for local team 1. Elsewhere the local team is
	        // green and others are red.
	        if (GameScreen.multiplayer 
	            && BluetoothController.gameMode == 1 && team > 1) {
	            if ((BluetoothController.localTeam == 0 
	            	&& isPlayerSide) 
	                || (BluetoothController.localTeam == 1 
	                    && !isPlayerSide)) 
	            {
	                g.setColor(0x00ff00);
	            } else {
	                g.setColor(0xff0000);
	            }            
	        } else if (team == BluetoothController.localTeam) {			//own team color
	            g.setColor(0x00ff00);
	        } else {
	            g.setColor(0xff0000);
	        }
	        // Bars are 16 pixels wide at full value: health 75 of 150 gives 8 pixels. The health
	        // bar sits 9 pixels above the centre and the armor bar 2 pixels above that.
	        final int healthWidth = 16 * health / maxHealth;
	        g.fillRect((screenX - 8), (screenY - 1 - 8), healthWidth, 2);
	        g.setColor(0x0000ff);
	        final int armorWidth = 16 * armor / maxArmor;
	        g.fillRect((screenX - 8), ((screenY - 3 - 8)), armorWidth, 2);
	    }
	}
}

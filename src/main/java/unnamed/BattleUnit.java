package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class BattleUnit extends Entity 
{
	public BattleUnit leader;
	public GameUnit attackTarget;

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

	public short[][] waypoints; 
	public short[] tilePositions;

	public int areaX;
	public int areaY;
	public int spriteWidth;
	public int spriteHeight;
	public int lastTargetX = -1, lastTargetY = -1;
	public int prevX = -1, prevY = -1;
	public int lastPathX = -1, lastPathY = -1;	
	public int targetX2, targetY2;
	public int homeX, homeY;
	public int queueLength;
	public short terrainCost;
	public Path currentPath;
	public long lastStepTime = 0;
	public static final int[] moveDelays = new int[] { 
		700, 700, 1400, 700, 1200, 1200, 4000, 2000, 1000 };
	public boolean isSelected = false;
	public boolean followingLeader = false;
	public PathSearch pathSearch;
	public long lastRepathCheck = 0;
	public long cooldownTimer = 0;
	public long cooldownPeriod = 500;

	public byte unitType = 0;
	public int spawnDelay = 5;
	public int alertRange = 100;
	public Vector effects = new Vector();

	public int stepCount = 0;
	public int spawnCount = 0;
	public int turnCounter = 0;
	public int turnLimit = 0;
	public int pixelOffsetX, pixelOffsetY;
	public int moveProgress;
	public int moveRemainder = 0;
	public long counterA = 100000;
	public int prevWaypointIndex = 0;
	public int waypointIndex = 0;
	public byte nextDirection = -1;
	public boolean facingChanged = false;
	public byte attackFrameIndex = 3;	
	private int animStep = 0;

	public short screenX;
	public short screenY = 0;
	public boolean needsRedraw = false;
	public boolean isPaused = false;
	public Sprite sprite = null;
	public long turnStartTime = 0;
	public long lastFrameTime = Midlet.frameStart;
	public long lastAnimTime = Midlet.frameStart;
	public long lastAttackTime = Midlet.frameStart;
	public long attackPeriod = 200;
	public long lastBlinkTime = Midlet.frameStart;
	public long blinkPeriod = 80;
	public long lastDrawTime = 0;
	public long drawPeriod = 150;

	public boolean isCharging = false;
	public boolean isShowingEffect = false;
	public boolean isGlowing = false;
	public long chargeStartTime = Midlet.frameStart;
	public long effectStartTime = Midlet.frameStart;
	public long chargeDelay = 1500;
	public long holdDelay = 3000;
	public long effectDuration = 7000;
	public int maxUnits = 0;
	public boolean isEvading = false;
	public short[][] frameOffsets = new short[10][2];
	public byte frameCount = 1;
	public long lastRepathTime;

	public Sprite fireSprite = null;
	public Sprite effectSprite = null;
	public int powerFactor = 15;

	public BattleUnit target = null;
	public BattleUnit enemy = null;
	public BattleUnit fallbackTarget = null;
	public byte pathIndex = -1;

	// 2 standing, 7 moving, 9 turn started, 11 dying, 12 firing, 13 turning, 40 burning, 41 removed
	public byte state = 2;
	public static Random random = new Random(Midlet.frameStart);

	public String kind;
	public boolean isPlayerSide = true;

	public BattleUnit() 
	{
		this.unitType = 0;
		this.tileY = 0;

		Image exp = ImageCache.getCachedImage("exp");
		effectSprite = new Sprite(exp, GameData.expBounds, GameData.expFrames);
		effectSprite.setFrame(GameData.expStartFrame);

		Image f = ImageCache.getCachedImage("fire1");
		fireSprite = new Sprite(f, GameData.fire1Bounds, GameData.fire1Frames);	

		speedDivisor = 4;
		blockDivisor = 4;
		progress = 50;
		bonusPercent = 50;

		pixelOffsetY = 0;
		pixelOffsetX = 0;
		healAmount = 100;
		state = 2;         

		this.spriteWidth = (Config.screenWidth / 16 + 1);
		this.spriteHeight = (Config.screenHeight / 16 + 1);
	}

	private void setDirection(byte direction)
	{
		switch (direction)
		{
		case 0:
			speedDivisor = 4;
			break;
		case 1:
			speedDivisor = 8;
			break;
		case 2:
			speedDivisor = -8;
			break;
		case 3:
			speedDivisor = 0;
			break;				
		default:
			speedDivisor = 4;
			break;
		}			
	}

	public final void setSprite(Image i) 
	{
		if (unitType >= GameData.skinNames.length - 3) {
			sprite = new Sprite(i, (short) i.getHeight(), (short) i.getHeight());
			sprite.setHalfSize((short) (sprite.frameWidth >> 1), (short) (sprite.frameHeight >> 1));
		} else {
		sprite = new Sprite(i, GameData.skinBounds[unitType], GameData.skinFrames[unitType]);
		}
		sprite.setSequence(frameFacingUp);
	}

	public final void configure(final int x, final int y, Image image, 
			int coins, int progress, int healAmount, final int latency, 
			int bonusPercent,  byte direction, byte state, int maxUnits, 
			byte next, byte level)
	{	
		stepCount = 0;
		spawnCount = 0;
		points = 0;
		turnCounter = 0;

		if (x >= 0 && x < SceneLoader.mapWidth && y >= 0 && y < SceneLoader.mapHeight) {
			homeX = x;
			homeY = y;				
			setPosition(x, y);
			if (targetX == -1 || targetY == -1) { 
				targetX = posX; targetY = posY; 
			} 
		}

		if (image != null) {
			setSprite(image);
		}

		if (coins > 0) {
			this.coins = coins;
		} 
		if (progress >= 0) {
			this.progress = progress;
		} 
		if (healAmount >= 0) {
			this.healAmount = healAmount;
		} 
		if (latency >= 0) {
			if (bonusPercent != 0) {
				counterA = 10000L / bonusPercent;
			} else {
				counterA = 400;
			}
			if (bonusPercent >= 0) {
				this.bonusPercent = bonusPercent;
				this.baseDistance = latency;
			}
		}

		setDirection(direction);
		this.state = state; 
		this.selectedSlot = level;

		for (int i = 0; i < 9; i++) {
			unlockedSlots[i] = GameScreen.slotUnlocked[i];
			itemCounts[i] = GameScreen.slotCounts[i];
		}
		unlockedSlots[selectedSlot] = true;
		this.maxUnits = itemCounts[selectedSlot] = (short) maxUnits;
		nextDirection = next;		
	}

	public final void setZone(int x, int y) 
	{
		tileX = x;
		tileY = y;
		if (!GameScreen.isUnlocked((byte) x, (byte) y)) {	
			 terrainCost = 100;
		} else {
			 terrainCost = 160;
		}
	}

	public final void setPosition(final int x, final int y) 
	{
		posX = x;
		posY = y;

		if (targetX == -1 || targetY == -1) { 
			targetX = posX; targetY = posY; 
		} 	

		areaX = x - (spriteWidth >> 1);
		areaY = y - (spriteHeight >> 1);		
		
	}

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
		needsRedraw = false;
		moveRemainder = 0;
		SceneLoader.mapLayers[1][posX][posY] = this;
	}

	public final byte directionTowards(int x, int y, byte d)
	{
		byte result = d;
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

	private void followLeader() 
	{		
		if (leader.currentPath != null && leader.queueLength > 0 
		&& leader.queueLength < leader.currentPath.size()) 
		{
			targetX2 = leader.posX;
			targetY2 = leader.posY;
		}
	}

	public final void setLeader(final BattleUnit unit) 
	{
		leader = unit;
		followingLeader = true;
	}

	private void computePath() 
	{
		int gx = target.posX;
		int gy = target.posY;
		int sx = areaX;
		int sy = areaY;
		int w = spriteWidth;
		int h = spriteHeight;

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
			for (byte j = (byte)(i + 1); j < candidates.length; j++) {
				if (candidates[j][4] < candidates[i][4]) {
					for (byte k = 0; k < 5; k++) {
						int temp = candidates[i][k];
						candidates[i][k] = candidates[j][k];
						candidates[j][k] = temp;
					}
				}
			}
			if (candidates[i][0] == candidates[i][2] 
			&& candidates[i][1] == candidates[i][3]) {
				candidates[i][2] = -1;
				candidates[i][3] = -1;
			}
		}
		if (pathSearch == null) {
			pathSearch = new PathSearch(this, target, candidates, true);
		}
		if (pathSearch != null && !pathSearch.finished) 
		{
			pathSearch.start(this, target, candidates, followingLeader);
			if (!PathFinder.pathQueue.contains(pathSearch)) {
				PathFinder.pathQueue.addElement(pathSearch); 
			}
			lastTargetX = target.posX;
			lastTargetY = target.posY;
		} 
	}

	private boolean hasBlockerToTarget() 
	{
		boolean draw = false;
		int gx = target.posX;
		int gy = target.posY;

		if (posY == gy) { // on same horizontal line
			if (posX < gx) {     // target to the right
				for (int x = posX + 1; x < gx; x++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][x][gy] != null 
						&& SceneLoader.mapLayers[1][x][gy].tileX == tileX 
						|| SceneLoader.tileRate(x, gy) == 0 
							&& SceneLoader.tileTransition(x, gy) == 126) 
					{
						draw = true;
						break;
					}
				}
			} else {           // target to the left
				for (int x = gx + 1; x < posX; x++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][x][gy] != null 
							&& SceneLoader.mapLayers[1][x][gy].tileX == tileX 
							|| SceneLoader.tileRate(x, gy) == 0 
								&& SceneLoader.tileTransition(x, gy) == 126) 
					{
						draw = true;
						break;
					}
				}
			}
		} else if (posX == gx) {    // on same vertical line
			if (posY < gy) {      // target below
				for (int y = posY + 1; y < gy; y++) { // is a blocker in the way?
					if (SceneLoader.mapLayers[1][gx][y] != null 
							&& SceneLoader.mapLayers[1][gx][y].tileX == tileX 
							|| SceneLoader.tileRate(gx, y) == 0 
							&& SceneLoader.tileTransition(gx, y) == 126) {
						draw = true;
						break;
					}
				}
			} else {           // target above
				for (int y = gy + 1; y < posY; y++) { // is a blocker in the way?
						if (SceneLoader.mapLayers[1][gx][y] != null 
							&& SceneLoader.mapLayers[1][gx][y].tileX == tileX 
							|| SceneLoader.tileRate(gx, y) == 0 
							&& SceneLoader.tileTransition(gx, y) == 126) {
						draw = true;
						break;
					}
				}
			}
		}

		return draw;
	}

	private void chaseTarget() 
	{
		int gx = target.posX;
		int gy = target.posY;

		if (gx != target.lastTargetX || gy != target.lastTargetY) 
		{
			if ((posX == gx || posY == gy)    // in line with target?
			&& Math.abs(gx - posX) <= spriteWidth >> 1   // within proximity?
			&& Math.abs(gy - posY) <= spriteHeight >> 1  // within proximity?
			&& !hasBlockerToTarget()) 	  // free of blockers?
			{   
				targetX2 = posX;
				targetY2 = posY;   
				updateFacing();           // set facing
				return;
			} 
			if (Math.abs(gx - posX) <= spriteWidth >> 1 // within proximity?
			&& Math.abs(gy - posY) <= spriteHeight >> 1  // within proximity?
			&& baseDistance != 0
			&& bonusPercent > 0
			&& (lastTargetX != target.posX 	// no path computed for this position yet?
			|| lastTargetY != target.posY)) 
			{
				computePath();
				followingLeader = false;
			}	
		} 		
	}

	private void stepAway(int gx, int gy) 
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
		if ((posX - gx) * (posX - gx) < ((posX + 1) - gx) * ((posX + 1) - gx) 
		&& nx + 1 < SceneLoader.mapWidth && SceneLoader.mapLayers[1][nx + 1][ny] == null
			&& SceneLoader.tileRateAlong(nx + 1, ny) != 0) 
		{
			nx = nx + 1; // move right
		} 
		else if ((posX - gx) * (posX - gx) < ((posX - 1) - gx) * ((posX - 1) - gx) 
			&& nx - 1 >= 0  && SceneLoader.mapLayers[1][nx - 1][ny] == null
				&& SceneLoader.tileRateAlong(nx - 1, ny) != 0) 
		{
			nx = nx - 1;	// move left
		} 
		else if ((posY - gy) * (posY - gy) < ((posY + 1) - gy) * ((posY + 1) - gy) 
			&& ny + 1 < SceneLoader.mapHeight && SceneLoader.mapLayers[1][nx][ny + 1] == null
				&& SceneLoader.tileRateAlong(nx, ny + 1) != 0) 
		{
			ny = ny + 1;		 // move down
		} 
		else if ((posY - gy) * (posY - gy) < ((posY - 1) - gy) * ((posY - 1) - gy) 
			&& ny - 1 >= 0  && SceneLoader.mapLayers[1][nx][ny - 1] == null 
				&& SceneLoader.tileRateAlong(nx, ny - 1) != 0) 
		{
			ny = ny - 1;		 // move up
		}
		resetPath();
		targetX2 = posX;
		targetY2 = posY;	
		nextDirection = directionTowards(nx, ny, (byte) 10);

		for (int i = 0; i < BotDriver.tanks[tileX].length; i++) {
			if (BotDriver.tanks[tileX][i] != null && i != tileY
			&& !((Entity) BotDriver.tanks[tileX][i]).scoreFrozen
			&& !isEvading) {
				BotDriver.tanks[tileX][i].targetX2 = posX;
				BotDriver.tanks[tileX][i].targetY2 = posY;
			}
		}
	}

	public final int getAttackPower() 
	{
		return healAmount * progress * powerFactor;
	}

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
	
	private void loadWaypoint() 
	{
		targetX2 = waypoints[waypointIndex][0];
		targetY2 = waypoints[waypointIndex][1];
	}

	private void updateFacing() 
	{
		int gx = target.posX;
		int gy = target.posY;
		nextDirection = 10;
		if (posX < gx) {
			if (speedDivisor != -8) {
				nextDirection = -8;
			}
		} 
		if (posX > gx) {
			if (speedDivisor != 8) {
				nextDirection = 8;
			}
		}
		if (posY > gy) {
			if (speedDivisor != 4) {
				nextDirection = 4;
			}
		}
		if (posY < gy) {
			if (speedDivisor != 0) {
				nextDirection = 0;
			}
		}				
	}

	public final void resetPath() 
	{
		lastPathX = posX;
		lastPathY = posY;
		currentPath = null;
		pathIndex = -1;	
	}

	public final void think()
	{
		if (enemy != null && !isPaused) 
		{
			if ((!GameScreen.multiplayer && coins == 0
			&& alertRange < turnLimit
			&& (healAmount / enemy.powerFactor < 3))
			|| maxUnits == 0) 
			{
				int ex = enemy.posX;
				int ey = enemy.posY;
				if ((targetX2 == posX && targetY2 == posY)  //reached destination?
				|| currentPath == null) 					//no path?
				{          
					if (Math.abs(ex - posX) <= spriteWidth >> 1
					&& Math.abs(ey - posY) <= spriteHeight >> 1)
					{       
						stepAway(ex, ey);   //try to move away from enemy
						followingLeader = false;
					}
				}
				isEvading = true;
			} else {
				isEvading = false;
				if (bonusPercent <= 0) { 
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
			int dist = Math.abs(posX - leader.posX) + Math.abs(posY - leader.posY);
			followingLeader = true;

			if (dist < 8 && leader.tileX != 0)
			{ 		
				if (leader.currentPath != null				//leader is moving?
				&& leader.queueLength > 1)
				{	
					targetX2 = leader.targetX2;
					targetY2 = leader.targetY2; 
				}	
			} 
			else 
			{
				followLeader();			//seek leader's last position			
			}
		}
		else if (attackTarget != null && !isPaused) 
		{
			isEvading = false;
			targetX2 = attackTarget.posX;
			targetY2 = attackTarget.posY;
		}
		else if (waypoints != null)
		{
			isEvading = false;	

			if (currentPath == null
			&& targetX2 == posX && targetY2 == posY) //reached waypoint?
			{     
				followingLeader = false;
				loadWaypoint();
				nextWaypoint();
				lastRepathTime = Midlet.frameStart;
				SceneLoader.mapLayers[1][posX][posY] = this;

			} else if (!(SceneLoader.mapLayers[1][targetX2][targetY2] 
			    == null) && !isPaused) 
			{	
				loadWaypoint();
				nextWaypoint();
				lastRepathTime = Midlet.frameStart;	
			}				
		}

		if ((posX == targetX2 && posY == targetY2)  //unit is on target?
			|| (lastPathX == targetX2 && lastPathY == targetY2)
		    || bonusPercent == 0) 
		{	
			if (pathSearch != null && !pathSearch.finished
				&& !PathFinder.pathQueue.contains(pathSearch) //not in path queue? 
				&& lastPathX == targetX2 && lastPathY == targetY2
				&& currentPath == null) 
			{
				resetPath();
			}
			return;
		} 
		int[][] candidates = new int[1][4];   //generate new candidates
		candidates[0][0] = posX;
		candidates[0][1] = posY;
		candidates[0][2] = targetX2;
		candidates[0][3] = targetY2;

		if (pathSearch == null) {
			pathSearch = new PathSearch(this, target, candidates, followingLeader);
		}
		if (pathSearch != null && !pathSearch.finished) {				
			currentPath = null;
			pathSearch.start(this, target, candidates, followingLeader);
			if (!PathFinder.pathQueue.contains(pathSearch)) {  
				PathFinder.pathQueue.addElement(pathSearch); //add to queue
			}
			lastPathX = targetX2;
			lastPathY = targetY2;
			prevX = posX;
			prevY = posY;
		}
	}

	private void applyFacingSprite(byte direction) 
	{
		switch (direction) {
		case -8:
			sprite.setSequence(frameFiringSide);
			sprite.transform = 2;
			break;
		case 0:
			sprite.setSequence(frameFiringDown);
			sprite.transform = 0;
			break;
		case 4:
			sprite.setSequence(frameFiringUp);
			sprite.transform = 0;
			break;
		case 8:
			sprite.setSequence(frameFiringSide);
			sprite.transform = 0;
			break;
		}
		state = 12;
	}

	private void applyIdleSprite(byte direction) 
	{
		switch (direction) {
		case -8:
			sprite.setSequence(frameFacingSide);
			sprite.transform = 2;
			break;
		case 0:
			sprite.setSequence(frameFacingDown);
			sprite.transform = 0;
			break;
		case 4:
			sprite.setSequence(frameFacingUp);
			sprite.transform = 0;
			break;
		case 8:
			sprite.setSequence(frameFacingSide);
			sprite.transform = 0;
			break;
		}
	}

	public final void setUnitType(final int type) 
	{
		for (int i = 0; i < 9; i++) {
			if(i != type) {
				itemCounts[i] = 0;
				unlockedSlots[i] = false;
			}
		}
		selectedSlot = (byte) type;
		itemCounts[selectedSlot] = Entity.maxItemCount;
		if (tileX == BluetoothController.cursor 
			&& tileY == BluetoothController.lastIndex) 
		{
			GameScreen.hudLabels[3] 
	                = new Label(itemCounts[selectedSlot] + "");	
			GameScreen.hudSprite.setFrame(selectedSlot - 1 + 3);
		}
	}

	private void spawnUnit(final GameUnit u, final byte type, final short x, final short y, 
			byte k, final short level) 
	{	
		GameUnit unit = u;
		if (type != 7 && type != 8) {
			unit = new GameUnit(type, x, y, level, tileY, tileX);	
			if (notifyEnabled) {	
				if (type == 2) {				
					Game.soundPlayer.play(4, 1);
				} else {
					Game.soundPlayer.play(3, 1);
				}				
			}			
			applyFacingSprite(speedDivisor);
			switch (k) {
			case -8:
				if (type != 5) { 
					unit.sprite.setFrame(2); 
					unit.sprite.transform = 2; 
				}
				unit.offsetX = 0;
				unit.offsetY = 8;
				break;
			case 0:
				if (type != 5) { 
					unit.sprite.setFrame(1); 
					unit.sprite.transform = 0; 
				}
				unit.offsetY = 0;
				unit.offsetX = 8;
				break;
			case 4:
				if (type != 5) { 
					unit.sprite.setFrame(0); 
					unit.sprite.transform = 0; 
				}
				unit.offsetY = 0;
				unit.offsetX = 8;
				break;
			case 8:
				if (type != 5) { 
					unit.sprite.setFrame(2); 
					unit.sprite.transform = 0; 
				}
				unit.offsetX = 0;
				unit.offsetY = 8;
				break;
			}	
		} 
		else if (SceneLoader.mapLayers[0][x][y] == null) 
		{    
			unit = new GameUnit(type, x, y, level, tileY, tileX);
			unit.sprite.setFrame(0);		
			Midlet.vibrate(250);
		}
		if (unit != null) 
		{	
			unit.slotCount = k;
			unit.comboCount = x;
			unit.hitCount = y;
			unit.lastMoveTime = Midlet.frameStart;
			
			if (tileX == BluetoothController.cursor 
			&& tileY == BluetoothController.lastIndex) {
				unit.flagged = true;
			}			
			if (type != 7 && type != 8) {
				SceneLoader.mapLayers[2][x][y] = unit;
			} else {
				SceneLoader.mapLayers[0][x][y] = unit;
			}
			GameScreen.units[level] = unit;
			itemCounts[type]--;
			if (tileX == BluetoothController.cursor
			&& tileY == BluetoothController.lastIndex) 
			{
				GameScreen.hudLabels[3] 
	                    = new Label(itemCounts[selectedSlot] + "");	
			}
			spawnCount++;
			needsRedraw = true;
			state = 12;
		}
	}

	public final void endTurn(boolean flag, int x, int y) 
	{
		int ox, oy; 
		if (!GameScreen.multiplayer) 
		{
			if (tileX == 0 && tileY == 0) 
			{
				homeX = posX;
				homeY = posY;
			}
			relocate(homeX, homeY);
			coins--;
			if (tileX == BluetoothController.cursor
			&& tileY == BluetoothController.lastIndex) {
				GameScreen.unitsLeft++;
			}
		} else {	// multiplayer
			speedDivisor = 4;	
			if (BluetoothController.role == 1 || flag) 
			{
				if (tileX == BluetoothController.cursor 
				&& tileY == BluetoothController.lastIndex) 
				{
					setUnitType(1);
				}
				coins = 0;
				
				if (!flag) {
					if (BluetoothController.selectionMode == 1) 
					{
						SceneLoader.chooseRespawnPointFor((byte) tileX);
					} else {
						SceneLoader.chooseRespawnPointFree();
					}
					relocate(SceneLoader.mapX, SceneLoader.mapY);
					ox = posX;
					oy = posY;
					BluetoothController.sendQuad(speedDivisor, ox, oy, (byte) tileY, 
							(byte) 36, (byte) tileX);
				} else {
					relocate(x, y);
				}
			}			
		}
		resetTimers();
		
		state = 2;
		isShowingEffect = false;
		isCharging = false;
		pathIndex = -1;	

		if (nextDirection != -1) {
			nextDirection = -2; 
		}

		switch (speedDivisor) {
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
			
		progress = maxCharge;
		energy = fullValue;
		healAmount = maxHealth;
		health = maxEnergy;	

		anchorX = posX;
		anchorY = posY;		
		scoreFrozen = false;

		if (tileX == BluetoothController.cursor 
			&& tileY == BluetoothController.lastIndex) 
		{
            GameScreen.hudLabels[0] 
                    = new Label(coins + "");
            GameScreen.hudLabels[1] 
                    = new Label(((energy * 100) / 150) + "");
            GameScreen.hudLabels[2] 
                    = new Label(((health * 100) / 150) + "");
		}
		SceneLoader.mapLayers[1][posX][posY] = this;		
	}

	public final int trySpawn(final int x, final int y, byte k, byte index, int n) 
	{	
		if (nextDirection != -1) {
			nextDirection = -2; 
		}
		if (isActive()) 
		{
			if (!(itemCounts[index] > 0) 
				&& GameScreen.isUnlocked((byte) tileX, (byte) tileY)
				&& GameScreen.multiplayer 
				&& BluetoothController.role == 1) 
			{	// selected slot is empty, fall back to a lower one
				for (byte i = index; i >= 0; i--) {
					if (itemCounts[i] > 0) {
						selectedSlot = i;
						index = selectedSlot;
						break;
					}
				}
			}				
			if (itemCounts[index] > 0) 
			{ 	//still items in inventory
				if (n == -1) { // no slot given, search a free one
					while (!(GameScreen.units[GameScreen.lastSlot] == null)) {
						GameScreen.lastSlot--;
						if (GameScreen.lastSlot < 0) {
							GameScreen.lastSlot = GameScreen.units.length
									- 1;	// wrap around
						}
					}
					n = (GameScreen.lastSlot);
				}			
				if (n >= 0) {
					GameScreen.lastSlot = n - 1;
					final GameUnit u = null;					
					spawnUnit(u, index, (short) x, (short) y, k, (short) n);
					final byte d = speedDivisor;
					switch (d) {
					case -8:
						SceneLoader.spawnBonusNear((x - 1), (y));
						break;
					case 0:
						SceneLoader.spawnBonusNear((x), (y - 1));
						break;
					case 4:
						SceneLoader.spawnBonusNear((x), (y + 1));
						break;
					case 8:
						SceneLoader.spawnBonusNear((x + 1), (y));
						break;
					}
				}		
				if (GameScreen.lastSlot < 0) {
					GameScreen.lastSlot = GameScreen.units.length - 1;
				}
			} else {
				if (!(state == 11)) {
					state = 2;
				}
			}						
		}
		return n;
	}

	private boolean canMove() 
	{
		if (BluetoothController.role == 2
		&& GameScreen.isUnlocked((byte) tileX, (byte) tileY)) 
		{
			return false;
		}
		return true;
	}

	public final void act() 
	{
		if (isActive()) 				//unit is alive?
        {
		    if (canMove() && health <= 0
		    && !isCharging
		    && (!GameScreen.multiplayer
		    || (GameScreen.multiplayer
		    && BluetoothController.role == 1))) 
		    {
		        lastBlinkTime = Midlet.frameStart;
		        sprite.setSequence(frameBurning);
		        sprite.setFrame(0);
		        healAmount = 0;
		        health = 0;
		        state = 11;

		        frameCount = (byte) (1 + Math.abs(random.nextInt() % 5));
		        byte count = frameCount;
		        while (--count >= 0) 
		        {
		            frameOffsets[count][0] = (short) (random.nextInt() % 4);
		            frameOffsets[count][1] = (short) (random.nextInt() % 4);
		        }
		        if (BluetoothController.role == 1) 
		        {
		            BluetoothController.sendInt(tileY, (byte) 37, (byte) tileX);
		        }
		        scoreFrozen = true;
		        chargeStartTime = Midlet.frameStart;
		        effectStartTime = Midlet.frameStart;
		        isCharging = true;
		        isShowingEffect = true;
		        needsRedraw = true;		       
		        	            
		        if ((tileY == BluetoothController.lastIndex && tileX == BluetoothController.cursor)
			        || bonusPercent == 0)
		    	{	
		    		Game.soundPlayer.play(7, 1);
		    		GameScreen.startTransition((short) 2);       			
		        }
		    	else if (notifyEnabled)
		    	{
		    		Game.soundPlayer.play(6, 1);
		    		GameScreen.startTransition((short) 3);     
		        }
		    } 
		    else
		    {
		        if (damageBonus != 0 && Midlet.frameStart 
		            - lastUpdateTime > cooldownLength) {
		            damageBonus = 0;
		        }
		        if (Midlet.frameStart - this.cooldownStart 
		            > cooldownLength && cooldownActive) {
		            this.cooldownActive = false;
		            this.cooldownStart = 0;
		        }
		        if (Midlet.frameStart - super.startTimeA 
		            > super.durationA && this.slowFactor != 1) {
		            slowFactor = 1;
		            startTimeA = 0;
		        }
		        if (Midlet.frameStart - super.startTimeB 
		            > super.durationB && this.fastFactor != 1) {
		            fastFactor = 1;
		            startTimeB = 0;
		        }
		        if (cooldownActive) { // unit still recovering
		            if (state != 11) {
		                state = 2;
		            }
		        } 
		        else if ((nextDirection == 10 
			            || nextDirection == -1 && Input.fireHeld 
			                && tileX == BluetoothController.cursor 
			                && tileY == BluetoothController.lastIndex) 
			            && !needsRedraw)
		        {	// fire
		            if ((Midlet.frameStart - lastStepTime) 
		                > moveDelays[selectedSlot] * terrainCost 
		                / (100 * fastFactor)) 
		            {
		                int newPosX = posX;
		                int newPosY = posY;		    		                    

		                if (selectedSlot != 7 && selectedSlot != 8) 
		                {
			                switch (speedDivisor) 
			                {
			                    case -8: newPosX++; break;
			                    case 0: newPosY++; break;
			                    case 4: newPosY--; break;
			                    case 8: newPosX--; break;
			                }
		                }
		                int idx = -1;
		                if ((BluetoothController.role == 1 
		                	|| !GameScreen.multiplayer) 
		                	&& newPosX >= 0 && newPosX < SceneLoader.mapWidth 
		                	&& newPosY >= 0 && newPosY < SceneLoader.mapHeight) {
		                    idx = trySpawn(newPosX, newPosY, speedDivisor,
		                            selectedSlot, -1);
		                }
		                if (GameScreen.multiplayer) {
		                    BluetoothController.sendQuad(posX,
		                            posY, speedDivisor, tileY, (byte) 14,
		                            (byte) tileX);
		                    if (newPosX >= 0 
		                    	&& newPosX < SceneLoader.mapWidth 
		                    	&& newPosY >= 0 
		                    	&& newPosY < SceneLoader.mapHeight) 
		                    {		                         	
		                        BluetoothController.sendRecord((byte) tileY,
		                                newPosX, newPosY, selectedSlot,
		                                idx, speedDivisor, (byte) 12,
		                                (byte) tileX);
		                    }
		                    if ((BluetoothController.role == 1 
		                    	|| !GameScreen.multiplayer)
		                    	&& idx != -1) {
		                        GameScreen.units[idx].occupy();
		                    }
		                }
                        lastStepTime = Midlet.frameStart;
                        pixelOffsetX = 0;	//cancel pending movement
                        pixelOffsetY = 0;
                        moveProgress = 0;
		            }	            	
		        }
		        else if ((nextDirection == 8 
		             || nextDirection == -1 && Input.leftHeld 
		                && tileX == BluetoothController.cursor 
		                && tileY == BluetoothController.lastIndex) 
		             && !needsRedraw) 
		        {
		            if (speedDivisor == 8) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;    //movement started
		                    spareCount = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    counterB = spareCount;
		                    flagCounter = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX - 1, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastRepathCheck = Midlet.frameStart;
		                    sprite.setSequence(frameFacingSide);
		                    sprite.transform = 0;    
		                    moveProgress = 16;
		                    if (nextDirection != -1) {
		                        nextDirection = -2;
							}
		                }
		            } else {
		                state = 9;  // start turn animation
		                super.blockDivisor = speedDivisor;
		                speedDivisor = 8;
		                turnStartTime = Midlet.frameStart;
		                needsRedraw = true;
		            }
		        } 
		        else if ((nextDirection == -8 
		             || nextDirection == -1 && Input.rightHeld 
		                && tileX == BluetoothController.cursor 
		                && tileY == BluetoothController.lastIndex) 
		             && !needsRedraw) 
		        {
		            if (speedDivisor == -8) {  
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;	//movement started
		                    spareCount = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    counterB = spareCount;
		                    flagCounter = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX + 1, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastRepathCheck = Midlet.frameStart;
		                    sprite.setSequence(frameFacingSide);
		                    sprite.transform = 2;
		                    moveProgress = 16;
		                    if (nextDirection != -1) {
		                        nextDirection = -2;
							}
		                }    
		            } else {
		                state = 9;  // start turn animation
		                super.blockDivisor = speedDivisor;
		                speedDivisor = -8;
		                turnStartTime = Midlet.frameStart;
		                needsRedraw = true;
		            }        
		        } 
		        else if ((nextDirection == 4
		            || nextDirection == -1 && Input.upHeld 
		                && tileX == BluetoothController.cursor 
		                && tileY == BluetoothController.lastIndex) 
		            && !needsRedraw) 
		        {
		            if (speedDivisor == 4) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    // more than 3/10 of a second
		                    state = 7;
		                    spareCount = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    counterB = spareCount;
		                    flagCounter = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY - 1) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastRepathCheck = Midlet.frameStart;
		                    sprite.setSequence(frameFacingUp);
		                    sprite.transform = 0;
		                    moveProgress = 16;
		                    if (nextDirection != -1) {
		                        nextDirection = -2;
							}
		                }		
		            } else {
		                state = 9; 	  // start turn animation
		                super.blockDivisor = speedDivisor;
		                speedDivisor = 4;         // face up
		                turnStartTime = Midlet.frameStart;
		                needsRedraw = true;
		            }
		        } 
		        else if ((nextDirection == 0 
		             || nextDirection == -1 && Input.downHeld 
		                && tileX == BluetoothController.cursor 
		                && tileY == BluetoothController.lastIndex) 
		             && !needsRedraw) 
		        {
		            if (speedDivisor == 0) {
		                if (Midlet.frameStart 
		                    - turnStartTime > 300) 
		                {
		                    state = 7;
		                    spareCount = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY) 
		                            / (SceneLoader.maxPercent * 100);
		                    counterB = spareCount;
		                    flagCounter = 16 * slowFactor * (bonusPercent
		                                - damageBonus) * SceneLoader.tileRate(posX, posY + 1) 
		                            / (SceneLoader.maxPercent * 100);
		                    lastRepathCheck = Midlet.frameStart;
		                    sprite.setSequence(frameFacingDown);
		                    sprite.transform = 0;
		                    moveProgress = 16;
		                    if (nextDirection != -1) {
		                        nextDirection = -2;
							}
		                }
		            } else {
		                state = 9;     // start turn animation
		                super.blockDivisor = speedDivisor;
		                speedDivisor = 0;   // face down
		                turnStartTime = Midlet.frameStart;
		                needsRedraw = true;
		            }
		        } 
		    }
		}
		
		switch (state) 
		{
		case 2:				//stationary
			if (SceneLoader.mapLayers[1][
			      anchorX][anchorY] == this) 
		      {
	               SceneLoader.mapLayers[1][anchorX][anchorY] 
	                   = null; // release old tile
		      }	
		    SceneLoader.mapLayers[1][posX][posY] = this;
		      needsRedraw = false;
		      effectSprite.setFrame(0);	
		      
		      if (nextDirection != -1) {
		        nextDirection = -2;
		      }		
		      pixelOffsetX = 0;
		      pixelOffsetY = 0;
		      moveProgress = 0;	
		        
		      switch (speedDivisor) {
					case -8:					
						sprite.transform = 2;
						break;
					case 0:
						sprite.transform = 0;
						break;
					case 4:						
						sprite.transform = 0;
						break;
					case 8:					
						sprite.transform = 0;
						break;
			}			
            break;

		case 7:				//moving
		{
			int dx = 0;
			int dy = 0;
			switch (speedDivisor) {
			case -8:
				Entity.hidden = Input.rightHeld;
				dx = 1;
				dy = 0;
				break;
			case 0:
				Entity.hidden = Input.downHeld;
				dx = 0;
				dy = 1;
				break;
			case 4:
				Entity.hidden = Input.upHeld;
				dx = 0;
				dy = -1;
				break;
			case 8:
				Entity.hidden = Input.leftHeld;
				dx = -1;
				dy = 0;
				break;
			}
			moveStep(dx, dy);
			break;
		}
		    
		case 11:                      //death animation
		    if (!GameScreen.multiplayer 
		        && Midlet.frameStart 
		             - chargeStartTime > chargeDelay
	            && Input.fireHeld 
	                && tileX == BluetoothController.cursor 
		            && tileY == BluetoothController.lastIndex) 
		    {	
		    	chargeStartTime = 0;
		        Input.fireHeld = false;
		    }
		    if (Midlet.frameStart 
		           - chargeStartTime > holdDelay) {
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
		                if (effectSprite.frameIndex 
		                  >= (effectSprite.sequence.length >> 1)) {
		                    sprite.setSequence(frameWreck);
		                    sprite.setFrame(0);
		                }                                   
		                effectSprite.nextFrame();
		            } else {             // end of sequence
		                effectSprite.setFrame(0);
		               
		                if (BluetoothController.role == 1) {
		                    BluetoothController.sendInt(tileY,
		                            (byte) 38,
		                            (byte) tileX);
		                }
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
		case 12:	//firing animation	   
		    if (Midlet.frameStart 
		        - lastAttackTime > attackPeriod) 
		    {
		        if (sprite.nextFrame()) {
		            state = 2;
		            needsRedraw = false;
		            applyIdleSprite(speedDivisor);
		        }
		        lastAttackTime = Midlet.frameStart;
		    }
		    break;
		case 40:				//burning wreck
			if (!GameScreen.multiplayer && Input.fireHeld
				&& tileX == BluetoothController.cursor
				&& tileY == BluetoothController.lastIndex)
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
						for (short s = 0; s < GameScreen.dynamicUnits.length; s++) {
							if (GameScreen.dynamicUnits[s] == null) {
								GameUnit drop = new GameUnit((byte) 25, posX, posY, s, -1, -1);
								drop.prevTileX = s;
								drop.offsetX = pixelOffsetX;
								drop.offsetY = pixelOffsetY;
								SceneLoader.mapLayers[0][drop.posX][drop.posY] = drop;
								GameScreen.dynamicUnits[s] = drop;
								break;
							}
						}
					}
					if (coins > 0 && !GameScreen.multiplayer 
						|| GameScreen.multiplayer && BluetoothController.role == 1 
						&& (BluetoothController.selectionMode != 1 || tileX <= 1)) {
						endTurn(false, -1, -1);
						break;
					}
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
		case 41:					//removed from the map
			SceneLoader.mapLayers[1][posX][posY] = null;
			if (SceneLoader.mapLayers[1][anchorX][anchorY] == this) {
			      SceneLoader.mapLayers[1][anchorX][anchorY] = null;
			}
			break;		
		}
		if (state == 9) 
		{
		    switch (super.blockDivisor) 
		    {
		    case -8:
		        switch (speedDivisor) 
		        {
		        case 0:
		            sprite.setSequence(frameTurnSideToDown);
		            sprite.transform = 2;
		            break;
		        case 4:
		            sprite.setSequence(frameTurnSideToUp);
		            sprite.transform = 2;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnRightToLeft);
		            sprite.transform = 2;
		            break;
		        }
		        break;
		    case 0:
		        switch (speedDivisor) {
		        case -8:
		            sprite.setSequence(frameTurnDownToSide);
		            sprite.transform = 2;
		            break;
		        case 4:
		            sprite.setSequence(frameTurnDownToUp);
		            sprite.transform = 0;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnDownToSide);
		            sprite.transform = 0;
		            break;
		        }
		        break;
		    case 4:
		        switch (speedDivisor) {
		        case -8:
		            sprite.setSequence(frameTurnUpToSide);
		            sprite.transform = 2;
		            break;
		        case 0:
		            sprite.setSequence(frameTurnUpToDown);
		            sprite.transform = 2;
		            break;
		        case 8:
		            sprite.setSequence(frameTurnUpToSide);
		            sprite.transform = 0;
		            break;
		        }
		        break;
		    case 8:
		        switch (speedDivisor) 
		        {  
			        case -8:
		                sprite.setSequence(frameTurnLeftToRight);
		                sprite.transform = 0;
		                break;
			        case 0:
		                sprite.setSequence(frameTurnSideToDown);
		                sprite.transform = 0;
		                break;
			        case 4:
		                sprite.setSequence(frameTurnSideToUp);
		                sprite.transform = 0;
		                break;
		        }
		        break;
		    }
		    
		    if (speedDivisor != super.blockDivisor) { 
		        facingChanged = true; 
		    }		    
		    state = 13;
		}
		if (state == 13) 
		{
		    if ((sprite.frameIndex + 1) < sprite.sequence.length) {
		        if (animStep == attackFrameIndex + 1
		            && super.blockDivisor == 8
		            && speedDivisor == -8
		            && bonusPercent != 0) {
		            sprite.transform = 2;
		        }
		        if (animStep == attackFrameIndex + 1
		            && super.blockDivisor == -8
		            && speedDivisor == 8) {
		            sprite.transform = 0;
		        }
		        if (Midlet.frameStart - lastAnimTime 
		               > counterA / slowFactor) 
		        {
		            sprite.nextFrame();
		            lastAnimTime = Midlet.frameStart;
		            animStep++;
		        } 
		        needsRedraw = true;
		    } else {
		        if (nextDirection != -1) {
		            nextDirection = -2;
				}
		        state = 2;
		        needsRedraw = false;
		        animStep = 0;
		    }
		}
		final boolean packetAvailable 
	            = GameScreen.isUnlocked((byte) tileX, (byte) tileY);
		if(facingChanged && GameScreen.multiplayer 
            && ((tileX == BluetoothController.cursor 
            && tileY == BluetoothController.lastIndex) 
            || BluetoothController.role == 1
            	&& packetAvailable)) 
		{
	        if (nextDirection != -1) {
	            nextDirection = -2;
			}  
		    BluetoothController.sendQuad(posX, 
		    		posY, speedDivisor, tileY, 
		    		(byte) 14, (byte) tileX);
		}
		facingChanged = false;
	}	
	
	private boolean isWalkable(int x, int y) 
	{
		Entity u;
		if (!(x < 0 || x >= SceneLoader.mapWidth || y < 0 
			|| y >= SceneLoader.mapHeight
			|| SceneLoader.tileRate(x, y) == 0   // blocked
			|| (!((u = SceneLoader.mapLayers[1][x][y]) 
					== null 
					|| u.tileX == tileX && u.tileY == tileY)))) {
			return true;
		}
		return false;
	}

	private void stepTowards(int x, int y) {
		if (moveProgress >= 16) {        		// if move completed
			if (isWalkable(posX + x, posY + y)) // valid position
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
		        posX += x;
		        posY += y;		// move in new direction
		        final boolean packetAvailable 
		        	= !GameScreen.isUnlocked((byte) tileX, (byte) tileY);
		        
		        if ((BluetoothController.cursor != tileX
			        || BluetoothController.lastIndex != tileY)
			        && GameScreen.multiplayer 
			        && packetAvailable) 
		         {                       //a remote player's unit
			        if (targetX != posX) { 
			            posX = targetX;
			        }
			        if (targetY != posY) {
			            posY = targetY;
			        }
		        } 
		        spareCount = 16 * slowFactor * (bonusPercent - damageBonus) 
		        	* SceneLoader.tileRate(anchorX, anchorY) 
		        		/ (SceneLoader.maxPercent * 100);
		      
		        counterB = spareCount; 
		        flagCounter = 16 * slowFactor * (bonusPercent - damageBonus) 
			    	* SceneLoader.tileRate(posX, posY) 
		        		/ (SceneLoader.maxPercent * 100);
		        setPosition(posX, posY);
		        SceneLoader.mapLayers[1][posX][posY] = this;
		        facingChanged = true;
		        return;
			}
			resetToOrigin();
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
			moveProgress = 16;
			moveRemainder = 0;
			state = 2;		//encountered obstruction
		}
	}

	private void moveStep(int x, int y) 
	{	
		stepTowards(x, y);										
		moveRemainder 
			+= (int) (((Midlet.frameStart - lastRepathCheck) 			
				* counterB * 1000L) / baseDistance);            

		moveProgress += moveRemainder / 1000;       
		moveRemainder -= (moveRemainder / 1000) * 1000; 		
		
		if (moveProgress >= 16 
		&& !(Entity.hidden && nextDirection == -1)) 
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
			needsRedraw = false;
			moveRemainder = 0;
		} else if (state == 7) {
			stepTowards(x, y);
			if (flagCounter != counterB)        				// blend speed into next tile's rate
			{	
				if (pixelOffsetY != 0 
						&& (pixelOffsetY < 16 && pixelOffsetY > 0 && y == -1
						 || pixelOffsetY > -16 && pixelOffsetY < 0 && y == 1))
                {
					counterB = spareCount + (flagCounter - spareCount)
					* (16 - ((- y) * pixelOffsetY)) * 1000 / 16 / 1000;
				}
				if (pixelOffsetX != 0 
						&& (pixelOffsetX < 16 && pixelOffsetX > 0 && x == -1 
						|| pixelOffsetX > -16 && pixelOffsetX < 0 && x == 1)) 
                {
						counterB = spareCount + (flagCounter - spareCount)
								* (16 - ((- x) * pixelOffsetX)) * 1000 / 16 / 1000;
				}
			}						 	   
			if (x != 0) 
			{					
				pixelOffsetX = moveProgress * x - (16 * x);
			}
			if (y != 0) 
			{
				pixelOffsetY = moveProgress * y - (16 * y);
			}
		}		
		lastRepathCheck = Midlet.frameStart;
		if (Midlet.frameStart - lastFrameTime > 70) {
			sprite.nextFrame();
			lastFrameTime = Midlet.frameStart;
		}
		if (state == 7) {
			needsRedraw = true;
		}
	}

	private void resetToOrigin() 
	{
		final boolean packetAvailable 
            = !GameScreen.isUnlocked((byte) tileX, (byte) tileY);     
		
        if ((BluetoothController.cursor != tileX
	        || BluetoothController.lastIndex != tileY)
	        && GameScreen.multiplayer 
	        && packetAvailable) {                       //a remote player's unit
	        if (targetX != posX) {                          //Release occupied slot
		        SceneLoader.mapLayers[1][posX][posY] = null; 
		        posX = targetX;
		        anchorX = posX;
		        SceneLoader.mapLayers[1][posX][posY] = this; //occupy the new slot
	        }
	        if (targetY != posY) {
	        	SceneLoader.mapLayers[1][posX][posY] = null; 
	            posY = targetY;
	            anchorY = posY;
	            SceneLoader.mapLayers[1][posX][posY] = this;	
	        }	        
            if (speedDivisor != super.damageDivisor) { //revert back
                speedDivisor = super.damageDivisor;
            }
        }
	}
	
	public final void draw(final Graphics g) 
	{
		screenX = (short) (((posX * 16) + 8) + pixelOffsetX 
						- TileMap.mapX);
		screenY = (short) (((posY * 16) + 8) + pixelOffsetY 
						- TileMap.mapY); 

		sprite.setPosition(screenX, screenY);	
			
		if (kind.equals(GameData.skinNames[16]) 
				|| kind.equals(GameData.skinNames[15])) {
			sprite.transform = 0;
		}	

		sprite.draw(g);
		
		for (byte i = 0; i < effects.size(); i++) {	
			if (((Effect) effects.elementAt(i)).isFinished()) {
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
	        	    if (isGlowing && GameCanvas.alphaBlend
					&& Game.lightSprite != null) 
	        	    {
	            		Game.lightSprite.setPosition(
	                 		(short) (screenX - 16), (short) (screenY - 16));
	            		Game.lightSprite.transform = 0;
	            		Game.lightSprite.draw(g);
	            		Game.lightSprite.setPosition(screenX, (short) (screenY - 16));
	            		Game.lightSprite.transform = 2;
	            		Game.lightSprite.draw(g);
	            	}
	            	effectSprite.setPosition(screenX, screenY);
	            	effectSprite.draw(g);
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
	
	private boolean isActive() 
	{
		if (state != 11 && state != 40 && state != 41) {
			return true;
		}
		return false;
	}
	
	public final void drawHealthBar(final Graphics g) 
	{
	    if (!(tileX == BluetoothController.cursor
	        && tileY == BluetoothController.lastIndex)) 
	    {      
	        final byte index 
	        	= GameScreen.toIndex((byte) tileX, (byte) tileY);       
	        
	        if (GameScreen.multiplayer 
	        		&& Config.tankNamesOn 									//user preference
	        		&& index < GameScreen.unitTitles.length
	        		&& GameScreen.unitTitles[index] != null
	        		&& (BluetoothController.selectionMode != 1
	        			|| tileX != SceneLoader.units.length - 1)) 
	        {
	            GameScreen.unitTitles[index].drawAt(g, (screenX 
	                    - (GameScreen.unitTitles[index].width >> 1)),
	                    ((screenY - 8 - Label.lineHeight)));
	        }
	        if (GameScreen.multiplayer 
	            && BluetoothController.selectionMode == 1 && tileX > 1) {
	            if ((BluetoothController.cursor == 0 
	            	&& isPlayerSide) 
	                || (BluetoothController.cursor == 1 
	                    && !isPlayerSide)) 
	            {
	                g.setColor(0x00ff00);
	            } else {
	                g.setColor(0xff0000);
	            }            
	        } else if (tileX == BluetoothController.cursor) {			//own team color
	            g.setColor(0x00ff00);
	        } else {
	            g.setColor(0xff0000);
	        }
	        final int opg = 16 * health / maxEnergy;
	        g.fillRect((screenX - 8), (screenY - 1 - 8), opg, 2);
	        g.setColor(0x0000ff);
	        final int r = 16 * energy / fullValue;
	        g.fillRect((screenX - 8), ((screenY - 3 - 8)), r, 2);
	    }
	}
}

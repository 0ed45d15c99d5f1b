/*
 * Models the units placed on the map grid, one class for every kind, chosen by actionType: flying
 * shells, pickups, inventory items, props and effects. The constructor picks the sprites and the
 * damage and speed values for each kind. advance moves flying units from tile to tile and calls
 * enterTile, which resolves what they meet on the shared SceneLoader.mapLayers grids. activate
 * switches a unit into its exploding, finished or taken state, animate steps sprite frames on
 * timers, and draw places the sprite relative to the TileMap scroll. All timing compares
 * Midlet.frameStart with timestamps stored on the unit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * state holds the life cycle: 0 for units that do not move, 1 for flying shells, 2 while the
 * explosion frames play, 3 once a unit is done, and 4 for a pickup taken in multiplayer. After
 * construction it is changed in activate, advance and animate.
 */
public final class GameUnit extends Entity {
	/**
	 * offsetX and offsetY are the pixel offsets that draw adds to the tile position. subPosX and
	 * subPosY hold the distance travelled from the start tile: in pixels for straight flight, and
	 * in hundredths of a pixel for kind 32.
	 */
	public int offsetX, offsetY, subPosX, subPosY;
	/**
	 * Up to four units that reached this unit's tile on layer 2 while it held it. enterTile fills
	 * the slots from index 3 down, and clears them when this unit claims a new free tile.
	 */
	public GameUnit[] waiting = new GameUnit[4];
	/**
	 * Milliseconds to cross one 16-pixel tile at targetSpeed 16, indexed by actionType, so only
	 * kinds 0 to 8 have an entry. advance divides the elapsed time by it.
	 */
	public static int[] tileTimes = { 450, 450, 450, 250, 300, 300, 100, 100, 100 };
	public byte state = 0;
	public long lastMoveTime = 0L;
	public int step = 0;
	public boolean armed = false;
	/**
	 * Set to the frame clock when the unit is created, and again when a pickup is taken in
	 * multiplayer.
	 */
	public long takenTime = Midlet.frameStart;
	/**
	 * Milliseconds, 30 seconds by default. The shown code only tests it against -1, which keeps
	 * kinds 12 and 15 out of state 4 even in multiplayer.
	 */
	public long respawnDelay = 30000L;
	/**
	 * Timestamp for the frame timers in animate that do not use lastAttackTime.
	 */
	private long lastActionTime = 0L;
	/**
	 * Timestamp for explosion frame steps. activate sets it, so the first explosion frame of a
	 * shell is held for more than 100 ms.
	 */
	public long lastAttackTime = 0L;
	/**
	 * Screen position computed by the last draw call.
	 */
	public short screenX, screenY;
	/**
	 * activate replaces sprite with expSprite when an explosion starts. Every kind that activate
	 * swaps this way builds an expSprite in the constructor.
	 */
	public Sprite sprite = null, expSprite = null;
	/**
	 * Drift per call for kind 32, in hundredths of a pixel. advance keeps driftX plus the size of
	 * driftY at 100.
	 */
	public int driftX, driftY;
	public boolean playerShot = false;

	/**
	 * Copies the position, index, slot and team into the inherited fields, then sets up the unit
	 * by kind. Kinds 0 to 8 get a shell sprite, an explosion sprite and damage values; 12 to 15,
	 * 24 and 25 take shared icon sprites; 16 to 23 use a gui_game frame and fill one itemCounts
	 * entry; 26 to 39 load prop and effect sprites. Kinds -1, 9, 10 and 11 get no sprite, and
	 * neither does any kind without a case.
	 */
	public GameUnit(byte kind, int x, int y, int index, int ownerSlot, int ownerTeam) {
		this.armed = false;
		this.actionType = kind;
		this.posX = x;
		this.posY = y;
		this.arrayIndex = index;
		this.teamSlot = ownerSlot;
		this.team = ownerTeam;

		short i = 4;
		while (--i >= 0) {
			this.waiting[i] = null;
		}

		switch (this.actionType) {
		case -1:
		case 9:
		case 10:
		case 11:
			break;
		case 0: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[2]);
			this.sprite = new Sprite(img, GameData.shellBounds[0], GameData.shellFrames[0]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBlink);
			// healthPercent plus armorPercent is the damage enterTile subtracts from a struck
			// prop; here that is 35 + 35 = 70.
			this.healthPercent = 35;
			this.armorPercent = this.healthPercent;
			// State 1 lets advance move the shell. targetSpeed 16 with tileTimes[0] of 450 covers
			// one tile every 450 ms.
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 0;
			break;
		}
		case 1: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[8]);
			this.sprite = new Sprite(img, GameData.shellBounds[1], GameData.shellFrames[1]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.healthPercent = 30;
			this.armorPercent = this.healthPercent;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 0;
			break;
		}
		case 2: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[7]);
			this.sprite = new Sprite(img, GameData.shellBounds[2], GameData.shellFrames[2]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			// 90 + 90 = 180 damage, enough to destroy in one hit the props built below with 70
			// health.
			this.healthPercent = 90;
			this.armorPercent = this.healthPercent;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 0;
			break;
		}
		case 3: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[1]);
			this.sprite = new Sprite(img, GameData.shellBounds[3], GameData.shellFrames[3]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.healthPercent = 45;
			this.armorPercent = this.healthPercent;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 0;
			break;
		}
		case 4: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[0]);
			this.sprite = new Sprite(img, GameData.shellBounds[4], GameData.shellFrames[4]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.armorPercent = 80;
			// A right shift by 2 divides by four, so health is 80 / 4 = 20 and the total damage is
			// 100.
			this.healthPercent = this.armorPercent >> 2;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 50;
			break;
		}
		case 5: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[6]);
			// A single-frame sprite that spans the whole image, with setHalfSize given half its
			// width and height.
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healthPercent = 80;
			// Armor is 80 >> 2 = 20, the reverse split of kind 4, giving the same total of 100.
			this.armorPercent = this.healthPercent >> 2;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 50;
			break;
		}
		case 6: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[5]);
			this.sprite = new Sprite(img, GameData.shellBounds[5], GameData.shellFrames[5]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqFade);
			// Kind 6 deals no damage: both values are 0.
			this.healthPercent = 0;
			this.armorPercent = this.healthPercent;
			this.state = 1;
			this.targetSpeed = 16;
			this.speedPercent = 100;
			this.slowdown = 0;
			break;
		}
		case 7: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[4]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqFade);
			this.healthPercent = 0;
			this.armorPercent = 0;
			this.state = 1;
			// Kinds 7 and 8 start in state 1 with targetSpeed 0, so subPosX and subPosY stay 0 and
			// advance keeps them on their start tile. activate removes them from layer 0 rather
			// than layer 2.
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 8: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[3]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			// 180 + 180 = 360 damage.
			this.healthPercent = 180;
			this.armorPercent = this.healthPercent;
			this.state = 1;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 50;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 12: {
			// Assigned by reference, so all units of kinds 12 to 15, 24 and 25 share one Sprite
			// per kind, including its frame and position. draw sets the position just before
			// drawing, and setHalfSize here changes the shared object.
			this.sprite = GameScreen.iconSprites[0];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.armorPercent = 33;
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 15: {
			this.sprite = GameScreen.iconSprites[1];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.healthPercent = 33;
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 14: {
			this.sprite = GameScreen.iconSprites[2];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.speedBoost = 2;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 13: {
			this.sprite = GameScreen.iconSprites[3];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.lives = 1;
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 24: {
			this.sprite = GameScreen.iconSprites[4];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.reloadBoost = 2;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 25: {
			this.sprite = GameScreen.iconSprites[5];
			this.healthPercent = 0;
			this.armorPercent = 0;
			this.speedPercent = 0;
			break;
		}
		case 16: {
			// Inventory items use frames of the gui_game strip; frames 3 to 10 match kinds 16 to
			// 23.
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(3);
			// The itemCounts index is the kind minus 15, so kinds 16 to 23 fill entries 1 to 8;
			// here the value is 150.
			itemCounts[1] = 150;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 17: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(4);
			itemCounts[2] = 10;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 18: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(5);
			itemCounts[3] = 100;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 50;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 19: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(6);
			itemCounts[4] = 50;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 20: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(7);
			itemCounts[5] = 50;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 21: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(8);
			itemCounts[6] = 5;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 22: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(9);
			itemCounts[7] = 5;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 23: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(10);
			itemCounts[8] = 10;
			this.state = 0;
			this.flightDirection = 4;
			this.targetSpeed = 0;
			this.speedPercent = 0;
			this.slowdown = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 26: {
			// Kinds 26 to 29 get a prop sprite on its first frame and an explosion made from the
			// single image objectNames[10], the same image that kind 36 draws.
			Image img = ImageCache.getCachedImage(GameData.objectNames[0]);
			this.sprite = new Sprite(img, GameData.objectBounds[0], GameData.objectFrames[0]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.expSprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.expSprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 27: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[1]);
			this.sprite = new Sprite(img, GameData.objectBounds[1], GameData.objectFrames[1]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.expSprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.expSprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 28: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[2]);
			this.sprite = new Sprite(img, GameData.objectBounds[2], GameData.objectFrames[2]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.expSprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.expSprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 29: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[5]);
			this.sprite = new Sprite(img, GameData.objectBounds[5], GameData.objectFrames[5]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.expSprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.expSprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.speedPercent = 0;
			// Kinds 29 to 31 sit 16 pixels down in the tile instead of 8.
			this.offsetY = 16;
			this.offsetX = 8;
			break;
		}
		case 30: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[6]);
			this.sprite = new Sprite(img, GameData.objectBounds[6], GameData.objectFrames[6]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healthPercent = 70;
			this.speedPercent = 0;
			this.offsetY = 16;
			this.offsetX = 8;
			break;
		}
		case 31: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[7]);
			this.sprite = new Sprite(img, GameData.objectBounds[7], GameData.objectFrames[7]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healthPercent = 70;
			this.speedPercent = 0;
			this.offsetY = 16;
			this.offsetX = 8;
			break;
		}
		case 32: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[8]);
			this.sprite = new Sprite(img, GameData.objectBounds[8], GameData.objectFrames[8]);
			// Kind 32 starts in state 0 with zero drift. advance drifts it only while state is 1,
			// and ends it otherwise.
			this.sprite.setFrame(0);
			break;
		}
		case 33: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[3]);
			this.sprite = new Sprite(img, GameData.objectBounds[3], GameData.objectFrames[3]);
			this.sprite.setFrame(0);
			this.speedPercent = 0;
			// Kind 33 sits 12 pixels down in the tile.
			this.offsetY = 12;
			this.offsetX = 8;
			break;
		}
		case 34: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[4]);
			this.sprite = new Sprite(img, GameData.objectBounds[4], GameData.objectFrames[4]);
			this.sprite.setFrame(0);
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 35: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[9]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			// Kinds 35 and 38 use a zero half size and zero offsets, unlike the 8-pixel offsets of
			// most kinds.
			this.sprite.setHalfSize((short) 0, (short) 0);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healthPercent = 70;
			this.speedPercent = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		}
		case 36: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.speedPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 37: {
			Image img = ImageCache.getCachedImage("fire1");
			this.sprite = new Sprite(img, GameData.fire1Bounds, GameData.fire1Frames);
			this.speedPercent = 0;
			// Java's % keeps the sign of nextInt, so the remainder is -1, 0 or 1 and each offset
			// lands on 7, 8 or 9 pixels.
			this.offsetY = 8 + BattleUnit.random.nextInt() % 2;
			this.offsetX = 8 + BattleUnit.random.nextInt() % 2;
			break;
		}
		case 38: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[11]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) 0, (short) 0);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healthPercent = 70;
			this.speedPercent = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		}
		case 39: {
			Image img = ImageCache.getCachedImage("fire2");
			this.sprite = new Sprite(img, GameData.fire2Bounds, GameData.fire2Frames);
			this.speedPercent = 0;
			this.offsetY = 8 + BattleUnit.random.nextInt() % 2;
			this.offsetX = 8 + BattleUnit.random.nextInt() % 2;
		}
		}

	}

	/**
	 * Zeroes the damage and speed values, so an activated unit deals no further damage through
	 * enterTile and gains no distance in advance. It also puts both offsets back to 8, half of a
	 * 16-pixel tile.
	 */
	private void reset() {
		this.healthPercent = 0;
		this.armorPercent = 0;
		this.speedPercent = 0;
		this.targetSpeed = 0;
		this.healthPercent = 0;
		this.offsetX = 8;
		this.offsetY = 8;
	}

	/**
	 * Switches the unit into its after-contact state. Shells 0 to 8 take the explosion sprite in
	 * state 2 and move onto layer 3 or 4. Pickups and items either go to state 4 in multiplayer
	 * and leave layer 0, or go to state 3 on layer 3. Props 26 to 31, 35 and 38 only start their
	 * explosion. reset runs afterwards except in state 4, so a taken pickup keeps its values.
	 */
	public final void activate() {
		switch (this.actionType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			this.state = 2;
			this.sprite = this.expSprite;
			// Starts the explosion timer that animate checks every 100 ms.
			this.lastAttackTime = Midlet.frameStart;
			if (this.state != 4) {
				// Kinds 7 and 8 are removed from layer 0 and stored on layer 3. The other shells
				// are removed from layer 2, where advance and enterTile keep them, and stored on
				// layer 4.
				if (this.actionType == 7 || this.actionType == 8) {
					SceneLoader.mapLayers[3][this.posX][this.posY] = this;
					SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				} else {
					SceneLoader.mapLayers[4][this.posX][this.posY] = this;
					SceneLoader.mapLayers[2][this.posX][this.posY] = null;
				}
			}
			SceneLoader.spawnSmokeNear(this.posX, this.posY);
			break;
		case 12:
		case 15:
			// A respawnDelay of -1 sends kinds 12 and 15 to state 3 even in multiplayer.
			if (GameScreen.multiplayer && this.respawnDelay != -1L) {
				this.state = 4;
				SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				this.takenTime = Midlet.frameStart;
			} else {
				this.state = 3;
			}
			if (this.state != 4) {
				SceneLoader.mapLayers[3][this.posX][this.posY] = this;
			}
			SceneLoader.mapLayers[0][this.posX][this.posY] = null;
			break;
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
			// Kinds 13, 14 and 16 to 24 go to state 4 in any multiplayer game, with no
			// respawnDelay check.
			if (GameScreen.multiplayer) {
				this.state = 4;
				SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				this.takenTime = Midlet.frameStart;
			} else {
				this.state = 3;
			}
			if (this.state != 4) {
				SceneLoader.mapLayers[3][this.posX][this.posY] = this;
			}
			SceneLoader.mapLayers[0][this.posX][this.posY] = null;
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 35:
		case 38:
			// Props keep their map cells; only the sprite, the timer and the state change. reset
			// then clears their damage values and sets both offsets to 8, including the 16 used by
			// kinds 29 to 31.
			this.sprite = this.expSprite;
			this.lastAttackTime = Midlet.frameStart;
			this.state = 2;
			break;
		// These kinds, and any kind not listed, keep their state, but reset still runs unless the
		// state is already 4.
		case 9:
		case 10:
		case 11:
		case 32:
		case 33:
		case 34:
		case 36:
		case 37:
		case 39:
		default:
			break;
		}

		// Skipped in state 4, so a taken pickup keeps its stat values.
		if (this.state != 4) {
			this.reset();
		}
	}

	/**
	 * Resolves the tile this unit has just reached; positions outside the map, at or past mapWidth
	 * or mapHeight, do nothing. A prop of kind 26 to 31, 35 or 38 on layer 0 that is not already
	 * exploding takes damage, and the unit explodes. Otherwise a blocking or lost tile makes the
	 * unit explode. A free tile either queues the unit behind the one already on layer 2 or gives
	 * layer 2 to it.
	 */
	public final void enterTile() {
		if (this.posX >= 0 && this.posX < SceneLoader.mapWidth && this.posY >= 0 && this.posY < SceneLoader.mapHeight) {
			GameUnit target;
			if ((target = (GameUnit) SceneLoader.mapLayers[0][this.posX][this.posY]) != null && target.state != 2
					&& (target.actionType == 26 || target.actionType == 27 || target.actionType == 28 || target.actionType == 29 || target.actionType == 30 || target.actionType == 31
							|| target.actionType == 35 || target.actionType == 38)) {
				// The damage is the shell's health plus armor. For example, a kind 2 shell (90 +
				// 90) against a prop with 70 leaves -110, so the prop is activated below.
				target.healthPercent -= this.healthPercent + this.armorPercent;
				// Only kinds 26 to 29 count toward objectsDestroyed, and only in single-player.
				// The count is taken on any hit, before checking whether the prop survived.
				if ((target.actionType == 26 || target.actionType == 27 || target.actionType == 28 || target.actionType == 29) && !GameScreen.multiplayer) {
					GameScreen.objectsDestroyed++;
				}

				// The shell explodes before the prop's health is checked. activate also runs
				// reset, so the shell's own damage is zero afterwards.
				this.activate();
				// With role 1 the event is sent through BluetoothController with record code 40,
				// unless activate left the unit in state 4.
				if (this.state != 4 && GameScreen.multiplayer && BluetoothController.role == 1) {
					BluetoothController.sendRecord((byte) this.teamSlot, this.posX, this.posY, this.selectedSlot, this.arrayIndex, this.flightDirection, (byte) 40, (byte) this.team);
				}
				if (target.healthPercent <= 0) {
					target.activate();
					return;
				}
			} else {
				// A nonzero hitTile stops the shell. A tileRate of zero, with a tileTransition
				// other than 125, also ends it and counts as a miss.
				boolean blocked = SceneLoader.hitTile(this.posX, this.posY) != 0;
				boolean lostTile = SceneLoader.tileRate(this.posX, this.posY) == 0 && SceneLoader.tileTransition(this.posX, this.posY) != 125;

				if (!blocked && lostTile) {
					// A miss is counted here and also falls into the explosion branch below,
					// because lostTile fails the free-tile test.
					GameScreen.shotsMissed++;
				}

				if (!blocked && !lostTile) {
					GameUnit occupant;
					// Another unit holds layer 2 here, so this unit is put in that unit's first
					// free waiting slot, scanning from index 3 down, and is not placed on the map.
					// If all four slots are taken, this method stores it nowhere.
					if ((occupant = (GameUnit) SceneLoader.mapLayers[2][this.posX][this.posY]) != null) {
						// queue behind the unit already on this tile
						int i = 4;
						while (--i >= 0) {
							if (occupant.waiting[i] == null) {
								occupant.waiting[i] = this;
								return;
							}
						}

						return;
					}

					// The tile is free: claim layer 2 and empty this unit's own queue of units
					// that joined it on an earlier tile.
					SceneLoader.mapLayers[2][this.posX][this.posY] = this;
					target = this;
					short i = 4;
					while (--i >= 0) {
						if (target.waiting[i] != null) {
							target.waiting[i] = null;
						}
					}
				} else {
					this.activate();
					if (this.state != 4 && GameScreen.multiplayer && BluetoothController.role == 1) {
						BluetoothController.sendRecord((byte) this.teamSlot, this.posX, this.posY, this.selectedSlot, this.arrayIndex, this.flightDirection, (byte) 40, (byte) this.team);
						return;
					}
				}
			}
		}

	}

	/**
	 * Steps a unit for the current frame and returns 2 while it goes on, or 0 when it has just
	 * ended. Kind 32 drifts freely. Other units in state 1 fly straight along flightDirection,
	 * where -8 raises posX, 0 raises posY, 4 lowers posY and 8 lowers posX; other values leave
	 * them where they are. Units in state 2 end once the last frame of their sequence is showing.
	 */
	public final int advance() {
		if (this.actionType == 32) {
			if (this.state == 1) {
				// Every 1.2 seconds driftX changes by -7 to 7, and driftY is rebuilt as 100 -
				// driftX with its previous sign, so driftX 3 gives driftY 97 or -97. driftY starts
				// at 0, so it first comes out positive.
				if (Midlet.frameStart - this.lastMoveTime > 1200L) {
					boolean wasNegative = this.driftY < 0;
					this.driftX += BattleUnit.random.nextInt() % 8;
					this.driftY = 100 - this.driftX;
					this.driftY = wasNegative ? -this.driftY : this.driftY;
					this.lastMoveTime = Midlet.frameStart;
				}

				// posX is derived from subPosX before this call's drift is added. subPosX is in
				// hundredths of a pixel, so 1600 units make one 16-pixel tile; subPosX 3300 gives
				// startX + 2.
				if (this.posX >= 0 && this.posY >= 0 && this.posX <= SceneLoader.mapWidth && this.posY <= SceneLoader.mapHeight) {
					this.posX = this.startX + this.subPosX / 16 / 100;
					this.posY = this.startY + this.subPosY / 16 / 100;
					if (this.posX < 0 || this.posY < 0 || this.posX > SceneLoader.mapWidth || this.posY > SceneLoader.mapHeight) {
						this.state = 3;
					}

					this.subPosX += this.driftX;
					this.subPosY += this.driftY;
					// The offsets use the updated subposition while posX still reflects the old
					// one. So subPosX 3199 (posX startX + 1) plus a drift of 3 gives 3202 and an
					// offset of 32 - 16 = 16 until the next call.
					this.offsetX = this.subPosX / 100 - (this.posX - this.startX) * 16;
					this.offsetY = this.subPosY / 100 - (this.posY - this.startY) * 16;
				} else {
					this.state = 3;
				}

				return 2;
			} else {
				this.state = 3;
				return 0;
			}
		} else {
			if (this.state == 1) {
				switch (this.flightDirection) {
				case -8:
					if (this.posX <= SceneLoader.mapWidth) {
						// The tile step is taken from the previous call's subPosX, so the unit
						// changes tile one call after it crosses a 16-pixel boundary. subPosX 0
						// forces the update on the first call, so the start tile is entered.
						if (this.subPosX / 16 != this.step || this.subPosX == 0) {
							this.step = this.subPosX / 16;
							// The old cell on layer 2 is cleared before posX moves, and enterTile
							// then claims the new one.
							SceneLoader.mapLayers[2][this.posX][this.posY] = null;
							this.posX = this.startX + this.step;
							if (this.posX >= SceneLoader.mapWidth) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								// With role 2 the unit is only placed on layer 2. enterTile, and
								// with it damage, misses and explosions, runs only where the role
								// is not 2.
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.enterTile();
								}
							}
						}

						// The distance is recomputed from the total time since lastMoveTime, not
						// added up. Kind 3, with targetSpeed 16 and tileTimes 250, gives 600 * 16
						// / 250 = 38 pixels after 600 ms, which becomes step 2 on the next call.
						this.subPosX = (int) ((Midlet.frameStart - this.lastMoveTime) * this.targetSpeed / tileTimes[this.actionType]);
						// Once an explosion has started, the offset keeps the 8 that reset set.
						if (this.state != 2) {
							// The offset within the current tile: subPosX 38 at step 2 gives 38 -
							// 32 = 6.
							this.offsetX = this.subPosX - this.step * 16;
						}
						break;
					}

					this.state = 3;
					break;
				case 0:
					if (this.posY <= SceneLoader.mapHeight) {
						if (this.subPosY / 16 != this.step || this.subPosY == 0) {
							this.step = this.subPosY / 16;
							SceneLoader.mapLayers[2][this.posX][this.posY] = null;
							this.posY = this.startY + this.step;
							if (this.posY >= SceneLoader.mapHeight) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.enterTile();
								}
							}
						}

						this.subPosY = (int) ((Midlet.frameStart - this.lastMoveTime) * this.targetSpeed / tileTimes[this.actionType]);
						if (this.state != 2) {
							this.offsetY = this.subPosY - this.step * 16;
						}
						break;
					}

					this.state = 3;
					break;
				case 4:
					if (this.posY >= 0) {
						if (this.subPosY / 16 != this.step || this.subPosY == 0) {
							this.step = this.subPosY / 16;
							SceneLoader.mapLayers[2][this.posX][this.posY] = null;
							this.posY = this.startY - this.step;
							if (this.posY < 0) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.enterTile();
								}
							}
						}

						this.subPosY = (int) ((Midlet.frameStart - this.lastMoveTime) * this.targetSpeed / tileTimes[this.actionType]);
						if (this.state != 2) {
							// Toward lower posY the offset counts back from the far edge as (step
							// + 1) * 16 - subPosY; step 1 and subPosY 20 give 12.
							this.offsetY = -(this.subPosY - (this.step + 1) * 16);
						}
						break;
					}

					this.state = 3;
					break;
				case 8:
					if (this.posX >= 0) {
						if (this.subPosX / 16 != this.step || this.subPosX == 0) {
							this.step = this.subPosX / 16;
							SceneLoader.mapLayers[2][this.posX][this.posY] = null;
							this.posX = this.startX - this.step;
							if (this.posX < 0) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.enterTile();
								}
							}
						}

						this.subPosX = (int) ((Midlet.frameStart - this.lastMoveTime) * this.targetSpeed / tileTimes[this.actionType]);
						if (this.state != 2) {
							// As for direction 4: step 0 and subPosX 5 give an offset of 16 - 5 =
							// 11.
							this.offsetX = -(this.subPosX - (this.step + 1) * 16);
						}
						break;
					}

					this.state = 3;
				}

				return 2;
			} else {
				// For an exploding shell this is the expSprite swapped in by activate. The unit
				// ends once that sprite shows the last frame of its sequence.
				if (this.state == 2) {
					if (this.sprite.frameIndex + 1 < this.sprite.sequence.length) {
						return 2;
					}
					this.state = 3;
					return 0;
				}
				// States 0, 3 and 4 are left unchanged and report 2.
				return 2;
			}
		}
	}

	/**
	 * Advances the given sprite on per-kind timers, and turns state 2 into 3 when nextFrame
	 * returns true. It flags the game for redraw on every call, even when no frame changed.
	 */
	public final void animate(Sprite anim) {
		switch (this.actionType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			// Shells and items 16 to 21 step only in state 2, one frame per 100 ms, timed from the
			// lastAttackTime that activate sets.
			if (this.state == 2 && Midlet.frameStart - this.lastAttackTime > 100L) {
				if (anim.nextFrame()) {
					this.state = 3;
				}
				this.lastAttackTime = Midlet.frameStart;
			}
			break;
		case 12:
		case 13:
		case 14:
		case 15:
		case 24:
		case 35:
		case 38:
			// Pickups and kinds 35 and 38 step every 120 ms: in state 2 until the sequence ends,
			// and in every other state except 3.
			if (Midlet.frameStart - this.lastActionTime > 120L) {
				if (this.state == 2) {
					if (anim.nextFrame()) {
						this.state = 3;
					}
				} else if (this.state != 3) {
					anim.nextFrame();
				}
				this.lastActionTime = Midlet.frameStart;
			}
			break;
		case 33:
		case 34:
		case 26:
		case 27:
		case 28:
		case 29:
			// Steps only in state 0, one frame per 480 ms, so this case no longer steps props 26
			// to 29 once activate puts them in state 2.
			if (this.state == 0 && Midlet.frameStart - this.lastActionTime > 480L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
			break;
		case 30:
			// In state 2, each 120 ms tick steps once and, if the sequence has not ended, steps a
			// second time; when it ends, the timer is left as it was. Outside state 2 a 240 ms
			// timer steps the frames.
			if (this.state == 2 && Midlet.frameStart - this.lastActionTime > 120L) {
				if (anim.nextFrame()) {
					this.state = 3;
				} else {
					anim.nextFrame();
					this.lastActionTime = Midlet.frameStart;
				}
			} else if (Midlet.frameStart - this.lastActionTime > 240L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
			break;
		case 31:
			// The same as kind 30, but with a 180 ms timer outside state 2.
			if (this.state == 2 && Midlet.frameStart - this.lastActionTime > 120L) {
				if (anim.nextFrame()) {
					this.state = 3;
				} else {
					anim.nextFrame();
					this.lastActionTime = Midlet.frameStart;
				}
			} else if (Midlet.frameStart - this.lastActionTime > 180L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
			break;
		case 32:
		case 37:
		case 39:
			// Kinds 32, 37 and 39 step every 240 ms in any state.
			if (Midlet.frameStart - this.lastActionTime > 240L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
		}

		Game.needsRedraw = true;
	}

	/**
	 * The tile position times 16, minus the map scroll, plus the in-tile offset, cut to short:
	 * posX 5, scrollX 40 and offsetX 8 give 80 - 40 + 8 = 48.
	 */
	public final void draw(Graphics graphics) {
		this.screenX = (short) (this.posX * 16 - TileMap.scrollX + this.offsetX);
		this.screenY = (short) (this.posY * 16 - TileMap.scrollY + this.offsetY);
		this.sprite.setPosition(this.screenX, this.screenY);
		this.sprite.draw(graphics);
	}
}

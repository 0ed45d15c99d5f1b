package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameUnit extends Entity {
	public int offsetX, offsetY, subPosX, subPosY;
	public GameUnit[] waiting = new GameUnit[4];
	public static int[] speeds = { 450, 450, 450, 250, 300, 300, 100, 100, 100 };
	public byte state = 0;
	public long lastMoveTime = 0L;
	public int step = 0;
	public boolean alive = false;
	public long doneTime = Midlet.frameStart;
	public long lifeTime = 30000L;
	private long lastActionTime = 0L;
	public long lastAttackTime = 0L;
	public short screenX, screenY;
	public Sprite sprite = null, expSprite = null;
	public int wobble, drift;
	public boolean flagged = false;

	public GameUnit(byte unitType, int col, int row, int prevRow, int charCol, int slotIndex) {
		this.alive = false;
		this.actionType = unitType;
		this.posX = col;
		this.posY = row;
		this.prevTileX = prevRow;
		this.tileY = charCol;
		this.tileX = slotIndex;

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
			this.healAmount = 35;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 0;
			break;
		}
		case 1: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[8]);
			this.sprite = new Sprite(img, GameData.shellBounds[1], GameData.shellFrames[1]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.healAmount = 30;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 0;
			break;
		}
		case 2: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[7]);
			this.sprite = new Sprite(img, GameData.shellBounds[2], GameData.shellFrames[2]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healAmount = 90;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 0;
			break;
		}
		case 3: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[1]);
			this.sprite = new Sprite(img, GameData.shellBounds[3], GameData.shellFrames[3]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.healAmount = 45;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 0;
			break;
		}
		case 4: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[0]);
			this.sprite = new Sprite(img, GameData.shellBounds[4], GameData.shellFrames[4]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqPop);
			this.progress = 80;
			this.healAmount = this.progress >> 2;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 50;
			break;
		}
		case 5: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[6]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healAmount = 80;
			this.progress = this.healAmount >> 2;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 50;
			break;
		}
		case 6: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[5]);
			this.sprite = new Sprite(img, GameData.shellBounds[5], GameData.shellFrames[5]);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqFade);
			this.healAmount = 0;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 16;
			this.bonusPercent = 100;
			this.damageBonus = 0;
			break;
		}
		case 7: {
			Image img = ImageCache.getCachedImage(GameData.shellNames[4]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqFade);
			this.healAmount = 0;
			this.progress = 0;
			this.state = 1;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.healAmount = 180;
			this.progress = this.healAmount;
			this.state = 1;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 50;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 12: {
			this.sprite = GameScreen.iconSprites[0];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.progress = 33;
			this.bonusPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 15: {
			this.sprite = GameScreen.iconSprites[1];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.healAmount = 33;
			this.bonusPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 14: {
			this.sprite = GameScreen.iconSprites[2];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.slowFactor = 2;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 13: {
			this.sprite = GameScreen.iconSprites[3];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.coins = 1;
			this.bonusPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 24: {
			this.sprite = GameScreen.iconSprites[4];
			this.sprite.setHalfSize((short) (this.sprite.frameWidth >> 1), (short) (this.sprite.frameHeight >> 1));
			this.fastFactor = 2;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 25: {
			this.sprite = GameScreen.iconSprites[5];
			this.healAmount = 0;
			this.progress = 0;
			this.bonusPercent = 0;
			break;
		}
		case 16: {
			Image img = ImageCache.getCachedImage("gui_game");
			this.sprite = new Sprite(img, Config.guiBounds, Config.guiFrames);
			this.sprite.setFrame(3);
			itemCounts[1] = 150;
			this.state = 0;
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 50;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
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
			this.slotCount = 4;
			this.flagCounter = 0;
			this.bonusPercent = 0;
			this.damageBonus = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 26: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[0]);
			this.sprite = new Sprite(img, GameData.objectBounds[0], GameData.objectFrames[0]);
			this.sprite.setFrame(0);
			img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.expSprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.expSprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.bonusPercent = 0;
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
			this.bonusPercent = 0;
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
			this.bonusPercent = 0;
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
			this.bonusPercent = 0;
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
			this.healAmount = 70;
			this.bonusPercent = 0;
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
			this.healAmount = 70;
			this.bonusPercent = 0;
			this.offsetY = 16;
			this.offsetX = 8;
			break;
		}
		case 32: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[8]);
			this.sprite = new Sprite(img, GameData.objectBounds[8], GameData.objectFrames[8]);
			this.sprite.setFrame(0);
			break;
		}
		case 33: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[3]);
			this.sprite = new Sprite(img, GameData.objectBounds[3], GameData.objectFrames[3]);
			this.sprite.setFrame(0);
			this.bonusPercent = 0;
			this.offsetY = 12;
			this.offsetX = 8;
			break;
		}
		case 34: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[4]);
			this.sprite = new Sprite(img, GameData.objectBounds[4], GameData.objectFrames[4]);
			this.sprite.setFrame(0);
			this.bonusPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 35: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[9]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) 0, (short) 0);
			img = ImageCache.getCachedImage("exp");
			this.expSprite = new Sprite(img, GameData.expBounds, GameData.expFrames);
			this.expSprite.setSequence(GameData.seqBurst);
			this.healAmount = 70;
			this.bonusPercent = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		}
		case 36: {
			Image img = ImageCache.getCachedImage(GameData.objectNames[10]);
			this.sprite = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
			this.sprite.setHalfSize((short) (img.getWidth() / 2), (short) (img.getHeight() / 2));
			this.bonusPercent = 0;
			this.offsetX = 8;
			this.offsetY = 8;
			break;
		}
		case 37: {
			Image img = ImageCache.getCachedImage("fire1");
			this.sprite = new Sprite(img, GameData.fire1Bounds, GameData.fire1Frames);
			this.bonusPercent = 0;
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
			this.healAmount = 70;
			this.bonusPercent = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			break;
		}
		case 39: {
			Image img = ImageCache.getCachedImage("fire2");
			this.sprite = new Sprite(img, GameData.fire2Bounds, GameData.fire2Frames);
			this.bonusPercent = 0;
			this.offsetY = 8 + BattleUnit.random.nextInt() % 2;
			this.offsetX = 8 + BattleUnit.random.nextInt() % 2;
		}
		}

	}

	private void reset() {
		this.healAmount = 0;
		this.progress = 0;
		this.bonusPercent = 0;
		this.flagCounter = 0;
		this.healAmount = 0;
		this.offsetX = 8;
		this.offsetY = 8;
	}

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
			this.lastAttackTime = Midlet.frameStart;
			if (this.state != 4) {
				if (this.actionType == 7 || this.actionType == 8) {
					SceneLoader.mapLayers[3][this.posX][this.posY] = this;
					SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				} else {
					SceneLoader.mapLayers[4][this.posX][this.posY] = this;
					SceneLoader.mapLayers[2][this.posX][this.posY] = null;
				}
			}
			SceneLoader.spawnBonusNear(this.posX, this.posY);
			break;
		case 12:
		case 15:
			if (GameScreen.multiplayer && this.lifeTime != -1L) {
				this.state = 4;
				SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				this.doneTime = Midlet.frameStart;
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
			if (GameScreen.multiplayer) {
				this.state = 4;
				SceneLoader.mapLayers[0][this.posX][this.posY] = null;
				this.doneTime = Midlet.frameStart;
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
			this.sprite = this.expSprite;
			this.lastAttackTime = Midlet.frameStart;
			this.state = 2;
			break;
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

		if (this.state != 4) {
			this.reset();
		}
	}

	public final void occupy() {
		if (this.posX >= 0 && this.posX < SceneLoader.mapWidth && this.posY >= 0 && this.posY < SceneLoader.mapHeight) {
			GameUnit target;
			if ((target = (GameUnit) SceneLoader.mapLayers[0][this.posX][this.posY]) != null && target.state != 2
					&& (target.actionType == 26 || target.actionType == 27 || target.actionType == 28 || target.actionType == 29 || target.actionType == 30 || target.actionType == 31
							|| target.actionType == 35 || target.actionType == 38)) {
				target.healAmount -= this.healAmount + this.progress;
				if ((target.actionType == 26 || target.actionType == 27 || target.actionType == 28 || target.actionType == 29) && !GameScreen.multiplayer) {
					GameScreen.goldCount++;
				}

				this.activate();
				if (this.state != 4 && GameScreen.multiplayer && BluetoothController.role == 1) {
					BluetoothController.sendRecord((byte) this.tileY, this.posX, this.posY, this.selectedSlot, this.prevTileX, this.slotCount, (byte) 40, (byte) this.tileX);
				}
				if (target.healAmount <= 0) {
					target.activate();
					return;
				}
			} else {
				boolean blocked = SceneLoader.stepOnTile(this.posX, this.posY) != 0;
				boolean lostTile = SceneLoader.tileRate(this.posX, this.posY) == 0 && SceneLoader.tileTransition(this.posX, this.posY) != 125;

				if (!blocked && lostTile) {
					GameScreen.losses++;
				}

				if (!blocked && !lostTile) {
					GameUnit occupant;
					if ((occupant = (GameUnit) SceneLoader.mapLayers[2][this.posX][this.posY]) != null) {
						// queue behind the unit already on this tile
						int slot = 4;
						while (--slot >= 0) {
							if (occupant.waiting[slot] == null) {
								occupant.waiting[slot] = this;
								return;
							}
						}

						return;
					}

					SceneLoader.mapLayers[2][this.posX][this.posY] = this;
					target = this;
					short slot = 4;
					while (--slot >= 0) {
						if (target.waiting[slot] != null) {
							target.waiting[slot] = null;
						}
					}
				} else {
					this.activate();
					if (this.state != 4 && GameScreen.multiplayer && BluetoothController.role == 1) {
						BluetoothController.sendRecord((byte) this.tileY, this.posX, this.posY, this.selectedSlot, this.prevTileX, this.slotCount, (byte) 40, (byte) this.tileX);
						return;
					}
				}
			}
		}

	}

	public final int advance() {
		if (this.actionType == 32) {
			if (this.state == 1) {
				if (Midlet.frameStart - this.lastMoveTime > 1200L) {
					boolean wasNegative = this.drift < 0;
					this.wobble += BattleUnit.random.nextInt() % 8;
					this.drift = 100 - this.wobble;
					this.drift = wasNegative ? -this.drift : this.drift;
					this.lastMoveTime = Midlet.frameStart;
				}

				if (this.posX >= 0 && this.posY >= 0 && this.posX <= SceneLoader.mapWidth && this.posY <= SceneLoader.mapHeight) {
					this.posX = this.comboCount + this.subPosX / 16 / 100;
					this.posY = this.hitCount + this.subPosY / 16 / 100;
					if (this.posX < 0 || this.posY < 0 || this.posX > SceneLoader.mapWidth || this.posY > SceneLoader.mapHeight) {
						this.state = 3;
					}

					this.subPosX += this.wobble;
					this.subPosY += this.drift;
					this.offsetX = this.subPosX / 100 - (this.posX - this.comboCount) * 16;
					this.offsetY = this.subPosY / 100 - (this.posY - this.hitCount) * 16;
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
				switch (this.slotCount) {
				case -8:
					if (this.posX <= SceneLoader.mapWidth) {
						if (this.subPosX / 16 != this.step || this.subPosX == 0) {
							this.step = this.subPosX / 16;
							SceneLoader.mapLayers[2][this.posX][this.posY] = null;
							this.posX = this.comboCount + this.step;
							if (this.posX >= SceneLoader.mapWidth) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.occupy();
								}
							}
						}

						this.subPosX = (int) ((Midlet.frameStart - this.lastMoveTime) * this.flagCounter / speeds[this.actionType]);
						if (this.state != 2) {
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
							this.posY = this.hitCount + this.step;
							if (this.posY >= SceneLoader.mapHeight) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.occupy();
								}
							}
						}

						this.subPosY = (int) ((Midlet.frameStart - this.lastMoveTime) * this.flagCounter / speeds[this.actionType]);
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
							this.posY = this.hitCount - this.step;
							if (this.posY < 0) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.occupy();
								}
							}
						}

						this.subPosY = (int) ((Midlet.frameStart - this.lastMoveTime) * this.flagCounter / speeds[this.actionType]);
						if (this.state != 2) {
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
							this.posX = this.comboCount - this.step;
							if (this.posX < 0) {
								this.state = 3;
							} else {
								this.setPosition(this.posX, this.posY);
								if (BluetoothController.role == 2) {
									SceneLoader.mapLayers[2][this.posX][this.posY] = this;
								} else {
									this.occupy();
								}
							}
						}

						this.subPosX = (int) ((Midlet.frameStart - this.lastMoveTime) * this.flagCounter / speeds[this.actionType]);
						if (this.state != 2) {
							this.offsetX = -(this.subPosX - (this.step + 1) * 16);
						}
						break;
					}

					this.state = 3;
				}

				return 2;
			} else {
				if (this.state == 2) {
					if (this.sprite.frameIndex + 1 < this.sprite.sequence.length) {
						return 2;
					}
					this.state = 3;
					return 0;
				}
				return 2;
			}
		}
	}

	public final void attack(Sprite anim) {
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
			if (this.state == 0 && Midlet.frameStart - this.lastActionTime > 480L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
			break;
		case 30:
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
			if (Midlet.frameStart - this.lastActionTime > 240L) {
				anim.nextFrame();
				this.lastActionTime = Midlet.frameStart;
			}
		}

		Game.needsRedraw = true;
	}

	public final void draw(Graphics graphics) {
		this.screenX = (short) (this.posX * 16 - TileMap.mapX + this.offsetX);
		this.screenY = (short) (this.posY * 16 - TileMap.mapY + this.offsetY);
		this.sprite.setPosition(this.screenX, this.screenY);
		this.sprite.draw(graphics);
	}
}

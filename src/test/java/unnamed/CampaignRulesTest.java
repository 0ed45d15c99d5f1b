package unnamed;

import static org.junit.Assert.*;

import org.junit.*;

/** The rules the campaign rests on: mission rules, hits and pickups, path finding, the level and map files, the save record. */
public class CampaignRulesTest {
	@BeforeClass
	public static void start() {
		Phone.startToMenu(false);
	}

	/** Loads a mission as Continue does (Game state 120) and waits at its briefing, where the game thread only waits for a key. */
	static BattleUnit load(int mission) {
		// state 4 and levelIndex mission - 1 make Continue load that mission (missions count from
		// 1), with 10 lives.
		GameScreen.state = 4;
		GameScreen.statValue = 10;
		GameScreen.levelIndex = (short) (mission - 1);
		Game.continueGame();
		for (int i = 0; i < 250 && Game.missionStep != 2; i++) {
			Phone.sleep(20);
		}
		assertEquals(2, Game.missionStep);
		return SceneLoader.units[0][0];
	}

	/** One check of the running mission's rule (as done once a second): 3 = goes on, 21 = won, 22 = lost. */
	static int decide() {
		// Starts from a running mission (3) so the result shows only what checkWinCondition set.
		GameScreen.state = 3;
		SceneLoader.checkWinCondition();
		return GameScreen.state;
	}

	static void removeEnemies() {
		for (int g = 1; g < SceneLoader.units.length; g++) {
			for (int k = 0; k < SceneLoader.units[g].length; k++) {
				if (SceneLoader.units[g][k] != null) {
					SceneLoader.removeTank(SceneLoader.units[g][k]);
				}
			}
		}
	}

	static void remove(short[][] who) {
		for (int i = 0; i < who.length; i++) {
			// Columns 1 and 2 of each row are the group and the index into SceneLoader.units.
			SceneLoader.removeTank(SceneLoader.units[who[i][1]][who[i][2]]);
		}
	}

	static void moveTo(BattleUnit tank, short[] area) {
		// Only the cell is set; the pixel offsets stay as they are.
		tank.posX = area[0];
		tank.posY = area[1];
	}

	@Test
	public void killThemAllIsWonWhenNoEnemyIsLeftAndLostWhenThePlayerIsOutOfLives() {
		BattleUnit me = load(1);
		assertEquals(3, decide());
		removeEnemies();
		assertEquals(21, decide());
		me = load(1);
		me.health = 0;
		// Zero health with lives left keeps the mission going.
		assertEquals("a life is left: the tank comes back", 3, decide());
		me.lives = 0;
		assertEquals(22, decide());
	}

	@Test
	public void mustDieIsWonWhenTheListedTanksAreDestroyed() {
		load(2);
		// units[1][3] is not in mustDie, so removing it decides nothing.
		SceneLoader.removeTank(SceneLoader.units[1][3]); // not listed
		assertEquals(3, decide());
		remove(SceneLoader.mustDie);
		assertEquals(21, decide());
	}

	@Test
	public void insideXYWithKillThemAllNeedsTheEnemiesGoneAndThePlayerInTheArea() {
		BattleUnit me = load(3);
		moveTo(me, SceneLoader.insideArea);
		assertEquals(3, decide());
		removeEnemies();
		// Out of the area with no enemies left: still not won.
		me.posX = 0;
		assertEquals(3, decide());
		moveTo(me, SceneLoader.insideArea);
		assertEquals(21, decide());
	}

	@Test
	public void reachingTheAreaWinsMission9() {
		BattleUnit me = load(9);
		assertEquals(3, decide());
		moveTo(me, SceneLoader.insideArea);
		assertEquals(21, decide());
	}

	@Test
	public void timeLimitIsWonByLastingAndLostWhenAProtectedTankDies() {
		load(7);
		// 5000 ms left goes on, 500 ms is counted as having lasted.
		GameScreen.timeLeft = 5000;
		assertEquals(3, decide());
		GameScreen.timeLeft = 500;
		assertEquals(21, decide());
		load(4);
		GameScreen.timeLeft = 500;
		BattleUnit ally = SceneLoader.units[SceneLoader.aliveInTime[0][1]][SceneLoader.aliveInTime[0][2]];
		ally.lives = 0;
		ally.health = 0;
		assertEquals(22, decide());
		// Loaded again so the protected tank is alive, and lasting wins.
		load(4);
		GameScreen.timeLeft = 500;
		assertEquals(21, decide());
	}

	@Test
	public void dieInOutsideIsLostWhenAListedTankGetsInAndWonWhenAllAreDestroyed() {
		load(5);
		assertEquals(3, decide());
		moveTo(SceneLoader.units[SceneLoader.dieInOutsideWho[0][1]][SceneLoader.dieInOutsideWho[0][2]], SceneLoader.outsideArea);
		assertEquals(22, decide());
		load(5);
		remove(SceneLoader.dieInOutsideWho);
		assertEquals(21, decide());
	}

	@Test
	public void aHitWearsTheArmourFirstThenTheHealth() {
		BattleUnit me = load(1);
		int armour = me.armor, health = me.health;
		// Kind 0 is a shell; its armorPercent is what one hit costs.
		GameUnit shell = new GameUnit((byte) 0, 0, 0, -1, -1, -1);
		me.applyAction(shell);
		assertEquals(armour - shell.armorPercent, me.armor);
		assertEquals(health, me.health);
		assertEquals(me.armor * 100 / 150 + "", GameScreen.hudLabels[1].text);
		// A hit bigger than the armour left spills over: a 25-point shell would take these 10 from
		// the armour and 15 from the health.
		me.armor = 10;
		int taken = me.damageTaken;
		me.applyAction(shell);
		assertEquals(0, me.armor);
		assertEquals(health - (shell.armorPercent - 10), me.health);
		// The whole hit is counted, the armour part and the health part alike.
		assertEquals("damage taken: the armour and the health it cost", taken + shell.armorPercent, me.damageTaken);
		assertEquals(me.health * 100 / 150 + "", GameScreen.hudLabels[2].text);
	}

	@Test
	public void eachPickupChangesItsValue() {
		BattleUnit me = load(1);
		// Both zeroed so the +33 % starts from nothing: e.g. a maximum of 150 gives 49 by integer
		// division.
		me.armor = me.armorPercent = 0;
		me.applyAction(new GameUnit((byte) 12, 0, 0, -1, -1, -1));
		assertEquals("armour +33 %", me.maxArmor * 33 / 100, me.armor);
		me.health = 10;
		// healthPercent is kept in step with health, as the pickup reads both.
		me.healthPercent = 10 * me.maxHealthPercent / me.maxHealth;
		me.applyAction(new GameUnit((byte) 15, 0, 0, -1, -1, -1));
		assertEquals("health +33 %", 10 + me.maxHealth * 33 / 100, me.health);
		int lives = me.lives;
		me.applyAction(new GameUnit((byte) 13, 0, 0, -1, -1, -1));
		assertEquals("a life", lives + 1, me.lives);
		assertEquals(me.lives + "", GameScreen.hudLabels[0].text);
		me.applyAction(new GameUnit((byte) 14, 0, 0, -1, -1, -1));
		assertEquals("speed", 2, me.speedBoost);
		me.applyAction(new GameUnit((byte) 24, 0, 0, -1, -1, -1));
		assertEquals("reload", 2, me.reloadBoost);
		// Taking the reload boost sets the speed boost back to 1.
		assertEquals("one power-up at a time", 1, me.speedBoost);
		// Ammo kinds 16..23 fill and unlock weapon slots 1..8 (kind - 15).
		for (byte kind = 16; kind <= 23; kind++) {
			int before = me.itemCounts[kind - 15];
			GameUnit ammo = new GameUnit(kind, 0, 0, -1, -1, -1);
			me.applyAction(ammo);
			assertTrue(ammo.itemCounts[kind - 15] > 0);
			assertEquals(before + ammo.itemCounts[kind - 15], me.itemCounts[kind - 15]);
			assertTrue("weapon " + (kind - 15), me.unlockedSlots[kind - 15]);
		}
	}

	@Test
	public void pathFindingGoesRoundARock() {
		BattleUnit me = load(1);
		me.posX = 11; // below the rocks at 11..12, 16..17 of field_01.map
		me.posY = 18;
		// The cell straight above is blocked, so the path has to go round.
		assertEquals(0, SceneLoader.tileRate(11, 17));
		// From 11,18 to 11,15.
		PathFinder.pathQueue.addElement(new PathSearch(me, null, new int[][] { { 11, 18, 11, 15 } }, false));
		for (int i = 0; i < 100 && me.currentPath == null; i++) {
			Phone.sleep(20);
		}
		Path path = me.currentPath;
		assertEquals("round the left side", 6, path.size());
		assertEquals("11,15", path.xAt(5) + "," + path.yAt(5));
		for (int i = 1; i < path.size(); i++) {
			// Each step moves one cell across or down, onto a passable tile (rate above 0).
			assertEquals(1, Math.abs(path.xAt(i) - path.xAt(i - 1)) + Math.abs(path.yAt(i) - path.yAt(i - 1)));
			assertTrue(SceneLoader.tileRate(path.xAt(i), path.yAt(i)) > 0);
		}
	}

	@Test
	public void theLevelFileAndItsMapAreRead() {
		ResourceTable level = new ResourceTable(GameScreen.levelFiles[0], false);
		assertEquals("field_01.map", level.get("mapName"));
		assertEquals(1, level.getInt("killthemall", 0));
		BattleUnit me = load(1);
		assertEquals(24, SceneLoader.mapWidth);
		assertEquals("border wall", 5, TileMap.mapTiles[0][0][0]);
		assertEquals(0, SceneLoader.tileRate(0, 0));
		assertEquals(126, SceneLoader.tileTransition(0, 0));
		assertEquals(100, SceneLoader.tileRate(10, 20));
		assertEquals("rubble on the overlay", 45, TileMap.mapTiles[1][22][11]);
		assertEquals(0, SceneLoader.tileRate(11, 22));
		assertTrue("the AI plans through what shells can clear", SceneLoader.tileRateIfCleared(11, 22) > 0);
		assertEquals("10,21", me.posX + "," + me.posY);
		// after a map smaller than the view, the next map is not centred in it
		SceneLoader.mapView.loadMap(SceneLoader.mapName, ImageCache.getCachedImage(SceneLoader.tilesetName), null, 4, 4);
		me = load(1);
		// Both offsets must be 0, so their sum is checked.
		assertEquals(0, SceneLoader.mapView.screenOffsetX + SceneLoader.mapView.screenOffsetY);
		assertEquals(100, me.itemCounts[1]);
		assertEquals(2, SceneLoader.units[1].length);
		assertEquals("14,7", SceneLoader.units[1][0].posX + "," + SceneLoader.units[1][0].posY);
		assertEquals(16, SceneLoader.mapLayers[0][12][20].actionType);
		assertTrue(SceneLoader.killThemAll);
	}
}

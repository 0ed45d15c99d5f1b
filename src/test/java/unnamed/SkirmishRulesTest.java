package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules of a one-phone skirmish, in matches running on the real MIDlet (the first one after the start). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishRulesTest {
	@BeforeClass
	public static void start() {
		Phone.startToMenu(false);
	}

	@After
	public void toMenu() {
		// State 34 shows the results, which the left soft key leaves; during play the right soft
		// key asks to quit and FIRE confirms.
		if (Game.screenState == 12 && GameScreen.state == 34) {
			Phone.press(Phone.LEFT_SOFT);
		} else if (Game.screenState == 12) {
			Phone.press(Phone.RIGHT_SOFT);
			Phone.press(Phone.FIRE); // leave the match
		}
		// Every test ends at the main menu, where the next one starts.
		Phone.waitFor(8, 2000);
	}

	static void baseMatch() {
		SkirmishTest.toSettings(1);
		SkirmishTest.toTankChoice(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(121, 2000);
		SkirmishTest.play();
	}

	static boolean free(int point) {
		// A point is free when layer 1 holds nothing at its x, y.
		return SceneLoader.mapLayers[1][SceneLoader.respawnPoints[point][0]][SceneLoader.respawnPoints[point][1]] == null;
	}

	@Test
	public void aBotNextToThePlayerFightsIt() {
		// Unlocked, so the one-minute trial limit does not apply.
		Game.gameLocked = false;
		SkirmishTest.deathmatch();
		BattleUnit me = SceneLoader.units[0][0], bot = SceneLoader.units[1][0];
		int x = me.posX, y = me.posY;
		// The first pass looks at the tank's own cell, which it fills, then at x+1, x-1, y+1, y-1
		// until a cell is empty with a nonzero tile rate. If none is, y-1 is used unchecked.
		for (int d = 0; d < 4 && (SceneLoader.mapLayers[1][x][y] != null || SceneLoader.tileRate(x, y) == 0); d++) {
			x = me.posX + (d == 0 ? 1 : d == 1 ? -1 : 0);
			y = me.posY + (d == 2 ? 1 : d == 3 ? -1 : 0);
		}
		int armourAndHealth = me.armor + me.health;
		bot.relocate(x, y);
		// Waits up to 1500 × 20 ms = 30 s for any loss of armour or health.
		for (int i = 0; i < 1500 && me.armor + me.health == armourAndHealth; i++) {
			Phone.sleep(20);
		}
		assertNotNull("the bot has a tank to fight", bot.target);
		assertTrue("its shells hit", me.armor + me.health < armourAndHealth);
	}

	@Test
	public void respawnAtAnUnusedFreePointNeverTheLastOneAgain() throws Exception {
		Game.gameLocked = false;
		SkirmishTest.deathmatch();
		int a = 0, b = SceneLoader.respawnCount - 1;
		while (!free(a)) {
			a++;
		}
		while (!free(b)) {
			b--;
		}
		for (int i = 0; i < SceneLoader.respawnCount; i++) {
			// Every point but a and b counts as used.
			SceneLoader.respawnUsed[i] = i != a && i != b;
		}
		SceneLoader.chooseRespawnPointFree();
		int first = SceneLoader.respawnY;
		SceneLoader.chooseRespawnPointFree();
		// The order of the two picks is not fixed, so their y values are compared as a sum.
		assertEquals("the two unused points", SceneLoader.respawnPoints[a][1] + SceneLoader.respawnPoints[b][1], first + SceneLoader.respawnY);
		int lastX = SceneLoader.respawnX, lastY = SceneLoader.respawnY;
		SceneLoader.chooseRespawnPointFree(); // all used: all but the last are free again
		assertFalse(SceneLoader.respawnX == lastX && SceneLoader.respawnY == lastY);
		assertNull(SceneLoader.mapLayers[1][SceneLoader.respawnX][SceneLoader.respawnY]);
		// a map of a single point: that point is taken again, the search does not go on for ever
		while (!free(a)) {
			a = (a + 1) % SceneLoader.respawnCount;
		}
		short[] only = SceneLoader.respawnPoints[0] = SceneLoader.respawnPoints[a];
		SceneLoader.respawnCount = 1;
		SceneLoader.respawnUsed[0] = true;
		SceneLoader.respawnX = only[0];
		SceneLoader.respawnY = only[1];
		// A daemon thread, so a search that never ends fails the test after 2 s without keeping
		// the JVM alive.
		Thread pick = new Thread(SceneLoader::chooseRespawnPointFree);
		pick.setDaemon(true);
		pick.start();
		pick.join(2000);
		assertFalse("the search ends", pick.isAlive());
		assertEquals(only[0] + "," + only[1], SceneLoader.respawnX + "," + SceneLoader.respawnY);
	}

	@Test
	public void theTimeLimitEndsADeathmatchNoLimitNever() {
		Game.gameLocked = false;
		SkirmishTest.deathmatch();
		SceneLoader.timeLimit = 0; // no time limit
		// With no limit, a negative time left does not end the match; once the limit is set, the
		// same time left does.
		GameScreen.timeLeft = -5000;
		Phone.sleep(1500);
		assertEquals(3, GameScreen.state);
		SceneLoader.timeLimit = 60000;
		Phone.sleep(1500);
		assertEquals("time is up", 34, GameScreen.state);
	}

	@Test
	public void aDestroyedOwnBaseLetsTheOtherTeamWinEachTeamRespawnsOnItsSide() {
		Game.gameLocked = true;
		baseMatch();
		for (int i = 0; i < 5; i++) {
			SceneLoader.chooseRespawnPointFor((byte) 0);
			assertTrue("team A at the top", SceneLoader.respawnY <= 5);
			SceneLoader.chooseRespawnPointFor((byte) 1);
			assertTrue("team B at the bottom", SceneLoader.respawnY >= 26);
		}
		// The last unit of team A is its base.
		SceneLoader.units[0][SceneLoader.units[0].length - 1].health = 0;
		Phone.sleep(2500);
		assertEquals(34, GameScreen.state);
		assertEquals("team B wins", 1, GameScreen.outcome);
		for (int i = 0; i < 2; i++) { // team B's tanks
			assertNotNull("every score", GameScreen.killLabels[GameScreen.toIndex((byte) 1, (byte) i)]);
		}
	}

	@Test
	public void lockedBaseMatchStopsAfterAMinuteWithTheUnlock() {
		Game.gameLocked = true;
		baseMatch();
		// The locked game caps even a base match at 60000 ms.
		assertEquals(60000L, SceneLoader.timeLimit);
		GameScreen.timeLeft = 500;
		// 500 ms left ends the match within the 3 s wait; the right soft key then leaves the offer
		// screen (111).
		Phone.waitFor(111, 3000);
		Phone.press(Phone.RIGHT_SOFT);
	}
}

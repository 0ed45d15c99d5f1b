package unnamed;

import static org.junit.Assert.*;

import org.junit.*;

/** Missions won and lost, saves and continues, the end of the campaign. */
public class CampaignProgressTest {
	@BeforeClass
	public static void start() {
		// A later test here opens the Bluetooth menu. BlueCove's emulator is run in this JVM for
		// it.
		System.setProperty("bluecove.stack", "emulator");
		com.intel.bluetooth.EmulatorTestsHelper.startInProcessServer();
		Phone.startToMenu(false);
	}

	/** A shell strong enough for any tank, applied as a hit is. */
	static void destroy(BattleUnit tank) {
		Entity shell = new Entity();
		shell.actionType = 0;
		shell.armorPercent = 10000;
		tank.applyAction(shell);
	}

	static void waitForScreen(int state) {
		// Up to 1000 x 20 ms = 20 s.
		for (int i = 0; i < 1000 && GameScreen.state != state; i++) {
			Phone.sleep(20);
		}
		assertEquals(state, GameScreen.state);
	}

	/** Destroys every enemy of the running mission and waits for the wrecks and the mission-complete screen. */
	static void winMission() {
		boolean wreck = false;
		// Group 0 is the player's side, so enemies start at group 1.
		for (int g = 1; g < SceneLoader.units.length; g++) {
			for (int k = 0; k < SceneLoader.units[g].length; k++) {
				if (SceneLoader.units[g][k] != null) {
					destroy(SceneLoader.units[g][k]);
				}
			}
		}
		for (int i = 0; i < 1000 && GameScreen.state == 3; i++) {
			// Sampled while the mission still runs, since the wreck state may be gone before
			// screen 21.
			wreck |= SceneLoader.units[1][0] != null && SceneLoader.units[1][0].state == 40;
			Phone.sleep(20);
		}
		assertTrue("the tank burnt out as a wreck", wreck);
		waitForScreen(21);
	}

	@Test
	public void aWonMissionLeadsToTheNextAndALostOneToBuyingAContinue() {
		CampaignPlayTest.newGame();
		winMission();
		assertEquals(1, GameScreen.levelIndex);
		assertEquals("lives carried over", 10, GameScreen.statValue);
		Phone.press(Phone.LEFT_SOFT);
		BattleUnit me = CampaignPlayTest.briefingToPlay();
		assertEquals(GameScreen.levelFiles[1], GameScreen.currentLevelName);
		destroy(me);
		// Waits until a life is gone and the tank is in state 2 again.
		for (int i = 0; i < 1000 && (me.lives == 10 || me.state != 2); i++) {
			Phone.sleep(20);
		}
		assertEquals("a death costs a life", "9", GameScreen.hudLabels[0].text);
		me.lives = 0;
		destroy(me);
		waitForScreen(22);
		assertEquals(-1, GameScreen.statValue);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(113, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void theSavedGameContinuesOnceUnlockedAlsoAfterARestart() {
		CampaignPlayTest.newGame();
		winMission();
		int score = GameScreen.score;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		// a restart: nothing runs, the save record is read again
		GameScreen.state = 4;
		GameScreen.levelIndex = 0;
		GameScreen.statValue = 0;
		GameScreen.score = -1;
		GameScreen.slotCounts[1] = 0;
		Achievements.load();
		assertTrue(Game.hasSavedGame);
		// While locked, Continue stops at screen 111, which the right soft key leaves.
		Game.gameLocked = true;
		Phone.choose(0);
		Phone.waitFor(111, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.choose(1);
		Phone.choose(0);
		Phone.waitFor(19, 2000);
		Phone.choose(1); // keep the saved game
		Phone.waitFor(111, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Game.gameLocked = false;
		Phone.choose(0);
		BattleUnit me = CampaignPlayTest.briefingToPlay();
		assertEquals(GameScreen.levelFiles[1], GameScreen.currentLevelName);
		assertEquals(score, GameScreen.score);
		assertEquals(10, me.lives);
		assertEquals(100, me.itemCounts[1]);
		// a mission left for the menu goes on where it was
		CampaignPlayTest.drive(Phone.UP, me, 6, 19);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.choose(0);
		Phone.waitFor(12, 2000);
		assertEquals(3, GameScreen.state);
		assertSame(me, SceneLoader.units[0][0]);
		assertEquals(19, me.posY);
	}

	@Test
	public void continueAfterABluetoothLobbyStartsTheMissionAgainAsASinglePlayer() {
		CampaignPlayTest.newGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(2);
		Phone.waitFor(114, 3000);
		// The lobby sets localTeam to -1. Continue must reset it, as it is used as an index below.
		assertEquals(-1, BluetoothController.localTeam);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(117, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Game.gameLocked = false;
		Phone.choose(0);
		BattleUnit me = CampaignPlayTest.briefingToPlay();
		assertFalse(GameScreen.multiplayer);
		assertSame(me, SceneLoader.units[BluetoothController.localTeam][BluetoothController.localSlot]);
		me.lives = 0;
		destroy(me);
		waitForScreen(22);
	}

	@Test
	public void afterTheLastMissionTheAchievementsShowTheMedals() {
		CampaignPlayTest.newGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Game.gameLocked = false;
		GameScreen.state = 4;
		// levelIndex 34 is the last mission, 35.
		GameScreen.levelIndex = 34;
		Phone.choose(0);
		CampaignPlayTest.briefingToPlay();
		winMission();
		assertTrue("few continues used", Achievements.isUnlocked(2));
		Phone.press(Phone.LEFT_SOFT);
		waitForScreen(23);
		assertFalse("the campaign is over", Game.hasSavedGame);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(17, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.choose(3);
		Phone.waitFor(17, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A skirmish on one phone against bots, through the real MIDlet; each test goes on from the one before. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkirmishTest {
	@BeforeClass
	public static void start() {
		Phone.startToMenu(false);
	}

	/** Play, Skirmish, a mode (0 deathmatch, 1 base): to its match settings (Game 63 or 64). */
	static void toSettings(int mode) {
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(1);
		Phone.waitFor(62, 2000);
		Phone.choose(mode);
		// 63 for deathmatch settings, 64 for base settings.
		Phone.waitFor(63 + mode, 2000);
	}

	/** From the settings: a map of the mode's list, its information, then the tank choice (GameScreen 14). */
	static void toTankChoice(int map) {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(51, 2000);
		Phone.choose(map);
		Phone.waitFor(53, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(12, 2000);
		assertEquals(14, GameScreen.state);
	}

	/** The tank choice confirmed: loading (Game 60), then the match runs. */
	static void play() {
		Phone.press(Phone.LEFT_SOFT);
		// Allows up to 100 × 50 ms = 5 s of loading.
		for (int i = 0; i < 100 && GameScreen.state != 3; i++) {
			Phone.sleep(50);
		}
		assertEquals("playing", 3, GameScreen.state);
	}

	/** A deathmatch with the settings as they stand on the first map. */
	static void deathmatch() {
		toSettings(0);
		toTankChoice(0);
		play();
	}

	static String[] texts(Menu menu) throws Exception {
		// items is private to Menu, so it is read by reflection.
		Label[] items = (Label[]) Phone.field(Menu.class, menu, "items");
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].text;
		}
		return texts;
	}

	@Test
	public void deathmatchSetupWithItsSettingsMapAndTank() throws Exception {
		Game.gameLocked = false;
		toSettings(0);
		for (String keys : new String[] { "**3", "***5", "*3" }) { // time 3 min, score 5, 3 bots
			for (char key : keys.toCharArray()) {
				Phone.press(key);
			}
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(51, 2000);
		// The deathmatch maps come first and text 188 comes last.
		assertArrayEquals(new String[] { Game.texts[189].text, Game.texts[190].text, Game.texts[191].text,
				Game.texts[188].text }, texts(Phone.menu()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(63, 2000); // back to the settings, as they were
		toTankChoice(1);
		// Map 1's information is shown in the dialog before the tank choice.
		assertSame(Game.texts[180], Game.dialogText);
		Phone.press(Phone.DOWN); // second row of tanks
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN); // its second column
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP); // health up, armour down
		assertEquals(4, GameScreen.tankSkin);
		// Shifting points between health and armour keeps their sum at 300, so one step up gives
		// health more than half.
		assertTrue(GameScreen.chosenHealth > 150 && GameScreen.chosenHealth + GameScreen.chosenArmor == 300);
		play();
		assertEquals("dm_winter_02.txt", GameScreen.currentLevelName);
		// 3 min × 60000 ms = 180000 ms.
		assertEquals(180000L, SceneLoader.timeLimit);
		assertEquals(5, SceneLoader.scoreLimit);
		// In a deathmatch each tank is its own row of units: the player and 3 bots make 4 rows.
		assertEquals("the player and 3 bots", 4, SceneLoader.units.length);
		BattleUnit tank = SceneLoader.units[0][0];
		assertEquals(4, tank.unitType);
		assertEquals(GameScreen.chosenHealth, tank.maxHealth);
		assertEquals(300, tank.maxHealth + tank.maxArmor);
	}

	@Test
	public void killedBotsRespawnTheScoreLimitEndsTheMatchWithEveryScore() {
		// Goes on in the match that the previous test left running; name order fixes which test
		// that is.
		BattleUnit bot = SceneLoader.units[2][0];
		bot.health = 0;
		// Waits up to 10 s for the bot to reach state 40, then up to 10 s more for it to leave
		// that state.
		for (int i = 0; i < 200 && bot.state != 40; i++) {
			Phone.sleep(50);
		}
		for (int i = 0; i < 200 && bot.state == 40; i++) {
			Phone.sleep(50);
		}
		boolean atRespawnPoint = false;
		for (int i = 0; i < SceneLoader.respawnCount; i++) {
			atRespawnPoint |= SceneLoader.respawnPoints[i][0] == bot.posX && SceneLoader.respawnPoints[i][1] == bot.posY;
		}
		assertTrue("back at a respawn point", atRespawnPoint && bot.state != 11);
		// 5 kills meets the score limit of 5 set in the first test.
		SceneLoader.units[3][0].kills = 5;
		Phone.sleep(2500);
		assertEquals("the score limit ends the match", 34, GameScreen.state);
		// The winner, with 5 kills, heads the results.
		assertEquals("Bot 3", GameScreen.resultNames[0].text);
		assertEquals("5", GameScreen.killLabels[0].text);
		for (int i = 1; i < 4; i++) {
			assertNotNull(GameScreen.resultNames[i].text, GameScreen.killLabels[i]);
		}
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void quitQuestionDuringPlay() {
		deathmatch();
		Phone.press(Phone.FIRE); // a shot leaves no answer behind
		Phone.press(Phone.RIGHT_SOFT);
		Phone.sleep(1000);
		// In state 35 the right soft key plays on; the right soft key and then FIRE leaves the
		// match.
		assertEquals("the question waits", 35, GameScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("play on", 3, GameScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8, 2000);
		// the match ended the lobby's session: without a radio the Bluetooth entry still says so
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(2);
		Phone.waitFor(114, 2000);
		assertEquals(119, BluetoothController.mode);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(117, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void theBaseMatchWithTeamsEndsWhenABaseIsDestroyed() throws Exception {
		toSettings(1);
		Phone.press('*');
		Phone.press('3');
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(51, 2000);
		// The base maps come first, and text 188 comes last here too.
		assertArrayEquals(new String[] { Game.texts[192].text, Game.texts[193].text, Game.texts[188].text },
				texts(Phone.menu()));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(64, 2000);
		toTankChoice(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(121, 2000);
		Menu teams = BluetoothController.teamMenu;
		assertEquals("you and 3 bots", 4, teams.size());
		// The first bot starts in team B (1); the right key moves it to team A (0).
		assertEquals(1, teams.valueAt(1));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT); // the first bot to team A
		assertEquals(0, teams.valueAt(1));
		play();
		assertEquals("dtb_01_t01.txt", GameScreen.currentLevelName);
		assertEquals("you, 2 bots and the base", 4, SceneLoader.units[0].length);
		assertEquals("a bot and the base", 2, SceneLoader.units[1].length);
		assertEquals("2 guns and a bunker a side", 6, SceneLoader.units[2].length);
		// Team B's second unit is its base.
		SceneLoader.units[1][1].health = 0;
		Phone.sleep(2500);
		assertEquals(34, GameScreen.state);
		assertEquals("team A wins", 0, GameScreen.outcome);
		assertEquals(GameScreen.playerName, GameScreen.resultNames[0].text);
		assertEquals("0", GameScreen.killLabels[4].text);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void theTrialStopsAMatchAfterAMinuteAndOffersTheUnlock() {
		// The last test by name, so the lock it sets does not carry into the tests of this class.
		Game.gameLocked = true;
		toSettings(0);
		Phone.press('*');
		Phone.press('9'); // the score field: the time field is skipped
		Phone.press(Phone.UP);
		Phone.press('9');
		toTankChoice(0);
		play();
		assertEquals("one minute", 60000L, SceneLoader.timeLimit);
		assertEquals(9, SceneLoader.scoreLimit);
		Phone.press(Phone.FIRE);
		GameScreen.timeLeft = 500;
		Phone.waitFor(111, 3000);
		assertEquals("the match is over", 4, GameScreen.state);
		Phone.sleep(1000);
		// The offer screen is still shown after 1 s without a key.
		assertEquals("the unlock offer waits for a key", 111, Game.screenState);
	}
}

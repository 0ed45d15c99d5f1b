package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bluetooth games between two phones on BlueCove's emulated radio. This JVM's phone hosts, the second phone (another
 * JVM) joins. The tests run in name order, each going on from where the one before left the two phones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothGameTest {
	/**
	 * Not final: BluetoothTeamsTest points it at its own phones so the shared helpers here drive
	 * them.
	 */
	static RemotePhone joiner;

	@BeforeClass
	public static void start() throws Exception {
		// The second phone's JVM reaches the emulated radio through this port.
		int port = RemotePhone.startRadio();
		Phone.startToMenu(false);
		joiner = new RemotePhone(port);
	}

	@AfterClass
	public static void stop() {
		joiner.stop();
	}

	/** Play, Bluetooth game: the Bluetooth menu (mode 115). */
	static void openBluetoothMenu() {
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(2);
		Phone.waitFor(114, 2000);
		assertEquals(115, BluetoothController.mode);
	}

	@Test
	public void bluetoothMenuAndAPlayerNameOfAtMostEightLetters() {
		openBluetoothMenu();
		BluetoothController.mainMenu.setCursor(2);
		Phone.press(Phone.FIRE);
		assertEquals(120, BluetoothController.mode);
		for (char key : "********234567892".toCharArray()) {
			Phone.press(key); // clear, then nine letters
		}
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(115, BluetoothController.mode);
		// Of the nine letters typed, only the first eight are kept, so the last '2' is dropped.
		assertEquals("adgjmptw", GameScreen.playerName);
	}

	@Test
	public void hostOpensAGameAndTheLobbyCountsThePlayers() throws Exception {
		hostOpens(0);
		assertEquals(116, BluetoothController.mode);
		assertEquals("(connected: 0/7)", RemotePhone.value("BluetoothController.subLabel.text", null));
		joinerSearches();
		assertEquals("the search lists the host's phone by name", javax.bluetooth.LocalDevice.getLocalDevice()
				.getFriendlyName(), joiner.call("get BluetoothController.searchMenu.items[0].text"));
		joiner.press(Phone.FIRE);
		until(() -> BluetoothController.joinedCount() == 1);
		// The lobby label is read only after a short wait once the count has changed.
		Phone.sleep(300);
		assertEquals("(connected: 1/7)", RemotePhone.value("BluetoothController.subLabel.text", null));
	}

	@Test
	public void joinerGetsLevelAndSettingsChoosesATankAndTheMatchStartsOnBoth() {
		// Goes on with the joiner still connected from the test before.
		joiner.waitFor(12, 5000);
		until(() -> joiner.get("GameScreen.state") == 14);
		assertEquals(GameScreen.currentLevelName, joiner.call("get GameScreen.currentLevelName"));
		assertEquals(2, joiner.get("GameScreen.teamCount"));
		assertEquals(1, joiner.get("BluetoothController.localTeam"));
		startMatch();
		assertEquals(3, GameScreen.state);
		assertEquals(3, joiner.get("GameScreen.state"));
		// The host still has the trial here, so its match is cut to 60000 ms.
		assertEquals("the trial: a host's match lasts one minute", 60000L, SceneLoader.timeLimit);
	}

	@Test
	public void movesShotsDeathsRespawnsAndTheEndShowOnBothPhones() {
		BattleUnit hostTank = SceneLoader.units[0][0], joinerTank = SceneLoader.units[1][0];
		joiner.press(Phone.LEFT);
		Phone.press(Phone.RIGHT);
		Phone.sleep(1000);
		assertEquals("the joiner turned (and moved) on the host", 8, joinerTank.facing);
		assertEquals(joinerTank.posX, joiner.get("SceneLoader.units[1][0].posX"));
		assertEquals("the host turned (and moved) on the joiner", -8, joiner.get("SceneLoader.units[0][0].facing"));
		assertEquals(hostTank.posX, joiner.get("SceneLoader.units[0][0].posX"));
		// Ammo of each selected slot is read before firing so each shot shows as a drop of exactly
		// one.
		int hostGun = hostTank.selectedSlot, joinerGun = joinerTank.selectedSlot;
		int hostShots = hostTank.itemCounts[hostGun], joinerShots = joinerTank.itemCounts[joinerGun];
		joiner.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.sleep(500);
		assertEquals("the joiner's shot flies on the host", joinerShots - 1, joinerTank.itemCounts[joinerGun]);
		assertEquals("the host's shot flies on the joiner", hostShots - 1, joiner.get("SceneLoader.units[0][0].itemCounts[" + hostGun + "]"));
		// Set on the host's copy only; the joiner must learn of the death from the host.
		joinerTank.health = 0; // a deadly hit
		Phone.sleep(500);
		assertEquals("the joiner sees its tank destroyed", 11, joiner.get("SceneLoader.units[1][0].state"));
		// Waits at most 100 x 100 ms while the tank is in state 11 or 40 and above, i.e. until it
		// is back.
		for (int i = 0; i < 100 && (joinerTank.state == 11 || joinerTank.state >= 40); i++) {
			Phone.sleep(100);
		}
		Phone.sleep(500);
		assertEquals("respawned at the same place", joinerTank.posX, joiner.get("SceneLoader.units[1][0].posX"));
		assertEquals(joinerTank.posY, joiner.get("SceneLoader.units[1][0].posY"));
		// Three kills and one second left end the match within the 2.5 s sleep. The kills must
		// then show on the joiner.
		hostTank.kills = 3;
		GameScreen.timeLeft = 1000;
		Phone.sleep(2500);
		assertEquals(34, GameScreen.state);
		assertEquals(34, joiner.get("GameScreen.state"));
		assertEquals(3, joiner.get("SceneLoader.units[0][0].kills"));
		assertEquals("the same results: the host first, by name", "adgjmptw", joiner.call("get GameScreen.resultNames[0].text"));
		joiner.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(8, 2000);
		joiner.waitFor(8, 2000);
	}

	@Test
	public void playerRemovedByTheHostThenTheHostQuitsThenALinkDrops() throws Exception {
		newMatch();
		Phone.press('7');
		assertEquals(5, GameScreen.state);
		Phone.press(Phone.FIRE);
		until(() -> joiner.get("GameScreen.state") == 6);
		assertEquals("removed", 6, joiner.get("GameScreen.state"));
		joiner.press(Phone.LEFT_SOFT);
		joiner.waitFor(8, 2000);
		assertEquals("the host plays on", 3, GameScreen.state);
		quit();
		newMatch();
		quit();
		until(() -> joiner.get("GameScreen.state") == 7);
		assertEquals("the host has ended the game", 7, joiner.get("GameScreen.state"));
		joiner.press(Phone.LEFT_SOFT);
		joiner.waitFor(8, 2000);
		newMatch();
		((javax.microedition.io.Connection) RemotePhone.value("BluetoothController.server.connections[0]", null)).close();
		until(() -> joiner.get("GameScreen.state") == 11);
		assertEquals(Game.texts[88].text, joiner.call("get GameScreen.messageLabel.text"));
		until(() -> BluetoothController.joinedCount() == 0);
		// Either flag is accepted, since the notice may already have been shown by the time this
		// runs.
		assertTrue("the host is told that the player left", BluetoothController.messagePending || GameScreen.playerLeftShownAt > 0);
		joiner.press(Phone.LEFT_SOFT);
		joiner.waitFor(8, 2000);
		quit();
	}

	@Test
	public void theTrialCutsAJoinerOffAfterAMinuteWithTheOfferOfMultiplayerTime() throws Exception {
		// Only the host is unlocked. The joiner keeps its trial, so its match lasts one minute
		// while the host's lasts three.
		Game.trialActive = false; // this host has bought multiplayer time
		openBluetoothMenu();
		toSettings(0);
		((TextBox) RemotePhone.value("Game.inputFields[0]", null)).setText("3");
		fromSettings();
		joinerSearches();
		joiner.press(Phone.FIRE);
		startMatch();
		assertEquals("the host's match lasts 3 minutes", 180000L, SceneLoader.timeLimit);
		int joinerTime = joiner.get("GameScreen.timeLeft");
		// Below 60000 allows for time already run since the start.
		assertTrue("the joiner's lasts one: " + joinerTime, joinerTime > 50000 && joinerTime <= 60000);
		joiner.call("set Game.gameLocked false");
		joiner.call("set GameScreen.elapsedSeconds 58"); // the trial's minute runs out
		joiner.waitFor(112, 5000);
		until(() -> BluetoothController.joinedCount() == 0);
		assertEquals("the host plays on", 3, GameScreen.state);
	}

	/** The host leaves the match (back, then select). */
	static void quit() {
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(35, GameScreen.state);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8, 2000);
	}

	/** From the Bluetooth menu: create a game (mode 0 deathmatch, 1 base) on the first map, to the lobby. */
	static void hostOpens(int mode) {
		toSettings(mode);
		fromSettings();
	}

	static void toSettings(int mode) {
		BluetoothController.mainMenu.setCursor(0);
		Phone.press(Phone.FIRE);
		// The name editor (mode 120) may come first. Either way the settings screen 62 follows.
		until(() -> BluetoothController.mode == 120 || Game.screenState == 62);
		if (BluetoothController.mode == 120) {
			Phone.press(Phone.LEFT_SOFT); // the name as it is
		}
		Phone.waitFor(62, 2000);
		Phone.choose(mode);
		// Each mode has its own settings screen: 58 for deathmatch, 59 for base.
		Phone.waitFor(58 + mode, 2000);
	}

	static void fromSettings() {
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(51, 2000);
		Phone.choose(0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(12, 5000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(114, 2000);
	}

	/** From the main menu: the second phone searches until it lists a game. */
	static void joinerSearches() {
		joiner.choose(1);
		joiner.choose(2);
		joiner.waitFor(114, 2000);
		// Selects the search entry by setting the field on the joiner rather than by moving the
		// cursor.
		joiner.call("set BluetoothController.mainMenu.selected 1");
		joiner.press(Phone.FIRE);
		until(() -> joiner.get("BluetoothController.mode") != 115);
		if (joiner.get("BluetoothController.mode") == 120) {
			joiner.press(Phone.LEFT_SOFT); // the name as it is
		}
		until(() -> joiner.get("BluetoothController.mode") == 118);
		assertEquals(118, joiner.get("BluetoothController.mode"));
		// The search menu stays null until a game is listed; the remote call returns the text
		// "null".
		until(() -> !joiner.call("get BluetoothController.searchMenu").equals("null"));
	}

	/** The joiner (connected) chooses its tank, the host starts; both play. */
	static void startMatch() {
		joiner.waitFor(12, 5000);
		until(() -> joiner.get("GameScreen.state") == 14);
		joiner.press(Phone.LEFT_SOFT);
		// The host starts only once the joiner's slot 1 is checked.
		until(() -> BluetoothController.slotChecked[1]);
		Phone.press(Phone.LEFT_SOFT);
		until(() -> GameScreen.state == 3 && joiner.get("GameScreen.state") == 3);
	}

	/** A new deathmatch from the main menus of both phones. */
	static void newMatch() {
		openBluetoothMenu();
		hostOpens(0);
		joinerSearches();
		joiner.press(Phone.FIRE);
		startMatch();
	}

	/**
	 * Polls every 100 ms, at most 150 times (about 15 s), and never fails by itself. Callers
	 * assert afterwards.
	 */
	static void until(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Phone.sleep(100);
		}
	}
}

package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.*;
import java.util.Vector;

import org.junit.*;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import phone.Midlet;

/** The campaign from the main menu: a new game, playing a mission, the shop, the in-game keys. */
public class CampaignPlayTest {
	static final Vector vibrations = new Vector();

	@BeforeClass
	public static void start() {
		Phone.startToMenu(true);
		// Wraps the device in a proxy that records each vibrate argument. Every call is still
		// passed on to the real device.
		final Device phone = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object self, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("vibrate")) {
							vibrations.addElement(a[0]);
						}
						return m.invoke(phone, a);
					}
				}));
	}

	/** Main menu -> Play -> Campaign (with a saved game, yes to the overwrite question) -> briefing -> the first mission. */
	static BattleUnit newGame() {
		// From a running game (screen 12), goes back to the main menu (8) first.
		if (Game.screenState == 12) {
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(8, 2000);
		}
		// Read before choosing, since the overwrite question (screen 19) comes only when a save
		// exists.
		boolean saved = Game.hasSavedGame;
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(0);
		if (saved) {
			Phone.waitFor(19, 2000);
			Phone.choose(0);
		}
		return briefingToPlay();
	}

	/** Waits on the briefing (Game 120) until the mission is loaded, then starts it with select. */
	static BattleUnit briefingToPlay() {
		Phone.waitFor(120, 2000);
		// Allows the loading up to 250 x 20 ms = 5 s to reach mission step 2.
		for (int i = 0; i < 250 && Game.missionStep != 2; i++) {
			Phone.sleep(20);
		}
		assertEquals(2, Game.missionStep);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(12, 2000);
		assertEquals(3, GameScreen.state);
		return SceneLoader.units[0][0];
	}

	/** Holds an arrow key until the tank heads for the cell (or 6 s), then lets it arrive there. */
	static void drive(int key, BattleUnit tank, int x, int y) {
		Midlet.canvas.keyPressed(key);
		// Up to 300 x 20 ms = 6 s with the key held.
		for (int i = 0; i < 300 && (tank.posX != x || tank.posY != y); i++) {
			Phone.sleep(20);
		}
		Midlet.canvas.keyReleased(key);
		// Then up to 3 s for the pixel offsets to reach 0, so the tank sits exactly on the cell.
		for (int i = 0; i < 150 && (tank.pixelOffsetX != 0 || tank.pixelOffsetY != 0); i++) {
			Phone.sleep(20);
		}
		assertEquals(x + "," + y + ",0,0", tank.posX + "," + tank.posY + "," + tank.pixelOffsetX + "," + tank.pixelOffsetY);
	}

	@Test
	public void newGameBriefsTheFirstMissionAndStopsTheMenuMusic() {
		newGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(0);
		Phone.waitFor(19, 2000); // a saved game exists: overwrite it?
		Phone.choose(0);
		Phone.waitFor(120, 2000);
		assertEquals(0, GameScreen.levelIndex);
		assertEquals(GameScreen.levelFiles[0], GameScreen.currentLevelName);
		assertTrue("the menu music plays on the briefing", SoundPlayer.isPlaying());
		briefingToPlay();
		assertFalse("the music stops when the mission starts", SoundPlayer.isPlaying());
	}

	@Test
	public void theTankDrivesShootsPicksUpAndMeetsTheEnemy() {
		// Needed for the hit at the end of this test to vibrate.
		Config.vibrateOn = true;
		BattleUnit me = newGame();
		assertEquals("10", GameScreen.hudLabels[0].text);
		int scroll = TileMap.scrollX;
		drive(Phone.RIGHT, me, 11, 21);
		assertTrue("the map scrolls with the tank", TileMap.scrollX > scroll);
		Midlet.canvas.keyPressed(Phone.DOWN);
		Phone.sleep(1500);
		Midlet.canvas.keyReleased(Phone.DOWN);
		assertEquals("rubble stops the tank", 21, me.posY);
		Phone.press(Phone.FIRE);
		// One shot takes the starting 100 to 99.
		assertEquals("99", GameScreen.hudLabels[3].text);
		Phone.sleep(500);
		assertEquals("the shell turned the rubble into its transition", 10, TileMap.mapTiles[1][22][11]);
		drive(Phone.DOWN, me, 11, 22);
		drive(Phone.UP, me, 11, 20);
		drive(Phone.RIGHT, me, 12, 20);
		// The 99 left after the shot plus the box's 150.
		assertEquals("the ammo box", 249, me.itemCounts[1]);
		drive(Phone.LEFT, me, 10, 20);
		BattleUnit enemy = SceneLoader.units[1][0];
		Midlet.canvas.keyPressed(Phone.UP);
		// Waits up to 1500 x 20 ms = 30 s while the armour is still full at 150.
		for (int i = 0; i < 1500 && me.armor == 150; i++) {
			Phone.sleep(20);
		}
		Midlet.canvas.keyReleased(Phone.UP);
		assertTrue("an enemy shell hit the armour", me.armor < 150);
		// The HUD shows armour as a percent of 150: e.g. 120 shows as "80".
		assertEquals(me.armor * 100 / 150 + "", GameScreen.hudLabels[1].text);
		assertTrue("the enemy left its post to chase", enemy.posX != 14 || enemy.posY != 7);
		assertFalse("the hit vibrated", vibrations.isEmpty());
	}

	@Test
	public void theShopSellsForCoinsAndTheNewWeaponIsChosenWithTheSoftKeys() throws Exception {
		BattleUnit me = newGame();
		// With no coins, buying leads to screen 118, which the right soft key leaves. With 20
		// coins, the same buy goes through.
		Game.coins = 0;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(8, GameScreen.state);
		GameUnit[] items = (GameUnit[]) Phone.field(GameScreen.class, null, "shopItems");
		assertEquals(13, items.length);
		assertEquals(13, GameData.costs.length);
		// Six steps down reach item 6, whose action 17 is weapon slot 2 (17 - 15).
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		assertEquals(17, items[GameScreen.shopIndex].actionType);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(118, 1000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(12, 1000);
		Game.coins = 20;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(14, 1000);
		assertEquals(20 - GameData.costs[6], Game.coins);
		assertTrue(me.unlockedSlots[2]);
		assertEquals(10, me.itemCounts[2]);
		for (int i = 0; i < 2 && Game.screenState == 14; i++) {
			Phone.press(Phone.LEFT_SOFT);
		}
		assertEquals(12, Game.screenState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameScreen.state);
		// '#' selects the next weapon and '*' the one before.
		Phone.press('#');
		assertEquals(2, me.selectedSlot);
		assertEquals("10", GameScreen.hudLabels[3].text);
		Phone.press('*');
		assertEquals(1, me.selectedSlot);
	}

	@Test
	public void keyOneShowsTheBriefingAndKeyZeroCallsTheSquad() {
		newGame();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		// Continue from the menu then loads mission levelIndex + 1, here 4.
		GameScreen.state = 4; // mission 4: an allied tank follows the player
		GameScreen.levelIndex = 3;
		Game.gameLocked = false;
		Phone.choose(0);
		BattleUnit me = briefingToPlay();
		Phone.press('1');
		assertEquals(9, GameScreen.state);
		// The briefing text of a mission is text 256 + levelIndex.
		assertSame(Game.texts[256 + 3], Game.dialogText);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen.state);
		BattleUnit ally = SceneLoader.units[0][1];
		Phone.press('0');
		assertTrue(ally.followingLeader);
		assertEquals("the ally heads for the player's side", 1, Math.abs(ally.destX - me.posX) + Math.abs(ally.destY - me.posY));
	}
}

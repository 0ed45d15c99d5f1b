package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A Bluetooth game in base mode: a game for one more player, a third phone turned away, the host's teams. */
public class BluetoothTeamsTest {
	static RemotePhone third;

	@BeforeClass
	public static void start() throws Exception {
		int port = RemotePhone.startRadio();
		Phone.startToMenu(false);
		// The helpers in BluetoothGameTest use its joiner field, so this phone is put there.
		BluetoothGameTest.joiner = new RemotePhone(port);
		third = new RemotePhone(port);
	}

	@AfterClass
	public static void stop() {
		BluetoothGameTest.joiner.stop();
		third.stop();
	}

	@Test
	public void aFullGameTurnsAPhoneAwayAndTheHostAssignsTheTeams() throws Exception {
		RemotePhone joiner = BluetoothGameTest.joiner;
		BluetoothGameTest.openBluetoothMenu();
		BluetoothGameTest.toSettings(1);
		Phone.press(Phone.UP);
		// '*' clears the field before the new value.
		Phone.press('*');
		Phone.press('1'); // players: one more
		BluetoothGameTest.fromSettings();
		BluetoothGameTest.joinerSearches();
		joiner.press(Phone.FIRE);
		BluetoothGameTest.until(() -> BluetoothController.joinedCount() == 1);
		// joinerSearches drives whatever phone is in BluetoothGameTest.joiner, so the third phone
		// goes there. It is put back before the lobby steps.
		BluetoothGameTest.joiner = third;
		BluetoothGameTest.joinerSearches();
		third.press(Phone.FIRE);
		// Step 16 with text 103 as the title is how the third phone is turned away from the full
		// game.
		BluetoothGameTest.until(() -> third.get("BluetoothController.step") == 16);
		assertEquals("this game is full", 16, third.get("BluetoothController.step"));
		assertEquals(Game.texts[103].text, third.call("get BluetoothController.titleLabel.text"));
		assertEquals(1, BluetoothController.joinedCount());
		BluetoothGameTest.joiner = joiner;
		joiner.waitFor(12, 5000);
		BluetoothGameTest.until(() -> joiner.get("GameScreen.state") == 14);
		joiner.press(Phone.LEFT_SOFT);
		BluetoothGameTest.until(() -> BluetoothController.slotChecked[1]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(121, 5000);
		// Row 1 is the joiner: side 1, while the host starts on side 0.
		assertEquals("host and joiner on different sides at first", 1, BluetoothController.teamMenu.valueAt(1));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT); // the joiner to the host's side
		Phone.press(Phone.FIRE);
		BluetoothGameTest.until(() -> GameScreen.state == 3 && joiner.get("GameScreen.state") == 3);
		assertEquals(3, joiner.get("GameScreen.state"));
		assertEquals("the joiner plays on the host's side", 0, joiner.get("BluetoothController.localTeam"));
		assertEquals(1, joiner.get("BluetoothController.localSlot"));
		assertNotNull(SceneLoader.units[0][1]);
	}
}

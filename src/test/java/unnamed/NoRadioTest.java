package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** A phone whose radio does not answer (this JVM has no emulated radio). */
public class NoRadioTest {
	@Test
	public void bluetoothEntryShowsUnavailableAndBackReturns() throws Exception {
		Phone.startToMenu(false);
		assertFalse(BluetoothController.bluetoothAvailable);
		// Main menu entry 1, then entry 2, reaches the Bluetooth screen (114).
		Phone.choose(1);
		Phone.waitFor(117, 2000);
		Phone.choose(2);
		Phone.waitFor(114, 2000);
		// Without a radio the controller is in mode 119, and its title shows text 89.
		assertEquals(119, BluetoothController.mode);
		assertSame(Game.texts[89], RemotePhone.value("BluetoothController.titleLabel", null));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(117, 2000);
	}
}

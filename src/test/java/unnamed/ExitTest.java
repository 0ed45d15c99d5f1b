package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import phone.Midlet;

public class ExitTest {
	@Test
	public void backInTheMainMenuAsksAndYesEndsTheMidlet() {
		Phone.startToMenu(false);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(9, 2000);
		Phone.choose(0);
		// The MIDlet may stop a little after the answer, so this polls for up to about 1 s (50 x
		// 20 ms).
		for (int i = 0; i < 50 && Midlet.running; i++) {
			Phone.sleep(20);
		}
		assertFalse(Midlet.running);
	}
}

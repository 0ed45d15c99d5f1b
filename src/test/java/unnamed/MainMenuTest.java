package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and its screens, on the real MIDlet in the headless phone. */
public class MainMenuTest {
	/**
	 * All tests share one started MIDlet, so each one must end back on the main menu (state 8).
	 */
	@BeforeClass
	public static void start() {
		Phone.startToMenu(false);
	}

	@Test
	public void continueIsSkippedWithoutASavedGame() {
		// From entry 1, Up skips the disabled entry 0 and wraps round to the last entry, 7.
		Phone.menu().setCursor(1);
		Phone.press(Phone.UP);
		assertEquals("the cursor jumps over the disabled Continue", 7, Phone.menu().selected);
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.menu().selected);
	}

	@Test
	public void settingsAreChangedOnTheSettingsScreen() {
		Phone.choose(4);
		Phone.waitFor(18, 2000);
		// These flags are read before toggling, so the checks hold whatever values they start
		// with.
		boolean vibrate = Config.vibrateOn, damage = Config.damageNumbersOn, names = Config.tankNamesOn;
		Phone.choose(0);
		// The start answered the sound question with No, so entry 0 turns sound on.
		assertTrue(Config.soundOn);
		Phone.choose(2);
		assertEquals(!vibrate, Config.vibrateOn);
		Phone.choose(3);
		assertEquals(!damage, Config.damageNumbersOn);
		Phone.choose(5);
		assertEquals(!names, Config.tankNamesOn);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void helpPagesOpenScrollAndGoBack() {
		Phone.choose(5);
		Phone.waitFor(10, 2000);
		for (int page = 0; page < 6; page++) {
			Phone.choose(page);
			Phone.waitFor(15, 2000);
			// Help page n shows text 300 + 2n, so pages 0 to 5 show texts 300, 302, up to 310.
			assertSame(Game.texts[300 + 2 * page], Game.dialogText);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.UP);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(10, 2000);
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void extrasShowInfoPartnerAndAbout() {
		Phone.choose(6);
		Phone.waitFor(109, 2000);
		// Extras entries 0, 1 and 3 open texts 35, 36 and 37. Entry 2 is not opened here.
		int[] entries = { 0, 1, 3 };
		int[] texts = { 35, 36, 37 };
		for (int i = 0; i < entries.length; i++) {
			Phone.choose(entries[i]);
			Phone.waitFor(15, 2000);
			assertSame(Game.texts[texts[i]], Game.dialogText);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(109, 2000);
		}
		assertTrue("About names the version", Game.texts[37].text.indexOf(Game.appVersion) >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void exitAnsweredNoReturnsToTheMenu() {
		Phone.choose(7);
		Phone.waitFor(9, 2000);
		Phone.choose(1);
		Phone.waitFor(8, 2000);
		assertSame("the main menu again", Game.startMenu, Phone.menu());
	}
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import phone.Midlet;

public class ErrorScreenTest {
	@Test
	public void aMissingResourceShowsTheErrorScreenAndZeroExits() {
		Phone.startToMenu(false);
		assertNull(ImageCache.loadImage("no_such_picture", true));
		assertEquals(13, Game.screenState);
		assertEquals("Not loaded: no_such_picture", ImageCache.lastError);
		// Back does not leave the error screen (13); only the '0' key ends the MIDlet.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("the error screen stays", 13, Game.screenState);
		Phone.press('0');
		assertFalse(Midlet.running);
	}
}

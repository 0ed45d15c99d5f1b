package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughLogosLoadingAndSoundQuestionToTheMainMenu() {
		final StringBuffer seen = new StringBuffer();
		Thread watch = new Thread() {
			public void run() {
				// Records each state change until the main menu (8); yield rather than sleep so
				// that short states are not missed.
				for (int last = -1; Game.screenState != 8;) {
					if (Game.screenState != last) {
						last = Game.screenState;
						seen.append(last).append(' ');
					}
					Thread.yield();
				}
			}
		};
		watch.start();
		Phone.startToMenu(false);
		// 0 to 3 may go by unseen; 6, 7 and 5 must each be seen, in that order.
		assertTrue(seen.toString(), seen.toString().matches("(0 )?(1 )?(2 )?(3 )?6 7 5 "));
		assertEquals(100, Game.loadStep);
		assertTrue("the menu's pictures and the game screen were set up", GameScreen.world != null && Game.iconSprite != null);
		assertEquals(8, Game.screenState);
		assertEquals(8, Phone.menu().size());
		assertFalse(Config.soundOn);
		assertFalse("nothing plays", SoundPlayer.isPlaying());
	}
}

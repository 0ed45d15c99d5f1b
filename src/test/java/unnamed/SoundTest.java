package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
	@Test
	public void soundOnLoadsTheSoundsAndPlaysTheMusicWithoutStoppingTheGame() {
		// With true, sound is chosen at the start.
		Phone.startToMenu(true);
		assertTrue(Config.soundOn);
		assertTrue(Config.musicOn);
		assertTrue(SoundPlayer.ready);
		assertTrue("the menu music plays", SoundPlayer.isPlaying());
		// The menu still answers a choice while the music plays.
		Phone.choose(5);
		Phone.waitFor(10, 2000);
	}
}

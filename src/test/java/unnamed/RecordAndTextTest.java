package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start rests on: the texts, their layout, and the save record. */
public class RecordAndTextTest {
	@BeforeClass
	public static void start() {
		// With false the start answers the sound question with sound off, as StartTest checks.
		Phone.startToMenu(false);
	}

	@Test
	public void everyTextTheScreensUseIsLoaded() {
		assertTrue(Game.texts.length >= 330);
		int[] used = { 0, 7, 9, 10, 22, 34, 35, 36, 37, 118, 164, 201, 216, 250, 256, 290, 299, 310, 320, 329 };
		for (int i = 0; i < used.length; i++) {
			assertTrue("text " + used[i], Game.texts[used[i]].text.length() > 0);
		}
	}

	@Test
	public void textsWrapAtWordsAndAtTheCaret() {
		Label text = new Label("tank tank tank^tank");
		int oneWord = new Label("tank").width;
		// A width of one word plus one character leaves no room for a second word, so each of the
		// four words takes a line; at the full screen width only the caret breaks, giving two
		// lines.
		assertEquals(4, text.layout(oneWord + Label.charWidth, 0));
		assertEquals(2, text.layout(Config.screenWidth, 0));
	}

	@Test
	public void leavingTheSettingsSavesTheCampaignSettingsCoinsInvitesAndMedals() {
		// Each value differs from what the reset below sets, so every assert after the load proves
		// it came from the record.
		GameScreen.levelIndex = 12;
		GameScreen.statValue = 4;
		GameScreen.score = 777;
		GameScreen.slotCounts[3] = 42;
		GameScreen.slotUnlocked[3] = true;
		GameScreen.shotsFired = 9;
		GameScreen.objectsDestroyed = 5;
		Game.hasSavedGame = true;
		Config.vibrateOn = Config.damageNumbersOn = Config.tankNamesOn = true;
		Game.coins = 123;
		Game.savedNames[0] = "+4915112345";
		Game.savedNameCount = 1;
		Config.languageIndex = 0;
		Achievements.setUnlocked(2, true);
		Phone.choose(4);
		Phone.waitFor(18, 2000);
		Phone.press(Phone.RIGHT_SOFT); // leaving the settings writes the save record
		Phone.waitFor(8, 2000);
		GameScreen.levelIndex = GameScreen.objectsDestroyed = 0;
		GameScreen.statValue = GameScreen.score = GameScreen.shotsFired = 0;
		GameScreen.slotCounts[3] = 0;
		GameScreen.slotUnlocked[3] = Game.hasSavedGame = false;
		Config.vibrateOn = Config.damageNumbersOn = Config.tankNamesOn = false;
		Game.coins = 0;
		Game.savedNames[0] = "";
		Game.savedNameCount = 0;
		Config.languageIndex = -1;
		Achievements.setUnlocked(2, false);
		// This load brings back the whole record, not only the medals: every field cleared above
		// is asserted.
		Achievements.load();
		assertEquals(12, GameScreen.levelIndex);
		assertEquals(4, GameScreen.statValue);
		assertEquals(777, GameScreen.score);
		assertEquals(42, GameScreen.slotCounts[3]);
		assertTrue(GameScreen.slotUnlocked[3] && Game.hasSavedGame);
		assertEquals(9, GameScreen.shotsFired);
		assertEquals(5, GameScreen.objectsDestroyed);
		assertTrue(Config.vibrateOn && Config.damageNumbersOn && Config.tankNamesOn);
		assertEquals(123, Game.coins);
		assertEquals(1, Game.savedNameCount);
		assertEquals("+4915112345", Game.savedNames[0]);
		assertEquals(0, Config.languageIndex);
		assertTrue(Achievements.isUnlocked(2));
	}
}

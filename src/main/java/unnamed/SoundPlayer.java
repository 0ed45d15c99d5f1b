package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import phone.Midlet;

// The sound player (javax.microedition.media). Sounds: 0 menu music, 1 level clear, 2 level failed, 3 shot,
// 4 heavy shot, 5 pick-up/purchase, 6 enemy destroyed, 7 own unit destroyed. A phone without sound, a
// missing or unplayable file only makes that sound silent: every failure is caught and the game goes on.
public final class SoundPlayer {
	public static boolean ready = false;
	private static String[] files = null;
	private static Player[] players = null;
	private static int volume = 100;
	private static int musicCount = 1;
	private static boolean exclusive = true;
	private static int lastEffect = -1;

	public SoundPlayer() {
	}

	// Takes the sound files (resource paths): volume 0..100; the first musicCount files are music (loop,
	// music setting), the others effects (sound setting); prefetch creates all players now; exclusive lets a
	// new effect stop the one still playing.
	public void load(String[] files, int volume, int musicCount, boolean prefetch, boolean exclusive) {
		// Players of a previous load are closed before the arrays are replaced. On the first load
		// players is still null, so nothing is closed.
		releaseAll();
		SoundPlayer.files = files;
		SoundPlayer.volume = volume;
		SoundPlayer.musicCount = musicCount;
		SoundPlayer.exclusive = exclusive;
		players = new Player[files.length];
		// Without prefetch the slots stay null and each player is made on the first play of its
		// sound.
		for (int i = 0; prefetch && i < files.length; i++) {
			player(i);
		}
		ready = true;
	}

	// The player of sound i, created when missing or closed; null if the sound cannot be played here.
	private static Player player(int i) {
		Player p = players[i];
		try {
			// A CLOSED player cannot be started again, so it is made anew. A player in any other
			// state is reused as it is.
			if (p == null || p.getState() == Player.CLOSED) {
				p = players[i] = Manager.createPlayer(Midlet.getResourceStream(files[i]), files[i].endsWith(".mid") ? "audio/midi" : "audio/x-wav"); // release(i) closes it if it fails
				// realize or prefetch can throw for a missing resource or an unsupported format.
				// The catch then closes the player already stored in the slot.
				p.realize();
				p.prefetch();
				VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
				players[i] = p;
			}
			return p;
		} catch (Throwable e) {
			release(i);
			return null;
		}
	}

	private static void release(int i) {
		try {
			players[i].close();
		} catch (Throwable e) {
		}
		players[i] = null;
	}

	private static void stop(int i) {
		try {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				players[i].stop();
			}
		} catch (Throwable e) {
			release(i);
		}
	}

	// Plays sound index; loops: number of plays, -1 = endless.
	public void play(int index, int loops) {
		if (!ready || index < 0 || index >= players.length) {
			return;
		}
		boolean music = index < musicCount;
		// Music obeys the music setting and effects the sound setting. A disabled sound returns
		// before any player is made.
		if (music ? !Config.musicOn : !Config.soundOn) {
			return;
		}
		// Only one music track plays at a time. Effects keep playing under it.
		if (music) {
			for (int i = 0; i < musicCount; i++) {
				stop(i);
			}
		} else if (exclusive && lastEffect >= 0) {
			stop(lastEffect);
		}
		// p is null when the sound cannot be played here. p.stop() then throws, and the catch
		// empties the slot, so the sound stays silent.
		Player p = player(index);
		try {
			// Stopping first lets an effect that is still playing restart from the beginning.
			p.stop();
			try {
				p.setMediaTime(0L);
			} catch (Exception e) {
				// a player that cannot seek starts where it stopped
			}
			// The player refuses a loop count of 0, so 0 is turned into one play.
			p.setLoopCount(loops == 0 ? 1 : loops);
			p.start();
			if (!music) {
				lastEffect = index;
			}
		} catch (Throwable e) {
			release(index);
		}
	}

	// Stops everything that plays.
	public void stopAll() {
		for (int i = 0; players != null && i < players.length; i++) {
			stop(i);
		}
	}

	// Stops and frees every player (they are made again when a sound is played next time).
	public void releaseAll() {
		for (int i = 0; players != null && i < players.length; i++) {
			release(i);
		}
		// The player of the last effect is gone, so no later effect may try to stop it.
		lastEffect = -1;
	}

	// True while a sound plays.
	public static boolean isPlaying() {
		for (int i = 0; players != null && i < players.length; i++) {
			if (players[i] != null && players[i].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}
}

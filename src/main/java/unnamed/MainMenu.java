package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import phone.Midlet;

// The sound player (javax.microedition.media). Sounds: 0 menu music, 1 level clear, 2 level failed, 3 shot,
// 4 heavy shot, 5 pick-up/purchase, 6 enemy destroyed, 7 own unit destroyed. A phone without sound, a
// missing or unplayable file only makes that sound silent: every failure is caught and the game goes on.
public final class MainMenu {
	public static boolean ready = false;
	private static byte[][] data = null;
	private static String[] types = null;
	private static Player[] players = null;
	private static boolean[] broken = null;
	private static byte[] failures = null;
	private static int volume = 100;
	private static int musicCount = 1;
	private static boolean exclusive = true;
	private static int lastEffect = -1;

	public MainMenu() {
	}

	// Loads the sound files (resource paths): volume 0..100; the first musicCount files are music (loop,
	// music setting), the others effects (sound setting); prefetch creates all players now; exclusive lets a
	// new effect stop the one still playing.
	public void open(String[] files, int volume, int musicCount, boolean prefetch, boolean exclusive) {
		reset();
		MainMenu.volume = volume;
		MainMenu.musicCount = musicCount;
		MainMenu.exclusive = exclusive;
		int n = files == null ? 0 : files.length;
		data = new byte[n][];
		types = new String[n];
		players = new Player[n];
		broken = new boolean[n];
		failures = new byte[n];
		for (int i = 0; i < n; i++) {
			types[i] = contentType(files[i]);
			data[i] = read(files[i]);
			broken[i] = data[i] == null;
			if (prefetch && !broken[i]) {
				player(i);
			}
		}
		ready = true;
	}

	private static String contentType(String file) {
		String name = file.toLowerCase();
		if (name.endsWith(".mid") || name.endsWith(".midi")) {
			return "audio/midi";
		}
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (name.endsWith(".amr")) {
			return "audio/amr";
		}
		if (name.endsWith(".au")) {
			return "audio/basic";
		}
		return "audio/x-wav";
	}

	private static byte[] read(String file) {
		InputStream in = null;
		try {
			in = Midlet.getResourceStream(file.startsWith("/") ? file : "/res/" + file);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (Throwable e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	// The player of sound i, created when missing or closed; null if the sound cannot be played here.
	private static Player player(int i) {
		if (broken[i]) {
			return null;
		}
		Player p = players[i];
		try {
			if (p != null && p.getState() != Player.CLOSED) {
				return p;
			}
			p = Manager.createPlayer(new ByteArrayInputStream(data[i]), types[i]);
			if (p == null) {
				broken[i] = true;
				return null;
			}
			p.realize();
			p.prefetch();
			try {
				VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
				if (control != null) {
					control.setLevel(volume);
				}
			} catch (Throwable e) {
			}
			players[i] = p;
			return p;
		} catch (Throwable e) {
			broken[i] = true;
			release(p);
			players[i] = null;
			return null;
		}
	}

	private static void release(Player p) {
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	private static void stop(int i) {
		Player p = players[i];
		if (p != null) {
			try {
				if (p.getState() == Player.STARTED) {
					p.stop();
				}
			} catch (Throwable e) {
				release(p);
				players[i] = null;
			}
		}
	}

	// Plays sound index; loops: number of plays, -1 = endless.
	public void open(int index, int loops) {
		if (!ready || players == null || index < 0 || index >= players.length) {
			return;
		}
		boolean music = index < musicCount;
		if (music ? !Config.musicOn : !Config.soundOn) {
			return;
		}
		if (music) {
			for (int i = 0; i < musicCount && i < players.length; i++) {
				stop(i);
			}
		} else if (exclusive && lastEffect >= 0) {
			stop(lastEffect);
		}
		Player p = player(index);
		if (p == null) {
			return;
		}
		try {
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			try {
				p.setMediaTime(0L);
			} catch (Throwable e) {
			}
			p.setLoopCount(loops == 0 ? 1 : loops);
			p.start();
			failures[index] = 0;
			if (!music) {
				lastEffect = index;
			}
		} catch (Throwable e) {
			release(p);
			players[index] = null;
			// a sound that fails again and again is given up (e.g. no sound device)
			if (++failures[index] >= 3) {
				broken[index] = true;
			}
		}
	}

	// Stops everything that plays.
	public void close() {
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			stop(i);
		}
	}

	// Stops and frees every player (they are made again when a sound is played next time).
	public void reset() {
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			release(players[i]);
			players[i] = null;
		}
		lastEffect = -1;
	}

	// True while a sound plays.
	public static boolean checkReady() {
		if (players == null) {
			return false;
		}
		for (int i = 0; i < players.length; i++) {
			Player p = players[i];
			try {
				if (p != null && p.getState() == Player.STARTED) {
					return true;
				}
			} catch (Throwable e) {
			}
		}
		return false;
	}
}

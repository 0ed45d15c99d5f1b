package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.ServerSocket;

/**
 * Test helper for Bluetooth games: BlueCove's emulated radio, and a second phone (the game in another JVM, its own
 * headless MicroEmulator) driven over its standard input by the lines "press CODE", "choose ENTRY", "wait STATE MS",
 * "get PATH" and "set PATH VALUE" (PATH: a static field and its members, e.g. SceneLoader.units[1][0].posX).
 */
public final class RemotePhone {
	private final Process process;
	private final BufferedReader out;
	private final PrintWriter in;

	/** Starts the radio in this JVM and points this JVM's phone at it; returns the radio's port. */
	public static int startRadio() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again so the RMI server
		// can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		com.intel.bluetooth.rmi.Server.start(String.valueOf(port));
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
		return port;
	}

	/** Starts the second phone on the radio at that port and waits until it shows the main menu. */
	public RemotePhone(int radioPort) throws Exception {
		// createTempFile reserves a unique name; replacing the file by a folder of that name gives
		// the second phone its own user.home, apart from this JVM's.
		File home = File.createTempFile("phone", "");
		home.delete();
		home.mkdirs();
		// The same JVM and class path run main below; stderr is merged into stdout so the second
		// phone's stack traces reach call().
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + radioPort, "-cp",
				System.getProperty("java.class.path"), RemotePhone.class.getName()).redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		in = new PrintWriter(process.getOutputStream(), true);
		// Returns only once the second phone shows the main menu (state 8), or fails after 60 s.
		call("wait 8 60000");
	}

	/** Sends one line and returns the answer; an answer starting with "!" fails the test. */
	public String call(String line) {
		in.println(line);
		try {
			// Lines starting with neither "=" nor "!" are the game's own output: they are skipped,
			// and only exception lines and this package's stack lines are echoed.
			for (String answer; (answer = out.readLine()) != null;) {
				if (answer.startsWith("=")) {
					return answer.substring(1);
				}
				if (answer.startsWith("!")) {
					throw new AssertionError("second phone: " + answer.substring(1));
				}
				if (answer.indexOf("Exception") >= 0 || answer.startsWith("\tat unnamed")) {
					System.err.println("second phone: " + answer);
				}
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// End of stream: the process ended before it answered.
		throw new AssertionError("second phone stopped");
	}

	public void press(int code) {
		call("press " + code);
	}

	public void choose(int entry) {
		call("choose " + entry);
	}

	public void waitFor(int state, long millis) {
		call("wait " + state + " " + millis);
	}

	public int get(String path) {
		// A "get" answer is String.valueOf of the value, so only int-like values parse here.
		return Integer.parseInt(call("get " + path));
	}

	public void stop() {
		process.destroy();
	}

	/** The second phone's side: the game, then the commands. */
	public static void main(String[] args) throws Exception {
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		if (args.length > 0) {
			// a window instead (args: MicroEmulator's, with --usesystemclassloader)
			org.microemu.app.Main.main(args);
			// MicroEmulator starts the MIDlet on its own thread, so wait until it exists before
			// driving it.
			while (phone.Midlet.instance == null) {
				Phone.sleep(100);
			}
		}
		Phone.startToMenu(false);
		// Every line gets exactly one answer: "=" with the value (empty but for get), or "!" with
		// the failure. An unknown command also answers "=".
		for (String line; (line = commands.readLine()) != null;) {
			String[] w = line.split(" ");
			try {
				String answer = "";
				if (w[0].equals("press")) {
					Phone.press(Integer.parseInt(w[1]));
				} else if (w[0].equals("choose")) {
					Phone.choose(Integer.parseInt(w[1]));
				} else if (w[0].equals("wait")) {
					Phone.waitFor(Integer.parseInt(w[1]), Long.parseLong(w[2]));
				} else if (w[0].equals("get")) {
					answer = String.valueOf(value(w[1], null));
				} else if (w[0].equals("set")) {
					value(w[1], w[2]);
				}
				System.out.println("=" + answer);
			} catch (Throwable e) {
				System.out.println("!" + e);
			}
		}
		// Standard input closed: the driving JVM is done with this phone.
		System.exit(0);
	}

	/** Reads (or, given a value, sets) a static field or a member or element of it. */
	static Object value(String path, String set) throws Exception {
		// "SceneLoader.units[1][0].posX" splits into class unnamed.SceneLoader, field units with
		// elements 1 then 0, then field posX of that element.
		String[] parts = path.split("\\.");
		Object target = null;
		Class<?> type = Class.forName("unnamed." + parts[0]);
		for (int p = 1; p < parts.length; p++) {
			String[] name = parts[p].split("\\[");
			Field f = field(type, name[0]);
			// Only a plain field at the end of the path is set.
			boolean last = p == parts.length - 1 && name.length == 1;
			if (last && set != null) {
				Class<?> t = f.getType();
				// Any type other than String, boolean, byte, long and short is parsed as an
				// Integer.
				f.set(target, t == String.class ? set : t == boolean.class ? (Object) Boolean.valueOf(set)
						: t == byte.class ? (Object) Byte.valueOf(set) : t == long.class ? (Object) Long.valueOf(set)
								: t == short.class ? (Object) Short.valueOf(set) : Integer.valueOf(set));
				return null;
			}
			// target is null for the first part, which reads the static field.
			target = f.get(target);
			for (int i = 1; i < name.length; i++) {
				// "0]" loses its closing bracket and gives index 0.
				target = Array.get(target, Integer.parseInt(name[i].substring(0, name[i].length() - 1)));
			}
			// The next field is looked up on the runtime class; a null member leaves type null,
			// and field() then throws NoSuchFieldException for the next part.
			type = target == null ? null : target.getClass();
		}
		return target;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// getDeclaredField sees only a class's own fields, so superclasses are searched too;
		// setAccessible opens private ones.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}

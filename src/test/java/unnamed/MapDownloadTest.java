package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The level list, its online maps and their download, against the level server stand-in (stubs/). */
public class MapDownloadTest {
	static int port;
	/**
	 * The nanoTime suffix gives each run fresh record stores and a fresh server log.
	 */
	static String home = System.getProperty("java.io.tmpdir") + "/maps" + System.nanoTime();
	/**
	 * Texts that MicroEmulator reports through Message, such as platform URL requests.
	 */
	static final Vector messages = new Vector();

	/** Starts stubs/LevelServer.java on a free port over a folder and points this JVM's HTTP at it. */
	static Process startLevelServer(String folder) throws Exception {
		// Port 0 gives a free port. It is closed again so the server process can bind it.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LevelServer.java", "" + port,
				folder).redirectErrorStream(true).redirectOutput(new File(home + "-server.log")).start();
		// Waits up to about 10 s (100 x 100 ms) until the server accepts a connection.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (IOException e) {
				Phone.sleep(100);
			}
		}
		// The server also acts as the HTTP proxy, so the game's own levels URL reaches it without
		// being changed.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		return p;
	}

	/**
	 * Finds a static Game method by name and argument count only, and the first match wins. Boxed
	 * arguments are unboxed to the parameter types, so pass (byte) and similar casts exactly.
	 */
	static Object call(String method, Object... args) throws Exception {
		for (Method m : Game.class.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * The fields come in groups of four: path, description, title, version. An incomplete last
	 * group throws ArrayIndexOutOfBoundsException.
	 */
	static Vector maps(String... fields) {
		Vector v = new Vector();
		for (int i = 0; i < fields.length; i += 4) {
			MapEntry c = new MapEntry();
			c.path = fields[i];
			c.description = fields[i + 1];
			c.title = fields[i + 2];
			c.version = fields[i + 3];
			v.addElement(c);
		}
		return v;
	}

	/** Single-device skirmish of a mode (0 deathmatch, 1 base mode), its settings accepted: the level list. */
	static void openList(int mode) {
		SkirmishTest.toSettings(mode);
		Phone.press(Phone.LEFT_SOFT);
		// State 51 is the level list.
		Phone.waitFor(51, 3000);
	}

	static String titles() throws Exception {
		StringBuffer b = new StringBuffer();
		// Reads the current menu's private items array.
		for (Label l : (Label[]) Phone.field(Menu.class, Phone.menu(), "items")) {
			b.append(l.text).append('|');
		}
		return b.toString();
	}

	/** Chooses the last entry ("Get maps"): the server's list. */
	static void more() {
		Phone.choose(Phone.menu().size() - 1);
		Phone.waitFor(51, 5000);
	}

	static Process server;
	static Field levelsUrl;
	static String ownUrl;

	/** The phone with its record stores in files under user.home (as in the window), so that a restart keeps them. */
	static void startPhone() throws Exception {
		// "--rms file" keeps the stores under user.home, which callers set first. The loop below
		// waits with no time limit.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "phone.Midlet" });
		while (phone.Midlet.instance == null) {
			Phone.sleep(50);
		}
		Phone.startToMenu(false);
	}

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", home);
		server = startLevelServer("stubs/levels");
		startPhone();
		// The real URL is read once so that tests which point it elsewhere can have it restored in
		// emptyLists.
		levelsUrl = Game.class.getDeclaredField("levelsUrl");
		levelsUrl.setAccessible(true);
		ownUrl = (String) levelsUrl.get(null);
		assertEquals("http://game-site.example/levels/en/", ownUrl);
		// MicroEmulator reports platformRequest as a message. It is collected here for the update
		// page test.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.addElement(text);
			}
		});
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Before
	public void emptyLists() throws Exception {
		// Backs out of whatever screen the last test left, up to 8 presses. It also resets the
		// lists, the proxy port and the URL that tests change.
		for (int i = 0; i < 8 && Game.screenState != 8; i++) {
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.waitFor(8, 2000);
		call("saveRecords", "listRMS", new Vector());
		call("saveRecords", "listINET", new Vector());
		System.setProperty("http.proxyPort", "" + port);
		levelsUrl.set(null, ownUrl);
	}

	@Test
	public void listShowsBuiltInThenDownloadedThenOnlineThenMore() throws Exception {
		call("saveRecords", "listRMS", maps("dm_a.txt", "A", "Old map", "1.1.0", "dtb_b.txt", "B", "Base", "1.1.0"));
		call("saveRecords", "listINET", maps("dm_c.txt", "C", "New map", "1.1.0"));
		openList(0);
		// Only this mode's downloaded maps appear, so dtb_b.txt is left out in deathmatch.
		assertEquals("Summer field|Winter valley|Green hills|Old map|New map|Get maps|", titles());
	}

	@Test
	public void moreListsTheServersMapsOfTheMode() throws Exception {
		openList(1);
		more();
		assertEquals("Fortress|Two bases|Autumn fort|Get maps|", titles());
	}

	@Test
	public void buyingDownloadsTheMapWhichThenPlaysFromRecordStores() throws Exception {
		openList(0);
		more();
		assertEquals("Summer field|Winter valley|Green hills|Storm|Autumn lake|Get maps|", titles());
		// 25 coins pay the 20.00 cr price and leave 5.
		Game.coins = 25;
		Phone.choose(4);
		Phone.waitFor(53, 2000);
		assertTrue(Game.dialogText.text.endsWith("a deathmatch map from the server. ^Price: 20.00 cr"));
		Phone.press(Phone.FIRE);
		Phone.waitFor(51, 5000);
		assertEquals(5, Game.coins);
		// The bought map moves up among the downloaded maps, ahead of the remaining online one.
		assertEquals("Summer field|Winter valley|Green hills|Autumn lake|Storm|Get maps|", titles());
		// The level file, its map and its tileset each get a record store of their own.
		for (String store : new String[] { "dm_lake_05.txt", "lake_05.map", "tileset04" }) {
			assertTrue(store, Game.recordStoreExists(store));
		}
		// a restarted phone (another JVM on the same record stores) lists it among the downloaded maps too
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), MapDownloadTest.class.getName())
				.redirectErrorStream(true).start();
		// The child prints its list on a line starting with '='. Earlier output is skipped, and
		// line stays null if that line never comes.
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("=")) {
		}
		p.destroy();
		assertEquals("=Summer field|Winter valley|Green hills|Autumn lake|Storm|Get maps|", line);
		// Entry 3 is now the downloaded Autumn lake. Playing it must load both its map and its
		// 128-pixel tileset from the record stores.
		Phone.choose(3);
		Phone.waitFor(53, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(12, 2000);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 100 && GameScreen.state != 3; i++) {
			Phone.sleep(50);
		}
		assertEquals(3, GameScreen.state);
		assertEquals("lake_05.map", SceneLoader.mapName);
		assertEquals(128, ImageCache.getCachedImage("tileset04").getWidth());
		Phone.press(Phone.RIGHT_SOFT); // leave the match
		Phone.press(Phone.FIRE);
	}

	@Test
	public void missingFileAndOtherAnswersShowTheirMessages() throws Exception {
		openList(0);
		levelsUrl.set(null, "http://game-site.example/levels/xx/"); // a language the server has no list for
		Phone.choose(3); // Get maps
		Phone.waitFor(55, 3000);
		// Text 312 is the missing-file message, and 313 is the one for any other failure.
		assertSame(Game.texts[312], Game.centerLabel);
		levelsUrl.set(null, ownUrl + "../../../"); // a path out of the server's folder: 403 Forbidden
		Phone.press(Phone.FIRE); // retry
		Phone.waitFor(55, 3000);
		// State 55 is already showing from the first error, so the wait returns at once. This
		// pause lets the retry finish.
		Phone.sleep(500);
		assertSame(Game.texts[313], Game.centerLabel);
	}

	@Test
	public void withoutServerGetMapsShowsTheNetworkErrorAndTheListKeepsItsMaps() throws Exception {
		call("saveRecords", "listRMS", maps("dm_a.txt", "A", "Old map", "1.1.0"));
		call("saveRecords", "listINET", maps("dm_c.txt", "C", "New map", "1.1.0"));
		System.setProperty("http.proxyPort", "1"); // nothing answers there
		openList(0);
		Phone.choose(Phone.menu().size() - 1); // Get maps
		Phone.waitFor(55, 5000);
		assertSame(Game.texts[313], Game.centerLabel);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		openList(0);
		assertEquals("Summer field|Winter valley|Green hills|Old map|New map|Get maps|", titles());
		// Exactly the price in coins, but the download fails, so no coin may be taken.
		Game.coins = 20;
		Phone.choose(4);
		Phone.waitFor(53, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(55, 5000);
		assertSame(Game.texts[313], Game.centerLabel);
		assertEquals(20, Game.coins);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}

	@Test
	public void aMapThatThePhoneHasNoRoomForIsNotBought() throws Exception {
		openList(0);
		more();
		Game.coins = 25;
		Common phone = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager stores = phone.getRecordStoreManager();
		// the phone's memory is full once the level file is stored: no room for the map itself
		phone.setRecordStoreManager((RecordStoreManager) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { RecordStoreManager.class }, (proxy, m, a) -> {
					// Only the creation of a .map store fails. Opening existing stores and every
					// other call pass through, and the real exception is unwrapped.
					if (m.getName().equals("openRecordStore") && a[0].toString().endsWith(".map") && (Boolean) a[1]) {
						throw new RecordStoreFullException();
					}
					try {
						return m.invoke(stores, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
		try {
			Phone.choose(4);
			Phone.waitFor(53, 2000);
			Phone.press(Phone.FIRE);
			Phone.waitFor(55, 5000);
		} finally {
			// The real manager is restored even when a wait fails, so later tests can store again.
			phone.setRecordStoreManager(stores);
		}
		assertSame(Game.texts[330], Game.centerLabel);
		assertEquals(25, Game.coins);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		openList(0);
		assertEquals("still online", "Summer field|Winter valley|Green hills|Storm|Autumn lake|Get maps|", titles());
	}

	@Test
	public void mapOfUnknownVersionOffersTheUpdatePage() throws Exception {
		openList(0);
		more();
		// Entry 3 of the online list is Storm. Buying it asks the device to open UPDATE_URL and
		// stays on screen 53.
		Phone.choose(3);
		Phone.waitFor(53, 2000);
		Phone.press(Phone.FIRE);
		// Polls up to 2 s (40 x 50 ms) for the emulator's message.
		for (int i = 0; i < 40 && messages.isEmpty(); i++) {
			Phone.sleep(50);
		}
		assertTrue(messages.contains("MIDlet requests that the device handle the following URL: " + Game.UPDATE_URL));
		assertEquals(53, Game.screenState);
	}

	@Test
	public void tooFewCoinsShowTheCost() throws Exception {
		openList(0);
		more();
		// One coin short of the 20.00 price. Screen 118 shows the cost and the coins stay as they
		// are.
		Game.coins = 19;
		Phone.choose(4);
		Phone.waitFor(53, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(118, 2000);
		assertEquals(19, Game.coins);
	}

	/** A restarted phone: prints its deathmatch level list. */
	public static void main(String[] args) throws Exception {
		startPhone();
		openList(0);
		System.out.println("=" + titles());
		System.exit(0);
	}
}

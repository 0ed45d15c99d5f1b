package unnamed;

import static org.junit.Assert.*;
import static unnamed.MapDownloadTest.*;

import java.util.Vector;

import org.junit.*;

/** The rules of the map lists: parsing, de-duplication, filtering by mode, record store round trip. */
public class MapDownloadRulesTest {
	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		// This is set before the phone starts, so its file record stores go under the same
		// temporary home as MapDownloadTest.
		System.setProperty("user.home", home);
		server = startLevelServer("stubs/levels");
		startPhone();
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/**
	 * Each entry gives path, description, title and version, separated by spaces and ending in
	 * '|'. This lets two lists be compared as strings.
	 */
	static String paths(Vector v) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			MapEntry c = (MapEntry) v.elementAt(i);
			b.append(c.path).append(' ').append(c.description).append(' ').append(c.title).append(' ').append(c.version).append('|');
		}
		return b.toString();
	}

	@Test
	public void serverListBecomesOneRecordPerMapWithAVersion() throws Exception {
		// A short 0 is a successful fetch. The list then holds the server's three maps in this
		// order.
		assertEquals((short) 0, call("fetchLevelList"));
		assertEquals(3, Game.inetList.size());
		MapEntry c = (MapEntry) Game.inetList.elementAt(1);
		assertEquals("dm_lake_05.txt|Autumn lake|1.1.0", c.path + "|" + c.title + "|" + c.version);
		assertTrue(c.description.startsWith("Autumn lake: green hills"));
		assertEquals("dm_storm_07.txt dtb_03_t03.txt", ((MapEntry) Game.inetList.elementAt(0)).path + " "
				+ ((MapEntry) Game.inetList.elementAt(2)).path);
	}

	@Test
	public void downloadedMapsLeaveTheOnlineList() throws Exception {
		Game.rmsList = maps("dm_b.txt", "B", "b", "1.1.0");
		Game.inetList = maps("dm_a.txt", "A", "a", "1.1.0", "dm_b.txt", "B2", "b", "1.1.0", "dtb_c.txt", "C", "c", "1.0.1");
		// dm_b.txt is already downloaded, so it leaves the online list even though its description
		// differs. The other two keep their order.
		call("removeDuplicates");
		assertEquals("dm_a.txt A a 1.1.0|dtb_c.txt C c 1.0.1|", paths(Game.inetList));
	}

	@Test
	public void baseModeTakesTheDtbMapsDeathmatchTheOthers() throws Exception {
		Vector v = maps("dm_a.txt", "A", "a", "1.1.0", "dtb_c.txt", "C", "c", "1.1.0", "x.txt", "X", "x", "1.1.0");
		// Mode 0 keeps every map that does not start with dtb_, so x.txt counts as deathmatch.
		// Mode 1 keeps only the dtb_ maps.
		assertEquals("dm_a.txt A a 1.1.0|x.txt X x 1.1.0|", paths((Vector) call("filterMaps", v, (byte) 0)));
		assertEquals("dtb_c.txt C c 1.1.0|", paths((Vector) call("filterMaps", v, (byte) 1)));
	}

	@Test
	public void mapListsSurviveTheRecordStore() throws Exception {
		// Cyrillic text, a '^' and an empty description must all come back unchanged.
		Vector v = maps("dm_a.txt", "Карта ^two lines", "Зима", "1.1.0", "dtb_c.txt", "", "c", "1.0.1");
		call("saveRecords", "listRMS", v);
		Vector back = new Vector();
		call("loadRecords", "listRMS", back);
		assertEquals(paths(v), paths(back));
		// An empty save followed by a load, and a load from a store that does not exist, both
		// leave the vector empty.
		call("saveRecords", "listRMS", new Vector());
		call("loadRecords", "listRMS", back = new Vector());
		call("loadRecords", "noSuchList", back);
		assertEquals(0, back.size());
	}
}

package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/** The descriptor's purchase properties, in a phone started with a JAD of its own (jar size 250000). */
public class PurchaseJadTest {
	@BeforeClass
	public static void start() throws Exception {
		// The descriptor passed with --propertiesjad. Its properties set the numbers, prices, link
		// and rewards checked below.
		File jad = File.createTempFile("tanks", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Tanks,,phone.Midlet\nMIDlet-Name: Tanks\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-Jar-URL: tanks.jar\nMIDlet-Jar-Size: 250000\nProperty-SMS-Number: Code\nCode: 951659\n"
				+ "Code3: 951661\nSMS-Price: 3 EUR\nSMS-Price2: 0\nSMS-Price3: 1 EUR\nSMS-Content: BUY 7\n"
				+ "WAP-Link: http://wap.test.example/\nProvider-Class: 23403\nProvider-Class2: 23887\n"
				+ "Ingame-Multiplying: 50\nIngame-BackCurrency: 0\nIngame-Currency: EUR\n");
		out.close();
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "phone.Midlet" });
		// Waits up to 5 s (100 x 50 ms) for the MIDlet instance.
		for (int i = 0; i < 100 && phone.Midlet.instance == null; i++) {
			Phone.sleep(50);
		}
		Phone.startToMenu(false);
	}

	@Test
	public void descriptorSetsNumbersPricesTextRewardsLinkAndCurrency() throws Exception {
		assertArrayEquals(new String[] { "7132", "5551", "7134" }, SmsConfig.smsNumbers);
		// Prices are lowercased, and SMS-Price2 stays "0".
		assertArrayEquals(new String[] { "3 eur", "0", "1 eur" }, SmsConfig.prices);
		assertEquals("BUY 7", SmsConfig.defaultSmsContent);
		assertEquals("http://wap.test.example/", Game.URL1);
		assertArrayEquals("price overrides under 1000 only", new short[] { 500, 200, 100 }, Game.rewardValues);
		assertTrue(Game.priceLabel.text, Game.priceLabel.text.endsWith(" EUR135.50"));
		Phone.choose(2);
		Phone.waitFor(127, 2000);
		// Entry 1 has the price 0, so it cannot be chosen.
		assertFalse("a price of 0 is left out", Phone.menu().isEnabled(1));
		// With the paying SMS service, entry 2 (1 EUR) gives 100 coins. The SMS goes to 7134 with
		// the descriptor's SMS-Content.
		ImplFactory.registerGCF("sms", PurchaseTest.PAID);
		Phone.choose(2);
		Phone.waitFor(14, 5000);
		assertEquals(100, Game.coins);
		String sent = (String) PurchaseTest.sent.elementAt(0);
		assertTrue(sent, sent.startsWith("sms://7134 BUY 7 "));
	}
}

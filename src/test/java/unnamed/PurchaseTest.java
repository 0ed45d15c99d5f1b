package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.*;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.*;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** Coins, SMS purchases, invites, unlocking and multiplayer time, on the real MIDlet in the headless phone. */
public class PurchaseTest {
	/** What the test's own SMS service sent: "url text state thread"; the phone's own service answers unpaid. */
	static final Vector sent = new Vector();
	/**
	 * A URL that fails to open, so the next address must be tried.
	 */
	static String refused = "";
	static final ConnectorAdapter PAID = new ConnectorAdapter() {
		public Connection open(final String url, int mode, boolean timeouts) throws IOException {
			if (url.equals(refused)) {
				throw new IOException("no route");
			}
			final String[] text = new String[1];
			// One proxy serves as both the connection and the message. newMessage returns the
			// proxy itself, so setPayloadText fills text[0] and send records it.
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] { MessageConnection.class, TextMessage.class }, new InvocationHandler() {
						public Object invoke(Object self, Method m, Object[] a) {
							if (m.getName().equals("newMessage")) {
								return self;
							}
							if (m.getName().equals("setPayloadText")) {
								text[0] = (String) a[0];
							}
							if (m.getName().equals("send")) {
								// Records the screen state and the sending thread, which the tests
								// check.
								sent.addElement(url + " " + text[0] + " " + Game.screenState + " " + Thread.currentThread());
							}
							return null;
						}
					});
		}
	};

	@BeforeClass
	public static void start() {
		// Bluetooth runs in-process on the emulator stack, so the Bluetooth menu can be opened.
		System.setProperty("bluecove.stack", "emulator");
		com.intel.bluetooth.EmulatorTestsHelper.startInProcessServer();
		Phone.startToMenu(false);
	}

	@After
	public void unpaid() {
		// The phone's own unpaid SMS service is back, and each test must end on the main menu.
		ImplFactory.unregistedGCF("sms", PAID);
		Phone.waitFor(8, 3000);
	}

	/** Main menu entry 2: the coins menu lists the three prices and the invite. */
	static void openCoins() throws Exception {
		Phone.choose(2);
		Phone.waitFor(127, 2000);
		Label[] items = (Label[]) Phone.field(Menu.class, Phone.menu(), "items");
		// Three prices, then the invite entry.
		assertEquals(4, items.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(SmsConfig.prices[i], items[i].text);
		}
		assertSame(Game.texts[209], items[3]);
	}

	@Test
	public void buyingCoinsSendsAnSmsThatIsNotPaidHere() throws Exception {
		Game.coins = 5;
		openCoins();
		assertEquals("$1.99", SmsConfig.prices[1]);
		Phone.choose(1);
		Phone.waitFor(14, 5000);
		// The phone's own service does not pay: text 28, status -1 and no coins. Each price has
		// two addresses, the second with ":0".
		assertSame("not sent", Game.texts[28], Game.centerLabel);
		assertEquals(-1, SmsConfig.smsStatus);
		assertEquals("sms://5551", SmsConfig.smsUrls[0]);
		assertEquals("sms://5551:0", SmsConfig.smsUrls[1]);
		assertEquals("100+APP_ID", SmsConfig.smsText);
		assertEquals(5, Game.coins);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(127, 2000);
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void inviteCarriesTheWapLinkAndIsNotPaidHere() throws Exception {
		Game.coins = 0;
		openCoins();
		Phone.choose(3);
		Phone.waitFor(110, 2000);
		// The digit keys type the number into nameField after the leading '+'.
		for (int key = '1'; key <= '4'; key++) {
			Phone.press(key);
		}
		assertEquals("+1234", Game.nameField.text);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(14, 5000);
		assertSame(Game.texts[28], Game.centerLabel);
		assertEquals("sms://+1234", SmsConfig.smsUrls[0]);
		assertEquals(Game.URL1, SmsConfig.smsText);
		assertEquals(0, Game.coins);
		assertEquals("kept for another try", "+1234", Game.nameField.text);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(127, 2000);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** Main menu 0 (locked: unlock 111; else a continue 113 when no lives are left), or Bluetooth menu entry 3 (112). */
	static void openPurchase(int screen) {
		// Only screen 111 is reached with gameLocked set. For 113, statValue -1 and no started
		// level lead entry 0 to the continue offer.
		Game.gameLocked = screen == 111;
		Game.durationMenu.setCursor(0);
		if (screen == 112) {
			Phone.choose(1);
			Phone.waitFor(117, 2000);
			Phone.choose(2);
			Phone.waitFor(114, 2000);
			// Entry 3 is enabled by force so the time purchase opens whatever the licence state
			// is.
			BluetoothController.mainMenu.setEnabledAt(3, true);
			BluetoothController.mainMenu.setCursor(3);
			Phone.press(Phone.FIRE);
		} else {
			GameScreen.statValue = -1;
			GameScreen.multiplayer = false;
			GameScreen.state = 0; // no level left half-played
			Phone.menu().setEnabledAt(0, true);
			Phone.choose(0);
		}
		Phone.waitFor(screen, 2000);
	}

	@Test
	public void tooFewCoinsShowTheCostThenTheCoinsMenu() {
		int[] screens = { 111, 112, 113 };
		// With 0 coins the hint shows the full cost: 271.00 to unlock, 30.00 for time, 10.00 for a
		// continue.
		String[] missing = { "271.00", "30.00", "10.00" };
		for (int i = 0; i < 3; i++) {
			Game.coins = 0;
			openPurchase(screens[i]);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(118, 2000);
			assertTrue(Game.hintText.text, Game.hintText.text.endsWith(" " + missing[i] + " cr"));
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(127, 2000);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(screens[i], 2000);
			// Backs out to the main menu in at most 3 presses.
			for (int back = 0; Game.screenState != 8 && back < 3; back++) {
				Phone.press(Phone.RIGHT_SOFT);
			}
		}
		assertEquals(0, Game.coins);
	}

	/** Unlocking with too few coins: buying coins by a paid SMS retries the unlock by itself. */
	@Test
	public void paidSmsAddsCoinsAndTheUnlockGoesThrough() throws Exception {
		ImplFactory.registerGCF("sms", PAID);
		sent.removeAllElements();
		Game.coins = 0;
		Game.gameLocked = true;
		int count = Achievements.purchaseCount;
		Phone.menu().setEnabledAt(0, true);
		Phone.choose(0);
		Phone.waitFor(111, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(118, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(127, 2000);
		Phone.choose(0);
		Phone.waitFor(14, 5000);
		assertSame("sent", Game.texts[204], Game.centerLabel);
		// The paid SMS gives 300 coins. The unlock (271) then goes through by itself and leaves
		// 29.
		assertEquals(300, Game.coins);
		assertEquals(count + 1, Achievements.purchaseCount);
		String s = (String) sent.elementAt(0);
		// 16 is the screen state while sending.
		assertTrue(s, s.startsWith("sms://5550 100+APP_ID 16 "));
		assertFalse("sent from its own thread", s.endsWith(Phone.field(phone.Midlet.class, null, "gameThread").toString()));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(14, 2000);
		assertSame("unlocked", Game.texts[200], Game.centerLabel);
		assertFalse(Game.gameLocked);
		assertEquals(29, Game.coins);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(8, 2000);
		assertSame(Game.texts[0], ((Label[]) Phone.field(Menu.class, Phone.menu(), "items"))[0]);
	}

	/** Coins set by the test pay for each purchase: multiplayer time for 31, 10 or 3 days, and a continue. */
	@Test
	public void enoughCoinsBuyMultiplayerTimeAndAContinue() {
		long[] days = { 31, 10, 3 };
		for (int i = 0; i < 3; i++) {
			// One coin more than each cost, so exactly 1 is left after each purchase.
			Game.coins = (short) (GameData.purchaseCosts[i] + 1);
			Game.trialActive = true;
			openPurchase(112);
			Phone.menu().setCursor(i);
			Phone.press(Phone.FIRE);
			Phone.waitFor(114, 2000);
			assertEquals(1, Game.coins);
			assertFalse(Game.trialActive);
			// The bought time runs from now, within 5 s.
			assertEquals(System.currentTimeMillis() + days[i] * 86400000L, Game.expireTime, 5000);
			assertFalse(BluetoothController.mainMenu.isEnabled(3));
			Phone.press(Phone.RIGHT_SOFT);
			Phone.press(Phone.RIGHT_SOFT);
		}
		Game.coins = 10;
		openPurchase(113);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(120, 2000);
		assertEquals(0, Game.coins);
		assertEquals(0, GameScreen.statValue);
		// Waits up to 10 s (100 x 100 ms) for mission step 2 before leaving.
		for (int k = 0; k < 100 && Game.missionStep != 2; k++) {
			Phone.sleep(100);
		}
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(12, 2000);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** A paid invite gives 10 coins once for each new number. */
	@Test
	public void paidInviteGivesTenCoinsForANewNumberOnly() throws Exception {
		ImplFactory.registerGCF("sms", PAID);
		Game.coins = 0;
		Game.nameField.setText("+");
		// The same number twice: the first send gives 10 coins (text 204), the second is refused
		// with text 29 and the coins stay at 10.
		for (int i = 0; i < 2; i++) {
			openCoins();
			Phone.choose(3);
			Phone.waitFor(110, 2000);
			Phone.press('7');
			Phone.press(Phone.FIRE);
			Phone.waitFor(14, 5000);
			assertSame(Game.texts[i == 0 ? 204 : 29], Game.centerLabel);
			assertEquals(10, Game.coins);
			assertEquals("+", Game.nameField.text);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(127, 2000);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitFor(8, 2000);
		}
		assertEquals("+7", Game.savedNames[Game.savedNameCount - 1]);
	}

	/** When only the address with the ":0" suffix answers, it is tried first from then on, and kept. */
	@Test
	public void theAddressThatWorkedIsTriedFirstNextTime() throws Exception {
		ImplFactory.registerGCF("sms", PAID);
		sent.removeAllElements();
		// Only the plain address of entry 2 is refused, so the ":0" address carries the send.
		refused = "sms://5552";
		openCoins();
		Phone.choose(2);
		Phone.waitFor(14, 5000);
		assertSame(Game.texts[204], Game.centerLabel);
		// Reloading from storage shows that the order was saved with ":0" first.
		Achievements.smsOrder = new byte[] { 0, 1 };
		Achievements.load();
		assertArrayEquals(new byte[] { 1, 0 }, Achievements.smsOrder);
		refused = "";
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(127, 2000);
		Phone.choose(2);
		Phone.waitFor(14, 5000);
		// The second purchase needs one send only, to the ":0" address.
		assertEquals(2, sent.size());
		assertTrue((String) sent.elementAt(1), ((String) sent.elementAt(1)).startsWith("sms://5552:0 "));
		// This resets the order in memory only.
		Achievements.smsOrder = new byte[] { 0, 1 };
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(127, 2000);
		Phone.press(Phone.RIGHT_SOFT);
	}

	/** The start's licence check (state 3): bought time that ran out, or a clock put back, returns to the trial. */
	@Test
	public void licenceReturnsToTheTrialWhenTimeRanOutOrTheClockWentBack() {
		long now = System.currentTimeMillis(), day = 86400000L;
		// Each case is last run, expiry, and whether trial is expected. Expiry in the past, or a
		// last run in the future (a clock set back), returns to the trial.
		long[][] cases = { { now - day, now + day, 0 }, { now - 2 * day, now - day, 1 }, { now + day, now + 2 * day, 1 } };
		for (int i = 0; i < cases.length; i++) {
			Game.trialActive = false;
			Game.lastRunTime = cases[i][0];
			Game.expireTime = cases[i][1];
			// The values are saved, then trialActive is set only in memory. So the licence check
			// in state 3 decides from what was stored.
			Achievements.save(false);
			Game.trialActive = true;
			Game.setState((byte) 3, null);
			Phone.startToMenu(false);
			assertEquals("case " + i, cases[i][2] == 1, Game.trialActive);
			// The trial clears expireTime to 0, while bought time keeps its expiry.
			assertEquals(cases[i][2] == 1 ? 0 : cases[i][1], Game.expireTime);
			assertEquals(System.currentTimeMillis(), Game.lastRunTime, 5000);
		}
	}
}

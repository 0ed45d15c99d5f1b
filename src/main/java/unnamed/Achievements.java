package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import phone.Midlet;

// The six medals and the achievements screen (Game state 17), and the save record: record 1 of the record
// store "TanksSave" holds Game.save's data followed by the medals, purchaseCount and smsOrder.
// Texts: medal names 46..51, descriptions 52..57, 59 earned, 60 not earned yet, 61 full version only,
// 62 title after the campaign.
public final class Achievements {
	/**
	 * Record 1 of this store is the whole save record; load and save both use that ID.
	 */
	private static final String STORE = "TanksSave";
	private static final int MEDALS = 6;
	private static final int NORMAL = 0xFFFFFF, SELECTED = 0xFFD040, DISABLED = 0x808080;
	private static final Object LOCK = new Object();

	public static int purchaseCount = 0;
	public static Menu menu = null;
	// Order in which SmsConfig tries its two SMS addresses (the one that worked first).
	public static byte[] smsOrder = { 0, 1 };
	private static boolean[] medals = new boolean[MEDALS];
	private static byte mode = 0;
	private static Menu shown = null;
	private static long lastMoveTime = 0L;

	// Builds the medal list (after the texts are loaded). Medals 0, 1, 2 and 4 belong to the full game.
	public static void init() {
		Label[] names = new Label[MEDALS];
		for (int i = 0; i < MEDALS; i++) {
			names[i] = Game.texts[46 + i];
			// Laid out to the screen width less four characters, the same width draw wraps it to,
			// starting two characters in. For example, a 176-pixel screen with 6-pixel characters
			// gives 152 pixels.
			Game.texts[52 + i].layout(Config.screenWidth - (Label.charWidth << 2), 0);
		}
		menu = new Menu(names);
		// In the locked game only medals 3 and 5 stay enabled, so the cursor starts on 3, the
		// first of them.
		if (Game.gameLocked) {
			menu.setEnabledAt(0, false);
			menu.setEnabledAt(1, false);
			menu.setEnabledAt(2, false);
			menu.setEnabledAt(4, false);
			menu.setCursor(3);
		} else {
			menu.setCursor(0);
		}
	}

	public static boolean isUnlocked(int id) {
		// An id outside 0..5 reads as not unlocked rather than throwing.
		return id >= 0 && id < MEDALS && medals[id];
	}

	public static void setUnlocked(int id, boolean unlocked) {
		if (id >= 0 && id < MEDALS) {
			medals[id] = unlocked;
		}
	}

	// Opens the screen in a mode (0 = from the main menu, 100 = after the campaign: OK leaves too) with the
	// given list; Game.setState(17) follows.
	public static void show(byte screenMode, Menu list) {
		mode = screenMode;
		shown = list;
	}

	private static Menu list() {
		return shown != null ? shown : menu;
	}

	private static void leave() {
		mode = 0;
		shown = null;
		Input.consume();
		Game.setState((byte) 8, Game.startMenu);
	}

	public static void update() {
		Menu m = list();
		// Back always leaves; OK and select leave only in mode 100. A missing list also leaves, so
		// draw and update never work on null.
		if (m == null || Input.backPressed || mode == 100 && (Input.okPressed || Input.selectPressed)) {
			Input.backPressed = false;
			leave();
			return;
		}
		// In mode 0, OK and select do nothing, and clearing them keeps them from reaching the next
		// state.
		Input.selectPressed = false;
		Input.okPressed = false;
		if (Input.upPressed || Input.downPressed) {
			// Holding up or down moves at most once every 300 ms. Releasing resets the time to 0,
			// so the next press moves at once.
			if (Midlet.frameStart - lastMoveTime > 300L) {
				lastMoveTime = Midlet.frameStart;
				if (Input.upPressed) {
					m.moveUp();
				} else {
					m.moveDown();
				}
			}
		} else {
			lastMoveTime = 0L;
		}
		if (m.consumeChanged()) {
			Game.needsRedraw = true;
		}
	}

	public static void draw(Graphics g) {
		Menu m = list();
		if (m == null) {
			return;
		}
		int lineHeight = Label.lineHeight;
		(mode == 100 ? Game.texts[62] : Game.texts[2]).drawAt(g, -199, Label.margin >> 1);
		Sprite icons = Game.iconSprite;
		int iconWidth = icons != null ? icons.frameWidth : lineHeight;
		int iconHeight = icons != null ? icons.frameHeight : lineHeight;
		int rowHeight = (iconHeight > lineHeight ? iconHeight : lineHeight) + 2;
		// Capped at six because medals[] and texts 52..57 have six entries.
		int n = m.size() < MEDALS ? m.size() : MEDALS;
		// A cursor past the drawn rows falls back to medal 0 for the description and status.
		int selected = m.selected < n ? m.selected : 0;
		Label description = Game.texts[52 + selected];
		// A description with no lines yet is laid out here at init's width.
		if (description.lineCount == 0) {
			description.layout(Config.screenWidth - (Label.charWidth << 2), 0);
		}
		int top = Label.margin + lineHeight;
		int bottom = Config.screenHeight - Label.margin - 4 - (description.lineCount + 1) * lineHeight;
		int rows = (bottom - top) / rowHeight;
		if (rows > n) {
			rows = n;
		}
		// At least one row is drawn even when the description leaves no room.
		if (rows < 1) {
			rows = 1;
		}
		int first = m.window(rows, n);
		int x = Label.charWidth << 1;
		for (int k = 0; k < rows; k++) {
			int i = first + k;
			int y = top + k * rowHeight;
			if (medals[i] && icons != null && icons.image != null) {
				Image image = icons.image;
				// Medal i is frame i of the icon sheet, read left to right. With a 48-pixel sheet
				// and 16-pixel frames there are 3 columns, so medal 4 is at (16, 16).
				int columns = image.getWidth() / iconWidth;
				if (columns > 0) {
					g.drawRegion(image, i % columns * iconWidth, i / columns * iconHeight, iconWidth, iconHeight, 0, x,
							y + (rowHeight - iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(DISABLED);
				g.drawRect(x, y + (rowHeight - iconHeight >> 1), iconWidth - 1, iconHeight - 1);
			}
			Label name = m.itemAt(i);
			if (name != null) {
				// Label.color is shared, so it is put back to NORMAL after each name.
				Label.color = !m.isEnabled(i) ? DISABLED : i == selected ? SELECTED : NORMAL;
				name.drawAt(g, x + iconWidth + 4, y + (rowHeight - lineHeight >> 1));
				Label.color = NORMAL;
			}
		}
		int y = top + rows * rowHeight + 2;
		// "Full version only" wins over earned or not earned.
		Label status = !m.isEnabled(selected) ? Game.texts[61] : medals[selected] ? Game.texts[59] : Game.texts[60];
		Label.color = SELECTED;
		status.drawAt(g, -199, y);
		Label.color = NORMAL;
		description.drawWrapped(g, Label.charWidth << 1, y + lineHeight, Config.screenWidth - (Label.charWidth << 2));
		Game.drawSoftKeys(g, mode == 100 ? 13 : -1, 8);
	}

	// Reads the save record (settings, game, medals); without one the defaults stay.
	public static void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			Game.load(in);
			try {
				// The format byte that save writes as 1; its value is not checked.
				in.readByte();
				for (int i = 0; i < MEDALS; i++) {
					medals[i] = in.readBoolean();
				}
				purchaseCount = in.readInt();
				// A length byte below zero throws and ends up in the catch below. An order of
				// another length is read but not kept.
				byte[] order = new byte[in.readByte()];
				for (int i = 0; i < order.length; i++) {
					order[i] = in.readByte();
				}
				if (order.length == smsOrder.length) {
					smsOrder = order;
				}
			} catch (Exception e) {
				// an older record without the medals
			}
		} catch (RecordStoreNotFoundException e) {
			// first start
		} catch (Exception e) {
			System.out.println("save record: " + e);
		} finally {
			close(store);
		}
	}

	// Writes the save record (every caller waits for it: background is always false).
	public static void save(boolean background) {
		// One save at a time, so two writers never share the store.
		synchronized (LOCK) {
			RecordStore store = null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				Game.save(out);
				// The order must stay as load reads it: Game data, this byte, six medals,
				// purchaseCount, then the length and the bytes.
				out.writeByte(1);
				for (int i = 0; i < MEDALS; i++) {
					out.writeBoolean(medals[i]);
				}
				out.writeInt(purchaseCount);
				out.writeByte(smsOrder.length);
				out.write(smsOrder);
				out.flush();
				byte[] record = bytes.toByteArray();
				store = RecordStore.openRecordStore(STORE, true);
				try {
					// setRecord fails while record 1 does not exist. In a new store the first
					// added record gets ID 1.
					store.setRecord(1, record, 0, record.length);
				} catch (Exception e) {
					store.addRecord(record, 0, record.length);
				}
			} catch (Exception e) {
				System.out.println("save record: " + e);
			} finally {
				close(store);
			}
		}
	}

	/**
	 * Accepts null and ignores close errors, so it fits in finally blocks.
	 */
	static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Loads images from /res, as PNG with a JPEG fallback, or from record stores. It keeps a named
 * cache for the current screen and tracks estimated memory use at two bytes per pixel in
 * allocatedBytes, with its maximum in peakBytes. preloadImages fills the cache one image per call
 * so that a caller can show progress, and getCachedImage reads from it. Load failures go through
 * reportError, which switches Game to state 13 and repaints at once. The class also converts
 * single-byte text to Unicode and reads nested short arrays from a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class ImageCache {
	public static long allocatedBytes = 0, peakBytes = 0;
	public static String lastError = null;
	private static Hashtable images = null;
	public static short cacheIndex = 0;
	public static String[] cacheNames = null;

	public static void reportError(String message) {
		System.out.println(message);
		lastError = message;
		Game.setState((byte) 13, null);
		Midlet.repaintNow();
	}

	/**
	 * Each attempt first runs the garbage collector, and a 100x50 image adds 10000 to
	 * allocatedBytes. Returns null when both files fail, but reports this only when checkError is
	 * set.
	 */
	public static Image loadImage(String name, boolean checkError) {
		Image image = null;
		try {
			System.gc();
			image = Image.createImage("/res/" + name + ".png");
			allocatedBytes += image.getWidth() * image.getHeight() * 2;
			if (peakBytes < allocatedBytes) {
				peakBytes = allocatedBytes;
			}
		} catch (Exception e) {
			try {
				if (!Config.noJpeg) {
					image = Image.createImage("/res/" + name + ".jpg");
					allocatedBytes += image.getWidth() * image.getHeight() * 2;
					if (peakBytes < allocatedBytes) {
						peakBytes = allocatedBytes;
					}
				}
			} catch (Exception ignored) {
			}
		}
		if (image == null && checkError) {
			reportError("Not loaded: " + name);
		}
		return image;
	}

	public static Image createImage(byte[] data) {
		try {
			Image image;
			System.gc();
			allocatedBytes += (image = Image.createImage(data, 0, data.length)).getWidth() * image.getHeight() * 2;
			if (peakBytes < allocatedBytes) {
				peakBytes = allocatedBytes;
			}
			return image;
		} catch (Exception e) {
			reportError("Not created: " + data.length + " bytes");
		}
		return null;
	}

	/**
	 * This only lowers the estimate; nothing else is done with the image.
	 */
	public static void freeImage(Image image) {
		try {
			allocatedBytes -= image.getWidth() * image.getHeight() * 2;
		} catch (Exception e) {
			reportError("Can't free image: " + e);
		}
	}

	public static void trackImage(Image image) {
		allocatedBytes += image.getWidth() * image.getHeight() * 2;
	}

	// Loads one image of the list per call and returns the progress in percent.
	public static short preloadImages(String[] names, boolean forceUpdate) {
		// A null list or forceUpdate empties the whole cache first, and a null list then returns
		// 100.
		if (names == null || forceUpdate) {
			if (images == null) {
				return 100;
			}
			GameScreen.freeResources();
			Enumeration currentKeys = images.keys();
			while (currentKeys.hasMoreElements()) {
				String key = (String) currentKeys.nextElement();
				freeImage((Image) images.get(key));
				images.remove(key);
				System.gc();
			}
			images = null;
			System.gc();
			if (names == null) {
				return 100;
			}
		}
		// After a full clear, the table is rebuilt and loading restarts from the first name.
		if (images == null) {
			images = new Hashtable();
			cacheIndex = 0;
		}
		// At the start of a normal pass, only images not named in the new list are freed, so
		// images shared with the new list stay cached.
		if (cacheIndex == 0 && !forceUpdate) {
			GameScreen.freeResources();
			Enumeration currentKeys = images.keys();
			while (currentKeys.hasMoreElements()) {
				String key = (String) currentKeys.nextElement();
				boolean found = false;
				for (int i = 0; i < names.length; i++) {
					if (key.equals(names[i])) {
						found = true;
						break;
					}
				}
				if (!found) {
					freeImage((Image) images.get(key));
					images.remove(key);
					System.gc();
				}
			}
		}
		try {
			// a downloaded tileset (Game state 57) is kept as PNG bytes in the record store of its name
			if (!images.containsKey(names[cacheIndex]) && Game.recordStoreExists(names[cacheIndex])) {
				RecordStore store = RecordStore.openRecordStore(names[cacheIndex], false);
				try {
					images.put(names[cacheIndex], createImage(store.getRecord(1)));
				} finally {
					store.closeRecordStore();
				}
			}
			// Loads the bundled PNG only, with no JPEG fallback; a failure lands in the catch and
			// ends the pass with 100.
			if (!images.containsKey(names[cacheIndex])) {
				System.gc();
				Image img = Image.createImage("/res/" + names[cacheIndex] + ".png");
				allocatedBytes += img.getWidth() * img.getHeight() * 2;
				if (peakBytes < allocatedBytes) {
					peakBytes = allocatedBytes;
				}
				images.put(names[cacheIndex], img);
			}
			cacheIndex++;
		} catch (Exception ex) {
			reportError("Not cached: " + names[cacheIndex]);
			return 100;
		}
		if (cacheIndex >= names.length) {
			return 100;
		}
		// With four names, the first call loads names[0] and returns 25, and the fourth call
		// returns 100.
		return (short) (100 * cacheIndex / names.length);
	}

	/**
	 * Reports an error only when no cache table exists; an unknown name just yields null.
	 */
	public static Image getCachedImage(String name) {
		if (images == null) {
			ImageCache.reportError("Img.cache.na: " + name);
			return null;
		}
		return name == null ? null : (Image) images.get(name);
	}

	// Maps single-byte Cyrillic text (one char per byte) to Unicode.
	public static String decodeCyrillic(String s) {
		// Each char is masked to its low byte. Bytes below 192 are kept, except the listed ones,
		// which each map to a fixed code point. Bytes from 192 up become 1024 | ((c & 127) - 48),
		// so 192 gives 1040 and 255 gives 1103.
		StringBuffer result = new StringBuffer("");
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			c = c & 255;
			char newC = 0;
			if (c >= 0 && c < 192) {
				newC = (char) c;
			}
			// The case labels are signed, so -95 matches byte 161.
			switch ((byte) c) {
			case -95:
				newC = 1038;
				break;
			case -94:
				newC = 1118;
				break;
			case -91:
				newC = 1168;
				break;
			case -88:
				newC = 1025;
				break;
			case -86:
				newC = 1028;
				break;
			case -81:
				newC = 1031;
				break;
			case -78:
				newC = 1030;
				break;
			case -77:
				newC = 1110;
				break;
			case -76:
				newC = 1169;
				break;
			case -72:
				newC = 1105;
				break;
			case -70:
				newC = 1108;
				break;
			case -65:
				newC = 1111;
				break;
			default:
				if (c >= 0 && c < 192) {
					break;
				}
				newC = (char) (1024 | (c & 127) - 48);
				break;
			}
			result.append(newC);
		}
		return result.toString();
	}

	/**
	 * Reads a big-endian short count, then for each entry its own count and contents, nested three
	 * levels deep; any exception, such as a short stream or a negative count, gives null.
	 */
	public static short[][][] readShortArray3(final DataInputStream inp) {
		short[][][] res = null;
		try {
			short length = inp.readShort();
			res = new short[length][][];
			for (int i = 0; i < res.length; ++i) {
				res[i] = new short[inp.readShort()][];
				for (int j = 0; j < res[i].length; ++j) {
					res[i][j] = new short[inp.readShort()];
					for (int k = 0; k < res[i][j].length; ++k) {
						res[i][j][k] = inp.readShort();
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("error: " + ex);
			return null;
		}
		return res;
	}

	/**
	 * Uses the same layout with two levels: a count, then for each row a length followed by that
	 * many shorts.
	 */
	public static short[][] readShortArray2(final DataInputStream inp) {
		short[][] res = null;
		try {
			short length = inp.readShort();
			res = new short[length][];
			for (int i = 0; i < res.length; ++i) {
				res[i] = new short[inp.readShort()];
				for (int j = 0; j < res[i].length; ++j) {
					res[i][j] = inp.readShort();
				}
			}
		} catch (Exception ex) {
			System.out.println("error: " + ex);
			return null;
		}
		return res;
	}
}

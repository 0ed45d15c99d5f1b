package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

/**
 * Table of "key=value" lines; each instance keeps its own entries, but the loaded flag is shared
 * by all instances.
 */
public final class ResourceTable {
    // set when the lookup constructor found its data
    public static boolean loaded = false;
    
    private Hashtable entries = null;

    public ResourceTable(String filename) {
        parse(new DataInputStream(Midlet.getResourceStream("/res/" + filename)));
    }

    public ResourceTable(DataInputStream dis) {
      parse(dis);
    }

	// Reads a built-in level resource, or else the record store of that name.
	public ResourceTable(String name, boolean unused) {
		boolean builtIn = false;
		// Only this constructor clears and sets loaded, so the flag always describes the latest
		// call of this constructor.
		loaded = false;

		for (byte i = 0; i < GameScreen.levelFiles.length; i++) {
			if(name.equals(GameScreen.levelFiles[i])) {
				builtIn = true;
				break;
			}
		}

		if(!builtIn) {
			// Names in the track list for the current game mode also count as resources, not
			// record stores.
			String[] lvls = GameScreen.getTrackList(BluetoothController.gameMode);
			for (byte i = 0; i < lvls.length; i++) {
				if(!builtIn && name.equals(lvls[i])) {
					builtIn = true;
					break;
				}
			}
		}

		DataInputStream dis = null;
		if(builtIn) {
			dis = new DataInputStream(Midlet.getResourceStream("/res/" + name));
			loaded = true;
		} else {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(name, false);
				// Record IDs start at 1, and the table is in the store's first record. getRecord
				// returns a copy, so the store can be closed before parsing.
				dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// Any RMS failure below leaves loaded false.
				loaded = true;
			} catch (RecordStoreFullException e) {
			} catch (RecordStoreNotFoundException e) {
			} catch (RecordStoreNotOpenException e) {
			} catch (InvalidRecordIDException e) {
			} catch (RecordStoreException e) {
			} finally {
				Achievements.close(rs);
			}
		}

		// When nothing was found, entries stays null, so get, size and getInt must not be called
		// on this table.
		if(loaded) {
			parse(dis);
		}
	
	}
        
    // parses "key=value" lines ended by CR LF
    private void parse(DataInputStream dis) {
        // Initialize map
        entries = new Hashtable();

        try {
            // Read lines until the stream ends
            for (boolean endOfStream = false; !endOfStream;) {
                StringBuffer buffer = new StringBuffer();

                byte data;

                int position = 0;
                int end = -1;

                try {
                    // A line ends only at '\r', and the next byte is consumed as its line feed
                    // whatever it is.
                    while((data = dis.readByte()) != '\r') {
                        // the last '=' of the line separates key and value
                        if(data == '=') {
                            end = position;
                        }

                        buffer.append((char) data);
                        position++;
                    }

                    // skip the line feed
                    dis.readByte();

                } catch(Exception e) {
                    // The end of the stream, or a null stream under the reader, shows up as an
                    // exception here; the line read so far is still stored before the loop stops.
                    endOfStream = true;
                }

                // Blank lines are skipped, and a repeated key keeps the value of its later line.
                if(buffer.length() > 0) {
                    // a line without '=' (the last one may also lack its line break)
                    if(end == -1) {
                        end = 0;
                    }
                    String line = buffer.toString();
                    entries.put(line.substring(0, end), line.substring(end + 1));
                }

            }

            //close table reading streams
            try {
                dis.close();
                System.gc();
            } catch (Exception ioe) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gets value of the property with the supplied key.
     *
     * @param key property key
     * @return property value or <code>null</code> in case there is not property with the supplied key
     */
    public final String get(String key) {
        return (String) entries.get(key);
    }

    /**
     * Gets number of declared properties.
     *
     * @return number of declared properties.
     */
    public final int size() {
        return entries.size();
    }

    /**
     * Gets string parameter as integer.
     *
     * @param key          property key
     * @param defaultValue default value (in case of any exception,this will be returned)
     * @return property value for the given key as integer
     */
    public final int getInt(String key, int defaultValue) {
        // Get property
        String property = (String) entries.get(key);
        if (property == null) return defaultValue;

        // Convert to int
        int value;

        try {
            // Text that is not a decimal int also yields the default.
            value = Integer.parseInt(property);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

	// splits at ';', returns null for an empty string
    public static final String[] split(String text) {
        int count = 1;
        int length = text.length();
        if (length == 0) {
            return null;
        } else {
            for (int index = 0; index < length; index++) {
                if (text.charAt(index) == ';') {
                    count++;
                }
            }

			// Example: "a;b;;c" gives {"a","b","","c"}, and a trailing ';' adds an empty last
			// part.
			String[] parts = new String[count];

            // Fills from the end, taking the text after the last ';' each time; whatever remains
            // becomes part 0.
            for (int index = parts.length; --index > 0;) {
                parts[index] = text.substring(text.lastIndexOf(';') + 1);
                text = text.substring(0, text.lastIndexOf(';'));
            }

            parts[0] = text;
            return parts;
        }
    }
}

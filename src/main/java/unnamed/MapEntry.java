package unnamed;

// An entry of the map lists (record stores listRMS / listINET): file path, description, title and version.
public final class MapEntry {
	/**
	 * A plain holder; every field starts null.
	 */
	public String path, description, title, version;

	public MapEntry() {
	}
}

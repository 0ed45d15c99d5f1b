package unnamed;

// A path on the tile grid: element 0 is the start tile, the last one the goal; neighbours differ by one tile.
public final class Path {
	private final short[] xs;
	private final short[] ys;

	public Path(short[] xs, short[] ys) {
		this.xs = xs;
		this.ys = ys;
	}

	public int size() {
		return xs.length;
	}

	public int xAt(int i) {
		return xs[i];
	}

	public int yAt(int i) {
		return ys[i];
	}
}

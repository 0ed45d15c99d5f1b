package unnamed;

// One path request of a unit. Computed by the PathFinder worker thread, which hands the result to the unit.
public final class PathSearch {
	// True while the PathFinder worker computes this search (start() must not be called then).
	public boolean running = false;
	private BattleUnit unit;
	private BattleUnit target;
	private int[][] candidates;
	private boolean followLeader;

	public PathSearch(BattleUnit unit, BattleUnit target, int[][] candidates, boolean followLeader) {
		start(unit, target, candidates, followLeader);
	}

	// (Re)initialises the request. Each candidate row is {fromX, fromY, toX, toY[, distance]};
	// rows are tried in order, the first reachable goal wins.
	public synchronized void start(BattleUnit unit, BattleUnit target, int[][] candidates, boolean followLeader) {
		this.unit = unit;
		this.target = target;
		this.candidates = candidates;
		this.followLeader = followLeader;
	}

	// Breadth-first search over the map (4 neighbours) from the unit's tile; a cell is usable unless
	// SceneLoader.isCellBlocked reports it blocked. Runs on the PathFinder thread; returns null if no goal is reachable.
	Path compute(int w, int h, int[] stamp, int[] from, int[] queue, int mark) {
		BattleUnit u;
		BattleUnit other;
		int[][] rows;
		boolean leader;
		// Copied under the lock so that a start() on another thread cannot mix two requests.
		synchronized (this) {
			u = unit;
			other = target;
			rows = candidates;
			leader = followLeader;
		}
		// Grids that do not match the map size give no path.
		if (u == null || rows == null || stamp == null || stamp.length != w * h) {
			return null;
		}
		int sx = u.posX;
		int sy = u.posY;
		if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
			return null;
		}
		int start = sy * w + sx;
		// stamp == mark means "reached in this search"; from[start] = -1 ends the walk back.
		stamp[start] = mark;
		from[start] = -1;
		queue[0] = start;
		int head = 0;
		int tail = 1;
		// Each cell is queued at most once, so tail never passes w * h.
		while (head < tail) {
			int cell = queue[head++];
			int cx = cell % w;
			int cy = cell / w;
			for (int d = 0; d < 4; d++) {
				int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (nx < 0 || ny < 0 || nx >= w || ny >= h) {
					continue;
				}
				int next = ny * w + nx;
				// Only neighbours are tested for blocking, never the start cell.
				if (stamp[next] != mark && !SceneLoader.isCellBlocked(u, other, nx, ny)) {
					stamp[next] = mark;
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i];
			// Only rows whose start is the unit's current tile are used.
			if (row == null || row.length < 4 || row[0] != sx || row[1] != sy) {
				continue;
			}
			int gx = row[2];
			int gy = row[3];
			if (gx < 0 || gy < 0 || gx >= w || gy >= h || gx == sx && gy == sy) {
				continue;
			}
			int goal = gy * w + gx;
			// An unreached goal with something on layer 1 is replaced by the first reached
			// neighbour in the order +x, -x, +y, -y, never the start.
			if (stamp[goal] != mark && leader && SceneLoader.mapLayers[1][gx][gy] != null) {
				// following a unit: stop on a reached cell next to it
				for (int d = 0; d < 4 && stamp[goal] != mark; d++) {
					int nx = gx + (d == 0 ? 1 : d == 1 ? -1 : 0);
					int ny = gy + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if (nx >= 0 && ny >= 0 && nx < w && ny < h && stamp[ny * w + nx] == mark && ny * w + nx != start) {
						goal = ny * w + nx;
					}
				}
			}
			if (stamp[goal] == mark) {
				int n = 0;
				// Counts the cells, then fills backwards so that index 0 is the start: start, A,
				// goal gives n = 3.
				for (int c = goal; c != -1; c = from[c]) {
					n++;
				}
				short[] xs = new short[n];
				short[] ys = new short[n];
				for (int c = goal; c != -1; c = from[c]) {
					n--;
					xs[n] = (short) (c % w);
					ys[n] = (short) (c / w);
				}
				return new Path(xs, ys);
			}
		}
		return null;
	}

	// Hands a found path to the unit: it becomes the unit's destination and is followed from step 0.
	void deliver(Path path) {
		BattleUnit u = unit;
		if (path == null || u == null) {
			return;
		}
		// The goal never equals the start, so a path has at least two cells and last is at least
		// 1.
		int last = path.size() - 1;
		u.pathStep = 0;
		u.pathStartX = path.xAt(0);
		u.pathStartY = path.yAt(0);
		u.destX = path.xAt(last);
		u.destY = path.yAt(last);
		u.lastPathX = u.destX;
		u.lastPathY = u.destY;
		u.currentPath = path;
	}
}

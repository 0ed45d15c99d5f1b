package unnamed;

import java.util.Vector;

// Path finding service: a worker thread takes the searches queued in pathQueue, keeps each one in
// runningSearches while it is computed and hands the result to its unit.
public final class PathFinder implements Runnable {
	// Searches waiting to be computed (BattleUnit adds its PathSearch).
	public static Vector pathQueue = new Vector();
	// Searches being computed now.
	public static Vector runningSearches = new Vector();

	private static Thread worker = null;
	private static int idlePause = 50;
	/**
	 * Counts generate() calls; a result is delivered only if no new map was set up while it was
	 * computed.
	 */
	private static int generation = 0;
	/**
	 * Each search gets a new mark, so the stamp grid never needs clearing between searches.
	 */
	private static int searchMark = 0;
	private static int width, height;
	private static int[] stamp, from, queue;

	// world: the scene (its data is static); idlePause: ms the worker sleeps while the queue is empty;
	// highPriority: run the worker at maximum thread priority.
	public PathFinder(SceneLoader world, int idlePause, boolean highPriority) {
		// At least 1 ms.
		PathFinder.idlePause = idlePause > 0 ? idlePause : 1;
		// Only one worker ever starts; later instances only change idlePause.
		if (worker == null) {
			worker = new Thread(this);
			worker.setPriority(highPriority ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
			worker.start();
		}
	}

	// Prepares the search grids for the loaded map and drops the searches of the previous level.
	public void generate() {
		synchronized (pathQueue) {
			pathQueue.removeAllElements();
			runningSearches.removeAllElements();
			generation++;
			width = SceneLoader.mapWidth;
			height = SceneLoader.mapHeight;
			int cells = width * height > 0 ? width * height : 0;
			stamp = new int[cells];
			from = new int[cells];
			queue = new int[cells];
		}
	}

	public void run() {
		while (true) {
			PathSearch search = null;
			int gen = 0, w = 0, h = 0, mark = 0;
			// The grids are taken under the lock, so a generate() while searching swaps in new
			// arrays instead of changing the ones in use.
			int[] st = null, fr = null, qu = null;
			synchronized (pathQueue) {
				if (!pathQueue.isEmpty()) {
					search = (PathSearch) pathQueue.elementAt(0);
					pathQueue.removeElementAt(0);
					runningSearches.addElement(search);
					search.running = true;
					gen = generation;
					w = width;
					h = height;
					st = stamp;
					fr = from;
					qu = queue;
					mark = ++searchMark;
				}
			}
			if (search == null) {
				try {
					Thread.sleep(idlePause);
				} catch (InterruptedException e) {
				}
				continue;
			}
			Path path = null;
			try {
				path = search.compute(w, h, st, fr, qu, mark);
			} catch (Exception e) {
				path = null; // map changed while searching
			}
			synchronized (pathQueue) {
				// Results of a search started before the last generate() are dropped.
				if (gen == generation) {
					search.deliver(path);
				}
				runningSearches.removeElement(search);
				search.running = false;
			}
			Thread.yield();
		}
	}
}

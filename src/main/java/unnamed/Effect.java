package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

// Floating text ("+12", "-30") shown over a tile: it rises by one tile and disappears after a second.
public final class Effect {
	private static final long DURATION = 1000L;
	private final Label label;
	private final short tileX, tileY;
	private final long startTime;

	public Effect(String text, short tileX, short tileY) {
		label = new Label(text);
		this.tileX = tileX;
		this.tileY = tileY;
		startTime = Midlet.frameStart;
	}

	public boolean isFinished() {
		// Finished only once strictly more than DURATION has passed.
		return Midlet.frameStart - startTime > DURATION;
	}

	public void draw(Graphics g) {
		long age = Midlet.frameStart - startTime;
		if (age < 0) {
			// Keeps the text from starting below the tile if frameStart is behind startTime.
			age = 0;
		}
		int x = tileX * 16 + 8 - TileMap.scrollX - label.width / 2;
		// Rises 16 px over DURATION; at 500 ms the text is 8 px above the tile's top edge.
		int y = tileY * 16 - TileMap.scrollY - (int) (age * 16 / DURATION);
		label.drawAt(g, x, y);
	}
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

/**
 * 2D Tile map class implementation, supports auto scrolling.
 */
public final class TileMap {

	// resources
	private Image tilesImg = null;
	private Image tiles2Img = null;
	private int tileSize = 0;
	// tiles per row for tileset
	private int tilesPerRow = 0;
	private Image backBuffer = null;
	private Graphics g = null;

	// back buffer size in tiles - two more than fit on the screen, so scrolling is smooth
	private int cols = 0;
	private int rows = 0;
	private int backBufferWidth = 0;
	private int backBufferHeight = 0;

	// first tile column/row held in the back buffer
	private int horzOffset = 0;
	private int vertOffset = 0;

	// above converted to pixels
	private int mapOffsetX = 0;
	private int mapOffsetY = 0;

	// last tile column/row held in the back buffer
	private int mapTilesX = 0;
	private int mapTilesY = 0;

	// size of the first back buffer part copied to the screen
	private int visibleWidth = 0;
	private int visibleHeight = 0;

	// scroll position inside the first buffered tile
	private int offsetX = 0;
	private int offsetY = 0;

	// column/row of the back buffer where the wrapped-around content starts, and its pixel position
	private int bufferCol = 0;
	private int bufferRow = 0;
	private int bufferX = 0;
	private int bufferY = 0;

	// map dimensions in tiles
	public int mapWidth = 0;
	public int mapHeight = 0;

	// map width - in pixels
	private int mapWidthPixels = 0;
	// map height - in pixels
	private int mapHeightPixels = 0;

	// tile data, [layer][row][column]
	public static short mapTiles[][][] = null;

	// screen position of the map view
	private int screenX = 0;
	private int screenY = 0;

	// scroll position in pixels
	public static int mapX = 0;
	public static int mapY = 0;

	// view size
	public int screenWidth = 0;
	public int screenHeight = 0;

	// offset that centres a map smaller than the view
	public int screenOffsetX = 0;
	public int screenOffsetY = 0;

	// set while the back buffer is being redrawn; paint skips then
	private boolean fullscreen = true;
	// indicates if we should scroll by x axis
	private boolean flg1 = true;
	// indicates if we should scroll by y axis
	private boolean flg2 = true;

	public TileMap(int tileSize, int screenX, int screenY, int screenWidth, int screenHeight, boolean returnBack) {

		this.tileSize = tileSize;

		this.screenX = screenX;
		this.screenY = screenY;

		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		// calculate back buffer width and height
		rows = (this.screenHeight / tileSize) + 2;
		cols = (this.screenWidth / tileSize) + 2;
		backBufferHeight = rows * tileSize;
		backBufferWidth = cols * tileSize;

		// create back buffer and get graphics
		if (backBuffer == null && returnBack) {
			backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
			g = backBuffer.getGraphics();
			g.setClip(0, 0, backBufferWidth, backBufferHeight);
			ImageCache.trackImage(backBuffer);
		}
	}

	/**
	 * Loads map data from a resource, or from the record store of the same name.
	 *
	 * @param name      map resource name
	 * @param tilesImg  tile set image
	 * @param tiles2Img optional overlay tile set image
	 * @param mapWidth  map width (in tiles)
	 * @param mapHeight map height (in tiles)
	 */
	public final void loadMap(String name, Image tilesImg, Image tiles2Img, int mapWidth, int mapHeight) {
		mapX = mapY = 0;
		reset();
		InputStream stream = null;
		try {

			// initialize map with data
			this.tilesImg = tilesImg;
			this.tiles2Img = tiles2Img;

			// get map dimensions
			this.mapWidth = mapWidth;
			this.mapHeight = mapHeight;

			// calculate map dimensions in pixels
			mapWidthPixels = this.mapWidth * tileSize;
			mapHeightPixels = this.mapHeight * tileSize;

			// tiles per row used to calculate position of the tile in the tiles image
			tilesPerRow = tilesImg.getWidth() / tileSize;

			screenOffsetX = screenOffsetY = 0;
			flg1 = flg2 = true;
			if (screenWidth >= mapWidthPixels) {
				screenOffsetX = (screenWidth - mapWidthPixels) / 2;
				flg1 = false;
			}

			if (screenHeight >= mapHeightPixels) {
				screenOffsetY = (screenHeight - mapHeightPixels) / 2;
				flg2 = false;
			}

			// create back buffer and get graphics
			if (backBuffer == null) {
				backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
				g = backBuffer.getGraphics();
				g.setClip(0, 0, backBufferWidth, backBufferHeight);
				ImageCache.trackImage(backBuffer);
			}

			int layers = (tiles2Img != null) ? 2 : 1;
			// initialize array containing map data
			mapTiles = new short[layers][mapHeight][mapWidth];
			stream = Midlet.getResourceStream("/res/" + name);

			if (stream == null && Game.recordStoreExists(name)) {
				RecordStore rs = null;
				ByteArrayInputStream bis = null;
				try {
					rs = RecordStore.openRecordStore(name, false);
					byte[] record2 = rs.getRecord(1);
					bis = new ByteArrayInputStream(record2);
					stream = new DataInputStream(bis);
				} catch (RecordStoreFullException e) {
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreNotOpenException e) {
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreException e) {
				} finally {
					Achievements.close(rs);
				}
			}

			for (int layerId = 0; layerId < layers; layerId++) {
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						mapTiles[layerId][y][x] = (short) (stream.read() & 0xFF);
					}
				}
			}
			recreateMap();
		} catch (Exception e) {
			System.err.println("Error loading map: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (stream != null) {
					stream.close();
					System.gc();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reset offsets.
	 */
	private void reset() {

		horzOffset = 0;
		vertOffset = 0;

		mapOffsetX = 0;
		mapOffsetY = 0;

		mapTilesX = 0;
		mapTilesY = 0;

		visibleWidth = 0;
		visibleHeight = 0;

		offsetX = 0;
		offsetY = 0;

		bufferCol = 0;
		bufferRow = 0;

		bufferX = 0;
		bufferY = 0;
	}

	/**
	 * Redraws the whole back buffer for the current scroll position.
	 */
	public final void recreateMap() {
		// mark that the buffer is being redrawn
		fullscreen = true;

		// reset offsets
		reset();

		boolean dir_horz = false;
		boolean dir_vert = false;

		if (mapX > mapWidthPixels - backBufferWidth - 1) {
			mapX = mapWidthPixels - backBufferWidth - 1;
			dir_horz = true;
		}

		if (mapX < 0) {
			mapX = 0;
			dir_horz = false;
		}

		if (mapY > mapHeightPixels - backBufferHeight - 1) {
			mapY = mapHeightPixels - backBufferHeight - 1;
			dir_vert = true;
		}

		if (mapY < 0) {
			mapY = 0;
			dir_vert = false;
		}

		// fill back buffer with black as it might have some junk
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, backBufferWidth, backBufferHeight);

		// calculate first tile that should be painted from left
		horzOffset = mapX / tileSize;

		// calculate first tile that should be painted from top
		vertOffset = mapY / tileSize;

		// calculate last tile that should be painted from right
		mapTilesX = horzOffset + cols - 1;

		// calculate last tile that should be painted from bottom
		mapTilesY = vertOffset + rows - 1;

		if (mapTilesX >= mapWidth) {
			mapTilesX = mapWidth - 1;
		}
		if (mapTilesY >= mapHeight) {
			mapTilesY = mapHeight - 1;
		}

		// convert first tiles to pixels
		mapOffsetX = horzOffset * tileSize;
		mapOffsetY = vertOffset * tileSize;

		bufferCol = 0;
		bufferX = 0;
		bufferRow = 0;
		bufferY = 0;

		for (int col = horzOffset; col <= mapTilesX; col++) {
			for (int row = vertOffset; row <= mapTilesY; row++) {
				int tile = mapTiles[0][row][col];
				GameCanvas.drawSprite(g, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - horzOffset) * tileSize,
						screenOffsetY + (row - vertOffset) * tileSize, 0);

				// 255 marks an empty overlay tile
				if (tiles2Img != null && mapTiles[1][row][col] != 255) {
					tile = mapTiles[1][row][col];
					GameCanvas.drawSprite(g, tiles2Img, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - horzOffset) * tileSize,
							screenOffsetY + (row - vertOffset) * tileSize, 0);
				}
			}
		}

		// if we should align buffer by x axis
		if (dir_horz) {
			fullscreen = true;
			scrollCol(backBufferWidth - screenWidth);
		}

		// if we should align buffer by y axis
		if (dir_vert) {
			fullscreen = true;
			scrollRow(backBufferHeight - screenHeight);
		}

		// buffer is ready for painting
		fullscreen = false;
	}

	/**
	 * Checks if we should move column, and makes moving of it if needed.
	 */
	private void scrollCol(int x) {

		mapX += x;

		// in case we out of bounds - stay at the edge
		if (mapX > mapWidthPixels - screenWidth) {
			mapX = mapWidthPixels - screenWidth;
		}
		if (mapX < 0) {
			mapX = 0;
		}

		// scrolled right past the buffered area: draw the next column over the oldest one
		if (mapX - mapOffsetX > backBufferWidth - screenWidth && x > 0) {
			horzOffset++;
			mapOffsetX = horzOffset * tileSize;
			mapTilesX++;

			for (int row = vertOffset; row <= mapTilesY; row++) {
				int tile = mapTiles[0][row][mapTilesX];
				GameCanvas.drawSprite(g, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + bufferX,
						screenOffsetY + (row - vertOffset + bufferRow) % rows * tileSize, 0);

				if (tiles2Img != null && mapTiles[1][row][mapTilesX] != 255) {
					tile = mapTiles[1][row][mapTilesX];
					GameCanvas.drawSprite(g, tiles2Img, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + bufferX,
							screenOffsetY + (row - vertOffset + bufferRow) % rows * tileSize, 0);
				}
			}

			bufferCol = bufferCol < cols - 1 ? bufferCol + 1 : 0;
			bufferX = bufferCol * tileSize;
			return;
		}

		// scrolled left before the buffered area: draw the previous column over the newest one
		if (mapX < mapOffsetX && x < 0) {
			horzOffset--;
			mapOffsetX = horzOffset * tileSize;
			mapTilesX--;

			bufferCol = bufferCol > 0 ? bufferCol - 1 : cols - 1;
			bufferX = bufferCol * tileSize;

			for (int row = vertOffset; row <= mapTilesY; row++) {
				int tile = mapTiles[0][row][horzOffset];
				GameCanvas.drawSprite(g, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + bufferX,
						screenOffsetY + (row - vertOffset + bufferRow) % rows * tileSize, 0);

				if (tiles2Img != null && mapTiles[1][row][horzOffset] != 255) {
					tile = mapTiles[1][row][horzOffset];
					GameCanvas.drawSprite(g, tiles2Img, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + bufferX,
							screenOffsetY + (row - vertOffset + bufferRow) % rows * tileSize, 0);
				}
			}
		}
	}

	/**
	 * Checks if we should move row, and makes moving of it if needed.
	 */
	private void scrollRow(int y) {

		// move map
		mapY += y;

		// in case we out of bounds - stay at the edge
		if (mapY > mapHeightPixels - screenHeight) {
			mapY = mapHeightPixels - screenHeight;
		}
		if (mapY < 0) {
			mapY = 0;
		}

		// scrolled down past the buffered area: draw the next row over the oldest one
		if (mapY - mapOffsetY > backBufferHeight - screenHeight && y > 0) {
			vertOffset++;
			mapOffsetY = vertOffset * tileSize;
			mapTilesY++;

			for (int col = horzOffset; col <= mapTilesX; col++) {
				int tile = mapTiles[0][mapTilesY][col];
				GameCanvas.drawSprite(g, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - horzOffset + bufferCol) % cols * tileSize,
						screenOffsetY + bufferY, 0);

				if (tiles2Img != null && mapTiles[1][mapTilesY][col] != 255) {
					tile = mapTiles[1][mapTilesY][col];
					GameCanvas.drawSprite(g, tiles2Img, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - horzOffset + bufferCol) % cols * tileSize,
							screenOffsetY + bufferY, 0);
				}
			}

			bufferRow = bufferRow < rows - 1 ? bufferRow + 1 : 0;
			bufferY = bufferRow * tileSize;
			return;
		}

		// scrolled up before the buffered area: draw the previous row over the newest one
		if (mapY < mapOffsetY && y < 0) {
			vertOffset--;
			mapOffsetY = vertOffset * tileSize;
			mapTilesY--;

			bufferRow = bufferRow > 0 ? bufferRow - 1 : rows - 1;
			bufferY = bufferRow * tileSize;

			for (int col = horzOffset; col <= mapTilesX; col++) {
				int tile = mapTiles[0][vertOffset][col];
				GameCanvas.drawSprite(g, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - horzOffset + bufferCol) % cols * tileSize,
						screenOffsetY + bufferY, 0);

				if (tiles2Img != null && mapTiles[1][vertOffset][col] != 255) {
					tile = mapTiles[1][vertOffset][col];
					GameCanvas.drawSprite(g, tiles2Img, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - horzOffset + bufferCol) % cols * tileSize,
							screenOffsetY + bufferY, 0);
				}
			}
		}
	}

	/**
	 * Move map by a certain x and y offsets, at most one tile per axis.
	 */
	public final void scrollBy(int xOffset, int yOffset) {
		// buffer is being updated, paint must wait
		fullscreen = true;

		if (xOffset > tileSize) {
			xOffset = tileSize;
		}
		else if (xOffset < -tileSize) {
			xOffset = -tileSize;
		}
		if (yOffset > tileSize) {
			yOffset = tileSize;
		}
		else if (yOffset < -tileSize) {
			yOffset = -tileSize;
		}

		// scroll column if needed
		if (flg1) {
			scrollCol(xOffset);
		}

		// scroll row if needed
		if (flg2) {
			scrollRow(yOffset);
		}

		// buffer is up to date again
		fullscreen = false;
	}

	/**
	 * Frees resources used by this object.
	 */
	public final void release() {
		backBuffer = null;
		g = null;

		mapTiles = null;
		tilesImg = null;
		tiles2Img = null;

		System.gc();
		Thread.yield();
		
	}

	/**
	 * Paints the map.
	 *
	 * @param g graphics context
	 */
	public final void paint(Graphics g) {
		// the buffer is being redrawn
		if (fullscreen) {
			return;
		}

		// calculate tile offset
		offsetX = mapX - mapOffsetX;
		offsetY = mapY - mapOffsetY;

		// size of the part up to the back buffer's edge
		if (bufferX + offsetX + screenWidth < backBufferWidth) {
			visibleWidth = screenWidth;
		} else {
			visibleWidth = backBufferWidth - bufferX - offsetX;
		}
		if (bufferY + offsetY + screenHeight < backBufferHeight) {
			visibleHeight = screenHeight;
		} else {
			visibleHeight = backBufferHeight - bufferY - offsetY;
		}

		// buffer is not wrapped, copy it in one piece
		if (bufferCol == 0 && bufferRow == 0) {
			GameCanvas.drawSprite(g, backBuffer, mapX - mapOffsetX, mapY - mapOffsetY, screenWidth, screenHeight, 0, screenX,
					screenY, 0);
			return;
		}

		// top left part
		if (visibleWidth > 0 && visibleHeight > 0) {
			GameCanvas.drawSprite(g, backBuffer, bufferX + offsetX, bufferY + offsetY, visibleWidth, visibleHeight, 0, screenX,
					screenY, 0);
		}

		// paint right part of the map
		if (visibleHeight > 0 && visibleWidth < screenWidth) {
			GameCanvas.drawSprite(g, backBuffer, 0, bufferY + offsetY, screenWidth - visibleWidth, visibleHeight, 0, screenX + visibleWidth,
					screenY, 0);
		}

		// paint bottom part of the map
		if (visibleWidth > 0 && visibleHeight < screenHeight) {
			GameCanvas.drawSprite(g, backBuffer, bufferX + offsetX, 0, visibleWidth, screenHeight - visibleHeight, 0, screenX,
					screenY + visibleHeight, 0);
		}

		// paint bottom right part of the map
		if (visibleHeight < screenHeight && visibleWidth < screenWidth) {
			GameCanvas.drawSprite(g, backBuffer, 0, 0, screenWidth - visibleWidth, screenHeight - visibleHeight, 0, screenX + visibleWidth,
					screenY + visibleHeight, 0);
		}
	}
}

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
	private Image overlayImg = null;
	private int tileSize = 0;
	// tiles per row for tileset
	private int tilesPerRow = 0;
	/**
	 * The back buffer is a ring: scrolling draws one new column or row over the one that left the
	 * view. bufferCol and bufferRow mark where the wrapped content starts, so paint copies the
	 * view in up to four pieces.
	 */
	private Image backBuffer = null;
	private Graphics bufferGraphics = null;

	// back buffer size in tiles - two more than fit on the screen, so scrolling is smooth
	private int cols = 0;
	private int rows = 0;
	private int backBufferWidth = 0;
	private int backBufferHeight = 0;

	// first tile column/row held in the back buffer
	private int firstCol = 0;
	private int firstRow = 0;

	// above converted to pixels
	private int mapOffsetX = 0;
	private int mapOffsetY = 0;

	// last tile column/row held in the back buffer
	private int lastCol = 0;
	private int lastRow = 0;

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
	public static int scrollX = 0;
	public static int scrollY = 0;

	// view size
	public int viewWidth = 0;
	public int viewHeight = 0;

	// offset that centres a map smaller than the view
	public int screenOffsetX = 0;
	public int screenOffsetY = 0;

	// set while the back buffer is being redrawn; paint skips then
	private boolean redrawing = true;
	// indicates if we should scroll by x axis
	private boolean scrollsHorizontally = true;
	// indicates if we should scroll by y axis
	private boolean scrollsVertically = true;

	public TileMap(int tileSize, int screenX, int screenY, int viewWidth, int viewHeight, boolean createBuffer) {

		this.tileSize = tileSize;

		this.screenX = screenX;
		this.screenY = screenY;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		// calculate back buffer width and height
		rows = (this.viewHeight / tileSize) + 2;
		// Example: a 176 px view with 16 px tiles gives cols = 11 + 2 = 13 and a 208 px wide
		// buffer.
		cols = (this.viewWidth / tileSize) + 2;
		backBufferHeight = rows * tileSize;
		backBufferWidth = cols * tileSize;

		// create back buffer and get graphics
		if (backBuffer == null && createBuffer) {
			backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
			bufferGraphics = backBuffer.getGraphics();
			bufferGraphics.setClip(0, 0, backBufferWidth, backBufferHeight);
			ImageCache.trackImage(backBuffer);
		}
	}

	/**
	 * Loads map data from a resource, or from the record store of the same name.
	 *
	 * @param name      map resource name
	 * @param tilesImg  tile set image
	 * @param overlayImg optional overlay tile set image
	 * @param mapWidth  map width (in tiles)
	 * @param mapHeight map height (in tiles)
	 */
	public final void loadMap(String name, Image tilesImg, Image overlayImg, int mapWidth, int mapHeight) {
		// The scroll position is static and shared by all maps; every load starts at the top left.
		scrollX = scrollY = 0;
		reset();
		InputStream stream = null;
		try {

			// initialize map with data
			this.tilesImg = tilesImg;
			this.overlayImg = overlayImg;

			// get map dimensions
			this.mapWidth = mapWidth;
			this.mapHeight = mapHeight;

			// calculate map dimensions in pixels
			mapWidthPixels = this.mapWidth * tileSize;
			mapHeightPixels = this.mapHeight * tileSize;

			// tiles per row used to calculate position of the tile in the tiles image
			tilesPerRow = tilesImg.getWidth() / tileSize;

			screenOffsetX = screenOffsetY = 0;
			scrollsHorizontally = scrollsVertically = true;
			if (viewWidth >= mapWidthPixels) {
				// Example: a 176 px view and a map of 10 tiles of 16 px (160 px) give an offset of
				// 8, and that axis never scrolls.
				screenOffsetX = (viewWidth - mapWidthPixels) / 2;
				scrollsHorizontally = false;
			}

			if (viewHeight >= mapHeightPixels) {
				screenOffsetY = (viewHeight - mapHeightPixels) / 2;
				scrollsVertically = false;
			}

			// create back buffer and get graphics
			if (backBuffer == null) {
				// Also reached after release, or when the constructor was told not to create the
				// buffer.
				backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
				bufferGraphics = backBuffer.getGraphics();
				bufferGraphics.setClip(0, 0, backBufferWidth, backBufferHeight);
				ImageCache.trackImage(backBuffer);
			}

			int layers = (overlayImg != null) ? 2 : 1;
			// initialize array containing map data
			mapTiles = new short[layers][mapHeight][mapWidth];
			stream = Midlet.getResourceStream("/res/" + name);

			// The bundled resource wins; the record store of the same name is read only when no
			// resource stream exists.
			if (stream == null && Game.recordStoreExists(name)) {
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore(name, false);
					// getRecord returns a copy, so closing the store below leaves this stream
					// readable.
					stream = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				} catch (RecordStoreFullException e) {
				} catch (RecordStoreNotFoundException e) {
				} catch (RecordStoreNotOpenException e) {
				} catch (InvalidRecordIDException e) {
				} catch (RecordStoreException e) {
				} finally {
					Achievements.close(rs);
				}
			}

			// One unsigned byte per tile: all of layer 0 row by row, then layer 1. read() returns
			// -1 at the end and -1 & 0xFF is 255, so a short file pads the rest with 255.
			for (int layerId = 0; layerId < layers; layerId++) {
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						mapTiles[layerId][y][x] = (short) (stream.read() & 0xFF);
					}
				}
			}
			// With no stream at all, the first read throws and the buffer is not redrawn.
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

		firstCol = 0;
		firstRow = 0;

		mapOffsetX = 0;
		mapOffsetY = 0;

		lastCol = 0;
		lastRow = 0;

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
		redrawing = true;

		// reset offsets
		reset();

		boolean atRightEdge = false;
		boolean atBottomEdge = false;

		// The -1 keeps the last buffered column inside the map. Example: map 640 px, buffer 208
		// px, tiles 16 px: scrollX 431 gives firstCol 26 and lastCol 38, and the edge alignment
		// below then shifts in column 39.
		if (scrollX > mapWidthPixels - backBufferWidth - 1) {
			scrollX = mapWidthPixels - backBufferWidth - 1;
			atRightEdge = true;
		}

		// Maps narrower than the buffer end up here, so no edge alignment happens for them.
		if (scrollX < 0) {
			scrollX = 0;
			atRightEdge = false;
		}

		if (scrollY > mapHeightPixels - backBufferHeight - 1) {
			scrollY = mapHeightPixels - backBufferHeight - 1;
			atBottomEdge = true;
		}

		if (scrollY < 0) {
			scrollY = 0;
			atBottomEdge = false;
		}

		// fill back buffer with black as it might have some junk
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, backBufferWidth, backBufferHeight);

		// calculate first tile that should be painted from left
		firstCol = scrollX / tileSize;

		// calculate first tile that should be painted from top
		firstRow = scrollY / tileSize;

		// calculate last tile that should be painted from right
		lastCol = firstCol + cols - 1;

		// calculate last tile that should be painted from bottom
		lastRow = firstRow + rows - 1;

		if (lastCol >= mapWidth) {
			lastCol = mapWidth - 1;
		}
		if (lastRow >= mapHeight) {
			lastRow = mapHeight - 1;
		}

		// convert first tiles to pixels
		mapOffsetX = firstCol * tileSize;
		mapOffsetY = firstRow * tileSize;

		bufferCol = 0;
		bufferX = 0;
		bufferRow = 0;
		bufferY = 0;

		for (int col = firstCol; col <= lastCol; col++) {
			for (int row = firstRow; row <= lastRow; row++) {
				int tile = mapTiles[0][row][col];
				// Tiles sit in the sheet row by row. Example: with 8 tiles per row, tile 19 is
				// column 3, row 2, at x 48, y 32 for 16 px tiles.
				GameCanvas.drawRegion(bufferGraphics, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - firstCol) * tileSize,
						screenOffsetY + (row - firstRow) * tileSize, 0);

				// 255 marks an empty overlay tile
				if (overlayImg != null && mapTiles[1][row][col] != 255) {
					// The overlay sheet is addressed with the base sheet's tilesPerRow, so both
					// need the same number of tiles per row.
					tile = mapTiles[1][row][col];
					GameCanvas.drawRegion(bufferGraphics, overlayImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - firstCol) * tileSize,
							screenOffsetY + (row - firstRow) * tileSize, 0);
				}
			}
		}

		// if we should align buffer by x axis
		if (atRightEdge) {
			redrawing = true;
			// Moves the view to the right end of the buffer, which may shift in one more column,
			// as in the example above.
			scrollCol(backBufferWidth - viewWidth);
		}

		// if we should align buffer by y axis
		if (atBottomEdge) {
			redrawing = true;
			scrollRow(backBufferHeight - viewHeight);
		}

		// buffer is ready for painting
		redrawing = false;
	}

	/**
	 * Checks if we should move column, and makes moving of it if needed.
	 */
	private void scrollCol(int dx) {

		// One call shifts at most one column, so dx must stay within one tile; scrollBy keeps it
		// there.
		scrollX += dx;

		// in case we out of bounds - stay at the edge
		if (scrollX > mapWidthPixels - viewWidth) {
			scrollX = mapWidthPixels - viewWidth;
		}
		if (scrollX < 0) {
			scrollX = 0;
		}

		// scrolled right past the buffered area: draw the next column over the oldest one
		if (scrollX - mapOffsetX > backBufferWidth - viewWidth && dx > 0) {
			firstCol++;
			mapOffsetX = firstCol * tileSize;
			lastCol++;

			for (int row = firstRow; row <= lastRow; row++) {
				int tile = mapTiles[0][row][lastCol];
				// The row's ring slot. Example: rows 11, bufferRow 9, third row after firstRow: (3
				// + 9) % 11 = slot 1.
				GameCanvas.drawRegion(bufferGraphics, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + bufferX,
						screenOffsetY + (row - firstRow + bufferRow) % rows * tileSize, 0);

				if (overlayImg != null && mapTiles[1][row][lastCol] != 255) {
					tile = mapTiles[1][row][lastCol];
					GameCanvas.drawRegion(bufferGraphics, overlayImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + bufferX,
							screenOffsetY + (row - firstRow + bufferRow) % rows * tileSize, 0);
				}
			}

			bufferCol = bufferCol < cols - 1 ? bufferCol + 1 : 0;
			bufferX = bufferCol * tileSize;
			return;
		}

		// scrolled left before the buffered area: draw the previous column over the newest one
		if (scrollX < mapOffsetX && dx < 0) {
			firstCol--;
			mapOffsetX = firstCol * tileSize;
			lastCol--;

			// The wrap point moves back first: the slot left of it holds the newest column, which
			// the new first column replaces.
			bufferCol = bufferCol > 0 ? bufferCol - 1 : cols - 1;
			bufferX = bufferCol * tileSize;

			for (int row = firstRow; row <= lastRow; row++) {
				int tile = mapTiles[0][row][firstCol];
				GameCanvas.drawRegion(bufferGraphics, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + bufferX,
						screenOffsetY + (row - firstRow + bufferRow) % rows * tileSize, 0);

				if (overlayImg != null && mapTiles[1][row][firstCol] != 255) {
					tile = mapTiles[1][row][firstCol];
					GameCanvas.drawRegion(bufferGraphics, overlayImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + bufferX,
							screenOffsetY + (row - firstRow + bufferRow) % rows * tileSize, 0);
				}
			}
		}
	}

	/**
	 * Checks if we should move row, and makes moving of it if needed.
	 */
	private void scrollRow(int dy) {

		// move map
		scrollY += dy;

		// in case we out of bounds - stay at the edge
		if (scrollY > mapHeightPixels - viewHeight) {
			scrollY = mapHeightPixels - viewHeight;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}

		// scrolled down past the buffered area: draw the next row over the oldest one
		if (scrollY - mapOffsetY > backBufferHeight - viewHeight && dy > 0) {
			firstRow++;
			mapOffsetY = firstRow * tileSize;
			lastRow++;

			for (int col = firstCol; col <= lastCol; col++) {
				int tile = mapTiles[0][lastRow][col];
				// (col - firstCol + bufferCol) % cols gives the ring slot of each column.
				GameCanvas.drawRegion(bufferGraphics, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - firstCol + bufferCol) % cols * tileSize,
						screenOffsetY + bufferY, 0);

				if (overlayImg != null && mapTiles[1][lastRow][col] != 255) {
					tile = mapTiles[1][lastRow][col];
					GameCanvas.drawRegion(bufferGraphics, overlayImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - firstCol + bufferCol) % cols * tileSize,
							screenOffsetY + bufferY, 0);
				}
			}

			bufferRow = bufferRow < rows - 1 ? bufferRow + 1 : 0;
			bufferY = bufferRow * tileSize;
			return;
		}

		// scrolled up before the buffered area: draw the previous row over the newest one
		if (scrollY < mapOffsetY && dy < 0) {
			firstRow--;
			mapOffsetY = firstRow * tileSize;
			lastRow--;

			// Moves back before drawing, as in scrollCol.
			bufferRow = bufferRow > 0 ? bufferRow - 1 : rows - 1;
			bufferY = bufferRow * tileSize;

			for (int col = firstCol; col <= lastCol; col++) {
				int tile = mapTiles[0][firstRow][col];
				GameCanvas.drawRegion(bufferGraphics, tilesImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
						tileSize, tileSize, 0, screenOffsetX + (col - firstCol + bufferCol) % cols * tileSize,
						screenOffsetY + bufferY, 0);

				if (overlayImg != null && mapTiles[1][firstRow][col] != 255) {
					tile = mapTiles[1][firstRow][col];
					GameCanvas.drawRegion(bufferGraphics, overlayImg, (tile % tilesPerRow) * tileSize, (tile / tilesPerRow) * tileSize,
							tileSize, tileSize, 0, screenOffsetX + (col - firstCol + bufferCol) % cols * tileSize,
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
		redrawing = true;

		// Capped at one tile per axis because scrollCol and scrollRow shift at most one column or
		// row per call.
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
		if (scrollsHorizontally) {
			// An axis on which the map fits the view never scrolls.
			scrollCol(xOffset);
		}

		// scroll row if needed
		if (scrollsVertically) {
			scrollRow(yOffset);
		}

		// buffer is up to date again
		redrawing = false;
	}

	/**
	 * Frees resources used by this object.
	 */
	public final void release() {
		backBuffer = null;
		bufferGraphics = null;

		// mapTiles is static, so this clears the tiles for every TileMap. loadMap recreates the
		// back buffer.
		mapTiles = null;
		tilesImg = null;
		overlayImg = null;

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
		if (redrawing) {
			return;
		}

		// calculate tile offset
		offsetX = scrollX - mapOffsetX;
		offsetY = scrollY - mapOffsetY;

		// size of the part up to the back buffer's edge
		if (bufferX + offsetX + viewWidth < backBufferWidth) {
			visibleWidth = viewWidth;
		} else {
			visibleWidth = backBufferWidth - bufferX - offsetX;
		}
		if (bufferY + offsetY + viewHeight < backBufferHeight) {
			visibleHeight = viewHeight;
		} else {
			visibleHeight = backBufferHeight - bufferY - offsetY;
		}

		// buffer is not wrapped, copy it in one piece
		if (bufferCol == 0 && bufferRow == 0) {
			// Without wraparound the view is a single rectangle at the scroll offset.
			GameCanvas.drawRegion(g, backBuffer, scrollX - mapOffsetX, scrollY - mapOffsetY, viewWidth, viewHeight, 0, screenX,
					screenY, 0);
			return;
		}

		// top left part
		if (visibleWidth > 0 && visibleHeight > 0) {
			GameCanvas.drawRegion(g, backBuffer, bufferX + offsetX, bufferY + offsetY, visibleWidth, visibleHeight, 0, screenX,
					screenY, 0);
		}

		// paint right part of the map
		if (visibleHeight > 0 && visibleWidth < viewWidth) {
			// The right part is the wrapped columns at the buffer's left edge.
			GameCanvas.drawRegion(g, backBuffer, 0, bufferY + offsetY, viewWidth - visibleWidth, visibleHeight, 0, screenX + visibleWidth,
					screenY, 0);
		}

		// paint bottom part of the map
		if (visibleWidth > 0 && visibleHeight < viewHeight) {
			GameCanvas.drawRegion(g, backBuffer, bufferX + offsetX, 0, visibleWidth, viewHeight - visibleHeight, 0, screenX,
					screenY + visibleHeight, 0);
		}

		// paint bottom right part of the map
		if (visibleHeight < viewHeight && visibleWidth < viewWidth) {
			// The corner wrapped on both axes starts at the buffer's origin.
			GameCanvas.drawRegion(g, backBuffer, 0, 0, viewWidth - visibleWidth, viewHeight - visibleHeight, 0, screenX + visibleWidth,
					screenY + visibleHeight, 0);
		}
	}
}

/*
 * Draws an animated sprite from one image in one of three ways: a grid of equal frames, one source
 * rectangle per frame in frameRects, or frames built from several parts cut from partRects. A
 * sequence lists the frame ids to play. setSequence, nextFrame and setFrame move through it and,
 * in part mode, refresh halfWidth and halfHeight from the current frame. draw places the frame box
 * around x, y using that half size and supports a few mirror transforms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image = null;
	public short frameWidth, frameHeight;
	/**
	 * Holds one rectangle per frame id as {x, y, width, height} in the image.
	 */
	public short[][] frameRects = null;
	public short[][] partRects = null;
	/**
	 * frames[id] lists its parts as {partRect index, x offset, y offset}, followed by a final
	 * {halfWidth, halfHeight} entry.
	 */
	public short[][][] frames = null;
	private byte frameCount;
	public byte frameIndex;
	/**
	 * Holds the frame ids to play, in order; frameIndex indexes this array.
	 */
	public byte[] sequence = null;
	private short halfWidth, halfHeight;
	public short x, y;
	public byte transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;

	private void reset() {
		frameWidth = 0;
		frameHeight = 0;
		frameCount = 0;
		halfWidth = 0;
		halfHeight = 0;
		x = 0;
		y = 0;
		frameIndex = 0;
		transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
	}

	private Sprite() {
	}

	public Sprite(Image image, short frameWidth, short frameHeight) {
		reset();
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// Counts the grid cells: a 64x32 image with 16x16 frames holds 4 * 2 = 8 frames, played 0
		// to 7 by default.
		frameCount = (byte) (image.getWidth() / frameWidth * (image.getHeight() / frameHeight));
		setSequence(null);
	}

	public Sprite(Image image, short[][] partRects, short[][][] frames) {
		reset();
		this.image = image;
		// frameRects is set as well, but draw checks frames first, so part mode is always used
		// here.
		this.partRects = frameRects = partRects;
		this.frames = frames;
		frameCount = (byte) frames.length;
		byte defaultSequence[] = new byte[frameCount];
		byte index = frameCount;
		while (--index >= 0) {
			defaultSequence[index] = index;
		}
		setSequence(defaultSequence);
	}

	public final void setHalfSize(short halfWidth, short halfHeight) {
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}

	public final void setPosition(short x, short y) {
		this.x = x;
		this.y = y;
	}

	public final void setSequence(byte[] sequence) {
		if (sequence == null) {
			byte defaultSequence[] = new byte[frameCount];
			byte index = frameCount;
			while (--index >= 0) {
				defaultSequence[index] = index;
			}
			this.sequence = defaultSequence;
		} else
			this.sequence = sequence;
		frameIndex = 0;
		if (frames != null) {
			byte id = this.sequence[frameIndex];
			int index = frames[id].length - 1;
			setHalfSize(frames[id][index][0], frames[id][index][1]);
		}
	}

	/**
	 * Returns true when the sequence wraps back to its first entry.
	 */
	public final boolean nextFrame() {
		boolean wrapped = false;
		if (++frameIndex >= sequence.length) {
			frameIndex = 0;
			wrapped = true;
		}
		if (frames != null) {
			byte id = this.sequence[frameIndex];
			int index = frames[id].length - 1;
			setHalfSize(frames[id][index][0], frames[id][index][1]);
		}
		return wrapped;
	}

	/**
	 * Takes a position in the sequence, not a frame id.
	 */
	public final void setFrame(int frameIndex) {
		this.frameIndex = (byte) frameIndex;
		if (frames != null) {
			byte id = this.sequence[frameIndex];
			int index = frames[id].length - 1;
			setHalfSize(frames[id][index][0], frames[id][index][1]);
		}
	}

	public final void draw(Graphics g) {
		if (frames != null) {
			short[][] parts;
			short left = (short) (x - halfWidth);
			short top = (short) (y - halfHeight);
			short right = (short) (x + halfWidth);
			short bottom = (short) (y + halfHeight);
			parts = frames[sequence[frameIndex]];
			// the last entry of an animation frame holds its half size
			int partCount = parts.length - 1;
			// Offsets are measured from the frame box's top-left corner, and mirroring reflects
			// them. With x 50 and halfWidth 10, a part at offset 2 that is 5 wide draws at 42, or
			// at 60 - 2 - 5 = 53 when mirrored.
			for (int i = 0; i < partCount; i++) {
				short[] partRect = partRects[parts[i][0]];
				switch (transform) {
				case javax.microedition.lcdui.game.Sprite.TRANS_NONE:
					GameCanvas.drawRegion(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, left + parts[i][1], top + parts[i][2], 0);
					break;
				case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
					GameCanvas.drawRegion(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, left + parts[i][1], bottom - parts[i][2] - partRect[3], 0);
					break;
				case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
					GameCanvas.drawRegion(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, right - parts[i][1] - partRect[2], top + parts[i][2], 0);
					break;
				default:
					// Other transforms draw nothing for this part and switch the game to the error
					// state.
					ImageCache.reportError("Sprite: Not supported trans = " + transform);
				}
			}
			return;
		}
		// In grid mode, halfWidth and halfHeight stay 0 unless they are set, so x, y is then the
		// top-left corner.
		if (frameRects == null) {
			try {
				short srcX = (short) (sequence[frameIndex] * frameWidth);
				short width = (short) image.getWidth();
				if (srcX < width) {
					GameCanvas.drawRegion(g, image, srcX, 0, frameWidth, frameHeight, transform, x - halfWidth, y - halfHeight, 0);
				} else {
					// Frame ids past the first row wrap: with 16-pixel frames in a 64-wide image,
					// id 5 gives srcX 80, so the frame is read from x 16, y 16.
					GameCanvas.drawRegion(g, image, srcX % width, (srcX / width) * frameHeight, frameWidth, frameHeight, transform, x - halfWidth, y - halfHeight, 0);
				}
			} catch (Exception e) {
				System.out.print(frameWidth);
				System.out.print(frameHeight);
				System.out.print(x - halfWidth);
				System.out.print(y - halfHeight);
				e.printStackTrace();
			}
		} else {
			short[] rect = frameRects[sequence[frameIndex]];
			switch (transform) {
			case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
				GameCanvas.drawRegion(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfWidth, y + halfHeight - rect[3], 0);
				break;
			case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
				GameCanvas.drawRegion(g, image, rect[0], rect[1], rect[2], rect[3], transform, x + halfWidth - rect[2], y - halfHeight, 0);
				break;
			case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
				// The 90-degree case swaps the roles of the two half sizes, and uses the
				// rectangle's width for the vertical placement of the rotated box.
				GameCanvas.drawRegion(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfHeight, y + halfWidth - rect[2], 0);
				break;
			default:
				GameCanvas.drawRegion(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfWidth, y - halfHeight, 0);
				break;
			}
		}
	}
}

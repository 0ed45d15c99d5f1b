package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image = null;
	public short frameWidth, frameHeight;
	public short[][] frameRects = (short[][]) null;
	public short[][] partRects = (short[][]) null;
	public short[][][] animations = (short[][][]) null;
	private byte frameCount;
	public byte frameIndex;
	public byte[] sequence = null;
	private short halfWidth, halfHeight;
	public short x, y;
	public byte transform = 0;

	private void reset() {
		frameWidth = 0;
		frameHeight = 0;
		frameCount = 0;
		halfWidth = 0;
		halfHeight = 0;
		x = 0;
		y = 0;
		frameIndex = 0;
		transform = 0;
	}

	private Sprite() {
	}

	public Sprite(Image image, short frameWidth, short frameHeight) {
		reset();
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		frameCount = (byte) (image.getWidth() / frameWidth * (image.getHeight() / frameHeight));
		setSequence((byte[]) null);
	}

	public Sprite(Image image, short[][] partRects, short[][][] animations) {
		reset();
		this.image = image;
		this.partRects = frameRects = partRects;
		this.animations = animations;
		frameCount = (byte) animations.length;
		byte temp_seq[] = new byte[frameCount];
		byte index = frameCount;
		while (--index >= 0) {
			temp_seq[index] = index;
		}
		setSequence(temp_seq);
	}

	public final void setHalfSize(short halfWidth, short halfHeight) {
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}

	public final void setPosition(short x, short y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public final void setSequence(byte[] sequence) {
		if (sequence == null) {
			byte temp_seq[] = new byte[frameCount];
			byte index = frameCount;
			while (--index >= 0) {
				temp_seq[index] = index;
			}
			this.sequence = temp_seq;
		} else
			this.sequence = sequence;
		frameIndex = 0;
		if (animations != null) {
			byte id = this.sequence[frameIndex];
			int index = animations[id].length - 1;
			setHalfSize(animations[id][index][0], animations[id][index][1]);
		}
	}

	public final boolean nextFrame() {
		boolean offTheTop = false;
		if (++frameIndex >= sequence.length) {
			frameIndex = 0;
			offTheTop = true;
		}
		if (animations != null) {
			byte id = this.sequence[frameIndex];
			int index = animations[id].length - 1;
			setHalfSize(animations[id][index][0], animations[id][index][1]);
		}
		return offTheTop;
	}

	public final void setFrame(int frameIndex) {
		this.frameIndex = (byte) frameIndex;
		if (animations != null) {
			byte id = this.sequence[frameIndex];
			int index = animations[id].length - 1;
			setHalfSize(animations[id][index][0], animations[id][index][1]);
		}
	}

	public final void draw(Graphics g) {
		if (animations != null) {
			short[][] objs;
			short refPixelX1 = (short) (x - halfWidth);
			short refPixelY1 = (short) (y - halfHeight);
			short refPixelX2 = (short) (x + halfWidth);
			short refPixelY2 = (short) (y + halfHeight);
			objs = animations[sequence[frameIndex]];
			// the last entry of an animation frame holds its half size
			int i = objs.length - 1;
			for (int c = 0; c < i; c++) {
				short[] partRect = partRects[objs[c][0]];
				switch (transform) {
				case javax.microedition.lcdui.game.Sprite.TRANS_NONE:
					GameCanvas.drawSprite(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, refPixelX1 + objs[c][1], refPixelY1 + objs[c][2], 0);
					break;
				case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180:
					GameCanvas.drawSprite(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, refPixelX1 + objs[c][1], refPixelY2 - objs[c][2] - partRect[3], 0);
					break;
				case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
					GameCanvas.drawSprite(g, image, partRect[0], partRect[1], partRect[2], partRect[3], transform, refPixelX2 - objs[c][1] - partRect[2], refPixelY1 + objs[c][2], 0);
					break;
				default:
					ImageCache.reportError("Sprite: Not supported trans = " + transform);
				}
			}
			return;
		}
		if (frameRects == null) {
			try {
				short srcX = (short) (sequence[frameIndex] * frameWidth);
				short width = (short) image.getWidth();
				if (srcX < width) {
					GameCanvas.drawSprite(g, image, srcX, 0, frameWidth, frameHeight, transform, x - halfWidth, y - halfHeight, 0);
				} else {
					GameCanvas.drawSprite(g, image, srcX % width, (srcX / width) * frameHeight, frameWidth, frameHeight, transform, x - halfWidth, y - halfHeight, 0);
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
				GameCanvas.drawSprite(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfWidth, y + halfHeight - rect[3], 0);
				break;
			case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR:
				GameCanvas.drawSprite(g, image, rect[0], rect[1], rect[2], rect[3], transform, x + halfWidth - rect[2], y - halfHeight, 0);
				break;
			case javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90:
				GameCanvas.drawSprite(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfHeight, y + halfWidth - rect[2], 0);
				break;
			default:
				GameCanvas.drawSprite(g, image, rect[0], rect[1], rect[2], rect[3], transform, x - halfWidth, y - halfHeight, 0);
				break;
			}
		}
	}
}

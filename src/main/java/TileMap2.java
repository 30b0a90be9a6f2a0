/*
 * Holds a stack of tile layers and does three jobs with them: answering which tile type lies under
 * a pixel, repainting changed cells into an offscreen image, and tracing rays against solid tiles
 * and game colliders. loadLayers and then attachTiles must run before anything else, because the
 * other methods take the grid size and tile size from layer 0. Drawing works through shared dirty
 * state: markRegion flags cells and widens a pixel rectangle, drawLayer repaints flagged cells
 * inside that rectangle, and clearDirty resets both. The traces fill the static traceResult and
 * hitObject, which findHit reads back.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 {
	/**
	 * One flag per map cell, indexed row * columns + col, in the same order as the layer tile
	 * arrays.
	 */
	public boolean[] dirtyCells;
	public TileMap[] layers;
	public static int[] sinTable = null;
	public static int[] cosTable = null;
	/**
	 * Top-left of the visible area in map pixels. Only moveView updates it after loading, and it
	 * is subtracted from each cell position when drawing.
	 */
	public int viewX;
	public int viewY;
	public int deltaX;
	public int deltaY;
	public int columns;
	public int rows;
	public int tileWidth;
	public int tileHeight;
	public boolean dirty;
	public Image buffer;
	public int originX;
	public int originY;
	public int viewWidth;
	public int viewHeight;
	public int color;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	/**
	 * Pixel rectangle covering every region marked since the last clearDirty. clearDirty sets it
	 * to an inverted empty state so the next markRegion's min/max checks replace it.
	 */
	public int dirtyLeft;
	public int dirtyTop;
	public int dirtyRight;
	public int dirtyBottom;
	/**
	 * Scratch pairs of {distance, collider index} used by collectTargets. There are 64 rows.
	 */
	public int[][] targetRows = new int[64][2];
	/**
	 * Result of the most recent trace. findHit uses its first two entries as the end of the traced
	 * segment.
	 */
	public static int[] traceResult;
	public static Collider hitObject;
	/** pixel x, y of the level's start, set when a level loads */
	public static int[] startPos = new int[2];

	/**
	 * Layers are read one after another from the same stream. If an exception is caught, the
	 * entries after the failing layer stay null.
	 */
	public void loadLayers(InputStream inStream, int numLayers, long depths) {
		this.color = 1722805;
		
		this.viewY = -97;
		this.viewX = -128;
		try {
			this.layers = new TileMap[numLayers];
			for (int i = 0; i < numLayers; i++) {
				// Each layer takes its depth from one byte of depths: layer i reads bits 8*i to
				// 8*i+7, so the long can describe at most eight layers.
				this.layers[i] = new TileMap(inStream, (int) ((depths >> (i << 3)) & 0xff));
			}
		} catch (Exception e) {
			// a layer that fails to load stops loading the rest
		}
		System.gc();
	}

	/**
	 * Must follow loadLayers, and spriteSets needs at least one entry per layer. The view size is
	 * rounded up to whole tiles. For example, a width of 100 with 16-pixel tiles gives 100 % 16 =
	 * 4, which becomes (1 + 6) * 16 = 112.
	 */
	public void attachTiles(int width, int height, SpriteSet[] spriteSets) {
		for (int i = 0; i < this.layers.length; i++) {
			this.layers[i].tileSet = spriteSets[i];
			this.layers[i].mapFlags = spriteSets[i].frameWidth;
			this.layers[i].mapMode = spriteSets[i].frameHeight;
		}
		this.columns = this.layers[0].width;
		this.rows = this.layers[0].height;
		this.tileWidth = this.layers[0].tileSet.frameWidth;
		this.tileHeight = this.layers[0].tileSet.frameHeight;
		this.viewWidth = width;
		this.viewHeight = height;
		if (this.viewWidth % this.tileWidth != 0) {
			this.viewWidth = (1 + (this.viewWidth / this.tileWidth)) * this.tileWidth;
		}
		if (this.viewHeight % this.tileHeight != 0) {
			this.viewHeight = (1 + (this.viewHeight / this.tileHeight)) * this.tileHeight;
		}
		this.buffer = Image.createImage(120, 124);
		this.buffer.getGraphics().setColor(-16777216);
		this.buffer.getGraphics().fillRect(0, 0, 128, 97);
		// Bounds start out as the full map in pixels. setBounds then clamps them.
		setBounds(0, 0, this.columns * this.tileWidth, this.rows * this.tileHeight);
		this.dirtyCells = new boolean[this.columns * this.rows];
	}

	/**
	 * Pixel coordinates are divided down to a row-major cell index. For example, (40, 20) with
	 * 16-pixel tiles is column 2, row 1. An empty or non-positive value in layer 0 falls through
	 * to layer 1, tagged with bit 0x10 so callers can tell which layer it came from.
	 */
	public int tileAt(int x, int y) {
		int fx = x / this.tileWidth;
		int fy = y / this.tileHeight;
		int index = fy * this.columns + fx;

		int tileValue = this.layers[0].getTileType(index);

		if (this.layers.length > 1 && tileValue <= 0x0) {
			tileValue = this.layers[1].getTileType(index) | 0x10;
		}
		return tileValue;
	}

	/**
	 * Only the low four bits are tested, so the 0x10 layer-1 tag is ignored and layer-1 tiles
	 * count as solid under the same types.
	 */
	public boolean isSolid(int x, int y) {
		int tileValue = tileAt(x, y) & 15;
		return tileValue == 9 || tileValue == 4;
	}

	/**
	 * test picks one probe pattern around (x, y). Offsets are whole tiles, y grows downward, and
	 * direction (+1 or -1) mirrors the horizontal probes. Any test value not handled below returns
	 * false.
	 */
	public boolean canMove(int test, int x, int y, int direction) {
		if ((test == 2) && (!isSolid(x, y + this.tileHeight))) {
			return true;
		}
		if ((test == 3)
				&& ((isSolid(x + this.tileWidth * direction, y - this.tileHeight)) || (isSolid(x + this.tileWidth * direction, y - this.tileHeight * 2)))) {
			return true;
		}
		if ((test == 4) && (isSolid(x + this.tileWidth * direction, y - this.tileHeight))) {
			return true;
		}
		if ((test == 5) && (!isSolid(x + this.tileWidth * direction, y + this.tileHeight))) {
			return true;
		}
		if ((test == 6) && (!isSolid(x, y - this.tileHeight * 2))) {
			return true;
		}
		if ((test == 7)
				&& (!isSolid(x, y - this.tileHeight)) && (isSolid(x + this.tileWidth * direction, y - this.tileHeight))
				&& (!isSolid(x + this.tileWidth * direction, y - this.tileHeight * 2))
				&& (!isSolid(x + this.tileWidth * direction, y - this.tileHeight * 3))) {
			return true;
		}
		if (test == 8) {
			int type = tileAt(x, y) & 0xF;
			return (type == 6) || (type == 7) || (type == 4);
		}
		if (test == 9) {
			boolean free = true;
			for (int row = 0; row <= 3; row++) {
				free &= !isSolid(x - this.tileWidth * direction, y + this.tileHeight * row);
			}

			return free;
		}
		// Tests 10 and 11 look at the tile one row above the point.
		int type = tileAt(x, y - this.tileHeight) & 0xF;
		if ((test == 10) && ((type == 2) || (type == 3))) {
			return true;
		}
		if ((test == 11) && (type == 12)) {
			return true;
		}
		if ((test == 13) && ((tileAt(x, y) & 0xF) == 8)) {
			return true;
		}
		return false;
	}

	/**
	 * Left and top are kept at 0 or more. Right and bottom are kept below one tile past the map's
	 * far edge.
	 */
	public void setBounds(int x, int y, int mx, int my) {
		this.boundLeft = x;
		this.boundTop = y;
		this.boundRight = mx;
		this.boundBottom = my;
		if (this.boundLeft < 0) {
			this.boundLeft = 0;
		}
		if (this.boundTop < 0) {
			this.boundTop = 0;
		}
		if (this.boundRight >= (this.columns + 1) * this.tileWidth) {
			this.boundRight = (this.columns + 1) * this.tileWidth - 1;
		}
		if (this.boundBottom >= (this.rows + 1) * this.tileHeight) {
			this.boundBottom = (this.rows + 1) * this.tileHeight - 1;
		}
	}

	/**
	 * The max clamps run before the min clamps. On a map narrower than the view, the min wins and
	 * the view can sit left of boundLeft. The bottom limit uses a fixed 96 rather than viewHeight.
	 */
	public void moveView(int x, int y) {
		int fx = Math.max(x, this.boundLeft);
		int fy = Math.max(y, this.boundTop);
		fx = Math.min(fx, this.boundRight - this.viewWidth);
		fy = Math.min(fy, this.boundBottom - 96);
		this.deltaX = fx - this.viewX;
		this.deltaY = fy - this.viewY;
		// Any horizontal scroll forces a full redraw, but vertical scrolls only do so when they
		// move more than 27 pixels.
		if (this.deltaX != 0) {
			this.dirty = true;
			Game.needsRedraw = true;
		}
		if (Math.abs(this.deltaY) > 27) {
			this.dirty = true;
			Game.needsRedraw = true;
		}
		this.viewX = fx;
		this.viewY = fy;
	}

	/**
	 * The buffer is repainted only when moveView has set dirty. It is then always blitted, shifted
	 * vertically by the difference of two Game values, each shifted right 8 bits.
	 */
	public void paint(Graphics graphics) {
		if (this.dirty) {
			this.dirty = false;
			Graphics bufferGraphics = this.buffer.getGraphics();
			bufferGraphics.setClip(8, 4, 112, 120);
			paintLayers(bufferGraphics);
		}
		graphics.setClip(8, 4, 120, 93);
		graphics.drawImage(this.buffer, 0, (Game.mapOffset >> 8) - (Game.mapBase >> 8), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Marks a fixed 112 by 120 pixel window at the view position. Every layer is then drawn with
	 * mask 65535, which paints each flagged cell whatever its type.
	 */
	public void paintLayers(Graphics graphics) {
		Game.drawTiles = true;
		Game.drawSprites = true;
		int[] region = { this.viewX, this.viewY, this.viewX + 112, this.viewY + 120 };
		graphics.setClip(8, 4, 112, 120);
		markRegion(region);
		SpriteSet.setGraphics(graphics);
		for (int layer = 0; layer < this.layers.length; layer++) {
			drawLayer(layer, 65535);
		}
	}

	/**
	 * region is {left, top, right, bottom} in pixels. It is copied, so the caller's array is left
	 * unchanged.
	 */
	public void markRegion(int[] region) {
		int[] clamped = new int[4];
		for (int i = 0; i < 4; i++) {
			clamped[i] = region[i];
		}
		// On each pass, index axis*2 is an x value clamped to the map width and the next index is
		// a y value clamped to the map height. Pass 0 handles the top-left corner and pass 1 the
		// bottom-right.
		for (int axis = 0; axis < 2; axis++) {
			if (clamped[axis << 1] < 0) {
				clamped[axis << 1] = 0;
			}
			if (clamped[axis << 1] > this.columns * this.tileWidth - 1) {
				clamped[axis << 1] = this.columns * this.tileWidth - 1;
			}
			if (clamped[(axis << 1) + 1] < 0) {
				clamped[(axis << 1) + 1] = 0;
			}
			if (clamped[(axis << 1) + 1] > this.rows * this.tileHeight - 1) {
				clamped[(axis << 1) + 1] = this.rows * this.tileHeight - 1;
			}
		}
		if (this.dirtyLeft > clamped[0]) {
			this.dirtyLeft = clamped[0];
		}
		if (this.dirtyRight < clamped[2]) {
			this.dirtyRight = clamped[2];
		}
		if (this.dirtyTop > clamped[1]) {
			this.dirtyTop = clamped[1];
		}
		if (this.dirtyBottom < clamped[3]) {
			this.dirtyBottom = clamped[3];
		}
		int startCol = clamped[0] / this.tileWidth;
		int endCol = clamped[2] / this.tileWidth;
		int startRow = clamped[1] / this.tileHeight;
		int endRow = clamped[3] / this.tileHeight;
		for (int row = startRow; row <= endRow; row++) {
			int cell = startCol + row * this.columns;
			for (int col = startCol; col <= endCol; col++) {
				this.dirtyCells[cell++] = true;
			}
		}
	}

	/**
	 * Walks the whole dirty rectangle but paints only cells whose flag is set. With a mask other
	 * than 65535, a cell must be non-empty (not -1) and its tile's type bit must be set in
	 * typeMask.
	 */
	public void drawLayer(int layer, int typeMask) {
		if (layer >= this.layers.length) {
			return;
		}
		TileMap tileMap = this.layers[layer];
		int startCol = this.dirtyLeft / this.tileWidth;
		int endCol = this.dirtyRight / this.tileWidth;
		int startRow = this.dirtyTop / this.tileHeight;
		int endRow = this.dirtyBottom / this.tileHeight;
		SpriteSet spriteSet = tileMap.tileSet;
		SpriteSet.graphics.setColor(this.color);
		// A per-layer byte, taken from a Game table at stateIndex * 4 + layer + 2, is passed to
		// the tile set before painting.
		byte b = Game.byteTable[(Game.stateIndex << 2) + layer + 2];
		spriteSet.reset(b);
		for (int row = startRow; row <= endRow; row++) {
			int y = this.originY + row * this.tileHeight - this.viewY;
			int cell = startCol + row * this.columns;
			for (int col = startCol; col <= endCol; col++) {
				if (!this.dirtyCells[cell]) {
					cell++;
				} else {
					if ((typeMask == 65535) || ((tileMap.tiles[cell] != -1) && ((typeMask & 1 << tileMap.typeTable[(tileMap.tiles[cell] & 0xFF)]) != 0))) {
						tileMap.paintCell(cell, this.originX + col * this.tileWidth - this.viewX, y);
					}
					cell++;
				}
			}
		}
	}

	/**
	 * Clears only the flags inside the dirty rectangle. Flags set outside it would stay set.
	 */
	public void clearDirty() {
		int startCol = this.dirtyLeft / this.tileWidth;
		int endCol = this.dirtyRight / this.tileWidth;
		int startRow = this.dirtyTop / this.tileHeight;
		int endRow = this.dirtyBottom / this.tileHeight;
		for (int row = startRow; row <= endRow; row++) {
			int cell = startCol + row * this.columns;
			for (int col = startCol; col <= endCol; col++) {
				this.dirtyCells[cell++] = false;
			}
		}
		this.dirtyTop = 1048575;
		this.dirtyLeft = 1048575;
		this.dirtyBottom = 0;
		this.dirtyRight = 0;
	}

	/**
	 * Runs once, on the first call. The tables hold 100 * (a - a^3/6) and 100 * (1 - a^2/2), where
	 * a = i / 100. For example, i = 100 gives sin 100 - 16 = 84 and cos 100 - 50 = 50.
	 */
	public static void initTables() {
		if (sinTable != null) {
			return;
		}
		sinTable = new int[571];
		cosTable = new int[571];
		for (int i = -285; i <= 285; i++) {
			sinTable[285 + i] = i - i * i * i / 60000;
			cosTable[285 + i] = 100 - i * i / 200;
		}
	}

	/**
	 * Angles outside -285..285 give 0. initTables must have been called first.
	 */
	public int sin(int angle) {
		if (angle < -285) {
			return 0;
		}
		if (angle > 285) {
			return 0;
		}
		return sinTable[285 + angle];
	}

	public int cos(int angle) {
		if (angle < -285) {
			return 0;
		}
		if (angle > 285) {
			return 0;
		}
		return cosTable[285 + angle];
	}

	/**
	 * Steps across column lines and row lines separately with stepTrace, then keeps the nearer
	 * result for each coordinate. The result is {x, y, flags, axis}: flag bit 1 marks a tile hit,
	 * and axis is 0 once any vertical-step value is used. A start inside a solid tile returns only
	 * three entries.
	 */
	public int[] arcTrace(int x, int y, int angle, int length, int mask) {
		int dirX = -1;
		int[] hit;
		TileMap2.hitObject = null;
		if (isSolid(x, y)) {
			return traceResult = new int[] { x, y, 1 };
		}
		// The angle is wrapped into 0..569 and then folded into -285..285, the range the tables
		// cover. dirX, the horizontal direction of the trace, is +1 for the first and last quarter
		// turns (0..142 and 428..569) and -1 otherwise.
		int folded = angle % 570;
		// Examples: 300 folds to -(300 - 285) = -15 with dirX -1, and 500 folds to -70 with dirX
		// +1.
		if (folded < 0) {
			folded += 570;
		}
		if (folded <= 142) {
			dirX = 1;
		} else if (folded <= 285) {
			folded = -(folded - 285);
		} else if (folded <= 427) {
			folded = -(folded - 285);
		} else if (folded < 570) {
			folded -= 570;
			dirX = 1;
		}
		int lenX = length * cos(folded) / 100;
		hit = stepTrace(false, x, y, slopeRatio(folded, 0), dirX, lenX, 0);

		int lenY = length * sin(folded) / 100;
		int[] hitY = stepTrace(true, x, y, slopeRatio(folded, 1), dirX, Math.abs(lenY), 1);
		// Near-horizontal angles (|folded| <= 17) always take x from the column stepping.
		if ((folded >= -17) && (folded <= 17)) {
			hit[0] = (x + hit[0]);
		} else if (Math.abs(hit[0]) < Math.abs(hitY[0])) {
			hit[0] = (x + hit[0]);
		} else {
			hit[0] = (x + hitY[0]);
			hit[3] = 0;
		}
		// Outside |folded| < 128, y always comes from the row stepping.
		if ((folded > -128) && (folded < 128)) {
			if (Math.abs(hit[1]) < Math.abs(hitY[1])) {
				hit[1] = (y - hit[1]);
			} else {
				hit[1] = (y - hitY[1]);
				hit[3] = 0;
			}
		} else {
			hit[1] = (y - hitY[1]);
			hit[3] = 0;
		}
		hit[2] |= hitY[2];
		// Only colliders no farther than the tile hit are collected, so a collider behind a wall
		// is never reached.
		int distance = Game.isqrt((x - hit[0]) * (x - hit[0]) + (y - hit[1]) * (y - hit[1]));
		traceResult = hit;
		Collider[] targets = collectTargets(x, y, distance, dirX, mask);
		int[] targetHit = findHit(targets, slopeRatio(folded, 0) * dirX, x, y);
		// findHit sets hitObject only when it finds an intersection, and returns null otherwise, so
		// this check has to come before targetHit is read.
		if (TileMap2.hitObject != null) {
			hit[0] = targetHit[0];
			hit[1] = targetHit[1];
		}
		return traceResult;
	}

	/**
	 * Same scheme as arcTrace, but toward a target point, with slopes computed in thousandths from
	 * the endpoint offsets. For example, (0,0) to (100,50) gives dx 100, slopeX -500 and dirX +1,
	 * so at step 20 the y offset is -10 and the returned y is 0 - (-10) = 10.
	 */
	public int[] lineTrace(int x, int y, int tx, int ty, int mask) {
		int dirX = -1;
		int[] hit = null;
		TileMap2.hitObject = null;
		if (isSolid(x, y)) {
			return traceResult = new int[] { x, y, 1 };
		}
		if ((x == tx) && (y == ty)) {
			return traceResult = new int[] { x, y, 0 };
		}
		if (x < tx) {
			dirX = 1;
		}
		int dx = Math.abs(x - tx);
		long slopeX;
		if (dx == 0) {
			slopeX = 0L;
		} else {
			slopeX = -1000 * (ty - y) / dx;
		}
		hit = stepTrace(false, x, y, slopeX, dirX, dx, 0);
		int dy = Math.abs(y - ty);
		long slopeY;
		if (dy == 0) {
			slopeY = 0L;
		} else {
			slopeY = dirX * 1000 * (tx - x) / (y - ty);
		}
		int[] hitY = stepTrace(true, x, y, slopeY, dirX, dy, ty - y > 0 ? -1 : 1);
		// If the line is within 8 pixels of horizontal, x comes from column stepping. If it is
		// within 8 pixels of vertical, y comes from row stepping.
		if (dy < 8) {
			hit[0] = (x + hit[0]);
		} else if (Math.abs(hit[0]) < Math.abs(hitY[0])) {
			hit[0] = (x + hit[0]);
		} else {
			hit[0] = (x + hitY[0]);
			hit[3] = 0;
		}
		if (dx < 8) {
			hit[1] = (y - hitY[1]);
			hit[3] = 0;
		} else if (Math.abs(hit[1]) < Math.abs(hitY[1])) {
			hit[1] = (y - hit[1]);
		} else {
			hit[1] = (y - hitY[1]);
			hit[3] = 0;
		}
		hit[2] |= hitY[2];
		traceResult = hit;
		int distance = Game.isqrt((x - hit[0]) * (x - hit[0]) + (y - hit[1]) * (y - hit[1]));
		Collider[] targets = collectTargets(x, y, distance, dirX, mask);
		int[] targetHit = findHit(targets, slopeX * dirX, x, y);
		if (TileMap2.hitObject != null) {
			hit[0] = targetHit[0];
			hit[1] = targetHit[1];
		}
		return traceResult;
	}

	/**
	 * Jumps to the first grid line, then one tile at a time, testing the pixel just past each
	 * line. For example, with x = 37, 16-pixel tiles and dirX +1, the offset is 11 and the first
	 * test is at x = 49. With dirX -1, the offset is 5 and the first test is at x = 31. The result
	 * holds offsets from the start, not absolute positions. The y offset is positive upward, so
	 * callers subtract it.
	 */
	public int[] stepTrace(boolean vertical, int x, int y, long slopeRatio, int dirX, int lengthMax, int dirY) {
		int offset = 0;
		int hit = 0;
		int step;
		if (vertical) {
			// A nonzero slope overrides the dirY passed in, so dirY is used as given only when the
			// slope is zero.
			if (slopeRatio != 0L) {
				if (slopeRatio > 0L) {
					dirY = 1;
				} else {
					dirY = -1;
				}
			}
			slopeRatio *= (dirX * dirY);
			if (dirY == -1) {
				offset = this.tileHeight - y % this.tileHeight;
			} else {
				offset = y % this.tileHeight;
			}
			for (step = offset + 1; step <= lengthMax; step += this.tileHeight) {
				if (isSolid(x + (int) (step * slopeRatio / 1000L), y - dirY * step)) {
					break;
				}
			}
		} else {
			if (dirX == 1) {
				offset = this.tileWidth - x % this.tileWidth;
			} else {
				offset = x % this.tileWidth;
			}
			for (step = offset + 1; step <= lengthMax; step += this.tileWidth) {
				if (isSolid(x + dirX * step, y - (int) (step * slopeRatio / 1000L))) {
					break;
				}
			}
		}
		// If nothing solid was met, the step is capped at lengthMax and the hit flag stays 0.
		if (step > lengthMax) {
			step = lengthMax;
		} else {
			hit = 1;
		}
		if (vertical) {
			return new int[] { (int) (step * slopeRatio / 1000L), dirY * step, hit, 0 };
		}
		return new int[] { dirX * step, (int) (step * slopeRatio / 1000L), hit, 1 };
	}

	/**
	 * Bubble sort, ascending on column 0, over the first count rows only. A count of 0 or 1 leaves
	 * the array unchanged.
	 */
	public void sortRows(int[][] rows, int count) {
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			for (int i = 0; i < count - 1; i++) {
				if (rows[i][0] > rows[i + 1][0]) {
					int[] tmp = rows[i];
					rows[i] = rows[i + 1];
					rows[i + 1] = tmp;
					swapped = 1;
				}
			}
		}
	}

	/**
	 * Mode 0 returns 1000 * sin / cos and mode 1 returns 1000 * cos / sin. Zero or wrong-signed
	 * table values are forced to +1 or -1, which keeps the sign right for the quadrant and avoids
	 * dividing by zero. For example, at angle 50, sin is 48 and cos is 88, so mode 0 gives 48000 /
	 * 88 = 545.
	 */
	public long slopeRatio(int angle, int mode) {
		long cosValue = cos(angle);
		if ((angle >= -142) && (angle <= 142)) {
			if (cosValue <= 0L) {
				cosValue = 1L;
			}
		} else if (cosValue >= 0L) {
			cosValue = -1L;
		}
		long sinValue = sin(angle);
		if ((angle > 0) && (angle < 285)) {
			if (sinValue <= 0L) {
				sinValue = 1L;
			}
		} else if (sinValue >= 0L) {
			sinValue = -1L;
		}
		if (mode == 1) {
			return 1000L * cosValue / sinValue;
		}
		return 1000L * sinValue / cosValue;
	}

	/**
	 * Keeps colliders with state bit 0 clear, bit 2 set and some bit in common with mask. Their
	 * bounds centre must also lie on the trace's horizontal side and within length + 1 of the
	 * start. The result is sorted nearest first.
	 */
	public Collider[] collectTargets(int x, int y, int length, int direction, int mask) {
		int count = 0;
		for (int i = 0; i < Game.colliderCount; i++) {
			if ((Game.colliders[i] != null) && ((Game.colliders[i].state & 0x1) == 0)
					&& ((Game.colliders[i].state & mask) != 0)
					&& ((Game.colliders[i].state & 0x4) != 0)) {
				int[] bounds = Game.colliders[i].getBounds();
				// + binds tighter than >>, so this is the midpoint of left and right.
				int cx = bounds[0] + bounds[2] >> 1;
				int cy = bounds[1] + bounds[3] >> 1;
				if (((cx <= x) || (direction != -1)) && ((cx >= x) || (direction != 1))) {
					int dx = cx - x;
					int dy = cy - y;
					int dist;
					if ((dist = Game.isqrt(dx * dx + dy * dy)) <= length + 1) {
						this.targetRows[count][0] = dist;
						this.targetRows[count++][1] = i;
					}
				}
			}
		}
		sortRows(this.targetRows, count);

		Collider[] targets = new Collider[count];
		for (int i = 0; i < count; i++) {
			targets[i] = Game.colliders[this.targetRows[i][1]];
		}
		return targets;
	}

	/**
	 * Intersects the traced segment with each target's longer centre axis, taking targets in list
	 * order, so the nearest centre that crosses wins. Parallel segments (denom 0) are skipped.
	 * Both parameters must lie in 0..256, meaning the crossing lies within both segments.
	 */
	public int[] findHit(Collider[] targets, long slopeRatio, int x, int y) {
		TileMap2.hitObject = null;
		int x1 = x;
		int y1 = y;
		int x2 = traceResult[0];
		int y2 = traceResult[1];
		int dx = x2 - x1;
		int dy = y2 - y1;
		for (int i = 0; i < targets.length; i++) {
			int[] bounds = targets[i].getBounds();
			int segX;
			int segY;
			int segEndX;
			int segEndY;
			// test against the target's longer axis through its centre
			if (bounds[2] - bounds[0] >= bounds[3] - bounds[1]) {
				segX = bounds[0];
				segEndX = bounds[2];
				segY = (bounds[1] + bounds[3] >> 1);
				segEndY = segY;
			} else {
				segX = (bounds[0] + bounds[2] >> 1);
				segEndX = segX;
				segY = bounds[1];
				segEndY = bounds[3];
			}
			int segDx = segEndX - segX;
			int segDy = segEndY - segY;
			int relX = segX - x1;
			int relY = segY - y1;
			int denom = dy * segDx - dx * segDy;
			if (denom != 0) {
				// intersection parameters along the target segment and the trace, in 8.8 fixed point
				int t = (dx * relY - dy * relX << 8) / denom;
				int u = (segDx * relY - segDy * relX << 8) / denom;
				if ((t >= 0) && (t <= 256) && (u >= 0) && (u <= 256)) {
					TileMap2.hitObject = targets[i];
					// The point is placed along the target segment using t. The 2 is a hit flag,
					// but arcTrace and lineTrace copy only the two coordinates.
					return new int[] { segX + (t * segDx >> 8), segY + (t * segDy >> 8), 2, 0 };
				}
			}
		}
		return null;
	}
}

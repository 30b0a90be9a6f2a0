/*
 * Drives every scene object through one class whose numeric type selects its behavior, with
 * positions in 8.8 fixed point and tileSize and tileHeight giving the grid cell in pixels. setup
 * turns an edit data row into position, state bits, attribute values, child parts and a script
 * bank, then queues a first script. Each update drains runScript, which steps a byte-coded script
 * through its phases: updateEvents raises events, checkCondition tests input and terrain, and
 * execOp runs the actions. update then applies the type's own movement and hit logic. draw keeps
 * child parts in step and renders, while attack applies damage and spawns effect colliders.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Collider {

	/** sprite set the frames and animations are read from */
	public SpriteSet stage;
	/** world position in 8.8 fixed point */
	public int worldX, worldY;
	/** size of the current frame, loaded by {@link #loadFrame()} */
	public int frameWidth, frameHeight;
	/** origin of the current frame */
	public int offsetX, offsetY;
	/** current animation id */
	public int animId;
	/** current animation frame trackers */
	public int frameIndex;
	/**
	 * After loadFrame this is four times the frame's record index, so seqParts[frameBase] is the
	 * duration byte that advanceFrame reads.
	 */
	public int frameBase;
	/** counts up to the next frame */
	public int frameTimer;
	/** current frame attributes and image */
	public int frameAttr, frameImage;
	/** animation speed */
	public int speed = 3;

	/** state flags */
	public int state;

	/** duration of the current frame */
	public static int frameTime;
	/** number of times the current animation has looped */
	public int loopCount;

	/** axis aligned bounding box x1, y1, x2, y2 */
	public int[] bounds = new int[4];
	/**
	 * True means bounds already holds a usable box. getBounds rebuilds only when this is false,
	 * and every position change clears it. setBoundsRect and the type 10 and 50 setups set it so
	 * their hand-built box is not replaced by a frame box.
	 */
	public boolean boundsValid;

	/**
	 * type selects every branch in setup, update, draw, attack and the script handlers. kind is
	 * copied from data[0], and kind 8 makes a type 2 collider start with attribute 5 at -1 instead
	 * of 0.
	 */
	public int kind, type;

	/** editable attribute values */
	public int[] values = new int[12];

	/** mask used for events */
	public int mask;

	/** related child objects */
	public Collider[] parts;
	/** currently related object */
	public Collider target;

	/** horizontal velocity, also used as a counter */
	public int velocityX;
	/**
	 * Vertical counterpart of velocityX: update adds it to worldY for types 1, 2 and 7, snapToGrid
	 * zeroes it, and type 90 uses it as its bounce speed.
	 */
	public int velocityY;
	/**
	 * Hit points of types 1 and 2: attack subtracts damage, and a value at or below zero leads to
	 * the death path. Type 11 uses it as a countdown, and type 42 hands it to
	 * stage.reset.
	 */
	public int hitPoints;
	/**
	 * Grid cell size in pixels. Because positions are 8.8, one cell is tileSize << 8 world units,
	 * e.g. 2048 for 8-pixel cells. The type 7 setup sets both to 8 while tileSize is still zero.
	 */
	public static int tileSize, tileHeight;

	public static byte[] animTable = {0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	public static byte[] animTableB = {0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	public static byte[] animTableC = {0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	public static byte[] animTableD = {0,1,0,1,0,1,0,1,0,1,0,1,0,1,0,1};
	public static byte[] animTableE = {0,1,0,1,0,1,1,1,0,0,0,1,0,1,0,1,0,1};
	/**
	 * Indexed by Game.level to give a type 1 collider the starting value of attribute 6.
	 */
	public static byte[] spareClips = {  5, 4, 4, 3, 3, 3, 3, 4, 4};

	/** flip bits of the last drawn frame, updated by {@link #paint(int, int)} */
	public static int flipBits;

	/**
	 * Only paint consults this, and only for type 9, which is not drawn while it is false.
	 */
	public boolean active  = true;
	/**
	 * updateBeam sets heading on each call and asks for a redraw only when it differs from
	 * lastHeading, so the -1 start forces one redraw on the first call.
	 */
	public int lastHeading = -1;
	public int heading = -1;

	/** operand sizes of script actions */
	public byte[] paramSizes = { 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1 };
	/** operand sizes of script conditions */
	public byte[] opSizes = { 0, 1, 1, 2, 4 };
	/**
	 * Holds the direction keys gathered by the type 1 updateEvents since the phase began. It is
	 * zeroed at each phase change when mask has any of its low four bits set.
	 */
	public int cacheFlags;

	/** master animation table loaded by {@link #loadAnimData(InputStream, int)} */
	public static byte[][][] animData;

	/** queued command list, pairs of script id and phase */
	public byte[] commandQueue;
	/**
	 * Byte offsets into commandQueue. Each entry takes two bytes (script id, phase), and both
	 * offsets wrap to 0 after 60, which gives 31 entries. Equal offsets mean the queue is empty,
	 * so setting queueTail to queueHead empties it.
	 */
	public int queueHead, queueTail;

	/** scripts instructions */
	public byte[][] scripts;
	/**
	 * Bytes of the running command; null makes runScript take the next queued command. Each phase
	 * is a length byte, four bytes of action flags, and then step records filling the rest of that
	 * length.
	 */
	public byte[] script;
	/**
	 * Offset of the current phase's length byte within script.
	 */
	public int scriptPos;
	/**
	 * Counts runScript passes within a phase, and condition 1 records fire when it equals their
	 * operand. Only the end of phase 0 resets it to zero.
	 */
	public int scriptWait;

	/** events the current script step reacts to */
	public long actionFlags;
	/** events currently raised */
	public long eventMask;

	/**
	 * Sets a state bit on parts[index] and requests a redraw only when the bit was clear, so
	 * calling it every frame does not keep marking the game dirty.
	 */
	public void setChildFlag(int index, int flag) {
		// not already flagged, request a redraw
		if ((parts[index].state & flag) == 0) {
			Game.dirty = true;
			parts[index].state |= flag;
		}
	}

	/**
	 * Loads frame 0 of animation 0 before setup, so frame size and origin are valid from the
	 * start. setup runs only when type is not -1, and the object is handed to Game.addCollider
	 * only when col is not -1. Passing -1 lets callers adjust the object first and add it
	 * themselves, as attack does.
	 */
	public Collider(SpriteSet obj, int type, int[] data, int col)
	{
		if (bounds == null) {
			bounds = new int[4];
		}
		stage = obj;
		speed = 3;
		loadFrame();
		// Must come before setup, because the queueCommand calls in setup write into this array.
		commandQueue = new byte[62];
		if (type != -1) {setup(type, data);}
		if (col != -1) {Game.addCollider(this, col);}
	}

	/** sets up base info for the given collider type
	 * @param type - collider type
	 * @param data - edit data for the object
	 */
	public void setup(int type, int[] data) {
		// Every type except 9 and 42 reads fixed slots of data, so data must be non-null and long
		// enough for that type. data[0..2] give kind and the pixel position.
		this.type = type;
		if (data != null) {
			// Pixel coordinates become 8.8 here, e.g. data[1] = 40 gives worldX 10240.
			setPosition(data[1]<<8, data[2]<<8);
			kind = data[0];
		}
		if (type == 1)
		{
			// Type 1 uses its parts slots as follows: slot 0 copies the body animation, slot 1 is
			// the type 9 beam line, slot 2 holds a grabbed collider, slot 3 a grab candidate found
			// by updateEvents, and slot 4 a short effect that draw places.
			parts = new Collider[5];
			parts[0] = new Collider(Game.spriteSets[1], 0, null, -1);
			parts[1] = new Collider(Game.spriteSets[4], 9, null, -1);
			mask = 0xF00F;
			state |= 0x100 | data[3] | 0x800;
			parts[0].state |= 1;
			parts[1].state |= 0x20;
			// Types 1 and 7 share script bank 0. The other types take banks offset by Game.level
			// (1, 9, 17, 25, 33 or 41 plus the level), so loadAnimData must have filled those
			// slots beforehand.
			scripts = animData[0];
			queueCommand(data[4]);

			// Snapping first puts the collider on the bottom row of its cell, then clearBlocked
			// lifts it out of any solid pixel.
			snapToGrid();
			clearBlocked();
			// Starting hit points. When Game.keys[1] is non-zero, update and attack also reset
			// them to 60.
			hitPoints = 60;
			Game.dirty = true;
			Game.scrollDirty = true;
			lastHeading = -1;
			heading = -1;

			// Attributes 5 and 6 hold a count and a reserve: updateBeam spends attribute 5, and
			// execOp 9 with value 7 refills it to 7 from attribute 6. update drains attribute 7
			// under water and caps it at 120.
			setAttr(5, 7);
			setAttr(6, spareClips[Game.level]);
			setAttr(7, 120);
		}
		if (type == 7)
		{
			parts = new Collider[5];
			parts[0] = new Collider(Game.spriteSets[1], 0, null, -1);
			state |= 0x100 | data[3] | 0x800;
			scripts = animData[0];
			queueCommand(data[4]);
			setAttr(4, data[5]);

			// default tile size
			if (tileSize == 0)
			{
				tileSize = 8;
				tileHeight = 8;
			}
		}
		if (type == 2)
		{
			// A single slot, used for the effect collider that draw keeps at the centre of this
			// box.
			parts = new Collider[1];

			// data[4..8] become attributes 0 to 4. Attribute 0 also offsets the entry script id
			// below.
			for(int i = 0; i <= 4; i++)
				setAttr(i, data[4+i]);
			mask = 0xF000;
			state = data[3] | 0x1000;

			scripts = animData[1 + Game.level];

			// entry animation for the enemy
			queueCommand(Game.frameIds[0][Game.level] + getAttr(0));

			snapToGrid();

			// original state
			setAttr(9, data[3]);

			if (kind == 8)
				setAttr(5, -1);
			else
				setAttr(5, 0);
			// walk bounds
			setAttr(6, worldX);
			// Patrol targets in 8.8 world x, data[9] and data[10] cells from the start; with
			// 8-pixel cells and data[9] = 3 this gives worldX + 6144. execOp 10 case 3 walks to
			// attribute 6, 7 or 8 when attribute 5 is 1, 2 or 3.
			setAttr(7, worldX + data[9] * tileSize * 256);
			setAttr(8, worldX + data[10] * tileSize * 256);

			hitPoints = 3;
		}
		if (type == 5)
		{
			parts = new Collider[1];
			// Created with col 3, so it is registered at once, but it starts inactive and hidden
			// (0x20) until the type 5 updateEvents shows it.
			parts[0] = new Collider(Game.spriteSets[4], 9, null, 3);
			// laser colours
			parts[0].setAttr(5, 0xAF0000);
			parts[0].setAttr(6, 0x580000);
			parts[0].active = false;
			parts[0].state |= 0x20;

			setAttr(0, data[4]);
			setAttr(1, data[5]);
			setAttr(2, data[6]);

			scripts = animData[41 + Game.level];

			queueCommand(Game.attackAnims[Game.level] + getAttr(0));

			snapToGrid();
			// Bit 0 of the tile under the snapped pixel position sets or clears state bit 0x8, the
			// same test updateFlip makes. A tile value of -1 counts as no tile.
			int blockId = Game.tileMap.tileAt(worldX>>8, worldY>>8);

			if (blockId != -1 && (blockId & 1) != 0) {
				state |= 8;
			}
			else
				state&=~8;
		}
		if (type == 9)
		{
			// Two line colours; draw picks one by bit 0 of attribute 0.
			setAttr(5, 0xFF0000);
			setAttr(6, 0xA80000);
			setAnimation(0);
		}
		if (type == 6)
		{
			setAnimation(data[5]);
			hitPoints = data[6];
		}
		if (type == 10)
		{
			// Type 10 is a trigger box. Bit 0x20 keeps paint from drawing it, and its box comes
			// from the position plus the width and height in attributes 0 and 1, not from a sprite
			// frame.
			state = 0x20 | data[3];
			setAttr(0, data[4]);
			setAttr(1, data[5]);
			setAttr(2, data[6]);

			// collider bounds from position and size
			setBound(0, worldX>>8);
			setBound(1, worldY>>8);
			setBound(2, (worldX>>8) + getAttr(0));
			setBound(3, (worldY>>8) + getAttr(1));
			// Marks the hand-built box as current so getBounds keeps it.
			boundsValid = true;
		}
		if (type == 11)
		{
			// Type 11 is a timer. hitPoints and velocityX both start at data[1], which is also the
			// pixel x, and mask is the event posted when the timer expires.
			state = 0x21 | data[3];
			hitPoints = velocityX = data[1];
			mask = data[2];
		}
		if (type == 12)
		{
			state = 0x21 | data[3];
			// mask is the event this type posts on its first update.
			mask = data[4];
		}
		if (type == 42)
		{
			state |= 0x100;
		}
		if (type == 50)
		{
			// Same box setup as type 10, with bit 0x2000 added.
			state = 0x2020 | data[3];
			setAttr(0, data[4]);
			setAttr(1, data[5]);
			setAttr(2, data[6]);

			// collider bounds from position and size
			setBound(0, worldX>>8);
			setBound(1, worldY>>8);
			setBound(2, (worldX>>8) + getAttr(0));
			setBound(3, (worldY>>8) + getAttr(1));
			boundsValid = true;
		}
		if (type == 51)
		{
			state |= 0x2000 | data[3];
			mask = data[4];
			setAnimation(4);
			snapToGrid();
			updateFlip();
		}
		if (type == 52)
		{
			state |= 0x2000 | data[3];
			setAttr(3, data[4]);
			setAttr(4, data[5]);
			setAttr(5, data[6]);
			// scripts for the game level
			scripts = animData[9 + Game.level];

			queueCommand(Game.throwAnims[Game.level] + getAttr(3));

			snapToGrid();
			updateFlip();
		}
		if (type == 53)
		{
			state |= 0x2000 | data[3];
			setAttr(0, data[4]);
			setAttr(1, data[5]);
			setAttr(2, data[6]);
			// scripts for the game level
			scripts = animData[17 + Game.level];
			queueCommand(Game.deathAnims[Game.level] + getAttr(0));

			snapToGrid();
			updateFlip();
		}
		if (type == 55)
		{
			// Without bit 0 the collider gets 0x40000, the bit that checkCondition terrain case 12
			// searches for, and animation 1. With bit 0 it gets animation 2.
			state |= 0x100 | data[3];
			if((state & 1) == 0)
			{
				state |= 0x40000;
				setAnimation(1);
			}
			else
			{
				setAnimation(2);
			}
			// jump to the last frame
			frameIndex = (stage.seqLength[animId]&0xFF) - 1;
			// Needed because setAnimation loaded frame 0 before frameIndex was moved to the last
			// frame.
			loadFrame();
			snapToGrid();
		}
		if (type == 54)
		{
			// At least one segment, so the parts array is never empty and the angle spread in
			// updateEvents never divides by zero.
			if (data[8]<1)
				data[8] = 1;

			// a sprite for each segment
			parts = new Collider[data[8]];
			// A zero colour falls back to 0xF8F8.
			if ( data[10] == 0)
			{
				data[10] = 0xF8F8;
			}
			for (int i=0;i<data[8];i++)
			{
				// Each segment is a registered type 9 line. Its colour multiplies each 4-bit
				// channel by 0x11, so 0xF8F8 becomes 0xFF88FF88, and attribute 6 holds that colour
				// after Game.tint.
				parts[i] = new Collider(Game.spriteSets[4], 9, null, 3);
				// expand 4 bit colour channels to 8 bit
				parts[i].setAttr(5, ((data[10] & 0xF000)>>>12)*0x11000000 | ((data[10] & 0xF00)>>>8)*0x110000 | ((data[10] & 0xF0)>>>4)*0x1100 | ((data[10] & 0xF))*0x11);
				// fade
				parts[i].setAttr(6, Game.tint(parts[i].values[5], 0xFF000000, 50));
			}
			state |= 0x2000 | data[3];
			setAttr(3, data[4]);
			setAttr(4, data[5]);
			setAttr(5, data[6]);
			setAttr(6, data[7]);
			// number of segments
			setAttr(7, data[8]);
			setAttr(8, data[9]);
			// values[0] is the base angle: the type 54 update advances it by attribute 1, and
			// updateEvents adds each segment's offset to it.
			values[0] = data[11];

			scripts = animData[25 + Game.level];

			queueCommand(Game.hurtAnims[Game.level] + getAttr(3));

			snapToGrid();
			updateFlip();
		}
		if (type == 56)
		{
			state |=  data[3];
			scripts = animData[33 + Game.level];
			queueCommand(Game.stunAnims[Game.level] + data[4]);

			snapToGrid();
			updateFlip();
		}
		if (type == 90)
		{
			// Type 90 keeps y limits in attributes 0 and 1 and a line length in attribute 2. It
			// starts at the midpoint of its own y and data[3] and picks a random vertical
			// direction, and draw then moves it.
			setAttr(0, worldY);
			setAttr(1, data[3]<<8);
			setAttr(2, data[4]<<8);
			setAttr(3, data[5]);
			setAttr(4, data[6]);

			worldY = (getAttr(0) + getAttr(1))>>1;
			velocityY = ((Game.random.nextInt()&1)==0)?1:-1;
		}
	}

	/** sets flag 8 when standing on a tile with bit 0 set */
	private void updateFlip() {
		// tileAt takes pixel coordinates, hence the shift out of 8.8.
		int blockId = Game.tileMap.tileAt(worldX>>8, worldY>>8);
		if (blockId != -1 && (blockId & 1) != 0) {
			state |= 8;
		}
		else
			state&=~8;
	}

	/** read current animation frame info
	 * uses current animation ID and frame number*/
	public void loadFrame ()
	{
		// Leaves every frame field unchanged when the sprite set has no sequence data or the
		// current animation is empty.
		if (stage == null || stage.seqParts == null || stage.seqParts.length == 0 || stage.seqLength[animId] == 0) {return;}
		if (stage.imageIndices == null) {return;}

		// Clearing this makes the next getBounds rebuild the box from the new frame's size and
		// origin.
		boundsValid = false;
		// end of animation
		if (frameIndex >= (stage.seqLength[animId]&0xFF))
		{
			// This wrap is what counts loops. runScript phase 1 waits on loopCount, and draw drops
			// type 42 colliders and effect parts once it rises above 0.
			frameIndex = 0;
			loopCount ++;
		}
		// current animation index to specific frame
		frameBase = stage.seqStart[animId] + frameIndex;
		// seqParts holds four bytes per frame (duration, x origin, y origin, attributes). The
		// reads index it with frameBase * 4, and frameBase is scaled afterwards for advanceFrame.
		frameImage = stage.seqFrames[frameBase];
		offsetX = stage.seqParts[(frameBase*4) + 1];
		offsetY = stage.seqParts[(frameBase*4) + 2];
		frameAttr = stage.seqParts[(frameBase*4) + 3];
		frameBase *= 4;

		// frame width and height for the specific sprite
		if ((stage.flags & 0x200L) != 0L) {

			// With flag 0x200 each image has its own size; otherwise the set-wide frame size
			// applies. Masking with 0xFF reads the byte unsigned, so (byte)-56 becomes 200.
			frameWidth = stage.spriteWidths[frameImage]&0xFF;
			frameHeight = stage.spriteHeights[frameImage]&0xFF;
		}
		else
		{
			frameWidth = stage.frameWidth;
			frameHeight = stage.frameHeight;
		}
	}

	/** set the collider animation
	 * @param id - animation ID*/
	public void setAnimation(int id) {
		if (stage == null) {return;}
		// range check
		if (id >= stage.seqStart.length) {
			id = 0;
		}
		// reset
		if (id != animId) {
			// Asking for the current id keeps the timer, frame and loop count, so calling
			// setAnimation every update does not restart the sequence. execOp 0 sets animId to -1
			// first when it needs a restart.
			frameTimer = 0;
			frameIndex = 0;
			loopCount = 0;
		}
		animId = id;
		// load first frame
		loadFrame();
	}

	/** advance the animation timer and frame */
	public void advanceFrame () {
		if (stage == null || stage.seqParts == null || stage.seqParts.length == 0) {return;}

		// check timer
		frameTime = stage.seqParts[frameBase + 0]&0xFF;
		// A zero duration holds the frame forever. Otherwise speed is added on each call: speed 3
		// against a duration of 9 advances one frame every third call, and any excess is dropped
		// on reset.
		if (frameTime == 0) {return;}

		frameTimer += speed;
		if (frameTimer < frameTime){return;}
		// reset timer
		frameTimer = 0;
		// next frame
		frameIndex ++;
		loadFrame();
	}

	/** draws the collider to view
	 * @param camX camera scroll x
	 * @param camY camera scroll y*/
	public void paint(int camX, int camY)
	{
		// Inactive type 9 lines and anything with state bit 0x20 are not drawn.
		if (type == 9 && !active) {return;}

		if ((state & 0x20) != 0){return;}

		// Frame and state flip bits combine by XOR, so a frame stored mirrored and a mirrored
		// state cancel out. On a mirrored axis the origin is measured from the far edge: width 16
		// with offsetX 4 draws 12 pixels left of the position when 0x80 is set, against 4 when it
		// is clear.
		flipBits = ( frameAttr & 0xC0) ^ ( state & 0xC0);
		int xoff = (worldX>>8) - (camX>>8) - (((state&0x80) == 0)?offsetX:frameWidth-offsetX);
		int yoff = (worldY>>8) - (camY>>8);
		yoff -= ((state&0x40) == 0)?offsetY:frameHeight-offsetY;
		stage.paintSprite(frameImage, xoff, yoff, flipBits);
	}

	/** get collider bounds
	 * @return integer array of bounding area x1 y1 x2 y2 */
	public int[] getBounds()
	{
		// Returns the shared array itself, so callers see later rebuilds and setBoundsRect edits.
		if (boundsValid) {return bounds;}
		boundsValid = true;
		// Mirroring moves the origin to the other side of the box, matching paint. For example,
		// pixel x 20, offsetX 4 and width 16 give 16..32 normally and 8..24 with 0x80.
		if ((state & 0x80) == 0)
		{
			bounds[0] = (worldX>>8) - offsetX;
			bounds[2] = (worldX>>8) - offsetX + frameWidth;
		}
		else
		{
			bounds[0] = (worldX>>8) + offsetX - frameWidth;
			bounds[2] = (worldX>>8) + offsetX;
		}
		if ((state & 0x40) == 0)
		{
			bounds[1] = (worldY>>8) - offsetY;
			bounds[3] = (worldY>>8) - offsetY + frameHeight;
		}
		else
		{
			bounds[1] = (worldY>>8) + offsetY - frameHeight;
			bounds[3] = (worldY>>8) + offsetY;
		}
		// Stretches the box one pixel up and two pixels down beyond the frame.
		bounds[1] --;
		bounds[3] += 2;
		return bounds;
	}

	/** custom attack for special collider entries*/
	public Collider attack(int damage, int xpos, int ypos) {
		Collider effect = null;
		switch (type)
		{
		case 1:
		{
			// Picks a random height for the hit effect: ((y1 + y3) << 7) is the box centre in 8.8,
			// minus up to frameHeight << 7. For a box 10..42 with height 32, the effect lands
			// between pixel 26 and pixel 10.
			int roll = Game.random.nextInt();
			boolean dead = false;
			// dead records that hit points were already gone before this hit; in that case only the
			// effect is spawned.
			if (hitPoints <= 0)
			{
				dead = true;
			}
			int[] box = getBounds();
			int effectY = (((box[1] + box[3]) << 7) - (Math.abs(roll)%(frameHeight << 7)));

			// lose hit points
			hitPoints -= damage;

			if (Game.keys[1] != 0){
				hitPoints = 60;
			}
			effect = new Collider(Game.spriteSets[7], 42, null, -1);
			effect.setAnimation(1);

			if (worldX < xpos) {effect.state |= 0x80;}
			effect.setPosition(worldX, effectY);
			if (!dead)
			{
				// On death the parts are hidden, bit 0 is set, and the running script and queue
				// are dropped before a death script is queued. For three animation ids the body is
				// first shifted one cell against its facing and two cells down, and script 180 is
				// queued instead.
				if (hitPoints <= 0)
				{
					// A held collider is released first, through the same path as execOp 9 value
					// 4.
					if (parts[2] != null) {
						execOp(9, 4);
					}

					setChildFlag(0, 0x20);
					setChildFlag(1, 0x20);

					state |= 1;

					script = null;
					queueTail = queueHead;
					// Script 206 or 207 is chosen by state bit 0x20000, which execOp 14 sets and
					// clears.
					if (animId != 53 && animId != 110 && animId != 90) {
						if ((state&0x20000) != 0) {
							queueCommand(206);
						}
						else
							queueCommand(207);
					}
					else {
						worldX += (((state&0x80) == 0)? 256 : -256)*tileSize;
						worldY += (tileHeight<<9);
						velocityY = tileHeight<<7;
						boundsValid = false;
						queueCommand(180);
					}

					Game.dirty = true;
					Game.postEvent(1001, this);
					break;
				}
				// A hit the collider survives sets bit 2, which the type 1 updateEvents turns into
				// event 0x20 once and then clears.
				state |= 2;
			}
			break;
		}
		case 2:
			// Type 2 loses twice the damage, and the damage once more in animation 61 or when
			// attribute 5 is not 4, -1 or 3. With attribute 5 at 0, damage 1 removes 3.
			hitPoints -= damage << 1;

			if (animId == 61 || getAttr(5) != 4 && getAttr(5) != -1 && getAttr(5) != 3) {
				hitPoints -= damage;
			}
			// Negative damage always knocks the collider down, whatever its hit points.
			if (damage<0)
			{
				// kill call
				if ((state & 1) == 0)
				{
					state |= 0x8000;
					Game.counters[2] ++;
					Game.score += Game.costs[Game.level] >> Game.costShifts[Game.level];
				}
				else
					state &= ~0x8000;

				script = null;
				queueTail = queueHead;
				// The script depends on whether the attacker is in front. With bit 0x80 set, an
				// attacker at larger x counts as in front and gets 46 (or 23), otherwise 47 (or
				// 24); with the bit clear it is the reverse.
				if (damage == -2)
				{
					if ((state&0x80) != 0) {
						queueCommand((xpos>worldX) ? 46 : 47);
					}
					else
						queueCommand((xpos<worldX) ? 46 : 47);
				}
				else
				{
					if ((state&0x80) != 0) {
						queueCommand((xpos>worldX) ? 23 : 24);
					}
					else
						queueCommand((xpos<worldX) ? 23 : 24);
				}

				state |= 1;

				if (parts[0] != null)
				{
					Game.removeCollider(parts[0]);
					parts[0] = null;
				}
			}
			else if ((state & 1) != 0 && damage < 5 || hitPoints > 0)
			{
				// hit but not killed
				effect = new Collider(Game.spriteSets[7], 42, null, -1);
				effect.setAnimation(1);
				if (worldX < xpos) {effect.state |= 0x80;}
				// The collider survives when hit points remain, or when it is already down and
				// damage is under 5 (&& binds tighter than ||). A standing collider restarts with
				// scripts 21 and 22, then a reaction script from Game.frameIds row 4 or 3, chosen
				// by attribute 5.
				if ((state & 1) == 0)
				{
					script = null;
					queueTail = queueHead;
					queueCommand(21);
					queueCommand(22);

					if (getAttr(5) == 4)
					{
						execOp(1,Game.frameIds[4][Game.level]);
					}
					else
					{
						execOp(1,Game.frameIds[3][Game.level]);
					}
				}
			}
			else
			{
				// killed
				if (( state & 0x8000 ) != 0)
				{
					Game.counters[2] --;
				}
				Game.counters[3] ++;
				Game.score += Game.costs[Game.level] >> Game.shifts[Game.level];

				if (parts[0] != null)
				{
					Game.removeCollider(parts[0]);
					parts[0] = null;
				}
				// Snapping clears velocityX and velocityY, so the body stops where it falls.
				snapToGrid();
				effect = new Collider(Game.spriteSets[7], 42, null, -1);
				effect.setAnimation(0);

				if (worldX < xpos) {effect.state |= 0x80;}

				script = null;
				queueTail = queueHead;
				if ((state&0x80) != 0) {
					queueCommand((xpos>worldX) ? 23 : 24);
				}
				else
					queueCommand((xpos<worldX) ? 23 : 24);
				state |= 1;
			}
			// Bits 0x200, 0x400 and 0x8000 are cleared after every type 2 hit.
			state&= ~0x8600;
			break;
		case 50:
			// Type 50 posts its attribute 2 event and removes itself on any hit.
			Game.postEvent(getAttr(2), this);
			Game.removeCollider(this);
			effect = new Collider(Game.spriteSets[3], 42, null, -1);
			break;
		case 51:
			// Type 51 arms a fuse in velocityX. A light hit (damage under 5) sets it to 5, so
			// update explodes on its next call. A heavier hit starts an idle fuse at 1, and update
			// reaches 6 five calls later; a running fuse is changed only by light hits.
			if (velocityX == 0)
			{
				velocityX++;
			}
			if  (damage < 5)
			{
				velocityX = 5;
				effect = new Collider(Game.spriteSets[3], 42, null, -1);
			}
			break;
		case 52:
			// Types 52 to 54 post their event, drop their queue, restart with script 0 and set
			// bits 0x8001. Bit 0 stops their sight checks in updateEvents.
			Game.postEvent(getAttr(5), this);

			// clear old state
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			state |= 0x8001;
			effect = new Collider(Game.spriteSets[3], 42, null, -1);
			break;
		case 53:
			Game.postEvent(getAttr(2), this);
			// clear old state
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			state |= 0x8001;
			effect = new Collider(Game.spriteSets[3], 42, null, -1);
			break;
		case 54:
			Game.postEvent(getAttr(5), this);
			// clear old state
			script = null;
			queueTail = queueHead;
			queueCommand(0);
			state |= 0x8001;
			effect = new Collider(Game.spriteSets[3], 42, null, -1);
			break;
		case 55:
			effect = new Collider(Game.spriteSets[3], 42, null, -1);
			break;
		default:
			break;
		}
		// add to collider queue
		if (effect != null) {
			Game.addCollider(effect, 3);
		}
		return effect;
	}

	/** update the collider */
	public void update() {
		// Remembers the tile under the collider before scripts move it, so the water test below
		// can detect the step into a tile whose value masked with 0xE is 0xA.
		int oldId = 0;
		if (type == 1 || type == 2)
			oldId = Game.tileMap.tileAt(worldX>>8, worldY>>8);
		while (runScript());

		// Scripts run until they stop first: runScript returns true after each phase change or
		// finished command, so several phases and queued commands can complete in one update.
		switch(type) {
		case 1:
		{
			// velocityX and velocityY act as per-update x and y speeds in 8.8.
			setPosition(worldX + velocityX, worldY + velocityY);
			int[] colBits = getBounds();
			// The tile is sampled at the box's horizontal centre on the row of the position.
			int blockId = Game.tileMap.tileAt((colBits[0] + colBits[2])>>1, worldY>>8);

			// water surface enter
			if(((oldId & 0xE) != 0xA) && ((blockId & 0xE) == 0xA))
			{
				// The splash is registered by its constructor (col 3), moved up one pixel at a
				// time until it is out of water, then snapped.
				Game.playSound(-1, 1, 100, 1);
				Collider effect = new Collider(Game.spriteSets[8], 42, null, 3);
				effect.setAnimation(1);
				effect.setPosition(worldX, worldY);
				// move the splash up to the surface
				while ((Game.tileMap.tileAt(worldX>>8, effect.worldY>>8) & 0xE) == 0xA) {
					effect.worldY-=0x100;
				}
				effect.snapToGrid();
				Game.fire(this, 2);
			}
			// under water
			if (((blockId & 0xE) == 0xA) && ((state&0x20000)!=0))
			{
				// Attribute 7 falls by one per update under water while bit 0x20000 is set, and
				// rises by two elsewhere up to 120. Once it would go below zero it stays at -1 and
				// hit points drop by one per update, so from 120 the first loss comes on the 121st
				// update.
				addAttr(7, -1);
				if (getAttr(7) < 0)
				{
					setAttr(7, -1);
					hitPoints --;
				}
			}
			else
			{
				addAttr(7, 2);
				if (getAttr(7) > 120)
				{
					setAttr(7, 120);
				}
			}
			// Hit points at or below zero kill through attack with damage 1. hitPoints is set to 1
			// first so that attack sees a live collider, drops it to 0 and takes the death path.
			if (hitPoints <= 0 && (state & 1) == 0)
			{
				hitPoints = 1;
				attack(1, worldX, worldY);
				Game.postEvent(1001, this);
			}
			// Tiles whose low four bits are 9 keep the previous 0x8 bit. Otherwise the bit follows
			// tile bit 0 or attribute 4 equal to 1, and state bit 0x80000 forces it on.
			if ((blockId & 0xF) != 9) {
				if ((blockId != -1 && (blockId & 1) != 0) || getAttr(4) == 1)
					state |= 8;
				else
					state &= ~8;
			}
			if ((state&0x80000) != 0)
				{state |= 8;}
			// Bit 0x200 is the aiming state set by execOp 9 value 1. parts[1] attribute 0 counts
			// up from -4, so draw keeps the line only from the fifth update on.
			if ((state&0x200) != 0){

				parts[1].addAttr(0, 1);

				// clamp velocity
				if (Math.abs(values[1]) > 2048){values[1] = 2048 * ((values[1]>=0)?1:-1);}

				// values[0] is an angle in 8.8, kept within ±100 whole units both before and after
				// values[1] is added. values[1] stays within ±2048, and when it repeats unchanged
				// it is cut to a third, e.g. 900 to 300.
				if (Math.abs(values[0])>>8 > 100) {values[0] = (100*((values[0]>=0)?1:-1)<<8);}
				values[0] += values[1];
				if (Math.abs(values[0])>>8 > 100) {values[0] = (100*((values[0]>=0)?1:-1)<<8);}
				// damp when unchanged
				if (values[1] == values[2]) {
					values[1] /=3;
				}
				values[2] = values[1];

				// The beam origin, in pixels, sits 13 above the position for animations 27 to 40
				// and 22 above otherwise. updateBeam and draw read it as parts[1] attributes 1 and
				// 2.
				parts[1].values[1] = worldX>>8;
				if (animId >= 27 && animId <= 40) {
					parts[1].values[2] = (worldY>>8) - 13;
				}
				else {
					parts[1].values[2] = (worldY>>8) - 22;
				}
			}
			else
			{
				// Outside aiming, both the body overlay and the beam line are hidden.
				setChildFlag(0, 0x20);
				setChildFlag(1, 0x20);
			}
			if (Game.keys[1] != 0) {
				hitPoints = 60;
			}
			break;
		}
		case 2:
		{
			setPosition(worldX + velocityX, worldY + velocityY);

			// A downed type 2 carries bit 0x100 only while a script is still running.
			if ((state & 1) != 0)
			{
				if(script != null)
				{
					state |= 0x100;
				}
				else
					state &= ~0x100;
			}

			// Runs only with bits 0x1 and 0x4 set and 0x8 clear. Each collider with 0x1000 and 0x4
			// set, 0x10001 clear, and facing toward this one is traced from one cell above this
			// position. A hit calls Game.fire with 3 and, when sound allows, adds one marker
			// effect in parts[0].
			if ((state&0xD) == 5) {
				for (int m=0;m<Game.colliderCount;m++) {

					Collider other = Game.colliders[m];
					if (other != null && (other.state & 0x10001) == 0 && (other.state & 0x1000) != 0 && (other.state & 4) != 0
							&& ((other.state & 0x80) != 0 || worldX <= other.worldX) && ((other.state & 0x80) == 0 || worldX >= other.worldX)) {
						int[] otherBox = other.getBounds();
						Game.tileMap.lineTrace(worldX>>8, (worldY>>8)-tileHeight, (other.worldX>>8) + ((worldX>other.worldX)?-10:10), ((otherBox[1] + otherBox[3])>>1) + ((-other.frameHeight)>>2), 4096);
						if ( TileMap2.hitObject != null) {
							if (!Game.muted && Game.soundOn && (parts[0] == null) && ((state & 0x10000) == 0))
							{
								parts[0] = new Collider(Game.spriteSets[10], 42, null, 3);
								parts[0].setAnimation(5);
								parts[0].setPosition(worldX, bounds[1]<<8);
							}
							Game.fire(this, 3);
						}
					}
				}
			}

			// Attribute 5 equal to 5 removes bit 0x1000, which takes this collider out of the
			// 0x1000 searches in updateEvents and in the sight test above.
			if(getAttr(5) == 5)
			{
				state &= ~0x1000;
			}
			else
				state |= 0x1000;

			int[] colBits = getBounds();
			int blockId = Game.tileMap.tileAt((colBits[0] + colBits[2])>>1, worldY>>8);

			// water surface enter
			if(((oldId & 0xE) != 0xA) && ((blockId & 0xE) == 0xA))
			{
				Game.playSound(-1, 1, 100, 1);
				Collider effect = new Collider(Game.spriteSets[8], 42, null, 3);
				effect.setAnimation(1);
				effect.setPosition(worldX, worldY);
				// move the splash up to the surface
				while ((Game.tileMap.tileAt(worldX>>8, effect.worldY>>8) & 0xE) == 0xA) {
					effect.worldY-=0x100;
				}
				effect.snapToGrid();
				Game.fire(this, 2);
			}
			if ((blockId & 0xf) != 9) {
				if (blockId != -1 && (blockId & 1) != 0) {
					state |= 8;
				}
				else
					state &= ~8;
			}

			// With 0x200 set the animation is re-aimed from the vertical distance to Game.player.
			// Three or more cells above picks the first of its three ids, three or more below the
			// third, and anything else the middle: with 8-pixel cells, a player 30 pixels higher
			// gives -30 <= -24. With 0x400 also set a shot is made and an effect with the same
			// animation is spawned.
			if ((state & 0x200) != 0) {
				if ((state & 0x400) != 0)
				{
					Game.playSound(0, 1, 100, 0);
					// TileMap2.hitObject holds the collider hit by the latest lineTrace or
					// arcTrace.
					Collider struck = TileMap2.hitObject;
					if (struck != null && (struck.state & 0x800) != 0)
					{
						struck.attack(20, worldX, worldY);
					}
					Collider effect = null;

					// aim towards the player
					if (animId >= 11 && animId <= 13)
					{
						if (Game.player.worldY - worldY >>8 <= -tileHeight*3)
						{
							setAnimation(11);
						}
						else
							if (Game.player.worldY - worldY >>8 >= tileHeight*3)
							{
								setAnimation(13);
							}
							else
							{
								setAnimation(12);
							}
						effect = new Collider(Game.spriteSets[12], -1, null, -1);
					}
					else
					if (animId >= 5 && animId <= 7)
					{
						if (Game.player.worldY - worldY >>8 <= -tileHeight*3)
						{
							setAnimation(5);
						}
						else
							if (Game.player.worldY - worldY >>8 >= tileHeight*3)
							{
								setAnimation(7);
							}
							else
							{
								setAnimation(6);
							}
						effect = new Collider(Game.spriteSets[12], -1, null, -1);
					}

					if (effect != null) {
						effect.setup(42, null);

						effect.state |= state & 0x80;
						effect.setPosition(worldX, worldY);
						effect.setAnimation(animId);

						Game.addCollider(effect, 3);
					}
				}
				else
				{
					if (animId >= 8 && animId <= 10)
					{
						if (Game.player.worldY - worldY >>8 <= -tileHeight*3)
						{
							setAnimation(8);
						}
						else
							if (Game.player.worldY - worldY >>8 >= tileHeight*3)
							{
								setAnimation(10);
							}
							else
							{
								setAnimation(9);
							}
					}
					else
					if (animId >= 2 && animId <= 4)
					{
						if (Game.player.worldY - worldY >>8 <= -tileHeight*3)
						{
							setAnimation(2);
						}
						else
							if (Game.player.worldY - worldY >>8 >= tileHeight*3)
							{
								setAnimation(4);
							}
							else
							{
								setAnimation(3);
							}
					}
				}
			}
			break;
		}
		case 7:
			setPosition(worldX + velocityX, worldY + velocityY);
			this.target = parts[0];

			// clamp velocity
			if (Math.abs(values[1]) > 2048){values[1] = 2048 * ((values[1]>=0)?1:-1);}

			if (Math.abs(values[0])>>8 > 100) {values[0] = (100*((values[0]>=0)?1:-1)<<8);}
			values[0] += values[1];
			if (Math.abs(values[0])>>8 > 100) {values[0] = (100*((values[0]>=0)?1:-1)<<8);}
			// damp when unchanged
			if (values[1] == values[2]) {
				// Type 7 halves a repeated velocity instead of dividing it by three.
				values[1] >>=1;
			}
			values[2] = values[1];

			// The animation follows the angle through -(angle >> 8) * 3 / 80 * 2 with truncation,
			// e.g. 40 << 8 gives -2 and animation 16, while -40 << 8 gives animation 20. The ±100
			// clamp keeps the result within 12 to 25, or 27 to 40 from base 33. loopCount -1
			// passes runScript phase 1, which waits only while it is 0.
			if (animId >= 12 && animId <= 25) {
				setAnimation(18 + (((state&0x400) != 0)?1:0) + -(getAttr(0)>>8)*3/80*2);
				this.target.setAnimation(animId);
				this.target.state = state;
				loopCount = -1;
			}
			else
			if (animId >= 27 && animId <= 40) {
				setAnimation(33 + (((state&0x400) != 0)?1:0) + -(getAttr(0)>>8)*3/80*2);
				this.target.setAnimation(animId);
				this.target.state = state;
				loopCount = -1;
			}
			else
			if (animId != 41 && animId != 42){
				this.target.state |=  0x20;
			}
			else {
				this.target.setAnimation(animId);
				this.target.state = state;
			}
			target.setPosition(worldX, worldY);
			break;
		case 10:
		{
			// A trigger with bit 0 set stays idle. When the player's box enters, this box grows
			// one cell on every side, 0x400 is set and attribute 2 is posted; the box shrinks back
			// only once the player has left the grown area. Without bit 2 the trigger is removed
			// after firing.
			if ((state & 1) != 0) {
				state &= ~0x400;
				break;
			}
			boolean playerInside = collidesWith(Game.player.getBounds());

			if(((state&0x400) != 0) && !playerInside) {
				state &= ~0x400;
				// shrink back
				bounds[0] += tileSize;
				bounds[2] -= tileSize;
				bounds[1] += tileHeight;
				bounds[3] -= tileHeight;
				break;
			}
			if(((state&0x400) == 0) && playerInside) {
				// grow
				bounds[0] -= tileSize;
				bounds[2] += tileSize;
				bounds[1] -= tileHeight;
				bounds[3] += tileHeight;

				state |= 0x400;

				Game.postEvent(getAttr(2), this);
				if ( (state & 2) == 0 )
				{
					Game.removeCollider(this);
				}
			}
			break;
		}
		case 11:
			// Counts hitPoints down once per update and fires once it drops below zero, so
			// data[1] = 3 fires on the fourth update. With bit 2 it is rearmed from velocityX, but
			// the bit 0 it sets then holds it until that bit is cleared.
			if ((state&1) != 0 || --hitPoints >= 0)
				break;
			// trigger event
			Game.postEvent(mask, this);
			if ((state & 2) == 0)
			{
				Game.removeCollider(this);
				break;
			}
			state |= 1;
			hitPoints = velocityX;
			break;
		case 12:
			// In hard mode bit 0 is cleared while 0x400 is clear; otherwise 0x400 is cleared on
			// each update. Firing sets 0x400, posts mask and calls Game.pulse, then removes the
			// trigger unless bit 2 keeps it, in which case bit 0 stops further firing.
			if (Game.hardMode)
			{
				if ((state & 0x400) == 0)
					state &= ~1;
			}
			else
				state &= ~0x400;
			if ((state & 1) != 0)
				break;
			state |= 0x400;
			Game.postEvent(mask, this);
			Game.pulse(this);
			if ((state & 2) == 0)
			{
				Game.removeCollider(this);
				break;
			}
			state |= 1;
			break;
		case 51:
			// A type 51 is set off by a collider on its own row that has any bit of 0x1800. For
			// type 1, attribute 4 must not be 3 and the box centre must be within half a cell; for
			// type 2, x must be within one cell. The continue statements move on to the next
			// collider, and the first match calls attack with damage 1.
			for (int m=0;m<Game.colliderCount;m++) {
				Collider other = Game.colliders[m];
				if ((other != null) && (other != this) && other.worldY == worldY && (other.state & 0x1800) != 0) {
					switch(other.type)
					{
					case 1:
					{
						int[] data = other.getBounds();
						if (other.getAttr(4) == 3 || Math.abs(((data[0] + data[2]) >>1) - (worldX>>8)) > (tileSize>>1))
						{
							continue;
						}
						break;
					}
					case 2:
						if (Math.abs(other.worldX-worldX) > (tileSize << 8))
						{
							continue;
						}
						break;
					default:
						continue;
					}
					attack(1, worldX, worldY);
					break;
				}
			}

			// A running fuse advances by one per update.
			if (velocityX != 0) {
				velocityX ++;
			}

			// When the fuse runs out, mask is posted if non-zero and the collider is removed.
			// Every collider having any bit of 0x3800, with its box centre within three cells
			// horizontally and its y within two cells, takes attack with damage 60; type 2
			// colliders with no hit points left are skipped. A registered explosion effect takes
			// its place.
			if (velocityX > 5)
			{
				if (mask != 0) {
					Game.postEvent(mask, this);
				}
				Game.removeCollider(this);
				Game.playSound(4, 1, 100, 3);

				// hit everything near the explosion
				for (int l=0;l<Game.colliderCount;l++) {
					Collider other = Game.colliders[l];
					if (other == null)
						continue;
					int[] colBits = other.getBounds();
					if ((other.state & 0x3800) != 0 && Math.abs(((colBits[0] + colBits[2])<<7) - worldX) <= tileSize * 768
							&& Math.abs(other.worldY - worldY) <= tileHeight * 512 && ((other.hitPoints > 0) || (other.type != 2))) {
						other.attack(60, worldX, worldY);
					}
				}
				Game.fire(this, 3);

				new Collider(Game.spriteSets[9], 42, null, 3).setPosition(worldX, worldY);
			}
			break;
		case 52:
			// Attribute 1 wraps from above 4352 to -4352.
			if(getAttr(1) > 4352) {
				setAttr(1, -4352);
			}
			break;
		case 54:
			// A stopped type 54 hides every segment. Otherwise each segment's attribute 0 gets a
			// random 0 or 1, attribute 1 is clamped to ±attribute 6 and added to the angle in
			// attribute 0, and an unchanged attribute 1 is cut to three quarters, e.g. 400 to 300.
			if((state&1) != 0)
			{
				for (int l=0;l<getAttr(7);l++) {
					parts[l].state |=  0x20;
				}
				break;
			}

			for (int l=0;l<getAttr(7);l++) {
				parts[l].addAttr(0, (Game.random.nextInt()&1));
			}

			// clamp velocity
			if (Math.abs(getAttr(1)) > (getAttr(6))){setAttr(1, ((getAttr(6))) * ((getAttr(1)>=0)?1:-1));}

			addAttr(0, getAttr(1));
			// damp when unchanged
			if (getAttr(1) == getAttr(2)) {
				values[1] *= 3;
				values[1] /=4;
			}
			setAttr(2, getAttr(1));
			break;
		case 55:
			// Bit 0 chooses between animation 1 with bit 0x2000 set and animation 2 with it
			// cleared, on every update.
			if ((state & 1) == 0)
			{
				state |=  0x2000;
				setAnimation(1);
				break;
			}
			state &= ~0x2000;
			setAnimation(2);
			break;
		default:
			break;
		}
	}

	/** sets char position only
	 * @param xPos world x
	 * @param yPos world y
	 */
	public void setPosition(int xPos, int yPos)
	{
		worldX = xPos;
		worldY = yPos;
		// Any move makes the next getBounds rebuild the box from the frame.
		boundsValid = false;
	}

	/** snap to nearest tile grid */
	public void snapToGrid()
	{
		// Works in whole pixels, so the fractional 8.8 bits are dropped. x moves to the centre of
		// its cell and y to the bottom row of its cell: with 8-pixel cells, 0x1234 (pixel 18)
		// becomes pixel 20 in x or pixel 23 in y.
		worldX = worldX>>8;
		worldX /= tileSize;
		worldX *= tileSize;
		worldX += tileSize >> 1;
		worldX<<= 8;

		worldY = worldY>>8;
		worldY /= tileHeight;
		worldY *= tileHeight;
		worldY += tileHeight - 1;
		worldY<<= 8;
		boundsValid = false;
		// Snapping also stops any x and y motion.
		velocityX = 0;
		velocityY = 0;
	}

	/** per frame sync of child objects, then draws the collider */
	public void draw(int camX, int camY) {
		// Types 9 and 90 draw lines themselves and skip paint, and a type 42 whose animation has
		// looped is removed instead of painted.
		switch (type) {
		case 1:
			// While aiming without firing, the beam line is hidden once its counter is not
			// positive. It is also hidden when the point 15 pixels from its origin along the line
			// lies behind the facing direction; updateBeam computes that same start point.
			if ((state & 0x200) != 0 && (state & 0x400) == 0)
			{
				if(parts[1].getAttr(0)>0)
				{
					int startX = parts[1].getAttr(1) - (camX>>8);
					int startY = parts[1].getAttr(2) - (camY>>8);
					int dx = parts[1].getAttr(3) - parts[1].getAttr(1);
					int dy = parts[1].getAttr(4) - parts[1].getAttr(2);
					int length = Game.isqrt((dx*dx)+(dy*dy));
					if (length != 0)
					{
						startX += 15*dx/length;
						startY += 15*dy/length;

						if(((state&0x80) == 0) && startX > (parts[1].getAttr(1) - (camX>>8))
								|| ((state&0x80) != 0) && startX < (parts[1].getAttr(1) - (camX>>8)))
						{
							setChildFlag(1, 0x20);
						}
					}
				}
				else
				{
					setChildFlag(1, 0x20);
				}
			}

			// Effect parts are dropped once their animation has looped; until then they follow
			// this box, parts[4] at the top centre for type 1 and parts[0] at the centre for type
			// 2. ((x1 + x2) << 7) is the pixel midpoint expressed in 8.8.
			if (parts[4] != null)
			{
				if (parts[4].loopCount > 0)
				{
					parts[4] = null;
				}
				else
				parts[4].setPosition(((bounds[0] + bounds[2])<<7), (bounds[1]<<8));
			}
			break;
		case 2:
			if (parts[0] != null)
			{
				if (parts[0].loopCount > 0)
				{
					parts[0] = null;
				}
				else
				parts[0].setPosition(((bounds[0] + bounds[2])<<7), ((bounds[1] + bounds[3]) << 7));
			}
			break;
		case 9:
			// A hidden line gets a -1 box and is not drawn.
			if (((state & 0x20) != 0)) {
				for (int i = 0; i < 4; i ++) {
					bounds[i] = -1;
				}
				return;
			}
			// line drawing
			if ((getAttr(0)&1) == 0)
				SpriteSet.graphics.setColor(getAttr(5));
			else
				SpriteSet.graphics.setColor(getAttr(6));
			// Line end points are in pixels and are shifted by the camera's whole-pixel offset.
			SpriteSet.graphics.drawLine(getAttr(1)-(camX>>8), getAttr(2)-(camY>>8), getAttr(3)-(camX>>8), getAttr(4)-(camY>>8));
			for (int i = 1; i <= 3; i ++) {
				values[i] = 0;
			}
			break;
		case 42:
			state |= 0x100;
			stage.reset(hitPoints);
			if (loopCount > 0)
			{
				Game.removeCollider(this);
				return;
			}
			break;
		case 90:
			// Type 90 turns at its y limits or when the velocityX countdown ends. It then picks a new
			// countdown of 32 to 95 updates and a speed of 64 to 319 with the opposite sign, draws
			// a horizontal line attribute 2 long in one of two random colours, and never calls
			// paint.
			if (velocityX <= 0 || worldY + velocityY <= getAttr(0) || worldY + velocityY >= getAttr(1)) {
				velocityX = 32 + (Game.random.nextInt()&0x3F);
				velocityY = -((velocityY >= 0 ? 1 : -1) * (64 + (Game.random.nextInt()&0xFF)));
			}
			velocityX --;
			worldY += velocityY;
			SpriteSet.graphics.setColor(getAttr(((Game.random.nextInt() & 1) == 0)?3:4));
			SpriteSet.graphics.drawLine((worldX - camX)>>8, (worldY - camY)>>8, (worldX + getAttr(2) - camX)>>8, (worldY - camY)>>8);
			return;
		default:
			break;
		}
		paint(camX, camY);
	}

	/** check bounding box collision
	 * @param checkBounds
	 * @return true if check box collided with frame bounds*/
	public boolean collidesWith(int[] checkBounds)
	{
		// Rebuilds this box first. Only strict comparisons reject, so touching edges count as
		// overlap. With fewer than four values, checkBounds is a point (x, y).
		this.getBounds();
		if (((bounds[2] < checkBounds[0] || bounds[3] < checkBounds[1])) ) {return false;}

		// a point when fewer than 4 values are given
		if (checkBounds.length < 4)
		{if (bounds[0] > checkBounds[0] || bounds[1] > checkBounds[1]) {return false;}}
		else
		{if (bounds[0] > checkBounds[2] || bounds[1] > checkBounds[3]) {return false;}}
		return true;
	}

	/** set the animation for facing a target
	 * @param target
	 * @param flightStance 1 for horizontal, else vertical
	 */
	public void faceTarget(Collider target, int flightStance)
	{
		// Horizontal mode picks 0 when the target has smaller x and 1 otherwise. Vertical mode
		// picks 2 when the target has larger y and 3 otherwise.
		if (flightStance == 1)
		{
			setAnimation((worldX - target.worldX > 0) ? 0 : 1);
		}
		else
		{
			setAnimation((worldY - target.worldY < 0) ? 2 : 3);
		}
	}

	/** move up one tile at a time until the position is no longer solid */
	public void clearBlocked()
	{
		// Steps up one pixel (0x100 in 8.8) per pass until isSolid reports a free pixel.
		while (Game.tileMap.isSolid(worldX>>8, worldY>>8))
		{
			worldY-=0x100;
		}
	}

	/** queues walk commands towards an x position
	 * @param targetX target world x
	 * @return false when already in the target column
	 */
	public boolean walkTo(int targetX)
	{
		// Counts whole cells to the target with truncation toward zero, so a target less than one
		// cell away returns false. If the target lies behind the facing (bit 0x80 clear faces
		// smaller x), script 7 is queued first, then one step script per cell alternating 9 and
		// 11, or 10 and 12 in hard mode. With 8-pixel cells, a target 40 pixels ahead gives 10240
		// / 2048 = 5 steps.
		int cells = (targetX - worldX)/(tileSize<<8);
		boolean oddStep = true;
		if(cells == 0)
			return false;
		// facing the wrong way
		if ((state&0x80) == 0 ) {
			if (cells > 0)
			{queueCommand(7);}
		}
		else
		{
			if (cells < 0)
			{queueCommand(7);}
		}
		cells = Math.abs(cells);
		while (cells-- > 0)
		{
			if (Game.hardMode)
				queueCommand(oddStep?10:12);
			else
				queueCommand(oddStep?9:11);
			oddStep = !oddStep;
		}
		return true;
	}

	/** updates the aiming beam and its hits */
	public void updateBeam() {
		Collider effect = null;
		int length;
		// Attribute 0 is the aim angle in 8.8. When facing smaller x it is mirrored as 285 minus
		// the angle, and arcTrace then runs from the beam origin stored in parts[1] attributes 1
		// and 2.
		int orientation = getAttr(0)>>8;
		if ((state&0x80) == 0)
		{
			orientation = 285 - orientation;
		}
		int[] end = Game.tileMap.arcTrace(parts[1].getAttr(1), parts[1].getAttr(2), orientation, 200, 12<<10);

		// Picks the animation the same way as update type 7. parts[0] copies the animation and
		// state with bits 1 and 4 added, the beam line is shown, heading 1 marks the pose, and a
		// shot effect is prepared for the firing branch.
		if (animId >= 12 && animId <= 25) {
			setAnimation(18 + (((state&0x400) != 0)?1:0) + -(getAttr(0)>>8)*3/80*2);
			parts[0].setAnimation(animId);
			parts[0].state = state|1;
			parts[0].state |= 4;
			parts[1].state &= ~0x20;
			parts[1].state |=  4;
			heading = 1;
			effect = new Collider(Game.spriteSets[11], -1, null, -1);
		}
		else
		if (animId >= 27 && animId <= 40) {
			setAnimation(33 + ((state&0x400) != 0?1:0) + -(getAttr(0)>>8)*3/80*2);
			parts[0].setAnimation(animId);
			parts[0].state = state|1;
			parts[0].state |= 4;
			parts[1].state &= ~0x20;
			parts[1].state |=  4;
			heading = 1;
			effect = new Collider(Game.spriteSets[11], -1, null, -1);
		}
		else {
			if (animId != 41 && animId != 42){
				parts[0].state |=  0x20;
				parts[0].state |= 4;
				heading = 0;
			}
			else {
				parts[0].setAnimation(animId);
				parts[0].state = state|1;
				parts[0].state |= 4;
			}
			parts[1].state |=  0x20;
			heading = 0;
		}
		parts[0].setPosition(worldX, worldY);

		// keep the beam start 15 pixels from the origin
		int originX = parts[1].getAttr(1);
		int originY = parts[1].getAttr(2);
		// Example: origin (100, 50) and hit point (130, 90) are 50 apart, so the line starts at
		// (109, 62). If that start is already past the hit point in the facing direction, the line
		// shrinks to the hit point; with no horizontal extent it shrinks to the origin.
		int dx = end[0] - parts[1].getAttr(1);
		int dy = end[1] - parts[1].getAttr(2);
		length = Game.isqrt((dx*dx)+(dy*dy));
		if (length != 0 && dx != 0)
		{
			int startX = originX + 15*dx/length;
			int startY = originY + 15*dy/length;

			if(((state&0x80) == 0 && startX < end[0]) || ((state&0x80) != 0 && startX > end[0]))
			{
				parts[1].setBoundsRect(end[0],end[1], end[0], end[1]);
			}
			else
			{
				parts[1].setBoundsRect(startX, startY, end[0], end[1]);
			}
		}
		else
		{
			parts[1].setBoundsRect(originX, originY, originX, originY);
		}

		// While firing (0x400), each call takes one from attribute 5, counts in Game.counters[1]
		// and spawns the shot effect. A collider hit by the latest trace takes attack with damage
		// 1; the effect attack returns, or a fresh one, goes to the beam end and faces the
		// shooter.
		if ((state & 0x400) != 0){
			Game.counters[1] ++;
			addAttr(5, -1);
			if ( effect != null )
			{
				effect.setup(42, null);
				effect.state |= state & 0x80;
				effect.setPosition(worldX, worldY);
				effect.setAnimation(animId);
				Game.addCollider(effect, 3);
			}
			Collider struck = TileMap2.hitObject;
			Collider hit;
			if ( struck != null )
			{
				if ((struck.state & 0x2000) != 0)
					Game.playSound(5, 1, 100, 1);
				else
					Game.playSound(0, 1, 50, 1);

				hit = struck.attack(1, worldX, worldY);
			}
			else
			{
				Game.playSound(0, 1, 100, 1);
				hit = new Collider(Game.spriteSets[3], 42, null, -1);
			}
			hit.setPosition(parts[1].worldX, parts[1].worldY);
			if ( hit.stage == Game.spriteSets[3] )
				hit.faceTarget(this, end[3]);

			Game.addCollider(hit, 3);
		}

		// stop beam
		if (parts[1].getAttr(0)<=0)
		{
			parts[1].state |= 0x20;
			heading = 0;
		}
		// A redraw is requested only when the pose flag changes.
		if (heading != lastHeading)
		{
			lastHeading = heading;
			Game.dirty = true;
		}
	}

	/** sets line end points and the bounding box around them
	 * @param cx1 box x1
	 * @param cy1 box y1
	 * @param cx2 box x2
	 * @param cy2 box y2
	 */
	public void setBoundsRect(int cx1, int cy1, int cx2, int cy2) {

		// The collider sits at the second point, and the end points go to attributes 1 to 4 for
		// draw. The box spans both points padded by 2 pixels, so (10, 5) to (4, 9) gives 2, 3, 12,
		// 11, and boundsValid keeps getBounds from replacing it.
		worldX = cx2<<8;
		worldY = cy2<<8;
		setAttr(1, cx1);
		setAttr(2, cy1);
		setAttr(3, cx2);
		setAttr(4, cy2);
		setBound(0, (((cx1 < cx2)? cx1 : cx2) - 2));
		setBound(1, (((cy1 < cy2)? cy1 : cy2) - 2));

		setBound(2, (((cx1 > cx2)? cx1 : cx2) + 2));
		setBound(3, (((cy1 > cy2)? cy1 : cy2) + 2));
		boundsValid = true;
	}

	/** set an attribute value */
	public void setAttr(int index, int data) 	{
		values[index] = data;
	}

	/** get an attribute value */
	public int getAttr(int index) 						{return values[index];}

	/** increase an attribute value */
	public void addAttr(int index, int data) 	{values[index] += data;}

	/** set a specific bounding box point
	 * @param  b 0 x1 1 y1 2 x2 3 y2
	 * @param c coordinate to set
	 */
	public void setBound(int b, int c) 			{bounds[b] = c;}

	/** loads animation scripts
	 * @param stream data stream to parse*/
	public static void loadAnimData (InputStream stream, int animSet)
	{
		// Reads one bank: a count byte, then for each script a little-endian 16-bit length and
		// that many bytes; for example 0x10 0x01 is 272 bytes. animData must already hold a slot
		// for animSet. Any exception is swallowed and leaves the bank as far as it got.
		try
		{
			int totalParts = stream.read()&0xFF;

			animData[animSet] = new byte[totalParts][];
			for (int i=0; i < totalParts; i++)
			{
				animData[animSet][i] = new byte[(stream.read()&0xFF) | ((stream.read()&0xFF)<<8)];
				new DataInputStream(stream).readFully(animData[animSet][i]);
			}
		}
		catch (Exception e) {}
	}

	/** load a script, skipping to the given phase */
	public void loadScript(int cmd, int attr)
	{
		// Phases beyond 2 are clamped, and each skipped phase advances by its own length byte, so
		// phase 1 after a first phase of length 20 starts at offset 20.
		if (attr > 2)
			attr = 2;

		scriptPos = 0;
		script = scripts[cmd];
		while(attr-- > 0)
		{
			scriptPos += script[scriptPos]&0xFF;
		}
		// A new script starts with no raised events. actionFlags takes the four little-endian
		// bytes after the length byte, which choose the checks updateEvents makes.
		eventMask = 0;
		actionFlags = (script[scriptPos+1]&0xFF) |
				((script[scriptPos+1+1]&0xFF)<<8) |
				((script[scriptPos+1+2]&0xFF)<<16) |
				((script[scriptPos+1+3]&0xFF)<<24);

		if ((mask & 0xF) != 0) {
			cacheFlags = 0;
		}
	}

	/** queue commands to execute */
	public void queueCommand(int cmd) {
		// Every entry starts at phase 0. Offsets 60 and 61 are the last pair in the 62-byte array,
		// so the tail wraps to 0 after writing them.
		commandQueue[queueTail + 0] = (byte)cmd;
		commandQueue[queueTail + 1] = 0;
		queueTail += 2;
		if (queueTail > 60) {
			queueTail = 0;
		}
	}

	/** runs one step of the current script
	 * @return true when the script should run again this frame */
	public boolean runScript()
	{
		int i;
		int value=0;
		boolean ret = false;
		boolean matched = false;

		// When idle, the entry at the head is loaded at its stored phase. The entry stays queued
		// until the command ends, and its second byte then tracks the phase being run.
		if (script==null) {
			// take the next queued command
			if (queueHead != queueTail) {
				loadScript((commandQueue[queueHead + 0]&0xFF), commandQueue[queueHead + 1]);
			}
		}
		if(script == null)
	    	return false;

		// Events are refreshed once per pass, before any step record is tested.
		updateEvents();

		// Step records start after the length byte and the four flag bytes, and end at scriptPos
		// plus the length.
		int scriptFrom = scriptPos + 5;
		int scriptEnd = scriptPos + (script[scriptPos]&0xFF);

		while (scriptFrom < scriptEnd)
		{
			// decode condition
			int op = script[scriptFrom++]&0xFF;
			// Each record is a condition byte, an operand whose byte count comes from opSizes, a
			// block length byte, and then that many bytes of actions.
			matched = false;
			// decode operand
			if (opSizes[op] == 1) {
				value = script[scriptFrom++]&0xFF;
			}
			else if (opSizes[op] == 2) {
				value = ((script[scriptFrom]&0xFF)) | ((script[scriptFrom+1]&0xFF)<<8);

				scriptFrom += 2;
			}
			else if (opSizes[op] == 4) {
				value = ((script[scriptFrom]&0xFF)) |
						((script[scriptFrom+1]&0xFF)<<8) |
						((script[scriptFrom+2]&0xFF)<<16) |
						((script[scriptFrom+3]&0xFF)<<24);
				scriptFrom += 4;
			}

			// get block jump length
			int blockLength = script[scriptFrom++]&0xFF;

			// Condition 0 always runs its block. For 2 to 4, an operand sharing bits with mask
			// needs its other bits all raised and checkCondition to pass (or fail when 0x80
			// inverts it): with mask 0xF00F, 0x1041 needs event 0x40, the up key and a clear path.
			// Otherwise all operand bits must be raised, or with 0x80 none of the rest. Condition
			// 1 matches scriptWait.
			if (op == 0) {
				matched = true;
			}
			else
			if (op >= 2 && op <= 4)
			{
				// bit 7 negates the check
				if ((value & mask) != 0) {
					if ((value & 0x80) == 0)
					{
						if ((eventMask & (value & ~mask)) == (value & ~mask) && checkCondition(value))
						{
							matched = true;
						}
					}
					else
					{
						value &= ~0x80;
						if ((eventMask & (value & ~mask)) == (value & ~mask) && !checkCondition(value))
						{
							matched = true;
						}
					}
				}
				else
				{
					if ((value & 0x80) == 0)
					{
						if (((eventMask & value) == value))
						{
							matched = true;
						}
					}
					else
					{
						value &= ~0x80;
						if (((eventMask & value) == 0L))
						{
							matched = true;
						}
					}
				}
			}
			else
			if (op == 1 && scriptWait == value)
			{
				matched = true;
			}
			if (matched) {

	    		// An action is an opcode byte plus a parameter of paramSizes bytes; any size other
	    		// than 1 or 2 skips one byte. The loop also stops once an action clears script.
	    		i = blockLength+scriptFrom;

				while (scriptFrom < i && script != null) {
					// decode action
					int b = script[scriptFrom++]&0xFF;

					if (paramSizes[b] == 1) {
						value = script[scriptFrom++]&0xFF;
					}
					else if (paramSizes[b] == 2) {

						value = ((script[scriptFrom]&0xFF)) | ((script[scriptFrom+1]&0xFF)<<8);
						scriptFrom += 2;
					}
					else
					{
						scriptFrom += 1;
					}
					ret |= execOp(b, value);
				}
			}
			else
				scriptFrom += blockLength;

    		// An action that cleared script ends the pass, and returning true makes update call
    		// runScript again.
    		if (script == null)
    			return true;

			// An action returning true (execOp 1 or 11) ends the command, and the head moves to
			// the next entry.
			if (ret) {
				script = null;
				queueHead += 2;
				if (queueHead > 60) {
					queueHead = 0;
				}
				return true;
			}
		}
		// After a full pass the phase byte decides what follows. Phase 0 moves on after one pass,
		// phase 1 runs on every call until loopCount is no longer 0, and phase 2 runs once and
		// ends the command.
		scriptWait ++;
		switch(commandQueue[queueHead+1])
		{
		case 0:
			scriptWait = 0;
			if ((mask & 0xF) != 0) {
				cacheFlags = 0;
			}
			// load next phase
			scriptPos += script[scriptPos]&0xFF;
			actionFlags = (script[scriptPos+1]&0xFF) |
					((script[scriptPos+1+1]&0xFF)<<8) |
					((script[scriptPos+1+2]&0xFF)<<16) |
					((script[scriptPos+1+3]&0xFF)<<24);
			commandQueue[queueHead+1]  = 1;

			return true;
		case 1:
			// wait for the animation to loop
			if (loopCount == 0)
				return false;
			if ((mask & 0xF) != 0) {
				cacheFlags = 0;
			}
			// load next phase
			scriptPos += script[scriptPos]&0xFF;
			actionFlags = (script[scriptPos+1]&0xFF) |
					((script[scriptPos+1+1]&0xFF)<<8) |
					((script[scriptPos+1+2]&0xFF)<<16) |
					((script[scriptPos+1+3]&0xFF)<<24);
			commandQueue[queueHead+1]  = 2;
			return true;
		case 2:
			// script finished
			script = null;
			queueHead += 2;
			if (queueHead > 60) {
				queueHead = 0;
			}
			return true;
		default:
			return false;
		}
	}

	/** executes a script action
	 * @return true when the current script should end */
	public boolean execOp(int op, int value)
	{
		// Returns true only for opcodes 1 and 11, which runScript treats as the end of the script.
		// Opcodes 2 to 5 move or change speed by signed 16-bit operands scaled by the cell size.
		switch(op)
		{
		// animate immediately
		case 0:
			// Setting animId to -1 makes setAnimation reset timer, frame and loop count even when
			// the same id is requested.
			animId = -1;
			setAnimation(value);
			break;
		// queue a script
		case 1:
			// Some types add an attribute to the id when value equals their level's base id from
			// Game. A type 2 whose value equals Game.frameIds[2][level] queues that id plus
			// attribute 2; other values are queued unchanged.
			switch (type)
			{
			case 2:
			{
				int i;
				for (i=0;i<=4;i++)
				{
					if (value == Game.frameIds[i][Game.level])
					{
						queueCommand(value + getAttr(i));
						break;
					}
				}
				if (i > 4)
				{
					queueCommand(value);
				}
				break;
			}
			case 5:
				if (value == Game.attackAnims[Game.level])
				{
					queueCommand(value + getAttr(0));
					break;
				}
				queueCommand(value);
				break;
			case 52:
				if (value == Game.throwAnims[Game.level])
				{
					queueCommand(value + getAttr(3));
					break;
				}
				queueCommand(value);
				break;
			case 53:
				if (value == Game.deathAnims[Game.level])
				{
					queueCommand(value + getAttr(0));
					break;
				}
				queueCommand(value);
				break;
			case 54:
				if (value == Game.hurtAnims[Game.level])
				{
					queueCommand(value + getAttr(3));
					break;
				}
				queueCommand(value);
				break;
			default:
				queueCommand(value);
				break;
			}
			return true;
		case 2:
		{
			// signed 16 bit value
			if ((value & 0x8000) != 0)
			{
				value = -(0xFFFF-(value-1));
			}
			// Operand 0xFFFE becomes -2. With bit 0x80 clear, positive values move toward smaller
			// x, and the step is value * tileSize in 8.8 units, so 256 moves one cell.
			int dir = ((state&0x80) == 0)?-1:1;
			worldX += value*dir*tileSize;
			boundsValid = false;
			break;
		}
		case 3:
			if ((value & 0x8000) != 0) {
				value = -(0xFFFF-(value-1));
			}
			// The same scaling as opcode 2 but vertical and independent of facing, with tileHeight
			// as the unit.
			worldY += value*tileHeight;
			boundsValid = false;
			break;
		case 4:
		{
			if ((value & 0x8000) != 0)
			{
				value = -(0xFFFF-(value-1));
			}
			int dir = ((state&0x80) == 0)?-1:1;
			// Opcodes 4 and 5 add to the per-update speeds instead of the position, with the same
			// scaling.
			velocityX += value*dir*tileSize;
			break;
		}
		case 5:
			if ((value & 0x8000) != 0)
			{
				value = -(0xFFFF-(value-1));
			}
			velocityY += value*tileHeight;
			break;
		case 6:
			// 0 = left, 1 = right, 2 = toggle
			if (value == 0)
				state &= ~0x80;
			if (value == 1)
				state |= 0x80;
			if (value == 2){
				// XOR flips bit 0x80, and the mask keeps every other bit.
				state = (state & ~0x80) | ((state ^ 0x80) & 0x80);
			}
			break;
		case 7:
			if ((value & 0x8000) != 0)
			{
				value = -(0xFFFF-(value-1));
			}
			addAttr(1, value);
			break;
		case 8:
			if ((value & 0x8000) != 0)
			{
				value = -(0xFFFF-(value-1));
			}
			setAttr(0, value);
			break;
		case 9:
			// Value 0 ends aiming and firing, 1 starts aiming (type 1 restarts its beam counter at
			// -4), and 2 starts firing.
			if (value == 0)
			{
				state &= ~0x600;
			}

			if (value == 1)
			{
				state |= 0x200;
				state &= ~0x400;
				if (type == 1)
					parts[1].setAttr(0, -4);
			}

			if (value == 2)
			{
				state |= 0x400;
			}

			// hit enemies below
			if ((value == 3) || (value == 5))
			{
				// Targets type 2 colliders that are not down, more than one cell below, and at
				// most five cells (value 3) or three cells (value 5) below. They must also be
				// within one cell horizontally of this box's centre. Value 5 sends damage -2 and
				// value 3 sends -1, and each target is snapped.
				getBounds();
				for (int l=0;l<Game.colliderCount;l++) {
					Collider other = Game.colliders[l];
					if (other == null)
						continue;
					int blockX = (bounds[0] + bounds[2])<<7;
					blockX -= other.worldX;
					if ((other.type == 2) && ((other.state&1) == 0)
							&& (((worldY + tileHeight * 1280) >= other.worldY && value == 3) || ((worldY + tileHeight * 768) >= other.worldY && value == 5))
							&& ((worldY + (tileHeight<<8)) < other.worldY) && Math.abs(blockX) <= (tileSize<<8))
					{
						if (((other.state&1) == 0))
						{
							Game.playSound(1, 1, 100, 1);
						}

						other.attack((value==5)?-2:-1, worldX, worldY);
						other.snapToGrid();
					}
				}
			}
			if (value == 4) {
				// Value 4 toggles holding. A held parts[2] is released with script 78 or 84 and
				// bits 0x8001, counting and scoring if it was still up. Otherwise the candidate in
				// parts[3] is grabbed: it is placed one cell ahead, gets script 73 or 80 and takes
				// this collider's facing.
				target = parts[2];
				if (target != null) {
					// release
					state &= ~0x10000;
					target.script = null;
					target.queueTail = target.queueHead;
					if ((target.state & 1) == 0)
					{
						Game.counters[2] ++;
						Game.score += Game.costs[Game.level] >> Game.costShifts[Game.level];
						Game.playSound(1, 1, 100, 1);
						target.queueCommand(78);
					}
					else
					{
						target.queueCommand(84);
					}
					target.state &= ~0x10000;
					target.state |= 0x8001;

					parts[2] = null;
					Game.dirty = true;
				}
				else if (parts[3] != null) {
					// grab
					state |= 0x10000;
					target = parts[2] = parts[3];
					target.worldX = worldX + ((((state&0x80)==0)?-tileSize:tileSize)<<8);

					target.script = null;
					target.queueTail = target.queueHead;
					target.state |= 0x10000;
					if ((target.state & 1) == 0)
					{
						target.queueCommand(73);
						Game.playSound(1, 1, 100, 1);
						target.execOp(12, 502);
					}
					else
					{
						target.queueCommand(80);
					}
					target.state &= ~0x80;
					target.state |= state&0x80;
				}
			}
			if (value == 6) {
				// Value 6 is contact damage to Game.player when the boxes overlap and the centres
				// are within half a cell. Hit points drop by one per call, and reaching zero calls
				// attack the same way update does.
				int[] ret = Game.player.getBounds();
				if (collidesWith(Game.player.getBounds()) && (Math.abs(worldX - (((ret[0]+ret[2])<<7))) <= (tileSize<<7))) {

					Game.player.hitPoints --;

					if (Game.player.hitPoints <= 0)
					{
						Game.player.hitPoints = 1;
						Game.player.attack(1, worldX, worldY);
						Game.postEvent(1001, this);
					}
				}
			}
			// Value 7 refills attribute 5 to 7 from attribute 6 once 5 is used up; with 5 = 0 and
			// 6 = 1 the result is 6 = 0 and 5 = 7. Once 6 falls below zero, 5 stays empty.
			if (value == 7 && getAttr(5) <= 0) {
				addAttr(6, -1);
				if (getAttr(6) >= 0){
					setAttr(5, 7);
				}
			}
			break;
		// special function
		case 10:
			switch (value)
			{
			case 1:
				// Case 1 places the collider one cell above the map start in TileMap2.startPos,
				// which is in pixels. Every case is followed by snapToGrid below.
				worldX = TileMap2.startPos[0]<<8;
				worldY = (TileMap2.startPos[1]-(tileHeight))<<8;
				break;
			case 2:
				clearBlocked();
				break;
			case 3:
			{
				int e = 0;
				// Case 3 walks toward patrol target 6, 7 or 8 chosen by attribute 5; any other
				// value aims at x 0. When already in the target column it restores the starting
				// facing bit from attribute 9; otherwise script 7 is queued after the steps if the
				// starting facing points away from the target.
				switch(getAttr(5))
				{
				case 1:
					e = getAttr(6);
					break;
				case 2:
					e = getAttr(7);
					break;
				case 3:
					e = getAttr(8);
					break;
				default:
					break;
				}
				if (walkTo(e) == false)
				{
					// restore original heading
					state &= ~0x80;
					state |= getAttr(9) & 0x80;
					break;
				}
				if ((getAttr(9)&0x80) == 0)
				{
					if (worldX < e)
						queueCommand(7);
					break;
				}
				if (worldX > e)
					queueCommand(7);
				break;
			}
			default:
				break;
			}
			snapToGrid();
			break;
		// end the script
		case 11:
			return true;
		// send event
		case 12:
			// Values 500 to 599 are handled per type as value minus 500 and are not posted. Every
			// other value goes to Game.postEvent.
			if (value >= 500 && value < 600)
			{
				int event = value - 500;
				switch (type)
				{
				case 1:
					target = parts[2];
					// Type 1 directs its held collider. A running script 74 or 81 is cut off
					// first, then events 0 to 3 and 7 queue reactions chosen by whether it is
					// down, and events 4 and 5 release it with script 39 or 24.
					if (target != null && (target.script == target.scripts[74] || target.script == target.scripts[81]))
					{
						target.script = null;
						target.queueTail = target.queueHead;
					}
					if (event == 0)
					{
						if ((target.state & 1) != 0)
							target.queueCommand(82);
						else
							target.queueCommand(76);
					}
					if (event == 1)
					{
						if ((target.state & 1) != 0)
							target.queueCommand(83);
						else
							target.queueCommand(77);
					}
					if (event == 2)
					{
						target.queueCommand(75);
					}
					if (event == 3)
					{
						if ((target.state & 1) != 0)
							target.queueCommand(81);
						else
							target.queueCommand(74);
					}
					if (event == 4)
					{
						if ((state & 1) == 0)
						{
							Game.counters[2] ++;
						}
						state &= ~0x10000;
						target.state &= ~0x10000;
						target.state |= 0x8001;
						target.queueCommand(39);
						parts[2] = null;
						Game.dirty = true;
					}
					if (event == 5)
					{
						state &= ~0x10000;
						target.state &= ~0x10000;
						target.state |= 0x8001;
						target.queueCommand(24);
						parts[2] = null;
						Game.dirty = true;
					}
					if (event == 7)
					{
						target.queueCommand(86);
					}
					return false;
				case 2:
				{
					boolean created = false;
					// Type 2 keeps one effect in parts[0]; it is created for events up to 5 and
					// registered only when new. Event 0 sets loopCount to -50, so draw keeps the
					// effect through 51 more loops. Events 6 to 8 return before setup.
					if (parts[0] == null && event <= 5)
					{
						created = true;
						parts[0] = new Collider(Game.spriteSets[10], -1, null, -1);
					}
					target = parts[0];
					if (event == 0)
					{
						target.setAnimation(0);
						target.loopCount = -50;
					}
					if (event == 1)
					{
						target.setAnimation(3);
					}
					if (event == 2)
					{
						target.setAnimation(2);
						if ((state & 0x10000) == 0)
						{
							Game.playSound(2, 1, 100, 0);
						}
					}
					if (event == 3)
					{
						target.setAnimation(1);
						Game.playSound(3, 1, 100, 2);
					}
					if (event == 6)
					{
						return false;
					}
					if (event == 7)
					{
						Game.playSound(6, 1, 100, 1);
						return false;
					}
					if (event == 8)
					{
						Game.playSound(-1, 1, 100, 1);
						return false;
					}
					target.setup(42, null);
					if (created)
					{
						Game.addCollider(target, 3);
					}
					return false;
				}
				case 5:
				case 52:
				case 53:
				case 54:
					// Event 0 empties the queue and leaves a spark. Events 1 to 3 post attribute 4
					// or 1 and clear script, which ends the pass in runScript.
					if (event == 0)
					{
						queueTail = queueHead;
						Collider spark = new Collider(Game.spriteSets[10], 42, null, 3);
						spark.setAnimation(1);
						spark.setPosition(worldX, worldY);
					}
					if (event == 1)
					{
						Game.postEvent(getAttr(4), this);
						script = null;
					}
					if (event == 2)
					{
						Game.postEvent(getAttr(4), this);
						script = null;
					}
					if (event == 3)
					{
						Game.postEvent(getAttr(1), this);
						script = null;
					}
					return false;
				default:
					return false;
				}
			}
			Game.postEvent(value, this);
			break;
		case 13:
			Game.fire(this, value);
			break;
		case 14:
			// Type 1 stores the value in attribute 4, where 1 and 11 set and clear 0x80000, and 2
			// and 12 set and clear 0x20000. Type 2 stores it in attribute 5.
			if (type == 1) {
				setAttr(4, value);
				if (value == 1)
				{
					state |= 0x80000;
				}
				if (value == 11)
				{
					state &= ~0x80000;
				}
				if (value == 2)
				{
					state |= 0x20000;
				}
				if (value == 12)
				{
					state &= ~0x20000;
				}
			}
			if (type == 2) {
				setAttr(5, value);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/** raises the events the current script step can react to */
	public void updateEvents()
	{
		// target is reset to the first part on every pass; the type 5 branch relies on it to reach
		// its beam line.
		if (parts != null)
			target = parts[0];

		switch(type)
		{
		case 1:
		{
			// Type 1 clears every event except 0x40, which stays raised until loadScript resets
			// eventMask. 0x40 is raised when any direction key gathered into cacheFlags since the
			// phase began is held.
			eventMask &= 0x40L;

			cacheFlags |= (Game.keyMask & (Game.keyUp | Game.keyDown | Game.keyLeft | Game.keyRight));
			if ((Game.keysHeld & cacheFlags) != 0)
			{
				eventMask |= 0x40L;
			}
			if ((state & 0x80) != 0) {eventMask |= 0x10L;}

			// Bit 2, set by a survived hit in attack, becomes event 0x20 exactly once.
			if ((state & 2) != 0) {eventMask |= 0x20L;state &= ~2;}

			// adjacent enemy in front
			if ((actionFlags & 0x100L) != 0L)
			{
				// Picks the first collider with 0x1000 on the same row, not down, within two
				// cells, facing the same way (or at the same x) and in front. It becomes the grab
				// candidate in parts[3]; if none is found, parts[3] is cleared.
				getBounds();
				int i;
				for (i=0;i<Game.colliderCount;i++) {
					Collider other = Game.colliders[i];
					if (other != null && (other.state & 0x1000) != 0 && worldY == other.worldY && Math.abs(worldX - other.worldX) <= tileSize << 9
							&& (other.state & 1) == 0 && ((state & 0x80) == (other.state & 0x80) || worldX == other.worldX)
							&& ((state & 0x80) != 0 || worldX >= other.worldX) && ((state & 0x80) == 0 || worldX <= other.worldX))
					{
						parts[3] = other;
						eventMask |= 0x100L;
						break;
					}
				}
				if (i == Game.colliderCount)
				{
					parts[3] = null;
				}
			}
			if ((actionFlags & 0x200L) != 0L && (eventMask & 0x100L) == 0L)
			{
				// Failing that, a downed collider on the same row returned by Game.nearestCollider
				// becomes the candidate and raises 0x200.
				Collider other = Game.nearestCollider(this, 4096);
				if (other != null && worldY == other.worldY && (other.state & 1) != 0)
				{
					parts[3] = other;
					eventMask |= 0x200L;
				}
			}
			// line of sight to an enemy ahead
			if ((actionFlags & 0x400L) != 0L && Game.hardMode)
			{
				// Hard mode only. Only the first collider with 0x1000 ahead, with 0x10001 clear,
				// is traced to, 22 pixels above both positions.
				for (int i=0;i<Game.colliderCount;i++) {
					Collider other = Game.colliders[i];
					if (other != null && (other.state & 0x1000) != 0 && (other.state & 0x10001) == 0
							&& ((state & 0x80) == 0 && worldX > other.worldX || (state & 0x80) != 0 && worldX < other.worldX))
					{
						Game.tileMap.lineTrace(worldX>>8, (worldY>>8) - 22, (other.worldX>>8) + ((state & 0x80) == 0 ? -2 : 2),
								(other.worldY>>8) - 22, 266240);
						if (TileMap2.hitObject != null)
						{
							eventMask |= 0x400L;
						}
						break;
					}
				}
			}
			// Event 0x800 reports attribute 5 used up, and 0x100000 reports both attribute 5 and
			// attribute 6 used up.
			if ((actionFlags & 0x800L) != 0L && getAttr(5) <= 0)
			{
				eventMask |= 0x800L;
			}
			if ((actionFlags & 0x100000L) != 0L && getAttr(5) <= 0 && getAttr(6) <= 0)
			{
				eventMask |= 0x100000L;
			}
			break;
		}
		case 2:
		{
			Collider player = Game.player;
			int[] dat = player.getBounds();
			// Type 2 rebuilds all events on each pass. slope divides the horizontal distance in
			// 8.8 by the vertical pixel distance to the bottom of the player's box, with 256
			// meaning level: 20 pixels across and 10 rows gives 5120 / 10 = 512 and passes, while
			// 5 across gives 128 and fails.
			eventMask = 0L;
			int slope;
			if (worldY>>8 == dat[3])
			{
				slope = 256;
			}
			else
			{
				slope = Math.abs((worldX - player.worldX) / ((worldY>>8) - dat[3]));
			}
			if ((actionFlags & 1L) != 0L && (state & 4) != 0 && (Game.hardMode || (player.state & 8) == 0)
					&& (slope >= 256 || slope == 0 && (worldY>>8) - dat[3] <= tileHeight * 3)
					&& ((state & 0x80) == 0 && worldX >= player.worldX || (state & 0x80) != 0 && worldX <= player.worldX))
			{
				// The aim point is the player's box centre, moved by a quarter of the pixel height
				// difference and by a quarter box height up or down according to bit 0 of
				// attribute 10. Attribute 10 is bumped below whenever a requested event 1 or 0x400
				// was not found, so the aim alternates.
				int[] colDat = player.getBounds();
				Game.tileMap.lineTrace(worldX>>8, (worldY>>8) - 22, (colDat[0] + colDat[2] >> 1) + ((state & 0x80) == 0 ? -2 : 2),
						(colDat[1] + colDat[3] >> 1) + ((colDat[3] << 8) - worldY >> 10)
						+ (((getAttr(10) & 1) == 0 ? -(colDat[3] - colDat[1]) : colDat[3] - colDat[1]) >> 2), 264192);
				Collider struck = TileMap2.hitObject;
				if (struck != null && (struck.state & 0x800) != 0)
				{
					eventMask |= 1L;
				}
			}
			if ((actionFlags & 0x400L) != 0L && (state & 4) != 0 && (Game.hardMode || (player.state & 8) == 0))
			{
				int[] colDat = player.getBounds();
				Game.tileMap.lineTrace(worldX>>8, (worldY>>8) - 22, (colDat[0] + colDat[2] >> 1) + (worldX > player.worldX ? -2 : 2),
						(colDat[1] + colDat[3] >> 1) + ((colDat[3] << 8) - worldY >> 10)
						+ (((getAttr(10) & 1) == 0 ? -(colDat[3] - colDat[1]) : colDat[3] - colDat[1]) >> 2), 264192);
				Collider struck = TileMap2.hitObject;
				if (struck != null && (struck.state & 0x800) != 0)
				{
					eventMask |= 0x400L;
				}
			}
			if ((actionFlags & 0x401L) != 0L && (eventMask & 0x401L) == 0L)
			{
				addAttr(10, 1);
			}
			if ((state & 0x80) != 0)
			{
				eventMask |= 0x10L;
			}
			if ((state & 1) != 0)
			{
				eventMask |= 0x200L;
			}
			// Event 8 means the player is behind this collider's facing. Event 0x100 means the
			// player is holding something (0x10000) and this collider is in front of the player.
			if ((actionFlags & 8L) != 0L && ((state & 0x80) == 0 && worldX < player.worldX || (state & 0x80) != 0 && worldX >= player.worldX))
			{
				eventMask |= 8L;
			}
			if ((actionFlags & 0x100L) != 0L && (player.state & 0x10000) != 0
					&& ((player.state & 0x80) == 0 && worldX < player.worldX || (player.state & 0x80) != 0 && worldX > player.worldX))
			{
				eventMask |= 0x100L;
			}
			break;
		}
		case 5:
		{
			eventMask = 0L;
			if ((state & 1) == 0 && (actionFlags & 1L) != 0L)
			{
				// Type 5 traces from 8 pixels ahead and 13 up, and its beam part is stretched to
				// the trace end and shown. While firing, any 0x800 collider hit takes attack with
				// damage 10. A downed type 5 hides the beam.
				int angle = (state & 0x80) == 0 ? 285 : 0;
				int[] dat = Game.tileMap.arcTrace((worldX>>8) + ((state & 0x80) == 0 ? -8 : 8), (worldY>>8) - 13, angle, 128, 264192);
				Collider struck = TileMap2.hitObject;
				if (struck != null && (struck.state & 0x800) != 0)
				{
					eventMask |= 1L;
				}
				target.setBoundsRect((worldX>>8) + ((state & 0x80) == 0 ? -8 : 8), (worldY>>8) - 13, dat[0], dat[1]);
				setChildFlag(0, 4);
				target.state &= ~0x20;
				if ((state & 0x400) != 0)
				{
					Game.playSound(0, 1, 100, 0);
					if (struck != null && (struck.state & 0x800) != 0)
					{
						struck.attack(10, worldX, worldY);
					}
				}
				break;
			}
			target.state |= 0x20;
			break;
		}
		case 52:
		{
			eventMask = 0L;
			if ((state & 1) == 0 && (Game.player.state & 8) == 0 && (actionFlags & 1L) != 0L)
			{
				// The angle is attributes 0 and 1 summed, in whole units, minus 141. The check
				// runs only while the player lacks state bit 0x8.
				int angle = (getAttr(0) + getAttr(1) >> 8) - 141;
				Game.tileMap.arcTrace(worldX>>8, worldY>>8, angle, 200, 264192);
				Collider struck = TileMap2.hitObject;
				if (struck != null && (struck.state & 0x800) != 0)
				{
					eventMask |= 1L;
				}
			}
			break;
		}
		case 53:
		{
			Collider player = Game.player;
			eventMask = 0L;
			if ((state & 1) == 0 && player.getAttr(4) != 6 && (actionFlags & 1L) != 0L)
			{
				int[] dat = player.getBounds();
				// The aim alternates between a quarter height above and below the centre using bit
				// 0 of Game.tick. The check is skipped while the player's attribute 4 is 6.
				Game.tileMap.lineTrace(worldX>>8, worldY>>8, (dat[0] + dat[2] >> 1) + (worldX > player.worldX ? -2 : 2),
						(dat[1] + dat[3] >> 1) + ((dat[3] << 8) - worldY >> 10)
						+ (((Game.tick & 1) == 0 ? -(dat[3] - dat[1]) : dat[3] - dat[1]) >> 2), 264192);
				Collider struck = TileMap2.hitObject;
				if (struck != null && (struck.state & 0x800) != 0)
				{
					eventMask |= 1L;
				}
			}
			break;
		}
		case 54:
		{
			eventMask = 0L;
			if ((state & 1) == 0 && (actionFlags & 1L) != 0L)
			{
				// spread the segments around the circle
				for (int i = 0; i < getAttr(7); i++)
				{
					// Segments are spread evenly from the base angle, so three segments sit at
					// offsets 0, 190 and 380. Each is traced for attribute 8 units, shown, and
					// stretched from the centre to its end point. In hard mode a hit counts only
					// while Game.time is under 900.
					int angle = (getAttr(0) >> 8) + 570 * i / getAttr(7);
					int[] dat = Game.tileMap.arcTrace(worldX>>8, worldY>>8, angle, getAttr(8), 264192);
					Collider struck = TileMap2.hitObject;
					if (struck != null && (struck.state & 0x800) != 0 && (Game.time < 900 || !Game.hardMode))
					{
						eventMask |= 1L;
					}
					parts[i].state &= ~0x20;
					if (parts[i].worldX >> 8 == 0)
					{
						Game.dirty = true;
						Game.scrollDirty = true;
					}
					parts[i].setBoundsRect(worldX>>8, worldY>>8, dat[0], dat[1]);
				}
				break;
			}
			for (int i = 0; i < values[7]; i++)
			{
				parts[i].state |= 0x20;
			}
			break;
		}
		default:
			break;
		}
		// the player was hit
		if (this != Game.player && (eventMask & 1L) != 0L && !Game.muted && Game.soundOn && Game.player.parts[4] == null)
		{
			// One effect at a time is attached to the player in parts[4] when a non-player raises
			// event 1 with sound on. A type 54 then calls Game.fire and withdraws the event, so
			// its script steps never see it.
			Game.player.parts[4] = new Collider(Game.spriteSets[10], 42, null, 3);
			Game.player.parts[4].setAnimation(5);
			if (type == 54)
			{
				Game.fire(this, 3);
				eventMask &= ~1L;
			}
		}
	}

	/** checks the input and terrain condition of a script step */
	public boolean checkCondition(long value)
	{
		// Bits 0 to 3 select an input test, where 0 always passes, and bits 12 to 15 select a
		// terrain test that can only veto. Front and back are relative to bit 0x80, and while
		// aiming (0x200) they read Game.keysPrev instead of Game.keysHeld.
		boolean ret = false;
		boolean facingRight = (state&0x80) != 0;
		// input check
		if ((value & 0xFL) != 0L) {
			switch((int)(value&0xFL))
			{
			case 1:
				if ((Game.keysHeld & Game.keyUp) != 0)
					ret = true;
				break;
			case 2:
				if ((Game.keysHeld & Game.keyDown) != 0)
					ret = true;
				break;
			// front
			case 3:
				if((state&0x200) != 0)
				{
					if ((!facingRight && (Game.keysPrev&Game.keyLeft) != 0) ||
						(facingRight && (Game.keysPrev&Game.keyRight) != 0))
						ret = true;
					break;
				}
				if ((!facingRight && (Game.keysHeld&Game.keyLeft) != 0) ||
					(facingRight && (Game.keysHeld&Game.keyRight) != 0))
					ret = true;
				break;
			// back
			case 4:
				if((state&0x200) != 0)
				{
					if ((facingRight && (Game.keysPrev&Game.keyLeft) != 0) ||
						(!facingRight && (Game.keysPrev&Game.keyRight) != 0))
						ret = true;
					break;
				}
				if ((facingRight && (Game.keysHeld&Game.keyLeft) != 0) ||
					(!facingRight && (Game.keysHeld&Game.keyRight) != 0))
					ret = true;
				break;
			case 5:
				if((Game.keysPrev&Game.keyPrimary) != 0)
					ret = true;
				break;
			case 6:
				if((Game.keysPrev&Game.keySecondary) != 0)
					ret = true;
				break;
			case 7:
				if ((!facingRight && (Game.keysHeld&Game.keyLeftAlt) != 0) ||
					(facingRight && (Game.keysHeld&Game.keyRightAlt) != 0))
					ret = true;
				break;
			case 8:
				if ((facingRight && (Game.keysHeld&Game.keyLeftAlt) != 0) ||
					(!facingRight && (Game.keysHeld&Game.keyRightAlt) != 0))
					ret = true;
				break;
			case 9:
				if ((!facingRight && (Game.keysHeld&Game.keyLeftLow) != 0) ||
					(facingRight && (Game.keysHeld&Game.keyRightLow) != 0))
					ret = true;
				break;
			case 10:
				if ((facingRight && (Game.keysHeld&Game.keyLeftLow) != 0) ||
					(!facingRight && (Game.keysHeld&Game.keyRightLow) != 0))
					ret = true;
				break;
			default:
				break;
			}
		}
		else
			ret = true;

		// terrain check
		if ((value & 0xF000L) != 0L) {
			// flipped is +1 when facing larger x and -1 otherwise.
			int flipped = ((state&0x80)!=0)?1:-1;

			switch((int)(value&0xF000L)>>>12)
			{
			// path to the next position must be clear
			case 1:
				// Terrain 1 fails when a trace along this update's velocityX and velocityY reports a
				// non-zero element 2.
				if (Game.tileMap.lineTrace((worldX>>8), (worldY>>8), (worldX + velocityX)>>8, (worldY + velocityY)>>8, 0)[2] != 0)
					ret = false;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// Terrain 2 to 11, and 13 below, pass the test number, pixel position and facing
				// to canMove.
				if (!Game.tileMap.canMove(((int)(value&0xF000L)>>>12), ((worldX>>8)), ((worldY>>8)), flipped))
					ret = false;
				break;
			// a grabbable collider in the next tile
			case 12:
				// Case 12 needs a collider that is not down, has bit 0x40000, sits on the same
				// row, and lies exactly tileSize * 512 units ahead, which is two cells in 8.8. The
				// loop index reaching colliderCount means none was found.
				flipped<<=9;

				int m;for (m=0;m<Game.colliderCount;m++) {
					Collider other = Game.colliders[m];
					if (other != null && (other.state & 1) == 0 && (other.state & 0x40000) != 0 &&
							worldY == other.worldY && worldX + tileSize * flipped == other.worldX)
						break;
				}
				if (m >= Game.colliderCount)
					ret = false;
				break;
			case 13:
				if (!Game.tileMap.canMove(13, ((worldX>>8)), ((worldY>>8)), flipped))
					ret = false;
				break;
			default:
				break;
			}
		}
		return ret;
	}

}

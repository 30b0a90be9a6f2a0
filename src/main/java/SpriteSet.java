import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet
{
	public Image		tileImage = null;	// the entire set
	public byte		mode = 0;
	public int			frameWidth;
	public int			frameHeight;
	public int			tileCols = 0;
	
	public long		flags;
	public Image		images[];			// frames ( sprites )
	public Image		mirrorImages[];

	// Frame structs (sliced sprites)
	public byte		offsetX[];
	public byte		offsetY[];
	public byte		widths[];
	public byte		heights[];
	public byte		imageIndices[];

	// Parts closely mimic frames but just as offset references
	public byte		partX[];
	public byte		partY[];			// relative to sprite
	public byte		partFlip[];
	public short		partFrames[];

	// Sprites give a part sequence reference
	public byte		spriteWidths[];
	public byte		spriteHeights[];
	public short		firstPart[];
	public byte		partCounts[];

	// Animations sequences of sprites (reused) - mimic sprites
	public short		seqFrames[];
	public byte		seqParts[];			// 4 bytes per entry
	public short		seqStart[];
	public byte		seqLength[];

	public int			spriteCount;
	
	// Temporary Values for painting
	public	static	Graphics	graphics;
	public	static	int			curWidth;
	public	static	int			curHeight;

	public SpriteSet() { }

	public void loadTileImage( InputStream is, int len )
	{
		try
		{
			byte data[] = new byte[ len ];

			new DataInputStream( is ).readFully( data, 0, len );

			tileImage = Image.createImage( data, 0, len );
			
			frameWidth = 8;
			frameHeight = 8;
			
			// Tiles are fixed 8 by 8 cells, so a 64-pixel-wide image gives 8 columns; any failure
			// sets the column count to 0 and painting falls back to sprites.
			tileCols = tileImage.getWidth() / frameWidth;
		}
		catch ( Exception e )
		{
			tileCols = 0;
		}
	}
	
	public void loadSprites( InputStream is )
	{
		try
		{
			// Image count and mirror mode
			byte ic = (byte)( is.read() );
			mode = (byte)( is.read() );

			images = new Image[ ic ];
			if ( mode != 0 ) mirrorImages = new Image[ ic ];

			for ( int i = 0; i < ic; ++i )
			{
				int len = ( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
				
				byte data[] = new byte[ len ];
				new DataInputStream( is ).readFully( data );
				
				images[ i ] = Image.createImage( data, 0, len );
				
				// ***Mirror Code:
				
				// r + l
				if ( mode == 1 )
				{
					// Offset of the pixel rows in the image data
					int ov = ( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
					int h = images[ i ].getHeight();
					int w = images[ i ].getWidth();
					byte swap[] = new byte[ w ];
					
					// Flip each row in place
					for ( int y = 0; y < h; ++y )
					{
						for ( int x = 0; x < w; ++x )
							swap[ w - x - 1 ] = data[ ov + ( w + 1 ) * y + 1 + x ];
						
						System.arraycopy( swap, 0, data, ov + ( w + 1 ) * y + 1, w );
					}
					
					// Read the 8 bytes that follow the pixel rows
					new DataInputStream( is ).readFully( data, ov + ( w + 1 ) * h, 8 );
					
					// The same buffer is reused, so the mirrored image is built from data that now
					// holds the flipped rows.
					mirrorImages[ i ] = Image.createImage( data, 0, len );
				}
				// u + d
				if ( mode == 2 )
				{
					int ov = ( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
					int h = images[ i ].getHeight();
					int w = images[ i ].getWidth();
					byte swap[] = new byte[ w ];
					
					// Swap the rows top to bottom
					for ( int y = 0; y < ( h >> 1 ); ++y )
					{
						System.arraycopy( data, ov + ( w + 1 ) * y + 1, swap, 0, w );
						System.arraycopy( data, ov + ( w + 1 ) * ( h - y - 1 ) + 1, data, ov + ( w + 1 ) * y + 1, w );
						System.arraycopy( swap, 0, data, ov + ( w + 1 ) * ( h - y - 1 ) + 1, w );
					}
					
					// Read the 8 bytes that follow the pixel rows
					new DataInputStream( is ).readFully( data, ov + ( w + 1 ) * h, 8 );
					
					mirrorImages[ i ] = Image.createImage( data, 0, len );
				}
			}

			// Image memory
			System.gc();
		}
		catch ( Exception e )
		{
		}

		try
		{
			// Frames
			short fc = (short)(
				( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );
			
			offsetX = new byte[ fc ];
			offsetY = new byte[ fc ];
			widths = new byte[ fc ];
			heights = new byte[ fc ];
			imageIndices = new byte[ fc ];
			
			new DataInputStream( is ).readFully( offsetX );
			new DataInputStream( is ).readFully( offsetY );
			new DataInputStream( is ).readFully( widths );
			new DataInputStream( is ).readFully( heights );
			new DataInputStream( is ).readFully( imageIndices );

			// Parts
			short pc = (short)(
				( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );
			
			partX = new byte[ pc ];
			partY = new byte[ pc ];
			partFlip = new byte[ pc ];
			partFrames = new short[ pc ];

			for ( int i = 0; i < pc; ++i )
			{
				int fsl = ( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
				
				partX[ i ] = (byte)( is.read() );
				partY[ i ] = (byte)( is.read() );
				
				// Flip is crammed in here, mask out + store the frame
				int ts = 0;
				// The frame index takes the low 13 bits and bit 0x2000 is the flip flag, stored as
				// 0x80 to match the part flip test.
				if ( ( fsl & 0x2000 ) != 0 ) ts = 0x80;

				partFlip[ i ] = (byte)( ts );
				partFrames[ i ] = (short)( fsl & 0x1FFF );
			}
			
			// Sprites
			spriteCount = (short)(
				( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );
			
			spriteWidths = new byte[ spriteCount ];
			spriteHeights = new byte[ spriteCount ];
			firstPart = new short[ spriteCount ];
			partCounts = new byte[ spriteCount ];

			short sum = 0;
			for ( int i = 0; i < spriteCount; ++i )
			{
				byte a = (byte)( is.read() );

				// Pointers
				firstPart[ i ] = sum;
				partCounts[ i ] = a;

				if ( a != 0 )
				{
					// Bounding box over all parts of the sprite
					byte minX = partX[ sum ];
					byte minY = partY[ sum ];
					int maxX = minX + widths[ partFrames[ sum ] & 0x1FFF ];
					int maxY = minY + heights[ partFrames[ sum ] & 0x1FFF ];

					for ( int j = 1; j < a; ++j )
					{
						byte sx = partX[ sum + j ];
						byte sy = partY[ sum + j ];
						int sw = sx + widths[ partFrames[ sum + j ] & 0x1FFF ];
						int sh = sy + heights[ partFrames[ sum + j ] & 0x1FFF ];

						if ( sx < minX ) minX = sx;
						if ( sy < minY ) minY = sy;
						if ( sw > maxX ) maxX = sw;
						if ( sh > maxY ) maxY = sh;
					}

					sum += a;
					
					// The box ends where its parts end, so parts spanning x from -2 up to 10 give a
					// width of 12.
					spriteWidths[ i ] = (byte)( maxX - minX );
					spriteHeights[ i ] = (byte)( maxY - minY );
				}
				else
				{
					spriteWidths[ i ] = 0;
					spriteHeights[ i ] = 0;
				}
			}

			// Anims
			short ac = (short)(
				( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );

			seqParts = new byte[ ac * 4 ];
			seqFrames = new short[ ac ];
			for ( int i = 0; i < ac; ++i )
			{
				short fsl = (short)(
					( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );
				
				seqFrames[ i ] = (short)( fsl & 0x1FFF );
				
				seqParts[ i * 4 + 0 ] = (byte)( is.read() );
				seqParts[ i * 4 + 1 ] = (byte)( is.read() );
				seqParts[ i * 4 + 2 ] = (byte)( is.read() );

				// Flip is crammed in here, mask out + store the frame
				int ts = 0;
				if ( ( fsl & 0x2000 ) != 0 ) ts = 0x80;

				seqParts[ i * 4 + 3 ] = (byte)( ts );
			}

			// Animations
			short seqc = (short)(
				( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 ) );
			
			seqStart = new short[ seqc ];
			seqLength = new byte[ seqc ];
			sum = 0;
			for ( int i = 0; i < seqc; ++i )
			{
				byte a = (byte)( is.read() );

				// Pointers
				seqStart[ i ] = sum;
				seqLength[ i ] = a;

				sum += a;
			}

			// Only set after every section loads, so a failed read leaves the size flag clear and
			// per-sprite sizes are used.
			flags = 512;
		}
		catch ( Exception e )
		{
		}

		System.gc();
	}

	public void selectSprite( int spriteIndex )
	{
		// Indices past the sprite count leave curWidth and curHeight unchanged from the last
		// sprite.
		if ( spriteIndex >= spriteCount )
			return;

		// static frame width / height
		if ( ( flags & 0x0400 ) != 0 )
		{
			curWidth = frameWidth;
			curHeight = frameHeight;
		}
		// per-sprite size
		else
		{
			curWidth = spriteWidths[ spriteIndex ] & 0xff;
			curHeight = spriteHeights[ spriteIndex ] & 0xff;
		}
	}

	public void reset( int seqIndex )
	{
	}

	public void paintSprite( int index, int atX, int atY, int transform )
	{
		// Clip Save:
		int sx = graphics.getClipX();
		int sy = graphics.getClipY();
		int sw = graphics.getClipWidth();
		int sh = graphics.getClipHeight();

		// Using the separate tile image
		if ( tileCols > 0 )
		{
			// The tile index is split into a grid column and row; with 8 columns tile 19 is column
			// 3, row 2.
			int tx = index % tileCols;
			int ty = index / tileCols;

			graphics.setClip( atX, atY, frameWidth, frameHeight );

			graphics.drawImage( tileImage, atX - tx * frameWidth, atY - ty * frameHeight, 0 );

			// Clip Restore:
			graphics.setClip( sx, sy, sw, sh );
			
			return;
		}

		if ( index >= spriteCount )
			return;

		// On page check:
		if ( atX >= graphics.getClipX() + graphics.getClipWidth() ||
			 atY >= graphics.getClipY() + graphics.getClipHeight() )
			return;
		
		// Sets curWidth / curHeight
		selectSprite( index );

		// Left / up page check:
		if ( atX + curWidth < graphics.getClipX() ||
			 atY + curHeight < graphics.getClipY() )
			return;

		int first = firstPart[ index ];
		
		for ( int i = 0; i < partCounts[ index ]; ++i )
		{
			short frame = partFrames[ first ];

			// Base coords offset from the parts
			int xx = atX + partX[ first ];
			int yy = atY + partY[ first ];
			
			int altmode = 0;
			if ( ( partFlip[ first ] & 0x80 ) != 0 )
				altmode = 1;
			
			// Vertical flip
			if ( ( transform & 0x40 ) != 0 )
			{
				xx = atX + partX[ first ];
				// Parts are mirrored within the sprite box so the flipped sprite covers the same
				// area.
				yy = atY + curHeight - partY[ first ] - heights[ frame ];
				
				altmode = 0;
			}
			// (flip)
			else
			{
				// X
				if ( ( transform & 0x80 ) == 0 )
				{
					xx = atX + partX[ first ];
					
					// Inversed by flip
					if ( altmode == 0 ) altmode = 1;
					else altmode = 0;
				}
				else
					xx = atX + curWidth - partX[ first ] - widths[ frame ];
			}
			
			// Clip to the part's bounds
			graphics.setClip( sx, sy, sw, sh );
			graphics.clipRect( xx, yy, widths[ frame ], heights[ frame ] );

			// Parts are drawn from the normal image when the toggled flip leaves 1 or no mirror
			// images exist.
			if ( altmode == 1 || mirrorImages == null )
				graphics.drawImage(
					images[ imageIndices[ frame ] ],
					xx - offsetX[ frame ], yy - offsetY[ frame ], 0 );
			else
			{
				// r + l
				if ( mode == 1 )
					graphics.drawImage(
						mirrorImages[ imageIndices[ frame ] ],
						xx - ( mirrorImages[ imageIndices[ frame ] ].getWidth() - widths[ frame ] - offsetX[ frame ] ), yy - offsetY[ frame ], 0 );
				// u + d
				if ( mode == 2 )
					graphics.drawImage(
						mirrorImages[ imageIndices[ frame ] ],
						xx - offsetX[ frame ], yy - ( mirrorImages[ imageIndices[ frame ] ].getHeight() - heights[ frame ] - offsetY[ frame ] ), 0 );
			}
			
			++first;
		}
		
		// Clip Restore:
		graphics.setClip( sx, sy, sw, sh );
	}

	public static final void setGraphics( Graphics g ) { graphics = g; }
}

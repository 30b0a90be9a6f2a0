import java.io.DataInputStream;
import java.io.InputStream;

public class TileMap
{
	public SpriteSet	tileSet;

	public byte tiles[];
	public byte attributes[];
	
	public byte typeTable[];				// CollisionTable

	public int width;						// grid
	public int height;

	public int mapFlags;
	public int mapMode;
	
	public int depth;						// z - draw order

	public TileMap( InputStream is, int d ) { load( is, d ); }
	
	public void paintCell( int cell, int x, int y )
	{
		// Cells outside the grid are ignored, so callers may pass any index without checking
		// bounds first.
		if ( cell < 0 || cell >= tiles.length )
			return;

		// -1 is an empty cell
		if ( tiles[ cell ] != -1 )
		{
			// Attribute bits carry the flip state
			byte a = 0;
			if ( attributes != null )
				a = attributes[ cell ];

			// Tile bytes are masked to 0..255 so indices above 127 are not read as negative sprite
			// numbers.
			tileSet.paintSprite( tiles[ cell ] & 0xff, x, y, a );
		}
	}

	public int getTileType( int cell )
	{
		if ( cell < 0 || cell >= tiles.length )
			return -1;
		
		if ( tiles[ cell ] == -1 )
			return -1;

		// Returns -1 both for an empty cell and for a cell outside the grid; otherwise the tile's
		// nibble from the type table.
		return typeTable[ tiles[ cell ] & 0xff ];
	}
	
	public void load( InputStream is, int d )
	{
		try
		{
			// Header byte; 0x0B carries two extra bytes
			int x = ( is.read() &0xff );
			// A first byte other than 0x0A or 0x0B is skipped and the next byte is taken as the
			// header.
			if ( x != 0x0A && x != 0x0B )
				x = is.read() & 0xff;

			if ( x == 0x0B )
			{
				is.read();
				is.read();
			}

			// Options
			mapFlags = is.read() & 0xff;
			mapMode = is.read() & 0xff;

			// Tileset data
			int		ss_cnt = ( is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
			// Map data format
			int		ss_tf = is.read() & 0xff;
			if ( ss_tf == 0x18 )
			{
				// Collision tile type info
				ss_cnt += ( ss_cnt & 1 );
				typeTable = new byte[ ss_cnt ];
				
				for ( int i = 0; i < ss_cnt; )
				{
					int ts = is.read();
					
					// Unpack the byte into 2 lower / upper 4 bits
					typeTable[ i++ ] = (byte)( ts & 0x0F );
					typeTable[ i++ ] = (byte)( ( ts >> 4 ) & 0x0F );
				}
				
				ss_tf = is.read() & 0xff;
			}

			// grid size
			width = (  is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
			height = (  is.read() & 0xff ) | ( ( is.read() & 0xff ) << 8 );
			
			// Width and height are little-endian 16-bit values; for example bytes 20 00 10 00 give
			// a 32 by 16 grid of 512 cells.
			tiles = new byte[ width * height ];
			
			if ( ss_tf == 0x0F )
			{
				// Interleaved tile / attribute pairs
				int ti = 0;
				attributes = new byte[ width * height ];
				
				for ( int y = 0; y < height; ++y )
				{
					for ( int x2 = 0; x2 < width; ++x2 )
					{
						tiles[ ti ] = (byte)( is.read() & 0xff );
						int ts = is.read() & 0xff;
						
						// Only the top two bits are kept, since the second byte of each pair
						// carries the flip state there.
						attributes[ ti ] = (byte)( ts & 0xc0 );
						
						++ti;
					}
				}
			}
			else if ( ss_tf == 0x10 )
			{
				// Tiles only, without attributes
				new DataInputStream( is ).readFully( tiles );
			}
			else if ( ss_tf == 0x11 )
			{
				// Tiles followed by attributes
				attributes = new byte[ width * height ];
				new DataInputStream( is ).readFully( tiles );
				new DataInputStream( is ).readFully( attributes );
			}
			else if ( ss_tf == 0x12 )
			{
				// Tiles with the flip bit in the high bit
				int len = width * height;
				
				new DataInputStream( is ).readFully( tiles );
				attributes = new byte[ len ];
				
				for ( int i = 0; i < len; ++i )
				{
					// the source is signed (byte and 0x80)...
					if ( tiles[ i ] < 0 && tiles[ i ] != -1 )
					{
						// remove the flip bit
						tiles[ i ] &= 0x7F;
						// set the flip array
						attributes[ i ] = (byte)(0x80);
					}
				}
			}
		}
		catch ( Exception e ) { }

		// Read errors are swallowed, leaving whatever arrays were filled so far; depth is still
		// set afterwards.
		System.gc();
		
		depth = d;
	}

	/**
	 * Cells are copied in row order without overlap handling and without bounds checks, so both
	 * rectangles must lie inside the grid.
	 */
	public void copyRegion( int destX, int destY, int sourceX, int sourceY, int w, int h )
	{
		for ( int y = 0; y < h; ++y )
		{
			for ( int x = 0; x < w; ++x )
			{
				tiles[ destX + x + ( destY + y ) * width ] = tiles[ sourceX + x + ( sourceY + y ) * width ];
				
				if ( attributes != null )
					attributes[ destX + x + ( destY + y ) * width ] = attributes[ sourceX + x + ( sourceY + y ) * width ];
			}
		}
	}
}

/*
 * Maps points to rectangles added as hit areas, using a 10 by 5 grid of cells over an area 640
 * pixels wide and height pixels tall. add stores each rectangle in parallel arrays and records its
 * index in every cell it overlaps. find checks only the rectangles listed in the cell under the
 * point. nameAt, keyCodesOf and getBounds read the stored data by index. clear forgets all entries
 * but keeps the allocated arrays.
 */
package hal8999.util;

import java.awt.Rectangle;

//----------------------------------------------------
//
// データ領域のヒットテストの実装クラス (地図)
//
//----------------------------------------------------
public class HitIndex
{
	private int[][] cellItems;
	private int[] cellCounts;
	private int width = 640;
	private int height;
	private String[] names;
	private long[] keyCodes;
	private int[] x1s, y1s, x2s, y2s;
	/**
	 * lastIndex is the index of the last added entry, or -1 when there are none.
	 */
	private int lastIndex;

	//コンストラクタ
	public HitIndex( int ignoredWidth, int height )
	{
		this.height = height;
		this.clear();
	}

	//クリア
	public final void clear()
	{
		this.lastIndex = -1;
		// The arrays are created by the first add, so a clear before that has nothing to reset.
		if( cellCounts == null ) return;
		for( int i = 0; i < CELL_MAX; i ++ )
			cellCounts[ i ] = 0;
	}

	//データを追加
	public int add( int x, int y, int width, int height, long keyCode, String name )
	{
		// After clear, indexes start again at 0 and overwrite the old slots.
		int index = ++ this.lastIndex;
		if( cellItems == null )
		{
			cellItems = new int[ CELL_MAX ][];
			cellCounts = new int[ CELL_MAX ];
			for( int i = 0; i < CELL_MAX; i ++ )
				cellCounts[ i ] = 0;
			allocate( 100 );
		}
		else if( index == this.names.length )
		{
			// Storage starts at 100 entries and, when full, grows by 10 with the old entries
			// copied over.
			String[] _names = this.names;
			long[] _keyCodes = this.keyCodes;
			int[] _x1s = this.x1s;
			int[] _x2s = this.x2s;
			int[] _y1s = this.y1s;
			int[] _y2s = this.y2s;
			allocate( index + 10 );
			for( int i = 0; i < index; i ++ )
			{
				this.names[ i ] = _names[ i ];
				this.keyCodes[ i ] = _keyCodes[ i ];
				this.x1s[ i ] = _x1s[ i ];
				this.x2s[ i ] = _x2s[ i ];
				this.y1s[ i ] = _y1s[ i ];
				this.y2s[ i ] = _y2s[ i ];
			}
		}
		this.names[ index ] = name;
		this.keyCodes[ index ] = keyCode;
		this.x1s[ index ] = x;
		this.y1s[ index ] = y;
		int x2 = (this.x2s[ index ] = (x + width));
		int y2 = (this.y2s[ index ] = (y + height));
		// Cell edges come from integer division. Example: with height 400, cells are 64 by 80
		// pixels, and a rectangle with x 60, y 70, width 10, height 20 overlaps cells 0, 1, 10 and
		// 11. A rectangle that only touches a cell's left or top edge is not listed there.
		int top = 0, cell = 0;
		for( int row = 0; row < CELL_ROW; row ++ )
		{
			int lastTop = top;
			top = (((row + 1) * this.height) / CELL_ROW);
			int right = 0, lastRight;
			for( int col = 0; col < CELL_COL; col ++, cell ++ )
			{
				lastRight = right;
				right = (((col + 1) * this.width) / CELL_COL);
				if( (x < right) && (y < top) && (x2 > lastRight) && (y2 > lastTop) )
				{
					// A cell's list starts with 6 slots and grows by 4 when full.
					int cellCount = cellCounts[ cell ]++;
					if( cellItems[ cell ] == null )
						cellItems[ cell ] = new int[ 6 ];
					else if( cellCount == cellItems[ cell ].length )
					{
						int[] _items = cellItems[ cell ];
						cellItems[ cell ] = new int[ cellCount + 4 ];
						System.arraycopy( _items, 0, cellItems[ cell ], 0, cellCount );
					}
					cellItems[ cell ][ cellCount ] = index;
				}
			}
		}
		return index;
	}

	//allocate
	private void allocate( int size )
	{
		this.names = new String[ size ];
		this.keyCodes = new long[ size ];
		this.x1s = new int[ size ];
		this.y1s = new int[ size ];
		this.x2s = new int[ size ];
		this.y2s = new int[ size ];
	}

	//データ数取得
	public final int length()
	{
		return this.lastIndex + 1;
	}

	//ヒットテスト
	public final int find( int x, int y )
	{
		// Nothing has been added yet when cellCounts is null, because it is created by the first add.
		if( cellCounts == null || x < 0 || x >= this.width || y < 0 || y >= this.height )
			return -1;
		// The cell is column 10 * x / 640 and row 5 * y / height. Example: x 100, y 100 with
		// height 400 give column 1, row 1, cell 11.
		int count = cellCounts[ CELL_COL * x / this.width + CELL_ROW * y / this.height * CELL_COL ];
		if( count == 0 ) return -1;
		int[] items = cellItems[ CELL_COL * x / this.width + CELL_ROW * y / this.height * CELL_COL ];
		// The earliest-added rectangle in the cell that contains the point wins. x1 and y1 are
		// inside the rectangle, while x2 and y2 are outside.
		for( int i = 0; i < count; i ++ )
		{
			int index = items[ i ];
			if( x >= this.x1s[ index ] && y >= this.y1s[ index ] &&
				x < this.x2s[ index ] && y < this.y2s[ index ] )
				return index;
		}
		return -1;
	}

	//座標からデータ名取得
	public final String nameAt( int x, int y )
	{
		int index;
		if( (index = find( x, y )) == -1 ) return null;
		return this.names[ index ];
	}

	//インデックスからキーコード取得
	public final long keyCodesOf( int index )
	{
		// The index is not checked against length().
		return this.keyCodes[ index ];
	}

	//インデックスから矩形取得
	public final Rectangle getBounds( int index )
	{
		return new Rectangle( this.x1s[ index ], this.y1s[ index ],
			this.x2s[ index ] - this.x1s[ index ], this.y2s[ index ] - this.y1s[ index ] );
	}

	private static final int CELL_ROW = 5;
	private static final int CELL_COL = 10;
	private static final int CELL_MAX = CELL_ROW * CELL_COL;
}

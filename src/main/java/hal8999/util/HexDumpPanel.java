/*
 * Draws a hex editor's address column, with one 17-pixel row per 16 bytes and four hex digits per
 * row. setRange sets the row count, the preferred size and the base address; paintComponent draws
 * only the rows inside the clip, with background and text colors taken from colors.
 */
package hal8999.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

//----------------------------------------------------
//
// 16進エディタ用アドレス列パネル実装クラス (1行17ピクセル)
//
//----------------------------------------------------
final class HexDumpPanel extends JPanel
{
	//基本オフセットアドレス
	int baseOffset;

	//行数
	private int rowCount;

	//カラー
	Color[] colors;

	//コンストラクタ
	HexDumpPanel( int length, int address, Color[] theme )
	{
		colors = theme;
		setRange( length, address );
	}

	//行数とベースアドレスを再設定
	final void setRange( int length, int address )
	{
		//length行分描画する, 17 pixels / 1 line
		rowCount = length;
		this.setPreferredSize( new Dimension( 36, length * 17 ) );
		// The mask below also drops every bit above 16, so 0x12345 becomes 0x2340.
		this.setSize( this.getPreferredSize() );
		//16バイト境界に揃える
		baseOffset = address & 0xfff0;
	}

	//アドレス列を描画
	protected final void paintComponent( Graphics g )
	{
		//描画行を計算
		Rectangle clip;
		// Example: a clip with y 40 and height 60 gives rows 2 through 6, and the end is cut to
		// rowCount - 1.
		int lineBegin = (clip = g.getClipBounds()).y / 17,
		 lineEnd = ((clip.y + clip.height) / 17) + 1;
		if( lineEnd >= rowCount )
			lineEnd = rowCount - 1;
		Insets in = this.getInsets();
		// d is the address of the first drawn row and grows by 16 for each row.
		int x0 = in.left, y0 = in.top + lineBegin * 17,
		 d = baseOffset + (lineBegin << 4);
		g.setFont( HexEditor.dataFont );
		for( int i = lineBegin; i <= lineEnd; i ++ )
		{
			//texts
			int y = y0 + 12;
			//0x100毎に背景色を切り替える
			g.setColor( colors[ 8 | ((d >>> 8) & 0x01) ] );
			// The background alternates between colors[8] and colors[9] with bit 8 of the address,
			// so it switches every 0x100 bytes, which is 16 rows.
			g.fillRect( x0, y0, 36, 17 );
			g.setColor( colors[ 12 ] );
			// The digits go from high to low at x 4, 11, 18 and 25, with the baseline 12 pixels
			// below the row top.
			g.drawChars( HexEditor.HEX_CHARS, d >>> 12, 1, 4, y );
			g.drawChars( HexEditor.HEX_CHARS, (d >>> 8) & 0x0f, 1, 11, y );
			g.drawChars( HexEditor.HEX_CHARS, (d >>> 4) & 0x0f, 1, 18, y );
			g.drawChars( HexEditor.HEX_CHARS, d & 0x000f, 1, 25, y );
			y0 += 17;
			d += 16;
		}
	}
}

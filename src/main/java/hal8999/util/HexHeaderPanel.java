/*
 * Draws the 434 by 15 pixel header above the hex editor's data, with text in colors[12] over a
 * colors[8] background, at positions taken from HexEditor.COLUMN_X.
 */
package hal8999.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

//----------------------------------------------------
//
// 16進エディタ用ヘッダパネル実装クラス
//
//----------------------------------------------------
final class HexHeaderPanel extends JPanel
{
	private Color[] colors;

	//コンストラクタ
	HexHeaderPanel( Color[] colors )
	{
		this.colors = colors;
		this.setPreferredSize( new Dimension( 434, 15 ) );
		this.setSize( this.getPreferredSize() );
		this.setBackground( colors[ 8 ] );
	}

	//描画 (実装系)
	protected final void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		Insets in = getInsets();
		int x0 = in.left, y0 = in.top + 12;
		g.setColor( colors[ 12 ] );
		g.setFont( HexEditor.dataFont );
		for( int i = 0; i < 16; i ++ )
		{
			int offset = HexEditor.COLUMN_X[ i ] + x0 + 2;
			// For each column i, draws HEX_CHARS[16] followed by digit i 7 pixels further right;
			// then draws digit i alone at COLUMN_X[16 | i], the second group of 16 positions.
			g.drawChars( HexEditor.HEX_CHARS, 16, 1, offset, y0 );
			g.drawChars( HexEditor.HEX_CHARS, i, 1, offset + 7, y0 );
			g.drawChars( HexEditor.HEX_CHARS, i, 1, x0 + HexEditor.COLUMN_X[ 16 | i ] + 1, y0 );
		}
	}
}

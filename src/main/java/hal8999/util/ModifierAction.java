/*
 * Copies the selection of the HexEditor that fired the event, passing 1 when Alt is held and 0
 * otherwise; the event source must be a HexEditor.
 */
package hal8999.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//----------------------------------------------------
//
// 16進エディタ用修飾子付コピーアクション実装クラス
//
//----------------------------------------------------
final class ModifierAction extends AbstractAction
{
	//動作
	public final void actionPerformed( ActionEvent e )
	{
		boolean alt = false;
		if( (e.getModifiers() & ActionEvent.ALT_MASK) != 0 )
			alt = true;
		((HexEditor)e.getSource()).copySelection( alt ? 1 : 0 );
	}
}

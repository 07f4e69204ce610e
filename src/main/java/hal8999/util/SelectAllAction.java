package hal8999.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//----------------------------------------------------
//
// 16進エディタ用全選択アクション実装クラス
//
//----------------------------------------------------
final class SelectAllAction extends AbstractAction
{
	//動作
	public final void actionPerformed( ActionEvent e )
	{
		// The event source must be a HexEditor.
		((HexEditor)e.getSource()).selectAll();
	}
}

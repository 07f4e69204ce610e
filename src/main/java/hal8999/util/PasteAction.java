package hal8999.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//----------------------------------------------------
//
// 16進エディタ用貼り付けアクション実装クラス
//
//----------------------------------------------------
final class PasteAction extends AbstractAction
{
	//動作
	public final void actionPerformed( ActionEvent e )
	{
		// The event source must be a HexEditor; it reads the clipboard text at the caret.
		((HexEditor)e.getSource()).paste();
	}
}

package hal8999.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//----------------------------------------------------
//
// 16進エディタ用変更確定アクション実装クラス
//
//----------------------------------------------------
final class FixCellAction extends AbstractAction
{
	//動作
	public final void actionPerformed( ActionEvent e )
	{
		// The edits so far become the baseline: no byte is shown as changed afterwards.
		((HexEditor)e.getSource()).reset();
	}
}

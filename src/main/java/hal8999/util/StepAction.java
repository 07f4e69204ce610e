/*
 * Repeats a selection search in the HexEditor that fired the event, backward or forward according
 * to the flag given at construction; the event source must be a HexEditor.
 */
package hal8999.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//----------------------------------------------------
//
// 16進エディタ用ステップアクション実装クラス
//
//----------------------------------------------------
final class StepAction extends AbstractAction
{
	private boolean back;

	//コンストラクタ
	StepAction( boolean back )
	{
		this.back = back;
	}

	//動作
	public final void actionPerformed( ActionEvent e )
	{
		if( back )
			((HexEditor)e.getSource()).searchSelectionBackward();
		else
			((HexEditor)e.getSource()).searchSelectionForward();
	}
}

/*
 * Writes console messages while keeping one status or progress line at the bottom of the output.
 * lineState records what the last call left on the current line. Each call first erases a status
 * line with FLUSH, or ends a progress line with a newline, before it writes. A sticky status is
 * stored in stickyText and reprinted after println, printLine and finishLine, until a non-sticky
 * status of the same mode clears it.
 */
package hal8999.util;

//----------------------------------------------------
//
// コンソール出力
//
//----------------------------------------------------
//コンソール出力実装クラス
final class ConsoleOutput
{
	//変更点があったとき
	//(-1 : 変更あり通常出力済)
	//(-2 : 変更無し)
	//(0  : 変更あり進捗出力済)
	private static int lineState = -2;
	//最後に出力した変動メッセージ
	//(変更あるつど保持、削除のときnull)
	private static String stickyText = null;
	//最後に出力した変動メッセージの状態
	private static int stickyMode = -1;

	//改行を行わずに出力
	static void print( String line )
	{
		// State -1 means a status line is showing, and FLUSH erases it. State 0 means a progress
		// line is showing, and a newline keeps it.
		if( lineState != -2 )
			System.out.print( lineState < 0 ? FLUSH : "\n" );
		System.out.print( line );
		// print leaves the cursor in mid-line, so the sticky status is not reprinted.
		lineState = -2;
	}

	//改行をしつつ出力
	static void println( String line )
	{
		if( lineState != -2 )
			System.out.print( lineState < 0 ? FLUSH : "\n" );
		System.out.println( line );
		if( stickyText == null )
			lineState = -2;
		else
		{
			System.out.print( stickyText );
			// State -1 lets the next call erase the reprinted status before writing.
			lineState = -1;
		}
	}


	//改行をしつつ出力
	//(意味が通常出力と変わらない)
	static void printLine( String line )
	{
		if( lineState != -2 )
			System.out.print( lineState < 0 ? FLUSH : "\n" );
		System.out.println( line );
		if( stickyText == null )
			lineState = -2;
		else
		{
			System.out.print( stickyText );
			lineState = -1;
		}
	}

	//(printMessage <-> printNoticeでの重要度の差が出ない)
	static void printMessage( String line )
	{
		println( line );
	}

	//(printMessage <-> printNoticeでの重要度の差が出ない)
	static void printNotice( String line )
	{
		println( line );
	}

	//ステータス出力型
	static void printStatus( int mode, String status, boolean sticky )
	{
		//println相当作業
		if( lineState != -2 )
			System.out.print( lineState < 0 ? FLUSH : "\n" );
		//本体出力
		System.out.print( status );
		if( sticky )
		{
			ConsoleOutput.stickyMode = mode;
			ConsoleOutput.stickyText = status;
		}
		else if( mode == ConsoleOutput.stickyMode )
		{
			// A non-sticky status of another mode leaves the stored sticky text in place.
			ConsoleOutput.stickyMode = -1;
			ConsoleOutput.stickyText = null;
		}
		lineState = -1;
	}

	//進捗を表示する
	static void printProgress( int mode, String progress )
	{
		//println相当作業
		if( lineState == -1 )
			System.out.print( FLUSH );
		else if( lineState >= 0 && lineState != 0 )
			System.out.print( "\n" );
		//本体出力
		System.out.print( progress );
		// After an earlier progress line nothing is printed first, so the new text follows on the
		// same line.
		lineState = 0;
	}

	//printProgress相当の後始末を行う
	//(modeを無視する)
	static void finishLine( int mode, boolean clear )
	{
		// Acts only after progress output (state 0): with clear set, FLUSH erases the progress
		// line; otherwise a newline keeps it.
		if( lineState < 0 )
			return;
		//特定条件で文字列をクリア (進捗出力済の場合)
		System.out.print( ( !clear || lineState != 0 ) ? "\n" : FLUSH );
		//保持中のステータスを再出力
		if( stickyText == null )
			lineState = -2;
		else
		{
			System.out.print( stickyText );
			lineState = -1;
		}
	}

	//行クリア用文字列
	private static final String FLUSH = 
	 "\r                                                                               \r";
}

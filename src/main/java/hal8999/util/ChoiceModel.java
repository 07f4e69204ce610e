/*
 * Holds the choices of a selection list as parallel value, label and enabled arrays, plus the
 * current selection. Dynamic models come from the numeric and label constructors; they keep the
 * selection on an enabled entry and fall back to the default entry when a selection is disabled or
 * not found. Fixed models come from the explicit-values and no-argument constructors; they store
 * any selected value as given. disable, select and isInvalid each branch on isFixed.
 */
package hal8999.util;

//----------------------------------------------------
//
// UIコンポーネント用選択リストモデルクラス
//
//----------------------------------------------------
public final class ChoiceModel
{
	//固定モデルかどうか
	//(固定モデルでは選択肢にない値も選択値として保持する)
	private boolean isFixed = false;

	//選択肢の値のリスト
	//(labelsのインデックスが直接valueのインデックスに対応)
	int[] value;
	//選択肢文字列
	public String[] labels;
	//選択肢が現状選択可能かどうか
	boolean[] enabled;

	//デフォルトアイテムへのインデックス
	//(-1 : 該当無し)
	private int defaultIndex;
	//現在選択中のアイテムへのインデックス
	int selectedIndex;
	//現状の選択値	(isFixedの場合、選択リストに存在しない値を格納することを許可する)
	public int selectedValue;

	//現在有効な選択肢の数
	private int length;

	//数値リストからの初期化
	//(ラベルは prefix + 数値 + suffix)
	public ChoiceModel( int[] values, String prefix, String suffix, int defaultValue )
	{
		value = new int[ values.length ];
		labels = new String[ values.length ];
		enabled = new boolean[ values.length ];
		// A negative default matches the entry equal to its absolute value but is stored as given.
		// Example: values {1, 2, 4} with default -2 select index 1 with selectedValue -2.
		int absValue = Math.abs( defaultValue );
		defaultIndex = selectedIndex = 0;
		// values must be non-empty. Index 0 stays the default when no entry matches.
		selectedValue = values[ selectedIndex ];
		//最大表示桁数の検出
		int max = 0;
		for( int i = 0; i < labels.length; i ++ )
			if( values[ i ] > max ) max = values[ i ];
		// The label width is taken from the largest value so that Log.formatNumber pads every
		// label to the same width.
		int column = Log.columnsOf( max );
		for( int i = 0; i < labels.length; i ++ )
		{
			value[ i ] = values[ i ];
			labels[ i ] = prefix + Log.formatNumber( value[ i ], column ) + suffix; 
			enabled[ i ] = true;
			// If several entries match the default, the last one wins.
			if( values[ i ] == absValue )
			{
				selectedValue = defaultValue;
				defaultIndex = selectedIndex = i;
			}
		}
	}

	//数値リストからの初期化 (ラベルは数値のみ)
	public ChoiceModel( int[] values, int defaultValue )
	{
		this( values, "", "", defaultValue );
	}

	//通常の初期化
	//(value : offsetから連続する値)
	public ChoiceModel( String[] labels, int offset, int defaultValue )
	{
		value = new int[ labels.length ];
		this.labels = new String[ labels.length ];
		enabled = new boolean[ labels.length ];
		defaultIndex = selectedIndex = 0;
		// Null labels stay disabled and do not count toward length.
		length = 0;
		for( int i = 0; i < labels.length; i ++ )
		{
			int v = i + offset;
			value[ i ] = v;
			this.labels[ i ] = labels[ i ];
			if( labels[ i ] != null )
			{
				enabled[ i ] = true;
				length ++;
				// The default is matched only among non-null labels. Example: labels {"A", null,
				// "C"}, offset 1, default 3 give values 1, 2, 3 and select index 2. Default 2
				// matches nothing, so index 0 is kept.
				if( v == defaultValue )
					defaultIndex = selectedIndex = i;
			}
		}
		this.selectedValue = value[ selectedIndex ];
	}

	//通常の初期化
	//(value : correspond to labels' index)
	public ChoiceModel( String[] labels, int defaultValue )
	{
		this( labels, 0, defaultValue );
	}

	//--------------------------------------
	//fixed model cons ...no validation
	//--------------------------------------

	//名称とValueを任意に指定できる固定モデル
	//(values が null のときは labels のインデックスを値とする)
	public ChoiceModel( String[] labels, int[] values, int defaultValue )
	{
		this.isFixed = true;
		//defaultIndex to nomean
		defaultIndex = -1;
		this.labels = new String[ labels.length ];
		value = new int[ labels.length ];
		enabled = new boolean[ labels.length ];
		for( int i = 0, c = 0; i < labels.length; i ++ )
		{
			this.labels[ i ] = labels[ i ];
			// When values is not null, it must be at least as long as labels.
			value[ i ] = ((values == null) ? i : values[ i ]);
			if( labels[ i ] != null )
			{
				enabled[ i ] = true;
				c ++;
			}
			length = c;
		}
		// defaultValue is not checked against the list, and selectedIndex stays 0.
		selectedValue = defaultValue;
	}

	//4要素の固定モデル (ラベル無し、値は0～3)
	public ChoiceModel()
	{
		this.isFixed = true;
		labels = new String[ 4 ];
		value = new int[ 4 ];
		length = 4;
		// All four labels stay null, and the enabled array is left unset.
		for( int i = 0; i < 4; i ++ )
			value[ i ] = i;
	}

	//--------------------------
	//BitField Dynamic Methods
	//--------------------------
	//選択肢を無効化する
	public final void disable( int index )
	{
		// Out-of-range indexes are ignored. In fixed mode defaultIndex is -1, so any index there
		// may be disabled.
		if( index < 0 || index >= labels.length )
			return;
		//デフォルトの選択肢は無効化しない
		if( index == defaultIndex )
			return;
		// length is lowered only when an entry first turns disabled, so repeated calls do not
		// count twice.
		if( enabled[ index ] )
		{
			enabled[ index ] = false;
			length --;
		}
		//Fixedのモードの場合、選択状態と関係ない
		if( isFixed ) return;
		// In a dynamic model, disabling the selected entry moves the selection back to the
		// default.
		if( index == selectedIndex )
		{
			selectedIndex = defaultIndex;
			selectedValue = value[ selectedIndex ];
		}
	}

	//選択肢の値 (メニューの項目用)
	public final int valueAt( int index )
	{
		return value[ index ];
	}

	//--------------------------
	//その他ルーチン
	//--------------------------
	//値を選択する (選択できない値のときはデフォルトに戻す)
	public final int select( int value )
	{
		//Fixedモードの場合ならただ値を保管するだけ
		if( isFixed )
			selectedValue = value;
		else
		{
			int i;
			// The first enabled, non-null entry with this value wins. If the loop runs to the end,
			// nothing matched.
			for( i = 0; i < labels.length; i ++ )
				if( labels[ i ] != null && enabled[ i ] && this.value[ i ] == value )
				{
					selectedValue = value;
					selectedIndex = i;
					break;
				}
			if( i == labels.length )
				selectedValue = this.value[ selectedIndex = defaultIndex ];
		}
		return selectedValue;
	}

	public final boolean isInvalidText( String text )
	{
		int v;
		try
		{
			// Text that the parser rejects counts as invalid; isInvalidNumber differs from this
			// method only in using Log.getInt.
			v = Log.parseValue( text );
		}
		catch( NumberFormatException e ){ return true; }
		return isInvalid( v );
	}

	public final boolean isInvalidNumber( String text )
	{
		int v;
		try
		{
			v = Log.getInt( text );
		}
		catch( NumberFormatException e ){ return true; }
		return isInvalid( v );
	}

	private boolean isInvalid( int candidate )
	{
		//Fixedモードのときの場合は検索態度異なる
		if( isFixed )
		{
			// In fixed mode, negative values are invalid, and any listed value is valid even if
			// its label is null or it is disabled.
			if( candidate < 0 )
				return true;
			for( int i = 0; i < labels.length; i ++ )
			{
				if( value[ i ] == candidate )
					return false;
			}
			return true;
		}
		for( int i = 0; i < labels.length; i ++ )
		{
			// In dynamic mode, the first non-null entry holding the value decides the result.
			if( labels[ i ] != null && value[ i ] == candidate )
			{
				if( !enabled[ i ] )
					return true;
				else return false;
			}
		}
		return true;
	}

	//外部からfixed状態を検証する
	protected final boolean isDynamic()
	{
		return !isFixed;
	}
}

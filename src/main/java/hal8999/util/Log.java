package hal8999.util;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//----------------------------------------------------
//
// Console log, number formats and file name helpers
//
//----------------------------------------------------
// Every console line goes through ConsoleOutput, so a status line shown at the bottom is wiped
// or re-printed around it. A log line reads "tag : message"; a null tag prints the message alone.
// Several callers use other names for the same job: those names delegate to one member.
public final class Log
{
	private Log()
	{
	}

	//----------------------------------------------------
	// Console set-up
	//----------------------------------------------------

	// Closes a status or progress line left open when the program ends, so the shell prompt
	// starts on a clean line.
	public static void initConsole()
	{
		Runtime.getRuntime().addShutdownHook( new Thread( new Runnable()
		{
			public void run()
			{
				// This uses the same lock as the synchronized methods, so the final output does
				// not cut into a line being printed.
				synchronized( Log.class )
				{
					ConsoleOutput.print( "" );
					System.out.flush();
				}
			}
		}, "ConsoleClose" ) );
	}

	//----------------------------------------------------
	// Plain output
	//----------------------------------------------------

	public static synchronized void print( String text )
	{
		ConsoleOutput.print( text );
	}

	public static synchronized void println( String line )
	{
		ConsoleOutput.println( line );
	}

	// A line of the tracer: the CPU name, then the line.
	public static void println( String tag, String line )
	{
		info( tag, line );
	}

	//----------------------------------------------------
	// Log lines
	//----------------------------------------------------

	public static void info( String tag, String message )
	{
		println( label( tag ) + message );
	}

	public static void info( String message )
	{
		println( message );
	}

	public static void info( String tag, boolean flag )
	{
		flag( tag, flag );
	}

	public static void logInfo( String tag, String message )
	{
		info( tag, message );
	}

	public static void message( String tag, String message )
	{
		info( tag, message );
	}

	public static void log( String tag, String message )
	{
		info( tag, message );
	}

	// A message that only matters now (a running counter, for instance).
	public static void log( int mode, String tag, String message, boolean sticky )
	{
		status( mode, tag, message, sticky );
	}

	public static void debug( String tag, String message )
	{
		info( tag, message );
	}

	public static void debug( String tag, File file )
	{
		info( tag, pathOf( file ) );
	}

	// Warnings and errors keep the console's status line: ConsoleOutput re-prints it below.
	public static void warn( String tag, String message )
	{
		println( label( tag ) + "*WARNING* " + message );
	}

	public static void warn( String tag, Throwable cause )
	{
		warn( tag, describe( cause ) );
	}

	public static void warning( String tag, String message )
	{
		warn( tag, message );
	}

	public static void warning( String tag, Throwable cause )
	{
		warn( tag, cause );
	}

	public static void logWarning( String tag, Exception cause )
	{
		warn( tag, cause );
	}

	public static void error( String tag, Throwable cause )
	{
		println( label( tag ) + "*ERROR* " + describe( cause ) );
	}

	public static void logError( String tag, Exception cause )
	{
		error( tag, cause );
	}

	public static void logFailure( String tag, Exception cause )
	{
		error( tag, cause );
	}

	public static void closeError( String tag, Exception cause )
	{
		error( tag, cause );
	}

	public static void ioError( String tag, Exception cause )
	{
		error( tag, cause );
	}

	public static void printError( String tag, Exception cause )
	{
		error( tag, cause );
	}

	public static void exception( String tag, Exception cause )
	{
		error( tag, cause );
	}

	// The text of an exception: an AssemblerException shows its source, message, detail lines
	// and file; others show their class and message.
	private static String describe( Throwable cause )
	{
		if( cause == null )
			return "(null)";
		if( !( cause instanceof AssemblerException ) )
			return cause.toString();
		AssemblerException e = (AssemblerException)cause;
		StringBuffer sb = new StringBuffer();
		if( e.name != null )
			sb.append( '[' ).append( e.name ).append( "] " );
		// For an exception built from a cause, this message is that cause's toString().
		sb.append( e.getMessage() );
		if( e.file != null )
			sb.append( " : " ).append( e.file.getPath() );
		if( e.detail != null )
			sb.append( '\n' ).append( indent( e.detail, "\t" ) );
		return sb.toString();
	}

	private static String label( String tag )
	{
		return tag == null ? "" : tag + " : ";
	}

	private static String pathOf( File file )
	{
		return file == null ? "(none)" : file.getPath();
	}

	//----------------------------------------------------
	// Status line (the bottom line of the console)
	//----------------------------------------------------

	// sticky keeps the text and prints it again under later lines; a non-sticky status of the
	// same mode drops the kept one.
	public static synchronized void status( int mode, String text, boolean sticky )
	{
		ConsoleOutput.printStatus( mode, text, sticky );
	}

	public static void status( int mode, String tag, String text, boolean sticky )
	{
		status( mode, label( tag ) + text, sticky );
	}

	//----------------------------------------------------
	// Devices, media and settings
	//----------------------------------------------------

	// A medium set into (or, with null, taken out of) a device.
	public static void mount( String tag, String name )
	{
		info( tag, name == null ? "<EJECT>" : name );
	}

	public static void device( String tag, String name )
	{
		mount( tag, name );
	}

	public static void setProperty( String tag, String value )
	{
		mount( tag, value );
	}

	public static void item( String tag, String value )
	{
		info( tag, value == null ? "-" : value );
	}

	public static void flag( String tag, boolean on )
	{
		info( tag, on ? "ON" : "OFF" );
	}

	public static void logFlag( String tag, boolean on )
	{
		flag( tag, on );
	}

	// File events: ">>" reads a file, "<<" writes one.
	public static void loading( String tag, File file )
	{
		info( tag, ">> " + pathOf( file ) );
	}

	public static void prepareRead( String tag, File file )
	{
		loading( tag, file );
	}

	public static void loadingText( String tag, File file )
	{
		loading( tag, file );
	}

	public static void loadingMap( String tag, File file )
	{
		loading( tag, file );
	}

	public static void logFile( String tag, File file )
	{
		loading( tag, file );
	}

	public static void begin( String tag, File file )
	{
		loading( tag, file );
	}

	public static void saving( String tag, File file )
	{
		info( tag, "<< " + pathOf( file ) );
	}

	public static void prepareWrite( String tag, File file )
	{
		saving( tag, file );
	}

	public static void prepareFile( String tag, File file )
	{
		saving( tag, file );
	}

	public static void unloaded( String tag, File file )
	{
		info( tag, file == null ? "<UNLOAD>" : "<UNLOAD> " + file.getPath() );
	}

	// A message box for the user (and a console line). The box is left out when there is no
	// display; it is shown on the Swing thread so the emulation thread does not wait for it.
	public static void showMessage( final String tag, final String message )
	{
		info( tag, message );
		// showMessageDialog cannot open without a display, so only the console line is left then.
		if( GraphicsEnvironment.isHeadless() )
			return;
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// A null parent centres the box on the screen; a null tag gives the title "j80".
				JOptionPane.showMessageDialog( null, message, tag == null ? "j80" : tag,
					JOptionPane.INFORMATION_MESSAGE );
			}
		} );
	}

	//----------------------------------------------------
	// Number formats
	//----------------------------------------------------

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	// Upper-case hex of the low bytes of v, two digits per byte: hex(0x1A, 1) is "1A",
	// hex(0x3F, 2) is "003F".
	public static String hex( int v, int bytes )
	{
		// There are two digits per byte and higher bits are dropped: hex(0x12345, 2) is "2345",
		// hex(-1, 1) is "FF".
		int n = bytes << 1;
		char[] c = new char[ n ];
		for( int i = n - 1; i >= 0; i -- )
		{
			c[ i ] = HEX[ v & 15 ];
			v >>>= 4;
		}
		return new String( c );
	}

	public static String toHex( int v, int bytes )
	{
		return hex( v, bytes );
	}

	public static String formatHex( int v, int bytes )
	{
		return hex( v, bytes );
	}

	// Decimal right-aligned with spaces to width columns; a longer number is kept whole.
	public static String rightAlign( int v, int width )
	{
		return fill( Integer.toString( v ), width, ' ' );
	}

	public static String formatDec( int v, int width )
	{
		return rightAlign( v, width );
	}

	public static String formatNumber( int v, int width )
	{
		return rightAlign( v, width );
	}

	// Decimal with leading zeros to width digits: zeroPad(7, 3) is "007".
	public static String zeroPad( int v, int width )
	{
		if( v < 0 )
			return "-" + zeroPad( -v, width - 1 );
		return fill( Integer.toString( v ), width, '0' );
	}

	public static String padNumber( int v, int width )
	{
		return zeroPad( v, width );
	}

	public static String pad( int v, int width )
	{
		return zeroPad( v, width );
	}

	// Text padded with spaces on the right to width columns; longer text is kept whole.
	public static String pad( String text, int width )
	{
		StringBuffer sb = new StringBuffer( text );
		while( sb.length() < width )
			sb.append( ' ' );
		return sb.toString();
	}

	private static String fill( String s, int width, char c )
	{
		StringBuffer sb = new StringBuffer();
		// A string already width long or longer gets no fill.
		for( int i = s.length(); i < width; i ++ )
			sb.append( c );
		return sb.append( s ).toString();
	}

	// Number of decimal digits of v (at least 1; a minus sign counts).
	public static int digits( int v )
	{
		// A minus sign counts: digits(-12) is 3.
		return Integer.toString( v ).length();
	}

	public static int columnsOf( int v )
	{
		return digits( v );
	}

	// Every line of text with prefix in front of it.
	public static String indent( String text, String prefix )
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while( true )
		{
			int end = text.indexOf( '\n', start );
			// A trailing newline gives one more line holding only prefix: indent("a\n", "\t") is
			// "\ta\n\t".
			sb.append( prefix ).append( text, start, end < 0 ? text.length() : end );
			if( end < 0 )
				return sb.toString();
			sb.append( '\n' );
			start = end + 1;
		}
	}

	//----------------------------------------------------
	// Numbers read from text
	//----------------------------------------------------

	// A number in one of the forms the cfg and script files use: decimal, 0x1F, &H1F, $1F, 1FH,
	// with an optional minus sign. Throws NumberFormatException on anything else.
	public static int parseValue( String text )
	{
		String s = text.trim();
		// The sign comes before any prefix, so "-0x10" is -16.
		boolean minus = s.startsWith( "-" );
		if( minus )
			s = s.substring( 1 );
		int radix = 10;
		String u = s.toUpperCase();
		if( u.startsWith( "0X" ) || u.startsWith( "&H" ) )
		{
			s = s.substring( 2 );
			radix = 16;
		}
		else if( u.startsWith( "$" ) )
		{
			s = s.substring( 1 );
			radix = 16;
		}
		else if( u.length() > 1 && u.endsWith( "H" ) )
		{
			s = s.substring( 0, s.length() - 1 );
			radix = 16;
		}
		// Long.parseLong would accept a sign of its own, so "0x-10" and "--5" are rejected here.
		if( s.length() == 0 || s.charAt( 0 ) == '+' || s.charAt( 0 ) == '-' )
			throw new NumberFormatException( text );
		long v = Long.parseLong( s, radix );
		// Up to 32 bits are accepted and wrap to int: "0xFFFFFFFF" gives -1 and "-0xFFFFFFFF"
		// gives 1.
		if( v > 0xFFFFFFFFL )
			throw new NumberFormatException( text );
		return minus ? -(int)v : (int)v;
	}

	// The number after the last '=' ("address=0x8000", "-clock=8"), or the whole text when it
	// has no '='.
	public static int getInt( String text )
	{
		// Without '=' lastIndexOf gives -1, so parsing starts at index 0.
		return parseValue( text.substring( text.lastIndexOf( '=' ) + 1 ) );
	}

	// The number after the last ':' ("-FDD:1", "BEEP:48000"); -1 when there is none or it does
	// not read as a number.
	public static int parseSuffix( String text )
	{
		int i = text.lastIndexOf( ':' );
		if( i < 0 )
			return -1;
		try
		{
			return parseValue( text.substring( i + 1 ) );
		}
		catch( NumberFormatException e )
		{
			return -1;
		}
	}

	//----------------------------------------------------
	// Machine character codes
	//----------------------------------------------------

	// The codes of a text for the machine: printable ASCII as it is, half-width katakana as
	// 0xA1-0xDF, and escapes \\ \r \n \t \xHH for the other codes.
	// With fill >= 0 the result has exactly max codes, the rest filled with fill, and a longer
	// text throws NumberFormatException. With fill < 0 the result is as long as the text, or null
	// when that is more than max.
	public static int[] parseCodes( String text, int max, int fill )
	{
		// Escapes only shorten the text, so n never exceeds text.length().
		int[] buf = new int[ text.length() ];
		int n = 0;
		for( int i = 0; i < text.length(); i ++ )
		{
			char c = text.charAt( i );
			int code;
			if( c == '\\' )
			{
				if( ++ i >= text.length() )
					throw new NumberFormatException( "Escape at end : " + text );
				switch( text.charAt( i ) )
				{
				case '\\': code = '\\'; break;
				case 'r': code = 13; break;
				case 'n': code = 10; break;
				case 't': code = 9; break;
				case 'x':
				case 'X':
					// exactly two hex digits; parseInt throws on anything else
					if( i + 3 > text.length() || text.charAt( i + 1 ) == '-' || text.charAt( i + 1 ) == '+' )
						throw new NumberFormatException( "Bad Escape : " + text );
					// "\x1G" throws from parseInt.
					code = Integer.parseInt( text.substring( i + 1, i + 3 ), 16 );
					i += 2;
					break;
				default:
					throw new NumberFormatException( "Bad Escape : " + text );
				}
			}
			else if( c >= 0xFF61 && c <= 0xFF9F )
				code = c - 0xFF61 + 0xA1;
			else if( c < 0x100 )
				code = c;
			else
				throw new NumberFormatException( "Not a machine character : " + c );
			buf[ n ++ ] = code;
		}
		if( n > max )
		{
			if( fill < 0 )
				return null;
			throw new NumberFormatException( "Too Long (max " + max + ") : " + text );
		}
		// With fill >= 0 the result is always max long; with fill < 0 it is n long and the loop
		// adds nothing.
		int[] codes = new int[ fill < 0 ? n : max ];
		System.arraycopy( buf, 0, codes, 0, n );
		for( int i = n; i < codes.length; i ++ )
			codes[ i ] = fill;
		return codes;
	}

	public static int[] encodeName( String text, int max, int fill )
	{
		return parseCodes( text, max, fill );
	}

	public static int[] parseBytes( String text, int max, int fill )
	{
		return parseCodes( text, max, fill );
	}

	// The text of machine codes from index start up to the first 0 code or the end: the reverse
	// of parseCodes.
	public static String codesToString( int[] codes, int start )
	{
		StringBuffer sb = new StringBuffer();
		// Reading stops at code 0, so a name padded with 0 reads back without the padding.
		for( int i = start; i < codes.length && codes[ i ] != 0; i ++ )
		{
			// Only the low byte of each code counts.
			int c = codes[ i ] & 0xFF;
			if( c == '\\' )
				sb.append( "\\\\" );
			else if( c >= 0x20 && c < 0x7F )
				sb.append( (char)c );
			else if( c >= 0xA1 && c <= 0xDF )
				sb.append( (char)( c - 0xA1 + 0xFF61 ) );
			else
				sb.append( "\\x" ).append( hex( c, 1 ) );
		}
		return sb.toString();
	}

	public static String decodeName( int[] codes, int start )
	{
		return codesToString( codes, start );
	}

	public static String join( int[] codes, int start )
	{
		return codesToString( codes, start );
	}

	//----------------------------------------------------
	// File names
	//----------------------------------------------------

	// A path relative to dir, or path itself when it is absolute (or dir is null).
	public static File resolveFile( String dir, String path )
	{
		File f = new File( path );
		// With dir null a relative path stays relative to the working directory.
		if( f.isAbsolute() || dir == null )
			return f;
		return new File( dir, path );
	}

	public static File resolve( String dir, String path )
	{
		return resolveFile( dir, path );
	}

	public static String resolvePath( String dir, String path )
	{
		return resolveFile( dir, path ).getPath();
	}

	// path with its file extension replaced by ext (or ext appended when it has none):
	// withExtension("a/disk.d88", ".bak") is "a/disk.bak".
	public static String withExtension( String path, String ext )
	{
		int dot = path.lastIndexOf( '.' );
		// Both '/' and the platform separator end a directory part, so paths written with '/' work
		// on Windows too.
		int sep = Math.max( path.lastIndexOf( '/' ), path.lastIndexOf( File.separatorChar ) );
		// A dot that starts the name, or sits in a directory, is no extension: "a.b/disk" gives
		// "a.b/disk.bak" and ".cfg" gives ".cfg.bak".
		return ( dot > sep + 1 ? path.substring( 0, dot ) : path ) + ext;
	}

	// The file to read. The answer is a directory when there is nothing to read: the callers then
	// return it as "not loaded" (the caller of a file chooser opens it there). A directory given
	// comes back as it is; a missing file gives its directory with a warning.
	public static File inputFile( String tag, File file )
	{
		// The file is made absolute first so a bare name still has a parent directory to fall back
		// on.
		File f = file.getAbsoluteFile();
		if( f.isDirectory() )
			return f;
		if( !f.exists() )
		{
			warn( tag, "File Not Found : " + f.getPath() );
			return directoryOf( f );
		}
		return f;
	}

	public static File resolve( String tag, File file )
	{
		return inputFile( tag, file );
	}

	public static File resolveLoadFile( String tag, File file )
	{
		return inputFile( tag, file );
	}

	public static File loadPath( String tag, File file )
	{
		return inputFile( tag, file );
	}

	// The file to write. A directory comes back as it is (nothing is written); a file whose
	// directory is missing gives the nearest existing directory with a warning.
	public static File outputFile( String tag, File file )
	{
		File f = file.getAbsoluteFile();
		if( f.isDirectory() )
			return f;
		File dir = f.getParentFile();
		// After getAbsoluteFile the parent is null only for a root.
		if( dir != null && !dir.isDirectory() )
		{
			warn( tag, "Directory Not Found : " + dir.getPath() );
			return directoryOf( f );
		}
		return f;
	}

	public static File resolveFile( String tag, File file )
	{
		return outputFile( tag, file );
	}

	public static File resolveSaveFile( String tag, File file )
	{
		return outputFile( tag, file );
	}

	public static File savePath( String tag, File file )
	{
		return outputFile( tag, file );
	}

	public static File stateFile( String tag, File file )
	{
		return outputFile( tag, file );
	}

	// A file that was not taken (bad content or a read error): its directory, which the callers
	// hand back as "not loaded".
	public static File rejectFile( File file )
	{
		return directoryOf( file.getAbsoluteFile() );
	}

	public static File failedFile( File file )
	{
		return rejectFile( file );
	}

	// The nearest existing directory above f (the working directory when none).
	private static File directoryOf( File f )
	{
		File d = f.getParentFile();
		while( d != null && !d.isDirectory() )
			d = d.getParentFile();
		// This is reached only when no parent directory exists at all.
		return d != null ? d : new File( "." ).getAbsoluteFile();
	}

	//----------------------------------------------------
	// Text encodings
	//----------------------------------------------------

	// The charset of a text file: "UTF-16" with a UTF-16 byte order mark, "UTF-8" when the file
	// is valid UTF-8 with at least one multi-byte character or a UTF-8 mark, otherwise
	// "Windows-31J" (the Shift_JIS the configuration and script files were written in).
	// A file that cannot be read counts as Windows-31J; the reader that follows reports the error.
	public static String detectEncoding( File file )
	{
		byte[] data;
		try
		{
			// The whole file is read into memory.
			data = Files.readAllBytes( file.toPath() );
		}
		catch( IOException e )
		{
			return "Windows-31J";
		}
		// FE FF and FF FE are the UTF-16 byte order marks; Java's "UTF-16" charset reads the mark
		// to pick the byte order.
		if( data.length >= 2 && ( ( data[ 0 ] == (byte)0xFE && data[ 1 ] == (byte)0xFF )
			|| ( data[ 0 ] == (byte)0xFF && data[ 1 ] == (byte)0xFE ) ) )
			return "UTF-16";
		boolean multi = false;
		for( int i = 0; i < data.length; )
		{
			// Lead bytes C2-DF start 2-byte sequences, E0-EF 3-byte and F0-F4 4-byte ones. C0, C1,
			// F5-FF and a stray 80-BF mean the file is not UTF-8.
			int b = data[ i ++ ] & 0xFF;
			int follow;
			if( b < 0x80 )
				continue;
			else if( b >= 0xC2 && b <= 0xDF )
				follow = 1;
			else if( b >= 0xE0 && b <= 0xEF )
				follow = 2;
			else if( b >= 0xF0 && b <= 0xF4 )
				follow = 3;
			else
				return "Windows-31J";
			// Each following byte must be 10xxxxxx; a sequence cut off at the end of the file also
			// fails.
			for( int k = 0; k < follow; k ++, i ++ )
				if( i >= data.length || ( data[ i ] & 0xC0 ) != 0x80 )
					return "Windows-31J";
			// A UTF-8 mark (EF BB BF) is such a sequence too. Pure ASCII stays Windows-31J, which
			// reads it the same.
			multi = true;
		}
		return multi ? "UTF-8" : "Windows-31J";
	}

	public static String charsetOf( File file )
	{
		return detectEncoding( file );
	}
}

package hal8999.util;

import java.io.File;

//----------------------------------------------------
//
// Error of the assembler and of the tape-image converters
//
//----------------------------------------------------
// name is the converter or tool that failed, detail extra lines for the log, file the file it
// was reading. The one-argument form hands its very String to Exception: callers compare
// getMessage() with == against the literal they threw.
public final class AssemblerException extends Exception
{
	public final String name;
	public final String detail;
	public final File file;

	public AssemblerException( String message )
	{
		super( message );
		this.name = null;
		this.detail = null;
		this.file = null;
	}

	public AssemblerException( String name, String message )
	{
		this( name, message, (String)null, (File)null );
	}

	public AssemblerException( String name, Exception cause )
	{
		this( name, cause, (String)null, (File)null );
	}

	public AssemblerException( String name, String message, String detail )
	{
		this( name, message, detail, (File)null );
	}

	public AssemblerException( String name, Exception cause, String detail )
	{
		this( name, cause, detail, (File)null );
	}

	public AssemblerException( String name, String message, File file )
	{
		this( name, message, (String)null, file );
	}

	public AssemblerException( String name, Exception cause, File file )
	{
		this( name, cause, (String)null, file );
	}

	// The same error with the file it came from; a file already named is kept.
	public AssemblerException( AssemblerException e, File file )
	{
		// Message and cause are taken over, but the stack trace is that of this new exception.
		super( e.getMessage(), e.getCause() );
		this.name = e.name;
		this.detail = e.detail;
		// A file already set is kept, and the one given is used only when e has none.
		this.file = e.file != null ? e.file : file;
	}

	public AssemblerException( String name, String message, String detail, File file )
	{
		super( message );
		this.name = name;
		this.detail = detail;
		this.file = file;
	}

	private AssemblerException( String name, Exception cause, String detail, File file )
	{
		// cause must not be null. Its toString(), the class name and message, becomes the message.
		super( cause.toString(), cause );
		this.name = name;
		this.detail = detail;
		this.file = file;
	}
}

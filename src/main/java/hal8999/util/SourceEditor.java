package hal8999.util;

import hal8999.j80.audio.Controller;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//----------------------------------------------------
//
// Plain text editor for the tracer's .dbg file
//
//----------------------------------------------------
// read() replaces the document, so prepare() is called after each read: it listens to the new
// document and tells the owner (init) on every edit.
public final class SourceEditor extends JTextArea implements DocumentListener
{
	private final Controller owner;

	private SourceEditor( Controller owner )
	{
		super( 24, 64 );
		this.owner = owner;
		setFont( new Font( "Monospaced", Font.PLAIN, 13 ) );
		setTabSize( 8 );
	}

	// A scroll pane whose viewport view is the editor.
	public static JScrollPane createScrollPane( Controller owner )
	{
		return new JScrollPane( new SourceEditor( owner ),
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
	}

	// Starts listening to the document just read and puts the caret at the top.
	public final void prepare()
	{
		// Removing first keeps a single registration when prepare() runs again on the same
		// document, so each edit marks the owner once.
		getDocument().removeDocumentListener( this );
		// The listener is added only after read() has filled the document, so loading a file does
		// not count as an edit.
		getDocument().addDocumentListener( this );
		setCaretPosition( 0 );
	}

	public final void insertUpdate( DocumentEvent e )
	{
		owner.markModified();
	}

	public final void removeUpdate( DocumentEvent e )
	{
		owner.markModified();
	}

	/**
	 * Attribute changes carry no text edit and leave the modified mark alone.
	 */
	public final void changedUpdate( DocumentEvent e )
	{
	}
}

package hal8999.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

//----------------------------------------------------
//
// Small helpers of the windows: clipboard, menus, images, file filters, text widths
//
//----------------------------------------------------
public final class ClipboardUtil
{
	private ClipboardUtil()
	{
	}

	// Background of a changed value (hex editor cells, register fields).
	public static final Color HIGHLIGHT = new Color( 255, 224, 160 );
	public static final Color highlightColor = HIGHLIGHT;

	// The text on the system clipboard, or null when it holds none (or cannot be read).
	public static String getText()
	{
		try
		{
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents( null );
			if( t == null || !t.isDataFlavorSupported( DataFlavor.stringFlavor ) )
				return null;
			// Any failure while reading the clipboard (busy, flavor gone, I/O) is logged as a
			// warning and gives null.
			return (String)t.getTransferData( DataFlavor.stringFlavor );
		}
		catch( Exception e )
		{
			Log.warn( "Clipboard", e );
			return null;
		}
	}

	// Adds an item to a popup menu; choosing it sends command to listener.
	public static JMenuItem addMenuItem( ActionListener listener, JPopupMenu menu, String label,
		String command )
	{
		JMenuItem item = new JMenuItem( label );
		item.setActionCommand( command );
		item.addActionListener( listener );
		menu.add( item );
		return item;
	}

	// Waits until the image is loaded, so its size is known; returns the image.
	public static Image waitForImage( Image image, Component component )
	{
		if( image == null )
			return null;
		MediaTracker tracker = new MediaTracker( component );
		tracker.addImage( image, 0 );
		try
		{
			tracker.waitForID( 0 );
		}
		catch( InterruptedException e )
		{
			// The interrupt status is kept for the caller; the image may still be loading then.
			Thread.currentThread().interrupt();
		}
		// A failed load is only warned about; the image is returned anyway.
		if( tracker.isErrorID( 0 ) )
			Log.warn( "Image", "Load Error" );
		return image;
	}

	// A chooser filter: directories and the files whose names end with ext (any case).
	public static FileFilter createFilter( String description, String ext )
	{
		return createFilters( description, new String[]{ ext } );
	}

	public static FileFilter createFileFilter( String description, String ext )
	{
		return createFilter( description, ext );
	}

	public static FileFilter createFilters( final String description, final String[] exts )
	{
		return new FileFilter()
		{
			public boolean accept( File f )
			{
				// Directories always pass so the chooser can move between them.
				if( f.isDirectory() )
					return true;
				String name = f.getName().toLowerCase();
				// This is a plain suffix match: ext "d88" also takes "xd88", while ".d88" does
				// not.
				for( int i = 0; i < exts.length; i ++ )
					if( name.endsWith( exts[ i ].toLowerCase() ) )
						return true;
				return false;
			}

			public String getDescription()
			{
				return description;
			}
		};
	}

	// Width in pixels of the widest text in the component's font.
	public static int measureWidth( JComponent component, String[] texts )
	{
		FontMetrics fm = component.getFontMetrics( component.getFont() );
		// An empty array gives 0.
		int max = 0;
		for( int i = 0; i < texts.length; i ++ )
			max = Math.max( max, fm.stringWidth( texts[ i ] ) );
		return max;
	}

	public static int measureWidth( JComponent component, String text )
	{
		return component.getFontMetrics( component.getFont() ).stringWidth( text );
	}
}

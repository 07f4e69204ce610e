package hal8999.util;

import hal8999.j80.audio.Controller;

import javax.swing.SwingUtilities;

//----------------------------------------------------
//
// Commands handed to a window on the Swing thread
//
//----------------------------------------------------
public final class WindowUtil
{
	private WindowUtil()
	{
	}

	// Runs runCommand(option) of the window later on the Swing thread, so a caller on the
	// emulation thread (or inside an event) does not touch the components itself.
	public static void dispatch( final Controller window, final int option )
	{
		// invokeLater returns at once and the command runs after pending Swing events, so it is
		// not done when dispatch returns.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				window.runCommand( option );
			}
		} );
	}

	/**
	 * Same as dispatch.
	 */
	public static void postCommand( Controller window, int option )
	{
		dispatch( window, option );
	}
}

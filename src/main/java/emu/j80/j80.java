/*
 * Command-line entry point: it parses options and an optional config path, then prints a banner.
 * It picks a config file and opens one main window, or two windows sharing a controller frame when
 * -twins is given.
 */
package emu.j80;

import hal8999.util.Log;

import java.io.File;
import java.io.IOException;

public final class j80 {

	public static final String VERSION;
	static {
		// The version text is built from two parts, each passed through Log.pad with width 13, and
		// appears in the banner.
		StringBuffer versionBuffer = new StringBuffer(Log.pad("Release 6.88", 13));

		versionBuffer.append(Log.pad("(Ver. 6.6.16)", 13));

		VERSION = versionBuffer.toString();
	}

	public static void main(String[] args) {
		// Error output is sent to standard output so both share the console.
		System.setErr(System.out);

		File cfgFile = null;
		boolean twins = false;
		boolean version = false;
		boolean help = false;

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				if (args[i].equals("-version"))
					version = true;
				else if (args[i].equals("-help"))
					help = true;
				else if (args[i].equals("-twins"))
					twins = true;
				else
					Log.warning(args[i], "Unknown Option");
			} else {
				// Any argument without a dash is taken as the config path. With several, the last
				// one that resolves wins, and a failed resolve is logged.
				try {
					cfgFile = new File(args[i]).getCanonicalFile();
				} catch (IOException ex) {
					Log.error(null, ex);
				}
			}
		}

		Log.initConsole();

		Log.println("+----------------------------------------------+");
		Log.println("|        j80 - PC-8000 Series Emulator         |");
		Log.println(new StringBuffer("|          ").append(VERSION).append("          |").toString());
		Log.println("|    Copyright (c)2000-2015 Jonathan Sample    |");
		Log.println("+----------------------------------------------+");

		if (help) {
			Log.println("");
			Log.println("usage : java -jar [-java options] j80.jar [cfg] [-options]");
			Log.println("");
			Log.println("\tcfg\t\tcfg FileName (default : j80.cfg)");
			Log.println("\t-version\tShow Version");
			Log.println("\t-help\t\tShow This Document");
		}

		// Version and help stop after the banner with exit status 1, without opening a window.
		if (version || help)
			System.exit(1);

		// Without a path, _j80.cfg is used if it is readable, otherwise j80.cfg, whose readability
		// is not checked here.
		try {
			if (cfgFile == null
				&& !(cfgFile = new File("_j80.cfg").getCanonicalFile()).canRead())
				cfgFile = new File("j80.cfg").getCanonicalFile();
		} catch (IOException ex) {
			Log.error(null, ex);
		}

		if (twins) {
			// Both windows share one controller frame, which is shown after them.
			MainFrame controller = new MainFrame();

			MainWindow window = new MainWindow(new Config(cfgFile, "/res/relay"), controller);
			window.setVisible(true);
			window.pack();

			
			window = new MainWindow(new Config(cfgFile, "/res/relay"), controller);
			window.setVisible(true);
			window.pack();

			controller.setVisible(true);
			controller.pack();
		} else {
			MainWindow window = new MainWindow(new Config(cfgFile, "/res/relay"));
			window.setVisible(true);
			window.pack();
		}
	}

	private j80() {}
}

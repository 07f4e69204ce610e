/*
 * Builds the emulator's main frame and, inside it, the machine it shows. The constructor builds
 * the machine on the display panel, builds the menus from the devices that machine reports, places
 * the window and starts the emulation. Menu picks reach actionPerformed as "JOB" or "JOB=n", and
 * each one is passed to one device call. Host keys go to the machine's keyboard. The busy flag
 * holds the machine while a menu is open and lets it run again only if this hold stopped it.
 * Lazily built dialogs receive run-state changes through the inner forwarder, and closing the
 * window ends the process.
 */
package emu.j80;

import hal8999.disk.DiskImage;
import hal8999.j80.audio.Controller;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.memory.BankedMemory2;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;
import hal8999.j80.render.ScreenRenderer;
import hal8999.util.ChoiceModel;
import hal8999.util.ClipboardUtil;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Main window: the display, the menu bar of every job, the host keys, and the machine of the
 * configuration running on its own thread. Menu commands are strings of the form "JOB" or
 * "JOB=n", handled in actionPerformed.
 */
public final class MainWindow extends JFrame implements ActionListener, KeyListener {

	/**
	 * IDs -1 to -6 of the on-screen keyboard: SHIFT, CTRL, GRPH, KANA and CAPS are matrix codes
	 * held while latched; -6 toggles the keyboard emulator's sequence mode.
	 */
	private static final int[] MODIFIER_CODES = {0x0840, 0x0880, 0x0810, 0x0820, 0x0A80, -1};

	/**
	 * Read for window placement, start files, choice lists and level rows; LEVEL and the choice
	 * commands write back into its models.
	 */
	private final Config config;
	/**
	 * May be null; then this window quits and disposes itself instead of asking the controller to
	 * exit.
	 */
	private final MainFrame controller;
	private final MemoryBus system;
	private final DisplayPanel display;
	private final MainMenuBar menuBar;

	/**
	 * The monitor and tracer dialogs are built on first use and reused after that, so the
	 * forwarder and the opening methods check them for null.
	 */
	private MonitorDialog monitor;
	private TracerDialog tracer;
	private KeyboardDialog keyboardDialog;
	/**
	 * The panel and its dialog are built together on the first openKeyboard call.
	 */
	private KeyboardPanel keyboardPanel;
	private ChoiceModel layouts;
	/**
	 * Latched on-screen modifiers: index -id-1, so id -1 is slot 0 and id -6 is slot 5.
	 */
	private final boolean[] modifiers = new boolean[6];
	/**
	 * True while a menu or the monitor holds the machine; heldWhileBusy records whether that hold
	 * did the pausing.
	 */
	private boolean busy;
	private boolean heldWhileBusy;
	/**
	 * Last non-null file given to setTraceFile, which the tracer opens when it is first built.
	 */
	private File traceFile;
	/**
	 * A single chooser is reused, so it keeps the last directory between dialogs unless a start
	 * file moves it.
	 */
	private JFileChooser chooser;
	private final StatusForwarder status = new StatusForwarder();

	/**
	 * A window with no controller quits and disposes itself when it closes.
	 */
	public MainWindow(Config config) {
		this(config, null);
	}

	public MainWindow(Config config, MainFrame controller) {
		super(config.configName != null ? "j80 - " + config.configName : "j80");
		this.config = config;
		this.controller = controller;

		// The look and feel is set before any component is made, so the menus and dialogs built
		// later use it; if it fails, only a warning is logged.
		if (config.lookAndFeel != null && config.lookAndFeel.length() > 0) {
			try {
				UIManager.setLookAndFeel(config.lookAndFeel);
			} catch (Exception ex) {
				Log.warn("LookAndFeel", ex);
			}
		}
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/res/j80.png")));

		// WINDOW scale [x y]: a negative scale centres the window, a positive one places it at x, y.
		int scale = Math.abs(config.windowBounds[0]);
		// For example, WINDOW -150 gives a 150% display that is later centred, and WINDOW 0 gives
		// 100% placed at x, y.
		display = new DisplayPanel(this, scale == 0 ? 100 : scale);
		// The machine has to exist before buildMenus, which asks it for memory type, disk
		// controller, renderer and mouse.
		system = new MemoryBus(config, new ScanMask());
		system.build(display);
		system.setMonitor(status);
		// The machine calls back here when its debug state changes, and the state is passed on to
		// the monitor and tracer through the forwarder.
		system.setDebugListener(new Runnable() {
			public void run() {
				updateDebugState(false);
			}
		});

		menuBar = new MainMenuBar(this);
		buildMenus();
		setJMenuBar(menuBar);
		getContentPane().setBackground(Color.BLACK);
		// The screen keeps its scaled size, centred; where the menu bar is wider the content pane
		// shows the border colour the renderer gives it.
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(display);
		if (!config.cursorShown) {
			// OPTION -cursor hides the mouse pointer over the screen.
			display.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
				new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "none"));
		}
		addKeyListener(this);
		// Input methods are off so composing keys are not taken before keyPressed, and focus
		// traversal is off so Tab reaches the machine too.
		enableInputMethods(false);
		setFocusTraversalKeysEnabled(false);
		setResizable(false);
		// Pack sizes the window to the display first, because setLocationRelativeTo centres by the
		// packed size.
		pack();
		// Zero counts as positive here, so WINDOW 0 is placed at x, y and not centred.
		if (config.windowBounds[0] >= 0) {
			setLocation(config.windowBounds[1], config.windowBounds[2]);
		} else {
			setLocationRelativeTo(null);
		}
		if (config.fullScreen) {
			setExtendedState(MAXIMIZED_BOTH);
		}

		if (controller != null) {
			controller.registerListener(this);
		}
		// Power-on runs before start, so the emulation thread begins from a powered machine.
		if (config.powerOn) {
			system.powerOn();
		}
		system.start();
	}

	/** The machine this window runs. */
	public final MemoryBus getSystem() {
		return system;
	}

	// ------------------------------------------------------------------ menus

	private void buildMenus() {
		// Each menu item carries a command string that actionPerformed splits; items for absent
		// devices are left out or their menu is disabled.
		JMenu m = new JMenu("System");
		item(m, "Reset", "RESET");
		item(m, "Power On", "POWER");
		check(m, "Pause", "PAUSE", false);
		m.addSeparator();
		item(m, "Monitor...", "MONITOR");
		item(m, "Tracer...", "TRACER");
		m.addSeparator();
		item(m, "Save Main RAM...", "SAVE.ram");
		item(m, "Save RAM + CPU State...", "SAVE.state");
		item(m, "Load RAM + CPU State...", "LOAD.state");
		item(m, "Save Ext RAM...", "SAVE.ext");
		item(m, "Load Ext RAM...", "LOAD.ext");
		// The three plane saves exist only with this memory type, because SAVE.plane casts the
		// memory to it.
		if (system.memory instanceof BankedMemory2) {
			for (int i = 0; i < 3; i++) {
				item(m, "Save GVRAM Plane " + i + "...", "SAVE.plane=" + i);
			}
		}
		// SAVE.tvram casts the memory to this type, so its item exists only then.
		if (system.memory instanceof BankedMemory3) {
			item(m, "Save Text VRAM...", "SAVE.tvram");
		}
		if (system.diskRam != null) {
			item(m, "Save Disk RAM...", "SAVE.disk");
		}
		item(m, "Load ADPCM RAM...", "LOAD.adpcm");
		item(m, "Save ADPCM RAM...", "SAVE.adpcm");
		m.addSeparator();
		item(m, "Quit", "QUIT");
		menuBar.add(m);

		m = new JMenu("Tape");
		item(m, "Load...", "TAPE.load");
		item(m, "Eject", "TAPE.eject");
		item(m, "Record To...", "TAPE.record");
		item(m, "Stop Recording", "TAPE.stop");
		check(m, "Pause", "TAPE.pause", false);
		// Seek value 0 goes to the next block and -1 to the previous title; TAPE.title seeks a
		// listed title by its index plus one.
		item(m, "Next Block", "TAPE.seek=0");
		item(m, "Previous Title", "TAPE.seek=-1");
		item(m, "Seek Title...", "TAPE.title");
		check(m, "Auto Stop", "TAPE.auto", false);
		check(m, "Serial Mouse", "TAPE.serial", config.mouse2);
		item(m, "Listing", "TAPE.list");
		menuBar.add(m);

		m = new JMenu("Printer");
		item(m, "Paper File...", "PRINTER");
		choices(m, "Port Device", "PRN", config.prnChoice);
		menuBar.add(m);

		m = new JMenu("Disk");
		if (system.fdc != null) {
			// One submenu per drive label; the drive index d is the value in the mount, eject and
			// save commands and also indexes the start files.
			for (int d = 0; d < config.driveOptions.labels.length; d++) {
				JMenu drive = new JMenu(config.driveOptions.labels[d]);
				// MountMenuFG / MountMenuBG colour the drive menus; -1 keeps the look and feel's.
				if (config.mountMenuFgColor >= 0) {
					drive.setForeground(new Color(config.mountMenuFgColor));
				}
				if (config.mountMenuBgColor >= 0) {
					drive.setBackground(new Color(config.mountMenuBgColor));
					drive.setOpaque(true);
				}
				item(drive, "Mount...", "FDD.mount=" + d);
				item(drive, "Eject", "FDD.eject=" + d);
				item(drive, "Save", "FDD.save=" + d);
				m.add(drive);
			}
		} else {
			m.setEnabled(false);
		}
		menuBar.add(m);

		m = new JMenu("Screen");
		item(m, "Screenshot", "SCREENSHOT");
		choices(m, "Frame Skip", "SKIP", config.skipChoice);
		choices(m, "Image Mixer", "MIXER", config.mixerChoice);
		item(m, "Mix Flip Banks", "COMPOSE");
		// only the renderers with graphics planes tell colour from the planes shown in black and white
		if (system.crt instanceof ScreenRenderer || system.crt instanceof ColorLcd) {
			choices(m, "Color Mode", "COLOR", config.screenModes);
		}
		check(m, "Light Pen", "PEN", config.penEnabled);
		JMenu sub = new JMenu("Window Scale");
		ButtonGroup group = new ButtonGroup();
		// WINDOW 0 means 100%, as the display is built
		int scale = Math.abs(config.windowBounds[0]) == 0 ? 100 : Math.abs(config.windowBounds[0]);
		// Four radio items, 50, 100, 150 and 200; a scale outside them, such as 75, leaves none
		// selected.
		for (int s = 50; s <= 200; s += 50) {
			JRadioButtonMenuItem r = new JRadioButtonMenuItem(s + "%", s == scale);
			r.setActionCommand("SCALE=" + s);
			r.addActionListener(this);
			group.add(r);
			sub.add(r);
		}
		m.add(sub);
		menuBar.add(m);

		m = new JMenu("Sound");
		choices(m, "Sound Board", "BUS", config.busChoice);
		final JMenu levels = new JMenu("Levels");
		// The Levels submenu is rebuilt each time it opens, so its marks follow the rows as LEVEL
		// last changed them.
		levels.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				fillLevels(levels);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		m.add(levels);
		choices(m, "Volume", "VOLUME", config.smoothChoice);
		menuBar.add(m);

		m = new JMenu("Keyboard");
		item(m, "Key Map...", "KEYMAP");
		item(m, "Touch Panel Map...", "PANEL");
		item(m, "Type Text File...", "TYPE");
		item(m, "Paste Text", "PASTE");
		// A positive auto-fire rate in the cfg starts with auto-fire on.
		check(m, "Auto Fire", "AUTOFIRE", config.kmapReadChoice.selectedValue > 0);
		check(m, "Kana Lock", "LOCK=0", false);
		// The CAPS key latches only where the cfg lets it (ctrlLock).
		check(m, "Caps Lock", "LOCK=1", false).setEnabled(config.ctrlLock);
		check(m, "Shift Lock", "LOCK=2", false);
		layouts = KeyboardPanel.createLayout(system.model);
		if (layouts != null) {
			choices(m, "On-screen Keyboard", "LAYOUT", layouts);
		}
		menuBar.add(m);

		if (system.mouse != null) {
			m = new JMenu("Mouse");
			check(m, "Bus Mouse", "MOUSE", system.mouse.deviceName != null);
			menuBar.add(m);
		}
	}

	/**
	 * Adds a plain item whose command goes to actionPerformed; the item is returned so a caller
	 * can change it further.
	 */
	private JMenuItem item(JMenu menu, String label, String command) {
		JMenuItem item = new JMenuItem(label);
		item.setActionCommand(command);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/**
	 * Like item, but with a check box that starts in the given state; mark later sets it to what
	 * the device reports.
	 */
	private JCheckBoxMenuItem check(JMenu menu, String label, String command, boolean state) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, state);
		item.setActionCommand(command);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/** The level rows of the voice (SYS), the board (BUS:n) and the printer-port device (PRN:n). */
	private int[][] levelRows() {
		// The outer array is new on each call, but its rows are the config's own arrays, so
		// writing through them changes the config; the BUS and PRN rows follow the current board
		// and port choices.
		return new int[][] {config.portSettings[0][0], config.portSettings[1][config.busChoice.selectedValue],
			config.portSettings[2][config.prnChoice.selectedValue]};
	}

	/** A sub-menu for each channel the engine names, with the levels of engineChoice. */
	private void fillLevels(JMenu levels) {
		// The old items are removed first, so reopening the menu does not add a second copy of
		// every channel.
		levels.removeAll();
		int[][] rows = levelRows();
		String name;
		for (int id = 0; id < rows.length; id++) {
			for (int key = 0; key < rows[id].length; key++) {
				// A channel the engine gives no label gets no submenu.
				if ((name = system.engine.getLabel(id, key)) == null) {
					continue;
				}
				JMenu sub = new JMenu(name);
				ButtonGroup group = new ButtonGroup();
				ChoiceModel model = config.engineChoice;
				for (int i = 0; i < model.labels.length; i++) {
					if (model.labels[i] == null) {
						continue;
					}
					JRadioButtonMenuItem r = new JRadioButtonMenuItem(model.labels[i],
						model.valueAt(i) == rows[id][key]);
					// The channel and level are packed in one int: id 1, key 2, level 5 gives
					// 0x10205, and LEVEL unpacks it with shifts and 0xFF masks, so key and level
					// must fit in 8 bits.
					r.setActionCommand("LEVEL=" + (id << 16 | key << 8 | model.valueAt(i)));
					r.addActionListener(this);
					group.add(r);
					sub.add(r);
				}
				levels.add(sub);
			}
		}
	}

	/** A radio item for each offered entry of a choice list; the command carries the value. */
	private void choices(JMenu menu, String label, String command, ChoiceModel model) {
		// Entries with a null label are skipped; the entry whose value equals selectedValue starts
		// selected, and for example a value of 3 under "SKIP" sends "SKIP=3".
		JMenu sub = new JMenu(label);
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < model.labels.length; i++) {
			if (model.labels[i] == null) {
				continue;
			}
			JRadioButtonMenuItem r = new JRadioButtonMenuItem(model.labels[i],
				model.valueAt(i) == model.selectedValue);
			r.setActionCommand(command + "=" + model.valueAt(i));
			r.addActionListener(this);
			group.add(r);
			sub.add(r);
		}
		menu.add(sub);
	}

	/**
	 * A directory start is used as it is, and a file start opens its parent directory; cancel or
	 * close returns null, so every caller checks for null before using the file.
	 */
	private File chooseFile(String title, File start, boolean save) {
		if (chooser == null) {
			chooser = new JFileChooser();
		}
		chooser.setDialogTitle(title);
		if (start != null) {
			chooser.setCurrentDirectory(start.isDirectory() ? start : start.getParentFile());
		}
		int r = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		return r == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	// ------------------------------------------------------------------ commands

	public final void actionPerformed(ActionEvent e) {
		// Without '=' the value is 0; with it, Log.getInt reads the value from the whole command.
		String command = e.getActionCommand();
		int value = command.indexOf('=') < 0 ? 0 : Log.getInt(command);
		// The job is the text before the first '=', so "FDD.mount=1" is handled as FDD.mount with
		// that drive value.
		String job = command.indexOf('=') < 0 ? command : command.substring(0, command.indexOf('='));
		File f;

		if (job.equals("RESET")) {
			system.resetMachine();
		} else if (job.equals("POWER")) {
			system.powerOn();
		} else if (job.equals("PAUSE") || job.equals("Pause")) {
			// Both spellings toggle the pause, and the dialogs are told the new run state.
			system.togglePause();
			updateDebugState(false);
		} else if (job.equals("QUIT")) {
			// Quit goes through the same closing path as the window's close box.
			processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		} else if (job.equals("MONITOR")) {
			openMonitor();
		} else if (job.equals("TRACER")) {
			openTracer();
		} else if (job.startsWith("DEBUG:")) {
			// CPU 0 is the main CPU and any other number is the disk CPU; the debug flag is set to
			// the opposite of that CPU's current tracer state.
			int cpu = Log.parseSuffix(command);
			system.setDebug(cpu, !(cpu == 0 ? system.cpu : system.diskCpu).getTracer().isDebugEnabled());
			updateDebugState(false);
		} else if (job.equals("DEBUG.step")) {
			system.debugStep(value);
			updateDebugState(false);
		} else if (job.equals("SAVE.ram")) {
			if ((f = chooseFile("Save Main RAM", config.debugDir, true)) != null) system.memory.saveMainRam(f);
		} else if (job.equals("SAVE.state")) {
			if ((f = chooseFile("Save RAM + CPU State", config.debugDir, true)) != null)
				system.memory.saveState(f, system.cpu.getRegister(0));
		} else if (job.equals("LOAD.state")) {
			if ((f = chooseFile("Load RAM + CPU State", config.debugDir, false)) != null) {
				// A negative result from loadState means no program counter was restored, so
				// register 0 keeps its value.
				int pc = system.memory.loadState(f);
				if (pc >= 0) system.cpu.setRegister(0, pc);
			}
		} else if (job.equals("SAVE.ext")) {
			if ((f = chooseFile("Save Ext RAM", config.debugDir, true)) != null) system.memory.saveExtRam(f);
		} else if (job.equals("LOAD.ext")) {
			if ((f = chooseFile("Load Ext RAM", config.debugDir, false)) != null) system.memory.loadExtRam(f);
		} else if (job.equals("SAVE.plane")) {
			if ((f = chooseFile("Save GVRAM Plane " + value, config.debugDir, true)) != null)
				((BankedMemory2)system.memory).selectFile(value, f);
		} else if (job.equals("SAVE.tvram")) {
			if ((f = chooseFile("Save Text VRAM", config.debugDir, true)) != null)
				((BankedMemory3)system.memory).resolveFile(f);
		} else if (job.equals("SAVE.disk")) {
			if ((f = chooseFile("Save Disk RAM", config.debugDir, true)) != null) system.diskRam.saveImage(f);
		} else if (job.equals("LOAD.adpcm")) {
			if ((f = chooseFile("Load ADPCM RAM", config.debugDir, false)) != null) {
				// The same file goes to both ADPCM units, 0 and 1; the save below also writes
				// both.
				system.engine.locateFile(0, f);
				system.engine.locateFile(1, f);
			}
		} else if (job.equals("SAVE.adpcm")) {
			if ((f = chooseFile("Save ADPCM RAM", config.debugDir, true)) != null) {
				system.engine.resolveFile(0, f);
				system.engine.resolveFile(1, f);
			}
		} else if (job.equals("TAPE.load")) {
			if ((f = chooseFile("Load Tape", config.cmtFiles[0], false)) != null) system.cassette.loadTape(f, 0);
		} else if (job.equals("TAPE.eject")) {
			system.cassette.loadTape(null, 0);
		} else if (job.equals("TAPE.record")) {
			if ((f = chooseFile("Record Tape", config.cmtFiles[1], true)) != null) system.cassette.setRecordFile(f);
		} else if (job.equals("TAPE.stop")) {
			system.cassette.setRecordFile(null);
		} else if (job.equals("TAPE.pause")) {
			system.cassette.togglePause();
		} else if (job.equals("TAPE.seek")) {
			system.cassette.seekBlock(value);
		} else if (job.equals("TAPE.title")) {
			String[] names = system.cassette.getBlockNames();
			if (names != null && names.length > 0) {
				Object s = JOptionPane.showInputDialog(this, "Title", "Seek Title",
					JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
				for (int i = 0; i < names.length; i++) {
					// The dialog returns one of the given names or null on cancel, so matching by
					// identity finds the picked index and a cancel seeks nothing.
					if (names[i] == s) system.cassette.seekBlock(i + 1);
				}
			}
		} else if (job.equals("TAPE.auto")) {
			mark(e, system.cassette.toggleAutoStop());
		} else if (job.equals("TAPE.serial")) {
			mark(e, system.cassette.toggleSerial());
		} else if (job.equals("TAPE.list")) {
			String[] names = system.cassette.getBlockNames();
			// With no tape loaded, only "No tape" is shown; otherwise the status text comes first
			// and then the titles, numbered from 1.
			StringBuffer b = new StringBuffer(names == null ? "No tape" : system.cassette.getStatusText(false));
			for (int i = 0; names != null && i < names.length; i++) {
				b.append('\n').append(i + 1).append(": ").append(names[i]);
			}
			JOptionPane.showMessageDialog(this, b.toString(), "Tape", JOptionPane.PLAIN_MESSAGE);
		} else if (job.equals("PRINTER")) {
			if ((f = chooseFile("Paper File", config.printerFile, true)) != null) system.printer.setOutputFile(f);
		} else if (job.equals("PRN")) {
			system.setPrinterDevice(value);
		} else if (job.equals("FDD.mount")) {
			if ((f = chooseFile("Mount " + config.driveOptions.labels[value], config.fddFiles[value], false)) != null) {
				// An image that holds more than one disk asks which one to mount; otherwise disk 0
				// is used, and a cancelled choice also keeps 0.
				String[] titles = DiskImage.readTitles(f);
				int disk = 0;
				if (titles != null && titles.length > 1) {
					Object s = JOptionPane.showInputDialog(this, "Disk", f.getName(),
						JOptionPane.PLAIN_MESSAGE, null, titles, titles[0]);
					for (int i = 0; i < titles.length; i++) {
						if (titles[i] == s) disk = i;
					}
				}
				system.fdc.mount(value, f, disk);
			}
		} else if (job.equals("FDD.eject")) {
			system.fdc.eject(value);
		} else if (job.equals("FDD.save")) {
			system.fdc.save(value);
		} else if (job.equals("SCREENSHOT")) {
			// The folder is created first so the first screenshot has somewhere to go.
			config.screenshotDir.mkdirs();
			system.crt.saveScreenshot(config.screenshotDir);
		} else if (job.equals("SKIP")) {
			// select records the pick in the choice model and its result is passed to the
			// renderer, so the model and the renderer agree.
			system.crt.setCycleRate(config.skipChoice.select(value));
		} else if (job.equals("MIXER")) {
			system.crt.setSpeed(config.mixerChoice.select(value));
		} else if (job.equals("COMPOSE")) {
			system.crt.composeImage(0);
		} else if (job.equals("COLOR")) {
			system.crt.onSpeedChanged(config.screenModes.select(value));
			// The mode change is followed by a refresh so the screen is redrawn in the new mode at
			// once.
			system.crt.refresh();
		} else if (job.equals("PEN")) {
			mark(e, system.crt.toggleLightPen());
		} else if (job.equals("SCALE")) {
			display.setScale(value);
			// The content pane keeps its old size until it is told the panel's size changed.
			display.invalidate();
			// Pack then sizes the window to the new scale; only a window set to be centred is
			// centred again, and a placed one keeps its corner.
			pack();
			if (config.windowBounds[0] < 0) {
				setLocationRelativeTo(null);
			}
		} else if (job.equals("BUS")) {
			system.setSoundBoard(value);
		} else if (job.equals("LEVEL")) {
			// The level is stored in the config row so a rebuilt Levels menu marks it, and it is
			// also sent to the engine.
			levelRows()[value >>> 16][(value >>> 8) & 0xFF] = value & 0xFF;
			system.engine.setParam(value >>> 16, (value >>> 8) & 0xFF, value & 0xFF);
		} else if (job.equals("VOLUME")) {
			system.engine.setVolume(config.smoothChoice.select(value));
		} else if (job.equals("KEYMAP")) {
			if ((f = chooseFile("Key Map", config.keyFiles[0], false)) != null) system.keyboard.loadKeymap(0, f);
		} else if (job.equals("PANEL")) {
			if ((f = chooseFile("Touch Panel Map", config.keyFiles[1], false)) != null) system.keyboard.loadKeymap(1, f);
		} else if (job.equals("TYPE")) {
			if ((f = chooseFile("Type Text File", config.keyFiles[2], false)) != null) system.keyboard.loadTextFile(f);
		} else if (job.equals("PASTE")) {
			String text = ClipboardUtil.getText();
			// An empty clipboard, or one without text, types nothing.
			if (text != null) system.keyboard.typeText(text);
		} else if (job.equals("AUTOFIRE")) {
			mark(e, system.keyboard.toggleAutoBlaster());
		} else if (job.equals("LOCK")) {
			// Each toggle answers whether its key now stays down; the check mark shows that.
			mark(e, value == 0 ? system.keyboard.toggleKanaLock()
				: value == 1 ? system.keyboard.toggleCapsLock() : system.keyboard.toggleShiftLock());
		} else if (job.equals("LAYOUT")) {
			openKeyboard(layouts.select(value));
		} else if (job.equals("MOUSE")) {
			// the voice links the bus mouse to its sound chip's ports or lets it go
			mark(e, system.engine.toggleSysLink());
		}
		// Focus goes back to the frame after every command, so host keys reach keyPressed again
		// after a menu or dialog.
		requestFocus();
	}

	/** A toggle's check mark shows the state the device answers, which may differ from the click. */
	private static void mark(ActionEvent e, boolean state) {
		// Only check-box items take the state; a radio or plain source is left as it is.
		if (e.getSource() instanceof JCheckBoxMenuItem) {
			((JCheckBoxMenuItem)e.getSource()).setSelected(state);
		}
	}

	// ------------------------------------------------------------------ dialogs

	private void openMonitor() {
		// The first call only builds the dialog; later calls show the same one again.
		if (monitor == null) {
			monitor = new MonitorDialog(this, system.cpu.getTracer(),
				system.diskCpu == null ? null : system.diskCpu.getTracer(), system.machine);
		} else {
			monitor.setVisible(true);
		}
	}

	private void openTracer() {
		if (tracer == null) {
			// The last trace file given is used; without one, j80.dbg in the debug folder is used.
			File dbg = traceFile != null ? traceFile : new File(config.debugDir, "j80.dbg");
			tracer = new TracerDialog(this, system.cpu.getTracer(),
				system.diskCpu == null ? null : system.diskCpu.getTracer(), dbg);
		} else {
			tracer.setVisible(true);
		}
	}

	private void openKeyboard(int layout) {
		if (keyboardPanel == null) {
			keyboardPanel = new KeyboardPanel(this, system.keyboard, layout);
			keyboardDialog = new KeyboardDialog(this, keyboardPanel, 680);
			// below the window, kept on the screen
			Rectangle screen = getGraphicsConfiguration().getBounds();
			// The dialog goes below the window, but moves up so its bottom edge stays on the
			// screen: on a 1080-high screen with a 300-high dialog, a window ending at 700 puts it
			// at 700, and one ending at 1000 puts it at 780.
			keyboardDialog.setLocation(getX(), Math.min(getY() + getHeight(),
				screen.y + screen.height - keyboardDialog.getHeight()));
		} else {
			keyboardPanel.loadLayout(layout);
		}
		// The panel gets the latched modifiers so keys held from an earlier session show as down.
		keyboardPanel.updateMatrix(modifiers);
		keyboardDialog.setVisible(true);
	}

	/** The menu bar tells when a menu opens or closes. */
	public final void menuSelectionChanged(boolean busy) {
		setBusy(busy);
	}

	/**
	 * While busy (a menu open, the monitor in front) the machine is held. Only a hold of its own
	 * is let go: a machine paused from the menu or at a break stays paused.
	 */
	public final void setBusy(boolean busy) {
		// Repeated calls with the same state do nothing, so heldWhileBusy is not overwritten by a
		// second open.
		if (this.busy == busy) {
			return;
		}
		this.busy = busy;
		if (busy) {
			// If the machine was already paused (from the menu or at a break), heldWhileBusy stays
			// false and closing the menu will not resume it.
			heldWhileBusy = !system.isPaused();
			system.pause();
		} else if (heldWhileBusy) {
			heldWhileBusy = false;
			system.requestResume(null);
		}
	}

	public final void closeMonitor() {
		// Closing the monitor ends its hold, which resumes the machine only if that hold had
		// paused it.
		setBusy(false);
		requestFocus();
	}

	public final void tracerClosed() {
		requestFocus();
	}

	public final void keyboardClosed() {
		requestFocus();
	}

	/** Tells the tracer and the monitor whether the machine runs or stands. */
	public final void updateDebugState(boolean paused) {
		// The paused argument forces the paused state even while the machine runs.
		if (system.isRunning() && !paused) {
			status.showRunning();
		} else {
			status.showPaused();
		}
	}

	/** The tracer's file: breakpoints and watchpoints are read from it; null turns tracing off. */
	public final void setTraceFile(File file) {
		// A null file does not clear traceFile, so a tracer built later still opens the last file;
		// the machine is still given the null.
		if (file != null) {
			traceFile = file;
		}
		system.loadDebugFile(file);
	}

	/** IDs -1 to -6 from the on-screen keyboard. */
	public final void setModifierKey(int id, boolean down) {
		int i = -id - 1;
		// IDs outside -1 to -6 are ignored, and so is a repeat of the current state, so a key is
		// never pressed or released twice.
		if (i < 0 || i >= modifiers.length || modifiers[i] == down) {
			return;
		}
		modifiers[i] = down;
		// For example, id -2 reaches slot 1 and presses or releases 0x0880; slot 5 has -1, so each
		// change of it, down or up, toggles sequence mode.
		if (MODIFIER_CODES[i] >= 0) {
			if (down) system.keyboard.pressRawKey(MODIFIER_CODES[i]);
			else system.keyboard.releaseRawKey(MODIFIER_CODES[i]);
		} else {
			system.keyboard.toggleAltMode();
		}
		// The panel shades its own keys as they latch; it is told the whole state when it opens.
	}

	// ------------------------------------------------------------------ keys

	public final void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		// The on-screen keyboard key works only when the model has a layout, and it is consumed so
		// the machine never sees it.
		if (code == config.vkeyCode && layouts != null) {
			// OPTION -vkey=<host key code> shows or hides the on-screen keyboard.
			if (keyboardDialog != null && keyboardDialog.isVisible()) {
				keyboardDialog.setVisible(false);
				keyboardClosed();
			} else {
				openKeyboard(layouts.selectedValue);
			}
			e.consume();
			return;
		}
		// Only codes from 1 to 1023 are passed on, and the event is consumed only when the
		// keyboard reports it handled the key.
		if (code > 0 && code < 1024 && system.keyboard.pressHostKey(code)) {
			e.consume();
		}
	}

	public final void keyReleased(KeyEvent e) {
		int code = e.getKeyCode();
		// Releases use the same range and are consumed on the same condition as presses.
		if (code > 0 && code < 1024 && system.keyboard.releaseHostKey(code)) {
			e.consume();
		}
	}

	/**
	 * Typed characters are not used; the machine is driven only by key codes.
	 */
	public final void keyTyped(KeyEvent e) {
	}

	// ------------------------------------------------------------------ quit

	protected final void processWindowEvent(WindowEvent e) {
		// Closing lets the controller or quit shut the machine down, and then ends the process.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (controller != null) {
				controller.exit();
			} else {
				quit();
			}
			System.exit(0);
		}
		super.processWindowEvent(e);
	}

	/** Ends the emulation thread and lets each device close its files. */
	public final void quit() {
		// The machine is stopped before the window is hidden; with a controller the frame is
		// hidden but not disposed.
		system.quit();
		setVisible(false);
		if (controller == null) {
			dispose();
		}
	}

	/** Forwards the machine's run state to the monitor and the tracer. */
	private final class StatusForwarder implements Controller {
		/**
		 * Each dialog is told only if it has been built.
		 */
		public void showRunning() {
			if (monitor != null) monitor.showRunning();
			if (tracer != null) tracer.showRunning();
		}

		public void showPaused() {
			if (monitor != null) monitor.showPaused();
			if (tracer != null) tracer.showPaused();
		}

		public void showStopped(int cpu) {
			if (monitor != null) monitor.showStopped(cpu);
			if (tracer != null) tracer.showStopped(cpu);
		}
	}
}

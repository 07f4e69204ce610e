/*
 * Tracer window that edits a debugger configuration file, saves it and hands it to the main window
 * as the active trace file, and hosts a DebugPanel for stepping. Work on the file or the panel is
 * passed to WindowUtil.dispatch as an option number, and those numbers are the cases of
 * runCommand. Option 0 reads the current file into the editor and turns tracing on, 1 turns it
 * off, and 2 and 3 refresh the panel. The file and its detected encoding are set by a load and
 * reused by every later save.
 */
package emu.j80;

import hal8999.bitio.Z80Disassembler;
import hal8999.j80.audio.Controller;
import hal8999.util.ClipboardUtil;
import hal8999.util.Log;
import hal8999.util.SourceEditor;
import hal8999.util.WindowUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final class TracerDialog extends JDialog
	implements Controller, DropTargetListener, ActionListener {

	private static final FileFilter debugFileFilter =
		ClipboardUtil.createFileFilter(
			"dbg - Debugger Configuration File", ".dbg");

	private JCheckBox enabledBox;
	private JButton updateButton;
	private SourceEditor editor;
	private DebugPanel debugPanel;
	
	private MainWindow mainWindow;
	private File file;
	private String encoding;
	/**
	 * Set by markModified and cleared by a load or Update. It decides whether ticking the checkbox
	 * saves first.
	 */
	private boolean modified;

	public TracerDialog(
		MainWindow mainWindow, Z80Disassembler cpu0, Z80Disassembler cpu1, File file) {
		super(mainWindow, "Tracer");

		this.mainWindow = mainWindow;

		enabledBox = new JCheckBox();
		enabledBox.setActionCommand("enabled");
		enabledBox.setEnabled(false);
		enabledBox.addActionListener(this);

		updateButton = new JButton("Update");
		updateButton.setEnabled(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);

		JPanel buttonsPanel = new JPanel(new BorderLayout());

		buttonsPanel.add(enabledBox, BorderLayout.CENTER);
		buttonsPanel.add(updateButton, BorderLayout.EAST);
		
		// The editor is reached by casting the viewport's view, so it must be the component that
		// createScrollPane placed there.
		JScrollPane scrollPane = SourceEditor.createScrollPane(this);
		editor = (SourceEditor)scrollPane.getViewport().getView();

		// file must be non-null here. When it is not a regular file, the editor stays disabled
		// until option 0 of runCommand re-enables it.
		if (file.isFile())
			loadFile(file);
		else
			editor.setEnabled(false);

		debugPanel = new DebugPanel(mainWindow, cpu0, cpu1);

		Container contentPane = getContentPane();

		contentPane.add(buttonsPanel, BorderLayout.NORTH);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(debugPanel, BorderLayout.SOUTH);

		// Drops onto the editor are delivered to this dialog's drop method.
		new DropTarget(editor, this);

		pack();

		setLocationRelativeTo(mainWindow);
		setVisible(true);
	}

	/**
	 * A null file turns tracing off through option 1. Otherwise the file is stored before option 0
	 * is requested, so the load reads the new file.
	 */
	public final void loadFile(File file) {
		if (file == null) {
			WindowUtil.dispatch(this, 1);
			return;
		}

		this.file = file;

		WindowUtil.dispatch(this, 0);
	}

	/**
	 * Overwrites the whole file with the editor text, using the encoding found when it was loaded.
	 * Write and close errors are logged, not thrown.
	 */
	private void saveFile() {
		BufferedWriter out = null;

		try {
			out = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(file, false), encoding));

			editor.write(out);
		} catch (IOException ex) {
			Log.error("Tracer", ex);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException ex) {
					Log.error("Tracer", ex);
				}
			}
		}
	}
	
	public final void refresh() {
		debugPanel.refreshSelection();
	}

	/**
	 * Activation refreshes the debug state. Closing hides the dialog rather than disposing it, and
	 * tells the main window.
	 */
	protected final void processWindowEvent(WindowEvent ev) {
		switch (ev.getID()) {
		case WindowEvent.WINDOW_ACTIVATED:
			mainWindow.updateDebugState(false);
			break;
		case WindowEvent.WINDOW_CLOSING:
			setVisible(false);
			mainWindow.tracerClosed();
			break;
		}
	}

	public final void dragEnter(DropTargetDragEvent ev) {}

	public final void dragOver(DropTargetDragEvent ev) {}

	public final void dropActionChanged(DropTargetDragEvent ev) {}

	public final void dragExit(DropTargetEvent ev) {}

	/**
	 * Loads only the first dropped entry that is a regular file accepted by the .dbg filter and
	 * ignores the rest. The drop is reported complete even when reading the list fails.
	 */
	public final void drop(DropTargetDropEvent ev) {
		ev.acceptDrop(DnDConstants.ACTION_COPY);

		try {
			Transferable data = ev.getTransferable();

			if (data.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				for (Iterator i = ((List)data.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); i.hasNext();) {
					File file;
					if ((file = (File)i.next()).isFile() && debugFileFilter.accept(file)) {
						loadFile(file);
						break;
					}
				}
			}
		} catch (UnsupportedFlavorException ex) {
			Log.error("Tracer", ex);
		} catch (IOException ex) {
			Log.error("Tracer", ex);
		}

		ev.dropComplete(true);

		toFront();
	}

	public final void actionPerformed(ActionEvent ev) {
		String actionCommand;
		// Update saves the file and registers it as the trace file even when the checkbox is
		// clear, then clears the modified state.
		if ((actionCommand = ev.getActionCommand()).equals("update")) {
			saveFile();

			mainWindow.setTraceFile(file);

			modified = false;
			updateButton.setEnabled(false);
			enabledBox.setEnabled(true);
		} else if (actionCommand.equals("enabled")) {
			// Ticking saves pending edits first so the main window gets the current text. Clearing
			// passes null to stop tracing.
			if (enabledBox.isSelected()) {
				if (modified)
					saveFile();

				mainWindow.setTraceFile(file);
			} else {
				mainWindow.setTraceFile(null);				
			}
		}

		mainWindow.updateDebugState(false);
	}

	public final void showRunning() {
		WindowUtil.dispatch(this, 2);
	}

	/**
	 * cpu is not used, and this dispatches the same code as showPaused().
	 */
	public final void showStopped(int cpu) {
		WindowUtil.dispatch(this, 3);
	}

	public final void showPaused() {
		WindowUtil.dispatch(this, 3);
	}
	
	public final void halt() {}

	public final void runCommand(int option) {
		switch (option) {
		case 0:
		case 1:
			// Option 0 relies on file having been set by loadFile.
			boolean enabled = (option == 0);
			if (!enabled) {
				enabledBox.setSelected(false);
				mainWindow.setTraceFile(null);

				mainWindow.updateDebugState(false);
				return;
			}

			enabledBox.setText(file.getName());
			enabledBox.setEnabled(true);
			enabledBox.setSelected(true);
			updateButton.setEnabled(false);

			BufferedReader in = null;
			try {
				// The encoding is kept for saveFile, so edits are written back in the encoding
				// they were read with.
				encoding = Log.detectEncoding(file);

				in = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(file), encoding));

				editor.read(in, editor.getDocument());
			} catch (IOException ex) {
				Log.error("Tracer", ex);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						Log.error("Tracer", ex);
					}
				}
			}

			editor.prepare();

			modified = false;

			updateButton.setEnabled(false);

			mainWindow.setTraceFile(file);

			mainWindow.updateDebugState(false);

			editor.setEnabled(true);
			break;
		case 2:
		case 3:
			// Option 2 comes from showRunning, and option 3 from showPaused and showStopped.
			debugPanel.updateState(option == 2);
		}
	}
	
	/**
	 * Marks unsaved edits: Update becomes available, and the next tick of the checkbox saves
	 * before applying the file.
	 */
	public final void markModified() {
		modified = true;

		updateButton.setEnabled(true);
	}
}

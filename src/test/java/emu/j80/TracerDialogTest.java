/*
 * Starts the full main window from a config that names a ROM and a debug folder, and opens the
 * tracer dialog through the window's TRACER action. It replaces the .dbg text, presses Update,
 * checks the file on disk, and then polls the running system until the new breakpoint has paused
 * the CPU.
 */
package emu.j80;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tracer dialog edits the .dbg file and its breakpoint stops the CPU. */
public class TracerDialogTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Unlike newFile, this overwrites any file of the same name in the temporary root.
	 */
	private File file(String name, byte[] bytes) throws IOException {
		final File f = new File(dir.getRoot(), name);
		final FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/**
	 * Searches depth first for the first component of the given type; a non-null text also
	 * requires that the match has that label, which the cast to AbstractButton assumes.
	 */
	private static Component find(Container c, Class<?> type, String text) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			final Component k = c.getComponent(i);
			if(type.isInstance(k) && ((text == null) || text.equals(((AbstractButton)k).getText()))) {
				return k;
			}
			if(k instanceof Container) {
				final Component found = find((Container)k, type, text);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void updateWritesTheFileAndItsBreakStops() throws Exception {
		// 0000 DI / LD A,0; 0003 INC A / OUT (FE),A / CALL 0010 / JR 0003; 0010 NOP / RET
		final byte[] rom = new byte[0x6000];
		// JR F8 at 0009 jumps back 8 bytes from 000B to 0003, so the loop never ends; rom[0x10]
		// stays 00, which is the NOP.
		final int[] code = { 0xF3, 0x3E, 0x00, 0x3C, 0xD3, 0xFE, 0xCD, 0x10, 0x00, 0x18, 0xF8 };
		for(int i = 0; i < code.length; i++) {
			rom[i] = (byte)code[i];
		}
		rom[0x11] = (byte)0xC9;
		final File dbgDir = dir.newFolder("dbg");
		final File dbg = new File(dbgDir, "j80.dbg");
		// The file starts with placeholder text, so the later check can see that it was replaced.
		Files.write(dbg.toPath(), "; none yet\n".getBytes("US-ASCII"));
		final File cfg = file("t.cfg", ("R_80\t" + file("rom.bin", rom).getAbsolutePath() +
			"\nSOUND\t0\n-DBG\t" + dbgDir.getAbsolutePath() + "\n").getBytes("US-ASCII"));
		final MainWindow window = new MainWindow(new Config(cfg, "/res/relay"));
		try {
			// the dialog is shown, so its components are touched on the event thread only
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window.actionPerformed(new ActionEvent(window, 0, "TRACER"));
				}
			});
			// the file is read into the editor on the event thread after the dialog opens
			javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The tracer dialog is taken to be the first window that the main window owns.
					final Window tracer = window.getOwnedWindows()[0];
					((JTextArea)find(tracer, JTextArea.class, null)).setText("BREAK 0 0006\n");
					((AbstractButton)find(tracer, AbstractButton.class, "Update")).doClick();
				}
			});
			// Update has written the editor's text back to j80.dbg.
			assertTrue(new String(Files.readAllBytes(dbg.toPath()), "US-ASCII").startsWith("BREAK 0 0006"));
			boolean stopped = false;
			// Makes up to 200 polls 10 ms apart, about two seconds; the stop counts only when the
			// system is paused and PC is 0010, the target of the CALL.
			for(int n = 0; (n < 200) && !stopped; n++) {
				Thread.sleep(10);
				stopped = window.getSystem().isPaused() && (window.getSystem().cpu.getRegister(0) == 0x10);
			}
			assertTrue(stopped);
		} finally {
			// quit runs even when an assertion fails, so no window is left open.
			window.quit();
		}
	}
}

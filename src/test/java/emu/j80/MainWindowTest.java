/*
 * Builds MainWindow instances from a config written into a temporary folder, with a four-byte ROM,
 * a font file of zeros and a two-key key map. The tests drive them the way a user would: through
 * actionPerformed command strings, key events, menu items and the on-screen keyboard. They read
 * the machine back through getSystem(): CPU registers, the key matrix, the cassette, the CRT and
 * the sound devices. Tests that step keyboard ticks by hand pause the machine first, and close()
 * quits any window still open after each test.
 */
package emu.j80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hal8999.j80.audio.engine.voice.OpnExtDevice;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window as j80.main builds it, on a PC-8001 whose ROM is four bytes: LD B,5AH and a
 * jump to itself. The key map names H (row 3 bit 0) and SPACE (row 9 bit 6).
 */
public class MainWindowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept in fields so close() can quit them even when an assertion fails; a test that quits its
	 * own windows sets these back to null.
	 */
	private MainWindow window;
	private MainWindow second;

	@After
	public void close() {
		if (window != null) window.quit();
		if (second != null) second.quit();
	}

	private File cfg(String extra) throws IOException {
		File rom = tmp.newFile("rom.bin");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			// 18 FE is a relative jump by -2: taken at address 2, the next address 4 less 2 lands
			// back on 2.
			out.write(new byte[] {0x06, 0x5A, 0x18, (byte)0xFE});
		}
		File font = tmp.newFile("font.rom");
		Files.write(font.toPath(), new byte[0x800]);
		// extra is written last, so its R_80 line and the FONT line added here come after the ones
		// written above.
		if (extra.startsWith("R_80")) {
			// a later R_80 line wins
			extra += "FONT\t" + new File("stubs/standin-font.rom").getAbsolutePath() + "\n";
		}
		File keys = tmp.newFile("keys.key");
		// Host key codes 72 (H) and 32 (space) are followed by matrix row and bit, matching the
		// masks 0x01 on row 3 and 0x40 on row 9 that down() tests.
		Files.write(keys.toPath(), "72\t3\t0\t255\n32\t9\t6\t255\n-1\t9\t6\n".getBytes(StandardCharsets.US_ASCII));
		File cfg = tmp.newFile("test.cfg");
		// -PNG names the temporary folder, which is where the screenshot test looks for 00.png.
		Files.write(cfg.toPath(), ("SYSTEM\tPC-8001\nR_80\t" + rom + "\nFONT\t" + font + "\n-KEY\t" + keys
			+ "\n-PNG\t" + tmp.getRoot() + "\nSOUND\t0\t48000\t1\n" + extra).getBytes(StandardCharsets.US_ASCII));
		return cfg;
	}

	private static void command(MainWindow w, String command) {
		w.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, command));
	}

	private static KeyEvent key(Container source, int id, int code) {
		return new KeyEvent(source, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	/**
	 * The matrix is active low, so a key is down when its bit reads 0.
	 */
	private static boolean down(MainWindow w, int row, int bit) {
		return (w.getSystem().keyboard.getKeyRow(row) & bit) == 0;
	}

	private static void pause(MainWindow w) throws InterruptedException {
		w.getSystem().pause();
		Thread.sleep(100);
	}

	private static void tick(MainWindow w, int n) {
		for (int i = 0; i < n; i++) w.getSystem().keyboard.tick();
	}

	@Test
	public void startsRunsAndQuits() throws Exception {
		window = new MainWindow(new Config(cfg(""), "/res/relay"));
		window.setVisible(true);
		Thread.sleep(300);
		assertTrue(window.getSystem().isRunning());
		// Register 6 holds the 5A that the ROM's first instruction loads, which shows the CPU has
		// run it.
		assertEquals(0x5A, window.getSystem().cpu.getRegister(6));
		// a menu holds the machine while open; Pause chosen from it outlasts the next menu
		window.menuSelectionChanged(true);
		assertFalse(window.getSystem().isRunning());
		window.menuSelectionChanged(false);
		command(window, "PAUSE");
		window.menuSelectionChanged(true);
		window.menuSelectionChanged(false);
		assertTrue(window.getSystem().isPaused());
		command(window, "PAUSE");
		assertTrue(window.getSystem().isRunning());
		// quit stops the machine and hides the window; the field is cleared so close() does not
		// quit it a second time.
		window.quit();
		assertFalse(window.getSystem().isRunning());
		assertFalse(window.isVisible());
		window = null;
	}

	@Test
	public void hostKeyGoesThroughTheKeyMap() throws Exception {
		window = new MainWindow(new Config(cfg(""), "/res/relay"));
		window.keyPressed(key(window, KeyEvent.KEY_PRESSED, KeyEvent.VK_H));
		assertTrue(down(window, 3, 0x01));
		window.keyReleased(key(window, KeyEvent.KEY_RELEASED, KeyEvent.VK_H));
		assertFalse(down(window, 3, 0x01));
		// a key the map does not name is left to Swing
		KeyEvent other = key(window, KeyEvent.KEY_PRESSED, KeyEvent.VK_Q);
		window.keyPressed(other);
		assertFalse(other.isConsumed());

		// LOCK=2 toggles a locking key at row 8, mask 0x40: the first command holds it down, the
		// second lets it go.
		command(window, "LOCK=2");
		assertTrue(down(window, 8, 0x40));
		command(window, "LOCK=2");
		assertFalse(down(window, 8, 0x40));

		// pasted text is queued: with the machine held, the ticks step the queued key in by hand
		pause(window);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("h"), null);
		// PASTE only queues the clipboard text; nothing is pressed until the keyboard ticks, and
		// 18 ticks are enough for H to go down.
		command(window, "PASTE");
		assertFalse(down(window, 3, 0x01));
		tick(window, 18);
		assertTrue(down(window, 3, 0x01));
	}

	@Test
	public void onScreenKeyboardLatchesKana() throws Exception {
		// With this option line F12 shows and hides the on-screen keyboard dialog.
		window = new MainWindow(new Config(cfg("OPTION\t-vkey=123\n"), "/res/relay"));
		// the dialog is shown, so it is driven on the event thread only
		SwingUtilities.invokeAndWait(() -> window.keyPressed(key(window, KeyEvent.KEY_PRESSED, KeyEvent.VK_F12)));
		KeyboardDialog dialog = null;
		for (Window w : window.getOwnedWindows()) {
			if (w instanceof KeyboardDialog) dialog = (KeyboardDialog)w;
		}
		assertTrue(dialog.isVisible());
		final KeyboardPanel panel = (KeyboardPanel)dialog.getContentPane().getComponent(0);
		// KANA sits at 6,156 in the PC-8001 layout: one click latches it, the next lets it go
		for (int click = 0; click < 2; click++) {
			SwingUtilities.invokeAndWait(() -> {
				// The point 20,170 lies inside the KANA key, so each press and release pair is one
				// click on it.
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 20, 170, 1, false));
				panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 20, 170, 1, false));
			});
			assertEquals(click == 0, down(window, 8, 0x20));
		}
		SwingUtilities.invokeAndWait(() -> window.keyPressed(key(window, KeyEvent.KEY_PRESSED, KeyEvent.VK_F12)));
		assertFalse(dialog.isVisible());
	}

	@Test
	public void screenOptionsReachTheRenderer() throws Exception {
		// the stand-in ROM starts the display; a blank screen gives no screenshot
		window = new MainWindow(new Config(cfg("R_80\t" + new File("stubs/standin-rom.bin").getAbsolutePath() + "\n"), "/res/relay"));
		Thread.sleep(500);
		command(window, "SCREENSHOT");
		assertEquals(640, ImageIO.read(new File(tmp.getRoot(), "00.png")).getWidth());

		// Whether toggleLightPen returns the old or the new state, the two direct calls agree only
		// if PEN flips the pen exactly once between them.
		boolean pen = window.getSystem().crt.toggleLightPen();
		command(window, "PEN");
		assertEquals(pen, window.getSystem().crt.toggleLightPen());

		int width = window.getWidth();
		// SCALE=150 is read as a percentage: a window 600 wide grows to 900, give or take 2
		// pixels.
		command(window, "SCALE=150");
		assertEquals(width * 3 / 2, window.getWidth(), 2);
	}

	@Test
	public void flipBanksMixAgainAfterThePauseIsReleased() throws Exception {
		window = new MainWindow(new Config(cfg("R_80\t" + new File("stubs/standin-rom.bin").getAbsolutePath()
			+ "\nFLIP\t2\n"), "/res/relay"));
		Thread.sleep(500);
		for (int i = 0; i < 2; i++) {
			command(window, "PAUSE");
			Thread.sleep(100);
			// After each pause the first composeImage(0) returns true and an immediate second call
			// false; going round twice shows that releasing the pause lets the next pause compose
			// again.
			assertTrue(window.getSystem().crt.composeImage(0));
			assertFalse(window.getSystem().crt.composeImage(0));
			command(window, "PAUSE");
			Thread.sleep(100);
		}
	}

	@Test
	public void filesNamedByTheCfgOutlastThePowerOn() throws Exception {
		File text = tmp.newFile("in.txt");
		Files.write(text.toPath(), "hhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhhh".getBytes(StandardCharsets.US_ASCII));
		File play = tmp.newFile("p.dat");
		Files.write(play.toPath(), new byte[] {1, 2, 3});
		File rec = new File(tmp.getRoot(), "r.cmt");
		// The play and record tape files and the text to be typed are all named in the config, and
		// the test expects them still in place after power-on.
		window = new MainWindow(new Config(cfg("OPTION\t-power\n-INP\t" + text + "\n-CMT:1\t" + play
			+ "\n-CMT:2\t" + rec + "\n"), "/res/relay"));
		pause(window);
		assertTrue(window.getSystem().cassette.getFileName(false).endsWith("p.dat"));
		assertTrue(window.getSystem().cassette.getFileName(true).endsWith("r.cmt"));
		// the text is still being typed: H goes down within the next ticks
		boolean typed = false;
		// The text may already be partly typed when the machine pauses, so up to 100 ticks are
		// stepped until H is seen down.
		for (int i = 0; i < 100 && !typed; i++) {
			tick(window, 1);
			typed = down(window, 3, 0x01);
		}
		assertTrue(typed);
	}

	@Test
	public void busMouseMenuLinksTheSoundChipPorts() throws Exception {
		// This SYSTEM line comes after the base one, and the test expects the voice device to be
		// an OpnExtDevice.
		window = new MainWindow(new Config(cfg("SYSTEM\tPC-8801FH\n"), "/res/relay"));
		pause(window);
		JMenuBar bar = window.getJMenuBar();
		// The bus mouse item is the first entry of the last menu and starts unchecked.
		final JCheckBoxMenuItem item = (JCheckBoxMenuItem)bar.getMenu(bar.getMenuCount() - 1).getItem(0);
		assertFalse(item.isSelected());
		SwingUtilities.invokeAndWait(() -> item.doClick(0));
		assertTrue(item.isSelected());
		// register 0E after a strobe on port 40 bit 6: the low byte of the unmoved mouse's position
		OpnExtDevice voice = (OpnExtDevice)window.getSystem().voice;
		voice.writeOpnAddr(0x0E);
		voice.setEnabled(0x40);
		assertEquals(0xF0, voice.opn.readPsgOutput());
	}

	@Test
	public void twinsShareTheControllerResetAndKeys() throws Exception {
		MainFrame controller = new MainFrame();
		File cfg = cfg("");
		// Both windows are built from the same config file and handed the same MainFrame, which
		// passes keys and RESET on to each of them.
		window = new MainWindow(new Config(cfg, "/res/relay"), controller);
		second = new MainWindow(new Config(cfg, "/res/relay"), controller);
		assertEquals(-1, controller.registerListener(window));
		Thread.sleep(300);

		controller.keyPressed(key(controller, KeyEvent.KEY_PRESSED, KeyEvent.VK_H));
		assertTrue(down(window, 3, 0x01) && down(second, 3, 0x01));
		controller.keyReleased(key(controller, KeyEvent.KEY_RELEASED, KeyEvent.VK_H));
		assertFalse(down(window, 3, 0x01) || down(second, 3, 0x01));

		// after RESET both CPUs run the ROM from 0 again and load B once more
		window.getSystem().cpu.setRegister(6, 0);
		// With B cleared in both CPUs, reading 5A after RESET can only come from the ROM running
		// again.
		second.getSystem().cpu.setRegister(6, 0);
		controller.actionPerformed(new ActionEvent(controller, ActionEvent.ACTION_PERFORMED, "RESET"));
		Thread.sleep(300);
		assertEquals(0x5A, window.getSystem().cpu.getRegister(6));
		assertEquals(0x5A, second.getSystem().cpu.getRegister(6));

		// exit stops both machines; dispose follows, and the fields are cleared so close() leaves
		// them alone.
		controller.exit();
		assertFalse(window.getSystem().isRunning() || second.getSystem().isRunning());
		controller.dispose();
		window = second = null;
	}

	@Test
	public void autoFireFlipsTheHeldKey() throws Exception {
		window = new MainWindow(new Config(cfg(""), "/res/relay"));
		pause(window);
		// AUTOFIRE is switched on before space is pressed, so the held key flips as ticks are
		// stepped.
		command(window, "AUTOFIRE");
		window.keyPressed(key(window, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE));
		assertTrue(down(window, 9, 0x40));
		// 10 shots a second: the held key flips every 30 ticks of 1/600 s
		tick(window, 30);
		assertFalse(down(window, 9, 0x40));
		tick(window, 30);
		assertTrue(down(window, 9, 0x40));
		window.keyReleased(key(window, KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE));
		tick(window, 30);
		assertFalse(down(window, 9, 0x40));
	}

	@Test
	public void levelMenuSetsTheBeepLevel() throws Exception {
		window = new MainWindow(new Config(cfg(""), "/res/relay"));
		pause(window);
		hal8999.j80.audio.engine.voice.Beeper beep = window.getSystem().voice;
		// setEnabled(0x20) starts the beep, and the largest of 200 samples is taken both before
		// and after the level change.
		beep.setEnabled(0x20);
		int loud = 0;
		for (int i = 0; i < 200; i++) loud = Math.max(loud, beep.nextSample(0));
		// The level sent is 256 (1 << 8), and the test expects every one of the next 200 samples
		// to be 0.
		command(window, "LEVEL=" + (1 << 8));
		int quiet = 0;
		for (int i = 0; i < 200; i++) quiet = Math.max(quiet, beep.nextSample(0));
		assertTrue(loud > 0);
		assertEquals(0, quiet);
	}
}

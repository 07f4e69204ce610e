/*
 * Loads each layout's .map resource and works out every key's rectangle from a running x and y. It
 * clicks the centre of each matrix key on a KeyboardPanel tied to one KeyboardEmulator, checking
 * that only that key's bit goes low while pressed and that the row is back to 0xFF after release.
 */
package emu.j80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hal8999.j80.audio.KeyboardEmulator;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The on-screen keyboard: every layout's keys reach the key matrix through a mouse click. */
public class KeyboardPanelTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The same index picks both the layout number handed to KeyboardPanel and the map file read
	 * for it.
	 */
	private static final String[] LAYOUTS = {
		"pc8001", "pc800a", "pc8002", "pc8003", "pc8801", "pc880a", "pc8802", "pc8803", "pc880e"
	};

	private static MouseEvent mouse(KeyboardPanel panel, int id, int x, int y) {
		return new MouseEvent(panel, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false);
	}

	@Test
	public void clickOnEachKeySetsItsMatrixBit() throws IOException {
		final File cfgFile = dir.newFile("test.cfg");
		new FileWriter(cfgFile).close();
		final KeyboardEmulator keyboard = new KeyboardEmulator(new Config(cfgFile, "/res/relay"), true, true);
		keyboard.reset(true);

		for(int layout = 0; layout < LAYOUTS.length; layout++) {
			// The owner is only called for the modifier keys, which this test does not click.
			final KeyboardPanel panel = new KeyboardPanel(null, keyboard, layout);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
				KeyboardPanel.class.getResourceAsStream("/res/keyboard/" + LAYOUTS[layout] + ".map"), "UTF-8"));
			int x = 0, y = 0, keys = 0;
			String line;
			while((line = reader.readLine()) != null) {
				if(line.startsWith("//")) {
					continue;
				}
				final String[] f = line.split("\t");
				// A negative field keeps the running value, and x has already moved past the
				// previous key, so a key at -1 after one at x 40 with width 24 starts at 64.
				x = Integer.parseInt(f[0]) < 0 ? x : Integer.parseInt(f[0]);
				y = Integer.parseInt(f[1]) < 0 ? y : Integer.parseInt(f[1]);
				final int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
				final int id = Integer.decode(f[4]).intValue();
				final String where = LAYOUTS[layout] + " " + line;
				assertTrue(where, x >= 0 && y >= 0 && x + w <= 640 && y + h <= 200);
				// Negative ids and ids from FF00 up are only range-checked, not clicked; the
				// others hold the row in the high byte and one bit in the low, so 0x0301 is row 3,
				// mask 0x01.
				if(id < 0) {
					assertTrue(where, id >= -6);
				} else if(id >= 0xFF00) {
					assertTrue(where, id <= 0xFF0E);
				} else {
					final int row = id >>> 8, bit = id & 0xFF;
					assertTrue(where, row < 15 && Integer.bitCount(bit) == 1);
					panel.mousePressed(mouse(panel, MouseEvent.MOUSE_PRESSED, x + w / 2, y + h / 2));
					// The row is active low: while the 0x01 key is held the row reads 0xFE.
					assertEquals(where, 0xFF & ~bit, keyboard.getKeyRow(row));
					panel.mouseReleased(mouse(panel, MouseEvent.MOUSE_RELEASED, x + w / 2, y + h / 2));
					assertEquals(where, 0xFF, keyboard.getKeyRow(row));
				}
				x += w;
				keys++;
			}
			reader.close();
			assertTrue(LAYOUTS[layout], keys > 80);
		}
	}
}

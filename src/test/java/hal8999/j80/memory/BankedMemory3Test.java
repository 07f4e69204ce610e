/*
 * Builds PC-8801 SR memory over single-byte test ROMs, with main RAM and text VRAM as separate
 * arrays. It checks the fourth-ROM switch, the monitor bank numbers from resolveBank, and that the
 * text VRAM part survives both its own file and a saved state.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.render.ColorLcd;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 SR and later: port 32 picks the V2 4th ROMs, text VRAM sits at F000-FFFF. */
public class BankedMemory3Test {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final int[] ram = new int[0x10000];
	private final int[] tvram = new int[0x10000];
	private final int[] gvram = new int[0x4000];

	private BankedMemory3 build() throws Exception {
		final Config cfg = Roms.config(dir,
				Roms.rom(dir, "R_80", 0x6000, 0x11),
				Roms.rom(dir, "USR0", 0x2000, 0x22),
				Roms.rom(dir, "R_88", 0x8000, 0x33),
				Roms.rom(dir, "R4E0", 0x2000, 0x44),
				Roms.rom(dir, "R4E1", 0x2000, 0x66));
		// Main RAM and text VRAM are passed as a pair, index 0 and 1, shared with the LCD
		// renderer.
		final int[][] v = { ram, tvram };
		return new BankedMemory3(cfg, v, gvram, new ColorLcd(cfg, new ScanMask(), v, gvram));
	}

	@Test
	public void fourthRomsSwitchByPorts32And71() throws Exception {
		final BankedMemory3 m = build();
		assertEquals(0x33, m.read(0x0000));
		m.setMapMode(0xFE);
		assertEquals(0x44, m.read(0x6000));
		// setControlPort stands for port 32. Bit 0 switches the 6000 window from R4E0 to R4E1
		// while port 71 still selects a fourth ROM.
		m.setControlPort(0x01);						// R4E1
		assertEquals(0x66, m.read(0x6000));
		// resolveBank gives the monitor bank behind an address: 28 for R4E1 here, and 5 for USR0
		// once N mode is on.
		assertEquals(28, m.resolveBank(0x6000, false));
		m.selectBank2(0x04);						// N: USR0 stays
		assertEquals(0x22, m.read(0x6000));
		assertEquals(5, m.resolveBank(0x6000, false));
	}

	@Test
	public void textVramFileLoadsBack() throws Exception {
		final BankedMemory3 m = build();
		// A write in F000-FFFF lands in the text VRAM array at the same index.
		m.write(0xF010, 0x77);
		assertEquals(0x77, tvram[0xF010]);
		final File f = new File(dir.getRoot(), "tvram.bin");
		// resolveFile saves only F000-FFFF, so the image is 0x1000 bytes long and F010 lands at
		// offset 0x10.
		m.resolveFile(f);
		final byte[] image = Files.readAllBytes(f.toPath());
		assertEquals(0x1000, image.length);
		assertEquals(0x77, image[0x10]);
		m.reset(0, true);
		final int[] bank = new int[0x1000];
		for (int i=0; i<bank.length; i++)
			bank[i] = image[i] & 0xFF;
		// Monitor bank 31 is the text VRAM page. Writing the image back restores the byte after
		// reset.
		new Machine(m, null).writeBank(31, bank, 0, bank.length);
		assertEquals(0x77, m.read(0xF010));
	}

	@Test
	public void stateKeepsTheTextVramPart() throws Exception {
		final BankedMemory3 m = build();
		m.write(0x9000, 0x12);
		m.write(0xF100, 0x34);
		final File f = new File(dir.getRoot(), "state.bin");
		// The int passed to saveState is stored and returned by loadState. Main RAM and text VRAM
		// both come back.
		m.saveState(f, 0xBEEF);
		m.reset(0, true);
		assertEquals(0xBEEF, m.loadState(f));
		assertEquals(0x12, m.read(0x9000));
		assertEquals(0x34, m.read(0xF100));
	}
}

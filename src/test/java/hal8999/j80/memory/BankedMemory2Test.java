/*
 * Builds PC-8801 banked memory over test ROMs, each filled with one distinct byte, so every read
 * shows which ROM or RAM is mapped. The tests call the port handlers directly and edit memory
 * through a Machine wrapper using monitor bank numbers. They then check reads, GVRAM words and the
 * plane file written by selectFile.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.render.ScreenRenderer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 memory: ports 31/71 pick the ROMs, 5C-5F map one GVRAM plane at C000. */
public class BankedMemory2Test {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final int[] ram = new int[0x10000];
	private final int[] gvram = new int[0x4000];

	/**
	 * The renderer gets the same ram and gvram arrays as the memory, so the tests can inspect them
	 * directly.
	 */
	private BankedMemory2 build() throws Exception {
		final Config cfg = Roms.config(dir,
				Roms.rom(dir, "R_80", 0x6000, 0x11),
				Roms.rom(dir, "USR0", 0x2000, 0x22),
				Roms.rom(dir, "R_88", 0x8000, 0x33),
				Roms.rom(dir, "R4E0", 0x2000, 0x44),
				Roms.rom(dir, "USR1", 0x2000, 0x55));
		return new BankedMemory2(cfg, ram, gvram, new ScreenRenderer(cfg, new ScanMask(), ram, gvram));
	}

	@Test
	public void romBanksSwitchByPorts31And71() throws Exception {
		final BankedMemory2 m = build();
		// Right after construction, N88 ROM (fill 0x33) is seen at 0000-7FFF by both readDirect
		// and read.
		assertEquals(0x33, m.readDirect(0x0000));	// N88 after reset
		assertEquals(0x33, m.read(0x7FFF));
		// setMapMode stands for port 71. 0xFE and 0xFD switch the 6000-7FFF window to R4E0 and
		// USR1, and 0xFF leaves the window to the port 31 setting.
		m.setMapMode(0xFE);							// R4E0
		assertEquals(0x44, m.read(0x6000));
		m.setMapMode(0xFD);							// USR1
		assertEquals(0x55, m.read(0x6000));
		m.setMapMode(0xFF);
		// selectBank2 stands for port 31. 0x04 gives N mode (R_80 at 0000, USR0 at 6000), and 0x06
		// puts RAM over 0000-7FFF.
		m.selectBank2(0x04);						// N
		assertEquals(0x11, m.read(0x0000));
		assertEquals(0x22, m.read(0x6000));
		m.selectBank2(0x06);						// RAM over 0000-7FFF
		m.write(0x0200, 0x66);
		assertEquals(0x66, m.read(0x0200));
		// 8000 and above is RAM under every ROM setting used here.
		m.write(0x8000, 0x5A);
		assertEquals(0x5A, m.read(0x8000));
	}

	@Test
	public void gvramPlaneMapsThrough5CTo5FAndItsFileLoadsBack() throws Exception {
		final BankedMemory2 m = build();
		ram[0xC000] = 0x01;
		m.setPlaneSelect(1);						// port 5D
		assertEquals(0xFA, m.planeMask);
		m.write(0xC000, 0x5A);
		// GVRAM keeps one word per address. Plane 1's byte sits in bits 8-15, so 0x5A is stored as
		// 0x5A00.
		assertEquals(0x5A00, gvram[0]);
		assertEquals(0x5A, m.read(0xC000));
		// the monitor's edit of the current map at C001 lands in the selected plane
		final int[] cpu = new int[0x10000];
		cpu[0xC001] = 0x3C;
		// Monitor bank 1 is the current map. A byte written at C001 while plane 1 is selected goes
		// into gvram[1]'s high byte, not into main RAM.
		new Machine(m, null).writeBank(1, cpu, 0xC001, 1);
		assertEquals(0x3C00, gvram[1]);
		m.clearPlaneSelect();						// port 5F
		// Once the plane is deselected, C000 shows main RAM again, which the plane writes never
		// touched.
		assertEquals(0x01, m.read(0xC000));

		final File f = new File(dir.getRoot(), "plane1.bin");
		// selectFile writes plane 1 as one byte per GVRAM word, giving 0x4000 bytes.
		m.selectFile(1, f);
		final byte[] image = Files.readAllBytes(f.toPath());
		assertEquals(0x4000, image.length);
		// reset(0, true) clears GVRAM, shown by gvram[0] reading zero afterward.
		m.reset(0, true);
		assertEquals(0, gvram[0]);
		final int[] plane = new int[0x4000];
		for (int i=0; i<plane.length; i++)
			plane[i] = image[i] & 0xFF;
		// Bank 12 writes the file's bytes back into plane 1, which restores 0x5A00 at word 0.
		new Machine(m, null).writeBank(12, plane, 0, plane.length);
		assertEquals(0x5A00, gvram[0]);
	}

	@Test
	public void userRomEditGoesIntoThePage() throws Exception {
		final BankedMemory2 m = build();
		final Machine machine = new Machine(m, null);
		final int[] bank = new int[machine.getBankSize(20)];
		// fillBank returns the bank's start address. Bank 20 is the USR1 page seen at 6000 when
		// port 71 selects it.
		assertEquals(0x6000, machine.fillBank(bank, 20));
		bank[1] = 0x12;
		machine.writeBank(20, bank, 1, 1);
		m.setMapMode(0xFD);
		assertEquals(0x12, m.read(0x6001));
	}
}

/*
 * Builds PC-8001mkIISR memory over single-byte test ROMs and sets its public fields the way the
 * port handlers would. It then checks ROM switching, the E3 read-back, monitor edits of the
 * current map, and the GVRAM window at 8000.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.render.TileRenderer4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001mkIISR memory, driven the way IoPorts writes its fields. */
public class GateArrayTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final int[] ram = new int[0x10000];
	private final int[] gvram = new int[0x4000];

	private GateArray build() throws Exception {
		final Config cfg = Roms.config(dir,
				Roms.rom(dir, "R_80", 0x6000, 0x11),
				Roms.rom(dir, "USR0", 0x2000, 0x22),
				Roms.rom(dir, "R4II", 0x2000, 0x33),
				Roms.rom(dir, "R_SR", 0x8000, 0x44),
				Roms.rom(dir, "R4SR", 0x2000, 0x55),
				"EXTRAM\t1");
		return new GateArray(cfg, ram, gvram, new TileRenderer4(cfg, new ScanMask(), ram, gvram));
	}

	/**
	 * romView must be recomputed after any change to mode, romSelect or altBank. Mode 0 uses
	 * romSelect, and every other mode uses altBank.
	 */
	private static void selectMode(final GateArray g, final int mode) {
		g.mode = mode;
		g.romView = mode == 0 ? g.romBanks[g.romSelect] : g.romBanks[g.altBank];
	}

	@Test
	public void romBanksSwitchByPorts31And71() throws Exception {
		final GateArray g = build();
		assertEquals(0x11, g.read(0x0000));
		assertEquals(0x22, g.read(0x6000));
		// setControl(0x01) sets romSelect to 1, which puts R4II at 6000.
		g.setControl(0x01);
		assertEquals(0x33, g.read(0x6000));
		selectMode(g, 2);
		assertEquals(0x44, g.read(0x0000));
		assertEquals(0x44, g.read(0x7FFF));
		g.altBank = 3;						// port 71
		selectMode(g, 2);
		assertEquals(0x44, g.read(0x5FFF));
		assertEquals(0x55, g.read(0x6000));
	}

	@Test
	public void extRamBankReadBackIsNotTheRomBit() throws Exception {
		final GateArray g = build();
		g.setControl(0x01);
		g.selectBank(2);					// E3
		// The E3 read-back keeps its own bits (0xF2 for bank 2) and leaves romSelect at 1.
		assertEquals(0xF2, g.bankSelect);
		assertEquals(1, g.romSelect);
	}

	@Test
	public void currentMapEditReachesTheBankSharingTheLowerPart() throws Exception {
		final GateArray g = build();
		g.altBank = 3;
		selectMode(g, 2);
		final int[] map = new int[0x10000];
		map[0x0010] = 0x99;
		// Bank 0 is the current map. With altBank 3, the edit at 0010 must appear in both
		// romBanks[3] and romBanks[2], which share the lower part.
		new Machine(g, null).writeBank(0, map, 0x0010, 1);
		assertEquals(0x99, g.romBanks[3][0x0010]);
		assertEquals(0x99, g.romBanks[2][0x0010]);
	}

	@Test
	public void gvramPlanesMapThrough5CTo5F() throws Exception {
		final GateArray g = build();
		ram[0x8000] = 0x01;
		// windowShift 8 and windowMask ~0xFF00 select plane 1, so a byte written at 8000 lands in
		// bits 8-15 of gvram[0].
		g.windowShift = 1 << 3;				// port 5D
		g.windowMask = ~(0xFF << g.windowShift);
		g.gvramWindow = true;
		g.write(0x8000, 0x5A);
		assertEquals(0x5A00, gvram[0]);
		assertEquals(0x5A, g.read(0x8000));
		// While the window is open, monitor bank 12 is reported for 8000.
		assertEquals(12, g.resolveBank(0x8000, false));
		// Closing the window makes 8000 show main RAM again, untouched by the plane write.
		g.resetWindow();					// port 5F
		assertEquals(0x01, g.read(0x8000));
	}
}

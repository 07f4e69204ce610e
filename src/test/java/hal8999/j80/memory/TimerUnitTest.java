/*
 * Checks how TimerUnit maps addresses over a shared 64K RAM array and a 16K GVRAM array, using
 * three ROM files, each filled with its own marker byte so a read shows which image answered. Each
 * test builds a fresh unit, then drives control values and the window flag and checks reads,
 * writes and bank numbers.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.render.TileRenderer3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001mkII memory: port 31 picks USR0 or R4II at 6000, ports 5C/5F open and close the GVRAM. */
public class TimerUnitTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The test keeps these arrays so it can check where writes land without going through the
	 * unit.
	 */
	private final int[] ram = new int[0x10000];
	private final int[] gvram = new int[0x4000];

	private TimerUnit build() throws Exception {
		// Markers: R_80 gives 0x11 over 0000-5FFF, USR0 gives 0x22 and R4II gives 0x33, each over
		// 0x2000 bytes.
		final Config cfg = Roms.config(dir,
				Roms.rom(dir, "R_80", 0x6000, 0x11),
				Roms.rom(dir, "USR0", 0x2000, 0x22),
				Roms.rom(dir, "R4II", 0x2000, 0x33));
		return new TimerUnit(cfg, ram, gvram, new TileRenderer3(cfg, new ScanMask(), ram, gvram));
	}

	@Test
	public void port31SwitchesTheRomBank() throws Exception {
		final TimerUnit m = build();
		assertEquals(0x11, m.readDirect(0x0000));
		assertEquals(0x22, m.read(0x6000));
		m.setControl(0x01);
		assertEquals(0x11, m.read(0x5FFF));
		assertEquals(0x33, m.read(0x6000));
		assertEquals(7, m.resolveBank(0x6000, false));
		m.setControl(0x02);					// RAM over 0000-7FFF
		m.write(0x0100, 0x44);
		assertEquals(0x44, m.read(0x0100));
		assertEquals(0x44, ram[0x0100]);
		m.write(0x9000, 0x55);
		assertEquals(0x55, m.read(0x9000));
	}

	@Test
	public void gvramWindowOpensAndCloses() throws Exception {
		final TimerUnit m = build();
		// Seeding RAM first shows the window write reaches gvram[0x10] and not RAM, and that reads
		// return to RAM after resetWindow.
		ram[0x8010] = 0x01;
		m.gvramWindow = true;				// port 5C
		m.write(0x8010, 0x5A);
		assertEquals(0x5A, gvram[0x0010]);
		assertEquals(0x5A, m.read(0x8010));
		assertEquals(0x01, ram[0x8010]);
		assertEquals(8, m.resolveBank(0x8010, false));
		m.resetWindow();					// port 5F
		assertEquals(0x01, m.read(0x8010));
	}

	@Test
	public void monitorBanksReadAndWriteTheRoms() throws Exception {
		final TimerUnit m = build();
		final Machine machine = new Machine(m, null);
		final int[] bank = new int[machine.getBankSize(7)];
		assertEquals(0x6000, machine.fillBank(bank, 7));
		assertEquals(0x33, bank[0]);
		bank[0x10] = 0x77;
		// The byte at offset 0x10 becomes 0x6010 once R4II is switched in.
		machine.writeBank(7, bank, 0x10, 1);
		m.setControl(0x01);
		assertEquals(0x77, m.read(0x6010));
		assertEquals(0, machine.getBankTable()[2][2]);	// no disk unit
	}
}

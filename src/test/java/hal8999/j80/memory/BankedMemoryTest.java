/*
 * Builds PC-8001 memory from two test ROMs plus optional config lines. It checks where ROM and RAM
 * sit, the extra RAM banks behind ports E2 and E3, ROM wait cycles, and the main RAM, state and
 * extra RAM files.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.j80.render.CrtController;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001 memory: R_80 at 0000, USR0 at 6000, RAM at 8000, extra RAM through E2/E3. */
public class BankedMemoryTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The ROM lines go first, then any extra lines such as EXTRAM or MODE.
	 */
	private BankedMemory build(final String... more) throws Exception {
		final String[] lines = new String[more.length + 2];
		lines[0] = Roms.rom(dir, "R_80", 0x6000, 0x11);
		lines[1] = Roms.rom(dir, "USR0", 0x2000, 0x22);
		System.arraycopy(more, 0, lines, 2, more.length);
		final Config cfg = Roms.config(dir, lines);
		final int[] ram = new int[0x10000];
		return new BankedMemory(cfg, ram, new CrtController(cfg, ram));
	}

	@Test
	public void romsSitAtTheirAddressesAndRamAbove() throws Exception {
		final BankedMemory m = build();
		assertEquals(0x11, m.readDirect(0x0000));
		assertEquals(0x11, m.read(0x5FFF));
		assertEquals(0x22, m.read(0x6000));
		m.write(0x1000, 0x99);			// ROM stays
		assertEquals(0x11, m.read(0x1000));
		m.write(0x8000, 0x5A);
		assertEquals(0x5A, m.read(0x8000));
		// 7000 falls in USR0, which the monitor numbers as bank 5.
		assertEquals(5, m.resolveBank(0x7000, false));
	}

	@Test
	public void extRamBanksSwitchThroughE2AndE3() throws Exception {
		final BankedMemory m = build("EXTRAM\t1");
		m.selectBank(0);					// E3
		m.setPortBits(0x11);				// E2: read and write the bank
		m.write(0x0100, 0xA1);
		m.selectBank(1);
		m.write(0x0100, 0xB2);
		// The E3 read-back has its upper four bits set, so bank 1 reads as 0xF1.
		assertEquals(0xF1, m.bankSelect);	// E3 read-back
		// A write access to 0100 in extra bank 1 resolves to monitor bank 257.
		assertEquals(257, m.resolveBank(0x0100, true));
		m.selectBank(0);
		assertEquals(0xA1, m.read(0x0100));
		m.selectBank(1);
		assertEquals(0xB2, m.read(0x0100));
		m.setPortBits(0x00);
		// With E2 cleared, the lower area shows R_80 again.
		assertEquals(0x11, m.read(0x0100));
	}

	@Test
	public void romReadsPayTheWaitOfModeBit6() throws Exception {
		final BankedMemory slow = build("MODE\t0");
		// Drains any cycles left from construction, so the next count starts at zero.
		slow.takeWaitCycles();
		slow.read(0x0000);
		// Under MODE 0 a ROM read costs 0x40 wait cycles and a RAM read none. readDirect of RAM,
		// however, also costs 0x40.
		assertEquals(0x40, slow.takeWaitCycles());
		slow.read(0x8000);
		assertEquals(0, slow.takeWaitCycles());
		slow.readDirect(0x8000);
		assertEquals(0x40, slow.takeWaitCycles());
	}

	@Test
	public void mainRamAndStateFilesLoadBack() throws Exception {
		final BankedMemory m = build();
		m.write(0x8123, 0x42);
		final File ram = new File(dir.getRoot(), "main.bin");
		m.saveMainRam(ram);
		final byte[] image = Files.readAllBytes(ram.toPath());
		assertEquals(0x10000, image.length);
		assertEquals(0x42, image[0x8123]);

		final File state = new File(dir.getRoot(), "state.bin");
		m.saveState(state, 0x1234);
		m.reset(0, true);
		assertEquals(0x1234, m.loadState(state));
		assertEquals(0x42, m.read(0x8123));
		// FF3D must hold 0xC9 after reset and load, although the test never wrote it.
		assertEquals(0xC9, m.read(0xFF3D));
	}

	@Test
	public void extRamFileLoadsBack() throws Exception {
		final BankedMemory m = build("EXTRAM\t1");
		m.setPortBits(0x11);
		m.selectBank(2);
		m.write(0x7FFF, 0x3C);
		final File f = new File(dir.getRoot(), "ext.bin");
		m.saveExtRam(f);
		m.reset(0, true);
		// E2 and E3 are set again after the reset before bank 2 is read.
		m.setPortBits(0x11);
		m.selectBank(2);
		// Bank 2 reads zero until loadExtRam puts the saved byte back.
		assertEquals(0x00, m.read(0x7FFF));
		m.loadExtRam(f);
		assertEquals(0x3C, m.read(0x7FFF));
	}
}

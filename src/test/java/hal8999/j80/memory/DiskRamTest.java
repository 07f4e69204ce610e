/*
 * Checks disk unit memory both on its own and through a Machine that holds it as the second
 * device. It covers ROM reads, writes the ROM ignores, RAM at 4000, monitor bank 2 spanning all
 * 0x8000 addresses, and the saved image.
 */
package hal8999.j80.memory;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Disk unit memory: DISK ROM at 0000, RAM at 4000-7FFF, seen by the monitor as bank 2. */
public class DiskRamTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void romRamAndMonitorBank() throws Exception {
		final Config cfg = Roms.config(dir, Roms.rom(dir, "DISK", 0x2000, 0x77));
		final DiskRam d = new DiskRam(cfg);
		assertEquals(0x77, d.readDirect(0x1FFF));
		// 2000-3FFF holds neither ROM nor RAM and reads 0xFF.
		assertEquals(0xFF, d.read(0x2000));
		d.write(0x0000, 0x00);
		assertEquals(0x77, d.read(0x0000));
		d.write(0x4000, 0x42);
		assertEquals(0x42, d.read(0x4000));

		// The main side is a bare BankedMemory with no config; only the disk side is used.
		final Machine machine = new Machine(new BankedMemory(new int[0x10000], 0, null), d);
		assertEquals(0x8000, machine.getBankSize(2));
		final int[] bank = new int[0x8000];
		assertEquals(0, machine.fillBank(bank, 2));
		assertEquals(0x77, bank[0]);
		bank[0x4001] = 0x43;
		machine.writeBank(2, bank, 0x4001, 1);
		assertEquals(0x43, d.read(0x4001));

		final File f = new File(dir.getRoot(), "disk.bin");
		d.saveImage(f);
		final byte[] image = Files.readAllBytes(f.toPath());
		assertEquals(0x8000, image.length);
		// Offset 0 must be 0x00, not the ROM's 0x77, while offset 0x4000 holds the RAM byte.
		assertEquals(0x00, image[0x0000]);
		assertEquals(0x42, image[0x4000]);
	}
}

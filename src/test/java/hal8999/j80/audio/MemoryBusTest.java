package hal8999.j80.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import hal8999.j80.memory.DiskRam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryBusTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Config config(String lines) throws IOException {
        File f = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(f);
        w.write(lines);
        w.close();
        return new Config(f, "/res/relay");
    }

    @Test
    public void dipSwitchBytesComeFromTheModeLine() throws IOException {
        // bits 1-5 = 0x0A, bit 11 set, bits 12-17 = 0x0F, bit 6 and bit 9 clear
        MemoryBus bus = new MemoryBus(config("MODE\t0x0F80A\n"), new ScanMask());
        assertEquals(0xCB, bus.readPort30());
        assertEquals(0x0F, bus.readPort31());
    }

    @Test
    public void clockInterruptOnlyWhilePortE6Allows() throws IOException {
        ScanMask irq = new ScanMask();
        MemoryBus bus = new MemoryBus(config(""), irq);
        irq.setMode(8);
        bus.writePortE6(0);
        assertEquals(1, bus.advanceClock(MemoryBus.CLOCK_PERIOD));
        assertFalse(irq.isFlagged());
        bus.writePortE6(1);
        assertEquals(0, bus.advanceClock(MemoryBus.CLOCK_PERIOD - 1));
        assertFalse(irq.isFlagged());
        assertEquals(1, bus.advanceClock(1));
        assertTrue(irq.isFlagged());
        // level 2 gives vector offset 4
        assertEquals(4, irq.consumeFlag());
    }

    @Test
    public void setupUnitWritesTheModeWordBack() throws IOException {
        Config cfg = config("MODE\t0x12345\n");
        MemoryBus bus = new MemoryBus(cfg, new ScanMask());
        MachineSetup setup = new MachineSetup(cfg, bus, null);
        setup.init(false);
        setup.sendMode(0xA0);
        assertEquals(0x12345 & 0x3FFFF | 0x80000, bus.getMode());
    }

    @Test
    public void bankLabelOfADiskRamCopy() throws IOException {
        DiskRam ram = new DiskRam(config(""));
        ram.copyRange("dump", 0x4000, 16);
        assertEquals("Disk Memory", MemoryBus.labelOf("dump"));
    }

    @Test
    public void resumeClearsPause() throws IOException {
        MemoryBus bus = new MemoryBus(config(""), new ScanMask());
        bus.pause();
        assertTrue(bus.isPaused());
        long before = System.nanoTime();
        bus.requestResume(null);
        assertFalse(bus.isPaused());
        assertTrue(bus.getResumeTime() >= before);
    }
}

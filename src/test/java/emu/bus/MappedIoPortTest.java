/*
 * Drives the port bus of the disk unit's CPU: a write to port FC must appear in the BitPlaneState
 * latch and read back, and a write to port FF costs RAM wait cycles only while the bus is not
 * enabled.
 */
package emu.bus;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.bitio.ToggleState;
import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.TimerUnit;
import hal8999.j80.memory.DiskRam;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Port bus of the disk unit's CPU. */
public class MappedIoPortTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void ppiWritesReachTheMainSideAndMaskWritesCostWaits() throws IOException {
        File f = dir.newFile("j80.cfg");
        new FileWriter(f).close();
        Config cfg = new Config(f, "/res/relay");
        BitPlaneState ppi = new BitPlaneState();
        DiskRam ram = new DiskRam(cfg);
        MappedIoPort bus = new MappedIoPort(new TimerUnit(cfg, new ToggleState()), ppi, ram);
        bus.write(0xFC, 0x3C);
        // port A of the disk side is port B of the main side
        assertEquals(0x3C, ppi.backLatch[0]);
        assertEquals(0x3C, bus.read(0xFC));
        // waitCycles is cleared first so each assertion measures what one write adds: nothing
        // while enabled, 4096 once disabled.
        ram.waitCycles = 0;
        bus.write(0xFF, 0x01);
        assertEquals(0, ram.waitCycles);
        bus.enabled = false;
        bus.write(0xFF, 0x01);
        assertEquals(4096, ram.waitCycles);
    }
}

/*
 * Assembles the port bus with the PSG sound device and plain banked memory, then checks that a
 * write to the extended RAM control port E2 is taken by the memory and reads back through the bus.
 */
package emu.bus;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.clock.BcdClock;
import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.SoundDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.render.CrtController;

/** PC-8001 port bus. */
public class OpcodeAccessorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the lines as the only contents of a new j80.cfg and loads it; one call per test,
     * since the file name is fixed.
     */
    private Config config(String lines) throws IOException {
        File f = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(f);
        w.write(lines);
        w.close();
        return new Config(f, "/res/relay");
    }

    /**
     * The CRT controller and the banked memory receive the same 64K array, and mapper is set
     * before the bus is handed back so callers can use it at once.
     */
    private OpcodeAccessor bus(Config cfg) {
        int[] ram = new int[0x10000];
        ScanMask irq = new ScanMask();
        MemoryBus sys = new MemoryBus(cfg, irq);
        CrtController crt = new CrtController(cfg, ram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        OpcodeAccessor bus = new OpcodeAccessor(sys, irq, new BankedMemory(cfg, ram, crt), crt,
                new PsgDevice(cfg, cmt), new KeyboardEmulator(cfg, false, false),
                new PrinterPort(new BcdClock()), cmt, new BitPlaneState());
        bus.mapper = new SoundDevice((byte) 0);
        return bus;
    }

    @Test
    public void extRamControlWriteReachesTheMemory() throws IOException {
        OpcodeAccessor bus = bus(config(""));
        // Worked through: 01 comes back as FE, bit 0 now 0, bit 4 now 1, bits 1-3 and 5-7 all 1.
        bus.write(0xE2, 0x01);
        // bits 0 and 4 read back inverted, the others set
        assertEquals(0xFE, bus.read(0xE2));
    }
}

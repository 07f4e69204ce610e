/*
 * Wires the port bus with the IntraPredictor display and keeps a handle on the BitPlaneState, so
 * that after writes through the bus it can check both the extended RAM control read-back and the
 * latch the disk side reads.
 */
package emu.bus;

import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import hal8999.clock.BcdClock;
import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.SoundDevice;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.render.IntraPredictor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001 port bus with the colour PCG video. */
public class OpcodeDispatcherTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the lines as the only contents of a new j80.cfg and loads it; the fixed name allows
     * one call per test.
     */
    private Config config(String lines) throws IOException {
        File f = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(f);
        w.write(lines);
        w.close();
        return new Config(f, "/res/relay");
    }

    @Test
    public void extRamControlAndPpiWritesReachTheirDevices() throws IOException {
        Config cfg = config("");
        ScanMask irq = new ScanMask();
        int[] ram = new int[0x10000];
        IntraPredictor crt = new IntraPredictor(cfg, ram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        // Kept in a local because the test inspects its backLatch after the port write.
        BitPlaneState ppi = new BitPlaneState();
        OpcodeDispatcher bus = new OpcodeDispatcher(new MemoryBus(cfg, irq), irq, new BankedMemory(cfg, ram, crt),
                crt, new PsgDevice(cfg, cmt), new KeyboardEmulator(cfg, false, false),
                new PrinterPort(new BcdClock()), cmt, ppi);
        bus.mapper = new SoundDevice((byte) 0);
        bus.write(0xE2, 0x01);
        assertEquals(0xFE, bus.read(0xE2));
        // Port FC takes 5A and the test looks for it in backLatch[1]; the disk bus test finds its
        // own port FC writes in backLatch[0].
        bus.write(0xFC, 0x5A);
        // port A of the main side is port B of the disk side
        assertEquals(0x5A, ppi.backLatch[1]);
    }
}

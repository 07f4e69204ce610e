/*
 * Builds the port bus with the TimerUnit memory, a TileRenderer3 display and the PSG, all from one
 * config written to a temporary file, and checks a DIP switch port and the extended RAM control
 * port through bus.read and bus.write.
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
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.TimerUnit;
import hal8999.j80.render.TileRenderer3;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001mkII port bus. */
public class OpcodeDispatcher2Test {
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
    public void dipSwitchesAndExtRamControlThroughTheBus() throws IOException {
        // The MODE word 0x0F80A is what the test expects to read back as 0xCB on port 30.
        Config cfg = config("MODE\t0x0F80A\n");
        ScanMask irq = new ScanMask();
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        TileRenderer3 crt = new TileRenderer3(cfg, irq, ram, gvram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        OpcodeDispatcher2 bus = new OpcodeDispatcher2(new MemoryBus(cfg, irq), irq,
                new TimerUnit(cfg, ram, gvram, crt), crt, new PsgDevice(cfg, cmt),
                new KeyboardEmulator(cfg, false, false), new PrinterPort(new BcdClock()), cmt,
                new KanjiRom(cfg), new BitPlaneState());
        bus.mapper = new SoundDevice((byte) 0);
        assertEquals(0xCB, bus.read(0x30));
        // E2 takes 01 and reads back FE, the same pattern the other bus types give.
        bus.write(0xE2, 0x01);
        assertEquals(0xFE, bus.read(0xE2));
    }
}

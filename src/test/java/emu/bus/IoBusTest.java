/*
 * Wires a full port bus from real device objects around one ScanMask, one MemoryBus and one pair
 * of video arrays, all built from a config written to a temporary file. It then reads through
 * bus.read to check that the MODE word lands on the DIP switch ports and that an idle keyboard
 * leaves its matrix row high.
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
import hal8999.hardware.BusMouse;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.MachineSetup;
import hal8999.j80.audio.engine.voice.OpnaDevice;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 FA/MA class port bus. */
public class IoBusTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Each call writes the lines as the whole of a new j80.cfg and loads it;
     * TemporaryFolder.newFile throws if the name already exists, so one test can call this only
     * once.
     */
    private Config config(String lines) throws IOException {
        File f = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(f);
        w.write(lines);
        w.close();
        return new Config(f, "/res/relay");
    }

    @Test
    public void dipSwitchesAndKeyRowsReadThroughTheBus() throws IOException {
        Config cfg = config("MODE\t0x0F80A\n");
        ScanMask irq = new ScanMask();
        // The same two 64K pages and the 16K array are handed to both the LCD and the banked
        // memory.
        int[][] vram = { new int[0x10000], new int[0x10000] };
        int[] gvram = new int[0x4000];
        ColorLcd lcd = new ColorLcd(cfg, irq, vram, gvram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        MemoryBus sys = new MemoryBus(cfg, irq);
        IoBus bus = new IoBus(sys, irq, new BankedMemory3(cfg, vram, gvram, lcd), lcd,
                new OpnaDevice(cfg, cmt, new BusMouse(), irq), new KeyboardEmulator(cfg, false, false),
                new PrinterPort(new BcdClock()), cmt, new KanjiRom(cfg), new BitPlaneState(),
                new MachineSetup(cfg, sys, null));
        bus.mapper = new SoundDevice((byte) 0);
        // The expected 0xCB on port 30 and 0x0F on port 31 are the bus's reading of the MODE word
        // 0x0F80A in the config.
        assertEquals(0xCB, bus.read(0x30));
        assertEquals(0x0F, bus.read(0x31));
        // no key pressed: every matrix row reads all ones
        assertEquals(0xFF, bus.read(0x00));
    }
}

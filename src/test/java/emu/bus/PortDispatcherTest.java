/*
 * Builds the port bus with the LCD, banked memory and extended OPN device through a helper, then
 * checks the DIP switch reads on ports 30 and 31 and which graphics plane ports 5C to 5F leave
 * selected, read back on port 5C.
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
import hal8999.j80.audio.engine.voice.OpnExtDevice;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 SR class port bus. */
public class PortDispatcherTest {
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

    /**
     * Each call builds a fresh set of devices around its own ScanMask and video arrays, with
     * mapper already set, so the two tests share no state.
     */
    private PortDispatcher bus(Config cfg) {
        ScanMask irq = new ScanMask();
        int[][] vram = { new int[0x10000], new int[0x10000] };
        int[] gvram = new int[0x4000];
        ColorLcd lcd = new ColorLcd(cfg, irq, vram, gvram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        PortDispatcher bus = new PortDispatcher(new MemoryBus(cfg, irq), irq,
                new BankedMemory3(cfg, vram, gvram, lcd), lcd,
                new OpnExtDevice(cfg, cmt, new BusMouse(), irq), new KeyboardEmulator(cfg, false, false),
                new PrinterPort(new BcdClock()), cmt, new KanjiRom(cfg), new BitPlaneState());
        bus.mapper = new SoundDevice((byte) 0);
        return bus;
    }

    @Test
    public void dipSwitchesReadOnPorts30And31() throws IOException {
        PortDispatcher bus = bus(config("MODE\t0x0F80A\n"));
        assertEquals(0xCB, bus.read(0x30));
        assertEquals(0x0F, bus.read(0x31));
    }

    @Test
    public void ports5CTo5ESelectAGvramPlane() throws IOException {
        PortDispatcher bus = bus(config(""));
        // The value written is 0; the port number alone picks the plane.
        bus.write(0x5D, 0);
        // plane 1 reads back as bit 1 over the fixed upper bits
        assertEquals(0xFA, bus.read(0x5C));
        // After a write to 5F, one past the selecting range, no plane bit reads back and only the
        // fixed F8 remains, whereas 5D gave 0xF8 | 0x02 = 0xFA.
        bus.write(0x5F, 0);
        assertEquals(0xF8, bus.read(0x5C));
    }
}

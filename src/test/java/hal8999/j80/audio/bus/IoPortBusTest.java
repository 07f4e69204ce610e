/*
 * Builds a complete port bus from a one-line config and checks the bytes the two DIP switch ports
 * return, including their mirrors higher in the 0x30 block. The screen renderer and banked memory
 * are given the same main RAM and GVRAM arrays, and the same IRQ mask goes to several devices, so
 * all the parts act on one machine state.
 */
package hal8999.j80.audio.bus;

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
import hal8999.j80.audio.engine.voice.Pcg8800Device;
import hal8999.j80.memory.BankedMemory2;
import hal8999.j80.render.ScreenRenderer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 / mkII port bus. */
public class IoPortBusTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the text as the whole content of a new j80.cfg in the temporary folder and parses it.
     * TemporaryFolder.newFile fails if the name already exists, so each test can call this only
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
    public void dipSwitchesReadOnPorts30And31AndTheirMirrors() throws IOException {
        Config cfg = config("MODE\t0x0F80A\n");
        ScanMask irq = new ScanMask();
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        ScreenRenderer crt = new ScreenRenderer(cfg, irq, ram, gvram);
        CassetteTapeController cmt = new CassetteTapeController(cfg, irq);
        IoPortBus bus = new IoPortBus(new MemoryBus(cfg, irq), irq, new BankedMemory2(cfg, ram, gvram, crt),
                crt, new Pcg8800Device(cfg, cmt), new KeyboardEmulator(cfg, false, false),
                new PrinterPort(new BcdClock()), cmt, new KanjiRom(cfg), new BitPlaneState());
        // The mapper field is set directly after construction, before any port read below.
        bus.mapper = new SoundDevice((byte) 0);
        assertEquals(0xCB, bus.read(0x30));
        assertEquals(0x0F, bus.read(0x31));
        // These are mirrors: the even port 0x38 must match 0x30, and the odd port 0x3F must match
        // 0x31.
        assertEquals(0xCB, bus.read(0x38));
        assertEquals(0x0F, bus.read(0x3F));
    }
}

package hal8999.j80.render;

import static hal8999.j80.render.RenderFixture.BLACK;
import static hal8999.j80.render.RenderFixture.SOLID;
import static hal8999.j80.render.RenderFixture.WHITE;
import static hal8999.j80.render.RenderFixture.frames;
import static hal8999.j80.render.RenderFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import emu.j80.DisplayPanel;
import hal8999.bitio.BitChannel;
import hal8999.bitio.BusAccess;
import hal8999.bitio.Cpu;
import hal8999.j80.audio.ScanMask;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 display: text over the three GVRAM planes (640x200, 8 colours) through the palette. */
public class ScreenRendererTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private ScreenRenderer crt;
    private DisplayPanel panel;

    /**
     * A 200-line colour display with text in column 0 and one dot in each plane: dot 16 in plane
     * 0 (blue), dot 24 in plane 1 (red), dot 32 in plane 2 (green).
     */
    private void start() throws IOException {
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        Config config = RenderFixture.config(dir, "");
        // A clear DIP bit 0x400 means a 200-line colour monitor.
        config.modeMask &= ~0x400;
        crt = new ScreenRenderer(config, new ScanMask(), ram, gvram);
        panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Port 31: 200-line colour graphics shown; port 53: no plane hidden. Port 55: palette
        // entry 1 becomes colour 4 (green).
        crt.setControlBits(0x19);
        crt.setEmphasis(0);
        crt.setPaletteEntry(1, 4);
        ram[0xF300] = SOLID;
        // Bytes 80 and 81 of row 0 follow its 80 character codes and form the first attribute
        // pair, all zero.
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        // Each word packs the planes: plane 0 in byte 0, plane 1 in byte 1, plane 2 in byte 2.
        gvram[2] = 0x000080;
        gvram[3] = 0x008000;
        gvram[4] = 0x800000;
    }

    @Test
    public void drawsTextAndThreePlanesWithPalette() throws IOException {
        start();
        frames(crt, 3);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        // Index 1 (plane 0 alone) goes through palette entry 1 to colour 4, green.
        assertEquals(0xFF00FF00, shown(crt, panel, 16, 0));
        // Only the leftmost bit of word 2 is set.
        assertEquals(BLACK, shown(crt, panel, 17, 0));
        // Palette entry 2 is not written, and plane 1 alone shows red.
        assertEquals(0xFFFF0000, shown(crt, panel, 24, 0));
        assertEquals(0xFF00FF00, shown(crt, panel, 32, 0));
        // 200 lines on a 200-line monitor leave a dark line between graphics lines.
        assertEquals(BLACK, shown(crt, panel, 32, 1));
    }

    @Test
    public void colourModeBwGvram0ShowsPlaneZeroOnly() throws IOException {
        start();
        // Screen mode 2 of Config.screenModes, "BW : GVRAM 0": plane 0 alone, in white, without
        // the text.
        crt.onSpeedChanged(2);
        frames(crt, 3);

        // The solid glyph in column 0 is not drawn in this mode.
        assertEquals(BLACK, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 16, 0));
        assertEquals(BLACK, shown(crt, panel, 24, 0));
        assertEquals(BLACK, shown(crt, panel, 32, 0));
    }

    /** Plain 64K RAM for the CPU; no waits. */
    private static final class Ram extends BusAccess {
        final int[] m = new int[0x10000];

        protected int readDirect(int addr) {
            // Addresses wrap at 64K.
            return m[addr & 0xFFFF];
        }

        protected int read(int addr) {
            return m[addr & 0xFFFF];
        }

        protected void write(int addr, int value) {
            // Stored values are cut to one byte.
            m[addr & 0xFFFF] = value & 0xFF;
        }

        protected void flushPending() {
        }

        protected void lockBus() {
        }

        protected void releaseBus() {
        }
    }

    private static final class NoPorts extends BitChannel {
        protected int read(int line) {
            // Every port reads as all ones.
            return 0xFF;
        }

        protected void write(int line, int value) {
        }
    }

    @Test
    public void vrtcInterruptReachesTheCpuThroughScanMask() throws IOException {
        Ram ram = new Ram();
        // IM 2; LD A,10h; LD I,A; EI; HALT. The VRTC level (1) reads its handler at 1002h: 2000h,
        // which halts again.
        int[] code = { 0xED, 0x5E, 0x3E, 0x10, 0xED, 0x47, 0xFB, 0x76 };
        for (int i = 0; i < code.length; i++) {
            ram.m[i] = code[i];
        }
        ram.m[0x1002] = 0x00;
        ram.m[0x1003] = 0x20;
        ram.m[0x2000] = 0x76;
        ScanMask irq = new ScanMask();
        irq.setMode(8);
        ScreenRenderer crt = new ScreenRenderer(RenderFixture.config(dir, ""), irq, ram.m,
                new int[0x4000]);
        crt.setDisplay(RenderFixture.panel());
        RenderFixture.startText(crt, 0);
        // Port E6 bit 1 enables the VRTC request.
        crt.setSignalFlag(0x02);
        Cpu cpu = new Cpu("main", ram, new NoPorts(), irq);
        // 8400000 / 256 = 32812 steps. Each step hands what execute(256) returns to the display
        // clock.
        for (int n = 0; n < 2 * 4200000 / 256; n++) {
            crt.advanceDots(cpu.execute(256));
        }
        // Register 0 must equal the vector's target, 0x2000.
        assertEquals(0x2000, cpu.getRegister(0));
        assertTrue(cpu.isHalted());
    }
}

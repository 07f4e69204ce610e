package hal8999.j80.render;

import static hal8999.j80.render.RenderFixture.BLACK;
import static hal8999.j80.render.RenderFixture.SOLID;
import static hal8999.j80.render.RenderFixture.WHITE;
import static hal8999.j80.render.RenderFixture.frames;
import static hal8999.j80.render.RenderFixture.shown;
import static org.junit.Assert.assertEquals;

import emu.j80.Config;
import emu.j80.DisplayPanel;
import hal8999.j80.audio.ScanMask;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8801 SR-class display: text over the three GVRAM planes through the palette. */
public class ColorLcdTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void drawsTextAndThreePlanesWithAnalogPalette() throws IOException {
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        Config config = RenderFixture.config(dir, "");
        // A clear DIP bit 0x400 means a 200-line colour monitor; a clear 0x80000 a model with the
        // 512-colour palette.
        config.modeMask &= ~0x80400;
        // The same array serves as main RAM and text RAM.
        ColorLcd crt = new ColorLcd(config, new ScanMask(), new int[][] { ram, ram }, gvram);
        DisplayPanel panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Port 31: 200-line colour graphics shown; port 53: no plane hidden. Port 32 bit 5 picks
        // the analog palette, and two writes to port 55 set entry 1 to red 7, blue 0, green 4.
        crt.setControlBits(0x19);
        crt.setEmphasis(0);
        crt.writeLcdc(0x20);
        crt.setPaletteEntry(1, 0x38);
        crt.setPaletteEntry(1, 0x44);
        // Attribute pairs start 80 bytes into the row: column 0, attribute 0.
        ram[0xF300] = SOLID;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        // Plane 0 (blue) is byte 0 of each word, plane 1 (red) byte 1, plane 2 (green) byte 2.
        gvram[2] = 0x000080;
        gvram[3] = 0x008000;
        gvram[4] = 0x800000;
        frames(crt, 3);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        // Entry 1 is red 7, green 4: 7 → 0xFF and 4 × 255 / 7 = 145 → 0x91.
        assertEquals(0xFFFF9100, shown(crt, panel, 16, 0));
        // Only the leftmost dot of word 2 is set.
        assertEquals(BLACK, shown(crt, panel, 17, 0));
        assertEquals(0xFFFF0000, shown(crt, panel, 24, 0));
        assertEquals(0xFF00FF00, shown(crt, panel, 32, 0));
        // 200 lines on a 200-line monitor leave a dark line between graphics lines.
        assertEquals(BLACK, shown(crt, panel, 32, 1));
    }
}

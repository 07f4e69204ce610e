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
    public void drawsTextAndThreePlanesWithPalette() throws IOException {
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        Config config = RenderFixture.config(dir, "");
        // A clear DIP bit 0x400 means a 200-line colour monitor.
        config.modeMask &= ~0x400;
        ColorLcd crt = new ColorLcd(config, new ScanMask(), new int[][] { ram, ram }, gvram);
        DisplayPanel panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Port 31: 200-line colour graphics shown; port 53: no plane hidden. Port 55: palette entry 1
        // becomes colour 4 (green).
        crt.setControlBits(0x19);
        crt.setEmphasis(0);
        crt.setPaletteEntry(1, 4);
        ram[0xF300] = SOLID;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        // Plane 0 (blue) is byte 0 of each word, plane 1 (red) byte 1, plane 2 (green) byte 2.
        gvram[2] = 0x000080;
        gvram[3] = 0x008000;
        gvram[4] = 0x800000;
        frames(crt, 3);
        Dbg.dump(crt, panel, 4, 48);
        Dbg.dump(crt, panel, 4, 48);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        assertEquals(0xFF00FF00, shown(crt, panel, 16, 0));
        assertEquals(BLACK, shown(crt, panel, 17, 0));
        assertEquals(0xFFFF0000, shown(crt, panel, 24, 0));
        assertEquals(0xFF00FF00, shown(crt, panel, 32, 0));
        // 200 lines on a 200-line monitor leave a dark line between graphics lines.
        assertEquals(BLACK, shown(crt, panel, 32, 1));
    }
}

package hal8999.j80.render;

import static hal8999.j80.render.RenderFixture.BLACK;
import static hal8999.j80.render.RenderFixture.SOLID;
import static hal8999.j80.render.RenderFixture.WHITE;
import static hal8999.j80.render.RenderFixture.frames;
import static hal8999.j80.render.RenderFixture.shown;
import static org.junit.Assert.assertEquals;

import emu.j80.DisplayPanel;
import hal8999.j80.audio.ScanMask;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001mkIISR display: text over the 640x200 three-plane bitmap (mode 4) with its palette. */
public class TileRenderer4Test {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void drawsTextOverThreePlaneGraphics() throws IOException {
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        TileRenderer4 crt = new TileRenderer4(RenderFixture.config(dir, ""), new ScanMask(), ram,
                gvram);
        DisplayPanel panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Port 33 bit 7 selects modes 4-7; port 31 turns graphics on with bit 4 set: mode 4.
        crt.writeControl(0x80);
        crt.setControl(0x18);
        // Palette entry 3 becomes colour 6 (red and green).
        crt.writePalette(3, 6);
        ram[0xF300] = SOLID;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        // Each word packs the three planes in bytes 0, 1 and 2; dot 16 has index 3, dot 25 index 4.
        gvram[2] = 0x8080;
        gvram[3] = 0x400000;
        frames(crt, 3);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        // Index 3 through palette entry 3 gives colour 6, red and green: yellow.
        assertEquals(0xFFFFFF00, shown(crt, panel, 16, 0));
        assertEquals(0xFFFFFF00, shown(crt, panel, 16, 1));
        assertEquals(BLACK, shown(crt, panel, 17, 0));
        // Palette entry 4 is not written and shows green.
        assertEquals(0xFF00FF00, shown(crt, panel, 25, 0));
    }
}

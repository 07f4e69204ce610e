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

/** PC-8001mkII display: text VRAM in main RAM over the 640x200 graphics plane. */
public class TileRenderer3Test {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void drawsTextOverGraphics() throws IOException {
        int[] ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        TileRenderer3 crt = new TileRenderer3(RenderFixture.config(dir, ""), new ScanMask(), ram,
                gvram);
        DisplayPanel panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Port 31: graphics on (bit 3), 640x200 (bit 4 clear), backdrop colour 0.
        crt.setControl(0x08);
        ram[0xF300] = SOLID;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        // Graphics row 0, byte 2 (dots 16-23): only the leftmost dot; row 1 lights all of byte 2.
        gvram[2] = 0x80;
        // Rows are 80 bytes apart (640 dots / 8), so byte 2 of row 1 is index 82.
        gvram[82] = 0xFF;
        frames(crt, 3);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 16, 0));
        assertEquals(WHITE, shown(crt, panel, 16, 1));
        // Bit 7 alone lights dot 16 only.
        assertEquals(BLACK, shown(crt, panel, 17, 0));
        assertEquals(WHITE, shown(crt, panel, 19, 2));
        // Graphics row 2 is empty.
        assertEquals(BLACK, shown(crt, panel, 19, 4));
    }
}

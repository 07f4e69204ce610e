package hal8999.j80.render;

import static hal8999.j80.render.RenderFixture.BLACK;
import static hal8999.j80.render.RenderFixture.LEFT;
import static hal8999.j80.render.RenderFixture.SOLID;
import static hal8999.j80.render.RenderFixture.WHITE;
import static hal8999.j80.render.RenderFixture.frames;
import static hal8999.j80.render.RenderFixture.shown;
import static org.junit.Assert.assertEquals;

import emu.j80.DisplayPanel;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PC-8001 text display: text VRAM rows with attribute pairs, drawn into the DisplayPanel. */
public class CrtControllerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void drawsTextRowsWithAttributes() throws IOException {
        int[] ram = new int[0x10000];
        CrtController crt = new CrtController(RenderFixture.config(dir, ""), ram);
        DisplayPanel panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        // Row 0: SOLID, LEFT, then LEFT again under a reverse attribute that column 3 ends.
        ram[0xF300] = SOLID;
        ram[0xF301] = LEFT;
        ram[0xF302] = LEFT;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        ram[0xF300 + 82] = 2;
        ram[0xF300 + 83] = 0x04;
        ram[0xF300 + 84] = 3;
        ram[0xF300 + 85] = 0x00;
        // Row 1 (120 bytes further): SOLID in column 0.
        ram[0xF300 + 120] = SOLID;
        frames(crt, 3);

        assertEquals(WHITE, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 7, 15));
        assertEquals(WHITE, shown(crt, panel, 8, 0));
        assertEquals(BLACK, shown(crt, panel, 12, 0));
        assertEquals(BLACK, shown(crt, panel, 16, 0));
        assertEquals(WHITE, shown(crt, panel, 20, 0));
        assertEquals(WHITE, shown(crt, panel, 0, 16));
        assertEquals(BLACK, shown(crt, panel, 24, 0));
    }
}

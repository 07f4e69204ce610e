package hal8999.j80.render;

import static hal8999.j80.render.RenderFixture.BLACK;
import static hal8999.j80.render.RenderFixture.LEFT;
import static hal8999.j80.render.RenderFixture.SOLID;
import static hal8999.j80.render.RenderFixture.WHITE;
import static hal8999.j80.render.RenderFixture.frames;
import static hal8999.j80.render.RenderFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.DisplayPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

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
        // Attribute pairs are column then attribute, from offset 80. Column 2 turns on reverse
        // (0x04) and column 3 sets it back to 0.
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
        ram[0xF300 + 82] = 2;
        ram[0xF300 + 83] = 0x04;
        ram[0xF300 + 84] = 3;
        ram[0xF300 + 85] = 0x00;
        // Row 1 (120 bytes further): SOLID in column 0.
        ram[0xF300 + 120] = SOLID;
        // a PCG pattern write before the first frame, which is drawn in full
        crt.setOutputFlags(0x10);
        frames(crt, 3);

        // Cells are 8 dots wide and 16 lines tall. LEFT lights the left half, and under reverse
        // only the right half.
        assertEquals(WHITE, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 7, 15));
        assertEquals(WHITE, shown(crt, panel, 8, 0));
        assertEquals(BLACK, shown(crt, panel, 12, 0));
        assertEquals(BLACK, shown(crt, panel, 16, 0));
        assertEquals(WHITE, shown(crt, panel, 20, 0));
        assertEquals(WHITE, shown(crt, panel, 0, 16));
        // Column 3 is empty, so it stays dark.
        assertEquals(BLACK, shown(crt, panel, 24, 0));
    }

    private CrtController crt;
    private DisplayPanel panel;
    private final int[] ram = new int[0x10000];

    /** A started PC-8001 display with SOLID in column 0 of the page at 0xF300. */
    private void start(String cfg) throws IOException {
        crt = new CrtController(RenderFixture.config(dir, cfg), ram);
        panel = RenderFixture.panel();
        crt.setDisplay(panel);
        RenderFixture.startText(crt, 0);
        ram[0xF300] = SOLID;
        ram[0xF300 + 80] = 0;
        ram[0xF300 + 81] = 0x00;
    }

    @Test
    public void screenshotWritesThePngOfTheShownFrame() throws IOException {
        start("");
        frames(crt, 2);
        File shots = dir.newFolder("shots");
        // The first shot gets 00.png. Its 640-dot width is 80 columns of 8 dots.
        crt.saveScreenshot(shots);

        BufferedImage png = ImageIO.read(new File(shots, "00.png"));
        assertEquals(640, png.getWidth());
        assertEquals(WHITE, png.getRGB(0, 0));
        assertEquals(BLACK, png.getRGB(8, 0));
        // The next shot takes the next free name.
        crt.saveScreenshot(shots);
        assertTrue(new File(shots, "01.png").isFile());
    }

    @Test
    public void frameSkipDrawsEverySixthFrameAtRateFive() throws IOException {
        start("");
        frames(crt, 2);
        // At rate 5 the next five frames keep the old picture, and the sixth draws the new one.
        crt.setCycleRate(5);
        ram[0xF301] = SOLID;
        frames(crt, 5);
        assertEquals(BLACK, shown(crt, panel, 8, 0));
        frames(crt, 1);
        assertEquals(WHITE, shown(crt, panel, 8, 0));
    }

    @Test
    public void imageMixerMergesTheFlipBanks() throws IOException {
        // FLIP 2 gives two flip banks.
        start("FLIP\t2\n");
        // A second page at 0xE000 with SOLID in column 1 only; moving the DMA there draws it
        // into the other flip bank.
        ram[0xE001] = SOLID;
        ram[0xE000 + 80] = 0;
        ram[0xE000 + 81] = 0x00;
        frames(crt, 2);
        crt.setScrollStart(0x00);
        // The DMA start moves from F300 to E000, and the following frames go to the other flip
        // bank.
        crt.setScrollStart(0xE0);
        frames(crt, 2);
        assertEquals(BLACK, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 8, 0));

        // Mixer #1 keeps the brighter dot of the two banks.
        crt.setSpeed(1);
        assertTrue(crt.composeImage(0));
        assertEquals(WHITE, shown(crt, panel, 0, 0));
        assertEquals(WHITE, shown(crt, panel, 8, 0));
        // Column 2 is empty in both banks, so it stays black after mixing.
        assertEquals(BLACK, shown(crt, panel, 16, 0));
    }
}

package hal8999.j80.render;

import emu.j80.Config;
import emu.j80.DisplayPanel;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JInternalFrame;

import org.junit.rules.TemporaryFolder;

/** Builds what a renderer needs in a test: a Config, a made-up font and a DisplayPanel. */
final class RenderFixture {
    static final int WHITE = 0xFFFFFFFF;
    static final int BLACK = 0xFF000000;

    /** Glyph 0x41 is a solid block, glyph 0x42 lights the left four dots of every row. */
    static final int SOLID = 0x41, LEFT = 0x42;

    private RenderFixture() {
    }

    /** A window stand-in: its content pane takes the border colour and it hears the keys. */
    static final class Owner extends JInternalFrame implements KeyListener {
        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    static Config config(TemporaryFolder dir, String lines) throws IOException {
        File cfg = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(cfg);
        w.write(lines);
        w.close();
        Config config = new Config(cfg, "/res/relay");
        // Glyph c takes bytes c*8 to c*8+7, a byte a row: SOLID starts at 0x41*8 = 520, and all
        // other glyphs stay blank.
        byte[] font = new byte[256 * 8];
        for (int row = 0; row < 8; row++) {
            font[SOLID * 8 + row] = (byte) 0xFF;
            font[LEFT * 8 + row] = (byte) 0xF0;
        }
        File fon = dir.newFile("font.fon");
        FileOutputStream out = new FileOutputStream(fon);
        out.write(font);
        out.close();
        config.romNames[2] = fon.getPath();
        config.romNames[3] = fon.getPath();
        // Neither file is ever written, so both names point at nothing.
        config.crtFiles = new File[] { new File(dir.getRoot(), "none.rgb"),
                new File(dir.getRoot(), "none.512") };
        return config;
    }

    static DisplayPanel panel() {
        return new DisplayPanel(new Owner(), 100);
    }

    /** Runs the display clock, 4 T-states (256 units) a step, until count frames have ended. */
    static void frames(CrtController crt, int count) {
        boolean blank = true;
        // The 100000-step cap is reset at each frame end, so a display that never blanks cannot
        // hang the test.
        for (int n = 0; count > 0 && n < 100000; n++) {
            crt.advanceDots(256);
            boolean now = (crt.getScanState() & 32) != 0;
            // Only entries into blanking count. Because blank starts true, blanking already under
            // way at the start is not counted.
            if (now && !blank) {
                count--;
                n = 0;
            }
            blank = now;
        }
    }

    /** PC-8001 start-up: 80x25 text with 20 attribute pairs a row, DMA from 0xF300. */
    static void startText(CrtController crt, int mode) {
        crt.writeRegisterSelect(0x00);
        crt.writeRegisterData(0xCE);
        crt.writeRegisterData(0x98);
        crt.writeRegisterData(0x07);
        crt.writeRegisterData(0xC0);
        // Mode 0 gives 0x13 and mode 1 gives 0x33.
        crt.writeRegisterData(mode << 5 | 0x13);
        // Low byte, then high: 0xF300.
        crt.setScrollStart(0x00);
        crt.setScrollStart(0xF3);
        crt.setLightPenPort(0x84);
        crt.writeRegisterSelect(0x20);
    }

    /** The pixel shown at (x, y) of the panel's current frame. */
    static int shown(CrtController crt, DisplayPanel panel, int x, int y) {
        // Rows are 640 pixels wide, so (16, 1) is index 656.
        return crt.frameBuffer[panel.getState()][y * 640 + x];
    }
}

package hal8999.j80.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each model built from a cfg the way the program does, running a small ROM program of this
 * test: text on the screen, the clock and VRTC interrupts, a key, the beep, and reset.
 */
public class MemoryBusModelsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The boot count, the VRTC count, the clock count and the key row the program keeps. */
    static final int BOOTS = 0xF0F0, VRTC = 0xF100, CLOCK = 0xF101, KEYS = 0xF102;

    /** A display that keeps the frame buffers the renderer hands it. */
    static final class Screen implements Controller {
        /**
         * Replaced on every init or reuse, so checks always see the latest tables.
         */
        int[][] frames;

        public void initFrames(int[][] tables, int backdrop) {
            frames = tables;
        }

        public void reuseFrames(int[][] tables, int backdrop, int shownFrame) {
            frames = tables;
        }

        /** True when some frame shows dot 16 of row 0 lit and dot 17 not. */
        boolean showsDot() {
            for (int[] f : frames) {
                // Dot 64 stands for the background. Dot 16 must differ from it while dots 17 and
                // 24 match it.
                if (f[16] != f[17] && f[17] == f[64] && f[24] == f[64]) {
                    return true;
                }
            }
            return false;
        }

        /** True when some frame shows the glyph at the top left and a blank cell beside it. */
        boolean showsText() {
            for (int[] f : frames) {
                // Rows are 640 entries apart. Row 2 dot 3 is inside the solid glyph, and row 2 dot
                // 64 lies in a later cell.
                if (f[0] != f[64] && f[2 * 640 + 3] == f[0] && f[2 * 640 + 64] == f[64]) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Z80 code written byte by byte. */
    static final class Rom {
        /**
         * The full 32 KB image is saved, with unwritten bytes left at 0.
         */
        final byte[] b = new byte[0x8000];
        int pc;

        Rom at(int a) {
            pc = a;
            return this;
        }

        Rom db(int... v) {
            for (int x : v) {
                b[pc++] = (byte) x;
            }
            return this;
        }

        Rom out(int port, int v) {
            // LD A,v then OUT (port),A, so A is overwritten.
            return db(0x3E, v, 0xD3, port);
        }

        Rom word(int w) {
            // Low byte first, as the Z80 reads words.
            return db(w & 0xFF, w >>> 8);
        }

        File save(File f) throws IOException {
            FileOutputStream o = new FileOutputStream(f);
            o.write(b);
            o.close();
            return f;
        }
    }

    /**
     * Counts its boots, starts an 80x25 text screen from F300 with glyph 41 in the first cell,
     * beeps (port 40 bit 5), takes IM 2 interrupts (VRTC and clock counted) and copies key row 1
     * to KEYS forever.
     */
    static Rom program(int graphics) {
        Rom r = new Rom();
        // DI, LD SP,F000, JP 0040. The stack grows down from F000, below the cleared area.
        r.db(0xF3, 0x31, 0x00, 0xF0, 0xC3).word(0x0040);
        // vector table at 0100: level 1 (VRTC) and level 2 (clock) count, the others only re-arm
        r.at(0x100);
        for (int i = 0; i < 8; i++) {
            r.word(i == 1 ? 0x200 : i == 2 ? 0x210 : 0x220);
        }
        // PUSH AF, increment the counter, then JP 0221. This joins the shared tail past its own
        // PUSH AF, so AF is pushed only once.
        r.at(0x200).db(0xF5, 0x3A).word(VRTC).db(0x3C, 0x32).word(VRTC).db(0xC3).word(0x221);
        r.at(0x210).db(0xF5, 0x3A).word(CLOCK).db(0x3C, 0x32).word(CLOCK).db(0xC3).word(0x221);
        // Re-arms through port E4, then POP AF, EI, RETI.
        r.at(0x220).db(0xF5).out(0xE4, 0x08).db(0xF1, 0xFB, 0xED, 0x4D);
        r.at(0x40);
        // INC (HL) on BOOTS. F0F0 lies below the cleared F100-FFFF, so the count survives a reset.
        r.db(0x21).word(BOOTS).db(0x34);
        // clear F100-FFFF
        r.db(0x21).word(0xF100).db(0x11).word(0xF101).db(0x01).word(0x0EFF).db(0x36, 0x00, 0xED, 0xB0);
        r.out(0x51, 0x00).out(0x50, 0xCE).out(0x50, 0x98).out(0x50, 0x07).out(0x50, 0xC0)
                .out(0x50, 0x13).out(0x64, 0x00).out(0x64, 0xF3).out(0x68, 0x84).out(0x51, 0x20);
        // Glyph 41 goes to the first cell. The font makes 41 solid.
        r.db(0x3E, 0x41, 0x32).word(0xF300);
        // graphics on, then the leftmost dot of byte 2 of plane 0 (dot 16 of row 0) through the
        // GVRAM window of port 5C: at 8000 on the PC-8001 family, at C000 on the PC-8801
        if (graphics == 1) {
            r.out(0x31, 0x08);
        } else if (graphics == 2) {
            r.out(0x33, 0x80).out(0x31, 0x18);
        } else if (graphics == 3) {
            r.out(0x31, 0x19);
        }
        if (graphics > 0) {
            // 0x80 is the leftmost of a byte's 8 dots, and byte 2 starts at dot 16.
            r.out(0x5C, 0x00).db(0x3E, 0x80, 0x32).word(graphics == 3 ? 0xC002 : 0x8002).out(0x5F, 0x00);
        }
        r.out(0x40, 0x20);
        // I = 01 and IM 2 select the table at 0100. Interrupts are enabled only after the ports
        // are armed.
        r.db(0x3E, 0x01, 0xED, 0x47, 0xED, 0x5E).out(0xE4, 0x08).out(0xE6, 0x03).db(0xFB);
        int loop = r.pc;
        // Java evaluates the receiver chain before the argument, so r.pc is at JR. The offset is
        // from JR + 2: 5 bytes of loop give -7 = 0xF9.
        r.db(0xDB, 0x01, 0x32).word(KEYS).db(0x18, (loop - (r.pc + 2)) & 0xFF);
        return r;
    }

    /** A cfg naming the system, the program as every BASIC ROM and a font with a solid 41. */
    static Config config(TemporaryFolder dir, String system, Rom rom, String more) throws IOException {
        File bin = rom.save(dir.newFile());
        byte[] font = new byte[0x800];
        for (int row = 0; row < 8; row++) {
            // Glyph 41 has 8 rows at 0x41 * 8 = 0x208, all set.
            font[0x41 * 8 + row] = (byte) 0xFF;
        }
        File fon = dir.newFile();
        FileOutputStream o = new FileOutputStream(fon);
        o.write(font);
        o.close();
        File cfg = dir.newFile();
        FileWriter w = new FileWriter(cfg);
        w.write("SOUND\t0\t48000\t1\n");
        if (system != null) {
            w.write("SYSTEM\t" + system + "\n");
        }
        // The same program serves every model's BASIC ROM.
        for (String tag : new String[] { "R_80", "R_88", "R_SR" }) {
            w.write(tag + "\t" + bin.getPath() + "\n");
        }
        w.write("FONT\t" + fon.getPath() + "\n");
        w.write("-PRN\t" + dir.getRoot().getPath() + "\n");
        w.write(more);
        w.close();
        Config config = new Config(cfg, "/res/relay");
        config.crtFiles = new File[] { new File(dir.getRoot(), "none.rgb"),
                new File(dir.getRoot(), "none.512") };
        return config;
    }

    static int peek(MemoryBus m, int addr) {
        // Addresses from F000 up read text RAM when the model has it, otherwise main RAM.
        return (m.textRam != null && addr >= 0xF000 ? m.textRam : m.ram)[addr];
    }

    interface Check {
        boolean done();
    }

    /** Waits up to five seconds for the check to hold. */
    static boolean waitFor(Check c) throws InterruptedException {
        // 500 waits of 10 ms are five seconds, then one last check.
        for (int i = 0; i < 500; i++) {
            if (c.done()) {
                return true;
            }
            Thread.sleep(10);
        }
        return c.done();
    }

    /** graphics: 0 none, 1 the mkII's, 2 the mkIISR's, 3 the PC-8801's. */
    private void runModel(String system, int graphics) throws Exception {
        // Only the graphics models must count VRTC interrupts.
        final boolean vrtc = graphics > 0;
        final MemoryBus m = new MemoryBus(config(dir, system, program(graphics), ""), new ScanMask());
        final Screen screen = new Screen();
        m.build(screen);
        m.start();
        try {
            // The program copies port 01 to KEYS, so this key must clear bit 1 there: 0xFD.
            m.keyboard.pressRawKey(0x0102);
            assertTrue(system + " text", waitFor(new Check() {
                public boolean done() {
                    return screen.showsText();
                }
            }));
            if (graphics > 0) {
                assertTrue(system + " graphics", waitFor(new Check() {
                    public boolean done() {
                        return screen.showsDot();
                    }
                }));
            }
            assertTrue(system + " clock", waitFor(new Check() {
                public boolean done() {
                    return peek(m, CLOCK) > 2 && (!vrtc || peek(m, VRTC) > 2);
                }
            }));
            assertEquals(system + " key", 0xFD, peek(m, KEYS));
            m.pause();
            int sum = 0;
            for (int i = 0; i < 200; i++) {
                // OR keeps any set bit, so a single non-zero sample proves the beep.
                sum |= m.voice.nextSample(5000);
            }
            assertNotEquals(system + " beep", 0, sum);
            // INC (HL) is 8-bit, so the expected count wraps at 0xFF.
            final int boots = peek(m, BOOTS);
            m.resetMachine();
            m.requestResume(null);
            // CLOCK above 0 shows that interrupts run again after the program clears its counters.
            assertTrue(system + " reset", waitFor(new Check() {
                public boolean done() {
                    return peek(m, BOOTS) == ((boots + 1) & 0xFF) && peek(m, CLOCK) > 0;
                }
            }));
        } finally {
            m.quit();
        }
    }

    @Test
    public void pc8001() throws Exception {
        runModel(null, 0);
    }

    @Test
    public void pc8001mkII() throws Exception {
        runModel("PC-8001mkII", 1);
    }

    @Test
    public void pc8001mkIISR() throws Exception {
        // A lower-case name must still select the mkIISR.
        runModel("pc-8001mkiisr", 2);
    }

    @Test
    public void pc8801() throws Exception {
        runModel("PC-8801", 3);
    }

    @Test
    public void pc8801sr() throws Exception {
        runModel("PC-8801mkIISR", 3);
    }

    @Test
    public void pc8801fh() throws Exception {
        runModel("PC-8801FH", 3);
    }

    @Test
    public void pc8801fa() throws Exception {
        runModel("PC-8801FA", 3);
    }

    @Test
    public void diskUnitRunsBesideTheMainCpu() throws Exception {
        // the disk unit's program counts at 4000 for ever
        Rom disk = new Rom();
        // LD HL,4000, INC (HL), JR -3 back to the INC.
        disk.db(0x21, 0x00, 0x40, 0x34, 0x18, 0xFD);
        File dsk = disk.save(dir.newFile());
        final MemoryBus m = new MemoryBus(config(dir, "PC-8801", program(3),
                "DISK\t" + dsk.getPath() + "\nOPTION\t-fdd\n"), new ScanMask());
        m.build(new Screen());
        assertTrue(m.fdc != null && m.diskCpu != null);
        m.start();
        try {
            assertTrue(waitFor(new Check() {
                public boolean done() {
                    return m.diskRam.ram[0x4000] > 20 && peek(m, CLOCK) > 2;
                }
            }));
        } finally {
            m.quit();
        }
    }

    @Test
    public void aTapeTitleNamingAKeyMapLoadsIt() throws Exception {
        File map = dir.newFile("t.key");
        java.nio.file.Files.write(map.toPath(), "600\t2\t1\t255\n".getBytes("US-ASCII"));
        File cas = dir.newFile("t.cas");
        // The key map and the tape are named without a folder, beside the .cas.
        java.nio.file.Files.write(cas.toPath(),
                ("*TITLE\tdemo\n*KEY\t" + map.getName() + "\n*CMT\t" + cas.getName() + "\n").getBytes("US-ASCII"));
        final MemoryBus m = new MemoryBus(config(dir, null, program(0), ""), new ScanMask());
        m.build(new Screen());
        m.start();
        try {
            m.cassette.loadTape(cas, 0);
            // pressHostKey returns true only once the map is loaded, so polling waits for the
            // load.
            assertTrue("host key 600 mapped by the tape's key map", waitFor(new Check() {
                public boolean done() {
                    return m.keyboard.pressHostKey(600);
                }
            }));
        } finally {
            m.quit();
        }
    }
}

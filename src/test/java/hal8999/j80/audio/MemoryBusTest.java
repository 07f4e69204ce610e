/*
 * Exercises parts of MemoryBus one at a time: DIP-switch bytes taken from the cfg's MODE line, the
 * clock interrupt gated by port E6, the mode word written back through MachineSetup, the order in
 * which the sound loop drives its output line, and breakpoints, port watches and stepping loaded
 * from a trace file. The tests that run a machine borrow MemoryBusModelsTest's ROM builder, cfg
 * writer, Screen and waitFor. Each of them calls start and then ends with quit in a finally block,
 * so a failed assertion does not leave the machine running.
 */
package hal8999.j80.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import hal8999.j80.audio.engine.SoundEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemoryBusTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The file name is fixed, so each test may call this only once.
     */
    private Config config(String lines) throws IOException {
        File f = dir.newFile("j80.cfg");
        FileWriter w = new FileWriter(f);
        w.write(lines);
        w.close();
        return new Config(f, "/res/relay");
    }

    @Test
    public void dipSwitchBytesComeFromTheModeLine() throws IOException {
        // bits 1-5 = 0x0A, bit 11 set, bits 12-17 = 0x0F, bit 6 and bit 9 clear
        MemoryBus bus = new MemoryBus(config("MODE\t0x0F80A\n"), new ScanMask());
        assertEquals(0xCB, bus.readPort30());
        assertEquals(0x0F, bus.readPort31());
    }

    @Test
    public void clockInterruptOnlyWhilePortE6Allows() throws IOException {
        ScanMask irq = new ScanMask();
        MemoryBus bus = new MemoryBus(config(""), irq);
        // Mode 8 opens the interrupt window, since ScanMaskTest shows that no level is flagged
        // without it.
        irq.setMode(8);
        bus.writePortE6(0);
        // With E6 at 0 the clock still counts its tick but raises no interrupt.
        assertEquals(1, bus.advanceClock(MemoryBus.CLOCK_PERIOD));
        assertFalse(irq.isFlagged());
        bus.writePortE6(1);
        // One unit short of the period gives no tick, and the single remaining unit then completes
        // it, so the partial count carries over between calls.
        assertEquals(0, bus.advanceClock(MemoryBus.CLOCK_PERIOD - 1));
        assertFalse(irq.isFlagged());
        assertEquals(1, bus.advanceClock(1));
        assertTrue(irq.isFlagged());
        // level 2 gives vector offset 4
        assertEquals(4, irq.consumeFlag());
    }

    @Test
    public void setupUnitWritesTheModeWordBack() throws IOException {
        Config cfg = config("MODE\t0x12345\n");
        MemoryBus bus = new MemoryBus(cfg, new ScanMask());
        MachineSetup setup = new MachineSetup(cfg, bus, null);
        setup.init(false);
        setup.sendMode(0xA0);
        // & binds tighter than |, so the low 18 bits (0x12345) are kept and bit 19 is added,
        // giving 0x92345.
        assertEquals(0x12345 & 0x3FFFF | 0x80000, bus.getMode());
    }

    /** An output line that notes whether it was started before the loop first played into it. */
    private static final class Line extends SoundEngine {
        /**
         * volatile, so the test thread that polls played sees writes made by the thread running
         * the engine.
         */
        volatile boolean started, played, startedBeforePlay;

        Line(Config c) {
            super(c);
            enabled = true;
        }

        protected void reset() {
        }

        public void exit() {
        }

        public void prepare() {
            started = false;
        }

        public boolean isFinished() {
            // started ends up true only if isFinished ran after the last prepare.
            started = true;
            return true;
        }

        public void seek(int units) {
        }

        public void execute() throws InterruptedException {
            if (!played) {
                startedBeforePlay = started;
                played = true;
            }
            // The sleep keeps the loop from spinning while the test waits.
            Thread.sleep(1);
        }

        public void setVolume(int volume) {
        }
    }

    @Test
    public void theSoundLineIsStartedBeforeTheFirstPlay() throws Exception {
        MemoryBus m = new MemoryBus(MemoryBusModelsTest.config(dir, null, MemoryBusModelsTest.program(0), ""),
                new ScanMask());
        m.build(new MemoryBusModelsTest.Screen());
        final Line line = new Line(m.config);
        // Swapped in after build and before start, so the running loop drives this line.
        m.engine = line;
        m.start();
        try {
            assertTrue(MemoryBusModelsTest.waitFor(new MemoryBusModelsTest.Check() {
                public boolean done() {
                    return line.played;
                }
            }));
            assertTrue(line.startedBeforePlay);
        } finally {
            m.quit();
        }
    }

    /**
     * A loop that counts in A, writes it to port FE and calls a subroutine: 0003 INC A, 0004
     * OUT (FE),A, 0006 CALL 0010, 0009 JR 0003; 0010 NOP, 0011 RET.
     */
    private MemoryBus tracedMachine(String dbg) throws Exception {
        MemoryBusModelsTest.Rom rom = new MemoryBusModelsTest.Rom();
        rom.db(0xF3, 0x3E, 0x00, 0x3C, 0xD3, 0xFE, 0xCD, 0x10, 0x00, 0x18, 0xF8);
        rom.at(0x10).db(0x00, 0xC9);
        MemoryBus m = new MemoryBus(MemoryBusModelsTest.config(dir, null, rom, ""), new ScanMask());
        m.build(new MemoryBusModelsTest.Screen());
        File f = dir.newFile("trace.dbg");
        FileWriter w = new FileWriter(f);
        w.write(dbg);
        w.close();
        m.loadDebugFile(f);
        return m;
    }

    private static boolean pausedAt(final MemoryBus m, final int pc) throws InterruptedException {
        return MemoryBusModelsTest.waitFor(new MemoryBusModelsTest.Check() {
            public boolean done() {
                // Register 0 is compared with the program counter the break should leave.
                return m.isPaused() && m.cpu.getRegister(0) == pc;
            }
        });
    }

    @Test
    public void breakpointStopsAndPortWatchLogs() throws Exception {
        // A ';' line and a trailing '//' note must be accepted; BREAK names the CALL at 0006, and
        // OUT watches port FE on the main CPU.
        MemoryBus m = tracedMachine("; the call\nBREAK 0 0006\nOUT main 0xFE   // watch only\n");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            m.start();
            // the break comes after the CALL has run
            assertTrue(pausedAt(m, 0x10));
            // Register 4 counts the INC A passes, so it holds 1 after the first pass.
            assertEquals(1, m.cpu.getRegister(4));
        } finally {
            System.setOut(out);
            m.quit();
        }
        String text = log.toString();
        // (?s) lets .* cross line breaks, so the watched OUT at 0004 may appear anywhere in the
        // log.
        assertTrue(text, text.matches("(?s).*main : 0004 : OUT[^\\n]*FE.*"));
        assertTrue(text, text.contains("BREAK 0010"));
        assertFalse(m.isRunning());
    }

    @Test
    public void stepsOneInstructionOrOverTheCall() throws Exception {
        // The address is written as 6 here; the test expects it to act like 0006.
        MemoryBus m = tracedMachine("BREAK 0 6\n");
        m.start();
        try {
            assertTrue(pausedAt(m, 0x10));
            // Step mode 0 runs just the NOP at 0010.
            m.debugStep(0);
            assertTrue(pausedAt(m, 0x11));
            // run on to the address after the last CALL: the RET is logged there
            m.debugStep(2);
            assertTrue(pausedAt(m, 0x09));
            // Resuming runs one more pass of the loop up to the break, so A is now 2.
            m.togglePause();
            assertTrue(pausedAt(m, 0x10));
            assertEquals(2, m.cpu.getRegister(4));
            // no trace file: the machine runs on
            m.loadDebugFile(null);
            m.togglePause();
            assertTrue(MemoryBusModelsTest.waitFor(new MemoryBusModelsTest.Check() {
                public boolean done() {
                    return m.cpu.getRegister(4) > 10;
                }
            }));
        } finally {
            m.quit();
        }
    }
}

/*
 * Runs the Z80 core against a flat 64K RAM and a port log. It checks single instructions from a
 * table of before and after states, a whole program that halts and takes a mode 2 interrupt, the
 * delay of one instruction after EI, and the tracer's breakpoint stop. Register ids are the
 * indexes into NAMES, and execute reports time in units of 64 per T-state.
 */
package hal8999.bitio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class CpuTest {

    /**
     * The position of each name is the id passed to setRegister and getRegister: 0 is PC, 1 SP, 4
     * A, 5 F, and the register pairs start at 16.
     */
    private static final String[] NAMES = {
        "PC", "SP", "I", "R", "A", "F", "B", "C", "D", "E", "H", "L",
        "IXh", "IXl", "IYh", "IYl", "AF", "BC", "DE", "HL", "IX", "IY",
    };

    private final int[] ram = new int[0x10000];
    /**
     * Input values are indexed by the full 16-bit port; for example IN A,(FE) with A=12 reads
     * inputs[12FE].
     */
    private final int[] inputs = new int[0x10000];
    private final StringBuffer outputs = new StringBuffer();

    private final BusAccess bus = new BusAccess() {
        protected int readDirect(int addr) { return ram[addr]; }
        protected int read(int addr) { return ram[addr]; }
        protected void write(int addr, int value) { ram[addr] = value; }
        protected void flushPending() {}
        protected void lockBus() {}
        protected void releaseBus() {}
    };

    private final BitChannel io = new BitChannel() {
        protected int read(int port) { return inputs[port]; }
        protected void write(int port, int value) {
            // Each write is logged as PPPP:VV plus a space, so OUT (56),A with A=34 appears as
            // 3456:34, with A as the high port byte.
            outputs.append(String.format("%04X:%02X ", port, value));
        }
    };

    /** Answers with a fixed vector and counts the RETIs, as ScanMask does with its levels. */
    private static final class Requests extends ToggleState {
        int vector, flushes;
        Requests(int vector) { this.vector = vector; }
        /**
         * Taking the request clears the flag and gives the CPU the fixed byte, used as the mode 2
         * vector or, in mode 0, as the instruction.
         */
        protected int consumeFlag() { flag = false; return vector; }
        protected void onFlush() { flushes++; }
    }

    private void load(int addr, String hex) {
        for (String s : hex.trim().split(" +")) ram[addr++] = Integer.parseInt(s, 16);
    }

    /**
     * An unknown name throws, so a typo in ROWS fails instead of setting the wrong register.
     */
    private static int kind(String name) {
        for (int k = 0; k < NAMES.length; k++) if (NAMES[k].equals(name)) return k;
        throw new IllegalArgumentException(name);
    }

    /**
     * Each row: the state before ("A=7F", "M8000=34" memory, "IN12FE=77" port input), the code at
     * 0, and the state once PC has left the code ("OUT=..." the port writes, "T=" the T-states).
     */
    private static final String[][] ROWS = {
        // flags
        {"A=7F F=00", "C6 01", "A=80 F=94"},
        {"A=00 F=00", "D6 01", "A=FF F=BB"},
        {"A=30 F=00", "FE 08", "A=30 F=1A"},
        {"A=7F F=01", "3C", "A=80 F=95"},
        {"A=80 F=00", "3D", "A=7F F=3E"},
        {"A=15 F=00", "C6 27 27", "A=42 F=14"},
        {"A=42 F=00", "D6 15 27", "A=27 F=26"},
        {"A=99 F=00", "C6 01 27", "A=00 F=55"},
        {"HL=7FFF BC=0000 F=01", "ED 4A", "HL=8000 F=94 T=15"},
        {"HL=0000 DE=0001 F=00", "ED 52", "HL=FFFF F=BB"},
        {"HL=0FFF BC=0001 F=C5", "09", "HL=1000 F=D4"},
        {"A=80 F=00", "CB 7F", "F=90"},
        {"A=80 F=01", "CB 47", "F=55"},
        {"A=81 F=C4", "07", "A=03 F=C5"},
        {"B=80 F=00", "CB 30", "B=01 F=01"},
        {"A=80 F=00", "ED 44", "A=80 F=87"},
        {"A=5A F=01", "3F", "F=18"},
        {"A=12 HL=8000 M8000=34 F=00", "ED 6F", "A=13 M8000=42 F=00"},
        // block instructions and ports
        {"HL=8000 DE=9000 BC=0003 M8000=11 M8001=22 M8002=33 A=00 F=00", "ED B0",
            "HL=8003 DE=9003 BC=0000 M9000=11 M9001=22 M9002=33 F=20 T=58"},
        {"HL=8002 DE=9002 BC=0003 M8000=11 M8001=22 M8002=33", "ED B8",
            "HL=7FFF DE=8FFF BC=0000 M9000=11 M9002=33"},
        {"A=22 HL=8000 BC=0005 M8000=11 M8001=22 F=00", "ED B1", "HL=8002 BC=0003 F=46"},
        {"HL=8000 BC=0210 M8000=AA M8001=BB", "ED B3", "B=00 HL=8002 OUT=0110:AA_0010:BB"},
        {"HL=8000 BC=0210 IN0210=5A IN0110=A5", "ED B2", "B=00 M8000=5A M8001=A5"},
        {"A=12 IN12FE=77", "DB FE", "A=77"},
        {"A=34", "D3 56", "OUT=3456:34"},
        {"BC=0305 IN0305=80 F=01", "ED 78", "A=80 F=81"},
        // IX and IY
        {"IX=8000", "DD 36 05 42", "M8005=42 T=19"},
        {"IY=8010 M800E=99", "FD 7E FE", "A=99 T=19"},
        {"IX=8000 M8001=7F F=00", "DD 34 01", "M8001=80 F=94 T=23"},
        {"IX=8000 M8002=00", "DD CB 02 C6", "M8002=01 T=23"},
        {"IY=8000 M7FFF=FF", "FD CB FF 80", "M7FFF=FE B=FE"},
        {"IX=1234 A=01", "DD 26 56 DD 85", "IX=5634 A=35"},
        {"IX=8000 H=00 M8003=77", "DD 66 03", "H=77 IX=8000"},
        {"IX=1234 SP=8000 M8000=78 M8001=56", "DD E3", "IX=5678 M8000=34 M8001=12 T=23"},
        {"IX=0800 F=00", "DD 29", "IX=1000 F=10"},
        {"IX=8000 M8004=08 F=00", "DD CB 04 5E", "F=10 T=20"},
    };

    @Test
    public void instructionsSetRegistersFlagsMemoryAndPorts() {
        for (String[] row : ROWS) {
            Arrays.fill(ram, 0);
            outputs.setLength(0);
            Cpu cpu = new Cpu("t", bus, io, null);
            // end is the byte length of the code; stepping stops once PC reaches it, or after 100
            // steps, which leaves room for the repeating block instructions.
            int end = row[1].trim().split(" +").length;
            load(0, row[1]);
            for (String s : row[0].split(" ")) {
                String[] kv = s.split("=");
                int v = Integer.parseInt(kv[1], 16);
                if (kv[0].startsWith("M")) ram[Integer.parseInt(kv[0].substring(1), 16)] = v;
                else if (kv[0].startsWith("IN")) inputs[Integer.parseInt(kv[0].substring(2), 16)] = v;
                else cpu.setRegister(kind(kv[0]), v);
            }
            int units = 0;
            for (int n = 0; cpu.getRegister(0) < end && n < 100; n++) units += cpu.execute(1);
            // Worked checks: A=7F plus 01 gives 80 with F=94, which is S 80 + H 10 + P/V 04; LDIR
            // over 3 bytes takes 21+21+16 = 58 T-states, compared as 58*64 units.
            for (String s : row[2].split(" ")) {
                String[] kv = s.split("=");
                String what = row[1] + " " + kv[0];
                // Expected OUT values put _ between writes; swapping it for a space and adding the
                // trailing space matches the log format.
                if (kv[0].equals("OUT")) assertEquals(what, kv[1].replace('_', ' ') + " ", outputs.toString());
                else if (kv[0].equals("T")) assertEquals(what, Integer.parseInt(kv[1]) * 64, units);
                else if (kv[0].startsWith("M"))
                    assertEquals(what, Integer.parseInt(kv[1], 16), ram[Integer.parseInt(kv[0].substring(1), 16)]);
                else assertEquals(what, Integer.parseInt(kv[1], 16), cpu.getRegister(kind(kv[0])));
            }
        }
    }

    @Test
    public void programRunsHaltsAndTakesModeTwoInterrupt() {
        load(0x0000, "31 00 F0 3E 80 ED 47 ED 5E 06 05 AF 80 10 FD 32 00 90 FB 76 D3 20 F3 76");
        // The handler at 0100 pushes AF, writes 55 to port 10, pops AF, then runs EI and RETI, and
        // onFlush counts that RETI.
        load(0x0100, "F5 3E 55 D3 10 F1 FB ED 4D");
        // Mode 2 vector: I=80 with the requester's byte 06 selects the word at 8006, which holds
        // 0100.
        load(0x8006, "00 01");
        Requests irq = new Requests(6);
        Cpu cpu = new Cpu("main", bus, io, irq);
        cpu.execute(100000);
        assertTrue(cpu.isHalted());
        assertEquals(0x13, cpu.getRegister(0));
        assertEquals(15, ram[0x9000]);
        irq.setFlag(0);
        cpu.execute(100000);
        // The high port bytes come from A: 55 inside the handler, then the restored 0F (15) for
        // OUT (20).
        assertEquals("5510:55 0F20:0F ", outputs.toString());
        assertEquals(1, irq.flushes);
        // The interrupt pushed the return address 0014, the instruction after the first HALT, at
        // EFFE, and SP is back at F000.
        assertEquals(0x14, ram[0xEFFE] | ram[0xEFFF] << 8);
        assertEquals(0xF000, cpu.getRegister(1));
        assertEquals(0x17, cpu.getRegister(0));
        assertTrue(cpu.isNmi());
    }

    @Test
    public void interruptWaitsOneInstructionAfterEi() {
        // EI, NOP, NOP with a request already pending, in modes 1 and 0 (RST 28 from the requester)
        for (int mode = 0; mode < 2; mode++) {
            Arrays.fill(ram, 0);
            load(0, mode == 1 ? "ED 56 FB 00 00" : "ED 46 FB 00 00");
            Requests irq = new Requests(0xEF);
            Cpu cpu = new Cpu("t", bus, io, irq);
            cpu.setRegister(1, 0x9000);
            irq.setFlag(0);
            // The first two steps run IM and EI; the pending request is not taken right after EI.
            cpu.execute(1);
            cpu.execute(1);
            assertEquals(3, cpu.getRegister(0));
            assertTrue(cpu.isInterruptEnabled());
            // The NOP after EI still runs and moves PC to 4 before the request is accepted on the
            // next step.
            cpu.execute(1);
            assertEquals(4, cpu.getRegister(0));
            int used = cpu.execute(1);
            // Vector EF is RST 28H, the mode 0 target, while mode 1 goes to 0038; acceptance costs
            // 13 T-states and pushes return address 4 below SP 9000.
            assertEquals(mode == 1 ? 0x38 : 0x28, cpu.getRegister(0));
            assertEquals(13 * 64, used);
            assertEquals(4, ram[0x8FFE] | ram[0x8FFF] << 8);
            assertFalse(cpu.isInterruptEnabled());
        }
    }

    @Test
    public void tracerLogsAndStopsAtExecutionBreakpoint() {
        load(0, "3E 12 3C 00 00 00");
        Cpu cpu = new Cpu("main", bus, io, null);
        Z80Disassembler tracer = cpu.getTracer();
        tracer.setDebug(true);
        // With these tracer settings the run executes LD A,12 (7 T) and INC A (4 T), then stops
        // with PC at 3.
        tracer.setRegisterValue(3, 0x0002, 1);
        PrintStream saved = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture the trace log, and the finally block
        // restores it even if execute throws.
        System.setOut(new PrintStream(text, true));
        int used;
        try {
            used = cpu.execute(1000000);
        } finally {
            System.setOut(saved);
        }
        assertTrue(cpu.isStopped());
        assertEquals((7 + 4) * 64, used);
        assertEquals(3, cpu.getRegister(0));
        assertEquals(0x13, cpu.getRegister(4));
        assertEquals(3, tracer.getPosition());
        String log = text.toString();
        assertTrue(log, log.contains("INC  A:$12") && log.contains("A<-$13"));
        // Only the INC at 0002 is logged, with its operand 12 and result 13; the LD before it is
        // not logged.
        assertFalse(log, log.contains("LD   A"));
    }
}

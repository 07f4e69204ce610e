package hal8999.bitio;

/**
 * Z80 processor of one machine. Opcode and prefix bytes are fetched through BusAccess.readDirect,
 * operands and data go through read/write, IN and OUT reach the BitChannel with the full 16-bit
 * port address (B or A in the high byte), and maskable requests come from a ToggleState.
 * <p>
 * Time is counted in bus units, the unit the memories use for their waits: one T-state is
 * 64 units at 4 MHz and 32 units at 8 MHz (setStateUnits). The memory's own waits are not seen
 * here (takeWaitCycles is on the concrete memories), so the machine loop adds them to what
 * execute returns.
 * <p>
 * While the tracer has debug on, each instruction runs through its recording wrappers and is
 * handed to Z80Disassembler.decodeInstruction; a watch or interrupt-level hit stops execute.
 */
public final class Cpu {

    private static final int FLAG_C = 0x01, FLAG_N = 0x02, FLAG_PV = 0x04, FLAG_X = 0x08;
    private static final int FLAG_H = 0x10, FLAG_Y = 0x20, FLAG_Z = 0x40, FLAG_S = 0x80;
    private static final int FLAGS_XY = FLAG_X | FLAG_Y;
    private static final int FLAGS_SZP = FLAG_S | FLAG_Z | FLAG_PV;

    /** S, Z and the two undocumented bits of every byte value. */
    private static final int[] SZ_TABLE = new int[256];
    /** SZ_TABLE with the parity of the value in P/V. */
    private static final int[] SZP_TABLE = new int[256];

    /**
     * T-states of the unprefixed opcodes. Conditional instructions hold the not-taken time; the
     * taken branch adds its extra. The prefixes 0xcb, 0xdd, 0xed and 0xfd hold 0: their own tables
     * or the prefix code count them.
     */
    private static final int[] STATES = new int[] {
        4, 10,  7,  6,  4,  4,  7,  4,  4, 11,  7,  6,  4,  4,  7,  4,
        8, 10,  7,  6,  4,  4,  7,  4, 12, 11,  7,  6,  4,  4,  7,  4,
        7, 10, 16,  6,  4,  4,  7,  4,  7, 11, 16,  6,  4,  4,  7,  4,
        7, 10, 13,  6, 11, 11, 10,  4,  7, 11, 13,  6,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        7,  7,  7,  7,  7,  7,  4,  7,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        4,  4,  4,  4,  4,  4,  7,  4,  4,  4,  4,  4,  4,  4,  7,  4,
        5, 10, 10, 10, 10, 11,  7, 11,  5, 10, 10,  0, 10, 17,  7, 11,
        5, 10, 10, 11, 10, 11,  7, 11,  5,  4, 10, 11, 10,  0,  7, 11,
        5, 10, 10, 19, 10, 11,  7, 11,  5,  4, 10,  4, 10,  0,  7, 11,
        5, 10, 10,  4, 10, 11,  7, 11,  5,  6, 10,  4, 10,  0,  7, 11,
    };

    static {
        for (int v = 0; v < 256; v++) {
            int sz = (v & (FLAG_S | FLAGS_XY)) | (v == 0 ? FLAG_Z : 0);
            SZ_TABLE[v] = sz;
            SZP_TABLE[v] = sz | ((Integer.bitCount(v) & 1) == 0 ? FLAG_PV : 0);
        }
    }

    private final BusAccess memory;
    private final BitChannel ports;
    private final ToggleState irq;
    private final Z80Disassembler tracer;

    /** The memory and ports in use: the plain ones, or the tracer's wrappers while tracing. */
    private BusAccess mem;
    private BitChannel io;

    private int a, f, b, c, d, e, h, l;
    private int ix, iy, sp, pc;
    private int af2, bc2, de2, hl2;
    /**
     * Each opcode fetch bumps r, and only its low 7 bits are read. Bit 7 of R is kept apart in r7,
     * so the counter may run past 0x7F without changing it.
     */
    private int i, r, r7;
    /** The hidden address latch; BIT n,(HL) shows its high byte in the undocumented flags. */
    private int wz;
    private boolean iff1, iff2;
    private int im;
    private boolean halted;
    /** Set by EI: no maskable interrupt before the next instruction has run. */
    private boolean eiDelay;
    /** Set by a prefix that was followed by another prefix: no interrupt may split them. */
    private boolean prefixDelay;
    /** 0 for HL, 1 for IX, 2 for IY: the register pair the current instruction works on. */
    private int xy;
    /** T-states of the current instruction. */
    private int states;
    private int stateUnits = 64;
    private boolean stopped;

    public Cpu(String id, BusAccess memory, BitChannel ports, ToggleState irq) {
        this.memory = memory;
        this.ports = ports;
        this.irq = irq;
        this.mem = memory;
        this.io = ports;
        this.tracer = new Z80Disassembler(id, this, memory, ports);
        reset();
    }

    public final Z80Disassembler getTracer() {
        return tracer;
    }

    /**
     * The RESET line: PC, I and R to 0, interrupts off in mode 0, AF and SP to 0xFFFF, halt
     * dropped. The other registers keep their values.
     */
    public final void reset() {
        pc = 0;
        i = r = r7 = 0;
        a = f = 0xff;
        sp = 0xffff;
        iff1 = iff2 = false;
        im = 0;
        halted = false;
        eiDelay = prefixDelay = false;
        wz = 0;
    }

    /** Units per T-state: 64 at 4 MHz, 32 at 8 MHz. */
    public final void setStateUnits(int units) {
        stateUnits = units;
    }

    /**
     * Runs instructions until at least the given number of units have been used and returns the
     * units used, which may run past the budget by the rest of the last instruction. While
     * tracing, a hit stops early: isStopped() then tells so and the tracer's position holds the PC.
     */
    public final int execute(final int cycles) {
        // The budget is checked only between steps, so a long instruction or an interrupt can
        // carry used past cycles; the caller gets the true count.
        int used = 0;
        stopped = false;
        // The debug flag is read once per call, so switching tracing takes effect at the next
        // execute.
        if (tracer.isDebugEnabled()) {
            while (used < cycles && !stopped) {
                used += traceStep(false);
            }
        } else {
            while (used < cycles) {
                used += runStep();
            }
        }
        return used;
    }

    /** One instruction (or interrupt acceptance) through the tracer, always logged; returns units. */
    public final int step() {
        stopped = false;
        return traceStep(true);
    }

    /** True when the last execute or step ended on a watch, breakpoint or interrupt-level hit. */
    public final boolean isStopped() {
        return stopped;
    }

    /** Tells the tracer whether the machine runs (position -2) or is paused (position -1). */
    public final void setRunning(boolean running) {
        tracer.setRunning(running);
    }

    /**
     * Passes a step-over choice to the tracer: -1 clears it, 0 logs every line, 1 to 3 go on until
     * the address after the last HALT/block instruction, CALL/RST or loop branch.
     */
    public final void traceUntil(int line) {
        tracer.updateState(line);
    }

    public final boolean isHalted() {
        return halted;
    }

    public final boolean isInterruptEnabled() {
        return iff1;
    }

    /** True while halted with interrupts off: only an NMI (or a PC edit) ends that halt. */
    public final boolean isNmi() {
        return halted && !iff1;
    }

    /**
     * Register numbers as the tracer and the register panel use them: 0 PC, 1 SP, 2 I, 3 R, 4 A,
     * 5 F, 6 B, 7 C, 8 D, 9 E, 10 H, 11 L, 12 IXh, 13 IXl, 14 IYh, 15 IYl, 16 AF, 17 BC, 18 DE,
     * 19 HL, 20 IX, 21 IY, 25 AF', 26 BC', 27 DE', 28 HL'.
     */
    public final int getRegister(int kind) {
        switch (kind) {
        case 0: return pc;
        case 1: return sp;
        case 2: return i;
        // After LD R,A with A=0x80 and three more fetches, R reads 0x83.
        case 3: return (r & 0x7f) | r7;
        case 4: return a;
        case 5: return f;
        case 6: return b;
        case 7: return c;
        case 8: return d;
        case 9: return e;
        case 10: return h;
        case 11: return l;
        case 12: return ix >>> 8;
        case 13: return ix & 0xff;
        case 14: return iy >>> 8;
        case 15: return iy & 0xff;
        case 16: return a << 8 | f;
        case 17: return b << 8 | c;
        case 18: return d << 8 | e;
        case 19: return h << 8 | l;
        case 20: return ix;
        case 21: return iy;
        case 25: return af2;
        case 26: return bc2;
        case 27: return de2;
        case 28: return hl2;
        default: throw new IllegalArgumentException("register " + kind);
        }
    }

    /** Sets a register by the numbers of getRegister. A PC edit also ends a halt. */
    public final void setRegister(int kind, int v) {
        switch (kind) {
        case 0: pc = v & 0xffff; halted = false; break;
        case 1: sp = v & 0xffff; break;
        case 2: i = v & 0xff; break;
        // Bit 7 goes to r7 so that later fetch counts never change it.
        case 3: r = v & 0x7f; r7 = v & 0x80; break;
        case 4: a = v & 0xff; break;
        case 5: f = v & 0xff; break;
        case 6: b = v & 0xff; break;
        case 7: c = v & 0xff; break;
        case 8: d = v & 0xff; break;
        case 9: e = v & 0xff; break;
        case 10: h = v & 0xff; break;
        case 11: l = v & 0xff; break;
        case 12: ix = (v & 0xff) << 8 | (ix & 0xff); break;
        case 13: ix = (ix & 0xff00) | (v & 0xff); break;
        case 14: iy = (v & 0xff) << 8 | (iy & 0xff); break;
        case 15: iy = (iy & 0xff00) | (v & 0xff); break;
        case 16: a = (v >>> 8) & 0xff; f = v & 0xff; break;
        case 17: b = (v >>> 8) & 0xff; c = v & 0xff; break;
        case 18: d = (v >>> 8) & 0xff; e = v & 0xff; break;
        case 19: h = (v >>> 8) & 0xff; l = v & 0xff; break;
        case 20: ix = v & 0xffff; break;
        case 21: iy = v & 0xffff; break;
        case 25: af2 = v & 0xffff; break;
        case 26: bc2 = v & 0xffff; break;
        case 27: de2 = v & 0xffff; break;
        case 28: hl2 = v & 0xffff; break;
        default: throw new IllegalArgumentException("register " + kind);
        }
    }

    //#==========================================================
    //# Step
    //#==========================================================

    /** One instruction, halt cycle or interrupt acceptance on the plain bus; returns units. */
    private int runStep() {
        states = 0;
        // The EI and prefix delays each hold off one step only. They are cleared whenever the step
        // is not an interrupt acceptance.
        if (iff1 && !eiDelay && !prefixDelay && irq != null && irq.isFlagged()) {
            acceptInterrupt();
        } else {
            eiDelay = prefixDelay = false;
            if (halted) {
                haltCycle();
            } else {
                executeOne();
            }
        }
        // A 4 T-state NOP is 256 units at 4 MHz and 128 at 8 MHz.
        return states * stateUnits;
    }

    /**
     * The same as runStep through the tracer's wrappers: registers before the step, configure,
     * the step, decodeInstruction. Halt cycles are not decoded.
     */
    private int traceStep(boolean log) {
        final Z80Disassembler t = tracer;
        // The snapshot is taken before the step, so the tracer sees the values the instruction
        // started from.
        final int[] regs = t.registers;
        regs[0] = pc;
        regs[1] = sp;
        regs[2] = i;
        regs[3] = (r & 0x7f) | r7;
        regs[4] = a;
        regs[5] = f;
        regs[6] = b;
        regs[7] = c;
        regs[8] = d;
        regs[9] = e;
        regs[10] = h;
        regs[11] = l;
        regs[12] = ix >>> 8;
        regs[13] = ix & 0xff;
        regs[14] = iy >>> 8;
        regs[15] = iy & 0xff;
        // The tracer's wrappers stand in for the bus during this one step. The finally puts the
        // plain ones back even when the step throws.
        mem = t.opcodeReader;
        io = t.portReader;
        try {
            states = 0;
            if (iff1 && !eiDelay && !prefixDelay && irq != null && irq.isFlagged()) {
                t.configure(iff1, im);
                acceptInterrupt();
                t.decodeInstruction(log);
            } else {
                t.configure(iff1, -1);
                eiDelay = prefixDelay = false;
                if (halted) {
                    haltCycle();
                } else {
                    executeOne();
                    t.decodeInstruction(log);
                }
            }
            // Any nonzero tracer command ends execute early through stopped.
            if (t.getCommand() != 0) {
                stopped = true;
            }
        } finally {
            mem = memory;
            io = ports;
        }
        return states * stateUnits;
    }

    /** A halted CPU runs NOP cycles at the HALT: R counts on and the bus stays free for DMA. */
    private void haltCycle() {
        r++;
        states = 4;
        mem.flushPending();
    }

    private void leaveHalt() {
        if (halted) {
            halted = false;
            // HALT left PC on itself. Stepping past it here makes the pushed return address the
            // instruction after the HALT.
            pc = (pc + 1) & 0xffff;
        }
    }

    /**
     * Maskable interrupt: the acknowledge cycle, PC pushed high byte first, then by mode. Mode 0
     * runs the byte from the requester when it is an RST; any other byte acts as a NOP. Mode 2
     * reads the handler address at I * 256 + the byte, low byte first.
     */
    private void acceptInterrupt() {
        leaveHalt();
        r++;
        iff1 = iff2 = false;
        mem.lockBus();
        int v = irq.consumeFlag() & 0xff;
        switch (im) {
        case 0:
            // Only an RST byte (11xxx111) is run, and its bits 3-5 give the target: 0xFF goes to
            // 0x38.
            if ((v & 0xc7) == 0xc7) {
                push(pc);
                pc = v & 0x38;
                states = 13;
            } else {
                states = 6;
            }
            break;
        case 1:
            push(pc);
            pc = 0x38;
            states = 13;
            break;
        default:
            push(pc);
            // The vector comes from I*256 plus the bus byte: I=0x80 with byte 0xFE reads 0x80FE
            // and 0x80FF.
            pc = readWord(i << 8 | v);
            states = 19;
            break;
        }
        // WZ takes the new PC in every mode, including the NOP-like mode 0 case.
        wz = pc;
    }

    //#==========================================================
    //# Bus
    //#==========================================================

    private int fetchOpcode() {
        // Opcode and prefix bytes use readDirect and count R; operand bytes use read and do not.
        int op = mem.readDirect(pc) & 0xff;
        pc = (pc + 1) & 0xffff;
        r++;
        return op;
    }

    private int fetchByte() {
        int v = mem.read(pc) & 0xff;
        pc = (pc + 1) & 0xffff;
        return v;
    }

    private int fetchWord() {
        int lo = fetchByte();
        return fetchByte() << 8 | lo;
    }

    private int readByte(int addr) {
        return mem.read(addr) & 0xff;
    }

    private int readWord(int addr) {
        int lo = mem.read(addr & 0xffff) & 0xff;
        // Each byte address wraps on its own, so a word at 0xFFFF takes its high byte from 0x0000.
        return (mem.read((addr + 1) & 0xffff) & 0xff) << 8 | lo;
    }

    private void writeByte(int addr, int v) {
        mem.write(addr, v & 0xff);
    }

    private void writeWord(int addr, int v) {
        mem.write(addr, v & 0xff);
        mem.write((addr + 1) & 0xffff, (v >>> 8) & 0xff);
    }

    /** High byte to SP-1 first, then the low byte to SP-2. */
    private void push(int v) {
        // Each step wraps SP: a push with SP=0x0001 writes 0x0000, then 0xFFFF.
        sp = (sp - 1) & 0xffff;
        mem.write(sp, (v >>> 8) & 0xff);
        sp = (sp - 1) & 0xffff;
        mem.write(sp, v & 0xff);
    }

    private int pop() {
        int lo = mem.read(sp) & 0xff;
        sp = (sp + 1) & 0xffff;
        int hi = mem.read(sp) & 0xff;
        sp = (sp + 1) & 0xffff;
        return hi << 8 | lo;
    }

    private int in(int port) {
        return io.read(port) & 0xff;
    }

    private void out(int port, int v) {
        io.write(port, v);
    }

    //#==========================================================
    //# Registers
    //#==========================================================

    /** 8-bit register by field: 0 B, 1 C, 2 D, 3 E, 4 H, 5 L, 7 A; with halves, H/L become IXh/IXl or IYh/IYl. */
    private int getReg(int n, boolean halves) {
        switch (n) {
        case 0: return b;
        case 1: return c;
        case 2: return d;
        case 3: return e;
        // With halves, fields 4 and 5 follow xy.
        case 4: return !halves || xy == 0 ? h : (xy == 1 ? ix : iy) >>> 8;
        case 5: return !halves || xy == 0 ? l : (xy == 1 ? ix : iy) & 0xff;
        default: return a;
        }
    }

    private void setReg(int n, int v, boolean halves) {
        switch (n) {
        case 0: b = v; break;
        case 1: c = v; break;
        case 2: d = v; break;
        case 3: e = v; break;
        case 4:
            if (!halves || xy == 0) h = v;
            else if (xy == 1) ix = v << 8 | (ix & 0xff);
            else iy = v << 8 | (iy & 0xff);
            break;
        case 5:
            if (!halves || xy == 0) l = v;
            else if (xy == 1) ix = (ix & 0xff00) | v;
            else iy = (iy & 0xff00) | v;
            break;
        default: a = v; break;
        }
    }

    private int getHL() {
        return xy == 0 ? h << 8 | l : xy == 1 ? ix : iy;
    }

    private void setHL(int v) {
        if (xy == 0) {
            h = v >>> 8;
            l = v & 0xff;
        } else if (xy == 1) {
            ix = v;
        } else {
            iy = v;
        }
    }

    /** Pair by field: 0 BC, 1 DE, 2 HL/IX/IY, 3 SP. */
    private int getPair(int n) {
        switch (n) {
        case 0: return b << 8 | c;
        case 1: return d << 8 | e;
        case 2: return getHL();
        default: return sp;
        }
    }

    private void setPair(int n, int v) {
        // Masked here, so INC and DEC of a pair may pass 0x10000 or -1: DEC BC at 0 gives 0xFFFF.
        v &= 0xffff;
        switch (n) {
        case 0: b = v >>> 8; c = v & 0xff; break;
        case 1: d = v >>> 8; e = v & 0xff; break;
        case 2: setHL(v); break;
        default: sp = v; break;
        }
    }

    /**
     * Address of the (HL) operand; with a DD/FD prefix it reads the displacement and adds the
     * given T-states for the address sum.
     */
    private int operandAddress(int extra) {
        if (xy == 0) {
            return h << 8 | l;
        }
        // The displacement is a signed byte: 0xFE gives IX-2.
        int disp = (byte) fetchByte();
        // extra is what an indexed form costs beyond the table's (HL) time: LD A,(IX+d) is 4 + 7 +
        // 8 = 19.
        states += extra;
        wz = ((xy == 1 ? ix : iy) + disp) & 0xffff;
        return wz;
    }

    private boolean condition(int n) {
        switch (n) {
        case 0: return (f & FLAG_Z) == 0;
        case 1: return (f & FLAG_Z) != 0;
        case 2: return (f & FLAG_C) == 0;
        case 3: return (f & FLAG_C) != 0;
        case 4: return (f & FLAG_PV) == 0;
        case 5: return (f & FLAG_PV) != 0;
        case 6: return (f & FLAG_S) == 0;
        default: return (f & FLAG_S) != 0;
        }
    }

    //#==========================================================
    //# Arithmetic
    //#==========================================================

    private void add8(int v, int carry) {
        int res = a + v + carry;
        // res>>>8 is the carry, since res never passes 0x1FF. P/V is set when both inputs share a
        // sign the result lacks: 0x7F+0x01 gives 0x80 with P/V and H.
        f = SZ_TABLE[res & 0xff] | ((a ^ v ^ res) & FLAG_H) | (res >>> 8)
            | (((a ^ ~v) & (a ^ res) & 0x80) >>> 5);
        a = res & 0xff;
    }

    /** SUB, SBC and (store false) CP; CP takes bits 3 and 5 from the operand. */
    private void sub8(int v, int carry, boolean store) {
        int res = a - v - carry;
        // A negative res has all high bits set, so bit 8 gives the borrow: 0x00-0x01 sets C. P/V
        // is set when the inputs differ in sign and the result takes the sign of v.
        int fl = ((a ^ v ^ res) & FLAG_H) | FLAG_N | ((res >>> 8) & FLAG_C)
            | (((a ^ v) & (a ^ res) & 0x80) >>> 5);
        if (store) {
            a = res & 0xff;
            f = SZ_TABLE[a] | fl;
        } else {
            f = (SZ_TABLE[res & 0xff] & ~FLAGS_XY) | (v & FLAGS_XY) | fl;
        }
    }

    /** The eight ALU operations by field: ADD ADC SUB SBC AND XOR OR CP. */
    private void alu(int op, int v) {
        switch (op) {
        case 0: add8(v, 0); break;
        case 1: add8(v, f & FLAG_C); break;
        case 2: sub8(v, 0, true); break;
        case 3: sub8(v, f & FLAG_C, true); break;
        // AND always sets H; XOR and OR clear H, N and C.
        case 4: a &= v; f = SZP_TABLE[a] | FLAG_H; break;
        case 5: a ^= v; f = SZP_TABLE[a]; break;
        case 6: a |= v; f = SZP_TABLE[a]; break;
        default: sub8(v, 0, false); break;
        }
    }

    private int inc8(int v) {
        int res = (v + 1) & 0xff;
        // H when the low nibble wraps to 0; P/V only for 0x7F to 0x80. C is kept.
        f = (f & FLAG_C) | SZ_TABLE[res] | ((res & 0x0f) == 0 ? FLAG_H : 0)
            | (res == 0x80 ? FLAG_PV : 0);
        return res;
    }

    private int dec8(int v) {
        int res = (v - 1) & 0xff;
        // H when the low nibble borrowed, i.e. it was 0; P/V only for 0x80 to 0x7F.
        f = (f & FLAG_C) | FLAG_N | SZ_TABLE[res] | ((v & 0x0f) == 0 ? FLAG_H : 0)
            | (v == 0x80 ? FLAG_PV : 0);
        return res;
    }

    /** ADD HL/IX/IY,rr: S, Z and P/V stay; H from bit 11, bits 3 and 5 from the high byte. */
    private int add16(int x, int y) {
        int res = x + y;
        // (x^y^res)>>>8 moves the carry out of bit 11 onto H, and bits 11 and 13 of the result
        // give bits 3 and 5. Example: 0x0FFF+0x0001 sets H.
        f = (f & FLAGS_SZP) | (((x ^ y ^ res) >>> 8) & FLAG_H) | ((res >>> 16) & FLAG_C)
            | ((res >>> 8) & FLAGS_XY);
        wz = (x + 1) & 0xffff;
        return res & 0xffff;
    }

    private void adc16(int v) {
        int x = h << 8 | l;
        int res = x + v + (f & FLAG_C);
        // Unlike add16, Z and S cover all 16 bits. The overflow in bit 15 moves to P/V (bit 2) by
        // >>>13.
        f = ((res >>> 8) & (FLAG_S | FLAGS_XY)) | ((res & 0xffff) == 0 ? FLAG_Z : 0)
            | (((x ^ v ^ res) >>> 8) & FLAG_H) | ((res >>> 16) & FLAG_C)
            | (((x ^ ~v) & (x ^ res) & 0x8000) >>> 13);
        wz = (x + 1) & 0xffff;
        h = (res >>> 8) & 0xff;
        l = res & 0xff;
    }

    private void sbc16(int v) {
        int x = h << 8 | l;
        int res = x - v - (f & FLAG_C);
        // As adc16, with N set and the subtraction sign rule for P/V.
        f = FLAG_N | ((res >>> 8) & (FLAG_S | FLAGS_XY)) | ((res & 0xffff) == 0 ? FLAG_Z : 0)
            | (((x ^ v ^ res) >>> 8) & FLAG_H) | ((res >>> 16) & FLAG_C)
            | (((x ^ v) & (x ^ res) & 0x8000) >>> 13);
        wz = (x + 1) & 0xffff;
        h = (res >>> 8) & 0xff;
        l = res & 0xff;
    }

    private void daa() {
        // The correction is 0x06 for the low digit and 0x60 for the high one, added after an
        // addition and taken away after a subtraction. Example: 0x09+0x08 leaves A=0x11 with H,
        // and 0x06 makes it 0x17.
        int corr = 0;
        int carry = f & FLAG_C;
        int low = a & 0x0f;
        if ((f & FLAG_H) != 0 || low > 9) corr = 0x06;
        // An A above 0x99 also sets C for the result.
        if (carry != 0 || a > 0x99) {
            corr |= 0x60;
            carry = FLAG_C;
        }
        int half;
        int res;
        if ((f & FLAG_N) != 0) {
            // After a subtraction, H stays only if it was set and the low digit is below 6.
            half = (f & FLAG_H) != 0 && low < 6 ? FLAG_H : 0;
            res = a - corr;
        } else {
            half = low > 9 ? FLAG_H : 0;
            res = a + corr;
        }
        a = res & 0xff;
        f = SZP_TABLE[a] | (f & FLAG_N) | carry | half;
    }

    /** The CB shift group by field: RLC RRC RL RR SLA SRA SLL SRL; sets S Z P and C. */
    private int shift(int op, int v) {
        int res, carry;
        switch (op) {
        case 0: carry = v >>> 7; res = (v << 1 | carry) & 0xff; break;
        case 1: carry = v & 1; res = (v >>> 1) | (carry << 7); break;
        case 2: carry = v >>> 7; res = (v << 1 | (f & FLAG_C)) & 0xff; break;
        case 3: carry = v & 1; res = (v >>> 1) | ((f & FLAG_C) << 7); break;
        case 4: carry = v >>> 7; res = (v << 1) & 0xff; break;
        case 5: carry = v & 1; res = (v >>> 1) | (v & 0x80); break;
        // SLL shifts a 1 into bit 0.
        case 6: carry = v >>> 7; res = (v << 1 | 1) & 0xff; break;
        default: carry = v & 1; res = v >>> 1; break;
        }
        // Shifts set S, Z, P/V, bits 3 and 5 from the result, and clear H and N.
        f = SZP_TABLE[res] | carry;
        return res;
    }

    /** BIT n: Z and P/V tell a clear bit, S only for bit 7, bits 3 and 5 from xySource. */
    private void bit(int n, int v, int xySource) {
        // res keeps the tested bit in place, so only bit 7 can reach S.
        int res = v & (1 << n);
        f = (f & FLAG_C) | FLAG_H | (res == 0 ? FLAG_Z | FLAG_PV : 0) | (res & FLAG_S)
            | (xySource & FLAGS_XY);
    }

    //#==========================================================
    //# Execute
    //#==========================================================

    private void executeOne() {
        int op = fetchOpcode();
        xy = 0;
        if (op == 0xdd || op == 0xfd) {
            int next = fetchOpcode();
            if (next == 0xdd || next == 0xfd) {
                // A prefix followed by another prefix only costs its fetch; the second one starts
                // the next step, and no interrupt comes between them.
                pc = (pc - 1) & 0xffff;
                // Takes back the R count of the second prefix fetch, which the next step counts
                // again.
                r--;
                prefixDelay = true;
                states = 4;
                return;
            }
            // The prefix's own 4 T-states; the table entry of the following opcode is added on
            // top.
            states = 4;
            // DD/FD then ED runs the ED code with no index register: xy is still 0 here.
            if (next == 0xed) {
                executeEd();
                return;
            }
            // xy is set only after the prefix checks, so the CB and main tables see IX (1) or IY
            // (2).
            xy = op == 0xdd ? 1 : 2;
            op = next;
        }
        if (op == 0xcb) {
            executeCb();
        } else if (op == 0xed) {
            executeEd();
        } else {
            states += STATES[op];
            executeMain(op);
        }
        xy = 0;
    }

    private void executeMain(int op) {
        int v, addr;
        switch (op) {
        case 0x00:
            break;
        case 0x01: case 0x11: case 0x21: case 0x31:
            setPair(op >>> 4, fetchWord());
            break;
        case 0x02: case 0x12:
            addr = getPair(op >>> 4);
            writeByte(addr, a);
            // WZ is A in the high byte and the low address byte plus 1, with no carry: A=0x12 and
            // BC=0x40FF give 0x1200.
            wz = a << 8 | ((addr + 1) & 0xff);
            break;
        case 0x03: case 0x13: case 0x23: case 0x33:
            setPair(op >>> 4, getPair(op >>> 4) + 1);
            break;
        case 0x0b: case 0x1b: case 0x2b: case 0x3b:
            setPair(op >>> 4, getPair(op >>> 4) - 1);
            break;
        case 0x04: case 0x0c: case 0x14: case 0x1c: case 0x24: case 0x2c: case 0x3c:
            // Fields 0-5 and 7 only; field 6 is the (HL) case below. With halves on, DD 24 is INC
            // IXH.
            setReg(op >>> 3, inc8(getReg(op >>> 3, true)), true);
            break;
        case 0x05: case 0x0d: case 0x15: case 0x1d: case 0x25: case 0x2d: case 0x3d:
            setReg(op >>> 3, dec8(getReg(op >>> 3, true)), true);
            break;
        case 0x34:
            addr = operandAddress(8);
            writeByte(addr, inc8(readByte(addr)));
            break;
        case 0x35:
            addr = operandAddress(8);
            writeByte(addr, dec8(readByte(addr)));
            break;
        case 0x06: case 0x0e: case 0x16: case 0x1e: case 0x26: case 0x2e: case 0x3e:
            setReg(op >>> 3, fetchByte(), true);
            break;
        case 0x36:
            addr = operandAddress(5);
            writeByte(addr, fetchByte());
            break;
        case 0x07:
            v = a >>> 7;
            a = (a << 1 | v) & 0xff;
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | v;
            break;
        case 0x0f:
            v = a & 1;
            a = (a >>> 1) | (v << 7);
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | v;
            break;
        case 0x17:
            v = a >>> 7;
            a = (a << 1 | (f & FLAG_C)) & 0xff;
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | v;
            break;
        case 0x1f:
            v = a & 1;
            a = (a >>> 1) | ((f & FLAG_C) << 7);
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | v;
            break;
        case 0x08:
            v = a << 8 | f;
            a = af2 >>> 8;
            f = af2 & 0xff;
            af2 = v;
            break;
        case 0x09: case 0x19: case 0x29: case 0x39:
            setHL(add16(getHL(), getPair(op >>> 4)));
            break;
        case 0x0a: case 0x1a:
            addr = getPair(op >>> 4);
            a = readByte(addr);
            wz = (addr + 1) & 0xffff;
            break;
        case 0x10:
            // DJNZ not taken is the table's 8 T-states; taken adds 5, for 13.
            v = (byte) fetchByte();
            b = (b - 1) & 0xff;
            if (b != 0) {
                pc = wz = (pc + v) & 0xffff;
                states += 5;
            }
            break;
        case 0x18:
            v = (byte) fetchByte();
            pc = wz = (pc + v) & 0xffff;
            break;
        case 0x20: case 0x28: case 0x30: case 0x38:
            v = (byte) fetchByte();
            // For 0x20, 0x28, 0x30 and 0x38, (op>>>3)&3 gives 0 NZ, 1 Z, 2 NC, 3 C.
            if (condition((op >>> 3) & 3)) {
                pc = wz = (pc + v) & 0xffff;
                states += 5;
            }
            break;
        case 0x22:
            addr = fetchWord();
            writeWord(addr, getHL());
            wz = (addr + 1) & 0xffff;
            break;
        case 0x2a:
            addr = fetchWord();
            setHL(readWord(addr));
            wz = (addr + 1) & 0xffff;
            break;
        case 0x27:
            daa();
            break;
        case 0x2f:
            a ^= 0xff;
            f = (f & (FLAGS_SZP | FLAG_C)) | FLAG_H | FLAG_N | (a & FLAGS_XY);
            break;
        case 0x32:
            addr = fetchWord();
            writeByte(addr, a);
            wz = a << 8 | ((addr + 1) & 0xff);
            break;
        case 0x3a:
            addr = fetchWord();
            a = readByte(addr);
            wz = (addr + 1) & 0xffff;
            break;
        case 0x37:
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | FLAG_C;
            break;
        case 0x3f:
            f = (f & FLAGS_SZP) | (a & FLAGS_XY) | ((f & FLAG_C) != 0 ? FLAG_H : FLAG_C);
            break;
        case 0x76:
            // PC stays on the HALT until an interrupt moves it on.
            halted = true;
            pc = (pc - 1) & 0xffff;
            break;
        case 0xc0: case 0xc8: case 0xd0: case 0xd8:
        case 0xe0: case 0xe8: case 0xf0: case 0xf8:
            if (condition((op >>> 3) & 7)) {
                pc = wz = pop();
                states += 6;
            }
            break;
        case 0xc1: case 0xd1: case 0xe1:
            setPair((op >>> 4) & 3, pop());
            break;
        case 0xf1:
            v = pop();
            a = v >>> 8;
            f = v & 0xff;
            break;
        case 0xc2: case 0xca: case 0xd2: case 0xda:
        case 0xe2: case 0xea: case 0xf2: case 0xfa:
            // JP cc reads the address and sets WZ whether or not it jumps, and costs the same
            // either way.
            wz = fetchWord();
            if (condition((op >>> 3) & 7)) {
                pc = wz;
            }
            break;
        case 0xc3:
            pc = wz = fetchWord();
            break;
        case 0xc4: case 0xcc: case 0xd4: case 0xdc:
        case 0xe4: case 0xec: case 0xf4: case 0xfc:
            // CALL cc taken adds 7 to the table's 10, for 17.
            wz = fetchWord();
            if (condition((op >>> 3) & 7)) {
                push(pc);
                pc = wz;
                states += 7;
            }
            break;
        case 0xc5: case 0xd5: case 0xe5:
            push(getPair((op >>> 4) & 3));
            break;
        case 0xf5:
            push(a << 8 | f);
            break;
        case 0xc6: case 0xce: case 0xd6: case 0xde:
        case 0xe6: case 0xee: case 0xf6: case 0xfe:
            alu((op >>> 3) & 7, fetchByte());
            break;
        case 0xc7: case 0xcf: case 0xd7: case 0xdf:
        case 0xe7: case 0xef: case 0xf7: case 0xff:
            push(pc);
            pc = wz = op & 0x38;
            break;
        case 0xc9:
            pc = wz = pop();
            break;
        case 0xcd:
            wz = fetchWord();
            push(pc);
            pc = wz;
            break;
        case 0xd3:
            v = fetchByte();
            // A is both the port's high byte and the value written.
            out(a << 8 | v, a);
            wz = a << 8 | ((v + 1) & 0xff);
            break;
        case 0xd9:
            v = b << 8 | c;
            b = bc2 >>> 8;
            c = bc2 & 0xff;
            bc2 = v;
            v = d << 8 | e;
            d = de2 >>> 8;
            e = de2 & 0xff;
            de2 = v;
            v = h << 8 | l;
            h = hl2 >>> 8;
            l = hl2 & 0xff;
            hl2 = v;
            break;
        case 0xdb:
            v = a << 8 | fetchByte();
            a = in(v);
            wz = (v + 1) & 0xffff;
            break;
        case 0xe3:
            {
                // Low byte read and replaced, then the high byte: the order the tracer decodes.
                int x = getHL();
                int lo = readByte(sp);
                writeByte(sp, x & 0xff);
                int hi = readByte((sp + 1) & 0xffff);
                writeByte((sp + 1) & 0xffff, x >>> 8);
                wz = hi << 8 | lo;
                setHL(wz);
            }
            break;
        case 0xe9:
            // Jumps to the register value with no memory read; under DD this is JP (IX).
            pc = getHL();
            break;
        case 0xeb:
            v = d << 8 | e;
            d = h;
            e = l;
            h = v >>> 8;
            l = v & 0xff;
            break;
        case 0xf3:
            iff1 = iff2 = false;
            break;
        case 0xf9:
            sp = getHL();
            break;
        case 0xfb:
            // eiDelay keeps the next instruction from being interrupted.
            iff1 = iff2 = true;
            eiDelay = true;
            break;
        default:
            if (op >= 0x40 && op < 0x80) {
                int dst = (op >>> 3) & 7, src = op & 7;
                // With (HL) on either side, the other register stays plain: LD H,(IX+d) loads H,
                // not IXH.
                if (src == 6) {
                    addr = operandAddress(8);
                    setReg(dst, readByte(addr), false);
                } else if (dst == 6) {
                    addr = operandAddress(8);
                    writeByte(addr, getReg(src, false));
                } else {
                    // Register to register follows xy on both sides: DD 44 is LD B,IXH.
                    setReg(dst, getReg(src, true), true);
                }
            } else {
                // 0x80-0xbf: ALU with a register or (HL).
                if ((op & 7) == 6) {
                    v = readByte(operandAddress(8));
                } else {
                    v = getReg(op & 7, true);
                }
                alu((op >>> 3) & 7, v);
            }
            break;
        }
    }

    private void executeCb() {
        int addr, op, v;
        // Unprefixed, the CB operation byte is an opcode fetch and counts R. The indexed form
        // reads it as a plain byte.
        if (xy == 0) {
            op = fetchOpcode();
            if ((op & 7) == 6) {
                addr = h << 8 | l;
                v = readByte(addr);
                // BIT n,(HL) takes 12 T-states and the other (HL) forms 15, counting both fetches.
                states += (op & 0xc0) == 0x40 ? 12 : 15;
            } else {
                addr = -1;
                v = getReg(op & 7, false);
                states += 8;
            }
        } else {
            // DD CB d op: the displacement comes before the operation byte, both plain reads.
            addr = wz = ((xy == 1 ? ix : iy) + (byte) fetchByte()) & 0xffff;
            op = fetchByte();
            v = readByte(addr);
            states += (op & 0xc0) == 0x40 ? 16 : 19;
        }
        int n = (op >>> 3) & 7;
        int res;
        switch (op >>> 6) {
        case 0:
            res = shift(n, v);
            break;
        case 1:
            // BIT on a register takes bits 3 and 5 from the value; on memory it takes them from
            // the high byte of WZ.
            bit(n, v, addr < 0 ? v : wz >>> 8);
            return;
        case 2:
            res = v & ~(1 << n);
            break;
        default:
            res = v | (1 << n);
            break;
        }
        if (addr >= 0) {
            writeByte(addr, res);
            // The indexed forms also copy the result into the register of the low field.
            if (xy != 0 && (op & 7) != 6) {
                setReg(op & 7, res, false);
            }
        } else {
            setReg(op & 7, res, false);
        }
    }

    private void executeEd() {
        int op = fetchOpcode();
        int v, addr;
        // ED codes never use an index register, even after DD or FD.
        xy = 0;
        switch (op) {
        case 0x40: case 0x48: case 0x50: case 0x58: case 0x60: case 0x68: case 0x70: case 0x78:
            v = b << 8 | c;
            wz = (v + 1) & 0xffff;
            v = in(v);
            f = (f & FLAG_C) | SZP_TABLE[v];
            // ED 70 sets the flags but stores the value nowhere.
            if (op != 0x70) {
                setReg((op >>> 3) & 7, v, false);
            }
            states += 12;
            break;
        case 0x41: case 0x49: case 0x51: case 0x59: case 0x61: case 0x69: case 0x71: case 0x79:
            v = b << 8 | c;
            wz = (v + 1) & 0xffff;
            // ED 71 writes 0 instead of a register.
            out(v, op == 0x71 ? 0 : getReg((op >>> 3) & 7, false));
            states += 12;
            break;
        case 0x42: case 0x52: case 0x62: case 0x72:
            sbc16(getPair((op >>> 4) & 3));
            states += 15;
            break;
        case 0x4a: case 0x5a: case 0x6a: case 0x7a:
            adc16(getPair((op >>> 4) & 3));
            states += 15;
            break;
        case 0x43: case 0x53: case 0x63: case 0x73:
            addr = fetchWord();
            writeWord(addr, getPair((op >>> 4) & 3));
            wz = (addr + 1) & 0xffff;
            states += 20;
            break;
        case 0x4b: case 0x5b: case 0x6b: case 0x7b:
            addr = fetchWord();
            setPair((op >>> 4) & 3, readWord(addr));
            wz = (addr + 1) & 0xffff;
            states += 20;
            break;
        case 0x44: case 0x4c: case 0x54: case 0x5c: case 0x64: case 0x6c: case 0x74: case 0x7c:
            // NEG works as 0 - A through sub8: A=0x01 gives 0xFF with C and N.
            v = a;
            a = 0;
            sub8(v, 0, true);
            states += 8;
            break;
        case 0x4d:
            pc = wz = pop();
            // RETI and RETN both copy IFF2 back to IFF1; only RETI (0x4D) calls onFlush.
            iff1 = iff2;
            if (irq != null) {
                irq.onFlush();
            }
            states += 14;
            break;
        case 0x45: case 0x55: case 0x5d: case 0x65: case 0x6d: case 0x75: case 0x7d:
            pc = wz = pop();
            iff1 = iff2;
            states += 14;
            break;
        case 0x46: case 0x4e: case 0x66: case 0x6e:
            im = 0;
            states += 8;
            break;
        case 0x56: case 0x76:
            im = 1;
            states += 8;
            break;
        case 0x5e: case 0x7e:
            im = 2;
            states += 8;
            break;
        case 0x47:
            i = a;
            states += 9;
            break;
        case 0x4f:
            r = a & 0x7f;
            r7 = a & 0x80;
            states += 9;
            break;
        case 0x57:
            a = i;
            // P/V reports IFF2.
            f = (f & FLAG_C) | SZ_TABLE[a] | (iff2 ? FLAG_PV : 0);
            states += 9;
            break;
        case 0x5f:
            a = (r & 0x7f) | r7;
            f = (f & FLAG_C) | SZ_TABLE[a] | (iff2 ? FLAG_PV : 0);
            states += 9;
            break;
        case 0x67:
            addr = h << 8 | l;
            v = readByte(addr);
            writeByte(addr, (a << 4 | v >>> 4) & 0xff);
            a = (a & 0xf0) | (v & 0x0f);
            f = (f & FLAG_C) | SZP_TABLE[a];
            wz = (addr + 1) & 0xffff;
            states += 18;
            break;
        case 0x6f:
            addr = h << 8 | l;
            v = readByte(addr);
            writeByte(addr, (v << 4 | (a & 0x0f)) & 0xff);
            a = (a & 0xf0) | (v >>> 4);
            f = (f & FLAG_C) | SZP_TABLE[a];
            wz = (addr + 1) & 0xffff;
            states += 18;
            break;
        case 0xa0: case 0xa8: case 0xb0: case 0xb8:
            blockLoad(op);
            break;
        case 0xa1: case 0xa9: case 0xb1: case 0xb9:
            blockCompare(op);
            break;
        case 0xa2: case 0xaa: case 0xb2: case 0xba:
            blockIn(op);
            break;
        case 0xa3: case 0xab: case 0xb3: case 0xbb:
            blockOut(op);
            break;
        default:
            // Every other ED code is a two-fetch NOP.
            states += 8;
            break;
        }
    }

    /** Moves PC back onto a repeating block instruction: 5 more T-states, a DMA window. */
    private void repeatBlock() {
        // PC goes back over the two bytes of ED xx so the same instruction runs again next step.
        // The 5 extra T-states make a repeat 21.
        pc = (pc - 2) & 0xffff;
        wz = (pc + 1) & 0xffff;
        states += 5;
        mem.releaseBus();
    }

    /** LDI, LDD, LDIR, LDDR: bits 3 and 5 come from bits 3 and 1 of A plus the byte. */
    private void blockLoad(int op) {
        int step = (op & 0x08) == 0 ? 1 : -1;
        int hl = h << 8 | l, de = d << 8 | e;
        int v = readByte(hl);
        writeByte(de, v);
        hl = (hl + step) & 0xffff;
        de = (de + step) & 0xffff;
        int bc = ((b << 8 | c) - 1) & 0xffff;
        h = hl >>> 8; l = hl & 0xff;
        d = de >>> 8; e = de & 0xff;
        b = bc >>> 8; c = bc & 0xff;
        // Example: byte 0x0A with A=0 gives n=0x0A; bit 3 sets X and bit 1 moves to bit 5. P/V
        // tells that BC is not yet 0.
        int n = v + a;
        f = (f & (FLAG_S | FLAG_Z | FLAG_C)) | (bc != 0 ? FLAG_PV : 0) | (n & FLAG_X)
            | ((n & 0x02) << 4);
        states += 16;
        if (op >= 0xb0 && bc != 0) {
            repeatBlock();
        }
    }

    /** CPI, CPD, CPIR, CPDR: repeats until BC is 0 or the byte matches A. */
    private void blockCompare(int op) {
        int step = (op & 0x08) == 0 ? 1 : -1;
        int hl = h << 8 | l;
        int v = readByte(hl);
        int res = a - v;
        int half = (a ^ v ^ res) & FLAG_H;
        // n is A-(HL), less 1 when H is set; bits 3 and 1 of n give the two undocumented flags, as
        // in blockLoad.
        int n = res - (half >>> 4);
        hl = (hl + step) & 0xffff;
        int bc = ((b << 8 | c) - 1) & 0xffff;
        h = hl >>> 8; l = hl & 0xff;
        b = bc >>> 8; c = bc & 0xff;
        // WZ steps in the direction of HL, from its previous value.
        wz = (wz + step) & 0xffff;
        f = (f & FLAG_C) | FLAG_N | (SZ_TABLE[res & 0xff] & ~FLAGS_XY) | half
            | (bc != 0 ? FLAG_PV : 0) | (n & FLAG_X) | ((n & 0x02) << 4);
        states += 16;
        // A match (result 0) ends the repeat even with BC left.
        if (op >= 0xb0 && bc != 0 && (res & 0xff) != 0) {
            repeatBlock();
        }
    }

    /** Flags of the block I/O group from the byte moved and the sum k of the byte and C or L. */
    private void blockIoFlags(int v, int k) {
        // N is bit 7 of the byte, moved to bit 1. H and C tell that k passed 0xFF. P/V is the
        // parity of (k & 7) XOR B, with B already decremented.
        f = SZ_TABLE[b] | ((v & 0x80) >>> 6) | (k > 0xff ? FLAG_H | FLAG_C : 0)
            | (SZP_TABLE[(k & 7) ^ b] & FLAG_PV);
    }

    /** INI, IND, INIR, INDR: port BC before B counts down. */
    private void blockIn(int op) {
        int step = (op & 0x08) == 0 ? 1 : -1;
        int port = b << 8 | c;
        wz = (port + step) & 0xffff;
        int v = in(port);
        int hl = h << 8 | l;
        writeByte(hl, v);
        b = (b - 1) & 0xff;
        hl = (hl + step) & 0xffff;
        h = hl >>> 8; l = hl & 0xff;
        // k adds the byte to C stepped by one and wrapped to 8 bits: on INI, C=0xFF gives 0x00.
        blockIoFlags(v, v + ((c + step) & 0xff));
        states += 16;
        if (op >= 0xb0 && b != 0) {
            repeatBlock();
        }
    }

    /** OUTI, OUTD, OTIR, OTDR: B counts down before the port BC is written. */
    private void blockOut(int op) {
        int step = (op & 0x08) == 0 ? 1 : -1;
        int hl = h << 8 | l;
        int v = readByte(hl);
        // B counts down first, so the port's high byte is the new B.
        b = (b - 1) & 0xff;
        int port = b << 8 | c;
        wz = (port + step) & 0xffff;
        out(port, v);
        hl = (hl + step) & 0xffff;
        h = hl >>> 8; l = hl & 0xff;
        // k uses L after HL has stepped.
        blockIoFlags(v, v + l);
        states += 16;
        if (op >= 0xb0 && b != 0) {
            repeatBlock();
        }
    }
}

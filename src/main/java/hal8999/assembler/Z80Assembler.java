package hal8999.assembler;

import hal8999.util.AssemblerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Z80 instruction set for the assembler core: the mnemonic tables in the pattern form that
 * encodeOperands takes, and the operand classes that evalExpression hands it.
 *
 * Operand classes (bits 16-19 tell the kind, see Assembler.encodeOperands):
 * 0x0F0000 no operand, 0x010000 an expression, 0x020000|nn "(expr)", 0x030000|d "(IX+d)",
 * 0x040000|d "(IY+d)"; registers, "(HL)"-like forms and conditions are codes below 0x10000 that a
 * pattern names exactly. Bit 20 marks a value that is not known yet (forward reference).
 * The undocumented forms (IXH/IXL/IYH/IYL, SLL, IN F,(C), OUT (C),0) carry the listing mark.
 */
public class Z80Assembler extends Assembler
{
    // --8-bit registers: the low 3 bits are the register field of the opcode
    private static final int B = 0x100, C = 0x101, D = 0x102, E = 0x103, H = 0x104, L = 0x105,
        HL_IND = 0x106, A = 0x107, F = 0x108;
    private static final int IXH = 0x114, IXL = 0x115, IYH = 0x124, IYL = 0x125;
    private static final int I = 0x130, R = 0x131;
    // --16-bit registers: the low 2 bits are the pair field of the opcode
    private static final int BC = 0x200, DE = 0x201, HL = 0x202, SP = 0x203, AF = 0x204,
        AF_ALT = 0x205, IX = 0x212, IY = 0x222;
    // --register indirect forms other than (HL)
    private static final int BC_IND = 0x300, DE_IND = 0x301, SP_IND = 0x303, C_IND = 0x304,
        IX_IND = 0x312, IY_IND = 0x322;
    // --conditions: the low 3 bits are the condition field (C is the register code)
    private static final int NZ = 0x400, Z = 0x401, NC = 0x402, PO = 0x404, PE = 0x405,
        P = 0x406, M = 0x407;

    // --pattern operand types
    private static final int NONE = 0x0F0000, EXPR = 0x010000, MEM = 0x020000, IXD = 0x030000,
        IYD = 0x040000, BYTE = 0x050000, WORD = 0x060000, REL = 0x080000, FIX = 0x090000,
        PORT = 0x0A0000;
    private static final int MARK = 8; // listing mark of an undocumented form
    private static final int SLOT = -1; // an operand byte in a pattern's byte list

    /**
     * NAMES and CODES are parallel arrays. An entry added to one needs its partner at the same
     * index in the other.
     */
    private static final String[] NAMES = {
        "B", "C", "D", "E", "H", "L", "A", "F", "IXH", "IXL", "IYH", "IYL", "I", "R",
        "BC", "DE", "HL", "SP", "AF", "AF'", "IX", "IY",
        "(HL)", "(BC)", "(DE)", "(SP)", "(C)", "(IX)", "(IY)",
        "NZ", "Z", "NC", "PO", "PE", "P", "M"
    };
    private static final int[] CODES = {
        B, C, D, E, H, L, A, F, IXH, IXL, IYH, IYL, I, R,
        BC, DE, HL, SP, AF, AF_ALT, IX, IY,
        HL_IND, BC_IND, DE_IND, SP_IND, C_IND, IX_IND, IY_IND,
        NZ, Z, NC, PO, PE, P, M
    };

    /**
     * Keys are upper-case whole tokens. "C" maps only to the register code; the carry condition is
     * the same code, which CC holds in slot 3.
     */
    private static final HashMap<String, Integer> registers = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> singles = new HashMap<String, Integer>();
    /**
     * Per mnemonic, the patterns in put order. p[0] holds the fixed bytes low first, p[1] the
     * length with MARK or'ed in, and p[2..] the operand types.
     */
    private static final HashMap<String, int[][]> patterns = new HashMap<String, int[][]>();
    private static final HashMap<String, ArrayList<int[]>> building = new HashMap<String, ArrayList<int[]>>();

    // the 8-bit registers in opcode order, 6 being (HL)
    private static final int[] R8 = { B, C, D, E, H, L, HL_IND, A };
    // the pairs of LD/INC/DEC/ADD (SP) and of PUSH/POP (AF)
    private static final int[] RR = { BC, DE, HL, SP };
    private static final int[] QQ = { BC, DE, HL, AF };
    private static final int[] CC = { NZ, Z, NC, C, PO, PE, P, M };
    private static final String[] ALU = { "ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP" };
    private static final String[] SHIFT = { "RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL" };

    // the prefix, the (IX+d)/(IY+d) type and the two register halves of IX (0) or IY (1)
    private static final int[] PREFIX = { 0xDD, 0xFD };
    private static final int[] INDEXED = { IXD, IYD };
    private static final int[] INDEX_PAIR = { IX, IY };
    private static final int[][] HALVES = { { IXH, IXL }, { IYH, IYL } };

    static {
        for(int i = 0; i < NAMES.length; ++i) registers.put(NAMES[i], Integer.valueOf(CODES[i]));

        String[] names = {
            "NOP", "HALT", "DI", "EI", "EXX", "DAA", "CPL", "SCF", "CCF",
            "RLCA", "RRCA", "RLA", "RRA",
            "NEG", "RETI", "RETN", "RLD", "RRD",
            "LDI", "LDIR", "LDD", "LDDR", "CPI", "CPIR", "CPD", "CPDR",
            "INI", "INIR", "IND", "INDR", "OUTI", "OTIR", "OUTD", "OTDR"
        };
        // opcode bytes low first, as emitValue writes them
        int[] codes = {
            0x00, 0x76, 0xF3, 0xFB, 0xD9, 0x27, 0x2F, 0x37, 0x3F,
            0x07, 0x0F, 0x17, 0x1F,
            0x44ED, 0x4DED, 0x45ED, 0x6FED, 0x67ED,
            0xA0ED, 0xB0ED, 0xA8ED, 0xB8ED, 0xA1ED, 0xB1ED, 0xA9ED, 0xB9ED,
            0xA2ED, 0xB2ED, 0xAAED, 0xBAED, 0xA3ED, 0xB3ED, 0xABED, 0xBBED
        };
        for(int i = 0; i < names.length; ++i) singles.put(names[i], Integer.valueOf(codes[i]));

        buildLoads();
        buildArithmetic();
        buildBits();
        buildJumps();
        buildInOut();

        // Runs after every build method, so each array holds all patterns of its mnemonic in put
        // order.
        for(String m : building.keySet()) {
            ArrayList<int[]> list = building.get(m);
            patterns.put(m, list.toArray(new int[list.size()][]));
        }
        building.clear();
    }

    /**
     * Adds one pattern. bytes lists the instruction bytes in order, SLOT for each operand byte
     * (so its length is the instruction length); types lists the operand types in source order.
     */
    private static void put(String mnemonic, int mark, int[] bytes, int... types)
    {
        // Packs the non-SLOT bytes by position, low byte first; each SLOT leaves zeros. Example:
        // b(0xDD, 0x36, SLOT, SLOT) gives code 0x36DD and length 4.
        int code = 0;
        for(int i = 0; i < bytes.length; ++i) {
            if(bytes[i] != SLOT) code |= bytes[i] << (i << 3);
        }
        int[] p = new int[types.length + 2];
        p[0] = code;
        // The length is at most 4, so bit 3 is free for MARK.
        p[1] = bytes.length | mark;
        System.arraycopy(types, 0, p, 2, types.length);
        ArrayList<int[]> list = building.get(mnemonic);
        if(list == null) building.put(mnemonic, list = new ArrayList<int[]>());
        list.add(p);
    }

    private static int[] b(int... bytes)
    {
        return bytes;
    }

    // the register field of an 8-bit code: IXH and IYH stand where H is, IXL and IYL where L is
    private static int field(int reg)
    {
        return reg & 7;
    }

    private static void buildLoads()
    {
        for(int r = 0; r < 8; ++r) {
            for(int s = 0; s < 8; ++s) {
                if(r == 6 && s == 6) continue; // that code is HALT
                put("LD", 0, b(0x40 | r << 3 | s), R8[r], R8[s]);
            }
            put("LD", 0, b(0x06 | r << 3, SLOT), R8[r], BYTE);
        }
        // the registers that go with an index half: B C D E A and the halves of the same pair
        for(int x = 0; x < 2; ++x) {
            int p = PREFIX[x];
            for(int r = 0; r < 8; ++r) {
                // Field 6 would give 0x76, the HALT code, after the prefix.
                if(r == 6) continue;
                // In these forms H and L stay the plain registers: LD H,(IX+d) is DD 66 d.
                put("LD", 0, b(p, 0x46 | r << 3, SLOT), R8[r], INDEXED[x]);
                put("LD", 0, b(p, 0x70 | r, SLOT), INDEXED[x], R8[r]);
            }
            put("LD", 0, b(p, 0x36, SLOT, SLOT), INDEXED[x], BYTE);
            // H and L are left out: under the prefix their fields select the index halves. Only
            // halves of the same pair appear, so IXH and IYL never meet in one LD.
            int[] with = { B, C, D, E, A, HALVES[x][0], HALVES[x][1] };
            for(int i = 0; i < with.length; ++i) {
                for(int j = 0; j < with.length; ++j) {
                    if(i < 5 && j < 5) continue; // plain registers: no prefix
                    put("LD", MARK, b(p, 0x40 | field(with[i]) << 3 | field(with[j])), with[i], with[j]);
                }
            }
            put("LD", MARK, b(p, 0x26, SLOT), HALVES[x][0], BYTE);
            put("LD", MARK, b(p, 0x2E, SLOT), HALVES[x][1], BYTE);
            put("LD", 0, b(p, 0x21, SLOT, SLOT), INDEX_PAIR[x], WORD);
            put("LD", 0, b(p, 0x2A, SLOT, SLOT), INDEX_PAIR[x], MEM);
            put("LD", 0, b(p, 0x22, SLOT, SLOT), MEM, INDEX_PAIR[x]);
            put("LD", 0, b(p, 0xF9), SP, INDEX_PAIR[x]);
            put("PUSH", 0, b(p, 0xE5), INDEX_PAIR[x]);
            put("POP", 0, b(p, 0xE1), INDEX_PAIR[x]);
            put("EX", 0, b(p, 0xE3), SP_IND, INDEX_PAIR[x]);
        }
        put("LD", 0, b(0x0A), A, BC_IND);
        put("LD", 0, b(0x1A), A, DE_IND);
        put("LD", 0, b(0x02), BC_IND, A);
        put("LD", 0, b(0x12), DE_IND, A);
        put("LD", 0, b(0x3A, SLOT, SLOT), A, MEM);
        put("LD", 0, b(0x32, SLOT, SLOT), MEM, A);
        put("LD", 0, b(0xED, 0x57), A, I);
        put("LD", 0, b(0xED, 0x5F), A, R);
        put("LD", 0, b(0xED, 0x47), I, A);
        put("LD", 0, b(0xED, 0x4F), R, A);
        put("LD", 0, b(0x2A, SLOT, SLOT), HL, MEM);
        put("LD", 0, b(0x22, SLOT, SLOT), MEM, HL);
        for(int q = 0; q < 4; ++q) {
            put("LD", 0, b(0x01 | q << 4, SLOT, SLOT), RR[q], WORD);
            // HL loads and stores go through the unprefixed 0x2A and 0x22 forms put above, so pair
            // 2 gets no ED form here.
            if(q != 2) {
                put("LD", 0, b(0xED, 0x4B | q << 4, SLOT, SLOT), RR[q], MEM);
                put("LD", 0, b(0xED, 0x43 | q << 4, SLOT, SLOT), MEM, RR[q]);
            }
            // PUSH and POP use QQ, where pair 3 is AF; LD uses RR, where it is SP.
            put("PUSH", 0, b(0xC5 | q << 4), QQ[q]);
            put("POP", 0, b(0xC1 | q << 4), QQ[q]);
        }
        put("LD", 0, b(0xF9), SP, HL);
        put("EX", 0, b(0xEB), DE, HL);
        put("EX", 0, b(0x08), AF, AF_ALT);
        put("EX", 0, b(0xE3), SP_IND, HL);
    }

    private static void buildArithmetic()
    {
        for(int k = 0; k < 8; ++k) {
            String m = ALU[k];
            // ADD, ADC and SBC name A; the others may leave it out
            boolean both = k == 2 || k >= 4;
            // Form 0 lists A and form 1 leaves it out. So SUB, AND, XOR, OR and CP take both
            // spellings: "SUB A,B" and "SUB B" both give 0x90.
            for(int form = 0; form < (both ? 2 : 1); ++form) {
                boolean a = form == 0;
                for(int r = 0; r < 8; ++r) put(m, 0, b(0x80 | k << 3 | r), operands(a, R8[r]));
                put(m, 0, b(0xC6 | k << 3, SLOT), operands(a, BYTE));
                for(int x = 0; x < 2; ++x) {
                    put(m, 0, b(PREFIX[x], 0x86 | k << 3, SLOT), operands(a, INDEXED[x]));
                    // IXH and IYH take the H field (4) and IXL and IYL the L field (5): ADD A,IXH
                    // is DD 84.
                    put(m, MARK, b(PREFIX[x], 0x84 | k << 3), operands(a, HALVES[x][0]));
                    put(m, MARK, b(PREFIX[x], 0x85 | k << 3), operands(a, HALVES[x][1]));
                }
            }
        }
        for(int q = 0; q < 4; ++q) {
            put("ADD", 0, b(0x09 | q << 4), HL, RR[q]);
            put("ADC", 0, b(0xED, 0x4A | q << 4), HL, RR[q]);
            put("SBC", 0, b(0xED, 0x42 | q << 4), HL, RR[q]);
            put("INC", 0, b(0x03 | q << 4), RR[q]);
            put("DEC", 0, b(0x0B | q << 4), RR[q]);
            for(int x = 0; x < 2; ++x) {
                // ADD IX,pp: the HL slot of the pair field is the index register itself
                put("ADD", 0, b(PREFIX[x], 0x09 | q << 4), INDEX_PAIR[x], q == 2 ? INDEX_PAIR[x] : RR[q]);
            }
        }
        for(int r = 0; r < 8; ++r) {
            put("INC", 0, b(0x04 | r << 3), R8[r]);
            put("DEC", 0, b(0x05 | r << 3), R8[r]);
        }
        for(int x = 0; x < 2; ++x) {
            int p = PREFIX[x];
            put("INC", 0, b(p, 0x34, SLOT), INDEXED[x]);
            put("DEC", 0, b(p, 0x35, SLOT), INDEXED[x]);
            put("INC", MARK, b(p, 0x24), HALVES[x][0]);
            put("INC", MARK, b(p, 0x2C), HALVES[x][1]);
            put("DEC", MARK, b(p, 0x25), HALVES[x][0]);
            put("DEC", MARK, b(p, 0x2D), HALVES[x][1]);
            put("INC", 0, b(p, 0x23), INDEX_PAIR[x]);
            put("DEC", 0, b(p, 0x2B), INDEX_PAIR[x]);
        }
    }

    // the operand list of an 8-bit arithmetic form, with or without the leading A
    private static int[] operands(boolean withA, int type)
    {
        return withA ? new int[] { A, type } : new int[] { type };
    }

    private static void buildBits()
    {
        for(int k = 0; k < 8; ++k) {
            int mark = k == 6 ? MARK : 0; // SLL
            for(int r = 0; r < 8; ++r) put(SHIFT[k], mark, b(0xCB, k << 3 | r), R8[r]);
            // In the DD/FD CB forms the displacement comes before the operation byte, so SLOT sits
            // third: RLC (IX+d) is DD CB d 06.
            for(int x = 0; x < 2; ++x) put(SHIFT[k], mark, b(PREFIX[x], 0xCB, SLOT, k << 3 | 6), INDEXED[x]);
        }
        String[] ops = { "BIT", "RES", "SET" };
        for(int k = 0; k < 3; ++k) {
            int base = (k + 1) << 6; // 0x40, 0x80, 0xC0
            for(int n = 0; n < 8; ++n) {
                // FIX|n makes the bit number an exact operand, so "BIT 3,A" matches only n=3 and
                // gives CB 5F.
                for(int r = 0; r < 8; ++r) put(ops[k], 0, b(0xCB, base | n << 3 | r), FIX | n, R8[r]);
                for(int x = 0; x < 2; ++x) {
                    put(ops[k], 0, b(PREFIX[x], 0xCB, SLOT, base | n << 3 | 6), FIX | n, INDEXED[x]);
                }
            }
        }
    }

    private static void buildJumps()
    {
        put("JP", 0, b(0xC3, SLOT, SLOT), WORD);
        put("JP", 0, b(0xE9), HL_IND);
        put("JP", 0, b(0xDD, 0xE9), IX_IND);
        put("JP", 0, b(0xFD, 0xE9), IY_IND);
        put("CALL", 0, b(0xCD, SLOT, SLOT), WORD);
        put("RET", 0, b(0xC9));
        for(int c = 0; c < 8; ++c) {
            put("JP", 0, b(0xC2 | c << 3, SLOT, SLOT), CC[c], WORD);
            put("CALL", 0, b(0xC4 | c << 3, SLOT, SLOT), CC[c], WORD);
            put("RET", 0, b(0xC0 | c << 3), CC[c]);
            // JR has only the first four conditions: NZ, Z, NC and C.
            if(c < 4) put("JR", 0, b(0x20 | c << 3, SLOT), CC[c], REL);
            // The RST operand is the target address itself: RST 0x28 is c=5, which gives 0xEF.
            put("RST", 0, b(0xC7 | c << 3), FIX | c << 3);
        }
        put("JR", 0, b(0x18, SLOT), REL);
        put("DJNZ", 0, b(0x10, SLOT), REL);
        // The three IM codes do not step evenly with the mode number, so each one is listed.
        put("IM", 0, b(0xED, 0x46), FIX | 0);
        put("IM", 0, b(0xED, 0x56), FIX | 1);
        put("IM", 0, b(0xED, 0x5E), FIX | 2);
    }

    private static void buildInOut()
    {
        put("IN", 0, b(0xDB, SLOT), A, PORT);
        put("OUT", 0, b(0xD3, SLOT), PORT, A);
        for(int r = 0; r < 8; ++r) {
            if(r == 6) continue;
            put("IN", 0, b(0xED, 0x40 | r << 3), R8[r], C_IND);
            put("OUT", 0, b(0xED, 0x41 | r << 3), C_IND, R8[r]);
        }
        // "IN F,(C)" and "IN (C)" both give ED 70.
        put("IN", MARK, b(0xED, 0x70), F, C_IND);
        put("IN", MARK, b(0xED, 0x70), C_IND);
        put("OUT", MARK, b(0xED, 0x71), C_IND, FIX | 0);
    }

    public Z80Assembler()
    {
        super();
    }

    /**
     * Encodes one instruction whose mnemonic is given in upper case; the operands are the tokens
     * that follow. False when the word is not a Z80 mnemonic (the core then takes it as a label).
     */
    protected boolean encodeMnemonic(String mnemonic) throws AssemblerException, IOException
    {
        Integer single = singles.get(mnemonic);
        // A mnemonic in singles is emitted as its whole opcode value, and its operands are never
        // looked at.
        if(single != null) return emitValue(single.intValue());
        int[][] list = patterns.get(mnemonic);
        if(list == null) return false;
        return encodeOperands(list);
    }

    /**
     * Classifies one operand token (null: no operand). Registers and conditions give their code,
     * "(expr)" the address, "(IX+d)"/"(IY+d)" the displacement, anything else is an expression that
     * encodeOperands evaluates for the pattern it tries.
     */
    protected int evalExpression(String token) throws AssemblerException
    {
        if(token == null) return NONE;
        String t = token.trim();
        // The trimmed token is looked up case-insensitively before any parenthesis check, so
        // "(hl)" and "(C)" come back as their codes here.
        Integer reg = registers.get(t.toUpperCase());
        if(reg != null) return reg.intValue();
        // Only a token that is one whole parenthesised group is a memory form; "(1)+(2)" stays a
        // plain expression.
        if(!enclosed(t)) return EXPR;
        String inner = t.substring(1, t.length() - 1).trim();
        String u = inner.toUpperCase();
        // "( HL )" and the like
        reg = registers.get(new StringBuffer("(").append(u).append(")").toString());
        if(reg != null) return reg.intValue();
        // Only a '+' or '-' after IX or IY makes an indexed operand; "(IXTAB)" falls through to a
        // memory address.
        if(u.startsWith("IX") || u.startsWith("IY")) {
            String rest = inner.substring(2).trim();
            if(rest.length() == 0) return u.charAt(1) == 'X' ? IX_IND : IY_IND;
            if(rest.charAt(0) == '+' || rest.charAt(0) == '-') {
                int d = evalOperand(rest, -1, u.charAt(1) == 'X' ? IXD : IYD);
                // a known displacement must fit a signed byte: 0..127 or 0xFF80..0xFFFF
                int v = d & 0xFFFF;
                // Bit 20 marks a forward reference, which is left unchecked. Example: (IX-1) gives
                // 0xFFFF and passes; (IX+128) gives 0x80 and throws.
                if((d & 0x100000) == 0 && v > 127 && v < 0xFF80) throw new AssemblerException("Offset Out of Range");
                return d;
            }
        }
        // Anything else in parentheses is an absolute address, the MEM class.
        return evalOperand(inner, -1, MEM);
    }

    /**
     * "(IX)" and "(IY)" stand for "(IX+0)" and "(IY+0)".
     */
    protected boolean matchesOperand(int type, int expect)
    {
        return (expect == IXD && type == IX_IND) || (expect == IYD && type == IY_IND);
    }

    // true when the whole token is one parenthesised group: "(1+2)" but not "(1)+(2)"
    private static boolean enclosed(String t)
    {
        int e = t.length();
        if(e < 2 || t.charAt(0) != '(' || t.charAt(e - 1) != ')') return false;
        int depth = 0;
        for(int i = 0; i < e; ++i) {
            char c = t.charAt(i);
            if(c == '\'' || c == '"') {
                // a quoted text (the quote of AF' never gets here: AF' is a register)
                int j = t.indexOf(c, i + 1);
                if(j < 0) return false;
                i = j;
                continue;
            }
            if(c == '(') ++depth;
            else if(c == ')' && --depth == 0 && i != e - 1) return false;
        }
        return depth == 0;
    }
}

/*
 * Assembles small Z80 sources from temporary files and compares the bytes produced with
 * hand-encoded expectations. The cases cover directives, macros, index-register forms and the
 * rejection of bad operands.
 */
package hal8999.assembler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Z80AssemblerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // assembles the lines as a source file; returns the bytes from the lowest to the highest address
    private int[] assemble(String... lines) throws IOException {
        // The nanoTime suffix keeps names distinct when one test assembles twice, since newFile
        // refuses a name already used.
        File f = folder.newFile("t" + System.nanoTime() + ".asm");
        FileOutputStream out = new FileOutputStream(f);
        for (String s : lines) out.write((s + "\r\n").getBytes("Windows-31J"));
        out.close();
        // Every cell starts at -1, so any address left unwritten inside the range shows up in the
        // compared array.
        int[] image = new int[65536];
        Arrays.fill(image, -1);
        int r = new Z80Assembler().assemble(f, image, 0, "test");
        // The result packs the start address into the low 16 bits and the byte count above them; a
        // count of 0 gives an empty array.
        int start = r & 0xFFFF;
        return Arrays.copyOfRange(image, start, start + (r >>> 16));
    }

    @Test
    public void macroRepeatConditionAndExpressions() throws IOException {
        int[] code = assemble(
            "BASE\tEQU\t8000H",
            "COUNT\tEQU\t3",
            "\tORG\tBASE",
            "LDPAIR\tMACRO\tREG,VAL",
            "\tLD\tREG,VAL",
            "\tENDM",
            "start:\tLDPAIR\tA,COUNT*2+1",
            "\tLDPAIR\tHL,table",        // forward reference
            "\tLD\tB,COUNT",
            ".loop:\tLD\tA,(HL)",
            "\tINC\tHL",
            "\tDJNZ\t.loop",
            "\tREPT\t2",
            "\tNOP",
            "\tENDM",
            "\tIRP\tX,1,2",
            "\tDB\tX",
            "\tENDM",
            "\tIF\tCOUNT > 2",
            "\tDB\t'Y'",
            "\tELSE",
            "\tDB\t'N'",
            "\tENDIF",
            "\tJR\tstart",
            "table:\tDB\t\"AB\",0",
            "\tDW\ttable, BASE+100H");
        // The table lands at 8012 after 18 bytes of code, so LD HL,table is 21 12 80; DJNZ at 8009
        // reaches .loop at 8007 as FC (-4 from 800B); JR at 8010 back to 8000 is EE (-18 from
        // 8012).
        assertArrayEquals(new int[] {
            0x3E, 0x07, 0x21, 0x12, 0x80, 0x06, 0x03, 0x7E, 0x23, 0x10, 0xFC, 0x00, 0x00,
            0x01, 0x02, 0x59, 0x18, 0xEE, 0x41, 0x42, 0x00, 0x12, 0x80, 0x00, 0x81 }, code);
    }

    @Test
    public void indexAndPrefixedForms() throws IOException {
        int[] code = assemble(
            "\tLD (IX-3),B",
            "\tLD A,( IY + 2 )",
            "\tLD (IX),5",         // (IX) is (IX+0)
            "\tBIT 7,(IY+1)",
            "\tSET 0,(HL)",
            "\tLD IXH,IXL",
            "\tSUB A,IYL",
            "\tLD HL,(1234H)",
            "\tLD BC,(1234H)",
            "\tLD A,(1+2)*3",      // an expression, not memory
            "\tIN A,(0F0H)",
            "\tOUT (C),E",
            "\tEX AF,AF'",
            "\tJP (IX)",
            "\tRST 38H",
            "\tIM 2",
            "\tLDIR");
        // IX-3 encodes as displacement FD, and (IX) gets an explicit 00; the index-register halves
        // take a DD or FD prefix on the H or L opcode; (1+2)*3 assembles as the immediate 09.
        assertArrayEquals(new int[] {
            0xDD, 0x70, 0xFD, 0xFD, 0x7E, 0x02, 0xDD, 0x36, 0x00, 0x05, 0xFD, 0xCB, 0x01, 0x7E,
            0xCB, 0xC6, 0xDD, 0x65, 0xFD, 0x95, 0x2A, 0x34, 0x12, 0xED, 0x4B, 0x34, 0x12,
            0x3E, 0x09, 0xDB, 0xF0, 0xED, 0x59, 0x08, 0xDD, 0xE9, 0xFF, 0xED, 0x5E, 0xED, 0xB0 },
            code);
    }

    @Test
    public void displacementOutOfRangeGivesNoObject() throws IOException {
        // IX+200 lies outside the signed byte range -128..127, and one bad line discards the whole
        // output, the NOP included; LD (HL),(HL) has no encoding.
        assertEquals(0, assemble("\tNOP", "\tLD A,(IX+200)").length);
        assertEquals(0, assemble("\tLD (HL),(HL)").length);
    }
}

/*
 * Drives a CassetteTapeController end to end through temporary files. Each supported tape format
 * is written byte by byte and loaded, with its printed listing captured. The tape is then started
 * and read back to check the first bytes played. Other tests cover pause, block seeking and
 * auto-stop on a synthetic CMT stream, how CmtConverter and T88Writer split input into blocks, and
 * recording to a file. Playback here always follows one order: loadTape, two setControlBits(0x04)
 * calls, then setReadEnabled(0x04), and only then readByte.
 */
package hal8999.j80.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import hal8999.cmt.CmtConverter;
import hal8999.cmt.CmtWriter;
import hal8999.cmt.T88Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CassetteTapeControllerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the low eight bits of each int as one byte; with no bytes it leaves an empty file, as
     * used for the config and for the .cas list before it is overwritten.
     */
    private File file(String name, int... bytes) throws IOException {
        File f = new File(dir.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        for (int b : bytes) out.write(b);
        out.close();
        return f;
    }

    private CassetteTapeController deck() throws IOException {
        // Each call builds a fresh controller whose Config reads an empty j80.cfg, so no test sees
        // another's deck state.
        return new CassetteTapeController(new Config(file("j80.cfg"), "/res/relay"), new ScanMask());
    }

    // .bin with its 4-byte start/end header: 8000-8002 holds 11 22 33
    private static final int[] BIN = {0x00, 0x80, 0x03, 0x80, 0x11, 0x22, 0x33};
    // one BASIC line (10 PRINT) and the end link
    private static final int[] BAS = {0x07, 0x80, 0x0A, 0x00, 0x91, 0x00, 0x00, 0x00};

    /** Loads f, returns the listing printed and checks the first bytes played. */
    private String load(File f, int... first) throws IOException {
        CassetteTapeController tape = deck();
        // System.out is swapped for a buffer while loadTape runs so the listing it prints can be
        // returned; the finally block restores it even when the assertion fails.
        PrintStream old = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            // loadTape is expected to hand back the same file it was given.
            assertEquals(f, tape.loadTape(f, 0));
        } finally {
            System.setOut(old);
        }
        tape.setControlBits(0x04);
        tape.setControlBits(0x04);
        tape.setReadEnabled(0x04);
        for (int b : first) assertEquals(b, tape.readByte());
        return text.toString();
    }

    @Test
    public void eachFormatLoadsWithItsBlocksAndListing() throws IOException {
        // The header 00 80 03 80 gives the range 8000-8002 shown in the listing, while the played
        // bytes start 3A 80 00 80 rather than the file's own header.
        assertTrue(load(file("a.bin", BIN), 0x3A, 0x80, 0x00, 0x80).contains("[8000-8002]"));
        assertTrue(load(file("a.bas", BAS), 0xD3, 0xD3).contains("BASIC"));
        // two lines (10 PRINT, 20 PRINT): after the 16-byte header, the second line's link is
        // played low byte first like the first one's
        int[] bas2 = {0x0A, 0x80, 0x0A, 0x00, 0x91, 0x00, 0x10, 0x80, 0x14, 0x00, 0x91, 0x00, 0x00, 0x00};
        CassetteTapeController two = deck();
        two.loadTape(file("b.bas", bas2), 0);
        two.setControlBits(0x04);
        two.setControlBits(0x04);
        two.setReadEnabled(0x04);
        for (int i = 0; i < 16; i++) two.readByte();
        // The 8 bytes after the header match the file as stored, so indices 6 and 7 come out as
        // 0x10 0x80, the second line's link.
        for (int i = 0; i < 8; i++) assertEquals(bas2[i], two.readByte());
        assertTrue(load(file("a.dat", 1, 2, 3), 1, 2, 3).contains("a.dat"));

        // 24-byte header, one 16-byte tag frame with its 3 data bytes, then 4 zero bytes: 47 ints,
        // the first 23 filled by the signature.
        int[] t88 = new int[24 + 16 + 3 + 4];
        String magic = "PC-8801 Tape Image(T88)";
        for (int i = 0; i < magic.length(); i++) t88[i] = magic.charAt(i);
        int[] tag = {0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x0C, 0x01, 7, 8, 9};
        System.arraycopy(tag, 0, t88, 24, tag.length);
        assertTrue(load(file("a.t88", t88), 7, 8, 9).contains("DataTag#"));

        // The image is all zeros, so the asserted bytes ':' 0xEA 0x68 come from the controller,
        // not from the file.
        int[] n80 = new int[0x7F40];
        assertTrue(load(file("a.n80", n80), ':', 0xEA, 0x68).contains("MONITOR:IPL.N80"));

        // b.bin must exist before the list that names it is loaded; the list is then written as
        // ASCII text over the empty a.cas.
        file("b.bin", BIN);
        File cas = file("a.cas");
        Files.write(cas.toPath(), "*TITLE\tdemo\n*BIN\tb.bin\n".getBytes("US-ASCII"));
        assertTrue(load(cas, 0x3A, 0x80).contains("demo"));

        assertTrue(load(file("a.cmt", cmtStream()), 0xD3).contains("[8000-????]"));
    }

    /** A BASIC header, its body with the end padding, and a monitor block. */
    private static int[] cmtStream() {
        // Layout of the 45 ints: header at 0-15 (ten 0xD3, then 'A'), BAS at 16-23, ten zero bytes
        // at 24-33, monitor block at 34-44.
        int[] cmt = new int[16 + 8 + 10 + 11];
        for (int i = 0; i < 10; i++) cmt[i] = 0xD3;
        cmt[10] = 'A';
        System.arraycopy(BAS, 0, cmt, 16, BAS.length);
        int[] mon = {0x3A, 0x80, 0x00, 0x80, 0x3A, 0x01, 0x55, 0xAA, 0x3A, 0x00, 0x00};
        System.arraycopy(mon, 0, cmt, 34, mon.length);
        return cmt;
    }

    @Test
    public void pauseSeekBlockAndAutoStop() throws IOException {
        CassetteTapeController tape = deck();
        tape.loadTape(file("t.cmt", cmtStream()), 0);
        tape.setControlBits(0x04);
        tape.setControlBits(0x04);
        tape.setReadEnabled(0x04);
        // The output reads 0x02 while the tape plays and 0 while it is paused.
        assertEquals(0x02, tape.pollOutput());
        tape.togglePause();
        assertEquals(0, tape.pollOutput());
        tape.togglePause();
        // the next mark skips the BASIC body that belongs to the header
        tape.seekBlock(0);
        assertEquals(0x3A, tape.readByte());
        // seekBlock(1) then lands back on the header, whose first byte is 0xD3.
        tape.seekBlock(1);
        assertEquals(0xD3, tape.readByte());
        assertTrue(tape.toggleAutoStop());
        // One byte was already read, so 33 more make 34 = 16 header + 18 body bytes; the output
        // stays 0x02 through them and drops to 0 once auto-stop halts after the body.
        for (int i = 1; i < 16 + 18; i++) {
            assertEquals(0x02, tape.pollOutput());
            tape.readByte();
        }
        assertEquals(0, tape.pollOutput());
    }

    @Test
    public void cmtStreamSplitsIntoHeaderBodyAndMonitorBlocks() throws Exception {
        // Same layout as cmtStream without the 'A', plus 0x3A 0x01 at 45-46, giving four blocks of
        // 16, 8 + 10 = 18, 11 and 2 bytes.
        int[] cmt = new int[16 + 8 + 10 + 11 + 2];
        for (int i = 0; i < 10; i++) cmt[i] = 0xD3;
        System.arraycopy(BAS, 0, cmt, 16, BAS.length);
        int[] mon = {0x3A, 0x80, 0x00, 0x80, 0x3A, 0x01, 0x55, 0xAA, 0x3A, 0x00, 0x00, 0x3A, 0x01};
        System.arraycopy(mon, 0, cmt, 34, mon.length);
        CmtWriter seq = new CmtWriter(188);
        CmtConverter.convert(seq, file("s.cmt", cmt), -1, -1);
        assertEquals(4, seq.blockCount);
        assertEquals(16, seq.blockData[0].length);
        assertEquals(18, seq.blockData[1].length);
        assertEquals(11, seq.blockData[2].length);
        // a broken monitor chain at the end stays plain data
        assertArrayEquals(new int[] {0x3A, 0x01}, seq.blockData[3]);
    }

    @Test
    public void t88EndOffsetLimitsTheConvertedTags() throws Exception {
        // two data tags of three bytes each, at 24 and 43, then the end tag at 62
        int[] t88 = new int[24 + 19 + 19 + 4];
        // Only the first four signature characters are set, yet the conversion below still yields
        // both tags.
        t88[0] = 'P'; t88[1] = 'C'; t88[2] = '-'; t88[3] = '8';
        int[] tag = {0x01, 0x01, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0x0C, 0x01, 7, 8, 9};
        System.arraycopy(tag, 0, t88, 24, tag.length);
        System.arraycopy(tag, 0, t88, 43, tag.length);
        File f = file("r.t88", t88);
        CmtWriter all = new CmtWriter(188);
        T88Writer.writeT88(all, f, -1, -1);
        assertEquals(2, all.blockCount);
        CmtWriter first = new CmtWriter(188);
        // An end offset of 43, where the second tag starts, leaves only the first tag converted.
        T88Writer.writeT88(first, f, -1, 43);
        assertEquals(1, first.blockCount);
    }

    @Test
    public void recordedBytesReachTheTapeFileAndPlayBack() throws IOException {
        CassetteTapeController tape = deck();
        File rec = new File(dir.getRoot(), "rec.cmt");
        // setRecordFile returns the file it is now recording to.
        assertEquals(rec, tape.setRecordFile(rec));
        tape.pollOutput();
        tape.writeRecordByte(0x41);
        tape.writeRecordByte(0x42);
        tape.setRecordFile(null);
        // The file is read only after setRecordFile(null) and holds exactly the two bytes written.
        assertArrayEquals(new byte[] {0x41, 0x42}, Files.readAllBytes(rec.toPath()));
        // a playing tape with no record file drops the written byte
        tape.loadTape(rec, 0);
        tape.pollOutput();
        tape.writeRecordByte(0x43);
        // A fresh deck plays the recorded file from its start as 0x41 0x42.
        load(rec, 0x41, 0x42);
    }
}

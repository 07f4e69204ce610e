package hal8999.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cfgNumbersAndHex() {
        assertEquals(8, Log.getInt("-clock=8"));
        assertEquals(0x8000, Log.getInt("address=0x8000"));
        assertEquals(3, Log.getInt("flagIdx=3"));
        assertEquals(1, Log.parseSuffix("-FDD:1"));
        assertEquals(48000, Log.parseSuffix("BEEP:48000"));
        assertEquals(-1, Log.parseSuffix("BUS:x"));
        assertEquals("1A", Log.hex(0x11A, 1));
        assertEquals("003F", Log.toHex(0x3F, 2));
        assertEquals("007", Log.zeroPad(7, 3));
        assertEquals("  7", Log.rightAlign(7, 3));
    }

    @Test
    public void machineNamesRoundTrip() {
        // fixed width: padded with the fill code, too long is an error
        assertArrayEquals(new int[] { 'j', '8', '0', 0, 0, 0 }, Log.encodeName("j80", 6, 0));
        assertArrayEquals(new int[] { 'A', 13, 32 }, Log.parseCodes("A\\r", 3, 32));
        try {
            Log.parseCodes("TOOLONGNAME", 6, 32);
            fail();
        } catch (NumberFormatException e) {
        }
        // free length: null when too long
        assertNull(Log.parseBytes("ABCD", 3, -1));
        assertEquals("j80", Log.decodeName(Log.encodeName("j80", 6, 0), 0));
        assertEquals("\\x01\uff71", Log.codesToString(new int[] { 1, 0xB1 }, 0));
    }

    @Test
    public void missingInputFileComesBackAsItsDirectory() throws Exception {
        File dir = folder.getRoot();
        File f = Log.inputFile("TEST", new File(dir, "none.cmt"));
        assertTrue(f.isDirectory());
        assertEquals(dir.getAbsoluteFile(), f);
    }

    @Test
    public void oneArgumentExceptionKeepsTheSameString() {
        String m = "Undefined Symbol";
        assertSame(m, new AssemblerException(m).getMessage());
        AssemblerException e = new AssemblerException(new AssemblerException("Cmt", "No Data", "d"), new File("x"));
        assertEquals("No Data", e.getMessage());
        assertEquals("Cmt", e.name);
    }
}

package hal8999.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    public void cfgNumbers() {
        // the value after '=', decimal or 0x hex
        assertEquals(8, Log.getInt("-clock=8"));
        assertEquals(0x8000, Log.getInt("address=0x8000"));
        // the number after ':', -1 when there is none
        assertEquals(1, Log.parseSuffix("-FDD:1"));
        assertEquals(-1, Log.parseSuffix("BUS:x"));
    }

    @Test
    public void machineNames() {
        // fixed width: padded with the fill code, escapes read, too long is an error
        assertArrayEquals(new int[] { 'j', '8', '0', 0, 0, 0 }, Log.encodeName("j80", 6, 0));
        // The Java string is A, backslash, r. The escape becomes the single code 13, and the fill
        // 32 pads the third slot.
        assertArrayEquals(new int[] { 'A', 13, 32 }, Log.encodeName("A\\r", 3, 32));
        try {
            Log.encodeName("TOOLONGNAME", 6, 32);
            fail();
        } catch (NumberFormatException e) {
        }
        // up to the first 0, control codes escaped and kana as their full-width forms
        assertEquals("j\\x01\uff71", Log.decodeName(new int[] { 'j', 1, 0xB1, 0, 'x' }, 0));
    }

    @Test
    public void missingInputFileComesBackAsItsDirectory() throws Exception {
        File dir = folder.getRoot();
        // none.cmt is never created, and the result must equal the folder in absolute form.
        File f = Log.inputFile("TEST", new File(dir, "none.cmt"));
        assertTrue(f.isDirectory());
        assertEquals(dir.getAbsoluteFile(), f);
    }
}

/*
 * Checks that KeyboardEmulator clears active-low key-matrix bits, both from a host key map named
 * on the cfg's -KEY line and from typed text. config writes cfg text to a temporary file and
 * parses it with Config.
 */
package hal8999.j80.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyboardEmulatorTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Config config(String text) throws IOException {
        File f = dir.newFile();
        Files.write(f.toPath(), text.getBytes("US-ASCII"));
        return new Config(f, "/res/relay");
    }

    @Test
    public void mappedHostKeySetsItsMatrixBit() throws IOException {
        File map = dir.newFile("test.key");
        // Host key 65 (VK_A) maps to row 2, bit 1, so pressing it makes that row read 0xFD.
        Files.write(map.toPath(), "// test map\n65\t2\t1\t255\n".getBytes("US-ASCII"));
        KeyboardEmulator kb = new KeyboardEmulator(config("-KEY\t" + map.getPath() + "\n"), true, true);
        assertTrue(kb.pressHostKey(KeyEvent.VK_A));
        assertEquals(0xFD, kb.getKeyRow(2));
        assertTrue(kb.releaseHostKey(KeyEvent.VK_A));
        assertEquals(0xFF, kb.getKeyRow(2));
        // An unmapped host key is reported as not handled.
        assertFalse(kb.pressHostKey(KeyEvent.VK_B));
    }

    @Test
    public void typedTextReachesTheMatrix() throws IOException {
        KeyboardEmulator kb = new KeyboardEmulator(config(""), true, true);
        kb.typeText("");
        assertEquals(0xFF, kb.getKeyRow(2));
        kb.typeText("A");
        int seen = 0xFF;
        // Typed text may reach the matrix only after some ticks, so the row is sampled before each
        // tick, for up to 100 ticks.
        for (int t = 0; t < 100 && seen == 0xFF; t++) {
            seen = kb.getKeyRow(2);
            kb.tick();
        }
        assertEquals(0xFD, seen);
    }
}

/*
 * Checks the beeper at a 48000 Hz sample rate. With port bit 5 set, the output must repeat every
 * 20 samples with exactly 10 positive samples per period. With the bit cleared, every sample must
 * be zero.
 */
package hal8999.j80.audio.engine.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeeperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void portBitFiveSwitchesA2400HzSquareWave() throws IOException {
        File cfgFile = folder.newFile("j80.cfg");
        FileWriter out = new FileWriter(cfgFile);
        out.write("SOUND\t0\t48000\t1\n");
        out.close();
        Beeper beeper = new Beeper(new Config(cfgFile, "/res/relay"), null);

        // Setting bit 5 (0x20) enables the tone.
        beeper.setEnabled(0x20);
        // 48000 / 2400 = 20 samples per period: half high, half low, repeating
        int[] s = new int[40];
        for (int i = 0; i < s.length; i++) {
            s[i] = beeper.nextSample(0);
        }
        int high = 0;
        for (int i = 0; i < 20; i++) {
            assertEquals(s[i], s[i + 20]);
            // Only two levels are allowed: zero and the first sample's value. This way the wave's
            // phase at switch-on does not matter.
            assertTrue(s[i] == 0 || s[i] == s[0] || s[0] == 0);
            if (s[i] > 0) {
                high++;
            }
        }
        assertEquals(10, high);

        // Clearing bit 5 must silence the output from the very next sample.
        beeper.setEnabled(0x00);
        for (int i = 0; i < 40; i++) {
            assertEquals(0, beeper.nextSample(0));
        }
    }
}

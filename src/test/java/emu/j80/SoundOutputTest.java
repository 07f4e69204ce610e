/*
 * Checks that SoundOutput.create yields an enabled engine only when the host can open an audio
 * line. It also checks that a disabled engine still paces emulated time with sleeps, unless it is
 * told not to wait.
 */
package emu.j80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.SoundEngine;
import hal8999.j80.audio.engine.voice.Beeper;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundOutputTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new, uniquely named temporary file that holds the given configuration
     * text.
     */
    private Config config(String text) throws IOException {
        File cfgFile = folder.newFile();
        FileWriter out = new FileWriter(cfgFile);
        out.write(text);
        out.close();
        return new Config(cfgFile, "/res/relay");
    }

    /**
     * Probes the host with a 48 kHz, 16-bit, mono, signed, big-endian line; any exception counts
     * as no line.
     */
    private static boolean lineOpens() {
        AudioFormat format = new AudioFormat(48000, 16, 1, true, true);
        try {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            line.open(format);
            line.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void withoutAnOpenableLineTheOutputFallsBackToSilent() throws IOException {
        SoundEngine engine = SoundOutput.create(config("SOUND\t100\t48000\t1\n"));
        // The expected value follows the host: the engine is enabled exactly when the probe line
        // opens.
        assertEquals(lineOpens(), engine.isEnabled());
        engine.exit();
    }

    @Test
    public void silentEnginePacesBusTimeAgainstTheClock() throws Exception {
        // SOUND 0 gives a disabled engine on any host, and that silent path is the one timed here.
        Config cfg = config("SOUND\t0\t48000\t1\nSILENT\t10\n");
        SoundEngine engine = SoundOutput.create(cfg);
        assertFalse(engine.isEnabled());
        // A voice, an effect and a filter are set up from the config's port settings and enabled,
        // and the engine is restarted before time is advanced.
        engine.attach(false, new Beeper(cfg, null), new ScanMask());
        engine.createEffect(0, cfg.portSettings[1][0]);
        engine.createFilter(0, cfg.portSettings[2][0]);
        engine.setAllEnabled(true);
        engine.restart(false);
        // one second of bus time (2.555904E8 units) in slices of 1/600 s
        long start = System.currentTimeMillis();
        for (int i = 0; i < 600; i++) {
            // 600 slices of 425984 units add up to 255590400, the one second noted above.
            engine.advance(425984);
            engine.throttle(false);
        }
        long elapsed = System.currentTimeMillis() - start;
        // at least one sleep of SILENT ms per 100 ms of bus time
        assertTrue("elapsed " + elapsed, elapsed >= 90);
        // no-wait mode does not sleep
        start = System.currentTimeMillis();
        for (int i = 0; i < 600; i++) {
            engine.advance(425984);
            engine.throttle(true);
        }
        assertTrue(System.currentTimeMillis() - start < 90);
        engine.exit();
    }
}

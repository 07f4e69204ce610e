/*
 * Checks SoundChip2's pitch, detune and release by writing registers through w and measuring the
 * samples that follow. The chip is built for 48000 samples a second, so rising zero crossings
 * counted by risingCrossings over 48000 samples equal the tone's frequency in Hz. peak gives the
 * loudest sample over a span. Each helper consumes samples, so envelope and phase carry from one
 * measurement into the next.
 */
package hal8999.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundChip2Test {

    private final SoundChip2 opm = new SoundChip2(48000, 5);

    private void w(int reg, int data) {
        opm.setRegSelect(reg);
        opm.writeData(data);
    }

    private int risingCrossings(int n) {
        int count = 0;
        // One sample is read first so the first comparison has a predecessor, which makes n + 1
        // samples in all.
        int prev = opm.nextSample();
        for (int i = 0; i < n; i++) {
            int s = opm.nextSample();
            if (prev < 0 && s >= 0) {
                count++;
            }
            prev = s;
        }
        return count;
    }

    private int peak(int n) {
        int max = 0;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, Math.abs(opm.nextSample()));
        }
        return max;
    }

    @Test
    public void keyCodeSetsPitchCoarseDetuneRaisesItAndKeyOffReleases() {
        // channel 0, algorithm 7, only operator M1 sounding
        w(0x20, 0xC7);
        w(0x68, 0x7F);
        w(0x70, 0x7F);
        w(0x78, 0x7F);
        w(0x40, 0x01);
        w(0x60, 0x00);
        w(0x80, 0x1F);
        w(0xE0, 0x0A);
        // key code 0x4A is 440 Hz on a 3.58 MHz chip; this chip runs at 62500 samples/s
        w(0x28, 0x4A);
        w(0x30, 0x00);
        w(0x08, 0x08);
        // 440 Hz scaled by 62500 over the clock divided by 64 (55930.39): about 491.7 crossings a
        // second.
        double expected = 440.0 * 62500 / (3579545 / 64.0);
        assertEquals(expected, risingCrossings(48000), 2.0);
        // DT2 = 1 is 600 cents up
        w(0xC0, 0x40);
        assertEquals(expected * Math.sqrt(2.0), risingCrossings(48000), 2.0);

        int held = peak(4800);
        assertTrue("audible: " + held, held > 8000);
        w(0x08, 0x00);
        // Half a second lets the release finish before silence is checked.
        peak(24000);
        assertEquals(0, peak(4800));
    }
}

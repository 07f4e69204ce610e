/*
 * Checks that a SoundChip3 channel sounds at the pitch its F-number and block set, holds while
 * keyed, decays after key-off and falls silent, and that operator feedback reshapes the wave
 * without moving its pitch. Each register goes in as a select followed by a data write, and
 * samples come from computeSample. At the 48000 rate the constructor is given, 48000 samples make
 * one second, so rising zero crossings over that span give the frequency in Hz. voice builds a
 * separate chip for each feedback value so that two chips can be compared sample by sample.
 */
package hal8999.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundChip3Test {

    private final SoundChip3 opn = new SoundChip3(48000, 5, 0, 5);

    private void w(int reg, int data) {
        opn.selectRegister(reg);
        opn.writeData(data);
    }

    /** Largest magnitude over n samples. */
    private int peak(int n) {
        int max = 0;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, Math.abs(opn.computeSample()));
        }
        return max;
    }

    @Test
    public void channelKeyedOnSoundsAtItsPitchAndDecaysAfterKeyOff() {
        // channel 1, algorithm 7, only operator 1 audible: multiple 1, attack 31, release 10
        w(0xB0, 0x07);
        w(0x44, 0x7F);
        w(0x48, 0x7F);
        w(0x4C, 0x7F);
        w(0x30, 0x01);
        w(0x40, 0x00);
        w(0x50, 0x1F);
        w(0x80, 0x0A);
        // F-number 618 at block 4: 618 * 55466 * 2^3 / 2^20 = 261.5 Hz
        w(0xA4, (4 << 3) | (618 >> 8));
        w(0xA0, 618 & 0xFF);
        w(0x28, 0x10);

        int crossings = 0;
        int prev = opn.computeSample();
        int firstHalf = 0;
        int secondHalf = 0;
        for (int i = 0; i < 48000; i++) {
            int s = opn.computeSample();
            if (prev < 0 && s >= 0) {
                crossings++;
            }
            prev = s;
            if (i < 24000) {
                firstHalf = Math.max(firstHalf, Math.abs(s));
            } else {
                secondHalf = Math.max(secondHalf, Math.abs(s));
            }
        }
        assertEquals(262, crossings, 2);
        assertTrue("audible: " + firstHalf, firstHalf > 8000);
        // sustain level 0 and no decay rate: the note holds while keyed
        assertEquals(firstHalf, secondHalf, firstHalf / 20);

        w(0x28, 0x00);
        int early = peak(960);
        peak(2880);
        int later = peak(960);
        // early covers the first 20 ms after key-off and later the window from 80 to 100 ms, which
        // must have fallen below a quarter of early.
        assertTrue("decaying: " + early + " > " + later, later < early / 4);
        peak(24000);
        // Another half second, after which no sample may be non-zero.
        assertEquals(0, peak(960));
    }

    /** Channel 1 with only operator 1 sounding, at the given feedback. */
    private static SoundChip3 voice(int feedback) {
        SoundChip3 chip = new SoundChip3(48000, 5, 0, 5);
        // The same voice as the first test, with feedback in bits 3 and up of 0xB0 and without the
        // 0x80 release write, which only the key-off check needed.
        int[][] regs = {{0xB0, (feedback << 3) | 7}, {0x44, 0x7F}, {0x48, 0x7F}, {0x4C, 0x7F},
                {0x30, 0x01}, {0x40, 0x00}, {0x50, 0x1F}, {0xA4, (4 << 3) | (618 >> 8)}, {0xA0, 618 & 0xFF}, {0x28, 0x10}};
        for (int[] r : regs) {
            chip.selectRegister(r[0]);
            chip.writeData(r[1]);
        }
        return chip;
    }

    @Test
    public void feedbackChangesTheWaveButNotThePitch() {
        SoundChip3 plain = voice(0);
        SoundChip3 fed = voice(3);
        int differ = 0;
        int crossPlain = 0;
        int crossFed = 0;
        // Both start at 0, so a first sample at or above zero counts as no crossing.
        int prevPlain = 0;
        int prevFed = 0;
        for (int i = 0; i < 48000; i++) {
            int a = plain.computeSample();
            int b = fed.computeSample();
            if (Math.abs(a - b) > 1000) {
                differ++;
            }
            if (prevPlain < 0 && a >= 0) {
                crossPlain++;
            }
            if (prevFed < 0 && b >= 0) {
                crossFed++;
            }
            prevPlain = a;
            prevFed = b;
        }
        // A gap above 1000 on more than 12000 of the 48000 samples, a quarter of them, counts as a
        // changed wave.
        assertTrue("feedback changes the wave: " + differ, differ > 12000);
        assertEquals(crossPlain, crossFed, 2);
    }
}

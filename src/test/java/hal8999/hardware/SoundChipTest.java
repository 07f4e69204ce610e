/*
 * Checks that SoundChip's tone period sets the square wave's frequency, counting each rise from
 * zero as one period over one second of 48000 samples.
 */
package hal8999.hardware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundChipTest {

    private static void write(SoundChip psg, int reg, int data) {
        psg.selectReg(reg);
        psg.writeReg(data);
    }

    @Test
    public void toneRegisterGivesClockOverSixteenTimesPeriod() {
        // AY-3-8910 at 1.9968 MHz: tone A period 284 gives 1996800 / (16 * 284) = 439 Hz
        SoundChip psg = new SoundChip(1996800, 48000, true, 5);
        // Register 7 at 0x3E leaves only tone A enabled in the mixer, and register 8 gives channel
        // A the full amplitude 15.
        write(psg, 7, 0x3E);
        write(psg, 8, 15);
        write(psg, 0, 284 & 0xFF);
        write(psg, 1, 284 >> 8);
        int edges = 0;
        int prev = psg.nextSample();
        for (int i = 0; i < 48000; i++) {
            int s = psg.nextSample();
            if (prev == 0 && s != 0) {
                edges++;
            }
            prev = s;
        }
        assertEquals(1996800 / (16 * 284), edges, 2);
    }
}

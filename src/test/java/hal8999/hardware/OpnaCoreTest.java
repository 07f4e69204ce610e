/*
 * Exercises the sound chip core by writing registers and pulling samples one at a time from
 * computeSample. It judges the output only by peak level or by the spacing of zero crossings. The
 * cases cover rhythm playback from a WAV file, ADPCM playback of bytes written into the chip's own
 * memory, and LFO pitch bending of a steady tone.
 */
package hal8999.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpnaCoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the lowest byte first; DataOutputStream.write keeps only the low 8 bits of each
     * shifted value.
     */
    private static void le(DataOutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }

    /** Mono 16-bit PCM WAV of n samples of a 1 kHz square at about half scale. */
    private File wav(int n) throws IOException {
        File f = folder.newFile("bd.wav");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
        out.writeBytes("RIFF");
        // The RIFF size counts everything after the first 8 bytes: 36 header bytes plus 2 bytes
        // per sample.
        le(out, 36 + 2 * n, 4);
        out.writeBytes("WAVEfmt ");
        le(out, 16, 4);
        // Format 1 (PCM), 1 channel, 48000 Hz, 96000 bytes per second (48000 * 2), 2-byte frames
        // and 16 bits.
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 48000, 4);
        le(out, 96000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data");
        le(out, 2 * n, 4);
        for (int i = 0; i < n; i++) {
            // The sign flips every 24 samples, which gives a period of 48 samples, or 1 kHz at
            // 48000 Hz.
            le(out, ((i / 24) & 1) == 0 ? 16000 : -16000, 2);
        }
        out.close();
        return f;
    }

    private static void w(OpnaCore opna, int reg, int data) {
        opna.selectRegister(reg);
        opna.writeData(data);
    }

    private static void w1(OpnaCore opna, int reg, int data) {
        opna.setRegisterPage(reg);
        opna.writeSpecial(data);
    }

    /**
     * Each call consumes samples, so consecutive calls measure consecutive stretches of output.
     */
    private static int peak(OpnaCore opna, int n) {
        int max = 0;
        for (int i = 0; i < n; i++) {
            max = Math.max(max, Math.abs(opna.computeSample()));
        }
        return max;
    }

    @Test
    public void rhythmPlaysItsSampleAndAnInstrumentWithoutFileStaysSilent() throws IOException {
        // Only the first of the six rhythm slots gets a file, and it is 2000 samples long.
        OpnaCore.setRhythmFiles(new File[] {wav(2000), null, null, null, null, null});
        OpnaCore opna = new OpnaCore(48000, 5, 0, 5, 5, 5);
        w(opna, 0x11, 0x3F);
        w(opna, 0x18, 0xDF);
        w(opna, 0x19, 0xDF);
        // snare drum has no file
        w(opna, 0x10, 0x02);
        assertEquals(0, peak(opna, 100));
        // bass drum plays the WAV and stops at its end
        w(opna, 0x10, 0x01);
        // The sample swings to ±16000, so a peak above 4000 shows it is playing; after 1900 + 200
        // = 2100 samples the 2000-sample file has ended, and the output must be zero.
        assertTrue(peak(opna, 1900) > 4000);
        peak(opna, 200);
        assertEquals(0, peak(opna, 100));
    }

    @Test
    public void adpcmPlaysWhatWasWrittenToItsMemory() {
        OpnaCore opna = new OpnaCore(48000, 5, 0, 5, 5, 5);
        // memory write of 64 bytes at address 0
        w1(opna, 0x00, 0x01);
        w1(opna, 0x00, 0x60);
        w1(opna, 0x01, 0x00);
        w1(opna, 0x02, 0x00);
        w1(opna, 0x03, 0x00);
        w1(opna, 0x04, 0x0F);
        w1(opna, 0x05, 0x00);
        w1(opna, 0x0C, 0xFF);
        w1(opna, 0x0D, 0xFF);
        for (int i = 0; i < 64; i++) {
            // The data alternates between 77 and FF every 8 bytes, as selected by i & 8.
            w1(opna, 0x08, (i & 8) == 0 ? 0x77 : 0xFF);
        }
        w1(opna, 0x00, 0x01);
        // Writing the memory alone produces no output.
        assertEquals(0, peak(opna, 100));
        // playback at the highest rate and full level
        w1(opna, 0x02, 0x00);
        w1(opna, 0x09, 0xFF);
        w1(opna, 0x0A, 0xFF);
        w1(opna, 0x0B, 0xFF);
        w1(opna, 0x00, 0xA0);
        assertTrue(peak(opna, 20) > 1000);
    }

    /** Spread (largest minus smallest) of the periods between rising zero crossings. */
    private static int periodSpread(OpnaCore opna, int n) {
        // Periods are counted in samples between rising crossings; the first crossing only sets
        // the reference point.
        int min = Integer.MAX_VALUE;
        int max = 0;
        int last = -1;
        int prev = opna.computeSample();
        for (int i = 0; i < n; i++) {
            int s = opna.computeSample();
            if (prev < 0 && s >= 0) {
                if (last >= 0) {
                    min = Math.min(min, i - last);
                    max = Math.max(max, i - last);
                }
                last = i;
            }
            prev = s;
        }
        return max - min;
    }

    @Test
    public void lfoBendsThePitchOnlyWhenEnabled() {
        OpnaCore opna = new OpnaCore(48000, 5, 0, 5, 5, 5);
        int[][] regs = {{0xB0, 0x07}, {0xB4, 0xC7}, {0x44, 0x7F}, {0x48, 0x7F}, {0x4C, 0x7F}, {0x30, 0x01},
            {0x40, 0x00}, {0x50, 0x1F}, {0xA4, (4 << 3) | (618 >> 8)}, {0xA0, 618 & 0xFF}, {0x28, 0x10}};
        for (int[] r : regs) {
            w(opna, r[0], r[1]);
        }
        // 24000 samples are half a second; without the LFO the period varies by at most 2 samples.
        assertTrue(periodSpread(opna, 24000) <= 2);
        // LFO on at its fastest rate; vibrato depth 7 is about 80 cents
        w(opna, 0x22, 0x0F);
        assertTrue(periodSpread(opna, 24000) >= 6);
    }
}

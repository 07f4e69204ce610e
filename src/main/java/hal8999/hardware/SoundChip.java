/*
 * Produces one mixed sample per nextSample call from three square-wave tones, a shared noise bit
 * and one amplitude row per channel. writeReg turns periods into per-sample increments scaled by
 * chip clock and sample rate, and points each channel at one of 32 rows. updateTables fills those
 * rows in place from scale, attenuation and polarity, so rows already chosen stay current.
 */
package hal8999.hardware;

/**
 * Three-channel programmable sound generator with noise and envelope units.
 */

public final class SoundChip {

    /**
     * Indexed by shape 16-31. When the envelope index passes 63, shapes with 1 << 21 restart at
     * index 32, the second half of their row, and the others restart at index 0.
     */
    private static final int[] envShapeMask = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            (1 << 21), (1 << 21), (1 << 21), (1 << 21),
            (1 << 21), (1 << 21), (1 << 21), (1 << 21),
            0, (1 << 21), 0, (1 << 21),
            0, (1 << 21), 0, (1 << 21)
    };

    private static final int[] powTable, altPowTable;

    static {
        powTable = new int[32];
        // Each step is a factor of 2^-0.25: powTable[31] is 16384, powTable[27] is 8192, and
        // powTable[0] stays 0.
        for (int j = 1; j < 32; j++) powTable[j] = (int) (0x4000 * Math.pow(2, (-0.25 * (31 - j))));
        altPowTable = new int[32];
        // Entries pair up on the odd value, so altPowTable[2] and [3] both hold powTable[3]. This
        // gives 16 levels, and entries 0 and 1 stay 0.
        for (int j = 2; j < 32; j++) altPowTable[j] = powTable[1 | j];
    }

    private int sampleRate, threshold, baseStep, timerStep, regIndex, noisePeriod, envPeriod, envShape, noiseStep, noiseAcc,
        lfsr, envStep, envAcc, scale, attenDb;
    private int[] regs = new int[16], toneRegs = new int[3], enableBits = new int[6], ampSelect = new int[3],
        toneLimit = new int[3], toneCount = new int[3], tonePhase = new int[3], outBits = new int[3];
    private boolean highRate, positive;
    private int[][] envTables = new int[32][64], envRows = new int[3][64];
    private int pendingIndex = -1;
    /** device read through registers 14 and 15. */
    private BusMouse port;

    public SoundChip(int chipClock, int sampleRate, boolean positive, int scalePow2) {
        this(chipClock, sampleRate, 0, positive, scalePow2, 0);
    }

    public SoundChip(int chipClock, int sampleRate, int kind, boolean positive, int scalePow2, int attenuationDb) {
        this.sampleRate = sampleRate;
        highRate = (kind != 0);
        this.positive = positive;
        setClockRate(chipClock, (kind == 2) ? 2 : 1);
        reset();
        scale = scalePow2;
        attenDb = attenuationDb;
        updateTables();
    }

    public final void reset() {
        // Every register is written through writeReg so derived state follows. Register 7 = 0
        // turns every tone and noise gate on, and registers 14 and 15 hold 255.
        for (int j = 0; j < 14; j++) {
            selectReg(j);
            writeReg(0);
        }
        for (int j = 14; j < 16; j++) {
            selectReg(j);
            writeReg(255);
        }
        regIndex = 0;
        lfsr = 0x1ffff;
        outBits[0] = outBits[1] = outBits[2] = 1;
    }

    final void setClockRate(int chipClock, int variant) {
        // The divisions use sampleRate >>> 4 and >>> 5, so a sample rate below 16 divides by zero.
        baseStep = (chipClock << (9 - variant)) / (sampleRate >>> 4);
        // Example with a 2,000,000 clock, 44100 Hz and variant 1: baseStep is 512,000,000 / 2756 =
        // 185776 and threshold is 5. chipClock << 8 must fit in an int.
        threshold = baseStep >>> 15;
        timerStep = (chipClock << (9 - variant)) / (sampleRate >>> 5);
        setToneReg(0, toneRegs[0]);
        setToneReg(1, toneRegs[1]);
        setToneReg(2, toneRegs[2]);
        setNoisePeriod(noisePeriod);
    }

    public final void selectReg(int i) {
        regIndex = i & 15;
    }

    public final void writeReg(int data) {
        regs[regIndex] = data;
        switch (regIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                int ch = regIndex >>> 1;
                int coarse = toneRegs[ch] & ((regIndex & 1) == 0 ? 3840 : 255);
                // Even registers replace the low 8 bits and odd registers replace bits 8-11,
                // keeping the rest. Writing 0x34 then 0x12 gives period 0x234.
                setToneReg(ch, (regIndex & 1) == 0 ? coarse | data : coarse | ((data & 15) << 8));
                break;
            }
            case 6:
                setNoisePeriod(data & 31);
                break;
            case 7:
                // A set bit in 0-2 stops that tone. A set bit in 3-5 forces outBits to 1 for that
                // channel, so noise no longer gates it.
                setChannelGate(0, (enableBits[0] = (data & 1)) == 0);
                setChannelGate(1, (enableBits[1] = (data >>> 1) & 1) == 0);
                setChannelGate(2, (enableBits[2] = (data >>> 2) & 1) == 0);
                enableBits[3] = (data >>> 3) & 1;
                enableBits[4] = (data >>> 4) & 1;
                enableBits[5] = (data >>> 5) & 1;
                break;
            case 8:
            case 9:
            case 10: {
                // Registers 8, 9 and 10 map to channels 0, 1 and 2. Bit 4 selects the current
                // envelope row instead of fixed level data & 15.
                int ch = regIndex & 3;
                ampSelect[ch] = (data & 16) == 0 ? (data & 15) : envShape;
                envRows[ch] = envTables[ampSelect[ch]];
                break;
            }
            case 11:
                setEnvPeriod((envPeriod & 65280) | data);
                break;
            case 12:
                setEnvPeriod((envPeriod & 255) | (data << 8));
                break;
            case 13: {
                // Shapes are stored as 16-31 to index past the fixed levels. Enveloped channels
                // switch rows, and the envelope restarts at index 0.
                envShape = (data & 15) | 16;
                if (ampSelect[0] > 15) {
                    ampSelect[0] = envShape;
                    envRows[0] = envTables[envShape];
                }
                if (ampSelect[1] > 15) {
                    ampSelect[1] = envShape;
                    envRows[1] = envTables[envShape];
                }
                if (ampSelect[2] > 15) {
                    ampSelect[2] = envShape;
                    envRows[2] = envTables[envShape];
                }
                envAcc = 0;
                break;
            }
            case 14:
            case 15: {
                // writes to the port registers have no further effect
                if (port != null) {
                    BusMouse mouse = port;
                    int idx = regIndex;
                    int pending = pendingIndex;
                }
                break;
            }
        }
    }

    public final int readReg() {
        if (port != null && regIndex >= 14) {
            BusMouse mouse = port;
            // The even register gives the low byte of the mouse position and the odd one the
            // mouse buttons.
            return regs[regIndex] = ((regIndex & 1) == 0) ? mouse.pos & 0xFF : mouse.device.getMouseButtons();
        }
        return regs[regIndex];
    }

    private void setChannelGate(int ch, boolean on) {
        // A stopped tone keeps bit 15 set with a zero increment, so it outputs its row level
        // instead of silence.
        if (on) toneCount[ch] = toneLimit[ch];
        else {
            toneCount[ch] = 0;
            tonePhase[ch] |= (1 << 15);
        }
    }

    private void setToneReg(int ch, int period) {
        if (period == 0) period = 1;
        toneRegs[ch] = period;
        // The output is bit 15 of a 16-bit phase, so frequency is about clock / (16 * period).
        // Period 100 in the example gives an increment of 1857, about 1250 Hz. Periods at or below
        // threshold flip bit 15 every sample.
        toneLimit[ch] = (period > threshold) ? baseStep / period : (1 << 15);
        if (enableBits[ch] == 0) toneCount[ch] = toneLimit[ch];
    }

    private void setNoisePeriod(int period) {
        if (period == 0) period = 1;
        this.noisePeriod = period;
        noiseStep = baseStep / period;
    }

    private void setEnvPeriod(int period) {
        if (period == 0) period = 1 << 16;
        this.envPeriod = period;
        envStep = timerStep / period;
    }

    public final int nextSample() {
        // All three channels share the envelope index. Fixed-level rows hold one value in all 64
        // entries, so the index does not change them.
        int idx = envAcc >>> 16;
        int out = (((tonePhase[0] >>> 15) & outBits[0]) * envRows[0][idx])
                + (((tonePhase[1] >>> 15) & outBits[1]) * envRows[1][idx])
                + (((tonePhase[2] >>> 15) & outBits[2]) * envRows[2][idx]);
        tonePhase[0] = (tonePhase[0] + toneCount[0]) & 0xFFFF;
        tonePhase[1] = (tonePhase[1] + toneCount[1]) & 0xFFFF;
        tonePhase[2] = (tonePhase[2] + toneCount[2]) & 0xFFFF;
        if ((envAcc += envStep) >= (1 << 22)) envAcc = (envAcc & ((1 << 21) - 1)) | envShapeMask[envShape];
        // Each overflow of the noise accumulator clocks the shift register, with taps at bits 16
        // and 13.
        if ((noiseAcc += noiseStep) >= (1 << 16)) {
            int bit = ((lfsr >>> 16) ^ (lfsr >>> 13)) & 1;
            lfsr = (lfsr << 1) | bit;
            outBits[0] = enableBits[3] | bit;
            outBits[1] = enableBits[4] | bit;
            outBits[2] = enableBits[5] | bit;
            noiseAcc &= 0xFFFF;
        }
        return out;
    }

    public final void attachPort(BusMouse inP) {
        port = inP;
    }

    public final void setVolume(int rep) {
        scale = rep;
        attenDb = 0;
        updateTables();
    }

    public final void setAtten(int kind, int rep) {
        if (kind == 1) attenDb = rep;
        else scale = rep;
        updateTables();
    }

    private void updateTables() {
        int[][] dst = envTables;
        boolean hi = highRate, pos = positive;
        int sc = scale, at = attenDb;
        // Scale 1 to 5 gives right shifts 4 to 0, so 16384 becomes 1024 up to 16384. Scale 0
        // shifts by 15, which makes every level 0.
        int shr = (sc == 0) ? 15 : (5 - sc);

        // This is a multiplier in hundredths: 0 gives 100, leaving levels unchanged, and 20 gives
        // 1000. A false positive negates it.
        int atten = (int) (100 * Math.pow(10, at / 20.0));
        if (!pos) atten = -atten;

        for (int j = 0; j < 16; j++) {
            int val = atten * (altPowTable[j << 1] >>> shr) / 100;
            for (int k = 0; k < 64; k++) dst[j][k] = val;
        }

        int[] tbl = (hi) ? powTable : altPowTable;
        for (int j = 16; j < 32; j++) {
            boolean hold = (j & 8) == (1 << 3);
            boolean alt = (j & 4) == (1 << 2), att = (j & 2) == (1 << 1), invAlt = (j & 1) == (1 << 0);

            // With bit 2 set the first 32 entries rise from tbl[0] to tbl[31]; otherwise they fall
            // from tbl[31].
            int base = alt ? 0 : 31;
            int dir = alt ? 1 : -1;

            int k = 0, off = 0;
            for (; k < 32; k++) {
                off = k * dir;
                dst[j][k] = atten * (tbl[base + off] >>> shr) / 100;
            }

            int pos2 = 0, dir2 = 0;
            // Entries 32-63 hold tbl[0] when bit 3 is clear. With bit 3 set, bit 0 holds a
            // constant: the start level if bit 1 is set, else the end level. Without bit 0, a set
            // bit 1 ramps back from the end and a clear bit 1 repeats the ramp.
            if (hold) {
                pos2 = (invAlt) ? (att ? base : (base + off)) : (att ? (base + off) : base);
                dir2 = invAlt ? 0 : (att ? (-dir) : dir);
            }
            int pos3 = pos2, dir3 = dir2, k2 = 0;
            for (; k < 64; k++, k2++, pos3 += dir3) dst[j][k] = atten * (tbl[pos3] >>> shr) / 100;
        }
    }
}

/*
 * Drives one four-operator FM voice built from the slots at off, off+4, off+8 and off+12 of a
 * shared slot array. The first operator's output, optionally fed back into itself, is routed
 * through the other three by one of eight connection modes, and the result is the channel's
 * sample. Register values arrive through setFeedbackAlgorithm, setRateSettings and applyKeyOn, and
 * each sample comes from a next call, whose sync forms step all four envelopes first. The lookup
 * forms also pass two values from the shared Oscillator3 to every operator, and the masked forms
 * split one computed sample into left and right outputs.
 */
package hal8999.hardware;

final class KeyControl {
    /**
     * Indexed by the low three bits written to setRateSettings; the chosen entry is handed to
     * lookup.scaleSin on every lookup sample.
     */
    private static final int[] SHIFT_TABLE = {0, 1, 2, 3, 4, 6, 12, 24};
    /**
     * Indexed by bits 4-5 written to setRateSettings and passed to lookup.shiftCos; entry 0 is
     * also the value reset restores.
     */
    private static final int[] DIVISOR_TABLE = {16, 6, 4, 3};
    private ChannelSlot opFirst;
    private ChannelSlot opThird;
    private ChannelSlot opSecond;
    private ChannelSlot opFourth;
    private Oscillator3 lookup;
    private int shiftCount;
    /**
     * Connection mode 0-7 from the low three bits of setFeedbackAlgorithm; it picks the switch
     * branch in nextDirect and nextLookup, with 7 taking the default branch.
     */
    private int mode;
    /**
     * While feedback is on, prevSample holds the first operator's newest output and sample the one
     * before it, and the other operators are fed sample, one step behind.
     */
    private int sample;
    private int prevSample;
    private int keyScaleIndex;
    private int rateDivisor;
    /**
     * Each mask is either all ones or zero, so ANDing a sample with it either passes it unchanged
     * or mutes that side.
     */
    private int outMaskLeft;
    private int outMaskRight;
    /**
     * Unmasked result of the latest masked call, kept so lastMasked can give the right-side value
     * of that same sample.
     */
    private int lastOutput;

    /**
     * slot must hold at least off + 13 entries. This form leaves lookup null, so instances built
     * this way can use only the direct paths.
     */
    KeyControl(ChannelSlot[] slot, int off) {
        opFirst = slot[off];
        opThird = slot[off + 8];
        opSecond = slot[off + 4];
        opFourth = slot[off + 12];
    }

    /**
     * Same slot layout as the other constructor; the osc reference is kept, so every channel built
     * with one oscillator reads its current state.
     */
    KeyControl(ChannelSlot[] s, int off, Oscillator3 osc) {
        opFirst = s[off];
        opThird = s[off + 8];
        opSecond = s[off + 4];
        opFourth = s[off + 12];
        lookup = osc;
    }

    /**
     * Resets all four operators and restores every setting: connection mode 0, both sides unmuted
     * and the first entry of each rate table.
     */
    final void reset() {
        opFirst.reset();
        opThird.reset();
        opSecond.reset();
        opFourth.reset();
        // A shift of 9 turns off first-operator feedback, which matches setFeedbackAlgorithm given a zero
        // feedback field.
        shiftCount = 9;
        mode = 0;
        sample = 0;
        prevSample = 0;
        keyScaleIndex = SHIFT_TABLE[0];
        rateDivisor = DIVISOR_TABLE[0];
        outMaskLeft = 0xffffffff;
        outMaskRight = 0xffffffff;
        lastOutput = 0;
    }

    /**
     * Bits 4-7 of flags key the operators: 0x10 the first, 0x20 the third, 0x40 the second and
     * 0x80 the fourth field, and a clear bit passes false to setKey. For example 0x30 keys on the
     * first and third. When the first operator's setKey returns true, the feedback history is
     * cleared so no earlier output enters the new note.
     */
    final void applyKeyOn(int flags) {
        if (opFirst.setKey((flags & 0x10) == 0x10)) {
            sample = 0;
            prevSample = 0;
        }
        opThird.setKey((flags & 0x20) == 0x20);
        opSecond.setKey((flags & 0x40) == 0x40);
        opFourth.setKey((flags & 0x80) == 0x80);
    }

    /**
     * Unlike applyKeyOn this keys off every operator and always clears the feedback history.
     */
    final void releaseKeys() {
        opFirst.keyOff();
        opThird.keyOff();
        opSecond.keyOff();
        opFourth.keyOff();
        sample = 0;
        prevSample = 0;
    }

    /**
     * Bits 3-5 give the feedback amount and bits 0-2 the connection mode. For 0x3A the amount is
     * 7, so shiftCount becomes 2, and mode becomes 2. Clearing the history keeps outputs made
     * under the old setting out of the next feedback sum.
     */
    final void setFeedbackAlgorithm(int value) {
        shiftCount = 9 - ((value >>> 3) & 7);
        mode = value & 7;
        sample = 0;
        prevSample = 0;
    }

    /**
     * Bit 7 enables the left side, bit 6 the right, bits 0-2 pick keyScaleIndex and bits 4-5 pick
     * rateDivisor. For 0xC5 both sides stay on, keyScaleIndex is SHIFT_TABLE[5] = 6 and
     * rateDivisor is DIVISOR_TABLE[0] = 16.
     */
    final void setRateSettings(int value) {
        outMaskLeft = (value & 0x80) == 0x80 ? 0xffffffff : 0;
        outMaskRight = (value & 0x40) == 0x40 ? 0xffffffff : 0;
        keyScaleIndex = SHIFT_TABLE[value & 7];
        rateDivisor = DIVISOR_TABLE[(value >>> 4) & 3];
    }

    final int nextDirect() {
        int sum;

        // shift 9 means no self-feedback on the first operator
        if (shiftCount == 9) {
            sample = opFirst.output();
        } else {
            // Adds the two latest outputs and shifts right, so a smaller shiftCount keeps more of
            // them and feeds back harder; with shiftCount 2, outputs 400 and 200 give an input of
            // 150.
            sum = (prevSample + sample) >> shiftCount;
            sample = prevSample;
            prevSample = opFirst.outputModulated(sum);
        }
        // Mode 0 chains the first, third, second and fourth fields in series, mode 7 sums all four
        // with no modulation, and the modes between add parallel paths; mode 4, for example, adds
        // a second-to-fourth chain to a first-to-third chain.
        switch (mode) {
            case 0:
                return opFourth.outputModulated(opSecond.outputModulated(opThird.outputModulated(sample)));
            case 1:
                return opFourth.outputModulated(opSecond.outputModulated(opThird.output() + sample));
            case 2:
                return opFourth.outputModulated(opSecond.outputModulated(opThird.output()) + sample);
            case 3:
                return opFourth.outputModulated(opSecond.output() + opThird.outputModulated(sample));
            case 4:
                return opFourth.outputModulated(opSecond.output()) + opThird.outputModulated(sample);
            case 5:
                return opFourth.outputModulated(sample) + opSecond.outputModulated(sample) + opThird.outputModulated(sample);
            case 6:
                return opFourth.output() + opSecond.output() + opThird.outputModulated(sample);
            default:
                return opFourth.output() + opSecond.output() + opThird.output() + sample;
        }
    }

    final int nextLookup() {
        // Both oscillator values are read once per sample and shared by all four operators, so
        // they all receive the same two values.
        int ks = lookup.scaleSin(keyScaleIndex), rate = lookup.shiftCos(rateDivisor), sum;

        if (shiftCount == 9) {
            sample = opFirst.outputLfo(ks, rate);
        } else {
            sum = (prevSample + sample) >> shiftCount;
            sample = prevSample;
            prevSample = opFirst.outputModulatedLfo(sum, ks, rate);
        }
        // Same wiring as nextDirect, with ks and rate passed to every operator call.
        switch (mode) {
            case 0:
                return opFourth.outputModulatedLfo(opSecond.outputModulatedLfo(opThird.outputModulatedLfo(sample, ks, rate), ks, rate), ks, rate);
            case 1:
                return opFourth.outputModulatedLfo(opSecond.outputModulatedLfo(opThird.outputLfo(ks, rate) + sample, ks, rate), ks, rate);
            case 2:
                return opFourth.outputModulatedLfo(opSecond.outputModulatedLfo(opThird.outputLfo(ks, rate), ks, rate) + sample, ks, rate);
            case 3:
                return opFourth.outputModulatedLfo(opSecond.outputLfo(ks, rate) + opThird.outputModulatedLfo(sample, ks, rate), ks, rate);
            case 4:
                return opFourth.outputModulatedLfo(opSecond.outputLfo(ks, rate), ks, rate) + opThird.outputModulatedLfo(sample, ks, rate);
            case 5:
                return opFourth.outputModulatedLfo(sample, ks, rate) + opSecond.outputModulatedLfo(sample, ks, rate) + opThird.outputModulatedLfo(sample, ks, rate);
            case 6:
                return opFourth.outputLfo(ks, rate) + opSecond.outputLfo(ks, rate) + opThird.outputModulatedLfo(sample, ks, rate);
            default:
                return opFourth.outputLfo(ks, rate) + opSecond.outputLfo(ks, rate) + opThird.outputLfo(ks, rate) + sample;
        }
    }

    /**
     * Call lastMasked afterwards for the right side of this same sample; calling it first gives
     * the previous sample's right value.
     */
    final int nextMaskedDirect() {
        lastOutput = nextDirect();
        return lastOutput & outMaskLeft;
    }

    final int nextMaskedLookup() {
        lastOutput = nextLookup();
        return lastOutput & outMaskLeft;
    }

    final int lastMasked() {
        return lastOutput & outMaskRight;
    }

    /**
     * Steps all four envelopes before computing, so the sample uses the updated envelope state;
     * OpnaCore uses the sync forms on one call in three.
     */
    final int syncNextDirect() {
        opFirst.stepEnvelope();
        opThird.stepEnvelope();
        opSecond.stepEnvelope();
        opFourth.stepEnvelope();
        return nextDirect();
    }

    final int syncNextLookup() {
        opFirst.stepEnvelope();
        opThird.stepEnvelope();
        opSecond.stepEnvelope();
        opFourth.stepEnvelope();
        return nextLookup();
    }

    final int syncNextMaskedDirect() {
        opFirst.stepEnvelope();
        opThird.stepEnvelope();
        opSecond.stepEnvelope();
        opFourth.stepEnvelope();
        lastOutput = nextDirect();
        return lastOutput & outMaskLeft;
    }

    final int syncNextMaskedLookup() {
        opFirst.stepEnvelope();
        opThird.stepEnvelope();
        opSecond.stepEnvelope();
        opFourth.stepEnvelope();
        lastOutput = nextLookup();
        return lastOutput & outMaskLeft;
    }
}

/*
 * Emulates a sound chip made of a PSG, six four-operator FM channels, six rhythm samples and one
 * ADPCM voice, all mixed into one int per sample. A write takes two steps: setRegisterPage latches
 * the register number, then writeData handles the first bank or writeSpecial the second, each
 * dispatching on that number to the part that owns it. computeSample gives a mono sample, while
 * mixSampleFast gives the left mix and lastMix then the right mix of the same sample. Both output
 * paths step the FM envelopes on one call in three and use the oscillator-based channel path while
 * fastMode is set.
 */
package hal8999.hardware;

import java.io.File;

public final class OpnaCore extends SoundChip3 {
    /**
     * Maps the channel field of register 0x28 to a keyControls index; fields 3 and 7 have no
     * channel and are dropped, and field 5 selects index 4, toneUnit5.
     */
    private static final int[] CHANNEL_MAP = {0, 1, 2, -1, 3, 4, 5, -1};
    /**
     * Refers to the same array as RhythmSample.INSTRUMENT_NAMES, so a change made through either
     * name shows in both.
     */
    public static final String[] CHANNEL_NAMES = RhythmSample.INSTRUMENT_NAMES;
    private RhythmSample bassDrum, snareDrum, topCymbal, hiHat, tomTom, rimShot;
    private Oscillator3 lookupTable;
    private KeyControl toneUnit4, toneUnit5, toneUnit6;
    private AdpcmVoice controller;
    /**
     * Set by bit 7 of register 0x29; while false, register 0x28 reads only two channel bits, so
     * the channels at indexes 3-5 cannot be keyed.
     */
    private boolean extendedMode;
    /**
     * Set by bit 3 of register 0x22; selects the lookup channel path and makes each sample advance
     * lookupTable.
     */
    private boolean fastMode;
    /**
     * PSG sample from the last mixSampleFast call, reused by lastMix so both sides carry the same
     * PSG value.
     */
    private int baseMix;

    /**
     * Static, so it can be called before any instance exists; the files go straight to
     * RhythmSample.
     */
    public static void setRhythmFiles(File[] samples) {
        RhythmSample.setSampleFiles(samples);
    }

    /**
     * slots has 31 entries, but only indexes whose low two bits are not 3 are created, since bits
     * 0-1 of an index name the channel and bits 2-3 the operator and no register reaches the
     * others. Slots must exist before the KeyControl objects read them, and every part must exist
     * before softReset resets it.
     */
    public OpnaCore(int sampleRate, int psgScale, int psgAtten, int fmLevel, int rhythmLevel, int adpcmLevel) {
        int fmClock = configure(3993600, 6, sampleRate);
        psg = new SoundChip(fmClock, sampleRate, 2, false, psgScale, psgAtten);
        lookupTable = new Oscillator3(sampleRate);
        slots = new ChannelSlot[31];
        for (int i = 0; i < 3; i++) {
            slots[i] = new ChannelSlot();
            slots[i + 4] = new ChannelSlot();
            slots[i + 8] = new ChannelSlot();
            slots[i + 12] = new ChannelSlot();
        }
        for (int i = 16; i < 19; i++) {
            slots[i] = new ChannelSlot();
            slots[i + 4] = new ChannelSlot();
            slots[i + 8] = new ChannelSlot();
            slots[i + 12] = new ChannelSlot();
        }
        // Channels at offsets 0-2 use slots 0-14 and channels at offsets 16-18 use slots 16-30,
        // all sharing one lookupTable.
        keyControls = new KeyControl[]{keyControlA = new KeyControl(slots, 0, lookupTable), keyControlB = new KeyControl(slots, 1, lookupTable), keyControlC = new KeyControl(slots, 2, lookupTable), toneUnit4 = new KeyControl(slots, 16, lookupTable), toneUnit5 = new KeyControl(slots, 17, lookupTable), toneUnit6 = new KeyControl(slots, 18, lookupTable)};
        setPrescaler(2, fmLevel);
        bassDrum = new RhythmSample(0, rhythmLevel);
        snareDrum = new RhythmSample(1, rhythmLevel);
        topCymbal = new RhythmSample(2, rhythmLevel);
        hiHat = new RhythmSample(3, rhythmLevel);
        tomTom = new RhythmSample(4, rhythmLevel);
        rimShot = new RhythmSample(5, rhythmLevel);
        controller = new AdpcmVoice(fmClock, sampleRate, adpcmLevel);
        softReset(false);
    }

    /**
     * Returns the chip to its starting state; fullReset reaches only the ADPCM voice.
     */
    public final void softReset(boolean fullReset) {
        extendedMode = false;
        super.reset();
        baseMix = 0;
        fastMode = false;
        lookupTable.reset();
        bassDrum.reset();
        snareDrum.reset();
        topCymbal.reset();
        hiHat.reset();
        tomTom.reset();
        rimShot.reset();
        controller.resetState(fullReset);
    }

    /**
     * Forwards the value the superclass returns to lookupTable, so both are set from the same
     * result.
     */
    final int setDivider(int fps) {
        fps = super.setDivider(fps);
        lookupTable.setFrequency(fps);
        return fps;
    }

    /**
     * Only latches the number; the next write or read call acts on it.
     */
    public final void setRegisterPage(int addr) {
        register = addr;
    }

    public final void writeData(int value) {
        boolean flag;
        int temp;

        switch (register) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0a:
            case 0x0b:
            case 0x0c:
            case 0x0d:
            case 0x0e:
            case 0x0f:
                // Every register below 0x10 goes to the PSG, which receives only the data byte.
                psg.writeReg(value);
                break;
            case 0x10:
                // Bits 0-5 pick instruments and bit 7 the action: clear starts them, set stops
                // them. 0x03 starts bass and snare drums, 0x81 stops only the bass drum, and
                // unselected instruments are left as they are.
                flag = (value & 0x80) == 0;
                if ((value & 0x01) == 0x01) {
                    bassDrum.setPlaying(flag);
                }
                if ((value & 0x02) == 0x02) {
                    snareDrum.setPlaying(flag);
                }
                if ((value & 0x04) == 0x04) {
                    topCymbal.setPlaying(flag);
                }
                if ((value & 0x08) == 0x08) {
                    hiHat.setPlaying(flag);
                }
                if ((value & 0x10) == 0x10) {
                    tomTom.setPlaying(flag);
                }
                if ((value & 0x20) == 0x20) {
                    rimShot.setPlaying(flag);
                }
                break;
            case 0x11:
                // The six bits are inverted before use, so 0x3f gives 0 and 0 gives 0x3f for every
                // instrument.
                temp = (~value) & 0x3f;
                bassDrum.setVolume(temp);
                snareDrum.setVolume(temp);
                topCymbal.setVolume(temp);
                hiHat.setVolume(temp);
                tomTom.setVolume(temp);
                rimShot.setVolume(temp);
                break;
            case 0x18:
                bassDrum.setPan(value);
                break;
            case 0x19:
                snareDrum.setPan(value);
                break;
            case 0x1a:
                topCymbal.setPan(value);
                break;
            case 0x1b:
                hiHat.setPan(value);
                break;
            case 0x1c:
                tomTom.setPan(value);
                break;
            case 0x1d:
                rimShot.setPan(value);
                break;
            case 0x22:
                // Only a write with bit 3 set updates the multiplier; clearing bit 3 leaves the
                // old multiplier in lookupTable.
                fastMode = (value & 0x08) == 0x08;
                if (fastMode) {
                    lookupTable.setMultiplier(value);
                }
                break;
            case 0x24:
                // timerA is 10 bits wide: 0x24 supplies the upper eight bits and 0x25 the lower
                // two. For example, timerA 1000 gives periodA = stepA * 24.
                timerA = (timerA & 0x03) | (value << 2);
                periodA = stepA * (1024 - timerA);
                break;
            case 0x25:
                // Keeps the upper eight bits and replaces the low two; periodA is recomputed after
                // either half, so between the two writes it reflects a half-updated timerA.
                timerA = (timerA & 0x3fc) | (value & 3);
                periodA = stepA * (1024 - timerA);
                break;
            case 0x26:
                setTimerB(value);
                break;
            case 0x27:
                // The top two bits select the mode, and only mode 2 turns special mode on for
                // slots 2, 6, 10 and 14, keyControlC's operators. ampFlag keeps the last setting
                // so the slots change only when it flips. The full value then goes to
                // setTimerControl.
                mode = value >>> 6;
                flag = mode == 2;
                if (flag ^ ampFlag) {
                    slots[2].setSpecialMode(flag);
                    slots[6].setSpecialMode(flag);
                    slots[10].setSpecialMode(flag);
                    slots[14].setSpecialMode(flag);
                    ampFlag = flag;
                }
                setTimerControl(value);
                break;
            case 0x28:
                // Example: 0xF5 in extended mode gives field 5, index 4 (toneUnit5), with all four
                // key bits set; without extended mode 5 & 3 = 1 picks keyControlB. The whole value
                // goes to applyKeyOn, which reads only bits 4-7.
                temp = extendedMode ? (value & 7) : (value & 3);
                if ((temp = CHANNEL_MAP[temp]) == -1) {
                    return;
                }
                keyControls[temp].applyKeyOn(value);
                break;
            case 0x29: {
                extendedMode = (value & 0x80) == 0x80;
                // Bit 7 enables key-on for the second channel group and the low two bits become
                // irqMask.
                irqMask = (value & 3);
                AdpcmVoice.nop();
                break;
            }
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x38:
            case 0x39:
            case 0x3a:
            case 0x3c:
            case 0x3d:
            case 0x3e:
                // The register's low nibble is the slot index, so 0x4d writes slot 13, the
                // fourth-field operator of keyControlB. Addresses ending in 3, 7, b or f have no
                // case, so the slots left null are never reached.
                slots[register & 0xf].setDetuneMultiple(value);
                break;
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x48:
            case 0x49:
            case 0x4a:
            case 0x4c:
            case 0x4d:
            case 0x4e:
                slots[register & 0xf].setTotalLevel(value);
                break;
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x58:
            case 0x59:
            case 0x5a:
            case 0x5c:
            case 0x5d:
            case 0x5e:
                slots[register & 0xf].setKeyScaleAttack(value);
                break;
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6c:
            case 0x6d:
            case 0x6e:
                slots[register & 0xf].setDecayRate(value);
                break;
            case 0x70:
            case 0x71:
            case 0x72:
            case 0x74:
            case 0x75:
            case 0x76:
            case 0x78:
            case 0x79:
            case 0x7a:
            case 0x7c:
            case 0x7d:
            case 0x7e:
                slots[register & 0xf].setSustainRate(value);
                break;
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8c:
            case 0x8d:
            case 0x8e:
                slots[register & 0xf].setSustainRelease(value);
                break;
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9c:
            case 0x9d:
            case 0x9e:
                slots[register & 0xf].setSsgEnvelope(value);
                break;
            case 0xa0:
            case 0xa1: {
                int t, s, c;

                c = register & 3;
                // fnumHigh and block come from the last 0xa4-0xa6 write, which must come first;
                // that latch is shared by all three channels, so it applies to whichever low byte
                // follows.
                s = fnumHigh | value;
                // key code: block in the upper bits, table entry for the top F-number bits below
                t = (block << 2) | slotTable[s >>> 7];
                // After 0xa4 = 0x22 (block 4, fnumHigh 0x200) and value 0x80, s is 0x280, t is 16
                // | slotTable[5], and the step becomes (0x280 << 4) >>> 1 = 0x1400 for all four
                // operators.
                s = (s << block) >>> 1;
                slots[c + 12].setPhaseStep(s, t, block);
                slots[c + 8].setPhaseStep(s, t, block);
                slots[c + 4].setPhaseStep(s, t, block);
                slots[c].setPhaseStep(s, t, block);
                break;
            }
            case 0xa2: {
                int t, s, c;

                s = fnumHigh | value;
                t = (block << 2) | slotTable[s >>> 7];
                // Slot 14 always follows this register; slots 10, 6 and 2 follow it only in mode 0
                // and otherwise take their own frequencies from 0xa8-0xaa.
                c = 14;
                s = (s << block) >>> 1;
                slots[c].setPhaseStep(s, t, block);
                if (mode > 0) {
                    break;
                }
                c -= 4;
                slots[c].setPhaseStep(s, t, block);
                c -= 4;
                slots[c].setPhaseStep(s, t, block);
                c -= 4;
                slots[c].setPhaseStep(s, t, block);
                break;
            }
            case 0xa4:
            case 0xa5:
            case 0xa6:
                block = (value & 0x38) >>> 3;
                fnumHigh = (value & 7) << 8;
                break;
            case 0xa8: {
                int t, s, c;

                // Outside mode 0 these set one operator of keyControlC each from the block2 and
                // fnumHigh2 latch: 0xa8 slot 6, 0xa9 slot 2, 0xaa slot 10. In mode 0 the write is
                // dropped entirely.
                if (mode == 0) {
                    break;
                }
                s = fnumHigh2 | value;
                t = (block2 << 2) | slotTable[s >>> 7];
                s = (s << block2) >>> 1;
                c = 6;
                slots[c].setPhaseStep(s, t, block2);
                break;
            }
            case 0xa9: {
                int t, s, c;

                if (mode == 0) {
                    break;
                }
                s = fnumHigh2 | value;
                t = (block2 << 2) | slotTable[s >>> 7];
                s = (s << block2) >>> 1;
                c = 2;
                slots[c].setPhaseStep(s, t, block2);
                break;
            }
            case 0xaa: {
                int t, s, c;

                if (mode == 0) {
                    break;
                }
                s = fnumHigh2 | value;
                t = (block2 << 2) | slotTable[s >>> 7];
                s = (s << block2) >>> 1;
                c = 10;
                slots[c].setPhaseStep(s, t, block2);
                break;
            }
            case 0xac:
            case 0xad:
            case 0xae:
                // A separate latch for 0xa8-0xaa, so these writes leave the one used by 0xa0-0xa2
                // alone.
                block2 = (value & 0x38) >>> 3;
                fnumHigh2 = (value & 7) << 8;
                break;
            case 0xb0:
                // 0xb0-0xb2 and 0xb4-0xb6 address the first three channels in order.
                keyControlA.setFeedbackAlgorithm(value);
                break;
            case 0xb1:
                keyControlB.setFeedbackAlgorithm(value);
                break;
            case 0xb2:
                keyControlC.setFeedbackAlgorithm(value);
                break;
            case 0xb4:
                keyControlA.setRateSettings(value);
                break;
            case 0xb5:
                keyControlB.setRateSettings(value);
                break;
            case 0xb6:
                keyControlC.setRateSettings(value);
                break;
        }
    }

    /**
     * Second register bank using the same latched register: 0x00-0x10 go to the ADPCM voice and
     * the FM ranges to the channels at offsets 16-18.
     */
    public final void writeSpecial(int value) {
        switch (register) {
            case 0x00:
                controller.setMode(value);
                break;
            case 0x01:
                controller.setFlags(value);
                break;
            case 0x02:
                // Each register pair writes a 16-bit value a byte at a time: the first supplies
                // bits 0-7 with 0xff00 and the second bits 8-15 with 0xff, each second argument
                // being the complement of the bits written.
                controller.setStart(value, 0xff00);
                break;
            case 0x03:
                controller.setStart(value << 8, 0xff);
                break;
            case 0x04:
                controller.setEnd(value, 0xff00);
                break;
            case 0x05:
                controller.setEnd(value << 8, 0xff);
                break;
            case 0x06:
                controller.setPitch(value, 0xff00);
                break;
            case 0x07:
                // Only three bits are kept here, so this write supplies bits 8-10 alone.
                controller.setPitch((value & 7) << 8, 0xff);
                break;
            case 0x08:
                controller.writeBuffer(value);
                break;
            case 0x09:
                controller.setRate(value, 0xff00);
                break;
            case 0x0a:
                controller.setRate(value << 8, 0xff);
                break;
            case 0x0b:
                controller.setLevel(value);
                break;
            case 0x0c:
                controller.setLimit(value, 0xff00);
                break;
            case 0x0d:
                controller.setLimit(value << 8, 0xff);
                break;
            case 0x0e:
                controller.setSample(value);
                break;
            case 0x0f:
                break;
            case 0x10:
                controller.setKeyFlags(value);
                break;
            case 0x30:
            case 0x31:
            case 0x32:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x38:
            case 0x39:
            case 0x3a:
            case 0x3c:
            case 0x3d:
            case 0x3e:
                // ORing in 0x10 moves to slots 16-30 with the same channel and operator layout;
                // 0x4d here writes slot 29, the fourth-field operator of toneUnit5.
                slots[(register & 0xf) | 0x10].setDetuneMultiple(value);
                break;
            case 0x40:
            case 0x41:
            case 0x42:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x48:
            case 0x49:
            case 0x4a:
            case 0x4c:
            case 0x4d:
            case 0x4e:
                slots[(register & 0xf) | 0x10].setTotalLevel(value);
                break;
            case 0x50:
            case 0x51:
            case 0x52:
            case 0x54:
            case 0x55:
            case 0x56:
            case 0x58:
            case 0x59:
            case 0x5a:
            case 0x5c:
            case 0x5d:
            case 0x5e:
                slots[(register & 0xf) | 0x10].setKeyScaleAttack(value);
                break;
            case 0x60:
            case 0x61:
            case 0x62:
            case 0x64:
            case 0x65:
            case 0x66:
            case 0x68:
            case 0x69:
            case 0x6a:
            case 0x6c:
            case 0x6d:
            case 0x6e:
                slots[(register & 0xf) | 0x10].setDecayRate(value);
                break;
            case 0x70:
            case 0x71:
            case 0x72:
            case 0x74:
            case 0x75:
            case 0x76:
            case 0x78:
            case 0x79:
            case 0x7a:
            case 0x7c:
            case 0x7d:
            case 0x7e:
                slots[(register & 0xf) | 0x10].setSustainRate(value);
                break;
            case 0x80:
            case 0x81:
            case 0x82:
            case 0x84:
            case 0x85:
            case 0x86:
            case 0x88:
            case 0x89:
            case 0x8a:
            case 0x8c:
            case 0x8d:
            case 0x8e:
                slots[(register & 0xf) | 0x10].setSustainRelease(value);
                break;
            case 0x90:
            case 0x91:
            case 0x92:
            case 0x94:
            case 0x95:
            case 0x96:
            case 0x98:
            case 0x99:
            case 0x9a:
            case 0x9c:
            case 0x9d:
            case 0x9e:
                slots[(register & 0xf) | 0x10].setSsgEnvelope(value);
                break;
            case 0xa0:
            case 0xa1:
            case 0xa2: {
                int t, s, c;

                // This bank has no special mode, so 0xa2 sets all four slots like 0xa0 and 0xa1;
                // 0xa2 gives c = 18 and writes slots 30, 26, 22 and 18.
                c = (register & 3) | 0x10;
                s = fnumHigh | value;
                t = (block << 2) | slotTable[s >>> 7];
                s = (s << block) >>> 1;
                slots[c + 12].setPhaseStep(s, t, block);
                slots[c + 8].setPhaseStep(s, t, block);
                slots[c + 4].setPhaseStep(s, t, block);
                slots[c].setPhaseStep(s, t, block);
                break;
            }
            case 0xa4:
            case 0xa5:
            case 0xa6:
                // Writes the same block and fnumHigh latch as the first bank, so a high write on
                // one bank combines with a low write on the other.
                block = (value & 0x38) >>> 3;
                fnumHigh = (value & 7) << 8;
                break;
            // The second frequency latch and its per-operator registers exist only on the first
            // bank; writes here are ignored.
            case 0xa8:
            case 0xa9:
            case 0xaa:
                break;
            case 0xac:
            case 0xad:
            case 0xae:
                break;
            case 0xb0:
                toneUnit4.setFeedbackAlgorithm(value);
                break;
            case 0xb1:
                toneUnit5.setFeedbackAlgorithm(value);
                break;
            case 0xb2:
                toneUnit6.setFeedbackAlgorithm(value);
                break;
            case 0xb4:
                toneUnit4.setRateSettings(value);
                break;
            case 0xb5:
                toneUnit5.setRateSettings(value);
                break;
            case 0xb6:
                toneUnit6.setRateSettings(value);
                break;
        }
    }

    public final int getStatus() {
        // Keeps only bits 7, 1 and 0 of status.
        return status & 0x83;
    }

    public final int readPsgOutput() {
        // PSG registers read back from the PSG, register 0xff reads 1 and every other register
        // reads 0.
        if (register < 0x10) {
            return psg.readReg();
        } else if (register == 0xff) {
            return 1;
        }
        return 0;
    }

    public final int readPlayback() {
        // The ADPCM voice does the read and is given the current status value.
        return controller.readData(status);
    }

    public final int readRegister() {
        // Only 0x08 and 0x0f are readable; any other register gives 0xff.
        switch (register) {
            case 0x0f:
                return AdpcmVoice.readEmpty();
            case 0x08:
                return controller.readHistory();
        }
        return 0xff;
    }

    public final int computeSample() {
        // delayCounter runs 2, 1, 0, and at 0 it is reset and the sync forms step every FM
        // envelope. Starting from 0, calls 1 and 4 step the envelopes while calls 2, 3, 5 and 6 do
        // not.
        if (delayCounter == 0) {
            delayCounter = 2;
            if (fastMode) {
                // Advanced once before the channels run, so all six read the same oscillator state
                // for this sample.
                lookupTable.advance();
                // The six FM channels are summed and scaled by shiftAmount together, then the PSG,
                // rhythm and ADPCM samples are added unscaled.
                return psg.nextSample() + ((keyControlA.syncNextLookup() + keyControlB.syncNextLookup() + keyControlC.syncNextLookup() + toneUnit4.syncNextLookup() + toneUnit5.syncNextLookup() + toneUnit6.syncNextLookup()) >> shiftAmount) + bassDrum.nextSample() + snareDrum.nextSample() + topCymbal.nextSample() + hiHat.nextSample() + tomTom.nextSample() + rimShot.nextSample() + controller.nextSample();
            } else {
                return psg.nextSample() + ((keyControlA.syncNextDirect() + keyControlB.syncNextDirect() + keyControlC.syncNextDirect() + toneUnit4.syncNextDirect() + toneUnit5.syncNextDirect() + toneUnit6.syncNextDirect()) >> shiftAmount) + bassDrum.nextSample() + snareDrum.nextSample() + topCymbal.nextSample() + hiHat.nextSample() + tomTom.nextSample() + rimShot.nextSample() + controller.nextSample();
            }
        }
        delayCounter--;
        if (fastMode) {
            lookupTable.advance();
            return psg.nextSample() + ((keyControlA.nextLookup() + keyControlB.nextLookup() + keyControlC.nextLookup() + toneUnit4.nextLookup() + toneUnit5.nextLookup() + toneUnit6.nextLookup()) >> shiftAmount) + bassDrum.nextSample() + snareDrum.nextSample() + topCymbal.nextSample() + hiHat.nextSample() + tomTom.nextSample() + rimShot.nextSample() + controller.nextSample();
        } else {
            return psg.nextSample() + ((keyControlA.nextDirect() + keyControlB.nextDirect() + keyControlC.nextDirect() + toneUnit4.nextDirect() + toneUnit5.nextDirect() + toneUnit6.nextDirect()) >> shiftAmount) + bassDrum.nextSample() + snareDrum.nextSample() + topCymbal.nextSample() + hiHat.nextSample() + tomTom.nextSample() + rimShot.nextSample() + controller.nextSample();
        }
    }

    /**
     * Produces the left-side mix: each FM channel adds its left-masked value and stores its
     * unmasked one, and the PSG sample is stored in baseMix. Call lastMix next for the right side
     * of the same sample; the envelope cadence matches computeSample.
     */
    public final int mixSampleFast() {
        if (delayCounter == 0) {
            delayCounter = 2;
            if (fastMode) {
                lookupTable.advance();
                baseMix = psg.nextSample();
                // Rhythm and ADPCM parts are read with readOutput here, while lastMix reads them
                // with readLast.
                return baseMix + ((keyControlA.syncNextMaskedLookup() + keyControlB.syncNextMaskedLookup() + keyControlC.syncNextMaskedLookup() + toneUnit4.syncNextMaskedLookup() + toneUnit5.syncNextMaskedLookup() + toneUnit6.syncNextMaskedLookup()) >> shiftAmount) + bassDrum.readOutput() + snareDrum.readOutput() + topCymbal.readOutput() + hiHat.readOutput() + tomTom.readOutput() + rimShot.readOutput() + controller.readOutput();
            } else {
                baseMix = psg.nextSample();
                return baseMix + ((keyControlA.syncNextMaskedDirect() + keyControlB.syncNextMaskedDirect() + keyControlC.syncNextMaskedDirect() + toneUnit4.syncNextMaskedDirect() + toneUnit5.syncNextMaskedDirect() + toneUnit6.syncNextMaskedDirect()) >> shiftAmount) + bassDrum.readOutput() + snareDrum.readOutput() + topCymbal.readOutput() + hiHat.readOutput() + tomTom.readOutput() + rimShot.readOutput() + controller.readOutput();
            }
        }
        delayCounter--;
        if (fastMode) {
            lookupTable.advance();
            baseMix = psg.nextSample();
            return baseMix + ((keyControlA.nextMaskedLookup() + keyControlB.nextMaskedLookup() + keyControlC.nextMaskedLookup() + toneUnit4.nextMaskedLookup() + toneUnit5.nextMaskedLookup() + toneUnit6.nextMaskedLookup()) >> shiftAmount) + bassDrum.readOutput() + snareDrum.readOutput() + topCymbal.readOutput() + hiHat.readOutput() + tomTom.readOutput() + rimShot.readOutput() + controller.readOutput();
        } else {
            baseMix = psg.nextSample();
            return baseMix + ((keyControlA.nextMaskedDirect() + keyControlB.nextMaskedDirect() + keyControlC.nextMaskedDirect() + toneUnit4.nextMaskedDirect() + toneUnit5.nextMaskedDirect() + toneUnit6.nextMaskedDirect()) >> shiftAmount) + bassDrum.readOutput() + snareDrum.readOutput() + topCymbal.readOutput() + hiHat.readOutput() + tomTom.readOutput() + rimShot.readOutput() + controller.readOutput();
        }
    }

    /**
     * Right-side mix built from what the last mixSampleFast call stored: the same baseMix and each
     * channel's right-masked value.
     */
    public final int lastMix() {
        return baseMix + ((keyControlA.lastMasked() + keyControlB.lastMasked() + keyControlC.lastMasked() + toneUnit4.lastMasked() + toneUnit5.lastMasked() + toneUnit6.lastMasked()) >> shiftAmount) + bassDrum.readLast() + snareDrum.readLast() + topCymbal.readLast() + hiHat.readLast() + tomTom.readLast() + rimShot.readLast() + controller.readLast();
    }

    /**
     * Targets 0-2 go to the superclass, 3 sets one level on all six rhythm samples and 4 on the
     * ADPCM voice; any other target is ignored. The constructor uses target 2 for the FM level.
     */
    public final void setPrescaler(int target, int scaleID) {
        switch (target) {
            case 0:
            case 1:
            case 2:
                super.setPrescaler(target, scaleID);
                break;
            case 3:
                bassDrum.setShiftLevel(scaleID);
                snareDrum.setShiftLevel(scaleID);
                topCymbal.setShiftLevel(scaleID);
                hiHat.setShiftLevel(scaleID);
                tomTom.setShiftLevel(scaleID);
                rimShot.setShiftLevel(scaleID);
                break;
            case 4:
                controller.setShift(scaleID);
                break;
        }
    }

    /**
     * Loading and saving sample memory belong to the ADPCM voice; both methods forward with a
     * fixed last argument.
     */
    public final File loadSamples(String destFolder, File saveFile) {
        return controller.loadSamples(destFolder, saveFile, 0L);
    }

    public final File saveSamples(String destFolder, File saveFile) {
        return controller.saveSamples(destFolder, saveFile, false);
    }
}

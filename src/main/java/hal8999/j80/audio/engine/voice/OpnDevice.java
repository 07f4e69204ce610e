/*
 * Adds an OPN sound chip to the plain beeper and mixes both into each output sample. Every sample
 * call first advances the chip timers and, if one fires while the interrupt is armed, sets bit
 * 0x04 in the shared ScanMask. renderSample caches the chip part so that lastSample can rebuild
 * the full mix, while setParam and getLabel route cs 1 to the beeper and cs 3 to 5 to the chip.
 */
package hal8999.j80.audio.engine.voice;

import hal8999.hardware.SoundChip3;
import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.ScanMask;

public final class OpnDevice extends Beeper {
    //  hardware
    public SoundChip3 opn;
    public ScanMask irq;
    public boolean irqArmed;
    public int phase;
    private int lastOpnValue;
    //  --------------------------------------------------------------------------------------------------------------

    public OpnDevice(Config config, CassetteTapeController host, ScanMask scanMask) {
        super(config, host);
        int rate = config.soundSettings[1];
        final int levels[] = config.portSettings[0][0];
        irq = scanMask;
        // levels[3] to levels[5] line up with the channels cs 3 to 5 that setParam later changes.
        opn = new SoundChip3(
                rate,
                levels[3],
                levels[4],
                levels[5]);
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------


    private void init() {
        irqArmed = true;
        // irqArmed is always true at this point, so phase always starts at 0.
        phase = irqArmed ? 0 : 2;
        lastOpnValue = 0;
    }

    //  ----------------------------------------------------------------------------------------------------
    public final void reset(boolean hardReset) {
        super.reset(hardReset);
        // The chip is reset before init re-arms the interrupt.
        opn.reset();
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final int nextSample(final int clockFrequency) {
        // A timer event sets the flag only while irqArmed; otherwise it is dropped here.
        if (opn.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        // Unlike renderSample, this leaves lastOpnValue untouched.
        return super.nextSample(clockFrequency) + opn.computeSample();
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int renderSample(final int clockFrequency) {
        if (opn.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        return super.renderSample(clockFrequency) + (lastOpnValue = opn.computeSample());
    }
    //  --------------------------------------------------------------------------------------------------------------


    public final int lastSample() {
        return super.lastSample() + lastOpnValue;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setParam(final int cs, final int value) {
        // cs 3, 4 and 5 map to chip prescaler slots 0, 1 and 2; other values, including 0, are
        // ignored.
        switch (cs) {
                    case 1:
            super.setParam(cs, value);
            return;
            case 3:
            opn.setPrescaler(0, value);
            return;
            case 4:
            opn.setPrescaler(1, value);
            return;
            case 5:
            opn.setPrescaler(2, value);
            return;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final String getLabel(final int cs) {
        switch (cs) {
                    case 1:
            return super.getLabel(cs);
            case 3:
            return "Onboard OPN : SSG(6dB)";
            case 4:
            return "Onboard OPN : SSG(1dB)";
            case 5:
            return "Onboard OPN : FM";
        }
        return null;
    }
}

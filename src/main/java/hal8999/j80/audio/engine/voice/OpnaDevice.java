/*
 * Combines the PCG8800 voice with an OPNA core and a BusMouse link, mixing the core output into
 * each sample. Sample calls advance the core timers, set bit 0x04 in the ScanMask while the
 * interrupt is armed, and let the link consume the elapsed clock before the PCG8800 mix. setParam
 * and getLabel route cs 0 and 1 to the PCG8800 voice and cs 3 to 7 to five core prescaler slots.
 * The two file methods hand files to the core under the key "SB2@SYS".
 */
package hal8999.j80.audio.engine.voice;

import hal8999.hardware.BusMouse;
import hal8999.hardware.OpnaCore;
import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.ScanMask;

import java.io.File;

public final class OpnaDevice extends Pcg8800Device {
    public OpnaCore opna;
    public ScanMask irq;
    /**
     * irqArmed gates the timer interrupt in both sample methods; init leaves it false with ctrlReg
     * at 0x80.
     */
    public boolean irqArmed;
    public int ctrlReg;
    private BusMouse link;
    private boolean sysEnabled;

    //  --------------------------------------------------------------------------------------------------------------

    public OpnaDevice(Config config, CassetteTapeController host, BusMouse link, ScanMask scanMask) {
        super(config, host);
        int rate = config.soundSettings[1];
        final int levels[] = config.portSettings[0][0];
        irq = scanMask;
        // levels[3] to levels[7] line up with cs 3 to 7 in setParam.
        opna = new OpnaCore(
                rate,
                levels[3],
                levels[4],
                levels[5],
                levels[6],
                levels[7]);
        this.link = link;
        // link must be set before applySys; config.mouse1 decides whether the core starts routed
        // to it.
        applySys(config.mouse1);
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------


    private void init() {
        irqArmed = false;
        ctrlReg = irqArmed ? 0x00 : 0x80;
    }

    //  ----------------------------------------------------------------------------------------------------
    public final void reset(boolean hardReset) {
        super.reset(hardReset);
        // Unlike the OPN devices, the core receives the hard-reset flag, and init runs after it so
        // the interrupt ends disarmed.
        opna.softReset(hardReset);
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setEnabled(final int value) {
        super.setEnabled(value);
        // Forwards the same port value to the link as a strobe, after the beep and sing bits are
        // taken.
        link.onStrobe(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final int nextSample(final int clockFrequency) {
        // The flag is set only while irqArmed; timer events seen while disarmed are not kept here.
        if (opna.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        link.consumeDelay(clockFrequency);
        return super.nextSample(clockFrequency) + opna.computeSample();
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int renderSample(final int clockFrequency) {
        if (opna.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        link.consumeDelay(clockFrequency);
        // Mixes in mixSampleFast, and lastSample reads the core's own lastMix rather than a
        // value cached here.
        return super.renderSample(clockFrequency) + opna.mixSampleFast();
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int lastSample() {
        return super.lastSample() + opna.lastMix();
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setParam(final int cs, final int value) {
        // cs 6 and 7 extend the OPN mapping to prescaler slots 3 and 4; cs 2 and unknown values
        // are ignored.
        switch (cs) {
            case 0:
            super.setParam(cs, value);
            return;
            case 1:
            super.setParam(cs, value);
            return;
            case 3:
            opna.setPrescaler(0, value);
            return;
            case 4:
            opna.setPrescaler(1, value);
            return;
            case 5:
            opna.setPrescaler(2, value);
            return;
            case 6:
            opna.setPrescaler(3, value);
            return;
            case 7:
            opna.setPrescaler(4, value);
            return;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final String getLabel(final int cs) {
        switch (cs) {
            case 0:
            return super.getLabel(cs);
            case 1:
            return super.getLabel(cs);
            case 3:
            return "Onboard OPNA : SSG(6dB)";
            case 4:
            return "Onboard OPNA : SSG(1dB)";
            case 5:
            return "Onboard OPNA : FM";
            case 6:
            return "Onboard OPNA : RHYTHM";
            case 7:
            return "Onboard OPNA : ADPCM";
        }
        return null;
    }


    //  --------------------------------------------------------------------------------------------------------------

    public final boolean toggleSysLink() {
        // Flips the link state and returns the new one.
        return applySys(sysEnabled ? false : true);
    }

    //  --------------------------------------------------------------------------------------------------------------

    private boolean applySys(final boolean enable) {
        String name = enable ? "SYS" : null;
        BusMouse linkDevice = link;
        OpnaCore chip = opna;
        // Enabling names the link before routing the core to it; disabling detaches the core
        // first, then clears the name.
        if (name != null) {
            linkDevice.setDeviceName(name);
            chip.setOutput(linkDevice);
        } else {
            chip.setOutput((BusMouse) null);
            linkDevice.setDeviceName(null);
        }
        sysEnabled = enable;
        return enable;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final File resolveInputFile(final File name) {
        // Returns whatever File loadSamples gives back for the key "SB2@SYS".
        return opna.loadSamples("SB2@SYS", name);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final File resolveOutputFile(final File name) {
        // Uses the same key as resolveInputFile and returns the core's result as is.
        return opna.saveSamples("SB2@SYS", name);
    }
}

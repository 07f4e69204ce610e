/*
 * Combines the PCG8800 voice (beep, command sing and envelope unit) with an OPN chip and a
 * BusMouse link. Chip registers are reached by writing an address with writeOpnAddr and then data
 * with writeOpnData. Each sample call advances the chip timers, raising bit 0x04 in the ScanMask
 * only while bit 7 of the control register is clear, then lets the link consume the elapsed clock
 * before mixing. toggleSysLink switches the chip output between the link, named SYS, and none.
 */
package hal8999.j80.audio.engine.voice;

import hal8999.hardware.BusMouse;
import hal8999.hardware.SoundChip3;
import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.ScanMask;

public final class OpnExtDevice extends Pcg8800Device {
    public SoundChip3 opn;
    private ScanMask irq;
    private boolean irqArmed;
    /**
     * Holds only bit 7 of the last control write; 0x80 means the interrupt is disarmed.
     */
    public int ctrlReg;
    private int lastOpnValue;
    private BusMouse link;
    private boolean sysEnabled;

    //  --------------------------------------------------------------------------------------------------------------

    public OpnExtDevice(Config config, CassetteTapeController host, BusMouse link, ScanMask scanMask) {
        super(config, host);
        int rate = config.soundSettings[1];
        final int levels[] = config.portSettings[0][0];
        irq = scanMask;
        opn = new SoundChip3(
                rate,
                levels[3],
                levels[4],
                levels[5]);
        this.link = link;
        // link must already be assigned, since applySys configures it; config.mouse1 gives the
        // starting state.
        applySys(config.mouse1);
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------


    private void init() {
        irqArmed = false;
        // Starts disarmed, so ctrlReg reads 0x80 after construction and after every reset.
        ctrlReg = irqArmed ? 0x00 : 0x80;
        lastOpnValue = 0;
    }

    //  ----------------------------------------------------------------------------------------------------
    public final void reset(boolean hardReset) {
        super.reset(hardReset);
        opn.reset();
        init();
    }

    //  --------------------------------------------------------------------------------------------------------------
    //  bit 7 cleared arms the interrupt; a pending one is raised right away
    public final void writeCtrl(final int value) {
        boolean wasArmed = irqArmed;
        // The value is masked to bit 7: 0x80 stores 0x80 and disarms, 0x7F stores 0 and arms. The
        // pending check runs only on the disarmed-to-armed transition, so writing 0 again while
        // armed does not raise the flag again.
        if ((irqArmed = (ctrlReg = value & 0x80) == 0) && !wasArmed && opn.hasIrq()) {
            irq.setFlag(0x04);
        }
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final void setEnabled(final int value) {
        super.setEnabled(value);
        // The same port value also reaches the link as a strobe, after the beep and sing bits are
        // taken.
        link.onStrobe(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writeOpnAddr(final int value) {
        opn.selectRegister(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writeOpnData(final int value) {
        opn.writeData(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final int nextSample(final int clockFrequency) {
        if (opn.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        // The link consumes the same clock count as the chip timers before the PCG8800 mix, which
        // in turn advances host time.
        link.consumeDelay(clockFrequency);
        return super.nextSample(clockFrequency) + opn.computeSample();
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int renderSample(final int clockFrequency) {
        if (opn.advanceTimers(clockFrequency)) {
            if (irqArmed) {
                irq.setFlag(0x04);
            }
        }
        link.consumeDelay(clockFrequency);
        // Caches the chip part so that lastSample can add it to the PCG8800 result.
        return super.renderSample(clockFrequency) + (lastOpnValue = opn.computeSample());
    }
    //  --------------------------------------------------------------------------------------------------------------


    public final int lastSample() {
        return super.lastSample() + lastOpnValue;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setParam(final int cs, final int value) {
        // cs 0 goes to the PSG shift and cs 1 to the beep and command-sing level in Pcg8800Device;
        // cs 3 to 5 select chip prescaler slots 0 to 2; cs 2 and any other value are ignored.
        switch (cs) {
            case 0:
            super.setParam(cs, value);
            return;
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
            case 0:
            return super.getLabel(cs);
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

    //  --------------------------------------------------------------------------------------------------------------

    public final boolean toggleSysLink() {
        // Flips sysEnabled through applySys and returns the new state.
        return applySys(sysEnabled ? false : true);
    }

    //  --------------------------------------------------------------------------------------------------------------

    private boolean applySys(final boolean enable) {
        String name = enable ? "SYS" : null;
        BusMouse linkDevice = link;
        SoundChip3 chip = opn;
        // On enable the link is named before the chip output is routed to it; on disable the chip
        // is detached first and the name cleared afterwards.
        if (name != null) {
            linkDevice.setDeviceName(name);
            chip.setOutput(linkDevice);
        } else {
            chip.setOutput(null);
            linkDevice.setDeviceName(null);
        }
        sysEnabled = enable;
        return enable;
    }
}

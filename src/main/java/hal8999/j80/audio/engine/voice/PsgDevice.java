/*
 * Adds an envelope unit to the beeper and mixes its next value after the beep and relay sound on
 * each sample. Register access goes through selectRegister, the value writes and writeRaw.
 * setParam cs 0 sets the unit's shift and cs 1 rebuilds the beep, while getLabel returns the
 * configured PSG label for cs 0. renderSample caches the unit's part so that lastSample can add it
 * to the beeper's stored result.
 */
package hal8999.j80.audio.engine.voice;

import hal8999.hardware.EnvelopeUnit;
import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;

public final class PsgDevice extends Beeper {
    private EnvelopeUnit chip;
    private String label;
    private int lastChipValue;
    //  --------------------------------------------------------------------------------------------------------------

    public PsgDevice(Config config, CassetteTapeController host) {
        super(config, host);
        int rate = config.soundSettings[1];
        final int levels[] = config.portSettings[0][0];
        // Returned unchanged by getLabel for cs 0.
        label = config.psgLabel;
        // The first argument is a fixed input clock of 3993600. rate is the output sample rate,
        // and levels[0] is the initial level for cs 0.
        chip = new EnvelopeUnit(
                3993600,
                rate,
                config.beepEnabled,
                config.psgOption,
                levels[0]);
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final void reset(boolean hardReset) {
        super.reset(hardReset);
        chip.reset(hardReset);
        lastChipValue = 0;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void selectRegister(final int value) {
        chip.setControl(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writeCommon(final int value) {
        chip.writeValue(0, value);
        // Writes the same value to slots 0 and 3, where Pcg8800Device writes slot 0 only.
        chip.writeValue(3, value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writePortA(final int value) {
        chip.writeValue(1, value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writePortB(final int value) {
        chip.writeValue(2, value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void writeRaw(final int value) {
        chip.setMode(value);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final int nextSample(final int clockFrequency) {
        int output;
        // Reuses the beeper mix and only adds the unit value, so unlike Pcg8800Device the host
        // clock is not advanced here.
        output = super.nextSample(clockFrequency);
        output += chip.next();
        return output;
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int renderSample(final int clockFrequency) {
        int output;
        output = super.renderSample(clockFrequency);
        // Beeper.renderSample has already stored its part in output, so caching the unit part here
        // lets lastSample return the same total.
        lastChipValue = chip.next();
        output += lastChipValue;
        return output;
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final int lastSample() {
        return super.lastSample() + lastChipValue;
    }

    //  --------------------------------------------------------------------------------------------------------------


    public final void setParam(final int cs, final int src) {
        switch (cs) {
        case 0:
                                                    //  onboard PSG
            chip.setShift(src);
            return;
        case 1:
                                                    //  beep constants
            super.setParam(cs, src);
            return;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final String getLabel(final int cs) {
        switch (cs) {
        case 0:
            return label;
        case 1:
            return super.getLabel(cs);
        }
        return null;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setType(final int value) {
        int chipVersion;
        // Bit 1 of the value chooses chip version 1, e.g. 0x02 gives 1 and 0x00 gives 0.
        chipVersion = (value & 0x02) == 0x02 ? 1 : 0;
        EnvelopeUnit unit = chip;
        // The change applies only while enabledA is false: version 1 sets enabledB and index 0,
        // version 0 clears enabledB and sets index 3, and updateShifts runs after both fields are
        // set.
        if (!unit.enabledA) {
            unit.enabledB = chipVersion == 1;
            unit.index = unit.enabledB ? 0 : 3;
            unit.updateShifts();
        }
    }
}

/*
 * Extends the beeper with an envelope unit and a command-sing mode in which a fixed level replaces
 * the beep waveform. Port writes reach the unit through selectRegister, the three value writes and
 * writeRaw. setEnabled takes the sing request from bit 7, and setType takes the mode from bit 11
 * of a mode mask. Each sample call advances the host clock, picks the sing level or the beep, adds
 * the relay sound and then the unit's next value.
 */
package hal8999.j80.audio.engine.voice;

import hal8999.hardware.EnvelopeUnit;
import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.util.Log;

public class Pcg8800Device extends Beeper {
    private boolean
            cmdMode,                        //  command sing mode
            cmdSing, cmdSingActive;         //  singing request bit and resulting active state
    /**
     * Set by setParam cs 1 during the Beeper constructor, before this class's constructor body
     * runs.
     */
    private int cmdSingLevel;
    private EnvelopeUnit chip;
    private int lastChipValue;
    //  --------------------------------------------------------------------------------------------------------------

    public Pcg8800Device(Config config, CassetteTapeController host) {
        super(config, host);
        int rate = config.soundSettings[1];
        final int levels[] = config.portSettings[0][0];
        //  start with the inverted mode so that setType always applies it
        cmdMode = (config.modeMask & 0x0800) == 0;
        // setType runs before chip exists, which works because it only touches the sing flags.
        setType(config.modeMask);
        chip = new EnvelopeUnit(rate, levels[0]);
    }

    //  --------------------------------------------------------------------------------------------------------------

    public void reset(boolean hardReset) {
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
        // writeCommon, writePortA and writePortB pass value slots 0, 1 and 2 to the unit.
        chip.writeValue(0, value);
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

    public void setEnabled(final int value) {
        super.setEnabled(value);
        cmdSing = (value & 0x80) == 0x80;
        // Sing plays only when both the request bit and the mode are on; setType recomputes this
        // whenever the mode changes.
        cmdSingActive = cmdMode && cmdSing;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public int nextSample(final int clockFrequency) {
        // The host clock advances on every call, before any sample is mixed.
        host.advanceTime(clockFrequency);
        int output = cmdSingActive ? cmdSingLevel : 0;
        // A positive sing level takes priority over the beep waveform; bufferPos still advances
        // either way, keeping the tone phase.
        output =
                output > 0 ? output : bufferOn ?
                        buffer[bufferPos]
                        : 0;
        bufferPos = (bufferPos + 1) % bufferLength;
        //  mix-in relay signal (if active)
        if (relayActive) {
            output += relayTable[relayPos];
            relayPos += relayStep;
            relayActive = relayPos < relayEnd;
        }
        //  return resulting value
        output += chip.next();
        return output;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public int renderSample(final int clockFrequency) {
        host.advanceTime(clockFrequency);
        int output = cmdSingActive ? cmdSingLevel : 0;
        // The local output holds only the sing level; the mix is built in the inherited output
        // field.
        this.output =
                output > 0 ? output : bufferOn ?
                        buffer[bufferPos]
                        : 0;
        bufferPos = (bufferPos + 1) % bufferLength;
        //  mix-in relay signal (if active)
        if (relayActive) {
            this.output += relayTable[relayPos];
            relayPos += relayStep;
            relayActive = relayPos < relayEnd;
        }
        //  return resulting value
        lastChipValue = chip.next();
        this.output += lastChipValue;
        return this.output;
    }

    //  --------------------------------------------------------------------------------------------------------------


    public int lastSample() {
        return super.lastSample() + lastChipValue;
    }

    //  --------------------------------------------------------------------------------------------------------------


    public void setParam(final int cs, final int src) {
        switch (cs) {
        case 0:
                                                    //  PCG8800   -- on board PSG
            chip.setShift(src);
            return;
        case 1:
                                                    //            -- beep/cmdBeep constants
            super.setParam(cs, src);
            // Uses the same scale as the beep square wave: src 5 gives 0x3FFF, src 2 gives 0x7FF,
            // and 0 silences the sing level.
            if (src == 0) {
                cmdSingLevel = 0;
            } else {
                cmdSingLevel = 0x3FFF >>> (5 - src);
            }
            return;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public String getLabel(final int cs) {
        switch (cs) {
        case 0:
            return "PCG8800";
        case 1:
            return "BEEP/CMD SING";
        }
        return null;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setType(final int value) {
        boolean on;
        // Only a change of bit 11 updates the mode, refreshes cmdSingActive and logs; repeating
        // the same value does nothing.
        if ((on = (value & 0x0800) == 0x0800) != cmdMode) {
            cmdMode = on;
            cmdSingActive = on && cmdSing;
            Log.info("CMD SING", on);
        }
    }
}

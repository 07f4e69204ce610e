/*
 * Generates the beep tone and the relay sound for the mixer, and is the base that the PSG, PCG8800
 * and OPN/OPNA voice classes extend. The constructor sizes the waveform buffer from the output
 * rate, fills it through setParam, and loads a 1024-entry relay table from the configuration
 * resource. Port writes arrive through setEnabled, which gates the beep, and setRelayBank, which
 * starts one half of the relay table. Samples are pulled by nextSample or renderSample, which both
 * step the waveform and relay positions; only renderSample stores its result for lastSample.
 */
package hal8999.j80.audio.engine.voice;

import emu.j80.Config;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;

public class Beeper {
    /**
     * Used by the constructor for the serial-mouse warning; Pcg8800Device also advances its time
     * on every sample.
     */
    CassetteTapeController host;
    private int harmonicCount, sampleDivisor, flags;            //  harmonics count, sample divisor and relay control bit
    boolean bufferOn;                                           //  true if the beeper is enabled
    int
            bufferPos, bufferLength,                            //  current index and wavedata size used on buffer
            buffer[];                                           //  waveform buffer
    public boolean relayAllowed;                                //  relay function is allowed
    boolean relayActive;                                        //  true if playing relay data
    int
            relayPos, relayEnd,                                 //  current index and end index of relay data
            relayTable[], relayStep;                            //  relay sound samples and index step
    int output;                                                 //  last rendered sample
    //  --------------------------------------------------------------------------------------------------------------

    public Beeper(Config config, CassetteTapeController host) {
        int
                rate = config.soundSettings[1],
                divisor;
        final
        int src[] = config.portSettings[0][0];
        this.host = host;
        if (config.mouse2) {
            host.warnSerialMouseUnsupported();
        }
        harmonicCount = config.beepVolume;
        bufferOn = config.beepEnabled;
        flags = config.beepEnabled ? 0x08 : 0;
        divisor = 1;
        // Finds the smallest divisor from 1 to 32 for which rate * divisor / 2400 is whole to two
        // decimals, so the buffer holds a whole number of samples. At 44100 Hz the ratios 18.375,
        // 36.75 and so on are rejected until divisor 8 gives 147.0; at 48000 Hz divisor 1 gives
        // 20. If none qualifies, the loop leaves divisor at 33.
        while (divisor <= 32) {
            float ratio = (float) (rate * divisor) / 2400;
            if (Math.round((ratio - Math.round(ratio)) * 100) == 0) {
                break;
            }
            divisor++;
        }
        sampleDivisor = divisor;
        // The buffer spans divisor periods of the tone, e.g. 147 samples holding 8 periods at
        // 44100 Hz, so wrapping bufferPos at bufferLength keeps the waveform continuous.
        bufferLength = Math.round((float) (rate * sampleDivisor) / 2400);
        buffer = new int[bufferLength];
        // Must run after buffer is allocated. Subclasses override setParam, so this call reaches
        // their version before their own constructor bodies have set fields such as chip or opn;
        // the cs 1 path must therefore touch only beep state.
        setParam(1, src[1]);
        relayAllowed = config.relaySound;
        relayTable = new int[1024];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(config.cfgResource);
            // Each bank is a 1024-byte block of the resource, so relayBank picks which block is
            // read.
            in.skip(1024 * config.relayBank);
            for (int i = 0; i < 1024; i++) {
                // The byte cast sign-extends each value, so stored samples range from -2048 to
                // 2032 in steps of 16.
                relayTable[i] = (byte) in.read() << 4;
            }
        }
        catch (IOException e) {
            Log.error("RELAY", e);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warning("RELAY", e);
                }
            }
        }
        // Above 24000 Hz every table entry is played, and at lower rates every second one, so a
        // 512-entry half lasts 512 or 256 samples.
        relayStep = rate > 24000 ? 1 : 2;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public void reset(final boolean hardReset) {
        // Only the cached sample is cleared; buffer position, relay playback and the stored bit 3
        // are kept.
        output = 0;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public final void setRelayBank(final int value) {
        int fmask = value & 0x08;
        // Nothing happens unless bit 3 differs from the stored one, so repeated writes of the same
        // value do not restart the sound. flags starts at 0x08 when the beep is enabled in the
        // configuration, so a first write with bit 3 set is ignored.
        if ((flags ^ fmask) != 0) {
            if (fmask == 0) {
                                //  bit 3 cleared: play the second half of the relay sound
                relayPos = 512;
                relayEnd = 1024;
            }
            else {
                                //  bit 3 set: play the first half of the relay sound
                relayPos = 0;
                relayEnd = 512;
            }
                            //  set activity flag
            relayActive = relayAllowed;
                            //  commit new state
            flags = fmask;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public void setEnabled(final int value) {
        // Bit 5 alone gates the beep waveform; while it is clear the sample methods output 0 for
        // the beep but still advance bufferPos.
        bufferOn = (value & 0x20) == 0x20;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public int nextSample(final int clockFrequency) {
        // Builds the same mix as renderSample but in a local, so lastSample keeps reporting the
        // last rendered value.
        int output;
        output = bufferOn ? buffer[bufferPos] : 0;
        bufferPos = (bufferPos + 1) % bufferLength;
        //  mix-in relay signal (if active)
        if (relayActive) {
            output += relayTable[relayPos];
            relayPos += relayStep;
            // Playback stops once relayPos reaches relayEnd; both halves are 512 entries long, so
            // steps of 1 or 2 land exactly on the end.
            relayActive = relayPos < relayEnd;
        }
        //  return resulting value
        return output;
    }
    //  --------------------------------------------------------------------------------------------------------------

    public int renderSample(final int clockFrequency) {
        // The result goes into the output field, which lastSample returns until the next call.
        output = bufferOn ? buffer[bufferPos] : 0;
        bufferPos = (bufferPos + 1) % bufferLength;
        //  mix-in relay signal (if active)
        if (relayActive) {
            output += relayTable[relayPos];
            relayPos += relayStep;
            relayActive = relayPos < relayEnd;
        }
        //  return resulting value
        return output;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public int lastSample() {
        return output;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public void setParam(final int cs, final int src) {
        switch (cs) {
        case 1:
                                                    //  beep constants
            {
                final int dst[] = buffer;
                final int divisor = sampleDivisor;
                int volume = src;
                int harmonics = harmonicCount;
                if (harmonics == 0) {
                    if (volume > 0) {
                        // Volumes 1 to 5 halve the peak for each step below 5, e.g. 5 gives 0x3FFF
                        // and 3 gives 0xFFF; 0 stays 0.
                        volume = 0x3FFF >>> (5 - volume);
                    }
                    // l advances the phase so that the buffer covers divisor whole periods; each
                    // sample is volume where the sine is positive and 0 elsewhere, a square wave.
                    final double l = 2.0d * Math.PI * divisor / dst.length;
                    for (int i = 0; i < dst.length; i++) {
                        final int result = (Math.sin(l * (i + 1)) > 0.0d) ? volume : 0;
                        dst[i] = result;
                    }
                } else {
                    if (volume > 0) {
                        // The shift is one larger than in the square-wave branch because the sum
                        // below swings from about 0 to about twice volume.
                        volume = 0x3FFF >>> (6 - volume);
                    }
                    final double l = 2.0d * Math.PI * divisor / dst.length;
                    for (int i = 0; i < dst.length; i++) {
                        double result = 0.0d;
                        // Sums harmonicCount odd harmonics weighted 1/k, e.g. k = 1, 3, 5 for a
                        // count of 3, which nears the square wave as the count grows; scaling by
                        // 4/π and adding volume maps it to roughly 0 to 2 * volume.
                        for (int n = 0; n < harmonics; n++) {
                            result += 1.0d / (2 * n + 1) * Math.sin(l * (2 * n + 1) * i);
                        }
                        dst[i] = (int) (result * (4.0d / Math.PI) * volume + volume);
                    }
                }
            }
            break;
        }
    }

    //  --------------------------------------------------------------------------------------------------------------

    public void setType(final int value) {
    }

    //  --------------------------------------------------------------------------------------------------------------

    public String getLabel(final int cs) {
        switch (cs) {
        case 1:
            // Only cs 1 has a control here; other values give null, and subclasses add their own
            // cases.
            return "BEEP";
        }
        return null;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public boolean toggleSysLink() {
        return false;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public File resolveInputFile(final File name) {
        // Returns the file unchanged; OpnaDevice overrides both file methods to hand the file to
        // its core.
        return name;
    }

    //  --------------------------------------------------------------------------------------------------------------

    public File resolveOutputFile(final File name) {
        return name;
    }
}

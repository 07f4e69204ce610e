/*
 * Emulates a card with one sound chip and four counter channels. Each channel port takes either a
 * control byte or, when the previous control byte had bit 2 set, a time constant; the channel-0
 * port can instead take an interrupt vector base. Each sample call counts the enabled channels
 * down by the elapsed cycles and reloads each one on reaching zero. Where bit 7 of its control
 * allowed it, an expiring channel also sets its vector number as an interrupt flag.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

/** PSG + CTC card: one AY-3-8910 and four counter channels that can raise interrupts. */
public final class PsgCard extends SoundDevice
{
    private SoundChip psg;
    private int[] channelCtrl = new int[4];
    private boolean[] channelEnabled = new boolean[4];
    private boolean[] channelLatched = new boolean[4];
    private boolean[] channelNotify = new boolean[4];
    /**
     * Interrupt numbers per channel; they are set in the constructor and not touched by init, so a
     * reset keeps them.
     */
    private int[] channelNum = new int[4];
    private int[] reloadValue = new int[4];
    private int[] channelCounter = new int[4];
    private ScanMask intCtrl;
    private int lastOutput;

    public PsgCard(int sampleRate, ScanMask intCtrl, int[] ports)
    {
        this.intCtrl = intCtrl;
        Log.info("BUS", "PSG Card [I/O] - AY-3-8912/8910");
        psg = new SoundChip(1996800, sampleRate, true, ports[0]);
        channelNum[3] = channelNum[2] = channelNum[1] = channelNum[0] = 0;
        init();
    }

    private void init()
    {
        lastOutput = 0;
        channelCtrl[3] = channelCtrl[2] = channelCtrl[1] = channelCtrl[0] = 0;
        channelEnabled[3] = channelEnabled[2] = channelEnabled[1] = channelEnabled[0] = false;
        channelLatched[3] = channelLatched[2] = channelLatched[1] = channelLatched[0] = false;
        channelNotify[3] = channelNotify[2] = channelNotify[1] = channelNotify[0] = false;
    }

    @Override
    public void reset(boolean hardReset)
    {
        psg.reset();
        init();
    }

    @Override
    public void writeAddress(int address)
    {
        psg.selectReg(address);
    }

    @Override
    public void writeData(int data)
    {
        psg.writeReg(data);
    }

    @Override
    public void writeNoiseCtrl(int data)
    {
        // With channel 0 not expecting a count and bit 0 clear, the byte is an interrupt vector base
        if ((channelCtrl[0] & 4) == 0 &&
            (data & 1) == 0)
        {
            // Bits 3 to 7 are kept and shifted right one place; for example 0x40 gives 0x20, so
            // the channels get 0x20 to 0x23.
            data = ((data & 0xf8) >>> 1);
            channelNum[0] = data;
            channelNum[1] = data | 1;
            channelNum[2] = data | 2;
            channelNum[3] = data | 3;
        }
        else
        writeChannelReg(0, data);
    }

    @Override
    public void writeChannel1Reg(int data)
    {
        writeChannelReg(1, data);
    }

    @Override
    public void writeChannel2Reg(int data)
    {
        writeChannelReg(2, data);
    }

    @Override
    public void writeChannel3Reg(int data)
    {
        writeChannelReg(3, data);
    }

    private void writeChannelReg(int ch, int data)
    {
        // With bit 2 clear the byte is a new control word: bit 7 enables interrupts, and bit 1
        // stops the channel until a time constant arrives.
        if ((channelCtrl[ch] & 4) == 0) {
            channelCtrl[ch] = data;
            channelNotify[ch] = ((data & 0x80) == 0x80);
            if ((data & 2) == 2) {
                channelLatched[ch] = channelEnabled[ch] = false;
            }
        } else {
            if ((channelCtrl[ch] & 0x40) == 0) {
                // Timer mode: bit 5 picks a scale of 1024 or 16384 cycles per count, so 0x10 with
                // bit 5 clear gives 16384 cycles.
                reloadValue[ch] = data << ((channelCtrl[ch] & 0x20) == 0 ? 10 : 14);
                channelLatched[ch] = false;
                channelEnabled[ch] = true;
            } else {
                // Counter mode: the value counts events instead of cycles; the sample methods
                // clock only channel 3 this way, by channel 2 expiries.
                reloadValue[ch] = data;
                channelLatched[ch] = true;
                channelEnabled[ch] = false;
            }
            // Only a control word with bit 1 set loads the counter at once; otherwise the current
            // count runs out before the new value applies.
            if ((channelCtrl[ch] & 2) == 2) channelCounter[ch] = reloadValue[ch];
            // Clearing bit 2 makes the next write to this port a control word again.
            channelCtrl[ch] &= 0xfb;
        }
    }

    @Override
    public int readSample(int clockCycles)
    {
        // The reload discards any overshoot, and a reload value of 0 fires on every call.
        if (channelEnabled[0] && (channelCounter[0] -= clockCycles) <= 0) {
            if (channelNotify[0]) {
                intCtrl.setFlag(channelNum[0]);
            }
            channelCounter[0] = reloadValue[0];
        }

        if (channelEnabled[1] && (channelCounter[1] -= clockCycles) <= 0) {
            if (channelNotify[1]) {
                intCtrl.setFlag(channelNum[1]);
            }
            channelCounter[1] = reloadValue[1];
        }

        if (channelEnabled[2] && (channelCounter[2] -= clockCycles) <= 0) {
            // Each channel-2 expiry decrements a latched channel 3 by one, so once channel 3 is
            // loaded with 5 it fires on every fifth channel-2 period.
            if (channelLatched[3] && (--channelCounter[3] <= 0)) {
                if (channelNotify[3]) {
                    intCtrl.setFlag(channelNum[3]);
                }
                channelCounter[3] = reloadValue[3];
            }
            channelCounter[2] = reloadValue[2];
        }

        if (channelEnabled[3] && (channelCounter[3] -= clockCycles) <= 0) {
            if (channelNotify[3]) {
                intCtrl.setFlag(channelNum[3]);
            }
            channelCounter[3] = reloadValue[3];
        }

        return psg.nextSample();
    }

    /**
     * Same channel stepping as readSample; the returned sample is also kept for lastOutput.
     */
    @Override
    public int renderSample(int clockCycles)
    {
        if (channelEnabled[0] && (channelCounter[0] -= clockCycles) <= 0) {
            if (channelNotify[0]) {
                intCtrl.setFlag(channelNum[0]);
            }
            channelCounter[0] = reloadValue[0];
        }

        if (channelEnabled[1] && (channelCounter[1] -= clockCycles) <= 0) {
            if (channelNotify[1]) {
                intCtrl.setFlag(channelNum[1]);
            }
            channelCounter[1] = reloadValue[1];
        }

        if (channelEnabled[2] && (channelCounter[2] -= clockCycles) <= 0) {
            if (channelLatched[3] && (--channelCounter[3] <= 0)) {
                if (channelNotify[3]) {
                    intCtrl.setFlag(channelNum[3]);
                }
                channelCounter[3] = reloadValue[3];
            }
            channelCounter[2] = reloadValue[2];
        }

        if (channelEnabled[3] && (channelCounter[3] -= clockCycles) <= 0) {
            if (channelNotify[3]) {
                intCtrl.setFlag(channelNum[3]);
            }
            channelCounter[3] = reloadValue[3];
        }

        return lastOutput = psg.nextSample();
    }

    @Override
    public int lastOutput()
    {
        return lastOutput;
    }

    @Override
    public void writeReg(int id, int data)
    {
        switch(id) {
          case 0x00: psg.setVolume(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "PSG + CTC Card [I/O]";
          default:   return null;
        }
    }
}

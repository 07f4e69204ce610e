/*
 * Emulates a board with two sound chips sharing one clock value and ports[0], plus a counter unit.
 * The noise-mode port sets each counter's count format and byte order, and the three tone ports
 * feed count bytes. Each completed write reloads that counter with its period times 128. Only
 * counter 0 is run: each sample call subtracts the elapsed cycles and sets interrupt flag 4 once
 * when the count drops below zero.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

/** PC-8801-10 music board: two AY-3-8910 chips and a programmable counter that raises interrupt 4. */
public final class Pc880110Board extends SoundDevice
{
    private SoundChip chipA;
    private SoundChip chipB;
    /**
     * Indexed by the top two bits of the noise-mode byte, so index 3 can be set although only
     * counters 0 to 2 receive bytes.
     */
    private boolean[] bcdFlags = new boolean[4];
    private int[] modeFlags = new int[4];
    /**
     * -1 marks a counter as idle; init sets all four that way.
     */
    private int[] channelCounter = new int[4];
    /**
     * Per counter, [0] is the low byte and [1] the high byte; -1 in the high byte means a low byte
     * was just written in two-byte mode and the high byte is awaited.
     */
    private int[][] counterBytes = new int[3][2];
    private ScanMask intCtrl;
    private int lastOutput;

    public Pc880110Board(int sampleRate, int irqNumber, ScanMask intCtrl, int[] ports)
    {
        this.intCtrl = intCtrl;
        Log.info("BUS", "PC-8801-10 - AY-3-8910 x2 ("+SoundDevice.irqLabel(irqNumber)+")");
        this.chipA = new SoundChip(1996800, sampleRate, true, ports[0]);
        this.chipB = new SoundChip(1996800, sampleRate, true, ports[0]);
        init();
    }

    private void init()
    {
        lastOutput = 0;
        for(int i = 0; i < 4; i++) { channelCounter[i] = -1; }
    }

    @Override
    public void reset(boolean hardReset)
    {
        chipA.reset();
        chipB.reset();
        init();
    }

    @Override
    public void writeChipAAddress(int data)
    {
        chipA.selectReg(data);
    }

    @Override
    public void writeChipAData(int data)
    {
        chipA.writeReg(data);
    }

    @Override
    public void writeChipBAddress(int data)
    {
        chipB.selectReg(data);
    }

    @Override
    public void writeChipBData(int data)
    {
        chipB.writeReg(data);
    }

    @Override
    public void writeToneA(int data)
    {
        writeTone(0, data);
    }

    @Override
    public void writeToneB(int data)
    {
        writeTone(1, data);
    }

    @Override
    public void writeToneC(int data)
    {
        writeTone(2, data);
    }

    @Override
    public void writeNoiseMode(int data)
    {
        int no = data >>> 6;
        bcdFlags[no] = ((data & 0x1) == 0x1);
        modeFlags[no] = (data >>> 4) & 0x3;
    }

    @Override
    public int readChipBStatus()
    {
        return chipA.readReg();
    }

    @Override
    public int readChipCStatus()
    {
        return chipB.readReg();
    }

    private void writeTone(int no, int data)
    {
        // Completes a two-byte write: storing the pending high byte also clears the -1 marker, and
        // the counter restarts.
        if (counterBytes[no][1] == -1) {
            counterBytes[no][1] = data;
            updateTonePeriod(no);
            return;
        }
        // Mode 1 loads the low byte only, mode 2 the high byte only, and mode 3 stores the low
        // byte and waits for the high byte; mode 0 ignores the write.
        switch(modeFlags[no]) {
          case 0x1: counterBytes[no][0] = data; updateTonePeriod(no); break;
          case 0x2: counterBytes[no][1] = data; updateTonePeriod(no); break;
          case 0x3: counterBytes[no][0] = data; counterBytes[no][1] = -1; break;
          default:
        }
    }

    private void updateTonePeriod(int no)
    {
        int period;
        // BCD count when the flag is set, binary otherwise
        if (bcdFlags[no]) {
            // For example, a high byte of 0x12 and a low byte of 0x34 give 1234. Each nibble is
            // one decimal digit.
            period = ((((counterBytes[no][1] >> 4) * 10) + (counterBytes[no][1] & 0xf)) * 100)
                   + ((counterBytes[no][0] >> 4) * 10) + (counterBytes[no][0] & 0xf);
        } else {
            // Binary example: high 0x01 and low 0x00 give 256, which becomes 32768 cycles below.
            period = (counterBytes[no][1] << 8) + counterBytes[no][0];
        }
        // A zero count stands for 65536, so it gives the longest period, 65536 times 128 cycles.
        if (period == 0) { period = 1 << 16; }
        channelCounter[no] = period << 7; // 2^7 = 128
    }

    @Override
    public int readSample(int clockCycles)
    {
        // The >= 0 test makes the counter one-shot: after it underflows it is not reloaded, so no
        // further interrupt comes until a tone write sets it again.
        if (channelCounter[0] >= 0 && (channelCounter[0] -= clockCycles) < 0) {
            intCtrl.setFlag(0x4);
        }
        return chipA.nextSample() + chipB.nextSample();
    }

    @Override
    public int renderSample(int clockCycles)
    {
        if (channelCounter[0] >= 0 && (channelCounter[0] -= clockCycles) < 0) {
            intCtrl.setFlag(0x4);
        }
        return lastOutput = chipA.nextSample() + chipB.nextSample();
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
          case 0x00: chipA.setVolume(data); chipB.setVolume(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "PC-8801-10";
          default:   return null;
        }
    }
}

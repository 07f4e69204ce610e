/*
 * Wraps a chip from SoundChip3 and adds a control port whose bit 7 masks its timer interrupt.
 * Address and data writes pass straight to the chip. Each sample call advances the chip timers and
 * sets the interrupt flag when they report an event while unmasked. The byte returned by
 * readYmFlags mirrors the mask bit.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip3;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

/** PC-8801-11 FM music board: one YM2203 whose timer interrupt can be masked through bit 7 of the control port. */
public final class Pc880111Board extends SoundDevice
{
    private SoundChip3 ym2203;
    private int statusValue;
    private boolean irqEnabled;
    private ScanMask intCtrl;
    private int irqNumber;
    private int lastOutput;

    public Pc880111Board(int sampleRate, int irqNumber, ScanMask intCtrl, int[] ports)
    {
        this.intCtrl = intCtrl;
        this.irqNumber = irqNumber;
        Log.info("BUS", "PC-8801-11 - YM2203 ("+SoundDevice.irqLabel(irqNumber)+")");
        this.ym2203 = new SoundChip3(sampleRate, ports[0], ports[1], ports[2]);
        init();
    }

    private void init()
    {
        // After reset the interrupt is masked, so statusValue starts at 0x80.
        irqEnabled = false;
        statusValue = irqEnabled ? 0x00 : 0x80;
        lastOutput = 0;
    }

    @Override public void reset(boolean hardReset)
    {
        ym2203.reset();
        init();
    }

    @Override public void writeYmAddress(int data)
    {
        ym2203.selectRegister(data);
    }

    @Override public void writeYmData(int data)
    {
        ym2203.writeData(data);
    }

    @Override public void writeYmControl(int data)
    {
        // Unmasking while the chip already has a pending interrupt raises it at once
        boolean prev = irqEnabled;
        // Bit 7 set masks the interrupt and bit 7 clear unmasks it; the other bits of the byte are
        // dropped.
        statusValue = data & 0x80;
        irqEnabled = (statusValue == 0x00);
        if (!prev && irqEnabled && ym2203.hasIrq()) {
            intCtrl.setFlag(irqNumber);
        }
    }

    @Override public int readYmStatus()
    {
        return ym2203.getStatus();
    }

    @Override public int readYmTimer()
    {
        return ym2203.readPsgOutput();
    }

    @Override public int readYmFlags()
    {
        return statusValue;
    }

    @Override
    public int readSample(int clockCycles)
    {
        // The timer call comes first, so the chip timers run even while masked. An event that
        // occurs while masked raises nothing at that moment; only a later unmask that finds a
        // pending interrupt does.
        if (ym2203.advanceTimers(clockCycles) && irqEnabled) {
            intCtrl.setFlag(irqNumber);
        }
        return ym2203.computeSample();
    }

    @Override
    public int renderSample(int clockCycles)
    {
        if (ym2203.advanceTimers(clockCycles) && irqEnabled) {
            intCtrl.setFlag(irqNumber);
        }
        return lastOutput = ym2203.computeSample();
    }

    @Override
    public int lastOutput() { return lastOutput; }

    /**
     * Ids 0, 1 and 2 pass the data to setPrescaler with the same index, the three ids named by
     * getName; other ids are ignored.
     */
    @Override public void writeReg(int id, int data)
    {
        switch (id) {
            case 0x00:
                ym2203.setPrescaler(0, data);
                break;
            case 0x01:
                ym2203.setPrescaler(1, data);
                break;
            case 0x02:
                ym2203.setPrescaler(2, data);
                break;
            default:
        }
    }

    @Override public String getName(int id)
    {
        switch (id) {
            case 0x00: return "PC-8801-11 : SSG(6dB)";
            case 0x01: return "PC-8801-11 : SSG(1dB)";
            case 0x02: return "PC-8801-11 : FM";
            default: return null;
        }
    }
}

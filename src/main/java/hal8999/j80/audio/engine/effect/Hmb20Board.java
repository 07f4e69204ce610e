/*
 * Emulates an FM board whose chip is handled by SoundChip2, plus its own interval timer and status
 * register. setRegSelect picks one of 16 registers that the channel-2 and channel-3 ports then
 * write: register 0 holds the interrupt mask and register 8 a 13-bit timer value. Each sample call
 * advances the FM timers. When an interrupt number was given it also advances the board timer, and
 * it sets the interrupt flag while a masked status bit stays set.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip2;
import hal8999.j80.audio.ScanMask;
import hal8999.util.Log;

/** HMB-20 響(HIBIKI): YM2151 FM unit with its own interval timer interrupt. */
public final class Hmb20Board extends SoundDevice
{
    private int regSelect;
    private int statusFlags;
    private int statusMask;
    private int irqNumber;
    private SoundChip2 fm;
    private boolean irqEnabled;
    private int timerPeriod;
    private int timerCounter;
    private int timerValue;
    private ScanMask intCtrl;

    public Hmb20Board(int sampleRate, int irqNumber, ScanMask intCtrl, int[] ports)
    {
        this.intCtrl = intCtrl;
        this.irqNumber = irqNumber;
        // An irqNumber of -1 means no interrupt line; the board timer is then never advanced and
        // never sets status bits.
        this.irqEnabled = (irqNumber != -1);
        Log.info("BUS", "HMB-20 響(HIBIKI) - YM2151 ("+SoundDevice.irqLabel(irqNumber)+")");
        this.fm = new SoundChip2(sampleRate, ports[0]);
        init();
    }

    private void init()
    {
        regSelect = 0;
        statusFlags = statusMask = 0;
        timerPeriod = timerCounter = timerValue = 0;
    }

    @Override
    public void reset(boolean hardReset)
    {
        fm.reset();
        init();
    }

    @Override
    public void setRegSelect(int data)
    {
        regSelect = data & 0xf;
    }

    @Override
    public void writeData(int data)
    {
        // Each 1 bit in the written byte clears that status bit, which is how the timer flag is
        // acknowledged.
        statusFlags &= ~data;
    }

    @Override
    public void writeNoiseCtrl(int data)
    {
    }

    @Override
    public void writeChannel1Reg(int data)
    {
    }

    @Override
    public void writeChannel2Reg(int data)
    {
        switch(regSelect) {
          case 0x0: statusMask = data; break;
          // Low byte of the timer value; the period is 2044 cycles per count, so a value of 256
          // gives 523264 cycles.
          case 0x8: timerValue = (timerValue & 0x1f00) | data;
                    timerPeriod = timerValue * 2044;
          default:
        }
    }

    @Override
    public void writeChannel3Reg(int data)
    {
        switch(regSelect) {
          case 0x1: break;
          // High five bits of the timer value; bit 7 of the byte also restarts the countdown from
          // the new period.
          case 0x8: timerValue = (timerValue & 0x00ff) | ((data & 0x1f) << 8);
                    timerPeriod = timerValue * 2044;
                    if ((data & 0x80) == 0x80) {
                        timerCounter = timerPeriod;
                    }
          default:
        }
    }

    @Override
    public void writeFmAddress(int data)
    {
        fm.setRegSelect(data);
    }

    @Override
    public void writeFmData(int data)
    {
        fm.writeData(data);
    }

    @Override
    public int readStatus()
    {
        return statusFlags;
    }

    @Override
    public int readRegSelectStatus()
    {
        switch(regSelect) {
          case 0x1:  return 0x00;
          default:   return 0xff;
        }
    }

    @Override
    public int readFmStatus()
    {
        return fm.getStatus();
    }

    private boolean advanceTimer(int clockCycles)
    {
        // The period is added rather than assigned, so overshoot carries into the next period. Bit
        // 1 of the status then stays set until writeData clears it. While the mask covers that bit
        // the result stays true on every call, so the interrupt flag is set again each sample.
        // With a period of 0 the counter only falls and the bit is set on every call.
        if ((timerCounter -= clockCycles) <= 0) {
            timerCounter += timerPeriod;
            statusFlags |= 0x2;
        }
        return ((statusFlags & statusMask) > 0);
    }

    @Override
    public int readSample(int clockCycles)
    {
        fm.advanceTimers(clockCycles);
        if (irqEnabled && advanceTimer(clockCycles)) { intCtrl.setFlag(irqNumber); }
        return fm.nextSample();
    }

    @Override
    public int renderSample(int clockCycles)
    {
        fm.advanceTimers(clockCycles);
        if (irqEnabled && advanceTimer(clockCycles)) { intCtrl.setFlag(irqNumber); }
        return fm.nextSampleAlt();
    }

    @Override
    public int lastOutput()
    {
        return fm.mixSilent();
    }

    @Override
    public void writeReg(int id, int data)
    {
        switch(id) {
          case 0x00: fm.setVolume(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "HMB-20 響(HIBIKI) : FM";
          default:   return null;
        }
    }
}

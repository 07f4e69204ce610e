/*
 * Emulates a unit with two Oscillator chips built with the same clock value and ports[0]. Each
 * write port sends a byte to one chip, and every sample call adds the two chips' next outputs.
 * Only renderSample keeps the sum for lastOutput, and neither sample method uses the cycle
 * argument.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.Oscillator;
import hal8999.util.Log;

/** Addcom Sound Unit: two SN76489 chips. */
public final class SnSoundUnit extends SoundDevice
{
    private Oscillator chipA, chipB;
    private int lastOutput;

    public SnSoundUnit(int sampleRate, int[] ports)
    {
        Log.info("BUS", "Addcom Sound Unit - SN76489 x2");
        this.chipA = new Oscillator(3993600, sampleRate, ports[0]);
        this.chipB = new Oscillator(3993600, sampleRate, ports[0]);
        lastOutput = 0;
    }

    @Override
    public void reset(boolean hardReset)
    {
        chipA.reset();
        chipB.reset();
        lastOutput = 0;
    }

    @Override
    public void writeSecondChip(int data)
    {
        chipB.writeReg(data);
    }

    @Override
    public void writeFirstChip(int data)
    {
        chipA.writeReg(data);
    }

    @Override
    public int readSample(int clockCycles)
    {
        return chipA.next() + chipB.next();
    }

    @Override
    public int renderSample(int clockCycles)
    {
        return lastOutput = chipA.next() + chipB.next();
    }

    @Override
    public int lastOutput()
    {
        return lastOutput;
    }

    /**
     * Id 0 calls setShift with the same value on both chips; other ids are ignored.
     */
    @Override
    public void writeReg(int id, int data)
    {
        switch(id) {
          case 0x00: chipA.setShift(data); chipB.setShift(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "Addcom Sound Unit";
          default:   return null;
        }
    }
}

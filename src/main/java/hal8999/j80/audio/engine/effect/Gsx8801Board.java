/*
 * Models a board with four sound chips in two pairs, all built with the same clock value. The
 * first pair is built with the true flag and ports[0], the second with false and ports[1]. Each of
 * the four address/data port pairs drives one chip, status reads call readReg on a matching chip,
 * and every sample call sums the four chip outputs. Only renderSample stores that sum for
 * lastOutput, and neither sample method uses its clock-cycle argument.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.util.Log;

/** GSX8801 board: two pairs of AY-3-8910 chips. */
public final class Gsx8801Board extends SoundDevice
{
    private SoundChip chipA1, chipA2, chipB1, chipB2;
    private int lastOutput;

    public Gsx8801Board(int sampleRate, int[] ports)
    {
        Log.info("BUS", "GSX8801 #1 - AY38910 x2");
        chipA1 = new SoundChip(1996800, sampleRate, true, ports[0]);
        chipA2 = new SoundChip(1996800, sampleRate, true, ports[0]);
        Log.info("   ", "GSX8801 #2 - AY38910 x2");
        chipB1 = new SoundChip(1996800, sampleRate, false, ports[1]);
        chipB2 = new SoundChip(1996800, sampleRate, false, ports[1]);
        lastOutput = 0;
    }

    @Override
    public void reset(boolean hardReset)
    {
        chipA1.reset();
        chipA2.reset();
        chipB1.reset();
        chipB2.reset();
        lastOutput = 0;
    }

    @Override
    public void writeChipAAddress(int data)
    {
        chipA1.selectReg(data);
    }

    @Override
    public void writeChipAData(int data)
    {
        chipA1.writeReg(data);
    }

    @Override
    public void writeChipBAddress(int data)
    {
        chipA2.selectReg(data);
    }

    @Override
    public void writeChipBData(int data)
    {
        chipA2.writeReg(data);
    }

    @Override
    public void writeChipCAddress(int data)
    {
        chipB1.selectReg(data);
    }

    @Override
    public void writeChipCData(int data)
    {
        chipB1.writeReg(data);
    }

    @Override
    public void writeChipDAddress(int data)
    {
        chipB2.selectReg(data);
    }

    @Override
    public void writeChipDData(int data)
    {
        chipB2.writeReg(data);
    }

    /**
     * Status reads are shifted one letter against the write ports: B reads chipA1, C reads chipA2,
     * D reads chipB1 and E reads chipB2.
     */
    @Override
    public int readChipBStatus()
    {
        return chipA1.readReg();
    }

    /**
     * The incoming value is ignored; the result is whatever chipA1 returns.
     */
    @Override
    public int passThrough(int data)
    {
        return chipA1.readReg();
    }

    @Override
    public int readChipCStatus()
    {
        return chipA2.readReg();
    }

    @Override
    public int readChipDStatus()
    {
        return chipB1.readReg();
    }

    @Override
    public int readChipEStatus()
    {
        return chipB2.readReg();
    }

    @Override
    public int readSample(int clockCycles)
    {
        return chipA1.nextSample() + chipA2.nextSample() +
               chipB1.nextSample() + chipB2.nextSample();
    }

    /**
     * Same mix as readSample, but the sum is also kept so lastOutput can return it without
     * stepping the chips again.
     */
    @Override
    public int renderSample(int clockCycles)
    {
        return lastOutput = chipA1.nextSample() + chipA2.nextSample() +
                            chipB1.nextSample() + chipB2.nextSample();
    }

    @Override
    public int lastOutput()
    {
        return lastOutput;
    }

    /**
     * Id 0 sets the volume of the first pair and id 1 that of the second, matching the two names
     * from getName; other ids are ignored.
     */
    @Override
    public void writeReg(int id, int data)
    {
        switch(id) {
          case 0x00: chipA1.setVolume(data); chipA2.setVolume(data); break;
          case 0x01: chipB1.setVolume(data); chipB2.setVolume(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "GSX8800 : #1";
          case 0x01: return "GSX8800 : #2";
          default:   return null;
        }
    }
}

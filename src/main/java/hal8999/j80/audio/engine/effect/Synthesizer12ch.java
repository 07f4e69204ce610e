/*
 * Emulates a board with four sound chips that share one data latch. A byte is first latched
 * through the noise-control port. A nonzero byte on the channel-1 port then becomes the enable
 * value, and a zero byte strobes the latch into the chips as the enable value directs. Every
 * sample call sums the four chip outputs.
 */
package hal8999.j80.audio.engine.effect;

import hal8999.hardware.SoundChip;
import hal8999.util.Log;

/** 12ch Synthesizer board: four AY-3-8910 chips addressed through a shared data latch. */
public final class Synthesizer12ch extends SoundDevice
{
    private int latchValue;
    private int enableValue;
    private SoundChip voiceA;
    private SoundChip voiceB;
    private SoundChip voiceC;
    private SoundChip voiceD;
    private SoundChip[] voices;
    private int lastOutput;

    public Synthesizer12ch(int sampleRate, int[] ports)
    {
        Log.info("BUS", "12ch Synthesizer [Oh!PC] - AY38910 x4");
        voices = new SoundChip[] {
            voiceA = new SoundChip(1996800, sampleRate, true, ports[0]),
            voiceB = new SoundChip(1996800, sampleRate, true, ports[0]),
            voiceC = new SoundChip(1996800, sampleRate, false, ports[0]),
            voiceD = new SoundChip(1996800, sampleRate, false, ports[0])
        };
        init();
    }

    private void init()
    {
        // Both start at 0xff, so a strobe before any enable write sends the latched byte as a
        // register select to all four chips.
        latchValue = 0xff;
        enableValue = 0xff;
        lastOutput = 0;
    }

    @Override
    public void reset(boolean hardReset)
    {
        voiceA.reset();
        voiceB.reset();
        voiceC.reset();
        voiceD.reset();
        init();
    }

    @Override
    public void writeNoiseCtrl(int data)
    {
        latchValue = data;
    }

    @Override
    public void writeChannel1Reg(int data)
    {
        // Writing 0 strobes the latched byte into each chip, two control bits per chip
        if (data == 0) {
            for(int i = 0; i < 4; i++) {
                // For example, enable 0x0e gives chip A bits 2, a data write, and chip B bits 3, a
                // register select; chips C and D get bits 0 and nothing happens.
                switch((enableValue >>> (i<<1)) & 3) {
                  case 0x02: voices[i].writeReg(latchValue); break;
                  case 0x03: voices[i].selectReg(latchValue); break;
                  default:
                }
            }
        } else {
            // Since 0 means strobe, 0 itself can never be stored as an enable value.
            enableValue = data;
        }
    }

    @Override
    public int readSample(int clockCycles)
    {
        return voiceA.nextSample() + voiceB.nextSample() +
               voiceC.nextSample() + voiceD.nextSample();
    }

    @Override
    public int renderSample(int clockCycles)
    {
        return lastOutput = voiceA.nextSample() + voiceB.nextSample() +
                            voiceC.nextSample() + voiceD.nextSample();
    }

    @Override
    public int lastOutput()
    {
        return lastOutput;
    }

    /**
     * Id 0 sets the same volume on all four chips; other ids are ignored.
     */
    @Override
    public void writeReg(int id, int data)
    {
        switch(id) {
          case 0x00: voiceA.setVolume(data);
                     voiceB.setVolume(data);
                     voiceC.setVolume(data);
                     voiceD.setVolume(data); break;
          default:
        }
    }

    @Override
    public String getName(int id)
    {
        switch(id) {
          case 0x00: return "12ch Synthesizer [Oh!PC]";
          default:   return null;
        }
    }

}

package emu.j80;

/**
 * Stereo variant that writes one left and one right sample per frame.
 */
public final class StereoSoundOutput
   extends SoundOutput
{

   StereoSoundOutput(Config config)
   {
      super(config);
   }

   public final void seek(int endTime)
   {
      state += endTime;

      while (state >= currentPeriod) {
         int sample =
            primaryVoice.renderSample(currentPeriod)
            + effectVoice.renderSample(currentPeriod)
            + filterVoice.readSampleTracked(currentPeriod);

         if (sample < -0x8000)
            sample = -0x8000;
         else if (sample > 0x7FFF)
            sample = 0x7FFF;

         buffer[bufferPos++] = (byte)(sample >>> 8);
         buffer[bufferPos++] = (byte)(sample);

         // The right mix takes no period argument and is read after the left render call for the same period,
         // so it must follow that call.
         sample =
            primaryVoice.lastSample()
            + effectVoice.lastOutput()
            + filterVoice.getLastSample();

         if (sample < -0x8000)
            sample = -0x8000;
         else if (sample > 0x7FFF)
            sample = 0x7FFF;

         // Each stereo frame is four bytes: left then right, each high byte first.
         buffer[bufferPos++] = (byte)(sample >>> 8);
         buffer[bufferPos++] = (byte)sample;

         state -= currentPeriod;
         currentPeriod = periodTable[periodIndex];
         periodIndex = (periodIndex + 1) % periodTable.length;
      }
   }

}

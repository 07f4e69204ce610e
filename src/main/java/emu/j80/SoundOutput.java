/*
 * Turns voice samples into 16-bit signed big-endian PCM and writes them to a SourceDataLine.
 * create normalises the channel setting in config and picks silent, mono or stereo output. seek
 * mixes three voices once per period, clamps the sum and appends it to buffer. execute hands the
 * buffer to the line and may first sleep while the line's free space is at or below lowWaterMark.
 * isFinished reopens and starts the line, prepare stops it, and exit stops, flushes and closes it.
 */
package emu.j80;

import hal8999.util.Log;

import hal8999.j80.audio.engine.SoundEngine;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Mono output of 16-bit signed big-endian samples. With soundSettings[0] at 0, line stays null and
 * the line methods do nothing.
 */
public class SoundOutput
   extends SoundEngine
{

   private AudioFormat format;
   private SourceDataLine line;
   private int bufferSize;
   private int lowWaterMark;
   private boolean throttled;

   protected byte[] buffer;
   protected int bufferPos;

   public static final SoundEngine create(Config config)
   {
      // Any channel count other than 1 or 2 is replaced by 1, and the change is written back into
      // config.
      if ((config.soundSettings[2] != 1) && (config.soundSettings[2] != 2))
         config.soundSettings[2] = 1;

      SoundEngine engine;

      // soundSettings[0] at 0 selects the silent output even when stereo is requested.
      if (config.soundSettings[0] == 0) {
         Log.info("SoundIF", config.soundSettings[1] + "Hz / -silent");
         engine = new SoundOutput(config);
      }
      else if (config.soundSettings[2] == 1) {
         Log.info("SoundIF", config.soundSettings[1] + "Hz / MONO");
         engine = new SoundOutput(config);
      }
      else {
         Log.info("SoundIF", config.soundSettings[1] + "Hz / STEREO");
         engine = new StereoSoundOutput(config);
      }

      return engine;
   }

   SoundOutput(Config config)
   {
      super(config);

      if (config.soundSettings[0] == 0)
         return;

      int channels = config.soundSettings[2];
      // frameBytes is the bytes per frame: two bytes per channel.
      int frameBytes = channels << 1;

      format =
         new AudioFormat(
            sampleRate,
            16 /* bits */,
            channels,
            true /* signed */,
            true /* bigendian */);

      // Bytes for soundSettings[0] milliseconds. For example, stereo at 44100 Hz for 100 ms gives
      // 4*44100*100/1000 = 17640.
      bufferSize = frameBytes * sampleRate * config.soundSettings[0] / 1000;

      enabled = openLine();
      // After openLine, so that lowWaterMark is taken from the size the device granted.
      setVolume(config.smoothChoice.selectedValue);

      if (enabled)
         buffer = new byte[2 * frameBytes * sampleRate / 600];
   }

   private boolean openLine()
   {
      // An open line is reused; getLine is called only when no line exists yet.
      if ((line != null) && line.isOpen())
         return true;

      try {
         if (line == null)
            line =
               (SourceDataLine)AudioSystem.getLine(
                  new DataLine.Info(
                     (sourceLineClass == null)
                        ? (sourceLineClass = loadClass("javax.sound.sampled.SourceDataLine"))
                        : sourceLineClass,
                     format));

         line.open(format, bufferSize);
         // The device may grant a different size.
         bufferSize = line.getBufferSize();
      }
      catch (LineUnavailableException | IllegalArgumentException e) {
         // With no sound device at all getLine throws IllegalArgumentException; both fall back
         // to the silent output.
         Log.error("SoundIF", e);
         line = null;
      }

      return (line != null);
   }

   protected final void reset()
   {
      if (line == null)
         return;

      line.flush();
      bufferPos = 0;
   }

   public final void exit()
   {
      if (line == null)
         return;

      line.stop();
      line.flush();
      line.close();
   }

   public final void prepare()
   {
      if (line == null)
         return;

      line.stop();
   }

   public final boolean isFinished()
   {
      if (line == null)
         return false;

      // Reopens the line if it was closed and starts it; returns true only while a line is
      // available.
      if (openLine()) {
         line.start();
         return true;
      }

      line = null;
      return false;
   }

   public void seek(int endTime)
   {
      state += endTime;

      // endTime accumulates in state, and one sample is emitted per whole currentPeriod, with the
      // remainder carried over. With state 0, endTime 250 and a period of 100, two samples are
      // written and 50 is kept.
      while (state >= currentPeriod) {
         int sample =
            primaryVoice.nextSample(currentPeriod)
            + effectVoice.readSample(currentPeriod)
            + filterVoice.readSample(currentPeriod);

         if (sample < -0x8000)
            sample = -0x8000;
         else if (sample > 0x7FFF)
            sample = 0x7FFF;

         // High byte first, matching the big-endian format.
         buffer[bufferPos++] = (byte)(sample >>> 8);
         buffer[bufferPos++] = (byte)(sample);

         state -= currentPeriod;
         currentPeriod = periodTable[periodIndex];
         periodIndex = (periodIndex + 1) % periodTable.length;
      }
   }

   public final void execute()
      throws InterruptedException
   {
      // The sleep happens only when throttling is on, and always before the write.
      if (throttled && (line.available() <= lowWaterMark))
         Thread.sleep(smoothMillis);

      line.write(buffer, 0, bufferPos);
      bufferPos = 0;
   }

   public final void setVolume(int value)
   {
      // value is in tenths of the buffer: with value 3 and bufferSize 17640, lowWaterMark is 5292.
      // A value of 0 turns throttling off.
      lowWaterMark = (bufferSize * value) / 10;
      throttled = (value > 0);
   }

   private static Class sourceLineClass;

   // resolves a class by name, rethrowing a missing class as NoClassDefFoundError
   private static Class loadClass(String name)
   {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException e) {
         // NoClassDefFoundError is unchecked, so callers need no throws clause.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}

/*
 * Serves a second set of ports: 0xF4, 0xF8, 0xFA and 0xFB go to the TimerUnit, and 0xFC to 0xFF
 * use slot 1 of the BitPlaneState arrays. Unmapped reads return 0xFF and unmapped writes are
 * dropped.
 */
package emu.bus;

import hal8999.bitio.BitChannel;
import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.TimerUnit;
import hal8999.j80.memory.DiskRam;

public final class MappedIoPort extends BitChannel
{
  private TimerUnit timer;
  private BitPlaneState video;
  private DiskRam memory;
  /**
   * The constructor sets this to true, and it is public. When it is false, each write to port 0xFF
   * adds 4096 to memory.waitCycles.
   */
  public boolean enabled;

  public MappedIoPort(TimerUnit timer, BitPlaneState video, DiskRam memory)
  {
    this.timer  = timer;
    this.video  = video;
    this.memory = memory;
    this.enabled = true;
  }

  protected final int read(int A)
  {
    switch (A & 0xFF)
    {
      // Port 0xF9 has no case, so it reads 0xFF like any other unlisted port.
      case 0xF8: return this.timer.readPortF8();
      case 0xFA: return this.timer.readPortFA();
      case 0xFB: return this.timer.readPortFB();
      case 0xFC: return this.video.frontLatch[1];
      case 0xFD: return this.video.backLatch[1];
      case 0xFE: return this.video.paletteBits[1];
      default: return 0xFF;
    }
  }

  protected final void write(int A, int vdat)
  {
    switch (A & 0xFF)
    {
      case 0xF4:
        this.timer.writePortF4(vdat);
        return;
      case 0xFB:
        this.timer.writePortFB(vdat);
        return;
      case 0xFC:
        this.video.setFront(1, vdat);
        return;
      case 0xFD:
        this.video.setBack(1, vdat);
        return;
      case 0xFE:
        this.video.setColor(1, vdat);
        return;
      case 0xFF:
        this.video.applyMask(1, vdat);
        // The mask is applied on every write to 0xFF; the wait penalty follows only when enabled
        // is false.
        if (this.enabled) { return; }
        this.memory.waitCycles += 4096;
        return;
    }
  }
}

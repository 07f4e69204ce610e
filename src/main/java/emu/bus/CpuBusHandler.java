/*
 * Decodes CPU port reads and writes by the low byte of the port address and forwards each one to
 * one or more device objects held in its fields, or to mapper. Both read and writeByte charge
 * cycles to registers before dispatching, so even an unmapped port reaches the cycle accounting.
 * Unmapped reads return 0xFF and unmapped writes are dropped. Ports 0xFC to 0xFF use slot 0 of the
 * BitPlaneState arrays, while MappedIoPort uses slot 1 for the same port numbers.
 */
package emu.bus;

import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.render.CrtController;

/**
 * Holds one reference per device, all set once in the constructor; read and writeByte only route
 * values and keep no state of their own beyond these references.
 */
public final class CpuBusHandler extends IoBusBase
{
  private MemoryBus clock;
  private ScanMask interrupts;
  private BankedMemory registers;
  private CrtController alu;
  private PsgDevice channels;
  private KeyboardEmulator timers;
  private PrinterPort mbc;
  private CassetteTapeController sound;
  private BitPlaneState video;

  /**
   * Stores each argument in the field of the same position, with the irq argument landing in
   * interrupts. Nothing is checked for null, so a null device only shows up when a port that uses
   * it is accessed.
   */
  public CpuBusHandler(MemoryBus clock, ScanMask irq, BankedMemory registers, CrtController alu,
                       PsgDevice channels, KeyboardEmulator timers, PrinterPort mbc, CassetteTapeController sound,
                       BitPlaneState video)
  {
    this.clock      = clock;
    this.interrupts = irq;
    this.registers  = registers;
    this.alu        = alu;
    this.channels   = channels;
    this.timers     = timers;
    this.mbc        = mbc;
    this.sound      = sound;
    this.video      = video;
  }

  /**
   * Returns the byte seen on port A. The cycle charge is keyed by the full address, but dispatch
   * uses only the low byte, so A=0x1247 is answered as port 0x47.
   */
  protected final int read(int A)
  {
    this.registers.addAccessCycles(A);

    switch (A & 0xFF)
    {
      // Ports 0x00 to 0x0B each return one key row, and the row index equals the port number, e.g.
      // port 0x0A reads row 10.
      case 0x00: return this.timers.getKeyRow(0);
      case 0x01: return this.timers.getKeyRow(1);
      case 0x02: return this.timers.getKeyRow(2);
      case 0x03: return this.timers.getKeyRow(3);
      case 0x04: return this.timers.getKeyRow(4);
      case 0x05: return this.timers.getKeyRow(5);
      case 0x06: return this.timers.getKeyRow(6);
      case 0x07: return this.timers.getKeyRow(7);
      case 0x08: return this.timers.getKeyRow(8);
      case 0x09: return this.timers.getKeyRow(9);
      case 0x0A: return this.timers.getKeyRow(10);
      case 0x0B: return this.timers.getKeyRow(11);
      // Bit 0 of the port picks the function across 0x20 to 0x2F: even ports use readByte and odd
      // ports use pollOutput, so 0x24 and 0x2C give the same result.
      case 0x20: case 0x22: case 0x24: case 0x26:
      case 0x28: case 0x2A: case 0x2C: case 0x2E:
        return this.sound.readByte();
      case 0x21: case 0x23: case 0x25: case 0x27:
      case 0x29: case 0x2B: case 0x2D: case 0x2F:
        return this.sound.pollOutput();
      case 0x40: case 0x41: case 0x42: case 0x43:
      case 0x44: case 0x45: case 0x46: case 0x47:
      case 0x48: case 0x49: case 0x4A: case 0x4B:
      // The status byte ORs 0xC6 with three sources, so bits 7, 6, 2 and 1 always read as 1
      // whatever those sources return; if all three give 0 the port reads 0xC6. All sixteen ports
      // 0x40 to 0x4F return this same value.
      case 0x4C: case 0x4D: case 0x4E: case 0x4F: return 0xC6 | this.video.state | this.mbc.getStatus() | this.alu.getScanState();
      // As with 0x20 to 0x2F, bit 0 chooses queued bits on even ports and the input byte on odd
      // ports across 0x50 to 0x5F.
      case 0x50: case 0x52: case 0x54: case 0x56:
      case 0x58: case 0x5A: case 0x5C: case 0x5E:
        return this.alu.readQueuedBits();
      case 0x51: case 0x53: case 0x55: case 0x57:
      case 0x59: case 0x5B: case 0x5D: case 0x5F:
        return this.alu.readInputByte();
      // Ports listed with a constant 0xFF behave exactly like the default branch.
      case 0x60: return 0xFF;
      case 0x61: return 0xFF;
      case 0x62: return 0xFF;
      case 0x63: return 0xFF;
      // 0x66 and 0x67 mirror 0x64 and 0x65.
      case 0x64: return this.alu.readScrollByte();
      case 0x65: return this.alu.readScrollEndByte();
      case 0x66: return this.alu.readScrollByte();
      case 0x67: return this.alu.readScrollEndByte();
      case 0x68: return 0xFF;
      case 0x80: return 0xFF;
      case 0x81: return 0xFF;
      // Only selected ports between 0x80 and 0xAD reach mapper; the rest of that range reads 0xFF.
      case 0x82: return this.mapper.readPort82();
      case 0x83: return 0xFF;
      case 0x84: return 0xFF;
      case 0x85: return 0xFF;
      case 0x86: return this.mapper.readPort86();
      case 0x87: return 0xFF;
      case 0x88: return 0xFF;
      case 0x89: return this.mapper.readPort89();
      case 0x8A: return 0xFF;
      case 0x8B: return 0xFF;
      case 0x8C: return 0xFF;
      case 0x8D: return 0xFF;
      case 0x8E: return 0xFF;
      case 0x8F: return 0xFF;
      case 0x90: return 0xFF;
      case 0x91: return 0xFF;
      case 0x92: return this.mapper.readPort92();
      case 0x93: return 0xFF;
      case 0x94: return 0xFF;
      case 0x95: return 0xFF;
      case 0x96: return this.mapper.readPort96();
      case 0x97: return 0xFF;
      case 0x98: return 0xFF;
      case 0x99: return 0xFF;
      case 0x9A: return this.mapper.readPort9A();
      case 0x9B: return 0xFF;
      case 0x9C: return 0xFF;
      case 0x9D: return 0xFF;
      case 0x9E: return this.mapper.readPort9E();
      case 0x9F: return 0xFF;
      case 0xA0: return 0xFF;
      case 0xA1: return this.mapper.readPortA1();
      case 0xA2: return 0xFF;
      case 0xA3: return this.mapper.readPortA3();
      case 0xA4: return 0xFF;
      case 0xA5: return this.mapper.readPortA5();
      case 0xA6: return 0xFF;
      case 0xA7: return this.mapper.readPortA7();
      case 0xA8: return this.mapper.readPortA8();
      case 0xA9: return this.mapper.readPortA9();
      case 0xAA: return this.mapper.readPortAA();
      case 0xAB: return 0xFF;
      case 0xAC: return this.mapper.readPortAC();
      case 0xAD: return this.mapper.readPortAD();
      case 0xAE: return 0xFF;
      case 0xAF: return 0xFF;
      // 0xE2 and 0xE3 read the registers fields directly rather than through a method call.
      case 0xE2: return this.registers.portLatch;
      case 0xE3: return this.registers.bankSelect;
      case 0xF3: return 0xFF;
      case 0xF4: return 0xFF;
      case 0xF5: return 0xFF;
      case 0xF6: return 0xFF;
      case 0xF7: return 0xFF;
      case 0xF8: return 0xFF;
      case 0xF9: return 0xFF;
      case 0xFA: return 0xFF;
      case 0xFB: return 0xFF;
      // Slot 0 of each BitPlaneState array belongs to this handler. Port 0xFF has no read case and
      // so returns 0xFF.
      case 0xFC: return this.video.frontLatch[0];
      case 0xFD: return this.video.backLatch[0];
      case 0xFE: return this.video.paletteBits[0];
      default: return 0xFF;
    }
  }

  /**
   * Sends vdat to the device behind port A. addIoCycle takes no address, unlike the read side, and
   * runs before the switch, so ignored ports still reach it.
   */
  protected final void writeByte(int A, int vdat)
  {
    this.registers.addIoCycle();

    switch (A & 0xFF)
    {
      case 0x00: this.alu.setColorBase(vdat); return;
      case 0x01: this.alu.setScrollX(vdat); return;
      // A single write to 0x02 updates both the alu output flags and the channels register select
      // with the same value, and alu receives it first.
      case 0x02: this.alu.setOutputFlags(vdat); this.channels.selectRegister(vdat); return;
      case 0x0C: this.channels.writeCommon(vdat); return;
      case 0x0D: this.channels.writePortA(vdat); return;
      case 0x0E: this.channels.writePortB(vdat); return;
      case 0x0F: this.channels.writeRaw(vdat); return;
      // All sixteen ports 0x10 to 0x1F alias one data write to mbc.
      case 0x10: case 0x11: case 0x12: case 0x13:
      case 0x14: case 0x15: case 0x16: case 0x17:
      case 0x18: case 0x19: case 0x1A: case 0x1B:
      case 0x1C: case 0x1D: case 0x1E: case 0x1F: this.mbc.setData(vdat); return;
      // Even ports in 0x20 to 0x2F write record bytes and odd ports set control bits, matching the
      // even/odd split used by read.
      case 0x20: case 0x22: case 0x24: case 0x26:
      case 0x28: case 0x2A: case 0x2C: case 0x2E:
        this.sound.writeRecordByte(vdat);
        return;
      case 0x21: case 0x23: case 0x25: case 0x27:
      case 0x29: case 0x2B: case 0x2D: case 0x2F:
        this.sound.setControlBits(vdat);
        return;
      // Any port in 0x30 to 0x3F fans the same value out to three devices, in the order sound,
      // alu, channels.
      case 0x30: case 0x31: case 0x32: case 0x33:
      case 0x34: case 0x35: case 0x36: case 0x37:
      case 0x38: case 0x39: case 0x3A: case 0x3B:
      case 0x3C: case 0x3D: case 0x3E: case 0x3F: this.sound.setRecording(vdat); this.alu.setTiming(vdat); this.channels.setControl(vdat); return;
      // Writes to this range go to mbc and channels, whereas reads of the same range return the
      // combined status byte.
      case 0x40: case 0x41: case 0x42: case 0x43:
      case 0x44: case 0x45: case 0x46: case 0x47:
      case 0x48: case 0x49: case 0x4A: case 0x4B:
      case 0x4C: case 0x4D: case 0x4E: case 0x4F: this.mbc.onControl(vdat);this.channels.setMask(vdat); return;
      // Even ports in 0x50 to 0x5F carry register data and odd ports select the register, while
      // reads of these ports return other data.
      case 0x50: case 0x52: case 0x54: case 0x56:
      case 0x58: case 0x5A: case 0x5C: case 0x5E: this.alu.writeRegisterData(vdat); return;
      case 0x51: case 0x53: case 0x55: case 0x57:
      case 0x59: case 0x5B: case 0x5D: case 0x5F: this.alu.writeRegisterSelect(vdat); return;
      // 0x66 and 0x67 alias 0x64 and 0x65, as on the read side.
      case 0x64: this.alu.setScrollStart(vdat); return;
      case 0x65: this.alu.setScrollEnd(vdat); return;
      case 0x66: this.alu.setScrollStart(vdat); return;
      case 0x67: this.alu.setScrollEnd(vdat); return;
      case 0x68: this.alu.setLightPenPort(vdat); return;
      // Ports with a bare return are accepted and ignored, the same as the default branch.
      case 0x80: return;
      case 0x81: this.mapper.writePort81(vdat); return;
      case 0x82: this.mapper.writePort82(vdat); return;
      case 0x83: this.mapper.writePort83(vdat); return;
      case 0x84: this.mapper.writePort84(vdat); return;
      case 0x85: this.mapper.writePort85(vdat); return;
      case 0x86: this.mapper.writePort86(vdat); return;
      case 0x87: this.mapper.writePort87(vdat); return;
      case 0x88: this.mapper.writePort88(vdat); return;
      case 0x89: this.mapper.writePort89(vdat); return;
      case 0x8A: return;
      case 0x8B: return;
      case 0x8C: return;
      case 0x8D: return;
      case 0x8E: return;
      case 0x8F: return;
      case 0x90: this.mapper.writePort90(vdat); return;
      case 0x91: this.mapper.writePort91(vdat); return;
      case 0x92: this.mapper.writePort92(vdat); return;
      case 0x93: return;
      case 0x94: this.mapper.writePort94(vdat); return;
      case 0x95: this.mapper.writePort95(vdat); return;
      case 0x96: this.mapper.writePort96(vdat); return;
      case 0x97: return;
      case 0x98: this.mapper.writePort98(vdat); return;
      case 0x99: return;
      case 0x9A: this.mapper.writePort9A(vdat); return;
      case 0x9B: return;
      case 0x9C: this.mapper.writePort9C(vdat); return;
      case 0x9D: return;
      case 0x9E: this.mapper.writePort9E(vdat); return;
      case 0x9F: return;
      case 0xA0: this.mapper.writePortA0(vdat); return;
      case 0xA1: this.mapper.writePortA1(vdat); return;
      case 0xA2: this.mapper.writePortA2(vdat); return;
      case 0xA3: this.mapper.writePortA3(vdat); return;
      case 0xA4: this.mapper.writePortA4(vdat); return;
      case 0xA5: this.mapper.writePortA5(vdat); return;
      case 0xA6: this.mapper.writePortA6(vdat); return;
      case 0xA7: this.mapper.writePortA7(vdat); return;
      case 0xA8: this.mapper.writePortA8(vdat); return;
      case 0xA9: this.mapper.writePortA9(vdat); return;
      case 0xAA: this.mapper.writePortAA(vdat); return;
      case 0xAB: return;
      case 0xAC: this.mapper.writePortAC(vdat); return;
      case 0xAD: this.mapper.writePortAD(vdat); return;
      case 0xAE: return;
      case 0xAF: this.mapper.writePortAF(vdat); return;
      case 0xC4: this.mapper.writePortC4(vdat); return;
      case 0xC5: this.mapper.writePortC5(vdat); return;
      case 0xC6: this.mapper.writePortC6(vdat); return;
      case 0xC7: this.mapper.writePortC7(vdat); return;
      case 0xC8: return;
      case 0xC9: return;
      case 0xCA: return;
      case 0xCB: return;
      case 0xCC: return;
      case 0xCD: return;
      case 0xCE: return;
      case 0xCF: return;
      case 0xD0: return;
      case 0xD1: this.mapper.writePortD1(vdat); return;
      case 0xD2: return;
      case 0xD3: return;
      case 0xD4: return;
      case 0xD5: return;
      case 0xD6: return;
      case 0xD7: return;
      // Writes to 0xE2 and 0xE3 go through registers methods, while read returns the portLatch and
      // bankSelect fields directly.
      case 0xE2: this.registers.setPortBits(vdat); return;
      case 0xE3: this.registers.selectBank(vdat); return;
      case 0xE4: this.interrupts.setMode(vdat); return;
      // Bit 0 of vdat moves to bit 2 of the interrupt mask and every other mask bit is forced to
      // 1: vdat=0x01 gives 0xFF, and vdat=0x00 or 0xFE gives 0xFB. clock receives the full byte
      // first.
      case 0xE6: this.clock.writePortE6(vdat); this.interrupts.setMask(0xFB | ((vdat & 0x01) << 2)); return;
      // These ports address slot 0. On 0xFF a mask is applied instead of a latch being set.
      case 0xFC: this.video.setFront(0, vdat); return;
      case 0xFD: this.video.setBack(0, vdat); return;
      case 0xFE: this.video.setColor(0, vdat); return;
      case 0xFF: this.video.applyMask(0, vdat); return;
      default: return;
    }
  }
}

/*
 * Translates Z80-style I/O port accesses into calls on the emulated devices, decoding only the low
 * 8 bits of the port number. Each read first counts a bus cycle on the timer unit, and each write
 * first counts an I/O cycle. A switch then picks the device method. Reads of ports with no device
 * return 0xFF, and writes to them are dropped. Several ports pass one write on to more than one
 * device, in a fixed order. The devices come from the constructor, while the mapper used for ports
 * 0x80–0xD7 is inherited from the base class.
 */
package emu.bus;

import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.TimerUnit;
import hal8999.j80.render.TileRenderer3;

// Routes I/O port reads and writes (low 8 bits of the port) to the attached devices.
public final class OpcodeDispatcher2 extends IoBusBase {

   /**
    * The constructor sets these device references, and nothing shown here reassigns them; they are
    * not final.
    */
   private MemoryBus memoryBus;
   private ScanMask scanMask;
   private TimerUnit timerUnit;
   private TileRenderer3 tileRenderer;
   private PsgDevice   psgDevice;
   private KeyboardEmulator keyboardEmulator;
   private PrinterPort printerPort;
   private CassetteTapeController cassetteTapeController;
   private KanjiRom kanjiRom;
   private BitPlaneState bitPlaneState;

   /**
    * Stores each argument with no null check, so a null device fails only when a port routed to it
    * is first accessed.
    */
   public OpcodeDispatcher2(MemoryBus memoryBus, ScanMask scanMask, TimerUnit timerUnit, TileRenderer3 tileRenderer, PsgDevice psg, KeyboardEmulator keyboardEmulator, PrinterPort printerPort, CassetteTapeController cassetteTapeController, KanjiRom kanjiRom, BitPlaneState bitPlaneState) {
      this.memoryBus = memoryBus;
      this.scanMask = scanMask;
      this.timerUnit = timerUnit;
      this.tileRenderer = tileRenderer;
      this.psgDevice = psg;
      this.keyboardEmulator = keyboardEmulator;
      this.printerPort = printerPort;
      this.cassetteTapeController = cassetteTapeController;
      this.kanjiRom = kanjiRom;
      this.bitPlaneState = bitPlaneState;
      
   }

/**
 * The cycle is counted before decoding, so every read is counted, including unmapped ones that
 * return 0xFF. Masking means port 0x1A40 decodes as 0x40.
 */
protected final int read(int port) {
    this.timerUnit.addBusCycle();
    switch (0xFF & port) {
    // Keyboard rows use the port number as the row index, from 0x00 to 0x0A (row 10).
    case 0x00:
       return this.keyboardEmulator.getKeyRow(0);
    case 0x01:
       return this.keyboardEmulator.getKeyRow(1);
    case 0x02:
       return this.keyboardEmulator.getKeyRow(2);
    case 0x03:
       return this.keyboardEmulator.getKeyRow(3);
    case 0x04:
       return this.keyboardEmulator.getKeyRow(4);
    case 0x05:
       return this.keyboardEmulator.getKeyRow(5);
    case 0x06:
       return this.keyboardEmulator.getKeyRow(6);
    case 0x07:
       return this.keyboardEmulator.getKeyRow(7);
    case 0x08:
       return this.keyboardEmulator.getKeyRow(8);
    case 0x09:
       return this.keyboardEmulator.getKeyRow(9);
    case 0x0A:
       return this.keyboardEmulator.getKeyRow(10);
    // Only the low bit and the range matter here, so the data/poll pair is mirrored eight times:
    // even ports read the tape byte and odd ports poll output.
    case 0x20:
    case 0x22:
    case 0x24:
    case 0x26:
    case 0x28:
    case 0x2A:
    case 0x2C:
    case 0x2E:
       return this.cassetteTapeController.readByte();
    case 0x21:
    case 0x23:
    case 0x25:
    case 0x27:
    case 0x29:
    case 0x2B:
    case 0x2D:
    case 0x2F:
       return this.cassetteTapeController.pollOutput();
    // All sixteen ports read the same value, whatever the low nibble is.
    case 0x30:
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
    case 0x3A:
    case 0x3B:
    case 0x3C:
    case 0x3D:
    case 0x3E:
    case 0x3F:
       return this.memoryBus.readPort30();
    // The status byte is built by OR, so bits 1, 2, 6 and 7 (0xC6) are always set whatever the
    // devices return. With all three sources at 0, the read gives 0xC6.
    case 0x40:
    case 0x41:
    case 0x42:
    case 0x43:
    case 0x44:
    case 0x45:
    case 0x46:
    case 0x47:
    case 0x48:
    case 0x49:
    case 0x4A:
    case 0x4B:
    case 0x4C:
    case 0x4D:
    case 0x4E:
    case 0x4F:
    	// combined status byte from several devices
        return 0xc6 | this.bitPlaneState.state | this.printerPort.getStatus() | this.tileRenderer.getScanState();
    // The even/odd split repeats across 0x50–0x5F: even ports read queued bits and odd ports read
    // the input byte.
    case 0x50:
    case 0x52:
    case 0x54:
    case 0x56:
    case 0x58:
    case 0x5A:
    case 0x5C:
    case 0x5E:
       return this.tileRenderer.readQueuedBits();
    case 0x51:
    case 0x53:
    case 0x55:
    case 0x57:
    case 0x59:
    case 0x5B:
    case 0x5D:
    case 0x5F:
       return this.tileRenderer.readInputByte();
    // 0x60–0x63 and 0x68 read as 0xFF, the same as unmapped ports.
    case 0x60:
       return 0xFF;
    case 0x61:
       return 0xFF;
    case 0x62:
      return 0xFF;
    case 0x63:
       return 0xFF;
	// 0x64/0x66 and 0x65/0x67 are aliases of each other, and the write side pairs them the same
	// way.
	case 0x64:
		return tileRenderer.readScrollByte();
	case 0x65:
		return tileRenderer.readScrollEndByte();
	case 0x66:
		return tileRenderer.readScrollByte();
	case 0x67:
		return tileRenderer.readScrollEndByte();
	case 0x68:
		return 0xFF;
    // In 0x80–0xAF, only the listed ports consult the mapper. A read and a write at the same port
    // can reach differently named mapper methods: port 0x92 reads through readPortU, but writes go
    // to writePortO.
    case 0x80:
    	return 0xFF;
    case 0x81:
    	return 0xFF;
    case 0x82:
      return this.mapper.readStatus();
    case 0x83:
    	return 0xFF;
    case 0x84:
    	return 0xFF;
    case 0x85:
    	return 0xFF;
    case 0x86:
      return this.mapper.readRegSelectStatus();
    case 0x87:
    	return 0xFF;
    case 0x88:
    	return 0xFF;
    case 0x89:
        return this.mapper.readFmStatus();
    case 0x8A:
    	return 0xFF;
    case 0x8B:
    	return 0xFF;
    case 0x8C:
    	return 0xFF;
    case 0x8D:    
    	return 0xFF;
    case 0x8E:
    	return 0xFF;
    case 0x8F:
    	return 0xFF;
    case 0x90:
    	return 0xFF;
    case 0x91:
    	return 0xFF;
    case 0x92:
      return this.mapper.readPortU();
    case 0x93:
    	return 0xFF;
    case 0x94:
    	return 0xFF;
    case 0x95:
    	return 0xFF;
    case 0x96:
      return this.mapper.readPortV();
    case 0x97:
    	return 0xFF;
    case 0x98:
    	return 0xFF;
    case 0x99:
    	return 0xFF;
    case 0x9A:
      return this.mapper.readPortW();
    case 0x9B:
    	return 0xFF;
    case 0x9C:
    	return 0xFF;
    case 0x9D:
    	return 0xFF;
    case 0x9E:
      return this.mapper.readPortX();
    case 0x9F:
    	return 0xFF;
    case 0xA0:
    	return 0xFF;
    case 0xA1:
      return this.mapper.readChipBStatus();
    case 0xA2:
    	return 0xFF;
    case 0xA3:
      return this.mapper.readChipCStatus();
    case 0xA4:
    	return 0xFF;
    case 0xA5:
       return this.mapper.readChipDStatus();
    case 0xA6:
    	return 0xFF;
    case 0xA7:    
       return this.mapper.readChipEStatus();
    case 0xA8:
       return this.mapper.readYmStatus();
    case 0xA9:
       return this.mapper.readYmTimer();
    case 0xAA:
       return this.mapper.readYmFlags();
    case 0xAB:
    	return 0xFF;
    case 0xAC:
       return this.mapper.getTimerA();
    case 0xAD:
       return this.mapper.getTimerB();
    case 0xAE:
    	return 0xFF;
    case 0xAF:
    	return 0xFF;
    // These return the timer unit's fields directly, while writes to the same ports go through
    // setPortBits and selectBank.
    case 0xE2:
       return this.timerUnit.portLatch;
    case 0xE3:
       return this.timerUnit.bankSelect;
    // The address set by writes to 0xE8/0xE9 decides which kanji ROM bytes come back here.
    case 0xE8:
       return this.kanjiRom.getFirstByte();
    case 0xE9:
       return this.kanjiRom.getSecondByte();
    case 0xF3:
      return 0xFF;
    case 0xF4:
      return 0xFF;
    case 0xF5:
      return 0xFF;
    case 0xF6:
      return 0xFF;
    case 0xF7:
      return 0xFF;
    case 0xF8:
      return 0xFF;
    case 0xF9:
      return 0xFF;
    case 0xFA:
      return 0xFF;
    case 0xFB:
      return 0xFF;
    // Only element 0 of each bit-plane array is read or written through these ports.
    case 0xFC:
    	return this.bitPlaneState.frontLatch[0];
    case 0xFD:
    	return this.bitPlaneState.backLatch[0];
    case 0xFE:
    	return this.bitPlaneState.paletteBits[0];
    // Every port not listed, such as 0x0B–0x1F or 0xB0–0xE1, reads as 0xFF.
    default:
       return 0xFF;
    }
 }
  
/**
 * This counts I/O cycles with addIoCycle, not the addBusCycle used by read, and counts dropped
 * writes too. The value is passed to devices unmasked.
 */
protected final void write(int port, int value) {
    this.timerUnit.addIoCycle();
    switch (0xFF & port) {
    case 0x00:
    	this.tileRenderer.setColorBase(value);
       return;
    case 0x01:
    	this.tileRenderer.setScrollX(value);
       return;
    // One write here both sets the renderer's output flags and selects a PSG register, in that
    // order.
    case 0x02:
    	this.tileRenderer.setOutputFlags(value);
       this.psgDevice.selectRegister(value);
       return;
    case 0x03:
    	this.tileRenderer.setScrollFlags(value);
       return;
    // Only 0x0C–0x0F reach the PSG; 0x04–0x0B fall to the default case and are ignored.
    case 0x0C:
       this.psgDevice.writeCommon(value);
       return;
    case 0x0D:
       this.psgDevice.writePortA(value);
       return;
    case 0x0E:
       this.psgDevice.writePortB(value);
       return;
    case 0x0F:
       this.psgDevice.writeRaw(value);
       return;
    // Any port from 0x10 to 0x1F sets the printer data; these ports read as 0xFF.
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x13:
    case 0x14:
    case 0x15:
    case 0x16:
    case 0x17:
    case 0x18:
    case 0x19:
    case 0x1A:
    case 0x1B:
    case 0x1C:
    case 0x1D:
    case 0x1E:
    case 0x1F:
       this.printerPort.setData(value);
       return;
    // This mirrors the read side: even ports record a tape byte, and odd ports set control bits.
    case 0x20:
    case 0x22:
    case 0x24:
    case 0x26:
    case 0x28:
    case 0x2A:
    case 0x2C:
    case 0x2E:
      this.cassetteTapeController.writeRecordByte(value);
      return;
    case 0x21:
    case 0x23:
    case 0x25:
    case 0x27:
    case 0x29:
    case 0x2B:
    case 0x2D:
    case 0x2F:
      this.cassetteTapeController.setControlBits(value);
      return;    
    // Only even ports fan out, to cassette, renderer and PSG in that order. Odd ports other than
    // 0x31 are ignored, so a write to 0x33 does nothing, though reading 0x33 returns readPort30.
    case 0x30:
    case 0x32:
    case 0x34:
    case 0x36:
    case 0x38:
    case 0x3A:
    case 0x3C:
    case 0x3E:
       this.cassetteTapeController.setRecording(value);
       this.tileRenderer.setTiming(value);
       this.psgDevice.setRelayBank(value);
       return;
    // 0x31 updates the timer control before the renderer control.
    case 0x31:
       this.timerUnit.setControl(value);
       this.tileRenderer.setControl(value);
       return;
    // Every port from 0x40 to 0x4F passes the same value to both the printer control and the PSG
    // enable.
    case 0x40:
    case 0x41:
    case 0x42:
    case 0x43:
    case 0x44:
    case 0x45:
    case 0x46:
    case 0x47:
    case 0x48:
    case 0x49:
    case 0x4A:
    case 0x4B:
    case 0x4C:
    case 0x4D:
    case 0x4E:
    case 0x4F:
       this.printerPort.onControl(value);
       this.psgDevice.setEnabled(value);
       return;
    // Only 0x50–0x57 reach the renderer registers. 0x58–0x5B, 0x5D and 0x5E drop writes, though
    // reads decode the whole 0x50–0x5F range.
    case 0x50:
    case 0x52:
    case 0x54:
    case 0x56:
       this.tileRenderer.writeRegisterData(value);
       return;
    case 0x51:
    case 0x53:
    case 0x55:
    case 0x57:
       this.tileRenderer.writeRegisterSelect(value);
       return;
    // The written value is ignored. 0x5C sets the window flag directly and pauses the renderer,
    // and 0x5F undoes both through resetWindow and disablePause.
    case 0x5C:
       this.timerUnit.gvramWindow = true;
       this.tileRenderer.enablePause();
       return;
    case 0x5F:
       this.timerUnit.resetWindow();
       this.tileRenderer.disablePause();
       return;
    case 0x64:
       this.tileRenderer.setScrollStart(value);
       return;
    case 0x65:
    	this.tileRenderer.setScrollEnd(value);
    	return;
    case 0x66:
    	this.tileRenderer.setScrollStart(value);
    	return;
    case 0x67:
    	this.tileRenderer.setScrollEnd(value);
    	return;
    case 0x68:
    	this.tileRenderer.setLightPenPort(value);
    	return;
    // Ports that only return here have the same effect as the default case: the write is dropped.
    case 0x80:
       return;
    case 0x81:
        this.mapper.setRegSelect(value);
        return;
    case 0x82:
       this.mapper.writeAddress(value);
       return;
    case 0x83:
        this.mapper.writeData(value);
        return;
    case 0x84:
        this.mapper.writeNoiseCtrl(value);
        return;
    case 0x85:
        this.mapper.writeChannel1Reg(value);
        return;
    case 0x86:
       this.mapper.writeChannel2Reg(value);
       return;
    case 0x87:
        this.mapper.writeChannel3Reg(value);
        return;
    case 0x88:
    	this.mapper.writeFmAddress(value);
    	return;
    case 0x89:
        this.mapper.writeFmData(value);
        return;
    case 0x8A:
        return;
    case 0x8B:
        return;
    case 0x8C:
        return;
    case 0x8D:
        return;
    case 0x8E:
        return;
    case 0x8F:
        return;
    case 0x90:
    	this.mapper.writePortM(value);
    	return;
    case 0x91:
    	this.mapper.writePortN(value);
    	return;
    case 0x92:   
    	this.mapper.writePortO(value);
        return;
    case 0x93:
    	return;
    case 0x94:
    	this.mapper.writePortP(value);
    	return;
    case 0x95:
    	this.mapper.writePortQ(value);
    	return;
    case 0x96:
       this.mapper.writePortR(value);
       return;
    case 0x97:
        return;
    case 0x98:
    	this.mapper.writePortS(value);
    	return;
    case 0x99:
        return;
    case 0x9A:
        this.mapper.writePortT(value);
        return;
    case 0x9B:
        return;
    case 0x9C:
    	this.mapper.writePortU(value);
    	return;
    case 0x9D:
        return;
    case 0x9E:
        this.mapper.writePortV(value);
        return;
    case 0x9F:
        return;
    case 0xA0:
    	this.mapper.writeChipAAddress(value);
    	return;
    case 0xA1:
        this.mapper.writeChipAData(value);
        return;
    case 0xA2:
       this.mapper.writeChipBAddress(value);
       return;
    case 0xA3:
       this.mapper.writeChipBData(value);
       return;
    case 0xA4:
       this.mapper.writeChipCAddress(value);
       return;
    case 0xA5:
    	this.mapper.writeChipCData(value);
       return;
    case 0xA6:
    	this.mapper.writeChipDAddress(value);
    	return;
    case 0xA7:       
       this.mapper.writeChipDData(value);
       return;
    case 0xA8:
    	this.mapper.writeYmAddress(value);
       return;
    case 0xA9:
    	this.mapper.writeYmData(value);
       return;
    case 0xAA:
    	this.mapper.writeYmControl(value);
    	return;
    case 0xAB:
    	return;
    case 0xAC:
    	this.mapper.writeSecondChip(value);
    	return;
    case 0xAD:
    	this.mapper.writePortW(value);
    	return;
    case 0xAE:
    	return;
    case 0xAF:
    	this.mapper.writeFirstChip(value);
    	return;
    // 0xC4–0xC7 go to the mapper's tone and noise setters. In 0xC8–0xD7, only 0xD1 does anything.
    case 0xC4:
    	this.mapper.writeToneA(value);
    	return;
    case 0xC5:
    	this.mapper.writeToneB(value);
    	return;
    case 0xC6:
    	this.mapper.writeToneC(value);
    	return;
    case 0xC7:
    	this.mapper.writeNoiseMode(value);
    	return;
    case 0xC8:
    	return;
    case 0xC9:
    	return;
    case 0xCA:
    	return;
    case 0xCB:
    	return;
    case 0xCC:
    	return;
    case 0xCD:
    	return;
    case 0xCE:
    	return;
    case 0xCF:
    	return;
    case 0xD0:
    	return;
    case 0xD1:
       this.mapper.writePortX(value);
       return;
    case 0xD2:
    	return;
    case 0xD3:
    	return;
    case 0xD4:
    	return;
    case 0xD5:
    	return;
    case 0xD6:
    	return;
    case 0xD7:
    	return;
    // Read-back of 0xE2/0xE3 comes from the portLatch and bankSelect fields.
    case 0xE2:
       this.timerUnit.setPortBits(value);
       return;
    case 0xE3:
       this.timerUnit.selectBank(value);
       return;
    case 0xE4:
       this.scanMask.setMode(value);
       return;
    // One value goes to the memory bus, the renderer IRQ flag and the scan mask, in that order.
    case 0xE6:
    	this.memoryBus.writePortE6(value);
    	this.tileRenderer.setIrqFlag(value);
      // bit 0 moves to bit 2, bit 1 stays in place
      this.scanMask.setMask(0xf9 | ((value & 1) << 2) | (value & 2));
       return;
    // The code low and high bytes select which glyph bytes 0xE8/0xE9 later read back.
    case 0xE8:
       this.kanjiRom.setCodeLow(value);
       return;
    case 0xE9:
       this.kanjiRom.setCodeHigh(value);
       return;
    // The written value is ignored: 0xEA latches true and 0xEB latches false.
    case 0xEA:
       this.kanjiRom.latch(true);
       return;
    case 0xEB:
       this.kanjiRom.latch(false);
       return;
    case 0xEC:
       this.kanjiRom.setSecondLow(value);
       return;
    // Writes to 0xFC–0xFE can be read back through element 0. 0xFF applies a mask with no read
    // counterpart, so reading 0xFF returns the default 0xFF.
    case 0xFC:
    	this.bitPlaneState.setFront(0, value);
    	return;
    case 0xFD:
    	this.bitPlaneState.setBack(0, value);
    	return;
    case 0xFE:
    	this.bitPlaneState.setColor(0, value);
    	return;
    case 0xFF:
      this.bitPlaneState.applyMask(0, value);
      return;      
    // Writes to unlisted ports, such as 0x04–0x0B or 0xE5, are dropped silently.
    default:
       return;
    }
 }
}

/*
 * Routes Z80-style I/O port accesses to emulated devices. Only the low eight bits of the address
 * choose the target. read and write each count one cycle on the banked memory before they decode,
 * so every access costs time, even on an unmapped port. They then switch on the port number and
 * call a single device, or several devices in a fixed order when one port drives more than one
 * unit. Read and write maps differ: a port may feed the keyboard on input yet set display state on
 * output. Ports with no case give 255 on read and are ignored on write.
 */
package hal8999.j80.audio.bus;

import emu.bus.IoBusBase;
import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.voice.Pcg8800Device;
import hal8999.j80.memory.BankedMemory2;
import hal8999.j80.render.ScreenRenderer;

/**
 * Decodes the low eight bits of an I/O port address and routes each read or write to one of the
 * devices passed to the constructor. Field names follow the names MemoryBus gives these devices;
 * the declared type shows which device each one is.
 */
public final class IoPortBus extends IoBusBase {
   private MemoryBus sys;
   private ScanMask irq;
   private BankedMemory2 memory;
   private ScreenRenderer crt;
   private Pcg8800Device pcg;
   private KeyboardEmulator keyboard;
   private PrinterPort printer;
   private CassetteTapeController cassette;
   private KanjiRom kanji;
   /**
    * Read through ports 64-79 (its state bits) and 252-254 (entry 0 of its latch and palette
    * arrays); written through ports 252-255, always at index 0.
    */
   private BitPlaneState ppi;

   /**
    * Stores each device as given, with no null checks. A null device only fails when a port that
    * uses it is accessed. The fields are not reassigned anywhere in this class.
    */
   public IoPortBus(final MemoryBus sys, final ScanMask irq, final BankedMemory2 memory, final ScreenRenderer crt, final Pcg8800Device pcg, final KeyboardEmulator keyboard, final PrinterPort printer, final CassetteTapeController cassette, final KanjiRom kanji, final BitPlaneState ppi) {
      this.sys = sys;
      this.irq = irq;
      this.memory = memory;
      this.crt = crt;
      this.pcg = pcg;
      this.keyboard = keyboard;
      this.printer = printer;
      this.cassette = cassette;
      this.kanji = kanji;
      this.ppi = ppi;
   }

   /**
    * Returns the byte the device puts on the bus for this port. The result is an int, and for
    * unmapped ports it is 255, all bits high.
    */
   protected final int read(final int address) {
      // Counted before decoding, so unmapped reads still cost a bus cycle.
      this.memory.addBusCycle();
      // Masking with 255 makes, for example, 0x1234 and 0x0034 reach the same case (0x34 = 52).
      switch(address & 255) {
      case 0:
         // Ports 0-11 each return one keyboard matrix row whose index equals the port number.
         return this.keyboard.getKeyRow(0);
      case 1:
         return this.keyboard.getKeyRow(1);
      case 2:
         return this.keyboard.getKeyRow(2);
      case 3:
         return this.keyboard.getKeyRow(3);
      case 4:
         return this.keyboard.getKeyRow(4);
      case 5:
         return this.keyboard.getKeyRow(5);
      case 6:
         return this.keyboard.getKeyRow(6);
      case 7:
         return this.keyboard.getKeyRow(7);
      case 8:
         return this.keyboard.getKeyRow(8);
      case 9:
         return this.keyboard.getKeyRow(9);
      case 10:
         return this.keyboard.getKeyRow(10);
      case 11:
         return this.keyboard.getKeyRow(11);
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 96:
      case 97:
      case 98:
      case 99:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 128:
      case 129:
      case 131:
      case 132:
      case 133:
      case 135:
      case 136:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:
      case 143:
      case 144:
      case 145:
      case 147:
      case 148:
      case 149:
      case 151:
      case 152:
      case 153:
      case 155:
      case 156:
      case 157:
      case 159:
      case 164:
      case 166:
      case 171:
      case 174:
      case 175:
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 207:
      case 208:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      default:
         // This shared label covers the listed unmapped read ports and every port with no case.
         // All of them return 255.
         return 255;
      case 32:
      case 34:
      case 36:
      case 38:
      case 40:
      case 42:
      case 44:
      case 46:
         // Ports 32-47 decode only bit 0: even ports read cassette data and odd ports poll its
         // output state.
         return this.cassette.readByte();
      case 33:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 47:
         return this.cassette.pollOutput();
      case 48:
      case 50:
      case 52:
      case 56:
      case 58:
      case 60:
      case 62:
         // Even ports from 48 to 62 read port 30 of the system bus, and odd ports from 49 to 63
         // read port 31. 54 and 55 have no read case and fall to the default 255.
         return this.sys.readPort30();
      case 49:
      case 51:
      case 53:
      case 57:
      case 59:
      case 61:
      case 63:
         return this.sys.readPort31();
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
         // The constant 196 (binary 11000100) forces bits 2, 6 and 7 high; the three devices then
         // OR in their own bits. For example, if all three return 0, the result is 196.
         return 196 | this.ppi.state | this.printer.getStatus() | this.crt.getScanState();
      case 80:
         return this.crt.readQueuedBits();
      case 81:
         return this.crt.readInputByte();
      case 92:
      case 93:
      case 94:
      case 95:
         // The four ports 92-95 all read back the same plane mask field.
         return this.memory.planeMask;
      // 100/102 and 101/103 are mirrored pairs that read the same scroll start and end bytes; the
      // write side mirrors them the same way.
      case 100:
         return this.crt.readScrollByte();
      case 101:
         return this.crt.readScrollEndByte();
      case 102:
         return this.crt.readScrollByte();
      case 103:
         return this.crt.readScrollEndByte();
      case 112:
      case 114:
      case 116:
      case 118:
      case 120:
      case 122:
      case 124:
      case 126:
         // In 112-127, even ports read the user ROM bank and odd ports read the map mask; writes
         // split this range differently.
         return this.memory.userRomBank;
      case 113:
      case 115:
      case 117:
      case 119:
      case 121:
      case 123:
      case 125:
      case 127:
         return this.memory.mapMask;
      case 130:
         // mapper is not declared in this class, so it is a field of IoBusBase or one of its
         // ancestors.
         return this.mapper.readStatus();
      case 134:
         return this.mapper.readRegSelectStatus();
      case 137:
         return this.mapper.readFmStatus();
      case 146:
         return this.mapper.readPortU();
      case 150:
         return this.mapper.readPortV();
      case 154:
         return this.mapper.readPortW();
      case 158:
         return this.mapper.readPortX();
      case 160:
         return this.crt.readLightPenLow();
      case 161:
         // The light-pen high byte is read from the renderer first and then passed to
         // mapper.passThrough, whose result is returned.
         return this.mapper.passThrough(this.crt.readLightPenHigh());
      case 162:
         return this.crt.readLightPenThird();
      case 163:
         return this.mapper.readChipCStatus();
      case 165:
         return this.mapper.readChipDStatus();
      case 167:
         return this.mapper.readChipEStatus();
      case 168:
         return this.mapper.readYmStatus();
      case 169:
         return this.mapper.readYmTimer();
      case 170:
         return this.mapper.readYmFlags();
      case 172:
         return this.mapper.getTimerA();
      case 173:
         return this.mapper.getTimerB();
      case 226:
         return this.memory.portLatch;
      case 227:
         return this.memory.bankSelect;
      case 232:
         return this.kanji.getFirstByte();
      case 233:
         return this.kanji.getSecondByte();
      case 236:
         return this.kanji.getThirdByte();
      case 237:
         return this.kanji.getFourthByte();
      case 243:
      case 244:
      case 245:
      case 246:
      case 247:
      case 248:
      case 249:
      case 250:
      case 251:
         // These ports are listed explicitly yet give the same 255 as the default.
         return 255;
      case 252:
         return this.ppi.frontLatch[0];
      case 253:
         return this.ppi.backLatch[0];
      case 254:
         return this.ppi.paletteBits[0];
      }
   }

   /**
    * Sends the byte to whichever devices the port selects. Nothing is returned, and writes to
    * unmapped ports have no effect beyond the cycle count.
    */
   protected final void write(final int address, final int value) {
      // Writes count an I/O cycle rather than the bus cycle counted by read.
      this.memory.addIoCycle();
      switch(address & 255) {
      case 0:
         this.crt.setColorBase(value);
         break;
      case 1:
         this.crt.setScrollX(value);
         break;
      case 2:
         this.crt.setOutputFlags(value);
         // Port 2 drives two devices: the renderer gets the value first, then the PCG device
         // selects a register with the same byte.
         this.pcg.selectRegister(value);
         break;
      case 3:
         this.crt.setTileAttributes(value);
         break;
      case 12:
         this.pcg.writeCommon(value);
         break;
      case 13:
         this.pcg.writePortA(value);
         break;
      case 14:
         this.pcg.writePortB(value);
         break;
      case 15:
         this.pcg.writeRaw(value);
         break;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
         // All sixteen ports 16-31 latch the same printer data byte.
         this.printer.setData(value);
         break;
      case 32:
      case 34:
      case 36:
      case 38:
      case 40:
      case 42:
      case 44:
      case 46:
         this.cassette.writeRecordByte(value);
         break;
      case 33:
      case 35:
      case 37:
      case 39:
      case 41:
      case 43:
      case 45:
      case 47:
         this.cassette.setControlBits(value);
         break;
      case 48:
      case 50:
      case 52:
      case 54:
      case 56:
      case 58:
      case 60:
      case 62:
         // One write to an even port from 48 to 62 updates the cassette, renderer timing and PCG
         // relay bank, in that order.
         this.cassette.setRecording(value);
         this.crt.setTiming(value);
         this.pcg.setRelayBank(value);
         break;
      case 49:
      case 51:
      case 53:
      case 55:
      case 57:
      case 59:
      case 61:
      case 63:
         // Odd ports from 49 to 63 select a memory bank and also set renderer control bits from
         // the same value.
         this.memory.selectBank2(value);
         this.crt.setControlBits(value);
         break;
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
         // Ports 64-79 fan the byte out to printer control, the renderer's frame handler and PCG
         // enable, in that order.
         this.printer.onControl(value);
         this.crt.onFrame(value);
         this.pcg.setEnabled(value);
         break;
      case 80:
         this.crt.writeRegisterData(value);
         break;
      case 81:
         this.crt.writeRegisterSelect(value);
         break;
      case 82:
         this.crt.setRegister(value);
         break;
      case 83:
         this.crt.setEmphasis(value);
         break;
      case 84:
         // Ports 84-91 set palette entries 0-7; the entry index is the port minus 84 (for example,
         // port 89 sets entry 5).
         this.crt.setPaletteEntry(0, value);
         break;
      case 85:
         this.crt.setPaletteEntry(1, value);
         break;
      case 86:
         this.crt.setPaletteEntry(2, value);
         break;
      case 87:
         this.crt.setPaletteEntry(3, value);
         break;
      case 88:
         this.crt.setPaletteEntry(4, value);
         break;
      case 89:
         this.crt.setPaletteEntry(5, value);
         break;
      case 90:
         this.crt.setPaletteEntry(6, value);
         break;
      case 91:
         this.crt.setPaletteEntry(7, value);
         break;
      case 92:
      case 93:
      case 94:
         // The plane is taken from the raw address, so 92 selects plane 0, 93 plane 1 and 94 plane
         // 2. Selecting a plane also freezes the renderer.
         this.memory.setPlaneSelect(address & 3);
         this.crt.freeze();
         break;
      case 95:
         // Port 95 undoes both steps of 92-94: it clears the plane selection and unfreezes the
         // renderer.
         this.memory.clearPlaneSelect();
         this.crt.unfreeze();
         break;
      case 96:
      case 97:
      case 98:
      case 99:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 128:
      case 138:
      case 139:
      case 140:
      case 141:
      case 142:
      case 143:
      case 147:
      case 151:
      case 153:
      case 155:
      case 157:
      case 159:
      case 171:
      case 174:
      case 200:
      case 201:
      case 202:
      case 203:
      case 204:
      case 205:
      case 206:
      case 207:
      case 208:
      case 210:
      case 211:
      case 212:
      case 213:
      case 214:
      case 215:
      // Unmapped writes are dropped silently, including the listed ports and every port with no
      // case.
      default:
         break;
      // Ports 100 and 102 set the scroll start, 101 and 103 set the scroll end, and 104 goes to
      // the light-pen port.
      case 100:
         this.crt.setScrollStart(value);
         break;
      case 101:
         this.crt.setScrollEnd(value);
         break;
      case 102:
         this.crt.setScrollStart(value);
         break;
      case 103:
         this.crt.setScrollEnd(value);
         break;
      case 104:
         this.crt.setLightPenPort(value);
         break;
      case 112:
      case 114:
      case 116:
      case 118:
         // Ports 112, 114, 116 and 118 set the ROM bank from the value, while 113 to 119 odd set
         // the map mode.
         this.memory.setUserRomBank(value);
         break;
      case 113:
      case 115:
      case 117:
      case 119:
         this.memory.setMapMode(value);
         break;
      case 120:
      case 122:
      case 124:
      case 126:
         // Ports 120, 122, 124 and 126 ignore the written value and only advance to the next user
         // ROM bank.
         this.memory.nextUserRomBank();
         break;
      case 129:
         // Ports 129-209 are passed to the inherited mapper, one method per port. The value goes
         // on unchanged, and some ports in this range are read-only or write-only.
         this.mapper.setRegSelect(value);
         break;
      case 130:
         this.mapper.writeAddress(value);
         break;
      case 131:
         this.mapper.writeData(value);
         break;
      case 132:
         this.mapper.writeNoiseCtrl(value);
         break;
      case 133:
         this.mapper.writeChannel1Reg(value);
         break;
      case 134:
         this.mapper.writeChannel2Reg(value);
         break;
      case 135:
         this.mapper.writeChannel3Reg(value);
         break;
      case 136:
         this.mapper.writeFmAddress(value);
         break;
      case 137:
         this.mapper.writeFmData(value);
         break;
      case 144:
         this.mapper.writePortM(value);
         break;
      case 145:
         this.mapper.writePortN(value);
         break;
      case 146:
         this.mapper.writePortO(value);
         break;
      case 148:
         this.mapper.writePortP(value);
         break;
      case 149:
         this.mapper.writePortQ(value);
         break;
      case 150:
         this.mapper.writePortR(value);
         break;
      case 152:
         this.mapper.writePortS(value);
         break;
      case 154:
         this.mapper.writePortT(value);
         break;
      case 156:
         this.mapper.writePortU(value);
         break;
      case 158:
         this.mapper.writePortV(value);
         break;
      case 160:
         this.mapper.writeChipAAddress(value);
         break;
      case 161:
         this.mapper.writeChipAData(value);
         break;
      case 162:
         this.mapper.writeChipBAddress(value);
         break;
      case 163:
         this.mapper.writeChipBData(value);
         break;
      case 164:
         this.mapper.writeChipCAddress(value);
         break;
      case 165:
         this.mapper.writeChipCData(value);
         break;
      case 166:
         this.mapper.writeChipDAddress(value);
         break;
      case 167:
         this.mapper.writeChipDData(value);
         break;
      case 168:
         this.mapper.writeYmAddress(value);
         break;
      case 169:
         this.mapper.writeYmData(value);
         break;
      case 170:
         this.mapper.writeYmControl(value);
         break;
      case 172:
         this.mapper.writeSecondChip(value);
         break;
      case 173:
         this.mapper.writePortW(value);
         break;
      case 175:
         this.mapper.writeFirstChip(value);
         break;
      // Ports 196-199 have no read cases, so reading them gives 255.
      case 196:
         this.mapper.writeToneA(value);
         break;
      case 197:
         this.mapper.writeToneB(value);
         break;
      case 198:
         this.mapper.writeToneC(value);
         break;
      case 199:
         this.mapper.writeNoiseMode(value);
         break;
      case 209:
         this.mapper.writePortX(value);
         break;
      case 226:
         this.memory.setPortBits(value);
         break;
      case 227:
         this.memory.selectBank(value);
         break;
      case 228:
         // Port 228 sets the interrupt controller mode; port 230 below sets its mask.
         this.irq.setMode(value);
         break;
      case 230:
         this.sys.writePortE6(value);
         this.crt.setSignalFlag(value);
         this.cassette.setReadEnabled(value);
         // Bits 0 and 2 of the value swap places, bit 1 is kept, and 248 forces bits 3-7 high. For
         // example, value 1 gives 252, value 4 gives 249, value 7 gives 255 and value 0 gives 248.
         this.irq.setMask(248 | (value & 1) << 2 | value & 2 | (value & 4) >>> 2);
         break;
      case 232:
         this.kanji.setCodeLow(value);
         break;
      case 233:
         this.kanji.setCodeHigh(value);
         break;
      case 234:
         // Ports 234 and 235 ignore the value; 234 latches with true and 235 with false.
         this.kanji.latch(true);
         break;
      case 235:
         this.kanji.latch(false);
         break;
      case 236:
         this.kanji.setSecondLow(value);
         break;
      case 237:
         this.kanji.setSecondHigh(value);
         break;
      case 252:
         // Ports 252-255 always address index 0 of the PPI state: front latch, back latch, colour
         // and mask.
         this.ppi.setFront(0, value);
         break;
      case 253:
         this.ppi.setBack(0, value);
         break;
      case 254:
         this.ppi.setColor(0, value);
         break;
      case 255:
         // As the last case, 255 needs no break.
         this.ppi.applyMask(0, value);
      }

   }
}

/*
 * Routes the CPU's port reads and writes to a fixed set of devices chosen by the low byte of the
 * port number. The devices are handed to the constructor and kept for the object's life. The sound
 * mapper is the exception: it comes from the public field inherited from IoBusBase and must be set
 * separately before any port that calls it is used. A read first counts a bus cycle and then
 * returns a byte that stays 255 unless a case replaces it. A write first counts an I/O cycle and
 * then forwards the byte, for several ports to more than one device in a fixed order.
 */
package emu.bus;

import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MachineSetup;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.SoundDevice;
import hal8999.j80.audio.engine.voice.OpnaDevice;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;

/**
 * Dispatches Z80-style 8-bit port reads and writes to the attached devices; each field is named
 * after the type it holds.
 */
public final class IoBus extends IoBusBase {
   private MemoryBus sys;
   private ScanMask irq;
   private BankedMemory3 memory;
   private ColorLcd video;
   private OpnaDevice soundChannel;
   private KeyboardEmulator keyboard;
   private PrinterPort printer;
   private CassetteTapeController cassette;
   private KanjiRom kanji;
   private BitPlaneState ppi;
   private MachineSetup setup;

   /**
    * Stores each reference as given, with no null checks, so a null device only fails when a port
    * that uses it is accessed. The mapper field is not among the parameters and keeps whatever
    * value it is given elsewhere.
    */
   public IoBus(MemoryBus sys, ScanMask irq, BankedMemory3 memory, ColorLcd video, OpnaDevice soundChannel, KeyboardEmulator keyboard, PrinterPort printer, CassetteTapeController cassette, KanjiRom kanji, BitPlaneState ppi, MachineSetup setup) {
      this.sys = sys;
      this.irq = irq;
      this.memory = memory;
      this.video = video;
      this.soundChannel = soundChannel;
      this.keyboard = keyboard;
      this.printer = printer;
      this.cassette = cassette;
      this.kanji = kanji;
      this.ppi = ppi;
      this.setup = setup;
   }

   /**
    * Returns one byte for the port; only the low eight bits select the device. For example, port
    * 0x1234 masks to 0x34 = 52, which has no read case, so the result is 255.
    */
   protected final int read(int port) {
      // The cycle is counted before the switch, so even unmapped ports cost a bus cycle.
      this.memory.addBusCycle();
      // 255 is the result for the default case and for every case below that sets no other value.
      int value = 255;
      // The default label sits among the cases, which is harmless here because each case ends in
      // break.
      switch(port & 255) {
      case 0:
         // Ports 0 to 14 each return the keyboard row whose index equals the port number; ports 15
         // and 16 fall to default and give 255.
         value = this.keyboard.getKeyRow(0);
         break;
      case 1:
         value = this.keyboard.getKeyRow(1);
         break;
      case 2:
         value = this.keyboard.getKeyRow(2);
         break;
      case 3:
         value = this.keyboard.getKeyRow(3);
         break;
      case 4:
         value = this.keyboard.getKeyRow(4);
         break;
      case 5:
         value = this.keyboard.getKeyRow(5);
         break;
      case 6:
         value = this.keyboard.getKeyRow(6);
         break;
      case 7:
         value = this.keyboard.getKeyRow(7);
         break;
      case 8:
         value = this.keyboard.getKeyRow(8);
         break;
      case 9:
         value = this.keyboard.getKeyRow(9);
         break;
      case 10:
         value = this.keyboard.getKeyRow(10);
         break;
      case 11:
         value = this.keyboard.getKeyRow(11);
         break;
      case 12:
         value = this.keyboard.getKeyRow(12);
         break;
      case 13:
         value = this.keyboard.getKeyRow(13);
         break;
      case 14:
         value = this.keyboard.getKeyRow(14);
         break;
      default:
         break;
      case 17:
         // Reading port 17 returns whatever nextShiftByte yields.
         value = this.setup.nextShiftByte();
         break;
      case 21: {
         // This is a static call, so the value does not depend on the memory instance held by this
         // bus.
         value = BankedMemory3.getFillByte();
         break;
      }
      case 32:
         value = this.cassette.readByte();
         break;
      case 33:
         value = this.cassette.pollOutput();
         break;
      case 48:
         value = this.sys.readPort30();
         break;
      case 49:
         value = this.sys.readPort31();
         break;
      case 50:
         // The write to port 50 stores data & 128 in ctrlReg, so that write leaves at most bit 7
         // set there. For example, after writing 0x80 this read gives 0x80 OR'd with the memory
         // control bits.
         value = this.soundChannel.ctrlReg | this.memory.getControlBits();
         break;
      case 64:
         // 196 is 0xC4, so bits 7, 6 and 2 are always set. Any bit set by the PPI state, the
         // printer or the video is also set, and no source can clear a bit that another sets.
         value = 196 | this.ppi.state | this.printer.getStatus() | this.video.getScanState();
         break;
      case 65:
      case 66:
      case 67:
         value = 255;
         break;
      case 68:
         // Ports 68 to 71 reach the opna object inside soundChannel. These are the same four ports
         // that the write side uses to select and write its registers.
         value = this.soundChannel.opna.getStatus();
         break;
      case 69:
         value = this.soundChannel.opna.readPsgOutput();
         break;
      case 70:
         value = this.soundChannel.opna.readPlayback();
         break;
      case 71:
         value = this.soundChannel.opna.readRegister();
         break;
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
         value = 255;
         break;
      case 80:
         value = this.video.readQueuedBits();
         break;
      case 81:
         value = this.video.readInputByte();
         break;
      case 92:
      case 93:
      case 94:
      case 95:
         // All four ports 92 to 95 return the same planeMask, although writing them either selects
         // or clears a plane.
         value = this.memory.planeMask;
         break;
      case 96:
         // The char literal widens to the int 255, the same value as the neighbouring cases.
         value = '\u00ff';
         break;
      case 97:
         value = 255;
         break;
      case 98:
         value = '\u00ff';
         break;
      case 99:
         value = 255;
         break;
      case 100:
         // Ports 100 and 102 both read the scroll byte, and ports 101 and 103 both read the end
         // byte. This matches the writes, where 100 and 102 set the scroll start and 101 and 103
         // set the scroll end.
         value = this.video.readScrollByte();
         break;
      case 101:
         value = this.video.readScrollEndByte();
         break;
      case 102:
         value = this.video.readScrollByte();
         break;
      case 103:
         value = this.video.readScrollEndByte();
         break;
      case 104:
         value = 255;
         break;
      case 110:
         value = this.setup.getStatus();
         break;
      case 111:
         value = this.setup.getConfig();
         break;
      case 112:
         value = this.memory.userRomBank;
         break;
      case 113:
         value = this.memory.mapMask;
         break;
      case 128: {
         // Many mapper ports only copy the field into an unused local and return 255. The field is
         // never dereferenced in these cases, so only the cases that call a mapper method need a
         // non-null mapper.
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 129: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 130:
         value = this.mapper.readStatus();
         break;
      case 131: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 132: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 133: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 134:
         value = this.mapper.readRegSelectStatus();
         break;
      case 135: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 136: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 137:
         value = this.mapper.readFmStatus();
         break;
      case 138: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 139: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 140: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 141: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 142: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 143: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 144: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 145: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 146:
         value = this.mapper.readPortU();
         break;
      case 147: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 148: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 149: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 150:
         value = this.mapper.readPortV();
         break;
      case 151: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 152: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 153: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 154:
         value = this.mapper.readPortW();
         break;
      case 155: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 156: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 157: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 158:
         value = this.mapper.readPortX();
         break;
      case 159: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 160: {
         SoundDevice device = this.mapper;
         // Ports 160 and 162 read light-pen bytes from the video. Port 161 passes the video's high
         // byte through the mapper before returning it.
         value = this.video.readLightPenLow();
         break;
      }
      case 161:
         value = this.mapper.passThrough(this.video.readLightPenHigh());
         break;
      case 162: {
         SoundDevice device = this.mapper;
         value = this.video.readLightPenThird();
         break;
      }
      case 163:
         value = this.mapper.readChipCStatus();
         break;
      case 164: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 165:
         value = this.mapper.readChipDStatus();
         break;
      case 166: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 167:
         value = this.mapper.readChipEStatus();
         break;
      case 168:
         value = this.mapper.readYmStatus();
         break;
      case 169:
         value = this.mapper.readYmTimer();
         break;
      case 170:
         value = this.mapper.readYmFlags();
         break;
      case 171: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 172:
         value = this.mapper.getTimerA();
         break;
      case 173:
         value = this.mapper.getTimerB();
         break;
      case 174: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 175: {
         SoundDevice device = this.mapper;
         value = 255;
         break;
      }
      case 226:
         // Ports 226 and 227 return the memory fields directly, without a method call.
         value = this.memory.portLatch;
         break;
      case 227:
         value = this.memory.bankSelect;
         break;
      case 232:
         // Ports 232, 233, 236 and 237 each return a different kanji byte getter. The write side
         // uses the same ports to set the code bytes.
         value = this.kanji.getFirstByte();
         break;
      case 233:
         value = this.kanji.getSecondByte();
         break;
      case 236:
         value = this.kanji.getThirdByte();
         break;
      case 237:
         value = this.kanji.getFourthByte();
         break;
      case 243:
         value = '\u00ff';
         break;
      case 244:
         value = 255;
         break;
      case 245:
         value = 255;
         break;
      case 246:
         value = 255;
         break;
      case 247:
         value = 255;
         break;
      case 248:
         value = '\u00ff';
         break;
      case 249:
         value = 255;
         break;
      case 250:
         value = 255;
         break;
      case 251:
         value = 255;
         break;
      case 252:
         // Ports 252 to 254 read element 0 of the PPI arrays. Port 255 has no read case and
         // returns 255.
         value = this.ppi.frontLatch[0];
         break;
      case 253:
         value = this.ppi.backLatch[0];
         break;
      case 254:
         // This is the last case, so the switch ends without a break.
         value = this.ppi.paletteBits[0];
      }

      return value;
   }

   /**
    * Masks the port the same way as read, but counts an I/O cycle rather than a bus cycle. Ports
    * with no case, or with an empty case, drop the byte.
    */
   protected final void write(int port, int data) {
      this.memory.addIoCycle();
      switch(port & 255) {
      case 0:
         this.video.setColorBase(data);
         break;
      case 1:
         this.video.setScrollX(data);
         break;
      case 2:
         this.video.setOutputFlags(data);
         // Port 2 hands the same byte to the video output flags and then to the sound register
         // select.
         this.soundChannel.selectRegister(data);
         break;
      case 3:
         this.video.setTileAttributes(data);
         break;
      default:
         break;
      case 12:
         // Ports 12 to 15 each go to a different soundChannel write method.
         this.soundChannel.writeCommon(data);
         break;
      case 13:
         this.soundChannel.writePortA(data);
         break;
      case 14:
         this.soundChannel.writePortB(data);
         break;
      case 15:
         this.soundChannel.writeRaw(data);
         break;
      case 16:
         this.printer.setData(data);
         break;
      case 17:
         this.setup.sendMode(data);
         break;
      case 18: {
         // onStart, onStop and onEnd are static and take no data, so only the act of
         // writing ports 18, 19 and 22 matters, not the byte.
         MachineSetup.onStart();
         break;
      }
      case 19: {
         MachineSetup.onStop();
         break;
      }
      case 20:
         // Port 20 passes the byte to the setup. Port 21 calls flush and discards the written
         // byte.
         this.setup.feedBit(data);
         break;
      case 21:
         this.setup.flush();
         break;
      case 22: {
         MachineSetup.onEnd();
         break;
      }
      case 32:
         this.cassette.writeRecordByte(data);
         break;
      case 33:
         this.cassette.setControlBits(data);
         break;
      case 48:
         // Port 48 goes to three devices in turn: the cassette, the video timing and the sound
         // relay bank, all with the same byte.
         this.cassette.setRecording(data);
         this.video.setTiming(data);
         this.soundChannel.setRelayBank(data);
         break;
      case 49:
         // Port 49 switches the memory bank before the video sees the same byte.
         this.memory.selectBank2(data);
         this.video.setControlBits(data);
         break;
      case 50:
         // Raise the sound interrupt when it becomes enabled while the chip still has one pending.
         boolean irqArmed = this.soundChannel.irqArmed;
         // irqArmed is true exactly when bit 7 of data is clear, and ctrlReg keeps only bit 7. For
         // example, if a previous write of 0x80 left it unarmed, writing 0x00 arms it, and flag 4
         // is set on soundChannel's own irq only if opna.hasIrq() is true. Writing 0x80 again
         // disarms it, and this code neither sets nor clears any flag.
         this.soundChannel.irqArmed = (this.soundChannel.ctrlReg = data & 128) == 0;
         if (!irqArmed && this.soundChannel.irqArmed && this.soundChannel.opna.hasIrq()) {
            this.soundChannel.irq.setFlag(4);
         }

         // After the interrupt check, the same byte still reaches the video and the memory control
         // port.
         this.video.writeLcdc(data);
         this.memory.setControlPort(data);
         break;
      case 52:
         this.memory.setColorMasks(data);
         break;
      case 53:
         this.memory.setColorMode(data);
         break;
      case 64:
         this.printer.onControl(data);
         this.video.onFrame(data);
         // Port 64 fans out to printer, video and sound enable, in that order.
         this.soundChannel.setEnabled(data);
         break;
      case 68:
         this.soundChannel.opna.selectRegister(data);
         break;
      case 69:
         this.soundChannel.opna.writeData(data);
         break;
      case 70:
         this.soundChannel.opna.setRegisterPage(data);
         break;
      case 71:
         this.soundChannel.opna.writeSpecial(data);
         break;
      case 80:
         this.video.writeRegisterData(data);
         break;
      case 81:
         this.video.writeRegisterSelect(data);
         break;
      case 82:
         this.video.setRegister(data);
         break;
      case 83:
         this.video.setEmphasis(data);
         break;
      case 84:
         // Ports 84 to 91 set palette entries 0 to 7, where the entry index is the port minus 84.
         this.video.setPaletteEntry(0, data);
         break;
      case 85:
         this.video.setPaletteEntry(1, data);
         break;
      case 86:
         this.video.setPaletteEntry(2, data);
         break;
      case 87:
         this.video.setPaletteEntry(3, data);
         break;
      case 88:
         this.video.setPaletteEntry(4, data);
         break;
      case 89:
         this.video.setPaletteEntry(5, data);
         break;
      case 90:
         this.video.setPaletteEntry(6, data);
         break;
      case 91:
         this.video.setPaletteEntry(7, data);
         break;
      case 92:
      case 93:
      case 94:
         // port & 3 gives 0, 1 and 2 for ports 92, 93 and 94; for example, 93 is 0x5D, and 0x5D &
         // 3 = 1. The data byte is ignored, and the video is frozen until port 95 clears the
         // selection and unfreezes it.
         this.memory.setPlaneSelect(port & 3);
         this.video.freeze();
         break;
      case 95:
         this.memory.clearPlaneSelect();
         this.video.unfreeze();
         break;
      case 100:
         this.video.setScrollStart(data);
         break;
      case 101:
         this.video.setScrollEnd(data);
         break;
      case 102:
         this.video.setScrollStart(data);
         break;
      case 103:
         this.video.setScrollEnd(data);
         break;
      case 104:
         this.video.setLightPenPort(data);
         break;
      case 110:
         this.memory.setBootVram(data);
         break;
      case 111:
         this.setup.setConfigNibble(data);
         break;
      case 112:
         this.memory.setUserRomBank(data);
         break;
      case 113:
         this.memory.setMapMode(data);
         break;
      case 120:
         // Port 120 advances the user ROM bank whatever byte is written.
         this.memory.nextUserRomBank();
         break;
      case 128: {
         // Empty mapper cases read the field and drop the byte.
         SoundDevice device = this.mapper;
         break;
      }
      case 129:
         // Ports 129 to 137 go to the mapper's register-select, address, data, noise, channel and
         // FM writes, one method per port.
         this.mapper.setRegSelect(data);
         break;
      case 130:
         this.mapper.writeAddress(data);
         break;
      case 131:
         this.mapper.writeData(data);
         break;
      case 132:
         this.mapper.writeNoiseCtrl(data);
         break;
      case 133:
         this.mapper.writeChannel1Reg(data);
         break;
      case 134:
         this.mapper.writeChannel2Reg(data);
         break;
      case 135:
         this.mapper.writeChannel3Reg(data);
         break;
      case 136:
         this.mapper.writeFmAddress(data);
         break;
      case 137:
         this.mapper.writeFmData(data);
         break;
      case 138: {
         SoundDevice device = this.mapper;
         break;
      }
      case 139: {
         SoundDevice device = this.mapper;
         break;
      }
      case 140: {
         SoundDevice device = this.mapper;
         break;
      }
      case 141: {
         SoundDevice device = this.mapper;
         break;
      }
      case 142: {
         SoundDevice device = this.mapper;
         break;
      }
      case 143: {
         SoundDevice device = this.mapper;
         break;
      }
      case 144:
         this.mapper.writePortM(data);
         break;
      case 145:
         this.mapper.writePortN(data);
         break;
      case 146:
         this.mapper.writePortO(data);
         break;
      case 147: {
         SoundDevice device = this.mapper;
         break;
      }
      case 148:
         this.mapper.writePortP(data);
         break;
      case 149:
         this.mapper.writePortQ(data);
         break;
      case 150:
         this.mapper.writePortR(data);
         break;
      case 151: {
         SoundDevice device = this.mapper;
         break;
      }
      case 152:
         this.mapper.writePortS(data);
         break;
      case 153: {
         SoundDevice device = this.mapper;
         break;
      }
      case 154:
         this.mapper.writePortT(data);
         break;
      case 155: {
         SoundDevice device = this.mapper;
         break;
      }
      case 156:
         this.mapper.writePortU(data);
         break;
      case 157: {
         SoundDevice device = this.mapper;
         break;
      }
      case 158:
         this.mapper.writePortV(data);
         break;
      case 159: {
         SoundDevice device = this.mapper;
         break;
      }
      case 160:
         this.mapper.writeChipAAddress(data);
         break;
      case 161:
         this.mapper.writeChipAData(data);
         break;
      case 162:
         this.mapper.writeChipBAddress(data);
         break;
      case 163:
         this.mapper.writeChipBData(data);
         break;
      case 164:
         this.mapper.writeChipCAddress(data);
         break;
      case 165:
         this.mapper.writeChipCData(data);
         break;
      case 166:
         this.mapper.writeChipDAddress(data);
         break;
      case 167:
         this.mapper.writeChipDData(data);
         break;
      case 168:
         this.mapper.writeYmAddress(data);
         break;
      case 169:
         this.mapper.writeYmData(data);
         break;
      case 170:
         this.mapper.writeYmControl(data);
         break;
      case 171: {
         SoundDevice device = this.mapper;
         break;
      }
      case 172:
         this.mapper.writeSecondChip(data);
         break;
      case 173:
         this.mapper.writePortW(data);
         break;
      case 174: {
         SoundDevice device = this.mapper;
         break;
      }
      case 175:
         this.mapper.writeFirstChip(data);
         break;
      case 196:
         // Ports 196 to 199 set the mapper's three tones and its noise mode. Of ports 200 to 215,
         // only 209 does anything.
         this.mapper.writeToneA(data);
         break;
      case 197:
         this.mapper.writeToneB(data);
         break;
      case 198:
         this.mapper.writeToneC(data);
         break;
      case 199:
         this.mapper.writeNoiseMode(data);
         break;
      case 200: {
         SoundDevice device = this.mapper;
         break;
      }
      case 201: {
         SoundDevice device = this.mapper;
         break;
      }
      case 202: {
         SoundDevice device = this.mapper;
         break;
      }
      case 203: {
         SoundDevice device = this.mapper;
         break;
      }
      case 204: {
         SoundDevice device = this.mapper;
         break;
      }
      case 205: {
         SoundDevice device = this.mapper;
         break;
      }
      case 206: {
         SoundDevice device = this.mapper;
         break;
      }
      case 207: {
         SoundDevice device = this.mapper;
         break;
      }
      case 208: {
         SoundDevice device = this.mapper;
         break;
      }
      case 209:
         this.mapper.writePortX(data);
         break;
      case 210: {
         SoundDevice device = this.mapper;
         break;
      }
      case 211: {
         SoundDevice device = this.mapper;
         break;
      }
      case 212: {
         SoundDevice device = this.mapper;
         break;
      }
      case 213: {
         SoundDevice device = this.mapper;
         break;
      }
      case 214: {
         SoundDevice device = this.mapper;
         break;
      }
      case 215: {
         SoundDevice device = this.mapper;
         break;
      }
      case 226:
         this.memory.setPortBits(data);
         break;
      case 227:
         this.memory.selectBank(data);
         break;
      case 228:
         // Port 228 sets the interrupt mode on this bus's own irq, which is a different reference
         // from soundChannel's irq.
         this.irq.setMode(data);
         break;
      case 230:
         this.sys.writePortE6(data);
         this.video.setSignalFlag(data);
         this.cassette.setReadEnabled(data);
         // Bits 0 and 2 swap places in the mask; bit 1 keeps its place.
         this.irq.setMask('\u00f8' | (data & 1) << 2 | data & 2 | (data & 4) >>> 2);
         break;
      case 232:
         this.kanji.setCodeLow(data);
         break;
      case 233:
         this.kanji.setCodeHigh(data);
         break;
      case 234:
         // Ports 234 and 235 latch with true and false respectively and ignore the data byte.
         this.kanji.latch(true);
         break;
      case 235:
         this.kanji.latch(false);
         break;
      case 236:
         this.kanji.setSecondLow(data);
         break;
      case 237:
         this.kanji.setSecondHigh(data);
         break;
      case 240:
         // Ports 240 and 241 set the dictionary bank and its enable on the memory.
         this.memory.setDictBank(data);
         break;
      case 241:
         this.memory.setDictEnable(data);
         break;
      case 252:
         // Ports 252 to 255 all act on index 0 of the PPI state, the same element that reads of
         // 252 to 254 return.
         this.ppi.setFront(0, data);
         break;
      case 253:
         this.ppi.setBack(0, data);
         break;
      case 254:
         this.ppi.setColor(0, data);
         break;
      case 255:
         // Port 255 is the last case, so the switch ends here without a break.
         this.ppi.applyMask(0, data);
      }

   }
}

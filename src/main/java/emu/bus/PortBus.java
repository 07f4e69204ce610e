/*
 * Routes port-mapped reads and writes to the devices passed to the constructor and to the
 * inherited mapper object. Only the low byte of the port number picks a handler, so ports 0x1244
 * and 0x0044 reach the same case. Each read first charges a bus cycle to memory and each write an
 * I/O cycle, whether or not the port has a handler. Unhandled reads return 0xFF and unhandled
 * writes are dropped. Several write ports hand the same byte to two to four devices in a fixed
 * order.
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
import hal8999.j80.audio.engine.voice.OpnExtDevice;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;

/**
 * Holds one reference per device and no other state of its own, so any register-select state
 * behind port pairs such as 0x44 and 0x45 is kept by the device, not here.
 */
public final class PortBus extends IoBusBase {

    /**
     * Read at 0x30 and 0x31; written only through 0xE6.
     */
    private MemoryBus memoryMap;
    /**
     * Never read; written at 0xE4 for the mode and at 0xE6 for a bit-remapped mask.
     */
    private ScanMask interruptController;
    /**
     * Used on every access for cycle counting, and as the target of the banking, plane-select and
     * color ports.
     */
    private BankedMemory3 memory;
    /**
     * Shares many ports with other devices, among them 0x02, 0x30, 0x31, 0x32, 0x40 and 0xE6,
     * where it gets the same byte as the other devices.
     */
    private ColorLcd videoUnit;
    /**
     * Besides method calls, its ctrlReg field and opn member are read directly at 0x32, 0x44 and
     * 0x45.
     */
    private OpnExtDevice audioUnit;
    /**
     * Input only: read at ports 0x00 to 0x0E and never written.
     */
    private KeyboardEmulator keyboard;
    /**
     * Status is ORed into the 0x40 read; data goes in at 0x10 and control at 0x40.
     */
    private PrinterPort printer;
    /**
     * Read at 0x20 and 0x21; written at 0x20, 0x21, 0x30 and 0xE6.
     */
    private CassetteTapeController cassette;
    /**
     * Serves ports 0xE8 to 0xED only.
     */
    private KanjiRom kanji;
    /**
     * Its state field feeds the 0x40 read, and element 0 of its three arrays backs ports 0xFC to
     * 0xFE.
     */
    private BitPlaneState ppi;
    /**
     * Serves ports 0x11 to 0x16 and the reads of 0x6E and 0x6F.
     */
    private MachineSetup setup;

    /**
     * Stores each reference as given, with no null check. A null device only shows up when a port
     * routed to it is used, which then throws NullPointerException. No method in this class
     * reassigns these fields, so the wiring stays fixed for the life of the bus.
     */
    public PortBus(MemoryBus iMemoryMap, ScanMask iInterruptController,
                   BankedMemory3 iBMem, ColorLcd iLCD,
                   OpnExtDevice iAudio, KeyboardEmulator iKeys,
                   PrinterPort iPrinter, CassetteTapeController iTape,
                   KanjiRom iKanji, BitPlaneState iPpi,
                   MachineSetup iSetup) {
        memoryMap = iMemoryMap;
        interruptController = iInterruptController;
        memory = iBMem;
        videoUnit = iLCD;
        audioUnit = iAudio;
        keyboard = iKeys;
        printer = iPrinter;
        cassette = iTape;
        kanji = iKanji;
        ppi = iPpi;
        setup = iSetup;
    }

    /**
     * Returns the value for the port, using only port & 0xFF. Handled ports return the device's
     * int unmasked. Ports with no case, or with a bare break, fall out of the switch to the final
     * 0xFF.
     */
    protected final int read(int port) {
        // Counted before dispatch, so even an unmapped port costs a bus cycle.
        memory.addBusCycle();

        // Masking keeps the low eight bits: port 0x1205 selects case 0x05 and returns keyboard row
        // 5.
        switch (port & 0xFF) {
            // Ports 0x00 to 0x0E map one-to-one onto keyboard rows 0 to 14. Port 0x0F has no case
            // and reads 0xFF.
            case 0x00:
                return keyboard.getKeyRow(0);
            case 0x01:
                return keyboard.getKeyRow(1);
            case 0x02:
                return keyboard.getKeyRow(2);
            case 0x03:
                return keyboard.getKeyRow(3);
            case 0x04:
                return keyboard.getKeyRow(4);
            case 0x05:
                return keyboard.getKeyRow(5);
            case 0x06:
                return keyboard.getKeyRow(6);
            case 0x07:
                return keyboard.getKeyRow(7);
            case 0x08:
                return keyboard.getKeyRow(8);
            case 0x09:
                return keyboard.getKeyRow(9);
            case 0x0A:
                return keyboard.getKeyRow(10);
            case 0x0B:
                return keyboard.getKeyRow(11);
            case 0x0C:
                return keyboard.getKeyRow(12);
            case 0x0D:
                return keyboard.getKeyRow(13);
            case 0x0E:
                return keyboard.getKeyRow(14);

            // Reads of 0x11 call setup.nextShiftByte, while writes to the same port go to
            // setup.sendMode.
            case 0x11:
                return setup.nextShiftByte();
            // Comes from a static method of BankedMemory3, not from the memory instance held here.
            // A write to 0x15 calls setup.flush instead.
            case 0x15:
                return BankedMemory3.getFillByte();

            case 0x20:
                return cassette.readByte();
            case 0x21:
                return cassette.pollOutput();

            // Both reads come from memoryMap, but writes to 0x30 and 0x31 go to other devices.
            case 0x30:
                return memoryMap.readPort30();
            case 0x31:
                return memoryMap.readPort31();
            // ORs two sources: with ctrlReg 0x10 and control bits 0x03 the result is 0x13, so a
            // bit set by either source reads as 1.
            case 0x32:
                return audioUnit.ctrlReg |
                        (memory.getControlBits());
            case 0x33:
                break;

            // The constant is ORed in, so bits 7, 6 and 2 always read as 1. The other bits are the
            // OR of ppi.state, the printer status and the scan state: with only 0x01 set among
            // them, the read gives 0xC5.
            case 0x40:
                return 0xC4 | ppi.state |
                        printer.getStatus() | videoUnit.getScanState();
            case 0x41:
                break;
            case 0x42:
                break;
            case 0x43:
                break;
            case 0x44:
                // Reaches through audioUnit to its opn member. Writes to 0x44 and 0x45 go to
                // writeOpnAddr and writeOpnData instead.
                return audioUnit.opn.getStatus();
            case 0x45:
                return audioUnit.opn.readPsgOutput();
            case 0x46:
                break;
            case 0x47:
                break;
            case 0x48:
                break;
            case 0x49:
                break;
            case 0x4A:
                break;
            case 0x4B:
                break;
            case 0x4C:
                break;
            case 0x4D:
                break;
            case 0x4E:
                break;
            case 0x4F:
                break;
            case 0x50:
                // Reads of 0x50 and 0x51 use videoUnit's queue and input methods, while writes to
                // the same ports go to writeRegisterData and writeRegisterSelect.
                return videoUnit.readQueuedBits();
            case 0x51:
                return videoUnit.readInputByte();
            case 0x52:
                break;
            case 0x53:
                break;

            // All four plane ports return the same planeMask, so the plane picked by a write does
            // not change what is read here.
            case 0x5C:
                return memory.planeMask;
            case 0x5D:
                return memory.planeMask;
            case 0x5E:
                return memory.planeMask;
            case 0x5F:
                return memory.planeMask;

            case 0x60:
                break;
            case 0x61:
                break;
            case 0x62:
                break;
            case 0x63:
                break;

            // 0x64/0x65 and 0x66/0x67 are aliases: both pairs read the same two scroll bytes, and
            // writes to both pairs call the same two setters.
            case 0x64:
                return videoUnit.readScrollByte();
            case 0x65:
                return videoUnit.readScrollEndByte();

            case 0x66:
                return videoUnit.readScrollByte();
            case 0x67:
                return videoUnit.readScrollEndByte();

            case 0x68:
                break;

            // Reads come from setup, but a write to 0x6E goes to memory.setBootVram, so a write
            // here is not read back from the same device.
            case 0x6E:
                return setup.getStatus();
            case 0x6F:
                return setup.getConfig();

            case 0x70:
                // Returned as raw fields of memory rather than through getters.
                return memory.userRomBank;
            case 0x71:
                return memory.mapMask;

            case 0x72:
                break;
            case 0x73:
                break;
            case 0x74:
                break;
            case 0x75:
                break;
            case 0x76:
                break;
            case 0x77:
                break;
            case 0x78:
                break;
            case 0x79:
                break;

            case 0x80:
                break;
            case 0x81:
                break;
            case 0x82:
                // Status reads between 0x82 and 0xAD go to the inherited mapper; ports in that
                // range without a case read 0xFF.
                return mapper.readStatus();
            case 0x83:
                break;
            case 0x84:
                break;
            case 0x85:
                break;
            case 0x86:
                return mapper.readRegSelectStatus();
            case 0x87:
                break;
            case 0x88:
                break;
            case 0x89:
                return mapper.readFmStatus();
            case 0x8A:
                break;
            case 0x8B:
                break;
            case 0x8C:
                break;
            case 0x8D:
                break;
            case 0x8E:
                break;
            case 0x8F:
                break;
            case 0x90:
                break;
            case 0x91:
                break;
            case 0x92:
                return mapper.readPortU();
            case 0x93:
                break;
            case 0x94:
                break;
            case 0x95:
                break;
            case 0x96:
                return mapper.readPortV();
            case 0x97:
                break;
            case 0x98:
                break;
            case 0x99:
                break;
            case 0x9A:
                return mapper.readPortW();
            case 0x9B:
                break;
            case 0x9C:
                break;
            case 0x9D:
                break;
            case 0x9E:
                return mapper.readPortX();
            case 0x9F:
                break;
            case 0xA0:
                // 0xA0 and 0xA2 come straight from videoUnit, but the byte for 0xA1 goes through
                // mapper.passThrough before it is returned.
                return videoUnit.readLightPenLow();
            case 0xA1:
                return mapper.passThrough(videoUnit.readLightPenHigh());
            case 0xA2:
                return videoUnit.readLightPenThird();
            case 0xA3:
                return mapper.readChipCStatus();
            case 0xA4:
                break;
            case 0xA5:
                return mapper.readChipDStatus();
            case 0xA6:
                break;
            case 0xA7:
                return mapper.readChipEStatus();
            case 0xA8:
                return mapper.readYmStatus();
            case 0xA9:
                return mapper.readYmTimer();
            case 0xAA:
                return mapper.readYmFlags();
            case 0xAB:
                break;
            case 0xAC:
                return mapper.getTimerA();
            case 0xAD:
                return mapper.getTimerB();
            case 0xAE:
                break;
            case 0xAF:
                break;

            case 0xE2:
                // Reads back memory's portLatch and bankSelect fields; writes to these ports go
                // through setPortBits and selectBank.
                return memory.portLatch;
            case 0xE3:
                return memory.bankSelect;

            case 0xE8:
                // 0xE8 and 0xE9 give the first and second bytes, and 0xEC and 0xED the third and
                // fourth. Writes to the same ports set code halves instead.
                return kanji.getFirstByte();
            case 0xE9:
                return kanji.getSecondByte();

            case 0xEC:
                return kanji.getThirdByte();
            case 0xED:
                return kanji.getFourthByte();

            case 0xF3:
                break;

            case 0xF4:
                break;

            case 0xF5:
                break;

            case 0xF6:
                break;

            case 0xF7:
                break;
            case 0xF8:
                break;
            case 0xF9:
                break;

            case 0xFA:
                break;
            case 0xFB:
                break;

            case 0xFC:
                // Only element 0 of each ppi array is returned. 0xFF has no read handler and falls
                // through to the default.
                return ppi.frontLatch[0];
            case 0xFD:
                return ppi.backLatch[0];
            case 0xFE:
                return ppi.paletteBits[0];
            case 0xFF:
                break;
        }
        // Default for every port without a handler, including every case that breaks out of the
        // switch.
        return 0xFF;
    }

    /**
     * Delivers one byte to the device or devices that own the low byte of the port. Unhandled
     * ports are ignored without error. The handlers for 0x12, 0x13, 0x15, 0x16, 0x5C to 0x5F,
     * 0x78, 0xEA and 0xEB ignore data and act on the port alone.
     */
    protected final void write(int port, int data) {
        // Charged before dispatch, so a write to an unused port still costs an I/O cycle; reads
        // use addBusCycle instead.
        memory.addIoCycle();

        switch (port & 0xFF) {
            // Ports 0x00 to 0x03 drive video and audio on write, unlike reads of the same ports,
            // which return keyboard rows.
            case 0x00:
                videoUnit.setColorBase(data);
                break;
            case 0x01:
                videoUnit.setScrollX(data);
                break;
            case 0x02:
                // The same byte goes first to setOutputFlags and then to selectRegister.
                videoUnit.setOutputFlags(data);
                audioUnit.selectRegister(data);
                break;
            case 0x03:
                videoUnit.setTileAttributes(data);
                break;
            case 0x0C:
                // 0x0C to 0x0F feed audioUnit through four separate methods. None is read back, as
                // reads of 0x0C to 0x0E return keyboard rows and 0x0F returns 0xFF.
                audioUnit.writeCommon(data);
                break;
            case 0x0D:
                audioUnit.writePortA(data);
                break;
            case 0x0E:
                audioUnit.writePortB(data);
                break;
            case 0x0F:
                audioUnit.writeRaw(data);
                break;
            case 0x10:
                printer.setData(data);
                break;
            case 0x11:
                // 0x11 and 0x14 pass data to setup, while 0x12, 0x13, 0x15 and 0x16 discard it.
                // Listing 0x16 before 0x12 has no effect on dispatch.
                setup.sendMode(data);
                break;
            case 0x16:
                setup.onEnd();
                break;
            case 0x12:
                setup.onStart();
                break;
            case 0x13:
                setup.onStop();
                break;
            case 0x14:
                setup.feedBit(data);
                break;
            case 0x15:
                setup.flush();
                break;
            case 0x20:
                cassette.writeRecordByte(data);
                break;
            case 0x21:
                cassette.setControlBits(data);
                break;
            case 0x22:
                break;
            case 0x23:
                break;
            case 0x24:
                break;
            case 0x25:
                break;
            case 0x26:
                break;
            case 0x27:
                break;
            case 0x28:
                break;
            case 0x29:
                break;
            case 0x2A:
                break;

            case 0x30:
                // One write reaches cassette, videoUnit and audioUnit in that order, each with the
                // full unmodified byte.
                cassette.setRecording(data);
                videoUnit.setTiming(data);
                audioUnit.setRelayBank(data);
                break;
            case 0x31:
                // memory and videoUnit both receive the byte, while a read of 0x31 comes from
                // memoryMap.readPort31.
                memory.selectBank2(data);
                videoUnit.setControlBits(data);
                break;

            case 0x32:
                // Goes to audioUnit, videoUnit and memory in that order. A read of 0x32 builds its
                // value from audioUnit.ctrlReg and memory.getControlBits.
                audioUnit.writeCtrl(data);
                videoUnit.writeLcdc(data);
                memory.setControlPort(data);
                break;
            case 0x33:
                break;

            case 0x34:
                // 0x34 and 0x35 are write-only; reads of them return 0xFF.
                memory.setColorMasks(data);
                break;
            case 0x35:
                memory.setColorMode(data);
                break;
            case 0x36:
                break;
            case 0x37:
                break;
            case 0x38:
                break;
            case 0x39:
                break;
            case 0x3A:
                break;
            case 0x3B:
                break;
            case 0x3C:
                break;
            case 0x3D:
                break;
            case 0x3E:
                break;
            case 0x3F:
                break;

            case 0x40:
                // Reaches printer, videoUnit and audioUnit in that order. Reading 0x40 returns the
                // combined status value instead.
                printer.onControl(data);
                videoUnit.onFrame(data);
                audioUnit.setEnabled(data);
                break;
            case 0x41:
                break;
            case 0x42:
                break;
            case 0x43:
                break;
            case 0x44:
                // Writes go to the audioUnit address and data methods, while reads of the same
                // ports go to audioUnit.opn.
                audioUnit.writeOpnAddr(data);
                break;
            case 0x45:
                audioUnit.writeOpnData(data);
                break;
            case 0x46:
                break;
            case 0x47:
                break;
            case 0x48:
                break;
            case 0x49:
                break;
            case 0x4A:
                break;
            case 0x4B:
                break;
            case 0x4C:
                break;
            case 0x4D:
                break;
            case 0x4E:
                break;
            case 0x4F:
                break;

            case 0x50:
                videoUnit.writeRegisterData(data);
                break;
            case 0x51:
                videoUnit.writeRegisterSelect(data);
                break;
            case 0x52:
                videoUnit.setRegister(data);
                break;
            case 0x53:
                videoUnit.setEmphasis(data);
                break;
            case 0x54:
                // The palette index is the port minus 0x54: 0x54 sets entry 0 and 0x5B sets entry
                // 7.
                videoUnit.setPaletteEntry(0, data);
                break;
            case 0x55:
                videoUnit.setPaletteEntry(1, data);
                break;
            case 0x56:
                videoUnit.setPaletteEntry(2, data);
                break;
            case 0x57:
                videoUnit.setPaletteEntry(3, data);
                break;
            case 0x58:
                videoUnit.setPaletteEntry(4, data);
                break;
            case 0x59:
                videoUnit.setPaletteEntry(5, data);
                break;
            case 0x5A:
                videoUnit.setPaletteEntry(6, data);
                break;
            case 0x5B:
                videoUnit.setPaletteEntry(7, data);
                break;

            case 0x5C:
                // The port here is unmasked, but port & 3 still gives 0, 1 and 2 for 0x5C, 0x5D
                // and 0x5E, since only the low two bits count. data is ignored. Two writes to 0x5C
                // in a row call freeze twice with no unfreeze between.
                memory.setPlaneSelect(port & 3);
                videoUnit.freeze();
                break;
            case 0x5D:
                memory.setPlaneSelect(port & 3);
                videoUnit.freeze();
                break;
            case 0x5E:
                memory.setPlaneSelect(port & 3);
                videoUnit.freeze();
                break;
            case 0x5F:
                // Clears the plane selection and unfreezes videoUnit; data is ignored.
                memory.clearPlaneSelect();
                videoUnit.unfreeze();
                break;

            case 0x60:
                break;
            case 0x61:
                break;
            case 0x62:
                break;
            case 0x63:
                break;

            case 0x64:
                // Same setters as 0x66 and 0x67, so either pair of ports sets the same scroll
                // values.
                videoUnit.setScrollStart(data);
                break;
            case 0x65:
                videoUnit.setScrollEnd(data);
                break;

            case 0x66:
                videoUnit.setScrollStart(data);
                break;
            case 0x67:
                videoUnit.setScrollEnd(data);
                break;

            case 0x68:
                // Write-only here; a read of 0x68 returns 0xFF.
                videoUnit.setLightPenPort(data);
                break;

            case 0x6D:
                break;
            case 0x6E:
                // Writes are split: 0x6E goes to memory.setBootVram and 0x6F to
                // setup.setConfigNibble.
                memory.setBootVram(data);
                break;
            case 0x6F:
                setup.setConfigNibble(data);
                break;

            case 0x70:
                memory.setUserRomBank(data);
                break;
            case 0x71:
                memory.setMapMode(data);
                break;

            case 0x72:
                break;
            case 0x73:
                break;
            case 0x74:
                break;
            case 0x75:
                break;
            case 0x76:
                break;
            case 0x77:
                break;
            case 0x78:
                // Calls nextUserRomBank once per write, whatever the data.
                memory.nextUserRomBank();
                break;
            case 0x79:
                break;

            case 0x80:
                break;
            case 0x81:
                // Writes at 0x81 to 0xAF, 0xC4 to 0xC7 and 0xD1 go to the inherited mapper. Read
                // and write methods for the same port differ: a write to 0x92 calls writePortO,
                // but a read calls readPortU.
                mapper.setRegSelect(data);
                break;
            case 0x82:
                mapper.writeAddress(data);
                break;
            case 0x83:
                mapper.writeData(data);
                break;
            case 0x84:
                mapper.writeNoiseCtrl(data);
                break;
            case 0x85:
                mapper.writeChannel1Reg(data);
                break;
            case 0x86:
                mapper.writeChannel2Reg(data);
                break;
            case 0x87:
                mapper.writeChannel3Reg(data);
                break;
            case 0x88:
                mapper.writeFmAddress(data);
                break;
            case 0x89:
                mapper.writeFmData(data);
                break;
            case 0x8A:
                break;
            case 0x8B:
                break;
            case 0x8C:
                break;
            case 0x8D:
                break;
            case 0x8E:
                break;
            case 0x8F:
                break;
            case 0x90:
                mapper.writePortM(data);
                break;
            case 0x91:
                mapper.writePortN(data);
                break;
            case 0x92:
                mapper.writePortO(data);
                break;
            case 0x93:
                break;
            case 0x94:
                mapper.writePortP(data);
                break;
            case 0x95:
                mapper.writePortQ(data);
                break;
            case 0x96:
                mapper.writePortR(data);
                break;
            case 0x97:
                break;
            case 0x98:
                mapper.writePortS(data);
                break;
            case 0x99:
                break;
            case 0x9A:
                mapper.writePortT(data);
                break;
            case 0x9B:
                break;
            case 0x9C:
                mapper.writePortU(data);
                break;
            case 0x9D:
                break;
            case 0x9E:
                mapper.writePortV(data);
                break;
            case 0x9F:
                break;
            case 0xA0:
                mapper.writeChipAAddress(data);
                break;
            case 0xA1:
                mapper.writeChipAData(data);
                break;
            case 0xA2:
                mapper.writeChipBAddress(data);
                break;
            case 0xA3:
                mapper.writeChipBData(data);
                break;
            case 0xA4:
                mapper.writeChipCAddress(data);
                break;
            case 0xA5:
                mapper.writeChipCData(data);
                break;
            case 0xA6:
                mapper.writeChipDAddress(data);
                break;
            case 0xA7:
                mapper.writeChipDData(data);
                break;
            case 0xA8:
                mapper.writeYmAddress(data);
                break;
            case 0xA9:
                mapper.writeYmData(data);
                break;
            case 0xAA:
                mapper.writeYmControl(data);
                break;
            case 0xAB:
                break;
            case 0xAC:
                // 0xAC and 0xAD read getTimerA and getTimerB, but writes go to writeSecondChip and
                // writePortW.
                mapper.writeSecondChip(data);
                break;
            case 0xAD:
                mapper.writePortW(data);
                break;
            case 0xAE:
                break;
            case 0xAF:
                mapper.writeFirstChip(data);
                break;

            case 0xC4:
                // Four consecutive ports, each sent to its own mapper method; reads of 0xC4 to
                // 0xC7 return 0xFF.
                mapper.writeToneA(data);
                break;
            case 0xC5:
                mapper.writeToneB(data);
                break;
            case 0xC6:
                mapper.writeToneC(data);
                break;
            case 0xC7:
                mapper.writeNoiseMode(data);
                break;
            case 0xC8:
                break;
            case 0xC9:
                break;
            case 0xCA:
                break;
            case 0xCB:
                break;
            case 0xCC:
                break;
            case 0xCD:
                break;
            case 0xCE:
                break;
            case 0xCF:
                break;
            case 0xD0:
                break;
            case 0xD1:
                mapper.writePortX(data);
                break;
            case 0xD2:
                break;
            case 0xD3:
                break;
            case 0xD4:
                break;
            case 0xD5:
                break;
            case 0xD6:
                break;
            case 0xD7:
                break;

            case 0xE0:
                break;
            case 0xE1:
                break;
            case 0xE2:
                // These writes go through memory setters, while reads return the portLatch and
                // bankSelect fields directly.
                memory.setPortBits(data);
                break;
            case 0xE3:
                memory.selectBank(data);
                break;

            case 0xE4:
                // Only the mode is set here; the mask comes from port 0xE6.
                interruptController.setMode(data);
                break;

            case 0xE6:
                // Four devices take this port: the first three get the raw byte, and the interrupt
                // controller gets a remapped copy.
                memoryMap.writePortE6(data);
                videoUnit.setSignalFlag(data);
                // Mask examples: data 0x01 gives 0xF8 | 0x04 = 0xFC, data 0x05 gives 0xFD and data
                // 0x07 gives 0xFF. Bits 3 to 7 of data never reach the mask.
                cassette.setReadEnabled(data);
                // bits 0 and 2 swap places, bit 1 stays; the upper five mask bits are always set
                interruptController.setMask(0xF8 |
                                ((data & 0x01) << 2) |
                                (data & 0x02) |
                                ((data & 0x04) >>> 2)
                );
                break;

            case 0xE8:
                // 0xE8, 0xE9, 0xEC and 0xED set code bytes on write, while the same ports return
                // the four bytes on read.
                kanji.setCodeLow(data);
                break;

            case 0xE9:
                kanji.setCodeHigh(data);
                break;

            case 0xEA:
                // latch gets true for 0xEA and false for 0xEB; data is ignored, and neither port
                // has a read handler.
                kanji.latch(true);
                break;

            case 0xEB:
                kanji.latch(false);
                break;

            case 0xEC:
                kanji.setSecondLow(data);
                break;

            case 0xED:
                kanji.setSecondHigh(data);
                break;

            case 0xF0:
                break;
            case 0xF1:
                break;
            case 0xF2:
                break;
            case 0xF3:
                break;
            case 0xF4:
                break;
            case 0xF5:
                break;
            case 0xF6:
                break;
            case 0xF7:
                break;
            case 0xF8:
                break;
            case 0xF9:
                break;
            case 0xFA:
                break;
            case 0xFB:
                break;
            case 0xFC:
                // Only ppi index 0 is written, matching the index-0 reads at 0xFC to 0xFE.
                // applyMask at 0xFF has no read counterpart.
                ppi.setFront(0, data);
                break;
            case 0xFD:
                ppi.setBack(0, data);
                break;
            case 0xFE:
                ppi.setColor(0, data);
                break;
            case 0xFF:
                ppi.applyMask(0, data);
                break;
        }
    }

}

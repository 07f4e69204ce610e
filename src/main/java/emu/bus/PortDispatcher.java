/*
 * Routes CPU I/O port accesses to emulated devices through two large switches, one for reads and
 * one for writes, with separate maps for the two directions. Both read and write mask the port to
 * its low eight bits before choosing an arm. The constructor takes every device once and keeps the
 * references, and the methods call into those shared objects plus the mapper inherited from
 * IoBusBase, so state changed through one port can be seen through others. Every access first
 * charges a cycle to the banked memory object, even for ports that decode to nothing. Reads of
 * unmapped ports yield 0xff and writes to them are dropped.
 */
package emu.bus;

import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.voice.OpnExtDevice;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.render.ColorLcd;

/**
 * Being final and extending IoBusBase, it supplies only the read and write hooks; the mapper used
 * for most of the 0x80 to 0xaf and 0xc4 to 0xd1 ranges is inherited, not passed to this
 * constructor.
 */
public final class PortDispatcher extends IoBusBase {

    /**
     * Field names match the types they hold (keyboard holds the keyboard emulator, cassette
     * holds the cassette controller, kanji holds the kanji ROM); the switch arms
     * below go by these field names, so renaming a field means checking every arm that uses it.
     */
    private MemoryBus sys;

    /**
     * Touched only by writes: port 0xe4 sets its mode and port 0xe6 sets its mask, and no read arm
     * returns it.
     */
    private ScanMask irq;

    /**
     * Besides holding banking and plane registers, this object is charged one cycle on every port
     * access, so it is needed even for ports that belong to other devices.
     */
    private BankedMemory3 memory;

    /**
     * Reached from more ports than any other device, often sharing one write byte with other
     * devices.
     */
    private ColorLcd videoChip;

    /**
     * Both its own methods and its opn member are used, and its ctrlReg field is read directly at
     * port 0x32.
     */
    private OpnExtDevice audioChip;

    /**
     * Read only: ports 0x00 to 0x0b return rows 0 to 11, and no write arm reaches it.
     */
    private KeyboardEmulator keyboard;

    /**
     * Read for status at 0x40; written with data at 0x10 and with control at 0x40.
     */
    private PrinterPort printer;

    /**
     * Read at 0x20 and 0x21; written at 0x20, 0x21, 0x30 and 0xe6.
     */
    private CassetteTapeController cassette;

    /**
     * Read at 0xe8, 0xe9, 0xec and 0xed; written at 0xe8 through 0xed.
     */
    private KanjiRom kanji;

    /**
     * Supplies state bits to port 0x40 and element 0 of its latch arrays to ports 0xfc to 0xfe;
     * written at 0xfc to 0xff.
     */
    private BitPlaneState ppi;

    /**
     * Stores the ten devices as given with no null checks, so a missing device fails only when a
     * port that uses it is accessed, or on the first access of any port for memory.
     */
    public PortDispatcher(MemoryBus sys, ScanMask irq, BankedMemory3 memory,
                          ColorLcd videoChip, OpnExtDevice audioChip, KeyboardEmulator keyboard,
                          PrinterPort printer, CassetteTapeController cassette, KanjiRom kanji, BitPlaneState ppi) {
        // Passes nothing to the base, so this constructor does not supply the inherited mapper.
        super();

        this.sys = sys;
        this.irq = irq;
        this.memory = memory;
        this.videoChip = videoChip;
        this.audioChip = audioChip;
        // The constructor parameter names and the field names agree; this mapping is the only
        // place that pairs them, so keep the assignments in step with the argument order callers
        // use.
        this.keyboard = keyboard;
        this.printer = printer;
        this.cassette = cassette;
        this.kanji = kanji;
        this.ppi = ppi;
    }

    /**
     * Returns the byte for one port read. Only the low byte of port selects the arm, so port
     * 0x1231 reads the same as 0x31. Values come straight from the devices with no masking here,
     * so keeping them within 0 to 255 is up to each device.
     */
    @Override protected final int read (int port) {

        // Charged before the switch, so unmapped ports also cost a bus cycle.
        this.memory.addBusCycle();

        switch (port & 255) {
            // The port number is the keyboard row index, so 0x0a reads row 10 and 0x0b reads row
            // 11.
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
            case 0x0a:
                return keyboard.getKeyRow(10);
            case 0x0b:
                return keyboard.getKeyRow(11);

            // Writes to these same two ports go to different cassette methods, so a read does not
            // return what was written.
            case 0x20:
                return cassette.readByte();
            case 0x21:
                return cassette.pollOutput();
            case 0x30:
                return sys.readPort30();
            case 0x31:
                return sys.readPort31();
            case 0x32:
                // Two sources are merged by OR, so a bit set in either reads as 1; a ctrlReg of
                // 0x10 with control bits 0x02 gives 0x12.
                return audioChip.ctrlReg | memory.getControlBits();

            case 0x40:
                // 0xc4 forces bits 2, 6 and 7 high whatever the devices report: with all three
                // sources zero the result is exactly 0xc4, and any bit set by ppi.state, the
                // printer or the scan state is added on top.
                return 0xc4 | ppi.state | printer.getStatus() | videoChip.getScanState();
            case 0x41:
            case 0x42:
            case 0x43:
                return 0xff;

            case 0x44:
                // Status and PSG output are read straight from the opn object rather than through
                // audioChip's own methods.
                return audioChip.opn.getStatus();
            case 0x45:
                return audioChip.opn.readPsgOutput();

            case 0x46:
                return 0xff;
            case 0x47:
                return 0xff;

            case 0x48:
            case 0x49:
            case 0x4a:
            case 0x4b:
            case 0x4c:
            case 0x4d:
            case 0x4e:
            case 0x4f:
                return 0xff;

            case 0x50:
                return videoChip.readQueuedBits();
            case 0x51:
                return videoChip.readInputByte();

            // All four ports return the same plane mask; the low port bits that pick a plane on
            // write play no part on read.
            case 0x5c:
            case 0x5d:
            case 0x5e:
            case 0x5f:
                return memory.planeMask;

            case 0x60:
                return 0xff;
            case 0x61:
                return 0xff;
            case 0x62:
                return 0xff;
            case 0x63:
                return 0xff;
            // 0x64/0x65 and 0x66/0x67 are mirrors that read the same scroll start and end bytes,
            // just as both pairs set the same values on write.
            case 0x64:
                return videoChip.readScrollByte();
            case 0x65:
                return videoChip.readScrollEndByte();
            case 0x66:
                return videoChip.readScrollByte();
            case 0x67:
                return videoChip.readScrollEndByte();
            case 0x68:
                return 0xff;
            case 0x6e:
                return 0xff;
            case 0x6f:
                return 0xff;

            case 0x70:
                // Bank and map state are returned as plain fields of the memory object, while
                // writes to these ports go through its setter methods.
                return memory.userRomBank;
            case 0x71:
                return memory.mapMask;

            case 0x80:
                return 0xff;
            case 0x81:
                return 0xff;
            case 0x82:
                // Most of this range goes to the inherited mapper, and read and write arms differ
                // per port: 0x82 reads readStatus but writes writeAddress, and readPortU sits at
                // 0x92 while writePortU is at 0x9c.
                return this.mapper.readStatus();
            case 0x83:
                return 0xff;
            case 0x84:
                return 0xff;
            case 0x85:
                return 0xff;
            case 0x86:
                return this.mapper.readRegSelectStatus();
            case 0x87:
                return 0xff;
            case 0x88:
                return 0xff;
            case 0x89:
                return this.mapper.readFmStatus();
            case 0x8a:
                return 0xff;
            case 0x8B:
                return 0xff;
            case 0x8c:
                return 0xff;
            case 0x8d:
                return 0xff;
            case 0x8e:
                return 0xff;
            case 0x8f:
                return 0xff;
            case 0x90:
                return 0xff;
            case 0x91:
                return 0xff;
            case 0x92:
                return this.mapper.readPortU();
            case 0x93:
                return 0xff;
            case 0x94:
                return 0xff;
            case 0x95:
                return 0xff;
            case 0x96:
                return this.mapper.readPortV();
            case 0x97:
                return 0xff;
            case 0x98:
                return 0xff;
            case 0x99:
                return 0xff;
            case 0x9a:
                return this.mapper.readPortW();
            case 0x9b:
                return 0xff;
            case 0x9c:
                return 0xff;
            case 0x9d:
                return 0xff;
            case 0x9e:
                return this.mapper.readPortX();
            case 0x9f:
                return 0xff;
            case 0xa0:
                return videoChip.readLightPenLow();
            case 0xa1:
                // The light pen high byte is fetched from the video chip first and then handed to
                // the mapper, whose return value is what the CPU sees.
                return this.mapper.passThrough(videoChip.readLightPenHigh());
            case 0xa2:
                return videoChip.readLightPenThird();
            case 0xa3:
                return this.mapper.readChipCStatus();
            case 0xa4:
                return 0xff;
            case 0xa5:
                return this.mapper.readChipDStatus();
            case 0xa6:
                return 0xff;
            case 0xa7:
                return this.mapper.readChipEStatus();
            case 0xa8:
                return this.mapper.readYmStatus();
            case 0xa9:
                return this.mapper.readYmTimer();
            case 0xaa:
                return this.mapper.readYmFlags();
            case 0xab:
                return 0xff;
            case 0xac:
                return this.mapper.getTimerA();
            case 0xad:
                return this.mapper.getTimerB();
            case 0xae:
                return 0xff;
            case 0xaf:
                return 0xff;
            case 0xe2:
                // Read back as raw fields, while writes to 0xe2 and 0xe3 go through setPortBits
                // and selectBank.
                return memory.portLatch;
            case 0xe3:
                return memory.bankSelect;

            case 0xe8:
                // These are also the ports whose writes set the kanji code halves, so reading one
                // does not echo the byte written there.
                return kanji.getFirstByte();
            case 0xe9:
                return kanji.getSecondByte();
            case 0xec:
                return kanji.getThirdByte();
            case 0xed:
                return kanji.getFourthByte();

            case 0xf3:
                return 0xff;
            case 0xf4:
                return 0xff;
            case 0xf5:
                return 0xff;
            case 0xf6:
                return 0xff;
            case 0xf7:
                return 0xff;
            case 0xf8:
                return 0xff;
            case 0xf9:
                return 0xff;
            case 0xfa:
                return 0xff;
            case 0xfb:
                return 0xff;
            case 0xfc:
                // Only element 0 of each ppi array is exposed; port 0xff has no read arm and falls
                // to the default.
                return ppi.frontLatch[0];
            case 0xfd:
                return ppi.backLatch[0];
            case 0xfe:
                return ppi.paletteBits[0];

            // Covers every low byte without an arm, such as 0x0c to 0x1f and 0xb0 to 0xe1.
            default:
                return 255;
        }
    }

    /**
     * Applies one port write. As in read, only the low byte of port chooses the arm and data is
     * passed on unmasked. Several ports feed one byte to two or three devices in a fixed order.
     */
    @Override protected final void write (int port, int data) {

        // Counted as an I/O cycle, not the bus cycle that read uses, and charged before dispatch
        // so dropped writes are counted too.
        this.memory.addIoCycle();

        switch (port & 255) {
            case 0x00:
                videoChip.setColorBase(data);
                break;
            case 0x01:
                videoChip.setScrollX(data);
                break;
            case 0x02:
                videoChip.setOutputFlags(data);
                // One byte drives both the video output flags and the audio register select.
                audioChip.selectRegister(data);
                break;
            case 0x03:
                videoChip.setTileAttributes(data);
                break;

            case 0x0c:
                audioChip.writeCommon(data);
                break;
            case 0x0d:
                audioChip.writePortA(data);
                break;
            case 0x0e:
                audioChip.writePortB(data);
                break;
            case 0x0f:
                audioChip.writeRaw(data);
                break;

            // Printer data has its own port, while printer control shares port 0x40 with video and
            // audio.
            case 0x10:
                printer.setData(data);
                break;

            case 0x20:
                cassette.writeRecordByte(data);
                break;
            case 0x21:
                cassette.setControlBits(data);
                break;
            // Three devices see this byte in the order written: cassette recording, video timing,
            // then audio relay bank.
            case 0x30:
                cassette.setRecording(data);
                videoChip.setTiming(data);
                audioChip.setRelayBank(data);
                break;
            case 0x31:
                memory.selectBank2(data);
                videoChip.setControlBits(data);
                break;
            // The byte goes to audio, video and memory in turn; reading 0x32 instead ORs audio and
            // memory state.
            case 0x32:
                audioChip.writeCtrl(data);
                videoChip.writeLcdc(data);
                memory.setControlPort(data);
                break;
            // 0x34 and 0x35 have no read arm, so their color settings cannot be read back and
            // those ports read 0xff.
            case 0x34:
                memory.setColorMasks(data);
                break;
            case 0x35:
                memory.setColorMode(data);
                break;
            // Printer control, video frame and audio enable all take this byte, while reading 0x40
            // returns combined status instead.
            case 0x40:
                printer.onControl(data);
                videoChip.onFrame(data);
                audioChip.setEnabled(data);
                break;
            // Address and data go through audioChip's methods, while reads of 0x44 and 0x45 bypass
            // audioChip and go to opn.
            case 0x44:
                audioChip.writeOpnAddr(data);
                break;
            case 0x45:
                audioChip.writeOpnData(data);
                break;
            // A write to 0x50 sends register data and a write to 0x51 sends register select, while
            // reads of these ports return queued bits and an input byte.
            case 0x50:
                videoChip.writeRegisterData(data);
                break;
            case 0x51:
                videoChip.writeRegisterSelect(data);
                break;

            case 0x52:
                videoChip.setRegister(data);
                break;
            case 0x53:
                videoChip.setEmphasis(data);
                break;
            // Ports 0x54 to 0x5b set palette entries 0 to 7; the entry index is the port minus
            // 0x54.
            case 0x54:
                videoChip.setPaletteEntry(0, data);
                break;
            case 0x55:
                videoChip.setPaletteEntry(1, data);
                break;
            case 0x56:
                videoChip.setPaletteEntry(2, data);
                break;
            case 0x57:
                videoChip.setPaletteEntry(3, data);
                break;
            case 0x58:
                videoChip.setPaletteEntry(4, data);
                break;
            case 0x59:
                videoChip.setPaletteEntry(5, data);
                break;
            case 0x5a:
                videoChip.setPaletteEntry(6, data);
                break;
            case 0x5b:
                videoChip.setPaletteEntry(7, data);
                break;
            // Only 0x5c, 0x5d and 0x5e reach this arm, so the selected plane is 0, 1 or 2; 0x5f has
            // its own case and never selects plane 3 here.
            case 0x5c:
            case 0x5d:
            case 0x5e:
                // the low two bits of the port number pick the plane
                memory.setPlaneSelect(port & 3);
                // Selecting any plane also freezes the video chip, and the data byte is ignored.
                videoChip.freeze();
                break;
            // Undoes 0x5c to 0x5e by clearing the plane selection and unfreezing; data is ignored.
            case 0x5f:
                memory.clearPlaneSelect();
                videoChip.unfreeze();
                break;
            case 0x64:
                videoChip.setScrollStart(data);
                break;
            case 0x65:
                videoChip.setScrollEnd(data);
                break;

            // Repeats 0x64 and 0x65, so either pair sets the same scroll window.
            case 0x66:
                videoChip.setScrollStart(data);
                break;
            case 0x67:
                videoChip.setScrollEnd(data);
                break;
            // Write only: reading 0x68 returns 0xff, not the light pen port value.
            case 0x68:
                videoChip.setLightPenPort(data);
                break;

            case 0x70:
                memory.setUserRomBank(data);
                break;
            case 0x71:
                memory.setMapMode(data);
                break;
            // Ignores data and steps to the next user ROM bank, so each write advances it once;
            // 0x70 sets the bank absolutely.
            case 0x78:
                memory.nextUserRomBank();
                break;

            // Empty arms in this range act like the default and drop the write; the rest go to the
            // inherited mapper.
            case 0x80:
                break;
            case 0x81:
                this.mapper.setRegSelect(data);
                break;
            case 0x82:
                this.mapper.writeAddress(data);
                break;
            case 0x83:
                this.mapper.writeData(data);
                break;
            case 0x84:
                this.mapper.writeNoiseCtrl(data);
                break;
            case 0x85:
                this.mapper.writeChannel1Reg(data);
                break;
            case 0x86:
                this.mapper.writeChannel2Reg(data);
                break;
            case 0x87:
                this.mapper.writeChannel3Reg(data);
                break;
            case 0x88:
                this.mapper.writeFmAddress(data);
                break;
            case 0x89:
                this.mapper.writeFmData(data);
                break;
            case 0x8a:
                break;
            case 0x8B:
                break;
            case 0x8c:
                break;
            case 0x8d:
                break;
            case 0x8e:
                break;
            case 0x8f:
                break;
            case 0x90:
                this.mapper.writePortM(data);
                break;
            case 0x91:
                this.mapper.writePortN(data);
                break;
            case 0x92:
                this.mapper.writePortO(data);
                break;
            case 0x93:
                break;
            case 0x94:
                this.mapper.writePortP(data);
                break;
            case 0x95:
                this.mapper.writePortQ(data);
                break;
            case 0x96:
                this.mapper.writePortR(data);
                break;
            case 0x97:
                break;
            case 0x98:
                this.mapper.writePortS(data);
                break;
            case 0x99:
                break;
            case 0x9a:
                this.mapper.writePortT(data);
                break;
            case 0x9b:
                break;
            case 0x9c:
                this.mapper.writePortU(data);
                break;
            case 0x9d:
                break;
            case 0x9e:
                this.mapper.writePortV(data);
                break;
            case 0x9f:
                break;
            case 0xa0:
                this.mapper.writeChipAAddress(data);
                break;
            case 0xa1:
                this.mapper.writeChipAData(data);
                break;
            case 0xa2:
                this.mapper.writeChipBAddress(data);
                break;
            case 0xa3:
                this.mapper.writeChipBData(data);
                break;
            case 0xa4:
                this.mapper.writeChipCAddress(data);
                break;
            case 0xa5:
                this.mapper.writeChipCData(data);
                break;
            case 0xa6:
                this.mapper.writeChipDAddress(data);
                break;
            case 0xa7:
                this.mapper.writeChipDData(data);
                break;
            case 0xa8:
                this.mapper.writeYmAddress(data);
                break;
            case 0xa9:
                this.mapper.writeYmData(data);
                break;
            case 0xaa:
                this.mapper.writeYmControl(data);
                break;
            case 0xab:
                break;
            case 0xac:
                this.mapper.writeSecondChip(data);
                break;
            case 0xad:
                this.mapper.writePortW(data);
                break;
            case 0xae:
                break;
            case 0xaf:
                this.mapper.writeFirstChip(data);
                break;
            // 0xc4 to 0xc7 reach the mapper's tone and noise methods, and of 0xc8 to 0xd7 only
            // 0xd1 does anything.
            case 0xc4:
                this.mapper.writeToneA(data);
                break;
            case 0xc5:
                this.mapper.writeToneB(data);
                break;
            case 0xc6:
                this.mapper.writeToneC(data);
                break;
            case 0xc7:
                this.mapper.writeNoiseMode(data);
                break;
            case 0xc8:
                break;
            case 0xc9:
                break;
            case 0xca:
                break;
            case 0xcb:
                break;
            case 0xcc:
                break;
            case 0xcd:
                break;
            case 0xce:
                break;
            case 0xcf:
                break;
            case 0xd0:
                break;
            case 0xd1:
                this.mapper.writePortX(data);
                break;
            case 0xd2:
                break;
            case 0xd3:
                break;
            case 0xd4:
                break;
            case 0xd5:
                break;
            case 0xd6:
                break;
            case 0xd7:
                break;
            case 0xe2:
                memory.setPortBits(data);
                break;
            case 0xe3:
                memory.selectBank(data);
                break;
            // The interrupt mode is set here and the mask at 0xe6; neither can be read back
            // through a port.
            case 0xe4:
                irq.setMode(data);
                break;
            // One byte fans out to four receivers, and only the irq mask is rearranged before it
            // is used.
            case 0xe6:
                sys.writePortE6(data);
                videoChip.setSignalFlag(data);
                cassette.setReadEnabled(data);
                // bits 0 and 2 swap places, bit 1 stays
                irq.setMask(
                    0xf8
                        | ((data & 1) << 2)
                        | (data & 2)
                        | ((data & 4) >>> 2)
                );
                break;

            case 0xe8:
                kanji.setCodeLow(data);
                break;
            case 0xe9:
                kanji.setCodeHigh(data);
                break;
            // Both ports ignore data: 0xea latches with true and 0xeb with false.
            case 0xea:
                kanji.latch(true);
                break;
            case 0xeb:
                kanji.latch(false);
                break;
            case 0xec:
                kanji.setSecondLow(data);
                break;
            case 0xed:
                kanji.setSecondHigh(data);
                break;

            // Every ppi write uses index 0, matching the reads; 0xff applies a mask and has no
            // read arm.
            case 0xfc:
                ppi.setFront(0, data);
                break;
            case 0xfd:
                ppi.setBack(0, data);
                break;
            case 0xfe:
                ppi.setColor(0, data);
                break;
            case 0xff:
                ppi.applyMask(0, data);
                break;

            // Writes to any unlisted low byte are dropped after the cycle has been charged.
            default:
                break;
        }
    }
}

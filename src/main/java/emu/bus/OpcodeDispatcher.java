/*
 * Decodes 8-bit I/O port numbers for an emulated bus into calls on the attached devices. read
 * keeps only the low byte of the port and charges access cycles to the banked memory. It then
 * returns one device's value, a byte the devices build together, or 255 for a port with no device.
 * write charges an I/O cycle and passes the byte to one or more devices, or drops it when the port
 * has no case. Many ranges decode only part of the port number, so a block of 8 or 16 ports
 * reaches the same function, and a port can reach a different function for reads than for writes.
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
import hal8999.j80.render.IntraPredictor;

/**
 * Device references come from the constructor, except the mapper used for ports 128 to 215. That
 * field is not declared here, so it comes from IoBusBase. Both dispatch methods are stateless
 * apart from these references, so each call is decoded independently of earlier accesses.
 */
public final class OpcodeDispatcher extends IoBusBase {
    /**
     * These fields are set only in the constructor and never reassigned in this class, so every
     * access is routed to the same device instances for the dispatcher's lifetime.
     */
    private MemoryBus memoryBus;
    private ScanMask scanMask;
    private BankedMemory bankedMemory;
    private IntraPredictor intraPredictor;
    private PsgDevice psgDevice;
    private KeyboardEmulator keyboard;
    private PrinterPort printerPort;
    private CassetteTapeController cassette;
    private BitPlaneState bitPlaneState;

    /**
     * References are stored as given, with no null checks. A null device fails only when a port
     * routed to it is used, except bankedMemory, which read and write both touch before decoding,
     * so a null there breaks every access.
     */
    public OpcodeDispatcher(MemoryBus memoryBus, ScanMask scanMask, BankedMemory bankedMemory, IntraPredictor intraPredictor, PsgDevice psgDevice, KeyboardEmulator keyboard, PrinterPort printerPort, CassetteTapeController cassette, BitPlaneState bitPlaneState) {
        super();
        this.memoryBus = memoryBus;
        this.scanMask = scanMask;
        this.bankedMemory = bankedMemory;
        this.intraPredictor = intraPredictor;
        this.psgDevice = psgDevice;
        this.keyboard = keyboard;
        this.printerPort = printerPort;
        this.cassette = cassette;
        this.bitPlaneState = bitPlaneState;
    }

    /**
     * Every path assigns value before the single return, and ports without a case yield 255. A
     * caller therefore always gets a byte-sized result as long as the devices return bytes.
     */
    protected final int read(int port) {
        int value;
        // The cycle charge is made with the full, unmasked port before decoding, so it happens
        // even for ports that only return 255.
        this.bankedMemory.addAccessCycles(port);
        // Only the low 8 bits choose the device, so upper address bits are ignored: port 0x1234
        // masks to 0x34, which is 52, has no case and reads 255.
        switch(port & 255) {
            // Ports 0 to 11 each read one keyboard row whose index equals the port number. Ports
            // 12 to 31 have no read case and fall to the default 255.
            case 0: {
                value = this.keyboard.getKeyRow(0);
                break;
            }
            case 1: {
                value = this.keyboard.getKeyRow(1);
                break;
            }
            case 2: {
                value = this.keyboard.getKeyRow(2);
                break;
            }
            case 3: {
                value = this.keyboard.getKeyRow(3);
                break;
            }
            case 4: {
                value = this.keyboard.getKeyRow(4);
                break;
            }
            case 5: {
                value = this.keyboard.getKeyRow(5);
                break;
            }
            case 6: {
                value = this.keyboard.getKeyRow(6);
                break;
            }
            case 7: {
                value = this.keyboard.getKeyRow(7);
                break;
            }
            case 8: {
                value = this.keyboard.getKeyRow(8);
                break;
            }
            case 9: {
                value = this.keyboard.getKeyRow(9);
                break;
            }
            case 10: {
                value = this.keyboard.getKeyRow(10);
                break;
            }
            case 11: {
                value = this.keyboard.getKeyRow(11);
                break;
            }
            // The 32 to 47 block splits on bit 0: even ports read the cassette data byte and odd
            // ports poll its output, so 32 and 46 behave identically.
            case 32: 
            case 34: 
            case 36: 
            case 38: 
            case 40: 
            case 42: 
            case 44: 
            case 46: {
                value = this.cassette.readByte();
                break;
            }
            case 33: 
            case 35: 
            case 37: 
            case 39: 
            case 41: 
            case 43: 
            case 45: 
            case 47: {
                value = this.cassette.pollOutput();
                break;
            }
            // All 16 ports in this block return the same combined status. Because the parts are
            // ORed, 198 (binary 11000110) makes bits 1, 2, 6 and 7 read as 1 whatever the devices
            // report. A device bit can only set the remaining bits, never clear them.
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
            case 79: {
                // Fixed bits combined with the status bits of the attached devices
                value = 198 | this.bitPlaneState.state | this.printerPort.getStatus() | this.intraPredictor.getScanState();
                break;
            }
            // Same even/odd split as the cassette block, applied to 80 to 95: even ports read
            // queued bits and odd ports read an input byte.
            case 80: 
            case 82: 
            case 84: 
            case 86: 
            case 88: 
            case 90: 
            case 92: 
            case 94: {
                value = this.intraPredictor.readQueuedBits();
                break;
            }
            case 81: 
            case 83: 
            case 85: 
            case 87: 
            case 89: 
            case 91: 
            case 93: 
            case 95: {
                value = this.intraPredictor.readInputByte();
                break;
            }
            // Ports 96 to 99 and 104 have no readable device and return the all-ones byte. Port
            // 104 is writable (light pen), but reading it gives 255, not the written value.
            case 96: {
                value = 255;
                break;
            }
            case 97: {
                value = 255;
                break;
            }
            case 98: {
                value = 255;
                break;
            }
            case 99: {
                value = 255;
                break;
            }
            // Ports 100 to 103 form two identical pairs: 100 and 102 read the scroll byte, 101 and
            // 103 the scroll end byte. The write side mirrors this with setScrollStart and
            // setScrollEnd.
            case 100: {
                value = this.intraPredictor.readScrollByte();
                break;
            }
            case 101: {
                value = this.intraPredictor.readScrollEndByte();
                break;
            }
            case 102: {
                value = this.intraPredictor.readScrollByte();
                break;
            }
            case 103: {
                value = this.intraPredictor.readScrollEndByte();
                break;
            }
            case 104: {
                value = 255;
                break;
            }
            // Ports 226 and 227 read back the banked memory's fields directly, so software can
            // read the latch and bank selection that writes to these same ports set.
            case 226: {
                value = this.bankedMemory.portLatch;
                break;
            }
            case 227: {
                value = this.bankedMemory.bankSelect;
                break;
            }
            // Only element 0 of each bit-plane array is reachable through these ports, and port
            // 255, though writable, has no read case and returns 255.
            case 252: {
                value = this.bitPlaneState.frontLatch[0];
                break;
            }
            case 253: {
                value = this.bitPlaneState.backLatch[0];
                break;
            }
            case 254: {
                value = this.bitPlaneState.paletteBits[0];
                break;
            }
            // Ports 243 to 251 are grouped as unmapped and read 255, the same as the default, so
            // they behave like any port without a case.
            case 243: 
            case 244: 
            case 245: 
            case 246: 
            case 247: 
            case 248: 
            case 249: 
            case 250: 
            case 251: {
                value = 255;
                break;
            }
            // From 128 to 175 the mapper is queried only on selected ports, and every other port
            // in the range reads 255.
            case 128: {
                value = 255;
                break;
            }
            case 129: {
                value = 255;
                break;
            }
            // Read and write meanings differ here: reading 130 returns a status, while writing 130
            // sets an address. Likewise reading 134 gives the register-select status and writing
            // it goes to channel 2.
            case 130: {
                value = this.mapper.readStatus();
                break;
            }
            case 131: {
                value = 255;
                break;
            }
            case 132: {
                value = 255;
                break;
            }
            case 133: {
                value = 255;
                break;
            }
            case 134: {
                value = this.mapper.readRegSelectStatus();
                break;
            }
            case 135: {
                value = 255;
                break;
            }
            case 136: {
                value = 255;
                break;
            }
            case 137: {
                value = this.mapper.readFmStatus();
                break;
            }
            case 138: {
                value = 255;
                break;
            }
            case 139: {
                value = 255;
                break;
            }
            case 140: {
                value = 255;
                break;
            }
            case 141: {
                value = 255;
                break;
            }
            case 142: {
                value = 255;
                break;
            }
            case 143: {
                value = 255;
                break;
            }
            case 144: {
                value = 255;
                break;
            }
            case 145: {
                value = 255;
                break;
            }
            // Reading 146 gives the mapper's port U, while writing 146 goes to the IntraPredictor
            // block mode. Port U is written at 156, so a byte written there is read back from a
            // different port.
            case 146: {
                value = this.mapper.readPortU();
                break;
            }
            case 147: {
                value = 255;
                break;
            }
            case 148: {
                value = 255;
                break;
            }
            case 149: {
                value = 255;
                break;
            }
            case 150: {
                value = this.mapper.readPortV();
                break;
            }
            case 151: {
                value = 255;
                break;
            }
            case 152: {
                value = 255;
                break;
            }
            case 153: {
                value = 255;
                break;
            }
            case 154: {
                value = this.mapper.readPortW();
                break;
            }
            case 155: {
                value = 255;
                break;
            }
            case 156: {
                value = 255;
                break;
            }
            case 157: {
                value = 255;
                break;
            }
            case 158: {
                value = this.mapper.readPortX();
                break;
            }
            case 159: {
                value = 255;
                break;
            }
            case 160: {
                value = 255;
                break;
            }
            case 161: {
                value = this.mapper.readChipBStatus();
                break;
            }
            case 162: {
                value = 255;
                break;
            }
            case 163: {
                value = this.mapper.readChipCStatus();
                break;
            }
            case 164: {
                value = 255;
                break;
            }
            case 165: {
                value = this.mapper.readChipDStatus();
                break;
            }
            case 166: {
                value = 255;
                break;
            }
            case 167: {
                value = this.mapper.readChipEStatus();
                break;
            }
            // Ports 168 to 170 read three separate mapper values, while writes to the same three
            // ports set address, data and control.
            case 168: {
                value = this.mapper.readYmStatus();
                break;
            }
            case 169: {
                value = this.mapper.readYmTimer();
                break;
            }
            case 170: {
                value = this.mapper.readYmFlags();
                break;
            }
            case 171: {
                value = 255;
                break;
            }
            // Ports 172 and 173 read the two mapper timers. Writing 172 and 173 goes to
            // writeSecondChip and writePortW, not to the timers.
            case 172: {
                value = this.mapper.getTimerA();
                break;
            }
            case 173: {
                value = this.mapper.getTimerB();
                break;
            }
            case 174: {
                value = 255;
                break;
            }
            case 175: {
                value = 255;
                break;
            }
            // Any low byte not listed above, such as 176 to 225 or 255, reads as 255.
            default: {
                value = 255;
            }
        }

        return value;
    }

    /**
     * Cases return as soon as they have dispatched. A port without a case leaves the switch and
     * does nothing more, after the cycle charge has already been made.
     */
    protected final void write(int port, int value) {
        // Unlike read, the cycle charge takes no port argument, so every write costs the same
        // regardless of the port written.
        this.bankedMemory.addIoCycle();
        // The same low-byte masking as read applies, so port 0x0102 writes to port 2.
        switch(port & 255) {
            // Ports 0 and 1 write IntraPredictor registers, although reading the same ports
            // returns keyboard rows. Ports 3 to 11 have no write case and are ignored.
            case 0: {
                this.intraPredictor.setColorBase(value);
                return;
            }
            case 1: {
                this.intraPredictor.setScrollX(value);
                return;
            }
            // One write to port 2 updates two devices in order: the IntraPredictor output flags
            // first, then the PSG register selection, both with the same byte.
            case 2: {
                this.intraPredictor.setOutputFlags(value);
                this.psgDevice.selectRegister(value);
                return;
            }
            // Ports 12 to 15 reach the PSG's four write functions one per port, and reading these
            // ports returns 255.
            case 12: {
                this.psgDevice.writeCommon(value);
                return;
            }
            case 13: {
                this.psgDevice.writePortA(value);
                return;
            }
            case 14: {
                this.psgDevice.writePortB(value);
                return;
            }
            case 15: {
                this.psgDevice.writeRaw(value);
                return;
            }
            // All 16 ports 16 to 31 latch the printer data byte, with no read counterpart in this
            // range.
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
            case 31: {
                this.printerPort.setData(value);
                return;
            }
            // The cassette block keeps the same even/odd split as on read: even ports record a
            // data byte and odd ports set control bits.
            case 32: 
            case 34: 
            case 36: 
            case 38: 
            case 40: 
            case 42: 
            case 44: 
            case 46: {
                this.cassette.writeRecordByte(value);
                return;
            }
            case 33: 
            case 35: 
            case 37: 
            case 39: 
            case 41: 
            case 43: 
            case 45: 
            case 47: {
                this.cassette.setControlBits(value);
                return;
            }
            // A write to any port from 48 to 63 updates three devices, each receiving the whole
            // byte and picking out what it needs.
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: 
            case 54: 
            case 55: 
            case 56: 
            case 57: 
            case 58: 
            case 59: 
            case 60: 
            case 61: 
            case 62: 
            case 63: {
                this.cassette.setRecording(value);
                this.intraPredictor.setTiming(value);
                this.psgDevice.setRelayBank(value);
                return;
            }
            // Writes to 64 to 79 go to printer control and PSG enable. Reading the same range
            // returns the combined status byte instead.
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
            case 79: {
                this.printerPort.onControl(value);
                this.psgDevice.setEnabled(value);
                return;
            }
            // This is the write half of the 80 to 95 pair: even ports carry register data and odd
            // ports select the register.
            case 80: 
            case 82: 
            case 84: 
            case 86: 
            case 88: 
            case 90: 
            case 92: 
            case 94: {
                this.intraPredictor.writeRegisterData(value);
                return;
            }
            case 81: 
            case 83: 
            case 85: 
            case 87: 
            case 89: 
            case 91: 
            case 93: 
            case 95: {
                this.intraPredictor.writeRegisterSelect(value);
                return;
            }
            // As on read, 100 mirrors 102 and 101 mirrors 103, so either pair sets the same scroll
            // start and end.
            case 100: {
                this.intraPredictor.setScrollStart(value);
                return;
            }
            case 101: {
                this.intraPredictor.setScrollEnd(value);
                return;
            }
            case 102: {
                this.intraPredictor.setScrollStart(value);
                return;
            }
            case 103: {
                this.intraPredictor.setScrollEnd(value);
                return;
            }
            // Only the write side of port 104 reaches the light pen setter.
            case 104: {
                this.intraPredictor.setLightPenPort(value);
                return;
            }
            // Writes here change the fields that reads of 226 and 227 return. Bank selection takes
            // effect through selectBank rather than a direct field store.
            case 226: {
                this.bankedMemory.setPortBits(value);
                return;
            }
            case 227: {
                this.bankedMemory.selectBank(value);
                return;
            }
            // Port 228 sets the scan mask mode, while port 230 sets its mask value.
            case 228: {
                this.scanMask.setMode(value);
                return;
            }
            // Worked mask values: writing 1 gives 251 | 4 = 255, and writing 0 gives 251 (binary
            // 11111011), so only bit 2 ever changes and the other seven bits stay 1.
            case 230: {
                // The system controller gets the full written byte, while the scan mask gets only bit 0.
                this.memoryBus.writePortE6(value);
                // Bit 0 of the written value controls bit 2 of the mask
                this.scanMask.setMask(251 | ((value & 1) << 2));
                return;
            }
            // Writes 252 to 254 address bit-plane index 0, matching the array element that reads
            // of these ports return.
            case 252: {
                this.bitPlaneState.setFront(0, value);
                return;
            }
            case 253: {
                this.bitPlaneState.setBack(0, value);
                return;
            }
            case 254: {
                this.bitPlaneState.setColor(0, value);
                return;
            }
            // Port 255 is write-only. It applies a mask to plane 0, and reading it falls to the
            // default 255.
            case 255: {
                this.bitPlaneState.applyMask(0, value);
                return;
            }
            // Explicit empty cases like 128 and 138 to 143 behave the same as ports with no case
            // at all: the byte is dropped.
            case 128: {
                return;
            }
            // From 129 to 137 each port goes to its own mapper setter, and port 144, having no
            // case, is silently dropped.
            case 129: {
                this.mapper.setRegSelect(value);
                return;
            }
            case 130: {
                this.mapper.writeAddress(value);
                return;
            }
            case 131: {
                this.mapper.writeData(value);
                return;
            }
            case 132: {
                this.mapper.writeNoiseCtrl(value);
                return;
            }
            case 133: {
                this.mapper.writeChannel1Reg(value);
                return;
            }
            case 134: {
                this.mapper.writeChannel2Reg(value);
                return;
            }
            case 135: {
                this.mapper.writeChannel3Reg(value);
                return;
            }
            case 136: {
                this.mapper.writeFmAddress(value);
                return;
            }
            case 137: {
                this.mapper.writeFmData(value);
                return;
            }
            case 138: {
                return;
            }
            case 139: {
                return;
            }
            case 140: {
                return;
            }
            case 141: {
                return;
            }
            case 142: {
                return;
            }
            case 143: {
                return;
            }
            // Ports 145 and 146 leave the mapper range and go to the IntraPredictor, which also
            // receives ports 0 to 2 and 80 to 104.
            case 145: {
                this.intraPredictor.setPendingColor(value);
                return;
            }
            case 146: {
                this.intraPredictor.setBlockMode(value);
                return;
            }
            // Port 147 calls a static IntraPredictor method and ignores the written byte.
            case 147: {
                IntraPredictor.noop();
                return;
            }
            // Between 148 and 159 the even ports from 150 on and the odd ports 149 and below are
            // wired, while 151, 153, 155, 157 and 159 drop the byte.
            case 148: {
                this.mapper.writePortP(value);
                return;
            }
            case 149: {
                this.mapper.writePortQ(value);
                return;
            }
            case 150: {
                this.mapper.writePortR(value);
                return;
            }
            case 151: {
                return;
            }
            case 152: {
                this.mapper.writePortS(value);
                return;
            }
            case 153: {
                return;
            }
            case 154: {
                this.mapper.writePortT(value);
                return;
            }
            case 155: {
                return;
            }
            case 156: {
                this.mapper.writePortU(value);
                return;
            }
            case 157: {
                return;
            }
            case 158: {
                this.mapper.writePortV(value);
                return;
            }
            case 159: {
                return;
            }
            // Ports 160 to 167 form four address/data pairs: the even port writes a chip's address
            // and the following odd port its data.
            case 160: {
                this.mapper.writeChipAAddress(value);
                return;
            }
            case 161: {
                this.mapper.writeChipAData(value);
                return;
            }
            case 162: {
                this.mapper.writeChipBAddress(value);
                return;
            }
            case 163: {
                this.mapper.writeChipBData(value);
                return;
            }
            case 164: {
                this.mapper.writeChipCAddress(value);
                return;
            }
            case 165: {
                this.mapper.writeChipCData(value);
                return;
            }
            case 166: {
                this.mapper.writeChipDAddress(value);
                return;
            }
            case 167: {
                this.mapper.writeChipDData(value);
                return;
            }
            // Ports 168 to 170 write the address, data and control of one more mapper target, and
            // 171 is dropped.
            case 168: {
                this.mapper.writeYmAddress(value);
                return;
            }
            case 169: {
                this.mapper.writeYmData(value);
                return;
            }
            case 170: {
                this.mapper.writeYmControl(value);
                return;
            }
            case 171: {
                return;
            }
            // 172 and 175 go to separate first and second chip writers, 173 writes port W, and 174
            // is dropped.
            case 172: {
                this.mapper.writeSecondChip(value);
                return;
            }
            case 173: {
                this.mapper.writePortW(value);
                return;
            }
            case 174: {
                return;
            }
            case 175: {
                this.mapper.writeFirstChip(value);
                return;
            }
            // Ports 196 to 199 write the three tone values and the noise mode in that order.
            case 196: {
                this.mapper.writeToneA(value);
                return;
            }
            case 197: {
                this.mapper.writeToneB(value);
                return;
            }
            case 198: {
                this.mapper.writeToneC(value);
                return;
            }
            case 199: {
                this.mapper.writeNoiseMode(value);
                return;
            }
            // Ports 200 to 215 are all accepted and dropped except 209, and anything above 215 or
            // otherwise unlisted also has no effect.
            case 200: {
                return;
            }
            case 201: {
                return;
            }
            case 202: {
                return;
            }
            case 203: {
                return;
            }
            case 204: {
                return;
            }
            case 205: {
                return;
            }
            case 206: {
                return;
            }
            case 207: {
                return;
            }
            case 208: {
                return;
            }
            // Port 209 is the only active port in the 200 to 215 block and writes the mapper's
            // port X, which reads return at port 158.
            case 209: {
                this.mapper.writePortX(value);
                return;
            }
            case 210: {
                return;
            }
            case 211: {
                return;
            }
            case 212: {
                return;
            }
            case 213: {
                return;
            }
            case 214: {
                return;
            }
            case 215: {
                return;
            }
        }
    }
}

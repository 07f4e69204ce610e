/*
 * Decodes I/O port reads and writes handed down by IoBusBase and forwards each to one of the
 * devices passed to the constructor or to the inherited mapper. Only the low eight bits of the
 * port select a target. Many devices answer on a whole block of ports, split either by even versus
 * odd address or across a full sixteen-port range. Every access first charges timing to the banked
 * memory before the switch runs: reads through addAccessCycles with the port, and writes through
 * addIoCycle. Reads of unlisted ports return 0xFF, while writes to unlisted ports are dropped
 * after that charge.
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
 * The class and both hooks are final, so the two switches below are the complete port map for this
 * bus and a subclass cannot reroute a port.
 */
public final class OpcodeAccessor extends IoBusBase {

    /**
     * Device references are assigned only in the constructor and never replaced, so each port
     * keeps reaching the same instance for the life of the bus. None is checked for null. memory
     * is touched on every access, so a null memory fails on the first port access, while any other
     * null fails only when one of its ports is used.
     */
    private MemoryBus sys;
    private ScanMask irq;
    private BankedMemory memory;
    private CrtController crt;
    private PsgDevice psg;
    private KeyboardEmulator keyboard;
    private PrinterPort printer;
    private CassetteTapeController cassette;
    private BitPlaneState ppi;

    /**
     * Stores the nine devices as given, with no validation. The mapper used by ports 0x80 to 0xD1
     * is not among them and comes from IoBusBase.
     */
    public OpcodeAccessor(
            MemoryBus sys,
            ScanMask irq,
            BankedMemory memory,
            CrtController crt,
            PsgDevice psg,
            KeyboardEmulator keyboard,
            PrinterPort printer,
            CassetteTapeController cassette,
            BitPlaneState ppi
    ) {
        this.sys = sys;
        this.irq = irq;
        this.memory = memory;
        this.crt = crt;
        this.psg = psg;
        this.keyboard = keyboard;
        this.printer = printer;
        this.cassette = cassette;
        this.ppi = ppi;
    }

    @Override
    protected final int read(final int port) {
        // The cycle charge runs before decoding and receives the full port value, including any
        // bits above the low byte that the switch then discards.
        memory.addAccessCycles(port);

        // Masking with 0xFF means a port of 0x1234 decodes as 0x34.
        switch (port & 0xFF) {
            // Ports 0x00 to 0x0B read keyboard rows, with the row index equal to the port number;
            // for example, port 0x0A reads row 10. Ports 0x0C to 0x1F are not listed and read as
            // 0xFF.
            case 0x00: return keyboard.getKeyRow(0);
            case 0x01: return keyboard.getKeyRow(1);
            case 0x02: return keyboard.getKeyRow(2);
            case 0x03: return keyboard.getKeyRow(3);
            case 0x04: return keyboard.getKeyRow(4);
            case 0x05: return keyboard.getKeyRow(5);
            case 0x06: return keyboard.getKeyRow(6);
            case 0x07: return keyboard.getKeyRow(7);
            case 0x08: return keyboard.getKeyRow(8);
            case 0x09: return keyboard.getKeyRow(9);
            case 0x0A: return keyboard.getKeyRow(10);
            case 0x0B: return keyboard.getKeyRow(11);

            // Cassette ports pair up by parity, so within 0x20 to 0x2F only bit 0 of the port
            // matters. Even ports read the data byte and odd ports poll the output side, and
            // writes use the same split.
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                return cassette.readByte();

            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                return cassette.pollOutput();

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
                // Ports 0x40 through 0x4F all return the same status byte. Bits 0xC6 are always
                // set, and the other bits come from ppi.state, the printer status and the scan
                // state ORed together. For example, if all three sources are 0x01, the result is
                // 0xC7.
                return 0xC6 | ppi.state | printer.getStatus() | crt.getScanState();

            // The CRT block also splits by parity: even ports read queued bits and odd ports read
            // an input byte. Writes to the same ports go to register data and register select
            // instead.
            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                return crt.readQueuedBits();

            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                return crt.readInputByte();

            // Ports 0x60 to 0x63 and 0x68 read back as 0xFF, though 0x68 still accepts writes for
            // the light pen port.
            case 0x60: return 0xff;
            case 0x61: return 0xff;
            case 0x62: return 0xff;
            case 0x63: return 0xff;

            // Ports 0x64 and 0x66 are aliases, as are 0x65 and 0x67, so either port of a pair
            // reaches the same scroll read.
            case 0x64:
                return crt.readScrollByte();

            case 0x65:
                return crt.readScrollEndByte();

            case 0x66:
                return crt.readScrollByte();

            case 0x67:
                return crt.readScrollEndByte();

            case 0x68:
                return 0xff;

            // From 0x80 to 0xAF each port is listed, and those without a mapper read give 0xFF,
            // just as the default would. Reads and writes at the same port often reach different
            // mapper methods; for example, 0x82 reads readStatus but writes writeAddress, so the
            // two switches must be changed separately.
            case 0x80: return 0xff;
            case 0x81: return 0xff;
            case 0x82: return this.mapper.readStatus();
            case 0x83: return 0xff;
            case 0x84: return 0xff;
            case 0x85: return 0xff;
            case 0x86: return this.mapper.readRegSelectStatus();
            case 0x87: return 0xff;
            case 0x88: return 0xff;
            case 0x89: return this.mapper.readFmStatus();
            case 0x8A: return 0xff;
            case 0x8B: return 0xff;
            case 0x8C: return 0xff;
            case 0x8D: return 0xff;
            case 0x8E: return 0xff;
            case 0x8F: return 0xff;
            case 0x90: return 0xff;
            case 0x91: return 0xff;
            case 0x92: return this.mapper.readPortU();
            case 0x93: return 0xff;
            case 0x94: return 0xff;
            case 0x95: return 0xff;
            case 0x96: return this.mapper.readPortV();
            case 0x97: return 0xff;
            case 0x98: return 0xff;
            case 0x99: return 0xff;
            case 0x9A: return this.mapper.readPortW();
            case 0x9B: return 0xff;
            case 0x9C: return 0xff;
            case 0x9D: return 0xff;
            case 0x9E: return this.mapper.readPortX();
            case 0x9F: return 0xff;
            case 0xA0: return 0xff;
            case 0xA1: return this.mapper.readChipBStatus();
            case 0xA2: return 0xff;
            case 0xA3: return this.mapper.readChipCStatus();
            case 0xA4: return 0xff;
            case 0xA5: return this.mapper.readChipDStatus();
            case 0xA6: return 0xff;
            case 0xA7: return this.mapper.readChipEStatus();
            // 0xA8 to 0xAA read status, timer and flags, and 0xAC and 0xAD return timer A and
            // timer B. 0xAB, 0xAE and 0xAF read as 0xFF.
            case 0xA8: return this.mapper.readYmStatus();
            case 0xA9: return this.mapper.readYmTimer();
            case 0xAA: return this.mapper.readYmFlags();
            case 0xAB: return 0xff;
            case 0xAC: return this.mapper.getTimerA();
            case 0xAD: return this.mapper.getTimerB();
            case 0xAE: return 0xff;
            case 0xAF: return 0xff;
            // These read the memory fields directly. Writes to the same ports go through
            // setPortBits and selectBank instead.
            case 0xE2: return memory.portLatch;
            case 0xE3: return memory.bankSelect;
            // Ports 0xF3 to 0xFB are listed only to return 0xFF, the same value the default branch
            // gives.
            case 0xF3: return 0xff;
            case 0xF4: return 0xff;
            case 0xF5: return 0xff;
            case 0xF6: return 0xff;
            case 0xF7: return 0xff;
            case 0xF8: return 0xff;
            case 0xF9: return 0xff;
            case 0xFA: return 0xff;
            case 0xFB: return 0xff;
            // Reads of 0xFC to 0xFE return entry 0 of the matching ppi array. That is the
            // same slot that writes to these ports set through setFront, setBack and setColor with
            // index 0.
            case 0xFC: return ppi.frontLatch[0];
            case 0xFD: return ppi.backLatch[0];
            case 0xFE: return ppi.paletteBits[0];

            // Any port not listed reads as 0xFF, including 0xE4, 0xE6 and 0xFF, which do accept
            // writes.
            default:
                return 0xff;
        }
    }

    @Override
    protected final void write(final int port, final int value) {
        // Unlike read, the cycle charge here is not given the port.
        memory.addIoCycle();

        // With no default branch, writes to unlisted ports such as 0x03 to 0x0B or 0x60 to 0x63
        // change nothing beyond the cycle charge.
        switch (port & 0xFF) {
            case 0x00:
                crt.setColorBase(value);
                break;

            case 0x01:
                crt.setScrollX(value);
                break;

            // One write to 0x02 changes two devices: the same value goes to the CRT output flags
            // and then to the PSG register select.
            case 0x02:
                crt.setOutputFlags(value);
                psg.selectRegister(value);
                break;

            // 0x0C to 0x0F are write-only PSG ports, and reading any of them returns 0xFF through
            // the default branch.
            case 0x0C:
                psg.writeCommon(value);
                break;

            case 0x0D:
                psg.writePortA(value);
                break;

            case 0x0E:
                psg.writePortB(value);
                break;

            case 0x0F:
                psg.writeRaw(value);
                break;

            // Any port from 0x10 to 0x1F sets the same printer data, so the low nibble of the port
            // is ignored.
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
                printer.setData(value);
                break;

            // Write side of the cassette block: even ports record a byte and odd ports set control
            // bits.
            case 0x20:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x28:
            case 0x2A:
            case 0x2C:
            case 0x2E:
                cassette.writeRecordByte(value);
                break;

            case 0x21:
            case 0x23:
            case 0x25:
            case 0x27:
            case 0x29:
            case 0x2B:
            case 0x2D:
            case 0x2F:
                cassette.setControlBits(value);
                break;

            // All sixteen ports from 0x30 to 0x3F send the same value to three devices in the
            // fixed order cassette, CRT, PSG. Reads from this range return 0xFF.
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
                cassette.setRecording(value);
                crt.setTiming(value);
                psg.setRelayBank(value);
                break;

            // Ports 0x40 to 0x4F notify the printer, the frame logic and the sound control with the
            // same value. Reads from this range return the combined status instead.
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
                printer.onControl(value);
                crt.onFrame(value);
                psg.setEnabled(value);
                break;

            case 0x50:
            case 0x52:
            case 0x54:
            case 0x56:
            case 0x58:
            case 0x5A:
            case 0x5C:
            case 0x5E:
                crt.writeRegisterData(value);
                break;

            case 0x51:
            case 0x53:
            case 0x55:
            case 0x57:
            case 0x59:
            case 0x5B:
            case 0x5D:
            case 0x5F:
                crt.writeRegisterSelect(value);
                break;

            // Scroll start and end are written through the same aliased pairs that read them back.
            case 0x64:
            case 0x66:
                crt.setScrollStart(value);
                break;

            case 0x65:
            case 0x67:
                crt.setScrollEnd(value);
                break;

            case 0x68:
                crt.setLightPenPort(value);
                break;

            // Mapper writes are sparse. Ports such as 0x80, 0x8A to 0x8F, 0x93 and 0x97 have no
            // case, so writes to them are ignored, even where a read case exists.
            case 0x81: this.mapper.setRegSelect(value); break;
            case 0x82: this.mapper.writeAddress(value); break;
            case 0x83: this.mapper.writeData(value); break;
            case 0x84: this.mapper.writeNoiseCtrl(value); break;
            case 0x85: this.mapper.writeChannel1Reg(value); break;
            case 0x86: this.mapper.writeChannel2Reg(value); break;
            case 0x87: this.mapper.writeChannel3Reg(value); break;
            case 0x88: this.mapper.writeFmAddress(value); break;
            case 0x89: this.mapper.writeFmData(value); break;
            case 0x90: this.mapper.writePortM(value); break;
            case 0x91: this.mapper.writePortN(value); break;
            case 0x92: this.mapper.writePortO(value); break;
            case 0x94: this.mapper.writePortP(value); break;
            case 0x95: this.mapper.writePortQ(value); break;
            case 0x96: this.mapper.writePortR(value); break;
            case 0x98: this.mapper.writePortS(value); break;
            case 0x9A: this.mapper.writePortT(value); break;
            case 0x9C: this.mapper.writePortU(value); break;
            case 0x9E: this.mapper.writePortV(value); break;
            case 0xA0: this.mapper.writeChipAAddress(value); break;
            case 0xA1: this.mapper.writeChipAData(value); break;
            case 0xA2: this.mapper.writeChipBAddress(value); break;
            case 0xA3: this.mapper.writeChipBData(value); break;
            case 0xA4: this.mapper.writeChipCAddress(value); break;
            case 0xA5: this.mapper.writeChipCData(value); break;
            case 0xA6: this.mapper.writeChipDAddress(value); break;
            case 0xA7: this.mapper.writeChipDData(value); break;
            case 0xA8: this.mapper.writeYmAddress(value); break;
            case 0xA9: this.mapper.writeYmData(value); break;
            case 0xAA: this.mapper.writeYmControl(value); break;
            case 0xAC: this.mapper.writeSecondChip(value); break;
            case 0xAD: this.mapper.writePortW(value); break;
            case 0xAF: this.mapper.writeFirstChip(value); break;
            // Ports 0xC4 to 0xC7 and 0xD1 are write-only mapper ports with no read case, so
            // reading them gives 0xFF.
            case 0xC4: this.mapper.writeToneA(value); break;
            case 0xC5: this.mapper.writeToneB(value); break;
            case 0xC6: this.mapper.writeToneC(value); break;
            case 0xC7: this.mapper.writeNoiseMode(value); break;
            case 0xD1: this.mapper.writePortX(value); break;
            case 0xE2:
                memory.setPortBits(value);
                break;
            case 0xE3:
                memory.selectBank(value);
                break;
            // 0xE4 sets the interrupt mode on the ScanMask and has no read counterpart.
            case 0xE4:
                irq.setMode(value);
                break;

            case 0xE6:
                // The full value reaches sys first, and only then is the irq mask rebuilt from bit
                // 0. For example, value 0x03 gives mask 0xFF, and value 0x02 gives 0xFB.
                sys.writePortE6(value);
                // bit 0 of the value drives bit 2 of the mask, all other bits stay set
                irq.setMask(0xFB | ((value & 1) << 2));
                break;

            // Writes to 0xFC through 0xFF all target entry 0 of the ppi. 0xFF applies a mask and,
            // unlike the other three, has no matching read case.
            case 0xFC:
                ppi.setFront(0, value);
                break;

            case 0xFD:
                ppi.setBack(0, value);
                break;

            case 0xFE:
                ppi.setColor(0, value);
                break;

            case 0xFF:
                ppi.applyMask(0, value);
                break;
        }
    }
}

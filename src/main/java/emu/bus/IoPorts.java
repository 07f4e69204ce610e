/*
 * Decodes the machine's Z80-style IN and OUT port accesses and forwards each one to the device
 * object that owns that port. Each access first adds a cycle count on the gate array, then
 * switches on the low byte of the port number. Some ports read or change gate-array fields
 * directly, such as the window, ROM-view, bank and ALU masks. Others fan one written byte out to
 * several devices. Port 0x33 keeps state across writes: it changes the ROM view only on a mode
 * change, and it can raise an OPN interrupt when the interrupt is re-armed.
 */
package emu.bus;

import hal8999.j80.audio.BitPlaneState;
import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.KanjiRom;
import hal8999.j80.audio.KeyboardEmulator;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.audio.PrinterPort;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.SoundDevice;
import hal8999.j80.audio.engine.voice.OpnDevice;
import hal8999.j80.memory.GateArray;
import hal8999.j80.render.TileRenderer4;

/**
 * IoBusBase implementation that decodes the machine's I/O ports.
 *
 * <p>Several ports in the 0x80-0xD7 range are forwarded to the {@link SoundDevice}
 * mapper held by the base class.
 */
public final class IoPorts extends IoBusBase {
    /**
     * Only the constructor assigns these collaborators, and the shown code never reassigns them,
     * so each port always talks to the same device instance.
     */
    private MemoryBus sys;
    private ScanMask irq;
    private GateArray memory;
    private TileRenderer4 tileRenderer;
    private OpnDevice soundChannels;
    private KeyboardEmulator keyboard;
    private PrinterPort printer;
    private CassetteTapeController cassette;
    private KanjiRom kanji;
    private BitPlaneState ppi;

    /**
     * The constructor does not check for nulls; a null collaborator only throws a
     * NullPointerException when a port that uses it is first accessed.
     */
    public IoPorts(MemoryBus sys,
                   ScanMask irq,
                   GateArray memory,
                   TileRenderer4 tileRenderer,
                   OpnDevice soundChannels,
                   KeyboardEmulator keyboard,
                   PrinterPort printer,
                   CassetteTapeController cassette,
                   KanjiRom kanji,
                   BitPlaneState ppi) {
        this.sys = sys;
        this.irq = irq;
        this.memory = memory;
        this.tileRenderer = tileRenderer;
        this.soundChannels = soundChannels;
        this.keyboard = keyboard;
        this.printer = printer;
        this.cassette = cassette;
        this.kanji = kanji;
        this.ppi = ppi;
    }

    /**
     * Handles an IN from the given port; unmapped ports read as 255.
     */
    @Override
    protected final int read(int port) {
        // A bus cycle is counted before decoding, so unmapped ports that read as 255 still cost a
        // cycle.
        memory.addBusCycle();
        // Only the low eight bits are decoded, so the upper address byte is ignored; for example
        // port 0x1A40 is handled as 0x40.
        switch (port & 0xFF) {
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
            case 0x20: return cassette.readByte();
            case 0x21: return cassette.pollOutput();
            case 0x30: return sys.readPort30();
            // This returns the last value written to port 0x33 with bits 0 and 5 cleared.
            // windowSelect keeps the 220 mask bits, and phase supplies bit 1; for example, writing
            // 0xFF reads back as 220 | 2 = 222.
            case 0x33: return memory.windowSelect | soundChannels.phase;
            // Bits 7, 6, 2 and 1 (198) are forced high, and the PPI, printer and renderer bits are
            // ORed on top, so a device cannot clear them.
            case 0x40: return 198 | ppi.state | printer.getStatus() | tileRenderer.getScanState();
            case 0x41: return 255;
            case 0x42: return 255;
            case 0x43: return 255;
            case 0x44: return soundChannels.opn.getStatus();
            case 0x45: return soundChannels.opn.readPsgOutput();
            case 0x46: return 255;
            case 0x47: return 255;
            case 0x48: case 0x49: case 0x4A: case 0x4B:
            case 0x4C: case 0x4D: case 0x4E: case 0x4F: return 255;
            case 0x50: return tileRenderer.readQueuedBits();
            case 0x51: return tileRenderer.readInputByte();
            case 0x5C: return memory.ctrl;
            case 0x60: return 255;
            case 0x61: return 255;
            case 0x62: return 255;
            case 0x63: return 255;
            // Ports 0x66 and 0x67 mirror 0x64 and 0x65 on reads, and the same pairing holds on
            // writes.
            case 0x64: return tileRenderer.readScrollByte();
            case 0x65: return tileRenderer.readScrollEndByte();
            case 0x66: return tileRenderer.readScrollByte();
            case 0x67: return tileRenderer.readScrollEndByte();
            case 0x68: return 255;
            // A write to port 0x71 sets altBank to 3 when bit 0 is clear, so this read returns 254
            // after that write and 255 after a write with bit 0 set.
            case 0x71: return memory.altBank == 3 ? 254 : 255;
            case 0x80: return 255;
            case 0x81: return 255;
            // Inside 0x80-0xAF only the listed ports reach the base-class mapper; the ports
            // between them read as 255 without touching it.
            case 0x82: return mapper.readStatus();
            case 0x83: return 255;
            case 0x84: return 255;
            case 0x85: return 255;
            case 0x86: return mapper.readRegSelectStatus();
            case 0x87: return 255;
            case 0x88: return 255;
            case 0x89: return mapper.readFmStatus();
            case 0x8A: return 255;
            case 0x8B: return 255;
            case 0x8C: return 255;
            case 0x8D: return 255;
            case 0x8E: return 255;
            case 0x8F: return 255;
            case 0x90: return 255;
            case 0x91: return 255;
            case 0x92: return mapper.readPortU();
            case 0x93: return 255;
            case 0x94: return 255;
            case 0x95: return 255;
            case 0x96: return mapper.readPortV();
            case 0x97: return 255;
            case 0x98: return 255;
            case 0x99: return 255;
            case 0x9A: return mapper.readPortW();
            case 0x9B: return 255;
            case 0x9C: return 255;
            case 0x9D: return 255;
            case 0x9E: return mapper.readPortX();
            case 0x9F: return 255;
            case 0xA0: return 255;
            case 0xA1: return mapper.readChipBStatus();
            case 0xA2: return 255;
            case 0xA3: return mapper.readChipCStatus();
            case 0xA4: return 255;
            case 0xA5: return mapper.readChipDStatus();
            case 0xA6: return 255;
            case 0xA7: return mapper.readChipEStatus();
            case 0xA8: return mapper.readYmStatus();
            case 0xA9: return mapper.readYmTimer();
            case 0xAA: return mapper.readYmFlags();
            case 0xAB: return 255;
            case 0xAC: return mapper.getTimerA();
            case 0xAD: return mapper.getTimerB();
            case 0xAE: return 255;
            case 0xAF: return 255;
            case 0xE2: return memory.portLatch;
            case 0xE3: return memory.bankSelect;
            case 0xE8: return kanji.getFirstByte();
            case 0xE9: return kanji.getSecondByte();
            case 0xF3: return 255;
            case 0xF4: return 255;
            case 0xF5: return 255;
            case 0xF6: return 255;
            case 0xF7: return 255;
            case 0xF8: return 255;
            case 0xF9: return 255;
            case 0xFA: return 255;
            case 0xFB: return 255;
            // Ports 0xFC-0xFE read only element 0 of each PPI array, and the writes at 0xFC-0xFF
            // also pass index 0.
            case 0xFC: return ppi.frontLatch[0];
            case 0xFD: return ppi.backLatch[0];
            case 0xFE: return ppi.paletteBits[0];
            // Ports with no case here, such as 0x10 or 0xE4, can be written but read back as 255.
            default: return 255;
        }
    }

    /**
     * Handles an OUT to the given port; unmapped ports are ignored.
     */
    @Override
    protected final void write(int port, int val) {
        // Writes count an I/O cycle rather than a bus cycle, and the count is added even for
        // ignored ports.
        memory.addIoCycle();
        switch (port & 0xFF) {
            case 0x10: printer.setData(val); break;
            case 0x20: cassette.writeRecordByte(val); break;
            case 0x21: cassette.setControlBits(val); break;
            // The same byte goes to the cassette, the renderer and the sound relay bank in that
            // order; each device takes the bits it needs.
            case 0x30: cassette.setRecording(val); tileRenderer.setTiming(val); soundChannels.setRelayBank(val); break;
            case 0x31: memory.setControl(val); tileRenderer.setControl(val); break;
            case 0x33: {
                // Bits 0, 1 and 5 are left out of windowSelect. Bit 1 is stored separately as
                // phase below, while bit 6 also becomes aluEnabled and bit 7 sets the mode.
                memory.windowSelect = val & 220;
                memory.aluEnabled = (val & 64) == 64;
                // Bit 7 shifted right by six gives mode 0 or 2; for example 0x80 gives 128 >>> 6 =
                // 2. Port 0x71 relies on that value when it tests for mode 2.
                int newMode = (val & 128) >>> 6;
                // The ROM view is re-pointed only when the mode actually changes. Mode 0 uses
                // romSelect, and any other mode uses altBank.
                if (newMode != memory.mode) {
                    memory.mode = newMode;
                    memory.romView = memory.mode == 0 ? memory.romBanks[memory.romSelect] : memory.romBanks[memory.altBank];
                }
                tileRenderer.writeControl(val);
                // prevPhase holds the previous irqArmed value, not the previous phase bits.
                // Writing phase = 0 arms the interrupt, and phase = 2 disarms it.
                boolean prevPhase = soundChannels.irqArmed;
                soundChannels.phase = val & 2;
                soundChannels.irqArmed = soundChannels.phase == 0;
                // Re-enabling the interrupt while the OPN is signalling raises it at once
                if (!prevPhase && soundChannels.irqArmed && soundChannels.opn.hasIrq()) {
                    soundChannels.irq.setFlag(4);
                }
                break;
            }
            case 0x34: {
                // Each byte lane of the 24-bit masks is set by two bits of val: 68 (bits 6 and 2)
                // drives 0xFF0000, 34 drives 0x00FF00, and 17 drives 0x0000FF. Neither bit set
                // sends the lane to aluClearMask, only the low bit to mask1, only the high bit to
                // mask2, and both to aluPassMask. So each lane lands in exactly one mask. Example:
                // val 71 puts 0xFF0000 in aluPassMask and 0x00FFFF in mask1.
                boolean gl0 = (val & 68) == 0;
                boolean gl2 = (val & 34) == 0;
                boolean gl4 = (val & 17) == 0;
                memory.aluClearMask = (gl0 ? 16711680 : 0) | (gl2 ? 65280 : 0) | (gl4 ? 255 : 0);
                memory.mask1 = ((val & 68) == 4 ? 16711680 : 0) | ((val & 34) == 2 ? 65280 : 0) | ((val & 17) == 1 ? 255 : 0);
                memory.mask2 = ((val & 68) == 64 ? 16711680 : 0) | ((val & 34) == 32 ? 65280 : 0) | ((val & 17) == 16 ? 255 : 0);
                memory.aluPassMask = ((val & 68) == 68 ? 16711680 : 0) | ((val & 34) == 34 ? 65280 : 0) | ((val & 17) == 17 ? 255 : 0);
                break;
            }
            case 0x35:
                // In aluCompare a lane is selected when its bit is clear. For example, val 5
                // leaves only bit 1 clear, so aluCompare is 65280. aluOp keeps bits 4 and 5 in
                // place, giving 0, 16, 32 or 48.
                memory.aluGvram = (val & 128) == 128;
                memory.aluOp = val & 48;
                memory.aluCompare = ((val & 4) == 0 ? 16711680 : 0) | ((val & 2) == 0 ? 65280 : 0) | ((val & 1) == 0 ? 255 : 0);
                break;
            case 0x40: printer.onControl(val); soundChannels.setEnabled(val); break;
            case 0x44: soundChannels.opn.selectRegister(val); break;
            case 0x45: soundChannels.opn.writeData(val); break;
            case 0x50: tileRenderer.writeRegisterData(val); break;
            case 0x51: tileRenderer.writeRegisterSelect(val); break;
            case 0x53: tileRenderer.writeScrollFlags(val); break;
            case 0x54: tileRenderer.writePalette(0, val); break;
            case 0x55: tileRenderer.writePalette(1, val); break;
            case 0x56: tileRenderer.writePalette(2, val); break;
            case 0x57: tileRenderer.writePalette(3, val); break;
            case 0x58: tileRenderer.writePalette(4, val); break;
            case 0x59: tileRenderer.writePalette(5, val); break;
            case 0x5A: tileRenderer.writePalette(6, val); break;
            case 0x5B: tileRenderer.writePalette(7, val); break;
            case 0x5C: case 0x5D: case 0x5E: {
                // The window channel comes from the port's low two bits. For example port 0x5D
                // gives channel 1, windowShift 8, windowMask ~0xFF00 and ctrl 248 | 2 = 250, which
                // is the value port 0x5C later reads back.
                int channel = port & 3;
                memory.windowShift = channel << 3;
                memory.windowMask = ~(255 << memory.windowShift);
                memory.ctrl = 248 | (1 << channel);
                memory.gvramWindow = true;
                tileRenderer.pause();
                break;
            }
            // Port 0x5F undoes 0x5C-0x5E: it resets the window through the gate array and lifts
            // the renderer pause.
            case 0x5F: memory.resetWindow(); tileRenderer.disablePause(); break;
            case 0x64: tileRenderer.setScrollStart(val); break;
            case 0x65: tileRenderer.setScrollEnd(val); break;
            case 0x66: tileRenderer.setScrollStart(val); break;
            case 0x67: tileRenderer.setScrollEnd(val); break;
            case 0x68: tileRenderer.setLightPenPort(val); break;
            case 0x71:
                // altBank becomes 3 or 2. The ROM view follows at once only in mode 2; in mode 0
                // the new bank takes effect when port 0x33 next switches the mode to 2.
                memory.altBank = 3 - (val & 1);
                if (memory.mode == 2) {
                    memory.romView = memory.romBanks[memory.altBank];
                }
                break;
            // The mapper write ports do not match its read ports one for one; for example 0x92
            // reads through readPortU but writes through writePortO. Mapper ports not listed, such
            // as 0x93, are ignored.
            case 0x81: mapper.setRegSelect(val); break;
            case 0x82: mapper.writeAddress(val); break;
            case 0x83: mapper.writeData(val); break;
            case 0x84: mapper.writeNoiseCtrl(val); break;
            case 0x85: mapper.writeChannel1Reg(val); break;
            case 0x86: mapper.writeChannel2Reg(val); break;
            case 0x87: mapper.writeChannel3Reg(val); break;
            case 0x88: mapper.writeFmAddress(val); break;
            case 0x89: mapper.writeFmData(val); break;
            case 0x90: mapper.writePortM(val); break;
            case 0x91: mapper.writePortN(val); break;
            case 0x92: mapper.writePortO(val); break;
            case 0x94: mapper.writePortP(val); break;
            case 0x95: mapper.writePortQ(val); break;
            case 0x96: mapper.writePortR(val); break;
            case 0x98: mapper.writePortS(val); break;
            case 0x9A: mapper.writePortT(val); break;
            case 0x9C: mapper.writePortU(val); break;
            case 0x9E: mapper.writePortV(val); break;
            case 0xA0: mapper.writeChipAAddress(val); break;
            case 0xA1: mapper.writeChipAData(val); break;
            case 0xA2: mapper.writeChipBAddress(val); break;
            case 0xA3: mapper.writeChipBData(val); break;
            case 0xA4: mapper.writeChipCAddress(val); break;
            case 0xA5: mapper.writeChipCData(val); break;
            case 0xA6: mapper.writeChipDAddress(val); break;
            case 0xA7: mapper.writeChipDData(val); break;
            case 0xA8: mapper.writeYmAddress(val); break;
            case 0xA9: mapper.writeYmData(val); break;
            case 0xAA: mapper.writeYmControl(val); break;
            case 0xAC: mapper.writeSecondChip(val); break;
            case 0xAD: mapper.writePortW(val); break;
            case 0xAF: mapper.writeFirstChip(val); break;
            case 0xC4: mapper.writeToneA(val); break;
            case 0xC5: mapper.writeToneB(val); break;
            case 0xC6: mapper.writeToneC(val); break;
            case 0xC7: mapper.writeNoiseMode(val); break;
            case 0xD1: mapper.writePortX(val); break;
            case 0xE2: memory.setPortBits(val); break;
            case 0xE3: memory.selectBank(val); break;
            case 0xE4: irq.setMode(val); break;
            // The interrupt mask keeps bits 0 and 3-7 set (249), moves val bit 0 to mask bit 2,
            // and keeps val bit 1 in place. For example, val 1 gives 253, val 3 gives 255 and val
            // 0 gives 249.
            case 0xE6: sys.writePortE6(val); tileRenderer.setIrqFlag(val); irq.setMask(249 | ((val & 1) << 2) | (val & 2)); break;
            case 0xE8: kanji.setCodeLow(val); break;
            case 0xE9: kanji.setCodeHigh(val); break;
            // Ports 0xEA and 0xEB ignore the written value; only which of the two ports is written
            // chooses the latch flag.
            case 0xEA: kanji.latch(true); break;
            case 0xEB: kanji.latch(false); break;
            case 0xEC: kanji.setSecondLow(val); break;
            case 0xFC: ppi.setFront(0, val); break;
            case 0xFD: ppi.setBack(0, val); break;
            case 0xFE: ppi.setColor(0, val); break;
            // Port 0xFF has a write action but no read case, so reading it returns 255.
            case 0xFF: ppi.applyMask(0, val); break;
        }
    }
}

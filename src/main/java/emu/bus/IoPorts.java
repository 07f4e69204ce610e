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
    private MemoryBus clock;
    private ScanMask dmaController;
    private GateArray lcdState;
    private TileRenderer4 tileRenderer;
    private OpnDevice soundChannels;
    private KeyboardEmulator joypad;
    private PrinterPort soundController;
    private CassetteTapeController timerUnit;
    private KanjiRom serialPort;
    private BitPlaneState bankController;

    public IoPorts(MemoryBus memBus,
                   ScanMask dmaController,
                   GateArray lcdState,
                   TileRenderer4 tileRenderer,
                   OpnDevice soundChannels,
                   KeyboardEmulator joypad,
                   PrinterPort soundCtrl,
                   CassetteTapeController timerUnit,
                   KanjiRom serialPort,
                   BitPlaneState bankCtrl) {
        this.clock = memBus;
        this.dmaController = dmaController;
        this.lcdState = lcdState;
        this.tileRenderer = tileRenderer;
        this.soundChannels = soundChannels;
        this.joypad = joypad;
        this.soundController = soundCtrl;
        this.timerUnit = timerUnit;
        this.serialPort = serialPort;
        this.bankController = bankCtrl;
    }

    /**
     * Handles an IN from the given port; unmapped ports read as 255.
     */
    @Override
    protected final int read(int port) {
        // Every IN reaches this hook, including ports that read as 255, so it fires before the
        // port is decoded.
        lcdState.onPortRead();
        // Only the low byte selects the device, so any upper address bits are ignored and 0x1240
        // decodes the same as 0x40.
        switch (port & 0xFF) {
            case 0x00: return joypad.getKeyRow(0);
            case 0x01: return joypad.getKeyRow(1);
            case 0x02: return joypad.getKeyRow(2);
            case 0x03: return joypad.getKeyRow(3);
            case 0x04: return joypad.getKeyRow(4);
            case 0x05: return joypad.getKeyRow(5);
            case 0x06: return joypad.getKeyRow(6);
            case 0x07: return joypad.getKeyRow(7);
            case 0x08: return joypad.getKeyRow(8);
            case 0x09: return joypad.getKeyRow(9);
            case 0x0A: return joypad.getKeyRow(10);
            case 0x0B: return joypad.getKeyRow(11);
            case 0x20: return timerUnit.readByte();
            case 0x21: return timerUnit.pollOutput();
            case 0x30: return clock.readPort30();
            // The two values sit on separate bits: windowSelect keeps only bits from mask 220, and
            // phase keeps only bit 1. OR-ing them gives back what was written to 0x33 on those
            // bits.
            case 0x33: return lcdState.windowSelect | soundChannels.phase;
            // 198 forces bits 1, 2, 6 and 7 high; the remaining bits come from the three devices
            // OR-ed together.
            case 0x40: return 198 | bankController.state | soundController.readPort40() | tileRenderer.readPort40();
            case 0x41: return 255;
            case 0x42: return 255;
            case 0x43: return 255;
            case 0x44: return soundChannels.opn.getStatus();
            case 0x45: return soundChannels.opn.readPort45();
            case 0x46: return 255;
            case 0x47: return 255;
            case 0x48: case 0x49: case 0x4A: case 0x4B:
            case 0x4C: case 0x4D: case 0x4E: case 0x4F: return 255;
            case 0x50: return tileRenderer.readPort50();
            case 0x51: return tileRenderer.readPort51();
            case 0x5C: return lcdState.ctrl;
            case 0x60: return 255;
            case 0x61: return 255;
            case 0x62: return 255;
            case 0x63: return 255;
            case 0x64: return tileRenderer.readPort64();
            case 0x65: return tileRenderer.readPort65();
            // 0x66 and 0x67 mirror 0x64 and 0x65 on read, and the same mirroring applies on write.
            case 0x66: return tileRenderer.readPort64();
            case 0x67: return tileRenderer.readPort65();
            case 0x68: return 255;
            // altBank is 2 or 3, as set by a write to 0x71. Bit 0 reads back clear only when
            // altBank is 3.
            case 0x71: return lcdState.altBank == 3 ? 254 : 255;
            case 0x80: return 255;
            case 0x81: return 255;
            case 0x82: return mapper.readPort82();
            case 0x83: return 255;
            case 0x84: return 255;
            case 0x85: return 255;
            case 0x86: return mapper.readPort86();
            case 0x87: return 255;
            case 0x88: return 255;
            case 0x89: return mapper.readPort89();
            case 0x8A: return 255;
            case 0x8B: return 255;
            case 0x8C: return 255;
            case 0x8D: return 255;
            case 0x8E: return 255;
            case 0x8F: return 255;
            case 0x90: return 255;
            case 0x91: return 255;
            case 0x92: return mapper.readPort92();
            case 0x93: return 255;
            case 0x94: return 255;
            case 0x95: return 255;
            case 0x96: return mapper.readPort96();
            case 0x97: return 255;
            case 0x98: return 255;
            case 0x99: return 255;
            case 0x9A: return mapper.readPort9A();
            case 0x9B: return 255;
            case 0x9C: return 255;
            case 0x9D: return 255;
            case 0x9E: return mapper.readPort9E();
            case 0x9F: return 255;
            case 0xA0: return 255;
            case 0xA1: return mapper.readPortA1();
            case 0xA2: return 255;
            case 0xA3: return mapper.readPortA3();
            case 0xA4: return 255;
            case 0xA5: return mapper.readPortA5();
            case 0xA6: return 255;
            case 0xA7: return mapper.readPortA7();
            case 0xA8: return mapper.readPortA8();
            case 0xA9: return mapper.readPortA9();
            case 0xAA: return mapper.readPortAA();
            case 0xAB: return 255;
            case 0xAC: return mapper.readPortAC();
            case 0xAD: return mapper.readPortAD();
            case 0xAE: return 255;
            case 0xAF: return 255;
            case 0xE2: return lcdState.portE2Value;
            case 0xE3: return lcdState.portE3Value;
            case 0xE8: return serialPort.readPortE8();
            case 0xE9: return serialPort.readPortE9();
            case 0xF3: return 255;
            case 0xF4: return 255;
            case 0xF5: return 255;
            case 0xF6: return 255;
            case 0xF7: return 255;
            case 0xF8: return 255;
            case 0xF9: return 255;
            case 0xFA: return 255;
            case 0xFB: return 255;
            case 0xFC: return bankController.frontLatch[0];
            case 0xFD: return bankController.backLatch[0];
            case 0xFE: return bankController.paletteBits[0];
            default: return 255;
        }
    }

    /**
     * Handles an OUT to the given port; unmapped ports are ignored.
     */
    @Override
    protected final void writePort(int port, int val) {
        lcdState.onPortWrite();
        switch (port & 0xFF) {
            case 0x10: soundController.writePort10(val); break;
            case 0x20: timerUnit.writePort20(val); break;
            case 0x21: timerUnit.writePort21(val); break;
            case 0x30: timerUnit.writePort30(val); tileRenderer.writePort30(val); soundChannels.writePort30(val); break;
            case 0x31: lcdState.writePort31(val); tileRenderer.writePort31(val); break;
            case 0x33: {
                // Mask 220 keeps bits 7, 6, 4, 3 and 2 of the written value.
                lcdState.windowSelect = val & 220;
                lcdState.aluEnabled = (val & 64) == 64;
                // newMode is either 0 or 2, because bit 7 is shifted down to bit 1. For example,
                // val 0x80 gives mode 2. The 0x71 handler relies on this value.
                int newMode = (val & 128) >>> 6;
                // activeBank is re-pointed only when the mode actually changes. Mode 0 uses
                // bankSelect, and any other mode uses altBank.
                if (newMode != lcdState.mode) {
                    lcdState.mode = newMode;
                    lcdState.activeBank = lcdState.mode == 0 ? lcdState.banks[lcdState.bankSelect] : lcdState.banks[lcdState.altBank];
                }
                tileRenderer.writePort33(val);
                // This reads the flag before it is overwritten, so the check below can see the
                // change from disarmed to armed.
                boolean prevPhase = soundChannels.irqArmed;
                soundChannels.phase = val & 2;
                // Bit 1 clear arms the interrupt, and bit 1 set disarms it.
                soundChannels.irqArmed = soundChannels.phase == 0;
                // Re-enabling the interrupt while the OPN is signalling raises it at once
                if (!prevPhase && soundChannels.irqArmed && soundChannels.opn.isIrqPending()) {
                    soundChannels.irq.setFlag(4);
                }
                break;
            }
            case 0x34: {
                // Each plane is controlled by a bit pair: bits 6 and 2 for the top byte, 5 and 1
                // for the middle byte, 4 and 0 for the low byte. Each pair value selects exactly
                // one of the four masks below.
                boolean gl0 = (val & 68) == 0;
                boolean gl2 = (val & 34) == 0;
                boolean gl4 = (val & 17) == 0;
                // Each mask holds a plane byte only where its pair matches. With val 0x44, the top
                // pair is 68, so 0xFF0000 lands in aluPassMask and the other three masks lose that
                // byte.
                lcdState.aluClearMask = (gl0 ? 16711680 : 0) | (gl2 ? 65280 : 0) | (gl4 ? 255 : 0);
                lcdState.mask1 = ((val & 68) == 4 ? 16711680 : 0) | ((val & 34) == 2 ? 65280 : 0) | ((val & 17) == 1 ? 255 : 0);
                lcdState.mask2 = ((val & 68) == 64 ? 16711680 : 0) | ((val & 34) == 32 ? 65280 : 0) | ((val & 17) == 16 ? 255 : 0);
                lcdState.aluPassMask = ((val & 68) == 68 ? 16711680 : 0) | ((val & 34) == 34 ? 65280 : 0) | ((val & 17) == 17 ? 255 : 0);
                break;
            }
            case 0x35:
                lcdState.aluGvram = (val & 128) == 128;
                lcdState.aluOp = val & 48;
                // A clear bit selects the plane's byte. For example, val 0x06 leaves only bit 0
                // clear, so aluCompare is 0x0000FF.
                lcdState.aluCompare = ((val & 4) == 0 ? 16711680 : 0) | ((val & 2) == 0 ? 65280 : 0) | ((val & 1) == 0 ? 255 : 0);
                break;
            case 0x40: soundController.writePort40(val); soundChannels.writePort40(val); break;
            case 0x44: soundChannels.opn.writePort44(val); break;
            case 0x45: soundChannels.opn.writePort45(val); break;
            case 0x50: tileRenderer.writePort50(val); break;
            case 0x51: tileRenderer.writePort51(val); break;
            case 0x53: tileRenderer.writePort53(val); break;
            case 0x54: tileRenderer.writePalette(0, val); break;
            case 0x55: tileRenderer.writePalette(1, val); break;
            case 0x56: tileRenderer.writePalette(2, val); break;
            case 0x57: tileRenderer.writePalette(3, val); break;
            case 0x58: tileRenderer.writePalette(4, val); break;
            case 0x59: tileRenderer.writePalette(5, val); break;
            case 0x5A: tileRenderer.writePalette(6, val); break;
            case 0x5B: tileRenderer.writePalette(7, val); break;
            case 0x5C: case 0x5D: case 0x5E: {
                // Ports 0x5C, 0x5D and 0x5E give channels 0, 1 and 2.
                int channel = port & 3;
                // The shift is 0, 8 or 16 bits. windowMask clears just that byte: for channel 1 it
                // is ~0xFF00.
                lcdState.windowShift = channel << 3;
                lcdState.windowMask = ~(255 << lcdState.windowShift);
                // The low three bits show which channel is selected. For example, port 0x5D stores
                // 0xFA, which IN 0x5C returns.
                lcdState.ctrl = 248 | (1 << channel);
                lcdState.windowSelected = true;
                tileRenderer.pause();
                break;
            }
            // This undoes the state set by 0x5C to 0x5E and releases the renderer pause.
            case 0x5F: lcdState.resetWindow(); tileRenderer.disablePause(); break;
            case 0x64: tileRenderer.writePort64(val); break;
            case 0x65: tileRenderer.writePort65(val); break;
            case 0x66: tileRenderer.writePort64(val); break;
            case 0x67: tileRenderer.writePort65(val); break;
            case 0x68: tileRenderer.writePort68(val); break;
            case 0x71:
                // Bit 0 set selects bank 2, and bit 0 clear selects bank 3.
                lcdState.altBank = 3 - (val & 1);
                // The active bank follows the new selection only while mode 2, set through 0x33,
                // is in effect. In mode 0 the new value takes effect on the next mode change.
                if (lcdState.mode == 2) {
                    lcdState.activeBank = lcdState.banks[lcdState.altBank];
                }
                break;
            case 0x81: mapper.writePort81(val); break;
            case 0x82: mapper.writePort82(val); break;
            case 0x83: mapper.writePort83(val); break;
            case 0x84: mapper.writePort84(val); break;
            case 0x85: mapper.writePort85(val); break;
            case 0x86: mapper.writePort86(val); break;
            case 0x87: mapper.writePort87(val); break;
            case 0x88: mapper.writePort88(val); break;
            case 0x89: mapper.writePort89(val); break;
            case 0x90: mapper.writePort90(val); break;
            case 0x91: mapper.writePort91(val); break;
            case 0x92: mapper.writePort92(val); break;
            case 0x94: mapper.writePort94(val); break;
            case 0x95: mapper.writePort95(val); break;
            case 0x96: mapper.writePort96(val); break;
            case 0x98: mapper.writePort98(val); break;
            case 0x9A: mapper.writePort9A(val); break;
            case 0x9C: mapper.writePort9C(val); break;
            case 0x9E: mapper.writePort9E(val); break;
            case 0xA0: mapper.writePortA0(val); break;
            case 0xA1: mapper.writePortA1(val); break;
            case 0xA2: mapper.writePortA2(val); break;
            case 0xA3: mapper.writePortA3(val); break;
            case 0xA4: mapper.writePortA4(val); break;
            case 0xA5: mapper.writePortA5(val); break;
            case 0xA6: mapper.writePortA6(val); break;
            case 0xA7: mapper.writePortA7(val); break;
            case 0xA8: mapper.writePortA8(val); break;
            case 0xA9: mapper.writePortA9(val); break;
            case 0xAA: mapper.writePortAA(val); break;
            case 0xAC: mapper.writePortAC(val); break;
            case 0xAD: mapper.writePortAD(val); break;
            case 0xAF: mapper.writePortAF(val); break;
            case 0xC4: mapper.writePortC4(val); break;
            case 0xC5: mapper.writePortC5(val); break;
            case 0xC6: mapper.writePortC6(val); break;
            case 0xC7: mapper.writePortC7(val); break;
            case 0xD1: mapper.writePortD1(val); break;
            case 0xE2: lcdState.writePortE2(val); break;
            case 0xE3: lcdState.writePortE3(val); break;
            case 0xE4: dmaController.setMode(val); break;
            // Mask bits 2 and 1 follow val bits 0 and 1, and all other bits stay high. For
            // example, val 0 gives 0xF9 and val 3 gives 0xFF.
            case 0xE6: clock.writePortE6(val); tileRenderer.writePortE6(val); dmaController.setMask(249 | ((val & 1) << 2) | (val & 2)); break;
            case 0xE8: serialPort.writePortE8(val); break;
            case 0xE9: serialPort.writePortE9(val); break;
            // The written value is ignored here: only the port number decides the state.
            case 0xEA: serialPort.setActive(true); break;
            case 0xEB: serialPort.setActive(false); break;
            case 0xEC: serialPort.writePortEC(val); break;
            // The device index is fixed at 0, and the 0xFC to 0xFE reads use index 0 of the
            // matching arrays.
            case 0xFC: bankController.writePortFC(0, val); break;
            case 0xFD: bankController.writePortFD(0, val); break;
            case 0xFE: bankController.writePortFE(0, val); break;
            case 0xFF: bankController.writePortFF(0, val); break;
        }
    }
}

package hal8999.j80.audio.engine.effect;

import hal8999.util.Log;

import java.io.File;

/**
 * Base class for external expansion sound boards.
 * <p>
 * All hook methods have default no-op / fallback implementations so a subclass only overrides
 * what it actually handles.
 */
public class SoundDevice {
    /** Maps a board setting to a level, or -1 when that setting has none. */
    public static final int remap(int setting, boolean alt)
    {
        // Settings 10 down to 5 map to levels; 10 has a level only when alt is false, 7 to 5 only
        // when alt is true, and anything else gives -1.
        switch (setting) {
            case 10:   return alt ? -1 : 5;
            case 0x09: return alt ? 3 : 4;
            case 0x08: return alt ? 4 : 3;
            case 0x07: return alt ? 5 : -1;
            case 0x06: return alt ? 6 : -1;
            case 0x05: return alt ? 7 : -1;
            default:   return -1;
        }
    }

    static final String irqLabel(int irq)
    {
        // -1 means no interrupt line; otherwise the number is XORed with 7, so irq 3 prints as
        // "INT4" and irq 0 as "INT7".
        return (irq == -1) ? "MWAIT" : "INT"+(irq^7);
    }

    /**
     * Subclasses use this constructor so the null-board log line is not printed.
     */
    SoundDevice()
    {
    }

    /** Null board: no external sound unit is present. */
    public SoundDevice(byte type)
    {
        // The type argument is ignored; every instance built this way behaves as an empty slot.
        Log.info("BUS", "== Null Board ==");
    }

    /**
     * Returns null for any id, which marks the end of the board's named outputs.
     */
    public String getName(int id)
    {
        return null;
    }

    public void reset(boolean hardReset)
    {
    }

    public void setRegSelect(int data)
    {
    }

    public void writeAddress(int data)
    {
    }

    public void writeData(int data)
    {
    }

    public void writeNoiseCtrl(int data)
    {
    }

    public void writeChannel1Reg(int data)
    {
    }

    public void writeChannel2Reg(int data)
    {
    }

    public void writeChannel3Reg(int data)
    {
    }

    public void writeFmAddress(int data)
    {
    }

    public void writeFmData(int data)
    {
    }

    public void writePortM(int data)
    {
    }

    public void writePortN(int data)
    {
    }

    public void writePortO(int data)
    {
    }

    public void writePortP(int data)
    {
    }

    public void writePortQ(int data)
    {
    }

    public void writePortR(int data)
    {
    }

    public void writePortS(int data)
    {
    }

    public void writePortT(int data)
    {
    }

    public void writePortU(int data)
    {
    }

    public void writePortV(int data)
    {
    }

    public void writeChipAAddress(int data)
    {
    }

    public void writeChipAData(int data)
    {
    }

    public void writeChipBAddress(int data)
    {
    }

    public void writeChipBData(int data)
    {
    }

    public void writeChipCAddress(int data)
    {
    }

    public void writeChipCData(int data)
    {
    }

    public void writeChipDAddress(int data)
    {
    }

    public void writeChipDData(int data)
    {
    }

    public void writeYmAddress(int data)
    {
    }

    public void writeYmData(int data)
    {
    }

    public void writeYmControl(int data)
    {
    }

    public void writeSecondChip(int data)
    {
    }

    public void writePortW(int data)
    {
    }

    public void writeFirstChip(int data)
    {
    }

    public void writeToneA(int data)
    {
    }

    public void writeToneB(int data)
    {
    }

    public void writeToneC(int data)
    {
    }

    public void writeNoiseMode(int data)
    {
    }

    public void writePortX(int data)
    {
    }

    // Unhandled reads return 0xff.
    public int readStatus() { return 0xff; }
    /**
     * Every read hook returns 0xff here, so a port with no board behind it reads as all ones.
     */
    public int readRegSelectStatus() { return 0xff; }
    public int readFmStatus() { return 0xff; }

    public int readPortU() { return 0xff; }
    public int readPortV() { return 0xff; }
    public int readPortW() { return 0xff; }
    public int readPortX() { return 0xff; }

    public int readChipBStatus() { return 0xff; }

    /** Returns the given value unless a board supplies its own. */
    public int passThrough(int data) { return data; }

    public int readChipCStatus() { return 0xff; }
    public int readChipDStatus() { return 0xff; }
    public int readChipEStatus() { return 0xff; }

    public int readYmStatus() { return 0xff; }

    public int readYmTimer() { return 0xff; }

    public int readYmFlags() { return 0xff; }

    public int getTimerA() { return 0xff; }

    public int getTimerB() { return 0xff; }

    /** Advances the board by the given cycles and returns its mixed output. */
    public int readSample(int clockCycles) { return 0; /* null board */ }

    /**
     * renderSample also records lastOutput in boards that keep one; readSample leaves it alone.
     */
    public int renderSample(int clockCycles) { return 0; /* null board */ }

    /** Last mixed sound-board output (0 for null board). */
    public int lastOutput() { return 0; /* null board */ }

    public void writeReg(int id, int data)
    {
    }

    /**
     * Both file hooks hand back the same File, so a board without state can be saved and loaded as
     * a no-op.
     */
    public File saveFile(File f) {return f;}

    public File loadFile(File f) {return f;}
}

package hal8999.j80.audio;

import emu.j80.Config;
import hal8999.bitio.Z80Disassembler;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * System controller shared by every port bus: the DIP switch bytes read on ports 30/31, the port
 * E6 interrupt mask with the 1/600 s clock interrupt, the DIP word written back by the setup unit,
 * and the pause/resume state of the emulation thread.
 */
public final class MemoryBus {
    /**
     * One second of emulated time in cycle units (3,993,600 Hz times 64); the clock interrupt
     * comes every 1/600 s, that is every 425,984 units.
     */
    public static final int UNITS_PER_SECOND = 255590400;
    public static final int CLOCK_PERIOD = UNITS_PER_SECOND / 600;

    private static final HashMap<String, String> bankLabels = new HashMap<String, String>();

    public static final ChoiceModel optionsFor(int idx) {
        ChoiceModel options = null;
        switch (idx) {
        case 15:
            // emulation speed: the run loop paces to this many times real time
            options = new ChoiceModel(new int[] { 1, 2, 3, 4, 8 }, "Speed : x", "", 1);
            break;
        case 16:
            // memory wait model as the memories take it on reset (0 4MHz, 1 8MHz, 2 no wait)
            String[] waitItms = { "Memory Wait : 4MHz", "Memory Wait : 8MHz",
                    "Memory Wait : None" };
            options = new ChoiceModel(waitItms, 0);
            break;
        }
        return options;
    }

    /**
     * Records which bank the last copy made for a requester came from; the monitor reads it back
     * with labelOf.
     */
    public static final void setLabel(String tag, String bankName) {
        synchronized (bankLabels) {
            bankLabels.put(tag, bankName);
        }
    }

    public static final String labelOf(String tag) {
        synchronized (bankLabels) {
            return bankLabels.get(tag);
        }
    }

    /**
     * A register was edited while the CPU stands at a break: the new state goes to the trace log.
     */
    public static final void notifyChanged(Z80Disassembler cpu) {
        Log.println(cpu.getId(), "REG " + cpu.getRegisterDump());
    }

    public final Config config;
    public final ScanMask irq;

    private int mode;
    private int sense;
    private int level;
    private int portE6;
    private int clockUnits;
    private boolean paused;
    private long resumeTime;

    public MemoryBus(Config config, ScanMask irq) {
        this.config = config;
        this.irq = irq;
        this.mode = config.modeMask & 0xFFFFF;
        this.sense = 1;
        reset();
    }

    /**
     * Port E6 goes back to all interrupts off; the DIP word stays as set.
     */
    public final void reset() {
        portE6 = 0;
        clockUnits = 0;
    }

    //--------------------------
    // DIP switches
    //--------------------------
    /**
     * Switch bank 1: bits 1-5 of the DIP word, bit 11 as bit 0, bits 6-7 always set. The split
     * follows the one the setup unit packs the word into.
     */
    public final int readPort30() {
        return (mode & 0x3E) | (mode >>> 11 & 1) | 0xC0;
    }

    /**
     * Switch bank 2: bits 12-17 of the DIP word as bits 0-5, bit 6 (no wait) and bit 9 as bit 7.
     */
    public final int readPort31() {
        return (mode >>> 12 & 0x3F) | (mode & 0x40) | (mode >>> 2 & 0x80);
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Final settings of a setup session: the DIP word, the restart flag (0 means restart) and the
     * clock level.
     */
    public final void commit(int mode, int sense, int level) {
        this.mode = mode & 0xFFFFF;
        this.sense = sense;
        this.level = level;
        Log.info("SetupSYS", "MODE=" + Log.hex(this.mode, 3) + " LEVEL=" + level
                + (sense == 0 ? " RESTART" : ""));
    }

    public final boolean isRestartRequested() {
        return sense == 0;
    }

    public final int getClockLevel() {
        return level;
    }

    /**
     * The DIP word sent by the setup unit on its mode port.
     */
    public final void write(int value) {
        mode = value & 0xFFFFF;
    }

    //--------------------------
    // port E6 and the clock interrupt
    //--------------------------
    /**
     * bit 0 enables the 1/600 s clock interrupt (level 2). The buses pass the same byte to the
     * video (VRTC), the USART and the ScanMask mask themselves.
     */
    public final void writePortE6(int value) {
        portE6 = value & 0xFF;
    }

    public final boolean isClockEnabled() {
        return (portE6 & 1) != 0;
    }

    /**
     * Counts emulated time; every 1/600 s raises the clock interrupt when port E6 allows it.
     * Returns how many 1/600 s ticks passed.
     */
    public final int advanceClock(int units) {
        int ticks = 0;
        clockUnits += units;
        while (clockUnits >= CLOCK_PERIOD) {
            clockUnits -= CLOCK_PERIOD;
            ticks++;
            if ((portE6 & 1) != 0)
                irq.setFlag(2);
        }
        return ticks;
    }

    //--------------------------
    // pause and resume
    //--------------------------
    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Marks the real time from which the run loop paces again, so the time spent paused is not
     * caught up.
     */
    final synchronized void prepareResume() {
        resumeTime = System.nanoTime();
    }

    final synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public final synchronized long getResumeTime() {
        return resumeTime;
    }

    /**
     * Called by the emulation thread: blocks while paused.
     */
    public final synchronized void waitWhilePaused() throws InterruptedException {
        while (paused)
            wait();
    }

    /**
     * Resumes through ResumeTask on the given runner (or at once with none).
     */
    public final void requestResume(Executor runner) {
        Runnable task = new ResumeTask(this);
        if (runner == null)
            task.run();
        else
            runner.execute(task);
    }
}

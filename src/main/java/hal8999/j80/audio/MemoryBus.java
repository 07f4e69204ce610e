package hal8999.j80.audio;

import emu.bus.IoBus;
import emu.bus.IoBusBase;
import emu.bus.IoPorts;
import emu.bus.MappedIoPort;
import emu.bus.OpcodeAccessor;
import emu.bus.OpcodeDispatcher;
import emu.bus.OpcodeDispatcher2;
import emu.bus.PortBus;
import emu.bus.PortDispatcher;
import emu.j80.Config;
import emu.j80.SoundOutput;
import hal8999.bitio.Cpu;
import hal8999.bitio.ToggleState;
import hal8999.bitio.Z80Disassembler;
import hal8999.clock.BcdClock;
import hal8999.clock.ExtendedBcdClock;
import hal8999.hardware.BusMouse;
import hal8999.hardware.OpnaCore;
import hal8999.j80.audio.bus.IoPortBus;
import hal8999.j80.audio.engine.SoundEngine;
import hal8999.j80.audio.engine.voice.Beeper;
import hal8999.j80.audio.engine.voice.OpnDevice;
import hal8999.j80.audio.engine.voice.OpnExtDevice;
import hal8999.j80.audio.engine.voice.OpnaDevice;
import hal8999.j80.audio.engine.voice.Pcg8800Device;
import hal8999.j80.audio.engine.voice.PsgDevice;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.memory.BankedMemory2;
import hal8999.j80.memory.BankedMemory3;
import hal8999.j80.memory.DiskRam;
import hal8999.j80.memory.GateArray;
import hal8999.j80.memory.Machine;
import hal8999.j80.render.ColorLcd;
import hal8999.j80.render.CrtController;
import hal8999.j80.render.IntraPredictor;
import hal8999.j80.render.ScreenRenderer;
import hal8999.j80.render.TileRenderer3;
import hal8999.j80.render.TileRenderer4;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;

/**
 * System controller shared by every port bus: the DIP switch bytes read on ports 30/31, the port
 * E6 interrupt mask with the 1/600 s clock interrupt, the DIP word written back by the setup unit,
 * and the pause/resume state of the emulation thread.
 * <p>
 * It also builds the machine model named on the SYSTEM line (build), runs it on its own thread
 * (start), and is the debugger's control: the .dbg file, breaks, single steps and pause.
 */
public final class MemoryBus {
    /**
     * One second of emulated time in cycle units (3,993,600 Hz times 64); the clock interrupt
     * comes every 1/600 s, that is every 425,984 units.
     */
    public static final int UNITS_PER_SECOND = 255590400;
    /**
     * The division is exact: 255590400 / 600 = 425984.
     */
    public static final int CLOCK_PERIOD = UNITS_PER_SECOND / 600;

    /**
     * Shared by every instance; every access locks the map.
     */
    private static final HashMap<String, String> bankLabels = new HashMap<String, String>();

    public static final ChoiceModel optionsFor(int idx) {
        // Indexes other than 15 and 16 give null.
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

    //--------------------------
    // the machine (set by build; null where the model has none)
    //--------------------------
    public Cpu cpu, diskCpu;
    public BankedMemory memory;
    public DiskRam diskRam;
    public Machine machine;
    public CrtController crt;
    public KeyboardEmulator keyboard;
    public CassetteTapeController cassette;
    public PrinterPort printer;
    public SoundEngine engine;
    public Beeper voice;
    public TimerUnit fdc;
    public BusMouse mouse;
    public MachineSetup setup;
    public KanjiRom kanji;
    public IoBusBase bus;
    /** The on-screen keyboard layout set of the model (KeyboardPanel.createLayout). */
    public int model;

    private int kind;
    /** Main RAM as the memory and the renderer share it. */
    int[] ram;
    /** The SR class's text RAM over F000-FFFF, null on the other models. */
    int[] textRam;
    private BcdClock clock;
    /** The tape is timed here on the models whose voice does not drive it. */
    private boolean tapeByLoop;

    /** The display panel the renderer draws on. */
    private Controller display;
    private Thread thread;
    private volatile boolean stopRequested;
    private volatile Controller monitor;
    private volatile Runnable debugListener;
    /** A step asked for by debugStep, -1 for none; taken by the emulation thread. */
    private int stepRequest = -1;
    /** The CPU running to the next logged line (step modes 1-3), -1 for none. */
    private int runTo = -1;
    /** The CPU the step buttons act on: the last one that broke or was switched on. */
    private int focus;
    /** The pause was entered by a break: the tracer keeps the position of the logged line. */
    private boolean broken;
    private int diskLag;
    /** The key map and touch panel that the tape named last. */
    private String tapeKeymap, tapePanel;
    private int tickCount;
    /** The setup unit committed a session during the last slice. */
    private boolean committed;

    private int mode;
    private int sense;
    private int portE6;
    private int clockUnits;
    private boolean paused;

    public MemoryBus(Config config, ScanMask irq) {
        this.config = config;
        this.irq = irq;
        // The DIP word always keeps 20 bits, and commit and write mask it the same way.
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
        // Example: a DIP word of 0x800 reads as 0xC1.
        return (mode & 0x3E) | (mode >>> 11 & 1) | 0xC0;
    }

    /**
     * Switch bank 2: bits 12-17 of the DIP word as bits 0-5, bit 6 (no wait) and bit 9 as bit 7.
     */
    public final int readPort31() {
        // mode >>> 2 & 0x80 moves DIP bit 9 to bit 7.
        return (mode >>> 12 & 0x3F) | (mode & 0x40) | (mode >>> 2 & 0x80);
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Final settings of a setup session: the DIP word, the restart flag (0 means restart) and the
     * clock level (logged).
     */
    public final void commit(int mode, int sense, int level) {
        this.mode = mode & 0xFFFFF;
        this.sense = sense;
        // runSlice takes this flag after its slice and applies the new word there.
        committed = true;
        Log.info("SetupSYS", "MODE=" + Log.hex(this.mode, 3) + " LEVEL=" + level
                + (sense == 0 ? " RESTART" : ""));
    }

    public final boolean isRestartRequested() {
        return sense == 0;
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

    /**
     * Counts emulated time; every 1/600 s raises the clock interrupt when port E6 allows it.
     * Returns how many 1/600 s ticks passed.
     */
    public final int advanceClock(int units) {
        int ticks = 0;
        clockUnits += units;
        // One call can cover several periods; the remainder carries over to the next call.
        while (clockUnits >= CLOCK_PERIOD) {
            clockUnits -= CLOCK_PERIOD;
            ticks++;
            // The flag is raised once for each tick that passes while bit 0 is set.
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

    /** A step asked for before the resume is dropped: the machine runs on. */
    final synchronized void prepareResume() {
        stepRequest = -1;
    }

    final synchronized void resume() {
        paused = false;
        // Wakes takeStepRequest, which waits on this object while paused.
        notifyAll();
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

    //--------------------------
    // machine models
    //--------------------------
    /**
     * The names the SYSTEM line takes (any case), one row per model class: PC-8001, mkII, mkIISR,
     * PC-8801, PC-8801mkII, the SR class, the FH/MH class and the FA/MA class.
     */
    public static final String[][] SYSTEM_NAMES = {
        { "PC-8001" },
        { "PC-8001mkII" },
        { "PC-8001mkIISR" },
        { "PC-8801" },
        { "PC-8801mkII" },
        { "PC-8801mkIISR", "PC-8801mkIITR", "PC-8801mkIIFR", "PC-8801mkIIMR" },
        { "PC-8801FH", "PC-8801MH" },
        { "PC-8801FA", "PC-8801MA" },
    };

    /** KeyboardPanel.createLayout index of each model class. */
    private static final int[] LAYOUTS = { 0, 1, 2, 3, 4, 5, 6, 6 };

    /** Bus units of main CPU time between two looks at the devices and the disk unit. */
    private static final int SLICE = 4096;

    /** .dbg entry bits: a hit of an entry with BREAK_HIT pauses, LOG_HIT only logs the line. */
    private static final int BREAK_HIT = 1, LOG_HIT = 2;

    /** The model class of a SYSTEM name; -1 when unknown, 0 (PC-8001) when there is none. */
    public static final int modelOf(String name) {
        if (name == null) {
            return 0;
        }
        for (int k = 0; k < SYSTEM_NAMES.length; k++) {
            for (int i = 0; i < SYSTEM_NAMES[k].length; i++) {
                // The name is trimmed and compared without case.
                if (SYSTEM_NAMES[k][i].equalsIgnoreCase(name.trim())) {
                    return k;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the model of config.systemName around the display panel: the memory and the renderer
     * sharing their arrays, the voice and the port bus of the model, the shared devices, the sound
     * engine with the expansion board (busChoice) and the printer-port device (prnChoice), and the
     * disk unit when OPTION -fdd is set.
     */
    public final void build(Controller display) {
        kind = modelOf(config.systemName);
        if (kind < 0) {
            Log.warn("SYSTEM", "unknown model " + config.systemName + ", using PC-8001");
            kind = 0;
        }
        // The FH/MH and FA/MA classes share layout 6.
        model = LAYOUTS[kind];
        Log.info("SYSTEM", SYSTEM_NAMES[kind][0]);
        OpnaCore.setRhythmFiles(config.opnaG);

        ram = new int[0x10000];
        int[] gvram = new int[0x4000];
        BitPlaneState ppi = new BitPlaneState();
        ppi.setEnabled(config.fddEnabled);
        cassette = new CassetteTapeController(config, irq);
        // the PC-8001 family has no TAB key: CTRL+I stands in for it
        keyboard = new KeyboardEmulator(config, kind <= 2, kind >= 6);
        clock = kind >= 5 ? new ExtendedBcdClock() : new BcdClock();
        printer = new PrinterPort(clock);
        mouse = new BusMouse();
        mouse.device = display;
        engine = SoundOutput.create(config);
        // Only the PC-8001 family (kinds 0-2) is timed by the loop.
        tapeByLoop = kind <= 2;

        switch (kind) {
        case 0: {
            PsgDevice psg = new PsgDevice(config, cassette);
            voice = psg;
            if (config.pcgEnabled) {
                IntraPredictor ip = new IntraPredictor(config, ram);
                crt = ip;
                memory = new BankedMemory(config, ram, ip);
                bus = new OpcodeDispatcher(this, irq, memory, ip, psg, keyboard, printer, cassette, ppi);
            } else {
                crt = new CrtController(config, ram);
                memory = new BankedMemory(config, ram, crt);
                bus = new OpcodeAccessor(this, irq, memory, crt, psg, keyboard, printer, cassette, ppi);
            }
            break;
        }
        case 1: {
            PsgDevice psg = new PsgDevice(config, cassette);
            voice = psg;
            TileRenderer3 tr3 = new TileRenderer3(config, irq, ram, gvram);
            hal8999.j80.memory.TimerUnit mem = new hal8999.j80.memory.TimerUnit(config, ram, gvram, tr3);
            crt = tr3;
            memory = mem;
            kanji = new KanjiRom(config);
            bus = new OpcodeDispatcher2(this, irq, mem, tr3, psg, keyboard, printer, cassette, kanji, ppi);
            break;
        }
        case 2: {
            OpnDevice opn = new OpnDevice(config, cassette, irq);
            voice = opn;
            TileRenderer4 tr4 = new TileRenderer4(config, irq, ram, gvram);
            GateArray mem = new GateArray(config, ram, gvram, tr4);
            crt = tr4;
            memory = mem;
            kanji = new KanjiRom(config, config.swapped);
            bus = new IoPorts(this, irq, mem, tr4, opn, keyboard, printer, cassette, kanji, ppi);
            break;
        }
        case 3:
        case 4: {
            Pcg8800Device pcg = new Pcg8800Device(config, cassette);
            voice = pcg;
            ScreenRenderer sr = new ScreenRenderer(config, irq, ram, gvram);
            BankedMemory2 mem = new BankedMemory2(config, ram, gvram, sr);
            crt = sr;
            memory = mem;
            kanji = new KanjiRom(config, config.swapped);
            bus = new IoPortBus(this, irq, mem, sr, pcg, keyboard, printer, cassette, kanji, ppi);
            break;
        }
        default: {
            // textRam is allocated only for kinds 5-7 and stays null otherwise.
            int[][] vram = { ram, textRam = new int[0x10000] };
            ColorLcd lcd = new ColorLcd(config, irq, vram, gvram);
            BankedMemory3 mem = new BankedMemory3(config, vram, gvram, lcd);
            crt = lcd;
            memory = mem;
            kanji = new KanjiRom(config, config.swapped);
            if (kind == 7) {
                OpnaDevice opna = new OpnaDevice(config, cassette, mouse, irq);
                voice = opna;
                // the FA/MA setup program edits its registers in main RAM at E000
                setup = new MachineSetup(config, this, ram);
                bus = new IoBus(this, irq, mem, lcd, opna, keyboard, printer, cassette, kanji, ppi, setup);
            } else {
                OpnExtDevice opn = new OpnExtDevice(config, cassette, mouse, irq);
                voice = opn;
                if (kind == 6) {
                    // Without a mapping, the FH/MH setup unit exchanges its registers only through
                    // feedBit.
                    setup = new MachineSetup(config, this, null);
                    bus = new PortBus(this, irq, mem, lcd, opn, keyboard, printer, cassette, kanji, ppi, setup);
                } else {
                    // The SR class gets no setup unit, so setup stays null and resetAll skips it.
                    bus = new PortDispatcher(this, irq, mem, lcd, opn, keyboard, printer, cassette, kanji, ppi);
                }
            }
            break;
        }
        }

        engine.attach(config.soundSettings[2] == 2, voice, irq);
        int board = config.busChoice.selectedValue;
        bus.mapper = engine.createEffect(board, config.portSettings[1][board]);
        choosePrinterDevice(config.prnChoice.selectedValue);
        engine.setAllEnabled(true);
        printer.setOutputFile(config.printerFile);

        this.display = display;
        crt.setDisplay(display);
        // the pen can be switched on later from the menu, so the input is always there; with
        // OPTION -pen off the renderer leaves the light pen disabled
        crt.setInput(display);
        cassette.setSerialPort(display);
        keyboard.reset(true);
        keyboard.attach(display);
        if (setup != null) {
            // Starts the first setup session at once; reset and resetAll start the next ones.
            setup.init(false);
        }

        if (config.fddEnabled) {
            DiskRam dr = new DiskRam(config);
            if (dr.ram != null) {
                ToggleState fddIrq = new ToggleState();
                fdc = new TimerUnit(config, fddIrq);
                MappedIoPort mip = new MappedIoPort(fdc, ppi, dr);
                mip.enabled = !config.fddWait;
                diskRam = dr;
                // The disk CPU exists only with a DISK ROM; every use of diskCpu, diskRam and fdc
                // checks for it.
                diskCpu = new Cpu("DISK", dr, mip, fddIrq);
            } else {
                Log.warn("FDD", "no DISK ROM: the disk unit is left out");
            }
        }
        cpu = new Cpu("main", memory, bus, irq);
        // Needs cpu, so it must follow its construction.
        setClockRate();
        machine = new Machine(memory, diskRam);
    }

    /** 8 MHz (32 units a T-state) on the SR class and later when the wait model asks for it. */
    private void setClockRate() {
        // 64 units per T-state is 3,993,600 Hz; 32 units is twice that.
        cpu.setStateUnits(kind >= 5 && config.memoryBusChoice.selectedValue >= 1 ? 32 : 64);
    }

    /**
     * The printer-port device: 0 prints to the paper file (mode 2), the 1-bit PCM devices take
     * every data write (mode 0), the others play on the strobe (mode 1).
     */
    private void choosePrinterDevice(int prn) {
        printer.printer = engine.createFilter(prn, config.portSettings[2][prn]);
        printer.mode = prn == 0 ? 2 : (prn == 5 || prn == 12) ? 0 : 1;
    }

    /** Menu: another printer-port device (an index of Config.prnChoice). */
    public final synchronized void setPrinterDevice(int prn) {
        prn = config.prnChoice.select(prn);
        choosePrinterDevice(prn);
        printer.printer.reset();
    }

    /** Menu: another expansion sound board (an index of Config.busChoice) on the port bus. */
    public final synchronized void setSoundBoard(int board) {
        board = config.busChoice.select(board);
        bus.mapper = engine.createEffect(board, config.portSettings[1][board]);
        bus.mapper.reset(true);
    }

    //--------------------------
    // reset and power-on
    //--------------------------
    /** The reset switch: the CPUs, the port latches and the devices; RAM only with -clear. */
    public final synchronized void resetMachine() {
        resetAll(config.clearMemory);
        Log.info("SYSTEM", "RESET");
    }

    /** Power on: as reset, with RAM cleared and the boot ROM (if any) left. */
    public final synchronized void powerOn() {
        resetAll(true);
        memory.onPowerOn();
        Log.info("SYSTEM", "POWER ON");
    }

    private void resetAll(boolean hard) {
        reset();
        irq.reset();
        if (setup != null) {
            // This commits the running session into the DIP word first, so the wait states below
            // see the new word.
            setup.reset();
            memory.setWaitStates(getMode());
            setup.init(false);
            // The commit made by the reset above must not reach runSlice, where a restart request
            // would reset again.
            committed = false;
        }
        memory.reset(config.memoryBusChoice.selectedValue, hard);
        setClockRate();
        crt.reset(0);
        keyboard.reset(true);
        cassette.reset();
        printer.reset();
        if (kanji != null) {
            kanji.reset();
        }
        engine.setAllEnabled(true);
        engine.restart(true);
        cpu.reset();
        if (diskCpu != null) {
            diskRam.reset(hard);
            fdc.reset();
            diskCpu.reset();
            diskLag = 0;
        }
    }

    //--------------------------
    // the emulation thread
    //--------------------------
    /** Starts the emulation thread (a daemon); it runs until quit. */
    public final synchronized void start() {
        // Only one emulation thread is ever started.
        if (thread != null) {
            return;
        }
        stopRequested = false;
        // the files the cfg names (a folder names none), handed on after a power-on so its reset
        // keeps them: the touch panel, the text to type, the tape to play and the tape to record
        keyboard.loadKeymap(1, config.keyFiles[1]);
        keyboard.loadTextFile(config.keyFiles[2]);
        cassette.loadTape(config.cmtFiles[0], 0);
        cassette.setRecordFile(config.cmtFiles[1]);
        thread = new Thread(new Runnable() {
            public void run() {
                runLoop();
            }
        }, "j80-" + SYSTEM_NAMES[kind][0]);
        thread.setDaemon(true);
        thread.start();
    }

    /** True while the thread runs and the machine is not paused. */
    public final boolean isRunning() {
        Thread t = thread;
        return t != null && t.isAlive() && !stopRequested && !isPaused();
    }

    /** Ends the thread and lets each device close its files. */
    public final void quit() {
        Thread t;
        // notifyAll wakes a paused takeStepRequest so that it sees stopRequested.
        synchronized (this) {
            stopRequested = true;
            t = thread;
            notifyAll();
        }
        // Joining from the emulation thread itself would only wait out the timeout. After 2 s the
        // devices are closed anyway.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Under the lock, no slice of a thread still running can overlap the closing of the
        // devices.
        synchronized (this) {
            engine.exit();
            cassette.exit();
            keyboard.exit();
            printer.close();
            if (fdc != null) {
                fdc.saveAll();
            }
            crt.exit();
        }
    }

    /**
     * The status target of the monitor window (null for none): showRunning while running, showPaused when
     * paused, showStopped(cpu) when that CPU broke.
     */
    public final void setMonitor(Controller monitor) {
        this.monitor = monitor;
    }

    /** Called on the emulation thread whenever the debug state changes (break, pause, step). */
    public final void setDebugListener(Runnable r) {
        this.debugListener = r;
    }

    /**
     * The loop: slices of main CPU time (each instruction charged with its memory waits and run
     * through the renderer's clock), then the disk unit brought level, the sound engine, the tape
     * and the 1/600 s clock; the sound engine paces to real time (or the loop sleeps when the run
     * speed is above x1, when the sound is muted).
     */
    private void runLoop() {
        boolean idle = false;
        long base = System.nanoTime();
        long ticksRun = 0;
        engine.isFinished();
        engine.restart(false);
        try {
            while (!stopRequested) {
                if (isPaused()) {
                    if (!idle) {
                        idle = true;
                        enterPause();
                    }
                    // Blocks until a step, a resume or a stop; it returns -1 for the last two.
                    int step = takeStepRequest();
                    if (step >= 0) {
                        synchronized (this) {
                            doStep(step);
                        }
                        if (isPaused()) {
                            fireStatus();
                        }
                    }
                    continue;
                }
                if (idle) {
                    idle = false;
                    leavePause();
                    // Pacing starts over after a pause, so the paused time is not made up.
                    base = System.nanoTime();
                    ticksRun = 0;
                }
                int ticks;
                // The slice runs under the lock, so the synchronized menu calls never land inside
                // it.
                synchronized (this) {
                    ticks = runSlice();
                }
                if (ticks > 0) {
                    int speed = config.doublerChoice.selectedValue;
                    if (speed <= 1) {
                        if (engine.isEnabled()) {
                            engine.execute();
                        } else {
                            engine.throttle(false);
                        }
                    } else {
                        ticksRun += ticks;
                        // Each tick is 1/600 s divided by the speed; for example, 600 ticks at x2
                        // are due after 0.5 s.
                        long due = base + ticksRun * 1000000000L / 600 / speed;
                        long ahead = due - System.nanoTime();
                        // The loop sleeps only when more than 1 ms ahead, and it resets the base
                        // when more than 100 ms behind.
                        if (ahead > 1000000L) {
                            Thread.sleep(ahead / 1000000L);
                        } else if (ahead < -100000000L) {
                            // far behind: pace from here instead of catching up
                            base = System.nanoTime();
                            ticksRun = 0;
                        }
                    }
                    // About every 60 ticks, that is every 0.1 s, the monitor hears that the
                    // machine is running.
                    if ((tickCount += ticks) >= 60) {
                        tickCount = 0;
                        Controller m = monitor;
                        if (m != null && !isPaused()) {
                            m.showRunning();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.info("SYSTEM", "emulation thread interrupted");
        } finally {
            // Runs on any exit, so the monitor sees the thread stop.
            fireStatus();
        }
    }

    private synchronized int takeStepRequest() throws InterruptedException {
        // Waits in a loop so that a wakeup without a step, a resume or a stop waits again.
        while (isPaused() && !stopRequested && stepRequest < 0) {
            wait();
        }
        int s = stepRequest;
        // A request is taken only once.
        stepRequest = -1;
        return s;
    }

    /** A plain pause leaves the tracer's position at -1; a break keeps the logged line's PC. */
    private void enterPause() {
        synchronized (this) {
            if (!broken) {
                // a pause from the button or a menu also ends a run to the next line
                runTo = -1;
                cpu.setRunning(false);
                if (diskCpu != null) {
                    diskCpu.setRunning(false);
                }
            }
            broken = false;
        }
        engine.prepare();
        fireStatus();
    }

    private void leavePause() {
        synchronized (this) {
            // runTo >= 0 means a step mode is running, and doStep has already set its trace mode.
            if (runTo < 0) {
                runningTrace(cpu);
                if (diskCpu != null) {
                    runningTrace(diskCpu);
                }
            }
        }
        engine.isFinished();
        engine.restart(false);
        // the same display again: the flip banks can be mixed anew once the pause is released
        crt.setDisplay(display);
        fireStatus();
    }

    /** While running, only hits are logged and the position stays at -2. */
    private static void runningTrace(Cpu c) {
        c.traceUntil(-1);
        c.setRunning(true);
    }

    private void fireStatus() {
        Controller m = monitor;
        if (m != null) {
            if (isRunning()) {
                m.showRunning();
            } else {
                m.showPaused();
            }
        }
        Runnable r = debugListener;
        if (r != null) {
            r.run();
        }
    }

    /** One slice of main CPU time and what the devices do in it; returns the clock ticks. */
    private int runSlice() {
        final Cpu c = cpu;
        final BankedMemory mem = memory;
        final CrtController video = crt;
        final Z80Disassembler t = c.getTracer();
        int done = 0;
        while (done < SLICE) {
            int used = c.execute(1) + mem.takeWaitCycles();
            done += video.advanceDots(used);
            // A hit ends the slice early; the devices still advance by the time that actually ran.
            if (t.isDebugEnabled() && checkHit(0, c)) {
                break;
            }
        }
        // The commit is applied between slices, never in the middle of an instruction.
        if (committed) {
            // the setup unit's new DIP word takes effect, and its restart request restarts
            committed = false;
            memory.setWaitStates(getMode());
            if (isRestartRequested()) {
                // resetAll also clears committed, and its own commit does not come back here.
                resetAll(config.clearMemory);
            }
        }
        return advanceDevices(done, true);
    }

    /**
     * The disk unit, the sound, the tape and the clock follow the main CPU's time; the sound goes
     * to the line (seek) only where the loop plays it (execute), not while stepping.
     */
    private int advanceDevices(int units, boolean play) {
        if (diskCpu != null) {
            runDisk(units);
        }
        // Seeking plays the sound only at x1 with sound enabled; otherwise the engine just
        // advances.
        if (play && engine.isEnabled() && config.doublerChoice.selectedValue <= 1) {
            engine.seek(units);
        } else {
            engine.advance(units);
        }
        if (tapeByLoop) {
            cassette.advanceTime(units);
        }
        int ticks = advanceClock(units);
        // Each 1/600 s tick gives one call of each.
        for (int i = 0; i < ticks; i++) {
            clock.tickSecond();
            keyboard.tick();
        }
        if (ticks > 0) {
            applyTapeMaps();
        }
        return ticks;
    }

    /** A tape title that names a key map (*KEY) or a touch panel (*PNL) gets it loaded as it comes. */
    private void applyTapeMaps() {
        String k = cassette.getKeymapName(), p = cassette.getPanelName();
        // A map loads only when the name changes. A null name is remembered as well, so the same
        // name loads again when it returns.
        if (k != null && !k.equals(tapeKeymap)) {
            keyboard.loadKeymap(0, new File(k));
        }
        if (p != null && !p.equals(tapePanel)) {
            keyboard.loadKeymap(1, new File(p));
        }
        tapeKeymap = k;
        tapePanel = p;
    }

    /** The disk unit's CPU runs until it has caught up with the main CPU's time. */
    private void runDisk(int units) {
        final Cpu c = diskCpu;
        final Z80Disassembler t = c.getTracer();
        // diskLag can end below zero; the disk CPU's overshoot is then taken off the next slice.
        diskLag += units;
        while (diskLag > 0) {
            int used = c.execute(1) + diskRam.takeWaitCycles();
            fdc.advance(used);
            diskLag -= used;
            // A hit leaves diskLag positive, so the disk CPU catches up on the next call.
            if (t.isDebugEnabled() && checkHit(1, c)) {
                break;
            }
        }
    }

    /**
     * After an instruction of a traced CPU: a break entry, or the first logged line while running
     * to it (step modes 1-3), pauses the machine. A log-only hit goes on running.
     */
    private boolean checkHit(int n, Cpu c) {
        Z80Disassembler t = c.getTracer();
        // While running to a line, the CPU's own stop or a tracer position of 0 or more ends the
        // run.
        if (runTo == n) {
            if (!c.isStopped() && t.getPosition() < 0) {
                return false;
            }
        } else if (!c.isStopped()) {
            return false;
        } else if ((t.getCommand() & BREAK_HIT) == 0) {
            // A log-only hit has stopped the CPU in the tracer, so it is set running again.
            c.setRunning(true);
            return false;
        }
        runTo = -1;
        focus = n;
        broken = true;
        pause();
        Log.println(t.getId(), "BREAK " + t.getRegisterDump());
        Controller m = monitor;
        if (m != null) {
            m.showStopped(n);
        }
        return true;
    }

    //--------------------------
    // debugger control
    //--------------------------
    private Cpu cpuAt(int n) {
        // Any n other than 0 gives the disk CPU, which may be null.
        return n == 0 ? cpu : diskCpu;
    }

    /** DEBUG:n: tracing of CPU n on or off; switching it on breaks in, so the steps can run. */
    public final void setDebug(int n, boolean on) {
        Cpu c = cpuAt(n);
        if (c == null) {
            return;
        }
        synchronized (this) {
            c.getTracer().setDebug(on);
            if (on) {
                focus = n;
            } else if (runTo == n) {
                runTo = -1;
            }
        }
        if (on && !isPaused()) {
            pause();
        } else {
            fireStatus();
        }
    }

    /**
     * The step buttons, for the CPU that broke last (or the traced one): 0 runs one instruction
     * and logs it; 1 to 3 run on, logging nothing, until the trace reaches the address after the
     * last logged instruction's HALT or repeating block instruction (1), CALL, RST or interrupt
     * (2), or DJNZ or conditional JR (3), i.e. step over it; a break or watch hit stops earlier.
     * Where the last instruction was none of those, 1-3 act as 0.
     */
    public final synchronized void debugStep(int mode) {
        if (mode < 0 || mode > 3) {
            return;
        }
        stepRequest = mode;
        notifyAll();
    }

    /** Run on the emulation thread while paused. */
    private void doStep(int mode) {
        int n = focus;
        // If the focused CPU is gone or untraced, the main CPU is tried first, then the disk CPU.
        if (cpuAt(n) == null || !cpuAt(n).getTracer().isDebugEnabled()) {
            n = cpu.getTracer().isDebugEnabled() ? 0
                    : diskCpu != null && diskCpu.getTracer().isDebugEnabled() ? 1 : -1;
        }
        if (n < 0) {
            return;
        }
        Cpu c = cpuAt(n);
        if (mode == 0) {
            if (n == 0) {
                int used = c.step() + memory.takeWaitCycles();
                // play = false: while stepping, the sound is advanced but not sent to the line.
                advanceDevices(crt.advanceDots(used), false);
            } else {
                int used = c.step() + diskRam.takeWaitCycles();
                // A disk step advances only the controller; diskLag is left as it is.
                fdc.advance(used);
            }
            Controller m = monitor;
            if (m != null) {
                m.showStopped(n);
            }
        } else {
            c.traceUntil(mode);
            // checkHit pauses again on the next logged line of this CPU.
            runTo = n;
            prepareResume();
            resume();
        }
    }

    /** The Pause / Run button and the menu pause. */
    public final void togglePause() {
        if (isPaused()) {
            requestResume(null);
        } else {
            pause();
        }
    }

    /**
     * Reads the tracer's .dbg file (null turns tracing off). One entry a line; "//" or ";" start
     * a comment; addresses and ports are hex (F300, 0xF300, $F300 or F300H); cpu is 0 for the
     * main CPU and 1 for the disk unit's (or its name, "main" / "DISK"):
     * <pre>
     * BREAK &lt;cpu&gt; &lt;addr&gt;          stop after the instruction fetched at addr has run
     * READ  &lt;cpu&gt; &lt;addr&gt; [STOP]   log (and with STOP also stop) each read of addr
     * WRITE &lt;cpu&gt; &lt;addr&gt; [STOP]   the same for writes
     * IN    &lt;cpu&gt; &lt;port&gt; [STOP]   the same for port input (the low 8 bits of the port)
     * OUT   &lt;cpu&gt; &lt;port&gt; [STOP]   the same for port output
     * IRQ   &lt;cpu&gt; [slot] [STOP]   log accepted interrupts: all, or only the IM 2 vector slot
     *                            0-7 (vector address bits 1-3)
     * LABEL &lt;cpu&gt; IN|OUT &lt;port&gt; l0 .. l15
     *                            names shown for the port's value in the trace: two per bit,
     *                            bit 7 first, for the bit clear then set; "-" shows nothing
     * </pre>
     * Tracing is switched on for each CPU that has an entry and off for the other.
     */
    public final synchronized void loadDebugFile(File dbg) {
        // Both tracers are cleared before reading, so entries from an earlier file do not survive.
        Z80Disassembler[] tracers = { cpu.getTracer(), diskCpu == null ? null : diskCpu.getTracer() };
        for (int n = 0; n < 2; n++) {
            if (tracers[n] != null) {
                tracers[n].reset();
                tracers[n].setDebug(false);
            }
        }
        if (dbg == null) {
            Log.info("DEBUG", "trace off");
            fireStatus();
            return;
        }
        HashMap<Integer, Integer> masks = new HashMap<Integer, Integer>();
        boolean[] used = new boolean[2];
        BufferedReader in = null;
        int lineNo = 0;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(dbg),
                    Log.detectEncoding(dbg)));
            String line;
            while ((line = in.readLine()) != null) {
                lineNo++;
                int cut = line.indexOf("//");
                if (cut >= 0) {
                    line = line.substring(0, cut);
                }
                if ((cut = line.indexOf(';')) >= 0) {
                    line = line.substring(0, cut);
                }
                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    continue;
                }
                try {
                    String op = st.nextToken().toUpperCase();
                    int n = cpuIndex(st.nextToken());
                    // A CPU number of 2 or more, or 1 without a disk unit, gives a warning; a
                    // negative one throws and is caught below.
                    Z80Disassembler t = n < 2 ? tracers[n] : null;
                    if (t == null) {
                        Log.warn("DEBUG", dbg.getName() + ":" + lineNo + ": no such CPU");
                        continue;
                    }
                    if (op.equals("LABEL")) {
                        String dir = st.nextToken().toUpperCase();
                        int port = parseHex(st.nextToken()) & 0xFF;
                        String[] labels = new String[16];
                        // With fewer than 16 labels, the rest stay null and show nothing.
                        for (int i = 0; i < 16 && st.hasMoreTokens(); i++) {
                            String l = st.nextToken();
                            labels[i] = l.equals("-") ? null : l;
                        }
                        // Format tables 6 and 7 are the same kinds as the IN and OUT entries.
                        t.setFormatTable(dir.equals("IN") ? 6 : 7, port, labels);
                        continue;
                    }
                    int addr = -1;
                    int hit = LOG_HIT;
                    // The last token that is not STOP becomes the address.
                    while (st.hasMoreTokens()) {
                        String w = st.nextToken();
                        if (w.equalsIgnoreCase("STOP")) {
                            hit |= BREAK_HIT;
                        } else {
                            addr = parseHex(w);
                        }
                    }
                    int k;
                    if (op.equals("BREAK")) {
                        k = 3;
                        hit |= BREAK_HIT;
                    } else if (op.equals("READ")) {
                        k = 4;
                    } else if (op.equals("WRITE")) {
                        k = 5;
                    } else if (op.equals("IN")) {
                        k = 6;
                    } else if (op.equals("OUT")) {
                        k = 7;
                    } else if (op.equals("IRQ")) {
                        // Without a slot, kinds 0 and 1 and all eight IM 2 slots of kind 2 are
                        // set.
                        if (addr < 0) {
                            t.setRegisterValue(0, 0, hit);
                            t.setRegisterValue(1, 0, hit);
                            for (int i = 0; i < 8; i++) {
                                t.setRegisterValue(2, i, hit);
                            }
                        } else {
                            t.setRegisterValue(2, addr & 7, hit);
                        }
                        used[n] = true;
                        continue;
                    } else {
                        Log.warn("DEBUG", dbg.getName() + ":" + lineNo + ": unknown entry " + op);
                        continue;
                    }
                    if (addr < 0) {
                        throw new NumberFormatException("no address");
                    }
                    // Ports keep 8 bits and memory addresses 16.
                    addr &= k >= 6 ? 0xFF : 0xFFFF;
                    // The key packs the CPU, the kind and the address; CPU 1, READ, F300 give
                    // 0x0104F300.
                    Integer key = Integer.valueOf(n << 24 | k << 16 | addr);
                    Integer old = masks.get(key);
                    // Bits from earlier entries for the same key are merged, so a plain READ after
                    // a READ with STOP still stops.
                    hit |= old == null ? 0 : old.intValue();
                    masks.put(key, Integer.valueOf(hit));
                    t.setRegisterValue(k, addr, hit);
                    used[n] = true;
                } catch (RuntimeException e) {
                    Log.warn("DEBUG", dbg.getName() + ":" + lineNo + ": " + e);
                }
            }
        } catch (IOException e) {
            Log.error("DEBUG", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn("DEBUG", e);
                }
            }
        }
        for (int n = 0; n < 2; n++) {
            if (tracers[n] != null) {
                tracers[n].setDebug(used[n]);
                if (used[n]) {
                    Log.info("DEBUG", "trace on: " + tracers[n].getId());
                    // When paused, leavePause sets the running trace on resume.
                    if (!isPaused()) {
                        runningTrace(cpuAt(n));
                    }
                }
            }
        }
        fireStatus();
    }

    private int cpuIndex(String s) {
        if (s.equalsIgnoreCase(cpu.getTracer().getId())) {
            return 0;
        }
        if (diskCpu != null && s.equalsIgnoreCase(diskCpu.getTracer().getId())) {
            return 1;
        }
        // A name that is neither CPU id must be a number; otherwise it throws and the line is
        // skipped.
        return Integer.parseInt(s);
    }

    private static int parseHex(String s) {
        String u = s.toUpperCase();
        if (u.startsWith("0X")) {
            u = u.substring(2);
        } else if (u.startsWith("$")) {
            u = u.substring(1);
        } else if (u.length() > 1 && u.endsWith("H")) {
            u = u.substring(0, u.length() - 1);
        }
        return Integer.parseInt(u, 16);
    }
}

package hal8999.j80.audio;

import emu.j80.Config;
import hal8999.bitio.ToggleState;
import hal8999.disk.DiskImage;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.io.File;

/**
 * Floppy disk controller of the disk unit: the uPD765 command set without DMA, for up to four
 * drives that each hold one D88 image.
 * Ports of the disk CPU: F8 read = terminal count (also keeps the motors running), FA read = main
 * status, FB = data/command, F4 write = drive mode (bit n set: drive n steps as a 2DD drive).
 * Time only moves through advance(units), in the units of the machine loop
 * (1 s = 255,590,400 units, 64 units = one T state at 4 MHz). Without OPTION -fddwait every
 * seek and transfer is immediate; with it, DRIVE's seek value is the time of one head step and
 * its spin value the motor spin-up time (both in ms), and data bytes come at the media rate.
 */
public final class TimerUnit {
    /**
     * 1 ms, truncated from 255,590.4 units. 3000 ms is then 766,770,000 units, inside an int.
     */
    public static final int UNITS_PER_MS = 255590;

    /** Time between the end of the last sector and the end-of-cylinder termination. */
    private static final int GAP_UNITS = UNITS_PER_MS;
    /** Motors stop after this long without a command or an F8 access. */
    private static final int MOTOR_IDLE_UNITS = 3000 * UNITS_PER_MS;
    /** One data byte at 250 kbit/s MFM (32 us); FM takes twice as long. */
    private static final int BYTE_UNITS = 8179;

    // main status register
    private static final int RQM = 0x80, DIO = 0x40, EXM = 0x20, CB = 0x10;
    // status register bits
    private static final int ST0_AT = 0x40, ST0_IC = 0x80, ST0_RC = 0xC0, ST0_SE = 0x20, ST0_NR = 0x08;
    private static final int ST1_EN = 0x80, ST1_DE = 0x20, ST1_ND = 0x04, ST1_NW = 0x02, ST1_MA = 0x01;
    private static final int ST2_CM = 0x40, ST2_DD = 0x20, ST2_WC = 0x10, ST2_SH = 0x08, ST2_SN = 0x04,
            ST2_BC = 0x02, ST2_MD = 0x01;
    private static final int ST3_WP = 0x40, ST3_RY = 0x20, ST3_T0 = 0x10, ST3_TS = 0x08;

    // command byte
    private static final int MT = 0x80, MF = 0x40, SK = 0x20;
    private static final int READ_DIAG = 0x02, SPECIFY = 0x03, SENSE_DRIVE = 0x04, WRITE = 0x05, READ = 0x06,
            RECALIBRATE = 0x07, SENSE_INT = 0x08, WRITE_DELETED = 0x09, READ_ID = 0x0A, READ_DELETED = 0x0C,
            FORMAT = 0x0D, SEEK = 0x0F, SCAN_EQUAL = 0x11, SCAN_LOW = 0x19, SCAN_HIGH = 0x1D;
    /** Parameter bytes after the command byte, by the low five bits; -1 = invalid command. */
    private static final int[] PARAMS = new int[32];
    static {
        // -1 marks the codes rejected as invalid. 0x46 (MF with READ) indexes 6 and takes 8 bytes.
        java.util.Arrays.fill(PARAMS, -1);
        PARAMS[READ_DIAG] = 8;
        PARAMS[SPECIFY] = 2;
        PARAMS[SENSE_DRIVE] = 1;
        PARAMS[WRITE] = 8;
        PARAMS[READ] = 8;
        PARAMS[RECALIBRATE] = 1;
        PARAMS[SENSE_INT] = 0;
        PARAMS[WRITE_DELETED] = 8;
        PARAMS[READ_ID] = 1;
        PARAMS[READ_DELETED] = 8;
        PARAMS[FORMAT] = 5;
        PARAMS[SEEK] = 2;
        PARAMS[SCAN_EQUAL] = 8;
        PARAMS[SCAN_LOW] = 8;
        PARAMS[SCAN_HIGH] = 8;
    }

    // phases
    private static final int IDLE = 0, COMMAND = 1, EXEC = 2, RESULT = 3;
    // timed events of the execution phase
    private static final int NONE = 0, START = 1, BYTE = 2, END = 3;

    /** Drive list for the menus: "Drive 1" up to the DRIVE count, valued 0 up. */
    public static final ChoiceModel optionsFor(int driveCount) {
        String[] names = new String[driveCount];
        for (int i = 0; i < driveCount; i++) {
            names[i] = "Drive " + (i + 1);
        }
        return new ChoiceModel(names, 0);
    }

    private final ToggleState irq;
    private final DiskImage[] disks;
    private final boolean[] loaded;
    private final int[] cylinder;
    private final int[] seekTarget;
    private final int[] seekLeft;
    private final int[] seekHead;
    private final int[] pendingStatus;
    private final int[] rotor;
    private final int stepUnits;
    private final int spinUnits;
    private final boolean paced;

    private int driveMode;
    private boolean nonDma;
    private boolean intLine;
    private boolean resultInt;
    private boolean motorOn;
    private int motorIdle;

    private int phase;
    private int command;
    private final int[] params = new int[9];
    private int paramCount;
    private final int[] result = new int[7];
    private int resultLength;
    private int resultPos;

    // execution phase
    private int unit, head;
    private int idC, idH, idR, idN;
    private int[] track;
    private int sectorAt;
    private int[] buffer = new int[0];
    private int bufferLength;
    private int bufferPos;
    private boolean toHost;
    private boolean dataReady;
    private int flags1, flags2;
    private boolean stopAfter;
    private int diagIndex, diagCount;
    private int event;
    private int eventLeft;
    private int endStatus1;
    private int lastData;

    /** The disk unit's controller with the drives, images and timing of the configuration. */
    public TimerUnit(Config config, ToggleState irq) {
        this(config.fddFiles.length, config.driveSeekDelay, config.driveSpinDelay, config.fddWait, irq);
        for (int d = 0; d < this.disks.length; d++) {
            File f = config.fddFiles[d];
            if (f != null && f.isFile()) {
                load(d, f, config.fddDiskIndexes[d]);
            }
        }
    }

    /**
     * @param seekDelay ms per head step, spinDelay ms of motor spin-up, used only when wait is set
     */
    public TimerUnit(int driveCount, int seekDelay, int spinDelay, boolean wait, ToggleState irq) {
        this.irq = irq;
        this.disks = new DiskImage[driveCount];
        this.loaded = new boolean[driveCount];
        for (int d = 0; d < driveCount; d++) {
            this.disks[d] = new DiskImage();
        }
        // Per-drive state always has four slots whatever the drive count. ready() and SENSE DRIVE
        // check against the count.
        this.cylinder = new int[4];
        this.seekTarget = new int[4];
        this.seekLeft = new int[4];
        this.seekHead = new int[4];
        this.pendingStatus = new int[4];
        this.rotor = new int[4];
        this.paced = wait;
        // Without wait both are 0, so seeks and spin-up end at once.
        this.stepUnits = wait ? seekDelay * UNITS_PER_MS : 0;
        this.spinUnits = wait ? spinDelay * UNITS_PER_MS : 0;
        reset();
    }

    public final void reset() {
        this.phase = IDLE;
        this.event = NONE;
        this.nonDma = true;
        this.driveMode = 0;
        this.motorOn = false;
        this.resultInt = false;
        this.dataReady = false;
        for (int d = 0; d < 4; d++) {
            this.seekLeft[d] = 0;
            // -1 means no status is pending for the drive.
            this.pendingStatus[d] = -1;
        }
        lowerInterrupt();
    }

    //==========================================================
    // drives
    //==========================================================

    /** The image in a drive, for its names; a mount puts a new one in, so ask again after it. */
    public final DiskImage getImage(int drive) {
        return this.disks[drive];
    }

    /**
     * Puts disk diskNo (0 up) of a D88 file into a drive, after ejecting what was there.
     * A single-disk file ignores diskNo. The controller sees the ready line change.
     *
     * @return true when mounted
     */
    public final boolean mount(int drive, File file, int diskNo) {
        boolean was = this.loaded[drive];
        eject(drive, false);
        boolean done = load(drive, file, diskNo);
        // One ready change covers both the eject and the load; there is none when the drive was
        // empty and stays empty.
        if (was || done) {
            readyChanged(drive);
        }
        return done;
    }

    /** Writes a modified disk back, then empties the drive. @return true if a disk was there */
    public final boolean eject(int drive) {
        return eject(drive, true);
    }

    /** Writes the disk back to its file if the controller changed it. @return true if written */
    public final boolean save(int drive) {
        if (!this.loaded[drive]) {
            return false;
        }
        return this.disks[drive].save();
    }

    public final void saveAll() {
        for (int d = 0; d < this.disks.length; d++) {
            save(d);
        }
    }

    private boolean eject(int drive, boolean notify) {
        if (!this.loaded[drive]) {
            return false;
        }
        save(drive);
        this.disks[drive].eject();
        this.loaded[drive] = false;
        // The next disk's searches start at its first sector.
        this.rotor[drive] = 0;
        Log.mount(tag(drive), null);
        if (notify) {
            readyChanged(drive);
        }
        return true;
    }

    private boolean load(int drive, File file, int diskNo) {
        String[] titles;
        try {
            titles = DiskImage.readTitles(file);
        } catch (Exception e) {
            Log.error(tag(drive), e);
            return false;
        }
        if (titles == null) {
            Log.warn(tag(drive), "not a D88 image: " + file.getPath());
            return false;
        }
        // A fresh image: loadFrom keeps the tracks of an earlier disk that the new one lacks.
        DiskImage disk = this.disks[drive] = new DiskImage();
        // A single-disk file is loaded as such, so saving it does not keep a .bak copy.
        if (titles.length > 1) {
            // diskNo is clamped: 5 in a file of three disks gives 2, and -1 gives 0.
            disk.loadFrom(tag(drive), file, Math.max(0, Math.min(diskNo, titles.length - 1)));
        } else {
            disk.load(tag(drive), file);
        }
        String[] names = disk.getNames();
        if (names[0] == null) {
            return false;
        }
        this.loaded[drive] = true;
        this.rotor[drive] = 0;
        Log.mount(tag(drive), names[1]);
        return true;
    }

    private static String tag(int drive) {
        return "FDD:" + (drive + 1);
    }

    /** The controller polls the ready lines: a change is reported through sense interrupt status. */
    private void readyChanged(int drive) {
        // A ready change reports RC, plus NR when the drive is now empty, with head bit 0.
        this.pendingStatus[drive] = ST0_RC | (this.loaded[drive] ? 0 : ST0_NR) | drive;
        raiseInterrupt();
    }

    private boolean ready(int drive) {
        return drive < this.disks.length && this.loaded[drive];
    }

    /** The raw D88 track under the head of the drive, or null. */
    private int[] trackUnder(int drive, int side) {
        DiskImage disk = this.disks[drive];
        boolean wide = (this.driveMode >> drive & 1) != 0;
        int c = this.cylinder[drive];
        // Double-density media in a drive without 2DD stepping counts 4 per cylinder instead of 2.
        // Cylinder 40 side 1 gives 161, cylinder 41 gives 164, past the last index 163, so there
        // is no track. In a 2DD drive, cylinder 81 side 1 gives 163.
        int index = disk.isDoubleDensity() && !wide ? c << 2 | side : c << 1 | side;
        if (index >= 164) {
            return null;
        }
        return disk.getTrackData(wide, c, side);
    }

    //==========================================================
    // time
    //==========================================================

    /** Moves the controller and the drives on by units of time (1 s = 255,590,400). */
    public final void advance(int units) {
        for (int d = 0; d < 4; d++) {
            // Each drive's seek counts down on its own; drives not seeking hold 0 and are skipped.
            if (this.seekLeft[d] > 0 && (this.seekLeft[d] -= units) <= 0) {
                endSeek(d);
            }
        }
        // An event fires at most once per call and the overshoot is dropped. A handler that
        // schedules with 0 units runs its follow-up at once, inside this call.
        if (this.event != NONE && (this.eventLeft -= units) <= 0) {
            fire();
        }
        // Idle time only counts between commands, so a long transfer never stops the motor. Once
        // stopped, the next command waits spinUnits again.
        if (this.motorOn && this.phase == IDLE && (this.motorIdle += units) >= MOTOR_IDLE_UNITS) {
            this.motorOn = false;
        }
    }

    /**
     * Without -fddwait only the end gap has a delay, so an unpaced read goes from its last
     * parameter byte to its first ready byte in one call.
     */
    private void schedule(int what, int units) {
        if (units <= 0) {
            this.event = NONE;
            fire(what);
            return;
        }
        this.event = what;
        this.eventLeft = units;
    }

    private void fire() {
        int what = this.event;
        this.event = NONE;
        fire(what);
    }

    private void fire(int what) {
        switch (what) {
            case START:
                startTransfer();
                break;
            case BYTE:
                byteReady();
                break;
            case END:
                finish(ST0_AT, this.endStatus1 | this.flags1, this.flags2);
                break;
        }
    }

    private void spinUp() {
        this.motorIdle = 0;
        if (!this.motorOn) {
            this.motorOn = true;
            schedule(START, this.spinUnits);
        } else {
            schedule(START, 0);
        }
    }

    //==========================================================
    // ports
    //==========================================================

    /** F8: terminal count; ends the running read or write, and keeps the motors running. */
    public final int readPortF8() {
        // The motor turns on with no spin-up wait, and its idle time restarts.
        this.motorOn = true;
        this.motorIdle = 0;
        if (this.phase == EXEC) {
            terminalCount();
        }
        return 0xFF;
    }

    /** FA: main status register. */
    public final int readPortFA() {
        // Low four bits: bit n is set while drive n is seeking.
        int busy = 0;
        for (int d = 0; d < 4; d++) {
            if (this.seekLeft[d] > 0) {
                busy |= 1 << d;
            }
        }
        switch (this.phase) {
            case COMMAND:
                return RQM | CB | busy;
            case EXEC:
                // In the execution phase RQM shows only while a data byte waits; DIO is then set
                // for reads.
                return (this.nonDma ? EXM : 0) | CB | busy
                        | (this.dataReady ? RQM | (this.toHost ? DIO : 0) : 0);
            case RESULT:
                return RQM | DIO | CB | busy;
            default:
                return RQM | busy;
        }
    }

    /** FB: result bytes, or data bytes while reading. */
    public final int readPortFB() {
        if (this.phase == RESULT) {
            // Reading the first result byte clears the result request. The line drops unless a
            // data byte or drive status is still pending.
            if (this.resultPos == 0 && this.resultInt) {
                this.resultInt = false;
                lowerInterrupt();
            }
            int v = this.result[this.resultPos++];
            if (this.resultPos >= this.resultLength) {
                this.phase = IDLE;
                this.motorIdle = 0;
            }
            return this.lastData = v;
        }
        if (this.phase == EXEC && this.toHost && this.dataReady) {
            int v = this.buffer[this.bufferPos++];
            nextByte();
            return this.lastData = v;
        }
        // Outside a result or a ready read byte, the last value read is returned again.
        return this.lastData;
    }

    /** FB: command and parameter bytes, or data bytes while writing. */
    public final void writePortFB(int data) {
        data &= 0xFF;
        switch (this.phase) {
            case IDLE:
                this.command = data;
                this.paramCount = 0;
                // The low five bits pick the command, and MT, MF and SK stay in command for later.
                // An unknown code gets a one-byte result of 80 (invalid) with no interrupt.
                if (PARAMS[data & 0x1F] < 0) {
                    this.result[0] = ST0_IC;
                    setResult(1);
                    return;
                }
                this.phase = COMMAND;
                if (PARAMS[data & 0x1F] == 0) {
                    execute();
                }
                return;
            case COMMAND:
                // params[0] is unused, so params[n] is the n-th parameter byte. [1] is unit and
                // head, [2] to [5] are C, H, R, N, [6] is the last sector number and [8] the last
                // byte.
                this.params[++this.paramCount] = data;
                if (this.paramCount >= PARAMS[this.command & 0x1F]) {
                    execute();
                }
                return;
            case EXEC:
                // A data byte written before one is requested is dropped.
                if (!this.toHost && this.dataReady) {
                    this.buffer[this.bufferPos++] = data;
                    nextByte();
                }
                return;
        }
    }

    /** F4: drive mode, bit n for drive n (set: 2DD stepping). */
    public final void writePortF4(int data) {
        this.driveMode = data & 0x0F;
    }

    //==========================================================
    // interrupt line to the disk CPU
    //==========================================================

    /** Each new request sets the CPU's flag again, even while the line is already high. */
    private void raiseInterrupt() {
        this.intLine = true;
        this.irq.setFlag(0);
    }

    /** Drops the line once no request is left (result, data byte, seek end, ready change). */
    private void lowerInterrupt() {
        // The line stays high while the result is unread, while a non-DMA data byte waits for the
        // host, or while any drive still holds a status for SENSE INTERRUPT STATUS.
        if (!this.intLine || this.resultInt || this.nonDma && this.dataReady && this.phase == EXEC) {
            return;
        }
        for (int d = 0; d < 4; d++) {
            if (this.pendingStatus[d] >= 0) {
                return;
            }
        }
        this.intLine = false;
        this.irq.reset();
    }

    //==========================================================
    // command phase
    //==========================================================

    private void execute() {
        int[] p = this.params;
        this.unit = p[1] & 3;
        this.head = p[1] >> 2 & 1;
        switch (this.command & 0x1F) {
            case SPECIFY:
                // Bit 0 of the second SPECIFY byte selects non-DMA mode, which drives EXM and the
                // per-byte interrupt.
                this.nonDma = (p[2] & 1) != 0;
                this.phase = IDLE;
                return;
            case SENSE_DRIVE: {
                int st3 = this.head << 2 | this.unit;
                // Units beyond the drive count report only their head and unit bits.
                if (this.unit < this.disks.length) {
                    st3 |= ST3_TS;
                    if (this.cylinder[this.unit] == 0) {
                        st3 |= ST3_T0;
                    }
                    if (this.loaded[this.unit]) {
                        st3 |= ST3_RY;
                    }
                    if (this.disks[this.unit].isReadOnly()) {
                        st3 |= ST3_WP;
                    }
                }
                this.result[0] = st3;
                setResult(1);
                return;
            }
            case SENSE_INT:
                senseInterrupt();
                return;
            case RECALIBRATE:
                // Seeks end without a result phase; their end is read later through SENSE
                // INTERRUPT STATUS, with SE set.
                startSeek(this.unit, 0);
                return;
            case SEEK:
                startSeek(this.unit, p[2]);
                return;
            case READ_ID:
                if (!ready(this.unit)) {
                    notReady();
                    return;
                }
                this.phase = EXEC;
                this.dataReady = false;
                spinUp();
                return;
            case FORMAT:
                // N is taken before the ready check, so every FORMAT result carries it.
                this.idN = p[2];
                if (!ready(this.unit)) {
                    notReady();
                    return;
                }
                if (this.disks[this.unit].isReadOnly()) {
                    finish(ST0_AT, ST1_NW, 0);
                    return;
                }
                this.phase = EXEC;
                this.dataReady = false;
                spinUp();
                return;
            default:
                startData();
        }
    }

    private void senseInterrupt() {
        for (int d = 0; d < 4; d++) {
            // The lowest drive number goes first, one drive per command. With none pending, the
            // answer is invalid command.
            if (this.pendingStatus[d] >= 0) {
                this.result[0] = this.pendingStatus[d];
                this.result[1] = this.cylinder[d];
                this.pendingStatus[d] = -1;
                setResult(2);
                lowerInterrupt();
                return;
            }
        }
        this.result[0] = ST0_IC;
        setResult(1);
    }

    private void startSeek(int drive, int target) {
        this.phase = IDLE;
        this.seekTarget[drive] = target;
        this.seekHead[drive] = this.head;
        int steps = Math.abs(target - this.cylinder[drive]);
        this.seekLeft[drive] = 0;
        // A drive that isn't ready, zero steps or unpaced mode end the seek at once. A drive that
        // isn't ready then reports AT and NR and keeps its cylinder.
        if (!ready(drive) || steps == 0 || this.stepUnits == 0) {
            endSeek(drive);
            return;
        }
        // For example 40 steps at 3 ms: 40 × 3 × 255,590 = 30,670,800 units.
        this.seekLeft[drive] = steps * this.stepUnits;
    }

    private void endSeek(int drive) {
        this.seekLeft[drive] = 0;
        int st0 = ST0_SE | this.seekHead[drive] << 2 | drive;
        // Readiness is checked again at the end, so a disk ejected mid-seek leaves the cylinder
        // where it was.
        if (ready(drive)) {
            this.cylinder[drive] = this.seekTarget[drive];
        } else {
            st0 |= ST0_AT | ST0_NR;
        }
        this.pendingStatus[drive] = st0;
        raiseInterrupt();
    }

    private void startData() {
        int[] p = this.params;
        this.idC = p[2];
        this.idH = p[3];
        this.idR = p[4];
        this.idN = p[5];
        this.flags1 = 0;
        this.flags2 = 0;
        this.stopAfter = false;
        // The ID is copied first, so even a not-ready result echoes the command's C, H, R, N.
        if (!ready(this.unit)) {
            notReady();
            return;
        }
        if (isWrite() && this.disks[this.unit].isReadOnly()) {
            finish(ST0_AT, ST1_NW, 0);
            return;
        }
        this.phase = EXEC;
        this.dataReady = false;
        this.diagIndex = 0;
        this.diagCount = 0;
        spinUp();
    }

    private boolean isWrite() {
        int c = this.command & 0x1F;
        return c == WRITE || c == WRITE_DELETED;
    }

    private boolean isScan() {
        int c = this.command & 0x1F;
        return c == SCAN_EQUAL || c == SCAN_LOW || c == SCAN_HIGH;
    }

    private void notReady() {
        finish(ST0_AT | ST0_NR, 0, 0);
    }

    //==========================================================
    // execution phase
    //==========================================================

    private void startTransfer() {
        switch (this.command & 0x1F) {
            case READ_ID:
                readId();
                return;
            case FORMAT:
                // the host gives C, H, R, N for each sector
                openBuffer(4 * this.params[3], false);
                return;
            default:
                nextSector();
        }
    }

    private void readId() {
        int[] t = trackUnder(this.unit, this.head);
        int count = sectorCount(t);
        // An empty or missing track ends with MA, giving the current cylinder and head and R 1.
        if (count == 0) {
            this.idC = this.cylinder[this.unit];
            this.idH = this.head;
            this.idR = 1;
            finish(ST0_AT, ST1_MA, 0);
            return;
        }
        // Successive READ IDs go round the track one sector at a time, and the rotor also sets
        // where the next read search starts.
        int at = sectorOffset(t, this.rotor[this.unit]++ % count);
        this.idC = t[at];
        this.idH = t[at + 1];
        this.idR = t[at + 2];
        this.idN = t[at + 3];
        finish(0, 0, 0);
    }

    /** Finds the sector of the current ID on the track and opens its data. */
    private void nextSector() {
        this.track = trackUnder(this.unit, this.head);
        int count = sectorCount(this.track);
        if (count == 0) {
            finish(ST0_AT, ST1_MA, 0);
            return;
        }
        boolean mfm = (this.command & MF) != 0;
        int c = this.command & 0x1F;
        int found = -1;
        int wrong = 0;
        if (c == READ_DIAG) {
            // physical order from the index hole; a mismatching ID only marks ND
            if (this.diagCount >= this.params[6] || this.diagIndex >= count) {
                endCylinder();
                return;
            }
            found = sectorOffset(this.track, this.diagIndex++);
            this.diagCount++;
            if (!sameId(this.track, found)) {
                this.flags1 |= ST1_ND;
            }
        } else {
            // The search starts where the previous one on this drive stopped and wraps once round
            // the track; rotor then points past the sector found.
            int start = this.rotor[this.unit] % count;
            for (int i = 0; i < count; i++) {
                int at = sectorOffset(this.track, (start + i) % count);
                int status = this.track[at + 8];
                // Sectors with status E0 are passed over as if absent, and so are sectors of the
                // other density. A clear 0x40 bit in header byte 6 means MFM, and it must match
                // the command's MF bit.
                if (status == 0xE0 || ((this.track[at + 6] & 0x40) == 0) != mfm) {
                    continue;
                }
                if (sameId(this.track, at)) {
                    found = at;
                    this.rotor[this.unit] = (start + i + 1) % count;
                    break;
                }
                // A sector with the right R but another C leaves WC for the not-found result, plus
                // BC when its C is FF.
                if (this.track[at + 2] == this.idR && this.track[at] != this.idC) {
                    wrong = ST2_WC | (this.track[at] == 0xFF ? ST2_BC : 0);
                }
            }
            if (found < 0) {
                pendingEnd(ST1_ND, wrong);
                return;
            }
        }
        int status = this.track[found + 8];
        // Status A0 ends with DE and ND, F0 with MA and MD, both without data. B0 below still
        // transfers, then stops with a data error.
        if (status == 0xA0) {
            pendingEnd(ST1_DE | ST1_ND, 0);
            return;
        }
        if (status == 0xF0) {
            pendingEnd(ST1_MA, ST2_MD);
            return;
        }
        boolean deleted = (this.track[found + 7] & 0x10) != 0;
        boolean wantDeleted = c == READ_DELETED;
        if (c == READ || c == READ_DELETED) {
            // A deleted mark that doesn't match the command sets CM. With SK the sector is passed
            // over untouched; without it, the sector is transferred and the command stops after
            // it.
            if (deleted != wantDeleted) {
                this.flags2 |= ST2_CM;
                if ((this.command & SK) != 0) {
                    // skipped sectors are not transferred
                    if (stepSector()) {
                        nextSector();
                    } else {
                        endCylinder();
                    }
                    return;
                }
                this.stopAfter = true;
            }
        }
        if (status == 0xB0) {
            this.flags1 |= ST1_DE;
            this.flags2 |= ST2_DD;
            this.stopAfter = true;
        }
        this.sectorAt = found;
        // N 0 takes the length from the last parameter; otherwise the length is 128 << N, capped
        // at N 8. N 1 gives 256, N 3 gives 1024, and N 9 or more gives 32768.
        int size = this.idN == 0 ? this.params[8] : 128 << Math.min(this.idN, 8);
        if (isWrite() || isScan()) {
            openBuffer(size, false);
            return;
        }
        openBuffer(size, true);
        int stored = storedSize(this.track, found);
        for (int i = 0; i < size; i++) {
            this.buffer[i] = i < stored ? this.track[found + 16 + i] : 0;
        }
        // When the sector is stored shorter than the requested length, the rest reads as zeros and
        // the command ends after it with a data error.
        if (size > stored) {
            this.flags1 |= ST1_DE;
            this.flags2 |= ST2_DD;
            this.stopAfter = true;
        }
    }

    private boolean sameId(int[] t, int at) {
        return t[at] == this.idC && t[at + 1] == this.idH && t[at + 2] == this.idR && t[at + 3] == this.idN;
    }

    private void openBuffer(int size, boolean read) {
        // Zero length (DTL 0, or FORMAT of no sectors) skips the byte phase and closes the sector
        // at once.
        if (size == 0) {
            this.bufferPos = this.bufferLength = 0;
            sectorDone();
            return;
        }
        // The buffer only ever grows and is reused.
        if (this.buffer.length < size) {
            this.buffer = new int[size];
        }
        this.bufferLength = size;
        this.bufferPos = 0;
        this.toHost = read;
        this.dataReady = false;
        schedule(BYTE, this.paced ? byteUnits() : 0);
    }

    private int byteUnits() {
        return (this.command & MF) != 0 ? BYTE_UNITS : BYTE_UNITS << 1;
    }

    private void byteReady() {
        this.dataReady = true;
        if (this.nonDma) {
            raiseInterrupt();
        }
    }

    /** After each data byte: the next byte, or the end of the sector. */
    private void nextByte() {
        this.dataReady = false;
        lowerInterrupt();
        if (this.bufferPos < this.bufferLength) {
            schedule(BYTE, this.paced ? byteUnits() : 0);
            return;
        }
        sectorDone();
    }

    private void sectorDone() {
        int c = this.command & 0x1F;
        if (c == FORMAT) {
            formatTrack();
            return;
        }
        if (isWrite()) {
            storeSector(this.bufferLength);
        } else if (isScan()) {
            // A scan that is met ends with ST0 normal; one that isn't goes on to the next sector
            // by its step.
            if (scanSector()) {
                finish(0, 0, this.flags2);
                return;
            }
        }
        // CM without SK, status B0 or a short sector set stopAfter, which ends the command after
        // this sector.
        if (this.stopAfter) {
            finish(ST0_AT, this.flags1, this.flags2);
            return;
        }
        if (!stepSector()) {
            endCylinder();
            return;
        }
        nextSector();
    }

    /** Moves the ID to the next sector; false after the last sector of the cylinder. */
    private boolean stepSector() {
        // A scan steps R by the low two bits of the last parameter, 0 counting as 1. With step 2
        // and last sector 16, R goes 1, 3 … 15, 17; 17 ends the cylinder, leaving R at 17 and C as
        // it was.
        int stp = isScan() ? Math.max(1, this.params[8] & 3) : 1;
        boolean multi = (this.command & MT) != 0;
        if (this.idR < this.params[6]) {
            this.idR = (this.idR + stp) & 0xFF;
            return this.idR <= this.params[6];
        }
        // R passed the last sector number (params[6]). With MT on head 0, the cylinder goes on
        // from R 1 on head 1. Otherwise C moves on, so the result names the sector after the last:
        // C 2, R 16 with last sector 16 and no MT gives C 3, R 1.
        this.idR = 1;
        if (multi) {
            // Under MT, H flips on every wrap, so after the second side it is back to its first
            // value when C moves on.
            this.idH ^= 1;
            if (this.head == 0) {
                this.head = 1;
                return true;
            }
        }
        this.idC = (this.idC + 1) & 0xFF;
        return false;
    }

    /** No more sectors: ends with "end of cylinder" unless terminal count comes first. */
    private void endCylinder() {
        pendingEnd(ST1_EN, 0);
    }

    private void pendingEnd(int st1, int st2) {
        this.endStatus1 = st1;
        this.flags2 |= st2;
        this.dataReady = false;
        this.bufferLength = 0;
        this.bufferPos = 0;
        // Waits GAP_UNITS even without -fddwait, so a terminal count that comes right after the
        // last byte still ends the command normally; only when none comes does END report the
        // status kept here.
        schedule(END, GAP_UNITS);
    }

    private void terminalCount() {
        int c = this.command & 0x1F;
        // Terminal count does nothing for READ ID, FORMAT or a command still waiting for spin-up.
        // Otherwise clearing the event also cancels a pending END, so the normal result replaces
        // end of cylinder or not found.
        if (c == READ_ID || c == FORMAT || this.event == START) {
            return;
        }
        this.event = NONE;
        // bufferPos 0 means no byte of the current sector has moved yet. bufferPos equal to
        // bufferLength never lasts, because the sector is closed at once. So only a partly moved
        // sector is stored and stepped past.
        if (this.bufferPos > 0 && this.bufferPos < this.bufferLength) {
            // stopped inside a sector: a write fills the rest with zeros
            if (isWrite()) {
                storeSector(this.bufferPos);
            }
            if (!this.stopAfter) {
                stepSector();
            }
        }
        if (this.stopAfter || isScan()) {
            finish(ST0_AT, this.flags1, this.flags2 | (isScan() ? ST2_SN : 0));
            return;
        }
        // Ends with ST0 normal even after a failed search; ND, WC and BC gathered on the way are
        // left out of the result.
        finish(0, this.flags1 & ~ST1_ND, this.flags2 & ~(ST2_WC | ST2_BC));
    }

    private void storeSector(int count) {
        int stored = storedSize(this.track, this.sectorAt);
        int base = this.sectorAt + 16;
        // Only the sector's stored length is written. Bytes past count become zeros, and bytes
        // beyond the stored length are dropped.
        for (int i = 0; i < stored; i++) {
            this.track[base + i] = i < count ? this.buffer[i] : 0;
        }
        // WRITE DELETED sets the deleted mark 10 and WRITE clears it. The status becomes 0, so
        // later reads find a good sector.
        this.track[this.sectorAt + 7] = (this.command & 0x1F) == WRITE_DELETED ? 0x10 : 0;
        this.track[this.sectorAt + 8] = 0;
        this.disks[this.unit].update();
    }

    /** Compares the host's bytes (FF matches anything) with the sector; true when the scan is met. */
    private boolean scanSector() {
        int c = this.command & 0x1F;
        int stored = storedSize(this.track, this.sectorAt);
        boolean equal = true, low = true, high = true;
        for (int i = 0; i < this.bufferLength; i++) {
            int h = this.buffer[i];
            // A host byte FF matches any data, and sector bytes past the stored length compare as
            // 0.
            if (h == 0xFF) {
                continue;
            }
            int d = i < stored ? this.track[this.sectorAt + 16 + i] : 0;
            equal &= d == h;
            low &= d <= h;
            high &= d >= h;
        }
        // Equal meets every scan and sets SH. SCAN LOW needs every data byte <= the host's, SCAN
        // HIGH every one >=.
        if (equal) {
            this.flags2 |= ST2_SH;
            return true;
        }
        return c == SCAN_LOW && low || c == SCAN_HIGH && high;
    }

    /** Builds the track from the IDs the host gave, each sector filled with the D byte. */
    private void formatTrack() {
        int count = this.params[3];
        // With N 1 and 16 sectors each record is 16 + 256 = 272 entries, 4352 in all.
        int size = 128 << Math.min(this.params[2], 8);
        DiskImage disk = this.disks[this.unit];
        boolean wide = (this.driveMode >> this.unit & 1) != 0;
        int c = this.cylinder[this.unit];
        int index = disk.isDoubleDensity() && !wide ? c << 2 | this.head : c << 1 | this.head;
        if (index >= 164) {
            finish(ST0_AT, ST1_ND, 0);
            return;
        }
        int[] t = disk.getOrCreateTrackData(wide, c, this.head, count * (16 + size));
        for (int s = 0; s < count; s++) {
            int at = s * (16 + size);
            for (int i = 0; i < 4; i++) {
                t[at + i] = this.buffer[s * 4 + i];
            }
            t[at + 4] = count & 0xFF;
            t[at + 5] = count >> 8;
            // The density byte is 00 for MFM and 40 for FM, the same bit nextSector tests.
            t[at + 6] = (this.command & MF) != 0 ? 0x00 : 0x40;
            for (int i = 7; i < 14; i++) {
                t[at + i] = 0;
            }
            t[at + 14] = size & 0xFF;
            t[at + 15] = size >> 8;
            for (int i = 0; i < size; i++) {
                t[at + 16 + i] = this.params[5];
            }
        }
        disk.update();
        this.rotor[this.unit] = 0;
        // The result ID is the last one the host gave; with no sectors the ID stays as it was.
        if (count > 0) {
            this.idC = this.buffer[count * 4 - 4];
            this.idH = this.buffer[count * 4 - 3];
            this.idR = this.buffer[count * 4 - 2];
            this.idN = this.buffer[count * 4 - 1];
        }
        finish(0, 0, 0);
    }

    //==========================================================
    // result phase
    //==========================================================

    private void finish(int st0, int st1, int st2) {
        this.event = NONE;
        this.dataReady = false;
        this.result[0] = st0 | this.head << 2 | this.unit;
        this.result[1] = st1;
        this.result[2] = st2;
        this.result[3] = this.idC;
        this.result[4] = this.idH;
        this.result[5] = this.idR;
        this.result[6] = this.idN;
        setResult(7);
        // resultInt keeps the line high until the first result byte is read.
        this.resultInt = true;
        raiseInterrupt();
    }

    /**
     * Raises no interrupt: the short results of sense and invalid commands are read without one.
     */
    private void setResult(int length) {
        this.dataReady = false;
        this.resultLength = length;
        this.resultPos = 0;
        this.phase = RESULT;
    }

    //==========================================================
    // D88 track layout: sectors of a 16-byte header (C, H, R, N, sector count, density,
    // deleted mark, status, 5 reserved, data size) and their data
    //==========================================================

    private static int sectorCount(int[] t) {
        if (t == null || t.length < 16) {
            return 0;
        }
        int n = 0;
        // Each record takes 16 entries plus its stored size, and a header that doesn't fully fit
        // is not counted. 16 sectors of 256 bytes make 16 × 272 = 4352 entries.
        for (int at = 0; at + 16 <= t.length; at += 16 + storedSize(t, at)) {
            n++;
        }
        return n;
    }

    private static int sectorOffset(int[] t, int index) {
        int at = 0;
        for (int i = 0; i < index; i++) {
            at += 16 + storedSize(t, at);
        }
        return at;
    }

    private static int storedSize(int[] t, int at) {
        // The declared size is bytes 14-15, low byte first. It is clamped to the data left after
        // the header, so the walks in sectorCount and sectorOffset stay inside the array.
        return Math.min(t[at + 14] | t[at + 15] << 8, t.length - at - 16);
    }
}

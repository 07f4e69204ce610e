/*
 * Drives TimerUnit as a floppy disk controller through its ports: FA gives the main status, FB
 * carries command, data and result bytes, a read of F8 ends a transfer, and advance moves its
 * clock on. disk and file build image files in which every data byte is predictable, so expected
 * can recompute it. command, results and readSectors check the status before each byte, so every
 * test also checks the handshake of each phase. seek shows the interrupt line rising when a seek
 * finishes and falling once it is sensed. The last test runs a disk CPU with a small ROM against
 * the controller, and plays the main side of the BitPlaneState handshake itself.
 */
package hal8999.j80.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emu.bus.MappedIoPort;
import emu.j80.Config;
import hal8999.bitio.Cpu;
import hal8999.bitio.ToggleState;
import hal8999.j80.memory.DiskRam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimerUnitTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The disk CPU's interrupt line, readable by the test. */
    static final class Line extends ToggleState {
        /**
         * Exposes the inherited flag so tests can see whether the controller raised its interrupt.
         */
        boolean up() {
            return this.flag;
        }
    }

    /**
     * Every controller a test builds reports here; JUnit makes a new instance for each test, so
     * the flag starts clear.
     */
    private final Line line = new Line();

    /** One 2D disk: cylinders x 2 heads x sectors of 256 bytes; byte i of C/H/R is seed+C*16+H*8+R+i. */
    static byte[] disk(String title, int cylinders, int sectors, int seed, boolean protect) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // One offset per track, indexed by C * 2 + H; tracks past the last cylinder keep offset 0.
        int[] table = new int[164];
        // Header size: 26 title bytes, the protect byte, a zero byte, the 4-byte total length and
        // 164 4-byte offsets, 688 bytes in all.
        int offset = 32 + 164 * 4;
        for (int c = 0; c < cylinders; c++) {
            for (int h = 0; h < 2; h++) {
                table[c * 2 + h] = offset + body.size();
                for (int r = 1; r <= sectors; r++) {
                    // Sector header: C, H, R, 1, the sector count, ten zeros and then 1, which
                    // makes 16 bytes before the 256 data bytes.
                    int[] head = { c, h, r, 1, sectors, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
                    for (int b : head) {
                        body.write(b);
                    }
                    for (int i = 0; i < 256; i++) {
                        // write keeps the low 8 bits, so values wrap past 255; with seed 0, byte 0
                        // of C2 H1 R3 is 32 + 8 + 3 = 43, and expected masks the same way.
                        body.write(seed + c * 16 + h * 8 + r + i);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = title.getBytes();
        for (int i = 0; i < 26; i++) {
            out.write(i < name.length ? name[i] : 0);
        }
        // Byte 26 is 0x10 for a protected disk, which writeProtectedDiskIsNotWritten relies on.
        out.write(protect ? 0x10 : 0);
        out.write(0);
        writeInt(out, offset + body.size());
        for (int t : table) {
            writeInt(out, t);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, low byte first.
            out.write(v >>> (i * 8));
        }
    }

    private File file(String name, byte[]... disks) throws IOException {
        File f = this.dir.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        for (byte[] d : disks) {
            out.write(d);
        }
        out.close();
        return f;
    }

    private TimerUnit fdc() {
        // Fourth argument false: seeks complete at once, since seek checks the interrupt right
        // after its command; waitOptionTimesSeekAndBytes passes true.
        return new TimerUnit(2, 20, 0, false, this.line);
    }

    /** Writes a command as the ROM does: wait for RQM with DIO clear, then the byte. */
    private static void command(TimerUnit fdc, int... bytes) {
        for (int b : bytes) {
            // 0x80 under mask 0xC0 means a byte is wanted, in the direction from main to
            // controller.
            assertEquals(0x80, fdc.readPortFA() & 0xC0);
            fdc.writePortFB(b);
        }
    }

    private static int[] results(TimerUnit fdc, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            assertEquals(0xC0, fdc.readPortFA() & 0xC0);
            r[i] = fdc.readPortFB();
        }
        // After the last result the status must be exactly 0x80, ready for the next command.
        assertEquals(0x80, fdc.readPortFA());
        return r;
    }

    /** Reads data bytes while the execution phase offers them, then pulses terminal count. */
    private static int[] readSectors(TimerUnit fdc, int count) {
        int[] data = new int[count];
        for (int i = 0; i < count; i++) {
            // 0xF0 means a data byte is offered during the execution phase.
            assertEquals(0xF0, fdc.readPortFA());
            data[i] = fdc.readPortFB();
        }
        fdc.readPortF8();
        return data;
    }

    private static int[] expected(int seed, int c, int h, int r) {
        int[] d = new int[256];
        for (int i = 0; i < 256; i++) {
            d[i] = (seed + c * 16 + h * 8 + r + i) & 0xFF;
        }
        return d;
    }

    private void seek(TimerUnit fdc, int unit, int cylinder) {
        // Seek is 0x0F, unit, cylinder; sense interrupt (0x08) then returns ST0 0x20 | unit and
        // the cylinder, and sensing drops the line.
        command(fdc, 0x0F, unit, cylinder);
        assertTrue(this.line.up());
        command(fdc, 0x08);
        assertArrayEquals(new int[] { 0x20 | unit, cylinder }, results(fdc, 2));
        assertFalse(this.line.up());
    }

    @Test
    public void readsSectorThroughPorts() throws IOException {
        TimerUnit fdc = fdc();
        assertTrue(fdc.mount(1, file("a.d88", disk("A", 3, 4, 0, false)), 0));
        command(fdc, 0x08);
        // The first sense interrupt after the mount reports unit 1, with ST0 0xC1.
        assertArrayEquals(new int[] { 0xC1, 0 }, results(fdc, 2));
        // Specify: command 3 followed by two timing bytes.
        command(fdc, 0x03, 0xDF, 0x03);
        seek(fdc, 1, 2);
        // Read data: 0x46, then 0x05 (head 1, unit 1), C 2, H 1, R 3, N 1, EOT 4, gap 0x1B, DTL
        // 0xFF.
        command(fdc, 0x46, 0x05, 2, 1, 3, 1, 4, 0x1B, 0xFF);
        assertArrayEquals(expected(0, 2, 1, 3), readSectors(fdc, 256));
        assertTrue(this.line.up());
        // Terminal count stopped the read after sector 3, so the result ID has R advanced to 4 on
        // the same track.
        assertArrayEquals(new int[] { 0x05, 0, 0, 2, 1, 4, 1 }, results(fdc, 7));
        assertFalse(this.line.up());
    }

    @Test
    public void multiSectorReadEndsAtEndOfCylinder() throws IOException {
        TimerUnit fdc = fdc();
        fdc.mount(0, file("a.d88", disk("A", 1, 4, 7, false)), 0);
        // 0xC6 is 0x46 plus the multi-track bit 0x80; starting at R 3 with EOT 4, the first 512
        // bytes are sectors 3 and 4 of head 0.
        command(fdc, 0xC6, 0x00, 0, 0, 3, 1, 4, 0x1B, 0xFF);
        int[] data = new int[512];
        for (int i = 0; i < 512; i++) {
            assertEquals(0xF0, fdc.readPortFA());
            data[i] = fdc.readPortFB();
        }
        assertEquals(expected(7, 0, 0, 4)[0], data[256]);
        // multi-track: after R=EOT on head 0 the next sector is R=1 on head 1
        assertEquals(0xF0, fdc.readPortFA());
        assertEquals(expected(7, 0, 1, 1)[0], fdc.readPortFB());
        // The rest of head 1's four sectors: 1024 bytes less the one already read.
        for (int i = 1; i < 256 * 4; i++) {
            fdc.readPortFB();
        }
        // No terminal count came, so the controller stays busy at 0x30 until time passes.
        assertEquals(0x30, fdc.readPortFA());
        fdc.advance(TimerUnit.UNITS_PER_MS * 2);
        // ST0 0x44 with ST1 0x80 ends the read at the end of the cylinder, and the ID moves on to
        // C 1, H 0, R 1.
        assertArrayEquals(new int[] { 0x44, 0x80, 0, 1, 0, 1, 1 }, results(fdc, 7));
    }

    @Test
    public void writeReachesImageAndSave() throws IOException {
        File f = file("w.d88", disk("W", 2, 4, 0, false));
        TimerUnit fdc = fdc();
        fdc.mount(0, f, 0);
        command(fdc, 0x03, 0xDF, 0x03);
        seek(fdc, 0, 1);
        command(fdc, 0x45, 0x00, 1, 0, 2, 1, 2, 0x1B, 0xFF);
        for (int i = 0; i < 256; i++) {
            // 0xB0 means a data byte is wanted, in the direction from main to controller.
            assertEquals(0xB0, fdc.readPortFA());
            fdc.writePortFB(0xFF - i);
        }
        fdc.readPortF8();
        // R 2 was the EOT, so the ID moves on to C 2, R 1.
        assertArrayEquals(new int[] { 0, 0, 0, 2, 0, 1, 1 }, results(fdc, 7));
        assertTrue(fdc.save(0));

        // A new controller reads the saved file, so the written data must have reached it.
        TimerUnit again = fdc();
        again.mount(0, f, 0);
        seek(again, 0, 1);
        command(again, 0x46, 0x00, 1, 0, 2, 1, 2, 0x1B, 0xFF);
        int[] data = readSectors(again, 256);
        for (int i = 0; i < 256; i++) {
            assertEquals(0xFF - i, data[i]);
        }
        results(again, 7);
        // the other sectors are kept
        command(again, 0x46, 0x00, 1, 0, 1, 1, 1, 0x1B, 0xFF);
        assertArrayEquals(expected(0, 1, 0, 1), readSectors(again, 256));
    }

    @Test
    public void ejectSavesOneDiskOfMultiDiskFile() throws IOException {
        File f = file("m.d88", disk("ONE", 1, 2, 0x10, false), disk("TWO", 1, 2, 0x50, false),
                disk("THREE", 1, 2, 0x90, false));
        TimerUnit fdc = fdc();
        // Image index 1, the one titled TWO.
        fdc.mount(0, f, 1);
        command(fdc, 0x45, 0x00, 0, 0, 1, 1, 1, 0x1B, 0xFF);
        for (int i = 0; i < 256; i++) {
            fdc.writePortFB(0xA5);
        }
        fdc.readPortF8();
        results(fdc, 7);
        assertTrue(fdc.eject(0));
        // sense drive status: ST3 shows drive 0 not ready
        command(fdc, 0x04, 0x00);
        assertEquals(0, results(fdc, 1)[0] & 0x20);
        assertEquals(3, hal8999.disk.DiskImage.readTitles(f).length);
        // -1 marks the image written above, whose sector holds 0xA5 in place of seeded data.
        int[] seeds = { 0x10, -1, 0x90 };
        for (int n = 0; n < 3; n++) {
            fdc.mount(0, f, n);
            command(fdc, 0x46, 0x00, 0, 0, 1, 1, 1, 0x1B, 0xFF);
            int[] data = readSectors(fdc, 256);
            results(fdc, 7);
            if (seeds[n] < 0) {
                assertEquals(0xA5, data[0]);
                assertEquals(0xA5, data[255]);
            } else {
                assertArrayEquals(expected(seeds[n], 0, 0, 1), data);
            }
        }
    }

    @Test
    public void writeProtectedDiskIsNotWritten() throws IOException {
        TimerUnit fdc = fdc();
        fdc.mount(0, file("p.d88", disk("P", 1, 2, 0, true)), 0);
        command(fdc, 0x04, 0x00);
        assertEquals(0x78, results(fdc, 1)[0]);
        command(fdc, 0x45, 0x00, 0, 0, 1, 1, 1, 0x1B, 0xFF);
        // The write ends at once with ST0 0x40 and ST1 0x02, with no data phase.
        assertArrayEquals(new int[] { 0x40, 0x02, 0, 0, 0, 1, 1 }, results(fdc, 7));
    }

    @Test
    public void multiDiskFileMountsNthDisk() throws IOException {
        File f = file("m.d88", disk("ONE", 1, 2, 0x10, false), disk("TWO", 1, 2, 0x50, false),
                disk("THREE", 1, 2, 0x90, false));
        TimerUnit fdc = fdc();
        assertTrue(fdc.mount(0, f, 1));
        assertTrue(fdc.getImage(0).getNames()[1].startsWith("TWO"));
        command(fdc, 0x46, 0x00, 0, 0, 2, 1, 2, 0x1B, 0xFF);
        assertArrayEquals(expected(0x50, 0, 0, 2), readSectors(fdc, 256));
        results(fdc, 7);
        // a new mount replaces every track of the disk before
        assertTrue(fdc.mount(0, file("s.d88", disk("S", 0, 0, 0, false)), 0));
        command(fdc, 0x46, 0x00, 0, 0, 2, 1, 2, 0x1B, 0xFF);
        // ST1 0x01, and the ID is left at R 2.
        assertArrayEquals(new int[] { 0x40, 0x01, 0, 0, 0, 2, 1 }, results(fdc, 7));
    }

    @Test
    public void noDiskIsNotReady() {
        TimerUnit fdc = fdc();
        command(fdc, 0x04, 0x01);
        // Masking with 0x2F keeps the ready bit 0x20, which is clear; 0x09 is 0x08 plus unit 1.
        assertEquals(0x09, results(fdc, 1)[0] & 0x2F);
        command(fdc, 0x46, 0x01, 0, 0, 1, 1, 1, 0x1B, 0xFF);
        // 0x49 is 0x40 | 0x08 | unit 1, and no data phase runs.
        assertArrayEquals(new int[] { 0x49, 0, 0, 0, 0, 1, 1 }, results(fdc, 7));
        // Recalibrate, then sense interrupt, which reports 0x69: the same bits with 0x20 added.
        command(fdc, 0x07, 0x01);
        command(fdc, 0x08);
        assertArrayEquals(new int[] { 0x69, 0 }, results(fdc, 2));
    }

    @Test
    public void missingSectorGivesNoData() throws IOException {
        TimerUnit fdc = fdc();
        fdc.mount(0, file("a.d88", disk("A", 1, 2, 0, false)), 0);
        command(fdc, 0x46, 0x00, 0, 0, 9, 1, 9, 0x1B, 0xFF);
        // The status stays at 0x30 while the controller searches for R 9 on a two-sector track.
        assertEquals(0x30, fdc.readPortFA());
        fdc.advance(TimerUnit.UNITS_PER_MS * 2);
        // After 2 ms the read gives up with ST1 0x04, and the ID is still at R 9.
        assertArrayEquals(new int[] { 0x40, 0x04, 0, 0, 0, 9, 1 }, results(fdc, 7));
        command(fdc, 0x4A, 0x00);
        int[] id = results(fdc, 7);
        assertEquals(0, id[0]);
        // An undefined command answers with the single byte 0x80.
        command(fdc, 0x1F);
        assertArrayEquals(new int[] { 0x80 }, results(fdc, 1));
    }

    @Test
    public void waitOptionTimesSeekAndBytes() throws IOException {
        TimerUnit fdc = new TimerUnit(1, 3, 0, true, this.line);
        fdc.mount(0, file("a.d88", disk("A", 3, 1, 0, false)), 0);
        command(fdc, 0x08);
        results(fdc, 2);
        command(fdc, 0x0F, 0x00, 2);
        // 0x81: ready for a command while drive 0 is still seeking.
        assertEquals(0x81, fdc.readPortFA());
        fdc.advance(TimerUnit.UNITS_PER_MS * 5);
        assertEquals(0x81, fdc.readPortFA());
        fdc.advance(TimerUnit.UNITS_PER_MS * 2);
        // The two-cylinder seek is still running at 5 ms and is done by 7 ms.
        assertEquals(0x80, fdc.readPortFA());
        command(fdc, 0x08);
        assertArrayEquals(new int[] { 0x20, 2 }, results(fdc, 2));
        command(fdc, 0x46, 0x00, 2, 0, 1, 1, 1, 0x1B, 0xFF);
        assertEquals(0x30, fdc.readPortFA());
        // With the option on, the first data byte is offered only after this much time, and
        // reading it brings back 0x30 until the next byte is due.
        fdc.advance(8200);
        assertEquals(0xF0, fdc.readPortFA());
        fdc.readPortFB();
        assertEquals(0x30, fdc.readPortFA());
    }

    /**
     * Disk ROM made for the test: specify, read C0 H0 R1 into 4000h with polling, terminal count,
     * the seven result bytes to 4100h, then each byte over PPI port A with a handshake on port C
     * (bit 4 out, the main side's bit 4 in as bit 0).
     */
    private static final int[] DISK_ROM = {
        0xF3, 0x31, 0x00, 0x80, 0x21, 0x80, 0x00, 0x06, 0x0C, 0xCD, 0x60, 0x00,
        0x21, 0x00, 0x40, 0x06, 0x00,
        0xDB, 0xFA, 0xB7, 0xF2, 0x11, 0x00, 0xDB, 0xFB, 0x77, 0x23, 0x10, 0xF4,
        0xDB, 0xF8, 0x21, 0x00, 0x41, 0x06, 0x07,
        0xDB, 0xFA, 0xE6, 0xC0, 0xFE, 0xC0, 0x20, 0xF8, 0xDB, 0xFB, 0x77, 0x23, 0x10, 0xF2,
        0x21, 0x00, 0x40, 0x06, 0x00,
        0x7E, 0xD3, 0xFC, 0x3E, 0x09, 0xD3, 0xFF, 0xDB, 0xFE, 0xE6, 0x01, 0x28, 0xFA,
        0x3E, 0x08, 0xD3, 0xFF, 0xDB, 0xFE, 0xE6, 0x01, 0x20, 0xFA, 0x23, 0x10, 0xE6,
        0x76, 0x18, 0xFD,
    };
    /**
     * Subroutine at 0060: waits for status 10 under mask 0xC0, sends (HL) to port FB, and repeats
     * B times.
     */
    private static final int[] SEND = {
        0xDB, 0xFA, 0xE6, 0xC0, 0xFE, 0x80, 0x20, 0xF8, 0x7E, 0xD3, 0xFB, 0x23, 0x10, 0xF2, 0xC9,
    };
    /**
     * Specify, then a read of C 0 H 0 R 1 N 1 with EOT 1 on unit 0; these 12 bytes are the count
     * the ROM loads into B.
     */
    private static final int[] COMMANDS = { 0x03, 0xDF, 0x03, 0x46, 0x00, 0x00, 0x00, 0x01, 0x01, 0x01, 0x1B, 0xFF };

    @Test
    public void diskUnitHandsSectorToMainSide() throws IOException {
        // DISK_ROM sits at 0000, SEND at 0060 where its CALL goes, and COMMANDS at 0080 where HL
        // points.
        byte[] rom = new byte[0x100];
        for (int i = 0; i < DISK_ROM.length; i++) {
            rom[i] = (byte) DISK_ROM[i];
        }
        for (int i = 0; i < SEND.length; i++) {
            rom[0x60 + i] = (byte) SEND[i];
        }
        for (int i = 0; i < COMMANDS.length; i++) {
            rom[0x80 + i] = (byte) COMMANDS[i];
        }
        File romFile = file("disk.rom", rom);
        File d88 = file("two.d88", disk("ONE", 1, 2, 0x10, false), disk("TWO", 1, 2, 0x60, false));
        File cfgFile = this.dir.newFile("j80.cfg");
        PrintWriter cfg = new PrintWriter(cfgFile);
        cfg.println("DISK\t" + romFile.getPath());
        // The read targets unit 0 and expects the second image's data, so this line puts image 2
        // of the file in unit 0.
        cfg.println("-FDD:1\t" + d88.getPath() + "\t2");
        cfg.println("OPTION\t-fdd");
        cfg.close();
        Config config = new Config(cfgFile, "j80.cfg");

        // the disk unit as the machine builder puts it together
        BitPlaneState ppi = new BitPlaneState();
        ppi.setEnabled(config.fddEnabled);
        ToggleState fddIrq = new ToggleState();
        TimerUnit fdc = new TimerUnit(config, fddIrq);
        DiskRam diskRam = new DiskRam(config);
        Cpu diskCpu = new Cpu("DISK", diskRam, new MappedIoPort(fdc, ppi, diskRam), fddIrq);

        int[] received = new int[256];
        int count = 0;
        boolean acked = false;
        for (int slice = 0; slice < 100000 && count < 256; slice++) {
            // The controller advances by the units the CPU used, waits included, so its timing
            // keeps step with the code.
            int units = diskCpu.execute(64 * 16) + diskRam.takeWaitCycles();
            fdc.advance(units);
            // the main CPU's side: port B holds the data, port C bit 0 the unit's strobe
            if (!acked && (ppi.paletteBits[0] & 1) != 0) {
                received[count++] = ppi.backLatch[0];
                // On the main side 0x09 and 0x08 raise and lower bit 4, which the ROM reads as bit
                // 0 of port FE; these are the same values the ROM writes to port FF.
                ppi.applyMask(0, 0x09);
                acked = true;
            } else if (acked && (ppi.paletteBits[0] & 1) == 0) {
                ppi.applyMask(0, 0x08);
                acked = false;
            }
        }
        assertArrayEquals(expected(0x60, 0, 0, 1), received);
        int[] status = new int[7];
        System.arraycopy(diskRam.ram, 0x4100, status, 0, 7);
        // R 1 was the EOT, so the ID moves on to C 1, R 1.
        assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 1, 1 }, status);
    }
}

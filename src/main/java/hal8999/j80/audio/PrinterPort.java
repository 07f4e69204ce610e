/*
 * setData latches a byte, and onControl turns rising edges of the control lines into its
 * destination. In priority order, a pending byte becomes a BcdClock command, a clock bit write, a
 * clock mode set, or output. In mode 0 the byte is written to printer at once, in mode 1 on a
 * strobe, and in mode 2 it is appended to a file. The static methods write a range of a binary
 * file as checksummed records through a CmtWriter.
 */
package hal8999.j80.audio;

import hal8999.clock.BcdClock;
import hal8999.cmt.CmtWriter;
import hal8999.util.AssemblerException;
import hal8999.util.Log;
import hal8999.j80.audio.engine.filter.SoundChip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PrinterPort {
    BcdClock clock;
    /**
     * Routing rules: 0 writes on setData, 1 writes on a bit-0 strobe, and 2 writes to the file;
     * any other value leaves the byte pending.
     */
    int mode;
    SoundChip printer;
    private int data = 255;
    /**
     * Holds an inverted copy of the last control byte, so ANDing it with a new byte yields the
     * bits that just rose from 0 to 1.
     */
    private int signals = 0;
    /**
     * Last result from the clock. A negative value sends the byte to the mode and output paths
     * instead of writeBit.
     */
    private int status;
    private int paperEmpty = 1;
    private boolean pending;
    private int lineCount;
    private String filePath;
    private BufferedOutputStream output;
    private int lastByte = 255;

    protected PrinterPort() {
    }

    public PrinterPort(BcdClock clock) {
        this.clock = clock;
        reset();
    }

    public final void reset() {
        // The port 40 latch comes out of reset low, so a first write with a strobe bit set is an
        // edge.
        this.signals = 255;
        this.status = this.clock.beginRead();
        close();
    }

    public final void setData(int b) {
        this.data = b;
        this.pending = true;
        if (this.mode == 0) {
            this.printer.write(this.data);
        }
    }

    /**
     * After control byte 0x00, signals is 0xFF, so 0x05 gives c = 0x05, meaning bits 0 and 2 rose.
     * Repeating 0x05 gives 0xFA & 0x05 = 0, so a held line triggers nothing. Without a pending
     * byte, only a bit-2 edge does anything, and it advances the clock.
     */
    public final void onControl(int pc) {
        int c = this.signals & pc;
        this.signals = pc ^ 255;
        if (this.pending) {
            if ((c & 2) == 2) {
                this.status = this.clock.command(this.data);
                this.pending = false;
            } else if (this.status >= 0) {
                if ((c & 4) == 4) {
                    this.status = this.clock.writeBit((this.data & 8) == 8);
                    this.pending = false;
                }
            } else if ((c & 4) != 4 || !this.clock.setMode(this.data)) {
                if ((c & 1) == 1) {
                    switch (this.mode) {
                        case 1:
                            this.printer.write(this.data);
                            this.pending = false;
                            return;
                        case 2:
                            // With no file, the byte is dropped and "No Paper" shows once, because
                            // lineCount stays 1 until setOutputFile resets it.
                            if (this.filePath == null) {
                                if (this.lineCount == 0) {
                                    Log.showMessage("PRINTER", "No Paper");
                                    this.lineCount = 1;
                                }
                            } else {
                                try {
                                    // The file opens in append mode on the first byte of each line
                                    // and logs that line's number.
                                    if (this.output == null) {
                                        this.output = new BufferedOutputStream(new FileOutputStream(this.filePath, true));
                                        StringBuilder sb = new StringBuilder("Line ");
                                        int i = this.lineCount;
                                        this.lineCount = i + 1;
                                        Log.log(2, "PRINTER", sb.append(i).toString(), false);
                                    }
                                    this.output.write(this.data);
                                    // CR followed by LF closes the stream, so the next byte
                                    // reopens the file for a new line.
                                    if (this.lastByte == 13 && this.data == 10) {
                                        close();
                                    }
                                    this.lastByte = this.data;
                                } catch (IOException e) {
                                    // A failure detaches the file, which also marks the paper
                                    // empty.
                                    setOutputFile(null);
                                }
                            }
                            this.pending = false;
                            break;
                    }
                }
            } else {
                this.pending = false;
            }
        } else if ((c & 4) == 4) {
            this.status = this.clock.advance();
        }
    }

    final void close() {
        try {
            if (this.output != null) {
                this.output.flush();
                this.output.close();
                this.output = null;
            }
        } catch (IOException e) {
            Log.warn("PRINTER", e);
        }
    }

    /**
     * Puts the clock's readBit result at bit 4 and ORs in printer's mapping of the paper-empty
     * flag.
     */
    public final int getStatus() {
        return (this.clock.readBit() << 4) | this.printer.mapValue(this.paperEmpty);
    }

    /**
     * Closing first flushes earlier bytes. Null detaches the file and clears the stored property.
     * A directory is returned with no file set and paper still empty. Any other path becomes the
     * append target with paper present.
     */
    public final File setOutputFile(File file) {
        close();
        this.lineCount = 0;
        this.paperEmpty = 1;
        if (file == null) {
            if (this.filePath != null) {
                Log.setProperty("PRINTER[Paper]", null);
                this.filePath = null;
                return null;
            }
            return null;
        }
        this.filePath = null;
        File f = Log.resolveFile("PRINTER[Paper]", file);
        if (f.isDirectory()) {
            return f;
        }
        this.filePath = f.getPath();
        Log.setProperty("PRINTER[Paper]", this.filePath);
        this.paperEmpty = 0;
        return f;
    }

    public final String getFileName() {
        if (this.filePath == null) {
            return null;
        }
        return new File(this.filePath).getName();
    }

    private static void fail(String msg) throws AssemblerException {
        throw new AssemblerException("Bin2Cmt", msg);
    }

    /**
     * File.length is 0 for a missing file too, so both cases fail. A value of -1 means the file's
     * start or end, end is exclusive and clamped to the length, and an empty range fails; the
     * message shows end - 1. The command adds the start in hex unless the range is the whole file,
     * the inclusive end when it is short, and the address and name when given. The writer is
     * closed in every case.
     */
    public static String convertBinFile(CmtWriter cmt, File file, long offset, long end, int loadAddr, String tag) throws AssemblerException {
        long length = file.length();
        if (length == 0) {
            throw new AssemblerException("Bin2Cmt", "No Data / File Not Found", file);
        }
        boolean noBootTag = true;
        int[] bootSeq = null;
        if (!(tag == null || tag.equals(""))) {
            noBootTag = false;
            try {
                bootSeq = Log.parseCodes(tag, 6, 32);
            } catch (NumberFormatException e) {
                throw new AssemblerException("Bin2Cmt", e);
            }
        }
        if (offset == -1) {
            offset = 0;
        }
        if (end == -1) {
            end = length;
        }
        if (end > length) {
            end = length;
        }
        if (end <= offset) {
            throw new AssemblerException("Bin2Cmt", "Illegal Parameter", "Start : " + offset + "\nEnd : " + (end - 1), file);
        }
        String parent = file.getParent();
        String command = new StringBuffer("*BIN\t").append(file.getName()).append((offset == 0 && end == length) ? "" : new StringBuffer("\t0x").append(Long.toHexString(offset).toUpperCase()).toString()).append(end == length ? "" : new StringBuffer("\t0x").append(Long.toHexString(end - 1).toUpperCase()).toString()).append(loadAddr == -1 ? "" : new StringBuffer("\taddress=0x").append(Log.toHex(loadAddr, 2)).toString()).append(noBootTag ? "" : new StringBuffer("\tname=").append(tag).toString()).toString();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            return writeBinary(cmt, in, offset, end, loadAddr, bootSeq, command, parent);
        } catch (IOException e2) {
            throw new AssemblerException("Bin2Cmt", e2, file);
        } catch (AssemblerException e3) {
            throw new AssemblerException(e3, file);
        } finally {
            cmt.close();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e4) {
                    Log.warn("Bin2Cmt", e4);
                }
            }
        }
    }

    private static String writeBinary(CmtWriter cmt, BufferedInputStream dis, long offset, long end, int loadAddr, int[] bootCodes, String command, String parent) throws AssemblerException, IOException {
        long count = 0;
        int temp;
        while (count < offset) {
            dis.read();
            count++;
        }
        int start;
        // from here on loadAddr holds the end address (exclusive)
        if (loadAddr == -1) {
            // start and end addresses come from the little-endian file header
            if ((temp = dis.read()) == -1) {
                fail("Bad BIN File");
            }
            start = temp | 0;
            if ((temp = dis.read()) == -1) {
                fail("Bad BIN File");
            }
            start |= temp << 8;
            if ((temp = dis.read()) == -1) {
                fail("Bad BIN File");
            }
            // In header mode the end parameter is unused, and the header range alone decides how
            // many bytes are read.
            loadAddr = temp;
            if ((temp = dis.read()) == -1) {
                fail("Bad BIN File");
            }
            loadAddr |= temp << 8;
        } else {
            // loadAddr 0x8000 with offset 0 and end 0x300 gives an end address of 0x8300.
            start = loadAddr;
            loadAddr += (int) (end - offset);
        }
        cmt.addOrMergeOp(4, -1);
        cmt.addOrMergeOp(5, -1);
        cmt.setFormat(-1);
        cmt.startBlock(command, parent, -1L);
        // A boot tag adds a first block of three 36 bytes followed by exactly six codes, labelled
        // with their decoded name. A new block then opens with the command prefixed by //.
        if (bootCodes != null) {
            String name = Log.codesToString(bootCodes, 0);
            for (int i = 0; i < 3; i++) {
                cmt.write(36);
            }
            for (int j = 0; j < 6; j++) {
                cmt.write(bootCodes[j]);
            }
            cmt.endBlock(CmtWriter.fstr("MONITOR", -1, CmtWriter.fstr(name)));
            cmt.addOrMergeOp(5, 480);
            cmt.startBlock(new StringBuffer("//\t").append(command).toString(), parent, -1L);
        }
        // The address record is 58, high byte, low byte and a checksum that brings the three to 0
        // mod 256; start 0x8000 gives checksum 0x80.
        cmt.write(58);
        int checksum = -(start >>> 8);
        cmt.write(start >>> 8);
        int checksum2 = checksum - (start & 255);
        cmt.write(start & 255);
        cmt.write(checksum2 & 255);
        int addr = start;
        // Records hold at most 255 bytes, so 768 bytes become 255, 255, 255 and 3. No data records
        // are written when start is not below the end.
        while (addr < loadAddr) {
            long recordLength = loadAddr - addr;
            if (recordLength > 255) {
                recordLength = 255;
            }
            cmt.write(58);
            cmt.write((int) recordLength);
            checksum2 = 0;
            for (int i2 = 0; i2 < recordLength; i2++) {
                temp = dis.read();
                if (temp == -1) {
                    fail("Bad BIN File");
                }
                // Summing b ^ 255 equals 255n minus the data sum, so length, data and checksum
                // total 0 mod 256; one byte 0x10 gives checksum 0xEF.
                checksum2 += temp ^ 255;
                cmt.write(temp);
            }
            cmt.write(checksum2 & 255);
            addr = (int) (addr + recordLength);
        }
        // A zero-length record ends the data. The block is labelled with the inclusive range,
        // which is also returned in brackets.
        cmt.write(58);
        cmt.write(0);
        cmt.write(0);
        command = new StringBuffer().append(Log.toHex(start, 2)).append("-").append(Log.toHex(loadAddr - 1, 2)).toString();
        cmt.endBlock(CmtWriter.fstr("MONITOR", -1, CmtWriter.fstr(command)));
        cmt.addOrMergeOp(5, -1);
        cmt.addOrMergeOp(4, -1);
        cmt.addOrMergeOp(3, -1);
        return new StringBuffer("[").append(command).append("]").toString();
    }
}

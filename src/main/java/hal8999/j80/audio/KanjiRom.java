/*
 * Serves bytes from two ROM images through a 16-bit code register. Each of the 65536 table entries
 * packs the first image's two bytes in bits 0-15 and the second image's in bits 16-31. The table
 * is prefilled with -1, so halves never loaded read as all ones. The first constructor selects a
 * single-code mode (secondCode -1), in which setSecondLow switches reads to the second image. The
 * second constructor adds a second code register whose entry supplies the third and fourth bytes.
 */
package hal8999.j80.audio;

import emu.j80.Config;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class KanjiRom {
    private int[] romBits;
    private int currentWord;
    private int jisCode;
    private int secondCode;
    private boolean swapMode;

    public KanjiRom(Config cfg) {
        this.romBits = new int[65536];
        Arrays.fill(this.romBits, -1);
        loadRom(1, cfg.romNames[6], cfg.romSizes[6], cfg.romFlags[6]);
        loadRom(2, cfg.romNames[7], cfg.romSizes[7], cfg.romFlags[7]);
        this.secondCode = -1;
        reset();
    }

    public KanjiRom(Config cfg, boolean swapMode) {
        this.romBits = new int[65536];
        Arrays.fill(this.romBits, -1);
        loadRom(1, cfg.romNames[6], cfg.romSizes[6], cfg.romFlags[6]);
        loadRom(2, cfg.romNames[7], cfg.romSizes[7], cfg.romFlags[7]);
        this.swapMode = swapMode;
        reset();
    }

    /**
     * Skips skip bytes, then fills the chosen half of every entry. read() returns -1 at end of
     * file, so a short image pads with 0xFF. Any IOException, including a missing file, is logged
     * and leaves unread entries unchanged.
     */
    private void loadRom(int bank, String file, long skip, String flag) {
        long i;
        int j;
        int addr;
        BufferedInputStream is = null;
        try {
            if (file != null) {
                is = new BufferedInputStream(new FileInputStream(file));
                for (i = 0; i < skip; i++) {
                    is.read();
                }
                if (bank == 1) {
                    // The default layout interleaves bytes, sending the first of each pair to bits
                    // 8-15 and the second to bits 0-7. With "-8bit", all 65536 low bytes come
                    // first and then all high bytes.
                    if (flag == null || !flag.equals("-8bit")) {
                        j = 0;
                        for (i = 0; i < 65536; i++) {
                            this.romBits[j] = this.romBits[j] & -65536;
                            this.romBits[j] = (this.romBits[j] | ((is.read() & 255) << 8)) | (is.read() & 255);
                            j++;
                        }
                    } else {
                        j = 0;
                        for (i = 0; i < 65536; i++) {
                            this.romBits[j] = this.romBits[j] & -256;
                            this.romBits[j] = this.romBits[j] | (is.read() & 255);
                            j++;
                        }
                        j = 0;
                        for (i = 0; i < 65536; i++) {
                            this.romBits[j] = this.romBits[j] & ~0xff00;
                            this.romBits[j] = this.romBits[j] | ((is.read() & 255) << 8);
                            j++;
                        }
                    }
                } else if (flag == null || !flag.equals("-n80")) {
                    // The second image puts the first byte of each pair in bits 24-31 and the
                    // second byte in bits 16-23.
                    j = 0;
                    for (i = 0; i < 65536; i++) {
                        this.romBits[j] = this.romBits[j] & 65535;
                        this.romBits[j] = (this.romBits[j] | ((is.read() & 255) << 24)) | ((is.read() & 255) << 16);
                        j++;
                    }
                } else {
                    // the "-n80" image stores its glyphs in a different address order
                    j = 0;
                    for (i = 0; i < 16384; i++) {
                        // The first 16384 pairs land at entries 0xC000 and above, in a permuted
                        // order. For example, j 0 goes to 0xD800 and j 4096 goes to 0xC000.
                        addr = (j & 2047) | 49152 | ((j & 2048) << 2) | (((j - 4096) >>> 1) & 6144);
                        this.romBits[addr] = (65535 & this.romBits[addr]) | ((is.read() & 255) << 24);
                        this.romBits[addr] = ((is.read() & 255) << 16) | this.romBits[addr];
                        j++;
                    }
                    for (i = 16384; i < 65536; i++) {
                        // The remaining pairs fill the lower 48K with bit 13 inverted, so j 16384
                        // lands at entry 0x2000.
                        addr = (j & 8191) | ((j - 16384) & 49152) | ((j ^ 8192) & 8192);
                        this.romBits[addr] = (65535 & this.romBits[addr]) | ((is.read() & 255) << 24);
                        this.romBits[addr] = ((is.read() & 255) << 16) | this.romBits[addr];
                        j++;
                    }
                }
            }
        } catch (IOException e) {
            Log.error(new StringBuffer("KanjiROM[JIS").append(bank).append("]").toString(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    Log.warn(new StringBuffer("KanjiROM[JIS").append(bank).append("]").toString(), e2);
                }
            }
        }
    }

    /**
     * Single-code mode clears the code, sets currentWord to -1 so latched reads give 0xFF, and
     * clears swapMode. The other mode sets currentWord to 65535 and zeroes both codes, but keeps
     * swapMode.
     */
    public final void reset() {
        if (this.secondCode == -1) {
            this.jisCode = 0;
            this.currentWord = -1;
            this.swapMode = false;
            return;
        }
        this.currentWord = 65535;
        this.secondCode = 0;
        this.jisCode = 0;
    }

    /**
     * The setters expect byte values, which keeps the assembled code inside the 65536-entry table.
     */
    public final void setCodeLow(int data) {
        this.jisCode = (this.jisCode & 65280) | data;
    }

    public final void setCodeHigh(int data) {
        this.jisCode = (this.jisCode & 255) | (data << 8);
    }

    /**
     * Only a true argument copies the addressed entry into currentWord. Non-swapped reads return
     * that copy until the next latch.
     */
    public final void latch(boolean z) {
        if (z) {
            this.currentWord = this.romBits[this.jisCode];
        }
    }

    public final void setSecondLow(int data) {
        if (this.secondCode >= 0) {
            this.secondCode = (this.secondCode & 65280) | data;
        } else {
            this.swapMode = data == 1;
        }
    }

    public final void setSecondHigh(int data) {
        if (this.secondCode >= 0) {
            this.secondCode = (this.secondCode & 255) | (data << 8);
        }
    }

    /**
     * With swapMode set, the entry is read directly without a latch: bits 16-23 in single-code
     * mode, otherwise bits 0-7. Without swapMode, the low byte of the latched word is returned.
     */
    public final int getFirstByte() {
        int i = this.secondCode >= 0 ? this.swapMode ? this.romBits[this.jisCode] : this.currentWord : this.swapMode ? this.romBits[this.jisCode] >>> 16 : this.currentWord;
        return i & 255;
    }

    public final int getSecondByte() {
        if (this.secondCode >= 0) {
            return (this.swapMode ? this.romBits[this.jisCode] >>> 8 : this.currentWord >>> 8) & 255;
        } else {
            return this.swapMode ? this.romBits[this.jisCode] >>> 24 : (this.currentWord >>> 8) & 255;
        }
    }

    /**
     * The third and fourth bytes are bits 16-23 and 24-31 of the entry selected by secondCode.
     */
    public final int getThirdByte() {
        return (this.romBits[this.secondCode] >>> 16) & 255;
    }

    public final int getFourthByte() {
        return this.romBits[this.secondCode] >>> 24;
    }
}

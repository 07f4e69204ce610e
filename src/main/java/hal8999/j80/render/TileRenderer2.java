/*
 * Turns emulated video state into a 640-pixel-wide framebuffer, paced by CPU cycles. advanceDots
 * is fed elapsed cycles and walks a table of per-line dot targets. On each line it nudges that
 * line's rowCounts entry, and at cell-row boundaries it calls renderRow or renderRowAlt. Once
 * dotPos reaches dotBase it ends the frame, advances the blink phase and, when the cycleStep total
 * reaches 6, calls renderLine. onFrame reads two control bits that set the direction rowCounts
 * move in and whether dimensions are recomputed. The draw methods fill lineBuf from lastPixels
 * through fillRowsA or fillRowsB, may stamp 80-column tile rows from pixelRow on top, and hand the
 * layer to display.showFrame.
 */
package hal8999.j80.render;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;

/**
 * All timing and buffer state read here (cycleAccum, nextDot, dotTable, lineBuf and the rest) is
 * inherited from ScreenRenderer; only rowCounts and skipAlternate are declared in this class.
 */
public final class TileRenderer2 extends ScreenRenderer {
    /**
     * One shift count per line, kept between 0 and 8 by advanceDots. fillRowsA/B read it per
     * source row as the number of edge-colored pixels that push that row right, so a count of 8
     * drops the row's last packed value entirely.
     */
    private int[] rowCounts = new int[480];
    /**
     * While set, advanceDots steps each line's count down toward 0 instead of up toward 8.
     */
    private boolean skipAlternate;


    /**
     * Passes all four arguments straight to ScreenRenderer; rowCounts starts all zero, so no line
     * is shifted until advanceDots grows a count.
     */
    public TileRenderer2(Config config, ScanMask scanMask, int[] vram, int[] gvram) {
        super(config, scanMask, vram, gvram);
    }

    /**
     * Bit 3 clear sets skipAlternate and bit 4 sets flip; for example, value 0x18 gives flip true
     * and skipAlternate false.
     */
    @Override
    public final void onFrame(int value) {
        this.skipAlternate = (value & 8) == 0;
        boolean flip = (value & 16) == 16;
        // Dimensions and adjustments are recomputed only when bit 4 changes, updateDimensions
        // ahead of updateAdjustments. Repeated calls with the same bit cost nothing beyond the
        // skipAlternate update.
        if (this.flipFlag != flip) {
            this.flipFlag = flip;
            this.updateDimensions();
            this.updateAdjustments();
        }
    }

    /**
     * Adds cycles to cycleAccum and returns how many cycles were charged, which exceeds cycles
     * whenever adjustment cycles are inserted. A line ends when cycleAccum reaches nextDot, and
     * the frame ends once dotPos reaches dotBase.
     */
    @Override
    public final int advanceDots(int cycles) {
        this.cycleAccum += cycles;
        // Mid-line: pendingCycles counts down the rest of visibleCycles. If it is still positive
        // and adjustCycles is nonzero, the whole remainder is charged at once.
        if (this.cycleAccum < this.nextDot) {
            if ((this.pendingCycles -= cycles) > 0 && this.adjustCycles > 0) {
                int pending = this.pendingCycles;
                // Integer division drops partial blocks: pending 900 gives 900 / 448 = 2, so
                // cycleBudget falls by 2 * 384 = 768.
                this.cycleBudget -= pending / 448 * 384;
                this.cycleAccum += pending;
                // Clearing pendingCycles limits this lump charge to once per line; the next line
                // boundary reloads it.
                this.pendingCycles = 0;
                return cycles + pending;
            }
            return cycles;
        }
        // Still inside the frame's lines; dotPos indexes both rowCounts and dotTable.
        if (this.dotPos < this.dotBase) {
            // Each line's count moves by one per visit, toward 0 or toward 8 depending on
            // skipAlternate. Only a real change marks everything dirty, so a count pinned at its
            // limit causes no redraw.
            if (this.skipAlternate) {
                if (this.rowCounts[this.dotPos] > 0) {
                    this.rowCounts[this.dotPos]--;
                    this.markAllDirty(Integer.MIN_VALUE);
                }
            } else if (this.rowCounts[this.dotPos] < 8) {
                this.rowCounts[this.dotPos]++;
                this.markAllDirty(Integer.MIN_VALUE);
            }
            // nextBreak is the first line of the next cell row and grows by cellHeight, so this
            // branch runs once per cellHeight lines.
            if (this.dotPos == this.nextBreak) {
                // scanState 32 is set at frame end, so the frame's first break resets lineSeq. It
                // prepares and draws row 0 only when lineOffset is 0; fetchWidth 8 picks renderRow
                // and any other value picks renderRowAlt.
                if (this.scanState == 32) {
                    this.scanState = 0;
                    this.lineSeq = 0;
                    if (this.lineOffset == 0) {
                        this.prepare();
                        if (this.fetchWidth == 8) {
                            this.renderRow(0, 0);
                        } else {
                            this.renderRowAlt(0, 0);
                        }
                        // Row 0 used offset 0; each later row starts 80 further on, so the third
                        // row drawn uses offset 160.
                        this.lineOffset = 80;
                    }
                } else if (this.lineOffset >= 0) {
                    if (this.fetchWidth == 8) {
                        this.renderRow(++this.lineSeq, this.lineOffset);
                    } else {
                        this.renderRowAlt(++this.lineSeq, this.lineOffset);
                    }
                    this.lineOffset += 80;
                } else {
                    ++this.lineSeq;
                }
                this.cacheLineColors();
                // At a cell-row break cycleBudget restarts from cursorOffset; on plain lines it
                // only loses adjustNf.
                this.cycleBudget = this.cursorOffset - this.adjustNf;
                this.nextBreak += this.cellHeight;
                // Advancing dotPos pairs the next dotTable target with the next rowCounts entry.
                // adjustCycles is charged up front, and pendingCycles keeps the rest of
                // visibleCycles for the mid-line path.
                this.nextDot = this.dotTable[++this.dotPos];
                this.cycleAccum += this.adjustCycles;
                this.pendingCycles = this.visibleCycles - this.adjustCycles;
                return cycles + this.adjustCycles;
            }
            this.cacheLineColors();
            this.cycleBudget -= this.adjustNf;
            this.nextDot = this.dotTable[++this.dotPos];
            this.cycleAccum += this.adjustCycles;
            this.pendingCycles = this.visibleCycles - this.adjustCycles;
            return cycles + this.adjustCycles;
        }
        // Frame end: scanState 32 arms the reset on the next frame's first break, and
        // signalEnabled gates setting flag 1 on host.
        this.scanState = 32;
        if (this.signalEnabled) {
            this.host.setFlag(1);
        }
        this.nextBreak = 0;
        this.nextDot = 0;
        this.dotPos = 0;
        // Subtracting lineDots instead of zeroing keeps any overshoot past the last dot, so the
        // next frame starts that many cycles in.
        this.cycleAccum -= this.lineDots;
        // phase runs 0, 1, 2, 3 and wraps through & 3, changing once every blinkPeriod frames. It
        // selects the paletteEnable and attrPattern entries used by the draw methods.
        if (++this.blinkCounter >= this.blinkPeriod) {
            this.phase = this.phase + 1 & 3;
            this.blinkCounter = 0;
        }
        // renderLine runs only when the running total lands exactly on 6: cycleStep 2 fires every
        // third frame and cycleStep 3 every second.
        if ((this.cycleCounter += this.cycleStep) == 6) {
            this.renderLine();
            // Pending refresh and redraw requests collapse into one markAllDirty call made right
            // after renderLine.
            if (this.pendingRefresh || this.pendingRedraw) {
                this.pendingRedraw = false;
                this.pendingRefresh = false;
                super.markAllDirty(Integer.MIN_VALUE);
            }
            this.cycleCounter = 0;
        }
        // A queued control value is applied once at frame end, and -1 marks the queue empty.
        if (this.pendingControl >= 0) {
            this.applyControlBits(this.pendingControl);
            this.pendingControl = -1;
        }
        this.setLineActive(this.blinkOn && this.usesPaletteMap);
        return cycles;
    }

    /**
     * Fills lineBuf through fillRowsA, then overlays fullRows rows of 80 tiles, 8 pixels apart,
     * with rows spaced lineSpan * 640 pixels apart; phase picks the palette and attribute flags.
     */
    final void drawPatternFrame() {
        int mask = this.doubleRes ? 0 : 16384;
        boolean paletteOn = this.paletteEnable[this.phase];
        boolean attrOn = this.attrPattern[this.phase];
        int dstBase = 0;
        int dstRowStride = this.lineSpan * 640;
        int srcIdx = 0;
        // fillRect is given the start 400 - partialCols and the count partialCols with
        // backdropColor. fillRowsA then decodes only up to that start, so partialCols 16 gives end
        // 384 * 640.
        if (this.partialCols > 0) {
            this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
        }
        this.fillRowsA((400 - this.partialCols) * 640);
        for (int rowIdx = 0; rowIdx < this.fullRows; ++rowIdx) {
            int col = 0;
            int dstX = 0;
            while (col < 80) {
                int pixel;
                // Bit 14 matching mask picks drawTileSide, and a set bit 15 with attrOn inverts
                // that choice. With doubleRes false, bit 14 set and bit 15 clear goes to
                // drawTileSide; with bit 15 also set and attrOn true it goes to drawTileFast. The
                // color index comes from bits 20 and up.
                if ((((pixel = this.pixelRow[srcIdx]) & 16384) == mask) ^ (attrOn && (pixel & 32768) == 32768)) {
                    this.drawTileSide(dstBase + dstX, dstRowStride, pixel, this.defaultColors[pixel >>> 20], paletteOn);
                } else {
                    this.drawTileFast(dstBase + dstX, dstRowStride, pixel, this.defaultColors[pixel >>> 20], paletteOn);
                }
                ++srcIdx;
                ++col;
                dstX += 8;
            }
            dstBase += dstRowStride;
        }
        this.display.showFrame(this.layer);
    }

    /**
     * Same as drawPatternFrame except that rows come from fillRowsB, so the lower line of each
     * pair shows the edge color.
     */
    final void drawPatternFrameAlt() {
        int mask = this.doubleRes ? 0 : 16384;
        boolean paletteOn = this.paletteEnable[this.phase];
        boolean attrOn = this.attrPattern[this.phase];
        int dstBase = 0;
        int dstRowStride = this.lineSpan * 640;
        int srcIdx = 0;
        if (this.partialCols > 0) {
            this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
        }
        this.fillRowsB((400 - this.partialCols) * 640);
        for (int rowIdx = 0; rowIdx < this.fullRows; ++rowIdx) {
            int col = 0;
            int dstX = 0;
            while (col < 80) {
                int pixel;
                if ((((pixel = this.pixelRow[srcIdx]) & 16384) == mask) ^ (attrOn && (pixel & 32768) == 32768)) {
                    this.drawTileSide(dstBase + dstX, dstRowStride, pixel, this.defaultColors[pixel >>> 20], paletteOn);
                } else {
                    this.drawTileFast(dstBase + dstX, dstRowStride, pixel, this.defaultColors[pixel >>> 20], paletteOn);
                }
                ++srcIdx;
                ++col;
                dstX += 8;
            }
            dstBase += dstRowStride;
        }
        this.display.showFrame(this.layer);
    }

    /**
     * Outside renderMode 2 with doubleRes set, the screen is just filled with defaultColors[7].
     * Otherwise decoded lines are drawn with no tile overlay.
     */
    final void drawPartialFrame() {
        if (this.renderMode != 2 && this.doubleRes) {
            this.fillScreen(this.defaultColors[7]);
        } else {
            int visible;
            if ((visible = 400 - this.partialCols) < 400) {
                this.fillRect(visible, this.partialCols, this.backdropColor);
            }
            this.fillRowsA(visible * 640);
            for (int rowIdx = 0; rowIdx < visible; ++rowIdx) {
                // Masking with 8388607 keeps bits 0 to 22, so a later pixel >>> 20 lookup yields 0
                // to 7; this covers the first visible entries of pixelRow.
                this.pixelRow[rowIdx] &= 8388607;
            }
            this.display.showFrame(this.layer);
        }
    }

    /**
     * Same choice as drawPartialFrame, but lines come from fillRowsB.
     */
    final void drawPartialFrameAlt() {
        if (this.renderMode != 2 && this.doubleRes) {
            this.fillScreen(this.defaultColors[7]);
        } else {
            int visible;
            if ((visible = 400 - this.partialCols) < 400) {
                this.fillRect(visible, this.partialCols, this.backdropColor);
            }
            this.fillRowsB(visible * 640);
            for (int rowIdx = 0; rowIdx < visible; ++rowIdx) {
                this.pixelRow[rowIdx] &= 8388607;
            }
            this.display.showFrame(this.layer);
        }
    }

    // Decodes three bit planes per pixel and writes each pixel to both lines of a doubled scanline.
    private void fillRowsA(int end) {
        // Each pass decodes one source row of 80 packed values into a 640-pixel line and its copy
        // 640 further on. limit starts at -640 and gains 1280 per pass, so it always sits 640 past
        // the row's start.
        int lutIdx = 0;
        int dst = 0;
        int limit = -640;
        int srcIdx = 0;
        do {
            // runLen is this row's rowCounts entry, and lut[8] is the edge color while indices 0
            // to 7 map a 3-bit pixel code; each row has its own lut.
            int runLen = this.rowCounts[lutIdx];
            int lut[];
            int edge = (lut = this.lineLut[lutIdx++])[8];
            // With end = 400 * 640 the loop stops when dst reaches 200 * 1280, giving 200 source
            // rows that fill 400 lines. Being a do-while, it runs at least once even for end 0.
            limit += 1280;
            if (runLen == 0) {
                do {
                    int p;
                    int plane1;
                    // The shifts by 7 and 14 line up bits 7, 15 and 23 of p as bits 7, 8 and 9, so
                    // the leftmost index is bit7 | bit15 << 1 | bit23 << 2. For example, p =
                    // 0x008001 gives index 2 for the leftmost pixel and 1 for the rightmost.
                    int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    lineBuf[dst + 640] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    this.lineBuf[dst + 1] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    lineBuf[dst + 641] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    this.lineBuf[dst + 2] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    lineBuf[dst + 642] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    this.lineBuf[dst + 3] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    lineBuf[dst + 643] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    this.lineBuf[dst + 4] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    lineBuf[dst + 644] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    this.lineBuf[dst + 5] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    lineBuf[dst + 645] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    this.lineBuf[dst + 6] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    lineBuf[dst + 646] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    this.lineBuf[dst + 7] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    lineBuf[dst + 647] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    dst += 8;
                } while (dst < limit);
            } else {
                // A shifted row starts with runLen edge pixels, then 79 full values (632 pixels),
                // then only the first 8 - runLen pixels of the 80th value. For example, runLen 3
                // writes 3 edge, 632 decoded and 5 clipped pixels.
                int runEnd = runLen + dst;
                while (dst < runEnd) {
                    lineBuf[dst] = edge;
                    lineBuf[dst++ + 640] = edge;
                }
                int k = 0;
                while (k < 79) {
                    int p;
                    int plane1;
                    int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    lineBuf[dst + 640] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    this.lineBuf[dst + 1] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    lineBuf[dst + 641] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    this.lineBuf[dst + 2] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    lineBuf[dst + 642] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    this.lineBuf[dst + 3] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    lineBuf[dst + 643] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    this.lineBuf[dst + 4] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    lineBuf[dst + 644] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    this.lineBuf[dst + 5] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    lineBuf[dst + 645] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    this.lineBuf[dst + 6] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    lineBuf[dst + 646] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    this.lineBuf[dst + 7] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    lineBuf[dst + 647] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    dst += 8;
                    ++k;
                }
                int p;
                int plane1;
                // The 80th value is still read so that srcIdx advances by 80 per row even when
                // runLen 8 leaves no room for any of its pixels.
                int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                // Each nested test stops at limit, so dst ends exactly at the row's end before the
                // outer += 640 skips the copy line.
                if (dst < limit) {
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    lineBuf[dst + 640] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    if (++dst < limit) {
                        this.lineBuf[dst] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                        lineBuf[dst + 640] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                        if (++dst < limit) {
                            this.lineBuf[dst] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                            lineBuf[dst + 640] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                            if (++dst < limit) {
                                this.lineBuf[dst] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                                lineBuf[dst + 640] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                                if (++dst < limit) {
                                    this.lineBuf[dst] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                                    lineBuf[dst + 640] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                                    if (++dst < limit) {
                                        this.lineBuf[dst] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                                        lineBuf[dst + 640] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                                        if (++dst < limit) {
                                            this.lineBuf[dst] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                                            lineBuf[dst + 640] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                                            if (++dst < limit) {
                                                this.lineBuf[dst] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                                                lineBuf[dst++ + 640] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while ((dst += 640) < end);
    }

    // Like fillRowsA, but the second line of each scanline pair gets the edge color.
    private void fillRowsB(int end) {
        // Same row stepping, clipping and plane decoding as fillRowsA; only what lands 640 below
        // differs.
        int lutIdx = 0;
        int dst = 0;
        int limit = -640;
        int srcIdx = 0;
        do {
            int runLen = this.rowCounts[lutIdx];
            int lut[];
            int edge = (lut = this.lineLut[lutIdx++])[8];
            limit += 1280;
            if (runLen == 0) {
                do {
                    int p;
                    int plane1;
                    int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    this.lineBuf[dst + 1] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    this.lineBuf[dst + 2] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    this.lineBuf[dst + 3] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    this.lineBuf[dst + 4] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    this.lineBuf[dst + 5] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    this.lineBuf[dst + 6] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    this.lineBuf[dst + 7] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    // The lower line is flat edge color across the whole row, so each pair shows
                    // one decoded line over a solid line.
                    lineBuf[dst + 640] = edge;
                    lineBuf[dst + 641] = edge;
                    lineBuf[dst + 642] = edge;
                    lineBuf[dst + 643] = edge;
                    lineBuf[dst + 644] = edge;
                    lineBuf[dst + 645] = edge;
                    lineBuf[dst + 646] = edge;
                    lineBuf[dst + 647] = edge;
                    dst += 8;
                } while (dst < limit);
            } else {
                // The shift lead-in paints both lines with edge, as in fillRowsA.
                int runEnd = runLen + dst;
                while (dst < runEnd) {
                    lineBuf[dst] = edge;
                    lineBuf[dst++ + 640] = edge;
                }
                int k = 0;
                while (k < 79) {
                    int p;
                    int plane1;
                    int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    this.lineBuf[dst + 1] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                    this.lineBuf[dst + 2] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                    this.lineBuf[dst + 3] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                    this.lineBuf[dst + 4] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                    this.lineBuf[dst + 5] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                    this.lineBuf[dst + 6] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                    this.lineBuf[dst + 7] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                    lineBuf[dst + 640] = edge;
                    lineBuf[dst + 641] = edge;
                    lineBuf[dst + 642] = edge;
                    lineBuf[dst + 643] = edge;
                    lineBuf[dst + 644] = edge;
                    lineBuf[dst + 645] = edge;
                    lineBuf[dst + 646] = edge;
                    lineBuf[dst + 647] = edge;
                    dst += 8;
                    ++k;
                }
                int p;
                int plane1;
                // The clipped 80th value is read for every row to keep srcIdx aligned to 80 per
                // row.
                int plane2 = (plane1 = (p = this.lastPixels[srcIdx++] & this.channelMask) >>> 7) >>> 7;
                // Stops at limit like fillRowsA, with the lower pixel set to edge rather than
                // copied.
                if (dst < limit) {
                    this.lineBuf[dst] = lut[(p & 0x80 | plane1 & 0x100 | plane2 & 0x200) >>> 7];
                    lineBuf[dst + 640] = edge;
                    if (++dst < limit) {
                        this.lineBuf[dst] = lut[(p & 0x40 | plane1 & 0x80 | plane2 & 0x100) >>> 6];
                        lineBuf[dst + 640] = edge;
                        if (++dst < limit) {
                            this.lineBuf[dst] = lut[(p & 0x20 | plane1 & 0x40 | plane2 & 0x80) >>> 5];
                            lineBuf[dst + 640] = edge;
                            if (++dst < limit) {
                                this.lineBuf[dst] = lut[(p & 0x10 | plane1 & 0x20 | plane2 & 0x40) >>> 4];
                                lineBuf[dst + 640] = edge;
                                if (++dst < limit) {
                                    this.lineBuf[dst] = lut[(p & 8 | plane1 & 0x10 | plane2 & 0x20) >>> 3];
                                    lineBuf[dst + 640] = edge;
                                    if (++dst < limit) {
                                        this.lineBuf[dst] = lut[(p & 4 | plane1 & 8 | plane2 & 0x10) >>> 2];
                                        lineBuf[dst + 640] = edge;
                                        if (++dst < limit) {
                                            this.lineBuf[dst] = lut[(p & 2 | plane1 & 4 | plane2 & 8) >>> 1];
                                            lineBuf[dst + 640] = edge;
                                            if (++dst < limit) {
                                                this.lineBuf[dst] = lut[p & 1 | plane1 & 2 | plane2 & 4];
                                                lineBuf[dst++ + 640] = edge;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } while ((dst += 640) < end);
    }
}

/*
 * Emulates a display controller that lays 80-column text cells over up to three 8-bit graphic
 * planes read from pixelSource. advanceDots paces each frame. On every scanline it snapshots
 * palette colors into lineLut and copies changed graphic words into lastPixels, marking the
 * affected cells with bit 23; on text-row boundaries renderRow or renderRowAlt pack codes,
 * attributes and cursor into pixelRow words. At frame end renderLine draws into lineBuf, either
 * per changed cell or as a full frame, depending on whether the controlWord/stateKey key still
 * matches bankDirty. Register setters change mode fields and then call updateRenderState and
 * updateAdjustments to recompute colors, masks and cycle charges.
 */
package hal8999.j80.render;

import emu.j80.Config;

/**
 * Graphics display controller - 'M'
 */
public class ScreenRenderer extends CrtController {

    /**
     * Graphic words, read 80 per scanline starting at dotPos * 80; this class only reads them,
     * comparing against and copying into lastPixels in cacheLineColors.
     */
    private int[] pixelSource;

    // video mode
    int renderMode2;
    /**
     * 1024 when setTileAttributes sees bit 4, else 0; added into the pattern address writeAttr
     * computes, and reset to 0 by markVblank.
     */
    private int tileOffset;
    /**
     * Low four bits from setTileAttributes; updateDim turns them into hCycleCount and dimOffset,
     * which the row builders OR or add into cell words.
     */
    private int tileSelect;

    // palette
    int paletteBank;
    /**
     * Maps each of the eight palette slots to a 3-bit color number into userColors; identity after
     * resetPaletteMap, changed one slot at a time by setPaletteEntry.
     */
    int[] paletteIndex;
    /**
     * Shadow of pixelSource with the same length, holding the last value seen per word (masked by
     * channelMask in plane modes); every draw routine reads graphics from here, so a word reaches
     * the screen only after cacheLineColors copied it.
     */
    int[] lastPixels;
    /**
     * Slots 0-7 hold userColors looked up through paletteIndex and serve as both background and
     * text palette in colorMode 0.
     */
    int[] paletteColors;

    // per-scanline palette snapshot, entry 8 is the backdrop color
    int[][] lineLut = new int[480][9];

    /**
     * Set from bit 1 of setSignalFlag; while true, the end-of-frame branch of advanceDots calls
     * host.setFlag(1).
     */
    boolean signalEnabled;
    /**
     * Raised by freeze; together with showBg false it makes updateAdjustments charge a whole
     * visible line of cycles on every scanline.
     */
    boolean frozen;
    /**
     * Bit 4 of the value passed to onFrame; while set, updateDimensions drops visibleCycles to 0.
     */
    boolean flipFlag;
    /**
     * True unless the last emphasis write that changed the nibble had bit 0 set. When false and
     * bitMask is non-zero, the row builders blank every character code and drop the cursor and
     * both offsets.
     */
    private boolean leftClip;
    /**
     * Last emphasis nibble. In plane modes with a palette map a set bit 3, 2 or 1 removes the top,
     * middle or low byte from channelMask. It starts at 0b11111110, which no masked write can
     * equal, so the first setEmphasis always applies.
     */
    int emphasisBits;
    /**
     * Last control value passed to applyControlBits, already masked to bits 0, 3, 4 and 5;
     * setControlBits drops writes equal to it.
     */
    private int controlBits;
    /**
     * Palette scheme used by selectPalettes: 0 full color through paletteIndex, 1 altPalette with
     * no planes, 2 to 4 altPalette with one plane byte each.
     */
    int colorMode;
    /**
     * True while control bit 3 is clear. renderLine then skips the graphic routes: with text rows
     * it draws through drawChangedLine or drawFullLine, without them it fills the screen with a
     * single color.
     */
    boolean showBg;
    /**
     * 0 with color enabled and 2 without; OR-ed into getScanState so readers see bit 1 set in the
     * monochrome mode.
     */
    private int attrOffset;

    /**
     * True only in plane modes with a palette map; the two-color routes then take the foreground
     * from spritePalette[0] instead of slot 7 when renderMode is 2.
     */
    boolean tintActive;
    /**
     * Set when nothing graphic is selected: bitMask 0 in text modes, or channelMask 0 with a
     * palette map; renderLine then treats the frame like showBg. The row builders read a separate
     * inherited counter as super.blankLines.
     */
    boolean blankLines;
    /**
     * Mask applied to each graphic word before comparison and color lookup; bitMask narrowed by
     * the emphasis bits when a palette map is used, plain bitMask otherwise.
     */
    int channelMask;

    /**
     * Cycles per visible line for the current video mode: 17664 with color enabled, 12672 without.
     */
    int scanlineCycles;

    /**
     * scanlineCycles, or 0 while flipFlag is set; the amount charged per line when frozen with the
     * background off.
     */
    int visibleCycles;
    /**
     * visibleCycles converted at 384 budget units per 448 cycles, rounding down: 17664 gives 39 *
     * 384 = 14976 and 12672 gives 28 * 384 = 10752.
     */
    int visibleAdjust;

    /**
     * Copies of visibleCycles and visibleAdjust while frozen with the background off, otherwise 0;
     * advanceDots adds adjustCycles to every line's return value and subtracts adjustNf from
     * cycleBudget.
     */
    int adjustCycles;
    int adjustNf;
    /**
     * A control value deferred by setControlBits until the end of the frame, or -1 when nothing is
     * queued.
     */
    int pendingControl;
    /**
     * Cycles of the current line not yet charged; set to visibleCycles - adjustCycles each line
     * and charged in one lump by advanceDots once adjustCycles is positive.
     */
    int pendingCycles;

    /**
     * Selects which register bits setRegister honours; with the default only bits 4-6 pass, so the
     * backdrop index computed there is always 0 unless extended registers add bits 0-2.
     */
    private int registerMask = 0b01110000;

    /**
     * ANDed into renderMode2 to form renderRoute for modes 0 to 4; clearing bit 0 folds route 1
     * onto 0 and route 3 onto 2. supportsSave toggles that bit.
     */
    private int modeMask;
    /**
     * Plane selection from selectPalettes: 0xFFFFFF for all three bytes, 0 for none, or 0xFF
     * shifted onto one byte.
     */
    int bitMask;

    /**
     * True for colorMode 0 and 1; enables the emphasis-driven channelMask and, together with
     * blinkOn, the setLineActive call at frame end.
     */
    boolean usesPaletteMap;
    /**
     * Palettes chosen by selectPalettes: bgPalette feeds lineLut and spritePalette gives text and
     * plane foreground colors; both point at paletteColors in colorMode 0 and at altPalette
     * otherwise.
     */
    int[] bgPalette;
    int[] spritePalette;
    /**
     * Two-tone palette filled by resetBackdrop from userColors entries 0, 7 and 8.
     */
    int[] altPalette;

    /**
     * Raised by markAllDirty and updateRenderState only while scanState is 0; the next drawn frame
     * end turns either one into a full super.markAllDirty and clears both.
     */
    boolean pendingRefresh;
    boolean pendingRedraw;
    /**
     * Part of the redraw key: emphasis from bit 20 up and renderMode2 at bits 17-19. OR-ed with
     * controlWord and compared to bankDirty, so any change here forces a full-frame route instead
     * of the per-cell one.
     */
    int stateKey;
    /**
     * Set by cacheLineColors when any graphic word changed; lets the graphics-only branch of
     * renderLine skip its per-cell pass, and cleared after every draw.
     */
    private boolean lineDirty;
    /**
     * dotPos at which the next text row is built; reset to 0 at frame end and advanced by
     * cellHeight at each break.
     */
    int nextBreak;

    /**
     * Case label for renderLine: renderMode2 & modeMask for modes 0 to 4, renderMode2 itself for
     * mode 5.
     */
    private int renderRoute;
    /**
     * Receives setFlag(1) at every frame end while signalEnabled is set.
     */
    hal8999.j80.audio.ScanMask host;

    /**
     * Choice list of five display labels with index 0 preselected.
     */
    static public final hal8999.util.ChoiceModel createModeOptions() {
        return new hal8999.util.ChoiceModel(new String[] { "Color / BW : M (T+0+1+2)", "BW : TEXT", "BW : GVRAM 0", "BW : GVRAM 1", "BW : GVRAM 2" }, 0);
    }

    /**
     * applyVideoMode and colorMode are set before reset because initState reads colorEnable,
     * updateDimensions reads scanlineCycles and selectPalettes switches on colorMode.
     */
    public ScreenRenderer(Config config, hal8999.j80.audio.ScanMask host, int[] vram, int[] pixelSource) {
        this(config, vram, pixelSource);
        this.host = host;

        // Widening the mask lets setRegister pass bits 0-2 through to bgIndex.
        if (config.extendedRegisters)
            registerMask = 0b01110111;

        applyVideoMode(config.modeMask);

        colorMode = config.screenModes.selectedValue;
        // Loads the cfg's palette preset before reset so it is already in place when reset
        // rebuilds the state.
        loadPresetFile(0, config.crtFiles[0]);
        reset(0);
    }

    /**
     * Shared construction: hands vram and 256 to the controller and sizes lastPixels like
     * pixelSource so both are indexed by the same word position.
     */
    ScreenRenderer(Config config, int[] vram, int[] pixelSource) {
        super(config, vram, 256);
        this.pixelSource = pixelSource;

        // boldEnabled (-bold) starts the mode mask with bit 0 cleared, which folds colour routes onto
        // monochrome ones.
        this.modeMask = config.boldEnabled ? 0b11111110 : 0b11111111;
        this.lastPixels = new int[this.pixelSource.length];
        this.paletteIndex = new int[8];
        this.paletteColors = new int[9];
        this.altPalette = new int[9];
    }

    @Override
    final void applyConfig(Config config) {
        // Only the display flag follows the configuration; updateDim reads it to decide whether
        // tileSelect takes effect.
        displayOn = config.pcgEnabled;
    }

    @Override
    public void reset(int t) {
        // initState runs first so mode, palette map and flags are in place before selectPalettes
        // builds the palettes, which ends in updateRenderState. The final dirty mark goes to the
        // inherited method, so pendingRefresh is not raised here.
        initState();
        selectPalettes();
        updateAdjustments();
        onStateChanged();
        super.markAllDirty(Integer.MIN_VALUE);
    }

    final void initState() {
        // The inherited initState gets 32768; afterwards every mode field returns to text mode
        // with bit 0 taken from colorEnable, nothing queued and the background shown.
        initState(32768);
        this.signalEnabled = false;
        this.pendingControl = -1;

        this.controlBits = 0;
        this.renderMode2 = 0 | (this.colorEnable ? 1 : 0);
        this.showBg = true;

        this.flipFlag = false;
        this.frozen = false;

        this.paletteBank = 0;

        // With colorEnable this gives route 1, or 0 when modeMask has bit 0 cleared.
        this.renderRoute = this.renderMode2 & this.modeMask;
        this.attrOffset = this.colorEnable ? 0 : 2;
        this.tintActive = false;
        this.blankLines = false;
        this.leftClip = true;
        this.emphasisBits = 0b11111110;

        resetPaletteMap();
        // isEnabled is always true in this class, so visibleCycles is recomputed here.
        if (isEnabled())
            updateDimensions();
    }

    @Override
    final void markVblank() {
        // Both tile fields return to 0, which makes updateDim yield hCycleCount 0 and dimOffset 0
        // whether or not the display is on.
        this.tileOffset = 0;
        this.tileSelect = 0;
        updateDim();
    }

    public final void setOutputFlags(int value) {
        // Bits 0-1 select the 256-entry block writeAttr targets; bit 4 triggers the write at once,
        // and writeAttr does not read its argument.
        this.attrBits = (value & 0b00000011);
        if ((value & 0b00010000) == 0b00010000)
            writeAttr(value);
    }

    /**
     * Bit 4 picks a 1024 offset for writeAttr and bits 0-3 the tile select; updateDim runs at once
     * so the next built row uses the new offsets.
     */
    public final void setTileAttributes(int value) {
        this.tileOffset = (value & 0b00010000) == 0b00010000 ? 1024 : 0;
        this.tileSelect = (value & 0b00001111);
        updateDim();
    }

    public final void setControlBits(int value) {
        int init;
        // Keeps bits 0, 3, 4 and 5 and drops writes equal to the last applied value.
        if ((init = (value & 0b00111001)) == controlBits)
            return;

        // Turning the background off (bit 3 set) while it is shown is deferred: advanceDots
        // applies the queued value at frame end, so the current frame finishes in its old mode.
        if (showBg && (init & 0b00001000) == 0b00001000) {
            pendingControl = init;
            return;
        }

        applyControlBits(init);
    }

    final void applyControlBits(int init) {
        controlBits = init;
        int prevMode = renderMode2;

        // Bit 4 set gives 0; otherwise bit 0 set gives 2 and clear gives 4. Example: init
        // 0b00000001 with color enabled yields 0b010 | 1 = 3.
        this.renderMode2 = ((init & 0b00010000) == 0) ? ((init & 0b00000001) == 0) ? 0b00000100 : 0b00000010 : 0b00000000;
        renderMode2 |= (colorEnable ? 1 : 0);

        // With the mode unchanged only showBg may move, and the cycle adjustments are recomputed
        // only if it actually toggled.
        if (renderMode2 == prevMode) {
            boolean prevBg = showBg;
            showBg = (init & 0b00001000) == 0;
            if (showBg ^ prevBg)
                updateAdjustments();
            return;
        }

        // renderMode2 tops out at 5, so only that value bypasses modeMask; with modeMask 0xFE mode
        // 3 routes as 2.
        renderRoute = renderMode2 < 5 ? renderMode2 & modeMask : renderMode2;

        showBg = (init & 0b00001000) == 0;
        // Render state first, so stateKey changes and the next renderLine takes a full-frame
        // route; then cycle charges, then the hook.
        updateRenderState();
        updateAdjustments();
        onStateChanged();
    }

    @Override
    public void onFrame(int attrValue) {
        // Only bit 4 matters and an unchanged value returns early; a change recomputes
        // visibleCycles and through it the frozen-line charges.
        boolean next = (attrValue & 0b00010000) == 0b00010000;
        if (flipFlag == next)
            return;

        flipFlag = next;
        updateDimensions();
        updateAdjustments();
    }

    public final void setRegister(int value) {
        // With the default mask the low three bits are dropped and index is 0; bgIndex and layer
        // update only when the index changes.
        int register = value & registerMask;
        int index;
        if ((index = (register & 0b00000111)) != bgIndex) {
            bgIndex = index;
            layer = getBackdropColor();
        }

        // paletteBank 0 to 7 from bits 4-6; only plane modes (renderMode2 >= 2) read it in
        // updateRenderState, so text modes skip the recompute.
        paletteBank = (register >>> 4);
        if (renderMode2 >= 2)
            updateRenderState();
    }

    public final void setEmphasis(int data) {
        // Only the low nibble is kept; an unchanged nibble returns before leftClip is touched, so
        // leftClip follows bit 0 only on writes that also change emphasis.
        int emphasis = data & 0b00001111;
        if (emphasis == emphasisBits)
            return;

        this.emphasisBits = emphasis;
        updateRenderState();
        this.leftClip = (data & 0b00000001) == 0;
    }

    public void setPaletteEntry(int index, int data) {
        // index must be 0 to 7 since paletteIndex has eight slots, and only bits 0-2 of data
        // count. An unchanged entry returns early; otherwise the color is looked up, render state
        // rebuilt and every bank marked dirty through the local override, which may also raise
        // pendingRefresh.
        int color = data & 0b00000111;
        if (color == paletteIndex[index])
            return;

        paletteIndex[index] = color;
        paletteColors[index] = userColors[color];

        updateRenderState();
        markAllDirty(Integer.MIN_VALUE);
    }

    /**
     * Freezing matters only while showBg is false; each call that changes the flag recomputes
     * adjustCycles and adjustNf.
     */
    public void freeze() {
        if (frozen)
            return;

        frozen = true;
        updateAdjustments();
    }

    /**
     * Clears the flag, so updateAdjustments zeroes both charges.
     */
    public final void unfreeze() {
        if (!frozen)
            return;

        frozen = false;
        updateAdjustments();
    }

    public final void setSignalFlag(int data) {
        // Only bit 1 of data is read.
        signalEnabled = (data & 0b00000010) == 0b00000010;
    }

    public final int getScanState() {
        // scanState with bit 1 forced on in monochrome mode through attrOffset.
        return scanState | attrOffset;
    }

    final void updateDim() {
        // Display on: tileSelect bit 1 sets hCycleCount to 0x200 plus bit 0 at 0x80; dimOffset
        // adds 384, plus 128 for bit 2, when bit 3 is set and subtracts 512 when bit 1 is set.
        // Example 0b1011: hCycleCount 0x280, dimOffset 384 - 512 = -128; 0b1100: hCycleCount 0,
        // dimOffset 512.
        if (displayOn) {
            hCycleCount = (tileSelect & 0b0010) == 0 ? 0 : 0x200 | (tileSelect & 0b0001) << 7;
            dimOffset = ((tileSelect & 0b1000) == 0 ? 0 : 384 + ((tileSelect & 0b0100) << 5)) - ((tileSelect & 0b0010) << 8);
            return;
        }

        hCycleCount = 0;
        dimOffset = 0;
    }

    @Override
    final void writeAttr(int attribute) {
        // Pattern address from the block (attrBits * 256), scroll position and tile offset.
        // Example: attrBits 1, scrollX 10, tileOffset 0 gives i0 266, byte 512 + 33 = 545 and bit
        // 2.
        int i0 = ((this.attrBits << 8) + this.scrollX + this.tileOffset);
        int i1 = (i0 >>> 3) | 0b01000000000; // 512 + i0/8
        int i2 = (i0 & 0b111);

        // The same byte index is then flagged in every bank so renderLine redraws cells whose low
        // ten bits equal it.
        writePatternBits(colorBase, i1, i2);

        for (int i = 0; i < bankCount; i++) {
            dirtyLines[i][i1] = true;

            // dirtyMin[i] ends up as the highest flagged index and dirtyMax[i] as the lowest;
            // renderLine clears exactly that range once dirtyMin exceeds 511, which any call here
            // ensures since i1 is at least 512.
            if (i1 > dirtyMin[i])
                dirtyMin[i] = i1;

            if (i1 < dirtyMax[i])
                dirtyMax[i] = i1;
        }
    }

    void updateRenderState() {
        // Text modes pin emphasis bits 1-3 on for the key, take the backdrop from defaultColors[0]
        // and clear the bank field of controlWord.
        int emphasis = emphasisBits;
        if (renderMode2 < 2) {
            emphasis = 0b00001110 | (emphasis & 0b00000001);
            tintActive = false;
            blankLines = bitMask == 0;
            channelMask = bitMask;
            backdropColor = defaultColors[0];
            controlWord = controlWord & ~(0b111 << 14);
        } else {
            if (usesPaletteMap) {
                tintActive = true;
                // Each clear emphasis bit keeps one byte. Example: emphasis 0b0100 with bitMask
                // 0xFFFFFF keeps 0xFF00FF; bits 1-3 all set leave 0, so blankLines turns on.
                channelMask = bitMask & (((emphasis & 0b1000) == 0 ? (0xFF << 16) : 0)
                                       | ((emphasis & 0b0100) == 0 ? (0xFF << 8) : 0)
                                       | ((emphasis & 0b0010) == 0 ? (0xFF) : 0));
                blankLines = channelMask == 0;
            } else {
                tintActive = false;
                blankLines = false;
                channelMask = bitMask;
            }

            // In colorMode 0 the bank picks the backdrop and is stored in controlWord bits 14-16,
            // which the graphics-only branch of renderLine includes in its key; the other schemes
            // use defaultColors[0] and leave controlWord alone.
            if (colorMode == 0) {
                int bank = paletteBank;
                backdropColor = defaultColors[bank];
                controlWord = controlWord & ~(0b111 << 14) | (bank << 14);
            } else
                backdropColor = defaultColors[0];
        }

        // Any change in emphasis or mode alters stateKey and breaks the match with bankDirty,
        // forcing a full redraw; pendingRedraw additionally queues a full dirty mark when
        // scanState is 0.
        stateKey = (emphasis << 20) | (renderMode2 << 17);
        pendingRedraw = (scanState == 0);
    }

    @Override
    final void markAllDirty(int mode) {
        super.markAllDirty(mode);
        if ((mode & Integer.MIN_VALUE) == 0)
            return;

        pendingRefresh = (scanState == 0);
    }

    void onStateChanged() {
    }

    final void updateAdjustments() {
        // Only the frozen, background-off state charges a visible line; every other state clears
        // both values so advanceDots adds nothing extra.
        if (frozen && !showBg) {
            adjustCycles = visibleCycles;
            adjustNf = visibleAdjust;
            return;
        }
        adjustCycles = 0;
        adjustNf = 0;
    }

    public final int takeExtraCycles() {
        // Hands out budget in whole chunks of 384: a budget of 1000 returns 384 and leaves 616, a
        // budget of 383 returns 0 and is untouched.
        if (super.cycleBudget >= 384) {
            super.cycleBudget -= 384;
            return 384;
        }
        return 0;
    }

    final void cacheLineColors() {
        // Row dotPos of lineLut gets the eight background colors and the backdrop, so later
        // pattern fills color this scanline as it was when scanned.
        System.arraycopy(bgPalette, 0, lineLut[dotPos], 0, 8);
        lineLut[dotPos][8] = backdropColor;

        // Text modes compare raw words: each changed word is copied to lastPixels and bit 23 is
        // set on cell lineSeq * 80 + column in every bank's current row, so the text row being
        // scanned gets redrawn.
        if (renderMode2 < 2) {
            int tick;
            int i0 = dotPos * 80;
            int i1 = lineSeq * 80;
            int iE = i1 + 80;

            for (; i1 < iE; i1++) {
                if ((tick = pixelSource[i0]) == lastPixels[i0]) {
                    i0++;
                    continue;
                }

                lastPixels[i0++] = tick;

                for (int i3 = 0; i3 < bankCount; i3++)
                    bankRows[i3][bankFlipState[i3]][i1] |= 0x800000;

                lineDirty = true;
            }

            return;
        }

        // Plane modes compare after channelMask and store the masked word, so bytes outside the
        // mask never trigger a redraw.
        if (renderMode2 < 5) {
            int tick;
            int i0 = dotPos * 80;
            int i1 = lineSeq * 80;
            int iE = i1 + 80;

            for (; i1 < iE; i1++) {
                if ((tick = (pixelSource[i0] & channelMask)) == lastPixels[i0]) {
                    i0++;
                    continue;
                }

                lastPixels[i0++] = tick;

                for (int i3 = 0; i3 < bankCount; i3++)
                    bankRows[i3][bankFlipState[i3]][i1] |= 0x800000;

                lineDirty = true;
            }

            return;
        }

        // Mode 5 keeps two 200-line halves in the low and high bytes of the same words, and each
        // scanline covers two source rows 80 words apart. dotPos below 100 checks low bytes at
        // dotPos * 160, later lines high bytes at (dotPos - 100) * 160; dotPos 130 checks words
        // 4800-4879 and 4880-4959.
        int i0;
        int maskA;
        int maskB;
        if (dotPos < 100) {
            i0 = dotPos * 160;
            maskA = 0b11111111;
            maskB = 0b1111111100000000;
        } else {
            i0 = (dotPos - 100) * 160;
            maskA = 0b1111111100000000;
            maskB = 0b11111111;
        }

        int i2 = i0 + 80;
        int i1 = lineSeq * 80;
        int iE = i1 + 80;
        for (; i1 < iE; i1++) {
            int tick = pixelSource[i0] & maskA;
            int rx = lastPixels[i0];
            int tick2 = pixelSource[i2] & maskA;
            int rx2 = lastPixels[i2];
            // Only the active byte is compared and replaced; the other half keeps its stored byte
            // through maskB.
            if (tick == (rx & maskA) && tick2 == (rx2 & maskA)) {
                i0++;
                i2++;
                continue;
            }

            lastPixels[i0++] = (rx & maskB) | tick;
            lastPixels[i2++] = (rx2 & maskB) | tick2;

            for (int i3 = 0; i3 < bankCount; i3++)
                bankRows[i3][bankFlipState[i3]][i1] |= 0x800000;

            lineDirty = true;
        }
    }

    /**
     * Advances by n cycles and returns how many were consumed, more than n when frozen-line
     * charges apply. Between thresholds it only settles pendingCycles; at a visible threshold it
     * snapshots the line and may build a text row; past the last visible position it closes the
     * frame.
     */
    @Override
    public int advanceDots(int n) {
        int temp;

        // Before the next threshold, leftover pendingCycles together with a positive adjustCycles
        // arise only when the charge switched on mid-line; the rest of the line is then charged at
        // once. Example: 900 left after subtracting n lowers cycleBudget by 2 * 384 and returns n
        // + 900.
        if ((cycleAccum += n) < nextDot) {

            if (((pendingCycles -= n) > 0) && (adjustCycles > 0)) {
                cycleBudget -= (pendingCycles / 448) * 384;
                cycleAccum += pendingCycles;
                temp = pendingCycles;
                pendingCycles = 0;
                return n + temp;
            }

            return n;
        }

        if (dotPos < dotBase) {

            if (dotPos == this.nextBreak) {

                // scanState 0x20 marks the first break after a frame end: the row counter
                // restarts, and row 0 is built, after prepare(), only when lineOffset is 0.
                if (this.scanState == 0b00100000) {
                    scanState = 0;
                    lineSeq = 0;

                    if (lineOffset == 0) {
                        prepare();
                        // fetchWidth 8 builds 80 single cells per row; other widths build 40
                        // characters of two cells each.
                        if (fetchWidth == 8)
                            renderRow(0, 0);
                        else
                            renderRowAlt(0, 0);
                        lineOffset = 80;
                    }
                }

                else if (this.lineOffset >= 0) {
                    if (fetchWidth == 8)
                        renderRow(++lineSeq, lineOffset);
                    else
                        renderRowAlt(++lineSeq, lineOffset);

                    lineOffset += 80;
                }

                else
                    lineSeq++;

                cacheLineColors();
                // At a row break the budget restarts from cursorOffset less the frozen charge;
                // other lines only subtract adjustNf.
                cycleBudget = cursorOffset - adjustNf;
                this.nextBreak += cellHeight;

                // dotTable holds the accumulated cycle count of each threshold, indexed by the new
                // dotPos.
                nextDot = dotTable[++dotPos];

                // Both visible branches add adjustCycles to the accumulator and the return value
                // and leave the rest of visibleCycles pending.
                cycleAccum += adjustCycles;
                pendingCycles = visibleCycles - adjustCycles;

                return n + adjustCycles;
            }

            cacheLineColors();
            cycleBudget -= adjustNf;

            nextDot = dotTable[++dotPos];

            cycleAccum += adjustCycles;
            pendingCycles = visibleCycles - adjustCycles;

            return n + adjustCycles;
        }

        // end of frame: restart counters
        scanState = 0b00100000;
        if (signalEnabled)
            host.setFlag(1);
        this.nextBreak = 0;
        nextDot = dotPos = 0;
        // Carries cycles beyond the frame length into the next frame so timing does not drift.
        cycleAccum -= lineDots;
        // phase advances once every blinkPeriod frames and wraps through 0..3. It selects the
        // blink and attribute settings used in renderLine.
        if ((++blinkCounter) >= blinkPeriod) {
            phase = (phase + 1) & 0b00000011;
            blinkCounter = 0;
        }

        // Frames are drawn only when the running counter lands exactly on 6: step 1 draws every
        // sixth frame, step 2 every third, step 3 every other.
        if ((cycleCounter += cycleStep) == 6) {
            renderLine();
            // Full dirty marks queued during the frame are applied only after the draw, so the
            // next drawn frame repaints everything.
            if (pendingRefresh || pendingRedraw) {
                pendingRedraw = false;
                pendingRefresh = false;
                super.markAllDirty(Integer.MIN_VALUE);
            }
            cycleCounter = 0;
        }

        // The control value deferred by setControlBits takes effect here, after the frame was
        // drawn in the old mode.
        if (pendingControl >= 0) {
            applyControlBits(pendingControl);
            pendingControl = -1;
        }

        // Line activity follows blinkOn only for palette-mapped schemes.
        setLineActive(blinkOn && usesPaletteMap);
        return n;
    }

    /**
     * With text rows built (lineOffset >= 0) it draws text cells and graphics into the current
     * bank; otherwise it draws graphics alone into activeBank using the bit-23 cell marks. A key
     * equal to bankDirty allows redrawing only changed cells, a mismatch selects a full-frame
     * route, and the bookkeeping afterwards stores the new key for the next comparison.
     */
    final void renderLine() {
        if (lineOffset >= 0) {
            int bank = curBank;
            int flip = curBankFlip;
            int v;

            // Graphics plus text: the per-cell routes are valid only when the key matches the one
            // stored when this bank was last drawn.
            if (!showBg && !blankLines) {
                if ((v = controlWord | stateKey) == bankDirty[bank]) {
                    selectBankRow(bank);
                    // A pending sink, or drawing another bank than last time, sets the redraw flag
                    // handed to setCell.
                    redraw = redraw || pendingSink || (bank != activeBank);
                    switch (renderRoute) {
                        case 0: {
                            // Blink matching: with doubleRes a cell matches when bit 14 is clear,
                            // otherwise when it is set; a cursor cell (bit 15) inverts the result
                            // when the phase's attrPattern is on. Matched cells use drawTileSide,
                            // the rest drawTileFast.
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            display.setCell(8, lineSpan, redraw);
                            // ihT steps one text row in the output (lineSpan rows of 640 pixels)
                            // and i2T the matching graphic words, since each 80-word source row
                            // fills two output rows: lineSpan 16 gives 10240 and 640.
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 40;
                            int iB = 0, y = 0, lut = 0;

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0; x < 80; x++) {
                                    int pixel = pixelRow[iB];
                                    boolean cursor = (pixel & 0x8000) == 0x8000;
                                    // A cell is redrawn when its word differs from prevRow, it
                                    // carries bit 13 while attrChangedA is set, it is the cursor
                                    // while attrChangedB is set, or its pattern index (low ten
                                    // bits) was flagged by writeAttr.
                                    if (pixel != prevRow[iB] || attrChangedA && (pixel & 0x2000) == 0x2000 || cursor && attrChangedB
                                            || prevDirty[pixel & 0x3ff]) {
                                        int ix = x << 3;
                                        // The graphic strip under the cell is painted first so the
                                        // text tile lands on top of it.
                                        drawPatternRow(lut, i0 + ix, ihT, i2 + x);
                                        if (((pixel & 0x4000) == blink) ^ (cursor && usePat))
                                            drawTileSide(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                                        else
                                            drawTileFast(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                                        display.updateCell(ix, y);
                                    }
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                                y += lineSpan;
                                lut += cellHeight;
                            }
                            display.showUpdate(layer);
                        } break;
                        case 1: {
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            display.setCell(8, lineSpan, redraw);
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 40;
                            int iB = 0, y = 0, lut = 0;

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0; x < 80; x++) {
                                    int pixel = pixelRow[iB];
                                    boolean cursor = (pixel & 0x8000) == 0x8000;
                                    if (pixel != prevRow[iB] || attrChangedA && (pixel & 0x2000) == 0x2000 || cursor && attrChangedB
                                            || prevDirty[pixel & 0x3ff]) {
                                        int ix = x << 3;
                                        // As route 0, but every second output row takes the line's
                                        // backdrop from lineLut slot 8.
                                        drawPatternRowAlt(lut, i0 + ix, ihT, i2 + x);
                                        if (((pixel & 0x4000) == blink) ^ (cursor && usePat))
                                            drawTileSide(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                                        else
                                            drawTileFast(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                                        display.updateCell(ix, y);
                                    }
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                                y += lineSpan;
                                lut += cellHeight;
                            }
                            display.showUpdate(layer);
                        } break;
                        case 2: drawDirtyLines(); break;
                        // Route 3: one color per cell, text color and backdrop swapped for matched
                        // cells; the strip uses single rows with the backdrop on every second
                        // output row.
                        case 3: {
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            display.setCell(8, lineSpan, redraw);
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 40;
                            int iB = 0, y = 0;

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0; x < 80; x++) {
                                    int pixel = pixelRow[iB];
                                    boolean cursor = (pixel & 0x8000) == 0x8000;
                                    if (pixel != prevRow[iB] || attrChangedA && (pixel & 0x2000) == 0x2000 || cursor && attrChangedB
                                            || prevDirty[pixel & 0x3ff]) {
                                        int ix = x << 3;
                                        int c0, c1;
                                        if (((pixel & 0x4000) == blink) ^ (cursor && usePat)) {
                                            c0 = spritePalette[pixel >>> 20];
                                            c1 = backdropColor;
                                        } else {
                                            c0 = backdropColor;
                                            c1 = spritePalette[pixel >>> 20];
                                        }
                                        drawTwoColorRow(i0 + ix, ihT, i2 + x, c0, c1);
                                        drawTileFast(i0 + ix, ihT, pixel, c1, usePal);
                                        display.updateCell(ix, y);
                                    }
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                                y += lineSpan;
                            }
                            display.showUpdate(layer);
                        } break;
                        case 4: drawDirtyLines(); break;
                        // Route 5 uses drawWideRow, which consumes one source row per output row,
                        // hence i2T of lineSpan * 80.
                        case 5: {
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            display.setCell(8, lineSpan, redraw);
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 80;
                            int iB = 0, y = 0;

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0; x < 80; x++) {
                                    int pixel = pixelRow[iB];
                                    boolean cursor = (pixel & 0x8000) == 0x8000;
                                    if (pixel != prevRow[iB] || attrChangedA && (pixel & 0x2000) == 0x2000 || cursor && attrChangedB
                                            || prevDirty[pixel & 0x3ff]) {
                                        int ix = x << 3;
                                        int c0, c1;
                                        if (((pixel & 0x4000) == blink) ^ (cursor && usePat)) {
                                            c0 = spritePalette[pixel >>> 20];
                                            c1 = backdropColor;
                                        } else {
                                            c0 = backdropColor;
                                            c1 = spritePalette[pixel >>> 20];
                                        }
                                        drawWideRow(i0 + ix, ihT, i2 + x, c0, c1);
                                        drawTileFast(i0 + ix, ihT, pixel, c1, usePal);
                                        display.updateCell(ix, y);
                                    }
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                                y += lineSpan;
                            }
                            display.showUpdate(layer);
                        } break;
                    }
                } else {
                    // Key mismatch: repaint the whole frame for the route.
                    switch (renderRoute) {
                        case 0: drawPatternFrame(); break;
                        case 1: drawPatternFrameAlt(); break;
                        case 2: drawSpriteFrame(); break;
                        case 3: {
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 40;
                            int iB = 0;

                            // The leftover band of partialCols rows below the last full text row
                            // is filled with the backdrop.
                            if (partialCols > 0)
                                fillRect(400 - partialCols, partialCols, backdropColor);

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0, ix = 0; x < 80; x++, ix += 8) {
                                    int pixel = pixelRow[iB];
                                    int c0, c1;
                                    if (((pixel & 0x4000) == blink) ^ (usePat && (pixel & 0x8000) == 0x8000)) {
                                        c0 = spritePalette[pixel >>> 20];
                                        c1 = backdropColor;
                                    } else {
                                        c0 = backdropColor;
                                        c1 = spritePalette[pixel >>> 20];
                                    }
                                    drawTwoColorRow(i0 + ix, ihT, i2 + x, c0, c1);
                                    drawTileFast(i0 + ix, ihT, pixel, c1, usePal);
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                            }
                            display.showFrame(layer);
                        } break;
                        case 4: drawSpriteFrame(); break;
                        case 5: {
                            int blink = doubleRes ? 0 : 0x4000;
                            boolean usePal = paletteEnable[phase];
                            boolean usePat = attrPattern[phase];
                            int i0 = 0, ihT = lineSpan * 640;
                            int i2 = 0, i2T = lineSpan * 80;
                            int iB = 0;

                            if (partialCols > 0)
                                fillRect(400 - partialCols, partialCols, backdropColor);

                            for (int row = 0; row < fullRows; row++) {
                                for (int x = 0, ix = 0; x < 80; x++, ix += 8) {
                                    int pixel = pixelRow[iB];
                                    int c0, c1;
                                    if (((pixel & 0x4000) == blink) ^ (usePat && (pixel & 0x8000) == 0x8000)) {
                                        c0 = spritePalette[pixel >>> 20];
                                        c1 = backdropColor;
                                    } else {
                                        c0 = backdropColor;
                                        c1 = spritePalette[pixel >>> 20];
                                    }
                                    drawWideRow(i0 + ix, ihT, i2 + x, c0, c1);
                                    drawTileFast(i0 + ix, ihT, pixel, c1, usePal);
                                    iB++;
                                }
                                i0 += ihT;
                                i2 += i2T;
                            }
                            display.showFrame(layer);
                        } break;
                    }
                }
            } else if ((v = controlWord) == (bankDirty[bank] & 0xbfffffff)) {
                selectBankRow(bank);
                redraw = redraw || pendingSink || (bank != activeBank);
                drawChangedLine();
            } else
                drawFullLine();

            // The drawn bank becomes active, and its flip state, key and the phase's attribute
            // flags are stored for the next comparison.
            pendingSink = false;
            redraw = false;
            activeBank = bank;
            bankFlipState[bank] = flip;
            bankDirty[bank] = v;

            attrShadowA[bank] = paletteEnable[phase];
            attrShadowB[bank] = attrPattern[phase];

            // Clears the pattern flags writeAttr set, lowest to highest, then parks the bounds so
            // the next writeAttr resets both.
            if (dirtyMin[bank] > 511) {
                prevDirty = dirtyLines[bank];
                for (int i = dirtyMax[bank]; i <= dirtyMin[bank]; i++)
                    prevDirty[i] = false;
                dirtyMin[bank] = 511;
                dirtyMax[bank] = prevDirty.length;
            }

            lineDirty = false;
            return;
        }

        // No text rows: graphics only, drawn into the last active bank.
        if (!showBg && !blankLines) {
            int bank = activeBank;
            lineBuf = frameBuffer[bank];
            display.setCurrentFrame(bank);
            pixelRow = bankRows[bank][bankFlipState[bank]];

            int v;
            // This key uses only the bank field of controlWord plus stateKey.
            if ((v = (controlWord & 0x1c000) | stateKey) == bankDirty[bank]) {
                redraw = redraw || pendingSink;

                // No graphic word changed this frame, so only the border color is set.
                if (!lineDirty) {
                    display.setBorderColor(layer);
                } else {
                    switch (renderRoute) {
                        case 0: {
                            // With doubleRes outside renderMode 2 the pattern routes show a plain
                            // fill of defaultColors[7] instead.
                            if (renderMode == 2 || !doubleRes) {
                                display.setCell(8, lineSpan, redraw);
                                int i1 = 0, ihT = 640 * lineSpan;
                                int i2 = 0, i2T = lineSpan * 40;
                                int iB = 0, i0B = 400 - partialCols;
                                int lut = 0;

                                for (int i0 = 0; i0 < i0B; i0 += lineSpan) {
                                    for (int x = 0; x < 640; x += 8) {
                                        // Bit 23, set by cacheLineColors, marks a cell to redraw;
                                        // it is cleared once drawn.
                                        if ((pixelRow[iB] & 0x800000) == 0x800000) {
                                            drawPatternRow(lut, i1 + x, ihT, i2 + (x >>> 3));
                                            display.updateCell(x, i0);
                                            pixelRow[iB] &= 0x7fffff;
                                        }
                                        iB++;
                                    }

                                    i1 += ihT;
                                    i2 += i2T;
                                    lut += cellHeight;
                                }

                                display.showUpdate(layer);
                            } else
                                fillScreen(defaultColors[7]);
                        } break;

                        case 1: {
                            if (renderMode == 2 || !doubleRes) {
                                display.setCell(8, lineSpan, redraw);
                                int i1 = 0, ihT = 640 * lineSpan;
                                int i2 = 0, i2T = lineSpan * 40;
                                int iB = 0, i0B = 400 - partialCols;
                                int lut = 0;

                                for (int i0 = 0; i0 < i0B; i0 += lineSpan) {
                                    for (int x = 0; x < 640; x += 8) {
                                        if ((pixelRow[iB] & 0x800000) == 0x800000) {
                                            drawPatternRowAlt(lut, i1 + x, ihT, i2 + (x >>> 3));
                                            display.updateCell(x, i0);
                                            pixelRow[iB] &= 0x7fffff;
                                        }
                                        iB++;
                                    }

                                    i1 += ihT;
                                    i2 += i2T;
                                    lut += cellHeight;
                                }

                                display.showUpdate(layer);
                            } else
                                fillScreen(defaultColors[7]);
                        } break;

                        case 2: drawSpriteOverlay(); break;
                        case 3: {
                            // Foreground is spritePalette[0] only when tintActive in renderMode 2,
                            // else slot 7; the background is always the backdrop.
                            int c1 = tintActive && (renderMode == 2) ? spritePalette[0] : spritePalette[7];
                            display.setCell(8, lineSpan, redraw);
                            int i1 = 0, ihT = 640 * lineSpan;
                            int i2 = 0, i2T = lineSpan * 40;
                            int iB = 0, i0B = 400 - partialCols;

                            for (int i0 = 0; i0 < i0B; i0 += lineSpan) {
                                for (int x = 0; x < 640; x += 8) {
                                    if ((pixelRow[iB] & 0x800000) == 0x800000) {
                                        drawTwoColorRow(i1 + x, ihT, i2 + (x >>> 3), backdropColor, c1);
                                        display.updateCell(x, i0);
                                        pixelRow[iB] &= 0x7fffff;
                                    }
                                    iB++;
                                }

                                i1 += ihT;
                                i2 += i2T;
                            }

                            display.showUpdate(layer);
                        } break;
                        case 4: drawSpriteOverlay(); break;
                        case 5: {
                            int c1 = renderMode == 2 ? spritePalette[0] : spritePalette[7];
                            display.setCell(8, lineSpan, redraw);
                            int i1 = 0, ihT = 640 * lineSpan;
                            int i2 = 0, i2T = lineSpan * 80;
                            int iB = 0, i0B = 400 - partialCols;

                            for (int i0 = 0; i0 < i0B; i0 += lineSpan) {
                                for (int x = 0; x < 640; x += 8) {
                                    if ((pixelRow[iB] & 0x800000) == 0x800000) {
                                        drawWideRow(i1 + x, ihT, i2 + (x >>> 3), backdropColor, c1);
                                        display.updateCell(x, i0);
                                        pixelRow[iB] &= 0x7fffff;
                                    }
                                    iB++;
                                }

                                i1 += ihT;
                                i2 += i2T;
                            }

                            display.showUpdate(layer);
                        } break;
                    }
                }
            } else {
                switch (renderRoute) {
                    case 0: drawPartialFrame(); break;
                    case 1: drawPartialFrameAlt(); break;
                    case 2: drawTwoColorFrame(); break;
                    case 3: {
                        // Full repaint of route 3: each source word becomes eight pixels,
                        // foreground where any of the three bytes has that bit (masks 0x808080
                        // down to 0x10101), and the row below is filled with the backdrop.
                        int fg = tintActive && renderMode == 2 ? spritePalette[0] : spritePalette[7];
                        int lines;
                        if ((lines = 400 - partialCols) < 400)
                            fillRect(lines, partialCols, backdropColor);
                        int bg = backdropColor;
                        int end = lines * 640;
                        int dstIdx = 0;
                        // rowEnd marks the last 8-pixel group of the current row; past it the
                        // index skips the backdrop row (+648 = 8 + 640) and the limit moves 1280
                        // on: 632, 1912, 3192.
                        int rowEnd = 632;
                        int srcIdx = 0;
                        while (true) {
                            int px0 = lastPixels[srcIdx++];
                            lineBuf[dstIdx] = (px0 & 0x808080) == 0 ? bg : fg;
                            lineBuf[dstIdx + 1] = (px0 & 0x404040) == 0 ? bg : fg;
                            lineBuf[dstIdx + 2] = (px0 & 0x202020) == 0 ? bg : fg;
                            lineBuf[dstIdx + 3] = (px0 & 0x101010) == 0 ? bg : fg;
                            lineBuf[dstIdx + 4] = (px0 & 0x80808) == 0 ? bg : fg;
                            lineBuf[dstIdx + 5] = (px0 & 0x40404) == 0 ? bg : fg;
                            lineBuf[dstIdx + 6] = (px0 & 0x20202) == 0 ? bg : fg;
                            lineBuf[dstIdx + 7] = (px0 & 0x10101) == 0 ? bg : fg;
                            lineBuf[dstIdx + 640] = bg;
                            lineBuf[dstIdx + 641] = bg;
                            lineBuf[dstIdx + 642] = bg;
                            lineBuf[dstIdx + 643] = bg;
                            lineBuf[dstIdx + 644] = bg;
                            lineBuf[dstIdx + 645] = bg;
                            lineBuf[dstIdx + 646] = bg;
                            lineBuf[dstIdx + 647] = bg;
                            if (dstIdx < rowEnd) {
                                dstIdx += 8;
                                continue;
                            }
                            if ((dstIdx += 648) >= end)
                                break;
                            rowEnd += 1280;
                        }
                        for (int i = 0; i < lines; i++)
                            pixelRow[i] &= 0x7fffff;
                        display.showFrame(layer);
                    } break;
                    case 4: drawTwoColorFrame(); break;
                    case 5: {
                        int fg = renderMode == 2 ? spritePalette[0] : spritePalette[7];
                        int lines;
                        if ((lines = 400 - partialCols) < 400)
                            fillRect(lines, partialCols, backdropColor);
                        int bg = backdropColor;
                        int end = lines * 640;
                        int dstIdx = 0;
                        int srcIdx = 0;
                        // The first 128000 pixels (200 rows of 640) come from the low bytes of
                        // words 0 to 15999 and the rest from the high bytes of the same words, so
                        // srcIdx2 restarts at 0 after 200 rows; with 400 lines each loop handles
                        // 16000 words.
                        int limit = end < 128000 ? end : 128000;
                        do {
                            int px0 = lastPixels[srcIdx++];
                            lineBuf[dstIdx] = (px0 & 0x80) == 0 ? bg : fg;
                            lineBuf[dstIdx + 1] = (px0 & 0x40) == 0 ? bg : fg;
                            lineBuf[dstIdx + 2] = (px0 & 0x20) == 0 ? bg : fg;
                            lineBuf[dstIdx + 3] = (px0 & 0x10) == 0 ? bg : fg;
                            lineBuf[dstIdx + 4] = (px0 & 8) == 0 ? bg : fg;
                            lineBuf[dstIdx + 5] = (px0 & 4) == 0 ? bg : fg;
                            lineBuf[dstIdx + 6] = (px0 & 2) == 0 ? bg : fg;
                            lineBuf[dstIdx + 7] = (px0 & 1) == 0 ? bg : fg;
                            dstIdx += 8;
                        } while (dstIdx < limit);
                        int srcIdx2 = srcIdx - 16000;
                        for (; dstIdx < end; dstIdx += 8) {
                            int px0 = lastPixels[srcIdx2++];
                            lineBuf[dstIdx] = (px0 & 0x8000) == 0 ? bg : fg;
                            lineBuf[dstIdx + 1] = (px0 & 0x4000) == 0 ? bg : fg;
                            lineBuf[dstIdx + 2] = (px0 & 0x2000) == 0 ? bg : fg;
                            lineBuf[dstIdx + 3] = (px0 & 0x1000) == 0 ? bg : fg;
                            lineBuf[dstIdx + 4] = (px0 & 0x800) == 0 ? bg : fg;
                            lineBuf[dstIdx + 5] = (px0 & 0x400) == 0 ? bg : fg;
                            lineBuf[dstIdx + 6] = (px0 & 0x200) == 0 ? bg : fg;
                            lineBuf[dstIdx + 7] = (px0 & 0x100) == 0 ? bg : fg;
                        }
                        for (int i = 0; i < lines; i++)
                            pixelRow[i] &= 0x7fffff;
                        display.showFrame(layer);
                    } break;
                }
            }

            pendingSink = false;
            redraw = false;
            bankDirty[bank] = v;
            lineDirty = false;
            return;
        }

        // Background shown or planes blanked with no text rows: one color, defaultColors[7] when
        // doubleRes outside renderMode 2, else the backdrop.
        fillScreen(renderMode != 2 && doubleRes ? defaultColors[7] : backdropColor);
    }

    /**
     * Full repaint for route 0: backdrop for the leftover rows, every plane pixel through lineLut
     * with doubled rows, then every text tile on top whether or not it changed.
     */
    void drawPatternFrame() {
        int blink = this.doubleRes ? 0 : 0b100000000000000;
        boolean usePal = this.paletteEnable[this.phase];
        boolean usePat = this.attrPattern[this.phase];

        int i0 = 0, ihT = 640 * lineSpan;
        int iB = 0;

        if (this.partialCols > 0)
            fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);

        fillPatternRows((400 - partialCols) * 640);

        for (int y = 0; y < this.fullRows; y++) {
            for (int x = 0, ix = 0; x < 80; x++, ix += 8) {
                int pixel = pixelRow[iB];
                if (((pixel & 0x4000) == blink) ^ (usePat && ((pixel & 0x8000) == 0x8000)))
                    drawTileSide(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                else
                    drawTileFast(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                iB++;
            }
            i0 += ihT;
        }

        display.showFrame(layer);
    }

    /**
     * As drawPatternFrame, but every second output row takes each line's backdrop from lineLut
     * slot 8.
     */
    void drawPatternFrameAlt() {
        int blink = this.doubleRes ? 0 : 0b100000000000000;
        boolean usePal = this.paletteEnable[this.phase];
        boolean usePat = this.attrPattern[this.phase];

        int i0 = 0, ihT = 640 * lineSpan;
        int iB = 0;

        if (this.partialCols > 0)
            fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);

        fillPatternRowsAlt((400 - partialCols) * 640);

        for (int y = 0; y < this.fullRows; y++) {
            for (int x = 0, ix = 0; x < 80; x++, ix += 8) {
                int pixel = pixelRow[iB];
                if (((pixel & 0x4000) == blink) ^ (usePat && ((pixel & 0x8000) == 0x8000)))
                    drawTileSide(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                else
                    drawTileFast(i0 + ix, ihT, pixel, defaultColors[pixel >>> 20], usePal);
                iB++;
            }
            i0 += ihT;
        }

        display.showFrame(layer);
    }

    /**
     * Full repaint for routes 2 and 4 with text: each cell paints its strip in two colors, swapped
     * for matched cells, with doubled rows, then the tile in c1.
     */
    private void drawSpriteFrame() {
        int blink = this.doubleRes ? 0 : 0b100000000000000;
        boolean usePal = this.paletteEnable[this.phase];
        boolean usePat = this.attrPattern[this.phase];

        int i0 = 0, ihT = 640 * lineSpan;
        int i2 = 0, i2T = lineSpan * 40;
        int iB = 0;
        int pixel, c0, c1;

        if (this.partialCols > 0)
            fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);

        for (int y = 0; y < this.fullRows; y++) {
            for (int x = 0, ix = 0; x < 80; x++, ix += 8) {
                pixel = pixelRow[iB];
                if (((pixel & 0x4000) == blink) ^ (usePat && ((pixel & 0x8000) == 0x8000))) {
                    c0 = spritePalette[pixel >>> 20];
                    c1 = this.backdropColor;
                } else {
                    c0 = this.backdropColor;
                    c1 = spritePalette[pixel >>> 20];
                }

                drawTwoColorRowDouble(i0 + ix, ihT, i2 + x, c0, c1);
                drawTileFast(i0 + ix, ihT, pixel, c1, usePal);

                iB++;
            }

            i0 += ihT;
            i2 += i2T;
        }

        display.showFrame(layer);
    }

    /**
     * Per-cell counterpart of drawSpriteFrame: only cells passing the same change test as
     * renderLine are repainted and reported through updateCell.
     */
    private void drawDirtyLines() {
        int blink = this.doubleRes ? 0 : 0b100000000000000;
        boolean usePal = this.paletteEnable[this.phase];
        boolean usePat = this.attrPattern[this.phase];

        display.setCell(8, lineSpan, redraw);
        int i0 = 0, ihT = 640 * lineSpan;
        int i2 = 0, i2T = lineSpan * 40;
        int iB = 0, i1 = 0;
        int pixel;

        for (int i = 0; i < this.fullRows; i++) {
            for (int ix = 0; ix < 80; ix++) {
                pixel = pixelRow[iB];

                boolean cursor = (pixel & 0x8000) == 0x8000;

                if (pixel != prevRow[iB] || attrChangedA && (pixel & 0x2000) == 0x2000 || cursor && attrChangedB
                        || prevDirty[pixel & 0x3ff]) {
                    int iy = ix << 3;
                    int c0, c1;
                    if (((pixel & 0x4000) == blink) ^ (cursor && usePat)) {
                        c0 = spritePalette[pixel >>> 20];
                        c1 = backdropColor;
                    } else {
                        c0 = backdropColor;
                        c1 = spritePalette[pixel >>> 20];
                    }
                    drawTwoColorRowDouble(i0 + iy, ihT, i2 + ix, c0, c1);
                    drawTileFast(i0 + iy, ihT, pixel, c1, usePal);
                    display.updateCell(iy, i1);
                }

                iB++;
            }

            i0 += ihT;
            i2 += i2T;
            i1 += lineSpan;
        }

        display.showUpdate(layer);
    }

    /**
     * Graphics-only full repaint for route 0, filling the planes through lineLut with doubled
     * rows.
     */
    void drawPartialFrame() {
        if (renderMode == 2 || !doubleRes) {
            int lines;
            if ((lines = 400 - partialCols) < 400)
                fillRect(lines, partialCols, backdropColor);
            fillPatternRows(lines * 640);
            for (int i = 0; i < lines; i++)
                pixelRow[i] &= 0x7fffff;
            display.showFrame(layer);
        } else
            fillScreen(defaultColors[7]);
    }

    /**
     * As drawPartialFrame, with every second output row in the line's backdrop.
     */
    void drawPartialFrameAlt() {
        if (renderMode == 2 || !doubleRes) {
            int lines;
            if ((lines = 400 - partialCols) < 400)
                fillRect(lines, partialCols, backdropColor);
            fillPatternRowsAlt(lines * 640);
            for (int i = 0; i < lines; i++)
                pixelRow[i] &= 0x7fffff;
            display.showFrame(layer);
        } else
            fillScreen(defaultColors[7]);
    }

    /**
     * Graphics-only full repaint for routes 2 and 4: a pixel is foreground when any plane has its
     * bit, written to both rows of each pair.
     */
    private void drawTwoColorFrame() {
        int c1 = tintActive && (renderMode == 2) ? spritePalette[0] : spritePalette[7];
        int lines;
        if ((lines = 400 - partialCols) < 400)
            fillRect(lines, partialCols, backdropColor);
        int bg = backdropColor;
        int end = lines * 640;
        int dstIdx = 0;
        // Same row walk as the inline route 3 repaint, but both rows of each pair get the pixel
        // color.
        int rowEnd = 632;
        int srcIdx = 0;
        while (true) {
            int px0 = lastPixels[srcIdx++];
            lineBuf[dstIdx + 640] = lineBuf[dstIdx] = (px0 & 0x808080) == 0 ? bg : c1;
            lineBuf[dstIdx + 641] = lineBuf[dstIdx + 1] = (px0 & 0x404040) == 0 ? bg : c1;
            lineBuf[dstIdx + 642] = lineBuf[dstIdx + 2] = (px0 & 0x202020) == 0 ? bg : c1;
            lineBuf[dstIdx + 643] = lineBuf[dstIdx + 3] = (px0 & 0x101010) == 0 ? bg : c1;
            lineBuf[dstIdx + 644] = lineBuf[dstIdx + 4] = (px0 & 0x80808) == 0 ? bg : c1;
            lineBuf[dstIdx + 645] = lineBuf[dstIdx + 5] = (px0 & 0x40404) == 0 ? bg : c1;
            lineBuf[dstIdx + 646] = lineBuf[dstIdx + 6] = (px0 & 0x20202) == 0 ? bg : c1;
            lineBuf[dstIdx + 647] = lineBuf[dstIdx + 7] = (px0 & 0x10101) == 0 ? bg : c1;
            if (dstIdx < rowEnd) {
                dstIdx += 8;
                continue;
            }
            if ((dstIdx += 648) >= end)
                break;
            rowEnd += 1280;
        }
        for (int i = 0; i < lines; i++)
            pixelRow[i] &= 0x7fffff;
        display.showFrame(layer);
    }

    /**
     * Graphics-only per-cell repaint: only cells with bit 23 set are redrawn in two colors.
     */
    private void drawSpriteOverlay() {
        int c1 = tintActive && (renderMode == 2) ? spritePalette[0] : spritePalette[7];

        display.setCell(8, lineSpan, redraw);
        int i1 = 0, ihT = 640 * lineSpan;
        int i2 = 0, i2T = lineSpan * 40;
        int iB = 0, i0B = 400 - partialCols;

        for (int i0 = 0; i0 < i0B; i0 += lineSpan) {
            for (int x = 0; x < 640; x += 8) {
                if ((pixelRow[iB] & 0x800000) == 0x800000) {
                    drawTwoColorRowDouble(i1 + x, ihT, i2 + (x >>> 3), backdropColor, c1);
                    display.updateCell(x, i0);
                    pixelRow[iB] &= 0x7fffff;
                }

                iB++;
            }

            i1 += ihT;
            i2 += i2T;
        }

        display.showUpdate(layer);
    }

    /**
     * Fills srcE output pixels from lastPixels: each 80-word source row becomes two identical
     * 640-pixel rows colored from that scanline's lineLut row.
     */
    private void fillPatternRows(int srcE) {
        int[] rt;
        int row;
        int pixel, px1;

        int idx = 0;
        int srcIdx = 0;
        int dstIdx = 0;
        // dstET is the end of the current row; it starts at -640 so the first += 1280 lands at
        // 640, and after each row dstIdx skips the duplicate row by 640.
        int dstET = -640;

        do {
            rt = lineLut[idx++];
            dstET += 1280;
            do {
                pixel = lastPixels[srcIdx++] & channelMask;

                // For pixel bit k the color index takes bit k of byte 0 as bit 0, of byte 1 as bit
                // 1 and of byte 2 as bit 2. Example: 0x800080 gives 0x80 | 0x200 = 0x280, so index
                // 5 for the leftmost pixel.
                px1 = pixel >>> 7;
                row = (pixel & 0b10000000) | (px1 & 0b100000000) | ((px1 >>> 7) & 0b1000000000);
                lineBuf[dstIdx + 640] = lineBuf[dstIdx] = rt[row >>> 7];

                row = (pixel & 0b01000000) | (px1 & 0b010000000) | ((px1 >>> 7) & 0b100000000);
                lineBuf[dstIdx + 641] = lineBuf[dstIdx + 1] = rt[row >>> 6];

                row = (pixel & 0b00100000) | (px1 & 0b001000000) | ((px1 >>> 7) & 0b010000000);
                lineBuf[dstIdx + 642] = lineBuf[dstIdx + 2] = rt[row >>> 5];

                row = (pixel & 0b00010000) | (px1 & 0b000100000) | ((px1 >>> 7) & 0b001000000);
                lineBuf[dstIdx + 643] = lineBuf[dstIdx + 3] = rt[row >>> 4];

                row = (pixel & 0b00001000) | (px1 & 0b000010000) | ((px1 >>> 7) & 0b000100000);
                lineBuf[dstIdx + 644] = lineBuf[dstIdx + 4] = rt[row >>> 3];

                row = (pixel & 0b00000100) | (px1 & 0b000001000) | ((px1 >>> 7) & 0b000010000);
                lineBuf[dstIdx + 645] = lineBuf[dstIdx + 5] = rt[row >>> 2];

                row = (pixel & 0b00000010) | (px1 & 0b000000100) | ((px1 >>> 7) & 0b000001000);
                lineBuf[dstIdx + 646] = lineBuf[dstIdx + 6] = rt[row >>> 1];

                row = (pixel & 0b00000001) | (px1 & 0b000000010) | ((px1 >>> 7) & 0b000000100);
                lineBuf[dstIdx + 647] = lineBuf[dstIdx + 7] = rt[row];

            } while ((dstIdx += 8) < dstET);

        } while ((dstIdx += 640) < srcE);

    }

    private void fillPatternRowsAlt(int srcE) {
        int pixel, px1;
        int[] rtC;
        int row;

        int idx = 0;
        int srcIdx = 0;
        int dstIdx = 0;
        int dstET = -640;

        do {
            rtC = lineLut[idx++];

            // Slot 8, the backdrop at snapshot time, fills the second row of each pair.
            int onPixel = rtC[8];
            dstET += 1280;

            do {
                pixel = lastPixels[srcIdx++] & channelMask;

                px1 = pixel >>> 7;
                row = (pixel & 0b10000000) | (px1 & 0b100000000) | ((px1 >>> 7) & 0b1000000000);
                lineBuf[dstIdx] = rtC[row >>> 7];

                row = (pixel & 0b01000000) | (px1 & 0b010000000) | ((px1 >>> 7) & 0b100000000);
                lineBuf[dstIdx + 1] = rtC[row >>> 6];

                row = (pixel & 0b00100000) | (px1 & 0b001000000) | ((px1 >>> 7) & 0b010000000);
                lineBuf[dstIdx + 2] = rtC[row >>> 5];

                row = (pixel & 0b00010000) | (px1 & 0b000100000) | ((px1 >>> 7) & 0b001000000);
                lineBuf[dstIdx + 3] = rtC[row >>> 4];

                row = (pixel & 0b00001000) | (px1 & 0b000010000) | ((px1 >>> 7) & 0b000100000);
                lineBuf[dstIdx + 4] = rtC[row >>> 3];

                row = (pixel & 0b00000100) | (px1 & 0b000001000) | ((px1 >>> 7) & 0b000010000);
                lineBuf[dstIdx + 5] = rtC[row >>> 2];

                row = (pixel & 0b00000010) | (px1 & 0b000000100) | ((px1 >>> 7) & 0b000001000);
                lineBuf[dstIdx + 6] = rtC[row >>> 1];

                row = (pixel & 0b00000001) | (px1 & 0b000000010) | ((px1 >>> 7) & 0b000000100);
                lineBuf[dstIdx + 7] = rtC[row];

                lineBuf[dstIdx + 640] = onPixel;
                lineBuf[dstIdx + 641] = onPixel;
                lineBuf[dstIdx + 642] = onPixel;
                lineBuf[dstIdx + 643] = onPixel;
                lineBuf[dstIdx + 644] = onPixel;
                lineBuf[dstIdx + 645] = onPixel;
                lineBuf[dstIdx + 646] = onPixel;
                lineBuf[dstIdx + 647] = onPixel;

            } while ((dstIdx += 8) < dstET);

        } while ((dstIdx += 640) < srcE);

    }

    /**
     * Draws one 8-pixel-wide cell column of plane pixels: one lineLut row and two output rows per
     * source row, stepping 80 words and 1280 pixels until dstET pixels are covered.
     */
    private void drawPatternRow(int rtIdx, int dstIdx, int dstET, int srcIdx) {
        int dstE = dstIdx + dstET;
        int row;
        int[] rt;

        do {
            rt = lineLut[rtIdx++];
            int pixel = lastPixels[srcIdx] & channelMask;

            int px1 = pixel >>> 7;
            row = (pixel & 0b10000000) | (px1 & 0b100000000) | ((px1 >>> 7) & 0b1000000000);
            lineBuf[dstIdx + 640] = lineBuf[dstIdx] = rt[row >>> 7];

            row = (pixel & 0b01000000) | (px1 & 0b010000000) | ((px1 >>> 7) & 0b100000000);
            lineBuf[dstIdx + 641] = lineBuf[dstIdx + 1] = rt[row >>> 6];

            row = (pixel & 0b00100000) | (px1 & 0b001000000) | ((px1 >>> 7) & 0b010000000);
            lineBuf[dstIdx + 642] = lineBuf[dstIdx + 2] = rt[row >>> 5];

            row = (pixel & 0b00010000) | (px1 & 0b000100000) | ((px1 >>> 7) & 0b001000000);
            lineBuf[dstIdx + 643] = lineBuf[dstIdx + 3] = rt[row >>> 4];

            row = (pixel & 0b00001000) | (px1 & 0b000010000) | ((px1 >>> 7) & 0b000100000);
            lineBuf[dstIdx + 644] = lineBuf[dstIdx + 4] = rt[row >>> 3];

            row = (pixel & 0b00000100) | (px1 & 0b000001000) | ((px1 >>> 7) & 0b000010000);
            lineBuf[dstIdx + 645] = lineBuf[dstIdx + 5] = rt[row >>> 2];

            row = (pixel & 0b00000010) | (px1 & 0b000000100) | ((px1 >>> 7) & 0b000001000);
            lineBuf[dstIdx + 646] = lineBuf[dstIdx + 6] = rt[row >>> 1];

            row = (pixel & 0b00000001) | (px1 & 0b000000010) | ((px1 >>> 7) & 0b000000100);
            lineBuf[dstIdx + 647] = lineBuf[dstIdx + 7] = rt[row];

            srcIdx += 80;
        } while ((dstIdx += 1280) < dstE);
    }

    /**
     * Same column drawing with the second row of each pair in the line's backdrop.
     */
    private void drawPatternRowAlt(int rtIdx, int dstIdx, int dstET, int srcIdx) {
        int dstE = dstIdx + dstET;
        int pixel, px1;
        int[] rtC;
        int row;

        do {
            rtC = lineLut[rtIdx++];
            pixel = lastPixels[srcIdx] & channelMask;

            px1 = pixel >>> 7;
            row = (pixel & 0b10000000) | (px1 & 0b100000000) | ((px1 >>> 7) & 0b1000000000);
            lineBuf[dstIdx] = rtC[row >>> 7];

            row = (pixel & 0b01000000) | (px1 & 0b010000000) | ((px1 >>> 7) & 0b100000000);
            lineBuf[dstIdx + 1] = rtC[row >>> 6];

            row = (pixel & 0b00100000) | (px1 & 0b001000000) | ((px1 >>> 7) & 0b010000000);
            lineBuf[dstIdx + 2] = rtC[row >>> 5];

            row = (pixel & 0b00010000) | (px1 & 0b000100000) | ((px1 >>> 7) & 0b001000000);
            lineBuf[dstIdx + 3] = rtC[row >>> 4];

            row = (pixel & 0b00001000) | (px1 & 0b000010000) | ((px1 >>> 7) & 0b000100000);
            lineBuf[dstIdx + 4] = rtC[row >>> 3];

            row = (pixel & 0b00000100) | (px1 & 0b000001000) | ((px1 >>> 7) & 0b000010000);
            lineBuf[dstIdx + 5] = rtC[row >>> 2];

            row = (pixel & 0b00000010) | (px1 & 0b000000100) | ((px1 >>> 7) & 0b000001000);
            lineBuf[dstIdx + 6] = rtC[row >>> 1];

            row = (pixel & 0b00000001) | (px1 & 0b000000010) | ((px1 >>> 7) & 0b000000100);
            lineBuf[dstIdx + 7] = rtC[row];

            int onPixel = rtC[8];
            lineBuf[dstIdx + 640] = onPixel;
            lineBuf[dstIdx + 641] = onPixel;
            lineBuf[dstIdx + 642] = onPixel;
            lineBuf[dstIdx + 643] = onPixel;
            lineBuf[dstIdx + 644] = onPixel;
            lineBuf[dstIdx + 645] = onPixel;
            lineBuf[dstIdx + 646] = onPixel;
            lineBuf[dstIdx + 647] = onPixel;

            srcIdx += 80;
        } while ((dstIdx += 1280) < dstE);
    }

    /**
     * Two-color cell column: foreground where any of the three bytes has the pixel bit, doubled
     * into the next row.
     */
    private void drawTwoColorRowDouble(int dstIdx, int dstET, int srcIdx, int bg, int fg) {
        int px0;
        int dstE = dstIdx + dstET;

        do {
            px0 = lastPixels[srcIdx];

            lineBuf[dstIdx + 640] = lineBuf[dstIdx] = (px0 & 0x808080) == 0 ? bg : fg;
            lineBuf[dstIdx + 641] = lineBuf[dstIdx + 1] = (px0 & 0x404040) == 0 ? bg : fg;
            lineBuf[dstIdx + 642] = lineBuf[dstIdx + 2] = (px0 & 0x202020) == 0 ? bg : fg;
            lineBuf[dstIdx + 643] = lineBuf[dstIdx + 3] = (px0 & 0x101010) == 0 ? bg : fg;
            lineBuf[dstIdx + 644] = lineBuf[dstIdx + 4] = (px0 & 0x80808) == 0 ? bg : fg;
            lineBuf[dstIdx + 645] = lineBuf[dstIdx + 5] = (px0 & 0x40404) == 0 ? bg : fg;
            lineBuf[dstIdx + 646] = lineBuf[dstIdx + 6] = (px0 & 0x20202) == 0 ? bg : fg;
            lineBuf[dstIdx + 647] = lineBuf[dstIdx + 7] = (px0 & 0x10101) == 0 ? bg : fg;

            srcIdx += 80;
        } while ((dstIdx += 1280) < dstE);
    }

    /**
     * As drawTwoColorRowDouble, but the second row of each pair is the background bg.
     */
    private void drawTwoColorRow(int dstIdx, int dstET, int srcIdx, int bg, int fg) {
        int px0;
        int dstE = dstIdx + dstET;

        do {
            px0 = lastPixels[srcIdx];

            lineBuf[dstIdx] = (px0 & 0x808080) == 0 ? bg : fg;
            lineBuf[dstIdx + 1] = (px0 & 0x404040) == 0 ? bg : fg;
            lineBuf[dstIdx + 2] = (px0 & 0x202020) == 0 ? bg : fg;
            lineBuf[dstIdx + 3] = (px0 & 0x101010) == 0 ? bg : fg;
            lineBuf[dstIdx + 4] = (px0 & 0x80808) == 0 ? bg : fg;
            lineBuf[dstIdx + 5] = (px0 & 0x40404) == 0 ? bg : fg;
            lineBuf[dstIdx + 6] = (px0 & 0x20202) == 0 ? bg : fg;
            lineBuf[dstIdx + 7] = (px0 & 0x10101) == 0 ? bg : fg;

            lineBuf[dstIdx + 640] = bg;
            lineBuf[dstIdx + 641] = bg;
            lineBuf[dstIdx + 642] = bg;
            lineBuf[dstIdx + 643] = bg;
            lineBuf[dstIdx + 644] = bg;
            lineBuf[dstIdx + 645] = bg;
            lineBuf[dstIdx + 646] = bg;
            lineBuf[dstIdx + 647] = bg;

            srcIdx += 80;
        } while ((dstIdx += 1280) < dstE);

    }

    /**
     * Single-byte cell column for mode 5 with one output row per source row; srcLen is the height
     * in pixels times 640.
     */
    private void drawWideRow(int dstIdx, int srcLen, int srcIdx, int bg, int fg) {
        int ibB;
        int dstET = dstIdx + srcLen;

        // The low-byte half ends at 128000, 200 rows of 640. Example: a cell starting at row 196
        // with 5120 pixels draws rows 196-199 from low bytes and rows 200-203 from the high bytes
        // of source rows 0-3.
        if (dstET < 80 * 1600) {
            ibB = dstET;
        } else {
            ibB = 80 * 1600;
        }

        int px0;

        int dstE = dstIdx;

        while (dstE < ibB) {
            px0 = lastPixels[srcIdx];

            lineBuf[dstE] = (px0 & 0b10000000) == 0 ? bg : fg;
            lineBuf[dstE + 1] = (px0 & 0b1000000) == 0 ? bg : fg;
            lineBuf[dstE + 2] = (px0 & 0b100000) == 0 ? bg : fg;
            lineBuf[dstE + 3] = (px0 & 0b10000) == 0 ? bg : fg;
            lineBuf[dstE + 4] = (px0 & 0b1000) == 0 ? bg : fg;
            lineBuf[dstE + 5] = (px0 & 0b100) == 0 ? bg : fg;
            lineBuf[dstE + 6] = (px0 & 0b10) == 0 ? bg : fg;
            lineBuf[dstE + 7] = (px0 & 0b1) == 0 ? bg : fg;

            dstE += 640;

            srcIdx += 80;
        }

        // lower half of the screen reads the high byte of the same words
        srcIdx -= 80 * 200;
        while (dstE < dstET) {
            px0 = lastPixels[srcIdx];

            lineBuf[dstE] = (px0 & 0b1000000000000000) == 0 ? bg : fg;
            lineBuf[dstE + 1] = (px0 & 0b100000000000000) == 0 ? bg : fg;
            lineBuf[dstE + 2] = (px0 & 0b10000000000000) == 0 ? bg : fg;
            lineBuf[dstE + 3] = (px0 & 0b1000000000000) == 0 ? bg : fg;
            lineBuf[dstE + 4] = (px0 & 0b100000000000) == 0 ? bg : fg;
            lineBuf[dstE + 5] = (px0 & 0b10000000000) == 0 ? bg : fg;
            lineBuf[dstE + 6] = (px0 & 0b1000000000) == 0 ? bg : fg;
            lineBuf[dstE + 7] = (px0 & 0b100000000) == 0 ? bg : fg;

            dstE += 640;

            srcIdx += 80;
        }

    }

    /**
     * Builds the cell words of one 80 column text row into the pixel row buffer.
     */
    final void renderRow(int line, int dstIdx) {
        // Interlace skip: odd rows get the word 0x1000 in all 80 cells and no VRAM is read, so
        // scanPtr does not move.
        if (interlaceSkip && (line & 1) == 1) {
            for (int i = 0; i < 80; i++)
                pixelRow[dstIdx + i] = 0x1000;
            return;
        }

        // The row buffers alternate between two sets; savedAttr is indexed with the toggled value.
        lineCodes = lineCodeBuf[bufferSel];
        lineAttrs = lineAttrBuf[bufferSel];
        lineFlags = lineFlagBuf[bufferSel];
        bufferSel ^= 1;

        // Attribute mode: each row holds 80 character codes followed by spriteLimit pairs of
        // column and attribute.
        if (this.spriteLimit > 0) {
            int colorMask;
            int cursorRow;
            int hOffset;
            int gfxAdj;

            // While skipLines counts down no VRAM is read: the selected buffers keep what was last
            // fetched into them and prevAttr is restored from savedAttr.
            if (this.skipLines > 0) {
                this.skipLines--;
                prevAttr = savedAttr[bufferSel];

                // With leftClip off and planes shown, text is suppressed: attributes add no bits
                // and the cursor and offsets vanish.
                if (!leftClip && bitMask != 0) {
                    colorMask = 0;
                    cursorRow = -1;
                    hOffset = 0;
                    gfxAdj = 0;
                } else {
                    // colorMask 55 keeps attribute bits 0-2 and 4-5 when they are shifted into
                    // cell bits 12-17.
                    colorMask = 55;
                    cursorRow = cursorLine;
                    hOffset = hCycleCount;
                    gfxAdj = dimOffset;
                }
            } else {
                // VRAM reads wrap from scrollEnd back to scrollStart, as in a ring.
                int r1 = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;

                if (!leftClip && bitMask != 0) {
                    colorMask = 0;
                    cursorRow = -1;
                    hOffset = 0;
                    gfxAdj = 0;

                    // The pointer still advances 80 places so the attribute pairs that follow are
                    // read from the right spot.
                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = 0;

                        r1++;
                        if (r1 == this.scrollEnd)
                            r1 = this.scrollStart;
                    }
                } else {
                    colorMask = 55;
                    cursorRow = cursorLine;
                    hOffset = hCycleCount;
                    gfxAdj = dimOffset;

                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = this.vram[r1 | this.vramBase];

                        r1++;
                        if (r1 == this.scrollEnd)
                            r1 = this.scrollStart;
                    }
                }

                // Each pair flags the column (low 7 bits) where its attribute takes effect;
                // attributes are stored in pair order and consumed by idx in column order.
                int b0 = 0;
                for (int j = 0; j < this.spriteLimit; j++) {
                    b0 = this.vram[r1 | this.vramBase] & 0b1111111;
                    lineFlags[b0] = true;

                    r1++;
                    if (r1 == this.scrollEnd)
                        r1 = this.scrollStart;

                    lineAttrs[j] = this.vram[r1 | this.vramBase];

                    r1++;
                    if (r1 == this.scrollEnd)
                        r1 = this.scrollStart;
                }

                // A last column byte with bits 4-6 equal to 110 raises flag 127, which after the
                // row applies the skip and blank requests of the last attribute.
                lineFlags[127] = (b0 & 0b01110000) == 0b01100000;

                this.scanPtr = r1;
            }

            // The inherited blank-row counter replaces the row with fill words: 0x1000 in
            // renderMode 2, 0x701000 otherwise.
            if (super.blankLines > 0) {
                super.blankLines--;
                int fill = renderMode == 2 ? 0x1000 : 0x701000;

                for (int i = 0; i < 80; i++)
                    pixelRow[dstIdx + i] = fill;

            } else {
                int aux;
                int extra;
                // The carried attribute state starts the row: without bit 8 it takes the
                // horizontal offset and the code offset, with it neither.
                if ((prevAttr & 0x100) == 0) {
                    aux = prevAttr | hOffset;
                    extra = gfxAdj;
                } else {
                    aux = prevAttr;
                    extra = 0;
                }

                int idx = 0;

                // renderMode 2, colorBits 0: attribute bit 3 clear sets cell bits 12-17 from the
                // masked attribute; bit 3 set puts attribute bits 5-7 into bits 20-22, and bit 4
                // chooses between the offsets and bit 8.
                if (renderMode == 2) {
                    if (colorBits == 0) {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    aux = aux & 0x700380 | (code & colorMask) << 12;
                                } else if ((code & 0x10) == 0) {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hOffset;
                                    extra = gfxAdj;
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | 0x100;
                                    extra = 0;
                                }
                            }

                            // Codes below 128 are OR-ed in unchanged; codes of 128 and up also get
                            // the extra offset added after the OR, so dimOffset 384 turns code
                            // 0x90 into 0x210.
                            if (lineCodes[i] < 0b10000000) {
                                pixelRow[dstIdx + i] = aux | lineCodes[i];
                            } else {
                                pixelRow[dstIdx + i] = (aux | lineCodes[i]) + extra;
                            }
                        }
                    } else {
                        // With colorBits set, bit 3 clear still sets bits 12-17 and bit 7 picks
                        // dimOffset or bit 8; bit 3 set changes the color field, and the OR with
                        // 0x700000 forces color 7 on every cell.
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    if ((code & 0x80) == 0) {
                                        aux = aux & 0x700280 | (code & colorMask) << 12;
                                        extra = dimOffset;
                                    } else {
                                        aux = aux & 0x700280 | (code & colorMask) << 12 | 0x100;
                                        extra = 0;
                                    }
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hOffset;
                                    extra = gfxAdj;
                                }
                            }

                            if (lineCodes[i] < 0b10000000) {
                                pixelRow[dstIdx + i] = aux | lineCodes[i] | 0x700000;
                            } else {
                                pixelRow[dstIdx + i] = (aux | lineCodes[i] | 0x700000) + extra;
                            }
                        }
                    }

                } else {
                    // Outside renderMode 2 an attribute replaces the whole state: color 7,
                    // attribute bits at 12-17, and bit 7 choosing the offsets or bit 8.
                    for (int i = 0; i < 80; i++) {
                        if (lineFlags[i]) {
                            int code;
                            if (((code = lineAttrs[idx++]) & 0x80) == 0) {
                                aux = (code & colorMask) << 12 | 0x700000 | hOffset;
                                extra = gfxAdj;
                            } else {
                                aux = (code & colorMask) << 12 | 0x700100;
                                extra = 0;
                            }
                        }

                        if (lineCodes[i] < 0b10000000) {
                            pixelRow[dstIdx + i] = aux | lineCodes[i];
                        } else {
                            pixelRow[dstIdx + i] = (aux | lineCodes[i]) + extra;
                        }
                    }
                }

                // save render state
                savedAttr[bufferSel] = prevAttr = aux & 0x707100;
            }

            // The cursor bit 15 goes on the cell at cursorCol; suppressed text has cursorRow -1,
            // so no cell matches.
            if (line == cursorRow)
                pixelRow[dstIdx + cursorCol] |= 0x8000;
            if (lineFlags[127]) {
                int offset = lineAttrs[this.spriteLimit - 1];
                int delay = this.lineTotal - line - 1;

                if ((offset & 1) == 1)
                    skipLines = delay;

                if ((offset & 2) == 2)
                    super.blankLines = delay == 0 ? this.lineTotal : delay;
            }

            return;
        }

        // Plain text without attributes: 80 codes in color 7 with the horizontal offset, codes of
        // 128 and up also plus dimOffset.
        int r1 = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
        int cursorRow;
        int scrollCycles;
        int auxCol;

        if (!leftClip && bitMask != 0) {
            cursorRow = -1;
            scrollCycles = 0;
            auxCol = 0;

            for (int lw = 0; lw < 80; lw++) {
                lineCodes[lw] = 0;

                if ((++r1) == this.scrollEnd)
                    r1 = this.scrollStart;
            }
        } else {
            cursorRow = cursorLine;
            scrollCycles = this.hCycleCount;
            auxCol = this.dimOffset;

            for (int lw = 0; lw < 80; lw++) {
                lineCodes[lw] = this.vram[r1 | this.vramBase];

                if ((++r1) == this.scrollEnd)
                    r1 = this.scrollStart;
            }
        }

        // scanPtr keeps the wrapped read position for the next row.
        this.scanPtr = r1;

        int aux = 0x700000 | scrollCycles;

        for (int lw = 0; lw < 80; lw++) {
            if (lineCodes[lw] < 0b10000000) {
                pixelRow[dstIdx + lw] = aux | lineCodes[lw];
            } else
                pixelRow[dstIdx + lw] = (aux | lineCodes[lw]) + auxCol;
        }

        if (line == cursorRow) {
            pixelRow[dstIdx + cursorCol] |= 0x8000;
        }

    }

    /**
     * Builds the cell words of one 40 column text row into the pixel row buffer,
     * each character covering two cells.
     */
    final void renderRowAlt(int line, int dstIdx) {
        // Same skip as renderRow, all 80 cells filled with 0x1000.
        if (interlaceSkip && (line & 1) == 1) {
            for (int i = 0; i < 80; i++)
                this.pixelRow[dstIdx + i] = 0x1000;
            return;
        }

        lineCodes = lineCodeBuf[bufferSel];
        lineAttrs = lineAttrBuf[bufferSel];
        lineFlags = lineFlagBuf[bufferSel];
        bufferSel ^= 1;

        if (this.spriteLimit > 0) {
            int colorMask;
            int cursorRow;
            int hOffset;
            int gfxAdj;

            if (this.skipLines > 0) {
                this.skipLines--;
                prevAttr = savedAttr[bufferSel];

                if (!leftClip && bitMask != 0) {
                    colorMask = 0;
                    cursorRow = -1;
                    hOffset = 0;
                    gfxAdj = 0;
                } else {
                    colorMask = 55;
                    cursorRow = cursorLine;
                    hOffset = hCycleCount;
                    gfxAdj = dimOffset;
                }
            } else {
                int r1 = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;

                if (!leftClip && bitMask != 0) {
                    colorMask = 0;
                    cursorRow = -1;
                    hOffset = 0;
                    gfxAdj = 0;

                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = 0;

                        r1++;
                        if (r1 == this.scrollEnd)
                            r1 = this.scrollStart;
                    }
                } else {
                    colorMask = 55;
                    cursorRow = cursorLine;
                    hOffset = hCycleCount;
                    gfxAdj = dimOffset;

                    for (int i = 0; i < 80; i++) {
                        lineFlags[i] = false;
                        lineCodes[i] = this.vram[r1 | this.vramBase];

                        r1++;
                        if (r1 == this.scrollEnd)
                            r1 = this.scrollStart;
                    }
                }

                int b0 = 0;
                for (int j = 0; j < this.spriteLimit; j++) {
                    b0 = this.vram[r1 | this.vramBase] & 0b1111111;
                    lineFlags[b0] = true;

                    r1++;
                    if (r1 == this.scrollEnd)
                        r1 = this.scrollStart;

                    lineAttrs[j] = this.vram[r1 | this.vramBase];

                    r1++;
                    if (r1 == this.scrollEnd)
                        r1 = this.scrollStart;
                }

                lineFlags[127] = (b0 & 0b01110000) == 0b01100000;

                this.scanPtr = r1;
            }

            if (super.blankLines > 0) {
                super.blankLines--;
                int fill = renderMode == 2 ? 0x1000 : 0x701000;

                for (int i = 0; i < 80; i++)
                    this.pixelRow[dstIdx + i] = fill;

            } else {
                int aux;
                int extra;
                if ((prevAttr & 0x100) == 0) {
                    aux = prevAttr | hOffset;
                    extra = gfxAdj;
                } else {
                    aux = prevAttr;
                    extra = 0;
                }

                int idx = 0;

                if (renderMode == 2) {
                    if (colorBits == 0) {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    aux = aux & 0x700380 | (code & colorMask) << 12;
                                } else if ((code & 0x10) == 0) {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hOffset;
                                    extra = gfxAdj;
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | 0x100;
                                    extra = 0;
                                }
                            }

                            // Each character fills two cells: the left word gets bit 10 and the
                            // right word adds 1024, which moves it to bit 11; code 0x41 without
                            // offsets gives 0x441 and 0x841.
                            int vStamp;
                            if (lineCodes[i] < 0b10000000) {
                                vStamp = aux | lineCodes[i] | 0x400;
                            } else {
                                vStamp = (aux | lineCodes[i] | 0x400) + extra;
                            }
                            this.pixelRow[dstIdx + i] = vStamp;
                            this.pixelRow[dstIdx + i + 1] = vStamp + 1024;

                            // The odd column's attribute flag is still honoured after the pair is
                            // written, so it applies from the next character.
                            if (lineFlags[++i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    aux = aux & 0x700380 | (code & colorMask) << 12;
                                } else if ((code & 0x10) == 0) {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hOffset;
                                    extra = gfxAdj;
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | 0x100;
                                    extra = 0;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < 80; i++) {
                            if (lineFlags[i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    if ((code & 0x80) == 0) {
                                        aux = aux & 0x700280 | (code & colorMask) << 12;
                                        extra = dimOffset;
                                    } else {
                                        aux = aux & 0x700280 | (code & colorMask) << 12 | 0x100;
                                        extra = 0;
                                    }
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hOffset;
                                    extra = gfxAdj;
                                }
                            }

                            int vStamp;
                            if (lineCodes[i] < 0b10000000) {
                                vStamp = aux | lineCodes[i] | 0x700400;
                            } else {
                                vStamp = (aux | lineCodes[i] | 0x700400) + extra;
                            }
                            this.pixelRow[dstIdx + i] = vStamp;
                            this.pixelRow[dstIdx + i + 1] = vStamp + 1024;

                            if (lineFlags[++i]) {
                                int code;
                                if (((code = lineAttrs[idx++]) & 8) == 0) {
                                    if ((code & 0x80) == 0) {
                                        aux = aux & 0x700280 | (code & colorMask) << 12;
                                        extra = dimOffset;
                                    } else {
                                        aux = aux & 0x700280 | (code & 0x37) << 12 | 0x100;
                                        extra = 0;
                                    }
                                } else {
                                    aux = aux & 0x37000 | (code & 0xe0) << 15 | hCycleCount;
                                    extra = dimOffset;
                                }
                            }
                        }
                    }

                } else {
                    for (int i = 0; i < 80; i++) {
                        if (lineFlags[i]) {
                            int code;
                            if (((code = lineAttrs[idx++]) & 0x80) == 0) {
                                aux = (code & colorMask) << 12 | 0x700000 | hOffset;
                                extra = gfxAdj;
                            } else {
                                aux = (code & colorMask) << 12 | 0x700100;
                                extra = 0;
                            }
                        }

                        int vStamp;
                        if (lineCodes[i] < 0b10000000) {
                            vStamp = aux | lineCodes[i] | 0x400;
                        } else {
                            vStamp = (aux | lineCodes[i] | 0x400) + extra;
                        }
                        this.pixelRow[dstIdx + i] = vStamp;
                        this.pixelRow[dstIdx + i + 1] = vStamp + 1024;

                        if (lineFlags[++i]) {
                            int code;
                            if (((code = lineAttrs[idx++]) & 0x80) == 0) {
                                aux = (code & colorMask) << 12 | 0x700000 | hOffset;
                                extra = gfxAdj;
                            } else {
                                aux = (code & colorMask) << 12 | 0x700100;
                                extra = 0;
                            }
                        }
                    }
                }

                // save render state
                savedAttr[bufferSel] = prevAttr = aux & 0x707100;
            }

            // The cursor shows only on an even column and then covers both halves.
            if (line == cursorRow && (cursorCol & 0b1) == 0) {
                this.pixelRow[dstIdx + cursorCol] |= 0x8000;
                this.pixelRow[dstIdx + cursorCol + 1] |= 0x8000;
            }

            if (lineFlags[127]) {
                int offset = lineAttrs[this.spriteLimit - 1];
                int delay = this.lineTotal - line - 1;

                if ((offset & 1) == 1)
                    skipLines = delay;

                if ((offset & 2) == 2)
                    super.blankLines = delay == 0 ? this.lineTotal : delay;
            }

            return;
        }

        int r1 = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
        int cursorRow;
        int scrollCycles;
        int auxCol;

        if (!leftClip && bitMask != 0) {
            cursorRow = -1;
            scrollCycles = 0;
            auxCol = 0;

            for (int lw = 0; lw < 80; lw++) {
                lineCodes[lw] = 0;
                r1++;
                if (r1 == this.scrollEnd)
                    r1 = this.scrollStart;
            }
        } else {
            cursorRow = cursorLine;
            scrollCycles = this.hCycleCount;
            auxCol = this.dimOffset;

            for (int lw = 0; lw < 80; lw++) {
                lineCodes[lw] = this.vram[r1 | this.vramBase];
                r1++;
                if (r1 == this.scrollEnd)
                    r1 = this.scrollStart;
            }
        }

        this.scanPtr = r1;

        int aux = 0x700000 | scrollCycles;

        // Only even-column codes are drawn; odd ones are fetched only to keep the pointer moving.
        for (int lw = 0; lw < 80; lw += 2) {
            int vStamp;
            if (lineCodes[lw] < 0b10000000) {
                vStamp = aux | lineCodes[lw] | 0x400;
            } else {
                vStamp = (aux | lineCodes[lw] | 0x400) + auxCol;
            }
            this.pixelRow[dstIdx + lw] = vStamp;
            this.pixelRow[dstIdx + lw + 1] = vStamp + 1024;
        }

        if (line == cursorRow && (cursorCol & 0b1) == 0) {
            this.pixelRow[dstIdx + cursorCol] |= 0x8000;
            this.pixelRow[dstIdx + cursorCol + 1] |= 0x8000;
        }

    }

    /**
     * Applies a new video mode; when colorEnable flips, the layer color, bit 0 of renderMode2, the
     * route, render state and attrOffset follow. Hooks and adjustments run in every case.
     */
    public final void setVideoMode(int value) {
        boolean dualRender = this.colorEnable;

        applyVideoMode(value);

        if (isEnabled())
            updateDimensions();

        if (dualRender ^ this.colorEnable) {
            layer = getBackdropColor();

            // Keeps mode bits 1-2 and replaces bit 0 with the new color flag.
            this.renderMode2 &= 0b00000110;
            this.renderMode2 |= (this.colorEnable ? 1 : 0);

            this.renderRoute = renderMode2 < 5 ? renderMode2 & modeMask : renderMode2;
            updateRenderState();

            this.attrOffset = this.colorEnable ? 0 : 2;
        }

        onModeSwitch();
        onStateChanged();
        updateAdjustments();
    }

    void applyVideoMode(int value) {
        // Color is enabled when bit 10 of the value is clear; the dot table is rebuilt and the
        // per-line cycle count chosen to match.
        colorEnable = (value & 0b10000000000) == 0;

        updateDotTable();
        this.scanlineCycles = colorEnable ? 17664 : 12672;
    }

    void updateDimensions() {
        // Call after scanlineCycles or flipFlag change; updateAdjustments must follow to refresh
        // the copied values.
        this.visibleCycles = flipFlag ? 0 : this.scanlineCycles;
        this.visibleAdjust = (this.visibleCycles / 448) * 384;
    }

    boolean isEnabled() {
        // Always true here; initState and setVideoMode test it before updateDimensions.
        return true;
    }

    /**
     * Empty here; setVideoMode calls it after every mode change.
     */
    void onModeSwitch() {

    }

    void resetPaletteMap() {
        for (int i = 0; i < 8; i++)
            paletteIndex[i] = i;
    }

    void resetBackdrop(int t) {
        // t 0 rebuilds the two-tone palette: slot 0 from userColors[0], slots 1-7 from
        // userColors[7], slot 8 from userColors[8]; every call reapplies selectPalettes.
        if (t == 0) {
            altPalette[0] = userColors[0];
            altPalette[1] = altPalette[2] = altPalette[3] = altPalette[4] = altPalette[5] = altPalette[6] = altPalette[7] = userColors[7];
            altPalette[8] = userColors[8];
        }

        selectPalettes();
    }

    void selectPalettes() {
        // Scheme 0 maps slots through paletteIndex and shows all three planes; 1 uses altPalette
        // with no planes; 2 to 4 use altPalette with one plane, colorMode 3 giving bitMask 0xFF00.
        // Other values keep the current palettes.
        switch (colorMode) {
            case 0:
                for (int i = 0; i < 8; i++)
                    paletteColors[i] = userColors[paletteIndex[i]];

                bgPalette = paletteColors;
                spritePalette = paletteColors;
                defaultColors = userColors;
                usesPaletteMap = true;
                bitMask = 0xFFFFFF;
                break;
            case 1:
                bgPalette = altPalette;
                spritePalette = altPalette;
                defaultColors = altPalette;
                usesPaletteMap = true;
                bitMask = 0;
                break;
            case 2:
            case 3:
            case 4:
                bgPalette = altPalette;
                spritePalette = altPalette;
                defaultColors = altPalette;
                usesPaletteMap = false;
                bitMask = 255 << ((colorMode - 2) << 3);
                break;
        }

        // Render state is rebuilt last because it reads bitMask, usesPaletteMap and defaultColors.
        updateRenderState();
    }

    @Override
    public void onSpeedChanged(int t) {
        // Switches the palette scheme to t and repaints every bank.
        colorMode = t;
        selectPalettes();
        markAllDirty(Integer.MIN_VALUE);
    }

    public final boolean supportsSave() {
        // Toggles bit 0 of modeMask; only with color enabled do the route and screen change.
        // Returns true when the mask is now 254.
        modeMask ^= 1;

        if ((renderMode2 & 1) == 1) {
            renderRoute = renderMode2 < 5 ? renderMode2 & modeMask : renderMode2;
            markAllDirty(Integer.MIN_VALUE);
        }

        if (modeMask == 254)
            return true;

        return false;
    }

    public final int setDisplayFlags(int displayValue) {
        // Bit 0 turns the display on; updateDim reapplies tileSelect at once and the new flag is
        // returned.
        this.displayOn = (displayValue & 1) == 1;
        updateDim();
        return getDisplayFlags();
    }

    public final int getDisplayFlags() {
        return displayOn ? 1 : 0;
    }
}

/*
 * Emulates a text-mode CRT controller that an emulated program drives through byte-wide register
 * writes and reads. It keeps scroll window, cursor, row geometry and attribute state. On each
 * dot-clock advance it fetches one row of character codes and attribute pairs from shared vram and
 * turns them into packed cell words in pixelRow. When a frame ends, renderLine draws those cell
 * words as 640-wide ARGB pixels into one of several frame-buffer banks, chosen by the vram address
 * the frame starts from. If the bank's stored controlWord still matches, only changed cells are
 * redrawn. Glyph rows come from patternTable, colours from a nine-entry palette read from a preset
 * file. setDisplay must run before a frame is drawn, because the frame buffers and the display
 * exist only after it.
 */
package hal8999.j80.render;

import emu.j80.Config;
import hal8999.j80.audio.Controller;
import hal8999.util.ChoiceModel;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CrtController {
	/**
	 * Labels that loadPresetFile uses in its log messages, indexed by its idx argument; the public
	 * constructor passes only index 0.
	 */
	private static final String[] modeNames = { "CRT[Digital]", "CRT[Analog]" };

	/**
	 * Cumulative dot thresholds that advanceDots compares cycleAccum against, indexed by dotPos;
	 * entry i is round(k * i) shifted left by 6, so entry 1 of the digital table is 250 << 6 =
	 * 16000 and of the analog table 322 << 6 = 20608.
	 */
	private static final int[] dotTableDigital = new int[481];
	private static final int[] dotTableAnalog = new int[481];
	static {
		for (int i = 0; i < dotTableDigital.length; i++) {
			// Adding 0.5 before the int cast rounds these non-negative products to the nearest
			// integer; the shift then multiplies by 64.
			dotTableDigital[i] = (int) (249.91238F * i + 0.5) << 6;
			dotTableAnalog[i] = (int) (321.72723F * i + 0.5) << 6;
		}
	}
	/**
	 * Indexed by the blink phase 0..3: a cell whose only hide bit is 0x2000 shows its glyph while
	 * the entry is true, so it is visible in three phases of four.
	 */
	private static final boolean[] paletteMask = { true, true, true, false };
	/**
	 * Chosen by setAttrMode from colorAttr & 3 and indexed by phase: where true, a cell carrying
	 * the cursor bit 0x8000 has its colours swapped; pattern 1 swaps in every phase, pattern 3
	 * only in phases 0 and 2, patterns 0 and 2 never.
	 */
	private static final boolean[][] attrPatterns = {
			{ false, false, false, false }, { true, true, true, true },
			{ false, false, false, false }, { true, false, true, false } };
	/**
	 * Widens a 4-bit value to 8 bits by doubling each bit, e.g. 5 (0101) becomes 51 (00110011);
	 * used to build the left-half (code | 0x400) and right-half (code | 0x800) glyph rows for
	 * double-width cells.
	 */
	static final int[] nibbleSpread = { 0, 3, 12, 15, 48, 51, 60, 63, 192, 195,
			204, 207, 240, 243, 252, 255 };

	/**
	 * Returns the choice list for setting idx, or null for any idx other than 0, 1 or 2; the two
	 * null labels keep each frame-skip label at the index equal to its skip count.
	 */
	public static final ChoiceModel optionsFor(int idx) {
		ChoiceModel options = null;
		switch (idx) {
		case 0:
			String[] flipItms = { "Frame Skip : 0 (60FPS)",
					"Frame Skip : 1 (30FPS)", "Frame Skip : 2 (20FPS)",
					null, null, "Frame Skip : 5 (10FPS)" };
			options = new ChoiceModel(flipItms, 0);
			break;
		case 1:
			options = new ChoiceModel(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, 0);
			break;
		case 2:
			String[] synthItms = { "Image Mixer : #0", "Image Mixer : #1",
					"Image Mixer : #2" };
			options = new ChoiceModel(synthItms, 1);
			break;
		}
		return options;
	}

	/**
	 * Rendering sink; null until setDisplay and again after exit.
	 */
	Controller display;
	int bgIndex, layer;
	/**
	 * savedId holds the display state captured by exit and handed back through reuseFrames;
	 * fillColor is the last colour fillScreen passed to selectBank.
	 */
	private int savedId, fillColor;
	int[] vram;
	/**
	 * 32 from the end of a frame until its first row step, 0 while rows are being stepped;
	 * light-pen reads pass whether it equals 32, and setLineStart defers pointer changes while it
	 * is 0.
	 */
	int scanState;

	/**
	 * writeStep counts data bytes since the last select; regGroup is the select byte's top three
	 * bits; pendingLow and pendingHigh hold the first half of a two-byte scroll write, -1 when
	 * none is pending; the two byte flags alternate which half a read returns; queuedBits holds
	 * the extra bytes of the last pen-cell read.
	 */
	private int writeStep, regGroup, pendingLow, pendingHigh, lowByteFlag,
			highByteFlag, queuedBits;
	private Controller input;
	private boolean lightPenEnabled;
	boolean blinkOn;

	/**
	 * cycleBudget is refilled with cursorOffset on every row step and drawn down by the take
	 * methods; fetchWidth 8 picks renderRow and any other value renderRowAlt; colorBits is 0 or 7
	 * << 20.
	 */
	int cycleBudget, fetchWidth, colorBits;
	private boolean blinkArmed;
	boolean doubleRes;
	/**
	 * blinkPeriod counts frames per phase step; lineTotal is rows per frame (1..64); fullRows and
	 * partialCols are set by updateDotTable to fit rows into 400 output lines.
	 */
	int blinkPeriod, lineTotal, fullRows, partialCols;
	boolean[] paletteEnable = paletteMask;
	boolean interlaceSkip;
	/**
	 * cellHeight is raster lines per row, lineSpan output lines per row (twice cellHeight unless
	 * colorEnable), and blockStep and rowStep are 40 and 80 times cellHeight.
	 */
	int cellHeight, lineSpan, blockStep, rowStep;
	private int colorAttr;
	private boolean lowPlane;
	boolean[] attrPattern;
	private int rasterWidth;
	int renderMode, spriteLimit;
	/**
	 * lineStride is the vram bytes per row, 80 codes plus two bytes per attribute pair, so 20
	 * pairs give 120.
	 */
	int lineStride, cursorCol, cursorLine, bufferSel;
	/**
	 * Two scratch sets alternated by bufferSel; the 128 flags mark columns that carry an attribute
	 * change, and flag 127 marks an end-of-row command.
	 */
	int[][] lineCodeBuf, lineAttrBuf;
	boolean[][] lineFlagBuf;
	/**
	 * skipLines and blankLines count down rows to repeat or blank; prevAttr carries the current
	 * attribute across columns and rows; savedAttr keeps one copy per scratch set.
	 */
	int skipLines, blankLines, prevAttr;
	int[] savedAttr = new int[2];
	private boolean enabled;
	/**
	 * vramBase is OR'd into every vram index; rows are read circularly between scrollStart and
	 * scrollEnd; scanPtr is the next address to fetch.
	 */
	int vramBase, scrollStart, scrollEnd, scanPtr, cursorOffset;
	/**
	 * scrollRange is the window length, kept so scrollEnd never exceeds 65536; pendingPtr holds a
	 * row start deferred until the frame ends, -1 when none.
	 */
	private int scrollRange, lineIndex, pendingPtr;
	private boolean interlaced, fieldFlag, vblankFlag;
	boolean displayOn;
	int hCycleCount;
	/**
	 * dimOffset (0 or 384) is added to codes of 0x80 and above; colorBase, scrollX and attrBits
	 * supply the data and target of writeAttr.
	 */
	int dimOffset, colorBase, scrollX, attrBits;
	/**
	 * Per bank, a flag for each glyph code rewritten by writeAttr, so drawChangedLine redraws
	 * cells using that glyph even if their cell word is unchanged.
	 */
	boolean[][] dirtyLines;
	int[] dirtyMin, dirtyMax;
	/**
	 * Nine ARGB entries: 0..7 are cell colours, 8 is the non-blanking colour returned by getColor;
	 * the public constructor makes defaultColors the same array as userColors.
	 */
	int[] userColors, defaultColors;
	int backdropColor;
	boolean colorEnable;

	/**
	 * bankDirty holds the controlWord each bank was last drawn with; OR-ing 0x80000000 or
	 * 0x40000000 into it can never match a controlWord, whose bits stay within 0x3f9f, so the
	 * bank's next frame is drawn in full.
	 */
	int bankCount, activeBank;
	int[] bankDirty;
	/**
	 * bankRotor picks the next bank to reuse in turn; bankTags holds the vram key each bank shows,
	 * -1 when empty.
	 */
	private int bankRotor;
	private int[] bankTags;
	int controlWord;
	/**
	 * redraw is passed to display.setCell to force a whole-frame update; pendingSink is true after
	 * fillScreen until a frame is drawn again, and blocks composeImage and saveScreenshot.
	 */
	boolean redraw;
	boolean pendingSink;

	private boolean bufferAllocated;

	int curBank, curBankFlip;
	/**
	 * lineOffset is -1 when no rows are fetched this frame, otherwise the pixelRow offset of the
	 * next row (0, then 80 per row); cycleStep and cycleCounter pace frame skipping; blinkCounter
	 * and phase drive blinking; cycleAccum and nextDot track dot time.
	 */
	int lineOffset, cycleStep, blinkCounter, phase, cycleCounter,
			cycleAccum, nextDot;
	/**
	 * lineDots is the frame length subtracted at each frame end; dotBase is the dotPos at which
	 * row stepping stops.
	 */
	int[] dotTable;
	int lineDots, dotBase;
	private int dotEnd;
	int dotPos;
	int lineSeq;
	int[] lineCodes, lineAttrs;
	boolean[] lineFlags;
	/**
	 * One 640 x 400 ARGB frame per bank; lineBuf is the current bank's frame, pixelRow the cell
	 * words being built, prevRow those drawn last time for the same bank.
	 */
	int[][] frameBuffer;
	int[] lineBuf, pixelRow, prevRow;
	boolean[] prevDirty;
	boolean attrChangedA, attrChangedB;
	/**
	 * Two cell-word halves per bank of 5360 entries (67 rows of 80); bankFlipState names the half
	 * last drawn, so prepare fills the other and drawChangedLine compares them; the shadows keep
	 * the phase flags each bank was drawn with.
	 */
	int[][][] bankRows;
	int[] bankFlipState;
	boolean[] attrShadowA, attrShadowB;

	/**
	 * speed is passed to composeFrames; synthMask is the last mask composeImage accepted and
	 * synthBusy stays set after a composition until setDisplay.
	 */
	private int speed;
	private int synthMask;
	private boolean synthBusy;

	private boolean debug;
	private int lightPenValue;

	/**
	 * Makes defaultColors the same array as userColors, so the palette loaded next is the one
	 * drawn, then resets with vram base 0xc000.
	 */
	public CrtController(Config config, int[] vram) {
		this(config, vram, 128);
		defaultColors = userColors;
		loadPresetFile(0, config.crtFiles[0]);
		reset(0);
	}

	/**
	 * captureHeight sets how many codes from 0x200 are read from the second font ROM and how many
	 * dirty flags beyond 512 each bank gets.
	 */
	CrtController(Config config, int[] vram, int captureHeight) {
		bankCount = config.flipInterval;
		this.vram = vram;
		speed = config.mixerChoice.selectedValue;
		bankTags = new int[bankCount];
		bankDirty = new int[bankCount];
		userColors = new int[9];
		// Frame-skip pacing, e.g. a selected value of 1 gives cycleStep 3, so renderLine runs
		// every second frame.
		setCycleRate(config.skipChoice.selectedValue);

		/* Initialize internal state */
		bufferSel = 0;
		lineCodeBuf = new int[2][80];
		lineAttrBuf = new int[2][20];
		lineFlagBuf = new boolean[2][128];
		bankRows = new int[bankCount][2][5360];
		bankFlipState = new int[bankCount];
		attrShadowA = new boolean[bankCount];
		attrShadowB = new boolean[bankCount];
		dirtyLines = new boolean[bankCount][captureHeight + 512];
		dirtyMin = new int[bankCount];
		dirtyMax = new int[bankCount];

		applyConfig(config);
		// Starts as the opposite of the config value so the call below sees a change and logs the
		// flag; input is still null, so nothing else happens.
		lightPenEnabled = !config.penEnabled;
		setLightPenEnabled(config.penEnabled);
		// 0xc00 codes of 8 rows each: codes below 0x400 hold the glyphs, and code | 0x400 and code
		// | 0x800 hold their widened left and right halves, which writePatternBits keeps in step.
		patternTable = new int[0xc00][8];
		loadFont(
				"FONT",
				0,
				0x100,
				config.romNames[2],
				config.romSizes[2],
				config.romFlags[2]);
		/*
		 * Generate the 2x4 block graphics patterns for codes 0x100-0x1ff.
		 */
		for (int pc = 0x100; pc < 0x200; pc++) {
			// Each pair of glyph rows takes one bit t (1, 2, 4, 8) for the left nibble and t << 4
			// for the right, e.g. code 0x111 lights both nibbles of rows 0 and 1 (0xff) and leaves
			// the other rows 0.
			for (int i = 0, t = 1; i < 8; i += 2, t <<= 1) {
				int p = (pc & t) == 0 ? 0 : 0xf0;
				patternTable[pc][i + 1] = p | ((pc & (t << 4)) == 0 ? 0 : 0x0f);
				patternTable[pc][i] = patternTable[pc][i + 1];
				int n = patternTable[pc][i + 1];
				// These rows bypass writePatternBits, so the widened halves are filled here
				// directly.
				patternTable[pc | 0x400][i + 1] = patternTable[pc | 0x400][i] = nibbleSpread[n >>> 4];
				patternTable[pc | 0x800][i + 1] = patternTable[pc | 0x800][i] = nibbleSpread[n & 0xf];
			}
		}
		// Loads the second ROM's glyphs into codes from 0x200, the range that dimmed codes
		// 0x80..0xff land in once dimOffset 384 is added.
		loadFont(
				"PCG+",
				0x200,
				captureHeight,
				config.romNames[3],
				config.romSizes[3],
				config.romFlags[3]);
	}

	void applyConfig(Config config) {
		displayOn = config.pcgEnabled;
		interlaced = config.newType;
		fieldFlag = false;
		hCycleCount = 0;
	}

	/**
	 * Reads length glyphs of eight row bytes into codes start..end after skipping offset bytes;
	 * "-8bit" takes the odd rows of every glyph first, four bytes each, then the even rows.
	 * InputStream.read returns -1 at end of file, which & 0xff turns into 0xff, so a short file
	 * gives solid rows without throwing.
	 */
	private void loadFont(String id, int start, int length, String name,
						  long offset, String options) {
		BufferedInputStream in = null;
		int i = start, end = start + length;
		try {
			in = new BufferedInputStream(new FileInputStream(name));
			for (long nout = 0; nout < offset; nout++) {
				in.read();
			}
			if (options != null && options.equals("-8bit")) {
				for (; i < end; i++) {
					for (int n = 1; n < 8; n += 2) {
						// Odd rows 1, 3, 5 and 7 of each glyph in this pass; the even rows follow
						// after the skip.
						writePatternBits(in.read() & 0xff, i, n);
					}
				}
				/* the even rows start 64K after the odd rows */
				for (long nout = 0, rest = 65536 - (length << 2); nout < rest; nout++) {
					in.read();
				}
				for (i = start; i < end; i++) {
					for (int n = 0; n < 8; n += 2) {
						writePatternBits(in.read() & 0xff, i, n);
					}
				}
			} else {
				for (; i < end; i++) {
					for (int n = 0; n < 8; n++) {
						writePatternBits(in.read() & 0xff, i, n);
					}
				}
			}
		} catch (IOException ex) {
			// On failure i stops at the first code not fully read; the finally block fills that
			// code and all after it up to end.
			Log.logFailure("CRTC[" + id + "]", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.logWarning("CRTC[" + id + "]", ex);
				}
			}
			/* 指定したROMからのイメージ取り込み失敗 -> 全てのビットを点灯させておく */
			for (; i < end; i++) {
				for (int n = 0; n < 8; n++) {
					writePatternBits(0xff, i, n);
				}
			}
		}
	}

	/**
	 * Marks the blanking state and recomputes dimOffset, which depends on it in interlaced mode.
	 */
	void markVblank() {
		vblankFlag = true;
		updateDim();
	}

	/*
	 * Interface
	 */

	public void reset(int activeBankHint) {
		// Rebuilds all register state with vram base 0xc000, then forces every bank to a full
		// redraw on its next frame.
		initState(0xc000);
		markAllDirty(0x80000000);
	}

	final void initState(int vramBase) {
		if (bufferAllocated) {
			// The screen is blanked only once setDisplay has allocated the frame buffers.
			display.blankScreen(userColors[0]);
		}
		markVblank();
		bgIndex = 0;
		// The border colour follows the backdrop; defaultColors must already be set, as the public
		// constructor does before reset.
		layer = getBackdropColor();
		scanState = 32;
		writeStep = regGroup = 0;
		pendingLow = pendingHigh = -1;
		lowByteFlag = highByteFlag = 0;
		queuedBits = -1;
		blinkOn = false;
		lineOffset = -1;
		blinkArmed = false;
		setTiming(3);
		renderMode = 0;
		spriteLimit = 20;
		// 80 codes plus 20 attribute pairs of two bytes gives 120 bytes per row.
		lineStride = 80 + (spriteLimit << 1);
		blinkPeriod = 24;
		lineTotal = 25;
		// Cells default to 8 raster lines drawn as 16 output lines, so 25 rows fill exactly 400
		// lines.
		lineSpan = (cellHeight = 8) << 1;
		blockStep = 40 * cellHeight;
		rowStep = 80 * cellHeight;
		doubleRes = false;
		setAttrMode(0);
		rasterWidth = 7;
		interlaceSkip = false;
		// With 25 rows, height 8 and rasterWidth 7 this gives dotBase 200, dotEnd 256, fullRows 25
		// and partialCols 0.
		updateDotTable();
		enabled = false;
		this.vramBase = vramBase;
		scrollRange = 3000;
		scrollStart = this.vramBase;
		scrollEnd = scrollStart + scrollRange;
		setLineStart(0);
		updateCursorOffset();
		// 511 and the array length are the "nothing marked" values that writeAttr narrows and
		// renderLine restores.
		for (int n = 0; n < bankCount; n++) {
			bankTags[n] = -1;
			bankDirty[n] = 0x80000000;
			dirtyMin[n] = 511;
			dirtyMax[n] = dirtyLines[n].length;
		}
		activeBank = 0;
		bankRotor = 0;
		// Bank 0 starts tagged with key 0xf300, so prepare reuses it for a frame starting at that
		// vram key instead of rotating.
		bankTags[0] = 0xf300;
		// Packs rows - 1 into bits 8..13, doubleRes into bit 7 and cellHeight - 1 into bits 0..4,
		// e.g. 25 rows of height 8 give (24 << 8) | 7 = 0x1807.
		controlWord = ((lineTotal - 1) << 8) | (doubleRes ? 128 : 0)
				| (cellHeight - 1);
		redraw = true;
		pendingSink = false;
	}

	/**
	 * Keeps the frame buffers so a later setDisplay can pass them, with the saved state, to the
	 * next display.
	 */
	public final void exit() {
		if (display != null) {
			savedId = display.getState();
			display = null;
			input = null;
		}
	}

	public final void setInput(Controller input) {
		this.input = input;
		setLightPenEnabled(lightPenEnabled);
	}
	/**
	 * The first call allocates the frames and hands them to the display; later calls with another
	 * display pass the same frames, last fill colour and saved state; a repeat with the same
	 * display only resets the flags below.
	 */
	public final void setDisplay(Controller display) {
		if (!bufferAllocated) {
			frameBuffer = new int[bankCount][256000];
			display.initFrames(frameBuffer, backdropColor);
			this.display = display;
			bufferAllocated = true;
		} else if (display != this.display) {
			display.reuseFrames(frameBuffer, fillColor, savedId);
			this.display = display;
		}
		// -1 lets composeImage accept any mask again.
		synthMask = -1;
		synthBusy = false;
		redraw = true;
	}

	public final void setColorBase(int base) {
		colorBase = base;
	}

	public final void setScrollX(int x) {
		scrollX = x;
	}

	/**
	 * Bits 0..1 and scrollX locate the glyph row writeAttr changes, bit 0x10 triggers that write,
	 * and in interlaced mode a clear bit 4 means blanking.
	 */
	public void setOutputFlags(int arg) {
		attrBits = arg & 3;
		if ((arg & 0x10) == 0x10) {
			writeAttr(arg);
		}
		final boolean f;
		// The && means f is assigned only when interlaced is true; the XOR then detects a change
		// of blanking state.
		if (interlaced && (f = (arg & 4) == 0) ^ vblankFlag) {
			vblankFlag = f;
			updateDim();
		}
	}

	/**
	 * Bit 0 set gives fetchWidth 8 (renderRow), clear gives 16 (renderRowAlt); bit 1 sets
	 * colorBits, so option 3 gives 8 and 7 << 20.
	 */
	public final void setTiming(int option) {
		fetchWidth = (2 - (option & 1)) << 3;
		colorBits = (option & 2) == 0 ? 0 : (7 << 20);
	}

	public void setAuxMode(int value) {
	}

	public void setAuxFlags(int value) {
	}

	public void onFrame(int count) {
	}

	/**
	 * Data bytes that follow a select; writeStep, reset by writeRegisterSelect, chooses the
	 * parameter, and bytes for groups other than 0 and 4 are counted but ignored. New rows,
	 * heights or rasterWidth reach the dot thresholds only when a group 1 select calls
	 * updateDotTable.
	 */
	public final void writeRegisterData(int arg) {
		switch (regGroup) {
		case 0:
			switch (writeStep) {
			case 0:
				// Rewinds to row 0; the byte's value is not used.
				setLineStart(0);
				break;
			case 1:
				// The high two bits give the blink period in units of 8. The low six
				// bits give the number of rows minus one; a change marks all banks for a full
				// redraw.
				blinkPeriod = ((arg >>> 6) + 1) << 3;
				int h;
				if (lineTotal != (h = (arg & 0x3f) + 1)) {
					lineTotal = h;
					// Replaces bits 8..13 of controlWord, so every bank's stored word stops
					// matching as well.
					controlWord = (controlWord & ~0x3f00) | ((arg & 63) << 8);
					markAllDirty(0x40000000);
				}
				break;
			case 2:
				// (arg & 0x60) >>> 4 gives 0, 2, 4 or 6, and setAttrMode adds lowPlane as bit 0,
				// e.g. 0x20 gives 2 and pattern 2, while 0x40 gives 4, which & 3 reduces to
				// pattern 0 or 1.
				setAttrMode((arg & 0x60) >>> 4);
				interlaceSkip = (arg & 0x80) == 0x80;
				int oldHeight = cellHeight;
				// In colour mode the byte gives output lines per row and the raster height is half
				// of it; otherwise it gives the raster height and lines are doubled, e.g. 7 gives
				// height 8 and 16 lines.
				if (colorEnable) {
					lineSpan = (arg & 31) + 1;
					cellHeight = lineSpan >>> 1;
				} else {
					lineSpan = ((cellHeight = (arg & 31) + 1) << 1);
				}
				blockStep = 40 * cellHeight;
				rowStep = 80 * cellHeight;
				// Only a height change forces full redraws, since it changes how every cell is
				// laid out.
				if (oldHeight != cellHeight) {
					controlWord = (controlWord & ~31) | (arg & 31);
					markAllDirty(0x40000000);
				}
				break;
			case 3:
				rasterWidth = (arg >>> 5) + 1;
				break;
			case 4:
				// Only modes 0 and 2 read attribute pairs, (arg & 31) + 1 of them capped at 20,
				// e.g. 0x1f asks for 32 and gets 20; other modes read 0 pairs and take the plain
				// path of renderRow.
				renderMode = arg >>> 5;
				if (renderMode == 2
						|| renderMode == 0) {
					spriteLimit = (arg & 31) + 1;
					if (spriteLimit > 20)
						spriteLimit = 20;
				} else
					spriteLimit = 0;
				lineStride = 80 + (spriteLimit << 1);
				updateCursorOffset();
				break;
			}
			break;
		case 4:
			if (writeStep == 0) {
				cursorCol = arg;
			} else {
				cursorLine = arg;
			}
			break;

		}
		writeStep++;
	}

	/**
	 * The top three bits pick the group and the low five are its parameter. Group 0 stops fetching
	 * and moves to the next row; group 1 sets doubleRes from bit 0, arms fetching, starts it if
	 * the port enabled it, and refreshes the dot table; group 2 rewinds and, unless the parameter
	 * is 3, stops fetching; group 4 sets lowPlane.
	 */
	public final void writeRegisterSelect(int arg) {
		regGroup = arg >>> 5;
		int param = arg & 0x1f;
		switch (regGroup) {
		case 0:
			blinkArmed = false;
			if (blinkOn) {
				blinkOn = false;
				updateCursorOffset();
				// Moves to the next row, wrapping modulo lineTotal.
				setLineStart(lineIndex + 1);
			}
			break;
		case 1:
			boolean dr;
			if ((dr = (param & 1) == 1) ^ doubleRes) {
				doubleRes = dr;
				// A changed doubleRes bit in controlWord also makes every bank redraw in full.
				controlWord = (controlWord & ~128) | (doubleRes ? 128 : 0);
			}
			blinkArmed = true;
			if (!blinkOn && enabled) {
				blinkOn = true;
				updateCursorOffset();
			}
			updateDotTable();
			break;
		case 2:
			setLineStart(0);
			if (param != 3) {
				blinkArmed = false;
				blinkOn = false;
				updateCursorOffset();
			}
			break;
		case 4:
			lowPlane = (param & 1) == 1;
			// & 6 keeps the mode bits and drops the old lowPlane bit, which setAttrMode then
			// re-adds.
			setAttrMode((colorAttr & 6));
			break;
		}
		writeStep = 0;
	}

	/**
	 * Low byte first, then high, e.g. 0x00 then 0xc0 gives 0xc000; with a start of 0xff00 and
	 * range 3000 the end clamps to 65536 and the range shrinks to 256.
	 */
	public final void setScrollStart(int arg) {
		if (pendingLow == -1) {
			pendingLow = arg;
		} else {
			scrollStart = (arg << 8) | pendingLow;
			if ((scrollEnd = scrollStart + scrollRange) > 65536) {
				scrollEnd = 65536;
				scrollRange = scrollEnd - scrollStart;
			}
			// Recomputes the current row's address against the new start.
			setLineStart(lineIndex);
			pendingLow = -1;
		}
	}

	/**
	 * A first byte replaces the low byte of range - 1 and keeps bits 8..13, e.g. range 3000 (2999
	 * = 0xbb7) with byte 0x7f gives 0xb7f + 1 = 2944; a second byte supplies bits 8..13 above the
	 * first, so 0x7f then 0x0b also gives 2944.
	 */
	public final void setScrollEnd(int arg) {
		if (pendingHigh == -1) {
			// A first byte while setScrollStart holds half an address stops row fetching.
			if (pendingLow != -1) {
				blinkArmed = false;
				if (blinkOn) {
					blinkOn = false;
					updateCursorOffset();
				}
			}
			scrollRange = ((scrollRange - 1) & 0x3f00) | arg;
			if ((scrollEnd = ++scrollRange + scrollStart) > 65536) {
				scrollEnd = 65536;
				scrollRange = scrollEnd - scrollStart;
			}
			pendingHigh = arg;
		} else {
			scrollRange = (pendingHigh | ((arg & 0x3f) << 8)) + 1;
			if ((scrollEnd = scrollRange + scrollStart) > 65536) {
				scrollEnd = 65536;
				scrollRange = scrollEnd - scrollStart;
			}
			pendingHigh = -1;
		}

	}

	/**
	 * 0x84 enables fetching; 0x80 steps back one row and falls into the default case, which, like
	 * any other value, disables fetching.
	 */
	public final void setLightPenPort(int arg) {
		switch (arg & 0x84) {
		case 0x80:
			// From row 0 this gives -1, which setLineStart maps to the last row's address.
			setLineStart(lineIndex - 1);
		default:
			enabled = false;
			if (blinkOn) {
				blinkOn = false;
				updateCursorOffset();
			}
			break;
		case 0x84:
			enabled = true;
			if (!blinkOn && blinkArmed) {
				blinkOn = true;
				updateCursorOffset();
			}
			break;
		}
		// Any port write discards half-written scroll values.
		pendingLow = pendingHigh = -1;
	}

	public int getScanState() {
		return scanState;
	}

	/**
	 * Hands out the next byte of queuedBits; the arithmetic shift keeps -1 at -1, so once
	 * exhausted each call returns 0xff.
	 */
	public final int readQueuedBits() {
		int b = queuedBits & 0xff;
		queuedBits >>= 8;
		return b;
	}

	/**
	 * The low byte of the pen reply is returned now and the higher bytes are queued for
	 * readQueuedBits; when the pen is off the queue becomes all 0xff bytes.
	 */
	public final int readInputByte() {
		if (lightPenEnabled) {
			int in = input.readPenCell(scanState == 32, fetchWidth,
					lineSpan);
			queuedBits = (in >> 8);
			return (in & 0xff);
		}
		queuedBits = -1;
		return 0x00;
	}

	/**
	 * Alternates halves, high byte first: a start of 0xc000 reads 0xc0, then 0x00.
	 */
	public final int readScrollByte() {
		if ((lowByteFlag ^= 1) == 0) {
			return scrollStart & 0xff;
		}
		return scrollStart >>> 8;
	}

	/**
	 * Reports range - 1 the same way, high byte first: range 3000 reads 0x0b, then 0xb7.
	 */
	public final int readScrollEndByte() {
		if ((highByteFlag ^= 1) == 0) {
			return (scrollRange - 1) & 0xff;
		}
		return (scrollRange - 1) >>> 8;
	}

	/**
	 * Takes a fresh pen sample and returns bits 0..7; readLightPenHigh samples again for bits
	 * 8..15, while readLightPenThird reuses the stored sample for bits 16..23; each returns 0xff
	 * while the pen is off.
	 */
	public final int readLightPenLow() {
		if (lightPenEnabled) {
			lightPenValue = input.readPenPosition(scanState == 32);
			return lightPenValue & 0xff;
		}
		return 0xff;
	}

	public final int readLightPenHigh() {
		if (lightPenEnabled) {
			return (lightPenValue = input.readPenPosition(scanState == 32)) >>> 8 & 0xff;
		}
		return 0xff;
	}

	public final int readLightPenThird() {
		if (lightPenEnabled) {
			return (lightPenValue >>> 16) & 0xff;
		}
		return 0xff;
	}

	/*
	 * Internals
	 */

	final void updateDotTable() {
		// dotBase = rows * height and dotEnd = dotBase + rasterWidth * height, clamped to entry
		// 480 while keeping the span; defaults give 200 and 256, so lineDots is digital entry 256,
		// 63978 << 6 = 4094592.
		dotTable = colorEnable ? dotTableAnalog : dotTableDigital;
		dotBase = lineTotal * cellHeight;
		int h = rasterWidth * cellHeight;
		dotEnd = dotBase + h;
		if (dotEnd >= dotTable.length) {
			dotEnd = dotTable.length - 1;
			dotBase = dotEnd - h;
		}
		lineDots = dotTable[dotEnd];
		// Rows * lineSpan is fitted to 400 lines: e.g. 25 rows of 18 lines need 450, so fullRows
		// is 22 and the last 4 lines go to partialCols; fewer than 400 lines leaves the rest in
		// partialCols too.
		if ((h = lineTotal * lineSpan) == 400) {
			fullRows = lineTotal;
			partialCols = 0;
		} else if (h < 400) {
			fullRows = lineTotal;
			partialCols = 400 - h;
		} else {
			fullRows = 400 / lineSpan;
			partialCols = 400 - (fullRows * lineSpan);
		}
	}

	/**
	 * Row addresses are scrollStart + row * lineStride, e.g. row 2 with stride 120 from 0xc000 is
	 * 0xc0f0; a negative row selects the last row and is stored as -1, and an address at or past
	 * scrollEnd wraps to scrollStart.
	 */
	private void setLineStart(int lineIndex) {
		int sl, sa;
		if (lineIndex < 0) {
			sl = -1;
			sa = (scrollStart + (lineTotal - 1) * lineStride);
		} else {
			sl = (lineIndex % lineTotal);
			sa = (scrollStart + (sl * lineStride));
		}
		this.lineIndex = sl;
		if (sa >= scrollEnd) {
			sa = scrollStart;
		}
		// While rows are being stepped the new start waits in pendingPtr until setLineActive at
		// the frame end; otherwise it takes effect now.
		if (scanState == 0) {
			pendingPtr = sa;
		} else {
			pendingPtr = -1;
			scanPtr = sa;
		}
	}

	void updateDim() {
		boolean dimF = interlaced ? (displayOn && (vblankFlag || !fieldFlag))
				: displayOn;
		// 384 moves codes 0x80..0xff to 0x200..0x27f, the glyphs loaded from the second ROM.
		dimOffset = dimF ? 384 : 0;
	}

	/**
	 * Targets one glyph row: xPos = (attrBits << 8) + scrollX gives code xPos >>> 3 and row xPos &
	 * 7, e.g. attrBits 1 and scrollX 0x13 give code 0x22, row 3, glyph 0x222. Bit 0x20 copies that
	 * row from glyph code | 0x80, otherwise colorBase is written.
	 */
	void writeAttr(int arg) {
		int xPos = (attrBits << 8) + scrollX;
		int code = xPos >>> 3;
		int baseIndex = code | 0x200;
		if ((arg & 0x20) == 0x20) {
			int off = xPos & 7;
			patternTable[baseIndex][off] = patternTable[code | 0x80][off];
			int n = patternTable[baseIndex][off];
			patternTable[baseIndex | 0x400][off] = nibbleSpread[n >>> 4];
			patternTable[baseIndex | 0x800][off] = nibbleSpread[n & 0xf];
		} else {
			writePatternBits(colorBase, baseIndex, xPos & 7);
		}
		// dirtyMin ends up holding the largest marked code and dirtyMax the smallest; renderLine
		// clears flags between them.
		for (int bank = 0; bank < bankCount; bank++) {
			dirtyLines[bank][baseIndex] = true;
			if (baseIndex > dirtyMin[bank]) {
				dirtyMin[bank] = baseIndex;
			}
			if (baseIndex < dirtyMax[bank]) {
				dirtyMax[bank] = baseIndex;
			}
		}
	}

	int[][] patternTable;

	/**
	 * e.g. 0xa5 stores 0xa5, widened left half nibbleSpread[0xa] = 0xcc and right half
	 * nibbleSpread[5] = 0x33.
	 */
	void writePatternBits(int pattern, int code, int offset) {
		patternTable[code][offset] = pattern;
		int n = pattern;
		patternTable[code | 0x400][offset] = nibbleSpread[n >>> 4];
		patternTable[code | 0x800][offset] = nibbleSpread[n & 0xf];
	}

	private void setAttrMode(int mode) {
		colorAttr = mode | (lowPlane ? 1 : 0);
		attrPattern = attrPatterns[colorAttr & 3];
	}

	/**
	 * The bit OR'd in is one no controlWord carries, so each bank's next frame takes drawFullLine.
	 */
	void markAllDirty(int startId) {
		for (int n = 0; n < bankCount; n++) {
			bankDirty[n] |= startId;
		}
	}

	void updateCursorOffset() {
		// Each row step gives the take methods this many cycles, e.g. 120 * 384 = 46080, or none
		// while fetching is off.
		cursorOffset = blinkOn ? lineStride * 48 * 8 : 0;
	}

	/*
	 * Render
	 */

	public final int takeLineCycles() {
		// Hands out one 384-cycle chunk when the budget holds one, otherwise 0;
		// takeDoubleLineCycles below tries 768 first.
		if (cycleBudget >= (48 * 8)) {
			cycleBudget -= (48 * 8);
			return 48 * 8;
		}
		return 0;

	}

	public final int takeDoubleLineCycles() {
		if (cycleBudget >= (96 * 8)) {
			cycleBudget -= (96 * 8);
			return 96 * 8;
		} else if (cycleBudget >= (48 * 8)) {
			cycleBudget -= (48 * 8);
			return 48 * 8;
		}
		return 0;
	}

	/**
	 * Adds d to cycleAccum and returns d unchanged; at most one threshold is handled per call.
	 * Below dotBase each crossing is a row step: the first switches scanState to 0 and, if
	 * fetching is active, picks a bank and fetches row 0, and later steps fetch the next row. With
	 * defaults that is 25 steps at dotPos 0, 8, ..., 192.
	 */
	public int advanceDots(int d) {
		if ((cycleAccum += d) < nextDot) {
			return d;
		}
		if (dotPos < dotBase) {
			if (scanState == 32) {
				scanState = 0;
				if (lineOffset == 0) {
					prepare();
					if (fetchWidth == 8) {
						lineSeq = 0;
						renderRow(lineSeq, lineOffset);
					} else {
						lineSeq = 0;
						renderRowAlt(lineSeq, lineOffset);
					}
					lineOffset = 80;
				}
			} else if (lineOffset >= 0) {
				if (fetchWidth == 8) {
					renderRow(++lineSeq, lineOffset);
				} else {
					renderRowAlt(++lineSeq, lineOffset);
				}
				lineOffset += 80;
			}
			cycleBudget = cursorOffset;
			// Next threshold is cellHeight dot entries on.
			nextDot = dotTable[dotPos += cellHeight];
		} else {
			// Frame end; subtracting lineDots leaves cycleAccum below 0, so the span from
			// dotTable[dotBase] to lineDots passes before the next row step.
			scanState = 32;
			nextDot = dotPos = 0;
			cycleAccum -= lineDots;
			if (++blinkCounter >= blinkPeriod) {
				phase = (phase + 1) & 3;
				blinkCounter = 0;
			}
			// cycleStep 6, 3, 2 or 1 reaches 6 every 1, 2, 3 or 6 frames, so frames between are
			// not drawn.
			if ((cycleCounter += cycleStep) == 6) {
				renderLine();
				cycleCounter = 0;
			}
			// Runs after renderLine, so a fetch state change applies from the next frame.
			setLineActive(blinkOn);
		}
		return d;
	}

	/**
	 * Starting fetching applies any deferred row pointer and sets the first row offset; otherwise
	 * -1 makes renderLine fill the screen instead.
	 */
	final void setLineActive(boolean bool) {
		if (bool) {
			if (pendingPtr != -1) {
				scanPtr = pendingPtr;
				pendingPtr = -1;
			}
			lineOffset = 0;
		} else {
			lineOffset = -1;
		}
	}

	/**
	 * Looks for the bank already tagged with this frame's vram key; if none, takes the next bank
	 * in turn and retags it. Rows are built into the half of bankRows not last drawn, so the other
	 * half stays available to compare against.
	 */
	final void prepare() {
		int key = scanPtr | vramBase;
		int bank = -1;
		for (int n = 0; n < bankCount; n++) {
			if (bankTags[n] == key) {
				bank = n;
				break;
			}
		}
		if (bank == -1) {
			bank = bankRotor = (bankRotor + 1) % bankCount;
			bankTags[bank] = key;
		}
		lineBuf = frameBuffer[bank];
		display.setCurrentFrame(bank);
		int flip = (bankFlipState[bank] ^ 1);
		pixelRow = bankRows[bank][flip];
		curBank = bank;
		curBankFlip = flip;
	}

	/**
	 * Sets up drawChangedLine: the last drawn half, the dirty glyph flags, and whether the blink
	 * and cursor flags for this phase differ from those the bank was drawn with.
	 */
	final void selectBankRow(int bank) {
		prevRow = bankRows[bank][bankFlipState[bank]];
		prevDirty = dirtyLines[bank];
		attrChangedA = paletteEnable[phase] ^ attrShadowA[bank];
		attrChangedB = attrPattern[phase] ^ attrShadowB[bank];
	}

	void renderLine() {
		// lineOffset is still this frame's value here, since setLineActive runs after renderLine.
		if (lineOffset >= 0) {
			int bank = curBank, flip = curBankFlip;
			if (controlWord == bankDirty[bank]) {
				selectBankRow(bank);
				// A whole-frame update is also requested after a fill or when the previous frame
				// showed another bank.
				redraw = redraw || pendingSink || bank != activeBank;
				drawChangedLine();
			} else {
				prevDirty = dirtyLines[bank];
				drawFullLine();
			}
			pendingSink = redraw = false;
			bankFlipState[activeBank = bank] = flip;
			bankDirty[bank] = controlWord;
			attrShadowA[bank] = paletteEnable[phase];
			attrShadowB[bank] = attrPattern[phase];
			// Only writeAttr moves dirtyMin above 511, since its codes are 0x200 and up; the flags
			// are cleared from the smallest marked code to the largest.
			if (dirtyMin[bank] > 511) {
				for (int n = dirtyMax[bank], x = dirtyMin[bank]; n <= x; n++) {
					prevDirty[n] = false;
				}
				dirtyMin[bank] = 511;
				dirtyMax[bank] = prevDirty.length;
			}
			return;
		}
		// With no rows fetched the screen is one colour: the backdrop in mode 2 or without
		// doubleRes, otherwise palette entry 7.
		fillScreen((renderMode == 2 || !doubleRes) ? backdropColor
				: defaultColors[7]);
	}

	final void fillScreen(int color) {
		display.setBorderColor(layer);
		// A repeated fill of the same colour is skipped until a frame is drawn again.
		if (pendingSink && (color == fillColor)) {
			return;
		}
		display.selectBank(color);
		fillColor = color;
		pendingSink = true;
	}

	/**
	 * Clears lines below the rows with the backdrop, then draws every cell. A true test draws
	 * glyph bits in the backdrop on the palette colour cell >>> 20, a false one the reverse;
	 * doubleRes flips which state of bit 0x4000 gives the swapped form, and a cursor cell whose
	 * pattern is on for this phase flips it again.
	 */
	final void drawFullLine() {
		int attr_all = doubleRes ? 0 : 0x4000;
		boolean pa = paletteEnable[phase], aa = attrPattern[phase];
		int left = 0;
		int rs = 640 * lineSpan;
		int off = 0;
		if (partialCols > 0) {
			fillRect(400 - partialCols, partialCols, backdropColor);
		}
		for (int row = 0; row < fullRows; row++, left += rs) {
			for (int n = 0, h = 0; n < 80; n++, off++, h += 8) {
				int cell = pixelRow[off];
				if ((((cell & 0x4000) == attr_all) ^ (aa && (cell & 0x8000) == 0x8000))) {
					drawTile(left + h, rs, cell, defaultColors[cell >>> 20],
							backdropColor, pa);
				} else {
					drawTile(left + h, rs, cell, backdropColor,
							defaultColors[cell >>> 20], pa);
				}
			}
		}
		display.showFrame(layer);
	}

	/**
	 * Redraws a cell only when its word differs from the last drawn half, its blink bit 0x2000
	 * meets a phase change, its cursor pattern flips, or its glyph was rewritten, and reports each
	 * one to updateCell at (8 * column, row * lineSpan).
	 */
	final void drawChangedLine() {
		int attr_all = doubleRes ? 0 : 0x4000;
		boolean pa = paletteEnable[phase], aa = attrPattern[phase];
		display.setCell(8, lineSpan, redraw);
		int base = 0, top = 0;
		int rs = 640 * lineSpan;
		int off = 0;
		for (int row = 0; row < fullRows; row++, base += rs, top += lineSpan) {
			for (int n = 0; n < 80; n++, off++) {
				int cell = pixelRow[off];
				boolean m = (cell & 0x8000) == 0x8000;
				if (cell != prevRow[off]
						|| attrChangedA && (cell & 0x2000) == 0x2000
						|| m && attrChangedB
						|| prevDirty[cell & 0x3ff]) {
					int left = n << 3;
					if ((((cell & 0x4000) == attr_all) ^ (m && aa))) {
						drawTile(base + left, rs, cell, defaultColors[cell >>> 20],
								backdropColor, pa);
					} else {
						drawTile(base + left, rs, cell, backdropColor,
								defaultColors[cell >>> 20], pa);
					}
					display.updateCell(left, top);
				}
			}
		}
		display.showUpdate(layer);
	}

	/*
	 * Attribute bits 0x3000 hide the glyph unless only 0x2000 is set and the
	 * flag allows it; 0x10000 and 0x20000 draw a line in the set-bit colour
	 * above and below the glyph.
	 */
	void drawTile(int line_base, int rs, int cell, int cb, int ct,
				  boolean paletteFlag) {
		final int attrMask = cell & 0x3000;
		final int[] id = lineBuf;
		int end;
		dots: {
			int n, ci;
			switch (cell & 0x30000) {
			case 0x00000:
				end = line_base + rs;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? line_base + 10240 : end;
				ci = 0;
				break;
			case 0x10000:
				end = line_base + rs;
				for (int k = 0; k < 8; k++) {
					id[line_base + k] = id[line_base + 640 + k] = ct;
				}
				// The over-line takes the first pair, so the glyph starts at its row 1 and 8960
				// more covers the remaining seven rows.
				line_base += 1280;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? line_base + 8960 : end;
				ci = 1;
				break;
			case 0x20000:
				end = line_base + rs - 1280;
				for (int k = 0; k < 8; k++) {
					id[end + k] = id[end + 640 + k] = ct;
				}
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? line_base + 10240 : end;
				ci = 0;
				break;
			default:
				end = line_base + rs - 1280;
				for (int k = 0; k < 8; k++) {
					id[end + k] = id[end + 640 + k] = ct;
					id[line_base + k] = id[line_base + 640 + k] = ct;
				}
				line_base += 1280;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? line_base + 8960 : end;
				ci = 1;
				break;
			}
			final int[] idx = patternTable[cell & 0xfff];
			for (; line_base < n; line_base += 1280) {
				final int p = idx[ci++];
				final int off2 = line_base + 640;
				id[line_base] = id[off2] = ((p & 0x80) == 0 ? cb : ct);
				id[line_base + 1] = id[off2 + 1] = ((p & 0x40) == 0 ? cb : ct);
				id[line_base + 2] = id[off2 + 2] = ((p & 0x20) == 0 ? cb : ct);
				id[line_base + 3] = id[off2 + 3] = ((p & 0x10) == 0 ? cb : ct);
				id[line_base + 4] = id[off2 + 4] = ((p & 0x8) == 0 ? cb : ct);
				id[line_base + 5] = id[off2 + 5] = ((p & 0x4) == 0 ? cb : ct);
				id[line_base + 6] = id[off2 + 6] = ((p & 0x2) == 0 ? cb : ct);
				id[line_base + 7] = id[off2 + 7] = ((p & 0x1) == 0 ? cb : ct);
			}
		}
		// Fills the pairs left below the glyph, or the whole cell when the glyph is hidden, with
		// the background.
		for (; line_base < end; line_base += 1280) {
			for (int k = 0; k < 8; k++) {
				id[line_base + k] = id[line_base + 640 + k] = cb;
			}
		}
	}

	/**
	 * Writes cb only where glyph bits are set and leaves other pixels as they are, so it overlays
	 * a glyph on what is already drawn.
	 */
	final void drawTileFast(int off, int rs, int cell, int cb, boolean paletteFlag) {
		int n, ci;
		final int attrMask = cell & 0x3000;
		final int[] id = lineBuf;
		switch (cell & 0x30000) {
		case 0x00000:
			if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
				return;
			}
			n = off + (rs > 10240 ? 10240 : rs);
			ci = 0;
			break;
		case 0x10000:
			for (int k = 0; k < 8; k++) {
				id[off + k] = id[off + 640 + k] = cb;
			}
			if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
				return;
			}
			n = rs > 10240 ? off + 10240 : off + rs;
			off += 1280;
			ci = 1;
			break;
		case 0x20000: {
			int last = off + rs - 1280;
			for (int k = 0; k < 8; k++) {
				id[last + k] = id[last + 640 + k] = cb;
			}
			if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
				return;
			}
			n = rs > 10240 ? off + 10240 : last;
			ci = 0;
			break;
		}
		default: {
			int last = off + rs - 1280;
			for (int k = 0; k < 8; k++) {
				id[last + k] = id[last + 640 + k] = cb;
				id[off + k] = id[off + 640 + k] = cb;
			}
			if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
				return;
			}
			n = rs > 10240 ? off + 10240 : last;
			off += 1280;
			ci = 1;
			break;
		}
		}
		final int[] idx = patternTable[cell & 0xfff];
		for (int t, p; off < n; off += 1280) {
			if (((p = idx[ci++]) & 0x80) == 0x80) {
				t = off + 640;
				id[off] = id[t] = cb;
			}
			if ((p & 0x40) == 0x40) {
				t = off + 641;
				id[off + 1] = id[t] = cb;
			}
			if ((p & 0x20) == 0x20) {
				t = off + 642;
				id[off + 2] = id[t] = cb;
			}
			if ((p & 0x10) == 0x10) {
				t = off + 643;
				id[off + 3] = id[t] = cb;
			}
			if ((p & 0x8) == 0x8) {
				t = off + 644;
				id[off + 4] = id[t] = cb;
			}
			if ((p & 0x4) == 0x4) {
				t = off + 645;
				id[off + 5] = id[t] = cb;
			}
			if ((p & 0x2) == 0x2) {
				t = off + 646;
				id[off + 6] = id[t] = cb;
			}
			if ((p & 0x1) == 0x1) {
				t = off + 647;
				id[off + 7] = id[t] = cb;
			}
		}
	}

	/**
	 * The inverse overlay: writes ct where glyph bits are clear and fills the non-glyph pairs,
	 * leaving set-bit pixels untouched; no over- or under-lines are drawn.
	 */
	final void drawTileSide(int off, int rs, int cell, int ct, boolean paletteFlag) {
		final int attrMask = cell & 0x3000;
		final int[] id = lineBuf;
		int end;
		dots: {
			int n, ci;
			switch (cell & 0x30000) {
			case 0x00000:
				end = off + rs;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? off + 10240 : end;
				ci = 0;
				break;
			case 0x10000:
				end = off + rs;
				off += 1280;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? off + 8960 : end;
				ci = 1;
				break;
			case 0x20000:
				end = off + rs - 1280;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? off + 10240 : end;
				ci = 0;
				break;
			default:
				end = off + rs - 1280;
				off += 1280;
				if (attrMask != 0 && (!paletteFlag || attrMask != 0x2000)) {
					break dots;
				}
				n = rs > 10240 ? off + 8960 : end;
				ci = 1;
				break;
			}
			final int[] idx = patternTable[cell & 0xfff];
			for (int t, p; off < n; off += 1280) {
				if (((p = idx[ci++]) & 0x80) == 0) {
					t = off + 640;
					id[off] = id[t] = ct;
				}
				if ((p & 0x40) == 0) {
					t = off + 641;
					id[off + 1] = id[t] = ct;
				}
				if ((p & 0x20) == 0) {
					t = off + 642;
					id[off + 2] = id[t] = ct;
				}
				if ((p & 0x10) == 0) {
					t = off + 643;
					id[off + 3] = id[t] = ct;
				}
				if ((p & 0x8) == 0) {
					t = off + 644;
					id[off + 4] = id[t] = ct;
				}
				if ((p & 0x4) == 0) {
					t = off + 645;
					id[off + 5] = id[t] = ct;
				}
				if ((p & 0x2) == 0) {
					t = off + 646;
					id[off + 6] = id[t] = ct;
				}
				if ((p & 0x1) == 0) {
					t = off + 647;
					id[off + 7] = id[t] = ct;
				}
			}
		}
		for (; off < end; off += 1280) {
			for (int k = 0; k < 8; k++) {
				id[off + k] = id[off + 640 + k] = ct;
			}
		}
	}

	final void fillRect(int row, int rs, int c) {
		// row and rs count output lines, e.g. row 396 and rs 4 fill indexes 253440 to 256000, the
		// end of the frame.
		int i = 0 + (row * 640), n = i + (rs * 640);
		final int[] id = lineBuf;
		for (; i < n; i += 1280) {
			for (int k = i, e = i + 640; k < e; k++) {
				id[k] = id[k + 640] = c;
			}
		}
	}

	/**
	 * Builds the 80 cell words of one row at pixelRow[out]. A word holds the glyph code, 0x100 for
	 * block graphics, attribute byte bits 0, 1, 2, 4, 5 at 0x1000, 0x2000, 0x4000, 0x10000,
	 * 0x20000 through (n & 0x37) << 12, the colour at bits 20..22 and the cursor at 0x8000. Odd
	 * rows under interlaceSkip come out fully hidden.
	 */
	void renderRow(final int line, int out) {
		if (interlaceSkip && (line & 1) == 1) {
			for (int n = 0; n < 80; n++) {
				pixelRow[out + n] = 0x1000;
			}
			return;
		}
		lineCodes = lineCodeBuf[bufferSel];
		lineAttrs = lineAttrBuf[bufferSel];
		lineFlags = lineFlagBuf[bufferSel];
		bufferSel ^= 1;
		if (spriteLimit > 0) {
			// While skipping, no vram is read and scanPtr stays put; the row is rebuilt from the
			// scratch set this call selects, with prevAttr restored from the other set's saved
			// value.
			if (skipLines > 0) {
				skipLines--;
				prevAttr = savedAttr[bufferSel];
			} else {
				int ps = scanPtr < scrollEnd ? scanPtr : scrollStart;
				/* read the 80 character codes of the row */
				for (int n = 0; n < 80; n++) {
					lineFlags[n] = false;
					lineCodes[n] = vram[ps | vramBase];
					if (++ps == scrollEnd)
						ps = scrollStart;
				}
				/* read the attribute position/value pairs */
				int gn = 0;
				for (int n = 0; n < spriteLimit; n++) {
					// Each pair is a column byte (& 0x7f) and an attribute byte; values are used
					// in left-to-right column order as flagged columns are met, so two pairs
					// naming one column set a single flag.
					lineFlags[gn = vram[ps | vramBase] & 0x7f] = true;
					if (++ps == scrollEnd)
						ps = scrollStart;
					lineAttrs[n] = vram[ps | vramBase];
					if (++ps == scrollEnd)
						ps = scrollStart;
				}
				// If the last pair's column byte has bits 4..6 equal to 0x60, its attribute byte
				// is an end-of-row command handled below.
				lineFlags[127] = (gn & 0x70) == 0x60;
				scanPtr = ps;
			}

			if (blankLines > 0) {
				blankLines--;
				int bg = renderMode == 2 ? 0x1000 : 0x701000;
				for (int n = 0; n < 80; n++) {
					pixelRow[out + n] = bg;
				}
			} else {
				// Codes of 0x80 and above get dimOffset added unless the current attribute selects
				// block graphics.
				int on = (prevAttr & 0x100) == 0 ? dimOffset : 0, s = 0, n;
				if (renderMode == 2) {
					if (colorBits == 0) {
						for (int i = 0; i < 80; i++) {
							if (lineFlags[i]) {
								// Bit 3 clear sets the decoration bits and keeps colour and
								// graphics; bit 3 set takes colour from bits 5..7 ((n & 0xe0) <<
								// 15) and graphics from bit 4.
								if (((n = lineAttrs[s++]) & 8) == 0) {
									prevAttr = (prevAttr & 0x700100)
											| ((n & 0x37) << 12);
								} else if ((n & 0x10) == 0) {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15) | 0x100;
									on = 0;
								}
							}
							if (lineCodes[i] < 0x80) {
								pixelRow[out + i] = prevAttr | lineCodes[i];
							} else {
								pixelRow[out + i] = (prevAttr | lineCodes[i])
										+ on;
							}
						}
					} else {
						for (int i = 0; i < 80; i++) {
							if (lineFlags[i]) {
								if (((n = lineAttrs[s++]) & 8) == 0) {
									if ((n & 0x80) == 0) {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12);
										on = dimOffset;
									} else {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12) | 0x100;
										on = 0;
									}
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								}
							}
							if (lineCodes[i] < 0x80) {
								pixelRow[out + i] = (prevAttr | lineCodes[i] | 0x700000);
							} else {
								pixelRow[out + i] = (prevAttr | lineCodes[i] | 0x700000)
										+ on;
							}
						}
					}
				} else
					for (int i = 0; i < 80; i++) {
						if (lineFlags[i]) {
							// Outside mode 2 the colour is fixed at 7 and bit 7 selects block
							// graphics.
							if (((n = lineAttrs[s++]) & 0x80) == 0) {
								prevAttr = (n & 0x37) << 12 | 0x700000;
								on = dimOffset;
							} else {
								prevAttr = (n & 0x37) << 12 | 0x700100;
								on = 0;
							}
						}
						if (lineCodes[i] < 0x80)
							pixelRow[out + i] = prevAttr | lineCodes[i];
						else
							pixelRow[out + i] = (prevAttr | lineCodes[i]) + on;
					}
				// Keeps colour, graphics and hide/blink/reverse bits for the next row but drops
				// over- and under-lines.
				savedAttr[bufferSel] = prevAttr = (prevAttr & 0x707100);
			}
			if (line == cursorLine) {
				pixelRow[out + cursorCol] |= 0x8000;
			}
			// Command bit 0 repeats the remaining rows without reading vram, bit 1 blanks them; on
			// the last row the blank count becomes a full lineTotal.
			if (lineFlags[127]) {
				int op = lineAttrs[spriteLimit - 1];
				int ln = lineTotal - line - 1;
				if ((op & 0x1) == 0x1) {
					skipLines = ln;
				}
				if ((op & 0x2) == 0x2) {
					blankLines = ln == 0 ? lineTotal : ln;
				}
			}
		} else {
			int ps = scanPtr < scrollEnd ? scanPtr : scrollStart;
			for (int i = 0; i < 80; i++) {
				lineCodes[i] = vram[ps | vramBase];
				if (++ps == scrollEnd)
					ps = scrollStart;
			}
			scanPtr = ps;
			for (int i = 0; i < 80; i++)
				if (lineCodes[i] < 0x80)
					pixelRow[out + i] = 0x700000 | lineCodes[i];
				else
					pixelRow[out + i] = (0x700000 | lineCodes[i]) + dimOffset;
			if (line == cursorLine) {
				pixelRow[out + cursorCol] |= 0x8000;
			}
		}
	}

	/**
	 * Like renderRow but each even column's code is drawn across two columns: code | 0x400 on the
	 * left and v + 1024 on the right, which turns the 0x400 bit into 0x800; attribute flags are
	 * still checked at both columns.
	 */
	void renderRowAlt(final int line, int out) {
		if (interlaceSkip && (line & 1) == 1) {
			for (int n = 0; n < 80; n++) {
				pixelRow[out + n] = 0x1000;
			}
			return;
		}
		lineCodes = lineCodeBuf[bufferSel];
		lineAttrs = lineAttrBuf[bufferSel];
		lineFlags = lineFlagBuf[bufferSel];
		bufferSel ^= 1;
		if (spriteLimit > 0) {
			if (skipLines > 0) {
				skipLines--;
				prevAttr = savedAttr[bufferSel];
			} else {
				int ps = scanPtr < scrollEnd ? scanPtr : scrollStart;
				/* read the 80 character codes of the row */
				for (int n = 0; n < 80; n++) {
					lineFlags[n] = false;
					lineCodes[n] = vram[ps | vramBase];
					if (++ps == scrollEnd)
						ps = scrollStart;
				}
				/* read the attribute position/value pairs */
				int gn = 0;
				for (int n = 0; n < spriteLimit; n++) {
					lineFlags[gn = vram[ps | vramBase] & 0x7f] = true;
					if (++ps == scrollEnd)
						ps = scrollStart;
					lineAttrs[n] = vram[ps | vramBase];
					if (++ps == scrollEnd)
						ps = scrollStart;
				}
				lineFlags[127] = (gn & 0x70) == 0x60;
				scanPtr = ps;
			}

			if (blankLines > 0) {
				blankLines--;
				int bg = renderMode == 2 ? 0x1000 : 0x701000;
				for (int n = 0; n < 80; n++) {
					pixelRow[out + n] = bg;
				}
			} else {
				int on = (prevAttr & 0x100) == 0 ? dimOffset : 0, s = 0, n;
				if (renderMode == 2) {
					if (colorBits == 0) {
						for (int i = 0; i < 80; i++) {
							if (lineFlags[i]) {
								if (((n = lineAttrs[s++]) & 8) == 0) {
									prevAttr = (prevAttr & 0x700100)
											| ((n & 0x37) << 12);
								} else if ((n & 0x10) == 0) {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15) | 0x100;
									on = 0;
								}
							}
							int v;
							if (lineCodes[i] < 0x80) {
								v = prevAttr | lineCodes[i] | 0x400;
							} else {
								v = (prevAttr | lineCodes[i] | 0x400) + on;
							}
							pixelRow[out + i] = v;
							pixelRow[out + i + 1] = v + 1024;
							i++;
							if (lineFlags[i]) {
								if (((n = lineAttrs[s++]) & 8) == 0) {
									prevAttr = (prevAttr & 0x700100)
											| ((n & 0x37) << 12);
								} else if ((n & 0x10) == 0) {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15) | 0x100;
									on = 0;
								}
							}
						}
					} else
						for (int i = 0; i < 80; i++) {
							if (lineFlags[i]) {
								if (((n = lineAttrs[s++]) & 8) == 0) {
									if ((n & 0x80) == 0) {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12);
										on = dimOffset;
									} else {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12) | 0x100;
										on = 0;
									}
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								}
							}
							int v;
							if (lineCodes[i] < 0x80) {
								v = prevAttr | lineCodes[i] | 0x700400;
							} else {
								v = (prevAttr | lineCodes[i] | 0x700400) + on;
							}
							pixelRow[out + i] = v;
							pixelRow[out + i + 1] = v + 1024;
							i++;
							if (lineFlags[i]) {
								if (((n = lineAttrs[s++]) & 8) == 0) {
									if ((n & 0x80) == 0) {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12);
										on = dimOffset;
									} else {
										prevAttr = (prevAttr & 0x700000)
												| ((n & 0x37) << 12) | 0x100;
										on = 0;
									}
								} else {
									prevAttr = (prevAttr & 0x37000)
											| ((n & 0xe0) << 15);
									on = dimOffset;
								}
							}
						}
				} else
					for (int i = 0; i < 80; i++) {
						if (lineFlags[i]) {
							if (((n = lineAttrs[s++]) & 0x80) == 0) {
								prevAttr = (n & 0x37) << 12 | 0x700000;
								on = dimOffset;
							} else {
								prevAttr = (n & 0x37) << 12 | 0x700100;
								on = 0;
							}
						}
						int v;
						if (lineCodes[i] < 0x80) {
							v = prevAttr | lineCodes[i] | 0x400;
						} else
							v = (prevAttr | lineCodes[i] | 0x400) + on;
						pixelRow[out + i] = v;
						pixelRow[out + i + 1] = v + 1024;
						i++;
						if (lineFlags[i]) {
							if (((n = lineAttrs[s++]) & 0x80) == 0) {
								prevAttr = (n & 0x37) << 12 | 0x700000;
								on = dimOffset;
							} else {
								prevAttr = (n & 0x37) << 12 | 0x700100;
								on = 0;
							}
						}
					}
				savedAttr[bufferSel] = prevAttr = (prevAttr & 0x707100);
			}
			// A cursor marks both halves, and only when its column is even.
			if (line == cursorLine && (cursorCol & 1) == 0) {
				pixelRow[out + cursorCol] |= 0x8000;
				pixelRow[out + cursorCol + 1] |= 0x8000;
			}
			if (lineFlags[127]) {
				int op = lineAttrs[spriteLimit - 1];
				int ln = lineTotal - line - 1;
				if ((op & 0x1) == 0x1) {
					skipLines = ln;
				}
				if ((op & 0x2) == 0x2) {
					blankLines = ln == 0 ? lineTotal : ln;
				}
			}
		} else {
			int ps = scanPtr < scrollEnd ? scanPtr : scrollStart;
			for (int i = 0; i < 80; i++) {
				lineCodes[i] = vram[ps | vramBase];
				if (++ps == scrollEnd)
					ps = scrollStart;
			}
			scanPtr = ps;
			// Only even columns' codes are used here.
			for (int i = 0; i < 80; i += 2) {
				int v;
				if (lineCodes[i] < 0x80) {
					v = 0x700400 | lineCodes[i];
				} else {
					v = (0x700400 | lineCodes[i]) + dimOffset;
				}
				pixelRow[out + i] = v;
				pixelRow[out + i + 1] = v + 1024;
			}
			if (line == cursorLine && (cursorCol & 1) == 0) {
				pixelRow[out + cursorCol] |= 0x8000;
				pixelRow[out + cursorCol + 1] |= 0x8000;
			}
		}
	}

	/*
	 * Utilities
	 */

	public final File loadPresetFile(int idx, File presetFile) {
		// Reads up to nine entries from tab-separated lines: empty lines and "//" lines are
		// skipped, "##" lines print their second field, and others give green, red and blue
		// through Integer.decode. Reading stops at nine entries or at the first bad line; the
		// finally block then fills the entries not read and redraws all banks.
		Log.logFile(modeNames[idx], presetFile);
		int ci = 0;
		BufferedReader in = null;
		try {
			String enc = Log.detectEncoding(presetFile);
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					presetFile), enc));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens()) {
					continue;
				}
				String rc;
				if ((rc = st.nextToken()).startsWith("//")) {
					continue;
				}
				if (rc.startsWith("##")) {
					if (st.hasMoreTokens()) {
						Log.print(st.nextToken());
					}
					Log.print("\n");
					continue;
				}
				setPaletteEntry(idx, ci, Integer.decode(rc), Integer.decode(st
						.nextToken()), Integer.decode(st.nextToken()));
				// The early return still runs the finally block, where fillPalette from 9 changes
				// nothing.
				if (++ci == 9) {
					return presetFile;
				}
			}
		} catch (IOException ex) {
			Log.logError(modeNames[idx], ex);
		} catch (NoSuchElementException ex) {
			Log.logError(modeNames[idx], ex);
		} catch (NumberFormatException ex) {
			Log.logError(modeNames[idx], ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.logWarning(modeNames[idx], ex);
				}
			}
			fillPalette(idx, ci);
			resetBackdrop(idx);
			layer = getBackdropColor();
			markAllDirty(0x80000000);
		}
		return presetFile;
	}

	void setPaletteEntry(int idx, int port, int g, int r, int b) {
		// Components are OR'd without masking, so each must lie in 0..255 to stay in its byte.
		userColors[port] = 0xff000000 | (r << 16) | (g << 8) | b; // g;r;b
	}

	void fillPalette(int idx, int from) {
		// Defaults give bit 0 blue, bit 1 red and bit 2 green at full strength, e.g. 6 gives
		// 0xffffff00; entry 8 becomes 0xff404040 whenever fewer than nine entries were read.
		for (int ci = from; ci < 8; ci++) {
			userColors[ci] = 0xff000000
					| 0xff0000 * ((ci & 2) >>> 1)
					| 0xff00 * ((ci & 4) >>> 2)
					| (ci & 1) * 0xff;
		}
		if (from < 9) {
			userColors[8] = 0xff404040;
		}
	}

	void resetBackdrop(int idx) {
		backdropColor = defaultColors[0];
	}

	public void onSpeedChanged(int speed) {
	}

	public boolean supportsSave() {
		return false;
	}

	public final int getColor(boolean isBlanking) {
		// Blanking gives the backdrop (entry 0 in colour mode, else bgIndex), otherwise entry 8.
		return defaultColors[
						isBlanking ? (colorEnable ? 0 : bgIndex)
								: 8
				];
	}

	final int getBackdropColor() {
		return defaultColors[colorEnable ? 0 : bgIndex];
	}

	public final void setCycleRate(int rate) {
		// Integer division maps rates 0, 1, 2 and 5 to steps 6, 3, 2 and 1.
		cycleStep = 6 / (rate + 1);
		cycleCounter = 0;
	}

	/**
	 * Bits 0..2 set displayOn, interlaced and fieldFlag, and the same packed form is returned.
	 */
	public int setDisplayFlags(int f) {
		displayOn = ((f & 1) == 1);
		interlaced = ((f & 2) == 2);
		fieldFlag = ((f & 4) == 4);
		updateDim();
		return getDisplayFlags();
	}

	public int getDisplayFlags() {
		return (fieldFlag ? 4 : 0) | (interlaced ? 2 : 0)
				| (displayOn ? 1 : 0);
	}

	public final void setSpeed(int speed) {
		this.speed = speed;
	}

	/**
	 * Refuses before buffers exist, after a fill, with one bank, for the same mask as the last
	 * accepted one, or while a composition is pending. Mask 0 selects every bank; selected banks
	 * with content are logged '*' (active) or '+', empty ones '-'. Composition needs at least two,
	 * e.g. mask 5 with banks 0 and 2 tagged gives mask 5 and count 2.
	 */
	public final boolean composeImage(int val) {
		if (!bufferAllocated) {
			return false;
		}
		if (pendingSink) {
			return false;
		}
		if (bankCount == 1) {
			return false;
		}
		if (val == synthMask) { // 黙ってリターン
			return false;
		}
		if (synthBusy) {
			Log.showMessage(null,
					"\u9023\u7d9a\u3057\u3066\u5408\u6210\u3067\u304d\u307e\u305b\u3093(\u4e00\u5ea6pause\u3092\u89e3\u9664\u3057\u3066\u304f\u3060\u3055\u3044)");
			return false;
		}
		// Recorded before counting banks, so repeating this mask returns silently even if nothing
		// was composed.
		synthMask = val;
		if (val == 0) {
			val = 0xffffffff;
		}
		int c = 0, mask = 0;
		Log.println("------------------------");
		for (int n = 0; n < bankCount; n++) {
			if (((val >>> n) & 1) == 1) {
				if (bankTags[n] >= 0) {
					if (n == activeBank) {
						Log.print("*");
					} else {
						Log.print("+");
					}
					mask |= 1 << n;
					c++;
				} else {
					Log.print("-");
				}
			} else {
				Log.print(" ");
			}
			printBankStatus(n);
		}
		Log.println("------------------------");
		if (c > 1) {
			int dst = display.composeFrames(mask, c, speed, colorEnable);
			// The bank that receives the composed image is drawn in full on its next frame.
			bankDirty[dst] |= 0x80000000;
			synthBusy = true;
		}
		return true;
	}

	public final void saveScreenshot(File wd) {
		if (!bufferAllocated) {
			return;
		}
		if (pendingSink) {
			return;
		}
		File file = null;
		// Takes the first name for n from 0 to 99, built with Log.zeroPad, that does not exist; if
		// all exist, the last name tried is used.
		for (int n = 0; n < 100
				&& (file = new File(wd, Log.zeroPad(n, 2) + ".png")).exists(); n++) {
		}
		display.saveScreenshot(file);
	}

	public final boolean toggleLightPen() {
		return setLightPenEnabled(!lightPenEnabled);
	}

	/**
	 * Logs only a real change, and pushes the new state to the input controller once one is
	 * attached.
	 */
	private boolean setLightPenEnabled(boolean bool) {
		if ((bool ^ lightPenEnabled)) {
			Log.logFlag("LightPen", bool);
		}
		lightPenEnabled = bool;
		if (input == null) {
			return bool;
		}
		input.setLightPenEnabled(bool);
		return bool;
	}

	public final void setDebug(boolean bool) {
		this.debug = bool;
	}

	public final void dumpVram() {
		// Prints the bank table only with debugging on and more than one bank; '*' marks the
		// active bank.
		if (bankCount != 1 && debug) {
			Log.println("------------------------");
			for (int n = 0; n < bankCount; n++) {
				if (n == activeBank) {
					Log.print("*");
				} else {
					Log.print(" ");
				}
				printBankStatus(n);
			}
			Log.println("------------------------");
		}
	}

	private void printBankStatus(int n) {
		Log.print(" VRAM Bank[" + (n + 1) + "] : ");
		// Empty banks (tag -1) print dashes instead of a key.
		if (bankTags[n] >= 0) {
			Log.println("&H" + Log.toHex(bankTags[n], 2));
		} else {
			Log.println("------");
		}
	}

	public final void refresh() {
		markAllDirty(0x80000000);
	}
}

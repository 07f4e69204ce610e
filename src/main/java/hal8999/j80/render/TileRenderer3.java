/*
 * Builds an 80-column grid of cell words from character memory and paints it, together with a
 * separate graphics memory, into a 640-pixel-wide line buffer. advanceDots is the clock: it steps
 * through dotTable, fetches one cell row per row boundary through renderRow or renderRowAlt, and
 * at frame end raises the owner's flag, advances the blink phase and periodically calls
 * renderLine. renderLine compares a per-bank key in bankDirty with the current one to choose a
 * full or changed-cells repaint, then dispatches on tileMode. Port writes change tileMode,
 * palette, bgEnabled, the dim offsets and the per-step cycle charges.
 */
package hal8999.j80.render;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;

public class TileRenderer3 extends CrtController {
	/**
	 * Receives flag 1 from advanceDots at each frame end while irqEnabled is set.
	 */
	private ScanMask owner;
	private boolean irqEnabled;
	/**
	 * lastControl holds the control value with its low two bits cleared, so setControl can skip
	 * writes that change nothing; tileMode (0 to 3) and palette (0 to 7) are decoded from it.
	 */
	int lastControl, tileMode, palette, tileBase, bgColor;
	int[] videoRam;
	/**
	 * fullCycles and partialCycles are the per-step cycle charge and budget cut copied into
	 * pendingCycles and pendingStep while paused with the background off.
	 */
	int baseValue, fullCycles, partialCycles;
	int[][] colorTable;
	/**
	 * Points at one row of colorTable chosen by updateRowMode; only modes 0 and 1 change it.
	 */
	int[] activeColors;
	/**
	 * Set by markAndStep for addresses below 0x3E80 and cleared after each renderLine, so a frame
	 * with no fetched rows repaints flagged cells only when something was marked.
	 */
	boolean dirtyFlag;
	boolean bgEnabled, paused;
	
	/**
	 * pendingCycles and pendingStep are zero except while paused with the background off;
	 * scrollOffset is added to the writeAttr bit address and scrollFlags feeds updateDim.
	 */
	private int pendingCycles, pendingStep, scrollOffset, scrollFlags;
	/**
	 * nextTileCounter is the dot index of the next cell-row boundary; skipCycles is what remains
	 * of fullCycles in the current step, used to fast-forward when pausing starts mid-step.
	 */
	private int nextTileCounter, skipCycles;
	
	public TileRenderer3(Config config, ScanMask owner, int[] vram, int[] gvram) {
		this(config, owner, vram, gvram, (byte)0);
		
		baseValue = 0;
		fullCycles = 11328;
		// Integer division truncates: 11328 / 448 is 25, so partialCycles is 25 * 384 = 9600.
		partialCycles = (fullCycles / 448 * 384);				
		// reset runs last because resetColors and updateRowMode read defaultColors, so it sees the
		// colours assigned here.
		defaultColors = userColors;
		loadPresetFile(0, config.crtFiles[0]);
		reset(0);
	}
	
	/**
	 * Passes the character memory and 0x100 to CrtController, keeps gvram as the graphics memory
	 * read by the fill helpers, and allocates the two four-entry colour tables that resetColors
	 * fills.
	 */
	TileRenderer3(Config config, ScanMask owner, int[] vram, int[] gvram, byte generation) {
		super(config, vram, 0x100);
		this.owner = owner;
		videoRam = gvram;
		colorTable = new int[2][4];
	}
	
	/**
	 * Only displayOn changes here; hCycleCount and dimOffset keep their values until updateDim
	 * next runs.
	 */
	void applyConfig(Config config) {
		this.displayOn = config.pcgEnabled;
	}
	
	/**
	 * Order matters: resetState clears paused and sets bgEnabled before updateLimits reads them,
	 * so the pending charges end at zero, and resetColors rebuilds the colour tables before the
	 * whole screen is marked dirty.
	 */
	public void reset(int mask) {
		resetState();
		resetColors();
		updateLimits();
		markAllDirty(Integer.MIN_VALUE);
	}
	
	/**
	 * lastControl is zeroed, so a later setControl whose upper six bits are all zero is taken as
	 * unchanged and returns without decoding.
	 */
	final void resetState() {
		initState(0x8000);
		this.irqEnabled = false;
		this.lastControl = this.tileMode = palette = 0;
		bgEnabled = true;
		paused = false;
	}
	
	/**
	 * Clears the scroll state, so after updateDim with displayOn both hCycleCount and dimOffset
	 * are zero.
	 */
	void markVblank() {
		scrollOffset = scrollFlags = 0;
		updateDim();
	}
	
	/**
	 * Bits 0-1 become attrBits; bit 4 also stores a pattern bit through writeAttr, addressed by
	 * the current attrBits, scrollX and scrollOffset.
	 */
	public final void setOutputFlags(int control) {
		attrBits = control & 0x03;
		if((control & 0x10) == 0x10) writeAttr(control);
	}
	
	/**
	 * Bit 4 picks a 0x400 offset for writeAttr addresses; the low nibble drives the cell-word
	 * offsets computed by updateDim.
	 */
	public final void setScrollFlags(int control) {
		scrollOffset = (control & 0x10) == 0x10? 0x400 : 0;
		scrollFlags = control & 0x0F;
		updateDim();
	}
	
	public final void setControl(int control) {
		int d;
		if((d = control & 0xFC) == lastControl) return;
		
		lastControl = d;
		
		// Subtraction binds before OR, so bit 4 of the value selects modes 0-1 when set and 2-3
		// when clear, and bit 2 picks the odd one: 0x14 gives mode 1 and 0x04 gives mode 3.
		tileMode = (baseValue | 2 - (d >>> 3 & 2)) | (d >>> 2 & 1);
		
		boolean a = bgEnabled;
		// Bit 3 clear enables the background; limits are recomputed only when this flag flips,
		// since updateLimits depends on it and on paused.
		bgEnabled = (d & 0x08) == 0;
		// d is at most 0xFC, so palette is 0 to 7.
		palette = d >>> 5;
		
		updateRowMode();
		if(bgEnabled ^ a) updateLimits();
	}
	
	/**
	 * Both pause methods do nothing when the state is unchanged; otherwise updateLimits turns the
	 * extra cycle charges on or off.
	 */
	public final void enablePause() {
		if(paused) return;
		paused = true;
		updateLimits();
	}
	
	public void disablePause() {
		if(!paused) return;
		paused = false;
		updateLimits();
	}
	
	public final void setIrqFlag(int status) {
		// Only bit 1 matters: it gates the frame-end flag raised in advanceDots.
		irqEnabled = (status & 0x02) == 0x02;
	}
	
	final void updateDim() {
		if(displayOn) {
			// Bit 1 of scrollFlags turns on hCycleCount, 0x200 or 0x280 with bit 0, which
			// renderRow ORs into cell words.
			hCycleCount = (scrollFlags & 2) == 0? 0 : ((scrollFlags & 0x01) << 7) | 0x200;
			// dimOffset is added to cells whose code is 0x80 or more: bit 3 gives 0x180, plus 0x80
			// with bit 2, and bit 1 subtracts 0x200. With scrollFlags 0x2 it is -0x200, cancelling
			// the 0x200 ORed in by hCycleCount for those codes; with 0xE it is 0x180 + 0x80 -
			// 0x200 = 0.
			dimOffset = ((scrollFlags & 8) == 0? 0 : 0x180 + ((scrollFlags & 4) << 5)) - ((scrollFlags & 2) << 8);
		} else {
			// With the display off both offsets are zero, so cell words carry only the code and
			// attributes.
			hCycleCount = dimOffset = 0;
		}
	}
	
	final void writeAttr(int data) {		
		int a, b, z;
		// b is a bit address: attrBits picks a 256-bit block, plus scrollX and scrollOffset; a is
		// its byte index with 0x200 set and b its bit within the byte. For attrBits 1, scrollX
		// 0x10 and no offset, b = 0x110, a = 0x222 and the bit is 0.
		a = (b = (attrBits << 8) + scrollX + scrollOffset) >>> 3 | 0x200;
		b &= 7;
		
		writePatternBits(colorBase, a, b);
		// dirtyMin holds the highest index marked and dirtyMax the lowest; a is at least 0x200, so
		// any write lifts dirtyMin above the 0x1FF sentinel that renderLine tests before clearing
		// the range.
		for(z = 0; z < bankCount; z++) {
			dirtyLines[z][a] = true;
			if(a > dirtyMin[z]) dirtyMin[z] = a;
			if(a < dirtyMax[z]) dirtyMax[z] = a;
		}		
	}
	
	void updateRowMode() {
		// The shifts combine as palette << 17 | tileMode << 14, so palette 3 with mode 2 gives
		// 0x68000; renderLine mixes this into the bankDirty key, so a palette or mode change
		// forces a full repaint.
		tileBase = (palette << 13 << 4) | tileMode << 13 << 1;
		
		backdropColor = defaultColors[0];
		bgColor = defaultColors[palette];
		
		// Modes 0 and 1 pick a colour table whose fourth entry becomes bgColor; modes 2 and 3
		// paint with bgColor and backdropColor directly and leave activeColors as it was.
		switch(tileMode) {
			default: break;
			case 1:
				activeColors = colorTable[1];
				activeColors[3] = bgColor;
				break;
			case 0:
				activeColors = colorTable[0];
				activeColors[3] = bgColor;
				break;
		}
	}
	
	final void updateLimits() {		
		// Extra charges apply only while paused with the background off: each row or dot step then
		// adds 11328 cycles and cuts the budget by 9600.
		if(paused && !bgEnabled) {
			pendingCycles = fullCycles;
			pendingStep = partialCycles;
		} else {
			pendingCycles = pendingStep = 0;
		}
	}
	
	/**
	 * Consumes the cycle budget in units of 384. While paused with the background off and
	 * scanState 0, a step with budget returns 512, and one without returns 128 and leaves the
	 * budget alone; otherwise it returns 384 or 0.
	 */
	public int takeStep() {
		if(paused && !bgEnabled && scanState == 0) {
			if(cycleBudget >= 384) {
				cycleBudget -= 384;			
				return 512;
			} else {
				return 128;
			}
		}
		
		if(cycleBudget >= 384) {
			cycleBudget -= 384;
			return 384;
		} else {
			return 0;
		}
	}
	
	/**
	 * Same as takeStep but adds a to the normal result; the paused branch returns 512 or 128
	 * regardless of a.
	 */
	public final int takeStepOffset(int a) {
		if(paused && !bgEnabled && scanState == 0) {
			if(cycleBudget >= 384) {
				cycleBudget -= 384;
				
				return 512;
			} else {
				return 128;
			}
		}
		
		if(cycleBudget >= 384) {
			cycleBudget -= 384;
			return a + 384;
		} else {
			return a;
		}
	}
	
	/**
	 * Behaves exactly like takeStep.
	 */
	public final int takeStepSimple() {
		if(paused && !bgEnabled && scanState == 0) {
			if(cycleBudget >= 384) {
				cycleBudget -= 384;			
				return 512;
			} else {
				return 128;
			}
		}
		
		if(cycleBudget >= 384) {
			cycleBudget -= 384;
			return 384;
		} else {
			return 0;
		}
	}
	
	public int markAndStep(int in) {
		// Addresses below 0x3E80 (16000) flag the cell at column in % 80 and row in / rowStep with
		// bit 23 in every bank's current row buffer and set dirtyFlag; the clear painters repaint
		// and unflag those cells.
		if(in < 0x3E80) {
			int q = ((in / rowStep) * 80) + (in % 80);
			for(int z = 0; z < bankCount; z++)
				bankRows[z][bankFlipState[z]][q] |= 0x800000;
			dirtyFlag = true;
		}
			
		// Unlike takeStep, this extended charge ignores paused and applies whenever the background
		// is off outside the frame-end state.
		if(!bgEnabled && scanState != (1 << 5)) {
			if(cycleBudget >= 384) {
				cycleBudget -= 384;
				return 512;
			} else {
				return 128;
			}
		}
		
		if(cycleBudget >= 384) {
			cycleBudget -= 384;
			return 384;
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns the dots consumed, including any extra charge. Below nextDot it only counts down
	 * skipCycles; reaching nextDot it either ends the frame (dotPos at dotBase or beyond), starts
	 * a cell row (dotPos equals nextTileCounter), or steps to the next dot entry.
	 */
	public final int advanceDots(int dots) {
		cycleAccum += dots;
		if(cycleAccum < nextDot) {
			skipCycles -= dots;
			
			// If pausing began partway through a step, the rest of that step's fullCycles is taken
			// at once, charging 384 of budget per whole 448 cycles: with 10880 left, 24 * 384 =
			// 9216 is deducted.
			if(skipCycles > 0 && pendingCycles > 0) {
				int d = skipCycles;
				cycleBudget -= d / 448 * 384;
				cycleAccum += d;
				skipCycles = 0;
				return dots + d;			
			}
			
			return dots;
		}
		
		if(dotPos >= dotBase) {
			// scanState 1 << 5 marks frame end; the next row boundary sees it and restarts
			// fetching from row 0.
			scanState = 1 << 5;
			if(irqEnabled) owner.setFlag(1);
			nextTileCounter = nextDot = dotPos = 0;
				
			cycleAccum -= lineDots;
			
			// phase cycles 0 to 3 every blinkPeriod frames and indexes paletteEnable and
			// attrPattern in the painters.
			blinkCounter++;
			if(blinkCounter >= blinkPeriod) {
				phase = (phase + 1) & 0b11;
				blinkCounter = 0;
			}
			
			cycleCounter += cycleStep;
			// renderLine runs only when cycleCounter lands exactly on 6: a cycleStep of 2 paints
			// every third frame.
			if(cycleCounter == 6) {
				renderLine();
				cycleCounter = 0;
			}
			
			setLineActive(blinkOn);
			return dots;
		}

		if(dotPos == nextTileCounter) {
			// First boundary after frame end: row 0 is fetched only when lineOffset is 0, after
			// prepare; lineOffset then advances by 80 cells per row.
			if(scanState == (1 << 5)) {
				scanState = 0;
				
				if(lineOffset == 0) {
					prepare();
					
					// fetchWidth 8 uses single cells; any other width uses renderRowAlt's paired
					// cells.
					if(fetchWidth == 8) {
						renderRow(lineSeq = 0, 0);						
					} else {
						renderRowAlt(lineSeq = 0, 0);
					}
					lineOffset = 80;
				}
			} else if(lineOffset >= 0) {
				if(fetchWidth == 8) {
					renderRow(++lineSeq, lineOffset);
				} else {
					renderRowAlt(++lineSeq, lineOffset);
				}
				lineOffset += 80;				
			}

			// The budget is reloaded at each row boundary minus pendingStep, and skipCycles is
			// reset to what pendingCycles leaves of fullCycles.
			cycleBudget = cursorOffset - pendingStep;
			nextTileCounter += cellHeight;			
			nextDot = dotTable[++dotPos];
			
			cycleAccum += pendingCycles;
			skipCycles = fullCycles - pendingCycles;

			return dots + pendingCycles;
		}
		
		// Ordinary dot entries only cut the budget by pendingStep and charge the same extra
		// cycles.
		cycleBudget -= pendingStep;
		
		nextDot = dotTable[++dotPos];
		
		cycleAccum += pendingCycles;
		skipCycles = fullCycles - pendingCycles;

		return dots + pendingCycles;
	}
	
	/**
	 * With lineOffset at 0 or above, the fetched cell rows of the current bank are drawn;
	 * otherwise only the graphics layer of the active bank is repainted. In both cases a match
	 * with the stored key repaints changed cells only and a mismatch repaints everything.
	 */
	void renderLine() {
		int z, q, w;
		if(lineOffset >= 0) {
			z = curBank;
			w = curBankFlip;
			
			if(bgEnabled) {
				q = controlWord;
				// Bit 30 of the stored key is ignored in this comparison.
				if(q == (bankDirty[z] & 0xBFFFFFFF)) {
					selectBankRow(z);
					// redraw is passed to display.setCell by the incremental painters; it is
					// raised when a sink is pending or the bank differs from the last one painted.
					redraw = redraw || pendingSink || z != activeBank;
					drawChangedLine();
				} else {
					drawFullLine();
				}
			} else {
				// The key includes tileBase, so palette and mode changes also miss the stored key.
				q = controlWord | tileBase;
				if(q == bankDirty[z]) {
					selectBankRow(z);
					redraw = redraw || pendingSink || z != activeBank;
					
					// Modes 0 and 1 draw 2-bit graphics under the text, mode 2 colours each cell's
					// 1-bit graphics from its own colour, and mode 3 uses backdrop and bgColor for
					// them.
					switch(tileMode) {
						default: break;
						case 0: renderSpriteLine(); break;
						case 1: renderSpriteLine(); break;							
						case 2: renderWindowLine(); break;
						case 3: renderOverlayLine(); break;
					}
				} else {
					switch(tileMode) {
						default: break;
						case 0: renderFullLine(); break;
						case 1: renderFullLine(); break;							
						case 2: renderMixedLine(); break;
						case 3: renderScaledLine(); break;
					}
				}
			}
			
			pendingSink = redraw = false;
			
			activeBank = z;
			bankFlipState[z] = w;
			// Stored after painting so the next frame compares against what was just drawn.
			bankDirty[z] = q;
			
			attrShadowA[z] = paletteEnable[phase];
			attrShadowB[z] = attrPattern[phase];
			
			// Clears only the span between the recorded bounds, then resets them to the empty
			// sentinel.
			if(dirtyMin[z] > 0x1FF) {
				prevDirty = dirtyLines[z];
				for(q = dirtyMax[z]; q <= dirtyMin[z]; q++) prevDirty[q] = false;
				
				dirtyMin[z] = 0x1FF;
				dirtyMax[z] = prevDirty.length;
			}
			
			dirtyFlag = false;
		} else {
			if(bgEnabled) {				
				// With the background on and no rows fetched, the screen is one colour: colour 7
				// in double resolution outside render mode 2, otherwise the backdrop.
				fillScreen(doubleRes && renderMode != 2? defaultColors[7] : backdropColor);
			} else {
				z = activeBank;
				lineBuf = frameBuffer[z];
				display.setCurrentFrame(z);			
				pixelRow = bankRows[z][bankFlipState[z]];
				
				if((q = tileBase) == bankDirty[z]) {
					redraw = redraw || pendingSink;
					
					// Flagged cells are repainted only if markAndStep ran or a redraw is pending;
					// otherwise only the border colour is set.
					if(dirtyFlag || redraw) {
						switch(tileMode) {
							default: break;
							case 0: renderClearLine(); break;
							case 1: renderClearLine(); break;
							case 2: renderClearBlend(); break;
							case 3: renderClearFade(); break;
						}
					} else {
						display.setBorderColor(layer);
					}
				} else {
					switch(tileMode) {
						default: break;
						case 0: renderSkipLine(); break;
						case 1: renderSkipLine(); break;
						case 2: renderBlendLine(); break;
						case 3: renderFadeLine(); break;
					}
				}
				
				pendingSink = redraw = false;
				bankDirty[z] = q;
				dirtyFlag = false;
			}
		}
	}
	
	/**
	 * Full repaint for modes 0 and 1: uncovered rows at the bottom get backdrop, the 2-bit
	 * graphics fill the rest, then every cell's glyph is drawn over it.
	 */
	final void renderFullLine() {
		// Bit 14 of a cell word picks the glyph routine, compared with 0 in double resolution and
		// with 0x4000 otherwise; when attrPattern is set for this blink phase, bit 15, set on the
		// cursor cell by renderRow, inverts the choice.
		int q = doubleRes? 0 : (1 << (7+7));
		
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		int a, b, z, w = 0;
		int step = 640 * lineSpan;
		
		if(partialCols > 0) fillRect(400 - partialCols, partialCols, backdropColor);
		fillRowPixels((400 - partialCols) * 640);
		
		int e = 0;
		
		for(a = 0; a < fullRows; a++) {
			z = 0;
			
			do {
				b = pixelRow[e++];
				
				if((((b & 0x4000) == q) ^ (h && (b & 0x8000) == 0x8000))) {
					// Bits 20 and up of the cell word index defaultColors for the glyph colour.
					drawTileSide(w + z, step, b, defaultColors[b >>> 20], g);
				} else {
					drawTileFast(w + z, step, b, defaultColors[b >>> 20], g);
				}
			} while((z += 8) < 640);
			
			w += step;
		}
		
		display.showFrame(layer);
	}
	
	/**
	 * Full repaint for mode 2: no graphics pre-fill; each cell's 1-bit graphics is blended from
	 * its own colour and bgColor, ordered by the same bit-14 test, and the glyph is drawn in the
	 * second colour.
	 */
	final void renderMixedLine() {
		int q = doubleRes? 0 : (1 << (7+7));
		
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		int a, b;
		int c1, c2;
		
		if(partialCols > 0) fillRect(400 - partialCols, partialCols, backdropColor);
	
		int step = 640 * lineSpan;
		int y = 0;
		int e = 0;
		int en = 0;
		// A cell row spans lineSpan screen lines, which is lineSpan / 2 graphics rows of 80 bytes,
		// so the graphics index advances 40 * lineSpan per cell row.
		int cellStep = 40 * lineSpan;
		
		for(a = 0; a < fullRows; a++) {
			int mark = 0;
			
			for(int i = 0; i < 80; i++) {
				b = pixelRow[e++];
				
				if((((b & 0x4000) == q) ^ (h && (b & 0x8000) == 0x8000))) {
					c1 = defaultColors[b >>> 20];
					c2 = bgColor;
				} else {
					c1 = bgColor;
					c2 = defaultColors[b >>> 20];
				}
				
				fillTileBlend(mark + y, step, en + i, c1, c2);
				drawTileFast(mark + y, step, b, c2, g);
				
				mark += 8;
			}
					
			y += step;
			en += cellStep;
		}
		
		display.showFrame(layer);
	}
	
	final void renderScaledLine() {
		int q = doubleRes? 0 : (1 << (7+7));
		
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		int a, b, z;
		int step = 640 * lineSpan;
		int y = 0;
		int e = 0;
		
		if(partialCols > 0) fillRect(400 - partialCols, partialCols, backdropColor);
		// The whole 1-bit layer is painted first, clear bits in backdrop and set bits in bgColor.
		fillTileColumns((400 - partialCols) * 640, backdropColor, bgColor);

		for(a = 0; a < fullRows; a++) {
			z = 0;
			
			do {
				b = pixelRow[e++];
				
				if((((b & 0x4000) == q) ^ (h && (b & 0x8000) == 0x8000))) {
					drawTileSide(y + z, step, b, defaultColors[b >>> 20], g);
				} else {
					drawTileFast(y + z, step, b, defaultColors[b >>> 20], g);
				}
			} while((z += 8) < 640);
			
			y += step;
		}
		
		display.showFrame(layer);
	}
	
	/**
	 * Incremental repaint for modes 0 and 1: a cell is redrawn when its word differs from prevRow,
	 * when attrChangedA is set and bit 13 is set, when attrChangedB is set and bit 15 is set, or
	 * when prevDirty is set for the word's low ten bits; its 2-bit graphics are redrawn first.
	 */
	final void renderSpriteLine() {
		int q = doubleRes? 0 : (1 << (7+7));
		
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		display.setCell(8, lineSpan, redraw);
		
		int a, b, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, row = 0, bit_c2;		
		for(a = 0; a < fullRows; a++) {
			for(z = 0; z < 80; z++) {
				b = pixelRow[w];
				
				bit_c2 = (b & 0x8000) == 0x8000? 1 : 0;
				if(b != prevRow[w] || (attrChangedA && (b & 0x2000) == 0x2000) || (bit_c2 == 1 && attrChangedB) || prevDirty[b & 0x3FF]) {
					int vy = y + (z * 8);
					
					fillTileRow(vy, step, v + z);
					
					if((((b & 0x4000) == q) ^ (h && bit_c2 == 1))) {
						drawTileSide(vy, step, b, defaultColors[b >>> 20], g);
					} else {
						drawTileFast(vy, step, b, defaultColors[b >>> 20], g);
					}					
					display.updateCell(z * 8, row);
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
			row += lineSpan;
		}
		
		display.showUpdate(layer);
	}

	/**
	 * Incremental form of renderMixedLine with the same change test.
	 */
	final void renderWindowLine() {
		int q = doubleRes? 0 : (1 << (7+7));
				
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		display.setCell(8, lineSpan, redraw);
		
		int a, b, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, row = 0, bit_c2;		
		for(a = 0; a < fullRows; a++) {
			for(z = 0; z < 80; z++) {
				b = pixelRow[w];
				
				bit_c2 = (b & 0x8000) == 0x8000? 1 : 0;
				if(b != prevRow[w] || (attrChangedA && (b & 0x2000) == 0x2000) || (bit_c2 == 1 && attrChangedB) || prevDirty[b & 0x3FF]) {
					int c1, c2;
					int vy = y + (z * 8);
										
					if((((b & 0x4000) == q) ^ (h && bit_c2 == 1))) {
						c1 = defaultColors[b >>> 20];
						c2 = bgColor;
					} else {
						c1 = bgColor;
						c2 = defaultColors[b >>> 20];
					}
					
					fillTileBlend(vy, step, v + z, c1, c2);
					drawTileFast(vy, step, b, c2, g);
					display.updateCell(z * 8, row);
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
			row += lineSpan;
		}
		
		display.showUpdate(layer);
	}
	
	/**
	 * Incremental form of renderScaledLine with the same change test.
	 */
	final void renderOverlayLine() {
		int q = doubleRes? 0 : (1 << (7+7));
		
		final boolean g = paletteEnable[phase];
		final boolean h = attrPattern[phase];
		
		display.setCell(8, lineSpan, redraw);
		
		int a, b, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, row = 0, bit_c2;		
		for(a = 0; a < fullRows; a++) {
			for(z = 0; z < 80; z++) {
				b = pixelRow[w];
				
				bit_c2 = (b & 0x8000) == 0x8000? 1 : 0;
				if(b != prevRow[w] || (attrChangedA && (b & 0x2000) == 0x2000) || (bit_c2 == 1 && attrChangedB) || prevDirty[b & 0x3FF]) {
					int vy = y + (z * 8);
					fillTileBlend(vy, step, v + z, backdropColor, bgColor);
					
					if((((b & 0x4000) == q) ^ (h && bit_c2 == 1))) {
						drawTileSide(vy, step, b, defaultColors[b >>> 20], g);
					} else {
						drawTileFast(vy, step, b, defaultColors[b >>> 20], g);
					}					
					display.updateCell(z * 8, row);
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
			row += lineSpan;
		}
		
		display.showUpdate(layer);
	}
		
	final void renderSkipLine() {
		// Double resolution outside render mode 2 shows colour 7 over the whole screen; otherwise
		// bit 23 is cleared on pixelRow entries 0 to rows - 1 after painting.
		if(renderMode != 2 && doubleRes) {
			fillScreen(defaultColors[7]);
			return;
		}
		
		int a, rows = 400 - partialCols;
		if(rows < 400) fillRect(rows, partialCols, backdropColor);
		fillRowPixels(rows * 640);
				
		for(a = 0; a < rows; a++) pixelRow[a] &= 0x7FFFFF;
		display.showFrame(layer);
	}
	
	final void renderBlendLine() {
		// Clear bits take bgColor; set bits take the backdrop in render mode 2 and colour 7
		// otherwise. This variant has no double-resolution early return.
		int c2 = renderMode == 2? backdropColor : defaultColors[7];
		
		int a, rows = 400 - partialCols;
		if(rows < 400) fillRect(rows, partialCols, backdropColor);
		
		fillTileColumns(rows * 640, bgColor, c2);
		for(a = 0; a < rows; a++) pixelRow[a] &= 0x7FFFFF;
		display.showFrame(layer);
	}
	
	final void renderFadeLine() {
		if(renderMode != 2 && doubleRes) {
			fillScreen(defaultColors[7]);
			return;
		}
		
		int a, rows = 400 - partialCols;
		if(rows < 400) fillRect(rows, partialCols, backdropColor);
			
		fillTileColumns(rows * 640, backdropColor, bgColor);
		for(a = 0; a < rows; a++) pixelRow[a] &= 0x7FFFFF;
		display.showFrame(layer);
	}
	
	final void renderClearLine() {
		// Repaints only cells flagged by markAndStep, clearing each flag; rows step by lineSpan
		// screen lines, so display.updateCell gets the screen line a. In double resolution outside
		// render mode 2 it returns before painting or calling showUpdate.
		if(renderMode != 2 && doubleRes) return;
		display.setCell(8, lineSpan, redraw);
				
		int a, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, rows = 400 - partialCols;		
		for(a = 0; a < rows; a += lineSpan) {
			for(z = 0; z < 640; z += 8) {
				if((pixelRow[w] & 0x800000) == 0x800000) {
					fillTileRow(y + z, step, v + (z >>> 3));					
					display.updateCell(z, a);
					pixelRow[w] &= 0x7FFFFF;
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
		}
		display.showUpdate(layer);
	}
	
	final void renderClearBlend() {
		// Same walk as renderClearLine with 1-bit graphics in bgColor and this mode's second
		// colour, and no early return.
		int c2 = renderMode == 2? backdropColor : defaultColors[7];
		display.setCell(8, lineSpan, redraw);
		
		int a, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, rows = 400 - partialCols;		
		for(a = 0; a < rows; a += lineSpan) {
			for(z = 0; z < 640; z += 8) {
				if((pixelRow[w] & 0x800000) == 0x800000) {
					fillTileBlend(y + z, step, v + (z >>> 3), bgColor, c2);
					display.updateCell(z, a);
					pixelRow[w] &= 0x7FFFFF;
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
		}
		display.showUpdate(layer);
	}
	
	final void renderClearFade() {
		if(renderMode != 2 && doubleRes) return;
		display.setCell(8, lineSpan, redraw);
				
		int a, z;
		int step = 640 * lineSpan;
		int cellStep = 40 * lineSpan;
		
		int y = 0, w = 0, v = 0, rows = 400 - partialCols;		
		for(a = 0; a < rows; a += lineSpan) {
			for(z = 0; z < 640; z += 8) {
				if((pixelRow[w] & 0x800000) == 0x800000) {
					fillTileBlend(y + z, step, v + (z >>> 3), backdropColor, bgColor);					
					display.updateCell(z, a);
					pixelRow[w] &= 0x7FFFFF;
				}
				
				w++;				
			}
			
			y += step;
			v += cellStep;
		}
		display.showUpdate(layer);
	}
	
	// Each source byte holds four 2-bit colour indices, each drawn as a 2x2 block.
	private void fillRowPixels(int in) {
		// Reads 80 bytes per pair of screen lines: x runs 0 to 632 in steps of 8, then adding 648
		// lands on the next pair at 1280 while y moves to that pair's last cell. With partialCols
		// 0, in is 256000 and 200 pairs are drawn.
		int x = 0, y = 632, b, a = 0, d = in;
		do {
			b = videoRam[a++];					
			lineBuf[x + 1] = lineBuf[x + 1 + 640] = lineBuf[x] = lineBuf[x + 640] = activeColors[b >>> 6 & 3];
			lineBuf[x + 2 + 1] = lineBuf[x + 2 + 1 + 640] = lineBuf[x + 2] = lineBuf[x + 2 + 640] = activeColors[b >>> 4 & 3];
			lineBuf[x + 4 + 1] = lineBuf[x + 4 + 1 + 640] = lineBuf[x + 4] = lineBuf[x + 4 + 640] = activeColors[b >>> 2 & 3];
			lineBuf[x + 6 + 1] = lineBuf[x + 6 + 1 + 640] = lineBuf[x + 6] = lineBuf[x + 6 + 640] = activeColors[b & 3];
			if(x < y) {
				x += 8;
				continue;
			}
			// end of a doubled line: skip the second line
			if((x += 648) >= d) break;
			y += (640 * 2);
		} while(true);
	}
	
	private void fillTileRow(int x, int s, int a) {
		// Draws one 8-pixel-wide cell column: each byte covers two screen lines and the index
		// steps 80 bytes per pair until s pixels, lineSpan lines, are covered; with lineSpan 16 it
		// reads 8 bytes.
		int b, d = x + s;
		do {
			b = videoRam[a];
			lineBuf[x + 1] = lineBuf[x + 1 + 640] = lineBuf[x] = lineBuf[x + 640] = activeColors[b >>> 6 & 3];
			lineBuf[x + 2 + 1] = lineBuf[x + 2 + 1 + 640] = lineBuf[x + 2] = lineBuf[x + 2 + 640] = activeColors[b >>> 4 & 3];
			lineBuf[x + 4 + 1] = lineBuf[x + 4 + 1 + 640] = lineBuf[x + 4] = lineBuf[x + 4 + 640] = activeColors[b >>> 2 & 3];
			lineBuf[x + 6 + 1] = lineBuf[x + 6 + 1 + 640] = lineBuf[x + 6] = lineBuf[x + 6 + 640] = activeColors[b & 3];
			
			x += (640 * 2);
			if(x >= d) break;
			a += 80;
		} while(true);
	}
	
	// One bit per pixel: clear bits take c1, set bits c2; each row is doubled.
	private void fillTileColumns(int in, int c1, int c2) {
		// Same traversal as fillRowPixels, but each byte gives eight pixels, most significant bit
		// leftmost.
		int x = 0, y = 632, b, d = in, a = 0;
		do {
			b = videoRam[a++];
			lineBuf[x + 640] = lineBuf[x] = (b & 0x80) == 0? c1 : c2;
			lineBuf[x + 1] = lineBuf[x + 640 + 1] = (b & 0x40) == 0? c1 : c2;
			lineBuf[x + 2] = lineBuf[x + 640 + 2] = (b & 0x20) == 0? c1 : c2;
			lineBuf[x + 3] = lineBuf[x + 640 + 3] = (b & 0x10) == 0? c1 : c2;
			lineBuf[x + 4] = lineBuf[x + 640 + 4] = (b & 0x08) == 0? c1 : c2;
			lineBuf[x + 5] = lineBuf[x + 640 + 5] = (b & 0x04) == 0? c1 : c2;
			lineBuf[x + 6] = lineBuf[x + 640 + 6] = (b & 0x02) == 0? c1 : c2;
			lineBuf[x + 7] = lineBuf[x + 640 + 7] = (b & 0x01) == 0? c1 : c2;
			
			if(x < y) {
				x += 8;
				continue;
			}

			if((x += 648) >= d) break;
			y += (640 * 2);
		} while(true);
	}
	
	private void fillTileBlend(int x, int s, int a, int c1, int c2) {
		// One-cell column of the 1-bit layer, walked like fillTileRow.
		int b, d = x + s;
		do {
			b = videoRam[a];
			lineBuf[x + 640] = lineBuf[x] = (b & 0x80) == 0? c1 : c2;
			lineBuf[x + 1] = lineBuf[x + 1 + 640] = (b & 0x40) == 0? c1 : c2;
			lineBuf[x + 2] = lineBuf[x + 2 + 640] = (b & 0x20) == 0? c1 : c2;
			lineBuf[x + 3] = lineBuf[x + 3 + 640] = (b & 0x10) == 0? c1 : c2;
			lineBuf[x + 4] = lineBuf[x + 4 + 640] = (b & 0x08) == 0? c1 : c2;
			lineBuf[x + 5] = lineBuf[x + 5 + 640] = (b & 0x04) == 0? c1 : c2;
			lineBuf[x + 6] = lineBuf[x + 6 + 640] = (b & 0x02) == 0? c1 : c2;
			lineBuf[x + 7] = lineBuf[x + 7 + 640] = (b & 0x01) == 0? c1 : c2;
			
			x += (640 * 2);
			if(x >= d) break;
			a += 80;
		} while(true);
	}
	
	void renderRow(int line, int offset) {	
		int bg;
		int addr;
		int p;
		int i, s, c;
		
		// Odd rows under interlaceSkip become 0x1000 cells with no fetch, no buffer swap and no
		// scanPtr advance.
		if((line & 1) == 1 && interlaceSkip) {
			for(i = 0; i < 80; i++) pixelRow[offset + i] = 0x1000;
			return;
		}
				
		// Two buffer sets alternate by row; a row skipped through skipLines keeps whatever was
		// last fetched into the set chosen now.
		lineCodes = lineCodeBuf[bufferSel];
		lineAttrs = lineAttrBuf[bufferSel];
		lineFlags = lineFlagBuf[bufferSel];
		bufferSel ^= 1;
		
		// With spriteLimit above 0, each row's 80 codes are followed in memory by spriteLimit
		// pairs of column and attribute; reads wrap from scrollEnd to scrollStart.
		if(spriteLimit > 0) { 
			if(skipLines > 0) {
				skipLines--;
				prevAttr = savedAttr[bufferSel];
			} else {
				addr = scanPtr >= scrollEnd? scrollStart : scanPtr; 
				for(i = 0; i < 80; i++) {
					lineFlags[i] = false;
					lineCodes[i] = vram[addr | vramBase];
					if((++addr) == scrollEnd) addr = scrollStart;
				}
				
				// attribute list: column of change followed by the attribute value
				c = 0;
				// Attributes are consumed by scanning columns left to right, so the s-th flagged
				// column takes lineAttrs[s]; a column listed twice sets one flag for two reads,
				// shifting later values one column over.
				for(i = 0; i < spriteLimit; i++) {
					c = vram[addr | vramBase] & 0x7F;
					lineFlags[c] = true;
					if((++addr) == scrollEnd) addr = scrollStart;
					lineAttrs[i] = vram[addr | vramBase];
					if((++addr) == scrollEnd) addr = scrollStart;
				}

				// Entry 127 records whether the last pair's column byte lies in 0x60 to 0x6F; that
				// pair's attribute then controls skipping or blanking below.
				lineFlags[127] = (c & 0x70) == 0x60;
				scanPtr = addr;
			}
			
			if(blankLines > 0) {
				blankLines--;
				bg = renderMode == 2? 0x1000 : 0x701000;
				for(i = 0; i < 80; i++) pixelRow[offset + i] = bg;
			} else {
				// The attribute carried from the previous row sets the starting state; bit 8
				// disables both hCycleCount and the dim offset.
				if((prevAttr & 0x100) == 0) {
					bg = prevAttr | hCycleCount;
					p = dimOffset;
				} else {
					bg = prevAttr;
					p = 0;
				}
				
				s = 0;
				if(renderMode == 2) {
					if(colorBits == 0) {
						for(i = 0; i < 80; i++) {
							if(lineFlags[i]) {
								c = lineAttrs[s++];
								// An attribute with bit 3 clear replaces bits 12-17 from its bits
								// 0-2 and 4-5; with bit 3 set its bits 5-7 become colour bits
								// 20-22, so 0xA8 selects colour 5, and bit 4 picks between the dim
								// path and bit 8.
								if((c & 0x08) == 0) {
									bg = bg & 0x700380 | (c & 0x37) << 12;
								} else if((c & 0x10) == 0) {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | 0x100;
									p = 0;
								}
							}
								
							if(lineCodes[i] < 0x80) {
								pixelRow[offset + i] = bg | lineCodes[i];
							} else {
								pixelRow[offset + i] = (bg | lineCodes[i]) + p;
							}
						}								
					} else {
						// With colorBits set, bit 7 of a bit-3-clear attribute chooses dim or bit
						// 8, bit 9 is dropped from the kept bits, and every cell word gets bits
						// 20-22 set.
						for(i = 0; i < 80; i++) {
							if(lineFlags[i]) {
								c = lineAttrs[s++];
								if((c & 0x08) == 0) {
									if((c & 0x80) == 0) {
										bg = bg & 0x700280 | (c & 0x37) << 12;
										p = dimOffset;
									} else {
										bg = bg & 0x700280 | (c & 0x37) << 12 | 0x100;
										p = 0;
									}
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								}
							}
								
							if(lineCodes[i] < 0x80) {
								pixelRow[offset + i] = bg | lineCodes[i] | 0x700000;
							} else {
								pixelRow[offset + i] = (bg | lineCodes[i] | 0x700000) + p;
							}
						}	
					}
				} else {
					// Outside render mode 2 each attribute rebuilds bg with colour bits 20-22 set,
					// bits 12-17 from the attribute, and bit 7 choosing dim or bit 8.
					for(i = 0; i < 80; i++) {
						if(lineFlags[i]) {
							c = lineAttrs[s++];
							if((c & 0x80) == 0) {
								bg = (c & 0x37) << 12 | 0x700000 | hCycleCount;
								p = dimOffset;
							} else {
								bg = (c & 0x37) << 12 | 0x700100;
								p = 0;
							}
						}
							
						if(lineCodes[i] < 0x80) {
							pixelRow[offset + i] = bg | lineCodes[i];
						} else {
							pixelRow[offset + i] = (bg | lineCodes[i]) + p;
						}
					}								
				}
				
				// Only bits 20-22, 12-14 and 8 carry to the next row; bits 16-17 and hCycleCount
				// do not, and hCycleCount is reapplied from its current value.
				savedAttr[bufferSel] = prevAttr = bg & 0x707100;
			}

			// Bit 15 marks the cursor cell for the painters' blink test, even on blanked or
			// skipped rows.
			if(line == cursorLine) pixelRow[offset + cursorCol] |= 0x8000;
						
			if(lineFlags[127]) {			
				c = lineAttrs[spriteLimit - 1];
				i = lineTotal - line - 1;							
				if((c & 1) == 1) skipLines = i;
				if((c & 2) == 2) blankLines = i == 0? lineTotal : i;
			}
			
			return;
		}
		
		addr = scanPtr >= scrollEnd? scrollStart : scanPtr;
		
		for(i = 0; i < 80; i++) {
			lineCodes[i] = vram[addr | vramBase];
			if((++addr) == scrollEnd) addr = scrollStart;
		}
		
		scanPtr = addr;
				
		// Without attributes all cells share colour bits 20-22 and the current hCycleCount.
		bg = 0x700000 | hCycleCount;
		for(i = 0; i < 80; i++) {
			if(lineCodes[i] < 0x80) {
				pixelRow[offset + i] = bg | lineCodes[i];
			} else {
				pixelRow[offset + i] = (bg | lineCodes[i]) + dimOffset;
			}
		}
						
		if(line == cursorLine) pixelRow[offset + cursorCol] |= 0x8000;
	}
	
	// Double-width variant: every even code fills two adjacent cells.
	void renderRowAlt(int line, int offset) {	
		int bg;
		int addr;
		int p;
		int i, s, c, px;
		
		if((line & 1) == 1 && interlaceSkip) {
			for(i = 0; i < 80; i++) {
				pixelRow[offset + i] = 0x1000;
			}
			return;
		}
		
		lineCodes = lineCodeBuf[bufferSel];
		lineAttrs = lineAttrBuf[bufferSel];
		lineFlags = lineFlagBuf[bufferSel];
		bufferSel ^= 1;
		
		if(spriteLimit > 0) { 
			if(skipLines > 0) {
				skipLines--;
				prevAttr = savedAttr[bufferSel];
			} else {
				addr = scanPtr >= scrollEnd? scrollStart : scanPtr; 
				for(i = 0; i < 80; i++) {
					lineFlags[i] = false;
					lineCodes[i] = vram[addr | vramBase];
					if((++addr) == scrollEnd) addr = scrollStart;
				}
				
				c = 0;
				for(i = 0; i < spriteLimit; i++) {
					c = vram[addr | vramBase] & 0x7F;
					lineFlags[c] = true;
					if((++addr) == scrollEnd) addr = scrollStart;
					lineAttrs[i] = vram[addr | vramBase];
					if((++addr) == scrollEnd) addr = scrollStart;
				}

				lineFlags[127] = (c & 0x70) == 0x60;
				scanPtr = addr;
			}
			
			if(blankLines > 0) {
				blankLines--;
				bg = renderMode == 2? 0x1000 : 0x701000;
				for(i = 0; i < 80; i++) pixelRow[offset + i] = bg;
			} else {
				if((prevAttr & 0x100) == 0) {
					bg = prevAttr | hCycleCount;
					p = dimOffset;
				} else {
					bg = prevAttr;
					p = 0;
				}
				
				s = 0;
				if(renderMode == 2) {
					if(colorBits == 0) {
						for(i = 0; i < 80; i++) {
							if(lineFlags[i]) {
								c = lineAttrs[s++];
								if((c & 0x08) == 0) {
									bg = bg & 0x700380 | (c & 0x37) << 12;
								} else if((c & 0x10) == 0) {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | 0x100;
									p = 0;
								}
							}
								
							if(lineCodes[i] < 0x80) {
								px = bg | lineCodes[i] | 0x400;
							} else {	
								px = (bg | lineCodes[i] | 0x400) + p;
							}
							// The left cell has bit 10 set, and adding 0x400 carries it into bit
							// 11 for the right cell: code 0x41 gives low bits 0x441 on the left
							// and 0x841 on the right.
							pixelRow[offset + i] = px;
							pixelRow[offset + i + 1] = px + 0x400;
							
							// The odd column's flag is checked after the pair is written, so its
							// attribute takes effect from the next pair.
							if(lineFlags[++i]) {
								c = lineAttrs[s++];
								if((c & 0x08) == 0) {
									bg = bg & 0x700380 | (c & 0x37) << 12;
								} else if((c & 0x10) == 0) {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | 0x100;
									p = 0;
								}
							}
						}								
					} else {
						for(i = 0; i < 80; i++) {
							if(lineFlags[i]) {
								c = lineAttrs[s++];
								if((c & 0x08) == 0) {
									if((c & 0x80) == 0) {
										bg = bg & 0x700280 | (c & 0x37) << 12;
										p = dimOffset;
									} else {
										bg = bg & 0x700280 | (c & 0x37) << 12 | 0x100;
										p = 0;
									}
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								}
							}
																
							if(lineCodes[i] < 0x80) {
								px = bg | lineCodes[i] | 0x700400;
							} else {	
								px = (bg | lineCodes[i] | 0x700400) + p;
							}
							pixelRow[offset + i] = px;
							pixelRow[offset + i + 1] = px + 0x400;
							
							if(lineFlags[++i]) {
								c = lineAttrs[s++];
								if((c & 0x08) == 0) {
									if((c & 0x80) == 0) {
										bg = bg & 0x700280 | (c & 0x37) << 12;
										p = dimOffset;
									} else {
										bg = bg & 0x700280 | (c & 0x37) << 12 | 0x100;
										p = 0;
									}
								} else {
									bg = bg & 0x37000 | (c & 0xE0) << 15 | hCycleCount;
									p = dimOffset;
								}
							}
						}
					}
				} else {
					for(i = 0; i < 80; i++) {
						if(lineFlags[i]) {
							c = lineAttrs[s++];
							if((c & 0x80) == 0) {
								bg = (c & 0x37) << 12 | 0x700000 | hCycleCount;
								p = dimOffset;
							} else {
								bg = (c & 0x37) << 12 | 0x700100;
								p = 0;
							}
						}
							
						if(lineCodes[i] < 0x80) {
							px = bg | lineCodes[i] | 0x400;
						} else {	
							px = (bg | lineCodes[i] | 0x400) + p;
						}
						pixelRow[offset + i] = px;
						pixelRow[offset + i + 1] = px + 0x400;
						
						if(lineFlags[++i]) {
							c = lineAttrs[s++];
							if((c & 0x80) == 0) {
								bg = (c & 0x37) << 12 | 0x700000 | hCycleCount;
								p = dimOffset;
							} else {
								bg = (c & 0x37) << 12 | 0x700100;
								p = 0;
							}
						}
					}								
				}
				
				savedAttr[bufferSel] = prevAttr = bg & 0x707100;
			}

			// The cursor is drawn only at an even column, covering both halves of the pair.
			if(line == cursorLine && (cursorCol & 1) == 0) {
				pixelRow[offset + cursorCol] |= 0x8000;
				pixelRow[offset + cursorCol + 1] |= 0x8000;
			}
						
			if(lineFlags[127]) {			
				c = lineAttrs[spriteLimit - 1];
				i = lineTotal - line - 1;							
				if((c & 1) == 1) skipLines = i;
				if((c & 2) == 2) blankLines = i == 0? lineTotal : i;
			}
			
			return;
		}
		
		addr = scanPtr >= scrollEnd? scrollStart : scanPtr;
		
		for(i = 0; i < 80; i++) {
			lineCodes[i] = vram[addr | vramBase];
			if((++addr) == scrollEnd) addr = scrollStart;
		}
		
		scanPtr = addr;
				
		bg = 0x700000 | hCycleCount;
		// Codes at odd columns are fetched but only even ones are drawn.
		for(i = 0; i < 80; i += 2) {
			if(lineCodes[i] < 0x80) {
				px = bg | lineCodes[i] | 0x400;
			} else {	
				px = (bg | lineCodes[i] | 0x400) + dimOffset;
			}
			pixelRow[offset + i] = px;
			pixelRow[offset + i + 1] = px + 0x400;
		}
		
		if(line == cursorLine && (cursorCol & 1) == 0) {
			pixelRow[offset + cursorCol] |= 0x8000;
			pixelRow[offset + cursorCol + 1] |= 0x8000;
		}
	}
	
	void resetBackdrop(int in) {
		// Colour tables are rebuilt after the base reset so they follow the new defaultColors.
		super.resetBackdrop(in);
		resetColors();
	}
	
	void resetColors() {
		// Table 0 takes colours 0, 2 and 4 and table 1 colours 1, 3 and 5; updateRowMode fills
		// entry 3 with bgColor.
		colorTable[0][0] = defaultColors[0];
		colorTable[0][1] = defaultColors[2];
		colorTable[0][2] = defaultColors[4];
		colorTable[1][0] = defaultColors[1];
		colorTable[1][1] = defaultColors[3];
		colorTable[1][2] = defaultColors[5];
		updateRowMode();
	}
	
	public final int setDisplayFlags(int mask) {
		// Bit 0 switches the display; updateDim zeroes the offsets when it is off, and the result
		// is returned as 0 or 1.
		displayOn = (mask & 0x01) == 0x01;
		updateDim();
		return getDisplayFlags();
	}
	
	public final int getDisplayFlags() {
		return displayOn?  0x01 : 0x00;
	}
}

/*
 * Drives a colour LCD renderer on top of ScreenRenderer. It handles the control register, palette
 * writes and per-dot timing, and maps pixel positions to cycle offsets. A video-mode mask and a
 * colour scheme choose the VRAM table, the timing constants and the thresholds. Palette writes go
 * through per-slot green, red and blue level indices into colour tables, and selectPalettes points
 * the bg, sprite and default palettes at those tables. advanceDots steps through dotTable
 * segments, renders rows on line events, and at the end of the frame resets its counters and may
 * refresh the display.
 */
package hal8999.j80.render;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;

public final class ColorLcd extends ScreenRenderer {
	/**
	 * Both tables are kept so applyVideoMode can swap vram between them when extendedMemory
	 * changes.
	 */
	private int[] normalTable;
	private int[] extendedTable;
	/**
	 * Holds only bits 0x6C. Bit 0x40 drives energyGate and bit 0x20 drives lcdEnabled.
	 */
	private int lcdcValue;
	/**
	 * setColorMode sets both, and colorEnable picks one of them into scanlineCycles.
	 */
	private int hBlankCyc3;
	private int hBlankCycLong;
	/**
	 * In every scheme negOneCyc is lateOffset + 384 and zeroCyc is baseOffset + 384, so a pending
	 * carry moves the mapped result one 384 line on.
	 */
	private int zeroCyc;
	private int negOneCyc;
	private int baseOffset;
	private int lateOffset;
	/**
	 * The active thresholds are copied from the Normal or Alt pair by onStateChanged.
	 */
	private int oamThreshold;
	private int oamThresholdNormal;
	private int oamThresholdAlt;
	private int bgThreshold;
	private int bgThresholdNormal;
	private int bgThresholdAlt;
	/**
	 * Starts at -1, so the first reset with any other value runs setColorMode.
	 */
	private int colorSchemeId = -1;
	private boolean timingVariant;
	private int lineCycle;
	private boolean useRgbPalette;
	private boolean lcdEnabled;
	private boolean extendedColors;
	/**
	 * Nine slots each: 0-7 are palette groups and slot 8 is the extra backdrop slot.
	 */
	private int[] greenLevels;
	private int[] redLevels;
	private int[] blueLevels;
	private int[] greenIndex;
	private int[] redIndex;
	private int[] blueIndex;
	/**
	 * Per-slot presence bits: bit 2 green, bit 1 red, bit 0 blue, each set when that channel's
	 * index is non-zero.
	 */
	private int[] colorBits;
	private int[] channelColors;
	private int[] basicColors;
	private int[] rgbPalette;
	private int[] monoPalette;
	private boolean energyGate;
	private boolean enhancedModel;
	private boolean extendedMemory;

	/**
	 * Order matters here: super must assign vram before normalTable copies it, and reset runs last
	 * so setColorMode, palettes and timing see the loaded presets. clockSpeed is passed to reset
	 * as the colour scheme id.
	 */
	public ColorLcd(Config config, ScanMask host, int[][] tables, int[] gvram) {
		super(config, tables[0], gvram);
		this.host = host;
		normalTable = this.vram;
		extendedTable = tables[1];
		applyVideoMode(config.modeMask);
		greenLevels = new int[9];
		redLevels = new int[9];
		blueLevels = new int[9];
		greenIndex = new int[9];
		redIndex = new int[9];
		blueIndex = new int[9];
		colorBits = new int[9];
		channelColors = new int[9];
		basicColors = new int[9];
		rgbPalette = new int[9];
		monoPalette = new int[9];
		this.colorMode = config.screenModes.selectedValue;
		loadPresetFile(0, config.crtFiles[0]);
		loadPresetFile(1, config.crtFiles[1]);
		reset(config.clockSpeed);
	}

	/**
	 * setColorMode only reruns when the scheme changes. vramBase is set again after initState for
	 * extended memory.
	 */
	public final void reset(int modeFlags) {
		if (modeFlags != this.colorSchemeId) {
			setColorMode(modeFlags);
		}
		initState();

		if (this.extendedMemory) {
			this.vramBase = 61440;
		}
		// 44 is 0x2C and 12 is 0x0C. Both leave bit 0x40 clear, which matches energyGate false.
		// Bit 0x20 is set only for enhancedModel, which matches lcdEnabled.
		this.lcdcValue = (this.enhancedModel ? 44 : 12);
		this.energyGate = false;
		this.lcdEnabled = this.enhancedModel;
		this.extendedColors = this.enhancedModel;
		selectPalettes();
		updateAdjustments();
		onStateChanged();

		super.markAllDirty(-2147483648);
	}

	/**
	 * Writes that change nothing after masking return early. For example, 0x7F masks to 0x6C,
	 * which sets both energyGate and lcdEnabled.
	 */
	public final void writeLcdc(int value) {
		value &= 0x6C;

		if (value == this.lcdcValue) {
			return;
		}

		this.lcdcValue = value;
		boolean energyGate;
		// Only a change of bit 6 counts, and turning it on clears frozen.
		if ((energyGate = ((this.lcdcValue & 0x40) == 64)) ^ this.energyGate) {
			this.energyGate = energyGate;
			if (energyGate) {
				this.frozen = false;
			}
		}
		this.lcdEnabled = ((this.lcdcValue & 0x20) == 32);
		updateAdjustments();
	}

	/**
	 * With lcdEnabled, the value's top bits choose the channel. Group 0 tests 0xC0, so 0x80 and
	 * 0xC0 send the write to slot 8. Other groups test only 0x40, so bit 7 is ignored there. The
	 * recomputed colour is pushed to every palette entry mapped to that slot, and a redraw is
	 * marked only if something changed.
	 */
	public final void setPaletteEntry(int groupId, int rgbMask) {

		if (this.lcdEnabled) {
			int mask = (groupId == 0) ? 192 : 64;
			switch (rgbMask & mask) {
				case 0x80:
					// Falls through to case 0, so the write lands in slot 8.
					groupId = 8;
				case 0:
					// Example: group 0 with 0x9D masks to 0x80, so it goes to slot 8 with red
					// index (157>>>3)&7 = 3 and blue index 157&7 = 5. The green bit of colorBits
					// is kept.
					this.colorBits[groupId] = this.colorBits[groupId] & 4 | (((this.redIndex[groupId] = rgbMask >>> 3 & 0x7) == 0) ? 0 : 2) | (((this.blueIndex[groupId] = rgbMask & 0x7) == 0) ? 0 : 1);
					break;
				case 0xC0:
					groupId = 8;
				case 64:
					// Sets the green index from the low three bits and keeps the red and blue
					// presence bits.
					this.colorBits[groupId] = this.colorBits[groupId] & 3 | (((this.greenIndex[groupId] = rgbMask & 0x7) == 0) ? 0 : 4);
					break;
				default:
					break;
			}
			// Without extended colours only the indices are recorded, and no redraw is triggered.
			if (!this.extendedColors) {
				return;
			}
			if (this.useRgbPalette) {
				int color = this.greenLevels[this.greenIndex[groupId]] | this.redLevels[this.redIndex[groupId]] | this.blueLevels[this.blueIndex[groupId]];
				boolean bool = (color != this.channelColors[groupId]) ? true : false;
				if (bool) {
					this.channelColors[groupId] = color;
				}
				// Slot 8 is never a paletteIndex value set by this path, so it is only stored in
				// the channel table and not pushed into pal.
				if (groupId < 8) {
					bool = ((applyToEntries(groupId, color)) || bool);
				}
				if (!bool) {
					return;
				}
			} else {
				int color = this.userColors[this.colorBits[groupId]];
				boolean bool = (color != this.basicColors[groupId]) ? true : false;
				if (bool) {
					this.basicColors[groupId] = color;
				}
				if (groupId < 8) {
					bool = ((applyToEntries(groupId, color)) || bool);
				}
				if (!bool) {
					return;
				}
			}
		} else {
			// With the LCD off, the write is a 3-bit colour number, and each set bit turns its
			// channel fully on at level 7.
			rgbMask &= 0x7;
			if (this.extendedColors) {
				this.paletteIndex[groupId] = rgbMask;
				this.colorBits[groupId] = rgbMask;
				this.greenIndex[groupId] = ((rgbMask & 0x4) == 0) ? 0 : 7;
				this.redIndex[groupId] = ((rgbMask & 0x2) == 0) ? 0 : 7;
				this.blueIndex[groupId] = ((rgbMask & 0x1) == 0) ? 0 : 7;
				if (this.useRgbPalette) {
					int color = this.greenLevels[this.greenIndex[groupId]] | this.redLevels[this.redIndex[groupId]] | this.blueLevels[this.blueIndex[groupId]];
					boolean bool = (color != this.channelColors[groupId]) ? true : false;
					if (bool) {
						this.channelColors[groupId] = color;
					}
					// Entries whose paletteIndex equals the colour number get channelColors at
					// that number, not at groupId.
					if (!applyToEntries(rgbMask, this.channelColors[rgbMask]) && !bool) {
						return;
					}
				} else {
					int color = this.userColors[rgbMask];
					boolean bool = (color != this.basicColors[groupId]) ? true : false;
					if (bool) {
						this.basicColors[groupId] = color;
					}
					if (!applyToEntries(rgbMask, this.basicColors[rgbMask]) && !bool) {
						return;
					}
				}
			} else {
				// Returns early when the entry already holds this colour number, so no redraw is
				// made.
				if (rgbMask == this.paletteIndex[groupId]) {
					return;
				}
				this.paletteIndex[groupId] = rgbMask;
				if (this.useRgbPalette) {
					this.paletteColors[groupId] = this.rgbPalette[rgbMask];
				} else {
					this.paletteColors[groupId] = this.userColors[rgbMask];
				}
			}
		}
		updateRenderState();
		markAllDirty(-2147483648);
	}

	/**
	 * Updates each of the 8 palette entries that maps to index but holds a different colour.
	 * Returns true if any entry was changed.
	 */
	private boolean applyToEntries(int index, int color) {
		boolean bool = false;
		for (int i = 0; i < 8; i++) {
			if (this.paletteIndex[i] != index || color == this.paletteColors[i]) {
				continue;
			}
			this.paletteColors[i] = color;
			bool = true;
		}
		return bool;
	}

	/**
	 * Does nothing while energyGate is set or when already frozen. Setting bit 0x40 through
	 * writeLcdc clears frozen.
	 */
	public final void freeze() {
		if (this.energyGate) {
			return;
		}
		if (this.frozen) {
			return;
		}
		this.frozen = true;

		updateAdjustments();
	}

	final void updateRenderState() {
		int controlMask;
		// Video modes 0 and 1 always use bits 3-1 set in the control mask, so only bit 0 of
		// emphasisBits counts there.
		if (this.renderMode2 < 2) {
			controlMask = this.emphasisBits & 1 | 0xE;
			this.tintActive = false;
			this.blankLines = (this.bitMask == 0);
			this.channelMask = this.bitMask;
			this.backdropColor = this.defaultColors[0];
			// -114689 is ~0x1C000 and clears the three border bits, controlWord bits 16-14.
			this.controlWord &= -114689;
		} else {
			controlMask = this.emphasisBits;
			if (this.usesPaletteMap) {
				this.tintActive = true;
				// A set control bit hides its channel: bit 3 clears red (0xFF0000), bit 2 green,
				// bit 1 blue. The result is then limited to bitMask.
				this.channelMask = ((((controlMask & 0x8) == 0) ? 16711680 : 0) | (((controlMask & 0x4) == 0) ? 65280 : 0) | (((controlMask & 0x2) == 0) ? 255 : 0));
				this.channelMask &= this.bitMask;
				this.blankLines = (this.channelMask == 0);
			} else {
				this.tintActive = false;
				this.blankLines = false;
				this.channelMask = this.bitMask;
			}
			if (this.extendedColors) {
				if (this.colorMode == 0) {
					if (this.lcdEnabled) {
						this.backdropColor = this.bgPalette[8];
						// 114688 is 0x1C000; this sets the border bits.
						this.controlWord |= 114688;
					} else {
						int paletteIndex = this.paletteBank;
						this.backdropColor = this.defaultColors[paletteIndex];
						this.controlWord |= 114688;
					}
				} else {
					this.backdropColor = this.defaultColors[0];
				}
			} else if (this.colorMode == 0) {
				int paletteIndex = this.paletteBank;
				this.backdropColor = this.defaultColors[paletteIndex];
				// The border palette index is stored in controlWord bits 16-14.
				this.controlWord = (this.controlWord & -114689 | paletteIndex << 14);
			} else {
				this.backdropColor = this.defaultColors[0];
			}
		}
		// Packs controlMask from bit 20 upward and renderMode2 from bit 17.
		this.stateKey = (controlMask << 20 | (this.renderMode2 << 17));
		// pendingRedraw is raised only when scanState is 0, so the frame end in advanceDots can
		// force a full redraw.
		this.pendingRedraw = (this.scanState == 0);
	}

	final void onStateChanged() {
		// Only renderMode2 5 uses the Alt thresholds.
		if (this.renderMode2 == 5) {
			this.oamThreshold = this.oamThresholdAlt;
			this.bgThreshold = this.bgThresholdAlt;
		} else {
			this.oamThreshold = this.oamThresholdNormal;
			this.bgThreshold = this.bgThresholdNormal;
		}
	}

	final void updateCursorOffset() {

		// The extra offset applies only without extended memory and while blinkOn is set.
		this.cursorOffset = (!this.extendedMemory && this.blinkOn) ? (this.lineStride * 384) : 0;
	}

	/**
	 * Reads exactly 2048 values, 8 rows for each of 256 characters, and uses only the low byte of
	 * each.
	 */
	public final void loadTileCache(int[] src) {
		int srcPos = 0;
		for (int ch = 0; ch < 256; ch++) {
			for (int sub = 0; sub < 8; sub++) {
				writePatternBits(src[srcPos++] & 0xFF, ch, sub);
			}
		}
		this.markAllDirty(-2147483648);
	}

	// Each full 384-cycle carry shifts the result into the next line.
	public final int mapOamPixel(int pos) {
		// Outside bypass and vertical blank, pos is ignored. Example in scheme 0: lineCycle 500 is
		// below threshold 896, so the result is lateOffset 192, or negOneCyc 576 when a 384 carry
		// is taken.
		if (!this.showBg && this.scanState != 32) {
			if (this.cycleBudget >= 384) {
				this.cycleBudget -= 384;
				if (this.lineCycle < this.oamThreshold) {
					return this.negOneCyc;
				}
				return this.zeroCyc;
			}
			if (this.lineCycle < this.oamThreshold) {
				return this.lateOffset;
			}
			return this.baseOffset;
		}
		// In bypass or during vertical blank (scanState 32) the position is returned as is, moved
		// by one 384 line if a carry is pending.
		if (this.cycleBudget >= 384) {
			this.cycleBudget -= 384;
			return pos + 384;
		}
		return pos;
	}

	/**
	 * Same as mapOamPixel but compared against bgThreshold.
	 */
	public final int mapBgPixel(int pos) {
		if (!this.showBg && this.scanState != 32) {
			if (this.cycleBudget >= 384) {
				this.cycleBudget -= 384;
				if (this.lineCycle < this.bgThreshold) {
					return this.negOneCyc;
				}
				return this.zeroCyc;
			}
			if (this.lineCycle < this.bgThreshold) {
				return this.lateOffset;
			}
			return this.baseOffset;
		}
		if (this.cycleBudget >= 384) {
			this.cycleBudget -= 384;
			return pos + 384;
		}
		return pos;
	}

	/**
	 * The window mapping uses bgThreshold, not a threshold of its own.
	 */
	public final int mapWinPixel(int pos) {
		if (!this.showBg && this.scanState != 32) {
			if (this.cycleBudget >= 384) {
				this.cycleBudget -= 384;
				if (this.lineCycle < this.bgThreshold) {
					return this.negOneCyc;
				}
				return this.zeroCyc;
			}
			if (this.lineCycle < this.bgThreshold) {
				return this.lateOffset;
			}
			return this.baseOffset;
		}
		if (this.cycleBudget >= 384) {
			this.cycleBudget -= 384;
			return pos + 384;
		}
		return pos;
	}

	public final int advanceDots(int dotCycles) {
		// Fast path inside the current dotTable segment: the cycles are just added to lineCycle.
		if ((this.cycleAccum += dotCycles) < this.nextDot) {
			this.lineCycle += dotCycles;

			// When cycles are still pending and adjustCycles is positive, the rest is taken at
			// once. Each whole 448 cycles costs 384 of budget, so 1000 pending cycles cost 768.
			// The extra cycles are returned so the caller can account for them.
			if ((this.pendingCycles -= dotCycles) > 0 && this.adjustCycles > 0) {
				int realCyc = this.pendingCycles;
				this.cycleBudget -= realCyc / 448 * 384;
				this.lineCycle += realCyc;
				this.cycleAccum += realCyc;
				this.pendingCycles = 0;
				return dotCycles + realCyc;
			}
			return dotCycles;
		}

		// A segment boundary was crossed. Boundaries before dotBase are line or dot events, and
		// reaching dotBase ends the frame.
		if (this.dotPos < this.dotBase) {
			if (this.dotPos == this.nextBreak) {
				// The first line event after vertical blank starts a frame. If lineOffset is 0, it
				// prepares and renders row 0.
				if (this.scanState == 32) {
					this.scanState = 0;
					this.lineSeq = 0;
					if (this.lineOffset == 0) {
						prepare();
						if (this.fetchWidth == 8) {
							renderRow(0, 0);
						} else {
							renderRowAlt(0, 0);
						}
						this.lineOffset = 80;
					}
				} else if (this.lineOffset >= 0) {
					if (this.fetchWidth == 8) {
						renderRow(++this.lineSeq, this.lineOffset);
					} else {
						renderRowAlt(++this.lineSeq, this.lineOffset);
					}
					this.lineOffset += 80;
				} else {
					this.lineSeq++;
				}
				cacheLineColors();
				// A line event reloads the carry from cursorOffset; other events only subtract
				// adjustNf.
				this.cycleBudget = this.cursorOffset - this.adjustNf;
				this.nextBreak += this.cellHeight;
				// lineCycle keeps the overshoot past nextDot plus adjustCycles, and cycleAccum is
				// moved forward by the same adjustCycles.
				this.lineCycle = this.cycleAccum - this.nextDot + this.adjustCycles;
				this.nextDot = this.dotTable[++this.dotPos];
				this.cycleAccum += this.adjustCycles;
				this.pendingCycles = this.visibleCycles - this.adjustCycles;
				return dotCycles + this.adjustCycles;
			}
			cacheLineColors();
			this.cycleBudget -= this.adjustNf;
			this.lineCycle = this.cycleAccum - this.nextDot + this.adjustCycles;
			this.nextDot = this.dotTable[++this.dotPos];
			this.cycleAccum += this.adjustCycles;
			this.pendingCycles = this.visibleCycles - this.adjustCycles;
			return dotCycles + this.adjustCycles;
		}

		// Frame end: counters restart from the first segment, and cycleAccum keeps only the
		// overshoot beyond lineDots.
		this.scanState = 32;
		if (this.signalEnabled) {
			host.setFlag(1);
		}
		this.nextBreak = 0;
		this.nextDot = 0;
		this.dotPos = 0;
		this.cycleAccum -= this.lineDots;

		if (++this.blinkCounter >= this.blinkPeriod) {
			// phase cycles 0-3 and advances once per blinkPeriod frames.
			this.phase = this.phase + 1 & 3;
			this.blinkCounter = 0;
		}

		// The refresh runs only when cycleCounter reaches exactly 6; with a step that skips 6 it
		// would never run.
		if ((this.cycleCounter += this.cycleStep) == 6) {
			renderLine();
			if (this.pendingRefresh || this.pendingRedraw) {
				this.pendingRedraw = false;
				this.pendingRefresh = false;
				super.markAllDirty(-2147483648);
			}
			this.cycleCounter = 0;
		}
		// A control value deferred with pendingControl at or above 0 is applied once here and then
		// cleared to -1.
		if (this.pendingControl >= 0) {
			applyControlBits(this.pendingControl);
			this.pendingControl = -1;
		}
		setLineActive(this.blinkOn && this.usesPaletteMap);
		return dotCycles;
	}

	/**
	 * Schemes 1 and 2 share the same timing constants. Any other value changes none of them, but
	 * thresholds and adjustments are still recomputed.
	 */
	public final void setColorMode(int value) {
		this.colorSchemeId = value;
		switch (this.colorSchemeId) {
			case 0:
				this.hBlankCyc3 = 12736;
				this.hBlankCycLong = 17472;

				this.baseOffset = 128;
				this.zeroCyc = 512;
				this.lateOffset = 192;
				this.negOneCyc = 576;
				break;
			case 1:
				this.hBlankCyc3 = 12736;
				this.hBlankCycLong = 17664;

				this.baseOffset = 160;
				this.zeroCyc = 544;
				this.lateOffset = 192;
				this.negOneCyc = 576;
				break;
			case 2:
				this.hBlankCyc3 = 12736;
				this.hBlankCycLong = 17664;

				this.baseOffset = 160;
				this.zeroCyc = 544;
				this.lateOffset = 192;
				this.negOneCyc = 576;
		}


		// scanlineCycles must be set before isEnabled/updateDimensions reads it.
		this.scanlineCycles = (this.colorEnable ? this.hBlankCycLong
				: this.hBlankCyc3);
		if (isEnabled()) {
			updateDimensions();
		}
		updateThresholds();
		onStateChanged();
		updateAdjustments();
	}

	final void applyVideoMode(int modeFlags) {
		// A bit is cleared to enable each feature here: 0x400 clear means colorEnable, 0x40 clear
		// means timingVariant, 0x80000 clear means enhancedModel.
		this.colorEnable = ((modeFlags & 0x400) == 0);
		// colorEnable is already set when updateDotTable runs.
		updateDotTable();

		this.timingVariant = ((modeFlags & 0x40) == 0);

		this.enhancedModel = ((modeFlags & 0x80000) == 0);

		// An enhanced model always has extended memory. Otherwise bit 0x40000 set selects it.
		this.extendedMemory = (this.enhancedModel ? true
				: ((modeFlags & 0x40000) == 262144));

		updateCursorOffset();

		this.extendedColors = this.enhancedModel;

		// Before the first setColorMode both hBlank fields are 0, so this gives 0 until then.
		this.scanlineCycles = (this.colorEnable ? this.hBlankCycLong
				: this.hBlankCyc3);

		// Extended memory switches vram to the second table and raises vramBase.
		if (this.extendedMemory) {
			this.vramBase = 61440;
			this.vram = this.extendedTable;
		} else {
			this.vramBase = 32768;
			this.vram = this.normalTable;
		}
	}

	final void updateDimensions() {
		if (this.extendedMemory) {
			return;
		}
		// visibleAdjust counts whole 448-cycle units at 384 each. For example, 17472 is exactly 39
		// units, giving 14976, and 12736 gives 28 × 384 = 10752.
		this.visibleCycles = this.flipFlag ? 0 : this.scanlineCycles;
		this.visibleAdjust = this.visibleCycles / 448 * 384;
	}

	/**
	 * With extended memory the delay is forced to zero and false is returned, so updateDimensions is
	 * not called.
	 */
	final boolean isEnabled() {
		if (!this.extendedMemory) {
			return true;
		}
		this.visibleCycles = 0;
		this.visibleAdjust = 0;
		return false;
	}

	/**
	 * When colorEnable is off, the Alt thresholds are not touched and keep their earlier values.
	 */
	final void updateThresholds() {
		switch (this.colorSchemeId) {
			case 0:
				if (this.colorEnable) {
					if (this.timingVariant) {
						this.oamThresholdNormal = 896;
						this.bgThresholdNormal = 896;
						this.oamThresholdAlt = 2304;
						this.bgThresholdAlt = 2304;
						return;
					}
					this.oamThresholdNormal = 1216;
					this.bgThresholdNormal = 1216;
					this.oamThresholdAlt = 2304;
					this.bgThresholdAlt = 2304;
					return;
				}
				if (this.timingVariant) {
					this.oamThresholdNormal = 1344;
					this.bgThresholdNormal = 1344;
					return;
				}
				this.oamThresholdNormal = 1792;
				this.bgThresholdNormal = 1792;
				return;
			case 1:
				if (this.colorEnable) {
					if (this.timingVariant) {
						this.oamThresholdNormal = 8704;
						this.bgThresholdNormal = 8704;
						this.oamThresholdAlt = 17600;
						this.bgThresholdAlt = 17600;
						return;
					}
					this.oamThresholdNormal = 1664;
					this.bgThresholdNormal = 7168;
					this.oamThresholdAlt = 3328;
					this.bgThresholdAlt = 15104;
					return;
				}
				if (this.timingVariant) {
					this.oamThresholdNormal = 2496;
					this.bgThresholdNormal = 2496;
					return;
				}
				this.oamThresholdNormal = 896;
				this.bgThresholdNormal = 896;
				return;
			case 2:
				if (this.colorEnable) {
					this.oamThresholdNormal = 6272;
					this.bgThresholdNormal = 6656;
					this.oamThresholdAlt = 12480;
					this.bgThresholdAlt = 12800;
					return;
				}
				this.oamThresholdNormal = 7168;
				this.bgThresholdNormal = 7168;
				return;
			default:
				return;
		}
	}

	/**
	 * Set 0 goes to the base class. Index 8 is stored as one ARGB colour. Other indices are split
	 * into per-channel levels, each carrying the 0xFF000000 alpha, so ORing three levels gives a
	 * full colour.
	 */
	final void setPaletteEntry(int set, int index, int green, int red, int blue) {
		if (set == 0) {
			super.setPaletteEntry(set, index, green, red, blue);
			return;
		}
		if (index == 8) {
			this.rgbPalette[8] = 0xFF000000 | red << 16 | green << 8 | blue;
			return;
		}
		this.redLevels[index] = 0xFF000000 | red << 16;
		this.greenLevels[index] = 0xFF000000 | green << 8;
		this.blueLevels[index] = 0xFF000000 | blue;
	}

	final void fillPalette(int colorSchemeId, int cfgPal) {
		if (colorSchemeId == 0) {
			super.fillPalette(colorSchemeId, cfgPal);
			return;
		}
		int color;
		// Levels run linearly from cfgPal to 7 as i*255/7, so level 3 is 109.
		for (int i = cfgPal; i < 8; i++) {
			color = i * 255 / 7;
			this.redLevels[i] = (0xFF000000 | color << 16);
			this.greenLevels[i] = (0xFF000000 | color << 8);
			this.blueLevels[i] = (0xFF000000 | color);
		}

		int greenLow = this.greenLevels[0];
		int redLow = this.redLevels[0];
		int blueLow = this.blueLevels[0];
		int greenHigh = this.greenLevels[7];
		int redHigh = this.redLevels[7];
		int blueHigh = this.blueLevels[7];

		// The eight RGB colours take level 0 or 7 per channel: bit 2 green, bit 1 red, bit 0 blue.
		for (int i = 0; i < 8; i++) {
			color = 0xFF000000 | ((i & 0x4) == 0 ? greenLow : greenHigh) | ((i & 0x2) == 0 ? redLow : redHigh) | ((i & 0x1) == 0 ? blueLow : blueHigh);

			this.rgbPalette[i] = color;
		}

		if (cfgPal < 9) {
			this.rgbPalette[8] = -12566464;
		}
	}

	/**
	 * Sets the 8 groups to the identity colour mapping. Slot 8 keeps its indices.
	 */
	final void resetPaletteMap() {
		super.resetPaletteMap();
		for (int k = 0; k < 8; k++) {
			this.greenIndex[k] = ((k & 0x4) == 0 ? 0 : 7);
			this.redIndex[k] = ((k & 0x2) == 0 ? 0 : 7);
			this.blueIndex[k] = ((k & 0x1) == 0 ? 0 : 7);
			this.colorBits[k] = k;
		}
	}

	final void resetBackdrop(int idx) {
		// The assignment in the condition also records the choice in useRgbPalette.
		if (this.useRgbPalette = idx == 1) {

			// Builds a two-tone palette: entry 0 from RGB colour 0, entries 1-7 from RGB colour 7,
			// and the backdrop slot copied.
			this.monoPalette[0] = this.rgbPalette[0];
			int color = this.rgbPalette[7];
			for (int i = 1; i < 8; i++) {
				this.monoPalette[i] = color;
			}

			this.monoPalette[8] = this.rgbPalette[8];
		}
		super.resetBackdrop(idx);
	}

	final void selectPalettes() {
		switch (this.colorMode) {
			case 0:
				if (this.extendedColors) {
					if (this.useRgbPalette) {
						for (int i = 0; i < 9; i++) {
							this.channelColors[i] = this.greenLevels[this.greenIndex[i]] | this.redLevels[this.redIndex[i]] | this.blueLevels[this.blueIndex[i]];
						}
						for (int i = 0; i < 8; i++) {
							this.paletteColors[i] = this.channelColors[this.paletteIndex[i]];
						}
						// bgPalette shares the channelColors array, so later palette writes show
						// in it without reselecting.
						this.bgPalette = this.channelColors;
						this.spritePalette = this.paletteColors;
						this.defaultColors = this.rgbPalette;
					} else {
						for (int i = 0; i < 9; i++) {
							this.basicColors[i] = this.userColors[this.colorBits[i]];
						}
						for (int i = 0; i < 8; i++) {
							this.paletteColors[i] = this.basicColors[this.paletteIndex[i]];
						}
						this.bgPalette = this.basicColors;
						this.spritePalette = this.paletteColors;
						this.defaultColors = this.userColors;
					}
				} else if (this.useRgbPalette) {
					for (int i = 0; i < 8; i++) {
						this.paletteColors[i] = this.rgbPalette[this.paletteIndex[i]];
					}
					this.bgPalette = this.paletteColors;
					this.spritePalette = this.rgbPalette;
					this.defaultColors = this.rgbPalette;
				} else {
					for (int i = 0; i < 8; i++) {
						this.paletteColors[i] = this.userColors[this.paletteIndex[i]];
					}
					this.bgPalette = this.paletteColors;
					this.spritePalette = this.userColors;
					this.defaultColors = this.userColors;
				}

				this.usesPaletteMap = true;
				this.bitMask = 16777215;
				break;
			// Falls through on purpose: mode 1 uses the mono palettes but keeps usesPaletteMap true
			// with every channel masked off.
			case 1:
				this.usesPaletteMap = true;
				this.bitMask = 0;
			case 2:
			case 3:
			case 4:
				if (this.useRgbPalette) {
					this.bgPalette = this.monoPalette;
					this.spritePalette = this.monoPalette;
					this.defaultColors = this.monoPalette;
				} else {
					this.bgPalette = this.altPalette;
					this.spritePalette = this.altPalette;
					this.defaultColors = this.altPalette;
				}
				if (this.colorMode != 1) {
					this.usesPaletteMap = false;
					// Masks one byte: mode 2 keeps 0xFF, mode 3 keeps 0xFF00 and mode 4 keeps
					// 0xFF0000.
					this.bitMask = (255 << (this.colorMode - 2 << 3));
				}
				break;
			default:
				break;
		}

		updateRenderState();
	}

	/**
	 * -2 and -1 switch the RGB palette on and off. Any other value becomes the colour mode. The
	 * palettes and the backdrop layer are then rebuilt.
	 */
	public final void onSpeedChanged(int speed) {
		switch (speed) {
			case -2:
				this.useRgbPalette = true;
				break;
			case -1:
				this.useRgbPalette = false;
				break;
			default:
				this.colorMode = speed;
				break;
		}

		selectPalettes();

		this.layer = getBackdropColor();

		this.markAllDirty(-2147483648);
	}
}

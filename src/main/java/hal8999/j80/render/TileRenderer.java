/*
 * Turns the character codes in vram into packed cell words, then paints those cells as
 * 8-pixel-wide tiles. renderRow or renderRowAlt fills pixelRow one text row per call; the running
 * attribute, scanPtr and the skip and blank counters carry over from one call to the next.
 * renderLine then walks pixelRow row by row and draws either every cell or, on its incremental
 * path, only cells whose word or dirty state changed. A cell word packs the glyph code in its low
 * bits, attribute bits 0x1000 to 0x20000, the 0x40000 frame flag from onFrame, the 0x8000 mark set
 * at cursorLine and cursorCol, and a colour index from bit 20 up.
 */
package hal8999.j80.render;

import emu.j80.Config;

public final class TileRenderer extends CrtController {

	/**
	 * Either 0 or 0x40000. It is ORed into the cell words renderRow builds, and renderLine tests
	 * it in each row's first cell to pick the layout shifted one pixel to the right.
	 */
	private int flagBits;

	public TileRenderer (final Config config, final int [] vram) {
		super (config, vram);
	}

	
	@Override public final void onFrame (final int frameCount) {
		// frameCount & 8 is 0 or 8, and 8 << 15 is 0x40000, so the flag is on for frames 8 to 15
		// of every 16; for example, frame 13 gives 0x40000 and frame 16 gives 0.
		flagBits = (frameCount & 8) << 15;
	}
	

	@Override final void renderLine () {
		
		if (lineOffset < 0)
		{
			// A negative lineOffset paints the whole screen in one colour instead of drawing
			// cells: backdropColor in mode 2 or without doubleRes, otherwise palette entry 7.
			fillScreen (renderMode == 2 || !doubleRes ? backdropColor : defaultColors [7]);
		}
		else
		{
			final int curBank = this.curBank;
			final int curBankFlip = this.curBankFlip;
			
			// The control word equals the value stored for this bank after the last pass, so only
			// changed cells need repainting; any other value sends the pass down the full-redraw
			// branch.
			if (controlWord == bankDirty [curBank])
			{
				selectBankRow (curBank);
				// A pending sink request, or a switch from another bank, marks the whole update as
				// a redraw for display.setCell.
				redraw = redraw || pendingSink || curBank != activeBank;
				
				final int flipBit = doubleRes ? 0 : 0x4000;
				final boolean paletteOn = paletteEnable [phase];
				final boolean attrOn = attrPattern [phase];
				display.setCell (8, lineSpan, redraw);
				
				{
					// One text row spans lineSpan scanlines of 640 entries, so i advances by
					// height per row while l counts scanlines.
					final int height = lineSpan * 640;
					int i = 0, j = 0;
					int l = 0;
					
					for (int h = 0; h < fullRows; h++, l += lineSpan)
					{
						if ((pixelRow [j] & 0x40000) == 0)
						{
							for (int k = 0; k < 80; k++, j++)
							{
								final int cellWord;
								// renderRow sets 0x8000 on the cell at cursorLine and cursorCol.
								// Besides the colour swap, that bit forces a redraw whenever
								// attrChangedB is set, as bit 0x2000 does with attrChangedA and a
								// set prevDirty entry (indexed by the glyph's low ten bits) does.
								final boolean isBlink = ((cellWord = pixelRow [j]) & 0x8000) == 0x8000;
	
								// only cells that changed since the last frame are redrawn
								if (cellWord == prevRow [j] && !(attrChangedA && (cellWord & 0x2000) == 0x2000) && (!isBlink || !attrChangedB) && !prevDirty [cellWord & 0x3FF])
									continue;
	
								final int x = k << 3;
								
								// Because == binds tighter than ^, this is a boolean XOR: a cell
								// whose 0x4000 bit equals flipBit gets the palette colour first
								// and backdropColor second, the reverse of the else call, and
								// 0x8000 with attrOn flips that choice.
								if ((cellWord & 0x4000) == flipBit ^ (isBlink && attrOn))
									drawTile (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
								else
									drawTile (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
	
								display.updateCell (x, l);
							}
						}
						else
						{
							// A row whose first cell has 0x40000 starts one pixel right: 79 full
							// cells sit at x = 1, 9, ..., 625, and the 80th goes to x = 633
							// through fillTileRow. Its 7 columns end at 639, inside the 640-pixel
							// row.
							int x = 1;
							
							for (int k = 0; k < 79; k++, x += 8, j++)
							{
								final int cellWord;
	
								if (((cellWord = pixelRow [j]) & 0x4000) == flipBit ^ (attrOn && (cellWord & 0x8000) == 0x8000))
									drawTile (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
								else
									drawTile (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
							}
							
							{
								final int cellWord;
	
								if (((cellWord = pixelRow [j]) & 0x4000) == flipBit ^ (attrOn && (cellWord & 0x8000) == 0x8000))
									fillTileRow (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
								else
									fillTileRow (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
							}
	
							// This layout repaints every cell without the unchanged-cell test, so
							// the whole row is reported.
							display.updateRow (l);
							// Steps past the 80th cell, which the loop above does not count.
							j++;
						}
														
						i += height;
					}						
				}

				display.showUpdate (layer);
			}
			else
			{
				final int flipBit = doubleRes ? 0 : 0x4000;
				final boolean paletteOn = paletteEnable [phase];
				final boolean attrOn = attrPattern [phase];
				
				final int height = lineSpan * 640;
				int i = 0, j = 0;
				
				if (partialCols > 0)
					fillRect (400 - partialCols, partialCols, backdropColor);
					
				for (int h = 0; h < fullRows; h++, i += height)
				{
					if ((pixelRow [j] & 0x40000) == 0)
					{
						for (int k = 0, x = 0; k < 80; k++, x += 8, j++)
						{
							final int cellWord;
							
							if (((cellWord = pixelRow [j]) & 0x4000) == flipBit ^ (attrOn && (cellWord & 0x8000) == 0x8000))
								drawTile (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
							else
								drawTile (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
						}
					}
					else
					{
						int cellWord; int x = 1;
						
						for (int k = 0; k < 79; k++, x += 8, j++)
							if (((cellWord = pixelRow [j]) & 0x4000) == flipBit ^ (attrOn && (cellWord & 0x8000) == 0x8000))
								drawTile (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
							else
								drawTile (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
						
						if (((cellWord = pixelRow [j]) & 0x4000) == flipBit ^ (attrOn && (cellWord & 0x8000) == 0x8000))
							fillTileRow (i + x, height, cellWord, defaultColors [cellWord >>> 20], backdropColor, paletteOn);
						else
							fillTileRow (i + x, height, cellWord, backdropColor, defaultColors [cellWord >>> 20], paletteOn);
						
						j++;
					}
				}
				
				// The full pass hands over the whole frame rather than the changed cells.
				display.showFrame (layer);
			}
			
			// Records this bank's control word, flip state and phase flags, so the next pass over
			// the same bank with the same control word takes the incremental path.
			pendingSink = false;
			redraw = false;
			activeBank = curBank;
			bankFlipState [curBank] = curBankFlip;
			bankDirty [curBank] = controlWord;
			attrShadowA [curBank] = paletteEnable [phase];
			attrShadowB [curBank] = attrPattern [phase];
			
			// Once dirtyMin passes 511, the entries from dirtyMax up to dirtyMin in this bank's
			// dirtyLines are cleared. That array becomes prevDirty for the skip test, and the
			// bounds reset so this runs again only after dirtyMin rises past 511.
			if (dirtyMin [curBank] > 511)
			{
				prevDirty = dirtyLines [curBank];
				for (int k = dirtyMax [curBank]; k <= dirtyMin [curBank]; k++)
					prevDirty [k] = false;
				
				dirtyMin [curBank] = 511;
				dirtyMax [curBank] = prevDirty.length;
			}
		}
	}
	
	
	/**
	 * Paints a 7-column cell at lineBuf index x over y entries, writing each pattern row to two
	 * scanlines 640 apart and stepping 1280 per row. Pattern bits 0x80 down to 0x02 are used; bit
	 * 0x01 is not. At most eight pattern rows (10240 entries) are drawn and the rest down to
	 * yLimit is filled with bg; for example, y = 12800 with no line bits draws rows 0 to 7, then
	 * two bg pairs.
	 */
	private void fillTileRow (int x, final int y, final int cellWord, final int bg, final int fg, final boolean paletteOn)
	{
		// attribute bits 0x3000 suppress the glyph, except 0x2000 while paletteOn is set
		final int attr = cellWord & 0x3000;
		int yLimit;
		
		drawPattern:
		{
			int patternEnd;
			int patternRow;
			
			// Bit 0x10000 paints the top scanline pair in fg and bit 0x20000 the bottom pair; each
			// case sets yLimit as the end of the bg fill and picks the first pattern row.
			switch (cellWord & 0x30000)
			{
				case 0x00000:
					yLimit = x + y;
					
					if (attr != 0 && (!paletteOn || attr != 0x2000))
						break drawPattern;
					
					// Caps the glyph at eight rows (8 × 1280 entries); a shorter cell stops at
					// yLimit instead.
					patternEnd = y > 10240 ? x + 10240 : yLimit;
					patternRow = 0;
					break;
					
				case 0x10000:
					yLimit = x + y;
					
					lineBuf [x + 646] = lineBuf [x + 645] = lineBuf [x + 644] =
					lineBuf [x + 643] = lineBuf [x + 642] = lineBuf [x + 641] = lineBuf [x + 640] =
					
					lineBuf [x + 6] = lineBuf [x + 5] = lineBuf [x + 4] =
					lineBuf [x + 3] = lineBuf [x + 2] = lineBuf [x + 1] = lineBuf [x] = fg;
					
					x += 1280;
					
					if (attr != 0 && (!paletteOn || attr != 0x2000))
						break drawPattern;
					
					// The top pair took row 0's place, so the pattern starts at row 1 one step
					// lower; with y = 10240, rows 1 to 7 fill the space left.
					patternEnd = y > 10240 ? x + 8960 : yLimit;
					patternRow = 1;
					break;
					
				case 0x20000:
					// yLimit moves up to the last scanline pair, which is painted fg here, so the
					// bg fill stops before it.
					yLimit = x + y - 1280;
					
					lineBuf [yLimit + 646] = lineBuf [yLimit + 645] = lineBuf [yLimit + 644] =
					lineBuf [yLimit + 643] = lineBuf [yLimit + 642] = lineBuf [yLimit + 641] = lineBuf [yLimit + 640] =
					
					lineBuf [yLimit + 6] = lineBuf [yLimit + 5] = lineBuf [yLimit + 4] =
					lineBuf [yLimit + 3] = lineBuf [yLimit + 2] = lineBuf [yLimit + 1] = lineBuf [yLimit] = fg;
					
					if (attr != 0 && (!paletteOn || attr != 0x2000))
						break drawPattern;
					
					patternEnd = y > 10240 ? x + 10240 : yLimit;
					patternRow = 0;
					break;
					
				default:
					yLimit = x + y - 1280;
					
					lineBuf [yLimit + 646] = lineBuf [yLimit + 645] = lineBuf [yLimit + 644] =
					lineBuf [yLimit + 643] = lineBuf [yLimit + 642] = lineBuf [yLimit + 641] = lineBuf [yLimit + 640] =
					
					lineBuf [yLimit + 6] = lineBuf [yLimit + 5] = lineBuf [yLimit + 4] =
					lineBuf [yLimit + 3] = lineBuf [yLimit + 2] = lineBuf [yLimit + 1] = lineBuf [yLimit] =
					
					lineBuf [x + 646] = lineBuf [x + 645] = lineBuf [x + 644] =
					lineBuf [x + 643] = lineBuf [x + 642] = lineBuf [x + 641] = lineBuf [x + 640] =
					
					lineBuf [x + 6] = lineBuf [x + 5] = lineBuf [x + 4] =
					lineBuf [x + 3] = lineBuf [x + 2] = lineBuf [x + 1] = lineBuf [x] = fg;
					
					x += 1280;
					
					if (attr != 0 && (!paletteOn || attr != 0x2000))
						break drawPattern;
					
					patternEnd = y > 10240 ? x + 8960 : yLimit;
					patternRow = 1;
					break;
			}
			
			// each pattern row is drawn on two scanlines
			final int [] pattern = patternTable [cellWord & 0x00000FFF];
			
			for (; x < patternEnd; x += 1280)
			{
				final int p = pattern [patternRow++];
				
				lineBuf [x + 640] = lineBuf [x] = (p & 0x80) == 0 ? bg : fg;
				lineBuf [x + 641] = lineBuf [x + 1] = (p & 0x40) == 0 ? bg : fg;
				lineBuf [x + 642] = lineBuf [x + 2] = (p & 0x20) == 0 ? bg : fg;
				lineBuf [x + 643] = lineBuf [x + 3] = (p & 0x10) == 0 ? bg : fg;
				lineBuf [x + 644] = lineBuf [x + 4] = (p & 0x08) == 0 ? bg : fg;
				lineBuf [x + 645] = lineBuf [x + 5] = (p & 0x04) == 0 ? bg : fg;
				lineBuf [x + 646] = lineBuf [x + 6] = (p & 0x02) == 0 ? bg : fg;
			}
		}
				
		// Fills whatever the pattern did not cover, or the whole cell when the glyph is
		// suppressed, with bg down to yLimit.
		for (; x < yLimit; x += 1280)
			lineBuf [x + 646] = lineBuf [x + 645] = lineBuf [x + 644] =
			lineBuf [x + 643] = lineBuf [x + 642] = lineBuf [x + 641] = lineBuf [x + 640] =
			lineBuf [x + 6] = lineBuf [x + 5] = lineBuf [x + 4] =
			lineBuf [x + 3] = lineBuf [x + 2] = lineBuf [x + 1] = lineBuf [x] = bg;
	}
	
	
	/**
	 * Builds the 80 cell words of one text row into pixelRow from index p. Codes are read from
	 * vram between scrollStart and scrollEnd, wrapping there. When spriteLimit is positive, each
	 * row's codes are followed by spriteLimit column and attribute pairs that change the running
	 * attribute at those columns.
	 */
	@Override final void renderRow (final int row, int p)
	{
		// With interlaceSkip, odd rows read no vram and become 80 cells of 0x1000, a bit
		// fillTileRow treats as glyph suppression.
		if (!interlaceSkip || (row & 1) != 1)
		{
			// Two sets of code, attribute and flag buffers alternate. This call takes bufferSel's
			// set and flips bufferSel, so a skipped row finds the set filled two calls earlier
			// still intact.
			lineCodes = lineCodeBuf [bufferSel];
			lineAttrs = lineAttrBuf [bufferSel];
			lineFlags = lineFlagBuf [bufferSel];
			bufferSel ^= 1;
			
			if (spriteLimit > 0)
			{
				if (skipLines > 0)
				{
					skipLines--;
					// A skipped row reads no vram, so scanPtr stays put, and it reuses the older
					// buffer set and the attribute saved after it.
					prevAttr = savedAttr [bufferSel];
				}
				else
				{
					int pos = scanPtr >= scrollEnd ? scrollStart : scanPtr;
					
					for (int c = 0; c < 80; c++)
					{
						lineFlags [c] = false;
						lineCodes [c] = vram [pos | vramBase];
						
						if (++pos == scrollEnd) pos = scrollStart;
					}
					
					// the codes are followed by pairs of column and attribute byte
					int flag = 0;
					
					// Attributes are stored in pair order but consumed left to right by column, so
					// pairs must come in ascending column order. A repeated column sets its flag
					// only once, which shifts the extra attribute onto later columns, and columns
					// 80 and above are never consumed.
					for (int d = 0; d < spriteLimit; d++)
					{
						flag = vram [pos | vramBase] & 0x7F;
						lineFlags [flag] = true;
						
						if (++pos == scrollEnd) pos = scrollStart;
						lineAttrs [d] = vram [pos | vramBase];
						
						if (++pos == scrollEnd) pos = scrollStart;
					}
					
					// A last column in 0x60 to 0x6F marks the final attribute as a row command,
					// handled after the cells.
					lineFlags [127] = (flag & 0x70) == 0x60;
					scanPtr = pos;
				}
				
				if (blankLines > 0)
				{
					blankLines--;
					final int c = renderMode == 2 ? 0x1000 : 0x701000;
					
					for (int d = 0; d < 80; d++)
						pixelRow [p + d] = c;
				}
				else
				{
					// extra is added to codes of 128 and above; it is dimOffset unless the running
					// attribute has 0x100.
					int attr = prevAttr | flagBits;
					int extra = (attr & 0x100) == 0 ? dimOffset : 0;
					int n = 0;
					
					if (renderMode == 2)
					{
						if (colorBits == 0)
						{
							for (int c = 0; c < 80; c++)
							{
								if (lineFlags [c])
								{
									final int code = lineAttrs [n++];
										
									// An attribute with bit 8 clear replaces bits 0x37000 with its
									// bits 0x37 shifted left by 12. With bit 8 set, bits 0xE0
									// become the colour and bit 0x10 sets 0x100 and clears extra;
									// for example, 0xA8 gives colour 5 with dimOffset, and 0xB8
									// gives colour 5 without it.
									if ((code & 8) == 0)
										attr = attr & 0x740100 | (code & 0x37) << 12;
									else if ((code & 0x10) == 0)
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15 | 0x100;
										extra = 0;
									}
								}
									
								if (lineCodes [c] < 128)
									pixelRow [p + c] = attr | lineCodes [c];
								else
									pixelRow [p + c] = (attr | lineCodes [c]) + extra;
							}
						}
						else
						{
							// With colorBits set, each cell is ORed with 0x700000 and so always
							// uses colour 7, while colour attributes still change the stored
							// attribute and extra.
							for (int c = 0; c < 80; c++)
							{
								if (lineFlags [c])
								{
									final int code = lineAttrs [n++];
										
									if ((code & 8) == 0)
									{
										if ((code & 0x10) == 0)
											attr = attr & 0x740000 | (code & 0x37) << 12;
										
										attr = attr & 0x740100 | (code & 0x37) << 12;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
								}
									
								if (lineCodes [c] < 128)
									pixelRow [p + c] = attr | lineCodes [c] | 0x700000;
								else
									pixelRow [p + c] = (attr | lineCodes [c] | 0x700000) + extra;
							}
						}
					}
					else
					{
						// Outside mode 2 each attribute rebuilds attr from scratch: bits 0x37
						// shifted left by 12, colour 7 and flagBits, with bit 0x80 choosing 0x100
						// or dimOffset.
						for (int c = 0; c < 80; c++)
						{
							if (lineFlags [c])
							{
								final int code = lineAttrs [n++];
									
								if ((code & 0x80) == 0)
								{
									attr = (code & 0x37) << 12 | 0x700000 | flagBits;
									extra = dimOffset;
								}
								else
								{
									attr = (code & 0x37) << 12 | 0x700100 | flagBits;
									extra = 0;
								}
							}
							
							if (lineCodes [c] < 128)
								pixelRow [p + c] = attr | lineCodes [c];
							else
								pixelRow [p + c] = (attr | lineCodes [c]) + extra;
						}
					}
					
					// Only the colour, bits 0x7000 and 0x100 carry over to the next row; the
					// 0x30000 line bits and the frame flag are dropped, and flagBits is ORed back
					// in at each row's start.
					savedAttr [bufferSel] = prevAttr = attr & 0x707100;
				}
				
				if (row == cursorLine)
					pixelRow [p + cursorCol] |= 0x8000;
				
				if (lineFlags [127])
				{
					// s counts the rows after this one; for example, lineTotal 25 at row 20 gives
					// s = 4. Bit 1 makes those rows reuse the two latest buffer sets in turn, and
					// bit 2 blanks them, or lineTotal rows when this is the last row.
					final int d = lineAttrs [spriteLimit - 1];
					final int s = lineTotal - row - 1;
					
					if ((d & 1) == 1)
						skipLines = s;
					
					if ((d & 2) == 2)
						blankLines = s == 0 ? lineTotal : s;
				}
			}
			else
			{
				// With no attribute pairs, each cell gets colour 7 and flagBits, and codes of 128
				// and above get dimOffset added.
				int pos = scanPtr >= scrollEnd ? scrollStart : scanPtr;
					
				for (int c = 0; c < 80; c++)
				{
					lineCodes [c] = vram [pos | vramBase];
					
					if (++pos == scrollEnd) pos = scrollStart;
				}
					
				scanPtr = pos;
				
				for (int c = 0; c < 80; c++)
					if (lineCodes [c] < 128)
						pixelRow [p + c] = 0x700000 | lineCodes [c] | flagBits;
					else
						pixelRow [p + c] = (0x700000 | lineCodes [c] | flagBits) + dimOffset;
				
				if (row == cursorLine)
				{
					pixelRow [p + cursorCol] |= 0x8000;
				}
			}	
		}
		else for (int c = 0; c < 80; c++)
			pixelRow [p + c] = 0x1000;
	}
	
	
	// same as renderRow, but every even code fills two cells
	final void renderRowAlt (final int row, int p)
	{
		// Each even-column code fills its own cell and the next. The first word has 0x400 set and
		// the second is 1024 more, so for a code below 128 that bit moves to 0x800; with
		// fillTileRow's 0xFFF index, code 0x41 selects patterns 0x441 and 0x841.
		if (!interlaceSkip || (row & 1) != 1)
		{
			lineCodes = lineCodeBuf [bufferSel];
			lineAttrs = lineAttrBuf [bufferSel];
			lineFlags = lineFlagBuf [bufferSel];
			bufferSel ^= 1;
			
			if (spriteLimit > 0)
			{
				if (skipLines > 0)
				{
					skipLines--;
					prevAttr = savedAttr [bufferSel];
				}
				else
				{
					int pos = scanPtr >= scrollEnd ? scrollStart : scanPtr;
						
					for (int c = 0; c < 80; c++)
					{
						lineFlags [c] = false;
						lineCodes [c] = vram [pos | vramBase];
						
						if (++pos == scrollEnd) pos = scrollStart;
					}
					
					int flag = 0;
					
					for (int d = 0; d < spriteLimit; d++)
					{
						flag = vram [pos | vramBase] & 0x7F;
						lineFlags [flag] = true;
						
						if (++pos == scrollEnd) pos = scrollStart;
						lineAttrs [d] = vram [pos | vramBase];
						
						if (++pos == scrollEnd) pos = scrollStart;
					}
					
					lineFlags [127] = (flag & 0x70) == 0x60;
					scanPtr = pos;
				}
				
				if (blankLines > 0)
				{
					blankLines--;
					// Blank rows outside mode 2 use 0x781000 when colorBits is 0 and 0x701000
					// otherwise.
					final int c = renderMode == 2 ? 0x1000 : colorBits == 0 ? 0x781000 : 0x701000;
					
					for (int d = 0; d < 80; d++)
						pixelRow [p + d] = c;
				}
				else
				{
					int attr = prevAttr | flagBits;
					int extra = (attr & 0x100) == 0 ? dimOffset : 0;
					int n = 0;
					
					if (renderMode == 2)
					{
						if (colorBits == 0)
						{
							for (int c = 0; c < 80; c++)
							{
								if (lineFlags [c])
								{
									final int code = lineAttrs [n++];
									
									if ((code & 8) == 0)
										attr = attr & 0x740100 | (code & 0x37) << 12;
									else if ((code & 0x10) == 0)
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15 | 0x100;
										extra = 0;
									}
								}
									
								if (lineCodes [c] < 128)
								{
									final int v = attr | lineCodes [c] | 0x400;
									pixelRow [p + c] = v;
									pixelRow [p + c + 1] = v + 1024;
								}
								else
								{
									final int v = (attr | lineCodes [c] | 0x400) + extra;
									pixelRow [p + c] = v;
									pixelRow [p + c + 1] = v + 1024;
								}
								
								// The odd column's code is never drawn, but an attribute flagged
								// there takes effect from the next pair on.
								if (lineFlags [++c])
								{
									final int code = lineAttrs [n++];
									
									if ((code & 8) == 0)
										attr = attr & 0x740100 | (code & 0x37) << 12;
									else if ((code & 0x10) == 0)
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15 | 0x100;
										extra = 0;
									}
								}
							}
						}
						else
						{
							for (int c = 0; c < 80; c++)
							{
								if (lineFlags [c])
								{
									final int code = lineAttrs [n++];
									
									if ((code & 8) == 0)
									{
										if ((code & 0x10) == 0)
											attr = attr & 0x740000 | (code & 0x37) << 12;
										
										attr = attr & 0x740100 | (code & 0x37) << 12;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
								}
									
								if (lineCodes [c] < 128)
								{
									final int v = attr | lineCodes [c] | 0x700400;
									pixelRow [p + c] = v;
									pixelRow [p + c + 1] = v + 1024;
								}
								else
								{
									final int v = (attr | lineCodes [c] | 0x700400) + extra;
									pixelRow [p + c] = v;
									pixelRow [p + c + 1] = v + 1024;
								}
								
								if (lineFlags [++c])
								{
									final int code = lineAttrs [n++];
									
									if ((code & 8) == 0)
									{
										if ((code & 0x10) == 0)
											attr = attr & 0x740000 | (code & 0x37) << 12;
										
										attr = attr & 0x740100 | (code & 0x37) << 12;
									}
									else
									{
										attr = attr & 0x77000 | (code & 0xE0) << 15;
										extra = dimOffset;
									}
								}
							}
						}
					}
					else
					{
						for (int c = 0; c < 80; c++)
						{						
							if (lineFlags [c])
							{
								final int code = lineAttrs [n++];
								
								if ((code & 0x80) == 0)
								{
									attr = (code & 0x37) << 12 | 0x700000 | flagBits;
									extra = dimOffset;
								}
								else
								{
									attr = (code & 0x37) << 12 | 0x700100 | flagBits;
									extra = 0;
								}
							}
							
							if (lineCodes [c] < 128)
							{
								final int v = attr | lineCodes [c] | 0x400;
								pixelRow [p + c] = v;
								pixelRow [p + c + 1] = v + 1024;
							}
							else
							{
								final int v = (attr | lineCodes [c] | 0x400) + extra;
								pixelRow [p + c] = v;
								pixelRow [p + c + 1] = v + 1024;
							}
							
							if (lineFlags [++c])
							{
								final int code = lineAttrs [n++];
								
								if ((code & 0x80) == 0)
								{
									attr = (code & 0x37) << 12 | 0x700000 | flagBits;
									extra = dimOffset;
								}
								else
								{
									attr = (code & 0x37) << 12 | 0x700100 | flagBits;
									extra = 0;
								}
							}
						}
					}
					
					savedAttr [bufferSel] = prevAttr = attr & 0x707100;
				}
				
				// The mark is set only for an even cursorCol, and then on both cells of the pair.
				if (row == cursorLine && (cursorCol & 1) == 0)
				{
					pixelRow [p + cursorCol] |= 0x8000;
					pixelRow [p + cursorCol + 1] |= 0x8000;
				}
				
				if (lineFlags [127])
				{
					final int d = lineAttrs [spriteLimit - 1];
					final int s = lineTotal - row - 1;
					
					if ((d & 1) == 1)
						skipLines = s;
					
					if ((d & 2) == 2)
						blankLines = s == 0 ? lineTotal : s;
				}
			}
			else
			{
				int pos = scanPtr >= scrollEnd ? scrollStart : scanPtr;
					
				for (int c = 0; c < 80; c++)
				{
					lineCodes [c] = vram [pos | vramBase];
					
					if (++pos == scrollEnd) pos = scrollStart;
				}
				
				scanPtr = pos;
				
				// Stepping by two skips the odd columns' codes, which were still read so that
				// scanPtr advances 80 places.
				for (int c = 0; c < 80; c += 2)
				{
					if (lineCodes [c] < 128)
					{
						final int v = 0x700400 | lineCodes [c] | flagBits;
						pixelRow [p + c] = v;
						pixelRow [p + c + 1] = v + 1024;
					}
					else
					{
						final int v = (0x700400 | lineCodes [c] | flagBits) + dimOffset;
						pixelRow [p + c] = v;
						pixelRow [p + c + 1] = v + 1024;
					}
				}
				
				if (row == cursorLine && (cursorCol & 1) == 0)
				{
					pixelRow [p + cursorCol] |= 0x8000;
					pixelRow [p + cursorCol + 1] |= 0x8000;
				}
			}
		}
		else for (int c = 0; c < 80; c++)
			pixelRow [p + c] = 0x1000;
	}
}

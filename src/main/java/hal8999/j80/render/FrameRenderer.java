/*
 * Converts emulated video memory into pixels for an 80-column character display. renderRow and
 * renderRowAlt read one text row of character codes from vram, following a circular scan pointer
 * and, when spriteLimit is positive, in-band column/attribute pairs, and pack each cell into an
 * int word in pixelRow; renderRowAlt is the double-width form. renderLine then walks fullRows rows
 * of those words and expands each into an 8-pixel-wide tile in lineBuf through drawTile,
 * drawTileNormal or drawTileInverted. It hands the result to display either as a whole frame or as
 * an update of only the cells whose words or attribute inputs changed. The running attribute, the
 * skip and blank counters, the scan pointer and two alternating line buffers persist between row
 * calls, so each row's result depends on the rows rendered before it.
 */
package hal8999.j80.render;

import emu.j80.Config;

/*
 * J-80 CRT Renderer
 */
 
public final class FrameRenderer extends CrtController {

    /**
     * Glyph row tables for the tile being drawn: entry 0 serves even glyph rows and entry 1 odd
     * ones. Both are refilled from patternTable by each drawTileNormal or drawTileInverted call
     * that draws a glyph, so the array is shared scratch, not per-cell state.
     */
    private int[][] pixelPatterns = new int[2][];

/**
 * Draws one frame from pixelRow into lineBuf; a negative lineOffset skips drawing and only calls
 * fillScreen.
 */
@Override final void renderLine() {

    // Cell words built by the row methods carry glyph-selecting bits in the low 12 bits and
    // attribute bits from 12 up. Bit 0x4000 decides reverse drawing together with doubleRes,
    // 0x8000 marks the cursor, 0x80000 marks a row drawn with per-row colours, 0x40000 feeds the
    // odd-row pattern index, and bits 20 and up index defaultColors. A negative lineOffset skips
    // all of this and only blanks the screen.
    if(lineOffset >= 0) {

        int i, k, off;
        int linebuf, cpx;
        int c0;
        boolean c1b;
        int draw_ofs;
        boolean draw_xor;
        boolean attr, ifill;
        int sx, llen;
        // The bank and its flip state are read once, so the bookkeeping at the end records the
        // same values the frame was drawn with.
        int curbnk = curBank;
        int curbnk_flip = curBankFlip;

        // bankDirty holds the controlWord stored when this bank was last drawn, so equality means
        // the control state is unchanged and only cells differing from prevRow need work.
        if(controlWord == bankDirty[curbnk] ) {        
            // incremental update: only cells that changed are redrawn
            selectBankRow(curbnk);        
            // A pending request or a switch away from the last drawn bank turns redraw on; the
            // flag is passed to display.setCell and cleared once the frame is done.
            redraw = redraw | pendingSink | (curbnk != activeBank);
            
            // With doubleRes, cells whose 0x4000 bit is clear get draw_xor true; without it, cells
            // with 0x4000 set do. For example, doubleRes false and c0 = 0x704041 give draw_xor
            // true.
            draw_ofs = doubleRes ? 0 : 0x4000;
            // ifill is handed to the tile methods as flag, letting cells whose 0x3000 bits equal
            // 0x2000 show their glyph; attr lets the cursor bit flip the colour choice. Both come
            // from the current phase.
            ifill = paletteEnable[phase];
            attr = attrPattern[phase];
            
            display.setCell(8, lineSpan, redraw);
            // Each text row covers lineSpan scanlines of 640 entries, so llen is the stride from
            // one row to the next; lineSpan 20 gives 12800.
            llen = lineSpan*640;
            linebuf = 0;
            cpx = 0;
            // sx tracks the top scanline of row k and is what display.updateCell receives as the
            // cell's vertical position.
            for(k = 0, sx = 0; k < fullRows; k++, sx += lineSpan ) {

                // Only the row's first word is tested, so bit 0x80000 picks one style for all 80
                // cells. Clear uses drawTile with the single colour from the high bits; set uses
                // the per-glyph-row colours of drawTileNormal or drawTileInverted.
                if((pixelRow[cpx] & 0x80000) == 0) {                
                    for(i = 0; i < 80; i++) {

                        c0 = pixelRow[cpx];
                        c1b = (c0 & 0x8000) == 0x8000;
                        
                        // A cell is skipped only when its word equals the previous one, an
                        // attrChangedA change does not touch its 0x2000 bit, an attrChangedB
                        // change does not touch its cursor bit, and its slot c0 & 0x3FF is not
                        // marked in prevDirty. Any one failing forces a redraw.
                        if(c0 == prevRow[cpx] &&
                            (!attrChangedA || (c0 & 0x2000) != 8192 ) && 
                            (!c1b || !attrChangedB ) &&
                            !prevDirty[c0 & 0x3FF] )  { cpx++;continue; }

                        // Each column is 8 entries wide, so column 5 starts at offset 40 within
                        // the row.
                        off = i << 3;
                        draw_xor = (c0 & 0x4000) == draw_ofs;

                        // The reverse test is XORed with the cursor, so a cursor on a reversed
                        // cell draws it the other way round. c0 >>> 20 indexes defaultColors:
                        // 0x700041 gives entry 7.
                        if(draw_xor ^ (c1b && attr))
                          {drawTile(linebuf + off, llen, c0,  defaultColors[c0 >>> 20], backdropColor, ifill);}
                        else  {drawTile(linebuf + off, llen, c0,  backdropColor, defaultColors[c0 >>> 20], ifill);}


                        // Only cells actually drawn are reported, by their x offset and the row
                        // top sx; skipped cells are not reported.
                        display.updateCell(off, sx);
                       
                        cpx++;
                    }
                } else {
                    for(i = 0; i < 80; i++) {

                        c0 = pixelRow[cpx]; 
                        c1b = (c0 & 0x8000) == 0x8000;
                        
                        if(c0 == prevRow[cpx] &&
                            (!attrChangedA || (c0 & 0x2000) != 8192 ) && 
                            (!c1b || !attrChangedB ) &&
                            !prevDirty[c0 & 0x3FF] )  { cpx++;continue; }

                        off = i << 3;
                        draw_xor = (c0 & 0x4000) == draw_ofs;

                        // In per-row-colour rows, draw_xor selects drawTileInverted, where in
                        // single-colour rows it puts the palette colour in front.
                        if(draw_xor ^ (c1b && attr)) 
                          {drawTileInverted(linebuf + off, llen, c0,  backdropColor, ifill);}
                        else  {drawTileNormal(linebuf + off, llen, c0,  backdropColor, ifill);}

                        display.updateCell(off, sx);

                        cpx++;
                    }
                    
                  }
                // Row k+1 starts llen entries further on, directly below row k.
                linebuf += llen;
            }
            // The incremental path ends with showUpdate, the full path with showFrame.
            display.showUpdate(layer);
        } else {
            // full redraw of every cell
            draw_ofs = doubleRes ? 0 : 0x4000;
            ifill = paletteEnable[phase];
            attr = attrPattern[phase];
            linebuf = 0;
            llen = lineSpan*640;
            cpx = 0;
            // Before a full redraw, a strip partialCols wide ending at 400 is filled with the
            // backdrop.
            if(partialCols > 0) fillRect(400 - partialCols, partialCols, backdropColor);
            for(k = 0; k < fullRows; k++) {
                if((pixelRow[cpx] & 0x80000) == 0) {
                    // off advances by 8 per column, matching i << 3 in the incremental path.
                    for(i = 0, off = 0; i < 80; i++) {
                        c0 = pixelRow[cpx];
                    
                        draw_xor = (c0 & 0x4000) == draw_ofs;

                        if(draw_xor ^ (attr && (c0 & 0x8000) == 0x8000 )) 
                            {drawTile(linebuf + off, llen, c0,  defaultColors[c0 >>> 20], backdropColor, ifill);}
                        else  {drawTile(linebuf + off, llen, c0,  backdropColor, defaultColors[c0 >>> 20], ifill);}
                        cpx++;
                        off += 8;
                    }
                } else {
                    for(i = 0, off = 0; i < 80; i++) {
                        c0 = pixelRow[cpx];
                        
                        draw_xor = (c0 & 0x4000) == draw_ofs;

                        if (draw_xor ^ (attr && (c0 & 0x8000) == 0x8000 )) 
                            {drawTileInverted(linebuf + off, llen, c0,  backdropColor, ifill);}
                        else {drawTileNormal(linebuf + off, llen, c0,  backdropColor, ifill);}
                        cpx++;
                        off += 8;
                    }
                }
                linebuf += llen;
                
            }
            display.showFrame(layer);
        }
        // Clearing both flags keeps the next incremental frame from being forced unless something
        // sets them again.
        pendingSink = redraw = false;

        // These records describe what is now shown for curbnk. The next call compares controlWord
        // with bankDirty, and the bank with activeBank, to choose between incremental and full
        // drawing.
        activeBank = curbnk;
        bankFlipState[curbnk] = curbnk_flip;
        bankDirty[curbnk] = controlWord;
        // The attribute enables of the current phase are kept per bank next to the control word.
        attrShadowA[curbnk] = paletteEnable[phase];
        attrShadowB[curbnk] = attrPattern[phase];
        // When dirtyMin exceeds 511, this bank's dirty table becomes prevDirty. Entries dirtyMax
        // through dirtyMin are cleared and the bounds are reset to 511 and the table length. The
        // skip test then consults this table for pattern slots.
        if(dirtyMin[curbnk] > 511) {
             prevDirty = dirtyLines[curbnk];
             for(i = dirtyMax[curbnk]; i <= dirtyMin[curbnk]; i++) prevDirty[i] = false;
             dirtyMin[curbnk] = 511;
             dirtyMax[curbnk] = prevDirty.length;

         }
     return;
   }
    
    // The blank screen takes the backdrop in renderMode 2 or without doubleRes, otherwise
    // defaultColors[7].
    fillScreen(renderMode == 2 || (!doubleRes) ? backdropColor : defaultColors[7]);
  }

/**
 * Draws one 8-pixel-wide cell at buf: set glyph bits take a per-row colour and clear bits take
 * bgc. Each glyph row fills two scanlines 640 entries apart, so rows step by 1280 and llen / 1280
 * rows fit; lineSpan 20 gives 10 rows. At most 8 rows come from the pattern tables and later rows
 * up to buf_max get bgc. Bits 16-17 of attr can replace the top and/or bottom row with a solid
 * border row.
 */
private void drawTileNormal(int buf, int llen,  int attr,  int bgc,  boolean flag) {
    

    final int linebuf[] = this.lineBuf;
    int c0,c1,c1h;
    int i = 0, k, buf_max, fill_len;

    // bits 16-17 select a border row on top and/or bottom of the cell
    switch(attr & 0x30000) {

        // No border: every row of the cell belongs to the body.
        case 0x00000:

          buf_max = buf + llen;
          // 10240 is 8 rows of 1280, so tall cells take only their first 8 rows from the patterns.
          // With llen 12800, fill_len is buf + 10240 and two bgc rows follow.
          fill_len = llen > 10240 ? buf + 10240 : buf_max;
          break;

        case 0x10000:
          buf_max = buf + llen;

          // The top border row is defaultColors[0] on both scanlines of the row.
          linebuf[buf + 647] = linebuf[buf + 646] = 
          linebuf[buf + 645] = linebuf[buf + 644] = 
          linebuf[buf + 643] = linebuf[buf + 642] = 
          linebuf[buf + 641] = linebuf[buf + 640] = 
          linebuf[buf + 007] = linebuf[buf + 006] = 
          linebuf[buf + 005] = linebuf[buf + 004] = 
          linebuf[buf + 003] = linebuf[buf + 002] = 
          linebuf[buf + 001] = linebuf[buf] = defaultColors[0];       

          // The glyph starts one row lower. 8960 is 7 rows, so pattern rows 1 to 7 are drawn, and
          // i = 1 makes both the pattern and colour lookups start at row 1.
          buf += 1280;        
          fill_len = llen > 10240 ? buf + 8960 : buf_max;
          i = 1;
          
          break;

        case 0x20000:
          // Bottom border: buf_max is pulled back one row so the body stops above it.
          buf_max = buf + llen - 1280;

          // The bottom row colour depends on lineSpan: lineSpan 20 gives ((20 - 2) >>> 2) & 7 = 4,
          // so defaultColors[4].
          linebuf[buf_max + 647] = linebuf[buf_max + 646] = 
          linebuf[buf_max + 645] = linebuf[buf_max + 644] = 
          linebuf[buf_max + 643] = linebuf[buf_max + 642] = 
          linebuf[buf_max + 641] = linebuf[buf_max + 640] = 
          linebuf[buf_max + 007] = linebuf[buf_max + 006] = 
          linebuf[buf_max + 005] = linebuf[buf_max + 004] = 
          linebuf[buf_max + 003] = linebuf[buf_max + 002] = 
          linebuf[buf_max + 001] = linebuf[buf_max] = defaultColors[((lineSpan - 2) >>> 2)&7];

          fill_len = llen > 10240 ? buf + 10240 : buf_max;
          break;

        default:

          // Both borders: the top row takes defaultColors[0], the bottom row the lineSpan-derived
          // colour, and the body lies between them.
          buf_max = buf + llen - 1280;
          linebuf[(buf + 647)] = linebuf[(buf + 646)] = 
          linebuf[(buf + 645)] = linebuf[(buf + 644)] = 
          linebuf[(buf + 643)] = linebuf[(buf + 642)] = 
          linebuf[(buf + 641)] = linebuf[(buf + 640)] = 
          linebuf[(buf + 007)] = linebuf[(buf + 006)] = 
          linebuf[(buf + 005)] = linebuf[(buf + 004)] = 
          linebuf[(buf + 003)] = linebuf[(buf + 002)] = 
          linebuf[(buf + 001)] = linebuf[(buf + 000)] = defaultColors[0]; 
          

          linebuf[(buf_max + 647)] = linebuf[(buf_max + 646)] = 
          linebuf[(buf_max + 645)] = linebuf[(buf_max + 644)] = 
          linebuf[(buf_max + 643)] = linebuf[(buf_max + 642)] = 
          linebuf[(buf_max + 641)] = linebuf[(buf_max + 640)] = 
          linebuf[(buf_max + 007)] = linebuf[(buf_max + 006)] = 
          linebuf[(buf_max + 005)] = linebuf[(buf_max + 004)] = 
          linebuf[(buf_max + 003)] = linebuf[(buf_max + 002)] = 
          linebuf[(buf_max + 001)] = linebuf[(buf_max + 000)] = defaultColors[((lineSpan - 2) >>> 2)&7];

          buf += 1280;
          fill_len = llen > 10240 ? buf + 8960 : buf_max;
          i = 1;
          
          break;
    }
    
    // Glyph rows are drawn only when bits 12-13 of attr are 0, or are 0x2000 with flag set.
    // Otherwise buf is left where it is and the final loop fills the whole body with bgc.
    if((attr & 0x3000) == 0 || (flag && (attr & 0x3000) == 8192)) {
    // Even rows use the table indexed by attr with bit 8 and everything above bit 11 dropped; the
    // row within it is i.
    pixelPatterns[0] = patternTable[attr&0xeff];
    // Odd rows force bit 8 on, clear bit 9 and move bit 18 down to bit 7. For example, attr
    // 0x40041 gives 0x100 | 0x41 | 0x80 = 0x1C1.
    pixelPatterns[1] = patternTable[0x100 | (attr & 0xc7f ) | ((attr & 0x40000) >>> 11) ];

    for( ; buf < fill_len; buf += 1280) {
        // The foreground for glyph row i is defaultColors[(i >>> 1) & 7], so rows 0-1 use entry 0,
        // rows 2-3 entry 1, and so on.
        c1 = defaultColors[((i>>>1)) & 7];
        // k is row i's pattern byte, taken from the table for i's parity; i advances here for the
        // next row.
        k = pixelPatterns[i&1][i++];
        // Bit 7 is the leftmost pixel and bit 0 the rightmost. The two temporaries only interleave
        // the computation, and each pixel goes to both scanlines of the row.
        c1h = (k & 0x80) == 0 ? bgc:c1; 
        c0 = (k & 0x40) == 0 ? bgc:c1; 
        linebuf[(buf + 640)] = linebuf[buf] = c1h;
        c1h = (k & 0x20) == 0 ? bgc:c1;
        linebuf[(buf + 641)] = linebuf[(buf + 1)] = c0;
        c0 = (k & 0x10) == 0 ? bgc:c1;
        linebuf[(buf + 642)] = linebuf[(buf + 2)] = c1h;
        c1h = (k & 0x8) == 0 ? bgc:c1;
        linebuf[(buf + 643)] = linebuf[(buf + 3)] = c0;
        c0 = (k & 0x4) == 0 ? bgc:c1;
        linebuf[(buf + 644)] = linebuf[(buf + 4)] = c1h;
        c1h = (k & 0x2) == 0 ? bgc:c1;
        linebuf[(buf + 645)] = linebuf[(buf + 5)] = c0;
        c0 = (k & 0x1) == 0 ? bgc:c1;
        linebuf[(buf + 646)] = linebuf[(buf + 6)] = c1h;
        linebuf[(buf + 647)] = linebuf[(buf + 7)] = c0;

        }
    }
    // The remaining body rows, from wherever the glyph loop stopped up to buf_max, become bgc;
    // when no glyph was drawn this covers the whole body.
    for( ; buf < buf_max; buf += 1280) {
        c0 = bgc;
        linebuf[buf + 647] = linebuf[buf + 646] = 
        linebuf[buf + 645] = linebuf[buf + 644] = 
        linebuf[buf + 643] = linebuf[buf + 642] = 
        linebuf[buf + 641] = linebuf[buf + 640] = 
        linebuf[buf + 007] = linebuf[buf + 006] = 
        linebuf[buf + 005] = linebuf[buf + 004] = 
        linebuf[buf + 003] = linebuf[buf + 002] = 
        linebuf[buf + 001] = linebuf[buf] = c0;
    }
    
    
    return;
}

/**
 * Counterpart of drawTileNormal with the same row geometry, border bits and pattern selection.
 * Here set glyph bits take bgc and clear bits take the per-row colour, and border rows are filled
 * with bgc rather than palette entries.
 */
private void drawTileInverted(int buf, int llen, int attr,  int bgc, boolean flag) {

    final int linebuf[] = this.lineBuf;
    int c0,c1,c1h;
    int i = 0, k, buf_max, fill_len;

    // bits 16-17 select a border row on top and/or bottom of the cell
    switch(attr & 0x30000) {

        case 0x00000:
          buf_max = buf + llen;
          fill_len = llen > 10240 ? buf + 10240 : buf_max;
          break;

        case 0x10000:
          buf_max = buf + llen;

          // The top border takes bgc here, where drawTileNormal uses defaultColors[0].
          linebuf[buf + 647] =  linebuf[buf + 646] = 
          linebuf[buf + 645] = linebuf[buf + 644] = 
          linebuf[buf + 643] = linebuf[buf + 642] = 
          linebuf[buf + 641] = linebuf[buf + 640] = 
          linebuf[buf + 007] = linebuf[buf + 006] = 
          linebuf[buf + 005] = linebuf[buf + 004] = 
          linebuf[buf + 003] = linebuf[buf + 002] = 
          linebuf[buf + 001] = linebuf[buf] = bgc;       

          buf += 1280;        
          fill_len = llen > 10240 ? buf + 8960 : buf_max;
          i = 1;
          
          break;

        case 0x20000:
          buf_max = buf + llen - 1280;

          // The bottom border is bgc too, with no lineSpan-derived colour.
          linebuf[buf_max + 647] = linebuf[buf_max + 646] = 
          linebuf[buf_max + 645] = linebuf[buf_max + 644] = 
          linebuf[buf_max + 643] = linebuf[buf_max + 642] = 
          linebuf[buf_max + 641] = linebuf[buf_max + 640] =
          linebuf[buf_max + 007] = linebuf[buf_max + 006] = 
          linebuf[buf_max + 005] = linebuf[buf_max + 004] = 
          linebuf[buf_max + 003] = linebuf[buf_max + 002] = 
          linebuf[buf_max + 001] = linebuf[buf_max] = bgc;

          fill_len = llen > 10240 ? buf + 10240 : buf_max;
          break;

        default:

          buf_max = buf + llen - 1280;

          linebuf[(buf_max + 647)] = linebuf[(buf_max + 646)] = 
          linebuf[(buf_max + 645)] = linebuf[(buf_max + 644)] = 
          linebuf[(buf_max + 643)] = linebuf[(buf_max + 642)] = 
          linebuf[(buf_max + 641)] = linebuf[(buf_max + 640)] = 
          linebuf[(buf_max + 007)] = linebuf[(buf_max + 006)] = 
          linebuf[(buf_max + 005)] = linebuf[(buf_max + 004)] = 
          linebuf[(buf_max + 003)] = linebuf[(buf_max + 002)] = 
          linebuf[(buf_max + 001)] = linebuf[(buf_max + 000)] = bgc;

          linebuf[buf + 647] = linebuf[buf + 646] = 
          linebuf[buf + 645] = linebuf[buf + 644] = 
          linebuf[buf + 643] = linebuf[buf + 642] = 
          linebuf[buf + 641] = linebuf[buf + 640] = 
          linebuf[buf + 007] = linebuf[buf + 006] = 
          linebuf[buf + 005] = linebuf[buf + 004] = 
          linebuf[buf + 003] = linebuf[buf + 002] = 
          linebuf[buf + 001] = linebuf[buf] = bgc;

          buf += 1280;
          fill_len = llen > 10240 ? buf + 8960 : buf_max;
          // As in drawTileNormal, the glyph then covers pattern rows 1 to 7 between the two border
          // rows.
          i = 1;
          
          break;
    }
    
    // Same glyph condition as drawTileNormal: bits 12-13 clear, or equal to 0x2000 with flag set.
    if((attr & 0x3000) == 0 || (flag && (attr & 0x3000) == 8192)) {
    pixelPatterns[0] = patternTable[attr&0xeff];
    pixelPatterns[1] = patternTable[0x100 | (attr & 0xc7f ) | ((attr & 0x40000) >>> 11) ];

    for( ; buf < fill_len; buf += 1280) {
        c1 = defaultColors[((i>>>1)) & 7];
        k = pixelPatterns[i&1][i++];
        // The test is reversed: a 0 bit shows the row colour c1 and a 1 bit shows bgc.
        c1h = (k & 0x80) == 0 ? c1:bgc; 
        c0 = (k & 0x40) == 0 ? c1:bgc; 
        linebuf[(buf + 640)] = linebuf[buf] = c1h;
        c1h = (k & 0x20) == 0 ? c1:bgc;
        linebuf[(buf + 641)] = linebuf[(buf + 1)] = c0;
        c0 = (k & 0x10) == 0 ? c1:bgc;
        linebuf[(buf + 642)] = linebuf[(buf + 2)] = c1h;
        c1h = (k & 0x8) == 0 ? c1:bgc;
        linebuf[(buf + 643)] = linebuf[(buf + 3)] = c0;
        c0 = (k & 0x4) == 0 ? c1:bgc;
        linebuf[(buf + 644)] = linebuf[(buf + 4)] = c1h;
        c1h = (k & 0x2) == 0 ? c1:bgc;
        linebuf[(buf + 645)] = linebuf[(buf + 5)] = c0;
        c0 = (k & 0x1) == 0 ? c1:bgc;
        linebuf[(buf + 646)] = linebuf[(buf + 6)] = c1h;
        linebuf[(buf + 647)] = linebuf[(buf + 7)] = c0;

        }
    } else {
        // without glyph rows the remaining rows take their colour from the top
        i = 0;
    }
    // Body rows below the glyph continue the colour sequence. After 8 pattern rows i is 8, so the
    // next two rows use defaultColors[4] and the one after that defaultColors[5].
    for( ; buf < buf_max; buf += 1280) {
        c0 = defaultColors[(i++ >>> 1) & 7];
        linebuf[(buf + 647)] = linebuf[(buf + 646)] = 
        linebuf[(buf + 645)] = linebuf[(buf + 644)] = 
        linebuf[(buf + 643)] = linebuf[(buf + 642)] = 
        linebuf[(buf + 641)] = linebuf[(buf + 640)] = 
        linebuf[(buf + 007)] = linebuf[(buf + 006)] = 
        linebuf[(buf + 005)] = linebuf[(buf + 004)] = 
        linebuf[(buf + 003)] = linebuf[(buf + 002)] = 
        linebuf[(buf + 001)] = linebuf[(buf + 000)] = c0;

        }
    
    return;
}

/**
 * Builds the 80 cell words of text row rowy at pixelRow[rowidx] onward. With spriteLimit zero
 * every word is colour 7 plus the code. Otherwise attribute pairs read after the codes change a
 * running attribute c1 at the columns they name, the attribute left at row end carries into the
 * next row, and a trailing control pair can make the following rows reuse earlier codes or show
 * blank words.
 */
@Override final void renderRow(int rowy, int rowidx) {

    int c1, c2, s0, s1, s2, s3;
    int row_bnk;
    boolean a_left;
    int i;

    // With interlaceSkip, odd rows get the constant word 0x1000, and the buffers, scan pointer and
    // counters stay unchanged.
    if(interlaceSkip && (rowy & 1) == 1) {
        for(i = 0; i < 80; i++) pixelRow[rowidx + i] = 0x1000;
        return;
    }
    
    // Two buffer sets alternate row by row. After the toggle, bufferSel names the other set, which
    // is the one savedAttr is read from and written to below.
    lineCodes = lineCodeBuf[row_bnk = bufferSel];
    lineAttrs = lineAttrBuf[row_bnk];
    lineFlags = lineFlagBuf[row_bnk];
    bufferSel ^= 1;

    if(spriteLimit > 0) {
        // While skipLines counts down, no vram is read. The codes, flags and attributes read into
        // this set two rows earlier are reused, and prevAttr is restored to the value saved when
        // that set was filled.
        if(skipLines > 0) {
            --skipLines;
            prevAttr = savedAttr[bufferSel];
        } else {
            // A pointer already at or past scrollEnd restarts at scrollStart, and reaching
            // scrollEnd during the reads wraps it back the same way.
            s3 = (scanPtr >= scrollEnd)
             ? scrollStart : scanPtr;
            for(i = 0; i < 80; i++) {
                lineFlags[i] = false;
                // vramBase is combined with OR, not added, so the two only sum when their bits do
                // not overlap.
                lineCodes[i] = vram[s3 | vramBase];
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
            }
            s1 = 0;
            // spriteLimit pairs follow the codes. A column byte (low 7 bits) marks lineFlags at
            // that column, and the attribute byte is stored in read order in lineAttrs. The decode
            // loops consume attributes in that order as they meet flagged columns from left to
            // right.
            for(s2 = 0; s2 < spriteLimit; s2++) {
                s1 = vram[s3 | vramBase] & 0x7F;
                lineFlags[s1] = true;
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
                lineAttrs[s2] = vram[s3 | vramBase];
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
            }
            // Entry 0x7F becomes the end-of-row control flag, set when the last pair's column byte
            // lies in 0x60-0x6F, e.g. 0x65. That pair also marks column 0x65, which the 80-column
            // loops never visit.
            lineFlags[0x7F] = (s1 & 0x70) == 0x60;
            scanPtr = s3;
        }
        // While blankLines counts down, the row is one constant word instead of the decoded codes;
        // the codes are still consumed above unless lines are also being skipped.
        if(blankLines > 0) {
            --blankLines;
            // The constant is 0x1000 in renderMode 2, otherwise colour 7 with 0x1000, plus 0x80000
            // when colorBits is 0 so that renderLine takes its per-row-colour path.
            s3 = renderMode == 2 ? 0x1000 :
             (colorBits == 0 ? 0x781000 : 0x701000);
            for(i = 0; i < 80; i++) {
                pixelRow[rowidx + i] = s3;
            }
        } else {

            // c1 starts from the attribute left by the previous row. s3, the amount added to codes
            // of 128 and above, is dimOffset unless bit 0x100 is set in that attribute.
            c1 = prevAttr;
            s3 = (c1 & 0x100) == 0 ? dimOffset:0;
            // s0 walks lineAttrs in step with the flagged columns.
            s0 = 0;
            if(renderMode == 2) {
                if(colorBits == 0) {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            // In renderMode 2, bit 3 of the attribute byte chooses what it
                            // changes. Clear replaces bits 12-17 with c2 & 0x37, keeping colour,
                            // 0x100 and s3. Set replaces the colour with bits 5-7 of c2 and keeps
                            // bits 12-17; bit 4 then sets 0x100 and removes the dim offset. For
                            // example, c2 0xB8 gives colour 5, 0x100 and s3 0.
                            a_left = (c2 & 8) == 8;
                            if(!a_left) {
                                c1 = (c1 & 0x700100) | ((c2 & 0x37) << 12);
                            } else {
                                if((c2 & 0x10) == 0) {
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                                    s3 = dimOffset;                                                                                    
                                } else {
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15) | 0x100;
                                    s3 = 0;
                                }
                            }
                        }
                        // Codes below 128 are ORed in unchanged; higher codes also get s3 added to
                        // the whole word.
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | lineCodes[i];
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i]) + s3;
                        }
                    }
                } else {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 8) == 8;
                            if(!a_left) {
                                // With colorBits set, a bit-3-clear attribute also chooses dimming
                                // through its bit 7. The colour bits it may set are overridden,
                                // because every word is ORed with 0x700000 below.
                                if((c2 & 0x80) == 0) {
                                    c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12);
                                    s3 = dimOffset;
                                } else {
                                    c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12) | 0x100;
                                    s3 = 0;
                                }
                            } else {
                                c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                                s3 = dimOffset;
                            }
                        }
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | lineCodes[i] | 0x700000;
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i] | 0x700000) + s3;
                        }
                    }
                }
            } else {
                if(colorBits == 0) {
                    // Outside renderMode 2, attributes replace c1 entirely: colour 7, bits 12-17
                    // from c2 & 0x37, and 0x100 from bit 7. With colorBits 0 the dim offset s1
                    // stays dimOffset for every high code whatever 0x100 says.
                    s1 = dimOffset;
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            if(!a_left) {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                            } else {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                            }
                        }
                        if(lineCodes[i] < 128) {
                            // 0x80000 marks the row for renderLine's per-row-colour path. High
                            // codes also get 0x40000, which the tile methods move into bit 7 of
                            // the odd-row pattern index.
                            pixelRow[rowidx + i] = c1 | lineCodes[i] | 0x80000;
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i] | 0xC0000) + s1;
                        }
                    }
                } else {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            // With colorBits set, bit 7 of the attribute both sets 0x100 and
                            // cancels the dim offset for the codes that follow.
                            if(a_left) {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                                s3 = 0;
                            } else {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                                s3 = dimOffset;
                            }
                        }
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | lineCodes[i];
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i]) + s3;
                        }
                    }
                }
            }
            // Only the colour bits, bits 12-14 and 0x100 carry into the next row. Bits 16-17,
            // which the tile methods read as border rows, start clear on each row. Blanked rows
            // leave prevAttr untouched.
            savedAttr[bufferSel] = prevAttr = c1 & 0x707100;
        }
        // The cursor is bit 0x8000 on one column and is set even on blanked rows.
        if(rowy == cursorLine) pixelRow[rowidx + cursorCol] |= 0x8000;
        // The last attribute byte is the control. Bit 0 turns the remaining rows into skipLines
        // and bit 1 into blankLines, where remaining is lineTotal - rowy - 1; lineTotal 25 and
        // rowy 10 give 14. On the last row the count is 0, so blankLines takes lineTotal and the
        // blanking continues through later calls.
        if(lineFlags[127]) {
            s0 = lineAttrs[spriteLimit-1];
            s1 = lineTotal - rowy - 1;
            if((s0 & 1) == 1) {skipLines = s1;}
            if((s0 & 2) == 2) {
                blankLines = s1 == 0 ? lineTotal : s1;
            }
        }
    } else {
        // Without attribute pairs, each row is just 80 codes in colour 7, with dimOffset added to
        // codes of 128 and above.
        s3 = scanPtr >= scrollEnd ? scrollStart : scanPtr;

        for(i = 0; i < 80; i++) {
            lineCodes[i] = vram[s3 | vramBase];
            s3++;
            if(s3 == scrollEnd) s3 = scrollStart;
        }
        scanPtr = s3;
        for(i = 0; i < 80; i++) {
            if(lineCodes[i] < 128) {
                pixelRow[rowidx + i] = 0x700000 | lineCodes[i];
            } else {
                pixelRow[rowidx + i] = (0x700000 | lineCodes[i]) + dimOffset;
            }
        }
        if(rowy == cursorLine) pixelRow[rowidx + cursorCol] |= 0x8000;
    }
    return;

    
}

/**
 * Double-width form of renderRow. It reads the same codes and attribute pairs, honours skipping,
 * blanking and the control pair the same way, but draws only the codes at even columns, each
 * across two cells. Odd-column codes go unused, while odd-column attribute flags still take effect
 * from the next pair on.
 */
@Override final void renderRowAlt(int rowy, int rowidx) {
    
    int c1, c2, s0, s1, s2, s3;
    int row_bnk;
    boolean a_left;
    int i;

    if(interlaceSkip && (rowy & 1) == 1) {
        for(i = 0; i < 80; i++) pixelRow[rowidx + i] = 0x1000;
        return;
    }

    // The same alternating buffer sets as renderRow; after the toggle, bufferSel names the set
    // used for savedAttr.
    lineCodes = lineCodeBuf[row_bnk = bufferSel];
    lineAttrs = lineAttrBuf[row_bnk];
    lineFlags = lineFlagBuf[row_bnk];
    bufferSel ^= 1;

    if(spriteLimit > 0) {
        if(skipLines > 0) {
            --skipLines;
            prevAttr = savedAttr[bufferSel];
        } else {
            s3 = (scanPtr >= scrollEnd)
             ? scrollStart : scanPtr;
            for(i = 0; i < 80; i++) {
                lineFlags[i] = false;
                lineCodes[i] = vram[s3 | vramBase];
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
            }
            s1 = 0;
            for(s2 = 0; s2 < spriteLimit; s2++) {
                s1 = vram[s3 | vramBase] & 0x7F;
                lineFlags[s1] = true;
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
                lineAttrs[s2] = vram[s3 | vramBase];
                s3++;
                if(s3 == scrollEnd) s3 = scrollStart;
            }
            lineFlags[0x7F] = (s1 & 0x70) == 0x60;
            scanPtr = s3;
        }
        if(blankLines > 0) {
            --blankLines;
            s3 = renderMode == 2 ? 0x1000 :
             (colorBits == 0 ? 0x781000 : 0x701000);
            for(i = 0; i < 80; i++) {
                pixelRow[rowidx + i] = s3;
            }
        } else {

            c1 = prevAttr;
            s3 = (c1 & 0x100) == 0 ? dimOffset:0;
            s0 = 0;
            // double-width characters: each code fills two cells
            if(renderMode == 2) {
                if(colorBits == 0) {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 8) == 8;
                            if(!a_left) {
                                c1 = (c1 & 0x700100) | ((c2 & 0x37) << 12);
                            } else {
                                if((c2 & 0x10) == 0) {
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                                    s3 = dimOffset;                                                                                    
                                } else {
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15) | 0x100;
                                    s3 = 0;
                                }
                            }
                        }
                        // The left half gets 0x400 and the right half 0x400 + 1024, which carries
                        // into 0x800, so the halves select different patternTable entries. Code
                        // 0x41 with c1 0x700000 gives 0x700441 and 0x700841.
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | lineCodes[i] | 0x400;
                            pixelRow[rowidx + i + 1] = (c1 | lineCodes[i] | 0x400) + 1024;
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i] | 0x400) + s3;
                            pixelRow[rowidx + i + 1] = (c1 | lineCodes[i] | 0x400) + s3 + 1024;
                        }
                        // The odd column's flag is checked after the pair is written, so its
                        // attribute only affects later pairs; the loop's own i++ then moves on to
                        // the next even column.
                        i++;
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 8) == 8;
                            if(!a_left) {
                                c1 = (c1 & 0x700100) | ((c2 & 0x37) << 12);
                            } else {                                                                                                
                                if((c2 & 0x10) == 0) {       
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                                    s3 = dimOffset;                                          
                                } else {                                                     
                                    c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15) | 0x100;
                                    s3 = 0;                                          
                                }                                                             
                            }                                                     
                        }
                    }
                } else {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 8) == 8;
                            if(!a_left) {
                                if((c2 & 0x80) == 0) {
                                    c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12);
                                    s3 = dimOffset;
                                } else {
                                    c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12) | 0x100;
                                    s3 = 0;
                                }
                            } else {
                                c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                                s3 = dimOffset;
                            }
                        }
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | 0x700400 | lineCodes[i];
                            pixelRow[rowidx + i + 1] = (c1 | 0x700400 | lineCodes[i]) + 1024;
                        } else {
                            pixelRow[rowidx + i] = (c1 | 0x700400 | lineCodes[i]) + s3;
                            pixelRow[rowidx + i + 1] = (c1 | 0x700400 | lineCodes[i]) + s3 + 1024;
                        }
                    // Same second-column attribute check as above, for the colorBits decode.
                    i++;
                    if(lineFlags[i]) {
                        c2 = lineAttrs[s0++];
                        a_left = (c2 & 8) == 8;
                        if(!a_left) {                                         
                            if((c2 & 0x80) == 0) {        
                                c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12);
                                s3 = dimOffset;                                          
                            } else {                                                     
                                c1 = (c1 & 0x700000) | ((c2 & 0x37) << 12) | 0x100;
                                s3 = 0;                                          
                            }                                                             
                        } else {
                            c1 = (c1 & 0x37000) | ((c2 & 0xE0) << 15);
                            s3 = dimOffset;                                                                                    
                        }
                    }
                  }
                }
            } else {
                if(colorBits == 0) {
                    // Unlike renderRow, an attribute on an odd column here also switches s1
                    // between 0 and dimOffset, while attributes on even columns leave s1
                    // unchanged.
                    s1 = dimOffset;
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            if(!a_left) {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                            } else {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                            }
                        }
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = c1 | lineCodes[i] | 0x80400;
                            pixelRow[rowidx + i + 1] = (c1 | lineCodes[i] | 0x80400) + 1024;
                        } else {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i] | 0xC0400) + s1;
                            pixelRow[rowidx + i + 1] = (c1 | lineCodes[i] | 0xC0400) + s1 + 1024;
                        }
                        i++;
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            if(a_left) {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                                s1 = 0;
                            } else {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                                s1 = dimOffset;
                            }
                        }
                    }
                } else {
                    for(i = 0; i < 80; i++) {
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            if(a_left) {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                                s3 = 0;
                            } else {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                                s3 = dimOffset;
                            }
                        }
                        if(lineCodes[i] < 128) {
                            pixelRow[rowidx + i] = (c1 | lineCodes[i] | 0x400);
                            pixelRow[rowidx + i + 1] = (c1 | lineCodes[i] | 0x400) + 1024;
                        } else {
                            pixelRow[rowidx + i] = ((c1 | lineCodes[i] | 0x400) + s3);
                            pixelRow[rowidx + i + 1] = ((c1 | lineCodes[i] | 0x400) + s3 + 1024);
                        }
                        i++;
                        if(lineFlags[i]) {
                            c2 = lineAttrs[s0++];
                            a_left = (c2 & 0x80) == 0x80;
                            if(a_left) {
                                c1 = 0x700100 | ((c2 & 0x37) << 12);
                                s3 = 0;
                            } else {
                                c1 = 0x700000 | ((c2 & 0x37) << 12);
                                s3 = dimOffset;
                            }
                        }
                    }
                }
            }
            savedAttr[bufferSel] = prevAttr = c1 & 0x707100;
        }
        // The cursor shows only when it sits on an even column, marking both halves; on an odd
        // column it is not drawn at all.
        if(rowy == cursorLine && (cursorCol & 1) == 0 ) {
            pixelRow[rowidx + cursorCol] |= 0x8000;
            pixelRow[rowidx + cursorCol + 1] |= 0x8000;
            
        }
        if(lineFlags[127]) {
            s0 = lineAttrs[spriteLimit-1];
            s1 = lineTotal - rowy - 1;
            if((s0 & 1) == 1) {skipLines = s1;}
            if((s0 & 2) == 2) {
                blankLines = s1 == 0 ? lineTotal : s1;
            }
        }
    } else {
        s3 = scanPtr >= scrollEnd ? scrollStart : scanPtr;

        for(i = 0; i < 80; i++) {
            lineCodes[i] = vram[s3 | vramBase];
            s3++;
            if(s3 == scrollEnd) s3 = scrollStart;
        }
        scanPtr = s3;
        // Only even codes are used; each fills columns i and i+1, with 1024 added to the right
        // one.
        for(i = 0; i < 80; i+=2) {
            if(lineCodes[i] < 128) {
                pixelRow[rowidx + i] = 0x700400 | lineCodes[i];
                pixelRow[rowidx + i + 1] = (0x700400 | lineCodes[i]) + 1024;
            } else {
                pixelRow[rowidx + i] = (0x700400 | lineCodes[i]) + dimOffset;
                pixelRow[rowidx + i + 1] = ((0x700400 | lineCodes[i]) + dimOffset) + 1024;
            }

        }
        if(rowy == cursorLine && (cursorCol & 1) == 0) {
            pixelRow[rowidx + cursorCol] |= 0x8000;
            pixelRow[rowidx + cursorCol + 1] |= 0x8000;
        }
    }
    return;

}

    /*
     * Constructor: initialize CRT controller.
     */
    public FrameRenderer(Config cfg, int[] vram) {
        // The configuration and the vram array go to CrtController; every field this class uses
        // apart from pixelPatterns is inherited through it.
        super(cfg, vram);
    }

}

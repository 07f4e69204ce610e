/*
 * Turns 80-column text cells and a three-plane bitmap held in videoRam into 640-pixel-wide frames,
 * adding tile modes 4 to 7 on top of the superclass's modes 0 to 3. Register writes (writeControl,
 * writeScrollFlags, writePalette) update lcdControl, scrollFlags2 and the palette map, then call
 * updateRowMode, which derives the plane masks, the backdrop colour and a buffer key from them.
 * renderRow and renderRowAlt build each text row's cells from vram into pixelRow. renderLine then
 * either diffs those cells against prevRow and redraws only the changed ones, or repaints the
 * whole buffer when its stored key no longer matches. markAndStep flags the cells over a written
 * bitmap word with bit 23, so the in-place path (lineOffset < 0) repaints only those, and both it
 * and takeStep return step amounts taken from cycleBudget. In a bitmap word each of the three low
 * bytes is one colour plane, and bit n of the three bytes together forms the palette index of one
 * pixel.
 */
package hal8999.j80.render;

import emu.j80.Config;
import hal8999.j80.audio.ScanMask;

/**
 * Keeps its own copies of the mode registers plus the derived plane masks and palette map. The
 * pixel buffers, cell arrays, bank tables and drawing helpers it uses (lineBuf, pixelRow,
 * bankRows, drawTile and the like) are inherited from TileRenderer3.
 */
public final class TileRenderer4 extends TileRenderer3 {
   /**
    * Holds bits 2, 3, 4 and 7 of the last writeControl value (mask 156). Bit 7 moves tileMode into
    * 4–7, bit 3 clear sets hidden, bit 4 gives hCycleCount, and bits 2–3 become spriteBit in
    * updateRowMode.
    */
   private int lcdControl;
   /**
    * Low seven bits of the last writeScrollFlags value. updateRowMode reads two, three, four or
    * seven of them depending on tileMode, and the bits it reads enter tileBase at bit 20, so they
    * form part of every buffer key.
    */
   private int scrollFlags2;
   /**
    * Set by updateRowMode in modes 4–7 when every plane-disable bit the mode reads is set. While
    * true, renderLine leaves the tile path for drawChangedLine or drawFullLine, and the in-place
    * path only fills the screen.
    */
   private boolean flipped;
   /**
    * True when bit 0 of the last changed scroll-flag value was clear. In renderRow, a nonzero
    * baseValue together with priority false means no character codes are read, attributes are
    * masked to 0 and the cursor is not placed.
    */
   private boolean priority;
   /**
    * Plane-enable mask for the bitmap half at offset 0: each byte is 0xFF while its plane is shown
    * and 0 once the matching scroll flag bit is set. Mode 5 sets all three bytes from one flag
    * bit; modes 6 and 7 set each byte from its own bit.
    */
   private int colorMask;
   /**
    * Mask applied to the front word in mode 5; it is whichever of colorMask or colorOrMask belongs
    * to the half at windowStart.
    */
   private int colorAndMask;
   /**
    * Plane-enable mask for the bitmap half at offset 8192: built per plane from flag bits 4–6 in
    * mode 7, and from flag bit 2 for all three planes in mode 5.
    */
   private int colorOrMask;
   /**
    * Mask applied to the back word in mode 5; it is whichever of colorMask or colorOrMask belongs
    * to the half at windowEnd.
    */
   private int colorXorMask;
   /**
    * videoRam offset, 0 or 8192, of the front half in mode 5. Readers add windowStart - windowEnd
    * to a back-half index to reach the front word at the same position.
    */
   private int windowStart;
   /**
    * videoRam offset, 0 or 8192, of the back half in mode 5; the dual-plane drawers start their
    * word walk here.
    */
   private int windowEnd;
   /**
    * True while control bit 3 is clear. In modes 4 and 5 it paints the bitmap first, index 0
    * included, and draws glyphs over it; when false, glyphs are drawn opaque and only nonzero
    * bitmap pixels are painted over them.
    */
   private boolean hidden;
   /**
    * 11264 when bit 8 of the mode value is clear, else 0. updateWindowPosition copies it into
    * fullCycles only while baseValue is 0.
    */
   private int speedBits;
   /**
    * Maps each of the eight bitmap colour indexes to a userColors entry. writePalette masks new
    * entries with 7, so every entry stays in 0–7 and can index both userColors and the three-bit
    * pixel index space.
    */
   private int[] paletteIndex;
   /**
    * Resolved colours, paletteColors[i] = userColors[paletteIndex[i]], read per pixel by every
    * bitmap drawer. Several paths overwrite entry 0 for one drawing pass and put the saved value
    * back afterwards.
    */
   private int[] paletteColors;

   public TileRenderer4(Config config, ScanMask scanMask, int[] vram, int[] gvram) {
      super(config, scanMask, vram, gvram, (byte)0);
      // Only sets speedBits; reset later calls updateWindowPosition, which turns it into
      // fullCycles.
      this.updateSpeedBit(config.modeMask);
      this.paletteIndex = new int[8];
      this.paletteColors = new int[8];
      this.defaultColors = this.userColors;
      this.loadPresetFile(0, config.crtFiles[0]);
      // reset comes last: it sets every mode register to its start value, makes the palette map
      // the identity and rebuilds paletteColors from userColors after the preset file has been
      // loaded.
      this.reset(0);
   }

   /**
    * config is not read; both attribute bits are cleared, and writeControl can set hCycleCount
    * again.
    */
   final void applyConfig(Config config) {
      this.hCycleCount = 0;
      this.dimOffset = 0;
   }

   /**
    * Returns display state to its start values. The palette map becomes the identity before
    * resetColors, so afterwards paletteColors[i] holds userColors[i].
    */
   public final void reset(int reason) {
      this.resetState();
      this.baseValue = 0;
      this.flipped = false;
      // priority starts true, so renderRow reads character codes and places the cursor until a
      // scroll-flag write with bit 0 set arrives.
      this.priority = true;
      this.lastControl = 0;
      this.palette = 0;
      this.lcdControl = 0;
      this.scrollFlags2 = 0;

      for(int i = 0; i < 8; ++i) {
         this.paletteIndex[i] = i;
      }

      // baseValue was just set to 0, so fullCycles becomes speedBits and partialCycles is derived
      // from it.
      this.updateWindowPosition();
      this.resetColors();
      this.updateLimits();
      // Passes Integer.MIN_VALUE, the same argument writePalette uses after a palette change.
      this.markAllDirty(-2147483648);
   }

   final void markVblank() {
   }

   /**
    * Keeps bits 2, 3, 4 and 7 and returns at once when they match the stored value, so repeated
    * writes cost nothing. Example: 0x88 keeps 136; bit 4 is clear so hCycleCount is 0, bit 7 gives
    * baseValue 4 and moves tileMode into 4–7, and bit 3 set makes hidden false.
    */
   public final void writeControl(int control) {
      int value;
      if ((value = control & 156) == this.lcdControl) {
         return;
      }

      // Bit 4 maps to hCycleCount 512, which renderRow ORs into cells.
      this.hCycleCount = (value & 16) == 0 ? 0 : 512;
      // Mask 140 leaves bit 4 out, so a change to bit 4 alone only stores the value without
      // recomputing modes. Bit 3 lies inside 140, so hidden is recomputed every time it changes.
      if ((this.lcdControl & 140) == (value & 140)) {
         this.lcdControl = value;
      } else {
         this.lcdControl = value;
         // (value & 128) >>> 5 is 4 or 0 and becomes bit 2 of tileMode while the low two bits
         // stay, e.g. mode 2 turns into mode 6 and back again when bit 7 clears.
         this.baseValue = (value & 128) >>> 5;
         this.tileMode = this.baseValue | this.tileMode & 3;
         // Order matters: fullCycles depends on the new baseValue, and updateRowMode reads the new
         // tileMode and lcdControl.
         this.updateWindowPosition();
         this.updateLimits();
         this.updateRowMode();
         this.hidden = (value & 8) == 0;
      }
   }

   public final void writeScrollFlags(int flags) {
      int value;
      // Only the low seven bits are stored, and the plane state is recomputed only when they
      // change; priority is refreshed only on that same change.
      if ((value = flags & 0x7f) != this.scrollFlags2) {
         this.scrollFlags2 = value;
         this.updateRowMode();
         this.priority = (flags & 1) == 0;
      }
   }

   /**
    * index must be 0–7, or the array access throws. value & 7 picks the userColors entry, and
    * nothing happens when the entry is unchanged. updateRowMode runs because modes 4 and 5 may
    * take paletteIndex[0] as the backdrop index, and markAllDirty follows with the same argument
    * reset uses.
    */
   public final void writePalette(int index, int value) {
      int entry;
      if ((entry = value & 7) != this.paletteIndex[index]) {
         this.paletteIndex[index] = entry;
         // paletteColors mirrors userColors through paletteIndex, the same way resetColors
         // rebuilds it.
         this.paletteColors[index] = userColors[entry];
         this.updateRowMode();
         this.markAllDirty(-2147483648);
      }
   }

   /**
    * paused is flipped and the limits recomputed only on an actual change, so repeated calls do
    * nothing.
    */
   public final void pause() {
      if (!this.paused) {
         this.paused = true;
         this.updateLimits();
      }
   }

   /**
    * Mirror of pause: the limits are recomputed only when paused was set.
    */
   public final void disablePause() {
      if (this.paused) {
         this.paused = false;
         this.updateLimits();
      }
   }

   /**
    * Recomputes colour and plane state from tileMode, lcdControl, scrollFlags2 and palette, plus
    * the tileBase part of the buffer key. It must run after any of those change, because
    * renderLine compares controlWord | tileBase with a buffer's stored key to choose between a diff
    * and a full repaint.
    */
   final void updateRowMode() {
      // Modes 0–3 take the superclass's colour tables; the backdrop is always userColors[0] and
      // bgColor comes from the palette register.
      if (this.tileMode < 4) {
         // tileBase packs the palette register at bit 17 and tileMode at bit 14 for these modes.
         this.tileBase = this.palette << 17 | this.tileMode << 14;
         this.backdropColor = userColors[0];
         this.bgColor = userColors[this.palette];
         switch (this.tileMode) {
            case 0:
               // Modes 0 and 1 put bgColor into entry 3 of their colour table. Case 0 returns and
               // case 1 breaks, which ends the same way because nothing follows the if; modes 2
               // and 3 change nothing more.
               this.activeColors = this.colorTable[0];
               this.activeColors[3] = this.bgColor;
               return;
            case 1:
               this.activeColors = this.colorTable[1];
               this.activeColors[3] = this.bgColor;
               break;
         }
      } else {
         int spriteBit;
         int flags;
         int pal;
         switch (this.tileMode) {
            case 4:
               // spriteBit holds lcdControl bits 2 and 3 and goes to bit 25 of tileBase, so a
               // change there gives stored buffers a different key and forces a full repaint.
               spriteBit = this.lcdControl & 12;
               flags = this.scrollFlags2 & 3;
               this.flipped = (flags & 2) == 2;
               // paletteIndex[0] is the backdrop index only on the tile path; with bgEnabled or
               // flipped, pal is 0 and the backdrop is userColors[0].
               pal = !this.bgEnabled && !this.flipped ? this.paletteIndex[0] : 0;
               break;
            case 5:
               spriteBit = this.lcdControl & 12;
               flags = this.scrollFlags2 & 7;
               // flipped needs both plane-disable bits 1 and 2 set, that is, both halves switched
               // off.
               this.flipped = (flags & 6) == 6;
               // Each mask is all 24 bits (16777215 = 0xFFFFFF) or 0: flag bit 2 gates the half at
               // 8192 through colorOrMask and flag bit 1 the half at 0 through colorMask.
               this.colorOrMask = (flags & 4) == 0 ? 16777215 : 0;
               this.colorMask = (flags & 2) == 0 ? 16777215 : 0;
               // With lcdControl bit 2 set the half at 8192 is the front and the half at 0 the
               // back; otherwise the reverse. Each half keeps its own enable mask, which is why
               // the two masks are swapped together with the offsets.
               if ((spriteBit & 4) == 4) {
                  this.colorAndMask = this.colorOrMask;
                  this.colorXorMask = this.colorMask;
                  this.windowStart = 8192;
                  this.windowEnd = 0;
               } else {
                  this.colorAndMask = this.colorMask;
                  this.colorXorMask = this.colorOrMask;
                  this.windowStart = 0;
                  this.windowEnd = 8192;
               }

               pal = !this.bgEnabled && !this.flipped ? this.paletteIndex[0] : 0;
               break;
            case 6:
               spriteBit = 0;
               flags = this.scrollFlags2 & 15;
               this.flipped = (flags & 14) == 14;
               this.colorMask = ((flags & 8) == 0 ? 16711680 : 0) | ((flags & 4) == 0 ? '\uff00' : 0) | ((flags & 2) == 0 ? 255 : 0);
               // Modes 6 and 7 use the palette register itself as the backdrop index, whatever
               // bgEnabled holds.
               pal = this.palette;
               break;
            default:
               spriteBit = 0;
               flags = this.scrollFlags2 & 127;
               this.flipped = (flags & 126) == 126;
               // Mode 7 reads flag bits 1–6: bits 4–6 gate the three planes of the half at 8192
               // through colorOrMask, bits 1–3 those of the half at 0 through colorMask, and
               // flipped needs all six.
               this.colorOrMask = ((flags & 64) == 0 ? 16711680 : 0) | ((flags & 32) == 0 ? '\uff00' : 0) | ((flags & 16) == 0 ? 255 : 0);
               this.colorMask = ((flags & 8) == 0 ? 16711680 : 0) | ((flags & 4) == 0 ? '\uff00' : 0) | ((flags & 2) == 0 ? 255 : 0);
               pal = this.palette;
         }

         // Bits 14–16 of controlWord (cleared by the mask -114689 = ~0x1C000) take pal, which must fit
         // in three bits. paletteIndex entries always do, since writePalette masks them with 7.
         this.controlWord = this.controlWord & -114689 | pal << 14;
         // Example: mode 5 with flags 2 and spriteBit 4 gives 4 << 25 | 2 << 20 | 5 << 17 =
         // 136970240; any change of mode, flags or spriteBit changes this value and so the key.
         this.tileBase = spriteBit << 25 | flags << 20 | this.tileMode << 17;
         // The backdrop follows pal, so in modes 4 and 5 a palette write to entry 0 changes the
         // paper colour.
         this.backdropColor = userColors[pal];
      }

   }

   /**
    * Draws from cycleBudget in units of 384. With bgEnabled it returns 384 when a unit is
    * available and 0 otherwise; without it, 576 or 192. Example: budget 500 with bg disabled
    * leaves 116 and returns 576, and the next call returns 192 and leaves 116 as it is.
    */
   public final int takeStep() {
      if (this.bgEnabled) {
         if (this.cycleBudget >= 384) {
            this.cycleBudget -= 384;
            return 384;
         }

         return 0;
      } else if (this.cycleBudget >= 384) {
         this.cycleBudget -= 384;
         return 576;
      }

      return 192;
   }

   /**
    * Marks the cell over bitmap word index in every bank's current cell array with bit 23
    * (8388608) and sets dirtyFlag, then takes a step from cycleBudget like takeStep. With
    * bgEnabled false it returns 704 or 320, 128 more than takeStep.
    */
   public final int markAndStep(int index) {
      switch (this.tileMode) {
         case 5:
         case 7:
            int pos;
            // index & 8191 folds both 8192-word halves onto the same position. Positions 8000 and
            // up lie past the 40 × 200 word layout and mark nothing.
            if ((pos = index & 8191) < 8000) {
               // pos % 40 is the word column and pos / blockStep the text row of 80 cells; the
               // left shift gives the even cell of the pair the dual-plane drawers handle.
               // Example: pos 45 with blockStep above 45 gives row 0, column 5, cell 10.
               int cell = pos / blockStep * 40 + pos % 40 << 1;

               // bankFlipState names the cell array each buffer was last drawn from, which is the
               // array the in-place path of renderLine reads its flags from.
               for(int k = 0; k < bankCount; ++k) {
                  bankRows[k][bankFlipState[k]][cell] |= 8388608;
               }

               this.dirtyFlag = true;
            }
            break;
         default:
            // Other modes lay out 80 words per source line, 16000 in all (80 × 200). Example:
            // index 165 with rowStep above 165 gives row 0 and cell 165 % 80 = 5.
            if (index < 16000) {
               int cell = index / rowStep * 80 + index % 80;

               for(int k = 0; k < bankCount; ++k) {
                  bankRows[k][bankFlipState[k]][cell] |= 8388608;
               }

               this.dirtyFlag = true;
            }
      }

      // Same budget rule as takeStep; only the returned amounts differ.
      if (this.bgEnabled) {
         if (this.cycleBudget >= 384) {
            this.cycleBudget -= 384;
            return 384;
         }

         return 0;
      } else if (this.cycleBudget >= 384) {
         this.cycleBudget -= 384;
         return 704;
      }

      return 320;
   }

   /**
    * Draws the screen into a pixel buffer. With lineOffset >= 0 it draws into curBank: it
    * diffs against prevRow when that buffer's stored key matches the current mode, and
    * repaints everything otherwise. It then records the key, blink and cursor state for that
    * buffer. With lineOffset < 0 it updates activeBank in place from the repaint flags that
    * markAndStep left in the cells.
    */
   final void renderLine() {
      if (this.lineOffset >= 0) {
         int curBank = this.curBank;
         int curBankFlip = this.curBankFlip;
         int key;
         // The tile path needs both bgEnabled and flipped false; otherwise only controlWord forms
         // the key and the superclass line drawers run.
         if (!this.bgEnabled && !this.flipped) {
            // Equal keys mean this buffer was last drawn with the same mode, plane state and
            // backdrop index, so only cells that changed need drawing.
            if ((key = this.controlWord | this.tileBase) == bankDirty[curBank]) {
               this.selectBankRow(curBank);
               // Switching buffers or a pending invalidate sets redraw, which is handed to
               // display.setCell.
               this.redraw = this.redraw || this.pendingSink || curBank != this.activeBank;
               switch (this.tileMode) {
                  case 0:
                     this.renderSpriteLine();
                     break;
                  case 1:
                     this.renderSpriteLine();
                     break;
                  case 2:
                     this.renderWindowLine();
                     break;
                  case 3:
                     this.renderOverlayLine();
                     break;
                  case 4:
                     if (this.hidden) {
                        // spriteBit is the value of cell bit 14 that swaps a cell's colours: 16384
                        // normally, 0 when doubleRes is set. A cursor cell combined with flagB
                        // inverts the test.
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        // flagA and flagB are this phase's entries; they are stored per buffer at
                        // the end next to the key.
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        // The first argument equals the pixel width between successive updateCell
                        // calls in this branch: 8 here, 16 where cells are handled in pairs.
                        this.display.setCell(8, this.lineSpan, this.redraw);
                        int dstRow = 0;
                        // rowStride spans one text row of output pixels. srcStride is the matching
                        // number of source words, lineSpan / 2 lines of 80 words each; e.g.
                        // lineSpan 16 gives 10240 and 640.
                        int rowStride = this.lineSpan * 640;
                        int srcRow = 0;
                        int srcStride = this.lineSpan * 40;
                        int idx = 0;
                        int line = 0;

                        for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                           for(int col = 0; col < 80; ++col) {
                              int cell;
                              // The char constant '耀' equals 32768 (0x8000), the cursor flag that
                              // renderRow sets.
                              int isSprite = ((cell = this.pixelRow[idx]) & '耀') == '耀' ? 1 : 0;
                              // A cell is redrawn when it differs from its prevRow entry, when
                              // attrChangedA is set and the cell carries bit 13, or when it is a
                              // cursor cell and attrChangedB is set; the rest keep the pixels
                              // already in the buffer.
                              if (cell != this.prevRow[idx] || this.attrChangedA && (cell & 8192) == 8192 || isSprite != 0 && this.attrChangedB) {
                                 int px = col << 3;
                                 // In the hidden layout the bitmap cell is painted first, index 0
                                 // included, and the glyph goes over it with only a foreground
                                 // colour.
                                 this.drawPlanarCell(dstRow + px, rowStride, srcRow + col);
                                 // When the test is true the glyph goes through drawTileSide,
                                 // otherwise drawTileFast; both take the ink colour indexed by the
                                 // cell bits from 20 up.
                                 if (((cell & 16384) == spriteBit) ^ (isSprite != 0 && flagB)) {
                                    this.drawTileSide(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], flagA);
                                 } else {
                                    this.drawTileFast(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], flagA);
                                 }

                                 // updateCell receives the cell's pixel column and the first
                                 // output line of its text row.
                                 this.display.updateCell(px, lineOff);
                              }

                              ++idx;
                           }

                           // Each text row covers lineSpan output lines, so dstRow moves by
                           // lineSpan × 640 pixels and srcRow by lineSpan / 2 source lines.
                           dstRow += rowStride;
                           srcRow += srcStride;
                           ++line;
                        }

                        // The diff path ends with showUpdate, while the full repaints below end
                        // with showFrame.
                        this.display.showUpdate(this.layer);
                     } else {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        this.display.setCell(8, this.lineSpan, this.redraw);
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int srcRow = 0;
                        int srcStride = this.lineSpan * 40;
                        int idx = 0;
                        int line = 0;

                        for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                           for(int col = 0; col < 80; ++col) {
                              int cell;
                              int isSprite = ((cell = this.pixelRow[idx]) & '耀') == '耀' ? 1 : 0;
                              if (cell != this.prevRow[idx] || this.attrChangedA && (cell & 8192) == 8192 || isSprite != 0 && this.attrChangedB) {
                                 int px = col << 3;
                                 if (((cell & 16384) == spriteBit) ^ (isSprite != 0 && flagB)) {
                                    // Opaque glyph first: when the test is true the ink becomes
                                    // the background and the backdrop the glyph colour.
                                    this.drawTile(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], this.backdropColor, flagA);
                                 } else {
                                    this.drawTile(dstRow + px, rowStride, cell, this.backdropColor, this.defaultColors[cell >>> 20], flagA);
                                 }

                                 // The bitmap pass covers the same 8 × lineSpan pixels: one source
                                 // word per pair of output lines, stepping 80 words and 1280
                                 // pixels until dstEnd.
                                 int rowIdx = srcRow + col;
                                 int dstIdx = rowStride;
                                 int px0 = dstRow + px;
                                 int dstEnd = dstIdx + px0;

                                 // bitmap pixels with colour index 0 leave the glyph visible
                                 while(true) {
                                    int p;
                                    int q;
                                    int r;
                                    int s;
                                    // s gathers bit 7 of each of the three bytes: p & 128, bit 15
                                    // through (p >>> 7) & 256 and bit 23 through (p >>> 14) & 512;
                                    // s >>> 7 is the 0–7 index. A zero index skips the write so
                                    // the glyph stays.
                                    if ((s = (p = this.videoRam[rowIdx]) & 128 | (q = p >>> 7) & 256 | (r = q >>> 7) & 512) > 0) {
                                       // Both output lines of the pair take the same colour,
                                       // because each source line is shown twice vertically.
                                       this.lineBuf[px0 + 640] = this.lineBuf[px0] = this.paletteColors[s >>> 7];
                                    }

                                    int t;
                                    // The next pixel uses bit 6 of each byte, and so on down to
                                    // bit 0 for the eighth pixel.
                                    if ((t = p & 64 | q & 128 | r & 256) > 0) {
                                       this.lineBuf[px0 + 1] = this.lineBuf[px0 + 641] = this.paletteColors[t >>> 6];
                                    }

                                    int u;
                                    if ((u = p & 32 | q & 64 | r & 128) > 0) {
                                       this.lineBuf[px0 + 2] = this.lineBuf[px0 + 642] = this.paletteColors[u >>> 5];
                                    }

                                    int v;
                                    if ((v = p & 16 | q & 32 | r & 64) > 0) {
                                       this.lineBuf[px0 + 3] = this.lineBuf[px0 + 643] = this.paletteColors[v >>> 4];
                                    }

                                    int w;
                                    if ((w = p & 8 | q & 16 | r & 32) > 0) {
                                       this.lineBuf[px0 + 4] = this.lineBuf[px0 + 644] = this.paletteColors[w >>> 3];
                                    }

                                    int x;
                                    if ((x = p & 4 | q & 8 | r & 16) > 0) {
                                       this.lineBuf[px0 + 5] = this.lineBuf[px0 + 645] = this.paletteColors[x >>> 2];
                                    }

                                    int y;
                                    if ((y = p & 2 | q & 4 | r & 8) > 0) {
                                       this.lineBuf[px0 + 6] = this.lineBuf[px0 + 646] = this.paletteColors[y >>> 1];
                                    }

                                    int z;
                                    if ((z = p & 1 | q & 2 | r & 4) > 0) {
                                       this.lineBuf[px0 + 7] = this.lineBuf[px0 + 647] = this.paletteColors[z];
                                    }

                                    // Stepping by 1280 skips the second line of the pair, already
                                    // written through the +640 copies.
                                    if ((px0 += 1280) >= dstEnd) {
                                       this.display.updateCell(px, lineOff);
                                       break;
                                    }

                                    // 80 words per source line, so the next word below is 80
                                    // further on.
                                    rowIdx += 80;
                                 }
                              }

                              ++idx;
                           }

                           dstRow += rowStride;
                           srcRow += srcStride;
                           ++line;
                        }

                        this.display.showUpdate(this.layer);
                     }
                     break;
                  case 5:
                     if (this.hidden) {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        // Mode 5 handles two cells per word, so the update unit is 16 pixels wide.
                        this.display.setCell(16, this.lineSpan, this.redraw);
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        // winCol starts at the back half (windowEnd); winDelta, 8192 or -8192,
                        // reaches the front word at the same position.
                        int winCol = this.windowEnd;
                        // The stride is lineSpan / 2 source lines of 40 words each.
                        int winStride = this.lineSpan * 20;
                        int winDelta = this.windowStart - this.windowEnd;
                        int idx = 0;
                        int idx2 = 1;
                        int line = 0;

                        for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                           // Mode 5 words are 16 pixels wide (8 pixels, each two wide), so two
                           // cells share one word and are handled as a pair.
                           for(int col = 0; col < 80; col += 2) {
                              int cellA = this.pixelRow[idx];
                              int cellB = this.pixelRow[idx2];
                              int spA = (cellA & '耀') == '耀' ? 1 : 0;
                              int spB = (cellB & '耀') == '耀' ? 1 : 0;
                              // The pair is redrawn when either cell changed, since the word under
                              // both is repainted as a whole.
                              if (cellA != this.prevRow[idx] || cellB != this.prevRow[idx2] || this.attrChangedA && ((cellA | cellB) & 8192) == 8192 || (spA != 0 || spB != 0) && this.attrChangedB) {
                                 int px = col << 3;
                                 // col >>> 1 is the word column in a 40-word line: cell 10 maps to
                                 // word 5.
                                 this.drawDualPlanarCell(dstRow + px, rowStride, winCol + (col >>> 1), winDelta);
                                 if (((cellA & 16384) == spriteBit) ^ (spA != 0 && flagB)) {
                                    this.drawTileSide(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], flagA);
                                 } else {
                                    this.drawTileFast(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], flagA);
                                 }

                                 // The right cell of the pair starts 8 pixels further on.
                                 if (((cellB & 16384) == spriteBit) ^ (spB != 0 && flagB)) {
                                    this.drawTileSide(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], flagA);
                                 } else {
                                    this.drawTileFast(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], flagA);
                                 }

                                 this.display.updateCell(px, lineOff);
                              }

                              idx += 2;
                              idx2 += 2;
                           }

                           dstRow += rowStride;
                           winCol += winStride;
                           ++line;
                        }

                        this.display.showUpdate(this.layer);
                     } else {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        this.display.setCell(16, this.lineSpan, this.redraw);
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int winCol = this.windowEnd;
                        int winStride = this.lineSpan * 20;
                        int winDelta = this.windowStart - this.windowEnd;
                        int idx = 0;
                        int idx2 = 1;
                        int line = 0;

                        for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                           for(int col = 0; col < 80; col += 2) {
                              int cellA = this.pixelRow[idx];
                              int cellB = this.pixelRow[idx2];
                              int spA = (cellA & '耀') == '耀' ? 1 : 0;
                              int spB = (cellB & '耀') == '耀' ? 1 : 0;
                              if (cellA != this.prevRow[idx] || cellB != this.prevRow[idx2] || this.attrChangedA && ((cellA | cellB) & 8192) == 8192 || (spA != 0 || spB != 0) && this.attrChangedB) {
                                 int px = col << 3;
                                 if (((cellA & 16384) == spriteBit) ^ (spA != 0 && flagB)) {
                                    this.drawTile(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], this.backdropColor, flagA);
                                 } else {
                                    this.drawTile(dstRow + px, rowStride, cellA, this.backdropColor, this.defaultColors[cellA >>> 20], flagA);
                                 }

                                 if (((cellB & 16384) == spriteBit) ^ (spB != 0 && flagB)) {
                                    this.drawTile(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], this.backdropColor, flagA);
                                 } else {
                                    this.drawTile(dstRow + px + 8, rowStride, cellB, this.backdropColor, this.defaultColors[cellB >>> 20], flagA);
                                 }

                                 int winDelta2 = winDelta;
                                 int winIdx = winCol + (col >>> 1);
                                 int rowStride2 = rowStride;
                                 int px0 = dstRow + px;
                                 int dstEnd = rowStride2 + px0;

                                 while(true) {
                                    // front comes from the half at windowStart and back from the
                                    // half at windowEnd, each through its own plane mask.
                                    int front = this.videoRam[winIdx + winDelta2] & this.colorAndMask;
                                    int back = this.videoRam[winIdx] & this.colorXorMask;
                                    // the back layer shows only where the front layer has no pixel in any plane
                                    int spread = front | front >>> 8 | front << 16;
                                    // p is the merged word: front pixels win, and back pixels fill
                                    // only where front is empty; it is then decoded like a mode-4
                                    // word.
                                    int p = front | back & ~(spread | spread >>> 8);
                                    int q = p >>> 7;
                                    int r = q >>> 7;
                                    int s;
                                    if ((s = p & 128 | q & 256 | r & 512) > 0) {
                                       // Mode 5 pixels are two wide and two tall, so four entries
                                       // get each colour; index 0 leaves the glyph visible.
                                       this.lineBuf[px0 + 1] = this.lineBuf[px0] = this.lineBuf[px0 + 641] = this.lineBuf[px0 + 640] = this.paletteColors[s >>> 7];
                                    }

                                    int t;
                                    if ((t = p & 64 | q & 128 | r & 256) > 0) {
                                       this.lineBuf[px0 + 3] = this.lineBuf[px0 + 2] = this.lineBuf[px0 + 643] = this.lineBuf[px0 + 642] = this.paletteColors[t >>> 6];
                                    }

                                    int u;
                                    if ((u = p & 32 | q & 64 | r & 128) > 0) {
                                       this.lineBuf[px0 + 5] = this.lineBuf[px0 + 4] = this.lineBuf[px0 + 645] = this.lineBuf[px0 + 644] = this.paletteColors[u >>> 5];
                                    }

                                    int v;
                                    if ((v = p & 16 | q & 32 | r & 64) > 0) {
                                       this.lineBuf[px0 + 7] = this.lineBuf[px0 + 6] = this.lineBuf[px0 + 647] = this.lineBuf[px0 + 646] = this.paletteColors[v >>> 4];
                                    }

                                    int w;
                                    if ((w = p & 8 | q & 16 | r & 32) > 0) {
                                       this.lineBuf[px0 + 9] = this.lineBuf[px0 + 8] = this.lineBuf[px0 + 649] = this.lineBuf[px0 + 648] = this.paletteColors[w >>> 3];
                                    }

                                    int x;
                                    if ((x = p & 4 | q & 8 | r & 16) > 0) {
                                       this.lineBuf[px0 + 11] = this.lineBuf[px0 + 10] = this.lineBuf[px0 + 651] = this.lineBuf[px0 + 650] = this.paletteColors[x >>> 2];
                                    }

                                    int y;
                                    if ((y = p & 2 | q & 4 | r & 8) > 0) {
                                       this.lineBuf[px0 + 13] = this.lineBuf[px0 + 12] = this.lineBuf[px0 + 653] = this.lineBuf[px0 + 652] = this.paletteColors[y >>> 1];
                                    }

                                    int z;
                                    if ((z = p & 1 | q & 2 | r & 4) > 0) {
                                       this.lineBuf[px0 + 15] = this.lineBuf[px0 + 14] = this.lineBuf[px0 + 655] = this.lineBuf[px0 + 654] = this.paletteColors[z];
                                    }

                                    // One word per pair of output lines, as in mode 4.
                                    if ((px0 += 1280) >= dstEnd) {
                                       this.display.updateCell(px, lineOff);
                                       break;
                                    }

                                    // 40 words per source line in mode 5.
                                    winIdx += 40;
                                 }
                              }

                              idx += 2;
                              idx2 += 2;
                           }

                           dstRow += rowStride;
                           winCol += winStride;
                           ++line;
                        }

                        this.display.showUpdate(this.layer);
                     }
                     break;
                  case 6: {
                     int spriteBit = this.doubleRes ? 0 : 16384;
                     boolean flagA = this.paletteEnable[this.phase];
                     boolean flagB = this.attrPattern[this.phase];
                     this.display.setCell(8, this.lineSpan, this.redraw);
                     int dstRow = 0;
                     int rowStride = this.lineSpan * 640;
                     int srcRow = 0;
                     int srcStride = this.lineSpan * 40;
                     int idx = 0;
                     int line = 0;

                     for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                        for(int col = 0; col < 80; ++col) {
                           int cell;
                           int isSprite = ((cell = this.pixelRow[idx]) & '耀') == '耀' ? 1 : 0;
                           if (cell != this.prevRow[idx] || this.attrChangedA && (cell & 8192) == 8192 || isSprite != 0 && this.attrChangedB) {
                              int px = col << 3;
                              // When the swap test is true the ink becomes the cell background and
                              // the backdrop the foreground; bitmap and glyph both use that
                              // foreground.
                              int backColor;
                              int foreColor;
                              if (((cell & 16384) == spriteBit) ^ (isSprite != 0 && flagB)) {
                                 backColor = this.defaultColors[cell >>> 20];
                                 foreColor = this.backdropColor;
                              } else {
                                 backColor = this.backdropColor;
                                 foreColor = this.defaultColors[cell >>> 20];
                              }

                              // drawMonoCell paints the whole cell from the offset-0 half, lit
                              // pixels in foreColor and unlit ones in backColor, and the glyph is
                              // drawn over it in foreColor.
                              this.drawMonoCell(dstRow + px, rowStride, srcRow + col, backColor, foreColor);
                              this.drawTileFast(dstRow + px, rowStride, cell, foreColor, flagA);
                              this.display.updateCell(px, lineOff);
                           }

                           ++idx;
                        }

                        dstRow += rowStride;
                        srcRow += srcStride;
                        ++line;
                     }

                     this.display.showUpdate(this.layer);
                     break;
                  }
                  case 7: {
                     int spriteBit = this.doubleRes ? 0 : 16384;
                     boolean flagA = this.paletteEnable[this.phase];
                     boolean flagB = this.attrPattern[this.phase];
                     // Mode 7 combines both halves into one-colour words 16 pixels wide, so cells
                     // again come in pairs.
                     this.display.setCell(16, this.lineSpan, this.redraw);
                     int dstRow = 0;
                     int rowStride = this.lineSpan * 640;
                     int srcRow = 0;
                     // The stride is lineSpan / 2 source lines of 40 words each.
                     int srcStride = this.lineSpan * 20;
                     int idx = 0;
                     int idx2 = 1;
                     int line = 0;

                     for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                        for(int col = 0; col < 80; col += 2) {
                           int cellA = this.pixelRow[idx];
                           int cellB = this.pixelRow[idx2];
                           int spA = (cellA & '耀') == '耀' ? 1 : 0;
                           int spB = (cellB & '耀') == '耀' ? 1 : 0;
                           if (cellA != this.prevRow[idx] || cellB != this.prevRow[idx2] || this.attrChangedA && ((cellA | cellB) & 8192) == 8192 || (spA != 0 || spB != 0) && this.attrChangedB) {
                              int px = col << 3;
                              int backColor;
                              int foreColor;
                              // Each cell of the pair gets its own back and fore colours from its
                              // own swap test.
                              if (((cellA & 16384) == spriteBit) ^ (spA != 0 && flagB)) {
                                 backColor = this.defaultColors[cellA >>> 20];
                                 foreColor = this.backdropColor;
                              } else {
                                 backColor = this.backdropColor;
                                 foreColor = this.defaultColors[cellA >>> 20];
                              }

                              int backColor2;
                              int foreColor2;
                              if (((cellB & 16384) == spriteBit) ^ (spB != 0 && flagB)) {
                                 backColor2 = this.defaultColors[cellB >>> 20];
                                 foreColor2 = this.backdropColor;
                              } else {
                                 backColor2 = this.backdropColor;
                                 foreColor2 = this.defaultColors[cellB >>> 20];
                              }

                              // drawMonoCellPair gives the left 8 pixels of the word cellA's
                              // colours and the right 8 pixels cellB's.
                              this.drawMonoCellPair(dstRow + px, rowStride, srcRow + (col >>> 1), backColor, foreColor, backColor2, foreColor2);
                              this.drawTileFast(dstRow + px, rowStride, cellA, foreColor, flagA);
                              this.drawTileFast(dstRow + px + 8, rowStride, cellB, foreColor2, flagA);
                              this.display.updateCell(px, lineOff);
                           }

                           idx += 2;
                           idx2 += 2;
                        }

                        dstRow += rowStride;
                        srcRow += srcStride;
                        ++line;
                     }

                     this.display.showUpdate(this.layer);
                     break;
                  }
               }
            } else {
               switch (this.tileMode) {
                  case 0:
                     this.renderFullLine();
                     break;
                  case 1:
                     this.renderFullLine();
                     break;
                  case 2:
                     this.renderMixedLine();
                     break;
                  case 3:
                     this.renderScaledLine();
                     break;
                  case 4:
                     // Full repaints have no prevRow to compare with, so every cell of fullRows
                     // rows is drawn.
                     if (this.hidden) {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int idx = 0;
                        // Reserved lines at the bottom are filled with the paper colour, and
                        // drawing stops at line 400 - partialCols.
                        if (this.partialCols > 0) {
                           this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
                        }

                        // drawPlanarScreen covers every line above the reserved ones, so glyphs
                        // drawn after it sit on top.
                        this.drawPlanarScreen((400 - this.partialCols) * 640);

                        for(int line = 0; line < this.fullRows; ++line) {
                           int col = 0;

                           for(int px = 0; col < 80; px += 8) {
                              int cell;
                              if (((cell = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cell & '耀') == '耀')) {
                                 this.drawTileSide(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], flagA);
                              } else {
                                 this.drawTileFast(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], flagA);
                              }

                              ++idx;
                              ++col;
                           }

                           dstRow += rowStride;
                        }

                        this.display.showFrame(this.layer);
                     } else {
                        // Opaque glyphs first, then the bitmap overlay below writes only nonzero
                        // indexes.
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int idx = 0;
                        if (this.partialCols > 0) {
                           this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
                        }

                        for(int line = 0; line < this.fullRows; ++line) {
                           int col = 0;

                           for(int px = 0; col < 80; px += 8) {
                              int cell;
                              if (((cell = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cell & '耀') == '耀')) {
                                 this.drawTile(dstRow + px, rowStride, cell, this.defaultColors[cell >>> 20], this.backdropColor, flagA);
                              } else {
                                 this.drawTile(dstRow + px, rowStride, cell, this.backdropColor, this.defaultColors[cell >>> 20], flagA);
                              }

                              ++idx;
                              ++col;
                           }

                           dstRow += rowStride;
                        }

                        // lineEnd stops the overlay at the first reserved line.
                        int lineEnd = (400 - this.partialCols) * 640;
                        int dstPos = 0;
                        // dstEnd 632 is the start of the last word of a 640-pixel line (80 words ×
                        // 8 pixels).
                        int dstEnd = 632;
                        int srcIdx = 0;

                        // bitmap pixels with colour index 0 leave the text visible
                        while(true) {
                           int p;
                           int q;
                           int r;
                           int s;
                           if ((s = (p = this.videoRam[srcIdx++]) & 128 | (q = p >>> 7) & 256 | (r = q >>> 7) & 512) > 0) {
                              this.lineBuf[dstPos + 640] = this.lineBuf[dstPos] = this.paletteColors[s >>> 7];
                           }

                           int t;
                           if ((t = p & 64 | q & 128 | r & 256) > 0) {
                              this.lineBuf[dstPos + 1] = this.lineBuf[dstPos + 641] = this.paletteColors[t >>> 6];
                           }

                           int u;
                           if ((u = p & 32 | q & 64 | r & 128) > 0) {
                              this.lineBuf[dstPos + 2] = this.lineBuf[dstPos + 642] = this.paletteColors[u >>> 5];
                           }

                           int v;
                           if ((v = p & 16 | q & 32 | r & 64) > 0) {
                              this.lineBuf[dstPos + 3] = this.lineBuf[dstPos + 643] = this.paletteColors[v >>> 4];
                           }

                           int w;
                           if ((w = p & 8 | q & 16 | r & 32) > 0) {
                              this.lineBuf[dstPos + 4] = this.lineBuf[dstPos + 644] = this.paletteColors[w >>> 3];
                           }

                           int x;
                           if ((x = p & 4 | q & 8 | r & 16) > 0) {
                              this.lineBuf[dstPos + 5] = this.lineBuf[dstPos + 645] = this.paletteColors[x >>> 2];
                           }

                           int y;
                           if ((y = p & 2 | q & 4 | r & 8) > 0) {
                              this.lineBuf[dstPos + 6] = this.lineBuf[dstPos + 646] = this.paletteColors[y >>> 1];
                           }

                           int z;
                           if ((z = p & 1 | q & 2 | r & 4) > 0) {
                              this.lineBuf[dstPos + 7] = this.lineBuf[dstPos + 647] = this.paletteColors[z];
                           }

                           // At the last word of a line (dst 632, 1912, ...) dst jumps 648 to the
                           // start of the next pair of lines, e.g. 632 + 648 = 1280.
                           if (dstPos >= dstEnd) {
                              if ((dstPos += 648) >= lineEnd) {
                                 break;
                              }

                              dstEnd += 1280;
                           } else {
                              dstPos += 8;
                           }
                        }

                        this.display.showFrame(this.layer);
                     }
                     break;
                  case 5:
                     if (this.hidden) {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int idx = 0;
                        if (this.partialCols > 0) {
                           this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
                        }

                        // Whole dual-plane bitmap first, glyphs over it, as in the hidden mode-4
                        // repaint.
                        this.drawDualPlanarScreen((400 - this.partialCols) * 640);

                        for(int line = 0; line < this.fullRows; ++line) {
                           int col = 0;

                           // px steps 16 because both cells of a pair are drawn per iteration.
                           for(int px = 0; col < 80; px += 16) {
                              int cellA;
                              if (((cellA = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cellA & '耀') == '耀')) {
                                 this.drawTileSide(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], flagA);
                              } else {
                                 this.drawTileFast(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], flagA);
                              }

                              int cellB;
                              if (((cellB = this.pixelRow[idx + 1]) & 16384) == spriteBit ^ (flagB && (cellB & '耀') == '耀')) {
                                 this.drawTileSide(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], flagA);
                              } else {
                                 this.drawTileFast(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], flagA);
                              }

                              idx += 2;
                              col += 2;
                           }

                           dstRow += rowStride;
                        }

                        this.display.showFrame(this.layer);
                     } else {
                        int spriteBit = this.doubleRes ? 0 : 16384;
                        boolean flagA = this.paletteEnable[this.phase];
                        boolean flagB = this.attrPattern[this.phase];
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int idx = 0;
                        if (this.partialCols > 0) {
                           this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
                        }

                        for(int line = 0; line < this.fullRows; ++line) {
                           int col = 0;

                           for(int px = 0; col < 80; px += 16) {
                              int cellA;
                              if (((cellA = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cellA & '耀') == '耀')) {
                                 this.drawTile(dstRow + px, rowStride, cellA, this.defaultColors[cellA >>> 20], this.backdropColor, flagA);
                              } else {
                                 this.drawTile(dstRow + px, rowStride, cellA, this.backdropColor, this.defaultColors[cellA >>> 20], flagA);
                              }

                              int cellB;
                              if (((cellB = this.pixelRow[idx + 1]) & 16384) == spriteBit ^ (flagB && (cellB & '耀') == '耀')) {
                                 this.drawTile(dstRow + px + 8, rowStride, cellB, this.defaultColors[cellB >>> 20], this.backdropColor, flagA);
                              } else {
                                 this.drawTile(dstRow + px + 8, rowStride, cellB, this.backdropColor, this.defaultColors[cellB >>> 20], flagA);
                              }

                              idx += 2;
                              col += 2;
                           }

                           dstRow += rowStride;
                        }

                        // The overlay skips index 0, so glyph pixels survive wherever the merged
                        // bitmap word has no pixel.
                        this.drawDualPlanarScreenOverlay((400 - this.partialCols) * 640);
                        this.display.showFrame(this.layer);
                     }
                     break;
                  case 6: {
                     int spriteBit = this.doubleRes ? 0 : 16384;
                     boolean flagA = this.paletteEnable[this.phase];
                     boolean flagB = this.attrPattern[this.phase];
                     int dstRow = 0;
                     int rowStride = this.lineSpan * 640;
                     int srcRow = 0;
                     int srcStride = this.lineSpan * 40;
                     int idx = 0;
                     // Modes 6 and 7 do not test hidden: the bitmap forms each cell's background
                     // and the glyph is always drawn over it.
                     if (this.partialCols > 0) {
                        this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
                     }

                     int line = 0;

                     for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
                        int col = 0;

                        for(int px = 0; col < 80; px += 8) {
                           int cell;
                           int backColor;
                           int foreColor;
                           if (((cell = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cell & '耀') == '耀')) {
                              backColor = this.defaultColors[cell >>> 20];
                              foreColor = this.backdropColor;
                           } else {
                              backColor = this.backdropColor;
                              foreColor = this.defaultColors[cell >>> 20];
                           }

                           // The whole screen is rebuilt cell by cell here rather than with
                           // drawMonoScreen, because each cell has its own back and fore colours.
                           this.drawMonoCell(dstRow + px, rowStride, srcRow + col, backColor, foreColor);
                           this.drawTileFast(dstRow + px, rowStride, cell, foreColor, flagA);
                           ++idx;
                           ++col;
                        }

                        dstRow += rowStride;
                        srcRow += srcStride;
                        ++line;
                     }

                     this.display.showFrame(this.layer);
                     break;
                  }
                  case 7:
                     this.renderMode7Full();
               }
            }
         } else if ((key = this.controlWord) == (bankDirty[curBank] & -1073741825)) {
            this.selectBankRow(curBank);
            this.redraw = this.redraw || this.pendingSink || curBank != this.activeBank;
            // The same redraw rule applies as on the tile path.
            this.drawChangedLine();
         } else {
            this.drawFullLine();
         }

         // This bookkeeping runs for every lineOffset >= 0 call whichever path drew, so a later
         // call with an equal key can take the diff path against this buffer.
         this.pendingSink = false;
         this.redraw = false;
         // activeBank becomes the buffer just drawn; the in-place path below refreshes this one.
         this.activeBank = curBank;
         // bankFlipState records which cell array this buffer was drawn from; markAndStep sets
         // repaint flags in that array.
         bankFlipState[curBank] = curBankFlip;
         // The stored key is controlWord | tileBase on the tile path and controlWord alone
         // otherwise.
         bankDirty[curBank] = key;
         // The shadows keep the phase flags this buffer was drawn with.
         attrShadowA[curBank] = this.paletteEnable[this.phase];
         attrShadowB[curBank] = this.attrPattern[this.phase];
         this.dirtyFlag = false;
      } else {
         // lineOffset < 0 means activeBank is refreshed in place from the repaint flags.
         if (!this.bgEnabled && !this.flipped) {
            // Points lineBuf, the display frame and pixelRow at activeBank's buffer and the cell
            // array recorded for it, the one whose cells markAndStep flags.
            int activeBank = this.activeBank;
            this.lineBuf = frameBuffer[activeBank];
            this.display.setCurrentFrame(activeBank);
            this.pixelRow = bankRows[activeBank][bankFlipState[activeBank]];
            int key;
            // Besides tileBase, this key keeps only bits 14–16 of controlWord (mask 114688).
            if ((key = this.controlWord & 114688 | this.tileBase) == bankDirty[activeBank]) {
               // A matching key means only cells flagged with bit 23 need repainting, unless
               // redraw or pendingSink forces more.
               this.redraw = this.redraw || this.pendingSink;
               // With nothing marked and no full redraw pending, only the border colour is set.
               if (!this.dirtyFlag && !this.redraw) {
                  this.display.setBorderColor(this.layer);
               } else {
                  switch (this.tileMode) {
                     case 0:
                        this.renderClearLine();
                        break;
                     case 1:
                        this.renderClearLine();
                        break;
                     case 2:
                        this.renderClearBlend();
                        break;
                     case 3:
                        this.renderClearFade();
                        break;
                     case 4:
                        // savedColor restores paletteColors[0] at the end of this case; the early
                        // break for hidden leaves it untouched, since it was not swapped.
                        int savedColor = this.paletteColors[0];
                        // Under reverse video on display types other than 2, colour index 0 shows
                        // as defaultColors[7]. paletteColors[0] is swapped for the loop and restored
                        // afterwards.
                        if (this.renderMode != 2 && this.doubleRes) {
                           if (this.hidden) {
                              this.display.setBorderColor(this.layer);
                              break;
                           }

                           // The swap makes index-0 bitmap pixels take defaultColors[7] for this
                           // pass.
                           this.paletteColors[0] = this.defaultColors[7];
                        }

                        this.display.setCell(8, this.lineSpan, this.redraw);
                        int dstRow = 0;
                        int rowStride = this.lineSpan * 640;
                        int srcRow = 0;
                        int srcStride = this.lineSpan * 40;
                        int idx = 0;
                        // lastRow is the first reserved line; reserved lines are not repainted
                        // here.
                        int lastRow = 400 - this.partialCols;

                        // line counts output lines here, in steps of lineSpan, up to the first
                        // reserved line.
                        for(int line = 0; line < lastRow; line += this.lineSpan) {
                           for(int px = 0; px < 640; px += 8) {
                              // Bit 23 is the mark markAndStep sets; the cell index layout matches
                              // its 80-cells-per-row mapping.
                              if ((this.pixelRow[idx] & 8388608) == 8388608) {
                                 // Only the bitmap of the flagged cell is repainted; px >>> 3 is
                                 // its word column in an 80-word line.
                                 this.drawPlanarCell(dstRow + px, rowStride, srcRow + (px >>> 3));
                                 this.display.updateCell(px, line);
                                 // & 8388607 (0x7FFFFF) clears bit 23 so the cell is not repainted
                                 // again until markAndStep flags it.
                                 this.pixelRow[idx] &= 8388607;
                              }

                              ++idx;
                           }

                           dstRow += rowStride;
                           srcRow += srcStride;
                        }

                        this.paletteColors[0] = savedColor;
                        this.display.showUpdate(this.layer);
                        break;
                     case 5:
                        this.renderMode5Dirty();
                        break;
                     case 6:
                        this.renderMode6Dirty();
                        break;
                     case 7:
                        this.renderMode7Dirty();
                  }
               }
            } else {
               switch (this.tileMode) {
                  case 0:
                     this.renderSkipLine();
                     break;
                  case 1:
                     this.renderSkipLine();
                     break;
                  case 2:
                     this.renderBlendLine();
                     break;
                  case 3:
                     this.renderFadeLine();
                     break;
                  case 4:
                     this.renderMode4All();
                     break;
                  case 5:
                     this.renderMode5All();
                     break;
                  case 6:
                     // Same lit-colour choice as the mode-7 drawers; unlit pixels take the
                     // backdrop.
                     int fill = this.renderMode == 2 ? this.defaultColors[0] : this.defaultColors[7];
                     int rows;
                     // rows is the first reserved line; the fill runs only when some lines are
                     // reserved.
                     if ((rows = 400 - this.partialCols) < 400) {
                        this.fillRect(rows, this.partialCols, this.backdropColor);
                     }

                     // drawMonoScreen reads only the half at offset 0, through colorMask.
                     this.drawMonoScreen(rows * 640, this.backdropColor, fill);

                     for(int px = 0; px < rows; ++px) {
                        this.pixelRow[px] &= 8388607;
                     }

                     this.display.showFrame(this.layer);
                     break;
                  case 7:
                     this.renderMode7All();
               }
            }

            this.pendingSink = false;
            this.redraw = false;
            // Only the key is stored here; activeBank, bankFlipState and the shadows keep the
            // values from the last lineOffset >= 0 call.
            bankDirty[activeBank] = key;
            this.dirtyFlag = false;
         } else {
            // The blank screen colour is defaultColors[7] under reverse video unless the display type
            // is 2, and the paper colour otherwise.
            this.fillScreen(this.renderMode != 2 && this.doubleRes ? this.defaultColors[7] : this.backdropColor);
         }

      }
   }

   /**
    * Full repaint for mode 7: each word covers two cells, both halves are combined through their
    * masks in drawMonoCellPair, and the glyphs then go on top in their foreground colours.
    */
   private void renderMode7Full() {
      int spriteBit = this.doubleRes ? 0 : 16384;
      boolean flagA = this.paletteEnable[this.phase];
      boolean flagB = this.attrPattern[this.phase];
      int dstRow = 0;
      int rowStride = this.lineSpan * 640;
      int srcRow = 0;
      // lineSpan × 20 is lineSpan / 2 source lines of 40 words.
      int srcStride = this.lineSpan * 20;
      int idx = 0;
      if (this.partialCols > 0) {
         this.fillRect(400 - this.partialCols, this.partialCols, this.backdropColor);
      }

      int line = 0;

      for(int lineOff = 0; line < this.fullRows; lineOff += this.lineSpan) {
         int col = 0;

         for(int px = 0; col < 80; px += 16) {
            int cellA;
            int backColor;
            int foreColor;
            if (((cellA = this.pixelRow[idx]) & 16384) == spriteBit ^ (flagB && (cellA & '耀') == '耀')) {
               backColor = this.defaultColors[cellA >>> 20];
               foreColor = this.backdropColor;
            } else {
               backColor = this.backdropColor;
               foreColor = this.defaultColors[cellA >>> 20];
            }

            int cellB = this.pixelRow[idx + 1];
            int backColor2;
            int foreColor2;
            if ((cellB & 16384) == spriteBit ^ (flagB && (cellB & '耀') == '耀')) {
               backColor2 = this.defaultColors[cellB >>> 20];
               foreColor2 = this.backdropColor;
            } else {
               backColor2 = this.backdropColor;
               foreColor2 = this.defaultColors[cellB >>> 20];
            }

            // col >>> 1 is the word column for the pair, 0–39.
            this.drawMonoCellPair(dstRow + px, rowStride, srcRow + (col >>> 1), backColor, foreColor, backColor2, foreColor2);
            this.drawTileFast(dstRow + px, rowStride, cellA, foreColor, flagA);
            this.drawTileFast(dstRow + px + 8, rowStride, cellB, foreColor2, flagA);
            idx += 2;
            col += 2;
         }

         dstRow += rowStride;
         srcRow += srcStride;
         ++line;
      }

      this.display.showFrame(this.layer);
   }

   /**
    * Repaints activeBank's mode-4 bitmap in place; text is not drawn. When doubleRes is set and
    * the display type is not 2, reserved lines and index-0 pixels use defaultColors[7], and hidden
    * turns the whole screen that colour.
    */
   private void renderMode4All() {
      int rows = 400 - this.partialCols;
      if (this.renderMode != 2 && this.doubleRes) {
         if (this.hidden) {
            // When hidden under reverse video, all 400 lines become defaultColors[7], bitmap
            // included.
            this.fillRect(0, 400, this.defaultColors[7]);
         } else {
            // Reserved lines take the same colour as index 0 in this case.
            int fill = this.defaultColors[7];
            if (rows < 400) {
               this.fillRect(rows, this.partialCols, fill);
            }

            // paletteColors[0] is swapped only for the drawPlanarScreen call and restored right
            // after, so later palette reads see the mapped colour.
            int saved = this.paletteColors[0];
            this.paletteColors[0] = fill;
            this.drawPlanarScreen(rows * 640);
            this.paletteColors[0] = saved;
         }
      } else {
         if (rows < 400) {
            this.fillRect(rows, this.partialCols, this.backdropColor);
         }

         // Otherwise the bitmap uses the palette map as it stands, and reserved lines the
         // backdrop.
         this.drawPlanarScreen(rows * 640);
      }

      for(int px = 0; px < rows; ++px) {
         this.pixelRow[px] &= 8388607;
      }

      this.display.showFrame(this.layer);
   }

   /**
    * Same rules as renderMode4All, drawn with the dual-plane merge of mode 5.
    */
   private void renderMode5All() {
      int rows = 400 - this.partialCols;
      if (this.renderMode != 2 && this.doubleRes) {
         if (this.hidden) {
            this.fillRect(0, 400, this.defaultColors[7]);
         } else {
            int fill = this.defaultColors[7];
            if (rows < 400) {
               this.fillRect(rows, this.partialCols, fill);
            }

            int saved = this.paletteColors[0];
            this.paletteColors[0] = fill;
            this.drawDualPlanarScreen(rows * 640);
            this.paletteColors[0] = saved;
         }
      } else {
         if (rows < 400) {
            this.fillRect(rows, this.partialCols, this.backdropColor);
         }

         this.drawDualPlanarScreen(rows * 640);
      }

      for(int px = 0; px < rows; px += 2) {
         this.pixelRow[px] &= 8388607;
      }

      this.display.showFrame(this.layer);
   }

   /**
    * Repaints the whole mode-7 bitmap: the two halves are ORed through their plane masks, and each
    * of the 8 pixel positions of a word is lit when any enabled plane has its bit set, drawn 2 ×
    * 2.
    */
   private void renderMode7All() {
      // The lit colour is defaultColors[0] on display type 2 and defaultColors[7] otherwise.
      int fill = this.renderMode == 2 ? this.defaultColors[0] : this.defaultColors[7];
      int rows;
      if ((rows = 400 - this.partialCols) < 400) {
         this.fillRect(rows, this.partialCols, this.backdropColor);
      }

      // Unlit pixels take the backdrop, lit ones the chosen fill colour.
      int paper = this.backdropColor;
      int on = fill;
      int off = paper;
      int end = rows * 640;
      int dst = 0;
      int dstEnd = 624;
      int src = 0;

      while(true) {
         // Example: colorMask 0xFFFFFF with colorOrMask 0 shows only the half at offset 0.
         int v = this.videoRam[src] & this.colorMask | this.videoRam[src + 8192] & this.colorOrMask;
         ++src;
         // 8421504 = 0x808080 tests bit 7 of all three bytes at once; the masks below step down to
         // 65793 = 0x010101 for bit 0.
         int color = (v & 8421504) == 0 ? off : on;
         this.lineBuf[dst] = this.lineBuf[dst + 1] = this.lineBuf[dst + 640] = this.lineBuf[dst + 641] = color;
         color = (v & 4210752) == 0 ? off : on;
         this.lineBuf[dst + 2] = this.lineBuf[dst + 3] = this.lineBuf[dst + 642] = this.lineBuf[dst + 643] = color;
         color = (v & 2105376) == 0 ? off : on;
         this.lineBuf[dst + 4] = this.lineBuf[dst + 5] = this.lineBuf[dst + 644] = this.lineBuf[dst + 645] = color;
         color = (v & 1052688) == 0 ? off : on;
         this.lineBuf[dst + 6] = this.lineBuf[dst + 7] = this.lineBuf[dst + 646] = this.lineBuf[dst + 647] = color;
         color = (v & 526344) == 0 ? off : on;
         this.lineBuf[dst + 8] = this.lineBuf[dst + 9] = this.lineBuf[dst + 648] = this.lineBuf[dst + 649] = color;
         color = (v & 263172) == 0 ? off : on;
         this.lineBuf[dst + 10] = this.lineBuf[dst + 11] = this.lineBuf[dst + 650] = this.lineBuf[dst + 651] = color;
         color = (v & 131586) == 0 ? off : on;
         this.lineBuf[dst + 12] = this.lineBuf[dst + 13] = this.lineBuf[dst + 652] = this.lineBuf[dst + 653] = color;
         color = (v & 65793) == 0 ? off : on;
         this.lineBuf[dst + 14] = this.lineBuf[dst + 15] = this.lineBuf[dst + 654] = this.lineBuf[dst + 655] = color;
         // dstEnd 624 is the last word of a 640-pixel line (40 words × 16 pixels); 624 + 656 =
         // 1280 starts the next pair of lines.
         if (dst < dstEnd) {
            dst += 16;
         } else {
            if ((dst += 656) >= end) {
               break;
            }

            dstEnd += 1280;
         }
      }

      for(int px = 0; px < rows; px += 2) {
         this.pixelRow[px] &= 8388607;
      }

      this.display.showFrame(this.layer);
   }

   /**
    * Repaints flagged mode-5 cell pairs in place. The flag sits on the even cell of each pair, so
    * idx steps by 2 and px >>> 4 is the word column.
    */
   private void renderMode5Dirty() {
      int saved = this.paletteColors[0];
      // Same colour rule as renderMode5All: with doubleRes set outside display type 2, hidden only
      // sets the border, and index 0 otherwise draws as defaultColors[7].
      if (this.renderMode != 2 && this.doubleRes) {
         if (this.hidden) {
            this.display.setBorderColor(this.layer);
            return;
         }

         this.paletteColors[0] = this.defaultColors[7];
      }

      this.display.setCell(16, this.lineSpan, this.redraw);
      int dstRow = 0;
      int rowStride = this.lineSpan * 640;
      int winCol = this.windowEnd;
      int winStride = this.lineSpan * 20;
      // winDelta reaches the front word from the back index, as in drawDualPlanarCell.
      int winDelta = this.windowStart - this.windowEnd;
      int idx = 0;
      int lastRow = 400 - this.partialCols;

      for(int line = 0; line < lastRow; line += this.lineSpan) {
         for(int px = 0; px < 640; px += 16) {
            if ((this.pixelRow[idx] & 8388608) == 8388608) {
               this.drawDualPlanarCell(dstRow + px, rowStride, winCol + (px >>> 4), winDelta);
               this.display.updateCell(px, line);
               this.pixelRow[idx] &= 8388607;
            }

            idx += 2;
         }

         dstRow += rowStride;
         winCol += winStride;
      }

      // Restores the entry swapped above; when no swap happened this writes back the same value.
      this.paletteColors[0] = saved;
      this.display.showUpdate(this.layer);
   }

   /**
    * Repaints flagged mode-6 cells in place from the offset-0 half, lit pixels in the display-type
    * colour and unlit in the backdrop; glyphs are not drawn.
    */
   private void renderMode6Dirty() {
      int fill = this.renderMode == 2 ? this.defaultColors[0] : this.defaultColors[7];
      this.display.setCell(8, this.lineSpan, this.redraw);
      int dstRow = 0;
      int rowStride = this.lineSpan * 640;
      int srcRow = 0;
      int srcStride = this.lineSpan * 40;
      int idx = 0;
      int lastRow = 400 - this.partialCols;

      for(int line = 0; line < lastRow; line += this.lineSpan) {
         for(int px = 0; px < 640; px += 8) {
            if ((this.pixelRow[idx] & 8388608) == 8388608) {
               this.drawMonoCell(dstRow + px, rowStride, srcRow + (px >>> 3), this.backdropColor, fill);
               this.display.updateCell(px, line);
               this.pixelRow[idx] &= 8388607;
            }

            ++idx;
         }

         dstRow += rowStride;
         srcRow += srcStride;
      }

      this.display.showUpdate(this.layer);
   }

   /**
    * Like renderMode5Dirty, but each flagged pair repaints its word column from both halves as a
    * one-colour image, 16 pixels wide and lineSpan lines tall, at 40 words per source line.
    */
   private void renderMode7Dirty() {
      int fill = this.renderMode == 2 ? this.defaultColors[0] : this.defaultColors[7];
      this.display.setCell(16, this.lineSpan, this.redraw);
      int dstRow = 0;
      int rowStride = this.lineSpan * 640;
      int srcRow = 0;
      int srcStride = this.lineSpan * 20;
      int idx = 0;
      int lastRow = 400 - this.partialCols;

      for(int line = 0; line < lastRow; line += this.lineSpan) {
         for(int px = 0; px < 640; px += 16) {
            if ((this.pixelRow[idx] & 8388608) == 8388608) {
               int paper = this.backdropColor;
               int on = fill;
               int off = paper;
               // px >>> 4 is the word column, 0–39.
               int srcIdx = srcRow + (px >>> 4);
               int stride = rowStride;
               int dstPos = dstRow + px;
               int dstEnd = stride + dstPos;

               while(true) {
                  // Both halves combine through their own masks, as in renderMode7All.
                  int v = this.videoRam[srcIdx] & this.colorMask | this.videoRam[srcIdx + 8192] & this.colorOrMask;
                  int color = (v & 8421504) == 0 ? off : on;
                  this.lineBuf[dstPos] = this.lineBuf[dstPos + 1] = this.lineBuf[dstPos + 640] = this.lineBuf[dstPos + 641] = color;
                  color = (v & 4210752) == 0 ? off : on;
                  this.lineBuf[dstPos + 2] = this.lineBuf[dstPos + 3] = this.lineBuf[dstPos + 642] = this.lineBuf[dstPos + 643] = color;
                  color = (v & 2105376) == 0 ? off : on;
                  this.lineBuf[dstPos + 4] = this.lineBuf[dstPos + 5] = this.lineBuf[dstPos + 644] = this.lineBuf[dstPos + 645] = color;
                  color = (v & 1052688) == 0 ? off : on;
                  this.lineBuf[dstPos + 6] = this.lineBuf[dstPos + 7] = this.lineBuf[dstPos + 646] = this.lineBuf[dstPos + 647] = color;
                  color = (v & 526344) == 0 ? off : on;
                  this.lineBuf[dstPos + 8] = this.lineBuf[dstPos + 9] = this.lineBuf[dstPos + 648] = this.lineBuf[dstPos + 649] = color;
                  color = (v & 263172) == 0 ? off : on;
                  this.lineBuf[dstPos + 10] = this.lineBuf[dstPos + 11] = this.lineBuf[dstPos + 650] = this.lineBuf[dstPos + 651] = color;
                  color = (v & 131586) == 0 ? off : on;
                  this.lineBuf[dstPos + 12] = this.lineBuf[dstPos + 13] = this.lineBuf[dstPos + 652] = this.lineBuf[dstPos + 653] = color;
                  color = (v & 65793) == 0 ? off : on;
                  this.lineBuf[dstPos + 14] = this.lineBuf[dstPos + 15] = this.lineBuf[dstPos + 654] = this.lineBuf[dstPos + 655] = color;
                  // Stops once the cell's lineSpan output lines are written.
                  if ((dstPos += 1280) >= dstEnd) {
                     break;
                  }

                  srcIdx += 40;
               }

               this.display.updateCell(px, line);
               this.pixelRow[idx] &= 8388607;
            }

            idx += 2;
         }

         dstRow += rowStride;
         srcRow += srcStride;
      }

      this.display.showUpdate(this.layer);
   }

   /**
    * Decodes the three-plane bitmap at 80 words per source line into lineBuf from the top, each
    * word giving 8 pixels on two output lines, until dst reaches offset. The end test runs only at
    * the start of each line pair.
    */
   private void drawPlanarScreen(int offset) {
      int dst = 0;
      int dstEnd = 632;
      int src = 0;

      while(true) {
         int p;
         int q;
         // q and r shift bytes 1 and 2 so that bit n of each byte lands at bits n, n+1 and n+2
         // before the final shift right by n.
         int r = (q = (p = this.videoRam[src++]) >>> 7) >>> 7;
         // Example: word 0x800080 has bit 7 set in bytes 0 and 2, so 128 | 512 = 640, shifted
         // right 7 gives index 5 and the first pixel is paletteColors[5].
         this.lineBuf[dst + 640] = this.lineBuf[dst] = this.paletteColors[(p & 128 | q & 256 | r & 512) >>> 7];
         this.lineBuf[dst + 641] = this.lineBuf[dst + 1] = this.paletteColors[(p & 64 | q & 128 | r & 256) >>> 6];
         this.lineBuf[dst + 642] = this.lineBuf[dst + 2] = this.paletteColors[(p & 32 | q & 64 | r & 128) >>> 5];
         this.lineBuf[dst + 643] = this.lineBuf[dst + 3] = this.paletteColors[(p & 16 | q & 32 | r & 64) >>> 4];
         this.lineBuf[dst + 644] = this.lineBuf[dst + 4] = this.paletteColors[(p & 8 | q & 16 | r & 32) >>> 3];
         this.lineBuf[dst + 645] = this.lineBuf[dst + 5] = this.paletteColors[(p & 4 | q & 8 | r & 16) >>> 2];
         this.lineBuf[dst + 646] = this.lineBuf[dst + 6] = this.paletteColors[(p & 2 | q & 4 | r & 8) >>> 1];
         this.lineBuf[dst + 647] = this.lineBuf[dst + 7] = this.paletteColors[p & 1 | q & 2 | r & 4];
         // 632 marks the last word of the current line; dstEnd then moves 1280 on to the same word
         // two lines down.
         if (dst < dstEnd) {
            dst += 8;
         } else {
            if ((dst += 648) >= offset) {
               return;
            }

            dstEnd += 1280;
         }
      }
   }

   /**
    * Paints one 8-pixel-wide column of a cell, rowStride output pixels tall, which is rowStride /
    * 1280 source lines. src steps through successive 80-word rows; with lineSpan 16, rowStride
    * is 10240 and 8 words are read.
    */
   private void drawPlanarCell(int dst, int rowStride, int src) {
      // end is one cell height past the start, so the loop writes rowStride / 1280 line pairs.
      int end = rowStride + dst;

      while(true) {
         int p;
         int q;
         int r = (q = (p = this.videoRam[src]) >>> 7) >>> 7;
         this.lineBuf[dst + 640] = this.lineBuf[dst] = this.paletteColors[(p & 128 | q & 256 | r & 512) >>> 7];
         this.lineBuf[dst + 641] = this.lineBuf[dst + 1] = this.paletteColors[(p & 64 | q & 128 | r & 256) >>> 6];
         this.lineBuf[dst + 642] = this.lineBuf[dst + 2] = this.paletteColors[(p & 32 | q & 64 | r & 128) >>> 5];
         this.lineBuf[dst + 643] = this.lineBuf[dst + 3] = this.paletteColors[(p & 16 | q & 32 | r & 64) >>> 4];
         this.lineBuf[dst + 644] = this.lineBuf[dst + 4] = this.paletteColors[(p & 8 | q & 16 | r & 32) >>> 3];
         this.lineBuf[dst + 645] = this.lineBuf[dst + 5] = this.paletteColors[(p & 4 | q & 8 | r & 16) >>> 2];
         this.lineBuf[dst + 646] = this.lineBuf[dst + 6] = this.paletteColors[(p & 2 | q & 4 | r & 8) >>> 1];
         this.lineBuf[dst + 647] = this.lineBuf[dst + 7] = this.paletteColors[p & 1 | q & 2 | r & 4];
         if ((dst += 1280) >= end) {
            return;
         }

         src += 80;
      }
   }

   /**
    * Like drawDualPlanarScreen, but pixels whose merged index is 0 are skipped, leaving whatever
    * was drawn underneath.
    */
   private void drawDualPlanarScreenOverlay(int offset) {
      int dst = 0;
      int dstEnd = 624;
      // winCol walks the back half from windowEnd one word at a time; the front word sits at the
      // same position in the other half.
      int winCol = this.windowEnd;
      int winDelta = this.windowStart - this.windowEnd;

      while(true) {
         int front = this.videoRam[winCol + winDelta] & this.colorAndMask;
         int back = this.videoRam[winCol++] & this.colorXorMask;
         // the back layer shows only where the front layer has no pixel in any plane
         int spread = front | front >>> 8 | front << 16;
         // The back word is kept only where the folded front mask is clear, then decoded like a
         // mode-4 word.
         int p = front | back & ~(spread | spread >>> 8);
         int q = p >>> 7;
         int r = q >>> 7;
         int s;
         if ((s = p & 128 | q & 256 | r & 512) > 0) {
            this.lineBuf[dst + 1] = this.lineBuf[dst] = this.lineBuf[dst + 641] = this.lineBuf[dst + 640] = this.paletteColors[s >>> 7];
         }

         int t;
         if ((t = p & 64 | q & 128 | r & 256) > 0) {
            this.lineBuf[dst + 3] = this.lineBuf[dst + 2] = this.lineBuf[dst + 643] = this.lineBuf[dst + 642] = this.paletteColors[t >>> 6];
         }

         int u;
         if ((u = p & 32 | q & 64 | r & 128) > 0) {
            this.lineBuf[dst + 5] = this.lineBuf[dst + 4] = this.lineBuf[dst + 645] = this.lineBuf[dst + 644] = this.paletteColors[u >>> 5];
         }

         int v;
         if ((v = p & 16 | q & 32 | r & 64) > 0) {
            this.lineBuf[dst + 7] = this.lineBuf[dst + 6] = this.lineBuf[dst + 647] = this.lineBuf[dst + 646] = this.paletteColors[v >>> 4];
         }

         int w;
         if ((w = p & 8 | q & 16 | r & 32) > 0) {
            this.lineBuf[dst + 9] = this.lineBuf[dst + 8] = this.lineBuf[dst + 649] = this.lineBuf[dst + 648] = this.paletteColors[w >>> 3];
         }

         int x;
         if ((x = p & 4 | q & 8 | r & 16) > 0) {
            this.lineBuf[dst + 11] = this.lineBuf[dst + 10] = this.lineBuf[dst + 651] = this.lineBuf[dst + 650] = this.paletteColors[x >>> 2];
         }

         int y;
         if ((y = p & 2 | q & 4 | r & 8) > 0) {
            this.lineBuf[dst + 13] = this.lineBuf[dst + 12] = this.lineBuf[dst + 653] = this.lineBuf[dst + 652] = this.paletteColors[y >>> 1];
         }

         int z;
         if ((z = p & 1 | q & 2 | r & 4) > 0) {
            this.lineBuf[dst + 15] = this.lineBuf[dst + 14] = this.lineBuf[dst + 655] = this.lineBuf[dst + 654] = this.paletteColors[z];
         }

         // 624 is the last 16-pixel word of a line; 656 more reaches the start of the next line
         // pair.
         if (dst >= dstEnd) {
            if ((dst += 656) >= offset) {
               return;
            }

            dstEnd += 1280;
         } else {
            dst += 16;
         }
      }
   }

   /**
    * Paints the whole mode-5 bitmap, 40 words per source line, each pixel 2 × 2, front layer over
    * back, index 0 included.
    */
   private void drawDualPlanarScreen(int offset) {
      int dstEnd = 624;
      int dst = 0;
      int winCol = this.windowEnd;
      int winDelta = this.windowStart - this.windowEnd;

      while(true) {
         int front = this.videoRam[winCol + winDelta] & this.colorAndMask;
         int back = this.videoRam[winCol++] & this.colorXorMask;
         // front >>> 8 and front << 16 rotate the bytes, and the second OR with >>> 8 leaves each
         // low byte holding the OR of all three planes. Example: front 0x000080 gives spread
         // 0x800080, then 0x808080, so bit 7 of every back plane is cleared.
         int spread = front | front >>> 8 | front << 16;
         int p = front | back & ~(spread | spread >>> 8);
         int q = p >>> 7;
         int r = q >>> 7;
         // Each source bit becomes a 2 × 2 block: two entries on this line and two 640 further on.
         this.lineBuf[dst + 1] = this.lineBuf[dst] = this.lineBuf[dst + 641] = this.lineBuf[dst + 640] = this.paletteColors[(p & 128 | q & 256 | r & 512) >>> 7];
         this.lineBuf[dst + 3] = this.lineBuf[dst + 2] = this.lineBuf[dst + 643] = this.lineBuf[dst + 642] = this.paletteColors[(p & 64 | q & 128 | r & 256) >>> 6];
         this.lineBuf[dst + 5] = this.lineBuf[dst + 4] = this.lineBuf[dst + 645] = this.lineBuf[dst + 644] = this.paletteColors[(p & 32 | q & 64 | r & 128) >>> 5];
         this.lineBuf[dst + 7] = this.lineBuf[dst + 6] = this.lineBuf[dst + 647] = this.lineBuf[dst + 646] = this.paletteColors[(p & 16 | q & 32 | r & 64) >>> 4];
         this.lineBuf[dst + 9] = this.lineBuf[dst + 8] = this.lineBuf[dst + 649] = this.lineBuf[dst + 648] = this.paletteColors[(p & 8 | q & 16 | r & 32) >>> 3];
         this.lineBuf[dst + 11] = this.lineBuf[dst + 10] = this.lineBuf[dst + 651] = this.lineBuf[dst + 650] = this.paletteColors[(p & 4 | q & 8 | r & 16) >>> 2];
         this.lineBuf[dst + 13] = this.lineBuf[dst + 12] = this.lineBuf[dst + 653] = this.lineBuf[dst + 652] = this.paletteColors[(p & 2 | q & 4 | r & 8) >>> 1];
         this.lineBuf[dst + 15] = this.lineBuf[dst + 14] = this.lineBuf[dst + 655] = this.lineBuf[dst + 654] = this.paletteColors[p & 1 | q & 2 | r & 4];
         if (dst >= dstEnd) {
            if ((dst += 656) >= offset) {
               return;
            }

            dstEnd += 1280;
         } else {
            dst += 16;
         }
      }
   }

   /**
    * Cell-sized form of drawDualPlanarScreen: 16 pixels wide and rowStride pixels tall, stepping
    * 40 words per source line; delta is windowStart - windowEnd.
    */
   private void drawDualPlanarCell(int dst, int rowStride, int src, int delta) {
      int end = rowStride + dst;

      while(true) {
         int front = this.videoRam[src + delta] & this.colorAndMask;
         int back = this.videoRam[src] & this.colorXorMask;
         int spread = front | front >>> 8 | front << 16;
         // Same front-over-back merge as the full-screen drawers.
         int p = front | back & ~(spread | spread >>> 8);
         int q = p >>> 7;
         int r = q >>> 7;
         this.lineBuf[dst + 1] = this.lineBuf[dst] = this.lineBuf[dst + 641] = this.lineBuf[dst + 640] = this.paletteColors[(p & 128 | q & 256 | r & 512) >>> 7];
         this.lineBuf[dst + 3] = this.lineBuf[dst + 2] = this.lineBuf[dst + 643] = this.lineBuf[dst + 642] = this.paletteColors[(p & 64 | q & 128 | r & 256) >>> 6];
         this.lineBuf[dst + 5] = this.lineBuf[dst + 4] = this.lineBuf[dst + 645] = this.lineBuf[dst + 644] = this.paletteColors[(p & 32 | q & 64 | r & 128) >>> 5];
         this.lineBuf[dst + 7] = this.lineBuf[dst + 6] = this.lineBuf[dst + 647] = this.lineBuf[dst + 646] = this.paletteColors[(p & 16 | q & 32 | r & 64) >>> 4];
         this.lineBuf[dst + 9] = this.lineBuf[dst + 8] = this.lineBuf[dst + 649] = this.lineBuf[dst + 648] = this.paletteColors[(p & 8 | q & 16 | r & 32) >>> 3];
         this.lineBuf[dst + 11] = this.lineBuf[dst + 10] = this.lineBuf[dst + 651] = this.lineBuf[dst + 650] = this.paletteColors[(p & 4 | q & 8 | r & 16) >>> 2];
         this.lineBuf[dst + 13] = this.lineBuf[dst + 12] = this.lineBuf[dst + 653] = this.lineBuf[dst + 652] = this.paletteColors[(p & 2 | q & 4 | r & 8) >>> 1];
         this.lineBuf[dst + 15] = this.lineBuf[dst + 14] = this.lineBuf[dst + 655] = this.lineBuf[dst + 654] = this.paletteColors[p & 1 | q & 2 | r & 4];
         if ((dst += 1280) >= end) {
            return;
         }

         src += 40;
      }
   }

   /**
    * Draws the offset-0 half as a one-colour image, 80 words per source line, 8 pixels a word on
    * two lines; a pixel is inkColor when any plane enabled in colorMask has its bit set. Example:
    * colorMask 0x00FF00 with word 0x0000FF gives eight blankColor pixels.
    */
   private void drawMonoScreen(int end, int blankColor, int inkColor) {
      int pos = 0;
      int dstEnd = 632;
      int src = 0;

      while(true) {
         int v = this.videoRam[src++] & this.colorMask;
         // 8421504 = 0x808080 tests bit 7 of all three planes for the leftmost pixel.
         this.lineBuf[pos + 640] = this.lineBuf[pos] = (v & 8421504) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 1] = this.lineBuf[pos + 641] = (v & 4210752) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 2] = this.lineBuf[pos + 642] = (v & 2105376) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 3] = this.lineBuf[pos + 643] = (v & 1052688) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 4] = this.lineBuf[pos + 644] = (v & 526344) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 5] = this.lineBuf[pos + 645] = (v & 263172) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 6] = this.lineBuf[pos + 646] = (v & 131586) == 0 ? blankColor : inkColor;
         this.lineBuf[pos + 7] = this.lineBuf[pos + 647] = (v & 65793) == 0 ? blankColor : inkColor;
         // Same line stepping as drawPlanarScreen: 632 is the last word, 648 reaches the next line
         // pair.
         if (pos < dstEnd) {
            pos += 8;
         } else {
            if ((pos += 648) >= end) {
               return;
            }

            dstEnd += 1280;
         }
      }
   }

   /**
    * Cell-sized form of drawMonoScreen, 8 pixels wide and rowStride pixels tall, at 80 words per
    * source line.
    */
   private void drawMonoCell(int dst, int rowStride, int src, int blankColor, int inkColor) {
      int end = rowStride + dst;

      while(true) {
         int v = this.videoRam[src] & this.colorMask;
         this.lineBuf[dst + 640] = this.lineBuf[dst] = (v & 8421504) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 1] = this.lineBuf[dst + 641] = (v & 4210752) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 2] = this.lineBuf[dst + 642] = (v & 2105376) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 3] = this.lineBuf[dst + 643] = (v & 1052688) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 4] = this.lineBuf[dst + 644] = (v & 526344) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 5] = this.lineBuf[dst + 645] = (v & 263172) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 6] = this.lineBuf[dst + 646] = (v & 131586) == 0 ? blankColor : inkColor;
         this.lineBuf[dst + 7] = this.lineBuf[dst + 647] = (v & 65793) == 0 ? blankColor : inkColor;
         if ((dst += 1280) >= end) {
            return;
         }

         src += 80;
      }
   }

   /**
    * Combines both halves like renderMode7All, but the word's first four source pixels (8 output
    * pixels) take c0 or c1 and the last four take c2 or c3, the back and fore colours of the left
    * and right cell.
    */
   private void drawMonoCellPair(int dst, int rowStride, int src, int c0, int c1, int c2, int c3) {
      int end = rowStride + dst;

      while(true) {
         // The half at 8192 is gated by colorOrMask and the half at 0 by colorMask.
         int v = this.videoRam[src] & this.colorMask | this.videoRam[src + 8192] & this.colorOrMask;
         int color = (v & 8421504) == 0 ? c0 : c1;
         this.lineBuf[dst] = this.lineBuf[dst + 1] = this.lineBuf[dst + 640] = this.lineBuf[dst + 641] = color;
         color = (v & 4210752) == 0 ? c0 : c1;
         this.lineBuf[dst + 2] = this.lineBuf[dst + 3] = this.lineBuf[dst + 642] = this.lineBuf[dst + 643] = color;
         color = (v & 2105376) == 0 ? c0 : c1;
         this.lineBuf[dst + 4] = this.lineBuf[dst + 5] = this.lineBuf[dst + 644] = this.lineBuf[dst + 645] = color;
         color = (v & 1052688) == 0 ? c0 : c1;
         this.lineBuf[dst + 6] = this.lineBuf[dst + 7] = this.lineBuf[dst + 646] = this.lineBuf[dst + 647] = color;
         // From the fifth source pixel on, the output lies in the right cell, so its colours
         // apply.
         color = (v & 526344) == 0 ? c2 : c3;
         this.lineBuf[dst + 8] = this.lineBuf[dst + 9] = this.lineBuf[dst + 648] = this.lineBuf[dst + 649] = color;
         color = (v & 263172) == 0 ? c2 : c3;
         this.lineBuf[dst + 10] = this.lineBuf[dst + 11] = this.lineBuf[dst + 650] = this.lineBuf[dst + 651] = color;
         color = (v & 131586) == 0 ? c2 : c3;
         this.lineBuf[dst + 12] = this.lineBuf[dst + 13] = this.lineBuf[dst + 652] = this.lineBuf[dst + 653] = color;
         color = (v & 65793) == 0 ? c2 : c3;
         this.lineBuf[dst + 14] = this.lineBuf[dst + 15] = this.lineBuf[dst + 654] = this.lineBuf[dst + 655] = color;
         if ((dst += 1280) >= end) {
            return;
         }

         src += 40;
      }
   }

   /**
    * Builds the 80 cells of one text row from character and attribute bytes in vram. As used
    * here, a cell holds the character code in its low bits, bit 8 or hCycleCount (bit 9),
    * attribute bits from 12 up, the ink index in bits 20–22, and the cursor flag 0x8000.
    */
   final void renderRow(int line, int start) {
      // With interlaceSkip, odd lines get a fixed filler cell and nothing is fetched, so scanPtr
      // does not advance.
      if (this.interlaceSkip && (line & 1) == 1) {
         // Odd lines are filled without reading lineCodes or attributes, and bufferSel is not
         // toggled.
         for(int col = 0; col < 80; ++col) {
            this.pixelRow[start + col] = 4096;
         }

      } else {
         // The three arrays come from the buffer set bufferSel names; a row that skips fetching
         // reuses whatever that set last held.
         this.lineCodes = lineCodeBuf[this.bufferSel];
         this.lineAttrs = lineAttrBuf[this.bufferSel];
         this.lineFlags = lineFlagBuf[this.bufferSel];
         // Two sets of row buffers alternate. savedAttr is indexed with the value after the
         // toggle.
         this.bufferSel ^= 1;
         // spriteLimit is the number of column and attribute byte pairs read after the 80
         // character codes.
         if (this.spriteLimit > 0) {
            int fetchStart;
            int wantLine;
            // While skipLines is positive, the row reuses attributes without reading memory,
            // and scanPtr stays where it is.
            if (this.skipLines > 0) {
               --this.skipLines;
               // The carry for this row comes from savedAttr at the toggled index.
               this.prevAttr = savedAttr[this.bufferSel];
               // With baseValue nonzero and priority false, fetchStart 0 masks every attribute to
               // 0 and wantLine -1 keeps the cursor off; 55 (0x37) keeps attribute bits 0–2, 4 and
               // 5.
               if (this.baseValue != 0 && !this.priority) {
                  fetchStart = 0;
                  wantLine = -1;
               } else {
                  fetchStart = 55;
                  wantLine = this.cursorLine;
               }
            } else {
               // The wrap test below is an equality, so a scanPtr at or past scrollEnd is moved to
               // scrollStart first; otherwise fetch would never wrap.
               int fetch = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
               if (this.baseValue != 0 && !this.priority) {
                  fetchStart = 0;
                  wantLine = -1;

                  // Codes are zero here, but fetch still advances 80 positions so the attribute
                  // pairs after them are read from the right place.
                  for(int col = 0; col < 80; ++col) {
                     this.lineFlags[col] = false;
                     this.lineCodes[col] = 0;
                     ++fetch;
                     // fetch wraps from scrollEnd back to scrollStart, forming a ring between the
                     // two; vramBase is ORed in, not added.
                     if (fetch == this.scrollEnd) {
                        fetch = this.scrollStart;
                     }
                  }
               } else {
                  fetchStart = 55;
                  wantLine = this.cursorLine;

                  for(int col = 0; col < 80; ++col) {
                     this.lineFlags[col] = false;
                     this.lineCodes[col] = vram[fetch | this.vramBase];
                     ++fetch;
                     if (fetch == this.scrollEnd) {
                        fetch = this.scrollStart;
                     }
                  }
               }

               int last = 0;

               // Each pair holds a column byte (low 7 bits) marking where the next attribute takes
               // effect, and an attribute byte queued in lineAttrs; the column loops below take
               // them in the order read, one per flagged column from left to right.
               for(int k = 0; k < this.spriteLimit; ++k) {
                  last = vram[fetch | this.vramBase] & 127;
                  this.lineFlags[last] = true;
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }

                  this.lineAttrs[k] = vram[fetch | this.vramBase];
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }

               // lineFlags[127] records whether the last column byte lies in 0x60–0x6F (& 112 ==
               // 96); it drives the skip and blank handling below. Flags at columns 80 and up are
               // never read as cell flags.
               this.lineFlags[127] = (last & 112) == 96;
               // scanPtr moves only when memory was scanned; skipped rows leave it in place.
               this.scanPtr = fetch;
            }

            if (this.blankLines > 0) {
               --this.blankLines;
               // Blank rows hold bit 12 alone on display type 2, and bit 12 plus ink 7 (7344128 =
               // 0x701000) otherwise.
               int fill = this.renderMode == 2 ? 4096 : 7344128;

               for(int col = 0; col < 80; ++col) {
                  this.pixelRow[start + col] = fill;
               }
            } else {
               // prevAttr never holds bit 9, because the carry mask 7368960 = 0x707100 drops
               // it. So hCycleCount is added again here unless bit 8 is set, and the two never
               // come from here together.
               int acc = (this.prevAttr & 256) == 0 ? this.prevAttr | this.hCycleCount : this.prevAttr;
               int pIdx = 0;
               if (this.renderMode == 2) {
                  // On display type 2, colorBits decides whether attribute bytes can set the ink.
                  if (this.colorBits == 0) {
                     for(int col = 0; col < 80; ++col) {
                        if (this.lineFlags[col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              // Bit 3 clear: sets the attribute bits (t & fetchStart) << 12 and
                              // keeps ink and bit 8 (mask 7340288 = 0x700100).
                              acc = acc & 7340288 | (t & fetchStart) << 12;
                           } else if ((t & 16) == 0) {
                              // Bit 3 set: keeps the attribute bits (225280 = 0x37000) and moves t
                              // bits 5–7 into ink bits 20–22; bit 4 chooses bit 8 instead of
                              // hCycleCount. Example: t = 0xE8 gives ink 7 with hCycleCount.
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | 256;
                           }
                        }

                        this.pixelRow[start + col] = acc | this.lineCodes[col];
                     }
                  } else {
                     for(int col = 0; col < 80; ++col) {
                        if (this.lineFlags[col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              // Here bit 7 of an attribute-setting byte adds bit 8, and the old
                              // bit 8 is dropped.
                              if ((t & 128) == 0) {
                                 acc = acc & 7340032 | (t & fetchStart) << 12;
                              } else {
                                 acc = acc & 7340032 | (t & fetchStart) << 12 | 256;
                              }
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           }
                        }

                        // ORing 7340032 sets ink bits 20–22 to 7 in every cell written on this
                        // path, whatever ink the attributes chose.
                        this.pixelRow[start + col] = acc | this.lineCodes[col] | 7340032;
                     }
                  }
               } else {
                  for(int col = 0; col < 80; ++col) {
                     if (this.lineFlags[col]) {
                        int t;
                        // On other display types, bit 7 chooses bit 8 in place of hCycleCount, and
                        // ink is always 7.
                        if (((t = this.lineAttrs[pIdx++]) & 128) == 0) {
                           // acc is rebuilt rather than masked here, so nothing from earlier
                           // attributes carries past a flagged column.
                           acc = (t & fetchStart) << 12 | 7340032 | this.hCycleCount;
                        } else {
                           acc = (t & fetchStart) << 12 | 7340288;
                        }
                     }

                     this.pixelRow[start + col] = acc | this.lineCodes[col];
                  }
               }

               this.prevAttr = acc & 7368960;
               // savedAttr keeps the carry per buffer set for a later skipped row. The mask
               // 7368960 also leaves out bits 16 and 17, so only bit 8, attribute bits 12–14 and
               // the ink carry into the next row.
               this.savedAttr[this.bufferSel] = this.prevAttr;
            }

            if (line == wantLine) {
               // The cursor flag goes on after the row is built, so a blank row can carry it too.
               this.pixelRow[start + this.cursorCol] |= 32768;
            }

            if (this.lineFlags[127]) {
               int t = this.lineAttrs[this.spriteLimit - 1];
               int rem = this.lineTotal - line - 1;
               if ((t & 1) == 1) {
                  this.skipLines = rem;
               }

               if ((t & 2) == 2) {
                  // On the last row rem is 0, so blankLines becomes lineTotal instead and covers
                  // that many following rows.
                  this.blankLines = rem == 0 ? this.lineTotal : rem;
               }
            }

         } else {
            // With no attribute bytes, every cell gets ink 7 and hCycleCount.
            int fetch = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
            int wantLine;
            if (this.baseValue != 0 && !this.priority) {
               wantLine = -1;

               for(int col = 0; col < 80; ++col) {
                  this.lineCodes[col] = 0;
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }
            } else {
               wantLine = this.cursorLine;

               for(int col = 0; col < 80; ++col) {
                  this.lineCodes[col] = vram[fetch | this.vramBase];
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }
            }

            // No attribute pairs follow, so scanPtr is stored right after the 80 codes.
            this.scanPtr = fetch;
            int fill = 7340032 | this.hCycleCount;

            for(int col = 0; col < 80; ++col) {
               this.pixelRow[start + col] = fill | this.lineCodes[col];
            }

            // The cursor rule is the same as with attributes.
            if (line == wantLine) {
               this.pixelRow[start + this.cursorCol] |= 32768;
            }

         }
      }
   }

   /**
    * Same fetch, skip and attribute rules as renderRow, but for double-width text: only even
    * columns' codes are used, each filling two cells, and every flagged column still consumes one
    * attribute.
    */
   final void renderRowAlt(int line, int start) {
      if (this.interlaceSkip && (line & 1) == 1) {
         for(int col = 0; col < 80; ++col) {
            this.pixelRow[start + col] = 4096;
         }

      } else {
         this.lineCodes = lineCodeBuf[this.bufferSel];
         this.lineAttrs = lineAttrBuf[this.bufferSel];
         this.lineFlags = lineFlagBuf[this.bufferSel];
         // As in renderRow, the buffer set alternates and savedAttr is indexed after the toggle.
         this.bufferSel ^= 1;
         if (this.spriteLimit > 0) {
            int fetchStart;
            int wantLine;
            if (this.skipLines > 0) {
               --this.skipLines;
               this.prevAttr = savedAttr[this.bufferSel];
               if (this.baseValue != 0 && !this.priority) {
                  fetchStart = 0;
                  wantLine = -1;
               } else {
                  fetchStart = 55;
                  wantLine = this.cursorLine;
               }
            } else {
               int fetch = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
               if (this.baseValue != 0 && !this.priority) {
                  fetchStart = 0;
                  wantLine = -1;

                  for(int col = 0; col < 80; ++col) {
                     this.lineFlags[col] = false;
                     this.lineCodes[col] = 0;
                     ++fetch;
                     if (fetch == this.scrollEnd) {
                        fetch = this.scrollStart;
                     }
                  }
               } else {
                  fetchStart = 55;
                  wantLine = this.cursorLine;

                  for(int col = 0; col < 80; ++col) {
                     this.lineFlags[col] = false;
                     this.lineCodes[col] = vram[fetch | this.vramBase];
                     ++fetch;
                     if (fetch == this.scrollEnd) {
                        fetch = this.scrollStart;
                     }
                  }
               }

               int last = 0;

               for(int k = 0; k < this.spriteLimit; ++k) {
                  last = vram[fetch | this.vramBase] & 127;
                  this.lineFlags[last] = true;
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }

                  this.lineAttrs[k] = vram[fetch | this.vramBase];
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }

               this.lineFlags[127] = (last & 112) == 96;
               this.scanPtr = fetch;
            }

            if (this.blankLines > 0) {
               --this.blankLines;
               int fill = this.renderMode == 2 ? 4096 : 7344128;

               for(int col = 0; col < 80; ++col) {
                  this.pixelRow[start + col] = fill;
               }
            } else {
               int acc = (this.prevAttr & 256) == 0 ? this.prevAttr | this.hCycleCount : this.prevAttr;
               int pIdx = 0;
               if (this.renderMode == 2) {
                  if (this.colorBits == 0) {
                     for(int col = 0; col < 80; ++col) {
                        if (this.lineFlags[col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              acc = acc & 7340288 | (t & fetchStart) << 12;
                           } else if ((t & 16) == 0) {
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | 256;
                           }
                        }

                        // double-width cell: the right half uses the next glyph column
                        int value = acc | this.lineCodes[col] | 1024;
                        this.pixelRow[start + col] = value;
                        // value carries bit 10; adding 1024 clears it and sets bit 11 when the
                        // code is below 1024, so the two halves differ. Example: code 0x41 gives
                        // 0x441 and 0x841 under the same attributes.
                        this.pixelRow[start + col + 1] = value + 1024;
                        // Flags on odd columns are consumed here, after both halves are written,
                        // so an attribute placed at an odd column applies from the next pair.
                        if (this.lineFlags[++col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              acc = acc & 7340288 | (t & fetchStart) << 12;
                           } else if ((t & 16) == 0) {
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | 256;
                           }
                        }
                     }
                  } else {
                     for(int col = 0; col < 80; ++col) {
                        if (this.lineFlags[col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              if ((t & 128) == 0) {
                                 acc = acc & 7340032 | (t & fetchStart) << 12;
                              } else {
                                 acc = acc & 7340032 | (t & fetchStart) << 12 | 256;
                              }
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           }
                        }

                        // As in renderRow, ORing 7340032 forces ink 7 on this path.
                        int value = acc | this.lineCodes[col] | 7340032 | 1024;
                        this.pixelRow[start + col] = value;
                        this.pixelRow[start + col + 1] = value + 1024;
                        if (this.lineFlags[++col]) {
                           int t;
                           if (((t = this.lineAttrs[pIdx++]) & 8) == 0) {
                              if ((t & 128) == 0) {
                                 acc = acc & 7340032 | (t & fetchStart) << 12;
                              } else {
                                 acc = acc & 7340032 | (t & fetchStart) << 12 | 256;
                              }
                           } else {
                              acc = acc & 225280 | (t & 224) << 15 | this.hCycleCount;
                           }
                        }
                     }
                  }
               } else {
                  for(int col = 0; col < 80; ++col) {
                     if (this.lineFlags[col]) {
                        int t;
                        if (((t = this.lineAttrs[pIdx++]) & 128) == 0) {
                           acc = (t & fetchStart) << 12 | 7340032 | this.hCycleCount;
                        } else {
                           acc = (t & fetchStart) << 12 | 7340288;
                        }
                     }

                     // Other display types: ink 7 with bit 8 or hCycleCount, as in renderRow.
                     int value = acc | this.lineCodes[col] | 1024;
                     this.pixelRow[start + col] = value;
                     this.pixelRow[start + col + 1] = value + 1024;
                     if (this.lineFlags[++col]) {
                        int t;
                        if (((t = this.lineAttrs[pIdx++]) & 128) == 0) {
                           acc = (t & fetchStart) << 12 | 7340032 | this.hCycleCount;
                        } else {
                           acc = (t & fetchStart) << 12 | 7340288;
                        }
                     }
                  }
               }

               this.prevAttr = acc & 7368960;
               this.savedAttr[this.bufferSel] = this.prevAttr;
            }

            // The cursor shows only when cursorCol is even, and then marks both halves of the
            // pair.
            if (line == wantLine && (this.cursorCol & 1) == 0) {
               this.pixelRow[start + this.cursorCol] |= 32768;
               this.pixelRow[start + this.cursorCol + 1] |= 32768;
            }

            if (this.lineFlags[127]) {
               int t = this.lineAttrs[this.spriteLimit - 1];
               int rem = this.lineTotal - line - 1;
               if ((t & 1) == 1) {
                  this.skipLines = rem;
               }

               if ((t & 2) == 2) {
                  this.blankLines = rem == 0 ? this.lineTotal : rem;
               }
            }

         } else {
            int fetch = this.scanPtr >= this.scrollEnd ? this.scrollStart : this.scanPtr;
            int wantLine;
            if (this.baseValue != 0 && !this.priority) {
               wantLine = -1;

               for(int col = 0; col < 80; ++col) {
                  this.lineCodes[col] = 0;
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }
            } else {
               wantLine = this.cursorLine;

               for(int col = 0; col < 80; ++col) {
                  this.lineCodes[col] = vram[fetch | this.vramBase];
                  ++fetch;
                  if (fetch == this.scrollEnd) {
                     fetch = this.scrollStart;
                  }
               }
            }

            this.scanPtr = fetch;
            int fill = 7340032 | this.hCycleCount;

            // col steps by 2, so odd codes are fetched but never shown.
            for(int col = 0; col < 80; col += 2) {
               int value = fill | this.lineCodes[col] | 1024;
               this.pixelRow[start + col] = value;
               this.pixelRow[start + col + 1] = value + 1024;
            }

            // Same even-column cursor rule as with attributes.
            if (line == wantLine && (this.cursorCol & 1) == 0) {
               this.pixelRow[start + this.cursorCol] |= 32768;
               this.pixelRow[start + this.cursorCol + 1] |= 32768;
            }

         }
      }
   }

   /**
    * Runs the three steps in order: fullCycles depends on speedBits, and updateLimits comes after
    * both values are set.
    */
   public final void updateSpeed(int value) {
      this.updateSpeedBit(value);
      this.updateWindowPosition();
      this.updateLimits();
   }

   private void updateSpeedBit(int value) {
      // Example: value 0x100 gives 0, and value 0 gives 11264.
      this.speedBits = (value >>> 8 & 1) == 0 ? 11264 : 0;
   }

   private void updateWindowPosition() {
      // Tile modes 4–7 (baseValue 4) always get fullCycles 0.
      this.fullCycles = this.baseValue == 0 ? this.speedBits : 0;
      // Integer division: 11264 / 448 = 25, times 384 gives 9600; fullCycles 0 gives 0.
      this.partialCycles = this.fullCycles / 448 * 384;
   }

   /**
    * paletteColors holds copies of userColors entries, so it is rebuilt after the superclass
    * call.
    */
   final void resetBackdrop(int value) {
      super.resetBackdrop(value);
      this.resetColors();
   }

   /**
    * Rebuilds paletteColors from the palette map before the superclass runs its own colour reset.
    */
   final void resetColors() {
      for(int i = 0; i < 8; ++i) {
         this.paletteColors[i] = userColors[this.paletteIndex[i]];
      }

      // Called from reset, resetBackdrop and the constructor path, so the palette copy is rebuilt
      // each time.
      super.resetColors();
   }
}

/*
 * Draws 8-pixel-wide tile rows into lineBuf, writing each row twice (at offset and offset + 640)
 * with rows 1280 apart. It keeps each pattern entry in three planes: the raw bytes, the high
 * nibble spread through nibbleSpread, and the low nibble spread. Pattern writes replace only the
 * byte lanes chosen by decodeMode, which setBlockMode sets together with a palette slot.
 * setBlockMode and setPendingColor are the two halves of a color selection, which commits once
 * both have arrived in either order and overrides one entry of savedPalette. Display flag bit 8
 * switches extended mode, which makes savedPalette the active table and lowers the multicolor
 * threshold from 768 to 512.
 */
package hal8999.j80.render;

import emu.j80.Config;

// Extended palette renderer
public final class IntraPredictor extends CrtController {

  // Byte lanes of a pattern entry that a pattern write replaces (0..3)
  private int decodeMode;
  // Tiles whose pattern index (low 10 bits) is at or above this are drawn in multicolor
  private int tileColorThreshold;
  // Pending color selection (deferred until both PF and slot received)
  private int pendingPfColor;
  private int pendingSlot;
  /**
   * True while savedPalette is the active table; getDisplayFlags reports it as bit 8.
   */
  private boolean extendedMode;
  // Palette used while the extended mode is on
  private int[] savedPalette = new int[9];

  public IntraPredictor(Config c, int[] vram) {
    super(c, vram, 128);
    // The preset file is loaded before reset(0) clears the pending state and picks the active
    // palette.
    loadPresetFile(0, c.crtFiles[0]);
    reset(0);
  }

  final void applyConfig(Config c) {
    // Extended mode and its 512 threshold are forced here, but defaultColors is only rechosen when
    // selectTable runs.
    super.applyConfig(c);
    extendedMode = true;
    tileColorThreshold = extendedMode ? 512 : 768;
  }

  public final void reset(int d) {
    // Starts with no half of a color selection pending, pattern writes filling all three lanes,
    // and the override at slot 0 from color 0, then picks the active palette and dirties the whole
    // display.
    initState(0x8000 | 0x4000);
    pendingSlot = -1; // -1 = none pending
    pendingPfColor = -1;
    decodeMode = 3;
    lastColor = 0;
    lastSlot = 0;
    selectTable();
    markAllDirty(0x80000000);
  }

  public final void setPendingColor(int v) {
    // A newer value replaces an uncommitted older one; if a slot is already waiting, the pair
    // commits at once, otherwise the value waits for setBlockMode.
    pendingPfColor = v;
    if (pendingSlot == -1) return;
    commitPending();
  }

  public final void setBlockMode(int val) {
    // Bits 6 and up become the lane mode and bits 0..1 the slot; e.g. 0xC2 gives mode 3 and slot
    // 2.
    decodeMode = val >> 6;
    pendingSlot = val & 3;
    // Slots 0 and 3 cancel a pending slot but keep any pending color for a later valid slot.
    if (pendingSlot == 0 || pendingSlot == 3) {
      pendingSlot = -1;
      return;
    }
    if (pendingPfColor == -1) return;
    commitPending();
  }

  public static void noop() {}

  // --- Deferred color selection ---

  private void commitPending() {
    int s = pendingSlot;
    int c = pendingPfColor;
    // Slot 1 maps to entries 4..7 and slot 2 to entries 0..3, with the color's low two bits
    // choosing within the group and bits 2..4 choosing the source user color; e.g. s = 1, c = 26
    // gives newSlot 6 and newColor 6.
    int newSlot = 2 - s << 2 | c & 3;
    int newColor = (c & 31) >>> 2;
    pendingSlot = -1;
    pendingPfColor = -1;
    // Restore the previously overridden entry before applying the new one
    savedPalette[lastSlot] = userColors[lastSlot];
    // At most one entry differs from userColors, because the old entry is restored first; if both
    // indices are the same slot, this later write wins.
    savedPalette[newSlot] = userColors[newColor];
    lastSlot = newSlot;
    lastColor = newColor;
    // Backdrop and redraw are refreshed only while savedPalette is active; otherwise the change
    // shows once extended mode is switched on.
    if (extendedMode) {
      backdropColor = defaultColors[0];
      markAllDirty(0x80000000);
    }
  }

  // --- Pattern writes ---

  private int lastSlot;
  /**
   * lastSlot is the overridden savedPalette index and lastColor the userColors index copied into
   * it; resetBackdrop reapplies this pair.
   */
  private int lastColor;

  /**
   * Stores byte v at row col of pattern a12 in all three planes: a12 holds v itself, 0x400 | a12
   * the high-nibble spread, and 0x800 | a12 the low-nibble spread, each repeated into the lanes
   * the mode writes.
   */
  final void writePatternBits(int v, int a12, int col) {
    int hi = nibbleSpread[(v >>> 4)];
    int lo = nibbleSpread[(v & 15)];
    int[] pBank = patternTable[0x400 | a12];
    int[] lBank = patternTable[0x800 | a12];
    // A mode outside 0..3 matches no case and leaves all three planes unchanged.
    switch (decodeMode) {
    case 3:  // replace all three bytes
      patternTable[a12][col] = v << 16 | v << 8 | v;
      pBank[col] = hi << 16 | hi << 8 | hi;
      lBank[col] = lo << 16 | lo << 8 | lo;
      break;
    case 2:  // replace high and low bytes, keep the middle one
      // 65280 is 0xFF00, the middle lane; case 1 keeps 0xFF0000 and case 0 keeps 0xFFFF00.
      patternTable[a12][col] = patternTable[a12][col] & 65280 | v << 16 | v;
      pBank[col] = pBank[col] & 65280 | hi << 16 | hi;
      lBank[col] = lBank[col] & 65280 | lo << 16 | lo;
      break;
    case 1:  // replace middle and low bytes, keep the high one
      patternTable[a12][col] = patternTable[a12][col] & 16711680 | v << 8 | v;
      pBank[col] = pBank[col] & 16711680 | hi << 8 | hi;
      lBank[col] = lBank[col] & 16711680 | lo << 8 | lo;
      break;
    case 0:  // replace the low byte only
      patternTable[a12][col] = patternTable[a12][col] & 16776960 | v;
      pBank[col] = pBank[col] & 16776960 | hi;
      lBank[col] = lBank[col] & 16776960 | lo;
      break;
    }
  }

  // --- Tile drawing ---

  final void drawTile(int offset, int end, int attr, int bg, int fg, boolean paletteFlag) {
    // end counts rows at 1280 each, pattern rows stop after eight (10240), and stop marks where
    // the trailing background fill ends.
    int stop;
    // Any cell with bits 12..13 set is blanked. With paletteFlag on, the value 0x2000 alone is
    // exempt and still draws its pattern.
    boolean blanked = (attr & 0x3000) != 0 && (!paletteFlag || (attr & 0x3000) != 8192);
    if (blanked) {
      // Blanked cell: every line is filled with the backdrop
      stop = offset + end;
      bg = backdropColor;
    } else {
      // Bits 10..11 of the index select the nibble planes, while only the low 10 bits are compared
      // against the threshold.
      int patIdx = attr & 0xFFF;
      if ((patIdx & 0x3FF) >= tileColorThreshold) {
        // Multicolor tile: three bit planes select a palette entry, entry 7 is the foreground
        int savedFg = defaultColors[7];
        // defaultColors may be savedPalette or userColors itself, so entry 7 is swapped for fg
        // only during the loop and restored afterwards.
        defaultColors[7] = fg;
        stop = offset + end;
        int end8 = end > 10240 ? offset + 10240 : stop;
        int li = 0;
        int[] bank = patternTable[patIdx];
        for (; offset < end8; offset += 1280) {
          int pb = bank[li++];
          // A pixel's palette index takes bit 0 from the low byte, bit 1 from the middle byte and
          // bit 2 from the high byte at the same bit position, with the shifts by 7 and 14 lining
          // them up; e.g. pb = 0x800080 gives index 5 for the leftmost pixel.
          int pb7 = pb >>> 7;
          int pb14 = pb >>> 14;
          this.lineBuf[offset + 640] = this.lineBuf[offset] =
            defaultColors[(pb & 0x80 | pb7 & 0x100 | pb14 & 0x200) >>> 7];
          this.lineBuf[offset + 641] = this.lineBuf[offset + 1] =
            defaultColors[(pb & 0x40 | pb7 & 0x80 | pb14 & 0x100) >>> 6];
          this.lineBuf[offset + 642] = this.lineBuf[offset + 2] =
            defaultColors[(pb & 0x20 | pb7 & 0x40 | pb14 & 0x80) >>> 5];
          this.lineBuf[offset + 643] = this.lineBuf[offset + 3] =
            defaultColors[(pb & 0x10 | pb7 & 0x20 | pb14 & 0x40) >>> 4];
          this.lineBuf[offset + 644] = this.lineBuf[offset + 4] =
            defaultColors[(pb & 8 | pb7 & 0x10 | pb14 & 0x20) >>> 3];
          this.lineBuf[offset + 645] = this.lineBuf[offset + 5] =
            defaultColors[(pb & 4 | pb7 & 8 | pb14 & 0x10) >>> 2];
          this.lineBuf[offset + 646] = this.lineBuf[offset + 6] =
            defaultColors[(pb & 2 | pb7 & 4 | pb14 & 8) >>> 1];
          this.lineBuf[offset + 647] = this.lineBuf[offset + 7] =
            defaultColors[pb & 1 | pb7 & 2 | pb14 & 4];
        }
        defaultColors[7] = savedFg;
        // Rows past the eighth are filled with palette entry 0.
        bg = defaultColors[0];
      } else {
        int end8;
        int li;
        // Bits 16..17 add solid foreground rows: 0x10000 the first, 0x20000 the last, and 0x30000
        // both, with the pattern supplying the rows between them.
        switch (attr & 0x30000) {
        case 0:
          stop = offset + end;
          end8 = end > 10240 ? offset + 10240 : stop;
          li = 0;
          break;
        case 65536: {
          // First line drawn solid in the foreground
          stop = offset + end;
          this.lineBuf[offset + 640] = this.lineBuf[offset] = fg;
          this.lineBuf[offset + 641] = this.lineBuf[offset + 1] = fg;
          this.lineBuf[offset + 642] = this.lineBuf[offset + 2] = fg;
          this.lineBuf[offset + 643] = this.lineBuf[offset + 3] = fg;
          this.lineBuf[offset + 644] = this.lineBuf[offset + 4] = fg;
          this.lineBuf[offset + 645] = this.lineBuf[offset + 5] = fg;
          this.lineBuf[offset + 646] = this.lineBuf[offset + 6] = fg;
          this.lineBuf[offset + 647] = this.lineBuf[offset + 7] = fg;
          offset += 1280;
          // The pattern starts at its row 1, so offset + 8960 still ends after row 7 of the tile.
          end8 = end > 10240 ? offset + 8960 : stop;
          li = 1;
          break;
        }
        case 131072: {
          // Last line drawn solid in the foreground
          stop = offset + end - 1280;
          this.lineBuf[stop + 640] = this.lineBuf[stop] = fg;
          this.lineBuf[stop + 641] = this.lineBuf[stop + 1] = fg;
          this.lineBuf[stop + 642] = this.lineBuf[stop + 2] = fg;
          this.lineBuf[stop + 643] = this.lineBuf[stop + 3] = fg;
          this.lineBuf[stop + 644] = this.lineBuf[stop + 4] = fg;
          this.lineBuf[stop + 645] = this.lineBuf[stop + 5] = fg;
          this.lineBuf[stop + 646] = this.lineBuf[stop + 6] = fg;
          this.lineBuf[stop + 647] = this.lineBuf[stop + 7] = fg;
          end8 = end > 10240 ? offset + 10240 : stop;
          li = 0;
          break;
        }
        default: {
          // First and last lines drawn solid in the foreground
          stop = offset + end - 1280;
          this.lineBuf[stop + 640] = this.lineBuf[stop] = fg;
          this.lineBuf[stop + 641] = this.lineBuf[stop + 1] = fg;
          this.lineBuf[stop + 642] = this.lineBuf[stop + 2] = fg;
          this.lineBuf[stop + 643] = this.lineBuf[stop + 3] = fg;
          this.lineBuf[stop + 644] = this.lineBuf[stop + 4] = fg;
          this.lineBuf[stop + 645] = this.lineBuf[stop + 5] = fg;
          this.lineBuf[stop + 646] = this.lineBuf[stop + 6] = fg;
          this.lineBuf[stop + 647] = this.lineBuf[stop + 7] = fg;
          this.lineBuf[offset + 640] = this.lineBuf[offset] = fg;
          this.lineBuf[offset + 641] = this.lineBuf[offset + 1] = fg;
          this.lineBuf[offset + 642] = this.lineBuf[offset + 2] = fg;
          this.lineBuf[offset + 643] = this.lineBuf[offset + 3] = fg;
          this.lineBuf[offset + 644] = this.lineBuf[offset + 4] = fg;
          this.lineBuf[offset + 645] = this.lineBuf[offset + 5] = fg;
          this.lineBuf[offset + 646] = this.lineBuf[offset + 6] = fg;
          this.lineBuf[offset + 647] = this.lineBuf[offset + 7] = fg;
          offset += 1280;
          end8 = end > 10240 ? offset + 8960 : stop;
          li = 1;
          break;
        }
        }
        int[] bank = patternTable[patIdx];
        for (; offset < end8; offset += 1280) {
          int pb = bank[li++];
          // Set bits draw fg and clear bits draw bg, with bit 7 leftmost.
          this.lineBuf[offset + 640] = this.lineBuf[offset] = (pb & 0x80) == 0 ? bg : fg;
          this.lineBuf[offset + 641] = this.lineBuf[offset + 1] = (pb & 0x40) == 0 ? bg : fg;
          this.lineBuf[offset + 642] = this.lineBuf[offset + 2] = (pb & 0x20) == 0 ? bg : fg;
          this.lineBuf[offset + 643] = this.lineBuf[offset + 3] = (pb & 0x10) == 0 ? bg : fg;
          this.lineBuf[offset + 644] = this.lineBuf[offset + 4] = (pb & 8) == 0 ? bg : fg;
          this.lineBuf[offset + 645] = this.lineBuf[offset + 5] = (pb & 4) == 0 ? bg : fg;
          this.lineBuf[offset + 646] = this.lineBuf[offset + 6] = (pb & 2) == 0 ? bg : fg;
          this.lineBuf[offset + 647] = this.lineBuf[offset + 7] = (pb & 1) == 0 ? bg : fg;
        }
      }
    }
    // Remaining lines are filled with the background
    for (; offset < stop; offset += 1280) {
      this.lineBuf[offset + 640] = this.lineBuf[offset] = bg;
      this.lineBuf[offset + 641] = this.lineBuf[offset + 1] = bg;
      this.lineBuf[offset + 642] = this.lineBuf[offset + 2] = bg;
      this.lineBuf[offset + 643] = this.lineBuf[offset + 3] = bg;
      this.lineBuf[offset + 644] = this.lineBuf[offset + 4] = bg;
      this.lineBuf[offset + 645] = this.lineBuf[offset + 5] = bg;
      this.lineBuf[offset + 646] = this.lineBuf[offset + 6] = bg;
      this.lineBuf[offset + 647] = this.lineBuf[offset + 7] = bg;
    }
  }

  // --- Palette change ---

  final void resetBackdrop(int s) {
    // Rebuilds savedPalette from userColors, then reapplies the current override so the last
    // committed selection stays in effect.
    for (int k = 0; k < 9; k++) savedPalette[k] = userColors[k];
    savedPalette[lastSlot] = userColors[lastColor];
    selectTable();
  }

  // --- Display flags ---

  private void selectTable() {
    // In normal mode the user colors are drawn directly and the override held in savedPalette has
    // no effect.
    defaultColors = extendedMode ? savedPalette : userColors;
    backdropColor = defaultColors[0];
  }

  public final int setDisplayFlags(int flags) {
    super.setDisplayFlags(flags);
    // Only a change of bit 8 resets the threshold and palette and triggers a redraw; repeating the
    // current value does nothing beyond the superclass call.
    boolean ext = (flags & 8) == 8;
    if (ext ^ extendedMode) {
      extendedMode = ext;
      tileColorThreshold = ext ? 512 : 768;
      selectTable();
      markAllDirty(0x80000000);
    }
    return getDisplayFlags();
  }

  public final int getDisplayFlags() {
    // Bit 8 comes from extendedMode and is ORed onto the superclass flags.
    return (extendedMode ? 8 : 0) | super.getDisplayFlags();
  }
}

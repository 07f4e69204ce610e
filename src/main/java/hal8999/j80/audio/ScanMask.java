/*
 * Sets request bits and raises the inherited flag whenever a set bit lies inside bitWindow,
 * recomputing it after each change. setMode opens the lowest bits, consumeFlag takes the lowest
 * active bit and narrows the window below it, and onFlush widens the window one bit again.
 */
package hal8999.j80.audio;

import hal8999.bitio.ToggleState;

public final class ScanMask extends ToggleState {
    private int bits;
    private int bitWindow;
    private int shiftCount;

    public ScanMask() {
        reset();
    }

    public final void setMode(int mode) {
        // Bit 3 opens all eight bits. Otherwise mode 3 gives shiftCount 2 and window 7, while mode
        // 0 gives window 0.
        this.shiftCount = (mode & 8) == 8 ? 7 : (mode & 7) - 1;
        this.bitWindow = 255 >>> (7 - this.shiftCount);
        boolean active = (this.bits & this.bitWindow) != 0;
        this.flag = active;
    }

    public final void setMask(int mask) {
        this.bits &= mask;
        boolean active = (this.bits & this.bitWindow) != 0;
        this.flag = active;
    }

    public final void reset() {
        this.shiftCount = -1;
        this.bitWindow = 0;
        this.bits = 0;
        this.flag = false;
    }

    public final void setFlag(int bit) {
        this.bits |= 1 << bit;
        boolean active = (this.bits & this.bitWindow) != 0;
        this.flag = active;
    }

    protected final boolean isFlagged() {
        return this.flag;
    }

    /**
     * With bits 0b100 and window 7, bit 2 flips, the window becomes 3, and 4 is returned (twice
     * the index).
     */
    protected final int consumeFlag() {
        int i = this.bits & this.bitWindow;
        int n = 0;
        int mask = 1;
        while (n < this.shiftCount && (i & mask) == 0) {
            mask <<= 1;
            n++;
        }
        this.bits ^= mask;
        this.bitWindow = mask - 1;
        this.flag = (this.bits & this.bitWindow) != 0;
        return n << 1;
    }

    protected final void onFlush() {
        this.bitWindow = (this.bitWindow << 1) | 1;
        this.flag = (this.bits & this.bitWindow) != 0;
    }
}

/*
 * Keeps two-element front latches, back latches and palette bytes, indexed 0 or 1. Every setter
 * writes the given index and its mirror (index ^ 1) together. Construction starts disabled, with
 * all six bytes at 255 and state at 8.
 */
package hal8999.j80.audio;

public final class BitPlaneState {
    public int state;
    public int[] frontLatch = new int[2];
    public int[] backLatch = new int[2];
    public int[] paletteBits = new int[2];

    public BitPlaneState() {
        setEnabled(false);
    }

    public final void setFront(int c, int data) {
        this.frontLatch[c] = data;
        this.backLatch[c ^ 1] = data;
    }

    public final void setBack(int c, int data) {
        this.backLatch[c] = data;
        this.frontLatch[c ^ 1] = data;
    }

    /**
     * The high nibble of col replaces the high nibble of the chosen entry and becomes the low
     * nibble of the other entry. For example, col 0xA5 turns entries 0x0F and 0x30 into 0xAF and
     * 0x3A.
     */
    public final void setColor(int cpuBank, int col) {
        int[] bits = this.paletteBits;
        bits[cpuBank] = bits[cpuBank] & 15;
        bits[cpuBank] = bits[cpuBank] | (col & 240);
        bits = this.paletteBits;
        bits[cpuBank ^ 1] = bits[cpuBank ^ 1] & 240;
        bits[cpuBank ^ 1] = bits[cpuBank ^ 1] | (col >>> 4);
    }

    /**
     * With bit 7 clear, bit 0 picks set or clear and bits 1-3 give a bit n; bit n changes in the
     * pin entry and bit n^4 in the other, so data 0x03 sets bit 1 and bit 5. With bit 7 set, the
     * other side's latches are zeroed and its low nibble is cleared.
     */
    public final void applyMask(int pin, int data) {
        int other = pin ^ 1;
        int[] bits = this.paletteBits;
        if ((data & 128) == 0) {
            int mask = 7 - ((data >>> 1) & 7);
            if ((data & 1) == 0) {
                bits[pin] = bits[pin] & (65407 >>> mask);
                bits[other] = bits[other] & (65407 >>> (mask ^ 4));
                return;
            }
            bits[pin] = bits[pin] | (128 >>> mask);
            bits[other] = bits[other] | (128 >>> (mask ^ 4));
            return;
        }
        this.frontLatch[other] = 0;
        this.backLatch[other] = 0;
        bits[other] = bits[other] & 240;
    }

    public final void setEnabled(boolean z) {
        int[] bits;
        if (z) {
            bits = this.paletteBits;
            this.backLatch[0] = 0;
            bits[0] = 0;
            this.frontLatch[0] = 0;
            bits = this.paletteBits;
            this.backLatch[1] = 0;
            bits[1] = 0;
            this.frontLatch[1] = 0;
            this.state = 0;
            return;
        }
        bits = this.paletteBits;
        this.backLatch[0] = 255;
        bits[0] = 255;
        this.frontLatch[0] = 255;
        bits = this.paletteBits;
        this.backLatch[1] = 255;
        bits[1] = 255;
        this.frontLatch[1] = 255;
        this.state = 8;
    }
}

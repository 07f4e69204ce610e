/*
 * Buffers byte values in a 256-slot ring where -1 marks a free slot, and refills it on demand from
 * an attached int array. Writes advance writeIndex modulo 256 and stop at an occupied slot.
 */
package hal8999.j80.audio;

import java.util.Arrays;

final class ByteQueue {
    int[] buffer = new int[256];
    int readIndex;
    private int writeIndex;
    private int[] source;
    private int sourcePos;

    ByteQueue() {
        clear();
    }

    final void clear() {
        this.writeIndex = 0;
        this.readIndex = 0;
        Arrays.fill(this.buffer, -1);
        this.source = null;
    }

    final void setSource(int[] buf) {
        this.source = buf;
        this.sourcePos = 0;
    }

    final boolean isEmpty() {
        fill();
        return this.buffer[this.readIndex] == -1;
    }

    /**
     * Returns true when the slot is still occupied, meaning the ring is full and data is dropped;
     * returns false after storing it.
     */
    final boolean offer(int data) {
        if (this.buffer[this.writeIndex] != -1) {
            return true;
        }
        this.buffer[this.writeIndex] = data;
        this.writeIndex = (this.writeIndex + 1) & 255;
        return false;
    }

    /**
     * Copies source values into free slots until the ring is full or the array ends, skipping
     * negative values. At the end the source is detached, so later calls do nothing.
     */
    final void fill() {
        if (this.source == null) {
            return;
        }
        while (this.buffer[this.writeIndex] == -1) {
            if (this.sourcePos == this.source.length) {
                this.source = null;
                return;
            }
            int b;
            int[] src = this.source;
            int pos = this.sourcePos;
            this.sourcePos = pos + 1;
            b = src[pos];
            if (b >= 0) {
                this.buffer[this.writeIndex] = b;
                this.writeIndex = (this.writeIndex + 1) & 255;
            }
        }
    }
}

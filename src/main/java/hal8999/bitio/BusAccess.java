/*
 * Base for memory buses: subclasses supply direct reads, normal reads, writes, a flush and bus
 * locking. The static helpers fill int arrays with bytes from a ROM file and size a window of an
 * address range.
 */
package hal8999.bitio;

import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class BusAccess {

    protected static final boolean loadRomRange(String who, int[] dst, int off, int len, String file, long skip) {
        int i = off, end = off + len;
        boolean faulted = false;
        BufferedInputStream in = null;
        try {
            // With no file the result is false, and the finally block still fills the whole range
            // with 0xff.
            if (file == null) return faulted;
            in = new BufferedInputStream(new FileInputStream(file));
            // Bytes before the wanted range are read and dropped one at a time. At end of file
            // in.read() gives -1, and -1 & 0xff stores 0xff, so a short file leaves 0xff entries.
            for (long k = 0; k < skip; k++) in.read();
            while (i < end) dst[i++] = in.read() & 0xff;
        } catch (IOException e) {
            faulted = true;
            Log.error(who, e);
        } finally {
            // Every slot not yet filled is padded with 0xff here, also after a failed read; the
            // method returns true only after an IOException.
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                Log.warn(who, e);
            }
            while (i < end) dst[i++] = 0xff;
        }
        return faulted;
    }

    protected static final boolean loadRom(String who, int[] dst, String file, long skip) {
        return loadRomRange(who, dst, 0, dst.length, file, skip);
    }

    /** Allocates `size` entries starting at `origin`, clipped to the `base`..`end` range; null if nothing remains. */
    protected static final int[] allocWindow(int base, int end, int origin, int size) {
        if (origin < base) return null;
        // Example: base 0, end 0xFFFF, origin 0xF000 and size 0x2000 gives 0x10000 - 0xF000 =
        // 0x1000 entries.
        if (origin + size > end) size = end + 1 - origin;
        return size <= 0 ? null : new int[size];
    }

    protected abstract int readDirect(int addr);

    protected abstract int read(int addr);

    protected abstract void write(int addr, int value);

    protected abstract void flushPending();

    protected abstract void lockBus();

    protected abstract void releaseBus();
}

package hal8999.bitio;

/**
 * Forwards every bus access to another BusAccess and logs up to 16 address/value pairs in order.
 */
final class RecordingBusAccess extends BusAccess {
    private BusAccess src;
    final int[] addrLog = new int[16], valueLog = new int[16];
    /** Index of the next entry in addrLog/valueLog. */
    int pos;
    /** per-address mask OR'd into touched on readDirect. */
    final int[] readAuxMask = new int[65536];
    /** per-address mask OR'd into touched on read. */
    final int[] readFlags = new int[65536];
    /** per-address mask OR'd into touched on write. */
    final int[] writeFlags = new int[65536];
    /** OR of the masks of every recorded access. */
    int touched;

    RecordingBusAccess(BusAccess src) {
        this.src = src;
    }

    /** Returns the next recorded value. */
    final int readWordLE() {
        // Reads the next value from the log in order. pos is shared with the recording methods, so
        // replay and recording cannot be interleaved without resetting pos.
        return valueLog[pos++];
    }

    protected final int readDirect(int addr) {
        int value = src.readDirect(addr);
        // pos is not reset or bounded here; a 17th access without resetting pos throws
        // ArrayIndexOutOfBoundsException after the forwarded call has already happened.
        addrLog[pos] = addr;
        valueLog[pos++] = value;
        // addr indexes 65536-entry tables directly, so it must be in 0..0xFFFF.
        touched |= readAuxMask[addr];
        return value;
    }

    protected final int read(int addr) {
        int value = src.read(addr);
        addrLog[pos] = addr;
        valueLog[pos++] = value;
        touched |= readFlags[addr];
        return value;
    }

    protected final void write(int addr, int value) {
        // The write reaches the source before it is logged, matching the read paths.
        src.write(addr, value);
        addrLog[pos] = addr;
        valueLog[pos++] = value;
        touched |= writeFlags[addr];
    }

    protected final void flushPending() {
        src.flushPending();
    }

    protected final void lockBus() {
        src.lockBus();
    }

    protected final void releaseBus() {
        src.releaseBus();
    }
}

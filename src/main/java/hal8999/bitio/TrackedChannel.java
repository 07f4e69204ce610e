package hal8999.bitio;

/**
 * Forwards every access to another channel, remembering the last line and value and
 * collecting the masks of the lines that were accessed.
 */
final class TrackedChannel extends BitChannel {
    private BitChannel wrapped;
    int lastAddr, lastValue;
    final int[] readMask = new int[256], writeMask = new int[256];
    /** OR of the read and write masks of every accessed line. */
    int touched;
    final String[][] readLabels = new String[256][];
    final String[][] writeLabels = new String[256][];

    TrackedChannel(BitChannel src) {
        wrapped = src;
    }

    protected final int read(int line) {
        // The wrapped read happens first, so lastAddr and lastValue reflect only accesses that
        // completed without throwing.
        int value = wrapped.read(line);
        // Only the low 8 bits select the mask entry, so lines 256 apart share readMask and
        // readLabels slots.
        lastAddr = line & 0xff;
        lastValue = value;
        touched |= readMask[lastAddr];
        return value;
    }

    protected final void write(int line, int value) {
        // Forwards before recording; a failing wrapped write leaves lastAddr, lastValue and
        // touched unchanged.
        wrapped.write(line, value);
        lastAddr = line & 0xff;
        lastValue = value;
        touched |= writeMask[lastAddr];
    }
}

package hal8999.bitio;

/**
 * Abstract line-addressed channel; subclasses define what a line number means.
 */
public abstract class BitChannel {

    /** Reads the value at the given line. */
    protected abstract int read(int line);

    /** Writes a value to the given line. */
    protected abstract void write(int line, int value);

}

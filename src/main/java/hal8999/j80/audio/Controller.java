package hal8999.j80.audio;

import java.io.File;

/**
 * Common contract for the emulated devices; most members are hooks that an implementation may
 * leave as no-ops, so callers should not assume every method has an effect.
 */
public interface Controller {
    default void setReady(boolean z) { }
    default int getPosition() { return 0; }
    default int getCount() { return 0; }
    default void attach(Controller controller) { }
    default void flush() { }
    default void setPort(int value) { }
    default void step() { }
    default void halt() { }
    default boolean isFlagSet(int capacity) { return false; }
    default boolean isEnabledBit(int value) { return false; }
    default void setIrq(int value) { }
    default void clearIrq(int value) { }
    default boolean isBusy() { return false; }
    default boolean isReadable() { return false; }
    default boolean isWritable() { return false; }
    default boolean isIdle() { return false; }
    default void writeCell(int x, int y, int data) { }
    default void setAttribute(int x, int y) { }
    default String describe(int x, int y) { return null; }
    /**
     * Double dispatch: the tape controller passes itself so the device can register or query it.
     */
    default void accept(CassetteTapeController parent) { }
    default int getMode() { return 0; }
    default void loadTable(int[][] tables, int number) { }
    default void loadTableRange(int[][] tables, int from, int to) { }
    default int getState() { return 0; }
    default void setMode(int mode) { }
    default void setBank(int amount) { }
    default void selectBank(int i) { }
    default void setCell(int x, int y, boolean bayer) { }
    default void setPosition(int i, int length) { }
    default void enableTimer(int amount) { }
    default void setLatch(int data) { }
    default void setCursor(int y) { }
    default void setWidth(int i) { }
    default void setHeight(int i) { }
    default void setScroll(int y) { }
    default int computeOffset(int x, int y, int ditherLevel, boolean monochrome) { return 0; }
    default int readFile(File file) { return 0; }
    default void setMuted(boolean test) { }
    default int mixSample(boolean y, int x, int channel) { return 0; }
    default int toggle(boolean y) { return 0; }
    default String formatRange(int set, int x, int count) { return null; }
    default void setRegion(int i, int alphaBit) { }
    default void clearAll() { }
    default void setOption(int option) { }
    default void setValue(int value, Object assertion) { }
    default void init() { }
}

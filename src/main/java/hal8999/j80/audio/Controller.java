/*
 * Declares one wide set of callbacks in which every method has an empty default returning 0, false
 * or null. An implementation overrides only the calls it handles, so a caller can invoke any
 * method on any implementation without checking what it supports.
 */
package hal8999.j80.audio;

import java.io.File;

public interface Controller {
    /**
     * The mouse defaults report no motion and no pressed buttons.
     */
    default void setBusMouseEnabled(boolean enabled) { }
    default int readBusMouseMotion() { return 0; }
    default int getMouseButtons() { return 0; }
    default void attach(Controller controller) { }
    default void showRunning() { }
    default void showStopped(int cpu) { }
    default void showPaused() { }
    default void halt() { }
    /**
     * The key and lock-toggle defaults return false, and the raw key methods do nothing, so a
     * non-overriding implementation ignores keyboard input.
     */
    default boolean pressHostKey(int keyCode) { return false; }
    default boolean releaseHostKey(int keyCode) { return false; }
    default void pressRawKey(int code) { }
    default void releaseRawKey(int code) { }
    default boolean toggleKanaLock() { return false; }
    default boolean toggleShiftLock() { return false; }
    default boolean toggleCapsLock() { return false; }
    default boolean toggleAltMode() { return false; }
    default void writeCell(int x, int y, int data) { }
    default void touchAt(int x, int y) { }
    default String describe(int x, int y) { return null; }
    default void accept(CassetteTapeController parent) { }
    default int readSerialMouse() { return 0; }
    /**
     * The frame, cell, row and border defaults have no effect; composeFrames and saveScreenshot
     * return 0.
     */
    default void initFrames(int[][] frames, int backColor) { }
    default void reuseFrames(int[][] frames, int backColor, int shownFrame) { }
    default int getState() { return 0; }
    default void setCurrentFrame(int frame) { }
    default void blankScreen(int color) { }
    default void selectBank(int i) { }
    default void setCell(int cellWidth, int cellHeight, boolean clear) { }
    default void updateCell(int x, int y) { }
    default void updateRow(int y) { }
    default void showUpdate(int borderColor) { }
    default void showFrame(int borderColor) { }
    default void setBorderColor(int color) { }
    default void setHeight(int rgb) { }
    default void setScroll(int rgb) { }
    default int composeFrames(int mask, int count, int mode, boolean colorEnabled) { return 0; }
    default int saveScreenshot(File file) { return 0; }
    default void setLightPenEnabled(boolean enabled) { }
    default int readPenCell(boolean withID6, int divisorX, int divisorY) { return 0; }
    default int readPenPosition(boolean withID6) { return 0; }
    /**
     * formatRange and describe return null unless overridden, so callers receive a null string
     * from a plain implementation.
     */
    default String formatRange(int start, int length, int type) { return null; }
    default void regionChanged(int offset, int length) { }
    default void clearAll() { }
    default void runCommand(int option) { }
    default void setValue(int value, Object assertion) { }
    default void markModified() { }
}

package hal8999.j80.audio;

import java.io.File;

/**
 * Common contract for the emulated devices; most members are hooks that an implementation may
 * leave as no-ops, so callers should not assume every method has an effect.
 */
public interface Controller {
    void setReady(boolean z);
    int getPosition();
    int getCount();
    void attach(Controller controller);
    void flush();
    void setPort(int value);
    void step();
    void halt();
    boolean isFlagSet(int capacity);
    boolean isEnabledBit(int value);
    void setIrq(int value);
    void clearIrq(int value);
    boolean isBusy();
    boolean isReadable();
    boolean isWritable();
    boolean isIdle();
    void writeCell(int x, int y, int data);
    void setAttribute(int x, int y);
    String describe(int x, int y);
    /**
     * Double dispatch: the tape controller passes itself so the device can register or query it.
     */
    void accept(CassetteTapeController parent);
    int getMode();
    void loadTable(int[][] tables, int number);
    void loadTableRange(int[][] tables, int from, int to);
    int getState();
    void setMode(int mode);
    void setBank(int amount);
    void selectBank(int i);
    void setCell(int x, int y, boolean bayer);
    void setPosition(int i, int length);
    void enableTimer(int amount);
    void setLatch(int data);
    void setCursor(int y);
    void setWidth(int i);
    void setHeight(int i);
    void setScroll(int y);
    int computeOffset(int x, int y, int ditherLevel, boolean monochrome);
    int readFile(File file);
    void setMuted(boolean test);
    int mixSample(boolean y, int x, int channel);
    int toggle(boolean y);
    String formatRange(int set, int x, int count);
    void setRegion(int i, int alphaBit);
    void clearAll();
    void setOption(int option);
    void setValue(int value, Object assertion);
    void init();
}

package hal8999.bitio;

/** Flag that is set by {@link #setFlag(int)} and cleared by {@link #reset()} or {@link #consumeFlag()}. */
public class ToggleState {

    protected boolean flag;

    public void reset() { flag = false; }

    /**
     * The argument is ignored; any call sets the flag.
     */
    public void setFlag(int bit) {
        flag = true;
    }

    protected boolean isFlagged() {
        return flag;
    }

    /**
     * Always returns 0 after clearing the flag.
     */
    protected int consumeFlag() {
        flag = false;
        return 0;
    }

    protected void onFlush() {}
}

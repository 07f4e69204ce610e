package hal8999.j80.audio;

/**
 * Prepares the memory bus and then resumes it, in that order, when run.
 */
final class ResumeTask implements Runnable {
    private MemoryBus thread;

    ResumeTask(MemoryBus x) {
        this.thread = x;
    }

    public final void run() {
        this.thread.prepareResume();
        this.thread.resume();
    }
}

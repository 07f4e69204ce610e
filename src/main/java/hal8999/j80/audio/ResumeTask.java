/*
 * Runnable that calls prepareResume and then resume on its bus.
 */
package hal8999.j80.audio;

final class ResumeTask implements Runnable {
    private MemoryBus bus;

    ResumeTask(MemoryBus bus) {
        this.bus = bus;
    }

    public final void run() {
        this.bus.prepareResume();
        this.bus.resume();
    }
}

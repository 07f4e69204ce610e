/*
 * Models a mouse read through a strobe bit. Each change of bit 6 either latches a new motion value
 * from the controller or shifts the latched value right by one byte, and a cycle counter run down
 * by consumeDelay decides which. setDeviceName logs attach and detach and passes the enabled state
 * to the controller.
 */
package hal8999.hardware;

import hal8999.util.Log;
import hal8999.j80.audio.Controller;

public final class BusMouse {

    public Controller device;
    public String deviceName;
    private int strobe;
    private int phase;
    private int pauseCounter;
    /** Position data; its low byte is read through register 14 and it shifts right by 8 on each strobe change. */
    public int pos;

    public BusMouse() {
        strobe = 0;
        phase = 0;
        pauseCounter = 0;
        pos = -1;
    }

    public final void consumeDelay(int clockCycles) {
        if (pauseCounter <= 0) return;
        pauseCounter -= clockCycles;
    }

    public final void onStrobe(int data) {
        // Only bit 6 of data matters; an unchanged level is ignored.
        int level = data & 0x40;
        if ((strobe ^ level) == 0) return;
        strobe = level;
        // Once the counter has run out, an edge latches a new reading, and the next edges must
        // come within 45952 cycles. After phase 3 the window is 20416 cycles, and edges in phase 0
        // only shift.
        if (pauseCounter <= 0) {
            pos = device.readBusMouseMotion();
            phase = 1;
            pauseCounter = 49600 - 3648;
        } else {
            // The shift is arithmetic, so the initial -1 keeps reading back as ones.
            pos >>= 8;
            if (phase == 0) return;
            if (phase == 3) {
                phase = 0;
                pauseCounter = 23424 - 3008;
            } else {
                phase++;
                pauseCounter = 49600 - 3648;
            }
        }
    }

    public final void setDeviceName(String devName) {
        if (devName != null) {
            if (deviceName == null) Log.device(devName, "Bus Mouse");
        } else if (deviceName != null) Log.device(deviceName, null);
        deviceName = devName;
        if (device == null) return;
        device.setBusMouseEnabled(devName != null);
    }
}

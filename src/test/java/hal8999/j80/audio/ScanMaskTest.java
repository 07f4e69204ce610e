package hal8999.j80.audio;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScanMaskTest {

    /** The lowest pending level inside the window wins and narrows the window until RETI widens it. */
    @Test
    public void levelsArePrioritisedAndWindowed() {
        ScanMask m = new ScanMask();
        // A flag set while the window is closed stays pending.
        m.setFlag(2);
        assertFalse("closed window", m.isFlagged());
        m.setMode(8);
        m.setFlag(1);
        assertTrue(m.isFlagged());
        // The vector offset is the level times 2, so level 1 gives 2.
        assertEquals(2, m.consumeFlag());
        assertFalse("level 2 waits below level 1", m.isFlagged());
        // Two flushes are needed before level 2 is offered again.
        m.onFlush();
        m.onFlush();
        assertTrue(m.isFlagged());
        assertEquals(4, m.consumeFlag());
        // Mask 0 blocks every level, even after a flush.
        m.setMask(0);
        m.onFlush();
        assertFalse(m.isFlagged());
    }
}

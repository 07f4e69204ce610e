/*
 * Checks PrinterPort: bytes latched with setData reach the output file only on a strobe edge,
 * reset leaves the shared BcdClock's partial second intact, and the very first strobe after
 * construction already prints.
 */
package hal8999.j80.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import hal8999.clock.BcdClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrinterPortTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void strobedBytesReachThePaperFile() throws IOException {
        PrinterPort port = new PrinterPort(new BcdClock());
        port.mode = 2;
        File paper = new File(dir.getRoot(), "paper.txt");
        assertEquals(paper, port.setOutputFile(paper));
        // Driving control low first makes each later write of 1 a rising edge.
        port.onControl(0);
        for (int b : new int[] {'H', 'I', 13, 10, '!'}) {
            port.setData(b);
            port.onControl(1); // strobe edge
            port.onControl(0);
        }
        port.setData('?'); // latched but never strobed
        port.setOutputFile(null);
        // CR and LF pass through unchanged and the unstrobed '?' is absent; the file is read only
        // after setOutputFile(null).
        assertArrayEquals("HI\r\n!".getBytes("US-ASCII"), Files.readAllBytes(paper.toPath()));
    }

    @Test
    public void resetKeepsTheClocksPartSecond() {
        BcdClock clock = new BcdClock();
        PrinterPort port = new PrinterPort(clock);
        int parity = clock.readBit(); // idle: the parity of the seconds
        // 599 ticks stay one short of the 600 that end a second, so the parity has not flipped
        // yet.
        for (int i = 0; i < 599; i++) clock.tickSecond();
        port.reset();
        clock.tickSecond(); // the 600th tick ends the second
        // Had reset cleared the 599 ticks, this single tick would not finish the second and the
        // bit would still equal parity.
        assertEquals(parity ^ 1, clock.readBit());
    }

    @Test
    public void firstStrobeAfterResetPrints() throws IOException {
        PrinterPort port = new PrinterPort(new BcdClock());
        port.mode = 2;
        File paper = new File(dir.getRoot(), "first.txt");
        port.setOutputFile(paper);
        port.setData('A');
        port.onControl(1); // the first port 40 write since reset
        port.setOutputFile(null);
        // No onControl(0) came first, so the port's starting control state must count as low for
        // this 1 to act as a strobe.
        assertArrayEquals(new byte[] {'A'}, Files.readAllBytes(paper.toPath()));
    }
}

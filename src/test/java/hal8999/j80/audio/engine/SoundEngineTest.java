/*
 * Checks that the sound engine's two factories build the expected class for each index of the bus
 * and printer choice lists, and that each device responds to a minimal programming sequence. setUp
 * creates one engine from a one-line SOUND config and attaches a beeper to it before each test.
 * Each bus board is reset, programmed through its own port methods and then sampled 2000 times. An
 * index with no programming sequence must stay silent and read 0xFF as YM status. Printer devices
 * get a byte list per index and must be active, with moving output, exactly when that list is
 * non-empty.
 */
package hal8999.j80.audio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import emu.j80.Config;
import emu.j80.SoundOutput;
import hal8999.j80.audio.ScanMask;
import hal8999.j80.audio.engine.effect.Gsx8801Board;
import hal8999.j80.audio.engine.effect.Hmb20Board;
import hal8999.j80.audio.engine.effect.Pc880110Board;
import hal8999.j80.audio.engine.effect.Pc880111Board;
import hal8999.j80.audio.engine.effect.Pc8801Ym2203Board;
import hal8999.j80.audio.engine.effect.PcmBoard;
import hal8999.j80.audio.engine.effect.Pcs8081Board;
import hal8999.j80.audio.engine.effect.PsgCard;
import hal8999.j80.audio.engine.effect.SnSoundUnit;
import hal8999.j80.audio.engine.effect.SoundDevice;
import hal8999.j80.audio.engine.effect.Synthesizer12ch;
import hal8999.j80.audio.engine.effect.Ym2608Board;
import hal8999.j80.audio.engine.filter.JastSound;
import hal8999.j80.audio.engine.filter.OneBitPcm;
import hal8999.j80.audio.engine.filter.Sn76489Adapter;
import hal8999.j80.audio.engine.filter.SoundChip;
import hal8999.j80.audio.engine.filter.VoiceBox;
import hal8999.j80.audio.engine.voice.Beeper;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Config cfg;
    private SoundEngine engine;

    @Before
    public void setUp() throws IOException {
        File cfgFile = folder.newFile("j80.cfg");
        FileWriter out = new FileWriter(cfgFile);
        out.write("SOUND\t0\t48000\t1\n");
        out.close();
        cfg = new Config(cfgFile, "/res/relay");
        // The engine must be attached before createEffect or createFilter is used. Both tests
        // depend on this setup.
        engine = SoundOutput.create(cfg);
        engine.attach(false, new Beeper(cfg, null), new ScanMask());
    }

    /** Tone A of an AY-type chip: 440 Hz-ish, full level, through an address and a data port. */
    private interface Port {
        /**
         * Takes one PSG register number and its value. Each board routes the pair through its own
         * ports.
         */
        void write(int reg, int data);
    }

    private static void psgTone(Port port) {
        // Mixer value 0x3E clears only bit 0, so tone A is on and every noise channel is off.
        // Register 8 = 15 is channel A's highest fixed volume, and registers 0 and 1 give a tone
        // period of 0x11C.
        port.write(7, 0x3E);
        port.write(8, 15);
        port.write(0, 0x1C);
        port.write(1, 0x01);
    }

    /** True if the board's output moves over 2000 samples. */
    private static boolean sounds(SoundDevice board) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < 2000; i++) {
            // Each returned sample must equal what lastOutput reports right after the call.
            int s = board.renderSample(5325);
            assertEquals(s, board.lastOutput());
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        // Any two differing samples count as sound. A constant output counts as silence even when
        // it is nonzero.
        return max != min;
    }

    /** The PCS latch: value on the data port, then operation code, then zero to strobe it. */
    private static void pcs(SoundDevice b, int reg, int data) {
        // Runs two latch cycles. The register number goes out with operation 0x30, then the value
        // with operation 0x20, and each cycle is strobed by writing zero to port O.
        b.writePortM(reg);
        b.writePortO(0x30);
        b.writePortO(0x00);
        b.writePortM(data);
        b.writePortO(0x20);
        b.writePortO(0x00);
    }

    @Test
    public void everyBusChoiceBoardIsBuiltAndAnswersItsPorts() {
        Class<?>[] expected = {
            SoundDevice.class, Pc880110Board.class, Pc880110Board.class, Pc880111Board.class, Pc880111Board.class,
            Pc8801Ym2203Board.class, Pc8801Ym2203Board.class, Ym2608Board.class, SoundDevice.class, Gsx8801Board.class,
            Hmb20Board.class, Hmb20Board.class, Hmb20Board.class, Pcs8081Board.class, Pcs8081Board.class,
            SnSoundUnit.class, PsgCard.class, SoundDevice.class, SoundDevice.class, SoundDevice.class,
            SoundDevice.class, Synthesizer12ch.class, PcmBoard.class
        };
        // The table must cover every label of the bus choice list, so adding a choice fails here
        // until its class is listed.
        assertEquals(cfg.busChoice.labels.length, expected.length);
        for (int type = 0; type < expected.length; type++) {
            // portSettings[1] is indexed by the same type number as the bus choice list.
            final SoundDevice b = engine.createEffect(type, cfg.portSettings[1][type]);
            assertEquals("type " + type, expected[type], b.getClass());
            // Every board is reset before any port write, including the unprogrammed ones checked
            // for silence.
            b.reset(true);
            String what = "type " + type;
            switch (type) {
                // On these boards the PSG is reached through chip A's address and data ports.
                // Reading back register 0 must give the low period byte 0x1C.
                case 1: case 2: case 9:
                    psgTone((r, d) -> { b.writeChipAAddress(r); b.writeChipAData(d); });
                    assertEquals(what, 0x1C, readBack(b));
                    break;
                case 5: case 6:
                    psgTone((r, d) -> { b.writeChipAAddress(r); b.writeChipAData(d); });
                    assertEquals(what, 0x1C, readBack(b));
                    // These boards also have a YM side: 0x5A written to YM register 0 must come
                    // back through readYmTimer.
                    b.writeYmAddress(0x00);
                    b.writeYmData(0x5A);
                    assertEquals(what, 0x5A, b.readYmTimer());
                    break;
                case 3: case 4: case 7:
                    psgTone((r, d) -> { b.writeYmAddress(r); b.writeYmData(d); });
                    // Here the PSG registers sit in the YM register space, so register 0 is
                    // selected again and read back through readYmTimer.
                    b.writeYmAddress(0x00);
                    assertEquals(what, 0x1C, b.readYmTimer());
                    break;
                case 10: case 11: case 12: {
                    // Each pair is an FM register address and its value, written in array order.
                    // No read-back is checked for these types, only the output movement below.
                    int[][] regs = {{0x20, 0xC7}, {0x68, 0x7F}, {0x70, 0x7F}, {0x78, 0x7F}, {0x40, 0x01}, {0x60, 0x00},
                        {0x80, 0x1F}, {0x28, 0x4A}, {0x08, 0x08}};
                    for (int[] r : regs) {
                        b.writeFmAddress(r[0]);
                        b.writeFmData(r[1]);
                    }
                    break;
                }
                case 13: case 14:
                    // Each PSG register write becomes two PCS latch cycles instead of direct port
                    // writes.
                    psgTone((r, d) -> pcs(b, r, d));
                    break;
                case 15:
                    // SN76489 bytes with the data lines reversed: volume 0 dB, then tone period 0x100
                    b.writeFirstChip(0x09);
                    b.writeFirstChip(0x41);
                    b.writeFirstChip(0x00);
                    break;
                // A plain address and data pair, with no read-back check.
                case 16:
                    psgTone((r, d) -> { b.writeAddress(r); b.writeData(d); });
                    break;
                case 21:
                    // Each register number and value goes out as a noise-control write. The
                    // register number is latched by channel-1 values 0x03 then 0x00, and the data
                    // by 0x02 then 0x00.
                    psgTone((r, d) -> {
                        b.writeNoiseCtrl(r);
                        b.writeChannel1Reg(0x03);
                        b.writeChannel1Reg(0x00);
                        b.writeNoiseCtrl(d);
                        b.writeChannel1Reg(0x02);
                        b.writeChannel1Reg(0x00);
                    });
                    break;
                case 22:
                    // A single channel-1 write of 0x01 is all this type gets before it must sound.
                    b.writeChannel1Reg(0x01);
                    break;
                // Every other index, including the plain SoundDevice entries, gets no writes. It
                // must stay constant and read 0xFF as YM status, and continue skips the sound and
                // name checks.
                default:
                    assertFalse(what, sounds(b));
                    assertEquals(what, 0xFF, b.readYmStatus());
                    continue;
            }
            assertTrue(what + " sounds", sounds(b));
            // getName(0) must be non-null for every programmed type.
            assertTrue(what + " names its levels", b.getName(0) != null);
        }
    }

    /**
     * Selects chip A register 0 and reads it back through chip B status. The callers expect the
     * tone period's low byte here.
     */
    private static int readBack(SoundDevice b) {
        b.writeChipAAddress(0);
        return b.readChipBStatus();
    }

    @Test
    public void everyPrinterChoiceDeviceIsBuiltAndAnswersItsWrites() {
        // Maps printer choice index to class. SoundChip stands at each index with no dedicated
        // device.
        Class<?>[] expected = {
            SoundChip.class, Sn76489Adapter.class, JastSound.class, SoundChip.class, VoiceBox.class, OneBitPcm.class,
            SoundChip.class, SoundChip.class, SoundChip.class, SoundChip.class, SoundChip.class, SoundChip.class, OneBitPcm.class
        };
        // Holds the bytes written after reset, one row per index. An empty row leaves the device
        // untouched.
        int[][] writes = {
            {}, {0x90, 0x80, 0x10}, {0xFF}, {}, {0xDF}, {0x01}, {}, {}, {}, {}, {}, {}, {0x80}
        };
        // The lengths must match, so adding a printer choice fails until both tables are extended.
        assertEquals(cfg.prnChoice.labels.length, expected.length);
        for (int type = 0; type < expected.length; type++) {
            SoundChip d = engine.createFilter(type, cfg.portSettings[2][type]);
            assertEquals("type " + type, expected[type], d.getClass());
            d.reset();
            for (int v : writes[type]) {
                d.write(v);
            }
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < 2000; i++) {
                int s = d.readSampleTracked(5325);
                // Each returned sample must equal getLastSample right after the call.
                assertEquals(s, d.getLastSample());
                min = Math.min(min, s);
                max = Math.max(max, s);
            }
            // With no writes the device must report inactive and its highest sample must be
            // exactly zero. With writes it must be active and its output must change.
            if (writes[type].length == 0) {
                assertFalse("type " + type, d.isActive());
                assertEquals("type " + type, 0, max);
            } else {
                assertTrue("type " + type, d.isActive());
                assertNotEquals("type " + type, min, max);
            }
        }
    }
}

/*
 * Forwards each written byte, with its bits mirrored, to an Oscillator register, and returns the
 * Oscillator's next output for every sample read, ignoring multiply. Only parameter 0 is handled,
 * as the Oscillator's output shift; params[0] also goes to its constructor.
 */
package hal8999.j80.audio.engine.filter;

import hal8999.hardware.Oscillator;
import hal8999.util.Log;

public final class Sn76489Adapter extends SoundChip {

	public Sn76489Adapter(int sampleRate, int[] params) {

		Log.info("PRN", "Music Adapter [ASCII] - SN76489");

		chip = new Oscillator(3579545, sampleRate,
				params[0]);
	}
	private Oscillator chip;
	private int lastSample;

	public final void reset() {
		chip.reset();
		lastSample = 0;
	}

	// the data lines are wired in reverse bit order
	public final void write(int value) {
		// Bit 7 goes to bit 0, bit 0 to bit 7 and so on; for example, 0x0F becomes 0xF0 and 0x01
		// becomes 0x80.
		chip.writeReg(value >>> 7 | (value & 0x40) >>> 5 | (value & 0x20) >>> 3
				| (value & 0x10) >>> 1 | (value & 0x08) << 1 | (value & 0x04)
				<< 3 | (value & 0x02) << 5 | (value & 0x01) << 7);
	}

	public final boolean isActive() {
		return true;
	}

	public final boolean isPlayable() {

		return true;
	}

	public final int readSample(int multiply) {

		return chip.next();
	}

	public final int readSampleTracked(int multiply) {
		lastSample = chip.next();

		return lastSample;
	}

	public final int getLastSample() {

		return lastSample;
	}

	public final void setParameter(int index, int value) {
		switch (index) {

			case 0:    // volume shift
				chip.setShift(value);
				break;
		}
	}

	public final String getParameterName(int index) {
		switch (index) {

			case 0:
				return "Music Adapter [ASCII]";

			default:
				return null;
		}
	}
}

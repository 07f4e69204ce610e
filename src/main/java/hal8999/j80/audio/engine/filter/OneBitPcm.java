/*
 * Drives a filtered output from one chosen bit of each written byte. write sets a fixed high or
 * zero target, and each sample read moves filterState toward it through SoundEngine.clampStep,
 * using a table built by setParameter(1), then applies an unsigned volume shift. The constructor
 * fixes the bit mask and applies params[0] and params[1], so params needs two entries. Only
 * readSampleTracked updates the value that getLastSample returns.
 */
package hal8999.j80.audio.engine.filter;

import hal8999.util.Log;
import hal8999.j80.audio.engine.SoundEngine;

public final class OneBitPcm extends SoundChip {

	/**
	 * dataBit picks which bit of each written byte drives the output; for example 3 gives mask
	 * 0x08.
	 */
	public OneBitPcm(int sampleRate, int dataBit, int[] params) {

		this.dataBit = dataBit;
		bitMask = 0x01 << dataBit;

		Log.info("PRN", "1bit PCM (PD" + this.dataBit + ")");

		this.sampleRate = sampleRate;
		filterBuffer = new int[256];
		setParameter(0, params[0]);
		setParameter(1, params[1]);
	}

	public final void reset() {

		inputLevel = 0;
		filterState = 0;
		lastSample = 0;
	}

	public final void write(int value) {
		// All other bits of value are ignored; a set bit gives 0x7f80 (32640) and a clear bit
		// gives 0.
		inputLevel = (value & bitMask) == 0x00 ? 0x0000 : 0x7f80;
	}

	public final boolean isActive() {
		return true;
	}

	public final int readSample(int multiply) {
		// The shift is unsigned, and write here only ever sets non-negative targets.
		return (filterState = SoundEngine.clampStep(filterBuffer, 7, filterState, inputLevel)) >>> shift;
	}

	public final int readSampleTracked(int multiply) {
		lastSample = (filterState = SoundEngine.clampStep(filterBuffer, 7, filterState, inputLevel)) >>> shift;

		return lastSample;
	}

	public final int getLastSample() {
		return lastSample;
	}

	public final void setParameter(int index, int value) {

		switch (index) {

			case 0:    // volume
				// 0 picks 15, and 1 to 5 give shifts 4 down to 0, so 5 passes filterState through
				// unscaled.
				shift = value == -0 ? 15 : 5 - value;
				break;

			case 1: {    // low-pass filter

				double param = 0;

				switch (value) {
					default:    // FALLTHROUGH

					case 0:
						break;

					case 1:
						param = 6.25e-5;
						break;

					case 2:
						param = 1.25e-4;
						break;

					case 3:
						param = 2.5e-4;
						break;

					case 4:
						param = 5e-4;
						break;

					case 5:
						param = 1e-3;
						break;
				}

				SoundEngine.fillDecayTable(filterBuffer, 7, sampleRate, param);
			}
			break;
		}
	}

	public final String getParameterName(int index) {
		switch (index) {

			case 0:
				return "1bit PCM (PD" + dataBit + ") : Volume";

			case 1:
				return "1bit PCM (PD" + dataBit + ") : LPF";

			default:
				return null;
		}
	}

	private int inputLevel;

	// emulator state
	private int filterState;
	private int shift;
	private int[] filterBuffer;
	private int dataBit;
	private int bitMask;
	private int lastSample;
	private int sampleRate;
}

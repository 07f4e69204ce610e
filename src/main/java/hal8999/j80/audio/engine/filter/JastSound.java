/*
 * Turns each written byte into a signed level centred on 128. On every sample read, it steps
 * filterState toward that level through SoundEngine.clampStep, using a table that setParameter(1)
 * fills, then scales the state down by a volume shift. The constructor applies params[0] and
 * params[1] through setParameter, so params must hold at least two entries. readSampleTracked also
 * stores its result for getLastSample; readSample does not.
 */
package hal8999.j80.audio.engine.filter;

import hal8999.util.Log;
import hal8999.j80.audio.engine.SoundEngine;

public final class JastSound extends SoundChip {

	public JastSound(int sampleRate, int[] params) {

		Log.info("PRN", "JAST Sound");

		this.sampleRate = sampleRate;
		filterBuffer = new int[256];
		setParameter(0, params[0]);
		setParameter(1, params[1]);
	}

	@Override
	public final void reset() {

		inputLevel = 0;
		filterState = 0;
		lastSample = 0;
	}

	@Override
	public final void write(int value) {

		// Example: 0x80 gives 0, 0xFF gives 127 << 8 = 32512, and 0x00 gives -32768.
		inputLevel = (value - 128) << 8;
	}

	@Override
	public final boolean isActive() {

		return true;
	}

	@Override
	public final int readSample(int multiply) {

		return (filterState = SoundEngine.clampStep(filterBuffer, 8, filterState, inputLevel)) >> shift;
	}

	@Override
	public final int readSampleTracked(int multiply) {

		lastSample = (filterState = SoundEngine.clampStep(filterBuffer, 8, filterState, inputLevel)) >> shift;

		return lastSample;
	}

	@Override
	public final int getLastSample() {

		return lastSample;
	}

	@Override
	public final void setParameter(int index, int value) {

		switch (index) {

			case 0:    // volume
				// -0 equals 0 for an int, so 0 picks 16, and 1 to 5 give shifts 4 down to 0.
				shift = value == -0 ? 16 : 5 - value;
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

				SoundEngine.fillDecayTable(filterBuffer, 8, sampleRate, param);
			}
			break;
		}
	}

	@Override
	public final String getParameterName(int index) {

		switch (index) {

			case 0:
				return "JAST Sound : Volume";

			case 1:
				return "JAST Sound : LPF";

			default:
				return null;
		}
	}

	private int inputLevel;

	// emulator state
	private int filterState;
	private int shift;
	private int[] filterBuffer;
	private int lastSample;
	private int sampleRate;
}

/*
 * Accepts only writes matching the 0xd0 pattern, rearranges their low four bits into a target
 * level, and on each sample read steps filterState toward it through SoundEngine.clampStep before
 * an unsigned volume shift. Alongside, a counter decremented by multiply toggles phase, which
 * mapValue returns in place of its argument. reset leaves phase and counter running.
 */
package hal8999.j80.audio.engine.filter;

import hal8999.util.Log;
import hal8999.j80.audio.engine.SoundEngine;

public final class VoiceBox extends SoundChip {

	public VoiceBox(int sampleRate, int[] params) {

		Log.info("PRN", "Voice Box");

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

		// Bits 7, 6 and 4 must all be set; other writes keep the previous level.
		if ((value & 0xd0) == 0xd0) {

			// Bit 3 moves to 0x02, bit 2 to 0x08, bit 1 to 0x40 and bit 0 to 0x80, then the result
			// is shifted << 7; for example, 0xDF gives 0xCA << 7 = 25856.
			inputLevel = ((value & 0x08) >>> 2 | (value & 0x04) << 1 | (value & 0x02) << 5 | (value & 0x01) << 7) << 7;
		}
	}

	public final int mapValue(int logicalValue) {

		return phase;
	}

	public final boolean isActive() {

		return true;
	}

	public final int readSample(int multiply) {

		// The counter drops by multiply each sample; when it reaches zero the phase flips and the
		// count restarts at halfPeriod.
		if ((counter -= multiply) <= 0) {

			// The counter starts at 0, so the first read flips phase. With multiply 100, the next
			// flip comes 116 reads later, when 11591 - 11600 drops below zero.
			phase = phase ^ 0x01;
			counter = halfPeriod;
		}

		return (filterState = SoundEngine.clampStep(filterBuffer, 7, filterState, inputLevel)) >>> shift;
	}

	public final int readSampleTracked(int multiply) {

		if ((counter -= multiply) <= 0) {

			phase = phase ^ 0x01;
			counter = halfPeriod;
		}

		lastSample = (filterState = SoundEngine.clampStep(filterBuffer, 7, filterState, inputLevel)) >>> shift;

		return lastSample;
	}

	public final int getLastSample() {

		return lastSample;
	}

	public final void setParameter(int index, int value) {

		switch (index) {

			case 0:    // volume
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
				return "Voice Box : Volume";

			case 1:
				return "Voice Box : LPF";

			default:
				return null;
		}
	}

	private int inputLevel;
	private int phase;
	// ticks between toggles of the status bit returned by mapValue
	private int halfPeriod = 11591;

	// emulator state
	private int counter;

	private int filterState;
	private int shift;
	private int[] filterBuffer;
	private int lastSample;

	private int sampleRate;
}

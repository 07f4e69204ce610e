/*
 * Produces the shared modulation values that FM channels read through getPitch and getScale. A
 * 30-bit phase grows by phaseStep on each advance call, and its top 8 bits index a 256-step
 * waveform: a ramp, square or triangle table, or a shift-register noise source for waveform 3.
 * When that index changes, advance caches a detuneTable row, chosen from the wave value times
 * lfoDepth, and a scale equal to the envelope value times amplitudeScale. advance must run before
 * the first getPitch call, because pitchRow starts null.
 */
package hal8999.hardware;

final class Oscillator2 {
	private int phaseStep;
	private int phase;
	private int scale;
	private int waveform;
	private int baseRate;
	private int lastIndex;
	private int lfoDepth;
	private int amplitudeScale;
	private static final int[][] waveTable = new int[3][256];
	private static final int[][] detuneTable;
	private static final int[][] envelopeTable;
	private int[] waveTableRow;
	private int[] pitchRow;
	private int[] envelopeRow;
	private int noiseRegister = 19661106;
	private int noiseSeed;

	Oscillator2(int freq, int sr) {
		// For example, freq 48000 at sr 48000 gives baseRate 1024.
		this.baseRate = (freq << 10) / sr;
	}

	final void reset(boolean setEnv) {
		// lastIndex -1 matches no real index, so the next advance reloads pitchRow and scale.
		this.phase = 0;
		this.lastIndex = -1;
		this.waveform = 0;
		this.waveTableRow = waveTable[0];
		this.envelopeRow = envelopeTable[0];
	}

	final void setFrequency(int freq) {
		// The low 4 bits are a mantissa with an implied 0x10 and the upper bits an exponent. For
		// example, freq 0x25 gives 21 << 2 = 84, so baseRate 1024 yields a phaseStep of 84.
		this.phaseStep = this.baseRate * ((0x10 | freq & 0xF) << (freq >>> 4)) >>> 10;
	}

	final void resetPhase() {
		this.phase = 0;
	}

	final void setWaveform(int amount) {
		if (amount != this.waveform) {
			this.lastIndex = -1;
			this.waveform = amount;
			// The noise path reads neither row, so waveform 3 keeps the previous rows.
			if (amount == 3) return;
			this.waveTableRow = waveTable[amount];
			this.envelopeRow = envelopeTable[amount];
		}
	}

	final void setDepthAndScale(int data) {
		this.lastIndex = -1;
		// Bit 7 chooses the target, and only the low 7 bits are kept, so both values fall in 0 to
		// 127.
		if ((data & 0x80) == 0) {
			this.amplitudeScale = data & 0x7F;
		} else {
			this.lfoDepth = data & 0x7F;
		}
	}

	final void advance() {
		// waveform 3 draws its values from a shift-register noise source
		if (this.waveform == 3) {
			int index;
			if ((index = this.phase >>> 22) != this.lastIndex) {
				this.lastIndex = index;
				int noiseTemp = this.noiseRegister ^ this.noiseRegister << 2;
				this.noiseRegister = this.noiseSeed;
				this.noiseSeed ^= this.noiseSeed >> 3 ^ noiseTemp ^ noiseTemp >> 7;
				// The low noise byte becomes a signed sample in -128 to 127.
				int sample = (this.noiseSeed & 255) - 128;
				// An arithmetic shift followed by & 255 wraps negative products into rows 128 to
				// 255. For example, sample -64 with depth 127 gives -8128 >> 7 = -64, which is row
				// 192.
				this.pitchRow = detuneTable[sample * this.lfoDepth >> 7 & 255];
				this.scale = ((sample & 255) << 7) * this.amplitudeScale;
			}
			this.phase += this.phaseStep;
			// The mask keeps phase within 30 bits, so phase >>> 22 stays in 0 to 255.
			this.phase &= 1073741823;
		} else {
			int index;
			if ((index = this.phase >>> 22) != this.lastIndex) {
				this.lastIndex = index;
				this.pitchRow = detuneTable[this.waveTableRow[index] * this.lfoDepth >> 7 & 255];
				this.scale = this.envelopeRow[index] * this.amplitudeScale;
			}
			this.phase += this.phaseStep;
			this.phase &= 1073741823;
		}
	}

	final int getPitch(int depth) {
		return this.pitchRow[depth];
	}

	final int getScale(int coarseShift) {
		// For example, a full scale of 32768 * 127 shifted by 23 gives 0, while a shift of 9 gives
		// 8128.
		return this.scale >>> coarseShift;
	}

	static {
		int i;
		int mask;
		int m_mask;
		int flip;
		for (i = 0, mask = 0, m_mask = 0, flip = 0; i < 256; ++i) {
			// Rotates the index by 128, so the ramp starts at 0 and reaches 127 before wrapping to
			// -128.
			int temp = i - 128 & 255;
			waveTable[0][i] = temp - 128;
			if ((temp & 0xFFFFFF80) != 0) {
				waveTable[1][i] = 128;
				if ((temp & 127 & 0xFFFFFFC0) == 0) {
					waveTable[2][i] = (temp & 63) << 1;
					continue;
				}
				waveTable[2][i] = 128 - ((temp & 63) << 1);
				continue;
			}
			waveTable[1][i] = -128;
			if ((temp & 127 & 0xFFFFFFC0) == 0) {
				waveTable[2][i] = -(temp & 63) << 1;
			} else {
				waveTable[2][i] = -128 + ((temp & 63) << 1);
			}
		}
		// Rows 0 to 127 hold positive offsets for values 1 to 128 and rows 128 to 255 hold
		// negative offsets for -128 to -1. Each column uses a larger multiplier, and column 0 is
		// always 0. Row 127, column 7 gives 131072 * (2^(128 * 700 / 153600) - 1), about 65300.
		detuneTable = new int[256][8];
		for (i = 0; i < 128; ++i) {
			mask = i + 128;
			m_mask = i + 1;
			flip = mask - 256;
			detuneTable[i][0] = 0;
			detuneTable[i][1] = (int) (131072.0 * (Math.pow(2.0, m_mask * 5.0 / 153600.0) - 1.0));
			detuneTable[i][2] = (int) (131072.0 * (Math.pow(2.0, m_mask * 10.0 / 153600.0) - 1.0));
			detuneTable[i][3] = (int) (131072.0 * (Math.pow(2.0, m_mask * 20.0 / 153600.0) - 1.0));
			detuneTable[i][4] = (int) (131072.0 * (Math.pow(2.0, m_mask * 50.0 / 153600.0) - 1.0));
			detuneTable[i][5] = (int) (131072.0 * (Math.pow(2.0, m_mask * 100.0 / 153600.0) - 1.0));
			detuneTable[i][6] = (int) (131072.0 * (Math.pow(2.0, m_mask * 400.0 / 153600.0) - 1.0));
			detuneTable[i][7] = (int) (131072.0 * (Math.pow(2.0, m_mask * 700.0 / 153600.0) - 1.0));
			detuneTable[mask][0] = 0;
			detuneTable[mask][1] = (int) (131072.0 * (Math.pow(2.0, flip * 5.0 / 153600.0) - 1.0));
			detuneTable[mask][2] = (int) (131072.0 * (Math.pow(2.0, flip * 10.0 / 153600.0) - 1.0));
			detuneTable[mask][3] = (int) (131072.0 * (Math.pow(2.0, flip * 20.0 / 153600.0) - 1.0));
			detuneTable[mask][4] = (int) (131072.0 * (Math.pow(2.0, flip * 50.0 / 153600.0) - 1.0));
			detuneTable[mask][5] = (int) (131072.0 * (Math.pow(2.0, flip * 100.0 / 153600.0) - 1.0));
			detuneTable[mask][6] = (int) (131072.0 * (Math.pow(2.0, flip * 400.0 / 153600.0) - 1.0));
			detuneTable[mask][7] = (int) (131072.0 * (Math.pow(2.0, flip * 700.0 / 153600.0) - 1.0));
		}
		envelopeTable = new int[3][256];
		// Row 0 falls from 32768 by 128 per step and row 1 is 32768 then 0. Row 2 falls from 32768
		// to 256 over the first half and rises from 0 to 32512 over the second.
		for (i = 0, mask = 0, m_mask = 0; i < 256; ++i) {
			flip = i & 255;
			envelopeTable[0][i] = 32768 - (flip << 7);
			if ((flip & 0xFFFFFF80) == 0) {
				envelopeTable[1][i] = 32768;
				envelopeTable[2][i] = 32768 - ((flip & 127) << 8);
				continue;
			}
			envelopeTable[1][i] = 0;
			envelopeTable[2][i] = (flip & 127) << 8;
		}
	}
}

package hal8999.hardware;

/**
 * One FM operator of the OPN / OPNA: a phase generator (frequency step, detune, multiple and
 * vibrato input) and an envelope generator (attack, decay, sustain, release, SSG-EG, total level,
 * key scaling and tremolo input).
 * <p>
 * Operators run once per output sample, so every rate is rescaled from the chip's own sample
 * rate to the output rate: buildRatesA supplies the frequency scale and buildRatesB the envelope
 * steps, one row per FM prescaler. The envelope advances in stepEnvelope, which the channel calls
 * on every third output sample, as the chip does on every third of its own samples.
 * <p>
 * Levels are attenuations in units of 3/32 dB, so 64 units halve the amplitude and 1024 units
 * are silence. Full-scale output is about +-2^24; a modulation input of that size moves the
 * phase by four cycles.
 */
class ChannelSlot {
	/** Envelope phases. */
	static final int EG_ATTACK = 0, EG_DECAY = 1, EG_SUSTAIN = 2, EG_RELEASE = 3, EG_OFF = 4, EG_HOLD = 5;
	/** Largest attenuation, in the 16.16 fixed-point form the envelope keeps it. */
	static final int EG_MAX = 1023 << 16;
	/** Index of the frequency scale in a rowA table; entries below it are detune values. */
	static final int FREQ_SCALE = 128;

	/** One cycle of a sine wave in 4096 steps, +-2^14. */
	static final int[] SIN_TABLE = new int[4096];
	/** Gain for an attenuation of 0..1023 units, 2^16 = unity. */
	static final int[] GAIN_TABLE = new int[1024];

	static {
		for (int i = 0; i < SIN_TABLE.length; i++) {
			// The half-step offset keeps every entry off zero and makes the second half the exact
			// negative of the first; 16383 keeps the peak within +-2^14.
			SIN_TABLE[i] = (int) Math.round(16383.0 * Math.sin((i + 0.5) * 2.0 * Math.PI / SIN_TABLE.length));
		}
		for (int i = 0; i < GAIN_TABLE.length; i++) {
			// 64 units halve the gain: i = 64 gives 32768, and i = 1023 gives 1, the smallest
			// nonzero gain.
			GAIN_TABLE[i] = (int) Math.round(65536.0 * Math.pow(2.0, -i / 64.0));
		}
	}

	/**
	 * Frequency tables for the three FM prescalers (rows 0, 1 and 2 for the dividers 2, 3 and 6).
	 * Entries 0..127 are the detune offsets for detune 0..3 and key codes 0..31, in the units of
	 * the frequency step; entry FREQ_SCALE converts a frequency step (2^-20 cycle per chip sample)
	 * into a 32-bit phase step per output sample, with 8 fractional bits.
	 */
	static int[][] buildRatesA(int clock, int sampleRate) {
		int[][] rows = new int[3][];
		int[] divider = {2, 3, 6};
		for (int r = 0; r < 3; r++) {
			int[] row = new int[FREQ_SCALE + 1];
			// Scale 1.0 keeps the detune offsets in frequency-step units, so updateStep can add
			// them to freqStep before the rate conversion.
			fillDetune(row, 0, 1.0);
			double chipRate = clock / (12.0 * divider[r]);
			// A frequency step of 2^-20 cycle is 2^12 units of a 32-bit phase, times 256 for the 8
			// fractional bits. If the chip rate equals the output rate, the entry is 1048576.
			row[FREQ_SCALE] = (int) Math.round(4096.0 * 256.0 * chipRate / sampleRate);
			rows[r] = row;
		}
		return rows;
	}

	/**
	 * Envelope step tables for the three FM prescalers: the attenuation change per call of
	 * stepEnvelope for each of the 64 effective rates, as 16.16 fixed point.
	 */
	static int[][] buildRatesB(int clock, int sampleRate) {
		int[][] rows = new int[3][];
		int[] divider = {2, 3, 6};
		for (int r = 0; r < 3; r++) {
			rows[r] = new int[64];
			// The ratio is the chip's sample rate over the output rate for this prescaler's
			// divider.
			fillEnvelopeRates(rows[r], 0, clock / (12.0 * divider[r]) / sampleRate);
		}
		return rows;
	}

	/**
	 * Writes the detune offsets for detune 1..3 at 32 key codes each, starting at dst[pos] (detune
	 * 0 is all zero). The offset grows by a factor of two every eight key codes, that is every two
	 * octaves; detune 3 reaches 22 steps at the top key code. scale converts the result into the
	 * caller's units.
	 */
	static void fillDetune(int[] dst, int pos, double scale) {
		double[] base = {0.0, 0.5, 1.0, 1.5};
		for (int dt = 0; dt < 4; dt++) {
			for (int kc = 0; kc < 32; kc++) {
				// The floor keeps whole chip steps before scaling. Detune 1 at key code 8 gives 1,
				// and detune 3 at key code 31 gives floor(1.5 * 14.67) = 22.
				dst[pos + dt * 32 + kc] = (int) Math.round(Math.floor(base[dt] * Math.pow(2.0, kc / 8.0)) * scale);
			}
		}
	}

	/**
	 * Writes the 64 envelope steps starting at dst[pos]. At rate r the chip moves the attenuation
	 * by (4 + r % 4) / 8 * 2^(r / 4 - 11) units per envelope clock, at most 8 units from rate 60
	 * up; rates 0..3 never move. ratio is the chip's sample rate over the output rate.
	 */
	static void fillEnvelopeRates(int[] dst, int pos, double ratio) {
		for (int rate = 0; rate < 64; rate++) {
			double units;
			if (rate < 4) {
				units = 0.0;
			} else if (rate >= 60) {
				units = 8.0;
			} else {
				// At rate 44 this is 4/8 * 2^0 = 0.5 units; at rate 59 it is 7/8 * 2^3 = 7 units.
				units = (4 + (rate & 3)) / 8.0 * Math.pow(2.0, (rate >> 2) - 11);
			}
			// Scaled by 65536 into the 16.16 form that egLevel uses.
			dst[pos + rate] = (int) Math.round(units * ratio * 65536.0);
		}
	}

	// tables for the current prescaler
	int[] freqRow;
	int[] envRow;

	// register values
	int detune;
	int multiple;
	int totalLevel;
	int keyScale;
	int attackRate;
	int decayRate;
	int sustainRate;
	int sustainLevel;
	int releaseRate;
	int ssgMode;
	boolean ampOn;

	// frequency
	int freqStep;
	int keyCode;
	int phase;
	int phaseStep;

	// envelope
	int egState;
	int egLevel;
	int egOut;
	boolean keyOn;
	boolean ssgInvert;
	boolean specialMode;
	boolean releasePending;

	ChannelSlot() {
		reset();
	}

	final void setRates(int[] rowA, int[] rowB) {
		freqRow = rowA;
		envRow = rowB;
		updateStep();
	}

	void reset() {
		detune = 0;
		multiple = 0;
		totalLevel = 0;
		// keyScale is stored as a shift count, so 3 here matches a key-scale register value of 0.
		keyScale = 3;
		attackRate = 0;
		decayRate = 0;
		sustainRate = 0;
		sustainLevel = 0;
		releaseRate = 0;
		ssgMode = 0;
		ampOn = false;
		freqStep = 0;
		keyCode = 0;
		phase = 0;
		egState = EG_OFF;
		egLevel = EG_MAX;
		keyOn = false;
		ssgInvert = false;
		specialMode = false;
		releasePending = false;
		updateStep();
		updateOutput();
	}

	// ---------------------------------------------------------------- registers

	/** Register 0x30: detune in bits 4-6 (bit 6 = downwards), multiple in bits 0-3. */
	final void setDetuneMultiple(int data) {
		detune = (data >>> 4) & 7;
		multiple = data & 15;
		updateStep();
	}

	/** Register 0x40: total level, 0.75 dB per step. */
	final void setTotalLevel(int data) {
		// One register step of 0.75 dB is 8 units of 3/32 dB, so 127 becomes 1016 units.
		totalLevel = (data & 0x7F) << 3;
		updateOutput();
	}

	/** Register 0x50: key scaling in bits 6-7, attack rate in bits 0-4. */
	final void setKeyScaleAttack(int data) {
		// KS 3 becomes shift 0 and adds the full key code 0..31 to the rate; KS 0 becomes shift 3
		// and adds only 0..3.
		keyScale = 3 - ((data >>> 6) & 3);
		attackRate = data & 31;
	}

	/** Register 0x60: tremolo enable in bit 7, decay rate in bits 0-4. */
	final void setDecayRate(int data) {
		ampOn = (data & 0x80) == 0x80;
		decayRate = data & 31;
	}

	/** Register 0x70: sustain (second decay) rate. */
	final void setSustainRate(int data) {
		sustainRate = data & 31;
	}

	/** Register 0x80: sustain level in bits 4-7 (15 = 93 dB), release rate in bits 0-3. */
	final void setSustainRelease(int data) {
		int sl = (data >>> 4) & 15;
		// A sustain step is 3 dB, or 32 units, and the shift also moves it into 16.16. For
		// example, sl 4 is 128 units; 15 is mapped to 31 steps, or 992 units.
		sustainLevel = ((sl == 15) ? 31 : sl) << (5 + 16);
		releaseRate = data & 15;
	}

	/** Register 0x90: SSG-type envelope, bit 3 enable, bit 2 attack, bit 1 alternate, bit 0 hold. */
	final void setSsgEnvelope(int data) {
		// With bit 3 clear the mode is 0 whatever the low bits hold. Clearing ssgInvert then stops
		// an inverted output from outliving the mode.
		ssgMode = ((data & 8) == 8) ? (data & 15) : 0;
		if (ssgMode == 0) {
			ssgInvert = false;
		}
		updateOutput();
	}

	/**
	 * Frequency: step = (fnum << block) >>> 1, keyCode = (block << 2) | note. The block itself is
	 * already part of both.
	 */
	final void setPhaseStep(int step, int code, int block) {
		freqStep = step;
		// The mask keeps the key code inside the 32 entries of a detune row.
		keyCode = code & 31;
		updateStep();
	}

	/**
	 * Special (CSM) mode: a keyOff from the timer then keys the slot on for one envelope step
	 * instead of releasing it.
	 */
	final void setSpecialMode(boolean on) {
		specialMode = on;
	}

	// ---------------------------------------------------------------- keys

	/** Returns true on a key-on edge, when the phase restarts. */
	final boolean setKey(boolean on) {
		// Only an edge acts: writing the same key state again neither restarts the attack nor
		// re-enters release.
		if (on == keyOn) {
			return false;
		}
		keyOn = on;
		if (on) {
			startAttack();
			return true;
		}
		enterRelease();
		return false;
	}

	/**
	 * Timer-driven key off. In special mode a slot that is not keyed by the register is started
	 * and released again on the next envelope step; otherwise the slot goes to release.
	 */
	final void keyOff() {
		if (specialMode) {
			// A slot that the register holds keyed is left alone; the timer's key-off does not
			// release it in special mode.
			if (!keyOn) {
				startAttack();
				releasePending = true;
			}
			return;
		}
		enterRelease();
	}

	/** Goes to release from the level heard now, so an inverted SSG envelope does not jump. */
	private void enterRelease() {
		// A slot that is already off stays off, and its level is not touched.
		if (egState == EG_OFF) {
			return;
		}
		if (ssgInvert) {
			// The level the inverted envelope makes audible becomes the real level. Levels above
			// 0x200 units would give a negative value, so they clamp to 0.
			int level = 0x200 - (egLevel >> 16);
			egLevel = ((level < 0) ? 0 : level) << 16;
			ssgInvert = false;
		}
		egState = EG_RELEASE;
		updateOutput();
	}

	private void startAttack() {
		phase = 0;
		releasePending = false;
		ssgInvert = (ssgMode & 4) == 4;
		egState = EG_ATTACK;
		// Rates 62 and 63 skip the attack and start the decay at full level.
		if (rate(attackRate) >= 62) {
			egLevel = 0;
			egState = EG_DECAY;
		}
		updateOutput();
	}

	// ---------------------------------------------------------------- envelope

	/** Effective rate 0..63 of a 5-bit rate register; 0 stays 0. */
	final int rate(int r) {
		if (r == 0) {
			return 0;
		}
		// Attack rate 10 with key code 20 and keyScale 1 gives 20 + 10 = 30.
		int v = (r << 1) + (keyCode >>> keyScale);
		return (v > 63) ? 63 : v;
	}

	final void stepEnvelope() {
		switch (egState) {
			case EG_ATTACK: {
				int r = rate(attackRate);
				if (r >= 62) {
					egLevel = 0;
				} else {
					// exponential approach: each step removes a share of the remaining level
					egLevel -= (int) ((((long) egLevel + 65536) * envRow[r]) >> 20);
				}
				if (egLevel <= 0) {
					egLevel = 0;
					egState = EG_DECAY;
				}
				break;
			}
			case EG_DECAY:
				egLevel += step(rate(decayRate));
				if (egLevel >= sustainLevel) {
					egState = EG_SUSTAIN;
				}
				ssgCheck();
				break;
			case EG_SUSTAIN:
				egLevel += step(rate(sustainRate));
				ssgCheck();
				break;
			case EG_RELEASE: {
				int v = (releaseRate << 2) + 2 + (keyCode >>> keyScale);
				// A 4-bit release rate is doubled twice plus 2, so register 15 gives 62 before key
				// scaling.
				egLevel += envRow[(v > 63) ? 63 : v];
				if (egLevel >= EG_MAX) {
					egLevel = EG_MAX;
					egState = EG_OFF;
				}
				break;
			}
			default:
				break;
		}
		// Decay and sustain add without a limit, and four times as much in SSG mode, so the level
		// is clamped here.
		if (egLevel > EG_MAX) {
			egLevel = EG_MAX;
		}
		// A pending release waits until the attack is over, and it is dropped if the register has
		// keyed the slot on meanwhile.
		if (releasePending && (egState != EG_ATTACK)) {
			releasePending = false;
			if (!keyOn) {
				enterRelease();
			}
		}
		updateOutput();
	}

	/** In SSG mode the decay runs four times as fast and ends at 0x200 units. */
	private int step(int r) {
		return (ssgMode != 0) ? envRow[r] << 2 : envRow[r];
	}

	private void ssgCheck() {
		// 0x200 units are 48 dB; the SSG envelope turns or holds there.
		if ((ssgMode == 0) || (egLevel < (0x200 << 16))) {
			return;
		}
		if ((ssgMode & 2) == 2) {
			ssgInvert = !ssgInvert;
		}
		if ((ssgMode & 1) == 1) {
			egLevel = EG_MAX;
			egState = EG_HOLD;
		} else {
			egState = EG_ATTACK;
			if (rate(attackRate) >= 62) {
				egLevel = 0;
				egState = EG_DECAY;
			}
		}
	}

	/** Attenuation of the envelope plus the total level, 0..1023 or more (silent). */
	final void updateOutput() {
		int level = egLevel >> 16;
		if (ssgInvert) {
			// The inverted output mirrors the level around 0x200 units.
			level = 0x200 - level;
			if (level < 0) {
				level = 0;
			}
		}
		// 1024 makes compute return 0 without reading the gain table.
		egOut = (egState == EG_OFF) ? 1024 : level + totalLevel;
	}

	// ---------------------------------------------------------------- phase

	/** Rebuilds the phase step from frequency, detune and multiple. */
	void updateStep() {
		if (freqRow == null) {
			phaseStep = 0;
			return;
		}
		// Detune bits 0-1 pick the row; bit 2 only picks the sign below.
		int d = freqRow[(detune & 3) * 32 + keyCode];
		int f = ((detune & 4) == 4) ? freqStep - d : freqStep + d;
		// Masking to 17 bits wraps a downward detune that would go below zero instead of leaving
		// it negative.
		f &= 0x1FFFF;
		// multiple 0 means one half
		long step = (long) f * ((multiple == 0) ? 1 : (multiple << 1)) * freqRow[FREQ_SCALE];
		// The shift removes the 8 fractional bits and the doubling. f = 1000, multiple 1 and scale
		// 1048576 give 4096000, which is 1000 * 2^-20 cycle per sample.
		phaseStep = (int) (step >> 9);
	}

	/** Operator output for a phase offset (32-bit phase units) and an extra attenuation. */
	final int compute(int offset, int step, int extra) {
		int att = egOut + extra;
		// The phase is read before it advances, and the offset shifts only this sample's lookup.
		int p = phase + offset;
		phase += step;
		if (att >= 1024) {
			return 0;
		}
		// The top 12 phase bits index the sine. 2^14 * 2^16 >> 6 is about 2^24 at full scale.
		return (SIN_TABLE[p >>> 20] * GAIN_TABLE[att]) >> 6;
	}

	/** Tremolo attenuation for an LFO input of 0..4096 (about 12 dB at the top). */
	final int tremolo(int am) {
		// am >> 5 maps 4096 to 128 units, which is 12 dB.
		return ampOn ? (am >> 5) : 0;
	}

	/** Phase step with vibrato: pm / 65536 is the relative frequency change. */
	final int vibrato(int pm) {
		// pm = 65536 doubles the step, and a negative pm lowers it.
		return phaseStep + (int) (((long) phaseStep * pm) >> 16);
	}

	final int output() {
		return compute(0, phaseStep, 0);
	}

	final int outputModulated(int mod) {
		// Shifting by 10 turns an output of 2^24 into 2^34 phase units, four cycles; bits lost
		// past 32 drop only whole cycles.
		return compute(mod << 10, phaseStep, 0);
	}

	final int outputLfo(int pm, int am) {
		return compute(0, vibrato(pm), tremolo(am));
	}

	final int outputModulatedLfo(int mod, int pm, int am) {
		return compute(mod << 10, vibrato(pm), tremolo(am));
	}
}

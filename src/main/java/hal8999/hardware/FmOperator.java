package hal8999.hardware;

/**
 * One FM operator of the OPM. The envelope and the waveform are those of ChannelSlot; the
 * frequency comes as a note frequency from the key code and fraction registers, with the coarse
 * detune (DT2) applied as a ratio, and operator 31 can play noise instead of its sine.
 * <p>
 * The note frequency is a phase step of 2^-20 cycle per chip sample. The chip sample rate is the
 * clock given to createNoteTable and createDetuneTable, which rescale everything to the output
 * rate.
 */
final class FmOperator extends ChannelSlot {
	/** Index of the first DT2 factor in a note table; the 64 envelope steps come before it. */
	private static final int DT2_BASE = 64;
	/** Coarse detune steps in cents. */
	private static final double[] DT2_CENTS = {0.0, 600.0, 781.0, 950.0};

	/**
	 * Note table: entries 0..63 are the envelope steps per call of syncPhase for each effective
	 * rate; entries 64..67 convert a note frequency into a 32-bit phase step per output sample for
	 * DT2 0..3, with 8 fractional bits.
	 */
	static int[] createNoteTable(int clock, int sampleRate) {
		int[] table = new int[DT2_BASE + 4];
		// Here clock is already the chip's sample rate, so the ratio needs no prescaler divider.
		fillEnvelopeRates(table, 0, (double) clock / sampleRate);
		for (int i = 0; i < 4; i++) {
			// The DT2 ratio is 2^(cents / 1200); 600 cents gives about 1.414.
			table[DT2_BASE + i] = (int) Math.round(4096.0 * 256.0 * clock / sampleRate * Math.pow(2.0, DT2_CENTS[i] / 1200.0));
		}
		return table;
	}

	/**
	 * Detune (DT1) table: 8 rows of 32 key codes, in 32-bit phase steps per output sample. Rows
	 * 4..7 are rows 0..3 turned downwards.
	 */
	static int[] createDetuneTable(int clock, int sampleRate) {
		int[] table = new int[256];
		// The 4096 * clock / sampleRate scale puts the offsets straight into phase units per
		// output sample, without fractional bits.
		fillDetune(table, 0, 4096.0 * clock / sampleRate);
		for (int i = 0; i < 128; i++) {
			// Rows 4..7 hold the same offsets negated, so detune bit 2 needs no separate sign
			// handling.
			table[128 + i] = -table[i];
		}
		return table;
	}

	private int[] noteTable;
	private int[] detuneTable;
	private int coarseDetune;
	private int noteFreq;

	// noise generator (operator 31 only)
	private int noiseBase;
	private int noiseStep;
	private int noiseAcc;
	private int noiseReg;

	FmOperator(int[] noteData, int[] detune) {
		noteTable = noteData;
		detuneTable = detune;
		// the envelope steps sit at the start of the note table
		envRow = noteData;
		// The super constructor's reset ran updateStep while noteTable was still null, leaving
		// phaseStep 0, so it is rebuilt here.
		updateStep();
	}

	void reset() {
		coarseDetune = 0;
		noteFreq = 0;
		super.reset();
	}

	final void writeReg40(int data) {
		setDetuneMultiple(data);
	}

	final void writeReg60(int data) {
		setTotalLevel(data);
	}

	final void writeReg80(int data) {
		setKeyScaleAttack(data);
	}

	final void writeRegA0(int data) {
		setDecayRate(data);
	}

	/** DT2 in bits 6-7, second decay rate in bits 0-4. */
	final void writeRegC0(int data) {
		coarseDetune = (data >>> 6) & 3;
		setSustainRate(data);
		updateStep();
	}

	final void writeRegE0(int data) {
		setSustainRelease(data);
	}

	/** Key code register: freq is the note frequency, code the key code 0..31 for scaling. */
	final void setKeyCode(int freq, int code, int octave) {
		noteFreq = freq;
		keyCode = code & 31;
		updateStep();
	}

	/** Key fraction register: the note frequency with the new fraction. */
	final void setKeyFraction(int freq) {
		noteFreq = freq;
		updateStep();
	}

	/** CSM key state: timer A then keys the operator on for one envelope step. */
	final void setKeyState(boolean on) {
		setSpecialMode(on);
	}

	void updateStep() {
		// noteTable is null only during the super constructor's reset.
		if (noteTable == null) {
			phaseStep = 0;
			return;
		}
		// The shift by 8 drops the table's fractional bits. The DT1 offset is already in phase
		// units and is added afterwards.
		long f = (((long) noteFreq * noteTable[DT2_BASE + coarseDetune]) >> 8) + detuneTable[detune * 32 + keyCode];
		// multiple 0 means one half
		phaseStep = (int) ((f * ((multiple == 0) ? 1 : (multiple << 1))) >> 1);
	}

	/** pitch / 2^17 is the relative frequency change from the LFO. */
	private int pitched(int pitch) {
		// pitch = 2^17 doubles the step.
		return phaseStep + (int) (((long) phaseStep * pitch) >> 17);
	}

	final int computeOutput(int pitch, int scale) {
		return compute(0, pitched(pitch), tremolo(scale));
	}

	final int computeModulated(int mod, int pitch, int scale) {
		return compute(mod << 10, pitched(pitch), tremolo(scale));
	}

	/** Envelope step, every third sample. */
	final void syncPhase() {
		stepEnvelope();
	}

	// ---------------------------------------------------------------- noise

	/** clock is the chip sample rate; the noise shifts at up to twice that rate. */
	final void initNoise(int clock, int sampleRate) {
		// The 2^17 is 2^16 per shift times two shifts per chip sample.
		noiseBase = (int) (((long) clock << 17) / sampleRate);
		setNoiseFrequency(0);
		resetNoise();
	}

	final void resetNoise() {
		noiseReg = 0x1FFFF;
		noiseAcc = 0;
	}

	/** Noise frequency 0..31: the shift rate is 2 * clock / (32 - n). */
	final void setNoiseFrequency(int n) {
		// n & 31 keeps the divisor within 1..32. n = 31 gives 2 * clock shifts a second; n = 0
		// gives 1/16 of that.
		noiseStep = noiseBase / (32 - (n & 31));
	}

	/** Noise output of this operator at its envelope level, in place of the sine. */
	final int getFeedback() {
		noiseAcc += noiseStep;
		// With a high noise rate, several shifts can happen in one output sample.
		while (noiseAcc >= 0x10000) {
			noiseAcc -= 0x10000;
			// A 17-bit register whose new top bit is bit 0 XOR bit 3.
			int bit = (noiseReg ^ (noiseReg >>> 3)) & 1;
			noiseReg = (noiseReg >>> 1) | (bit << 16);
		}
		if (egOut >= 1024) {
			return 0;
		}
		// 2^16 * 2^8 matches the 2^24 full scale of compute.
		int out = GAIN_TABLE[egOut] << 8;
		return ((noiseReg & 1) == 1) ? out : -out;
	}
}

/*
 * Builds one FM channel from four operators and mixes them into a single sample value per call.
 * Each call reads a pitch offset and a scale from a shared Oscillator2, which all four operators
 * receive. Operator 1 is run first, optionally feeding back its own last two outputs, and the
 * algorithm number then routes its result through operators 2 to 4. Key and parameter writes clear
 * that feedback history, and the sample methods store the raw result so the left output can reuse
 * it with its own pan mask.
 */
package hal8999.hardware;

final class FmChannel {
	private FmOperator op1;
	private FmOperator op2;
	private FmOperator op3;
	private FmOperator op4;
	private Oscillator2 oscillator;
	private int shift;
	private int algorithm;
	private int out1;
	private int prevOut;
	private int freqIndex;
	private int coarseShift;
	private int lastSample;
	private int leftEnable;
	private int rightEnable;
	/**
	 * setModulation picks one entry from the low two bits, and reset uses entry 0; the entry is
	 * passed to Oscillator2.getScale as a right shift, so larger entries shrink the scale.
	 */
	private static final int[] shiftTable = {
			23, 9, 8, 7
	};

	/**
	 * Operators are taken at stride 8, with op3 at slot + 8 and op2 at slot + 16, so they are not
	 * in ascending order.
	 */
	FmChannel(FmOperator[] operators, int slot, Oscillator2 celVibGen) {
		op1 = operators[slot];
		op3 = operators[slot + 8];
		op2 = operators[slot + 16];
		op4 = operators[slot + 24];
		oscillator = celVibGen;
	}

	final void reset() {
		op1.reset();
		op2.reset();
		op3.reset();
		op4.reset();
		shift = 9;
		algorithm = 0;
		out1 = 0;
		prevOut = 0;
		freqIndex = 0;
		coarseShift = shiftTable[0];
		// -1 has every bit set, so ANDing a sample with it passes the value unchanged; 0 mutes it.
		leftEnable = -1;
		rightEnable = -1;
		lastSample = 0;
	}

	final void keyOn(int data) {
		// Bits 3 to 6 of data key operators 1 to 4, and the feedback history is cleared only when
		// op1.setKey returns true.
		if (op1.setKey((data & 8) == 8)) {
			out1 = 0;
			prevOut = 0;
		}
		op2.setKey((data & 0x10) == 16);
		op3.setKey((data & 0x20) == 32);
		op4.setKey((data & 0x40) == 64);
	}

	final void keyOff() {
		op1.keyOff();
		op2.keyOff();
		op3.keyOff();
		op4.keyOff();
		out1 = 0;
		prevOut = 0;
	}

	final void setPanAndShift(int data) {
		leftEnable = (data & 0x80) == 128 ? -1 : 0;
		rightEnable = (data & 0x40) == 64 ? -1 : 0;
		// Bits 3 to 5 give shift a range of 2 to 9. For example, data 0xC5 enables both sides with
		// shift 9 (no feedback) and algorithm 5, while data 0x38 gives shift 2.
		shift = 9 - (data >>> 3 & 7);
		algorithm = data & 7;
		out1 = 0;
		prevOut = 0;
	}

	final void setModulation(int data) {
		freqIndex = data >>> 4 & 7;
		coarseShift = shiftTable[data & 3];
	}

	final int computeSample() {
		int pitch = oscillator.getPitch(freqIndex);
		int scale = oscillator.getScale(coarseShift);
		// a shift of 9 means operator 1 runs without self-feedback
		if (shift == 9) {
			out1 = op1.computeOutput(pitch, scale);
		} else {
			// The two stored op1 outputs are summed and shifted; with outputs 400 and 200 and
			// shift 2 the feedback is 150. out1 then takes the older value, so the algorithms get
			// op1's output from the previous call.
			int feedback = prevOut + out1 >> shift;
			out1 = prevOut;
			prevOut = op1.computeModulated(feedback, pitch, scale);
		}
		// 0 chains 1 into 2 into 3 into 4, and 1 mixes 1 and 2 into 3 and then 4. 2 mixes 1 and
		// the 2-into-3 result into 4, and 3 feeds 4 with 3 plus 1-into-2. 4 adds the pairs
		// 3-into-4 and 1-into-2, 5 lets 1 modulate 2, 3 and 4, and 6 adds 1-into-2 to free 3 and
		// 4. Any other value, including 7, sums all four.
		switch (algorithm) {
			case 0:
				return op4.computeModulated(op3.computeModulated(op2.computeModulated(out1, pitch, scale), pitch, scale), pitch, scale);
			case 1:
				return op4.computeModulated(op3.computeModulated(op2.computeOutput(pitch, scale) + out1, pitch, scale), pitch, scale);
			case 2:
				return op4.computeModulated(op3.computeModulated(op2.computeOutput(pitch, scale), pitch, scale) + out1, pitch, scale);
			case 3:
				return op4.computeModulated(op3.computeOutput(pitch, scale) + op2.computeModulated(out1, pitch, scale), pitch, scale);
			case 4:
				return op4.computeModulated(op3.computeOutput(pitch, scale), pitch, scale) + op2.computeModulated(out1, pitch, scale);
			case 5:
				return op4.computeModulated(out1, pitch, scale) + op3.computeModulated(out1, pitch, scale) + op2.computeModulated(out1, pitch, scale);
			case 6:
				return op4.computeOutput(pitch, scale) + op3.computeOutput(pitch, scale) + op2.computeModulated(out1, pitch, scale);
		}
		return op4.computeOutput(pitch, scale) + op3.computeOutput(pitch, scale) + op2.computeOutput(pitch, scale) + out1;
	}

	/**
	 * Runs op1 like computeSample, but op4's computed output is replaced by op4.getFeedback(), so
	 * neither compute method of op4 is called here.
	 */
	final int computeFeedbackSample() {
		int pitch = oscillator.getPitch(freqIndex);
		int scale = oscillator.getScale(coarseShift);
		if (shift == 9) {
			out1 = op1.computeOutput(pitch, scale);
		} else {
			int feedback = prevOut + out1 >> shift;
			out1 = prevOut;
			prevOut = op1.computeModulated(feedback, pitch, scale);
		}
		switch (algorithm) {
			case 0:
				return op4.getFeedback() + op3.computeModulated(op2.computeModulated(out1, pitch, scale), pitch, scale);
			case 1:
				return op4.getFeedback() + op3.computeModulated(op2.computeOutput(pitch, scale) + out1, pitch, scale);
			case 2:
				return op4.getFeedback() + op3.computeModulated(op2.computeOutput(pitch, scale), pitch, scale) + out1;
			case 3:
				return op4.getFeedback() + op3.computeOutput(pitch, scale) + op2.computeModulated(out1, pitch, scale);
			case 4:
				return op4.getFeedback() + op3.computeOutput(pitch, scale) + op2.computeModulated(out1, pitch, scale);
			case 5:
				return op4.getFeedback() + op3.computeModulated(out1, pitch, scale) + op2.computeModulated(out1, pitch, scale);
			case 6:
				return op4.getFeedback() + op3.computeOutput(pitch, scale) + op2.computeModulated(out1, pitch, scale);
		}
		return op4.getFeedback() + op3.computeOutput(pitch, scale) + op2.computeOutput(pitch, scale) + out1;
	}

	final int sampleLeft() {
		// Stored so that getLastLeft can mask the same value with leftEnable without computing
		// again.
		lastSample = computeSample();
		return lastSample & this.rightEnable;
	}

	final int sampleRight() {
		lastSample = computeFeedbackSample();
		return lastSample & this.rightEnable;
	}

	final int getLastLeft() {
		return this.lastSample & this.leftEnable;
	}

	final int computeSampleSynced() {
		// All four phases are synced before the sample is computed.
		op1.syncPhase();
		op2.syncPhase();
		op3.syncPhase();
		op4.syncPhase();
		return computeSample();
	}

	final int computeFeedbackSampleSynced() {
		op1.syncPhase();
		op2.syncPhase();
		op3.syncPhase();
		op4.syncPhase();
		return computeFeedbackSample();
	}

	final int sampleLeftSynced() {
		op1.syncPhase();
		op2.syncPhase();
		op3.syncPhase();
		op4.syncPhase();
		lastSample = computeSample();
		return lastSample & this.rightEnable;
	}

	final int sampleRightSynced() {
		op1.syncPhase();
		op2.syncPhase();
		op3.syncPhase();
		op4.syncPhase();
		lastSample = computeFeedbackSample();
		return lastSample & this.rightEnable;
	}
}

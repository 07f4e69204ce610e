/*
 * Emulates a sound chip's register interface: selectRegister latches an address, and writeData
 * then dispatches on it. Registers 0 to 15 go to a SoundChip PSG, and 36 to 40 drive two timers,
 * the channel mode and key-on. Registers 48 to 158 set per-slot operator parameters, 160 to 174
 * set frequencies and 176 to 178 set each channel's feedback and algorithm, through three
 * KeyControl objects sharing one slot array. Selecting 45 to 47 changes the divider, which
 * rescales the timers and reloads the slots' rate tables. The host calls advanceTimers to raise
 * status flags and computeSample to mix PSG and FM output.
 */
package hal8999.hardware;

public class SoundChip3 {
	int stepA;
	private int stepB;
	int register;
	private int baseStepA;
	private int baseStepB;
	private int clock;
	int timerA;
	private int timerB;
	private int periodB;
	int periodA;
	private int busMode;
	int mode;
	boolean ampFlag;
	int block2;
	int fnumHigh2;
	int block;
	int fnumHigh;
	private int[][] ratesA;
	private int[][] ratesB;
	int delayCounter;
	ChannelSlot[] slots;
	KeyControl[] keyControls;
	KeyControl keyControlA;
	KeyControl keyControlB;
	KeyControl keyControlC;
	int shiftAmount;
	int status;
	private boolean timerAEnabled;
	private boolean timerBEnabled;
	private boolean timerAActive;
	private boolean timerBActive;
	private int countdownA;
	private int countdownB;
	SoundChip psg;
	int irqMask;

	static final int[] slotTable = new int[16];

	static {
		for (int i = 0; i < slotTable.length; ++i) {
			// The index is the top 4 bits of an 11-bit frequency. Bit 1 of the result copies index
			// bit 3, and bit 0 is set for index 7 or above 8, so 4 gives 0, 7 gives 1, 8 gives 2
			// and 9 gives 3.
			slotTable[i] = ((i & 8) >> 2) | ((i <= 8 && i != 7) ? 0 : 1);
		}
	}

	SoundChip3() { }

	/**
	 * Sets fixed step bases and clock, builds both rate tables for sampleRate and returns the
	 * clock; the two clock arguments are not read.
	 */
	final int configure(int opm_clock, int opl_clock, int sampleRate) {
		this.baseStepA = 768;
		this.baseStepB = 12288;
		this.clock = 3993600;
		this.ratesA = ChannelSlot.buildRatesA(this.clock, sampleRate);
		this.ratesB = ChannelSlot.buildRatesB(this.clock, sampleRate);
		return 3993600;
	}

	public SoundChip3(int sampleRate, int psgScale, int psgAtten, int fmLevel) {
		this.configure(3993600, 6, sampleRate);
		this.psg = new SoundChip(this.clock, sampleRate, 2, false, psgScale, psgAtten);
		// Index 3 of each group of four is left null, so setDivider skips null slots.
		this.slots = new ChannelSlot[15];
		int i = 0;
		while (i < 3) {
			this.slots[i] = new ChannelSlot();
			this.slots[i + 4] = new ChannelSlot();
			this.slots[i + 8] = new ChannelSlot();
			this.slots[i + 12] = new ChannelSlot();
			++i;
		}
		this.keyControls = new KeyControl[]{
				this.keyControlA = new KeyControl(this.slots, 0),
				this.keyControlB = new KeyControl(this.slots, 1),
				this.keyControlC = new KeyControl(this.slots, 2)
		};
		// Channel 2 sets the FM output shift from fmLevel.
		this.setPrescaler(2, fmLevel);
		this.reset();
	}

	public final void reset() {
		this.timerB = 0;
		this.timerA = 0;
		this.timerAEnabled = false;
		this.timerAActive = false;
		this.timerBEnabled = false;
		this.timerBActive = false;
		this.busMode = 2;
		this.psg.setClockRate(this.clock, 2);
		// Divider 6 is the one setMode pairs with busMode 2.
		this.setDivider(6);
		// Both timer status bits can raise an interrupt.
		this.irqMask = 3;
		this.register = 0;
		this.status = 0;
		this.mode = 0;
		this.ampFlag = false;
		this.fnumHigh2 = 0;
		this.block2 = 0;
		this.fnumHigh = 0;
		this.block = 0;
		for (int i = 0; i < this.keyControls.length; ++i) {
			this.keyControls[i].reset();
		}
		this.delayCounter = 0;
		this.psg.reset();
	}

	int setDivider(int divider) {
		// For divider 6, stepA is 4608 and stepB is 73728, and the timer periods are recomputed
		// from them. clockDivider is 3993600 / 72 = 55466, and group 2 picks the rate row; divider
		// 2 picks group 0 and divider 3 picks group 1.
		this.stepA = this.baseStepA * divider;
		this.stepB = this.baseStepB * divider;
		this.setTimerA(this.timerA);
		this.setTimerB(this.timerB);
		int clockDivider = this.clock / (divider * 12);
		int group = divider / 3;
		int[] ratesARow = this.ratesA[group];
		int[] ratesBRow = this.ratesB[group];
		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] != null) {
				this.slots[i].setRates(ratesARow, ratesBRow);
			}
		}
		return clockDivider;
	}

	public final void selectRegister(int reg) {
		this.register = reg;
		// Registers 45 to 47 act on selection alone, with no data write. For example, from busMode
		// 2, selecting 46 gives mode 3 and divider 3.
		if (reg < 16) {
			this.psg.selectReg(reg);
			return;
		}
		if (reg >= 48) return;
		switch (reg) {
			case 47 -> this.setMode(0);
			case 46 -> this.setMode(this.busMode | 1);
			case 45 -> this.setMode(this.busMode | 2);
		}
	}

	private void setMode(int mode) {
		if (mode == this.busMode) return;
		this.busMode = mode;
		switch (mode) {
			case 0, 1 -> {
				this.psg.setClockRate(this.clock, 0);
				this.setDivider(2);
			}
			case 2 -> {
				this.psg.setClockRate(this.clock, 2);
				this.setDivider(6);
			}
			case 3 -> {
				this.psg.setClockRate(this.clock, 1);
				this.setDivider(3);
			}
		}
	}

	public void writeData(int data) {
		int group;
		switch (this.register) {
			case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13:
			case 14, 15:
				this.psg.writeReg(data);
				return;
			case 48, 49, 50, 52, 53, 54, 56, 57, 58, 60, 61, 62:
				// The low nibble picks the slot; the case lists skip nibbles 3, 7, 11 and 15, so
				// the null slots are never reached.
				this.slots[register & 0x0F].setDetuneMultiple(data);
				return;
			case 64, 65, 66, 68, 69, 70, 72, 73, 74, 76, 77, 78:
				this.slots[register & 0x0F].setTotalLevel(data);
				return;
			case 80, 81, 82, 84, 85, 86, 88, 89, 90, 92, 93, 94:
				this.slots[register & 0x0F].setKeyScaleAttack(data);
				return;
			case 96, 97, 98, 100, 101, 102, 104, 105, 106, 108, 109, 110:
				this.slots[register & 0x0F].setDecayRate(data);
				return;
			case 112, 113, 114, 116, 117, 118, 120, 121, 122, 124, 125, 126:
				this.slots[register & 0x0F].setSustainRate(data);
				return;
			case 128, 129, 130, 132, 133, 134, 136, 137, 138, 140, 141, 142:
				this.slots[register & 0x0F].setSustainRelease(data);
				return;
			case 144, 145, 146, 148, 149, 150, 152, 153, 154, 156, 157, 158:
				this.slots[register & 0x0F].setSsgEnvelope(data);
				return;
			case 160, 161:
				// Uses the block and fnumHigh latched by an earlier write to 164 to 166, and
				// updates the channel's four slots. For example, block 4, fnumHigh 0x200 and data
				// 0x34 give freq 564, keycode 16 and fnumStep 4512.
				group = register & 0x03;
				int freq = this.fnumHigh | data;
				int keycode = (this.block << 2) | slotTable[freq >>> 7];
				int fnumStep = (freq << this.block) >>> 1;
				this.slots[group + 12].setPhaseStep(fnumStep, keycode, this.block);
				this.slots[group + 8].setPhaseStep(fnumStep, keycode, this.block);
				this.slots[group + 4].setPhaseStep(fnumStep, keycode, this.block);
				this.slots[group].setPhaseStep(fnumStep, keycode, this.block);
				return;
			case 162:
				int freq2 = this.fnumHigh | data;
				int keycode2 = (this.block << 2) | slotTable[freq2 >>> 7];
				int fnumStep2 = (freq2 << this.block) >>> 1;
				this.slots[14].setPhaseStep(fnumStep2, keycode2, this.block);
				// In any nonzero mode, only slot 14 follows this register, while slots 6, 2 and 10
				// take their own frequencies from 168 to 170.
				if (this.mode > 0) return;
				this.slots[10].setPhaseStep(fnumStep2, keycode2, this.block);
				this.slots[6].setPhaseStep(fnumStep2, keycode2, this.block);
				this.slots[2].setPhaseStep(fnumStep2, keycode2, this.block);
				return;
			case 164, 165, 166:
				// One latch serves all three channels, so it must be written just before the
				// matching low byte.
				this.block = (data & 0x38) >>> 3;
				this.fnumHigh = (data & 0x07) << 8;
				return;
			case 168:
				if (this.mode == 0) return;
				int slot1Freq = this.fnumHigh2 | data;
				this.slots[6].setPhaseStep(slot1Freq << this.block2 >>> 1, (this.block2 << 2) | slotTable[slot1Freq >>> 7], this.block2);
				return;
			case 169:
				if (this.mode == 0) return;
				int slot2Freq = this.fnumHigh2 | data;
				this.slots[2].setPhaseStep(slot2Freq << this.block2 >>> 1, (this.block2 << 2) | slotTable[slot2Freq >>> 7], this.block2);
				return;
			case 170:
				if (this.mode == 0) return;
				int slot3Freq = this.fnumHigh2 | data;
				this.slots[10].setPhaseStep(slot3Freq << this.block2 >>> 1, (this.block2 << 2) | slotTable[slot3Freq >>> 7], this.block2);
				return;
			case 172, 173, 174:
				this.block2 = (data & 0x38) >>> 3;
				this.fnumHigh2 = (data & 0x07) << 8;
				return;
			case 176:
				this.keyControlA.setFeedbackAlgorithm(data);
				return;
			case 177:
				this.keyControlB.setFeedbackAlgorithm(data);
				return;
			case 178:
				this.keyControlC.setFeedbackAlgorithm(data);
				return;
			case 36:
				// Timer A is 10 bits: 36 sets the top 8 and 37 the low 2, so 0xFF then 0x03 gives
				// 1023.
				this.setTimerA((data << 2) | this.timerA & 0x03);
				return;
			case 37:
				this.setTimerA((this.timerA & 0x3FC) | data & 0x03);
				return;
			case 38:
				this.setTimerB(data);
				return;
			case 39:
				// The top two bits set the mode, and mode 2 switches special mode on for channel
				// 2's four slots.
				this.mode = data >>> 6;
				boolean amp = this.mode == 2;
				// Special (CSM) mode is toggled only on a change, so repeated writes do not
				// reconfigure the slots.
				if ((amp ^ this.ampFlag)) {
					this.slots[2].setSpecialMode(amp);
					this.slots[6].setSpecialMode(amp);
					this.slots[10].setSpecialMode(amp);
					this.slots[14].setSpecialMode(amp);
					this.ampFlag = amp;
				}
				this.setTimerControl(data);
				return;
			case 40:
				// The low two bits pick the channel, and 3 is ignored.
				int keyIndex = data & 0x03;
				if (keyIndex == 3) return;
				this.keyControls[keyIndex].applyKeyOn(data);
				return;
		}
	}

	private void setTimerA(int data) {
		this.timerA = data;
		// For example, stepA 4608 and timer 1000 give a period of 4608 * 24 = 110592.
		this.periodA = this.stepA * (1024 - data);
	}

	final void setTimerB(int data) {
		this.timerB = data;
		this.periodB = this.stepB * (256 - data);
	}

	final void setTimerControl(int data) {
		// A countdown is reloaded only when its timer goes from stopped to running, so rewriting
		// the start bit leaves a running timer alone. Bits 2 and 3 allow the flags, and bits 4 and
		// 5 clear them.
		if ((data & 0x01) == 1) {
			if (!this.timerAActive) {
				this.timerAActive = true;
				this.countdownA = this.periodA;
			}
		} else {
			this.timerAActive = false;
		}
		if ((data & 0x02) == 2) {
			if (!this.timerBActive) {
				this.timerBActive = true;
				this.countdownB = this.periodB;
			}
		} else {
			this.timerBActive = false;
		}
		this.timerAEnabled = (data & 0x04) == 4;
		this.timerBEnabled = (data & 0x08) == 8;
		if ((data & 0x10) == 16) {
			this.status &= 0xFE;
		}
		if ((data & 0x20) == 32) {
			this.status &= 0xFD;
		}
	}

	public final boolean hasIrq() {
		if ((this.status & this.irqMask) > 0) return true;
		return false;
	}

	public int readPsgOutput() {
		if (this.register < 16) return this.psg.readReg();
		return 0;
	}

	public int getStatus() {
		return this.status;
	}

	public final boolean advanceTimers(int cycles) {
		boolean setIrq = false;
		if (this.timerAActive) {
			this.countdownA -= cycles;
			// In special mode each timer A underflow releases channel C's keys. A flag is set only
			// if it is clear, and setIrq is assigned from each newly set flag's mask check, timer
			// B's after timer A's. Timer A adds periods until its countdown is positive, while
			// timer B adds one.
			if (this.countdownA <= 0) {
				if (this.ampFlag) {
					this.keyControlC.releaseKeys();
				}
				if (this.timerAEnabled && (status & 0x01) == 0) {
					this.status |= 0x01;
					setIrq = (0x01 & this.irqMask) > 0;
				}
				while ((this.countdownA += this.periodA) <= 0) ;
			}
		}
		if (this.timerBActive) {
			this.countdownB -= cycles;
			if (this.countdownB <= 0) {
				if (this.timerBEnabled && (status & 0x02) == 0) {
					this.status |= 0x02;
					setIrq = (0x02 & this.irqMask) > 0;
				}
				this.countdownB += this.periodB;
			}
		}
		return setIrq;
	}

	public int computeSample() {
		int sample = this.psg.nextSample();
		// every third sample the operators resynchronise their phase
		if (this.delayCounter == 0) {
			this.delayCounter = 2;
			// Shift binds more loosely than +, so the sum of all three channels is shifted before
			// it is added to the PSG sample.
			sample += this.keyControlA.syncNextDirect() + this.keyControlB.syncNextDirect() + this.keyControlC.syncNextDirect() >> this.shiftAmount;
		} else {
			--this.delayCounter;
			sample += this.keyControlA.nextDirect() + this.keyControlB.nextDirect() + this.keyControlC.nextDirect() >> this.shiftAmount;
		}
		return sample;
	}

	public final void setOutput(BusMouse output) {
		this.psg.attachPort(output);
	}

	public void setPrescaler(int channel, int ratio) {
		switch (channel) {
			case 0 -> this.psg.setAtten(0, ratio);
			case 1 -> this.psg.setAtten(1, ratio);
			case 2 -> {
				// A shift of 30 all but mutes FM output; for example, ratio 5 gives 10 and ratio 1
				// gives 14.
				if (ratio == 0) this.shiftAmount = 30;
				else this.shiftAmount = 10 + (5 - ratio);
			}
		}
	}
}

package hal8999.hardware;

/** The Oscillator generates tone and noise data sampled from a lookup table. */
public final class Oscillator {
	/// Divisors for the fixed noise rates.
	private static final int[] shiftTable = new int[] {
			0x10, 0x40, 0x20
	};
	
	/// Entries in this table represent 2^(-n/3) * 0x4000, where n is the bit-reversed index (0 to 14) and entry 15 is 0.
	private static final int[] powTable = new int[16];
	static {
		for (int i = 0; i < 15; i++) {
			// The index bits are reversed: i = 1 gives n = 8, 2^(-8/3) * 0x4000 is about 2580.
			powTable[i] = (int)(0x4000 * Math.pow(2, -( ( (i&1)<<3 )|( (i&2)<<1 )|( (i&4)>>>1 )|( i >>> 3 ) )/3.0) );
		}
		powTable[15] = 0;
	}
	
	private int  sampleRate;
	private int  baseStep;
	
	private int  mode;
	private int[]  regs   = new int[8]; // registers
	private int[]  steps  = new int[4];// steps for channel, [3] for noise
	private int[] phases = new int[4];
	private int  lfsrA,  lfsrB; // shift registers used for noise gen.
	private int  lastBit;       // the last bit OUT of the register
	private boolean  flagThree;   // whether to sync channel 3 to channel 2
	private boolean  flagX;       // false = lfsrA, true = lfsrB
	private boolean  signPositive; // sign of the output levels
	
	private int[] scaled    = new int[16]; // values of the 16 supported tones, shifted
	private int[] ops = new int[4];
	
	/**
	 * Constructs an oscillator running at clock rate clock, producing samples at sampleRate
	 * and shifting output according to shift.
	 */
	public Oscillator(int clock, int sampleRate, int shift) {
		this.sampleRate =  sampleRate;
		signPositive  =  true;
		
		// baseStep is later divided by the 10-bit frequency or a noise divisor to get a 16-bit
		// phase step per sample.
		baseStep = (clock << 5) / (sampleRate >>> 6);
		
		// These use the still-zero registers and are replaced once reset runs.
		setStep(0, regs[0]);
		setStep(1, regs[2]);
		setStep(2, regs[1]);
		setRate(regs[3]);
		
		reset();
		setShift(shift);
	}
	
	/**
	 * Resets the internal registers / hardware.
	 */
	public final void reset() {
		regs[0] = 0;
		regs[1] = 0;
		regs[2] = 0;
		regs[3] = 0;
		
		regs[4] = 0;
		regs[5] = 0;
		regs[6] = 0;
		regs[7] = 0;
		
		// Writes 0xF1, 0xF3 ... 0xFF (mode 0 to 7 with the top nibble all set), leaving every
		// level at index 15, which is silent, and setting tone bits and the noise rate.
		for (int i = 1; i < 31; i += 2) {
			writeReg(i | 0xF0);
		}
		
		lfsrA   = 0x7FFF;
		lfsrB   = 1;
		lastBit = lfsrA & 1;
	}
	
	
	public final void writeReg(int data) {
		// Odd bytes select the latched mode and carry the high four bits (or the level); even
		// bytes fill the low six bits of the tone last latched.
		if ( (data & 1) == 1 ) {
			mode = (data >>> 1) & 7;
			 
			switch (mode) {
			case 0:
				// The low six bits are kept; data bits 4-7 become register bits 6-9.
				int l = (regs[0] & 0x0000003F) | (data & 0x000000F0) << 2;
				regs[0] = l;
				setStep(0, l);
			break;
			case 1:
				l     = (regs[1] & 0x0000003F) | (data & 0x000000F0) << 2;
				regs[1] = l;
				// Register 1 drives channel 2 and register 2 drives channel 1, matching the ops
				// order in setShift.
				setStep(2, l);
 
				// if sync flag set, update channel 3's clock frequency with C2's
				if (flagThree){ steps[3] = steps[2]; }
			break;
			case 2: 
				l     = (regs[2] & 0x0000003F) | (data & 0x000000F0) << 2;
				regs[2] = l;
				setStep(1, l);
			break;
			case 3: 
				// data >>> 5 leaves bits 5-7; setRate uses bit 0 for the noise type and bits 1-2
				// for the rate.
				l     = (data >>> 5);
				regs[3] = l;
				setRate(l);
			break;
			case 4:
				l     = data >>> 4;
				// Levels are stored as table indices so setShift can rescale them later.
				regs[4] = l; ops[0] = scaled[l];
			break;
			case 5: 
				l     = data >>> 4;
				regs[5] = l; ops[2] = scaled[l];
			break;
			case 6: 
				l     = data >>> 4;
				regs[6] = l; ops[1] = scaled[l];
			break;
			case 7: 
				l     = data >>> 4;
				regs[7] = l; ops[3] = scaled[l];
			}
		}else{
			switch (mode) {
			case 0:
				// The top four bits are kept; data bits 2-7 become register bits 0-5.
				int l = (regs[0] & 0x000003C0) | (data & 0x000000FC) >>> 2;
				regs[0] = l;
				setStep(0, l);
			break;
			case 1:
				l     = (regs[1] & 0x000003C0) | (data & 0x000000FC) >>> 2;
				regs[1] = l;
				setStep(2, l);
				
				// if sync flag set, update channel 3's clock frequency with C2's
				if (flagThree) { steps[3] = steps[2]; }
			break;
			case 2: 
				l       = (regs[2] & 0x000003C0) | (data & 0x000000FC) >>> 2;
				regs[2] = l;
				setStep(1, l);
			}
		}
	}
	
	
	// the 10-bit rate is bit-reversed before dividing
	private void setStep(int ch, int rate) {
		int freq = 
			(rate & 0x001) << 9 |
			(rate & 0x002) << 7 |
			(rate & 0x004) << 5 |
			(rate & 0x008) << 3 |
			(rate & 0x010) << 1 |
			(rate & 0x020) >>> 1  |
			(rate & 0x040) >>> 3  |
			(rate & 0x080) >>> 5  |
			(rate & 0x100) >>> 7  |
			(rate & 0x200) >>> 9;

		// A zero rate counts as 1, avoiding a division by zero.
		freq = (freq == 0) ? 1 : freq;
		steps[ch] = baseStep / freq;
	}
	
	private void setRate(int index) {
		flagX = (index & 1) == 0;
		index >>>= 1;
		
		// Rate 3 ties the noise clock to channel 2's step; writes to register 1 refresh it.
		if (flagThree = (index == 3) ) {
			// if sync flag set, update channel 3's clock frequency with C2's
			steps[3] = steps[2];
		}else{
			steps[3] = baseStep / shiftTable[index]; 
		}
	}
	
	
	public final int next() {
		// Bit 15 of each tone phase is a square wave, so each term is 0 or the channel level.
		int l = ( (phases[0] ) >>> 15 ) * ops [0] +
		        ( (phases[1] ) >>> 15 ) * ops [1] +
		        ( (phases[2] ) >>> 15 ) * ops [2] +
		                   lastBit    * ops [3];

		
		// advance phase for C0-C2
		phases[0] = (phases[0] + steps[0] ) & 0x0000FFFF;
		phases[1] = (phases[1] + steps[1] ) & 0x0000FFFF;
		phases[2] = (phases[2] + steps[2] ) & 0x0000FFFF;
		// The noise phase is left unmasked so an overflow past 0x10000 is detected below.
		phases[3] += steps[3];

	
		// clock the noise generator when its phase overflows
		if (phases[3] >= 0x10000) {
			if (flagX) {
				int b   = lfsrB & 1;
				lastBit = b;
				// This register only rotates its 16 bits, repeating a fixed pattern.
				lfsrB   = (lfsrB >>> 1) |(b << 15);
			}else{
				int b   = lfsrA & 1;
				lastBit = b;
				// Feedback is bit 0 XOR bit 1, fed into bit 14 of the 15-bit register.
				lfsrA   = (lfsrA >>> 1) | ( ( (lfsrA << 13) ^ ( (b<<14) ) ) ) & 0x4000;
			}

			phases[3] &= 0xFFFF;
		}

		return l;
	}
	
	public final void setShift(int shift) {
		int mul = (signPositive) ? 1 : -1;
		int sh;

		if (shift == 0) {
			sh = 15;
		}else{
			// Levels 1 to 4 give shifts 4 down to 1; 0 gives 15, shrinking every entry to 0.
			sh = 5 - shift;
		}
		
		for (int c = 0; c < 16; c++) {
			scaled[c] = mul * (powTable[c] >>> sh);
		}
		
		ops[0] = scaled[regs[4]];
		ops[1] = scaled[regs[6]];
		ops[2] = scaled[regs[5]];
		ops[3] = scaled[regs[7]];
	}
}

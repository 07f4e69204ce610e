package hal8999.hardware;

public final class EnvelopeUnit {
	private int   sampleRate;
	private int   timerBase;
	
	public boolean enabledA;
	public boolean enabledB;

	private int     shiftBase;
	private int     shiftAlt;
	private int[]  shifts   = new int[3];
	private boolean[] useFlags = new boolean[3];

	// envelope controls
	private int[][]   values   = new int[4][2];
	private boolean[] flags    = new boolean[4];
	private int[]     modes    = new int[4];

	// counters
	private int[] steps    = new int[4];
	private int[] counters = new int[4];
	
	/// Index of the counter that feeds the first output.
	public  int   index;
	
	/**
	 * Constructs an EnvelopeUnit with both outputs enabled.
	 * 
	 * @param	sampleRate	Output sample rate.
	 * @param	shift		Output level (0 = muted).
	 */
	public EnvelopeUnit(int sampleRate, int shift) {
		this(3993600, sampleRate, false, false, shift);
	}
	
	public EnvelopeUnit(int unused, int sampleRate, boolean noA, boolean forceB, int shift) {
		this.sampleRate = sampleRate;
		// timerBase is a step numerator: steps = timerBase / divisor, so a divisor of v advances a
		// 16-bit counter by timerBase/v per sample. Sample rates below 128 make the shifted divisor
		// zero and throw.
		timerBase = 2044723200 / (sampleRate >>> 7);
		enabledA  = !noA;
		enabledB  = (enabledA || forceB);
		// With output B disabled the first output reads counter 3 instead of counter 0.
		index     = (enabledB) ? 0 : 3;
		
		reset(true);
		setShift(shift);
	}

	public final void reset(boolean all) {
		// A false argument leaves every counter and setting untouched.
		if (all == false) { return; }

		for (int i = 0 ; i < 3; i++) {
			values[i][0] = 0;
			values[i][1] = 0;
			flags [i]    = false;
			modes [i]    = 0;
			steps [i]    = 0;
			counters[i]  = 0;
		}
		values  [3][0] = 0;
		values  [3][1] = 0;
		flags   [3]    = false;
		// Counter 3 starts in paired-byte mode and free-runs at timerBase / 0x10000 per sample,
		// its step for a zero divisor.
		modes   [3]    = 3;
		steps   [3]    = (timerBase / 0x10000);
		counters[3]    = 0;
	}
	
	/**
	 * Sets the mix-mode of channels 0-2.
	 */
	public final void setControl(int v) {
		// Bits 3, 6 and 7 gate channels 0, 1 and 2; a shift of 16 moves bit 15 out entirely,
		// silencing that channel.
		useFlags[0] = (v & 8)  == 8;
		useFlags[1] = (v & 64) == 64;
		useFlags[2] = (v & 128)== 128;
		
		shifts[0] = (useFlags[0]) ? shiftBase :16;
		shifts[1] = (useFlags[1]) ? shiftAlt  :16;
		shifts[2] = (useFlags[2]) ? shiftAlt  :16;
	}
	
	/**
	 * Sets the result mode of a channel to the given value.
	 * 
	 * @param	v	int value corresponding to a valid mode
	 */
	public final void setMode(int v) {
		// Channel 3 is never addressed directly; it mirrors channel 0's flag and mode, and values
		// 0xC0 and up are ignored.
		int ch = (v >>> 6); // channel to set; channel 0 also sets channel 3
		
		switch (ch) {
		case 0:
			flags[3] = flags[ch] = (v & 1) == 1;
			modes[3] = modes[ch] = (v >>> 4) & 3;
		break;
		case 1:
		case 2:
			flags[ch] = (v & 1) == 1;
			modes[ch] = (v >>> 4) & 3;
		}
	}
	
	/**
	 * Sets a value for a channel, based on its mode.
	 * 
	 * @param	ch	channel number
	 * @param	v	value
	 */
	public final void writeValue(int ch, int v) {
		// Modes 3 and 4 alternate so a pair of writes sets low then high byte, recomputing the
		// step only after the high byte. Modes 0 and other values ignore the write.
		switch (modes[ch]) {
		case 1: // low byte
			values[ch][0] = v;
			computeStep(ch);
		break;
		case 2: // high byte
			values[ch][1] = v;
			computeStep(ch);
		break;
		case 3: // low byte, high byte follows
			values[ch][0] = v;
			modes [ch]    = 4;
		break;
		case 4: // high byte of a pair
			values[ch][1] = v;
			computeStep(ch);
			modes [ch]    = 3;
		}
	}
	
	private void computeStep(int ch) {
		// With the flag set the two bytes are read as decimal digit pairs, e.g. high 12, low 34
		// gives 1234; otherwise high 0x12, low 0x34 gives 0x1234.
		int v = (flags[ch]) ? (values[ch][1] % 100 * 100) + values[ch][0] % 100 : (values[ch][1] << 8) | values[ch][0];
		// A zero divisor counts as 0x10000, the longest period.
		if (v == 0) { v = 0x10000; }
		// Divisors of 320 or less stop the counter, keeping its top bit fixed.
		steps[ch] = (v > 320) ? (timerBase / v) : 0;
	}
	
	/// Returns the next sample.
	public final int next() {
		// sum the top bit of each counter; the first one is picked by index
		int l = ( (counters[index]&0x8000) >>> shifts[0]);
		int s = l + (((counters[1] & 0x8000) >>> shifts[1]));
		    l = ( (counters[2] & 0x8000) >>> shifts[2]);
		    s+= l;
		
		// advance the counters
		counters[0] = ( (counters[0]&0x0000FFFF) + steps[0] ) & 0xFFFF;
		counters[1] = ( (counters[1]&0x0000FFFF) + steps[1] ) & 0xFFFF;
		counters[2] = ( (counters[2]&0x0000FFFF) + steps[2] ) & 0xFFFF;
		counters[3] = ( (counters[3]&0x0000FFFF) + steps[3] ) & 0xFFFF;
		
		// Each enabled channel adds 0x8000 >>> shift when its top bit is set; the sum is negated.
		return -s;
	}
	
	public final void setShift(int lshift) {
		// Levels 1 to 5 give shifts 5 down to 1; 0 gives 16, muting every channel. Levels above 6
		// give a negative shift, which Java masks to a large one.
		shiftBase = (lshift == 0) ? 16 : 6 -lshift;
		updateShifts();
	}
	
	public final void updateShifts() {
		// Channels 1 and 2 stay muted whenever output B is disabled.
		shiftAlt = (enabledB) ? shiftBase : 16;
		shifts[0]= (useFlags[0]) ? shiftBase : 16;
		shifts[1]= (useFlags[1]) ? shiftAlt : 16;
		shifts[2]= (useFlags[2]) ? shiftAlt : 16;
	}
}

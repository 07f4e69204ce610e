/*
 * Emulates an FM sound chip's register interface, timers and sample mixing. A caller picks a
 * register with setRegSelect and then writes its value with writeData, which routes it to a
 * channel, an operator, the noise operator, the shared LFO or the timer state. advanceTimers
 * counts the timers down, sets status bits and reports when an interrupt is due; getStatus reads
 * those bits. nextSample, nextSampleAlt and mixSilent sum the eight channels and scale the sum by
 * outShift. All eight channels share one operator array and one LFO object, so a write through any
 * route can change what every mix method produces.
 */
package hal8999.hardware;

import hal8999.util.Log;

public final class SoundChip2 {
	/**
	 * Frequency step table, indexed by key code and key fraction.
	 */
	private static final int[] expTable = new int[1024];
	
	static {
		// Every fourth entry repeats the one before it, so the 16 key codes collapse to 13
		// distinct steps of 64 fractions each.
		final int[] src = {0,1,2,3,3,4,5,6,6,7,8,9,9,10,11,12};
		int pos  = 0;
		final double v = (Math.pow(2.0, 33)) / 3579545.0;
		
		for (int h = 0 ; h < src.length; h++ ) {
			for (int l = 0 ; l < 64; l++ ) {
				// 768 is 12 * 64, so each src step multiplies the rate by 2^(1/12) and each l adds
				// a 64th of that. For h=0, l=0 the exponent is 256/768 - 1 = -2/3, so f is about
				// 17.32 and the entry is about 17.32 * 2399.7, roughly 41,570. The largest entry,
				// at h=15 and l=63, is about 88,000 and fits an int.
				double  p1 = Math.pow(2.0, ( ( (src[h] + 4)<<6) + l ) / 768.0 + 0.0 - 1.0);
				double  f  = p1 * 27.5;
				expTable[pos++] = (int)(f * v);          
			}
		}
	}

	private int   clock;           // currently, this always = 62500 * 64 = 4000000 Hz
	private int   tickBase;
	private int   envBase;

	private int   regSelect;
	/**
	 * Bit 0 is set when timer A expires and bit 1 when timer B expires. Both bits stay set until a
	 * 0x14 write clears them.
	 */
	private int   status;
	private int   curReg;
	/**
	 * keyBase holds the key code shifted left by 6 and keyPhase holds a 6-bit fraction. Their OR,
	 * from 0 to 1023, indexes expTable. keyShift keeps the octave from the last 0x28-0x2F write so
	 * that a later fraction write can reuse it.
	 */
	private int[] keyPhase = new int[8];
	private int[] keyBase  = new int[8];
	private int[] keyShift = new int[8];
	private boolean keyState;
	private boolean noiseMode;
	/**
	 * Counts down from 2 to 0 so that every third mix call uses the synced channel methods.
	 */
	private int   delay;

	private FmOperator[] operators;
	private FmChannel[]  channels;
	private FmChannel channel0;
	private FmChannel channel1;
	private FmChannel channel2;
	private FmChannel channel3;
	private FmChannel channel4;
	private FmChannel channel5;
	private FmChannel channel6;
	private FmChannel channel7;

	private int outShift;

	private boolean timerAOn; // Enabled
	private boolean timerAIrq; // IRQ enabled
	private boolean timerBOn; // Enabled
	private boolean timerBIrq; // IRQ enabled
	private int   timerAHi; // timer A value (10 bits)
	private int   timerAPeriod;  // storage after a write
	private int   timerACount;
	private int   timerBPeriod;  // storage after a write
	private int   timerBCount;

	private Oscillator2 chipLFO;

	/**
	 * Creates a SoundChip at the given sample rate.
	 *
	 * @param sampleRate sample rate
	 * @param shift output level (0 = muted)
	 */
	public SoundChip2(int sampleRate, int shift) {
		final int initialClock = 62500; //62500 = FM clock

		Log.info("OPM","fsam(CLK):"+(initialClock*1)+"Hz / fsam(EMU):"+sampleRate+"Hz");
		clock     = initialClock * 64;
		// With initialClock at 62500 these come to 4096 and 12288. Timer A's period therefore runs
		// from 4,194,304 (value 0) down to 4096 (value 1023), and timer B's from 3,145,728 down to
		// 12288.
		tickBase  = ( 4096 * initialClock ) / 62500;
		envBase   = ( 12288 * initialClock ) / 62500;// base times

		final int[] noteData  = FmOperator.createNoteTable(initialClock, sampleRate);
		final int[] detune    = FmOperator.createDetuneTable(initialClock, sampleRate);
		chipLFO   = new Oscillator2 (initialClock, sampleRate);
		operators = new FmOperator[32];

		// The operator for slot s of channel ch sits at index ch + 8*s. This is why key-code
		// writes update ch, ch|8, ch|16 and ch|24.
		for (int op = 0; op < 8; op++) {
			operators[op | 0 ] = new FmOperator(noteData, detune);
			operators[op | 8 ] = new FmOperator(noteData, detune);
			operators[op | 16] = new FmOperator(noteData, detune);
			operators[op | 24] = new FmOperator(noteData, detune);
		}
		
		channels  = new FmChannel[] {
			  channel0 = new FmChannel(operators, 0, chipLFO),
				  channel1 = new FmChannel(operators, 1, chipLFO),
				  channel2 = new FmChannel(operators, 2, chipLFO),
				  channel3 = new FmChannel(operators, 3, chipLFO),
				  channel4 = new FmChannel(operators, 4, chipLFO),
				  channel5 = new FmChannel(operators, 5, chipLFO),
				  channel6 = new FmChannel(operators, 6, chipLFO),
				  channel7 = new FmChannel(operators, 7, chipLFO)
		};

		// Index 31 is channel 7's fourth-slot operator. When noiseMode is set, the mix methods
		// call a different method on channel 7.
		operators[31].initNoise(initialClock, sampleRate);
		setVolume(shift);
		reset();
	}

	/**
	 * Leaves outShift alone, so the volume set in the constructor survives a reset.
	 */
	public final void reset() {
		timerAIrq  =  false;
		timerAOn   =  false;
		timerBIrq  =  false;
		timerBOn   = false;
		
		// Writing 0 gives both timers their longest periods.
		setTimerAHi(0);
		setTimerB(0);

		regSelect  = 0;
		status     = 0;
		curReg     = 0; 
		keyState   = false;
		noiseMode  = false;

		operators[31].resetNoise();
		for (int i = 0; i < channels.length; i++) {
			keyPhase[i] = 0;
			keyBase [i] = 0;
			keyShift[i] = 0;
			channels[i].reset();
		}

		delay = 0;
		chipLFO.reset( (curReg & 2) == 2);
	}

	public final void setRegSelect(int v) {
		regSelect = v;
	}

	public final void writeData(int v) {
		switch (regSelect) {
		case 1:
			curReg = v;
			chipLFO.resetPhase();
		break;
		case 0x08:
			channels[v & 7].keyOn(v);
		break;
		case 0x20:
			channel0.setPanAndShift(v);
		break;
		case 0x21:
			channel1.setPanAndShift(v);
		break;
		case 0x22:
			channel2.setPanAndShift(v);
		break;
		case 0x23:
			channel3.setPanAndShift(v);
		break;
		case 0x24:
			channel4.setPanAndShift(v);
		break;
		case 0x25:
			channel5.setPanAndShift(v);
		break;
		case 0x26:
			channel6.setPanAndShift(v);
		break;
		case 0x27:
			channel7.setPanAndShift(v);
		break;
		case 0x28:
		case 0x29:
		case 0x2A:
		case 0x2B:
		case 0x2C:
		case 0x2D:
		case 0x2E:
		case 0x2F:
			int   ch          = regSelect & 7;
			// Bits 0-3 of v become keyBase, and the fraction stored by the last 0x30-0x37 write is
			// kept. Bits 4-6 give the octave, and the fraction is then shifted right by 7 minus
			// that octave. For v=0x4A, keyBase is 640, shift is 4, ks passed on is 18, and freq is
			// expTable[640|phase] >>> 3.
			int   f           = expTable[(keyBase[ch] = (v & 15) << 6) | keyPhase[ch]];
			int   ks          = (v & 127);
			int   shift       = ks >>> 4;
			int   freq        = f >>> (7 - shift);
			keyShift[ch]      = shift;
			ks                = ks >> 2;
			operators[ch].setKeyCode(freq, ks, shift);
			operators[ch | 8 ].setKeyCode(freq, ks, shift);
			operators[ch | 16].setKeyCode(freq, ks, shift);
			operators[ch | 24].setKeyCode(freq, ks, shift);
		break;
		case 0x30:
		case 0x31:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
		case 0x36:
		case 0x37:
			ch            = regSelect & 7;
			// The fraction is the top six bits of a byte. It pairs with the key code and octave
			// saved by the last 0x28-0x2F write for this channel.
			f             = expTable[keyBase[ch] | (keyPhase[ch] = v >>> 2)];
			freq          = f >>> (7 - keyShift[ch]);
			operators[ch].setKeyFraction(freq);
			operators[ch | 8 ].setKeyFraction(freq);
			operators[ch | 16].setKeyFraction(freq);
			operators[ch | 24].setKeyFraction(freq);
		break;
		case 0x38:
			channel0.setModulation(v);
		break;
		case 0x39:
			channel1.setModulation(v);
		break;
		case 0x3A:
			channel2.setModulation(v);
		break;
		case 0x3B:
			channel3.setModulation(v);
		break;
		case 0x3C:
			channel4.setModulation(v);
		break;
		case 0x3D:
			channel5.setModulation(v);
		break;
		case 0x3E:
			channel6.setModulation(v);
		break;
		case 0x3F:
			channel7.setModulation(v);
		break;
		case 0x0F:
			noiseMode  = (v & 0x80) == 128;
			operators[31].setNoiseFrequency(v & 31);
		break;
		case 0x10:
			// 0x10 supplies bits 2-9 of timer A's 10-bit value and 0x11 supplies bits 0-1. Writing
			// 0xFF and then 3 gives 1023, a period of 4096.
			setTimerAHi(v << 2 | timerAHi & 3);
		break;
		case 0x11:
			setTimerAHi(v & 3 | (timerAHi & 0x3FC) );
		break;
		case 0x12:
			setTimerB(v);
		break;
		case 0x14:
			boolean state  = (v & 128) == 128;
			// Key state is pushed to all 32 operators only when bit 7 actually changes.
			if (state ^ keyState) {
				for (int op = 0; op < 32; op++) {
					operators[op].setKeyState(state);
				}
				keyState = state;
			}
			if ( (v & 1) == 1) {
				// The count reloads only on an off-to-on change. Rewriting with the bit still set
				// does not restart a running timer.
				if (!timerAOn) {
					timerAOn  = true;
					timerACount   = timerAPeriod;
				}
			}else{
				timerAOn = false;
			}
			if ( (v & 2) == 2 ) {
				if (!timerBOn) {
					timerBOn  = true;
					timerBCount   = timerBPeriod;
				}
			}else{
				timerBOn = false;
			}
			timerAIrq = (v & 4) == 4;
			timerBIrq = (v & 8) == 8;
			if ( (v&0x10) == 16) {
				status &= 254;  // &= ~TIMER_A;
			}
			if ( (v&0x20) == 32 ) {
				status &= 253;  //   &= ~TIMER_B;
			}
		break;
		case 0x18: // lfrq
			chipLFO.setFrequency(v);
		break;
		case 0x19:
			chipLFO.setDepthAndScale(v);
		break;
		case 0x1B:
			chipLFO.setWaveform(v & 3);
		break;
		default: 
			// operator registers 0x40-0xFF
			int   reg  =  regSelect >>> 5;
			if (reg == 2) {
				operators[regSelect & 31].writeReg40(v);
			}else if (reg == 3) {
				operators[regSelect & 31].writeReg60(v);
			}else if (reg == 4) {
				operators[regSelect & 31].writeReg80(v);
			}else if (reg == 5) {
				operators[regSelect & 31].writeRegA0(v);
			}else if (reg == 6) {
				operators[regSelect & 31].writeRegC0(v);
			}else if (reg == 7) {
				operators[regSelect & 31].writeRegE0(v);
			}
		}
	}

	private void setTimerAHi(int val) {
		timerAHi      = val;
		timerAPeriod  = tickBase * (1024 - val);
	}

	private void setTimerB(int val) {
		timerBPeriod  = (envBase * (256 - val) );
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * Advances the timers by the given number of cycles.
	 *
	 * @param amount passed cycles
	 * @return whether or not an interrupt should occur
	 */
	public final boolean advanceTimers(int amount) {
		// An interrupt is reported only when a timer expires with its IRQ enabled and its status
		// bit still clear. A second expiry before a 0x14 write clears the bit sets nothing new.
		boolean need_irq = false;

		if (timerAOn) {
			if ( (timerACount -= amount) <= 0) {
				// Timer A expiry keys off all eight channels, but only while keyState is set.
				if (keyState) {
					channel0.keyOff();
					channel1.keyOff();
					channel2.keyOff();
					channel3.keyOff();
					channel4.keyOff();
					channel5.keyOff();
					channel6.keyOff();
					channel7.keyOff();
				}

				if (timerAIrq) {
					if ( (status & 1) == 0 ) { 
						status |= 1;
						need_irq = true;
					}
				}

				// Adds periods until the count is positive again. For example, with a period of
				// 4096, a count of 100 and an amount of 9000, the count goes -8900, -4804, -708
				// and then 3388.
				while ( (timerACount += timerAPeriod) <= 0) {
				}
			}
		}

		if (timerBOn) {
			if ( (timerBCount -= amount) <= 0) {
				if (timerBIrq) {
					if ( (status & 2) == 0 ) { 
						status |= 2;
						need_irq = true;
					}
				}

				// Adds the period only once, so an amount larger than one period leaves the count
				// at or below zero. The timer then expires again on the next call.
				timerBCount += timerBPeriod;
			}
		}

		return need_irq;
	}
	/**
	 * Returns the next mixed sample of the eight channels.
	 *
	 * @return mono sample
	 */
	public final int nextSample() {
		// The LFO advances once per output sample, before any channel is computed.
		chipLFO.advance();

		if (delay == 0) { // synced update on every third sample
			delay = 2;
			// The synced methods run when delay is 0 and then delay is set back to 2. Successive
			// calls therefore see delay 0, 2, 1, 0 and so on.
			return ( (noiseMode) ?
					channel0.computeSampleSynced() + channel1.computeSampleSynced() + channel2.computeSampleSynced() +
					channel3.computeSampleSynced() + channel4.computeSampleSynced() + channel5.computeSampleSynced() +
					channel6.computeSampleSynced() + channel7.computeFeedbackSampleSynced()  :
						channel0.computeSampleSynced() + channel1.computeSampleSynced() + channel2.computeSampleSynced() +
						channel3.computeSampleSynced() + channel4.computeSampleSynced() + channel5.computeSampleSynced() +
						channel6.computeSampleSynced() + channel7.computeSampleSynced()
			) >> outShift;
		}else{
			delay--;
			return ( (noiseMode) ?
					channel0.computeSample()  + channel1.computeSample()  + channel2.computeSample()  +
					channel3.computeSample()  + channel4.computeSample()  + channel5.computeSample()  +
					channel6.computeSample()  + channel7.computeFeedbackSample()  :
						channel0.computeSample()  + channel1.computeSample()  + channel2.computeSample()  +
						channel3.computeSample()  + channel4.computeSample()  + channel5.computeSample()  +
						channel6.computeSample()  + channel7.computeSample()
			) >> outShift;
		}
	}

	public final int nextSampleAlt() {
		chipLFO.advance();

		if (delay == 0) { // synced update on every third sample
			delay = 2;
			// Follows the same three-call cadence as nextSample, but sums left-side samples. In
			// noiseMode channel 7 contributes its right-side sample instead.
			return 
				( (noiseMode) ?
						channel0.sampleLeftSynced() + channel1.sampleLeftSynced() + channel2.sampleLeftSynced() +
						channel3.sampleLeftSynced() + channel4.sampleLeftSynced() + channel5.sampleLeftSynced() +
						channel6.sampleLeftSynced() + channel7.sampleRightSynced()
				:
					channel0.sampleLeftSynced() + channel1.sampleLeftSynced() + channel2.sampleLeftSynced() +
					channel3.sampleLeftSynced() + channel4.sampleLeftSynced() + channel5.sampleLeftSynced() + 
					channel6.sampleLeftSynced() + channel7.sampleLeftSynced()
				) >> outShift;
		}else{
			delay--;
			return ( (noiseMode) ?
					channel0.sampleLeft() + channel1.sampleLeft() + channel2.sampleLeft() +
					channel3.sampleLeft() + channel4.sampleLeft() + channel5.sampleLeft() +
					channel6.sampleLeft() + channel7.sampleRight()
				:   
					channel0.sampleLeft() + channel1.sampleLeft() + channel2.sampleLeft() +
					channel3.sampleLeft() + channel4.sampleLeft() +
					channel5.sampleLeft() + channel6.sampleLeft() + channel7.sampleLeft()
				) >> outShift;
		}
	}

	public final int mixSilent() {
		// Addition binds tighter than the shift, so the whole sum is shifted. Neither the LFO nor
		// delay advances here.
		return
			channel0.getLastLeft() + channel1.getLastLeft() + channel2.getLastLeft() +
			channel3.getLastLeft() + channel4.getLastLeft() + channel5.getLastLeft() +
			channel6.getLastLeft() + channel7.getLastLeft()
		>> outShift;
	}

	public final void setVolume(int val) {
		if (val == 0) {
			// A shift of 30 leaves only the sign of the sum, so output is 0 or -1.
			outShift = 30;
			return;
		}

		// val 5 gives a shift of 10 and val 1 gives 14. Each step down in val halves the output.
		outShift = 10 + (5 - val);
	}
}

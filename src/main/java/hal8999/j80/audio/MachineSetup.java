/*
 * Holds a block of setup registers built from a Config and lets emulated code read and edit them,
 * then folds the edits back into the packed mode bit mask and commits mode, sense and level to the
 * MemoryBus. init unpacks mode into registers: with a mapping, 96 registers are swapped into the
 * mapping array at 0xe000, otherwise two packed words are used. While not idle, feedBit decodes a
 * bit stream that reads, addresses or writes registers, and nextShiftByte shifts results out.
 * flush or reset then calls update, which repacks mode and restores idle.
 */
package hal8999.j80.audio;

import emu.j80.Config;
import hal8999.util.Log;

public final class MachineSetup
{
	/**
	 * Three 15-step patterns. feedBit compares each input against all three at the same step and
	 * drops any that differ; which ones survive selects read, address-load or write handling.
	 */
	private static final int[] syncPatternA =
		{ 0x04, 0x06, 0x04, 0x05, 0x07, 0x05, 0x07, 0x05, 0x04, 0x06, 0x04, 0x06, 0x04, 0x06, 0x04 };

	private static final int[] syncPatternB =
		{ 0x04, 0x06, 0x04, 0x05, 0x07, 0x05, 0x07, 0x05, 0x07, 0x05, 0x04, 0x06, 0x04, 0x06, 0x04 };

	private static final int[] syncPatternC =
		{ 0x04, 0x06, 0x04, 0x05, 0x07, 0x05, 0x04, 0x06, 0x04, 0x05, 0x07, 0x05, 0x04, 0x06, 0x04 };

	private int mode, level, sense;
	private MemoryBus sink;
	private int[] regs;
	private int status;
	private int config;
	/**
	 * Starts true, so the entry points that check idle ignore input until init runs; update sets
	 * it again.
	 */
	private boolean idle = true;
	private boolean legacyMode;

	private int shiftAccum;
	private int pos;
	private int savedBits;
	/**
	 * 16-bit value that nextShiftByte rotates out; init seeds it and a matched read in feedBit
	 * loads a register into it.
	 */
	private int rotor;
	/**
	 * Position in the current sequence; -1 means further bits are ignored until an input with bit
	 * 2 clear restarts matching.
	 */
	private int step;
	private boolean scanning;
	private boolean matchA;
	private boolean matchB;
	private boolean matchC;

	private int[] mapping;
	private int[] savedMapping;

	private int pad;
	private boolean errored;

	private static final int[] presetTable =
		{ 'N', 'E', 'C', ' ', 'P', 'C', '-', '8', '8', '0', '1' };

	//----------------
	public MachineSetup (Config config)
	{
		// This constructor leaves regs null, so reset and init return at once.
		this.mode   = config.modeMask;
		this.level  = config.clockSpeed;
	}

	//----------------
	public MachineSetup (Config config, MemoryBus bus, int[] mapping)
	{
		this.errored = config.clearMemory;
		if (errored)
			Log.log("SetupSYS", "*** error ***");

		if (mapping == null)
		{
			// True when bits 1-2 of disableEnhance are binary 01, e.g. 0x02 or 0x0a but not 0x06.
			this.legacyMode = (config.disableEnhance & 0x06) == 0x02;
			this.regs       = new int [16];
			regs[14]        = 0x4648;
			if (legacyMode)
				regs[1] = (config.swapped ? 0x04 : 0x00);
		}
		else
		{
			this.mapping = mapping;
			// Layout: 0-31 main block, 32 checksum, 48-79 copy, 80 copy checksum; the preset text
			// goes to 33-43 and 81-91 unless errored.
			this.regs    = new int [96];
			savedMapping = new int [96];
			if (!errored)
			{
				for (int index = 0; index < presetTable.length; ++index)
					regs[index + 33] = regs[index + 81] = presetTable[index];
			}
			regs[3] = config.swapped ? 1 : 0;
			regs[20] = 0;
		}

		this.sink    = bus;
		this.mode    = config.modeMask;
		this.status  = 0x10;
		// Must follow the branches above, since with a mapping setLevel writes regs[0] and
		// regs[2].
		setLevel(config.clockSpeed);
		// High nibble fixed at 0xf0; setConfigNibble may later replace the low nibble.
		this.config  = 0xf0 | config.baudrate;
		this.pad     = config.padDisabled ? 0 : 2;
	}

	//----------------
	public final void reset ()
	{
		if (regs == null)
			return;

		// Commits only if init ran and no flush has followed.
		if (!idle)
		{
			update();
			sink.commit(mode, sense, level);
		}
	}

	//----------------
	public final void init (boolean restart)
	{
		if (regs == null)
			return;

		idle = false;

		if (mapping != null)
		{
			int parity = 0;
			// Encodes mode bits 19 and 18: bit 19 clear gives 0, bit 19 set with 18 clear gives 2,
			// both set give 3; update's switch reverses this.
			regs[1] = (mode & 0x80000) == 0 ? 0 : (mode & 0x40000) == 0 ? 2 : 3;
			regs[4] = (mode & 0x0002) == 0 ? 1 : 0;
			regs[5] = (mode & 0x0004) == 0 ? 0 : 1;
			regs[6] = (mode & 0x0008) == 0 ? 1 : 0;
			regs[7] = restart ? 0 : 1;
			regs[8] = (mode & 0x0040) == 0 ? 1 : 0;
			regs[9] = (config & 0xf);

			regs[10] = (mode & 0x020000) == 0 ? 0 : 1;
			regs[11] = (mode & 0x004000) == 0 ? 0 : 1;
			regs[12] = (mode & 0x008000) == 0 ? 0 : 1;
			regs[13] = (mode & 0x010000) == 0 ? 0 : 1;
			regs[14] = (mode & 0x000010) == 0 ? 0 : 1;
			regs[15] = (mode & 0x000020) == 0 ? 0 : 1;
			regs[16] = (mode & 0x001000) == 0 ? (mode & 0x002000) == 0 ? 0 : 2 : 1;
			regs[17]  = 0xfc;
			// Low two bits are 3 unless mode bit 10 is set, then pad (0 or 2).
			regs[17] |= (mode & 0x000400) == 0 ? 3 : pad;

			// second copy of the first 32 registers plus their checksum
			for (int index = 0; index < 32; ++index)
			{
				regs[index + 48] = regs[index];
				parity          += regs[index];
			}
			// Sum of regs[0..31] cut to 8 bits, e.g. 0x1a5 gives 0xa5.
			regs[80] = regs[32] =  parity & 0xff;

			rotor = 0xffff;
			// swap the registers into the mapped area, keeping what was there
			for (int index = 0; index < regs.length; ++index)
			{
				// Saves what the mapping held so update can put it back; the mapping needs at
				// least 0xe000 + 96 entries.
				savedMapping[index] = mapping[index + 0xe000];
				mapping[index + 0xe000] = regs[index];
			}
		}
		else if (legacyMode)
		{
			// Mode bits 12-17 into bits 0-5 and the config nibble into bits 8-11, e.g. mode 0x3000
			// and config 0xf5 give 0x503.
			final int reg0 =  mode >>> 12 & 0x3f
							| (config & 0x0f) << 8;

			final int busOut1  = (mode & 0x40000) == 0 ? 1 : 0;
			final int busOut2  = (mode & 0x80000) == 0 ? 1 : 0;
			// Bit 6 from mode bit 6, bit 7 from mode bit 9, bits 4-5 encode mode bits 19/18, bits
			// 0-1 pad or 3, and bit 2 keeps the swapped flag from the constructor.
			final int bussHalf = (mode & 0x0040) | (mode & 0x0200) >>> 2
							   | (busOut2 != 0 ? 0x10 : busOut1 != 0 ? 0x20 : 0x30)
							   | ((mode & 0x00400) != 0 ? pad : 0x03)
							   | (regs[1] & 0x04);

			// Mode bits 1-5 in place, bit 6 set unless restarting, bit 0 from mode bit 11, bit 7
			// always set; it becomes the high byte of regs[1].
			final int parrChar = mode & 0x003e | (restart ? 0 : 0x40)
							   | (mode & 0x0800) >>> 11 | 0x80;

			regs[0] = reg0;
			regs[1] = parrChar << 8 | bussHalf;
			// Level 0 makes nextShiftByte return 0xff, any other level 0.
			rotor = level == 0 ? 0xffff : 0;
		}
		else
		{
			final int reg0 =  mode >>> 12 & 0x3f
							| (config & 0x0f) << 8;

			final int bussHalf = (mode & 0x0040) | (mode & 0x0200) >>> 2;

			final int parrChar = mode & 0x003e | (restart ? 0 : 0x40)
							   | (mode & 0x0800) >>> 11 | 0x80;

			regs[0] = reg0;
			regs[1] = parrChar << 8 | bussHalf;
			rotor = level == 0 ? 0xffff : 0;
		}
	}

	//----------------
	private void update()
	{
		idle = true;
		if (mapping != null)
		{
			for (int index = 0; index < regs.length; ++index)
			{
				// Must run before decoding: pulls the edited registers out of the mapping and
				// restores its saved contents.
				regs[index] = mapping[index + 0xe000];
				mapping[index + 0xe000] = savedMapping[index];
			}

			switch (regs[1])
			{
				case 2: setBit(19, false);
						setBit(18, true);
						break;
				case 3: setBit(19, false);
						setBit(18, false);
						break;
				default:
						setBit(19, true);
						break;
			}

			syncLevel();
			regs[20] = 0;
			setBit( 1,  regs[ 4] != 0);
			setBit( 2,  regs[ 5] == 0);
			setBit( 3,  regs[ 6] != 0);
			// Bit 0 of regs[7], which init set to 0 on restart.
			sense    = regs[ 7] & 1;
			setBit( 6,  regs[ 8] != 0);
			setBit(17,  regs[10] == 0);
			setBit(14,  regs[11] == 0);
			setBit(15,  regs[12] == 0);
			setBit(16,  regs[13] == 0);
			setBit( 4,  regs[14] == 0);
			setBit( 5,  regs[15] == 0);
			switch (regs[16])
			{
				case 0: setBit(12, true);
						setBit(13, true);
						break;
				case 2: setBit(12, true);
						setBit(13, false);
						break;
				default:
						setBit(12, false);
						break;
			}

			setBit(10, (regs[17] & 3) == 3);
		}
		else
		{
			if (legacyMode)
			{
				switch (regs[1] & 0x30)
				{
					case 0x20: setBit(19, false);
							   setBit(18, true);
							   break;
					case 0x30: setBit(19, false);
							   setBit(18, false);
							   break;
					default:
							   setBit(19, true);
							   break;
				}
				setBit(10, (regs[1] & 3) == 3);
			}

			applyRegisters();
		}
		Log.log("Exit Setup", "0x" + Log.toHex(mode, 3));
	}

	//----------------
	private void applyRegisters()
	{
		final int parrChar = regs[1] >>> 8;
		sense = (parrChar & 0x40) >>> 6;
		// Keeps mode bits 0, 7, 8, 10, 18 and 19 and rebuilds the rest from regs[0] and regs[1],
		// the reverse of init's packing.
		mode  = mode & 0xc0581
			  | (regs[0] & 0x3f) << 12
			  | regs[1] & 0x0040
			  | (regs[1] & 0x0080) << 2
			  | (parrChar &  1)  << 11
			  | parrChar &  0x3e;
	}

	//----------------
	/** Clears the bit when value is true, sets it otherwise. */
	private void setBit (int nr, boolean value)
	{
		final int mask = 1 << nr;

		if (value)
			mode &= ~mask;
		else
			mode |= mask;
	}

	//----------------
	public final int toggleBits (int mask)
	{
		mode ^= mask;

		return mode;
	}

	//----------------
	public final int getMode()
	{
		return mode;
	}

	//----------------
	public final void setLevel (int value)
	{
		// Mirrors level into regs[0] and regs[2]: 0 gives 0x81, 1 gives 0x80, anything else 0;
		// syncLevel maps them back.
		if (mapping != null)
		{
			switch (value)
			{
				case 0: regs[0] = regs[2] = 0x81;
						break;
				case 1: regs[0] = regs[2] = 0x80;
						break;
				default:
						regs[0] = regs[2] = 0;
			}
		}

		level = value;
		final int stat = value > 0 ? 1 : 0;

		// Sets bit 7 only when level is zero or negative and keeps bits 0-6, e.g. 0x10 with level
		// 0 becomes 0x90.
		status = status & 0x7f | (stat != 0 ? 0 : 0x80);
	}

	//----------------
	public final int syncLevel ()
	{
		if (mapping != null)
		{
			switch (regs[0])
			{
				case 0x80: level = 1;
						   break;
				case 0x81: level = 0;
						   break;
				default:
						   level = 2;
			}
		}

		final int stat = level > 0 ? 1 : 0;
		status = status & 0x7f | (stat != 0 ? 0 : 0x80);
		return level;
	}

	//----------------
	public final void sendMode (int code)
	{
		if (idle)
			return;

		final int value;
		// Each pair of codes gives the same word: the low 18 bits of mode with bits 18-19 as 00,
		// 10 or 11; other codes write nothing.
		switch (code)
		{
			case 0x90:
			case 0xd0:
					value = mode & 0x3ffff;
					break;
			case 0xa0:
			case 0xe0:
					value = mode & 0x3ffff | 0x80000;
					break;
			case 0xb0:
			case 0xf0:
					value = mode & 0x3ffff | 0xc0000;
					break;
			default:
					return;
		}
		sink.write(value);
	}

	//----------------
	public static void onStart ()
	{
	}

	//----------------
	public static void onStop ()
	{
	}

	//----------------
	public final void feedBit (int bits)
	{
		if (idle)
			return;

		// Bit 2 clear restarts matching with all three patterns as candidates.
		if ((bits & 4) == 0)
		{
			step = 0;
			matchC = true;
			matchB = true;
			matchA = true;
			scanning = true;
			return;
		}

		if (step == -1)    // not matching
			return;

		if (scanning)      // compare against the three 15-step patterns
		{
			// Only the low three bits are compared; as bit 2 is set here, only pattern values 4-7
			// can match.
			bits &= 7;

			if (matchA)
			{
				if (bits != syncPatternA[step])
					matchA = false;
			}
			if (matchB)
			{
				if (bits != syncPatternB[step])
					matchB = false;
			}
			if (matchC)
			{
				if (bits != syncPatternC[step])
					matchC = false;
			}

			if (!matchA && !matchB && !matchC)
			{
				scanning = false;
				step = -1;     // give up
				return;
			}

			// After all 15 steps match, step restarts at 0 for the data phase.
			if (step != 14)
				++step;
			else
			{
				scanning = false;
				step = 0;
			}
			return;
		}

		// Steps 2, 5, 8, ... shift bit 0 into shiftAccum, and the other steps only advance; step
		// 11 is the fourth sample and step 59 the twentieth.
		switch (step % 3)
		{
			case 2:
				shiftAccum = shiftAccum << 1 | bits & 1;

				if (matchA)
				{
					if (step == 11)
					{
						// Read: the low four bits index the register loaded into rotor; errored
						// forces 0xff.
						if (errored)
							rotor = 0xff;
						else
							rotor = regs[shiftAccum & 0xf];
						step = -1;
						return;
					}
				}
				else if (matchB)
				{
					if (step == 11)
					{
						// Address load: keeps the bits and moves pos up a nibble for a later
						// write.
						savedBits = shiftAccum;
						pos += 4;
						step = -1;
						return;
					}
				}
				else if (step == 59)
				{
					pos -= 4;
					// The index is the nibble at pos after stepping back; e.g. after one address
					// load pos drops from 4 to 0, taking the low nibble of savedBits.
					int index = savedBits >>> pos & 0xf;
					regs[index] = shiftAccum & 0xffff;
					step = -1;
					return;
				}
		}
		++step;
	}

	//----------------
	public final void flush ()
	{
		if (idle)
			return;

		update();

		// Later sessions then read real register values.
		errored  = false;
		sink.commit(mode, sense, level);
	}

	//----------------
	public static void onEnd ()
	{
	}

	//----------------
	public final void setConfigNibble (int value)
	{
		if (idle)
			return;

		config = config & 0xf0 | value & 0x0f;
	}

	//----------------
	/** Rotates the 16-bit value left by one and returns its low byte. */
	public final int nextShiftByte ()
	{
		if (idle)
			return 0xff;

		// Rotates left through 16 bits, e.g. 0x8001 becomes 0x0003 and returns 0x03.
		final int nxt = (rotor << 1 | rotor >>> 15) & 0xffff;
		rotor = nxt;

		return nxt & 0xff;
	}

	//----------------
	public final int getStatus ()
	{
		return status;
	}

	//----------------
	public final int getConfig ()
	{
		return config;
	}

}

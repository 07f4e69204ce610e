/*
 * Emulates the disk unit's memory as one 64K array: an 8K BIOS at 0000-1FFF, 2000-3FFF filled with
 * 0xFF, and work RAM at 4000-7FFF, the only range that accepts writes. Reads below 0x4000 add a
 * wait cycle to waitCycles, which takeWaitCycles drains; the bus lock and flush hooks do nothing.
 */
package hal8999.j80.memory;

import hal8999.bitio.BusAccess;
import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

//#******************************************************
//# ディスク側メモリ -- BIOS + 内部Work RAM
//#******************************************************
public final class DiskRam extends BusAccess {
	public int[] ram = new int[0x10000];
	public int waitCycles;

	public DiskRam(final Config config) {
		// When loadRomRange returns true, the array is dropped and construction stops, leaving ram
		// null.
		if (loadRomRange("BIOS[DISK]", ram, 0x0000, 0x2000, config.romNames[4], config.romSizes[4])) {
			ram = null;
			return;
		}
		for (int i=0x2000; i<0x4000; i++)
			ram[i] = 0xFF;
		reset(true);
	}

	public final void reset(final boolean hard) {
		if (hard) {
			// A hard reset fills 4000-FFFF with 0xFF; the BIOS and the 2000-3FFF fill are set once
			// in the constructor.
			for (int i=0x4000; i<0x8000; i++)
				ram[i] = 0xFF;
			for (int i=0x8000; i<0x10000; i++)
				ram[i] = 0xFF;
		}
		waitCycles = 0;
	}

	public final int[] copyRange(final String name, final int offset, final int size) {
		int[] dst;
		// Only 0000-7FFF can be copied; allocWindow checks offset and size against that range.
		if ((dst = allocWindow(0, 0x7FFF, offset, size)) == null) return null;
		System.arraycopy(ram, offset, dst, 0, dst.length);
		MemoryBus.setLabel(name, "Disk Memory");
		return dst;
	}

	//#==========================================================
	//# 内蔵RAM保存
	//#----------------------------------------------------------
	//# IPLを除く領域を保存する (0000-3FFFは0で埋める)
	//#==========================================================
	public final File saveImage(final File file) {
		File f;
		if ( (f=Log.outputFile("DiskRAM", file)).isDirectory() )
			return f;
		Log.prepareWrite("DiskRAM", f);
		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(f, false));
			// The file is 32K: 0x4000 zero bytes in place of 0000-3FFF, then the work RAM
			// 4000-7FFF.
			for (int i=0; i<0x4000; i++)	output.write(0);
			for (int i=0x4000; i<0x8000; i++)	output.write(ram[i]);
		} catch (IOException e) {
			Log.error("DiskRAM", e);
		} finally {
			if (output != null)
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					Log.warn("DiskRAM", e);
				}
		}
		return f;
	}

	//#==========================================================
	//# Memory Access
	//#==========================================================
	@Override
	protected final int readDirect(final int address) {
		// Charges one cycle at every address, while read charges only below 0x4000.
		++waitCycles;
		return ram[address];
	}
	@Override
	protected final int read (final int address) {
		if (address < 0x4000)	++waitCycles;
		return ram[address];
	}
	@Override
	protected final void write(final int address, final int data) {
		// Writes outside 4000-7FFF are ignored, so the BIOS and 8000-FFFF keep their contents.
		if (address >= 0x4000  &&  address <= 0x7FFF)
			ram[address] = data;
	}
	@Override
	protected final void flushPending() {
		// Nop
	}

	@Override
	protected final void lockBus() {
		// Nop
	}

	@Override
	protected final void releaseBus() {
		// Nop
	}

	public final int takeWaitCycles() {
		final int cycles = waitCycles;
		waitCycles = 0;
		return cycles;
	}
}

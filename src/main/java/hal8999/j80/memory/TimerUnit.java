package hal8999.j80.memory;

import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.render.TileRenderer3;

//#******************************************************
//# PC-8001mkII memory: two ROM banks + GVRAM window
//#******************************************************
//#  0000-5FFF  R_80 (shared by both banks) or Ext.RAM/main RAM view
//#  6000-7FFF  USR0 (bank 0) or R4II (bank 1), selected by port 31 bit 0
//#  8000-BFFF  main RAM, or the GVRAM while the window is open (ports 5C/5F)
//#  C000-FFFF  main RAM
//#^^^^^^^^^^^^^^^^^^^^
public class TimerUnit extends BankedMemory {
	//#==========================================================
	//# Ports
	public int[][] romBanks;		//# [0]=R_80+USR0, [1]=R_80+R4II (more in subclasses)
	public int[] gvram;				//# 16K graphic VRAM, one byte per address
	public boolean gvramWindow;		//# GVRAM seen at 8000-BFFF

	private TileRenderer3 display;

	//#==========================================================
	//# Constructor
	//#==========================================================
	public TimerUnit(final Config config, final int[] ram, final int[] gvram, final TileRenderer3 display) {
		this(new int[2][0x8000], ram, gvram, config.exROM, display);
		loadRoms(config, romBanks);

		setWaitStates(config.modeMask);
		reset(0, true);
		//# ROM or Ext.RAM, ROM upper part, GVRAM window, main RAM
		regionSizes = new int[] {0x6000, 0x8000, 0xC000, 0x10000};
	}

	/**
	 * Loads no ROM and does not reset; the caller fills romBanks and finishes setup.
	 */
	TimerUnit(final int[][] romBanks, final int[] ram, final int[] gvram, final int extRamMask, final TileRenderer3 display) {
		super(ram, extRamMask, display);
		this.romBanks = romBanks;
		this.gvram = gvram;
		this.display = display;
		romView = romBanks[0];
	}

	//#==========================================================
	//# ROM読み出し
	//#----------------------------------------------------------
	//# bank 0 = R_80 + USR0, bank 1 = R_80 + R4II
	//#^^^^^^^^^^^^^^^^^^^^
	static void loadRoms(final Config config, final int[][] banks) {
		loadRoms(config, banks[0]);
		// This must follow loading bank 0. Bank 1 takes its R_80 part (0000-5FFF) from there and
		// then gets R4II at 6000-7FFF, so both banks read the same R_80.
		System.arraycopy(banks[0], 0, banks[1], 0, 0x6000);
		loadRomRange("BIOS[R4II]", banks[1], 0x6000, 0x2000, config.romNames[5], config.romSizes[5]);
	}

	//#==========================================================
	//# Reset
	//#==========================================================
	public void reset(final int speedEmu, final boolean hard) {
		super.reset(speedEmu, hard);
		if (hard) {
			for (int i=0; i<gvram.length; i++)
				gvram[i] = 0x00;
		}
		setControl(0x00);
		// The window is closed on soft resets too; the GVRAM contents are cleared only on a hard
		// reset.
		gvramWindow = false;
	}

	//#==========================================================
	//# Port 31
	//#----------------------------------------------------------
	//#  bit0  ROM bank (0:USR0 1:R4II at 6000-7FFF)
	//#  bit1  0000-7FFF reads and writes go to RAM
	//#^^^^^^^^^^^^^^^^^^^^
	public void setControl(final int control) {
		romView = romBanks[control & 1];
		ioOverride = (control & 2) == 2;
		// Both flags also depend on readExt/writeExt, so they are worked out again on every port
		// 31 write.
		readRedirect = ioOverride || readExt;
		writeRedirect = ioOverride || writeExt;
	}

	//# Port 5F: close the GVRAM window (port 5C opens it through gvramWindow)
	public void resetWindow() {
		gvramWindow = false;
	}

	//#==========================================================
	//# Bank List
	//#==========================================================
	public int[][] describeBanks() {
		// With no Ext.RAM the Extend row has count 0 and matches no id.
		final int extCount = extBanks==null ? 0 : extBanks.length;
		// The disk row has count 0 here; Machine sets it to 1 when a disk unit is fitted.
		return new int[][] {
			{ 0, 0x10000, 1 },
			{ 1, 0x10000, 1 },
			{ 2, 0x08000, 0 },
			{ 3, 0x10000, 1 },			//# Main
			{ 256, 0x08000, extCount },	//# Extend
			{ 8, 0x04000, 1 },			//# GVRAM
			{ 4, 0x06000, 1 },			//# [R_80]
			{ 5, 0x02000, 1 },			//# [USR0]
			{ 7, 0x02000, 1 },			//# [R4II]
		};
	}
	public String[] getBankNames() {
		return new String[] {
			"Main : Current Map (Read)",
			"Main : Current Map (Write)",
			"Disk : Current Map",
			"MAIN : 64K RAM",
			"MAIN : Ext.RAM",
			"MAIN : Graphic VRAM",
			"MAIN : [R_80] N-BASIC ROM",
			"MAIN : [USR0] User ROM",
			"MAIN : [R_II] N80-BASIC ROM",
		};
	}

	public int resolveBank(final int addr, final boolean w) {
		if (addr < 0x8000) {
			if (w  &&  writeRedirect)
				return extBank >= 0 && writeExt ? 256+extBank : 3;
			if (!w  &&  readRedirect)
				return extBank >= 0 && readExt ? 256+extBank : 3;
			if (addr < 0x6000)
				return 4;  //# R_80
			// romView is always one of the romBanks arrays, so comparing identity tells which bank
			// is selected.
			return romView == romBanks[1] ? 7 : 5;  //# R4II / USR0
		}
		if (addr < 0xC000  &&  gvramWindow)
			return 8;
		return 3;
	}

	//# The GVRAM bank counts as main RAM unless it is the one asked for
	public int resolveReadBank(final int address, final int data) {
		final int bank = resolveBank(address, false);
		// data is the id being viewed: a GVRAM address reads as main RAM unless bank 8 itself is
		// asked for.
		return bank == 8 && data != 8 ? 3 : bank;
	}

	String getBankName(final int extId) {
		switch (extId) {
			case 7:	return "R_II:N80-BASIC";
			case 8:	return "GVRAM";
			default:	return super.getBankName(extId);
		}
	}

	//#==========================================================
	//# Bank Extract/Fill
	//#----------------------------------------------------------
	//# offset is the CPU address; the ROM ids read the bank itself, not the current map
	//#^^^^^^^^^^^^^^^^^^^^
	public int[] readBank(final String loc, final int bankId, final int offset, final int length) {
		int[] dst;
		switch (bankId) {
			case 0x04:	//# [R_80]
				if ((dst=allocWindow(0x0000, 0x5FFF, offset, length)) == null)	return null;
				System.arraycopy(romBanks[0], offset, dst, 0, dst.length);
				break;
			case 0x05:	//# [USR0]
			case 0x07:	//# [R4II]
				if ((dst=allocWindow(0x6000, 0x7FFF, offset, length)) == null)	return null;
				System.arraycopy(romBanks[bankId==7 ? 1 : 0], offset, dst, 0, dst.length);
				break;
			case 0x08:	//# GVRAM
				if ((dst=allocWindow(0x8000, 0xBFFF, offset, length)) == null)	return null;
				// The CPU address minus 0x8000 indexes GVRAM, so offset 0x8010 reads gvram[0x10].
				System.arraycopy(gvram, offset-0x8000, dst, 0, dst.length);
				break;
			default:
				return super.readBank(loc, bankId, offset, length);
		}
		MemoryBus.setLabel(loc, getBankName(bankId));
		return dst;
	}

	int fillBank(final int[] dst, final int extId) {
		switch (extId) {
			case 0x04:	//# N-BASIC
				System.arraycopy(romBanks[0], 0, dst, 0, dst.length);
				return 0;
			case 0x05:	//# User0
			case 0x07:	//# N80-BASIC
				// Both ROMs sit at 6000 in their 32K arrays; the returned base keeps the view on
				// CPU addresses.
				System.arraycopy(romBanks[extId==7 ? 1 : 0], 0x6000, dst, 0, dst.length);
				return 0x6000;
			case 0x08:	//# GVRAM
				System.arraycopy(gvram, 0, dst, 0, dst.length);
				return 0x8000;
			default:
				return super.fillBank(dst, extId);
		}
	}

	int copyView(final int[] dst, final boolean w) {
		super.copyView(dst, w);
		// This overlays the open window on the view that super copied, at 8000-BFFF.
		if (gvramWindow)
			System.arraycopy(gvram, 0, dst, 0x8000, 0x4000);
		return 0;
	}

	//# offset is the index into the bank as fillBank gave it
	boolean writeBank(final int extId, final int[] src, final int offset, final int length) {
		switch (extId) {
			case 0x04:	//# N-BASIC lives in both banks
				System.arraycopy(src, offset, romBanks[0], offset, length);
				// R_80 is held in both arrays; writing only one would show old bytes after a bank
				// switch.
				System.arraycopy(src, offset, romBanks[1], offset, length);
				return false;
			case 0x05:	//# User0
			case 0x07:	//# N80-BASIC
				// offset counts from the bank's base (see fillBank), so 0x6000 is added back.
				System.arraycopy(src, offset, romBanks[extId==7 ? 1 : 0], 0x6000+offset, length);
				return false;
			case 0x08:	//# GVRAM
				System.arraycopy(src, offset, gvram, offset, length);
				display.refresh();
				return false;
			default:
				return super.writeBank(extId, src, offset, length);
		}
	}

	void copyOut(final int[] src, int offset, int length, final boolean w) {
		int copied;
		if (offset < 0x8000) {
			final boolean redirect = w ? writeRedirect : readRedirect;
			// Without redirection the 0000-7FFF part is written into the ROM array in view.
			final int[] dst = redirect ? w ? writeView : readView : romView;
			// copied is the part below the limit; the rest goes on to the next region at the same
			// CPU address.
			copied = copyClipped(src, offset, 0x8000, dst, offset, length);
			//# R_80 is held by both banks: keep them the same
			if (!redirect)
				copyClipped(src, offset, 0x6000, romBanks[romView == romBanks[0] ? 1 : 0], offset, length);
			if ((length-=copied) == 0)	return;
			offset += copied;
		}
		if (offset < 0xC000  &&  gvramWindow) {
			copied = copyClipped(src, offset, 0xC000, gvram, offset-0x8000, length);
			display.refresh();
			if ((length-=copied) == 0)	return;
			offset += copied;
		}
		System.arraycopy(src, offset, mainRam, offset, length);
	}

	//#==========================================================
	//# Memory Access
	//#----------------------------------------------------------
	//# The GVRAM window is charged by the renderer's step count
	//#^^^^^^^^^^^^^^^^^^^^
	protected int readDirect(final int address) {
		if (gvramWindow  &&  address >= 0x8000  &&  address < 0xC000) {
			// Each window access adds the renderer's step count as wait cycles.
			waitCycles += display.takeStep();
			// Inside 8000-BFFF, address & 0x3FFF equals address - 0x8000.
			return gvram[address & 0x3FFF];
		}
		return super.readDirect(address);
	}
	protected int read(final int address) {
		if (gvramWindow  &&  address >= 0x8000  &&  address < 0xC000) {
			waitCycles += display.takeStep();
			return gvram[address & 0x3FFF];
		}
		return super.read(address);
	}
	protected void write(final int address, final int data) {
		if (gvramWindow  &&  address >= 0x8000  &&  address < 0xC000) {
			final int off = address & 0x3FFF;
			waitCycles += display.markAndStep(off);
			gvram[off] = data;
			return;
		}
		super.write(address, data);
	}
}

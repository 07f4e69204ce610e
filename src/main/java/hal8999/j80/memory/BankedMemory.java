/*
 * Emulates the main CPU's 64K address space. 8000-FFFF always goes to main RAM. 0000-7FFF reads
 * from a 32K ROM image unless a redirect flag sends the access to main RAM or to a selected 32K
 * external RAM bank. The constructor derives a 256-entry bank map from the packed pool value, then
 * loads ROMs, sets wait states and resets. setPortBits and selectBank together keep
 * readView/writeView and the redirect flags in step; read, write and readDirect consult them on
 * each access and add cycles to waitCycles until takeWaitCycles drains them.
 */
package hal8999.j80.memory;

import hal8999.bitio.BusAccess;
import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.render.CrtController;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

//#******************************************************
//# 基本メモリ＋外部RAMエミュレート
//#******************************************************
//#  0000-7FFF  ROM または 外部RAM/メインRAMのビュー
//#  8000-FFFF  メインRAM
//#^^^^^^^^^^^^^^^^^^^^
public class BankedMemory extends BusAccess {
	//#==========================================================
	//# Ports
	public int[] romView;	//# Memory-mapped-ROM
	/**
	 * The caller's 64K array, indexed directly by CPU address; it is also the low-half view
	 * whenever no external bank applies.
	 */
	int[] mainRam;

	/**
	 * When true, forces both redirect flags on regardless of port bits 0 and 4; reset clears it.
	 */
	boolean ioOverride;
	/**
	 * Updated only while no external bank is selected; see setPortBits.
	 */
	public int portLatch;		//# 外部RAMも含むコントロールラッチ
	boolean readExt;			//# 外部RAMから読み出し
	boolean writeExt;			//# 外部RAMに書き出し
	int[][] extBanks;
	int[] readView;
	int[] writeView;
	/**
	 * Holds the bankIdMap value of the selected id, so main-card banks read back with the top
	 * nibble set, or 0xFF when the id maps to nothing.
	 */
	public int bankSelect;		//# 現在の外部ビットバンク(0-0xff)
	int extBank;				//# 外部RAMバンク番号 (-1=なし)

	//#==========================================================
	//# Parts
	private int[] extMirror_;	//# bankId->実バンクID (ミラー検出用)
	/**
	 * These tables and extMirror_ are indexed by the 8-bit bank select value and hold -1 for
	 * unmapped ids; extMirror_ gives the canonical id whose storage an id shares.
	 */
	int[] bankIdMap;			//# bankId->選択値対応表
	int[] extIndexMap;			//# bankId->extBank対応表(Read/Write)

	/**
	 * Checked on each low-half access: when false, reads come from romView and writes to 0000-7FFF
	 * are dropped.
	 */
	boolean readRedirect;		//# 外部RAM読み出し有効
	boolean writeRedirect;		//# 外部RAM書き込み有効
	/**
	 * Extra cycles per access set by setWaitStates: readDirect charges waitBase, ROM reads and
	 * addAccessCycles below 0x8000 charge waitData, and waitFetch only seeds the other two.
	 */
	int waitBase;
	int waitFetch;
	int waitData;
	/**
	 * Summed by every bus method; takeWaitCycles returns and zeroes it.
	 */
	int waitCycles;

	//#==========================================================
	//# CPU Timing
	//#^^^^^^^^^^^^^^^^^^^^
	private CrtController clock;

	public int[] regionSizes;

	//#==========================================================
	//# Constructor
	//#==========================================================
	public BankedMemory(final Config config, final int[] ram0000, final CrtController clock) {
		// The package constructor builds the bank tables; config.exROM is the packed pool value
		// whose nibbles enable main-card and PIO banks.
		this(ram0000, config.exROM, clock);
		//# ROMを読み込む
		romView = new int[0x8000];
		// The ROM image covers only 0000-7FFF: 0000-5FFF and 6000-7FFF come from the first two ROM
		// entries.
		loadRoms(config, romView);

		setWaitStates(config.modeMask);
		// Runs after romView and the wait values exist; a hard reset fills RAM and selects bank 0
		// with redirection off.
		reset(0x0000, true);
		regionSizes = new int[] {0x6000, 0x8000, 0x10000};
	}

	BankedMemory(final int[] ram0000, final int ramBankPool, final CrtController clock) {
		this.mainRam = ram0000;
		this.clock = clock;
		//#
		//# 外部RAM領域の使用状態を分析する
		//#
		extMirror_ = new int[0x100];
		bankIdMap = new int[0x100];
		extIndexMap = new int[0x100];
		// Bits 0-3 enable main-card groups, bits 4-7 and 8-11 the two PIO groups; each set bit of
		// a group enables one column of ids.
		int main = ramBankPool & 0xF;
		int pio0 = ramBankPool >>> 4 & 0xF;
		int pio1 = ramBankPool >>> 8 & 0xF;
		//# 衝突時はPIOを優先とする
		if (pio0 != 0)	main &= 0xC;
		if (pio1 != 0)	main &= 0x3;

		int bank = 0;
		for (int id=0; id<0x100; id++) {
			int tag;
			// Bit 3 of the id picks the PIO group, and bits 6-7 pick which group bit must be set;
			// e.g. with pio0=1, ids 00-07, 10-17, 20-27 and 30-37 each get their own bank, 32 in
			// all.
			if ((id & 0x08) == 0x08)	tag = pio1;
			else						tag = pio0;
			//# PIO
			if (tag != 0  &&  (tag >>> (id>>>6) & 1) == 1) {
				extMirror_[id] = id;
				bankIdMap[id] = id;
				extIndexMap[id] = bank++;
				continue;
			}
			// Main-card ids test group bit (id>>>2)&3 and share storage with id&0x0F; e.g. with
			// pool 0x001, ids 00-03 get banks 0-3, and id 13 reuses bank 3 with select value F3.
			if (main != 0  &&  (main >>> ((id>>>2)&3) & 1) == 1) {
				extMirror_[id] = id & 0x0F;
				bankIdMap[id] = id | 0xF0;	//# 上位4ビットを1にする
				// Ids 00-0F come first in the loop, so their index already exists when a higher
				// mirror copies it.
				extIndexMap[id] = id > 0x0F ? extIndexMap[id&0x0F] : bank++;
				continue;
			}
			extMirror_[id] = bankIdMap[id] = extIndexMap[id] = -1;
		}

		// Allocates one 32K array per distinct bank; with no banks extBanks stays null, which
		// other methods test for.
		if (bank > 0) {
			extBanks = new int[bank][];
			for (int i=0; i<bank; i++)
				extBanks[i] = new int[0x8000];

			//# Infoを表示する
			if (main != 0) {
				// Each main group bit adds 4 banks of 32K, so one bit logs 128KB; each PIO bit
				// adds 32 banks, logged as 1024KB.
				int v = 0;
				for (int i=0; i<4; i++)
					v += 4 * (main >>> i & 1);
				Log.info("ExtRAM", "PC-8801-02N     : "+Log.formatDec(v<<5, 4)+"KB ("+Log.formatDec(v, 3)+"bank)");
			}
			if (pio0 != 0) {
				int v = 0;
				for (int i=0; i<4; i++)
					v += 32 * (pio0 >>> i & 1);
				Log.info("ExtRAM", "PIO-8234(CS1=0) : "+v*0x20+"KB ("+Log.formatDec(v, 3)+"bank)");
			}
			if (pio1 != 0) {
				int v = 0;
				for (int i=0; i<4; i++)
					v += 32 * (pio1 >>> i & 1);
				Log.info("ExtRAM", "PIO-8234(CS1=1) : "+v*0x20+"KB ("+Log.formatDec(v, 3)+"bank)");
			}
			//# TOTAL line
			Log.info("ExtRAM", "          TOTAL : "+Log.formatDec(bank<<5, 4)+"KB ("+Log.formatDec(bank, 3)+"bank)");
			//# バンク対応表を表示
			printBankMap();
		}
	}

	/**
	 * Prints extIndexMap as a 16-row hex grid, one row per high nibble, split into ids with bit 3
	 * clear and set, with -- for unmapped ids.
	 */
	private void printBankMap() {
		if (extBanks == null)	return;
		Log.println("    |          CS1=0          |          CS1=1          ");
		Log.println("bank| +0 +1 +2 +3 +4 +5 +6 +7 | +8 +9 +A +B +C +D +E +F ");
		Log.println("----+-------------------------+-------------------------");
		for (int bank=0; bank<0x100; bank+=0x10) {
			Log.print(" "+Log.formatHex(bank, 1));
			for (int i=bank; i<bank+0x10; i+=8) {
				Log.print(" |");
				for (int id=i; id<i+8; id++)
					if (extIndexMap[id] == -1)
						Log.print(" --");
					else
						Log.print(" "+Log.formatHex(extIndexMap[id], 1));
			}
			Log.print("\n");
		}
	}

	//#==========================================================
	//# ROM読み出し
	//#==========================================================
	static void loadRoms(final Config config, final int[] romView) {
		loadRomRange("BIOS[R_80]", romView, 0x0000, 0x6000, config.romNames[0], config.romSizes[0]);
		loadRomRange("BIOS[USR0]", romView, 0x6000, 0x2000, config.romNames[1], config.romSizes[1]);
	}

	//#==========================================================
	//# ① Reset -- ポートラッチのリセット
	//#==========================================================
	public void reset(final int speedEmu, final boolean hard) {
		//# ◇RAMオールクリア
		if (hard) {
			// Fills RAM with alternating 64-byte runs starting with 0xFF: 0000-003F get 0xFF,
			// 0040-007F get 0x00, and so on, as v flips after each run.
			int v = 0xFF;
			for (int addr=0; addr<0x10000; v^=0xFF) {
				final int a = addr + 0x40;
				for (; addr<a; addr++)
					mainRam[addr] = v;
			}
			clearExtBanks();
		}

		ioOverride = false;
		// Port bits go first so readExt/writeExt are clear before selectBank picks the views from
		// them.
		setPortBits(0x00);
		selectBank(0x00);
		waitCycles = 0;
	}

	//# 外部RAMクリア
	final void clearExtBanks() {
		// reset calls this only on a hard reset, so a soft reset keeps the external banks'
		// contents.
		if (extBanks != null) {
			for (int i=0; i<extBanks.length; i++) {
				final int[] bank = extBanks[i];
				for (int ix=0x0000; ix<0x8000; ix++)
					bank[ix] = 0x00;
			}
		}
	}

	public void onPowerOn() {
	}
	public void onPortWrite(int port) {
	}

	//#----------------------------------------------------------
	//# Set Wait States
	//#^^^^^^^^^^^^^^^^^^^^
	public void setWaitStates(final int mode) {
		// Bit 6 of the mode means no wait; otherwise 0x40 extra cycles, and all three wait values
		// take the same figure.
		waitFetch = (mode & 0x40) == 0x40 ? 0 : 0x40;
		waitBase = waitFetch;
		waitData = waitBase;
	}

	//#==========================================================
	//# Port Control
	//#----------------------------------------------------------
	//#  bit0  外部RAMから読み出し
	//#  bit4  外部RAMに書き込み
	//#^^^^^^^^^^^^^^^^^^^^
	public void setPortBits(final int b0) {
		//# ◇外部バンク選択中
		if (extBank >= 0) {
			// With a bank selected, bit 0 and bit 4 route reads and writes of 0000-7FFF to it;
			// portLatch is left unchanged on this path.
			readView = (readExt = (b0 & 0x01) == 0x01)  ?  extBanks[extBank]  :  mainRam;
			writeView = (writeExt = (b0 & 0x10) == 0x10)  ?  extBanks[extBank]  :  mainRam;
			readRedirect = ioOverride || readExt;
			writeRedirect = ioOverride || writeExt;
			return;
		}
		//# ◇外部バンク未選択
		//# ラッチ値は bit0,4 を反転し、それ以外のビットを1とする
		portLatch = b0 ^ 0x11 | 0xEE;
		readExt = (b0 & 0x01) != 0;
		writeExt = (b0 & 0x10) != 0;
		readView = writeView = mainRam;
		readRedirect = ioOverride || readExt;
		writeRedirect = ioOverride || writeExt;
	}

	//#==========================================================
	//# Bank Switch
	//#==========================================================
	public void selectBank(final int b) {
		int id;
		// b must be 0-255. A mapped id keeps readExt/writeExt and only swaps the views to the new
		// bank, leaving the redirect flags as they were.
		if ( (id=bankIdMap[b])>=0 )	{
			extBank = extIndexMap[b];
			bankSelect = id;
			readView = readExt ? extBanks[extBank] : mainRam;
			writeView = writeExt ? extBanks[extBank] : mainRam;
		} else {
			// An unmapped id points both views at main RAM, as setPortBits does when no bank is
			// selected.
			extBank = -1;
			bankSelect = 0xff;
			readView = writeView = mainRam;
			readRedirect = ioOverride || readExt;
		}
	}

	//#==========================================================
	//# Bank List
	//#==========================================================
	public int[][] describeBanks() {
		// Rows are {id, size, count}, lined up by index with getBankNames; the extended row counts
		// one entry per external bank, addressed as 256+n.
		final int extCount = extBanks==null ? 0 : extBanks.length;
		return new int[][] {
			{ 0, 0x10000, 1 },
			{ 1, 0x10000, 1 },
			{ 2, 0x08000, 0 },
			{ 3, 0x10000, 1 },			//# Main
			{ 256, 0x08000, extCount },	//# Extend
			{ 4, 0x06000, 1 },			//# [R_80]
			{ 5, 0x02000, 1 },			//# [USR0]
		};
	}
	public String[] getBankNames() {
		return new String[] {
			"Main : Current Map (Read)",
			"Main : Current Map (Write)",
			"Disk : Current Map",
			"MAIN : 64K RAM",
			"MAIN : Ext.RAM",
			"MAIN : [R_80] N-BASIC ROM",
			"MAIN : [USR0] User ROM",
		};
	}

	public int resolveReadBank(final int address, final int data) {
		return resolveBank(address, false);
	}

	/**
	 * Returns the describeBanks id that owns an address for a read (w false) or a write: 3 main
	 * RAM, 4 or 5 ROM, 256+n external bank n. E.g. reading 0x7000 with no redirect gives 5; with
	 * readRedirect on and no bank selected it gives 3.
	 */
	public int resolveBank(final int addr, final boolean w) {
		if (addr < 0x8000) {
			//# ◇外部RAM/メインRAMビュー
			//# (3=メインRAM, 256+n=外部RAM)
			//#--------------------
			if (w  &&  writeRedirect)
				return extBank >= 0 && writeExt ? 256+extBank : 3;
			if (!w  &&  readRedirect)
				return extBank >= 0 && readExt ? 256+extBank : 3;

			//# ◇ROM
			//#--------------------
			if (addr < 0x6000)
				return 4;  //# R_80
			return 5;  //# USR0
		}
		return 3; //# 8000-FFFF
	}
	/**
	 * Returns null for ids outside 3-5 and 256-511.
	 */
	String getBankName(final int extId) {
		switch (extId) {
			case 3:	return "64K MAIN RAM";
			case 4:	return "R_80:N-BASIC";
			case 5:	return "USR0:UserROM";
			default:
				if (extId>=256 && extId<512)	return "ExRAM:0x"+Log.formatHex(extId-256, 1);
				else							return null;
		}
	}
	//#==========================================================
	//# Bank Extract/Fill
	//#^^^^^^^^^^^^^^^^^^^^
	public int[] readBank(final String loc, final int bankId, final int offset, final int length) {
		// offset is an address inside the bounds passed to allocWindow; for USR0 it is still an
		// absolute romView index in 6000-7FFF. The label is set only after a copy succeeds.
		int[] dst;
		switch (bankId) {
			case 0x03:	//# 64K MAIN RAM
				if ((dst=allocWindow(0x0000, 0xFFFF, offset, length)) == null)	return null;
				System.arraycopy(mainRam, offset, dst, 0, dst.length);
				break;
			case 0x04:	//# [R_80]
				if ((dst=allocWindow(0x0000, 0x5FFF, offset, length)) == null)	return null;
				System.arraycopy(romView, offset, dst, 0, dst.length);
				break;
			case 0x05:	//# [USR0]
				if ((dst=allocWindow(0x6000, 0x7FFF, offset, length)) == null)	return null;
				System.arraycopy(romView, offset, dst, 0, dst.length);
				break;
			default:
				if (bankId>=256 && bankId<512) {
					final int b = bankId-256;
					if (extBanks==null || b>=extBanks.length)	return null;
					if ((dst=allocWindow(0x0000, 0x7FFF, offset, length)) == null)	return null;
					System.arraycopy(extBanks[b], offset, dst, 0, dst.length);
				} else {
					return null;
				}
				break;
		}

		MemoryBus.setLabel(loc, getBankName(bankId));
		return dst;
	}
	//#==========================================================
	//# Fill/Get
	//#^^^^^^^^^^^^^^^^^^^^
	int fillBank(final int[] dst, final int extId) {
		switch (extId) {
			case 0x00:	//# Current Bank Status(Read)
			case 0x01:	//# Current Bank Status(Write)
				return copyView(dst, extId==1);
			case 0x03:  //# Main RAM(64KB)
				System.arraycopy(mainRam, 0, dst, 0, dst.length);
				return 0;
			case 0x04:	//# N-BASIC
				System.arraycopy(romView, 0, dst, 0, dst.length);
				return 0;
			case 0x05:	//# User0
				System.arraycopy(romView, 0x6000, dst, 0, dst.length);
				return 0x6000;
			default:
				if (extId >= 256  &&  extId < 512) {
					System.arraycopy(extBanks[extId - 256], 0, dst, 0, dst.length);
					return 0;
				} else {
					Arrays.fill(dst, 0xA5);
					return 0;
				}
		}
	}

	/**
	 * Builds the 64K image the CPU sees for reads or writes: low half from the redirect view or
	 * romView, high half from main RAM, so dst must hold 0x10000 entries.
	 */
	int copyView(final int[] dst, final boolean w) {
		final int[] src = w ? writeRedirect ? writeView : romView : readRedirect ? readView : romView;
		System.arraycopy(src, 0, dst, 0, 0x8000);
		System.arraycopy(mainRam, 0x8000, dst, 0x8000, 0x8000);
		return 0;
	}
	//#==========================================================
	//# Main RAM write (non mask)
	//#^^^^^^^^^^^^^^^^^^^^
	boolean writeBank(final int extId, final int[] src, final int offset, final int length) {
		// Every path returns false. Ids 0 and 1 write through the current map; the others write at
		// offset into the bank itself, with USR0 shifted by 0x6000.
		switch (extId) {
			case 0x00:	//# Visible Bank(Read)
			case 0x01:	//# Visible Bank(Write)
				copyOut(src, offset, length, extId==1);
				return false;
			case 0x03:  //# Main RAM(64KB)
				System.arraycopy(src, offset, mainRam, offset, length);
				return false;
			case 0x04:	//# N-BASIC
				System.arraycopy(src, offset, romView, offset, length);
				return false;
			case 0x05:	//# User0
				System.arraycopy(src, offset, romView, 0x6000+offset, length);
				return false;
			default:
				if (extId >= 256  &&  extId < 512) {
					System.arraycopy(src, offset, extBanks[extId - 256], offset, length);
				}
				return false;
		}
	}

	//# Just Copy
	void copyOut(final int[] src, int offset, int length, final boolean w) {
		int copied;
		// Example: offset 0x7F00 and length 0x200 send 0x100 entries to the low view, then the
		// other 0x100 to main RAM from 0x8000. The low view is romView when the matching redirect
		// flag is off.
		if (offset < 0x8000) {
			final int[] dst = w ? writeRedirect ? writeView : romView : readRedirect ? readView : romView;
			copied = copyClipped(src, offset, 0x8000, dst, offset, length);
			if ((length-=copied) == 0)	return;
			offset += copied;
		}
		System.arraycopy(src, offset, mainRam, offset, length);
	}
	/**
	 * Copies min(length, sizeLimit-offset) entries and returns that count, or 0 when offset is
	 * already at or past sizeLimit.
	 */
	static int copyClipped(final int[] src, final int offset, final int sizeLimit, final int[] dst, final int dstOffset, final int length)	{
		final int maxCopied = sizeLimit - offset;
		if (maxCopied <= 0)
			return 0;
		final int copied = (offset + length > sizeLimit) ? maxCopied : length;
		System.arraycopy(src, offset, dst, dstOffset, copied);
		return copied;
	}

	//#==========================================================
	//# Memory Image Save
	//#^^^^^^^^^^^^^^^^^^^^
	public File saveMainRam(final File file) {
		File f;
		// When the resolved target is a directory, nothing is written and the directory is
		// returned; each int is written as one byte, its low 8 bits.
		if ( (f=Log.outputFile("MainRAM", file)).isDirectory() )
			return f;
		Log.prepareWrite("MainRAM", f);

		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(f, false));
			for (int addr=0; addr<mainRam.length; addr++)
				output.write(mainRam[addr]);
		} catch (IOException e){
			// An IO error is logged, and the file is still returned.
			Log.error("MainRAM", e);
		} finally {
			if (output != null)
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					Log.warn("MainRAM", e);
				}
		}
		return f;
	}

	//#==========================================================
	//# ファイル名 (そのまま返す)
	//#==========================================================
	public File selectFile(final int mode, final File file)  { return file; }
	public File resolveFile(final File file) { return file; }
	//#==========================================================
	//# RAM+CPU ステート読み込み
	//#----------------------------------------------------------
	//# 8000-FF3F をそのまま読み込み、FF3E-FF3F を PC として返す
	//#^^^^^^^^^^^^^^^^^^^^
	public final int loadState(final File file) {
		File f;
		// Returns -1 when the target is a directory or reading fails.
		if ( (f=Log.inputFile("RAM+CPU", file)).isDirectory() )
			return -1;
		Log.prepareRead("RAM+CPU", f);
		BufferedInputStream input = null;

		int cpuPc = -1;
		try {
			input = new BufferedInputStream(new FileInputStream(f));
			cpuPc = readState(input);
		} catch (IOException e) {
			Log.error("RAM+CPU", e);
		} finally {
			if (input != null)	try { input.close(); } catch (IOException e) { Log.warn("RAM+CPU", e); }
		}
		return cpuPc;
	}

	int readState(final BufferedInputStream is) throws IOException {
		// Reads 0x7F40 bytes into 8000-FF3F, the layout writeState produces; the last two bytes
		// form the PC, low byte first.
		for (int addr=0x8000; addr<0xFF40; addr++)
			mainRam[addr] = is.read();
		//# PC
		return mainRam[0xFF3E] | mainRam[0xFF3F]<<8;
	}
	//#==========================================================
	//# RAM+CPU ステート保存
	//#----------------------------------------------------------
	//# 8000-FF3C の後に C9h と PC(下位,上位) を書き出す
	//#^^^^^^^^^^^^^^^^^^^^
	public final File saveState(final File file, final int cpuPc) {
		File f;
		if ( (f=Log.outputFile("RAM+CPU", file)).isDirectory() )
			return f;
		Log.prepareWrite("RAM+CPU", f);
		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(f, false));
			writeState(output, cpuPc);
		} catch (IOException e) {
			Log.error("RAM+CPU", e);
		} finally {
			if (output != null)
				try {
					output.flush();
					output.close();
				} catch (IOException e) {
					Log.warn("RAM+CPU", e);
				}
		}
		return f;
	}

	void writeState(final BufferedOutputStream os, final int cpuPc) throws IOException {
		// Writes 8000-FF3C (0x7F3D bytes), then C9 in the place of FF3D and the PC at FF3E-FF3F,
		// 0x7F40 bytes in all.
		for (int addr=0x8000; addr<0xFF3D; addr++)
			os.write(mainRam[addr]);
		os.write(0xC9);
		os.write(cpuPc & 0xff);
		os.write(cpuPc >>> 8 & 0xff);
	}

	//#==========================================================
	//# Extra RAM Load
	//#^^^^^^^^^^^^^^^^^^^^
	public final File loadExtRam(final File file) {
		if (extBanks == null)	return file;
		File f;
		if ( (f=Log.inputFile("Ext.RAM", file)).isDirectory() )
			return f;
		Log.prepareRead("Ext.RAM", f);

		BufferedInputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(f));
			//# HEADER
			boolean[] s = new boolean[0x100];
			// The header is 32 bytes with one bit per bank id, low bit first: bit b of byte i/8
			// flags id i+b.
			for (int i=0; i<0x100; i+=8) {
				for (int v=is.read(), b=0; b<8; b++, v>>>=1) {
					s[i+b] = (v&1) == 1;
				}
			}
			//# データ選択読み出し
			for (int b=0; b<0x100; b++) {
				if (s[b] == false)	continue;
				//# extMirror_と一致しなければフルスキップ
				if (extMirror_[b] != b) {
					if (extMirror_[b] == -1)	Log.debug("Ext.RAM", "Skip Blank Bank (0x"+Log.formatHex(b, 1)+")");
					else						Log.debug("Ext.RAM", "Skip Mirror Bank (0x"+Log.formatHex(b, 1)+")");
					for (int a=0; a<0x8000; a++)
						is.read();
					continue;
				}
				int x = extIndexMap[b];
				final int[] bank = extBanks[x];
				for (int a=0; a<0x8000; a++)
					bank[a] = is.read();
			}
		} catch (IOException e) {
			Log.error("Ext.RAM", e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					Log.warn("Ext.RAM", e);
				}
		}
		return f;
	}

	//#==========================================================
	//# Extra RAM Save
	//#^^^^^^^^^^^^^^^^^^^^
	public final File saveExtRam(final File file) {
		if (extBanks == null)	return file;
		File f;
		if ( (f=Log.outputFile("Ext.RAM", file)).isDirectory() )
			return f;
		Log.prepareWrite("Ext.RAM", f);
		BufferedOutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(f, false));
			//# HEADER
			for (int i=0; i<0x100; i+=8) {
				int b = 0;
				for (int j=7; j>=0; j--) {
					final int x = i + j;
					b <<= 1;
					if (extMirror_[x] == x)	b |= 1;
				}
				os.write(b);
			}
			// Only canonical ids get a 32K block, written in id order, which is the order
			// loadExtRam reads them.
			for (int b=0; b<0x100; b++) {
				if (extMirror_[b] != b)	continue;
				int x = extIndexMap[b];
				final int[] bank = extBanks[x];
				for (int a=0; a<0x8000; a++)
					os.write(bank[a]);
			}
		} catch (IOException e) {
			Log.error("Ext.RAM", e);
		} finally {
			if (os != null)
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					Log.warn("Ext.RAM", e);
				}
		}
		return f;
	}

	//#==========================================================
	//# Memory Access
	//#==========================================================
	public final void addBusCycle() {
		waitCycles += clock.takeLineCycles();
	}
	public final void addAccessCycles(final int address) {
		// Addresses below 0x8000 pay waitData on top of the line cycles.
		waitCycles += address<0x8000 ? waitData + clock.takeLineCycles() : clock.takeLineCycles();
	}
	public final void addIoCycle() {
		waitCycles += clock.takeLineCycles();
	}
	protected int readDirect(final int address) {
		waitCycles += waitBase + clock.takeLineCycles();
		// Charges waitBase at any address, unlike read, which charges waitData only for ROM reads.
		return address<0x8000 ? readRedirect ? readView[address] : romView[address] : mainRam[address];
	}
	protected int read(final int a) {
		if (a < 0x8000) {
			if (readRedirect) {
				// Redirected low reads cost only the line cycles.
				waitCycles += + clock.takeLineCycles();
				return readView[a];
			} else {
				waitCycles += waitData + clock.takeLineCycles();
				return romView[a];
			}
		} else {
			waitCycles += clock.takeLineCycles();
			return mainRam[a];
		}
	}
	protected void write(final int a, final int data) {
		waitCycles += clock.takeLineCycles();
		if (a < 0x8000) {
			// With no redirect the low half is ROM, so the write is dropped.
			if (writeRedirect)
				writeView[a] = data;
			return;
		}

		//# ◇RAM -- 8000-FFFF
		mainRam[a] = data;
	}
	@Override
	protected final void flushPending() {
		waitCycles += clock.takeLineCycles();
	}

	@Override
	protected final void lockBus() {
		waitCycles += clock.takeLineCycles();
	}

	@Override
	protected final void releaseBus() {
		// Charges the clock's double-line count rather than the single one.
		waitCycles += clock.takeDoubleLineCycles();
	}

	/**
	 * Returns the cycles summed since the last call and zeroes the counter.
	 */
	public final int takeWaitCycles() {
		final int cycles = waitCycles;
		waitCycles = 0;
		return cycles;
	}
}

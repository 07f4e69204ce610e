/*
 * Models a bank-switched 64K CPU address space. 0x0000-0x7FFF shows ROM pages or redirected RAM
 * views, and an optional window at 0x8000-0x83FF reads main RAM at userRomOffset. 0xC000-0xFFFF
 * can show a dictionary ROM bank, one graphics VRAM plane, packed three-lane ALU access, or main
 * RAM whose top 0xF000-0xFFFF may come from a separate text VRAM. Port setters only change flags,
 * masks and array references, and read, readDirect and write consult these on every access while
 * adding wait cycles from the cpuType wait tables plus LCD cycles. reset maps the boot ROM over
 * the normal ROM pages and stores those pages, and onPowerOn puts them back. The debugger methods
 * map addresses to bank numbers and copy bank contents out and back in.
 */
package hal8999.j80.memory;

import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.render.ColorLcd;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BankedMemory3 extends BankedMemory2 {
	/**
	 * Holds one starting byte per 256-byte page for the boot-ROM fill in reset. Entries 0x00-0xFF
	 * cover main RAM pages, and 0x100-0x10F cover text VRAM pages 0xF0-0xFF through (i >>> 8) +
	 * 0x10, so the table needs 272 entries. Its values are 0x00 or 0xFF, so each XOR with 0xff
	 * simply swaps between them.
	 */
	private static final int[] FILL_PATTERN = { 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
			0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00,
			0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
			0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF,
			0x00, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
			0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF,
			0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF,
			0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF,
			0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF,
			0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0xFF, 0x00,
			0xFF, 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00,
			0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF,
			0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00,
			0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
			0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF,
			0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0xFF, 0x00, 0xFF, 0x00, 0xFF, 0x00 };
	private ColorLcd lcd;

	/**
	 * Always one of ROM_SLOTS, picked by the low two bits of setControlPort. It indexes extPages
	 * for 0x6000-0x7FFF only when mapMode is 2 and bankIndex is 1.
	 */
	private int romSlot;
	/**
	 * Indices into extPages. The constructor fills slots 0x0A-0x0C, and resolveBank reports them
	 * as banks 28-30.
	 */
	private static final int[] ROM_SLOTS = { 0x02, 0x0A, 0x0B, 0x0C };
	/**
	 * Low seven bits of the last setControlPort value; bit 7 is dropped.
	 */
	private int controlBits;
	/**
	 * Set from control bit 0x40. While set, setPlaneSelect is ignored and 0xC000-0xFFFF uses
	 * packed ALU access to gvram when textVramEnabled is true, or falls through to main RAM when
	 * it is false.
	 */
	private boolean highAddressMode;
	/**
	 * Bit 0x80 of setColorMode. It only has an effect while highAddressMode is set.
	 */
	private boolean textVramEnabled;
	/**
	 * Bits 0x30 of setColorMode, which select one of the four ALU write operations in write.
	 */
	private int attrMode;
	/**
	 * Each of the four colorMask fields is a union of 24-bit lane masks 0xff0000, 0x00ff00 and
	 * 0x0000ff. setColorMasks puts each lane into exactly one of them.
	 */
	private int colorMaskAnd;
	private int colorMaskOr;
	private int colorMaskXor;
	private int colorMaskKeep;
	/**
	 * Lanes whose select bit in setColorMode is clear; ALU reads invert those lanes before
	 * combining.
	 */
	private int colorXor;
	/**
	 * Packed 24-bit gvram word captured by the last ALU read. attrMode 0x10, 0x20 and 0x30 writes
	 * store it back.
	 */
	private int latchedWord;

	/**
	 * False only when bits 0xC0000 of the setPortBits2 value equal 0x80000. While false, text VRAM
	 * is never mapped at 0xF000-0xFFFF.
	 */
	private boolean romMapped;
	/**
	 * True when control bit 0x10 is clear. Combined with romMapped, it decides whether mainReadMap
	 * is txtVram.
	 */
	private boolean txtRomSelect;
	/**
	 * Indexed with full CPU addresses 0xF000-0xFFFF, so the array needs 0x10000 entries even
	 * though only its top 4K is used here.
	 */
	private int[] txtVram;
	/**
	 * Either mainRam or txtVram. It serves 0xF000-0xFFFF for reads and writes, and every path that
	 * changes romMapped or txtRomSelect must reassign it.
	 */
	private int[] mainReadMap;

	/**
	 * Starts at -1 so that the first reset call always differs and runs onPortWrite to set up the
	 * wait fields.
	 */
	private int cpuType = -1;

	/**
	 * True from a reset with a boot ROM until onPowerOn. While true, selectBank2 updates
	 * savedMainMap and savedSubMap instead of romView and romPage.
	 */
	private boolean bootMode;
	/**
	 * bootRom covers 0x0000-0x5FFF and bootRomHigh covers 0x6000-0x7FFF, mirroring the romView and
	 * romPage split.
	 */
	private int[] bootRom;
	private int[] bootRomHigh;
	private int[] savedMainMap;
	private int[] savedSubMap;
	/**
	 * Allocated on the first setBootVram(0) and kept afterwards. It replaces gvram until a nonzero
	 * setBootVram value.
	 */
	private int[] backupVram;
	private int[] mainBankVram;

	/**
	 * Selected dictionary bank times 0x4000, ORed with the low 14 address bits on reads.
	 */
	private int dictOffset;
	private boolean dictEnabled;
	private int[] dictRom;

	public BankedMemory3(Config config, int[][] vram, int[] extRom, ColorLcd lcd) {
		// vram[0] becomes gvram and vram[1] becomes txtVram.
		super(new int[13][0x2000], vram[0], extRom, config.exROM, lcd);
		this.txtVram = vram[1];
		this.lcd = lcd;

		loadRoms(config, romPages, extPages);
		// Starts at 1, so this loop does not load slot 0x02.
		for (int i = 1; i < 4; i++) {
			// Slots 0x0A..0x0C of extPages receive ROM images 19..21. These match the romSlot
			// values used in map mode 2.
			int slot = ROM_SLOTS[i];
			loadRom("BIOS[R4E" + i + "]", extPages[slot], config.romNames[18 + i], config.romSizes[18 + i]);
		}
		
		// Boot ROM
		if (config.romNames.length > 22 && config.romNames[22] != null) {
			// These sizes match the romView and romPage split, 0x6000 plus 0x2000, so swapping
			// them in at reset needs no address translation.
			bootRom = new int[0x0006000];
			bootRomHigh = new int[0x0002000];
			loadImage("BIOS[BOOT]", bootRom, bootRomHigh, config.romNames[22], config.romSizes[22]);
			// Dic.ROM
			if (config.romNames[23] != null) {
				Log.logInfo("BIOS[DICJ]", "Loading...");
				// 0x80000 entries give 32 banks of 0x4000, exactly the range of the five-bit bank
				// number in setDictBank.
				dictRom = new int[0x0080000];
				loadRom("BIOS[DICJ]", dictRom, config.romNames[23], config.romSizes[23]);
			}

			// 元の gvram の参照を保持する（setBootVram で戻すため）。
			mainBankVram = gvram;
		}

		// Runs before reset so that romMapped and waitBase are known when reset picks mainReadMap
		// and the wait states. config.clockSpeed is passed as the cpuType that selects the wait
		// tables.
		setPortBits2(config.modeMask);
		reset(config.clockSpeed, true);

		// bank region boundaries
		regionSizes = new int[] { 0x6000, 0x8000, 0x8400, 0xC000, 0xF000, 0x10000 };
	}

	@Override
	public final void reset(final int cpuType, final boolean withRAM) {
		// Wait fields are only rebuilt when the type changes; updateWaitStates is reached through
		// onPortWrite.
		if (cpuType != this.cpuType) {
			onPortWrite(cpuType);
		}

		if (withRAM) {
			if (bootRom != null) {
				// BOOTROM使用時は RAM をパターンで初期化する
				int wideVal;

				// Each 256-byte page starts with its table value P and alternates in 16-byte runs.
				// The first 64 bytes are P, ~P, P, ~P, the flip at the end of each 64 bytes makes
				// the next block start with ~P, and each new page reloads P from the table.
				for (int i = 0x0000; i < 0x10000;) {
					wideVal = FILL_PATTERN[i >>> 8];
					for (int j = (i + 0x100); i < j;) {
						for (int k = (i + 0x40); i < k;) {
							for (int l = (i + 0x10); i < l; i++) {
								mainRam[i] = wideVal;
							}
							wideVal ^= 0xff;
						}
						wideVal ^= 0xff;
					}
				}
				// The same pattern for text VRAM, using table entries 0x100-0x10F.
				for (int i = 0xF000; i < 0x10000;) {
					wideVal = FILL_PATTERN[(i >>> 8) + 0x10];
					for (int j = (i + 0x100); i < j;) {
						for (int k = (i + 0x40); i < k;) {
							for (int l = (i + 0x10); i < l; i++) {
								txtVram[i] = wideVal;
							}
							wideVal ^= 0xff;
						}
						wideVal ^= 0xff;
					}
				}
			} else {
				// The fill alternates 0x40-byte runs, and the last byte of each 0x80 block is
				// flipped back. Worked from temp 0xFF: 0x0000-0x003F are 0xFF, 0x0040-0x007E are
				// 0x00 and 0x007F is 0xFF; page 0x01 starts with 0x00. Each half of 0x8000 ends
				// after an even number of page flips, so the extra flip at the end makes 0x8000
				// start with 0x00.
				int temp = 0xff;
				for (int i = 0x0000; i < 0x10000;) {
					for (int j = (i + 0x8000); i < j;) {
						for (int k = (i + 0x100); i < k;) {
							for (int l = (i + 0x80); i < l;) {
								for (int m = (i + 0x40); i < m; i++) {
									mainRam[i] = temp;
								}
								temp ^= 0xff;
							}
							mainRam[i-1] ^= 0xff;
						}
						temp ^= 0xff;
					}
					temp ^= 0xff;
				}
				// Alternates 0xAA and 0x55 byte by byte over 0xF000-0xFFFF, and the last byte is
				// then forced to 0xFF.
				temp = 0xAA;
				for (int i = 0xF000; i < 0x10000; i++) {
					txtVram[i] = temp;
					temp ^= 0xff;
				}
				txtVram[0xffff] = 0xff;
			}
			// Clears whichever array gvram refers to at this moment, which is backupVram if
			// setBootVram(0) was the last call.
			for (int i = 0; i < 0x4000; i++) {
				gvram[i] = 0x00;
			}
			clearExtBanks();
		}

		// ports
		mapMode = 1;
		// mapMode and romSlot must be set before selectBank2, because selectBank2 reads both to
		// choose the 0x6000-0x7FFF page.
		romSlot = ROM_SLOTS[0];
		// Bit 2 clear gives bankIndex 1 and bit 1 clear leaves ioOverride off, so the window at
		// 0x8000-0x83FF starts enabled.
		selectBank2(0);
		setPortBits(0x00);
		resetWriteState();
		mapMask = 0xff;
		planeMask = 0xf8;
		planeShift = 0;
		planeClearMask = 0xffffff00;
		gvramEnabled = false;
		textVramEnabled = false;
		controlBits = 0;
		// With controlBits 0, txtRomSelect becomes true and highAddressMode becomes false.
		txtRomSelect = (controlBits & 0x10) == 0;
		highAddressMode = (controlBits & 0x40) == 0x40;
		// cpuType 0 is skipped because its text waits were already set equal to the main-RAM
		// waits.
		if (romMapped) {
			mainReadMap = txtRomSelect ? txtVram : mainRam;
			if (cpuType > 0) {
				updateWaitStatesFor(txtRomSelect);
			}
		} else {
			mainReadMap = mainRam;
		}

		// A second reset without onPowerOn keeps the saved maps, since selectBank2 above already
		// stored the normal pages there while bootMode was true.
		if (bootRom != null) {
			if (!bootMode) {
				savedMainMap = romView;
				savedSubMap = romPage;
			}
			bootMode = true;
			romView = bootRom;
			romPage = bootRomHigh;
		}

		// The dictionary starts disabled at bank 0; setDictEnable is the only way to turn it on.
		dictOffset = 0;
		dictEnabled = false;

		// Any cycles that had built up before the reset are discarded.
		waitCycles = 0;
	}

	@Override
	public final void onPowerOn() {
		// Only a reset with a boot ROM fills the saved maps; without one there is nothing to leave.
		if (!bootMode) return;
		// Restores the pages that the last selectBank2 call chose during boot mode.
		bootMode = false;
		romView = savedMainMap;
		romPage = savedSubMap;
	}

	@Override
	public final void onPortWrite(final int cpuType) {
		// Stores the new type and rebuilds every wait field from it.
		this.cpuType = cpuType;
		updateWaitStates();
	}

	/**
	 * Type 0 derives its waits from waitBase, with fetches at 64 when romMapped is false. Type 1
	 * uses 32 or 64 for main memory and a fixed 96 for VRAM. Every other type has zero main-memory
	 * waits and 96 for VRAM. Types 1 and above give text VRAM its own costs through
	 * updateWaitStatesFor.
	 */
	private void updateWaitStates() {
		if (cpuType == 0) {
			waitData = waitBase;
			waitFetch = romMapped ? waitData : 64;
			waitBase2 = 0;
			waitTextRead = waitData;
			waitTextFetch = waitFetch;
			waitTextWrite = waitBase2;
			waitVramRead = waitData;
			waitVramFetch = waitFetch;
			waitVramWrite = waitBase2;
		} else if (cpuType == 1) {
			waitData = waitBase == 0 ? 32 : 64;
			waitFetch = waitData;
			waitBase2 = waitData;
			updateWaitStatesFor(romMapped && txtRomSelect);
			waitVramRead = 96;
			waitVramFetch = 96;
			waitVramWrite = 96;
		} else {
			waitData = 0;
			waitFetch = 0;
			waitBase2 = 0;
			updateWaitStatesFor(romMapped && txtRomSelect);
			waitVramRead = 96;
			waitVramFetch = 96;
			waitVramWrite = 96;
		}
	}

	/**
	 * When text VRAM is mapped, reads and fetches cost 64 and writes cost 32; otherwise its costs
	 * follow main RAM.
	 */
	private void updateWaitStatesFor(final boolean textVramMapped) {
		if (textVramMapped) {
			waitTextRead = 64;
			waitTextFetch = 64;
			waitTextWrite = 32;
		} else {
			waitTextRead = waitData;
			waitTextFetch = waitData;
			waitTextWrite = waitBase2;
		}
	}

	@Override
	public final void setWaitStates(final int bits) {
		setPortBits2(bits);
		updateWaitStates();
	}

	private void setPortBits2(final int bits) {
		// Bit 0x40 set gives waitBase 0, and clear gives 64.
		waitBase = (bits & 0x40) == 0x40 ? 0 : 64;
		final boolean old = romMapped;
		// For example, 0x80000 makes romMapped false, while 0xC0000 or 0x00000 keep it true.
		romMapped = (bits & 0xC0000) != 0x80000;
		// Wait fields are not touched here. setWaitStates and reset update them after this call.
		if (old != romMapped) {
			mainReadMap = (romMapped && txtRomSelect) ? txtVram : mainRam;
		}
	}

	@Override
	public final void selectBank2(final int v) {
		// In boot mode the choice goes into the saved maps, so the boot ROM stays visible and
		// onPowerOn later restores this selection.
		if (bootMode) {
			// bankIndex is the inverse of bit 2: v = 4 gives 0 and v = 0 gives 1.
			bankIndex = 1 - ((v >>> 2) & 1);
			savedMainMap = romPages[bankIndex];
			if (mapMode == 1) {
				savedSubMap = extPages[bankIndex];
			} else if (mapMode == 2) {
				savedSubMap = extPages[bankIndex == 0 ? 0 : romSlot];
			} else {
				// mapMode 3 to 9 index extPages directly, whatever bankIndex is.
				savedSubMap = extPages[mapMode];
			}
		} else {
			bankIndex = 1 - ((v >>> 2) & 1);
			romView = romPages[bankIndex];
			if (mapMode == 1) {
				romPage = extPages[bankIndex];
			} else if (mapMode == 2) {
				romPage = extPages[bankIndex == 0 ? 0 : romSlot];
			} else {
				romPage = extPages[mapMode];
			}
		}

		// Bit 1 both disables the window and forces readRedirect, whatever portLatch holds.
		ioOverride = (v & 2) == 2;
		windowEnabled = (bankIndex == 1) && !ioOverride;
		readRedirect = ioOverride || ((portLatch & 1) == 0);
	}

	public final void setControlPort(final int v) {
		// The low seven bits of v are stored before any mode logic runs.
		controlBits = v & 0x7f;

		final boolean newAddressMode = (v & 0x40) == 0x40;
		// Entering high address mode disables the plane view and resets planeMask. Leaving it does
		// not re-enable a plane; setPlaneSelect has to be called again.
		if (newAddressMode ^ highAddressMode) {
			highAddressMode = newAddressMode;
			if (highAddressMode) {
				gvramEnabled = false;
				planeMask = 0xf8;
			}
		}

		// v & 3 of 0, 1, 2 or 3 selects slot 0x02, 0x0A, 0x0B or 0x0C.
		romSlot = ROM_SLOTS[v & 3];
		if (mapMode == 2) {
			romPage = extPages[bankIndex == 0 ? 0 : romSlot];
		}
		final boolean old = txtRomSelect;
		txtRomSelect = (v & 0x10) == 0;
		// When romMapped is false, the new txtRomSelect is stored but the mapping stays on
		// mainRam. setPortBits2 applies it later if romMapped changes.
		if (!romMapped || (old == txtRomSelect)) {
			return;
		}
		mainReadMap = (txtRomSelect) ? txtVram : mainRam;
		if (cpuType == 0) {
			return;
		}
		updateWaitStatesFor(txtRomSelect);
	}

	public final void setColorMasks(final int v) {
		int u, r, g, b;
		// Each lane is driven by a two-bit field: 0x44 for 0xff0000, 0x22 for 0x00ff00 and 0x11
		// for 0x0000ff. Both bits clear puts the lane in And, only the low bit puts it in Or, only
		// the high bit puts it in Xor, and both bits put it in Keep. Example: v = 0x41 gives Xor
		// 0xff0000, And 0x00ff00 and Or 0x0000ff.
		u = v & 0x44;
		r = v & 0x22;
		g = v & 0x11;

		b = 0;
		b |= u == 0x00 ? 0xff0000 : 0;
		b |= r == 0x00 ? 0x00ff00 : 0;
		b |= g == 0x00 ? 0x0000ff : 0;
		colorMaskAnd = b;

		b = 0;
		b |= u == 0x04 ? 0xff0000 : 0;
		b |= r == 0x02 ? 0x00ff00 : 0;
		b |= g == 0x01 ? 0x0000ff : 0;
		colorMaskOr = b;

		b = 0;
		b |= u == 0x40 ? 0xff0000 : 0;
		b |= r == 0x20 ? 0x00ff00 : 0;
		b |= g == 0x10 ? 0x0000ff : 0;
		colorMaskXor = b;

		b = 0;
		b |= u == 0x44 ? 0xff0000 : 0;
		b |= r == 0x22 ? 0x00ff00 : 0;
		b |= g == 0x11 ? 0x0000ff : 0;
		colorMaskKeep = b;
	}

	public final void setColorMode(final int v) {
		textVramEnabled = (v & 0x80) == 0x80;
		attrMode = v & 0x30;

		int b;
		b = 0;
		// A lane is inverted when its bit in v & 7 is clear. Example: v = 0x05 gives colorXor
		// 0x00ff00.
		b |= (v & 4) == 0 ? 0xff0000 : 0;
		b |= (v & 2) == 0 ? 0x00ff00 : 0;
		b |= (v & 1) == 0 ? 0x0000ff : 0;
		colorXor = b;
	}

	@Override
	public final void setPlaneSelect(final int v) {
		// Plane selection is locked while highAddressMode is set.
		if (highAddressMode) {
			return;
		}
		// v is expected to be 0 to 2, since resolveBank only knows planeShift 0, 8 and 16.
		// Example: v = 1 gives planeShift 8, planeClearMask 0xffff00ff and planeMask 0xfa.
		planeShift = v << 3;
		planeClearMask = ~(0xff << planeShift);
		planeMask = 0xf8 | (1 << v);
		gvramEnabled = true;
	}

	public final void setBootVram(final int v) {
		// bootMode is only set when bootRom exists, and mainBankVram is set alongside bootRom, so
		// mainBankVram is non-null past this guard.
		if (!bootMode) {
			return;
		}
		if (v == 0) {
			if (backupVram == null) {
				backupVram = new int[0x4000];
			}
			gvram = backupVram;
		} else {
			gvram = mainBankVram;
			// The backup contents are passed to the LCD tile cache when the main VRAM is restored.
			if (backupVram != null) lcd.loadTileCache(backupVram);
		}
	}

	@Override
	public final void setMapMode(final int v) {
		// The raw value is kept in mapMask. mapMode depends only on which single bit is clear: 254
		// gives 2 and 127 gives 9, while 255 or any value with several clear bits gives 1.
		this.mapMask = v;
		switch (v) {
		case 127:
			mapMode = 9;
			break;
		case 191:
			mapMode = 8;
			break;
		case 223:
			mapMode = 7;
			break;
		case 239:
			mapMode = 6;
			break;
		case 247:
			mapMode = 5;
			break;
		case 251:
			mapMode = 4;
			break;
		case 253:
			mapMode = 3;
			break;
		case 254:
			mapMode = 2;
			break;
		case 255:
			mapMode = 1;
			break;
		default:
			mapMode = 1;
			break;
		}

		if (mapMode == 1) {
			romPage = extPages[bankIndex];
		} else if (mapMode == 2) {
			romPage = extPages[bankIndex == 0 ? 0 : romSlot];
		} else {
			// 3..9
			romPage = extPages[mapMode];
		}
	}

	public final void setDictBank(final int v) {
		// Five bits select 32 banks. Example: v = 3 gives offset 0xC000, and the highest reachable
		// index is 31 * 0x4000 + 0x3FFF = 0x7FFFF.
		dictOffset = (v & 0x1f) << 14;
	}

	public final void setDictEnable(final int v) {
		// The enable bit is active-low, and the dictionary is never enabled when no dictionary ROM
		// is loaded.
		dictEnabled = (dictRom != null) && ((v & 1) == 0);
	}

	public static int getFillByte() {
		return 0xff;
	}

	public final int getControlBits() {
		return controlBits;
	}

	/**
	 * 各バンクの {バンク番号, サイズ, 数}。getBankNames() と同じ順。
	 */
	@Override
	public final int[][] describeBanks() {
		// The Ext.RAM count follows extBanks, and the boot and dictionary entries report 0 when
		// their ROM is absent, so callers can skip empty banks.
		int extCount = (extBanks == null) ? 0 : extBanks.length;
		return new int[][] {
			// Main : Current Map (Read)
			{0x00, 0x10000, 1},
			// Main : Current Map (Write)
			{0x01, 0x10000, 1},
			// Disk : Current Map
			{0x02, 0x8000, 0},
			// 64K RAM
			{0x03, 0x10000, 1},
			// Ext.RAM
			{0x100, 0x8000, extCount},
			// Graphic VRAM #0
			{0x08, 0x4000, 1},
			// Graphic VRAM #1
			{0x0C, 0x4000, 1},
			// Graphic VRAM #2
			{0x0D, 0x4000, 1},
			// HiSPEED Text VRAM
			{0x1F, 0x1000, 1},
			// [R_80] N-BASIC ROM
			{0x04, 0x6000, 1},
			// [USR0] NEC ext.ROM
			{0x05, 0x2000, 1},
			// [R_88] N88-BASIC ROM
			{0x11, 0x8000, 1},
			// [R4E0]
			{0x13, 0x2000, 1},
			// [R4E1]
			{0x1C, 0x2000, 1},
			// [R4E2]
			{0x1D, 0x2000, 1},
			// [R4E3]
			{0x1E, 0x2000, 1},
			// [BOOT] SetupMode ROM
			{0x20, 0x8000, (bootRom == null) ? 0 : 1},
			// User ROM #1~7
			{0x14, 0x2000, 7},
			// Dic.ROM bank 0~31
			{0x300, 0x4000, (dictRom == null) ? 0 : 32}
		};
	}

	@Override
	public final String[] getBankNames() {
		return new String[] {
			"Main : Current Map (Read)", "Main : Current Map (Write)", "Disk : Current Map",
			"MAIN : 64K RAM",
			"MAIN : Ext.RAM",
			"MAIN : Graphic VRAM #0", "MAIN : Graphic VRAM #1", "MAIN : Graphic VRAM #2",
			"MAIN : HiSPEED Text VRAM",
			"MAIN : [R_80] N-BASIC ROM",
			"MAIN : [USR0] NEC ext.ROM",
			"MAIN : [R_88] N88-BASIC ROM",
			"MAIN : [R4E0] N88(#4th) ROM",
			"MAIN : [R4E1] N88V2(#1) ROM",
			"MAIN : [R4E2] N88V2(#2) ROM",
			"MAIN : [R4E3] N88V2(#3) ROM",
			"MAIN : [BOOT] SetupMode ROM",
			"MAIN : User ROM #1~7 (0x00~0x06)",
			"MAIN : Dic.ROM"
		};
	}

	@Override
	public final int resolveBank(final int addr, final boolean write) {
		// Returned ids: 256 + n is external RAM, 512 + n the window, 768 + n a dictionary bank,
		// and 3 or 27 main RAM. Example: a read at 0x7000 with mapMode 2, bankIndex 1 and romSlot
		// 0x0B returns 29.
		if (addr < 0x8000) {
			if (write) {
				// Writes below 0x8000 go to external RAM only when portLatch bit 4 is clear.
				// Redirected reads use bit 0 instead.
				if (extBank >= 0 && (portLatch & 0x10) == 0) {
					return 256 + extBank;
				}
				return mainBank();
			}
			if (readRedirect) {
				if (extBank >= 0 && (portLatch & 1) == 0) {
					return 256 + extBank;
				}
				return mainBank();
			}
			if (bootMode) {
				return 32;
			}
			if (addr < 0x6000) {
				if (bankIndex == 0) {
					return 4;
				}
				return (mapMode == 1) ? 17 : 18;
			}
			switch (mapMode) {
			case 1: return (bankIndex == 0) ? 5 : 17;
			case 2:
				if (bankIndex == 0) return 5;
				switch (romSlot) {
					case 2: return 19;
					case 0xa: return 28;
					case 0xb: return 29;
					case 0xc: return 30;
					default: return 20;
				}
			case 3: return 20;
			case 4: return 21;
			case 5: return 22;
			case 6: return 23;
			case 7: return 24;
			case 8: return 25;
			case 9: return 26;
			}
		}
		if (addr < 0x8400 && windowEnabled) {
			// 0x8000-0x83FF
			return 512 + userRomBank;
		}
		if (addr < 0xC000) {
			return mainBank();
		}
		// 0xC000-0xFFFF : GVRAM/TVRAM 領域
		if (dictEnabled && !write) {
			return 768 + (dictOffset >>> 14);
		}
		if (highAddressMode) {
			return textVramEnabled ? 14 : 15;
		}
		if (gvramEnabled) {
			// Any other planeShift falls through to the main-RAM ids.
			switch (planeShift) {
			case 0: return 8;
			case 8: return 12;
			case 16: return 13;
			}
		}
		// 0xC000-0xEFFF
		if (addr < 0xF000) {
			return mainBank();
		}
		// 0xF000-0xFFFF
		if (romMapped && txtRomSelect) {
			return 31;
		}
		return 3;
	}

	/** 通常の main RAM 側のバンク */
	private int mainBank() {
		// Bank 27 is main RAM while text VRAM overlays its top 4K; getBankName gives it the same
		// name as bank 3.
		return (romMapped && txtRomSelect) ? 27 : 3;
	}

	/** ALU/GVRAM のバンクは main RAM 側のバンクとして返す */
	@Override
	public final int resolveReadBank(final int addr, final int mainBank) {
		// ALU and plane ids that differ from the caller's mainBank are reported as the main-RAM
		// id, so reads through those modes appear as main RAM.
		final int b = resolveBank(addr, false);
		if (b != mainBank) {
			switch (b) {
			case 14: case 15:
			case 8: case 12: case 13:
				return (romMapped && txtRomSelect) ? 27 : 3;
			}
		}
		return b;
	}

	@Override
	final String getBankName(final int bank) {
		switch (bank) {
		case 14: return "ALU:GVRAM";
		case 15: return "ALU:MainRAM";
		case 27: return super.getBankName(3);
		case 28: return "R4E1:N88V2(#1)";
		case 29: return "R4E2:N88V2(#2)";
		case 30: return "R4E3:N88V2(#3)";
		case 31: return "HiSPEED-TVRAM";
		case 32: return "BOOT:SetupMode";
		default:
			if (bank >= 768 && bank < 768 + 32) {
				return "DicROM:0x" + Log.toHex(bank - 768, 1);
			}
			return super.getBankName(bank);
		}
	}

	@Override
	public final int[] readBank(final String bankName, final int bank, final int offset, final int size) {
		switch (bank) {
		case 27: // Read
		case 31: { // Read
			// Sizes that run past 0x10000 are clipped. Ranges that lie wholly below 0xF000 are
			// delegated to bank 3.
			int sz = size;
			if (offset + sz > 0x10000) {
				sz = 0x10000 - offset;
			}
			if (offset >= 0xF000 || offset + sz > 0xF000) {
				// 0xF000 以降を含む範囲
				if (offset < 0xF000) {
					// Ranges that cross 0xF000 are stitched together. Example: offset 0xEF00 with
					// size 0x200 gives remain 0x100, so 0x100 entries come from mainRam and 0x100
					// from txtVram starting at 0xF000.
					final int[] dest = allocWindow(0x0000, 0xFFFF, offset, sz);
					if (dest == null) {
						return null;
					}
					int remain = 0xF000 - offset;
					if (remain <= 0) {
						System.arraycopy(txtVram, offset, dest, 0, dest.length);
					} else if (remain >= dest.length) {
						System.arraycopy(mainRam, offset, dest, 0, dest.length);
					} else {
						System.arraycopy(mainRam, offset, dest, 0, remain);
						System.arraycopy(txtVram, 0xF000, dest, remain, dest.length - remain);
					}
					MemoryBus.setLabel(bankName, getBankName(3) + " - " + getBankName(31));
					return dest;
				}
				final int[] dest = allocWindow(0xF000, 0xFFFF, offset, sz);
				if (dest == null) {
					return null;
				}
				System.arraycopy(this.txtVram, offset, dest, 0, dest.length);
				MemoryBus.setLabel(bankName, getBankName(31));
				return dest;
			}
			return super.readBank(bankName, 3, offset, sz);
		}
		case 14: case 15:
			if (romMapped && txtRomSelect) {
				// ALU ids reread through the combined main-RAM and text VRAM view when text VRAM
				// is mapped.
				return readBank(bankName, 27, offset, size);
			}
			return super.readBank(bankName, 3, offset, size);
		case 28 + 0: case 28 + 1: case 28 + 2: {
			final int[] dest = allocWindow(0x6000, 0x7FFF, offset, size);
			if (dest == null) {
				return null;
			}
			// Ids 28-30 map to extPages slots 0x0A-0x0C; offsets are CPU addresses inside
			// 0x6000-0x7FFF.
			System.arraycopy(extPages[bank + 10 - 28], offset - 0x6000, dest, 0, dest.length);
			MemoryBus.setLabel(bankName, getBankName(bank));
			return dest;
		}
		case 32: { // Boot ROM
			final int[] dest = allocWindow(0x0000, 0x7FFF, offset, size);
			if (dest == null) {
				return null;
			}
			copyPagesOut(dest, new int[][] {bootRom, bootRomHigh}, offset);
			MemoryBus.setLabel(bankName, getBankName(bank));
			return dest;
		}
		default:
			if (bank >= 768 && bank < 768 + 32) {
				if (dictRom == null) {
					return null;
				}
				final int[] dest = allocWindow(0xC000, 0xFFFF, offset, size);
				if (dest == null) {
					return null;
				}
				// Only the low 14 bits of the offset are used inside the bank, so any CPU address
				// from 0xC000 to 0xFFFF lands in the same bank.
				System.arraycopy(dictRom, ((offset & 0x3fff) | ((bank - 768) << 14)), dest, 0, dest.length);
				MemoryBus.setLabel(bankName, getBankName(bank));
				return dest;
			}
			return super.readBank(bankName, bank, offset, size);
		}
	}

	@Override
	final int fillBank(final int[] dest, final int bank) {
		switch (bank) {
		case 28 + 0: case 28 + 1: case 28 + 2:
			// The return value is the CPU address where the copied bank starts.
			System.arraycopy(extPages[bank + 10 - 28], 0, dest, 0, dest.length);
			return 0x6000;
		case 31:
			// dest must hold at most 0x1000 entries, because the copy runs from 0xF000 to the end
			// of the array.
			System.arraycopy(txtVram, 0xF000, dest, 0, dest.length);
			return 0xF000;
		case 32: // Boot ROM
			// Boot ROM copies always total 0x8000 entries, whatever the length of dest.
			System.arraycopy(bootRom, 0, dest, 0, 0x6000);
			System.arraycopy(bootRomHigh, 0, dest, 0x6000, 0x2000);
			return 0;
		default:
			if (bank >= 768 && bank < 768 + 32) {
				// The copy length comes from dest, so a dest longer than 0x4000 reads into the
				// next dictionary bank.
				System.arraycopy(dictRom, ((bank - 768) << 14), dest, 0, dest.length);
				return 0xC000;
			}
			return super.fillBank(dest, bank);
		}
	}

	@Override
	final int copyView(final int[] buf, final boolean write) {
		// Builds the full 64K view as the CPU currently sees it, so buf needs 0x10000 entries. The
		// regions are filled in the same order that read checks them.
		if (write) {
			System.arraycopy(writeView, 0, buf, 0, 0x8000);
		} else {
			if (readRedirect) {
				System.arraycopy(readView, 0, buf, 0, 0x8000);
			} else {
				System.arraycopy(romView, 0, buf, 0x0000, 0x6000); // 0x0000-0x5FFF
				System.arraycopy(romPage, 0, buf, 0x6000, 0x2000); // 0x6000-0x7FFF
			}
		}
		// woff and rest track the part of 0x8000-0xFFFF still to fill. The window takes 0x400 of
		// it, so every branch below still ends exactly at 0xC000 or 0xF000.
		int woff = 0x8000, rest = 0x8000;
		if (windowEnabled) { // 0x8000-0x83FF
			int windowOffset = userRomOffset;
			for (int i = 0; i < 0x0400; i++) {
				buf[0x8000 | i] = mainRam[(windowOffset + i) & 0xffff];
			}
			woff = 0x8400;
			rest = 0x8000 - 0x0400;
		}
		// The dictionary only replaces the read view, so the write view keeps RAM or plane data at
		// 0xC000.
		if (dictEnabled && !write) { // 0xC000-0xFFFF
			System.arraycopy(mainRam, woff, buf, woff, rest - 0x4000);
			System.arraycopy(dictRom, dictOffset, buf, 0xC000, 0x4000);
		} else if (!highAddressMode && gvramEnabled) { // 0xC000-0xFFFF
			System.arraycopy(mainRam, woff, buf, woff, rest - 0x4000);
			copyPlaneBytes(buf, 0xC000, gvram, planeShift);
		} else {
			// When text VRAM is mapped, the last 0x1000 entries come from mainReadMap instead of
			// mainRam.
			if (mainReadMap == mainRam) {
				System.arraycopy(mainRam, woff, buf, woff, rest);
			} else {
				System.arraycopy(mainRam, woff, buf, woff, rest - 0x1000);
				System.arraycopy(mainReadMap, 0xF000, buf, 0xF000, 0x1000);
			}
		}
		return 0;
	}

	@Override
	final boolean writeBank(final int bank, final int[] src, final int offset, final int size) {
		switch (bank) {
		case (28 + 0): case (28 + 1): case (28 + 2):
			// Offsets are relative to the bank, so bank 28 offset 0 lands at the start of extPages
			// slot 0x0A.
			System.arraycopy(src, offset, extPages[bank + 10 - 28], offset, size);
			return false;
		case 31:
			System.arraycopy(src, offset, txtVram, offset + 0xF000, size);
			return false;
		case 32: // Boot ROM
			// Writes that cross 0x6000 are split. Example: offset 0x5F00 with size 0x200 puts
			// 0x100 into bootRom and the remaining 0x100 into bootRomHigh starting at index 0.
			if (offset < 0x6000) {
				int len = offset + size > 0x6000 ? 0x6000 - offset : size;
				System.arraycopy(src, offset, bootRom, offset, len);
				if ((size - len) == 0) {
					return false;
				}
				System.arraycopy(src, offset + len, bootRomHigh, 0, size - len);
				return false;
			} else {
				System.arraycopy(src, offset, bootRomHigh, offset - 0x6000, size);
				return false;
			}
		default:
			if (bank >= 768 && bank < 768 + 32) {
				System.arraycopy(src, offset, dictRom, ((bank - 768) << 14) | (offset), size);
				return false;
			}
		}
		return super.writeBank(bank, src, offset, size);
	}

	@Override
	final void copyOut(final int[] src, int offset, final int size, final boolean write) {
		// Writes an edited view back to the arrays behind it, region by region, in the same order
		// as copyView. Each copyClipped call returns how many entries it consumed, and the rest
		// continues at the next region.
		int c = size;
		if (offset < 0x8000) {
			if (write) {
				int l = copyClipped(src, offset, 0x8000, writeView, offset, c);
				if ((c -= l) == 0) return;
				offset += l;
			} else {
				int l;
				if (readRedirect) {
					// 0x0000-0x7FFF
					l = copyClipped(src, offset, 0x8000, readView, offset, c);
				} else {
					// 0x0000-0x5FFF
					l = copyClipped(src, offset, 0x6000, romView, offset, c);
					if ((c -= l) == 0) return;
					offset += l;
					// 0x6000-0x7FFF
					l = copyClipped(src, offset, 0x8000, romPage, offset - 0x6000, c);
				}
				if ((c -= l) == 0) return;
				offset += l;
			}
		}

		if (offset < 0x8400 && windowEnabled) {
			int l = offset + c <= 0x8400 ? c : 0x8400 - offset;
			// Window entries go to mainRam at userRomOffset, wrapping at 64K, the same mapping
			// that read uses.
			int windowOffset = userRomOffset + (offset & 0x3ff) & 0xffff; // 0x8000-0x83FF
			for (int i = offset, at = offset + l; i < at; i++) {
				mainRam[windowOffset++ & 0xffff] = src[i];
			}
			if ((c -= l) == 0) return;
			offset += l;
		}

		// When the dictionary is visible in the read view, edits above 0xC000 change dictRom at
		// the current bank.
		if (dictEnabled && !write) { // 0xC000-0xFFFF
			int l = copyClipped(src, offset, 0xC000, mainRam, offset, c);
			c -= l;
			if (c == 0) return;
			offset += l;
			System.arraycopy(src, offset, dictRom, dictOffset + (offset - 0xC000), c);
			return;
		}

		// Plane edits are merged into the selected lane by mergePlane rather than overwriting the
		// packed gvram words.
		if (!highAddressMode && gvramEnabled) { // 0xC000-0xFFFF
			int l = copyClipped(src, offset, 0xC000, mainRam, offset, c);
			c -= l;
			if (c == 0) return;
			offset += l;
			mergePlane(gvram, planeShift, offset - 0xC000, src, offset, c);
			return;
		}

		if (mainReadMap == mainRam) {
			System.arraycopy(src, offset, mainRam, offset, c);
		} else {
			// With text VRAM mapped, entries from 0xF000 up go to mainReadMap.
			int l = copyClipped(src, offset, 0xF000, mainRam, offset, c);
			c -= l;
			if (c == 0) return;
			offset += l;
			System.arraycopy(src, offset, mainReadMap, offset, c);
		}
	}

	@Override
	public final File saveMainRam(final File f) {
		// If the resolved path is a directory, nothing is written. I/O errors are logged, and the
		// file is returned either way.
		File dstFile = Log.stateFile("MainRAM", f);
		if (dstFile.isDirectory()) {
			return dstFile;
		}
		Log.prepareFile("MainRAM", dstFile);
		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(dstFile, false));
			// Writes all 0x10000 entries, one byte each; OutputStream.write keeps only the low
			// eight bits.
			for (int i = 0; i < 0x10000; i++) {
				output.write(mainRam[i]);
			}
		} catch (IOException e) {
			Log.logError("MainRAM", e);
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				Log.logWarning("MainRAM", e);
			}
		}
		return dstFile;
	}

	@Override
	public final File resolveFile(final File f) {
		// Same flow as saveMainRam, but it writes only text VRAM 0xF000-0xFFFF, 4096 bytes.
		final File dstFile = Log.stateFile("TxtVRAM", f);
		if (dstFile.isDirectory()) {
			return dstFile;
		}
		Log.prepareFile("TxtVRAM", dstFile);
		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(new FileOutputStream(dstFile, false));
			for (int i = 0xF000; i < 0x10000; i++) {
				output.write(txtVram[i]);
			}
		} catch (IOException e) {
			Log.logError("TxtVRAM", e);
		} finally {
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (IOException e) {
				Log.logWarning("TxtVRAM", e);
			}
		}
		return dstFile;
	}

	@Override
	final int readState(final BufferedInputStream input) throws IOException {
		// The layout must match writeState: 0x8000-0xEFFF into mainRam, then 0xF000-0xFF3F into
		// whichever array mainReadMap is.
		for (int i = 0x8000; i < 0xF000; i++) {
			mainRam[i] = input.read();
		}
		for (int i = 0xF000; i < 0xFF40; i++) {
			mainReadMap[i] = input.read();
		}
		// Returns the little-endian word at 0xFF3E-0xFF3F, where writeState stored pc.
		return mainReadMap[0xFF3E] | (mainReadMap[0xFF3F] << 8);
	}

	@Override
	final void writeState(final BufferedOutputStream output, final int pc) throws IOException {
		for (int i = 0x8000; i < 0xF000; i++) {
			output.write(mainRam[i]);
		}
		// Stops at 0xFF3C, then writes 0xC9 for 0xFF3D and pc low and high for 0xFF3E and 0xFF3F,
		// so readState gets the pc back as its return value.
		for (int i = 0xF000; i < 0xFF3D; i++) {
			output.write(mainReadMap[i]);
		}
		output.write(0xC9);
		output.write(pc & 0xff);
		output.write((pc >>> 8) & 0xff);
	}

	// ================================================================
	// Bus primitives
	// ================================================================

	private int waitBase2;
	/**
	 * These fields are filled by updateWaitStates and updateWaitStatesFor and added to waitCycles
	 * on every bus access.
	 */
	private int waitTextRead, waitTextFetch;
	private int waitTextWrite;
	private int waitVramRead, waitVramFetch, waitVramWrite;

	@Override
	protected final int readDirect(final int address) {
		// This path charges the fetch waits, while read charges the data waits. The regions are
		// checked in this order: ROM, window, dictionary, ALU, plane, main RAM, text VRAM.
		if (address < 0x6000) {
			waitCycles += waitFetch + lcd.takeLineCycles();
			return readRedirect ? readView[address] : romView[address];
		}
		if (address < 0x8000) {
			waitCycles += waitFetch + lcd.takeLineCycles();
			return readRedirect ? readView[address] : romPage[address & 0x1fff];
		}
		if (windowEnabled && address < 0x8400) {
			waitCycles += waitFetch + lcd.takeLineCycles();
			return mainRam[(userRomOffset + (address & 0x3ff)) & 0xffff];
		}
		if (address >= 0xC000) {
			if (dictEnabled) {
				waitCycles += waitFetch + lcd.takeLineCycles();
				return dictRom[(dictOffset) | (address & 0x3fff)];
			}
			// In high address mode with textVramEnabled false, the access falls through to plain
			// main RAM.
			if (highAddressMode) {
				if (textVramEnabled) {
					waitCycles += lcd.mapOamPixel(waitVramFetch);
					int c = gvram[address & 0x3fff];
					// The raw word is latched before the XOR. After the XOR, ANDing the three
					// lanes sets a result bit only where every lane's bit equals that lane's bit
					// in the setColorMode value.
					latchedWord = c;
					c ^= colorXor;
					return (c >>> 16) & (c >>> 8) & c;
				}
			} else if (gvramEnabled) {
				waitCycles += lcd.mapOamPixel(waitVramFetch);
				return (gvram[address & 0x3fff] >>> planeShift) & 0xff;
			}
		}
		if (address < 0xF000) {
			waitCycles += waitFetch + lcd.takeLineCycles();
			return mainRam[address];
		}
		waitCycles += waitTextFetch + lcd.takeLineCycles();
		return mainReadMap[address];
	}

	@Override
	protected final int read(final int address) {
		if (address < 0x6000) {
			waitCycles += waitData + lcd.takeLineCycles();
			return readRedirect ? readView[address] : romView[address];
		}
		if (address < 0x8000) {
			waitCycles += waitData + lcd.takeLineCycles();
			return readRedirect ? readView[address] : romPage[address & 0x1fff];
		}
		if (windowEnabled && address < 0x8400) {
			waitCycles += waitData + lcd.takeLineCycles();
			return mainRam[(userRomOffset + (address & 0x3ff)) & 0xffff];
		}
		if (address >= 0xC000) {
			if (dictEnabled) {
				waitCycles += waitData;
				return dictRom[(dictOffset) | (address & 0x3fff)];
			}
			if (highAddressMode) {
				if (textVramEnabled) {
					waitCycles += lcd.mapOamPixel(waitVramRead);
					// Same lane comparison as in readDirect, including the latch that the attrMode
					// 0x10-0x30 writes depend on.
					int i = latchedWord = gvram[address & 0x3fff];
					int b = i ^ colorXor;
					return (b >>> 16) & (b >>> 8) & b;
				}
			} else if (gvramEnabled) {
				waitCycles += lcd.mapOamPixel(waitVramRead);
				return (gvram[address & 0x3fff] >>> planeShift) & 0xff;
			}
		}
		if (address < 0xF000) {
			waitCycles += waitData + lcd.takeLineCycles();
			return mainRam[address];
		}
		waitCycles += waitTextRead + lcd.takeLineCycles();
		return mainReadMap[address];
	}

	@Override
	protected final void write(final int address, final int v) {
		// Everything below 0x8000 goes to writeView, whatever ROM is being read there.
		if (address < 0x8000) {
			waitCycles += waitBase2 + lcd.takeLineCycles();
			writeView[address] = v;
			return;
		}
		if (windowEnabled && address < 0x8400) {
			waitCycles += waitBase2 + lcd.takeLineCycles();
			mainRam[(userRomOffset + (address & 0x3ff)) & 0xffff] = v;
			return;
		}
		// The dictionary is not checked here, so writes at 0xC000 and above reach ALU, plane or
		// RAM targets even while the dictionary is visible to reads.
		if (address >= 0xC000) {
			if (highAddressMode) {
				if (textVramEnabled) {
					final int addr = address & 0x3fff;
					waitCycles += lcd.mapWinPixel(waitVramWrite);
					switch (attrMode) {
					// Each lane falls in exactly one of colorMaskAnd, colorMaskOr, colorMaskXor or colorMaskKeep,
					// because setColorMasks tests one two-bit field per lane. A colorMaskAnd lane
					// clears the bits that are set in v, a colorMaskOr lane ORs v in, a colorMaskXor lane XORs
					// v in, and a colorMaskKeep lane keeps its old value.
					case 0x00: {
						// Example with masks from setColorMasks(0x41), old word 0x00F0F0 and v =
						// 0x0F: the And lane keeps 0xF0, the Or lane becomes 0xFF and the Xor lane
						// becomes 0x0F, giving 0x0FF0FF.
						int c = gvram[addr], b = v;
						c &= ~(b | (b << 8) | (b << 16));
						c &= colorMaskAnd;
						b = v | (v << 8) | (v << 16);
						c |= (gvram[addr] | b) & colorMaskOr;
						c |= (gvram[addr] ^ b) & colorMaskXor;
						c |= gvram[addr] & colorMaskKeep;
						gvram[addr] = c;
						return;
					}
					// Copies the latched word into all three lanes unchanged.
					case 0x10:
						gvram[addr] = latchedWord;
						return;
					// Replaces the 0x0000ff lane with the latched 0x00ff00 lane.
					case 0x20:
						gvram[addr] = (gvram[addr] & 0xffff00) | ((latchedWord >>> 8) & 0x0000ff);
						return;
					// Replaces the 0x00ff00 lane with the latched 0x0000ff lane.
					case 0x30:
						gvram[addr] = (gvram[addr] & 0xff00ff) | ((latchedWord << 8) & 0x00ff00);
						return;
					}
					return;
				}
			} else if (gvramEnabled) {
				final int addr = address & 0x3fff;
				waitCycles += lcd.mapBgPixel(waitVramWrite);
				// planeClearMask keeps the other two lanes, and v is assumed to be 0-255 so it
				// does not spill into them.
				gvram[addr] = (gvram[addr] & planeClearMask) | (v << planeShift);
				return;
			}
		}
		if (address < 0xF000) {
			waitCycles += waitBase2 + lcd.takeLineCycles();
			mainRam[address] = v;
			return;
		}
		// 0xF000-0xFFFF is written to mainReadMap with the text-VRAM write wait, which matches
		// main RAM unless text VRAM is mapped.
		waitCycles += waitTextWrite + lcd.takeLineCycles();
		mainReadMap[address] = v;
	}
}

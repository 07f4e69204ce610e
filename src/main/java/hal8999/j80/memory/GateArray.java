/*
 * Emulates a 64K memory map: a lower 32K of ROM banks or Ext.RAM, a 16K window at 8000h-BFFFh onto
 * one of three graphic planes or an ALU, and main RAM elsewhere. Each gvram entry packs three
 * plane bytes at bits 0, 8 and 16, so every plane access is a shift and mask on one int. read,
 * readDirect and write route CPU accesses by address and the mode flags, and add display wait
 * cycles to waitCycles. resolveBank, readBank, fillBank, copyView, writeBank and copyOut follow
 * the same routing for numbered-bank inspection and bulk copies. The constructor loads the ROMs,
 * then reset and setControl set the flags that every accessor reads.
 */
package hal8999.j80.memory;

import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.render.TileRenderer4;

// Memory map with banked ROMs, extended RAM, GVRAM planes and ALU access
public final class GateArray extends TimerUnit {
	private TileRenderer4 display;

    public int mode;            // 0: N-BASIC/N80-BASIC ROMs, otherwise NSR-BASIC ROMs
    public int romSelect;      // bit0 of the control value
    public int altBank;         // ROM bank used when mode != 0
    public int windowSelect;
    public int ctrl;
    /**
     * Selects the plane in the 8000h-BFFFh window as a bit shift into a gvram entry. resolveBank
     * maps 0, 8 and 10h to banks 8, 12 and 13; any other value resolves to main RAM.
     */
    public int windowShift;
    /**
     * Must clear exactly the byte at windowShift so that a window write keeps the other two
     * planes. The reset pair, shift 0 with FFFFFF00h, does this; shift 8 would need FFFF00FFh.
     */
    public int windowMask;
    public boolean aluEnabled;  // ALU access to 8000h-BFFFh
    public boolean aluGvram;    // ALU works on GVRAM
    public int aluOp;           // write operation: 00h, 10h, 20h, 30h
    /**
     * aluClearMask, mask1, mask2 and aluPassMask choose, bit by bit across the packed planes,
     * which result an ALU op 00h write keeps. A bit covered by none of them becomes 0.
     */
    public int aluClearMask;
    public int mask1;
    public int mask2;
    public int aluPassMask;
    public int aluCompare;
    /**
     * Holds the full packed three-plane word from the last ALU GVRAM read. Ops 10h-30h write from
     * it, so a read must come before them.
     */
    private int latch; // ALU latch
    
    public GateArray(Config config, int[] ram, int[] ext, TileRenderer4 display) {
    	super(new int[4][0x8000], ram, ext, config.exROM, display);
    	this.display = display;
    	
        // Load the standard ROM banks
    	loadRoms(config, romBanks);
        
        // Initialize NSR-BASIC ROM bank
        int[] bios = romBanks[2];
        // Banks 2 and 3 share their lower 6000h: bank 3 copies bank 2 up to 6000h and gets its own
        // ROM only for 6000h-7FFFh.
        loadRom("BIOS[R_SR]", bios, config.romNames[8], config.romSizes[8]);
        
        // Initialize NSR(4th)-BASIC ROM bank
        int[] bios4 = romBanks[3];
        for (int i = 0; i < 0x6000; i++) {
            bios4[i] = bios[i];
        }
        loadRomRange("BIOS[R4SR]", bios4, 0x6000, 0x2000, config.romNames[9], config.romSizes[9]);
        
        // Initialize GateArray state and routing
        setPortBase(config.modeMask);
        // The power-on reset runs after the ROMs load, so setControl inside it can select
        // romBanks[0] as romView.
        reset(0, true);
        
        // Addresses where this map's routing changes: the 6000h ROM split, 8000h, C000h and the
        // top of memory.
        regionSizes = new int[] { 
        		0x6000, 0x8000, 0xc000, 0x10000
        	};
    }
    
    @Override
    public final void reset(int cycles, boolean powerOn) {
    	// Power-on fills main RAM with alternating FFh and 00h runs of 40h bytes. The start value
    	// flips after every 100h block and again at 8000h. Traced: 0000h=FF, 0040h=00, 0100h=00,
    	// 8000h=00, 8040h=FF.
    	if (powerOn) {
            // reset RAMs
            int value = 0xff;
            for (int i = 0; i < 0x10000;) {
                for (int j = i + 0x8000; i < j;) {
                    for (int p = i + 0x100; i < p;) {
                        for (int t = i + 0x40; i < t; i++) {
                            mainRam[i] = value;
                        }
                        value ^= 0xff;
                    }
                    value ^= 0xff;
                }
                value ^= 0xff;
            }
            // Each gvram entry holds all three planes, so 4000h zero entries clear every plane.
            for (int i = 0; i < 0x4000; i++) gvram[i] = 0;
            clearExtBanks();
    	}
        
        mode = 0; altBank = 2;
        setControl(0);
        setPortBits(0);
        selectBank(0);
        ctrl = 0xf8; windowShift = 0; windowMask = 0xffffff00;
        gvramWindow = false; windowSelect = 0;
        aluEnabled = false; aluGvram = false;
        waitCycles = 0;
    }
    
    public final void setPortBase(int control) {
        // bit6 set: no added wait on 0000h-7FFFh reads
        waitBase = (control & 0x40) == 0x40 ? 0x0 : 0x40;
        waitData = waitBase;
        waitFetch = 0;
    }
    
    public final void setControl(int control) {
        romSelect = control & 1;
        // In the NSR-BASIC modes, bit 0 is stored but romView is not switched here.
        if (mode == 0) romView = romBanks[romSelect];
        ioOverride = (control & 2) == 2;
        // Redirection is on when either bit 1 or the Ext.RAM enable for that direction is set.
        // readExt and writeExt are read here, so these flags reflect their values at this call.
        readRedirect = ioOverride || readExt; // read
        writeRedirect = ioOverride || writeExt; // write
    }
    
    public final void resetWindow() {
        ctrl = 0xf8; gvramWindow = false;
    }
    
    @Override
    public final int[][] describeBanks() {
    	// Each row is a bank id, the bank size and a count. The Ext.RAM row starts at 100h,
    	// matching resolveBank's extBank+0x100, and repeats once per ext bank.
    	int extLen = extBanks == null ? 0 : extBanks.length;
        return new int[][] {
            { 0, 0x10000, 1 },	// Main : Current Map (Read)
            { 1, 0x10000, 1 },	// Main : Current Map (Write)
            { 2, 0x8000, 0 },		// Disk : Current Map
            { 3, 0x10000, 1 }, 	// MAIN : 64K RAM
            { 0x100, 0x8000, extLen }, // MAIN : Ext.RAM
            { 8, 0x4000, 1 },			// MAIN : Graphic VRAM #0
            { 12, 0x4000, 1 },			// MAIN : Graphic VRAM #1
            { 13, 0x4000, 1 },			// MAIN : Graphic VRAM #2
            { 4, 0x6000, 1 },			// MAIN : [R_80] N-BASIC ROM
            { 5, 0x2000, 1 },			// MAIN : [USR0] User ROM
            { 7, 0x2000, 1 }, 			// MAIN : [R_II] N80-BASIC ROM
            { 9, 0x8000, 1 }, 			// MAIN : [R_SR] NSR-BASIC ROM
            { 11, 0x2000, 1 }, 			// MAIN : [R4SR] NSR(#4th) ROM
        };  
    }
    
    @Override
    public final String[] getBankNames() {
    	// These names follow describeBanks row for row; both arrays hold 13 entries.
    	return new String[] {
		   "Main : Current Map (Read)", "Main : Current Map (Write)", "Disk : Current Map",
           "MAIN : 64K RAM", "MAIN : Ext.RAM",
           "MAIN : Graphic VRAM #0", "MAIN : Graphic VRAM #1", "MAIN : Graphic VRAM #2",
           "MAIN : [R_80] N-BASIC ROM", "MAIN : [USR0] User ROM", "MAIN : [R_II] N80-BASIC ROM",
           "MAIN : [R_SR] NSR-BASIC ROM", "MAIN : [R4SR] NSR(#4th) ROM" };
    }
    
    @Override
    public final int resolveBank(int addr, boolean w) {
    	if (addr < 0x8000) {
    		//Main : Current Map
            if (w && writeRedirect
            ) {
            	// When redirection comes only from bit 1, without Ext.RAM enabled in that
            	// direction or with no bank selected (extBank < 0), the access maps to 64K RAM
            	// (bank 3). With extBank 2 and writeExt it is 102h.
            	return extBank < 0 || !writeExt
            		? 3 : extBank + 0x100; // Ext.RAM
            } else if (!w && readRedirect) {
            	return extBank < 0 || !readExt
            		? 3 : extBank + 0x100; // Ext.RAM
            } else if (mode == 0) {
            	// N-BASIC Mode
            	return addr < 0x6000 ? 4 : (
            		// Current Map
            		romSelect == 0 ? 5 : 7);
            } else { // NSR-BASIC ROMs
            	// altBank 2 maps the whole lower 32K to one NSR bank. Otherwise it splits at
            	// 6000h: below to bank 10, above to bank 11.
            	return altBank == 2 ? 9 : (addr < 0x6000 ? 10 : 11);
            }
        } else if (addr < 0xc000) {
            if (aluEnabled) {
            	// Banks 14 and 15 have no storage of their own; resolveReadBank and readBank treat them
            	// as main RAM.
            	return aluGvram ? 14 : 15; // ALU : GVRAM or ALU : Main RAM
            } else if (gvramWindow) {
            	// GVRAM (8000h-BFFFh)
                switch (windowShift) {
                case 0x00:
                    return 8;   
                case 0x08:
                    return 12; 
                case 0x10:
                    return 13;
                }
            }
        }
        // Covers C000h and above, 8000h-BFFFh with no window, and a windowShift other than 0, 8 or
        // 10h.
        return 3;
    }
    
    @Override
    public final int resolveReadBank(int addr, int b) {
    	int cur;
        // Returns b when the current map still resolves addr to it. GVRAM and ALU banks (8, 12-15)
        // fall back to 64K RAM, and any other current bank is returned as resolved.
        return (cur = resolveBank(addr, false)) == b ? b : (
        	(cur == 8 || (cur >= 12 && cur <= 15)) ? 3 : cur);
    }
    
    @Override
    final String getBankName(int bank) {
    	switch (bank) {
	    	case 8:
	    		return "GVRAM:#0";
	    	// Banks 9 and 10 share a name because readBank reads both from romBanks[2].
	    	case 9: case 10:
	    		return "R_SR:NSR-BASIC";
	    	case 11:
	    		return "R4SR:NSR(#4th)";
	        case 12:
	        	return "GVRAM:#1";
	        case 13:
	        	return "GVRAM:#2";
	        case 14:
	        	return "ALU:GVRAM";
	        case 15:
	        	return "ALU:MainRAM";
	        default: 
	        	return super.getBankName(bank);
    	}
    }
    
    @Override
    public final int[] readBank(String label, int bank, int offset, int length) {
	    switch (bank) {     
	    case 8: {
	    	// offset is a CPU address in 8000h-BFFFh, so subtracting 8000h gives the gvram index.
	    	// A null from allocWindow is passed on.
	    	int[] dst = allocWindow(0x8000, 0xbfff, offset, length);
	    	if (dst == null) return null;
	        extractPlane(dst, gvram, 0, offset - 0x8000);
	        MemoryBus.setLabel(label, getBankName(bank));
	        return dst;
	    }
	    case 9:
	    case 10: {
	    	// Bank 10 ends at 6000h, so a span is cut there: offset 5F00h with length 200h becomes
	    	// length 100h.
	    	if (bank == 10 && offset + length > 0x6000) length = 0x6000 - offset;
	    	int[] dst = allocWindow(0x0, 0x7fff, offset, length);
	    	if (dst == null) return null;
	        System.arraycopy(romBanks[2], offset, dst, 0, dst.length);
	        MemoryBus.setLabel(label, getBankName(bank));
	        return dst;
	    }
	    case 11: {
	    	int[] dst = allocWindow(0x6000, 0x7fff, offset, length);
	    	if (dst == null) return null;
	        System.arraycopy(romBanks[3], offset, dst, 0, dst.length);
	        MemoryBus.setLabel(label, getBankName(bank));
	        return dst;
	    }
	    case 12: {
	    	int[] dst = allocWindow(0x8000, 0xbfff, offset, length);
	    	if (dst == null) return null;
	        extractPlane(dst, gvram, 8, offset - 0x8000);
	        MemoryBus.setLabel(label, getBankName(bank));
	        return dst;
	    }
	    case 13: {
	    	int[] dst = allocWindow(0x8000, 0xbfff, offset, length);
	    	if (dst == null) return null;
	        extractPlane(dst, gvram, 0x10, offset - 0x8000);
	        MemoryBus.setLabel(label, getBankName(bank));
	        return dst;
	    }
	    case 14: case 15:
	    	// The ALU banks have no storage of their own and are read as 64K RAM.
	    	return super.readBank(label, 3, offset, length);
	    default:  
	    	return super.readBank(label, bank, offset, length);
	    }
	 }

	private static final void extractPlane(int[] ext, int[] src, int shift, int offset) {
        // Takes the byte at shift from each packed entry, for example shift 8 on 123456h gives
        // 34h.
        for (int i = 0; i < ext.length; i++) {
            ext[i] = (src[offset + i] >>> shift) & 0xff;
        }
	}
    
    @Override
    final int fillBank(int[] dst, int bank) {
    	// Returns the address where the filled bank starts in the CPU map: 8000h for the planes, 0
    	// for bank 9 and 6000h for bank 11.
    	switch (bank) {
	    	case 8: {
		        unpackPlane(dst, 0, gvram, 0);
				return 0x8000;
	    	}
		    case 9: {
		        System.arraycopy(romBanks[2], 0, dst, 0, dst.length);
	        	return 0;
		    }
		    case 11: {
		    	System.arraycopy(romBanks[3], 0x6000, dst, 0, dst.length);
	    		return 0x6000;
		    }
		    case 12: {
		        unpackPlane(dst, 0, gvram, 8);
	    		return 0x8000;
		    }
		    case 13: {
		        unpackPlane(dst, 0, gvram, 16);
	    		return 0x8000;
		    }    
		    default: {
		    	return super.fillBank(dst, bank);
		    }
    	}
    }
    
    @Override
    final int copyView(int[] dst, boolean write) {
        // write selects the write view and otherwise the read view; each falls back to romView when
        // Ext.RAM is not active in that direction.
        System.arraycopy(write ? writeRedirect ?
            writeView : romView : readRedirect ? readView : romView, 0, dst, 0, 0x8000);
        // With the ALU on, or no window, the upper half shows plain main RAM from 8000h.
        if (!aluEnabled && gvramWindow) {
	    	// GVRAM (8000h-BFFFh)
            unpackPlane(dst, 0x8000, gvram, windowShift);
            System.arraycopy(mainRam, 0xc000, dst, 0xc000, 0x4000);    
        } else {
	        // Main RAM(8000h-FFFFh)
            System.arraycopy(mainRam, 0x8000, dst, 0x8000, 0x8000);
        }
    	// The copied view always starts at address 0.
    	return 0;
    }
    
	private static final void unpackPlane(int[] dst, int dstOffset, int[] src, int shift) {
        // Loops over the whole of src, so dst must have room for src.length entries from
        // dstOffset.
        for (int i = 0; i < src.length; i++) {
            dst[dstOffset + i] = (src[i] >>> shift) & 0xff;
        }
	}

    @Override
    final boolean writeBank(int bank, int[] src, int offset, int length) {
    	switch (bank) {
	    	case 8: {
	            blendPlane(gvram, 0, offset, src, offset, length);
	            // Plane changes are pushed to the display at once through refresh.
	            display.refresh();
	            break;
		    }
		    case 9: {
		        System.arraycopy(src, offset, romBanks[2], offset, length);
		        // Keeps bank 3's shared lower part in step with bank 2, up to 6000h only.
		        copyClipped(src, offset, 0x6000, romBanks[3], offset, length);
		        break;
		    }
		    case 11: {
		    	System.arraycopy(src, offset, romBanks[3], offset + 0x6000, length);
		        break;
		    }
		    case 12: {
		    	blendPlane(gvram, 8, offset, src, offset, length);
		    	display.refresh();  
		        break;
		    }
		    case 13: {
		    	blendPlane(gvram, 16, offset, src, offset, length);
		    	display.refresh();     
		        break;
		    }
		    default: {
		    	return super.writeBank(bank, src, offset, length);
		    }
    	}
    	// Handled banks return false; the rest return the superclass result.
    	return false;
    }

    @Override
	final void copyOut(int[] src, int addr, int len, boolean write) {
		// ROM,RAM, Ext.RAM (0000h-7FFFh)  
		if (addr < 0x8000) {
			int l;
            if (write && writeRedirect) {
            	// l is the count that fell below 8000h; the rest goes on to the window or main
            	// RAM. Example: addr 7FF0h with len 20h copies 10h here, then continues at 8000h
            	// with 10h left.
            	l = copyClipped(src, addr, 0x8000, writeView, addr, len);
            } else if (!write && readRedirect) {
            	l = copyClipped(src, addr, 0x8000, readView, addr, len);
            } else { // ROM/RAM (0000h-7fffh) 
                // Without redirection, even a write copy goes into the ROM bank array. The partner
                // bank (selected ^ 1) gets the same bytes below 6000h, keeping the shared lower
                // part of the 0/1 and 2/3 pairs equal.
                int selected = mode == 0 ? romSelect : altBank;
                l = copyClipped(src, addr, 0x8000,
                    romBanks[selected], addr, len);
                // The bank that shares the lower part with the selected one gets the same bytes
                // up to 6000h.
                copyClipped(src, addr, 0x6000,
                    romBanks[selected ^ 1], addr, len);
            }
            if ((len -= l) == 0) return;
            addr += l;
        }
        // GVRAM (8000h-BFFFh)
	    if (addr < 0xc000 && !aluEnabled && gvramWindow) {
	    	// Clips the span at C000h: addr BFF8h with len 10h gives l = 8.
	    	int l = addr + len <= 0xc000 ? len : 0xc000 - addr;
	        blendPlane(gvram, windowShift, addr - 0x8000, src, addr, l);
	        if ((len -= l) == 0) return;
	        addr += l;
	    }
	    // Main RAM (C000h-FFFFh) or (8000h-FFFFh)
	    System.arraycopy(src, addr, mainRam, addr, len);
	}
    
    private static final void blendPlane(int[] dst, int shift, int dstOffset, int[] src, int srcOffset, int length) {
        // Clears only the byte at shift: with shift 8, 123456h and src ABh give 12AB56h. src
        // values must be 0-FFh or they spill into the next plane.
        int mask = ~(0xff << shift);
        for (int i = 0; i < length; i++) {
        	dst[dstOffset + i] = (dst[dstOffset + i] & mask) |
                (src[srcOffset + i] << shift);
        }
    }

	@Override
	protected final int readDirect(int addr) {
		if (addr < 0x8000) {
			// ROM, RAM, Ext.RAM (0000h-7FFFh)
            if (readRedirect) { // Ext.RAM
            	// Ext.RAM reads pay only the display line wait, not waitData.
            	waitCycles += display.takeLineCycles();
            	return readView[addr];
            }
            // ROM/RAM reads pay waitData, which is 0 or 40h as set by setPortBase, on top of the
            // display wait. Ext.RAM reads do not.
            waitCycles += waitData + display.takeLineCycles();
            return romView[addr]; // ROM,RAM
		} else if (addr < 0xc000) {
            if (aluEnabled) { // ALU:GVRAM (8000h-BFFFh)
                if (aluGvram) {
                    waitCycles += display.takeStep();
                    // latch ^ compareRegister
                    int v = (latch = gvram[addr & 0x3fff]) ^ aluCompare;
                    return (v >>> 16) & (v >>> 8) & v;
                }
            } else if (gvramWindow) {
                // GVRAM (8000h-BFFFh)
            	waitCycles += display.takeStep();
            	// With the ALU on but aluGvram clear, neither branch returns and the read falls
            	// through to main RAM.
            	return (gvram[addr & 0x3fff] >>> windowShift) & 0xff;
            }
		}
		// Main RAM (8000h-FFFFh)
		waitCycles += display.takeLineCycles();
		return mainRam[addr];
	}

	@Override
	protected final int read(int addr) {
		if (addr < 0x8000) {
			// ROM, RAM, Ext.RAM (0000h-7FFFh)
            if (readRedirect) { // Ext.RAM
            	waitCycles += display.takeLineCycles();
            	return readView[addr];
            }
			waitCycles += waitData + display.takeLineCycles();
            return romView[addr]; // ROM,RAM
		} else if (addr < 0xc000) {
            if (aluEnabled) { // ALU:GVRAM (8000h-BFFFh)
                if (aluGvram) {
                    waitCycles += display.takeStep();
                    // latch ^ compareRegister
                    int v = (latch = gvram[addr & 0x3fff]) ^ aluCompare;
                    return (v >>> 16) & (v >>> 8) & v;
                }
            } else if (gvramWindow) {
                // GVRAM (8000h-BFFFh)
            	waitCycles += display.takeStep();
            	return (gvram[addr & 0x3fff] >>> windowShift) & 0xff;
            }
		}
		// Main RAM (8000h-FFFFh)
	    waitCycles += display.takeLineCycles();
	    return mainRam[addr];
	}

	@Override
	protected final void write(int addr, int v) {
		if (addr < 0x8000) {
			// Below 8000h writes reach only Ext.RAM. Without redirection they are dropped, but the
			// line wait is still charged.
			waitCycles += display.takeLineCycles();
			// ROM, RAM, Ext.RAM (0000h-7FFFh)
	        if (writeRedirect) { // Ext.RAM
	        	writeView[addr] = v;
	        }
	        return;
		} else if (addr < 0xc000) {
			if (aluEnabled) { // ALU:GVRAM (8000h-BFFFh)
	            if (aluGvram) {
	                int off = addr & 0x3fff;
	            	waitCycles += display.markAndStep(off);
	        		switch (aluOp) {
		            case 0x00: {
		                int old = gvram[off];
		                // Copies v into all three planes: v=81h gives 818181h.
		                int vr = v | (v << 8) | (v << 16);
		                // Per bit, the masks pick among clearing where v is set, setting,
		                // inverting and keeping the old bit. Example: mask1 FFh, aluPassMask
		                // FFFF00h, old 0 and v 81h give 000081h.
		                gvram[off] = (((old & ~vr) & aluClearMask) |
		                    ((old | vr) & mask1) |
		                    ((old ^ vr) & mask2) |
		                    (old & aluPassMask));
		                return;
		            }
		            case 0x10:
		                // latch -> GVRAM
		                gvram[off] = latch;
		                return;
		            case 0x20:
		                // GVRAM1 -> GVRAM0
		            	gvram[off] = (gvram[off] & 0xffff00) |
	                    ((latch >>> 8) & 0xff);
		                return;
		            case 0x30:
		                // GVRAM0 -> GVRAM1
		            	gvram[off] = (gvram[off] & 0xff00ff) |
	                    ((latch << 8) & 0xff00);
		                return;
		            default:
		                // Any other aluOp drops the write, and the wait is still charged.
		                return;
		            }
	            }
	        } else if (gvramWindow) {
                // GVRAM (8000h-BFFFh)
                int off = addr & 0x3fff;
            	waitCycles += display.markAndStep(off);
            	// Relies on windowMask matching windowShift and on v fitting in 0-FFh.
            	gvram[off] = (gvram[off] & windowMask) |
                    (v << windowShift);
            	return;
	        }
		}
		 // Main RAM (C000h-FFFFh) or (8000h-FFFFh)
		waitCycles += display.takeLineCycles();
	    // Also reached from 8000h-BFFFh when the ALU is on with aluGvram clear, or when no window
	    // is open.
	    mainRam[addr] = v;
    }
}

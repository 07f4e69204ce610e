/*
 * Emulates a banked 64K CPU address space built from main RAM, two 24K ROM images, ten 8K
 * extension pages and a three-plane graphics RAM, and exposes that mapping to a debugger by bank
 * number. Port handlers such as selectBank2, setMapMode, setPortBits, selectBank, setPlaneSelect
 * and setUserRomBank only update shared view references and flags: romView, romPage, readView,
 * writeView, readRedirect, windowEnabled and gvramEnabled. read, readDirect and write dispatch
 * each access on those flags and add wait cycles. resolveBank, readBank, fillBank, writeBank,
 * copyView and copyOut read and edit the same stores by bank id, and those ids must agree with
 * describeBanks and getBankNames.
 */
package hal8999.j80.memory;

import emu.j80.Config;
import hal8999.j80.audio.MemoryBus;
import hal8999.j80.render.ScreenRenderer;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BankedMemory2 extends BankedMemory
{
	/**
	 * Used to refresh the picture after plane edits and to supply the line and extra cycles that
	 * accesses add to waitCycles.
	 */
	private ScreenRenderer display;

	/**
	 * Two 24K images: index 0 is R_80 and index 1 is the lower 24K of R_88. bankIndex picks which
	 * one becomes romView.
	 */
	int[][]romPages=new int[2][0x6000];
	/**
	 * 8K pages that appear at 0x6000-0x7FFF. Index 0 is USR0, 1 is the upper 8K of R_88, 2 is
	 * R4E0, and 3 to 9 are USR1 to USR7, so map modes 3 to 9 index it directly.
	 */
	int[][]extPages;
	
	// ROM Bank / Map Mode
	int[]romPage;
	int bankIndex;		// 0:R_80 1:R_88
	/**
	 * Ranges from 1 to 9 and is derived from mapMask by setMapMode. Only modes 1 and 2 make the
	 * page at 0x6000 depend on bankIndex.
	 */
	int mapMode;
	public int mapMask;
	
	// Graphic Video RAM
	int[]gvram;
	/**
	 * While true, reads and writes at 0xC000-0xFFFF use one byte lane of gvram instead of main
	 * RAM. Each gvram entry packs plane 0 in bits 0-7, plane 1 in bits 8-15 and plane 2 in bits
	 * 16-23.
	 */
	boolean gvramEnabled;
	/**
	 * Holds 0xF8 plus the bit of the selected plane, so plane 2 gives 0xFC.
	 */
	public int planeMask;
	/**
	 * planeShift is the plane number times 8, and planeClearMask keeps every lane except the
	 * selected one. For example, plane 1 gives 8 and 0xFFFF00FF.
	 */
	int planeShift, planeClearMask;
	
	// User Rom Bank
	public int userRomBank;
	/**
	 * Equals userRomBank times 256: the main-RAM address where the 1K window at 0x8000 starts,
	 * wrapped to 16 bits.
	 */
	int userRomOffset;
	/**
	 * True only when R_88 is selected and bit 1 of the last selectBank2 value is clear.
	 */
	boolean windowEnabled;
	
	/**
	 * The ROM arrays must be filled and the wait states set before reset(0,true) builds the views.
	 * The reset also selects R_88 with map mode 1.
	 */
	public BankedMemory2(Config config,int[]ram,int[]gvram,ScreenRenderer display)
	{
		super(ram,config.exROM,display);
		extPages=new int[10][0x2000];
		this.gvram=gvram;
		this.display=display;
		
		// Load BIOS ROM
		loadRoms(config,romPages,extPages);
		
		// Set Wait Cycles
		setWaitStates(config.modeMask);
		
		reset(0,true);
		
		regionSizes=new int[]{0x6000,0x8000,0x8400,0xC000,0x10000};
	}
	
	/**
	 * Shares the caller's extension pages. It loads no ROMs, sets no wait states and does not call
	 * reset the way the public constructor does.
	 */
	BankedMemory2(int[][]externalPages,int[]ram,int[]gvram,int extraRamMode,ScreenRenderer display)
	{
		super(ram,extraRamMode,display);

		this.extPages=externalPages;
		this.gvram=gvram;
		this.display=display;
	}
	
	/**
	 * Config slots 0 and 1 give R_80 and USR0, slot 10 gives the R_88 image split 24K/8K, slot 11
	 * gives R4E0 and slots 12 to 18 give USR1 to USR7, matching the extPages layout.
	 */
	static void loadRoms(Config config,int[][]RomPages,int[][]ExtPages)
	{
		// R_80, USR0
		loadRom("BIOS[R_80]",RomPages[0],config.romNames[0],config.romSizes[0]);
		loadRom("BIOS[USR0]",ExtPages[0],config.romNames[1],config.romSizes[1]);

		// R_88, R4E0
		loadImage("BIOS[R_88]",RomPages[1],ExtPages[1],config.romNames[10],config.romSizes[10]);
		loadRom("BIOS[R4E0]",ExtPages[2],config.romNames[11],config.romSizes[11]);
		
		// User[1~7]
		for(int i=0;i<7;i++)
			loadRom("BIOS[USR"+(i+1)+"]",ExtPages[i+3],config.romNames[i+12],config.romSizes[i+12]);
	}
	
	/**
	 * Skips offset bytes, then reads 0x6000 bytes into Bank0 and 0x2000 bytes into Bank1. read()
	 * returns -1 at end of file and -1&255 is 255, so a short file pads with 0xFF just as the
	 * finally block does after an error. Returns true only on IOException; a null filename leaves
	 * both banks all 0xFF and returns false.
	 */
	static boolean loadImage(String tag,int[]Bank0,int[]Bank1,String filename,long offset)
	{
		boolean flag=false;
		BufferedInputStream strm=null;
		int $6000=0,$2000=0;
		try
		{
			if(filename!=null)
			{
				strm=new BufferedInputStream(new FileInputStream(filename));
				for(long i=0;i<offset;i++) strm.read();
				for(;$6000<0x6000;$6000++) Bank0[$6000]=strm.read()&255;
				for(;$2000<0x2000;$2000++) Bank1[$2000]=strm.read()&255;
			}
		}catch(IOException e)
		{
			Log.error(tag,e);
			flag=true;
		}finally
		{
			// The counters still show how far reading got, so the fills below only touch entries
			// that were not read.
			if(strm!=null)
				try{strm.close();}
				catch(IOException e){Log.warning(tag,e);}

			// Fill whatever was not read with 0xFF
			for(;$6000<0x6000;$6000++) Bank0[$6000]=255;
			for(;$2000<0x2000;$2000++) Bank1[$2000]=255;
		}
		return flag;
	}

	/**
	 * databusState is not used here. ROM contents survive a reset; only RAM, GVRAM and the
	 * external banks are cleared when hard is true.
	 */
	public void reset(int databusState,boolean hard)
	{
		if(hard)
		{
			// Reset Main Memory
			int data=0,data2=255,i=0;
			// A hard reset fills main RAM in 512 blocks of 128 bytes, each made of alternating
			// byte pairs.
			while(i<0x10000)
			{
				int target=i+128;
				while(i<target)
				{
					mainRam[i++]=data;
					mainRam[i++]=data2;
				}
				// The swap makes each block start with the other value: block 0 is 00 FF repeated,
				// block 1 is FF 00, and block 2 is 00 FF again.
				data2=data;
				data^=255;
			}
			
			// Clears all three planes at once, since they share each entry.
			for(i=0;i<0x4000;i++) gvram[i]=0;

			// Reset External RAM Pages
			clearExtBanks();
		}
		// selectBank2(0) selects R_88 with the window on. It runs before setPortBits because
		// setPortBits reads the ioOverride it sets. userRomBank keeps its value across resets.
		mapMode=1;
		selectBank2(0);
		setPortBits(0);
		// Drops both external flags and reselects bank 0, which recomputes readRedirect from
		// ioOverride alone.
		resetWriteState();
		mapMask=0xff;
		planeMask=0xf8;
		planeShift=0;
		planeClearMask=0xffffff00;	// GVRAM write mask (plane #0)
		gvramEnabled=false;
		
		// Clear Wait States
		waitCycles=0;
	}
	
	final void resetWriteState()
	{
		portLatch=255;
		readExt=false;
		writeExt=false;
		readRedirect=false;
		selectBank(0);
	}

	// Wait States
	public void setWaitStates(int modeMask)
	{
		// When bit 6 of modeMask is clear, each data read below 0x8000 costs 64 wait cycles; when
		// it is set, the cost is 0. Opcode fetches always add 64.
		waitBase=(modeMask&64)==0 ? 64:0;
		waitFetch=64;
		waitData=waitBase;
	}

	// Bank Select
	public void selectBank2(int data)
	{
		// Bit 2 set picks R_80 (bankIndex 0) and bit 2 clear picks R_88 (1), so data 0x04 selects
		// R_80. Map modes 3 to 9 leave romPage as setMapMode set it.
		romView=romPages[bankIndex=1-((data>>>2)&1)];

		if(mapMode==1) romPage=extPages[bankIndex];		// USR0/R_88
		else if(mapMode==2) romPage=extPages[bankIndex==0 ? 0:2];		// USR0/R4E0

		// Bit 1 sends reads below 0x8000 to readView instead of ROM. readRedirect also turns on
		// when portLatch bit 0 is clear, which marks an external read.
		ioOverride=((data&2)==2);

		// user rom window bank
		windowEnabled=bankIndex==1&&ioOverride==false;
		
		// read redirection
		readRedirect=ioOverride||(portLatch&1)==0;
	}

	// Plane Select
	public void setPlaneSelect(int plane)
	{
		// For example, plane 2 gives shift 16, clear mask 0xFF00FFFF and planeMask 0xFC.
		this.planeShift=plane<<3;
		this.planeClearMask=~(255<<planeShift);
		this.planeMask=0xf8|(1<<plane);
		this.gvramEnabled=true;
	}
	
	/**
	 * Only turns the plane off; planeShift and planeClearMask keep the last plane.
	 */
	public final void clearPlaneSelect()
	{
		this.planeMask=0xf8;
		this.gvramEnabled=false;
	}
	
	public final void setUserRomBank(int userRomBank)
	{
		this.userRomBank=userRomBank;
		// Bank 0x12 gives offset 0x1200, so address 0x8005 maps to main RAM 0x1205. Bank 0xFF runs
		// past 0xFFFF and wraps, so 0x83FF maps to 0x02FF.
		userRomOffset=userRomBank<<8;
	}
	
	public final void nextUserRomBank()
	{
		// Wraps from 0xFF back to 0.
		setUserRomBank((userRomBank+1)&0xff);
	}

	// ROM Map Mode Select
	public void setMapMode(int mode)
	{
		// Only the nine listed values are recognised. Any other value, such as 0xFC, gives mode 1
		// while mapMask keeps the raw value. Modes 3 to 9 select extPages[mode], which holds USR1
		// to USR7.
		mapMask=mode;
		switch(mapMask)
		{
		case 0xff:mapMode=1;break;
		case 0xfe:mapMode=2;break;
		case 0xfd:mapMode=3;break;
		case 0xfb:mapMode=4;break;
		case 0xf7:mapMode=5;break;
		case 0xef:mapMode=6;break;
		case 0xdf:mapMode=7;break;
		case 0xbf:mapMode=8;break;
		case 0x7f:mapMode=9;break;
		default:mapMode=1;
		}
		
		if(mapMode==1) romPage=extPages[bankIndex];		// USR0/R_88
		else if(mapMode==2) romPage=extPages[bankIndex==0 ? 0:2];		// USR0/R4E0
		else romPage=extPages[mapMode];	// USR1~7
	}
	
	// RAM Select Port
	public final void setPortBits(int port)
	{
		// With an external bank selected, portLatch becomes (port^0x11)|0xEE: bits 0 and 4 hold
		// the inverted read and write enables, and every other bit is 1. For example, port 0x11
		// gives 0xEE and port 0 gives 0xFF.
		if(extBank>=0)
		{
			portLatch=port^0x11|0xee;
			readExt=((port&1)==1);
			readView=readExt ? extBanks[extBank]:mainRam;
			writeExt=((port&16)==16);
			writeView=writeExt ? extBanks[extBank]:mainRam;
			readRedirect=ioOverride||readExt;
		}
		else
		{
			portLatch=255;
			// Without an external bank, the enable flags are still stored so that a later
			// selectBank applies them, but both views stay on main RAM.
			readExt=((port&1)==1);
			writeExt=((port&16)==16);
			readView=writeView=mainRam;
			readRedirect=ioOverride;
		}
	}

	/**
	 * b indexes bankIdMap and extIndexMap, and a negative id means no external bank. portLatch is
	 * rebuilt with the setPortBits encoding: 0xEE for an external read, 0xEF otherwise, with bit 4
	 * added when writes stay in main RAM.
	 */
	public final void selectBank(int b)
	{
		int s=bankIdMap[b];
		if(s>=0)
		{
			extBank=extIndexMap[b];
			bankSelect=s;

			if(readExt)
			{
				readView=extBanks[extBank];
				portLatch=238;
			}
			else
			{
				readView=mainRam;
				portLatch=239;
			}
			
			if(writeExt)
				writeView=extBanks[extBank];
			else
			{
				writeView=mainRam;
				portLatch|=16;
			}
			readRedirect=ioOverride||readExt;
		}
		else
		{
			extBank=-1;
			readView=writeView=mainRam;
			bankSelect=255;
			readRedirect=ioOverride;
		}
	}

	// Bank id, size and count for each entry of getBankNames()
	public int[][] describeBanks()
	{
		// The external RAM row reports one entry per external bank, or 0 when there are none.
		int count=extBanks==null ? 0:extBanks.length;
		// Each row holds {id, size, count} in the same order as getBankNames(); the two
		// arrays must stay aligned.
		return new int[][]{{0,65536,1},{1,65536,1},{2,32768,0},{3,65536,1},{256,32768,count},{8,16384,1},
				{12,16384,1},{13,16384,1},{4,24576,1},{5,8192,1},{17,32768,1},{19,8192,1},
				{20,8192,7}};
	}

	public String[] getBankNames()
	{
		return new String[]{"Main : Current Map (Read)","Main : Current Map (Write)","Disk : Current Map",
				"MAIN : 64K RAM","MAIN : Ext.RAM","MAIN : Graphic VRAM #0","MAIN : Graphic VRAM #1",
				"MAIN : Graphic VRAM #2","MAIN : [R_80] N-BASIC ROM","MAIN : [USR0] NEC ext.ROM",
				"MAIN : [R_88] N88-BASIC ROM","MAIN : [R4E0] N88(#4th) ROM","MAIN : User ROM #1~7 (0x00~0x06)"};
	}

	/**
	 * Returns a bank id for the debugger. 256+n is external bank n, 512+n is window bank n, and
	 * the other ids match describeBanks and getBankName.
	 */
	public int resolveBank(int address,boolean isWriting)
	{
		// 0000~7FFF
		if(address<0x8000)
		{
			// [Write]
			if(isWriting)
			{
				// A clear bit 4 of portLatch means writes go to the external bank.
				if(extBank>=0&&(portLatch&0x10)==0)
					return 256+extBank;		// External RAM.
				return 3;		// Main RAM.
			}

			// [Read]
			// Redirect readView
			if(readRedirect)
			{
				// A clear bit 0 means reads come from the external bank. A redirect caused by
				// ioOverride alone reads main RAM, id 3.
				if(extBank>=0&&(portLatch&1)==0)
					return 256+extBank;
				return 3;
			}

			// R_80/R_88
			if(address<0x6000)
			{
				// Id 18 is R_88 seen under a map mode other than 1; readBank then shows only its
				// lower 24K.
				if(bankIndex==0) return 4; else if(mapMode==1) return 17; else return 18;		// [0]R_80 [1]R_88
			}
			// For example, mapMode 2 with R_88 at 0x7000 gives 19 (R4E0), while mode 5 gives 22
			// (USR3) whichever ROM is selected.
			switch(mapMode)
			{
			case 1: if(bankIndex==0) return 5; else return 17;	// [1]R_88
			case 2: if(bankIndex==0) return 5; else return 19;	// [2]R4E0
			case 3: return 20;	// [3]USR1
			case 4: return 21;	// [4]USR2
			case 5: return 22;	// [5]USR3
			case 6: return 23;	// [6]USR4
			case 7: return 24;	// [7]USR5
			case 8: return 25;	// [8]USR6
			case 9: return 26;	// [9]USR7
			}
		}

		// 8000~8400 user rom window
		if(address<0x8400&&windowEnabled) return 512+userRomBank;
		if(address<0xc000) return 3;
		
		// GVRAM Selected.
		if(gvramEnabled)
		{
			switch(planeShift)
			{
			case 0:	return 8;	// Plane #0.
			case 8:	return 12;	// Plane #1.
			case 16:return 13;	// Plane #2.
			}
		}
		return 3;
	}
		
	public int resolveReadBank(int address,int controlLevel)
	{
		int bank;
		// GVRAM ids are reported only when they equal controlLevel; otherwise the address counts
		// as main RAM, id 3. For example, plane 0 at 0xC000 gives 8 for controlLevel 8 but 3 for
		// controlLevel 0.
		if((bank=resolveBank(address,false))==controlLevel) return bank;
		switch(bank)
		{
		case 8:
		case 12:
		case 13:
			return 3;
		default:
			return bank;
		}
	}
	
	String getBankName(int bank)
	{
		switch(bank)
		{
		case 5:
			return "USR0:NEC ext.";
		case 8:
			return "GVRAM:#0";
		case 12:
			return "GVRAM:#1";
		case 13:
			return "GVRAM:#2";
		case 17: case 18:
			return "R_88:N88-BASIC";
		case 19:
			return "R4E0:N88(#4th)";
		case 20:
			return "USR1:UserROM";
		case 21:
			return "USR2:UserROM";
		case 22:
			return "USR3:UserROM";
		case 23:
			return "USR4:UserROM";
		case 24:
			return "USR5:UserROM";
		case 25:
			return "USR6:UserROM";
		case 26:
			return "USR7:UserROM";
		default:
			// Ids 512 to 767 are window banks, named by the number of the user ROM bank.
			if(bank>=512&&bank<768)
				return "WINDOW:0x"+Log.hex(bank-512,1);
			return super.getBankName(bank);
		}
	}

	/**
	 * Offsets are CPU addresses, so each page is indexed from the start of its range. Each branch
	 * returns null when allocWindow gives null, and otherwise copies b.length entries.
	 */
	public int[]readBank(String tag,int bank,int offset,int length)
	{
		int[]b;
		if(bank==4)
		{
			if ((b=allocWindow(0,0x5fff,offset,length))==null) return null;
			System.arraycopy(romPages[0],offset,b,0,b.length);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank==5)
		{
			if ((b=allocWindow(0x6000,0x7fff,offset,length))==null) return null;
			System.arraycopy(extPages[0],offset-0x6000,b,0,b.length);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank==19)
		{
			if ((b=allocWindow(0x6000,0x7fff,offset,length))==null) return null;
			System.arraycopy(extPages[2],offset-0x6000,b,0,b.length);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank>=20&&bank<27)
		{
			if ((b=allocWindow(0x6000,0x7fff,offset,length))==null) return null;
			// Subtracting 17 maps ids 20 to 26 onto extPages 3 to 9; for example, 22 gives
			// extPages[5], which is USR3.
			System.arraycopy(extPages[bank-20+3],offset-0x6000,b,0,b.length);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank==17)
		{
			// R_88, copied below
		}else if(bank==18)
		{
			// R_88 lower part only
			length=Math.min(length, 0x6000-offset);
		}else if(bank==8)
		{
			if ((b=allocWindow(0xc000,0xffff,offset,length))==null) return null;
			copyPlane(b,gvram,0,offset-0xc000);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank==12)
		{
			if ((b=allocWindow(0xc000,0xffff,offset,length))==null) return null;
			copyPlane(b,gvram,8,offset-0xc000);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank==13)
		{
			if ((b=allocWindow(0xc000,0xffff,offset,length))==null) return null;
			copyPlane(b,gvram,16,offset-0xc000);
			MemoryBus.setLabel(tag,getBankName(bank));
			return b;
		}else if(bank>=512&&bank<768)
		{
			// Window
			if ((b=allocWindow(0x8000,0x83ff,offset,length))==null) return null;
			// The start is the bank number times 256 plus the low 10 bits of offset, wrapped to 16
			// bits: bank 0x12 at 0x8010 reads from 0x1210.
			int o=((bank-512)<<8)+(offset&0x3ff)&0xffff;
			for(int i=0;i<b.length;i++) b[i]=mainRam[o+i&0xffff];
			MemoryBus.setLabel(tag,getBankName(bank)+" / RAM:0x"+Log.hex(o,2));
			return b;
		}else
			return super.readBank(tag, bank, offset, length);
		// Banks 17 and 18 fall through to this point and read romPages[1] followed by extPages[1]
		// as one 32K span.
		if ((b=allocWindow(0x0000,0x7fff,offset,length))==null) return null;
		copyPagesOut(b,new int[][]{romPages[1],extPages[1]},offset);
		MemoryBus.setLabel(tag,getBankName(bank));
		return b;
	}
	/**
	 * Treats srcs as one joined array and copies dst.length entries starting at offs, skipping
	 * whole sources that lie before offs. With sources of 0x6000 and 0x2000, offs 0x5F00 and a dst
	 * of 0x200, it copies 0x100 entries from the end of the first and 0x100 from the start of the
	 * second.
	 */
	static final void copyPagesOut(int[] dst,int[][]srcs,final int offs)
	{
		int iA=0,offset=offs;
		int o=0,l=dst.length,v;
		for(int i=0;i<srcs.length;i++)
		{
			if((v=srcs[iA].length-offset)>0)
			{
				if(v>=l){System.arraycopy(srcs[iA], offset, dst, o, l);break;}
				System.arraycopy(srcs[iA], offset, dst, o, v);
				l-=v;o+=v;
				offset=0;iA++;
			}else
			{
				offset-=srcs[iA].length;iA++;
			}
		}
	}
	/**
	 * offset counts from the start of gvram, not from 0xC000.
	 */
	private static final void copyPlane(int[] dst,final int[] src,int shift,int offset)
	{
		for(int i=0;i<dst.length;i++) dst[i]=src[offset+i]>>>shift&0xff;
	}

	/**
	 * Fills b from the start of the bank and returns the base address that readBank uses for it: 0
	 * for R_80 and R_88, 0x6000 for the 8K pages and 0xC000 for planes. Bank 17 always copies
	 * 0x8000 entries and plane banks copy 0x4000.
	 */
	int fillBank(int[] b,int bank)
	{
		if(bank==4)
			System.arraycopy(romPages[0], 0, b, 0, b.length);
		else if(bank==19)
		{
			System.arraycopy(extPages[2], 0, b, 0, b.length);
			return 0x6000;
		}else if(bank>=20&&bank<27)
		{
			System.arraycopy(extPages[bank-20+3], 0, b, 0, b.length);
			return 0x6000;
		}else if(bank==17)
		{
			System.arraycopy(romPages[1], 0, b, 0, 0x6000);
			System.arraycopy(extPages[1], 0, b, 0x6000, 0x2000);
		}else if(bank==5)
		{
			System.arraycopy(extPages[0], 0, b, 0, b.length);
			return 0x6000;
		}else if(bank==8)
		{	//GVRAM plane #0
			copyPlaneBytes(b,0,gvram,0);
			return 0xc000;
		}else if(bank==12)
		{	//GVRAM plane #1
			copyPlaneBytes(b,0,gvram,8);
			return 0xc000;
		}else if(bank==13)
		{	//GVRAM plane #2
			copyPlaneBytes(b,0,gvram,16);
			return 0xc000;
		}else
			return super.fillBank(b,bank);
		return 0;
	}
	/**
	 * Builds the 64K image the CPU now sees. The lower 32K comes from writeView when w is true,
	 * else from readView or the ROM pair; then come the window, main RAM and the selected plane.
	 * Always returns 0.
	 */
	int copyView(int[]cpu,boolean w)
	{
		int start,length;
		if(w)
			System.arraycopy(writeView,0,cpu,0,0x8000);
		else
		{
			if(readRedirect==true)
				System.arraycopy(readView,0,cpu,0,0x8000);
			else
			{
				System.arraycopy(romView,0,cpu,0x0000,0x6000);
				System.arraycopy(romPage,0,cpu,0x6000,0x2000);
			}
		}
		start=0x8000;
		length=0x8000;

		// user rom window
		if(windowEnabled)
		{
			// The window aliases 1K of main RAM, wrapping the same way read does.
			int x,i,o=userRomOffset;
			for(i=0;i<0x400;i++)
			{
				x=i+0x8000;
				cpu[x]=mainRam[o+i&0xffff];
			}
			start=0x8400;
			length=0x7c00;
		}

		// GVRAM plane selected
		if(gvramEnabled)
		{	System.arraycopy(mainRam,start,cpu,start,length-0x4000);
			// length-0x4000 stops the main-RAM copy at 0xBFFF: 0x3C00 entries from 0x8400 with the
			// window on, or 0x4000 entries from 0x8000 without it.
			copyPlaneBytes(cpu,0xc000,gvram,planeShift);
			return 0;
		}
		System.arraycopy(mainRam,start,cpu,start,length);
		return 0;
	}
	/**
	 * Writes src.length entries from b[o], so b needs room for 0x4000 entries past o.
	 */
	static final void copyPlaneBytes(int[] b,int o,int[] src,final int shift)
	{
		int p=o;
		for(int i=0;i<src.length;i++) b[p++]=src[i]>>>shift&0xff;
	}
	/**
	 * Banks 0 and 1 write a whole CPU image back through the current mapping, using the write view
	 * for bank 1 and the read view for bank 0. Other banks copy straight into one array, with
	 * bankOffset indexing both datas and the target.
	 */
	boolean writeBank(int bank, int[] datas,int bankOffset,int length)
	{
		boolean refillNeeded=false;
		if (bank==0||bank==1)
		{
			final boolean write=bank==1;

			copyOut(datas,bankOffset, length, write);
			
			// user rom window
			if(windowEnabled)
			{
				// A write through the window changes main RAM that may also appear elsewhere in
				// the image, so datas is rebuilt and the caller is told to reload it.
				copyView(datas,write);
				refillNeeded=true;
			}
		}else if(bank==4)
		{	System.arraycopy(datas,bankOffset,romPages[0],bankOffset,length);
		}else if(bank==5)
		{	System.arraycopy(datas, bankOffset,extPages[0],bankOffset,length);
		}else if(bank==19)
		{	System.arraycopy(datas, bankOffset,extPages[2],bankOffset,length);
		}else if(bank>=20&&bank<27)
		{	System.arraycopy(datas,bankOffset,extPages[bank-20+3],bankOffset,length);
		}else if(bank==17)
		{
			// For example, bankOffset 0x5F00 with length 0x200 puts 0x100 entries at the end of
			// romPages[1] and 0x100 at the start of extPages[1].
			if(bankOffset<0x6000)
			{	int l=(bankOffset+length<=0x6000) ? length:0x6000-bankOffset;
				System.arraycopy(datas,bankOffset,romPages[1],bankOffset,l);
				if((length-l)==0) return false;
				System.arraycopy(datas,bankOffset+l,extPages[1],0,length-l);
			}
			else
				System.arraycopy(datas,bankOffset,extPages[1],bankOffset-0x6000,length);
		}else if(bank==8)
		{	//Write plane #0
			mergePlane(gvram,0,bankOffset,datas,bankOffset,length);
			// Plane edits change the picture, so the renderer is refreshed.
			display.refresh();
		}else if(bank==12)
		{	//Write plane #1
			mergePlane(gvram,8,bankOffset,datas,bankOffset,length);
			display.refresh();
		}else if(bank==13)
		{	//Write plane #2
			mergePlane(gvram,16,bankOffset,datas,bankOffset,length);
			display.refresh();
		}else
			return super.writeBank(bank,datas,bankOffset,length);
		return refillNeeded;
	}
	/**
	 * Reverses copyView for cpu[start..start+length). Each region takes the count that copyClipped
	 * reports as done and passes the rest on. In read mode without a redirect, the data lands in
	 * the ROM arrays.
	 */
	void copyOut(int[]cpu,int start,int length,boolean w)
	{
		int offset,done;
		if(start<0x8000)
		{
			if(w)
			{	done=copyClipped(cpu,start, 0x8000,writeView,start,length);
			}
			else{
				if(readRedirect)
					done=copyClipped(cpu,start,0x8000,readView,start,length);
				else
				{	done=copyClipped(cpu,start,0x6000,romView,start,length);
					if((length-=done)==0) return;
					start+=done;
					done=copyClipped(cpu,start,0x8000,romPage,start-0x6000,length);
				}
			}
			if((length-=done)==0) return;
			start+=done;
		}

		// user rom window
		if(start<0x8400&&windowEnabled)
		{	final int linearEnd=start+length<=0x8400 ? (start+length):0x8400;
			// For example, offset 0x1200 with start 0x8010 writes from main RAM 0x1210 on,
			// wrapping at 0xFFFF.
			int a=userRomOffset+(start&0x3ff)&0xffff;
			for(int i=start;i<linearEnd;i++)
				mainRam[a++&0xffff]=cpu[i];
			if((length-=linearEnd-start)==0) return;
			start=linearEnd;
		}
		
		// GVRAM plane selected
		if(gvramEnabled)
		{	done=copyClipped(cpu,start,0xc000,mainRam,start,length);
			if((length-=done)==0) return;
			offset=start+done;
			// GVRAM is indexed from 0xC000, so mergePlane gets offset-0xC000 on the plane side.
			mergePlane(gvram,planeShift,offset-0xc000,cpu,offset,length);
			return;
		}
		System.arraycopy(cpu,start,mainRam,start,length);
	}
	/**
	 * Replaces one byte lane and keeps the other two. src values must be 0 to 255, because higher
	 * bits would land in the next lane.
	 */
	static final void mergePlane(int[] plane,int planeShift,int offset,int[] src,int srcOffset,int length)
	{
		final int mask=~(255<<planeShift);
		for(int i=0;i<length;i++)
			plane[offset+i]=(plane[offset+i]&mask)|(src[srcOffset+i]<<planeShift);
	}
	/**
	 * plane here is a plane number (0..2), not a bit shift. If the output path is a
	 * directory, it is returned without writing.
	 */
	public final File selectFile(int plane,File tag)
	{
		// Writes the plane as 0x4000 bytes, one per entry, overwriting the file. An error is
		// logged and the file is still returned.
		int shift=plane<<3;
		String entry="GVRAM#"+plane;
		File file=Log.outputFile(entry,tag);
		if(file.isDirectory()==true) return file;
		Log.saving(entry,file);
		BufferedOutputStream stream=null;
		try{
			stream=new BufferedOutputStream(new FileOutputStream(file,false));
			for(int i=0;i<0x4000;i++) stream.write((gvram[i]>>>shift)&0xff);
		}catch(IOException e)
		{
			Log.error(entry,e);
		}finally
		{
			if(stream!=null)
			{
				try
				{
					stream.flush();
					stream.close();
				}catch(IOException e)
				{
					Log.warning(entry,e);
				}
			}
		}
		return file;
	}

	// Main Access Method
	protected int readDirect(int addr)
	{
		// Opcode fetches add waitFetch plus the renderer's line cycles at every address.
		waitCycles+=waitFetch+display.takeLineCycles();
		if(addr<0x6000)
		{	if(readRedirect==true) return readView[addr];
			return romView[addr];
		}
		if(addr<0x8000)
		{	if(readRedirect==true) return readView[addr];
			// romPage covers 0x6000-0x7FFF, so the low 13 bits index it.
			return romPage[addr&0x1fff];
		}
		if(windowEnabled&&addr<0x8400)
			return mainRam[userRomOffset+(addr&0x3ff)&0xffff];
		if(gvramEnabled&&addr>=0xc000)
			return (gvram[addr&0x3fff]>>>planeShift)&0xff;
		return mainRam[addr];
	}
	protected int read(int addr)
	{
		if(addr<0x6000)
		{
			// Only the lower 32K adds waitData; higher addresses add line cycles alone.
			waitCycles+=waitData+display.takeLineCycles();
			if(readRedirect==true) return readView[addr];
			return romView[addr];
		}
		if(addr<0x8000)
		{
			waitCycles+=waitData+display.takeLineCycles();
			if(readRedirect==true) return readView[addr];
			return romPage[addr&0x1fff];
		}
		waitCycles+=display.takeLineCycles();
		if(windowEnabled&&addr<0x8400)
			return mainRam[userRomOffset+(addr&0x3ff)&0xffff];
		if(gvramEnabled&&addr>=0xc000)
			return (gvram[addr&0x3fff]>>>planeShift)&0xff;
		return mainRam[addr];
	}
	protected void write(int addr, int data)
	{
		if(addr<0x8000)
		{
			waitCycles+=display.takeLineCycles();
			// Writes below 0x8000 always go to writeView, even while ROM is the read source there.
			writeView[addr]=data;
			return;
		}
		if(windowEnabled&&addr<0x8400)
		{
			waitCycles+=display.takeLineCycles();
			mainRam[userRomOffset+(addr&0x3ff)&0xffff]=data;
			return;
		}
		if(gvramEnabled&&addr>=0xc000)
		{
			addr&=0x3fff;
			// GVRAM writes take the renderer's extra cycles instead of line cycles.
			waitCycles+=display.takeExtraCycles();
			// For example, plane 1 with data 0x5A keeps bits 0-7 and 16-31 and sets bits 8-15 to
			// 0x5A.
			gvram[addr]=(gvram[addr]&planeClearMask)|(data<<planeShift);
			return;
		}
		waitCycles+=display.takeLineCycles();
		mainRam[addr]=data;
	}
}

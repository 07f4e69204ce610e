package hal8999.j80.memory;

//#******************************************************
//# モニタ用メモリ窓口
//#******************************************************
//# The monitor's access to one machine's memory: the main memory of any model and, when the
//# disk unit is fitted, the disk unit's memory as bank 2 ("Disk : Current Map").
//#
//# Bank ids are the rows of getBankTable(): {id, size, count}. A row with count n stands for
//# the ids id .. id+n-1 (Ext.RAM banks, user ROMs, dictionary banks). Ids 0/1 are the current
//# map as the CPU reads/writes it.
//#^^^^^^^^^^^^^^^^^^^^
public final class Machine {
	private final BankedMemory memory;
	private final DiskRam disk;

	//# disk may be null (no disk unit)
	public Machine(final BankedMemory memory, final DiskRam disk) {
		this.memory = memory;
		this.disk = disk;
	}

	//# DiskRam drops its array when the DISK ROM could not be read
	public boolean hasDisk() {
		return disk != null  &&  disk.ram != null;
	}

	//#==========================================================
	//# Bank List
	//#==========================================================
	public int[][] getBankTable() {
		final int[][] table = memory.describeBanks();
		for (int i=0; i<table.length; i++)
			if (table[i][0] == 2)
				table[i][2] = hasDisk() ? 1 : 0;
		return table;
	}

	//# Same order as getBankTable()
	public String[] getBankNames() {
		return memory.getBankNames();
	}

	//# Size of the bank with this id, 0 when the machine has no such bank
	public int getBankSize(final int id) {
		final int[][] table = getBankTable();
		for (int i=0; i<table.length; i++)
			if (id >= table[i][0]  &&  id < table[i][0] + table[i][2])
				return table[i][1];
		return 0;
	}

	//#==========================================================
	//# Bank Read/Write
	//#==========================================================
	//# Copies the whole bank into dst (getBankSize(id) long) and returns its CPU base address
	public int fillBank(final int[] dst, final int id) {
		if (id == 2) {
			// Only for a listed bank 2, that is with hasDisk(); otherwise disk or its array is
			// null.
			System.arraycopy(disk.ram, 0, dst, 0, dst.length);
			return 0;
		}
		return memory.fillBank(dst, id);
	}

	//# Writes src[offset .. offset+length-1] (src as fillBank filled it) back into the bank.
	//# Returns true when the view must be filled again (the change shows at other addresses).
	public boolean writeBank(final int id, final int[] src, final int offset, final int length) {
		if (id == 2) {
			// src holds the whole bank, so offset indexes both arrays alike.
			System.arraycopy(src, offset, disk.ram, offset, length);
			return false;
		}
		return memory.writeBank(id, src, offset, length);
	}
}

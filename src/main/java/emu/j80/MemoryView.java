package emu.j80;

import hal8999.assembler.Z80Assembler;
import hal8999.bitio.Z80Disassembler;
import hal8999.j80.audio.Controller;
import hal8999.j80.memory.Machine;
import hal8999.util.ClipboardUtil;
import hal8999.util.HexEditor;
import hal8999.util.Log;

import java.awt.BorderLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Memory part of the monitor: a bank chooser above a hex editor that shows one bank of the
 * machine. Edits are written back to the bank at once. Copy formats are 0 hex dump, 1 Intel HEX
 * and 2 disassembly; Ctrl+C gives 0, Alt+Ctrl+C gives 1 and the popup menu offers all three.
 */
public final class MemoryView extends JPanel
	implements Controller, ActionListener {
	/**
	 * Text column characters: ASCII 20-7E, the half-width kana of A1-DF, "." for the rest.
	 */
	private static final String[] CHARACTERS = new String[256];
	static {
		// Bytes A1-DF map to U+FF61 onward; for example, 0xB1 gives 0xFF61 + 0x10 = U+FF71.
		for(int i = 0; i < 256; i++) {
			if((i >= 0x20) && (i < 0x7F)) {
				CHARACTERS[i] = String.valueOf((char)i);
			} else if((i >= 0xA1) && (i < 0xE0)) {
				CHARACTERS[i] = String.valueOf((char)(0xFF61 + i - 0xA1));
			} else {
				CHARACTERS[i] = ".";
			}
		}
	}

	/**
	 * The index of each label is the copy format number sent as "copy=i".
	 */
	private static final String[] COPY_LABELS = {
		"Copy as Hex Dump", "Copy as Intel HEX", "Copy as Disassembly"
	};

	private Machine machine;
	private JComboBox<String> bankBox;
	/**
	 * Bank id of each chooser entry.
	 */
	private int[] bankIds;
	private HexEditor editor;

	private int bankId;
	/**
	 * CPU address of data[0].
	 */
	private int baseAddress;
	private int[] data;
	private int[] original;

	// Constructor
	public MemoryView(Machine machine, Controller owner) {
		super(new BorderLayout());
		this.machine = machine;

		// One entry per bank id; rows with a count of 0 are banks this machine lacks.
		final int[][] table = machine.getBankTable();
		final String[] names = machine.getBankNames();
		final ArrayList<String> labels = new ArrayList<String>();
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		for(int row = 0; row < table.length; row++) {
			for(int n = 0; n < table[row][2]; n++) {
				ids.add(Integer.valueOf(table[row][0] + n));
				labels.add((table[row][2] == 1) ? names[row] :
					names[row] + " #" + Log.hex(n, 1));
			}
		}
		bankIds = new int[ids.size()];
		for(int i = 0; i < bankIds.length; i++) {
			bankIds[i] = ids.get(i).intValue();
		}
		bankBox = new JComboBox<String>(labels.toArray(new String[labels.size()]));
		bankBox.setMaximumRowCount(16);
		bankBox.addActionListener(this);

		// The table must list at least one bank, or this index fails.
		bankId = bankIds[0];
		data = new int[machine.getBankSize(bankId)];
		original = new int[data.length];
		baseAddress = machine.fillBank(data, bankId);
		// The copy taken right after the fill is the baseline against which edits show as changed.
		System.arraycopy(data, 0, original, 0, data.length);

		final JScrollPane scrollPane = HexEditor.createScrollPane(data,
			original, baseAddress, CHARACTERS, this);
		editor = (HexEditor)scrollPane.getViewport().getView();
		editor.setExporter(this);

		final JPopupMenu popupMenu = new JPopupMenu();
		for(int i = 0; i < COPY_LABELS.length; i++) {
			ClipboardUtil.addMenuItem(this, popupMenu, COPY_LABELS[i],
				"copy=" + i);
		}
		editor.setComponentPopupMenu(popupMenu);

		add(bankBox, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);

		// Files dropped on the view go to the owner, which hands them back to loadFile.
		if(owner instanceof DropTargetListener) {
			new DropTarget(this, (DropTargetListener)owner);
			new DropTarget(editor, (DropTargetListener)owner);
		}
	}

	/**
	 * Shows another bank, by its id; an id the chooser does not list is ignored.
	 */
	public final void selectBank(int id) {
		for(int i = 0; i < bankIds.length; i++) {
			if(bankIds[i] == id) {
				bankBox.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * Reads the bank again and takes it as the baseline, so no byte shows as changed.
	 */
	public final void clear() {
		baseAddress = machine.fillBank(data, bankId);
		editor.reset();
	}

	/**
	 * kind 0 loads a binary file at the caret, 1 an Intel HEX file and 2 an assembly source, both
	 * at their own addresses. Bytes outside the bank are dropped. The loaded bytes show as changed
	 * until the next clear. Returns false when nothing was loaded.
	 */
	public final boolean loadFile(File file, int kind) {
		// Starts as an empty range (from above to), so a load that stores nothing returns false.
		int from = data.length;
		int to = 0;
		try {
			switch(kind) {
			case 0: {
				Log.loading("Monitor", file);
				// Editor positions count from the start of the 16-byte row that holds baseAddress.
				// With base 0x1234 the first byte sits at position 4, so at = 0.
				int at = (editor.getPosition() & 0xFFFF) - (baseAddress & 0x0F);
				from = at;
				final BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(file));
				try {
					int b;
					// Stops at the end of the bank; the rest of the file is not read.
					while((at < data.length) && ((b = in.read()) != -1)) {
						data[at++] = b;
					}
				} finally {
					in.close();
				}
				to = at;
				break;
			}
			case 1: {
				Log.loading("Monitor", file);
				final int[] range = readIntelHex(file);
				from = range[0];
				to = range[1];
				break;
			}
			case 2: {
				// Assembles into a copy, so only the reported range reaches the view.
				final int[] image = new int[data.length];
				System.arraycopy(data, 0, image, 0, data.length);
				// The result packs the size above the start index; 0 means no code.
				final int result = new Z80Assembler().assemble(file, image,
					baseAddress, "Monitor");
				if(result != 0) {
					from = result & 0xFFFF;
					// For example, a result of 0x00200010 gives from 0x10 and to 0x30.
					to = from + (result >>> 16);
					System.arraycopy(image, from, data, from, to - from);
				}
				break;
			}
			default:
			}
		} catch(IOException e) {
			Log.error("Monitor", e);
		}
		if(from >= to) {
			// A failed read may have changed some bytes of the view; show the bank as it is.
			refill();
			return false;
		}
		write(from, to - from);
		return true;
	}

	/**
	 * Stores the data records of an Intel HEX file and returns the lowest and one past the highest
	 * index written. Reading stops at the end record or at a bad line.
	 */
	private int[] readIntelHex(File file) throws IOException {
		final int[] range = { data.length, 0 };
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			int lineNumber = 0;
			while((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if(line.length() == 0) {
					continue;
				}
				final int[] record = parseRecord(line);
				if(record == null) {
					Log.warn("Monitor", file.getName() + " line " + lineNumber +
						" : bad record");
					break;
				}
				// Type 1 ends the file. Other types are skipped, so addresses come only from each
				// record's 16-bit field.
				if(record[3] == 1) {
					break;
				}
				if(record[3] != 0) {
					continue;
				}
				final int address = (record[1] << 8) | record[2];
				for(int i = 0; i < record[0]; i++) {
					// An index into the bank; addresses outside it are skipped.
					final int at = address + i - baseAddress;
					if((at < 0) || (at >= data.length)) {
						continue;
					}
					data[at] = record[4 + i];
					range[0] = Math.min(range[0], at);
					range[1] = Math.max(range[1], at + 1);
				}
			}
		} finally {
			reader.close();
		}
		return range;
	}

	/**
	 * Bytes of one record: count, address high, address low, type, data; null when the line is
	 * not a record or its checksum is wrong.
	 */
	private static int[] parseRecord(String line) {
		// A record is ":" and two hex digits per byte, with at least 5 bytes (count, address,
		// type, checksum). That gives an odd length of 11 or more.
		if(!line.startsWith(":") || ((line.length() & 1) == 0) ||
			(line.length() < 11)) {
			return null;
		}
		final int[] bytes = new int[(line.length() - 1) / 2];
		int sum = 0;
		for(int i = 0; i < bytes.length; i++) {
			final int high = Character.digit(line.charAt(1 + 2 * i), 16);
			final int low = Character.digit(line.charAt(2 + 2 * i), 16);
			if((high < 0) || (low < 0)) {
				return null;
			}
			sum += bytes[i] = (high << 4) | low;
		}
		// All bytes including the checksum must sum to 0 mod 256; for ":00000001FF", 1 + 0xFF =
		// 0x100. The count plus 5 must match the byte total.
		if(((sum & 0xFF) != 0) || (bytes[0] + 5 != bytes.length)) {
			return null;
		}
		return bytes;
	}

	/**
	 * Writes data[offset .. offset+length-1] into the bank and repaints.
	 */
	private void write(int offset, int length) {
		// When writeBank answers true, the whole bank is read back into the view; otherwise the
		// view only repaints.
		if(machine.writeBank(bankId, data, offset, length)) {
			refill();
		} else {
			editor.repaint();
		}
	}

	/**
	 * Reads the bank again but keeps the baseline, so edits still show.
	 */
	private void refill() {
		baseAddress = machine.fillBank(data, bankId);
		editor.repaint();
	}

	// Controller methods
	/**
	 * Called by the editor after it changed data[offset .. offset+length-1].
	 */
	public final void regionChanged(int offset, int length) {
		// Zero-length changes write nothing.
		if(length > 0) {
			write(offset, length);
		}
	}

	/**
	 * Text of data[start .. start+length-1] in the given copy format.
	 */
	public final String formatRange(int start, int length, int type) {
		final StringBuffer buffer = new StringBuffer();
		int pc = start;
		// Clipped to the bank, so a longer selection formats only what exists.
		final int end = Math.min(start + length, data.length);
		switch(type) {
		case 0:
			buffer.append("addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F\n");
			while(pc < end) {
				pc = Z80Disassembler.dumpHexCharLine(buffer, data, pc,
					baseAddress, end - pc, CHARACTERS);
				buffer.append("\n");
			}
			break;
		case 1:
			while(pc < end) {
				pc = Z80Disassembler.intelHexRecord(buffer, data, pc,
					baseAddress, end - pc);
			}
			// Intel HEX output always ends with the end-of-file record, even for an empty range.
			buffer.append(":00000001FF\n");
			break;
		case 2:
			while(pc < end) {
				// An unknown byte is reported as one byte, so the walk always moves on.
				final int next = Z80Disassembler.disassembleOne(buffer, data,
					pc, baseAddress, true);
				buffer.append("\n");
				pc = (next > pc) ? next : pc + 1;
			}
			break;
		default:
			return null;
		}
		return buffer.toString();
	}

	// ActionListener methods
	public final void actionPerformed(ActionEvent e) {
		final String command = e.getActionCommand();
		if((command != null) && command.startsWith("copy=")) {
			// Only one digit is read, so formats 0-9.
			editor.copySelection(command.charAt(5) - '0');
			return;
		}

		// The chooser: show the new bank from its first byte.
		final int id = bankIds[bankBox.getSelectedIndex()];
		// Choosing the shown bank again keeps its changed marks.
		if(id == bankId) {
			return;
		}
		bankId = id;
		// New arrays, since banks may differ in size. clear and refill reuse the current ones.
		data = new int[machine.getBankSize(id)];
		original = new int[data.length];
		baseAddress = machine.fillBank(data, id);
		System.arraycopy(data, 0, original, 0, data.length);
		editor.setData(data, original, baseAddress);
		// Puts the caret on the bank's first byte, at the low nibble of its address.
		editor.setPosition(baseAddress & 0x0F);
		editor.revalidate();
		revalidate();
		repaint();
	}
}

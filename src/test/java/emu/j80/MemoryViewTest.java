/*
 * Drives the monitor's memory view against a banked memory built over the plain int array ram,
 * then reads that array directly to see which bytes each load, keystroke or copy touched. Setup
 * runs before every test, so each one starts from a zeroed RAM with the main bank selected.
 */
package emu.j80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hal8999.j80.audio.Controller;
import hal8999.j80.memory.BankedMemory;
import hal8999.j80.memory.Machine;
import hal8999.j80.render.CrtController;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JScrollPane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The monitor's memory view over a PC-8001 memory: file loads, edits and copy formats. */
public class MemoryViewTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private int[] ram;
	private MemoryView view;

	/**
	 * TemporaryFolder.newFile fails on a name already used, so every file within one test needs
	 * its own name.
	 */
	private File file(String name, byte[] bytes) throws IOException {
		final File f = dir.newFile(name);
		final FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	/**
	 * Ends every line, the last included, with CR LF and encodes the text as US-ASCII.
	 */
	private File text(String name, String... lines) throws IOException {
		final StringBuffer b = new StringBuffer();
		for(int i = 0; i < lines.length; i++) {
			b.append(lines[i]).append("\r\n");
		}
		return file(name, b.toString().getBytes("US-ASCII"));
	}

	@Before
	public void build() throws IOException {
		final File rom = file("R_80.rom", new byte[0x6000]);
		final File cfgFile = text("test.cfg", "R_80\t" + rom.getAbsolutePath());
		final Config cfg = new Config(cfgFile, "/res/relay");
		ram = new int[0x10000];
		// The CRT controller is handed the same ram array as the memory.
		final BankedMemory memory = new BankedMemory(cfg, ram, new CrtController(cfg, ram));
		view = new MemoryView(new Machine(memory, null), new Controller() { });
		view.selectBank(3);		// MAIN : 64K RAM
	}

	/**
	 * The last loadFile argument picks the format as used here: 0 raw binary, 1 Intel HEX, 2
	 * assembler source.
	 */
	@Test
	public void binaryIntelHexAndAssemblyLoadAtTheirAddresses() throws IOException {
		// Binary: at the caret, which starts on the first byte of the bank.
		assertTrue(view.loadFile(file("a.bin", new byte[] { 0x3E, 0x12, (byte)0xC9 }), 0));
		assertEquals(0x3E, ram[0x0000]);
		assertEquals(0xC9, ram[0x0002]);

		// Bytes just past each loaded range are read first, so the test can show that a load
		// writes nothing beyond its record or before its ORG.
		final int after = ram[0x8103];
		final int before = ram[0x900F];
		// The record carries 01 02 03 to 8100-8102; its checksum 76 is the two's complement of
		// 03+81+00+00+01+02+03 = 8A.
		assertTrue(view.loadFile(text("b.hex",
			":0381000001020376",
			":00000001FF"), 1));
		assertEquals(0x01, ram[0x8100]);
		assertEquals(0x03, ram[0x8102]);
		assertEquals(after, ram[0x8103]);

		assertTrue(view.loadFile(text("c.asm",
			"BASE\tEQU\t9000H",
			"\tORG\tBASE+10H",
			"SETA\tMACRO\tVAL",
			"\tLD\tA,VAL",
			"\tENDM",
			"\tSETA\t3*4+1",
			"\tJP\tBASE+10H"), 2));
		// BASE+10H puts the code at 9010; the macro expands to LD A,13 (3*4+1) as 3E 0D, and JP
		// 9010H is C3 10 90, low address byte first.
		assertEquals(0x3E, ram[0x9010]);
		assertEquals(13, ram[0x9011]);
		assertEquals(0xC3, ram[0x9012]);
		assertEquals(0x10, ram[0x9013]);
		assertEquals(0x90, ram[0x9014]);
		assertEquals(before, ram[0x900F]);
	}

	@Test
	public void badIntelHexChecksumLoadsNothing() throws IOException {
		ram[0x8100] = 0x55;
		// Checksum 77 is one off from the correct 76, so loadFile returns false and 8100 keeps the
		// 0x55 set before, showing that no byte of the bad record is written.
		assertEquals(false, view.loadFile(text("b.hex", ":0381000001020377"), 1));
		assertEquals(0x55, ram[0x8100]);
	}

	@Test
	public void typingInTheEditorWritesMemory() {
		// Component 1 of the view is a scroll pane whose viewport holds the hex editor.
		final Component editor = ((JScrollPane)view.getComponent(1)).getViewport().getView();
		((KeyListener)editor).keyTyped(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'A'));
		((KeyListener)editor).keyTyped(new KeyEvent(editor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '5'));
		// Two hex digits typed at the caret make one byte, high nibble first: 'A' then '5' gives
		// 0xA5 at the bank's first byte.
		assertEquals(0xA5, ram[0x0000]);
	}

	@Test
	public void copyFormats() {
		ram[0x8000] = 0x3E;
		ram[0x8001] = 0x41;
		ram[0x8002] = 0xC9;
		view.clear();
		// Format 1 is Intel HEX: 03+80+00+00+3E+41+C9 = 1CB, whose low byte CB complements to
		// checksum 35, and the end record follows.
		assertEquals(":038000003E41C935\n:00000001FF\n", view.formatRange(0x8000, 3, 1));
		// Format 2 here breaks after two bytes and gives two lines, while format 0 keeps all three
		// bytes on the 8000 line; startsWith allows anything after the bytes.
		final String[] lines = view.formatRange(0x8000, 3, 2).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].startsWith("8000 : 3E 41"));
		assertTrue(lines[1], lines[1].startsWith("8002 : C9"));
		assertTrue(view.formatRange(0x8000, 3, 0).contains("8000 : 3E 41 C9"));
	}
}

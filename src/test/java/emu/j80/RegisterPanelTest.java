/*
 * Builds a CPU over a flat 64K RAM and walks the register panel's component tree to find its PC
 * field and Carry box. It edits them as a user would, then runs code to show that the edits
 * reached the CPU.
 */
package emu.j80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hal8999.bitio.BitChannel;
import hal8999.bitio.BusAccess;
import hal8999.bitio.Cpu;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

/** Edits in the monitor's register panel reach the CPU. */
public class RegisterPanelTest {
	private final int[] ram = new int[0x10000];

	/**
	 * Every bus access goes straight to ram; the lock, release and flush hooks do nothing.
	 */
	private final BusAccess bus = new BusAccess() {
		protected int readDirect(int addr) { return ram[addr]; }
		protected int read(int addr) { return ram[addr]; }
		protected void write(int addr, int value) { ram[addr] = value; }
		protected void flushPending() {}
		protected void lockBus() {}
		protected void releaseBus() {}
	};

	/**
	 * Walks depth first, adding each parent before its children, so the first text field in the
	 * list is the first one in the panel's tree.
	 */
	private static void collect(Container c, ArrayList<Component> out) {
		for(int i = 0; i < c.getComponentCount(); i++) {
			final Component k = c.getComponent(i);
			out.add(k);
			if(k instanceof Container) {
				collect((Container)k, out);
			}
		}
	}

	@Test
	public void editedPcAndFlagReachTheCpu() {
		// 0000 LD A,01 / HALT; 0100 LD A,55 / HALT
		ram[0x0000] = 0x3E; ram[0x0001] = 0x01; ram[0x0002] = 0x76;
		ram[0x0100] = 0x3E; ram[0x0101] = 0x55; ram[0x0102] = 0x76;
		// Port reads return FF and port writes are dropped.
		final Cpu cpu = new Cpu("main", bus, new BitChannel() {
			protected int read(int port) { return 0xFF; }
			protected void write(int port, int value) {}
		}, null);
		final RegisterPanel panel = new RegisterPanel(cpu.getTracer());
		final ArrayList<Component> all = new ArrayList<Component>();
		collect(panel, all);
		JTextField pc = null;
		JCheckBox carry = null;
		for(Component k : all) {
			// The PC field is taken to be the first text field found, and the carry box the one
			// labelled Carry.
			if((pc == null) && (k instanceof JTextField)) {
				pc = (JTextField)k;
			} else if((k instanceof JCheckBox) && "Carry".equals(((JCheckBox)k).getText())) {
				carry = (JCheckBox)k;
			}
		}
		pc.setText("0100");
		// postActionEvent acts like pressing Enter in the field, which commits the typed hex
		// value.
		pc.postActionEvent();
		assertEquals(0x0100, cpu.getRegister(0));
		carry.doClick();
		// Carry is bit 0 of F, which is register 5.
		assertEquals(0x01, cpu.getRegister(5) & 0x01);
		for(int n = 0; (n < 10) && !cpu.isHalted(); n++) {
			cpu.execute(1);
		}
		assertTrue(cpu.isHalted());
		// A ends as 55, not 01, so execution started at the edited PC 0100 rather than at 0.
		assertEquals(0x55, cpu.getRegister(4));
		// out of range: nothing is written and the field goes back to the last value
		final int at = cpu.getRegister(0);
		pc.setText("12345");
		pc.postActionEvent();
		assertEquals("0100", pc.getText());
		assertEquals(at, cpu.getRegister(0));
	}
}

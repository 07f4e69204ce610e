/*
 * Builds the debugger control strip: one checkbox per CPU, four step buttons and a run button,
 * each forwarding its action command to the main window as listener. The constructor takes its
 * initial enabled states from the disassemblers. updateState later recomputes labels, enabled
 * states and checkbox ticks from their debug flags and positions. Focus on a step button is
 * remembered while the buttons are disabled and given back when they are enabled again.
 */
package emu.j80;

import hal8999.bitio.Z80Disassembler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

final class DebugPanel extends JPanel {

	/**
	 * Labels and commands are matched by index, so both arrays need the same length: stepButtons
	 * is sized from stepLabels and stepCommands is read with the same index.
	 */
	private static final String[] stepLabels = 
		{"►∎", "►►▯", "►►.▯", "►►..▯"};

	private static final String[] stepCommands = 
		{"DEBUG.step=0", "DEBUG.step=1", "DEBUG.step=2", "DEBUG.step=3"};

	private JCheckBox cpu0Box;
	private JCheckBox cpu1Box;

	private JButton[] stepButtons;
	private JButton runButton;

	/**
	 * Index of the step button that had focus when the buttons were last disabled, or -1. Only 1
	 * to 3 can be stored because the focus loop skips button 0.
	 */
	private int focusIndex = -1;
	
	private Z80Disassembler cpu0;
	private Z80Disassembler cpu1;

	DebugPanel(MainWindow mainWindow, Z80Disassembler cpu0, Z80Disassembler cpu1) {
		// Steps start enabled when some CPU has debugging on and a position above -2. cpu1 is null
		// for a single-CPU setup.
		boolean cpuHalted =
			(cpu0.isDebugEnabled() && cpu0.getPosition() > -2) ||
			(cpu1 != null && cpu1.isDebugEnabled() && cpu1.getPosition() > -2);

		this.cpu0 = cpu0;
		this.cpu1 = cpu1;

		setLayout(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();

		Border border = BorderFactory.createEmptyBorder(1, 2, 1, 2);

		cpu0Box = new JCheckBox("CPU " + cpu0.getId(), cpu0.isDebugEnabled());
		cpu0Box.setBorder(border);

		cpu0Box.setActionCommand("DEBUG:0");
		cpu0Box.addActionListener(mainWindow);

		gc.fill = GridBagConstraints.BOTH;

		gc.weightx = 1.0d;
		gc.weighty = 1.0d;

		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;

		// With one CPU its checkbox spans both rows, matching the step and run buttons, which also
		// span two rows.
		if (cpu1 == null) {
			gc.gridheight = 2;

			add(cpu0Box, gc);
		} else {
			gc.gridheight = 1;

			add(cpu0Box, gc);

			gc.gridx = 0;
			gc.gridy = 1;

			cpu1Box = new JCheckBox("CPU " + cpu1.getId(), cpu1.isDebugEnabled());
			cpu1Box.setBorder(border);

			cpu1Box.setActionCommand("DEBUG:1");
			cpu1Box.addActionListener(mainWindow);

			add(cpu1Box, gc);
		}

		Font font = new Font("SansSerif", Font.PLAIN, 15);

		stepButtons = new JButton[stepLabels.length];

		gc.gridy = 0;

		gc.gridheight = 2;

		for (int i = 0; i < stepButtons.length; i++) {
			stepButtons[i] = new JButton(stepLabels[i]);
			stepButtons[i].setPreferredSize(new Dimension(64, 32));
			stepButtons[i].setFont(font);
			stepButtons[i].setEnabled(cpuHalted);
			stepButtons[i].setActionCommand(stepCommands[i]);
			stepButtons[i].addActionListener(mainWindow);

			// gridwidth stays 1, so the step buttons fill columns 1 to 4 and the run button column
			// 5.
			gc.gridx += gc.gridwidth;
			add(stepButtons[i], gc);
		}

		runButton = new JButton("Run");

		runButton.setPreferredSize(new Dimension(64, 32));

		Font runButtonFont = runButton.getFont();

		runButton.setFont(
			new Font(
				runButtonFont.getFontName(),
				runButtonFont.getStyle() | Font.BOLD,
				runButtonFont.getSize()));

		runButton.setForeground(Color.red);

		runButton.setActionCommand("Pause");
		runButton.addActionListener(mainWindow);

		gc.gridx += gc.gridwidth;

		add(runButton, gc);

		setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * With argument true the run button reads Break if any CPU has debugging on, otherwise Pause;
	 * with false it reads Run. Button 0 follows the debug flags alone. Buttons 1 onward need some
	 * CPU position of 0 or more: cpu0 at -1 with no cpu1 disables them, while cpu0 at 5 enables
	 * them.
	 */
	final void updateState(boolean paused) {
		boolean cpu0Halted = cpu0.isDebugEnabled();
		boolean cpu1Halted = cpu1 != null && cpu1.isDebugEnabled();
		boolean cpuHalted =
			!(cpu0.getPosition() < 0 && (cpu1 == null || cpu1.getPosition() < 0));
		boolean halted = cpu0Halted || cpu1Halted;
		
		runButton.setText(paused ? halted ? "Break" : "Pause" : "Run");

		stepButtons[0].setEnabled(halted);

		if (cpuHalted) {
			for (int i = 1; i < stepButtons.length; i++)
				stepButtons[i].setEnabled(true);

			if (focusIndex >= 0)
				stepButtons[focusIndex].grabFocus();
		} else {
			focusIndex = -1;

			// Before disabling, record which step button holds focus so the next enable can
			// restore it.
			for (int i = 1; i < stepButtons.length; i++) {
				if (stepButtons[i].hasFocus())
					focusIndex = i;
				
				stepButtons[i].setEnabled(false);
			}
		}

		cpu0Box.setSelected(cpu0Halted);

		if (cpu1Box == null)
			return;

		cpu1Box.setSelected(cpu1Halted);
	}

	final void refreshSelection() {
		cpu0Box.setSelected(cpu0.isDebugEnabled());

		if (cpu1Box == null)
			return;

		cpu1Box.setSelected(cpu1.isDebugEnabled());
	}
}

/*
 * Non-resizable dialog framing the keyboard panel; keys go to the owner, and closing only hides it
 * and calls owner.keyboardClosed, since window events are not passed to super.
 */
package emu.j80;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public final class KeyboardDialog extends JDialog {
	private MainWindow owner;

	// Constructor
	public KeyboardDialog(MainWindow owner,
		KeyboardPanel panel, int width) {
		super(owner, "Keyboard");
		this.owner = owner;

		enableInputMethods(false);
		addKeyListener(owner);

		final Container contentPane = getContentPane();
		// A gap of (width - 640) / 2 centres the 640-wide panel.
		contentPane.setLayout(new FlowLayout(FlowLayout.CENTER,
			(width - 640) / 2, 8));
		contentPane.setBackground(panel.getBackground());
		contentPane.add(panel);

		setResizable(false);
		pack();
	}

	protected final void processWindowEvent(WindowEvent e) {
		switch(e.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			setVisible(false);
			owner.keyboardClosed();
			break;
		default:
		}
	}
}

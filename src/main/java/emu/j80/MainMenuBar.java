/*
 * Menu bar that records whether a menu is being browsed, exposes it through isBusy and forwards
 * each change to the window.
 */
package emu.j80;

import javax.swing.JMenuBar;

final class MainMenuBar extends JMenuBar {

	private MainWindow frame;
	
	private boolean busy = false;

	MainMenuBar(MainWindow frame) {
		this.frame = frame;
	}

	final boolean isBusy() {
		return this.busy;
	}

	public final void menuSelectionChanged(boolean busy) {
		this.busy = busy;

		frame.menuSelectionChanged(busy);
	}
}

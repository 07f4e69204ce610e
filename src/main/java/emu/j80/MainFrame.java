/*
 * Builds a small black 160x32 window whose popup menu offers RESET, with this frame as the item's
 * action listener, so the choice fans out through actionPerformed like key events. Closing the
 * window calls exit and then ends the JVM.
 */
package emu.j80;

import hal8999.util.ClipboardUtil;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Top-level window that passes key presses and menu actions to at most two registered
 * MainWindow listeners. The first listener always gets each event before the second.
 */
public final class MainFrame extends JFrame
	implements ActionListener, KeyListener, MouseListener {
	private MainWindow firstListener;
	private MainWindow secondListener;
	private JPopupMenu popupMenu;

	// Constructor
	public MainFrame() {
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().
			getDefaultScreenDevice().getDefaultConfiguration());

		final JPanel panel1;

		panel1 = new JPanel();
		panel1.setPreferredSize(new Dimension(160, 32));
		panel1.setBackground(Color.BLACK);
		panel1.addMouseListener(this);

		popupMenu = new JPopupMenu();
		ClipboardUtil.addMenuItem(this, popupMenu, "RESET", "RESET");

		setTitle("j80");
		setIconImage(Toolkit.getDefaultToolkit().getImage(
			MainFrame.class.getResource("/res/j80.png")));

		addKeyListener(this);
		enableInputMethods(false);
		getContentPane().add(panel1);

		setResizable(false);
		pack();
	}

	/**
	 * Fills the first free slot and returns 0 or 1, or -1 when both are taken; the same listener
	 * given twice fills both slots and gets each event twice.
	 */
	public final int registerListener(MainWindow listener) {
		if(firstListener == null) {
			firstListener = listener;
			return 0;
		}
		if(secondListener == null) {
			secondListener = listener;
			return 1;
		}
		return -1;
	}

	protected final void processWindowEvent(WindowEvent e) {
		switch(e.getID()) {
		// Focus is requested on open so key presses reach this frame's key listener. Window events
		// are not passed to super, so only these two cases act.
		case WindowEvent.WINDOW_OPENED:
			getContentPane().requestFocus();
			requestFocus();
			break;
		case WindowEvent.WINDOW_CLOSING:	
			// Closing the controller ends both machines and the program, as Quit in either window does.
			exit();
			System.exit(0);
			break;
		default:
		}
	}

	// MouseListener methods
	public final void mouseClicked(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
		// Checked on both press and release, since platforms differ on which one is the popup
		// trigger.
		if(e.isPopupTrigger()) {
			JComponent component = (JComponent)e.getSource();
			popupMenu.show(component, e.getX(), e.getY());
			e.consume();
		}
	}

	public final void mouseReleased(MouseEvent e) {
		if(e.isPopupTrigger()) {
			JComponent component = (JComponent)e.getSource();
			popupMenu.show(component, e.getX(), e.getY());
			e.consume();
		}
	}

	public final void mouseEntered(MouseEvent e) {
	}

	public final void mouseExited(MouseEvent e) {
	}

	// KeyListener methods
	public final void keyPressed(KeyEvent e) {
		if(firstListener != null) {
			firstListener.keyPressed(e);
		}
		if(secondListener != null) {
			secondListener.keyPressed(e);
		}
	}

	public final void keyReleased(KeyEvent e) {
		if(firstListener != null) {
			firstListener.keyReleased(e);
		}
		if(secondListener != null) {
			secondListener.keyReleased(e);
		}
	}

	public final void keyTyped(KeyEvent e) {
	}

	public final void actionPerformed(ActionEvent e) {
		if(firstListener != null) {
			firstListener.actionPerformed(e);
		}
		if(secondListener != null) {
			secondListener.actionPerformed(e);
		}
	}

	/**
	 * Calls quit in registration order, then logs; it does not end the JVM itself.
	 */
	public final void exit() {
		if(firstListener != null) {
			firstListener.quit();
		}
		if(secondListener != null) {
			secondListener.quit();
		}
		Log.info("*** bye ***\n");
	}
}

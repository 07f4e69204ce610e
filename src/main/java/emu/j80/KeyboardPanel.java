/*
 * Loads a layout chosen by index, a text map of key rectangles and codes plus a matching image,
 * into a hit index, links keys sharing a code into rings, and shades keys that are down. Each key
 * state is 0 up, 1 pressed or 2 latched. Negative codes are modifiers that latch on their first
 * release and come up on a later left release. Mouse press, drag, release and exit move the press
 * between keys, and updateMatrix lets the owner set modifier shading.
 */
package emu.j80;

import hal8999.j80.audio.Controller;
import hal8999.util.ChoiceModel;
import hal8999.util.HitIndex;
import hal8999.util.Log;
import hal8999.util.ClipboardUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/**
 * On-screen keyboard built from a tab-separated map resource and an image. Clicks become modifier
 * changes on the owner or raw key presses on keyboard.
 */
public final class KeyboardPanel extends JPanel
	implements MouseListener, MouseMotionListener {
	/**
	 * Indexed by layout number, matching BACKGROUND_COLORS and the nine slots of createLayout;
	 * .map and .png are appended to each base path.
	 */
	private static final String[] KEYBOARD_MAP_PATHS = {
		"/res/keyboard/pc8001",
		"/res/keyboard/pc800a",
		"/res/keyboard/pc8002",
		"/res/keyboard/pc8003",
		"/res/keyboard/pc8801",
		"/res/keyboard/pc880a",
		"/res/keyboard/pc8802",
		"/res/keyboard/pc8803",
		"/res/keyboard/pc880e"
	};

	private static final Color[] BACKGROUND_COLORS = {
		new Color(64, 48, 16),
		new Color(64, 48, 16),
		new Color(64, 48, 16),
		new Color(255, 240, 200),
		new Color(48, 48, 32),
		new Color(48, 48, 32),
		new Color(255, 255, 224),
		new Color(255, 255, 224),
		new Color(255, 255, 224),
	};

	private static final Color SHADE_COLOR = new Color(0, 0, 0, 128);

	private Image keyboardImage;
	private HitIndex keyTable;
	private int[] nextInGroup;
	/**
	 * nextInGroup links each key to the next with the same code, wrapping round; keyStates holds 0
	 * up, 1 pressed or 2 latched per key.
	 */
	private int[] keyStates;
	/**
	 * Key that dragging away or leaving the panel will release; -1 when none.
	 */
	private int pressedKey = -1;
	/**
	 * Key index for modifier codes -1 to -6, stored at -1 - code; -1 where the map has none.
	 */
	private int[] modifierKeys;

	private MainWindow owner;
	private Controller keyboard;

	/**
	 * Indexes 0 to 6 give nine names aligned with KEYBOARD_MAP_PATHS, null where that layout is
	 * not offered, and the second argument is always a slot that has a name. Other indexes return
	 * null.
	 */
	public static final ChoiceModel createLayout(int index) {
		ChoiceModel model = null;
		switch(index) {
		case 0:
			model = new ChoiceModel(new String[] {
				"PC-8001", "PC-8001A/B", "PC-8001mkII",
				"PC-8001mkIISR", "PC-8801", "PC-8801A/B",
				"PC-8801mkII/SR", null, null
			}, 0);
			break;
		case 1:
			model = new ChoiceModel(new String[] {
				null, null, "PC-8001mkII", "PC-8001mkIISR",
				null, null, null, null, null
			}, 2);
			break;
		case 2:
			model = new ChoiceModel(new String[] {
				null, null, null, "PC-8001mkIISR",
				null, null, "PC-8801mkII/SR", null, null
			}, 3);
			break;
		case 3:
			model = new ChoiceModel(new String[] {
				null, null, null, null, "PC-8801",
				"PC-8801A/B", "PC-8801mkII/SR", null, null
			}, 4);
			break;
		case 4:
			model = new ChoiceModel(new String[] {
				null, null, null, null, "PC-8801", "PC-8801A/B",
				"PC-8801mkII/SR", null, null
			}, 6);
			break;
		case 5:
			model = new ChoiceModel(new String[] {
				null, null, null, null, null, null,
				"PC-8801mkII/SR", null, null
			}, 6);
			break;
		case 6:
			model = new ChoiceModel(new String[] {
				null, null, null, null, null, null,
				null, "PC-8801(serial)", "PC-8801(serial)-en"
			}, 7);
		default:
		}
		return model;
	}

	// Constructor
	public KeyboardPanel(MainWindow owner,
		Controller keyboard, int index) {
		this.owner = owner;
		this.keyboard = keyboard;
		loadLayout(index);

		// Physical Size
		final Dimension dimension = new Dimension(640, 200);
		setMaximumSize(dimension);
		setMinimumSize(dimension);
		setPreferredSize(dimension);

		setOpaque(true);

		setDoubleBuffered(false);
		enableInputMethods(false);
		addKeyListener(owner);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	/**
	 * The hit index and modifier table are built once at 640x200 and cleared on later loads, so no
	 * keys from the previous layout remain.
	 */
	public final void loadLayout(int index) {
		// Reset tables
		if(keyTable == null) {
			keyTable = new HitIndex(640, 200);
			modifierKeys = new int[6];
		} else {
			keyTable.clear();
		}
		Arrays.fill(modifierKeys, -1);

		// Database and Graphics
		String mapPath = KEYBOARD_MAP_PATHS[index];
		final Toolkit toolkit = Toolkit.getDefaultToolkit();

		InputStream inputStream = getClass().getResourceAsStream(
			mapPath + ".map");
		loadKeyMap(inputStream);

		keyboardImage = ClipboardUtil.waitForImage(toolkit.getImage(
			getClass().getResource(mapPath + ".png")), this);

		// Link each key to the next key with the same ID
		final int keyCount = keyTable.length();
		keyStates = new int[keyCount];
		nextInGroup = new int[keyCount];
		for(int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
			keyLoop2:
			for(;;) {
				nextInGroup[keyIndex] = keyIndex;
				final long groupID = keyTable.keyCodesOf(keyIndex);
				for(int nextKey = keyIndex + 1; nextKey < keyCount; nextKey++) {
					if(keyTable.keyCodesOf(nextKey) == groupID) {
						nextInGroup[keyIndex] = nextKey;
						break keyLoop2;
					}
				}
				for(int nextKey = 0; nextKey < keyIndex; nextKey++) {
					if(keyTable.keyCodesOf(nextKey) == groupID) {
						nextInGroup[keyIndex] = nextKey;
						break;
					}
				}
				break;
			}
		}

		setBackground(BACKGROUND_COLORS[index]);
		repaint();
	}

	/**
	 * Data lines are tab-separated X, Y, width, height and code. A negative X or Y keeps the
	 * running cursor, and X advances by the key width, so after a key at (10,20) 40 wide, a line
	 * -1 -1 30 20 code lands at (50,20). Blank and // lines are skipped, and ## lines log their
	 * second field.
	 */
	private void loadKeyMap(InputStream inputStream) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
				inputStream, "UTF-8"));

			int delta;
			String token;
			StringTokenizer tokenizer;

			int X = 0;
			int Y = 0;
			while((token = reader.readLine()) != null) {
				if((token.length() == 0) ||
					(!(tokenizer = new StringTokenizer(token,
					"\t")).hasMoreTokens()) ||
					(token = tokenizer.nextToken()).startsWith("//")) {
					continue;
				}
				if(token.startsWith("##")) {
					if(tokenizer.hasMoreTokens()) {
						Log.print(tokenizer.nextToken());
					}
					Log.print("\n");
					continue;
				}

				// Create key-ID, key-shape, key-position table
				delta = Integer.parseInt(token);
				X = (delta >= 0) ? delta : X;
				delta = Integer.parseInt(tokenizer.nextToken());
				Y = (delta >= 0) ? delta : Y;
				final int keyWidth = Integer.parseInt(tokenizer.nextToken());
				final int keyHeight = Integer.parseInt(tokenizer.nextToken());
				// Integer.decode accepts hex codes. A bad line or a modifier code below -6 ends
				// loading with a logged error, keeping the keys added so far.
				delta = Integer.decode(tokenizer.nextToken()).intValue();
				final int keyIndex = keyTable.add(X, Y, keyWidth, keyHeight,
					delta, "TEST");
				if(delta < 0) {
					modifierKeys[-1 - delta] = keyIndex;
				}

				// Move cursor location
				X += keyWidth;
			}
		} catch(IOException e) {
			Log.error("VKEY", e);
			return;
		} catch(NoSuchElementException e) {
			Log.error("VKEY", e);
			return;
		} catch(IndexOutOfBoundsException e) {
			Log.error("VKEY", e);
			return;
		} catch(NumberFormatException e) {
			Log.error("VKEY", e);
			return;
		} finally {
			if(reader != null) try {
				reader.close();
			} catch(IOException e) {
				Log.warn("VKEY", e); // Ignore, continue process.
			}
		}
	}

	/**
	 * pressedStates[i] is modifier slot i, code -1 - i; the owner's state overrides any mouse
	 * press shown on that key.
	 */
	public final void updateMatrix(boolean[] pressedStates) {
		for(int i = 0; i < 6; i++) {
			int keyIndex;
			if((keyIndex = modifierKeys[i]) == -1) {
				continue;
			}

			keyStates[keyIndex] = pressedStates[i] ? 2 : 0;
		}
		repaint();
	}

	/**
	 * Clears only plain presses; latched modifiers stay shaded.
	 */
	public final void init() {
		for(int i = 0; i < keyStates.length; i++) {
			if(keyStates[i] == 1) {
				keyStates[i] = 0;
			}
		}
		repaint();
	}

	/**
	 * A modifier already latched tells the owner again but keeps state 2. A plain key pressed with
	 * a non-left button is not tracked, and a release with that button returns early, so it stays
	 * down until a left release on it.
	 */
	private void pressKey(int keyIndex, boolean button1) {
		long keyID;
		if((keyID = keyTable.keyCodesOf(keyIndex)) < 0L) {
			owner.setModifierKey((int)keyID, true);

			if(keyStates[keyIndex] == 2) {
				return;
			}

			keyStates[keyIndex] = 1;
			pressedKey = keyIndex;
		} else {
			keyboard.pressRawKey((int)keyID);

			keyStates[keyIndex] = 1;
			if(button1) {
				pressedKey = keyIndex;
			}
		}
		paintImmediately(keyTable.getBounds(keyIndex));
	}

	private void releaseKey(int keyIndex, boolean button1) {
		long keyID = keyTable.keyCodesOf(keyIndex);
		pressedKey = -1;
		// A modifier's first release only latches it, with no repaint since states 1 and 2 shade
		// alike. On a later left release the owner hears key up only when no other key with that
		// code is down.
		if(keyID < 0L) {
			// The first release latches the key
			if(keyStates[keyIndex] != 2) {
				keyStates[keyIndex] = 2;
				return;
			}
			if(!button1) {
				return;
			}

			// Check if all keys in the group are released
			if(allGroupKeysUp(keyIndex)) {
				owner.setModifierKey((int)keyID, false);
			}
		} else {
			if(!button1) {
				return;
			}

			// Check if all keys in the group are released
			if(allGroupKeysUp(keyIndex)) {
				// A shared code goes up only when the last of its keys does, so two keys with one
				// code act as one.
				keyboard.releaseRawKey((int)keyID);
			}
		}
		keyStates[keyIndex] = 0;
		paintImmediately(keyTable.getBounds(keyIndex));
	}

	/**
	 * Walks the ring from the key after startIndex and stops on returning to it, so a key alone
	 * returns true.
	 */
	private boolean allGroupKeysUp(int startIndex) {
		for(int myIndex = nextInGroup[startIndex]; myIndex != startIndex;
			myIndex = nextInGroup[myIndex]) {
			if(keyStates[myIndex] != 0) {
				return false;
			}
		}
		return true;
	}

	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Paint the board
		g.drawImage(keyboardImage,
			0, 0, 640, 200, 0, 0, 640, 200, null);

		// Add the shade to pressed image
		g.setColor(SHADE_COLOR);
		// Shading only the part of each down key inside the clip keeps a repaint of one key's
		// bounds from touching others.
		final Rectangle clipBounds = g.getClipBounds();
		for(int i = 0; i < keyStates.length; i++) {
			if(keyStates[i] == 0) {
				continue;
			}

			// Determine the drawing area
			Rectangle dirty = keyTable.getBounds(i).intersection(clipBounds);
			if(dirty.isEmpty()) {
				continue;
			}
			g.fillRect(dirty.x, dirty.y, dirty.width, dirty.height);
		}
	}

	// MouseListener methods
	public final void mouseClicked(MouseEvent e) {
	}

	public final void mousePressed(MouseEvent e) {
		int keyIndex;
		if((keyIndex = keyTable.find(e.getX(), e.getY())) != -1) {
			pressKey(keyIndex, (e.getModifiers() &
				InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}

	public final void mouseReleased(MouseEvent e) {
		int keyIndex;
		if((keyIndex = keyTable.find(e.getX(), e.getY())) != -1) {
			releaseKey(keyIndex, (e.getModifiers() &
				InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}

	public final void mouseEntered(MouseEvent e) {
	}

	/**
	 * Releases the tracked key so it does not stay down once the pointer leaves.
	 */
	public final void mouseExited(MouseEvent e) {
		if(pressedKey != -1) {
			releaseKey(pressedKey, (e.getModifiers() &
				InputEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}

	// MouseMotionListener methods
	public final void mouseMoved(MouseEvent e) {
	}

	/**
	 * Sliding onto another key releases the tracked one and presses the new one; sliding onto no
	 * key leaves nothing tracked. Without a tracked key, the key under the pointer is pressed.
	 */
	public final void mouseDragged(MouseEvent e) {
		int keyIndex;
		if(pressedKey != -1) {
			if((keyIndex = keyTable.find(e.getX(), e.getY())) != pressedKey) {
				releaseKey(pressedKey, (e.getModifiers() &
					InputEvent.BUTTON1_MASK) > 0);
				if(keyIndex != -1) {
					pressKey(keyIndex, (e.getModifiers() &
						InputEvent.BUTTON1_MASK) > 0);
				}
			}
		} else {
			if((keyIndex = keyTable.find(e.getX(), e.getY())) != -1) {
				pressKey(keyIndex, (e.getModifiers() &
					InputEvent.BUTTON1_MASK) > 0);
			}
		}
		e.consume();
	}
}

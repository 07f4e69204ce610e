/*
 * Shows emulated video frames, each a 640x400 int pixel buffer wrapped in an animated
 * MemoryImageSource, stretched to a percentage size, and tints the owner's content pane as the
 * border. Callers build frames with initFrames or reuseFrames and pick one with setCurrentFrame.
 * They then write pixels into its buffer, report changes per cell or row after setCell, and
 * repaint the bounding box with showUpdate or everything with showFrame. The panel also turns
 * mouse activity into light pen, serial mouse and bus mouse readings and into tooltip and touch
 * calls on an attached provider. It adds itself as a mouse listener only while one of those uses
 * is switched on.
 */
package emu.j80;

import hal8999.j80.audio.CassetteTapeController;
import hal8999.j80.audio.Controller;
import hal8999.util.Log;
import hal8999.util.ScreenUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public final class DisplayPanel extends JPanel implements Controller,
	MouseListener, MouseMotionListener {
	// Array
	private Container container;
	/**
	 * Parallel arrays indexed by frame number: buffers are the caller's arrays, and the source and
	 * image at each index wrap the buffer at that index.
	 */
	private Image[] frames;
	private MemoryImageSource[] sources;
	private int[] buffers[];

	// Logical
	private int currentFrame;
	private int updateWidth;
	private int updateHeight;
	private int dirtyLeft;
	private int dirtyRight;
	private int dirtyTop;
	private int dirtyBottom;
	private boolean fullUpdate;
	/**
	 * Frame that paintComponent draws; -1 makes it fill the panel with fillColor instead.
	 */
	private int shownFrame;
	private int fillColor;

	// Physical
	private int backColor = 0xffffffff;
	/**
	 * scale is the size percentage divided by 100; width and height are the panel's pixel size
	 * derived from it.
	 */
	private float scale;
	private int width;
	private int height;
	private Image overlayImage;

	// MouseListener, MouseMotionListener
	private int listenerMask;
	private int mouseX;
	private int mouseY;
	private Controller tooltipProvider;

	/**
	 * 1 while a button is held inside the panel; both pen reads report nothing while it is 0.
	 */
	private int buttonState;

	// CassetteTapeController
	private CassetteTapeController inputListener;
	/**
	 * Pointer position at the previous serial mouse read; buttonBits holds 0x20 for the left
	 * button and 0x10 for any other.
	 */
	private int pressX;
	private int pressY;
	private int buttonBits = 0x00;

	/**
	 * Pointer position at the previous bus mouse read; statusBits is active low, bit 0 clearing
	 * while the left button is held and bit 1 for any other.
	 */
	private int trackX;
	private int trackY;
	private int statusBits = 0xff;

	// Constructor
	// The owner is the main window: its content pane takes the border colour and it hears the keys.
	public <W extends RootPaneContainer & KeyListener> DisplayPanel(W owner, int defaultScale) {
		this.container = owner.getContentPane();

		setScale(defaultScale);
		setOpaque(true);
		setDoubleBuffered(false);

		// Owner frame is the KeyListener
		enableInputMethods(false);
		addKeyListener(owner);
	}

	/**
	 * Integer division sizes the panel: 150 gives 960x600 and 75 gives 480x300. Only the preferred
	 * size changes, with no repaint.
	 */
	public final void setScale(int newScale) {
		scale = newScale / 100.0f;
		width = 640 * newScale / 100;
		height = 400 * newScale / 100;
		setPreferredSize(new Dimension(width, height));
	}

	public final void setOverlay(Image newImage) {
		overlayImage = newImage;
		paintImmediately(0, 0, width, height);
	}

	/**
	 * Clears every buffer to backColor before wrapping it, then blanks the screen; reuseFrames
	 * keeps buffer contents and makes frameIndex the shown frame without repainting.
	 */
	public final void initFrames(int[][] frames, int backColor) {
		fillColor = backColor;
		createFrames(frames, true);
		blankScreen(backColor);
	}

	public final void reuseFrames(int[][] frames, int backColor,
		int frameIndex) {
		fillColor = backColor;
		shownFrame = frameIndex;
		createFrames(frames, false);
	}

	/**
	 * Each buffer needs at least 640*400 = 256000 ints with a 640-int scanline; setAnimated lets
	 * later newPixels calls push buffer changes into the image.
	 */
	private void createFrames(int[][] frames, boolean clear) {
		buffers = frames;
		sources = new MemoryImageSource[frames.length];
		this.frames = new Image[frames.length];
		for(int i = 0; i < frames.length; i++) {
			if(clear) {
				Arrays.fill(frames[i], fillColor);
			}
			sources[i] = new MemoryImageSource(640, 400, frames[i], 0, 640);
			sources[i].setAnimated(true);
			this.frames[i] = createImage(sources[i]);
		}
	}

	/**
	 * Flushing drops each image's cached pixels so they are rebuilt from the buffers on the next
	 * draw; the result is the shown frame, -1 when blank.
	 */
	public final int getState() {
		for(int i = 0; i < frames.length; i++) {
			frames[i].flush();
		}

		return shownFrame;
	}

	/**
	 * shownFrame -1 makes paintComponent fill with the colour rather than draw a frame; selectBank
	 * does the same but leaves the border colour alone.
	 */
	public final void blankScreen(int backColor) {
		container.setBackground(new Color(this.backColor = backColor));
		fillColor = backColor;
		shownFrame = -1;
		paintImmediately(0, 0, width, height);
	}

	public final void selectBank(int backColor) {
		fillColor = backColor;
		shownFrame = -1;
		paintImmediately(0, 0, width, height);
	}

	public final void setCurrentFrame(int frameNumber) {
		currentFrame = frameNumber;
	}

	/**
	 * With clear set, the whole screen is marked dirty. Otherwise left is made greater than right,
	 * so showUpdate paints nothing until a cell arrives. Dirty right and bottom hold the top-left
	 * corner of the last cell. For example, with 8-pixel cells a full update spans 632 + 8 - 0 =
	 * 640 pixels.
	 */
	public final void setCell(int vdgWidth, int vdgHeight,
		boolean clear) {
		updateWidth = vdgWidth;
		updateHeight = vdgHeight;

		fullUpdate = clear;

		if(fullUpdate) {
			dirtyLeft = 0;
			dirtyRight = 640 - vdgWidth;
			dirtyTop = 0;
			dirtyBottom = 400 - vdgHeight;
		} else {
			dirtyLeft = 640;
			dirtyRight = 0;
			dirtyTop = 400;
			dirtyBottom = 0;
		}
	}

	/**
	 * newPixels only announces that this region of the current frame's buffer changed. In
	 * full-update mode the dirty box already covers the screen. dirtyBottom takes the latest y,
	 * not the largest, so the box is right only when cells arrive top to bottom.
	 */
	public final void updateCell(int x, int y) {
		sources[currentFrame].newPixels(x,
			y, updateWidth, updateHeight);

		if(fullUpdate) {
			return;
		}

		if(x < dirtyLeft) {
			dirtyLeft = x;
		}
		if(x > dirtyRight) {
			dirtyRight = x;
		}
		if(y < dirtyTop) {
			dirtyTop = y;
		}
		dirtyBottom = y;
	}

	/**
	 * Marks the full width dirty: dirtyRight of 640 - updateWidth plus updateWidth in showUpdate
	 * gives 640.
	 */
	public final void updateRow(int y) {
		sources[currentFrame].newPixels(0, y, 640, updateHeight);

		if(fullUpdate) {
			return;
		}

		dirtyLeft = 0;
		dirtyRight = 640 - updateWidth;
		if(y < dirtyTop) {
			dirtyTop = y;
		}
		dirtyBottom = y;
	}

	/**
	 * Paints the dirty box in panel pixels. Example with 8x16 cells updated at (16,32) and
	 * (40,48): left 16, top 32, width 40+8-16 = 32, height 48+16-32 = 32; at scale 1.5 that
	 * becomes (24,48,48,48), truncated by the casts.
	 */
	public final void showUpdate(int overscanColor) {
		if(overscanColor != backColor) {
			container.setBackground(new Color(backColor = overscanColor));
		}

		// Nothing has been updated since setCell
		if(dirtyRight < dirtyLeft) {
			return;
		}

		// Determine the drawing area
		final int left = dirtyLeft;
		final int top = dirtyTop;
		// These locals shadow the width and height fields.
		final int width = (dirtyRight + updateWidth) - dirtyLeft;
		final int height = (dirtyBottom + updateHeight) - dirtyTop;
		shownFrame = currentFrame;

		if(scale == 1.0f) {
			paintImmediately(left, top, width, height);
		} else {
			paintImmediately((int)(left * scale), (int)(top * scale),
				(int)(width * scale), (int)(height * scale));
		}
	}

	/**
	 * At scale 1 the width and height fields are 640 and 400, so both branches repaint the whole
	 * panel.
	 */
	public final void showFrame(int overscanColor) {
		if(overscanColor != backColor) {
			container.setBackground(new Color(backColor = overscanColor));
		}

		// Redraw the whole screen
		sources[currentFrame].newPixels(0, 0, 640, 400);
		shownFrame = currentFrame;

		if(scale == 1.0f) {
			paintImmediately(0, 0, 640, 400);
		} else {
			paintImmediately(0, 0, width, height);
		}
	}

	public final void setBorderColor(int color) {
		if(color == backColor) {
			return;
		}
		container.setBackground(new Color(backColor = color));
	}

	/**
	 * Also sets the panel's own background, which paintComponent shows while no frames exist;
	 * setScroll does the same.
	 */
	public final void setHeight(int rgb) {
		final Color color = new Color(backColor = rgb);
		container.setBackground(color);
		setBackground(color);
	}

	public final void setScroll(int rgb) {
		final Color color = new Color(backColor = rgb);
		container.setBackground(color);
		setBackground(color);
	}

	/**
	 * Set bits of indices choose source buffers in ascending order: indices 0b1010 with
	 * arrayLength 2 picks buffers 1 and 3. indices needs at least arrayLength set bits, and a
	 * frame must be shown, since the result lands in the shown buffer.
	 */
	public final int composeFrames(int indices, int arrayLength,
		int mode, boolean colorEnabled) {
		final int[][] array = new int[arrayLength][];
		for(int i = 0, j = 0; i < arrayLength; i++) {
			for(; ((indices >>> j) & 1) == 0; j++) {
			}
			array[i] = buffers[j++];
		}

		ScreenUtil.compose(buffers[shownFrame], array, mode, !colorEnabled);
		sources[shownFrame].newPixels(0, 0, 640, 400);
		paintImmediately(0, 0, width, height);
		return shownFrame;
	}

	/**
	 * Needs a shown frame, since shownFrame -1 would index buffers out of range.
	 */
	public final int saveScreenshot(File file) {
		Log.debug("ScreenShot", file);
		ScreenUtil.saveImage(file, buffers[shownFrame]);
		return shownFrame;
	}

	/**
	 * Swing asks this only after attach has called setToolTipText; panel coordinates are divided
	 * by scale to give 640x400 positions.
	 */
	public final String getToolTipText(MouseEvent event) {
		if(tooltipProvider == null) {
			return null;
		}

		if(scale == 1.0f) {
			return tooltipProvider.describe(event.getX(), event.getY());
		} else {
			return tooltipProvider.describe((int)(event.getX() / scale),
				(int)(event.getY() / scale));
		}
	}

	/**
	 * With no frames the default background is painted, with shownFrame -1 a fillColor rectangle,
	 * otherwise the shown 640x400 image stretched to the panel. Any overlay is stretched the same
	 * way on top.
	 */
	protected final void paintComponent(Graphics g) {
		if(frames == null) {
			super.paintComponent(g);
			if(overlayImage == null) {
				return;
			}
		} else if(shownFrame < 0) {
			g.setColor(new Color(fillColor));
			g.fillRect(0, 0, width, height);
			if(overlayImage == null) {
				return;
			}
		} else {
			g.drawImage(frames[shownFrame],
				0, 0, width, height, 0, 0, 640, 400, null);

			if(overlayImage == null) {
				return;
			}
		}

		g.drawImage(overlayImage,
			0, 0, width, height, 0, 0, 640, 400, null);
	}

	// Bit 0 needs only the mouse listener, the other bits also need motion events
	private void setListenerBit(int offset, boolean sendEnable) {
		// Nothing changes unless the chosen bit flips. Example: mask 0x01 and enabling bit 2 gives
		// 0x05; the mouse listener is already on, and the motion listener is added because bits
		// 1-7 go from 0 to 0x04.
		final int bit1 = 1 << offset;
		final int newMask = (sendEnable) ?
			listenerMask | bit1 : listenerMask & ~bit1;
		if((newMask & bit1) == (listenerMask & bit1)) {
			return;
		}
		if(newMask == 0) {
			removeMouseListener(this);
		} else if(listenerMask == 0) {
			addMouseListener(this);
		}
		if(((newMask & 0xfe) == 0x00) && ((listenerMask & 0xfe) > 0x00)) {
			removeMouseMotionListener(this);
		} else if(((newMask & 0xfe) > 0x00) && ((listenerMask & 0xfe) == 0x00)) {
			addMouseMotionListener(this);
		}
		listenerMask = newMask;
	}

	// MouseListener methods
	public final void mouseClicked(MouseEvent e) {
	}

	/**
	 * BUTTON1_MASK tells the left button from all others. The touch position is mapped back to
	 * 640x400 as for tooltips.
	 */
	public final void mousePressed(MouseEvent e) {
		if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
			statusBits &= 0xfe;
			buttonBits |= 0x20;
		} else {
			statusBits &= 0xfd;
			buttonBits |= 0x10;
		}
		if(inputListener != null) {
			inputListener.resetSerialTimeout();
		}
		buttonState = 1;
		if(tooltipProvider == null) {
			return;
		}
		if(scale == 1.0f) {
			tooltipProvider.touchAt(e.getX(), e.getY());
		} else {
			tooltipProvider.touchAt((int)(e.getX() / scale),
				(int)(e.getY() / scale));
		}
	}

	public final void mouseReleased(MouseEvent e) {
		if((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0) {
			statusBits |= 0x01;
			// Keeps only the other button's 0x10, clearing the left button's 0x20.
			buttonBits &= 0x10;
		} else {
			statusBits |= 0x02;
			buttonBits &= 0x20;
		}
		if(inputListener != null) {
			inputListener.resetSerialTimeout();
		}
		buttonState = 0;
	}

	public final void mouseEntered(MouseEvent e) {
		// Resets every reference point so the first serial and bus mouse reads after entering
		// report zero movement.
		pressX = mouseX = trackX = e.getX();
		pressY = mouseY = trackY = e.getY();
	}

	public final void mouseExited(MouseEvent e) {
		// Pen reads stop at once, while statusBits and buttonBits keep the held button.
		buttonState = 0;
	}

	// MouseMotionListener methods
	public final void mouseMoved(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		if(inputListener != null) {
			inputListener.resetSerialTimeout();
		}
	}

	public final void mouseDragged(MouseEvent e) {
		mouseX = e.getX();
		mouseY = e.getY();
		if(inputListener != null) {
			inputListener.resetSerialTimeout();
		}
	}

	// Controller
	public final void attach(Controller provider) {
		if(provider == null) {
			setListenerBit(0, false);
			setToolTipText(null);
			this.tooltipProvider = null;
			return;
		}


		tooltipProvider = provider;
		setListenerBit(0, true);
		setToolTipText("");
	}

	public final void setLightPenEnabled(boolean enabled) {
		setListenerBit(1, enabled);
	}

	/**
	 * Returns the pen cell while a button is held, else 0xffffff00. Example at scale 1, pointer
	 * (100,50), divisors 8 and 16: 1 | (3<<16) | ((12+6)<<8) = 0x00031201. In the scaled branch +
	 * binds before <<, so the column offset packs the same way.
	 */
	public final int readPenCell(boolean withID6,
		int divisorX, int divisorY) {
		if(withID6 || (buttonState == 0)) {
			return 0xffffff00;
		}
		if(scale == 1.0f) {
			return buttonState |
				((mouseY / divisorY) << 16) |
				((mouseX / divisorX + 6) << 8);
		}
		return buttonState |
			((int)(mouseY / (divisorY * scale)) << 16) |
			((int)(mouseX / (divisorX * scale)) + 6 << 8);
	}

	/**
	 * Example at scale 1, pointer (300,101) with a button held: 0x8000 | (50<<16) | 300 =
	 * 0x0032812C. The cast binds before <<, so the scaled branch packs alike, halving Y before
	 * dividing by scale.
	 */
	public final int readPenPosition(boolean withID6) {
		if(withID6 || (buttonState == 0)) {
			return 0;
		}
		if(scale == 1.0f) {
			return 0x8000 | ((mouseY >>> 1) << 16) | mouseX;
		}
		return 0x8000 | (int)((mouseY >>> 1) / scale) << 16 |
			(int)(mouseX / scale);
	}

	/**
	 * Serial deltas start from the current pointer, so the first read reports no stale motion.
	 */
	public final void accept(CassetteTapeController controller) {
		if(controller == null) {
			setListenerBit(2, false);
			inputListener = null;
			return;
		}

		inputListener = controller;
		setListenerBit(2, true);
		pressX = mouseX;
		pressY = mouseY;
	}

	/**
	 * Low 6 bits of each delta go to bits 8-13 (X) and 16-21 (Y), bits 6-7 to bits 0-1 (X) and 2-3
	 * (Y). Example, X +5 and Y -3, no buttons: 0xff000040 | 0x500 | 0x3d0000 | 0x0c = 0xff3d054c;
	 * the left button adds 0x20.
	 */
	public final int readSerialMouse() {
		int deltaX = mouseX - pressX;
		int deltaY = mouseY - pressY;
		pressX = mouseX;
		pressY = mouseY;

		return 0xff000040 | ((deltaX & 0x3f) << 8) |
			((deltaX & 0xc0) >>> 6) | ((deltaY & 0x3f) << 16) |
			((deltaY & 0xc0) >>> 4) | buttonBits;
	}

	public final void setBusMouseEnabled(boolean sendEnable) {
		setListenerBit(3, sendEnable);

		if(!sendEnable) {
			return;
		}
		// Bus deltas start from here, so the first read after enabling reports only later
		// movement.
		trackX = mouseX;
		trackY = mouseY;
	}

	/**
	 * The sign is the reverse of readSerialMouse: previous minus current. Low nibbles go to bits 8-11 (X)
	 * and 24-27 (Y), high nibbles to bits 0-3 (X) and 16-19 (Y), and every other nibble is 0xf.
	 */
	public final int readBusMouseMotion() {
		// Example: moving right by 3 gives deltaX -3, low nibble 0xd and high nibble 0xf, so with
		// no Y motion the result is 0xf0f0fdff.
		int deltaX = trackX - mouseX;
		int deltaY = trackY - mouseY;
		trackX = mouseX;
		trackY = mouseY;

		return 0xf0f0f0f0 |
			((deltaX & 0xf) << 8) | ((deltaX & 0xf0) >>> 4) |
			((deltaY & 0xf) << 24) | ((deltaY & 0xf0) << 12);
	}

	/**
	 * Active low: 0xff with no button, 0xfe while the left one is held.
	 */
	public final int getMouseButtons() {
		return statusBits;
	}
}

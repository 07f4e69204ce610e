/*
 * Displays an int array as a 16-column dump with a hex column and a character column per row, and
 * lets the user move a cursor, select, type, paste, fill, search and copy. Each value is compared
 * with the same index in a parallel original array so changed bytes are highlighted. cursor,
 * selStart and selEnd are indices into data, while caret and rendezvous are display positions
 * (index plus startColumn, with the 0x10000 flag for the text column). Key and mouse handlers call
 * markDirty before a move and repaintFrom or repaintRange after it, and edits are reported through
 * model.regionChanged. createScrollPane is the public way to build the editor together with its
 * row and column headers.
 */
package hal8999.util;

import hal8999.j80.audio.Controller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/**
 * Geometry used throughout: each row is 17 pixels high, and 16 hex cells 18 wide, a 2-pixel gap
 * and 16 text cells 9 wide give a width of 16 * (18 + 9) + 2 = 434.
 */
public final class HexEditor extends JPanel implements FocusListener, 
                                                       KeyListener, 
                                                       MouseListener, 
                                                       MouseMotionListener, 
                                                       Scrollable
{
 /**
  * Values are drawn as two hex digits and as labels[value], so painting expects each value to be a
  * valid index into labels.
  */
 private int[] data;
 /**
  * Same length as data and compared element by element; a difference marks a changed byte, and
  * reset copies data over it.
  */
 private int[] original;
 /**
  * Address of data[0]; its low four bits set startColumn.
  */
 private int offset;
 /**
  * Column of data[0] in the first row, so the display position of index i is i + startColumn.
  */
 private int startColumn;
 /**
  * Rows needed including the leading blank cells, e.g. length 20 and startColumn 5 give (20 + 15 +
  * 5) >>> 4 = 2 rows.
  */
 private int rowCount;
 private Color[] palette;
 private String[] labels;
 private HexHeaderPanel columnHeader;
 private HexDumpPanel rowHeader;

 /**
  * Index of the byte that typing changes.
  */
 private int cursor;
 /**
  * Inclusive index range, with selStart <= selEnd; both equal cursor when nothing is selected.
  */
 private int selStart,
             selEnd;
 // display positions of the caret and the selection anchor;
 // bit 0x10000 marks the text column instead of the hex column
 private int caret,
             rendezvous;

 /**
  * All labels joined; a typed or pasted character's position in this string becomes the byte
  * value, which matches the byte only when every label is one character.
  */
 private String labelText;

 /**
  * In the hex column, true when the next digit goes into the low four bits of the cursor byte.
  */
 private boolean lowNibble;

 /**
  * Told the start index and count of each edited region.
  */
 private Controller model;
 /**
  * When set, produces the text for copied or printed selections instead of the built-in dump.
  */
 private Controller exporter;

 // rows touched by the last caret move, repainted together
 private int dirtyFrom,
             dirtyTo;

 /**
  * Wraps a new editor with the row header on the left and the column header above, and fills the
  * two upper corners with header-coloured components so the header strips look continuous; palette
  * entry 8 is the header background and 12 the header text.
  */
 static final public JScrollPane createScrollPane (
  int[] data, int[] original, int from, String[] labels, Controller model)
 {
  HexEditor editor = new HexEditor (data, original, from, labels, model);
  HexDumpPanel rowHeader = editor.rowHeader;

  JScrollPane scrollPane 
   = new JScrollPane (editor, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

  scrollPane.setRowHeaderView (rowHeader);
  scrollPane.setColumnHeaderView (editor.columnHeader);



  JLabel label = new JLabel ("addr", JLabel.CENTER);

  label.setFont (headerFont);
  label.setForeground (rowHeader.colors[12]);
  label.setBackground (rowHeader.colors[8]);
  label.setPreferredSize (new Dimension (36, 15));
  // Preferred size stays 36 by 15, while the actual size follows the row header's preferred size.
  label.setSize (rowHeader.getPreferredSize ());
  scrollPane.setCorner (JScrollPane.UPPER_LEFT_CORNER, label);



  JPanel panel = new JPanel ();

  panel.setBackground (editor.palette[8]);
  scrollPane.setCorner (JScrollPane.UPPER_RIGHT_CORNER, panel);


  return scrollPane;
 }

 // lightens very dark colours, darkens all others
 private static final Color shade (Color color)
 {
  int red = color.getRed ();
  int green = color.getGreen ();
  int blue = color.getBlue ();
  if (red + green + blue < 64)
  {
   return new Color (red + (int) ((255 - red) * 0.1), 
                     green + (int) ((255 - green) * 0.1),
                     blue + (int) ((255 - blue) * 0.1));
  }
  return new Color (red - (int) (red * 0.1), 
                    green - (int) (green * 0.1), 
                    blue - (int) (blue * 0.1));
 }


 /**
  * Replaces both arrays and recomputes startColumn, rowCount, size and the row header range as the
  * constructor does; cursor, selection, caret and labels are left as they were.
  */
 public final void setData (int[] data, int[] oldData, int from)
 {
  this.data = data;
  original = oldData;
  offset = from;
  startColumn = from & 0x0F;
  rowCount = (data.length + 15 + startColumn) >>> 4;
  // Width 434 as described above, 17 pixels per row.
  setPreferredSize (new Dimension (16 * (18 + 9) + 2,
                                   17 * rowCount));
  setSize (getPreferredSize ());
  rowHeader.setRange (rowCount, from);
 }


 /**
  * Entries 0..15 are hex cell left edges (18 apart); entries 16..31 are text cell edges starting
  * at 18 * 16 + 2 = 290 and 9 apart, so column c's text cell is found at c | 16, e.g. 16 | 3 gives
  * 290 + 27 = 317.
  */
 static final int[] COLUMN_X = new int[32];
 private final static int[] COLUMN_WIDTH = new int[32];
 static {
  int a = 0;
  for (; a < 16; ++a) { COLUMN_X [a] = 18 * a; COLUMN_WIDTH [a] = 18; }
  a = 16;
  for (; a < 16 + 16; ++a) 
  {
   COLUMN_X [a] = 18 * 16 + 2 + 9 * (a & 0x0F);
   COLUMN_WIDTH [a] = 9;
  }
 }

 /**
  * Indexed by a value's high or low four bits; the seventeenth entry is reached only when a value
  * shifted right by four equals 16.
  */
 static final char[] HEX_CHARS
  = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
                 'A', 'B', 'C', 'D', 'E', 'F', '+' };

 private static Font headerFont = new Font ("Serif", Font.PLAIN, 12);
 static final Font dataFont = new Font ("Monospaced", Font.PLAIN, 13);


 private HexEditor (int[] data, int[] original, int offset, String[] labels,
                    Controller model)
 {
  this.data = data;
  this.original = original;
  this.offset = offset;
  startColumn = offset & 0x0F;
  this.labels = labels;
  this.model = model;
  rowCount = (data.length + 15 + startColumn) >>> 4;
  setPreferredSize (new Dimension (16 * (18 + 9) + 2,
                                   17 * rowCount));
  setSize (getPreferredSize ());
  // Starts with byte 0 under the cursor in the hex column.
  cursor
   = selStart 
   = selEnd 
   = 0;
  caret 
   = rendezvous 
   = startColumn;
  // Entries come in pairs, the odd one shaded, so paint can pick one with rowPalette | n: 0/1
  // normal background, 2/3 changed byte, 4/5 selection, 6/7 selected changed byte; 8/9 header
  // background, 10 text, 11 selected text, 12 header text, 13 caret.
  palette = new Color [14];
  palette[0] = UIManager.getColor ("TextField.background");
  if (palette[0] == null) System.out.println ("TextField.background");
  if (palette[0] == null) palette[0] = getBackground ();
  palette[1] = shade (palette[0]);
  palette[4] = UIManager.getColor ("TextField.selectionBackground");
  if (palette[4] == null) palette[4] = UIManager.getColor ("Tree.selectionBackground");
  if (palette[4] == null) palette[4] = getForeground ();
  palette[5] = shade (palette[4]);
  palette[2] = ClipboardUtil.HIGHLIGHT;
  palette[3] = shade (palette[2]);
  // Shading from the selection colour again keeps a selected changed byte distinguishable from a
  // plain selected one.
  palette[6] = shade (palette[5]);
  palette[7] = shade (palette[6]);
  palette[8] = UIManager.getColor ("TableHeader.background");
  if (palette[8] == null) palette[8] = getBackground ();
  palette[9] = shade (palette[8]);
  palette[10] = UIManager.getColor ("TextField.foreground");
  if (palette[10] == null) palette[10] = getForeground ();
  palette[11] = UIManager.getColor ("TextField.selectionForeground");
  if (palette[11] == null) palette[11] = UIManager.getColor ("Tree.selectionForeground");
  if (palette[11] == null) palette[11] = getBackground ();
  palette[12] = UIManager.getColor ("TableHeader.foreground");
  if (palette[12] == null) palette[12] = getForeground ();
  palette[13] = Color.red;
  // use a text colour as caret colour if it stands out against all backgrounds
  for (int a = 10; a <= 11; ++a)
  {
   boolean found = false;
   for (int b = 0; b < 8; b++)
   {
    // Distance is the sum of absolute channel differences; a text colour within 256 of any of the
    // eight backgrounds is rejected, and if both are rejected the caret stays red.
    int diff = Math.abs (palette[a].getRed () - palette[b].getRed ())
             + Math.abs (palette[a].getGreen () - palette[b].getGreen ())
             + Math.abs (palette[a].getBlue () - palette[b].getBlue ());
    if (diff < 256)
    {
     found = true;
     break;
    }
   }
   if (!found)
   {
    palette[13] = palette[a];
    break;
   }
  }
  columnHeader = new HexHeaderPanel (palette);
  rowHeader = new HexDumpPanel (rowCount, offset, palette);
  StringBuffer sb = new StringBuffer ();
  for (int a = 0; a < labels.length; ++a) sb.append (labels[a]);
  labelText = sb.toString ();
  // Clipboard and select-all keys work only while this panel has focus; F5 and F3 bindings use the
  // window map so they fire while another component in the same window has focus.
  ActionMap a = getActionMap ();
  InputMap p = getInputMap (WHEN_FOCUSED);
  String clip = "copy";
  a.put (clip, new ModifierAction ());
  p.put (KeyStroke.getKeyStroke ("control C"), clip);
  p.put (KeyStroke.getKeyStroke ("COPY"), clip);
  p.put (KeyStroke.getKeyStroke ("control INSERT"), clip);
  clip = "paste";
  a.put (clip, new PasteAction ());
  p.put (KeyStroke.getKeyStroke ("control V"), clip);
  p.put (KeyStroke.getKeyStroke ("PASTE"), clip);
  p.put (KeyStroke.getKeyStroke ("shift INSERT"), clip);
  clip = "selectAll";
  a.put (clip, new SelectAllAction ());
  p.put (KeyStroke.getKeyStroke ("control A"), clip);
  p.put (KeyStroke.getKeyStroke ("control SLASH"), clip);
  p = getInputMap (WHEN_IN_FOCUSED_WINDOW);
  clip = "fixCell";
  a.put (clip, new FixCellAction ());
  p.put (KeyStroke.getKeyStroke ("F5"), clip);
  clip = "searchNext";
  a.put (clip, new StepAction (false));
  p.put (KeyStroke.getKeyStroke ("F3"), clip);
  clip = "searchPrev";
  a.put (clip, new StepAction (true));
  p.put (KeyStroke.getKeyStroke ("shift F3"), clip);
  setAutoscrolls (true);
  addKeyListener (this);
  addMouseListener (this);
  addMouseMotionListener (this);
  addFocusListener (this);
  setToolTipText ("");
 }

 /**
  * Every keystroke mapped to "copy" gets a second binding with ALT added, so control C also yields
  * control alt C on the same action; the original bindings stay.
  */
 public final void setExporter (Controller exporter)
 {
  this.exporter = exporter;
  String clip = "copy";
  InputMap p = getInputMap (WHEN_FOCUSED);
  KeyStroke[] keys = p.allKeys ();
  for (int a = 0; a < keys.length; ++a)
  {
   if (p.get (keys[a]).equals (clip))
   {
    p.put (KeyStroke.getKeyStroke (keys[a].getKeyCode (), 
                                   keys[a].getModifiers () 
                                    | InputEvent.ALT_MASK),
         clip);
   }
  }
 }


 public final void init ()
 {
  repaint ();
 }

 /**
  * Makes the current data the new original, which removes every change highlight; the model is not
  * notified.
  */
 public final void reset ()
 {
  System.arraycopy (data, 0, original, 0, data.length);
  repaint ();
 }

 /**
  * Takes a display position, possibly flagged for the text column, e.g. 0x10013 with startColumn 3
  * puts the cursor on index 0x13 - 3 = 16 in the text column, and collapses the selection there.
  */
 public final void setPosition (int position)
 {
  int a = (position & 0xFFFF) - startColumn;
  cursor = a;
  selStart = a;
  selEnd = a;
  caret = position;
  rendezvous = position;
  repaint ();
 }

 /**
  * Returns the flagged display position, so passing it back to setPosition restores the same cell
  * and column.
  */
 public final int getPosition ()
 {
  return caret;
 }
 
 public final Object getValue ()
 {
  return Log.hex (data[cursor], 1);
 }

 public final int getCurrentByte ()
 {
  return data[cursor];
 }

 /**
  * Prints nothing when the exporter returns null.
  */
 public final void printSelection (int contentType)
 {
  String text;
  if ((text = formatSelection (contentType)) == null) return;
  Log.print (text);
 }
 

 /**
  * Copies nothing when the exporter returns null.
  */
 public final void copySelection (int contentType)
 {
  String text;
  if ((text = formatSelection (contentType)) == null) return;
  Clipboard board = Toolkit.getDefaultToolkit ().getSystemClipboard ();
  StringSelection contents = new StringSelection (text);
  // The selection object is also passed as clipboard owner.
  board.setContents (contents, contents);
 }
 
 /**
  * With an exporter, the inclusive selection is passed as a start and a length (b - a + 1);
  * otherwise a dump is built with a header line and one line per row from selStart's row to
  * selEnd's row, each starting with rowHeader.baseOffset plus the row's start, and cells outside
  * the selection padded with three spaces so columns stay aligned.
  */
 private String formatSelection (int contentType)
 {
  int a = selStart;
  int b = selEnd;
  if (exporter != null)
  {
   return exporter.formatRange (a, b - a + 1, contentType);
  }
  int r0 = (a >>> 4),
      r1 = (b >>> 4),
      c0 = (r0 << 4);
  StringBuffer sb = new StringBuffer ("addr : +0 +1 +2 +3"
           + " +4 +5 +6 +7"
           + " +8 +9 +A +B"
           + " +C +D +E +F\n");
  for (; r0 <= r1; ++r0)
  {
   sb.append (Log.hex (rowHeader.baseOffset + (r0 << 4), 2));
   sb.append (" :");
   for (int c = 0; c < 16; ++c, ++c0)
   {
    if (c0 >= a && c0 <= b)
    {
     sb.append (" ");
     sb.append (Log.hex (data[c0], 1));
    }
    else
    {
     sb.append ("   ");
    }
   }
   sb.append ("\n");
  }

  return sb.toString ();
 }
 

 public final void paste ()
 {
  String text;
  if ((text = ClipboardUtil.getText ()) == null) return;
  int len;
  if (caret < 0x10000)
  {
   // hex column: two digits per byte, blanks and line breaks are skipped
   int a = cursor, 
       until = text.length (), 
       from = 0, 
       hex;
   len = 0;
   while (from < until)
   {
    char ch = text.charAt (from++);
    if (ch == ' ' || ch == '\r' || ch == '\n') continue;
    // Each digit appears in both the lower-case and upper-case half, and "& 15" turns either
    // position into its value.
    if ((hex = "0123456789abcdef0123456789ABCDEF".indexOf (ch)) < 0) break;
    if (lowNibble)
    {
     // Completes the byte by replacing its low four bits.
     data[a] = data[a] & 240 | hex & 15;
     ++len;
     if (++a >= data.length) break;
    }
    else
    {
     // Replaces only the high four bits and keeps the low ones until the next digit arrives.
     data[a] = data[a] & 15 | (hex & 15) << 4;
    }
    // A lone final digit fills only the high nibble, and lowNibble is left set so the next digit
    // completes that byte.
    lowNibble = !lowNibble;
   }
  }
  else
  {
   // Text column: characters map through labelText, with backslash escapes handled by parseBytes.
   len = parseBytes (data, cursor, text, labelText);
  }
  // Nothing parsed means no move, repaint or model notification.
  if (len == 0) return;
  
  // Records the rows of the old caret and anchor before they move so repaintFrom clears them too.
  markDirty ();
  int start = cursor;
  // Example: cursor 10, 4 bytes pasted, 12 bytes of data gives min(14, 11) = 11, so the cursor
  // advances one byte and the caret the same distance.
  int a = Math.min (cursor + len, data.length - 1);
  cursor = a;
  selStart = a;
  selEnd = a;
  // The caret moves with the cursor, stopping at the last byte, keeping the text-column flag.
  rendezvous = caret += a - start;
  // len counts only completed bytes, so a trailing lone digit is not included.
  model.regionChanged (start, len);
  repaintFrom (caret);
 }

 /**
  * Writes value into every index from selStart to selEnd; the loop leaves a at selEnd + 1, so a -
  * a1 is the count, e.g. 4..7 reports (4, 4).
  */
 public final void fillSelection (int value)
 {
  int a, a1 = selStart, b = selEnd;
  for (a = a1; a <= b; ++a)
  {
   data[a] = value;
  }
  model.regionChanged (a1, a - a1);
  repaintRange (caret, rendezvous);
 }

 /**
  * Puts the caret on byte 0 in the hex column and the anchor on the last byte; cursor is left
  * unchanged.
  */
 public final void selectAll ()
 {
  selStart = 0;
  selEnd = data.length - 1;
  caret = startColumn;
  rendezvous = selEnd + startColumn;
  repaint ();
 }
 
 /**
  * Maps a mouse point to a cell: the loop finds the last column edge left of x, e.g. x = 300
  * passes 299 and lands on entry 17, text cell 1, and the row is y / 17. Points before the first
  * byte or past the last are ignored. The selection spans from cursor to the hit byte, and the
  * anchor moves the same distance from the caret, so it takes the caret's column flag. Scrolling
  * happens only when the anchor moves to a different position, looking one row ahead in the
  * direction of movement.
  */
 private void selectAt (int x, int y)
 {
  int oldAnchor = rendezvous, 
      row = y / 17, xPtr;
  for (xPtr = COLUMN_X.length - 1; xPtr > 0; xPtr--)
  {
   if (COLUMN_X[xPtr] < x) break;
  }
  int e;
  if ((e = (xPtr & 15) + (row << 4) - startColumn) >= 0
   && e < data.length)
  {
   int col = e + startColumn, r = rendezvous & 0x0FFFF;
   int shift = col == r ? 0 : col > r ? 16 : -16;
   selStart 
    = e == cursor 
    ? cursor 
    : e < cursor 
    ? e 
    : cursor;
   selEnd 
    = e == cursor 
    ? cursor 
    : e > cursor 
    ? e 
    : cursor;
   rendezvous = caret + (e - cursor);
   repaintRange (oldAnchor, rendezvous);
   if (shift == 0) return;
   ensureVisible (rendezvous, shift);
  }
 }

 
 /**
  * Moves the anchor by shift bytes while the caret stays, clamping at both ends, then rebuilds the
  * selection between caret and anchor.
  */
 private void extendSelection (int shift)
 {
  int r0 = rendezvous, 
      index = (rendezvous & 0x0FFFF) - startColumn,
      e = index + shift;
  if (e < 0)
  {
   // Clamps to the first row while keeping the column (at least the first byte's) and the
   // text-column flag.
   rendezvous = rendezvous & 0x10000 | Math.max (rendezvous & 0x0F, startColumn);
  }
  else
  if (e >= data.length)
  {
   // Past the end the anchor keeps its column on the last row when that row reaches it, e.g. 40
   // bytes, startColumn 0, index 20 and shift 32: min(32 | 4, 39) = 36.
   rendezvous 
    = Math.min ((data.length - 1 & 0x0FFF0) | (index & 0x0F), data.length - 1) 
    + startColumn;
  }
  else
  {
   rendezvous += shift;
  }
  if (caret <= rendezvous)
  {
   selStart = (caret & 0x0FFFF) - startColumn;
   selEnd = (rendezvous & 0x0FFFF) - startColumn;
  }
  else
  {
   selStart = (rendezvous & 0x0FFFF) - startColumn;
   selEnd = (caret & 0x0FFFF) - startColumn;
  }
  repaintRange (r0, rendezvous);
  // Only the direction matters for ensureVisible, which looks one row ahead.
  shift = shift < 0 ? -16 : 16;
  ensureVisible (rendezvous, shift);
 }


 /**
  * Moves the cursor by shift bytes and collapses the selection there.
  */
 private void moveBy (int shift)
 {
  lowNibble = false;
  if ((shift += cursor) < 0)
  {
   // A target before byte 0 keeps its low four bits, e.g. cursor 5 and shift -16 give -11, and -11
   // & 15 = 5.
   shift &= 0x0F;
  }
  else if (shift >= data.length)
  {
   // Moving past the last byte lands in the last row at the same column, or on the last byte
   // when that row is short.
   shift = Math.min ((data.length - 1 & 0x0FFF0) | (shift & 0x0F), data.length - 1);
  }
  // Clamping may leave the cursor where it was; then no state except lowNibble changes and nothing
  // is repainted.
  if ((shift -= cursor) == 0) return;
  markDirty ();
  cursor = cursor += shift;
  selEnd = selStart = cursor;
  // The caret moves the same distance so its column flag is kept.
  rendezvous = caret += shift;
  repaintFrom (caret);
  ensureVisible (caret, shift < 0 ? -16 : 16);
 }

 /**
  * Whole-byte steps (and any step in the text column) go to the previous byte; in the hex column a
  * nibble step goes from the low digit to the high digit of the same byte, or from the high digit
  * to the low digit of the previous byte. At byte 0 with no earlier digit it returns without
  * repainting.
  */
 private void movePrevious (boolean wholeByte)
 {
  if (wholeByte || caret >= 0x10000)
  {
   int cp = cursor - 1;
   if (cp < 0) return;
   lowNibble = false;
   cursor = cp;
   --caret;
  }
  else
  {
   if (lowNibble)
   {
    lowNibble = false;
   }
   else
   {
    int cp = cursor - 1;
    if (cp < 0) return;
    lowNibble = true;
    cursor = cp;
    --caret;
   }
  }
  markDirty ();
  selStart = selEnd = cursor;
  rendezvous = caret;
  repaintFrom (caret);
  ensureVisible (rendezvous, -16);
 }


 /**
  * Mirror of movePrevious: a nibble step goes from the high digit to the low digit, then on to the
  * high digit of the next byte; on the last byte it stops at its low digit.
  */
 private void moveNext (boolean wholeByte)
 {
  if (wholeByte || caret >= 0x10000)
  {
   int cp = cursor + 1;
   if (cp >= data.length) return;
   lowNibble = false;
   cursor = cp;
   ++caret;
  }
  else
  {
   if (lowNibble)
   {
    int cp = cursor + 1;
    if (cp >= data.length) return;
    lowNibble = false;
    cursor = cp;
    ++caret;
   }
   else
   {
    lowNibble = true;
   }
  }
  markDirty ();
  selStart = selEnd = cursor;
  rendezvous = caret;
  repaintFrom (caret);
  ensureVisible (rendezvous, 16);
 }


 /**
  * Scrolls so the cell at display position pos is visible, plus the cell shift positions further
  * when that lies inside data. If both the row of pos and the row of pos + shift are above the
  * view the look-ahead is one row up; if both are below, one row down. The final cell index adds
  * 16 for the text column, since 0x10000 >>> 12 & 16 is 16, e.g. 0x10025 gives text cell 5 on row
  * 2, y = 34.
  */
 private void ensureVisible (int pos, int shift)
 {
  int e = (pos & 0x0FFFF) - startColumn;
  int y = 17 * ((pos >>> 4) & 0x0FFF);
  int nextY = 17 * (((pos + shift) >>> 4) & 0x0FFF);
  Rectangle area = getVisibleRect ();
  int bottom = area.y + area.height;
  if (y < area.y && nextY < area.y)
  {
   shift = -16;
  }
  else if (y > bottom && nextY > bottom)
  {
   shift = 16;
  }
  if ((e += shift) >= 0 && e < data.length) pos += shift;
  shift = (pos & 15) | ((pos >>> 12) & 16);
  scrollRectToVisible (new Rectangle (COLUMN_X[shift], 
                                      17 * ((pos >>> 4) & 0x0FFF), 
                                      COLUMN_WIDTH[shift], 
                                      17));
 }


 /**
  * Uses the selected bytes as the search pattern.
  */
 public final void searchSelectionForward ()
 {
  int a = selEnd - selStart + 1;
  int[] c = new int [a];
  System.arraycopy (data, selStart, c, 0, c.length);
  findNext (c);
 }
 
 /**
  * When the selection already covers a match of the same length, the search starts one byte later,
  * so repeated calls step through successive matches. A hit selects the match and keeps the
  * caret's and anchor's column flags; a miss leaves the selection unchanged but still scrolls to
  * the caret. Returns the match index or -1.
  */
 public final int findNext (int[] what)
 {
  int at = -1, len = what.length - 1;
  if (selEnd - selStart == len 
   && indexOfSequence (what, selStart, selEnd) != -1)
  {
   at = indexOfSequence (what, selStart + 1, data.length - 1);
  }
  else
  {
   at = indexOfSequence (what, selStart, data.length - 1);
  }
  if (at != -1)
  {
   int ss = selStart, se = selEnd;
   cursor = at;
   selStart = cursor;
   selEnd = cursor + len;
   caret = caret & 0x10000 | selStart + startColumn;
   rendezvous = rendezvous & 0x10000 | selEnd + startColumn;
   if (selStart < ss) ss = selStart;
   if (selEnd > se) se = selEnd;
   repaintRange (ss + startColumn, se + startColumn);
  }
  ensureVisible (caret, 16);
  return at;
 }

 /**
  * Finds the first start in startAt..endAt where the whole sequence fits and matches, after
  * clamping the range to data. Example: data [1, 2, 1, 3], seq [1, 3], range 0..3: starts 0 and 1
  * fail and start 2 matches data[3] = 3, returning 2.
  */
 private int indexOfSequence (int[] seq, int startAt, int endAt)
 {
  if (startAt < 0) startAt = 0;
  if (endAt >= data.length) endAt = data.length - 1;
  int len = seq.length, end = endAt - len + 1, a, b;
  if (end < startAt) return -1;
  int start = seq[0];
  while (startAt <= end)
  {
   if (data[startAt++] == start)
   {
    if (len == 1) return startAt - 1;
    for (b = 1, a = startAt; a <= endAt && data[a] == seq[b]; ++a)
    {
     if (++b == len) return startAt - 1;
    }
   }
  }
  return -1;
 }

 public final void searchSelectionBackward ()
 {
  int a = selEnd - selStart + 1;
  int[] c = new int [a];
  System.arraycopy (data, selStart, c, 0, c.length);
   findPrevious (c);
 }

 /**
  * If the selection already holds the pattern, the bound selEnd - 1 lets matches start only before
  * selStart; otherwise the bound selEnd + len lets a match start as late as selEnd.
  */
 public final int findPrevious (int[] what)
 {
  int at = -1, len = what.length - 1;
  if (selEnd - selStart == len 
   && lastIndexOfSequence (what, selEnd, selStart) != -1)
  {
   at = lastIndexOfSequence (what, selEnd - 1, 0);
  }
  else
  {
   at = lastIndexOfSequence (what, selEnd + len, 0);
  }
  if (at != -1)
  {
   int ss = selStart, se = selEnd;
   cursor = at;
   selStart = cursor;
   selEnd = cursor + len;
   caret = caret & 0x10000 | selStart + startColumn;
   rendezvous = rendezvous & 0x10000 | selEnd + startColumn;
   if (selStart < ss) ss = selStart;
   if (selEnd > se) se = selEnd;
   repaintRange (ss + startColumn, se + startColumn);
  }
  ensureVisible (caret, -16);
  return at;
 }

 /**
  * startAt is the highest index a match may cover and endAt the lowest start; starts are tried
  * downward from startAt - len + 1. After data[end--], the candidate start is end + 1 and checking
  * resumes at end + 2. Example: data [1, 3, 1, 3], seq [1, 3], startAt 3 matches at 2.
  */
 private int lastIndexOfSequence (int[] seq, int startAt, int endAt)
 {
  if (startAt >= data.length) startAt = data.length - 1;
  if (endAt < 0) endAt = 0;
  int len = seq.length, end = startAt - len + 1, a, b;
  if (end < endAt) return -1;
  int start = seq[0];
  while (end >= endAt)
  {
   if (data[end--] == start)
   {
    if (len == 1) return end + 1;
    for (b = 1, a = end + 2; b < len; a++, b++)
    {
     if (data[a] != seq[b]) break;
     if (b + 1 == len) return end + 1;
    }
   }
  }
  return -1;
 }

 /**
  * Fills a from index 0 and returns the number of bytes stored.
  */
 public final int parseInto (int[] a, String seq, boolean asText)
 {
  return parseBytes (a, 0, seq, asText ? labelText : null);
 }

 // labels == null: hex digits, two per byte; otherwise characters are looked
 // up in labels, "\xHH" gives a raw byte and a backslash escapes one character
 private static int parseBytes (int[] a, int pos, String seq, String labels)
 {
  int len = seq.length ();
  int at = 0;
  int count = 0, high = 0;
  int value = 0, hex;
  if (labels == null)
  {
   while (at < len)
   {
    char ch;
    switch (ch = seq.charAt (at++))
    {
    case ' ':
    case '\n':
    case '\r': break;
     default:
      if ((hex = "0123456789abcdef0123456789ABCDEF".indexOf (ch)) < 0) return count;
      if (high != 0)
      {
       a[pos] = a[pos] & 240 | hex & 15;
       ++count;
       if (++pos >= a.length) return count;
      }
      else
      {
       a[pos] = hex << 4 & 240;
      }
      high = high == 0 ? 1 : 0;
    }
   }
   return count;
  }
  int state = 0, nibble = 0;
  while (at < len)
  {
   char ch = seq.charAt (at++);
   if (state == -1) 
   {
    if (ch == 'x')
    {
     nibble = 1;
     state = 8;
     value = 0;
     continue;
    }
    nibble = 0;
    state = 4;
   }
   if (state > 0)
   {
    state -= 4;
    if (nibble == 0)
    {
     if ((value = labels.indexOf (ch)) <= 0) return count;
    }
    else if (nibble == 1)
    {
     if ((hex = "0123456789abcdef0123456789ABCDEF".indexOf (ch)) < 0) return count;
     value |= (hex & 15) << state;
    }
    if (state > 0) continue;
   }
   else
   {
    if (ch == '\\')
    {
     state = -1;
     continue;
    }
    if ((value = labels.indexOf (ch)) <= 0) return count;
   }
   a[pos++] = value;
   ++count;
   if (pos >= a.length) break;
  }
  return count;
 }

 
 /**
  * Default view is the full row width and 20 rows.
  */
 public final Dimension getPreferredScrollableViewportSize ()
 {
  return new Dimension (16 * (18 + 9) + 2, 20 * 17);
 }

 public final int getScrollableBlockIncrement (Rectangle a, int b, int dir)
 {
  // 256 rows per block step, one row per unit step.
  return 256 * 17;
 }

 public final int getScrollableUnitIncrement (Rectangle a, int b, int dir)
 {
  return 17;
 }

 public final boolean getScrollableTracksViewportHeight ()
 {
  // Returning false keeps the panel at its own size so the scroll pane shows scrollbars.
  return false;
 }

 public final boolean getScrollableTracksViewportWidth ()
 {
  return false;
 }


 /**
  * Arrows, Page Up/Down, Home and End move the cursor, or move only the anchor when Shift is held;
  * a page is 256 bytes. Shift+End targets the last display cell and Shift+Home display position 0,
  * and extendSelection clamps both. Unhandled keys return without being consumed.
  */
 public final void keyPressed (KeyEvent e)
 {
  switch (e.getKeyCode ())
  {
   case KeyEvent.VK_LEFT:
   case KeyEvent.VK_KP_LEFT:
    if (e.isShiftDown ()) extendSelection (-1);
    else movePrevious (true);
   break;
   case KeyEvent.VK_RIGHT:
   case KeyEvent.VK_KP_RIGHT:
    if (e.isShiftDown ()) extendSelection (1);
    else moveNext (true);
   break;
   case KeyEvent.VK_UP:
   case KeyEvent.VK_KP_UP:
    if (e.isShiftDown ()) extendSelection (-16);
    else moveBy (-16);
   break;
   case KeyEvent.VK_DOWN:
   case KeyEvent.VK_KP_DOWN:
    if (e.isShiftDown ()) extendSelection (16);
    else moveBy (16);
   break;
   case KeyEvent.VK_PAGE_DOWN:
    if (e.isShiftDown ()) extendSelection (256);
    else moveBy (256);
   break;
   case KeyEvent.VK_PAGE_UP:
    if (e.isShiftDown ()) extendSelection (-256);
    else moveBy (-256);
   break;
   case KeyEvent.VK_END:
    if (e.isShiftDown ()) extendSelection ((rowCount << 4) 
                                            - (rendezvous & 0x0FFFF) 
                                            - 1);
    else moveBy (data.length - cursor - 1);
   break;
   case KeyEvent.VK_HOME:
    if (e.isShiftDown ()) extendSelection (-(rendezvous & 0x0FFFF));
    else moveBy (-cursor);
   break;
   default: return;
  }
  e.consume ();
 }
 
 public final void keyReleased (KeyEvent e)
 {
 }
 
 /**
  * Delete (0x7F) and Backspace (0x08) restore the original byte and then step forward or back one
  * byte. In the hex column Space steps one digit, a hex digit replaces the current digit and moves
  * to the next, e.g. 'A' then '5' on 0x00 gives 0xA5 and moves to the next byte; in the text
  * column a character found in labelText stores its position as the byte.
  */
 public final void keyTyped (KeyEvent e)
 {
  char keyChar;
  // delete and backspace restore the original byte before moving
  if ((keyChar = e.getKeyChar ()) == 0x7F)
  {
   if (data[cursor] != original[cursor])
   {
    data[cursor] = original[cursor];
    model.regionChanged (cursor, 1);
   }
   moveNext (true);
   return;
  }
  else if (keyChar == 0x08)
  {
   if (data[cursor] != original[cursor])
   {
    data[cursor] = original[cursor];
    model.regionChanged (cursor, 1);
   }
   movePrevious (true);
   return;
  }
  int value;
  if (caret < 0x10000)
  {
   if (keyChar == ' ')
   {
    if (e.isShiftDown ()) movePrevious (false);
    else moveNext (false);
    return;
   }
   if ((value = "0123456789abcdef0123456789ABCDEF".indexOf (keyChar)) == -1) return;
   if (lowNibble) data[cursor] = data[cursor] & 240 | value & 15;
   else data[cursor] = (data[cursor] & 15) | ((value & 15) << 4);
   model.regionChanged (cursor, 1);
  }
  else if ((value = labelText.indexOf (keyChar)) != -1)
  {
   data[cursor] = value;
   model.regionChanged (cursor, 1);
  }
  else return;
  moveNext (false);
 }


 public final void mouseExited (MouseEvent e)
 {
 }
 
 public final void mouseEntered (MouseEvent evt)
 {
 }

 public final void mouseReleased (MouseEvent evt)
 {
 }

 /**
  * Any press takes focus and cancels nibble editing; only the left button acts, and Shift extends
  * the selection. Otherwise the clicked cell becomes cursor and caret, and the column index (16
  * and up for the text column) sets the flag.
  */
 public final void mousePressed (MouseEvent evt)
 {
  requestFocus ();
  lowNibble = false;
  int mod;
  if (((mod = evt.getModifiers ()) & InputEvent.BUTTON1_MASK) == 0)
  {
   return;
  }
  else if ((mod & InputEvent.SHIFT_MASK) > 0)
  {
   selectAt (evt.getX (), evt.getY ());
   return;
  }
  int row = evt.getY () / 17;
  int x = evt.getX (), column, index;
  for (column = COLUMN_X.length - 1; column > 0; column--)
  {
   if (COLUMN_X[column] < x) break;
  }
  markDirty ();
  // Clicks in the empty cells before the first byte snap to byte 0; clicks past the last byte
  // snap to the last byte.
  if ((index = ((row << 4) | (column & 15)) - startColumn) < 0)
  {
   index = 0;
  }
  if (index >= data.length) index = data.length - 1;
  cursor = index;
  selStart = selEnd = index;
  rendezvous = caret 
             = column < 16 ? index + startColumn : 
                            index + startColumn | 0x10000;
  repaintFrom (caret);
 }

 public final void mouseClicked (MouseEvent evt)
 {
 }

 public final void mouseMoved (MouseEvent evt)
 {
 }
 
 /**
  * Dragging with the left button extends the selection from the cursor to the pointer.
  */
 public final void mouseDragged (MouseEvent evt)
 {
  requestFocus ();
  if (((evt.getModifiers ()) & InputEvent.BUTTON1_MASK) == 0) return;
  selectAt (evt.getX (), evt.getY ());
 }


 /**
  * The caret is drawn only while focused, so its row is repainted on focus changes.
  */
 public final void focusGained (FocusEvent e)
 {
  repaintRange (caret, caret);
 }

 public final void focusLost (FocusEvent e)
 {
  repaintRange (caret, caret);
 }


 /**
  * Stores the row span between caret and anchor, ignoring the text-column flag.
  */
 private void markDirty ()
 {
  if (caret < rendezvous)
  {
   dirtyFrom = (caret & 0x0FFFF) >>> 4;
   dirtyTo = (rendezvous & 0x0FFFF) >>> 4;
  }
  else
  {
   dirtyFrom = (rendezvous & 0x0FFFF) >>> 4;
   dirtyTo = (caret & 0x0FFFF) >>> 4;
  }
 }

 /**
  * Repaints the union of the stored rows and the row of a, e.g. stored 2..4 and a on row 7 repaint
  * 2..7; a on row 1 repaints 1..4.
  */
 private void repaintFrom (int a)
 {
  int from, to;
  if ((from = (a & 0x0FFFF) >>> 4) <= dirtyFrom)
  {
   to = dirtyTo;
  }
  else if (from >= dirtyTo)
  {
   to = from;
   from = dirtyFrom;
  }
  else
  {
   to = dirtyTo;
   from = dirtyFrom;
  }
  repaint (new Rectangle (0, from * 17, 16 * (18 + 9) + 2, (to - from + 1) * 17));
 }

 /**
  * Repaints the rows of both positions and all rows between, in either order.
  */
 private void repaintRange (int a0, int b0)
 {
  int a = 17 * ((a0 & 0x0FFFF) >>> 4);
  int b = 17 * ((b0 & 0x0FFFF) >>> 4);
  if (a < b)
  {
   repaint (new Rectangle (0, a, 16 * (18 + 9) + 2, b - a + 17));
  }
  else
  {
   repaint (new Rectangle (0, b, 16 * (18 + 9) + 2, a - b + 17));
  }
 }

 /**
  * Shows the address, original value and its label for a changed byte; returning null for
  * unchanged or blank cells suppresses the tip, while the empty text set in the constructor keeps
  * the panel registered for tooltips.
  */
 public final String getToolTipText (MouseEvent evt)
 {
  Point pointHere = evt.getPoint ();
  int row = pointHere.y / 17;
  int x = pointHere.x, column, index;
  for (column = COLUMN_X.length - 1; column > 0; column--)
  {
   if (COLUMN_X[column] < x) break;
  }
  if ((index = ((row << 4) | (column & 15)) - (offset & 15)) < 0)
  {
   return null;
  }
  if (index >= data.length || data[index] == original[index])
  {
   return null;
  }
  return Log.hex ((index + offset), 2) 
                        + ":" 
                        + Log.hex (original[index], 1) 
                        + "("
                        + labels[original[index]]
                        + ")";
 }


 /**
  * Draws only the rows in the clip, one extra row for partial rows, clamped to the last row. index
  * starts negative in the first row when startColumn is above 0, and cells outside data keep the
  * plain row background.
  */
 protected final void paintComponent (final Graphics g)
 {
  Rectangle clip = g.getClipBounds ();
  int row = clip.y / 17, lastRow,
    baseline;
  if ((lastRow = (clip.y + clip.height) / 17 + 1) >= rowCount) lastRow = rowCount - 1;
  Insets insets = getInsets ();
  int left = insets.left,
    y = insets.top + 17 * row;
  int index = (row << 4) - startColumn, c, cell, xCell,
    textX,
    address = index + offset;
  g.setFont (dataFont);
  for (; row <= lastRow; ++row)
  {
   // Text baseline is 12 pixels below the row top.
   baseline = y + 12;
   // background alternates every 256 bytes
   final int rowPalette = ((address >>> 8) & 1);
   g.setColor (palette[rowPalette]);
   g.fillRect (left, y,
    16 * (18 + 9) + 2, 17);
   for (c = 0; c < 16; ++c)
   {
    if (index < 0 || index >= data.length)
    {
     ++index;
     continue;
    }
    cell = data[index];
    if (index >= selStart && index <= selEnd)
    {
     xCell = left + COLUMN_X[c];
     textX = left + COLUMN_X[c | 16];
     // Selected cells use entry 4 or 6 depending on whether the byte changed, plus the row's
     // shading bit.
     g.setColor (palette[rowPalette | (cell == original[index] ? 4 : 6)]);
     g.fillRect (xCell, y, 18, 15);
     g.fillRect (textX, y, 9, 15);
     g.setColor (palette[11]);
     xCell += 2;
     g.drawChars (HEX_CHARS, cell >>> 4, 1, xCell, baseline);
     g.drawChars (HEX_CHARS, cell & 15, 1, xCell + 7, baseline);
     g.drawString (labels[cell], textX + 1, baseline);
     if (index == cursor && hasFocus ())
     {
      g.setColor (palette[13]);
      if (caret < 0x10000)
      {
        g.drawRect (xCell - 2, y, 17, 14);
        // The underline marks the digit being edited, each digit being 7 pixels wide.
        if (lowNibble)
        {
         g.drawLine (xCell + 7, baseline + 1, xCell + 7 + 7 - 1, baseline + 1);
        }
        else
        {
         g.drawLine (xCell, baseline + 1, xCell + 7 - 1, baseline + 1);
        }
      }
      else
      {
       g.drawRect (textX, y, 8, 14);
      }
     }
    }
    else
    {
     xCell = left + COLUMN_X[c];
     textX = left + COLUMN_X[c | 16];
     // Changed cells get the highlight colour; unchanged ones refill only the text cell.
     if (cell != original[index])
     {
      g.setColor (palette[rowPalette | 2]);
      g.fillRect (xCell, y, 18, 15);
      g.fillRect (textX, y, 9, 15);
     }
     else
     {
      g.setColor (palette[rowPalette]);
      g.fillRect (textX, y, 9, 15);
     }
     g.setColor (palette[10]);
     xCell += 2;
     g.drawChars (HEX_CHARS, cell >>> 4, 1, xCell, baseline);
     g.drawChars (HEX_CHARS, cell & 15, 1, xCell + 7, baseline);
     g.drawString (labels[cell], textX + 1, baseline);
    }
    ++index;
   }
   y += 17;
   address += 16;
  }
 }
}

/*
 * Builds a grid panel for one CPU that shows its run status, interrupt state, flag checkboxes and
 * fourteen editable register fields, and writes edits back to the CPU. The tables registerNames,
 * registerIndices and registerSizes run parallel, one entry per field, and fieldGridPositions
 * holds an x,y pair for each field in the same order. originalValues keeps what the last refresh
 * read and currentValues what was last written. A field whose value differs from its original gets
 * the highlight background. Enter, Escape, focus loss and flag toggles all funnel into
 * writeRegister, which rejects out-of-range values, updates the CPU and may notify MemoryBus.
 */
package emu.j80;

import hal8999.util.Log;
import hal8999.util.ClipboardUtil;

import hal8999.j80.audio.MemoryBus;
import hal8999.bitio.Z80Disassembler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public final class RegisterPanel
   extends JPanel
   implements ActionListener, FocusListener, MouseListener
{

   /**
    * Indexed by status: 0 when the CPU position is -2, 3 when it is -1, 2 otherwise; index 1 is
    * only reached when a caller passes it to setStatus.
    */
   private static final String[] runStates = {
      "---",
      "RUN",
      "BREAK",
      "pause"
   };

   /**
    * statusColors and statusForegrounds are indexed by mode: 0 when position is -2, 1 when isNmi
    * is true, 2 otherwise. Edits and the PC double-click force mode 2.
    */
   private static final Color[] statusColors = {
      Color.darkGray,
      Color.red,
      Color.magenta
   };

   private static final Color[] statusForegrounds = {
      Color.white,
      Color.white,
      Color.white
   };

   private static final String[] registerNames = {
      "PC",
      " I",
      "AF",
      "BC",
      "DE",
      "HL",
      "IX",
      "SP",
      " R",
      "AF'",
      "BC'",
      "DE'",
      "HL'",
      "IY"
   };

   /**
    * CPU register numbers passed to readCpuValue and writeCpuValue, in the same order as
    * registerNames. Entry value 16 is the one whose low byte drives the flag boxes.
    */
   private static final int[] registerIndices = {
      0,
      2,
      16,
      17,
      18,
      19,
      20,
      1,
      3,
      25,
      26,
      27,
      28,
      21
   };

   /**
    * Size in bytes of each register: it sets the hex digit count (size << 1), the field width and
    * the upper bound checked in writeRegister (0xFF for 1, 0xFFFF for 2).
    */
   private static final int[] registerSizes = {
      2,
      1,
      2,
      2,
      2,
      2,
      2,
      2,
      1,
      2,
      2,
      2,
      2,
      2
   };

   /**
    * Field i reads its x from entry 2i and its y from entry 2i+1. The first seven fields fill row
    * 1 and the rest row 2. For example, field 9 (AF') reads entries 18 and 19, that is (4, 2).
    * Every x is even, so the value column x|1 is the column right of the label.
    */
   private static final int[] fieldGridPositions = {
      0,
      1,
      2,
      1,
      4,
      1,
      6,
      1,
      8,
      1,
      10,
      1,
      12,
      1,
      0,
      2,
      2,
      2,
      4,
      2,
      6,
      2,
      8,
      2,
      10,
      2,
      12,
      2
   };

   /**
    * Box k names bit 7-k of the flag byte. Null entries get no checkbox, so flagBoxes keeps nulls
    * at indices 2 and 4, and every loop over it skips those.
    */
   private static final String[] flagNames = {
      "Sign",
      "Zero",
      null,
      "HC",
      null,
      "P/V",
      "Neg",
      "Carry"
   };

   private static final String[] interruptNames = {
      "DI",
      "EI"
   };

   private static final Color[] interruptForegrounds = {
      Color.white,
      Color.white
   };

   private static final Color[] interruptBackgrounds = {
      Color.darkGray,
      Color.magenta
   };

   private static final Border valueBorder =
   BorderFactory.createCompoundBorder(
      BorderFactory.createLoweredBevelBorder(),
      BorderFactory.createEmptyBorder(-2, 8, -2, 8));

   private JLabel statusLabel;
   private JLabel interruptLabel;
   private JTextField valueFields[];
   private JCheckBox flagBoxes[];
   private Font valueFont;
   private Font monoValueFont;
   private Color defaultBackground;
   private Color modifiedBackground;
   private Z80Disassembler cpu;
   /**
    * originalValues is reset only by refreshValues; currentValues also changes on each accepted
    * edit. The highlight compares against originalValues.
    */
   private int originalValues[];
   private int currentValues[];

   public RegisterPanel(Z80Disassembler cpu)
   {
      this.cpu = cpu;

      originalValues = new int[registerIndices.length];
      currentValues = new int[registerIndices.length];

      modifiedBackground = ClipboardUtil.highlightColor;

      // Position -2 gives status 0 ("---"), -1 gives 3 ("pause"), and any other value gives 2
      // ("BREAK").
      int status, position = cpu.getPosition();

      if (position == -2)
         status = 0;
      else
         status = (position == -1) ? 3 : 2;

      // Mode 0 goes with status 0; otherwise isNmi picks mode 1 and its absence mode 2.
      int mode = (status == 0)
         ? 0
         : ((cpu.isNmi())
         ? 1
         : 2);

      setLayout(new GridBagLayout());

      GridBagConstraints gc = new GridBagConstraints();

      statusLabel = new JLabel(runStates[status]);

      Font sysFont = statusLabel.getFont();
      Font txtFont = new Font(
         "DialogInput",
         sysFont.getStyle(),
         sysFont.getSize());

      statusLabel.setFont(txtFont);
      statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
      statusLabel.setOpaque(true);
      statusLabel.setBorder(valueBorder);
      statusLabel.setForeground(statusForegrounds[mode]);
      statusLabel.setBackground(statusColors[mode]);

      Dimension size = statusLabel.getPreferredSize();

      size.width += ClipboardUtil.measureWidth(statusLabel, runStates)
         - ClipboardUtil.measureWidth(statusLabel, runStates);

      statusLabel.setMinimumSize(size);
      statusLabel.setMaximumSize(size);
      statusLabel.setPreferredSize(size);
      statusLabel.addMouseListener(this);

      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(2, 4, 2, 1);
      gc.weightx = 1;
      gc.weighty = 1;
      gc.gridx = 0;
      gc.gridy = 0;
      gc.gridwidth = 2;

      add(statusLabel, gc);

      int interruptState =
         (cpu.isInterruptEnabled())
            ? 1
            : 0;

      interruptLabel = new JLabel(interruptNames[interruptState]);
      interruptLabel.setFont(txtFont);
      interruptLabel.setHorizontalAlignment(SwingConstants.CENTER);
      interruptLabel.setOpaque(true);
      interruptLabel.setBorder(valueBorder);
      interruptLabel.setForeground(interruptForegrounds[interruptState]);
      interruptLabel.setBackground(interruptBackgrounds[interruptState]);

      gc.fill = GridBagConstraints.HORIZONTAL;
      // The interrupt label starts at column 0 + 2 = 2 and spans columns 2 and 3.
      gc.gridx = gc.gridx + gc.gridwidth;
      gc.gridwidth = 2;

      add(interruptLabel, gc);

      // gridx becomes 3 here and then 3 + 2 = 5 below, so the flag box row starts at column 5 and
      // spans 10 columns.
      gc.gridx++;
      gc.insets = new Insets(0, 0, 0, 0);

      final Box hBox = new Box(BoxLayout.X_AXIS);
      hBox.setBorder(BorderFactory.createEtchedBorder());

      flagBoxes = new JCheckBox[flagNames.length];

      Border flagBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
      // register 16 is AF, its low byte holds the flags
      int flags = cpu.readCpuValue(16) & 0xFF;
      // mask walks from 0x80 down to 0x01 in step with flagIndex, so box k tests bit
      // 7-k.
      int mask = 0x80, flagIndex;

      // mask halves each pass, so flagIndex 0 tests 0x80 and flagIndex 7 tests 0x01.
      for (flagIndex = 0; flagIndex < flagBoxes.length; flagIndex++, mask >>>= 1) {
         if (flagNames[flagIndex] == null)
            continue;

         flagBoxes[flagIndex] =
            new JCheckBox(
               flagNames[flagIndex],
               ((flags & mask) != 0));

         flagBoxes[flagIndex].setBorder(flagBorder);
         flagBoxes[flagIndex].setActionCommand("flagIdx=" + flagIndex);
         flagBoxes[flagIndex].addActionListener(this);

         // Glue goes before every box except the first, so the spacing falls between boxes.
         if (flagIndex > 0)
            hBox.add(Box.createGlue());

         hBox.add(flagBoxes[flagIndex]);
      }

      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridx = gc.gridx + gc.gridwidth;
      gc.gridwidth = 10;

      add(hBox, gc);

      Border normalBorder = null;
      valueFont = null;
      monoValueFont = null;
      valueFields = new JTextField[registerIndices.length];

      gc.anchor = GridBagConstraints.WEST;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridwidth = 1;

      KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");

      for (int i = 0; i < valueFields.length; i++) {
         int idx = i << 1;
         int gx = fieldGridPositions[idx];
         int gy = fieldGridPositions[idx | 1];

         gc.weightx = 1;
         gc.gridx = gx;
         gc.gridy = gy;

         JLabel nameLabel = new JLabel(registerNames[i], SwingConstants.RIGHT);
         nameLabel.setFont(txtFont);

         add(nameLabel, gc);

         gc.weightx = 2.0;
         // Because gx is even, gx | 1 is gx + 1.
         gc.gridx = gx | 1;
         gc.gridy = gy;

         valueFields[i] =
            new JTextField(
               Log.formatHex(
                  cpu.readCpuValue(registerIndices[i]),
                  registerSizes[i]),
               registerSizes[i] << 1);

         // Runs only on the first pass: borders and fonts are derived from the first label and
         // field, then reused for all later ones. flagBorder is reused here for primed names and
         // adds the inset on the left only; normalBorder adds it on both sides.
         if (monoValueFont == null) {
            // measure extra inset needed for the apostrophe
            int extraInset = ClipboardUtil.measureWidth(nameLabel, "'");

            flagBorder =
               BorderFactory.createCompoundBorder(
                  nameLabel.getBorder(),
                  BorderFactory.createEmptyBorder(0, extraInset, 0, 0));

            normalBorder =
               BorderFactory.createCompoundBorder(
                  nameLabel.getBorder(),
                  BorderFactory.createEmptyBorder(0, extraInset, 0, extraInset));

            valueFont = valueFields[i].getFont();

            monoValueFont =
               new Font(
                  "DialogInput",
                  valueFont.getStyle(),
                  valueFont.getSize());

            // valueFont is made the same as monoValueFont, so focusGained and writeRegister end up
            // applying the same font.
            valueFont = monoValueFont;
            defaultBackground = valueFields[i].getBackground();
         }

         nameLabel.setBorder(
            (registerNames[i].endsWith("'"))
               ? flagBorder
               : normalBorder);

         valueFields[i].setFont(monoValueFont);
         // Escape fires command "65536" on the field. commitValue parses it as 0x65536 = 415030,
         // which is above any register range, so writeRegister puts the last written value back.
         valueFields[i].registerKeyboardAction(this, "65536", escape, JComponent.WHEN_FOCUSED);
         valueFields[i].addActionListener(this);
         valueFields[i].addFocusListener(this);
         add(valueFields[i], gc);
      }

      // Titles the panel with the CPU id so that two panels can be told apart.
      setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "CPU " + cpu.getId()));
   }

   /**
    * status indexes runStates directly and must be 0 to 3, except when position is -2, which
    * forces status and mode to 0. Otherwise isNmi picks the colour.
    */
   public final void setStatus(int status)
   {
      int mode;
      int position = cpu.getPosition();

      if (position == -2) {
         status = 0;
         mode = 0;
      }
      else {
         mode = (cpu.isNmi())
            ? 1
            : 2;
      }

      statusLabel.setText(runStates[status]);
      statusLabel.setForeground(statusForegrounds[mode]);
      statusLabel.setBackground(statusColors[mode]);
   }

   /**
    * Rereads every register and sets both originalValues and currentValues, which clears every
    * highlight. The AF entry also resyncs the flag boxes from its low byte.
    */
   public final void refreshValues()
   {
      int status =
         (cpu.isInterruptEnabled())
            ? 1
            : 0;

      interruptLabel.setText(interruptNames[status]);
      interruptLabel.setForeground(interruptForegrounds[status]);
      interruptLabel.setBackground(interruptBackgrounds[status]);

      for (int i = 0; i < valueFields.length; i++) {
         int register = registerIndices[i];
         int regValue =
           currentValues[i] =
            originalValues[i] = cpu.readCpuValue(register);

         valueFields[i].setText(
            Log.formatHex(
               regValue,
               registerSizes[i]));

         // restore background
         valueFields[i].setBackground(defaultBackground);

         if (register == 16)
            updateFlags(regValue & 0xFF);
      }
   }

   /**
    * Empty text restores the value the last refresh read. Text that fails to parse leaves value at
    * -1, which writeRegister rejects, restoring currentValues; "1G", for example, takes this path.
    */
   private void commitValue(int index, String text)
   {
      int value = -1;

      try {
         value = (text.length() == 0)
            ? originalValues[index]
            : Integer.decode("0x" + text).intValue();
      }
      catch (NumberFormatException e) {
         Log.error("RegEditor", e);
      }

      writeRegister(index, value, true);
   }

   /**
    * Only a value that is in range and differs from currentValues reaches the CPU. In every case
    * the field text is rewritten in canonical hex, so an invalid entry is replaced by the last
    * written value.
    */
   private void writeRegister(int index, int value, boolean doUpdateFlags)
   {
      // For a 1-byte register the bound is 1 << 8 = 256, so 0x100 is rejected; for 2 bytes it is
      // 65536.
      if ((value < 0) || (value >= (1 << (registerSizes[index] << 3)))) {
         // invalid, undo any changes
         value = currentValues[index];
      }
      else if (value != currentValues[index]) {
         // changed, write value back to emulation
         currentValues[index] = value;
         cpu.writeCpuValue(registerIndices[index], value);

         // Any edit while position is above -2 switches the status label to mode 2 colours. Only
         // non-negative positions also notify MemoryBus.
         if (cpu.getPosition() > -2) {
            statusLabel.setForeground(statusForegrounds[2]);
            statusLabel.setBackground(statusColors[2]);
         }

         if (cpu.getPosition() >= 0)
            MemoryBus.notifyChanged(cpu);
      }

      // keep the monospaced font while the field is not being edited
      if (!valueFields[index].hasFocus())
         valueFields[index].setFont(monoValueFont);

      valueFields[index].setText(
         Log.formatHex(
            value,
            registerSizes[index]));

      // Comparing with originalValues, not currentValues, means typing the refreshed value back in
      // removes the highlight.
      valueFields[index].setBackground(
         (value == originalValues[index])
            ? defaultBackground
            : modifiedBackground);

      // Flag-box callers pass false because the boxes already show the new bits.
      if (doUpdateFlags && (registerIndices[index] == 16))
         updateFlags(value & 0xFF);
   }

   private void updateFlags(int value)
   {
      int mask = 0x80;
      for (int boxIdx = 0; boxIdx < flagBoxes.length; boxIdx++, mask >>>= 1)
         if (flagNames[boxIdx] != null)
            flagBoxes[boxIdx].setSelected((value & mask) != 0);
   }

   public final void actionPerformed(ActionEvent event)
   {
      String command = event.getActionCommand();

      if (command.startsWith("flagIdx=")) {
         int boxIdx = Log.getInt(command);
         // Uses the same bit order as the constructor. Toggling "Zero" (box 1) gives mask 0x40, so
         // AF 0x1200 becomes 0x1240 when checked.
         int mask = 0x80 >>> boxIdx;

         for (int i = 0; i < registerIndices.length; i++) {
            if (registerIndices[i] == 16) {
               int oldValue = currentValues[i];
               int newValue =
                  (flagBoxes[boxIdx].isSelected())
                  ? (oldValue | mask)
                  : (oldValue & ~mask);

               // The write goes through writeRegister, so the flag change is range-checked,
               // highlighted and sent to the CPU like a typed AF edit.
               writeRegister(i, newValue, false);
               break;
            }
         }

         return;
      }

      // Remaining actions come from the value fields: on Enter a JTextField's command is its text,
      // and Escape sends "65536" with the field as the source.
      Object source = event.getSource();

      for (int i = 0; i < registerIndices.length; i++) {
         if (source.equals(valueFields[i])) {
            commitValue(i, command);
            break;
         }
      }
   }

   public final void mouseClicked(MouseEvent event)
   {
      // A double-click on the status label while isNmi holds advances PC by one, wrapping 0xFFFF
      // to 0x0000. Unparsable field text falls back to the refreshed PC.
      if ((event.getClickCount() == 2) && cpu.isNmi()) {
         int newPC;

         try {
            newPC = Integer.decode("0x" + valueFields[0].getText()).intValue();
            newPC = (newPC + 1) & 0xFFFF;
         }
         catch (NumberFormatException e) {
            Log.error("RegEditor", e);
            newPC = originalValues[0];
         }

         writeRegister(0 /* PC register index */, newPC, false);

         if (cpu.getPosition() != -2) {
            statusLabel.setForeground(statusForegrounds[2]);
            statusLabel.setBackground(statusColors[2]);
         }
      }
   }

   public final void mouseEntered(MouseEvent event)
   {}

   public final void mouseExited(MouseEvent event)
   {}

   public final void mousePressed(MouseEvent event)
   {}

   public final void mouseReleased(MouseEvent event)
   {}

   /**
    * The focused field gets valueFont; on focus loss its text is committed, so leaving a field
    * without pressing Enter still applies the edit.
    */
   public final void focusGained(FocusEvent event)
   {
      Component source = event.getComponent();
      source.setFont(valueFont);
   }

   public final void focusLost(FocusEvent event)
   {
      Component source = event.getComponent();

      for (int i = 0; i < registerIndices.length; i++) {
         if (source.equals(valueFields[i])) {
            commitValue(i, valueFields[i].getText());
            break;
         }
      }
   }

}

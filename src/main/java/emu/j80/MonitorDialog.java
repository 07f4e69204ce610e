/*
 * Shows a memory view above the register panels for one or two CPUs, and loads files dropped onto
 * the dialog. As a Controller it receives run, stop and pause notifications. The show methods post
 * numeric commands to the dialog through WindowUtil. runCommand and halt refresh the panels and
 * clear the memory view. secondaryCpu may be null, so bottomRegisters exists only when it is not,
 * and refresh and updateStatus test secondaryCpu before touching it. Dropped files go to
 * memoryView.loadFile with a type code chosen by which filter accepts their name.
 */
package emu.j80;

import hal8999.util.ClipboardUtil;
import hal8999.util.Log;
import hal8999.util.WindowUtil;

import hal8999.j80.audio.Controller;
import hal8999.j80.memory.Machine;
import hal8999.bitio.Z80Disassembler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public final class MonitorDialog
   extends JDialog
   implements Controller, DropTargetListener
{

   /**
    * Extensions accepted by asmFilter; a file whose name ends in any of these is loaded with type
    * code 2.
    */
   private static final String[] assemblyExtensions = {
      ".asm",
      ".asz",
      ".z80"
   };

   private static final FileFilter binFilter =
   ClipboardUtil.createFilter("bin - Binary File", ".bin");

   private static final FileFilter hexFilter =
   ClipboardUtil.createFilter("hex - IntelHEX File", ".hex");

   private static final FileFilter asmFilter =
   ClipboardUtil.createFilters("asm,asz,z80 - Assemble Source File", assemblyExtensions);

   private MemoryView memoryView;
   private RegisterPanel topRegisters, bottomRegisters;
   private MainWindow mainWindow;
   private Z80Disassembler primaryCpu, secondaryCpu;

   public MonitorDialog(
      MainWindow mainWindow,
      Z80Disassembler primaryCpu,
      Z80Disassembler secondaryCpu,
      Machine machine)
   {

      super(mainWindow, "Monitor");
      this.mainWindow = mainWindow;
      this.primaryCpu = primaryCpu;
      this.secondaryCpu = secondaryCpu;

      memoryView = new MemoryView(machine, this);

      JPanel panel = new JPanel(new BorderLayout());
      topRegisters = new RegisterPanel(primaryCpu);
      panel.add(topRegisters, BorderLayout.NORTH);

      // Without a second CPU the bottom panel is never created, leaving only the primary registers
      // on the south panel.
      if (secondaryCpu != null) {
         bottomRegisters = new RegisterPanel(secondaryCpu);
         panel.add(bottomRegisters, BorderLayout.SOUTH);
      }

      Container contentPane = getContentPane();
      contentPane.add(memoryView, BorderLayout.CENTER);
      contentPane.add(panel, BorderLayout.SOUTH);

      // The dialog is sized, centred on the main window and shown from inside the constructor, so
      // callers get a visible window.
      pack();
      setLocationRelativeTo(mainWindow);
      setVisible(true);
   }

   private void refresh()
   {
      topRegisters.refreshValues();
      if (secondaryCpu != null)
         bottomRegisters.refreshValues();
   }

   private void updateStatus(int state, int bottomState)
   {
      topRegisters.setStatus(state);

      if (secondaryCpu != null)
         bottomRegisters.setStatus(bottomState);
   }

   /**
    * Closing only hides the dialog and tells the main window. Activation refreshes only when
    * either CPU reports position -1, and then sets both panels to status 3, which RegisterPanel
    * shows as "pause".
    */
   protected final void processWindowEvent(WindowEvent event)
   {
      switch (event.getID()) {
      case WindowEvent.WINDOW_CLOSING:
         setVisible(false);
         mainWindow.closeMonitor();
         break;
      case WindowEvent.WINDOW_ACTIVATED:
         // The main window is marked busy on every activation, even when no refresh follows.
         mainWindow.setBusy(true);
         if ((primaryCpu.getPosition() == -1)
            || ((secondaryCpu != null) && (secondaryCpu.getPosition() == -1))) {

            refresh();
            memoryView.clear();
            updateStatus(3, 3);
         }
      }
   }

   public final void dragEnter(DropTargetDragEvent event)
   {
      toFront();
   }

   public final void dragOver(DropTargetDragEvent event)
   {}

   public final void dropActionChanged(DropTargetDragEvent event)
   {}

   public final void dragExit(DropTargetEvent event)
   {}

   public final void drop(DropTargetDropEvent event)
   {
      // The drop is accepted before the data is read, and dropComplete(true) is reported even when
      // reading fails, because both exceptions are only logged.
      event.acceptDrop(DnDConstants.ACTION_COPY);

      try {
         Transferable data = event.getTransferable();
         if (data.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

            List files = (List)data.getTransferData(DataFlavor.javaFileListFlavor);

            // Only the first regular file that a filter accepts is loaded; the break stops the
            // loop there. Directories and unmatched files are skipped. If a name matched more than
            // one filter, the test order bin, hex, asm decides.
            for (Iterator i = files.iterator(); i.hasNext();) {

               File file = (File)i.next();
               if (file.isFile()) {

                  // Type codes passed to loadFile: 0 for binary, 1 for IntelHEX, 2 for assembler
                  // source.
                  if (binFilter.accept(file)) {
                     mainWindow.setBusy(true);
                     memoryView.loadFile(file, 0);
                     break;
                  }

                  if (hexFilter.accept(file)) {
                     mainWindow.setBusy(true);
                     memoryView.loadFile(file, 1);
                     break;
                  }

                  if (asmFilter.accept(file)) {
                     mainWindow.setBusy(true);
                     memoryView.loadFile(file, 2);
                     break;
                  }
               }
            }
         }
      }
      catch (UnsupportedFlavorException e) {
         Log.warn("Monitor", e);
      }
      catch (IOException e) {
         Log.warn("Monitor", e);
      }

      event.dropComplete(true);
   }

   public final void showRunning()
   {
      // The show methods post a command number to this dialog instead of updating the panels
      // directly.
      WindowUtil.postCommand(this, 17);
   }

   public final void showStopped(int cpu)
   {
      // CPU 0 posts command 50; any other cpu posts 35.
      WindowUtil.postCommand(this, (cpu == 0) ? 50 : 35);
   }

   public final void showPaused()
   {
      WindowUtil.postCommand(this, 51);
   }

   /**
    * Refreshes register values and clears the memory view but leaves both status labels as they
    * were.
    */
   public final void halt()
   {
      refresh();
      memoryView.clear();
   }

   public final void runCommand(int option)
   {
      refresh();
      memoryView.clear();
      // option packs two statuses: the low 4 bits go to the top panel and the next 4 to the bottom
      // one. For example, 0x23 gives top 3 ("pause") and bottom 2 ("BREAK").
      updateStatus(option & 0xF, (option >>> 4) & 0xF);
   }

}

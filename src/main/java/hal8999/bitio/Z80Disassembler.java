/*
 * Formats Z80 instructions for a live trace and for static listings. decodeInstruction replays,
 * through the pos index, the accesses kept by the RecordingBusAccess wrapper, shows operand values
 * from the registers snapshot and results from the live Cpu, and prints one instruction or
 * interrupt line through Log.println. configure must run before each decodeInstruction, and
 * updateState, setRunning and setRegisterValue decide which lines print and which are skipped. The
 * static methods disassemble, hex-dump or write Intel HEX records from an int array of bytes, and
 * they share only the constant tables with the trace.
 */
package hal8999.bitio;

import hal8999.util.Log;

import java.util.Arrays;

/**
 * CPU の逆アセンブル.
 */
public final class Z80Disassembler {
  
  /**
   * Display names indexed by register number: 0–15 follow the layout of the registers snapshot
   * (PC, SP, I, R, then the 8-bit registers), 16–21 are pairs, and 22–24 open a memory operand
   * that callers finish with an address and a closing parenthesis.
   */
  private static final String[] REGISTER_NAMES =
  new String[] {
    "PC", "SP", "I", "R",
    "A", "F",
    "B", "C",
    "D", "E",
    "H", "L",
    "IXh","IXl",
    "IYh","IYl",
    "AF", "BC", "DE", "HL", "IX", "IY",
    "(HL:",
    "(IX+",
    "(IY+",
  };
  /**
   * Maps an opcode's operand field to a register number in REGISTER_NAMES. Rows 0–2 read the 3-bit
   * 8-bit-register field plainly, after DD and after FD, so field 4 becomes H, IXh or IYh and
   * field 6 becomes the (HL, (IX+ or (IY+ opener. Row 3 serves ED 47–5F. Rows 4 and 5 read the
   * 2-bit pair field with SP or AF last. Rows 6 and 7 read the pair field with HL replaced by IX
   * or IY.
   */
  private static final int[][] REGISTER_INDEX_TABLE =
  new int[][] {
    { 6, 7, 8, 9, 10, 11, 22, 4 },
    { 6, 7, 8, 9, 12, 13, 23, 4 },
    { 6, 7, 8, 9, 14, 15, 24, 4 },
    { 2, 3, 4, 4 },
    { 17, 18, 19, 1 },
    { 17, 18, 19, 16 },
    { 17, 18, 20, 1 },
    { 17, 18, 21, 1 },
  };
  
  /**
   * Each mnemonic is six characters wide with a leading space, so operands line up; putMnemonic
   * and appendPaddedLine overwrite that first character with '*' to mark an undocumented form.
   */
  private static String LD_MNEMONIC = " LD   ";
  private static String JP_MNEMONIC = " JP   ";
  private static String JR_MNEMONIC = " JR   ";
  private static String RET_MNEMONIC = " RET  ";
  private static String CALL_MNEMONIC = " CALL ";
  private static String IN_MNEMONIC = " IN   ";
  private static String OUT_MNEMONIC = " OUT  ";
  private static String EX_MNEMONIC = " EX   ";
  /**
   * Indexed by opcode bits 3–4: 0x07 gives 0, 0x0F gives 1, 0x17 gives 2 and 0x1F gives 3.
   */
  private static String[] ROTATE_A_MNEMONICS =
  new String[] { " RLCA ", " RRCA ", " RLA  ", " RRA  " };
  /**
   * Indexed by bit 3 of the ED sub-opcode, so 0x67 (bit 3 clear) picks RRD and 0x6F picks RLD.
   */
  private static String[] RLD_RRD_MNEMONICS =
  new String[] { " RRD  ", " RLD  " };
  private static String[] INC_DEC_MNEMONICS =
  new String[] { " INC  ", " DEC  " };
  /**
   * Rows are picked by opcode bits 3–5. The second element is the destination printed before the
   * operand, so ADD, ADC and SBC read 'A,operand' while the other operations show only the
   * operand.
   */
  private static String[][] ALU_MNEMONICS =
  new String[][] {
    { " ADD  ", "A"  },
    { " ADC  ", "A"  },
    { " SUB  ", null },
    { " SBC  ", "A"  },
    { " AND  ", null },
    { " XOR  ", null },
    { " OR   ", null },
    { " CP   ", null },
  };
  /**
   * Indexed by (opcode >>> 1) & 7: 0x09, 0x19, 0x29 and 0x39 all give 4 (ADD), ED 42 gives 1 (SBC)
   * and ED 4A gives 5 (ADC); only slots 1, 4 and 5 are used by the opcodes routed here.
   */
  private static String[] ADC_SBC_MNEMONICS =
  new String[] { null, " SBC  ", null, null, " ADD  ", " ADC  ", null, null };
  /**
   * Indexed by the CB sub-opcode shifted right by 3, giving 0–31. For BIT, RES and SET the second
   * element is the bit number, printed as the first operand, so CB 5E gives index 11, which is BIT
   * 3 on the (HL) operand. SLL already carries the '*' mark.
   */
  private static final String[][] CB_MNEMONICS =
  new String[][] {
    { " RLC  ", null },
    { " RRC  ", null },
    { " RL   ", null },
    { " RR   ", null },
    { " SLA  ", null },
    { " SRA  ", null },
    { "*SLL  ", null },
    { " SRL  ", null },
    { " BIT  ", "0"  },
    { " BIT  ", "1"  },
    { " BIT  ", "2"  },
    { " BIT  ", "3"  },
    { " BIT  ", "4"  },
    { " BIT  ", "5"  },
    { " BIT  ", "6"  },
    { " BIT  ", "7"  },
    { " RES  ", "0"  },
    { " RES  ", "1"  },
    { " RES  ", "2"  },
    { " RES  ", "3"  },
    { " RES  ", "4"  },
    { " RES  ", "5"  },
    { " RES  ", "6"  },
    { " RES  ", "7"  },
    { " SET  ", "0"  },
    { " SET  ", "1"  },
    { " SET  ", "2"  },
    { " SET  ", "3"  },
    { " SET  ", "4"  },
    { " SET  ", "5"  },
    { " SET  ", "6"  },
    { " SET  ", "7"  },
  };
  /**
   * The row is bits 3–4 of the ED sub-opcode (the I, D, IR and DR forms) and the column is its low
   * two bits (LD, CP, IN, OUT), so ED B1 gives row 2, column 1, which is CPIR.
   */
  private static final String[][] BLOCK_MNEMONICS =
  new String[][] {
    { " LDI ", " CPI ", " INI ", " OUTI" },
    { " LDD ", " CPD ", " IND ", " OUTD" },
    { " LDIR", " CPIR", " INIR", " OTIR" },
    { " LDDR", " CPDR", " INDR", " OTDR" },
  };
  
  /**
   * Symbols for the F register as read by localDisplay. There are two slots per bit, from bit 7
   * down: the first is used when the bit is clear and the second when it is set, and null slots
   * print nothing. F = 0x41 prints 'PZ O C'.
   */
  private static final String[] FLAG_SYMBOLS = new String[] {
    /* 0*/ "P", /* 1*/ "M", /* 2*/ " ", /* 3*/ "Z",
    /* 4*/ null, /* 5*/ null, /* 6*/ " ", /* 7*/ "H",
    /* 8*/ null, /* 9*/ null, /*10*/ "O", /*11*/ "E",
    /*12*/ " ", /*13*/ "N", /*14*/ " ", /*15*/ "C",
  };
  
  /**
   * Per-port fallback for formatPortState: the plain bit value, with '_' before bit 3 so the two
   * nibbles are split.
   */
  private static final String[] FLAG_BITS_LOW = new String[] {
    "0", "1", "0", "1", "0", "1", "0", "1",
    "_0","_1","0", "1", "0", "1", "0", "1"
  };
  /**
   * Binary digits for formatImm8 and formatImm16, in the same layout, so 0xA5 renders as
   * 1010_0101.
   */
  private static final String[] BINARY_DIGITS = new String[] {
    "0", "1", "0", "1", "0", "1", "0", "1",
    "_0","_1","0", "1", "0", "1", "0", "1"
  };
  
  /**
   * One trace column: ':' and the instruction text padded by Log.pad to 35, then '; ' and the
   * comment text that shows values or results.
   */
  private static String formatLine(String ins, String comment) {
    return(new StringBuffer().append(Log.pad(new StringBuffer(":").append(ins).toString(), 35))
      .append("; ").append(comment).toString());
  }
  
  /**
   * Hex of the opcode bytes followed by underscores, with fewer underscores as more bytes are
   * given.
   */
  private static String opcodeBytes(int a) {
    return(new StringBuffer().append(Log.hex(a, 1)).append("______ ").toString());
  }
  
  private static String opcodeBytes(int a, int b) {
    return(new StringBuffer().append(Log.hex(a, 1)).append(Log.hex(b, 1)).append("____ ").toString());
  }
  
  private static String opcodeBytes(int a, int b, int c) {
    return(new StringBuffer().append(Log.hex(a, 1)).append(Log.hex(b, 1)).append(Log.hex(c, 1))
      .append("__ ").toString());
  }
  
  /**
   * The same byte column for prefixed opcodes, where the prefix text takes the place of the first
   * byte.
   */
  private static String prefixedBytes(String prefix, int a) {
    return(new StringBuffer().append(prefix).append(Log.hex(a, 1)).append("____ ").toString());
  }
  
  private static String prefixedBytes(String prefix, int a, int b) {
    return(new StringBuffer().append(prefix).append(Log.hex(a, 1)).append(Log.hex(b, 1))
      .append("__ ").toString());
  }
  
  private static String prefixedBytes(String prefix, int a, int b, int c) {
    return(new StringBuffer().append(prefix).append(Log.hex(a, 1)).append(Log.hex(b, 1))
      .append(Log.hex(c, 1)).append(" ").toString());
  }
  
  /**
   * Unpacks a mnemonic row, such as one from ALU_MNEMONICS or CB_MNEMONICS, whose second element
   * is a fixed first operand or null.
   */
  private static String putMnemonic(String[] mnemw, String operand) {
    return putMnemonic(mnemw[0], false, mnemw[1], operand);
  }
  
  private static String putMnemonic(String[] mnemw, boolean flag, String operand) {
    return putMnemonic(mnemw[0], flag, mnemw[1], operand);
  }
  
  /**
   * Builds 'mnemonic dst,src'. When only one operand is present it is appended without a comma,
   * and when both are null only the mnemonic remains.
   */
  private static String putMnemonic(String mnem, boolean flag,
                  String dst, String src) {
    StringBuffer sb = new StringBuffer();
    sb.append(mnem);
    if (flag) {
      // Marks an undocumented form by replacing the mnemonic's first character with '*'.
      sb.replace(0, 1, "*");
    }
    if (dst != null) {
      sb.append(dst);
      if (src != null) {
        sb.append(",").append(src);
      }
    } else if (src != null) {
      sb.append(src);
    }
    return sb.toString();
  }
  
  /** Renders the 8 bits of value, picking disp[bit index * 2 + bit value] for each bit. */
  private static String localDisplay(int value, String[] disp, String p, String s) {
    StringBuffer sb = new StringBuffer();
    if (p != null) {
      sb.append(p);
    }
    for (int x = 0; x < 8; x++) {
      // x counts from bit 7 down, so for value 0x41 the pass with x = 1 reads bit 6, which is set,
      // and picks disp[3].
      String w = disp[x << 1 | ((value >>> (7 - x)) & 1)];
      if (w != null) {
        sb.append(w);
      }
    }
    if (s != null) {
      sb.append(s);
    }
    return sb.toString();
  }
  
  /**
   * Indexed by interrupt modes 0–2 in decodeInstruction; other mode values take the instruction
   * branch and never reach this table.
   */
  private static final String[] INTERRUPT_MODE_TITLES = new String[] {
    " ==== Interrupt <IM:0> ====",
    " ==== Interrupt <IM:1> ====",
    " ==== Interrupt <IM:2> ====",
  };
  
  /**
   * Byte-column prefixes indexed by the reg argument of decodeIndexedPrefix: 0 for DD (IX) and 1
   * for FD (IY).
   */
  private static final String[] PREFIX_NAMES = new String[] { "DD", "FD" };
  
  /**
   * Condition names indexed by opcode bits 3–5; conditionHolds and FLAG_BIT_INDEX use the same
   * index.
   */
  private static final String[] CONDITION_NAMES = new String[] {
    "NZ", "Z", "NC", "C",
    "PO", "PE", "P", "M",
  };
  /**
   * The F bit tested for each condition: Z (bit 6) for NZ/Z, C (bit 0) for NC/C, P/V (bit 2) for
   * PO/PE and S (bit 7) for P/M. Odd indexes are true when the bit is set, even ones when it is
   * clear.
   */
  private static final int[] FLAG_BIT_INDEX = new int[] { 6, 6, 0, 0, 2, 2, 7, 7 };
  
  /**
   * Live register source; its values appear after '<-' and drive the flag column and the condition
   * tests.
   */
  private Cpu cpu;
  /**
   * Wraps the bus given to the constructor. Its address and value logs are replayed while
   * decoding, and its pos field is the replay index.
   */
  RecordingBusAccess opcodeReader;
  /**
   * Wraps the port channel. lastAddr and lastValue give the port and data shown for IN and OUT,
   * and per-port bit labels come from setFormatTable.
   */
  TrackedChannel portReader;
  
  private boolean interruptsEnabled;
  /**
   * Set by configure: 0–2 for an interrupt accepted in that mode, and any other value for an
   * ordinary instruction.
   */
  private int interruptMode;
  
  /**
   * Snapshot indexed like REGISTER_NAMES 0–15, with pairs built from adjacent high and low
   * entries. It supplies the values shown before '<-' and the register line, while the Cpu
   * supplies the values after '<-'.
   */
  int[] registers = new int[2 * 8];
  /**
   * PC of the instruction being decoded, read from Cpu register 0 when decodeInstruction starts
   * and compared by updateState.
   */
  private int pc;
  /**
   * F as read from the Cpu for each decoded line, used for the flag column and for condition
   * tests.
   */
  private int flags;
  /**
   * While true every instruction is logged; updateState(0) sets it.
   */
  private boolean sameState;
  /**
   * PC at which skipping ends and logging resumes; -1 when no such target is set.
   */
  private int lastSkippedPc = -1;
  /**
   * Resume PCs recorded for the last decoded instruction and picked by updateState's lineNo. Slot
   * 0 is always the instruction's own PC. The higher slots hold the fall-through or return PC of
   * HALT, repeating block operations, calls, RST, interrupts and DJNZ/JR cc, as filled by
   * setLinePc.
   */
  private int[] linePcs = new int[4];
  /**
   * signal0 forces logging of an accepted interrupt of any mode, and signal1 of a mode-1
   * interrupt; setRegisterValue sets each from a positive value.
   */
  private boolean signal0;
  private boolean signal1;
  /**
   * One bit per levels2 slot, set while that slot holds a positive value; a mode-2 interrupt whose
   * slot bit is set is logged.
   */
  private int irqMask;
  /**
   * -2 while running, -1 while paused or after updateState, and otherwise the PC of the last
   * logged line.
   */
  private int lastPosition = -2;
  /**
   * Values reported through command when an interrupt of mode 0, mode 1 or mode 2 is decoded; for
   * mode 2 the slot comes from the vector fetch address.
   */
  private int level0;
  private int level1;
  private int[] levels2 = new int[8];
  /**
   * Cleared by configure and loaded from the level value for an interrupt line; getCommand ORs the
   * recorder and tracker counters into it.
   */
  private int command;
  private boolean debug;
  
  /**
   * -1 after the filter is reset, 0 after a logged line and 1 after a skipped one. Any nonzero
   * value prints the register line before the next logged line, and 1 also prints '*** skipped
   * ***'.
   */
  private int state = -1;
  private String id;
  /**
   * Shared by decodeInstruction's register line and getRegisterDump; each one clears it before
   * writing.
   */
  private StringBuffer dumpBuffer = new StringBuffer();
  /**
   * Displacement byte of the current (IX+d) or (IY+d) instruction. decodeIndexedPrefix must read
   * it from the log before any helper formats a field 6 operand from row 1 or 2.
   */
  private int indexDisplacement;
  
  /**
   * Wraps the bus and the port channel in the recorder and tracker that the trace reads from.
   */
  Z80Disassembler(String id, Cpu cpu, BusAccess opcodeReader, BitChannel portReader) {
    this.id = id;
    this.cpu = cpu;
    this.opcodeReader = new RecordingBusAccess(opcodeReader);
    this.portReader = new TrackedChannel(portReader);
  }
  
  public final String getId() {
    return(id);
  }
  
  public final boolean isHalted() {
    return(cpu.isHalted());
  }
  
  public final boolean isInterruptEnabled() {
    return(cpu.isInterruptEnabled());
  }
  
  public final boolean isNmi() {
    return(cpu.isNmi());
  }
  
  public final int readCpuValue(int kind) {
    return(cpu.getRegister(kind));
  }
  
  public final void writeCpuValue(int kind, int value) {
    cpu.setRegister(kind, value);
  }
  
  /**
   * Chooses how the next instructions are filtered. -1 drops any resume target and resets state,
   * and 0 logs everything. A positive lineNo takes linePcs[lineNo] of the last decoded line as the
   * PC to resume at, so after a CALL at 0x1000, lineNo 2 skips until PC reaches 0x1003.
   */
  final void updateState(int lineNo) {
    lastPosition = -1;
    if (lineNo == -1) {
      sameState = false;
      lastSkippedPc = -1;
      this.state = -1;
    } else if (lineNo == 0) {
      sameState = true;
      lastSkippedPc = -1;
    } else {
      int pc = linePcs[lineNo];
      // The target is ignored and logging continues when the last line was not logged normally, or
      // when the target is the last decoded instruction itself.
      sameState = (this.state != 0) || ((this.state == 0) && (pc == this.pc));
      lastSkippedPc = sameState ? -1 : pc;
    }
  }
  
  /**
   * The position is -2 while the machine runs and -1 while it is paused; both are below any real
   * PC.
   */
  final void setRunning(boolean running) {
    lastPosition = running ? -2 : -1;
    // Resetting state means the next logged line is preceded by the register line.
    this.state = -1;
  }
  
  /**
   * Prepares for one decodeInstruction. It stores the interrupt state and mode, clears command and
   * both touched counters, and rewinds the replay index.
   */
  final void configure(boolean intEnabled, int im) {
    this.interruptsEnabled = intEnabled;
    this.interruptMode = im;
    command = 0;
    this.opcodeReader.touched = 0;
    this.portReader.touched = 0;
    this.opcodeReader.pos = 0;
  }
  
  /**
   * Installs bit labels for a port: kind 6 for reads and kind 7 for writes, while other kinds are
   * ignored. A table needs 16 entries, a clear-bit label and a set-bit label for each bit from 7
   * down, in the order localDisplay reads them.
   */
  public final void setFormatTable(int kind, int port, String[] format) {
    switch (kind) {
    case 6:
      portReader.readLabels[port] = format;
      break;
    case 7:
      portReader.writeLabels[port]   = format;
      break;
    }
  }
  
  /**
   * Routes a value by kind. Kinds 0–2 set the interrupt levels and signals, 3–5 set masks and
   * flags on the recorder, and 6–7 set port masks on the tracker, all indexed by addr. Unknown
   * kinds do nothing.
   */
  public final void setRegisterValue(int kind, int addr, int value) {
    switch (kind) {
    case 0:
      signal0 = value > 0;
      level0 = value;
      break;
    case 1:
      signal1 = value > 0;
      level1 = value;
      break;
    case 2:
      levels2[addr] = value;
      // Slot addr must be 0–7, matching the length of levels2 and the eight bits of the mask.
      int mask = 1 << addr;
      if (value > 0) {
        irqMask |= mask;
      } else {
        irqMask &= ~mask;
      }
      break;
    case 3:
      opcodeReader.readAuxMask[addr] = value;
      break;
    case 4:
      opcodeReader.readFlags[addr] = value;
      break;
    case 5:
      opcodeReader.writeFlags[addr] = value;
      break;
    case 6:
      portReader.readMask[addr]   = value;
      break;
    case 7:
      portReader.writeMask[addr]  = value;
      break;
    }
  }
  
  /**
   * Clears everything that setRegisterValue and setFormatTable installed; the filter state, the
   * mode and command are left as they are.
   */
  public final void reset() {
    signal0 = signal1 = false;
    irqMask = level1 = level0 = 0;
    Arrays.fill(levels2, 0);
    Arrays.fill(opcodeReader.readAuxMask, 0);
    Arrays.fill(opcodeReader.readFlags, 0);
    Arrays.fill(opcodeReader.writeFlags, 0);
    Arrays.fill(portReader.readLabels, null);
    Arrays.fill(portReader.writeLabels, null);
    Arrays.fill(portReader.readMask, 0);
    Arrays.fill(portReader.writeMask, 0);
  }
  
  /** Logs the instruction at the current PC; returns false when the line is skipped. */
  final boolean decodeInstruction(boolean log) {
    // The decode takes the Cpu's PC here, while the printed PC column comes from the registers
    // snapshot.
    pc = cpu.getRegister(0);
    final int mode = interruptMode;
    // Logging is forced by the caller, by updateState(0), or by reaching the resume PC.
    boolean doLog = log || sameState || (pc == lastSkippedPc);
    if (!doLog) {
      if (mode >= 0) {
        if (mode == 2) {
          // For mode 2 the slot is the low four bits of the third recorded address, halved, so an
          // address ending in 0xA picks slot 5.
          int con = 1 << ((opcodeReader.addrLog[2]&0xf) >>> 1);
          boolean b = (con & irqMask) != 0;
          if (b) {
            doLog = true;
          }
        }
        // signal0 applies to any interrupt mode, while signal1 applies only to mode 1.
        if (!doLog && (signal1 && mode == 1 || signal0)) {
          doLog = true;
        }
      }
      // Otherwise the line is skipped unless the recorder or the tracker counted an access.
      // Setting state to 1 makes the next logged line announce the gap.
      if (!doLog
        && !(opcodeReader.touched > 0 || portReader.touched > 0)) {
        state = 1;
        return(false);
      }
    }
    if (state == 1) {
      Log.println(id, "*** skipped ***");
    }
    
    StringBuffer dump = dumpBuffer;
    // The register line is printed after a gap or a reset, or on every line in debug mode. It
    // starts with the bare PC value and uses the snapshot, not the Cpu.
    if (debug || (state != 0)) {
      dump.delete(0, dump.length());
      dump.append(Log.hex(registers[0],2)).append(" SP:");
      dump.append(Log.hex(registers[1],2)).append(" I:");
      dump.append(Log.hex(registers[2],1)).append(" R:");
      dump.append(Log.hex(registers[3],1)).append(" AF:");
      dump.append(Log.hex(registers[4]<<8|registers[5],2)).append(" BC:");
      dump.append(Log.hex(registers[6]<<8|registers[7],2)).append(" DE:");
      dump.append(Log.hex(registers[8]<<8|registers[9],2)).append(" HL:");
      dump.append(Log.hex(registers[10]<<8|registers[11],2)).append(" IX:");
      dump.append(Log.hex(registers[12]<<8|registers[13],2)).append(" IY:");
      dump.append(Log.hex(registers[14]<<8|registers[15],2)).append(interruptsEnabled ? " <E>" : " <D>");
      Log.println(id, dump.toString());
    }
    
    // F is read before decoding because conditionHolds and the flag column depend on it.
    flags = cpu.getRegister(5);
    // Rewinds the replay so the first read returns the first recorded access. From here every case
    // must read the log in the order the accesses were recorded.
    opcodeReader.pos = 0;
    
    // An accepted interrupt reports its level through getCommand.
    if (mode >= 0) {
      if (mode == 0) {
        command = level0;
      } else if (mode == 1) {
        command = level1;
      } else {
        // The same slot as in the logging check selects the level.
        command = levels2[(opcodeReader.addrLog[2]&0xf) >>> 1];
      }
    }
    
    final StringBuffer buf = new StringBuffer();
    
    // Leading column: the PC from the snapshot, followed by a space.
    StringBuffer sb = new StringBuffer(Log.hex(registers[0], 2))
    .append(" ");
    
    // Every slot defaults to the current PC; the cases below overwrite the higher slots with other
    // resume PCs.
    setLinePc(0, pc);
    
    String mnem;
    switch (mode) {
    case 0:
      mnem = formatLine(putMnemonic(INTERRUPT_MODE_TITLES[mode], false, null, null), "$00:NOP");
      break;
    case 1:
      // The first two recorded values, high byte first, form the PC stored from slot 2 on, so
      // stepping over the interrupt resumes there.
      setLinePc(2, opcodeReader.readWordLE() << 8 | opcodeReader.readWordLE());
      mnem = formatLine(putMnemonic(INTERRUPT_MODE_TITLES[mode], false, null, null), "PC<-$0038");
      break;
    case 2:
      {
        // After those two values, the third access's address, which also picked the level slot, is
        // shown with the little-endian word read there as the new PC.
        setLinePc(2, opcodeReader.readWordLE() << 8 | opcodeReader.readWordLE());
        StringBuffer dst = new StringBuffer();
        dst.append("PC<-").append(formatIndirectWord(this.opcodeReader));
        mnem = formatLine(putMnemonic(INTERRUPT_MODE_TITLES[mode], false, null, null), dst.toString());
      }
      break;
    default:
      {
      int a, b, c;
      // For an ordinary instruction the first recorded value is the opcode byte.
      switch (a = opcodeReader.readWordLE()) {
      case 0x00:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" NOP  ", false, null, null), "");
        break;
      case 0x01: case 0x11: case 0x21: case 0x31:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        // Bits 4–5 pick the pair from row 4, so 0x31 gives SP. The immediate is stored low byte
        // first, which makes b the low byte and c the high byte.
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          registerOperand(4, a >>> 4),
          formatImm16Pair(c, b, false)), "");
        break;
      case 0x02: case 0x12:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          memoryAtRegister(REGISTER_INDEX_TABLE[4][a >>> 4]),
          registerValueText(4, false)), "");
        break;
      case 0x03: case 0x13: case 0x23: case 0x33:
      case 0x0b: case 0x1b: case 0x2b: case 0x3b:
        opcodeBytes(a);
        c = a >>> 4;
        // Bit 3 selects INC (0x03) or DEC (0x0B), and the comment shows the pair's new value from
        // the Cpu.
        mnem = formatLine(putMnemonic(INC_DEC_MNEMONICS[(a>>>3)&1], false, null,
          indexedOperand(4, c, false)), formatOperandAssign(4, c));
        break;
      case 0x04: case 0x14: case 0x24: case 0x34:
      case 0x0c: case 0x1c: case 0x2c: case 0x3c:
      case 0x05: case 0x15: case 0x25: case 0x35:
      case 0x0d: case 0x1d: case 0x2d: case 0x3d:
        opcodeBytes(a);
        // Bit 0 selects INC or DEC and bits 3–5 pick the register. For field 6 the operand
        // consumes the read of (HL) and formatOperandAssign consumes the write that follows, so
        // INC (HL) uses two log entries.
        c = (a >>> 3) & 7;
        mnem = formatLine(putMnemonic(INC_DEC_MNEMONICS[(a&1)], false, null,
          indexedOperand(0, c, false)), formatOperandAssign(0, c));
        break;
      case 0x06: case 0x0e: case 0x16: case 0x1e:
      case 0x26: case 0x2e: case 0x36: case 0x3e:
        b = opcodeReader.readWordLE();
        opcodeBytes(a, b);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          registerOperand(0, (a >>> 3) & 7),
          formatImm8Value(b)), "");
        break;
      case 0x07: case 0x0f: case 0x17: case 0x1f:
        opcodeBytes(a);
        // Shows A from the snapshot and the result from the Cpu.
        mnem = formatLine(putMnemonic(ROTATE_A_MNEMONICS[(a >>> 3) & 3], false, null, null),
          formatRegisterStore(4, false));
        break;
      case 0x08:
        opcodeBytes(a);
        // AF comes from the snapshot, while the AF' text reads Cpu register 16, the live AF.
        mnem = formatLine(putMnemonic(EX_MNEMONIC, false,
          registerValueText(16, false),
          new StringBuffer("AF':").append(Log.hex(cpu.getRegister(16),2)).toString()), "");
        break;
      case 0x09: case 0x19: case 0x29: case 0x39:
        opcodeBytes(a);
        // ADC_SBC_MNEMONICS gives ADD for all four opcodes. The source pair is formatted by
        // indexedOperand, which never consumes a log entry for row 4.
        mnem = formatLine(putMnemonic(ADC_SBC_MNEMONICS[(a >>> 1) & 7], false,
          registerValueText(19, false),
          indexedOperand(4, (a >>> 4), false)), formatRegisterAssign(19));
        break;
      case 0x0a: case 0x1a:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          REGISTER_NAMES[4],
          memoryAtPair(REGISTER_INDEX_TABLE[4][a>>>4])), "");
        break;
      case 0x10:
        // The DJNZ displacement counts from PC + 2, the next instruction, which is also slot 3's
        // resume PC when the loop exits.
        b = registers[0] + 2;
        setLinePc(3, b);
        c = opcodeReader.readWordLE();
        opcodeBytes(a, c);
        mnem = formatLine(putMnemonic(" DJNZ ", false, null, formatRelativeAddress(b, c)),
          formatRegisterStore(6, false));
        break;
      case 0x18:
        c = opcodeReader.readWordLE();
        opcodeBytes(a, c);
        mnem = formatLine(putMnemonic(JR_MNEMONIC, false, null,
          new StringBuffer("$")
          .append(formatRelativeTarget(registers[0] + 2, c))
          .toString()), "");
        break;
      case 0x20: case 0x28: case 0x30: case 0x38:
        // Bits 3–4 give NZ, Z, NC or C, and slot 3 holds the fall-through PC.
        b = registers[0] + 2;
        setLinePc(3, b);
        c = opcodeReader.readWordLE();
        opcodeBytes(a, c);
        mnem = formatLine(putMnemonic(JR_MNEMONIC, false,
          formatConditionFlag((a >>> 3) & 3), formatRelativeAddress(b, c)), "");
        break;
      case 0x22:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          formatIndirectPair(c, b), registerValueText(19, false)), "");
        break;
      case 0x27:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" DAA  ", false, null, null), formatRegisterStore(4, false));
        break;
      case 0x2a:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        // The address comes from the immediate, and the loaded word is replayed from the next two
        // log entries as a little-endian value.
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          REGISTER_NAMES[19],
          new StringBuffer().append(formatIndirectPair(c, b)).append(":")
            .append(formatWordLE(this.opcodeReader)).toString()), "");
        break;
      case 0x2f:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" CPL  ", false, null, null), formatRegisterStore(4, false));
        break;
      case 0x32:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          formatIndirectPair(c, b),
          registerValueText(4, false)), "");
        break;
      case 0x37:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" SCF  ", false, null, null), "");
        break;
      case 0x3a:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          REGISTER_NAMES[4],
          new StringBuffer().append(formatIndirectPair(c, b)).append(":")
            .append(formatByte(this.opcodeReader)).toString()), "");
        break;
      case 0x3f:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" CCF  ", false, null, null), "!!! HC flag !!!");
        break;
      case 0x40: case 0x41: case 0x42: case 0x43:
      case 0x44: case 0x45: case 0x46: case 0x47:
      case 0x48: case 0x49: case 0x4a: case 0x4b:
      case 0x4c: case 0x4d: case 0x4e: case 0x4f:
      case 0x50: case 0x51: case 0x52: case 0x53:
      case 0x54: case 0x55: case 0x56: case 0x57:
      case 0x58: case 0x59: case 0x5a: case 0x5b:
      case 0x5c: case 0x5d: case 0x5e: case 0x5f:
      case 0x60: case 0x61: case 0x62: case 0x63:
      case 0x64: case 0x65: case 0x66: case 0x67:
      case 0x68: case 0x69: case 0x6a: case 0x6b:
      case 0x6c: case 0x6d: case 0x6e: case 0x6f:
      case 0x70: case 0x71: case 0x72: case 0x73:
      case 0x74: case 0x75:
      case 0x77: case 0x78: case 0x79: case 0x7a:
      case 0x7b: case 0x7c: case 0x7d: case 0x7e: case 0x7f:
        opcodeBytes(a);
        // Bits 3–5 pick the destination and bits 0–2 the source; 0x76 is absent because it is
        // HALT. For LD (HL),r the destination only peeks at the write's address.
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          registerOperand(0, (a >>> 3) & 7), indexedOperand(0, a & 7, false)), "");
        break;
      case 0x76:
        // Slot 1 onward holds PC + 1, so stepping past HALT resumes at the next instruction.
        setLinePc(1, registers[0] + 1);
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" HALT ", false, null, null), "");
        break;
      case 0x80: case 0x81: case 0x82: case 0x83: case 0x84: case 0x85: case 0x86: case 0x87:
      case 0x88: case 0x89: case 0x8a: case 0x8b: case 0x8c: case 0x8d: case 0x8e: case 0x8f:
      case 0x90: case 0x91: case 0x92: case 0x93: case 0x94: case 0x95: case 0x96: case 0x97:
      case 0x98: case 0x99: case 0x9a: case 0x9b: case 0x9c: case 0x9d: case 0x9e: case 0x9f:
      case 0xa0: case 0xa1: case 0xa2: case 0xa3: case 0xa4: case 0xa5: case 0xa6: case 0xa7:
      case 0xa8: case 0xa9: case 0xaa: case 0xab: case 0xac: case 0xad: case 0xae: case 0xaf:
      case 0xb0: case 0xb1: case 0xb2: case 0xb3: case 0xb4: case 0xb5: case 0xb6: case 0xb7:
      case 0xb8: case 0xb9: case 0xba: case 0xbb: case 0xbc: case 0xbd: case 0xbe: case 0xbf:
        {
          // AND, XOR and OR (0xA0–0xB7) show the operand and A in binary.
          boolean f = a >= 0xa0 && a < 0xb8;
          opcodeBytes(a);
          // CP (bits 3–5 all set) leaves A unchanged, so only A's value is shown; the other
          // operations show A's old and new values.
          mnem = formatLine(putMnemonic(ALU_MNEMONICS[(a >>> 3) & 7],
            indexedOperand(0, a & 7, f)),
            (a&0x38) == 0x38 ? registerValueText(4, false) : formatRegisterStore(4, f));
        }
        break;
      case 0xc0: case 0xc8: case 0xd0: case 0xd8:
      case 0xe0: case 0xe8: case 0xf0: case 0xf8:
        opcodeBytes(a);
        c = (a >>> 3) & 7;
        // The PC assignment is shown only when the condition holds, because only then does RET
        // load PC.
        mnem = formatLine(putMnemonic(RET_MNEMONIC, false, null, formatConditionFlag(c)),
          conditionHolds(c) ? formatRegisterAssign(0) : "");
        break;
      case 0xc1: case 0xd1: case 0xe1: case 0xf1:
        {
          // Bits 4–5 pick BC, DE, HL or AF from row 5, and the comment shows the word popped from
          // the next recorded address.
          String reg = registerOperand(5, (a >>> 4) & 3);
          opcodeBytes(a);
          mnem = formatLine(putMnemonic(" POP  ", false, null, reg),
            new StringBuffer().append(reg).append("<-")
            .append(formatIndirectWord(opcodeReader)).toString());
        }
        break;
      case 0xc2: case 0xca: case 0xd2: case 0xda:
      case 0xe2: case 0xea: case 0xf2: case 0xfa:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(JP_MNEMONIC, false,
          formatConditionFlag((a >>> 3) & 7), formatImm16Pair(c, b, false)), "");
        break;
      case 0xc3:
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(JP_MNEMONIC, false,
          null, formatImm16Pair(c, b, false)), "");
        break;
      case 0xc4: case 0xcc: case 0xd4: case 0xdc:
      case 0xe4: case 0xec: case 0xf4: case 0xfc:
        // Slot 2 onward holds the PC after the three-byte call, so stepping over resumes there
        // whether or not the call was taken.
        setLinePc(2, registers[0] + 3);
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(CALL_MNEMONIC, false,
          formatConditionFlag((a >>> 3) & 7), formatImm16Pair(c, b, false)), "");
        break;
      case 0xc5: case 0xd5: case 0xe5: case 0xf5:
        {
          // The first value written is the high byte. The address shown belongs to the second
          // write, whose value is the low byte.
          int din   = opcodeReader.readWordLE();
          String addr = formatIndirectByte(this.opcodeReader);
          int sel   = opcodeReader.readWordLE();
          opcodeBytes(a);
          mnem = formatLine(putMnemonic(" PUSH ", false, null,
            indexedOperand(5, (a >>> 4) & 3, false)),
            new StringBuffer().append(addr).append("<-")
            .append(formatImm16Pair(din, sel, false)).toString());
        }
        break;
      case 0xc6: case 0xce: case 0xd6: case 0xde:
      case 0xe6: case 0xee: case 0xf6: case 0xfe:
        {
          // The AND, XOR and OR immediates (0xE6, 0xEE, 0xF6) are shown in binary.
          boolean f = a >= 0xe6 && a < 0xfe;
          b = opcodeReader.readWordLE();
          opcodeBytes(a, b);
          mnem = formatLine(putMnemonic(ALU_MNEMONICS[(a >>> 3) & 7], formatImm8(b, f)),
            (a&0x38) == 0x38 ? registerValueText(4, false) : formatRegisterStore(4, f));
        }
        break;
      case 0xc7: case 0xcf: case 0xd7: case 0xdf:
      case 0xe7: case 0xef: case 0xf7: case 0xff:
        // RST resumes at PC + 1, held from slot 2 on, and the operand is the restart address from
        // bits 3–5.
        setLinePc(2, registers[0] + 1);
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" RST  ", false, null,
          new StringBuffer().append(Log.hex(a&0x38,1)).append("H").toString()), "");
        break;
      case 0xc9:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(RET_MNEMONIC, false, null, null), formatRegisterAssign(0));
        break;
      case 0xcb:
        b = opcodeReader.readWordLE();
        c = b & 7;
        prefixedBytes("CB", b);
        // Bits 6–7 equal to 01 mean BIT, which writes nothing, so no assignment is shown; the
        // other groups show the new register or (HL) value.
        mnem = formatLine(putMnemonic(CB_MNEMONICS[b >>> 3], indexedOperand(0, c, false)),
          (b&0xc0) == 0x40 ? "" : formatOperandAssign(0, c));
        break;
      case 0xcd:
        setLinePc(2, registers[0] + 3);
        b = opcodeReader.readWordLE();
        c = opcodeReader.readWordLE();
        opcodeBytes(a, b, c);
        mnem = formatLine(putMnemonic(CALL_MNEMONIC, false, null, formatImm16Pair(c, b, false)), "");
        break;
      case 0xd3:
        b = opcodeReader.readWordLE();
        opcodeBytes(a, b);
        // The port number comes from the immediate, but the bit display uses the tracker's last
        // port and value with that port's write labels.
        mnem = formatLine(putMnemonic(OUT_MNEMONIC, false,
          formatPortIndirectImm(b), registerValueText(4, false)), formatPortState(7));
        break;
      case 0xd9:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" EXX  ", false, null, null), " ********** ");
        break;
      case 0xdb:
        b = opcodeReader.readWordLE();
        opcodeBytes(a, b);
        mnem = formatLine(putMnemonic(IN_MNEMONIC, false,
          REGISTER_NAMES[4], new StringBuffer()
            .append(formatPortIndirectImm(b)).append(":")
            .append(formatPortValue(portReader)).toString()), formatPortState(6));
        break;
      case 0xdd:
        mnem = decodeIndexedPrefix(0);
        break;
      case 0xe3:
        b = opcodeReader.readWordLE();
        // Of the three recorded data accesses, the second is passed over; the first and third give
        // the low and high byte of the stack word.
        this.opcodeReader.readWordLE();
        {
          int addr = opcodeReader.readWordLE();
          opcodeBytes(a);
          mnem = formatLine(putMnemonic(EX_MNEMONIC, false,
            new StringBuffer().append(memoryAtRegister(1)).append(":")
              .append(formatImm16Pair(addr, b, false)).toString(),
            registerValueText(19, false)), "");
        }
        break;
      case 0xe9:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(JP_MNEMONIC, false, null, memoryAtRegister(19)), "");
        break;
      case 0xeb:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(EX_MNEMONIC, false,
          registerValueText(18, false),
          registerValueText(19, false)), "");
        break;
      case 0xed:
        // For ED instructions the second recorded value is the sub-opcode.
        switch (b = opcodeReader.readWordLE()) {
        case 0x40: case 0x48: case 0x50: case 0x58:
        case 0x60: case 0x68: case 0x70: case 0x78:
          c = (b >>> 3) & 7;
          prefixedBytes("ED", b);
          // Field 6 (ED 70) is flagged with '*' and given a fixed placeholder destination instead
          // of a register.
          mnem = formatLine(putMnemonic(IN_MNEMONIC, c == 6,
            c != 6 ? registerOperand(0, c) : "(HL:****)", formatPortIndirectValue(portReader)),
            formatPortState(6));
          break;
        case 0x41: case 0x49: case 0x51: case 0x59:
        case 0x61: case 0x69: case 0x71: case 0x79:
          c = (b >>> 3) & 7;
          prefixedBytes("ED", b);
          // Field 6 (ED 71) is flagged, and its source is shown as 0.
          mnem = formatLine(putMnemonic(OUT_MNEMONIC, c == 6,
            formatPortIndirect(portReader), c != 6 ? indexedOperand(0, c, false) : "0"),
            formatPortState(7));
          break;
        case 0x42: case 0x4a: case 0x52: case 0x5a:
        case 0x62: case 0x6a: case 0x72: case 0x7a:
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic(ADC_SBC_MNEMONICS[(b >>> 1) & 7], false,
            registerValueText(19, false),
            indexedOperand(4, (b >>> 4) & 3, false)), formatRegisterAssign(19));
          break;
        case 0x43: case 0x53: case 0x63: case 0x73:
          {
            int lo = opcodeReader.readWordLE();
            int hi = opcodeReader.readWordLE();
            prefixedBytes("ED", b, lo, hi);
            // Only ED 63, the ED-prefixed form of LD (nn),HL, is flagged.
            mnem = formatLine(putMnemonic(LD_MNEMONIC, b == 0x63,
              formatIndirectPair(hi, lo),
              indexedOperand(4, (b >>> 4) & 3, false)), "");
          }
          break;
        case 0x44: case 0x4c: case 0x54: case 0x5c:
        case 0x64: case 0x6c: case 0x74: case 0x7c:
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic(" NEG  ", b != 0x44, null, null), formatRegisterStore(4, false));
          break;
        case 0x45: case 0x55: case 0x5d: case 0x65:
        case 0x6d: case 0x75: case 0x7d:
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic(" RETN ", b != 0x45, null, null), formatRegisterAssign(0));
          break;
        case 0x46: case 0x4e: case 0x56: case 0x5e:
        case 0x66: case 0x6e: case 0x76: case 0x7e:
          // Bit 4 clear gives mode 0; otherwise bit 3 picks mode 1 or mode 2, so ED 56 gives 1 and
          // ED 5E gives 2.
          c = ((b >>> 4) & 1) == 0 ? 0 : 1 + ((b >>> 3) & 1);
          prefixedBytes("ED", b);
          // Only ED 46, 56 and 5E are unflagged; 4E, 66, 6E, 76 and 7E get '*'.
          mnem = formatLine(putMnemonic(" IM   ", (b>>>5) == 3 || ((b>>>3)&3) == 1, null,
            new StringBuffer().append(c).toString()), "");
          break;
        case 0x47: case 0x4f: case 0x57: case 0x5f:
          c = (b >>> 3) & 3;
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
            registerOperand(3, c),
            indexedOperand(3, c^2, false)), "");
          break;
        case 0x4b: case 0x5b: case 0x6b: case 0x7b:
          {
            int lo = opcodeReader.readWordLE();
            int hi = opcodeReader.readWordLE();
            prefixedBytes("ED", b, lo, hi);
            mnem = formatLine(putMnemonic(LD_MNEMONIC, b == 0x6b,
              registerOperand(4, (b >>> 4) & 3),
              new StringBuffer().append(formatIndirectPair(hi, lo)).append(":")
                .append(formatWordLE(this.opcodeReader)).toString()), "");
          }
          break;
        case 0x4d:
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic(" RETI ", false, null, null), formatRegisterAssign(0));
          break;
        case 0x67: case 0x6f:
          prefixedBytes("ED", b);
          // Shows A and the read of (HL), then the new A and the written byte, so the read entry
          // is consumed before the write entry.
          mnem = formatLine(new StringBuffer()
            .append(putMnemonic(RLD_RRD_MNEMONICS[(b >>> 3) & 1], false, null, null))
            .append("; ").append(registerValueText(4, false))
            .append("; ").append(memoryAtPair(19)).toString(),
            new StringBuffer().append(formatRegisterAssign(4))
              .append("; (HL)<-")
              .append(formatByte(this.opcodeReader)).toString());
          break;
        // The repeating forms keep PC + 2 from slot 1 on, the PC after the loop ends, and then
        // share the single-step formatting.
        case 0xb0: case 0xb8:
          setLinePc(1, registers[0] + 2);
          // fall through
        case 0xa0: case 0xa8:
          prefixedBytes("ED", b);
          // The comment shows BC, DE and HL as the Cpu now holds them.
          mnem = formatLine(new StringBuffer()
            .append(putMnemonic(BLOCK_MNEMONICS[(b >>> 3) & 3][b & 3], false, null, null))
            .append(" ; ").append(memoryAtRegister(18)).append("<-").append(memoryAtPair(19)).toString(),
            new StringBuffer("BCDEHL<-").append(Log.hex(cpu.getRegister(17), 2))
            .append("_").append(Log.hex(cpu.getRegister(18), 2))
            .append("_").append(Log.hex(cpu.getRegister(19), 2)).toString());
          break;
        case 0xb1: case 0xb9:
          setLinePc(1, registers[0] + 2);
          // fall through
        case 0xa1: case 0xa9:
          prefixedBytes("ED", b);
          mnem = formatLine(new StringBuffer()
            .append(putMnemonic(BLOCK_MNEMONICS[(b >>> 3) & 3][b & 3], false, null, null))
            .append(" ; ").append(registerValueText(4, false)).append("--").append(memoryAtPair(19)).toString(),
            formatRegisterAssign(17)+" "+formatRegisterAssign(19));
          break;
        case 0xb2: case 0xba:
          setLinePc(1, registers[0] + 2);
          // fall through
        case 0xa2: case 0xaa:
          prefixedBytes("ED", b);
          mnem = formatLine(new StringBuffer()
            .append(putMnemonic(BLOCK_MNEMONICS[(b >>> 3) & 3][b & 3], false, null, null))
            .append(" ; ").append(memoryAtRegister(19)).append("<-")
            .append(formatPortIndirectValue(portReader)).toString(),
            formatRegisterAssign(6)+" "+formatRegisterAssign(19));
          break;
        case 0xb3: case 0xbb:
          setLinePc(1, registers[0] + 2);
          // fall through
        case 0xa3: case 0xab:
          prefixedBytes("ED", b);
          mnem = formatLine(new StringBuffer()
            .append(putMnemonic(BLOCK_MNEMONICS[(b >>> 3) & 3][b & 3], false, null, null))
            .append(" ; ").append(formatPortIndirect(portReader)).append("<-")
            .append(memoryAtPair(19)).toString(),
            formatRegisterAssign(6)+" "+formatRegisterAssign(19));
          break;
        default:
          prefixedBytes("ED", b);
          mnem = formatLine(putMnemonic("?___  _____________________", false, null, null), "");
          break;
        }
        break;
      case 0xf3:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" DI   ", false, null, null), "");
        break;
      case 0xf9:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(LD_MNEMONIC, false,
          registerValueText(1, false),
          registerValueText(19, false)), "");
        break;
      case 0xfb:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic(" EI   ", false, null, null), "");
        break;
      case 0xfd:
        mnem = decodeIndexedPrefix(1);
        break;
      default:
        opcodeBytes(a);
        mnem = formatLine(putMnemonic("?___  ******* ERROR *******", false, null, null), "");
        break;
      }
      }
      break;
    }
    // The text is padded to 66 before the flag column, which renders the F value read at the
    // start.
    Log.println(this.id, buf.append(Log.pad(sb.append(mnem).toString(), 66))
      .append(localDisplay(flags, FLAG_SYMBOLS, "[", "]")).toString());
    // state 0 and lastPosition mark this PC as the last logged line.
    state = 0;
    lastPosition = pc;
    return(true);
  }
  
  /**
   * Combines the interrupt level of the last decoded line with the recorder and tracker counters;
   * the result is zero only when all three are zero.
   */
  public final int getCommand() {
    return(command | opcodeReader.touched | portReader.touched);
  }
  
  public final int getPosition() {
    return(lastPosition);
  }
  
  /**
   * Builds the same register line as decodeInstruction, but from the live Cpu, with pairs read as
   * Cpu registers 16–21 and the interrupt flag taken from the Cpu rather than from configure.
   */
  public final String getRegisterDump() {
    StringBuffer sb = dumpBuffer;
    dumpBuffer.delete(0, sb.length());
    sb.append(Log.hex(cpu.getRegister(0),2)).append(" SP:");
    sb.append(Log.hex(cpu.getRegister(1),2)).append(" I:");
    sb.append(Log.hex(cpu.getRegister(2),1)).append(" R:");
    sb.append(Log.hex(cpu.getRegister(3),1)).append(" AF:");
    sb.append(Log.hex(cpu.getRegister(16),2)).append(" BC:");
    sb.append(Log.hex(cpu.getRegister(17),2)).append(" DE:");
    sb.append(Log.hex(cpu.getRegister(18),2)).append(" HL:");
    sb.append(Log.hex(cpu.getRegister(19),2)).append(" IX:");
    sb.append(Log.hex(cpu.getRegister(20),2)).append(" IY:");
    sb.append(Log.hex(cpu.getRegister(21),2)).append(cpu.isInterruptEnabled() ? " <E>" : " <D>");
    return(sb.toString());
  }
  
  /**
   * Returns the new value; while it is set, every logged line is preceded by the register line.
   */
  public final boolean setDebug(boolean flag) {
    return(debug = flag);
  }
  
  /** True while this CPU traces: set by setDebug, asked by the debug panel and the Cpu. */
  public final boolean isDebugEnabled() {
    return(debug);
  }
  
  /**
   * Writes pc into slot s and every slot above it, so a later call with a higher s overrides only
   * the deeper slots.
   */
  private void setLinePc(int s, int pc) {
    for (int x = s; x < linePcs.length; x++) {
      linePcs[x] = pc;
    }
  }
  
  /**
   * Formats an operand that is written, so no value is consumed. It gives a register name,
   * '(HL:address)' for field 6 of row 0, or '(IX+d:address)' for rows 1 and 2, with the address
   * peeked from the current log entry.
   */
  private String registerOperand(int reg, int line) {
    int index = REGISTER_INDEX_TABLE[reg][line];
    if (line != 6) {
      return(REGISTER_NAMES[index]);
    } else if (reg == 0) {
      return(
        REGISTER_NAMES[index]+formatAddressAt(opcodeReader)+")");
    } else {
      return(
        REGISTER_NAMES[index]+formatImm8Value(indexDisplacement)+":"+formatAddressAt(opcodeReader)+")");
    }
  }
  
  /**
   * Formats an operand that is read, together with its value. A register's value comes from the
   * snapshot; for field 6 the peeked address is followed by the value consumed from the log. flag
   * selects binary for the value.
   */
  private String indexedOperand(int regKind, int index, boolean flag) {
    int type = REGISTER_INDEX_TABLE[regKind][index];
    if (index != 6) {
      return(registerValueText(type, flag));
    } else if (regKind == 0) {
      return(REGISTER_NAMES[type]+formatAddressAt(opcodeReader)+"):"
          +formatByteOperand(opcodeReader, flag));
    } else {
      return(new StringBuffer().append(REGISTER_NAMES[type])
        .append(formatImm8Value(indexDisplacement)).append(":")
        .append(formatAddressAt(opcodeReader)).append("):")
        .append(formatByteOperand(opcodeReader, flag)).toString());
    }
  }
  
  /**
   * Registers 0–1 are 16-bit, 2–15 are single bytes, and 16 upward are pairs built from two
   * snapshot bytes; flag selects binary.
   */
  private String registerValueText(int register, boolean flag) {
    if (register <= 1) {
      return(REGISTER_NAMES[register]+":"+formatImm16(registers[register], flag));
    } else if (register < 16) {
      return(REGISTER_NAMES[register]+":"+formatImm8(registers[register], flag));
    } else {
      // Pair r maps to the high-byte slot 4 + 2*(r-16), so HL (19) reads registers[10] and
      // registers[11].
      int offset = 4+((register-16) << 1);
      return(REGISTER_NAMES[register]
        +":"+formatImm16Pair(registers[offset], registers[offset+1], flag));
    }
  }
  
  /**
   * The register's value from the snapshot in parentheses; nothing is consumed from the log.
   */
  private String memoryAtRegister(int index) {
    return(new StringBuffer("(").append(registerValueText(index, false)).append(")").toString());
  }
  
  /**
   * Peeks at the address of the current entry and consumes its value; used for a byte read through
   * a pair.
   */
  private String memoryAtPair(int index) {
    return(new StringBuffer("(").append(REGISTER_NAMES[index]).append(":")
        .append(formatAddressAt(this.opcodeReader)).append("):")
        .append(formatByte(this.opcodeReader)).toString());
  }
  
  /**
   * Consumes one log entry as a byte value.
   */
  private static String formatByteOperand(RecordingBusAccess reader, boolean flag) {
    return(formatImm8(reader.readWordLE(), flag));
  }
  
  private static String formatByte(RecordingBusAccess reader) {
    return(formatImm8(reader.readWordLE(), false));
  }
  
  /**
   * Consumes two entries and combines them low byte first, so the values 0x34 then 0x12 show as
   * $1234.
   */
  private static String formatWordLE(RecordingBusAccess reader) {
    return(formatImm16(
        reader.valueLog[reader.pos++] | (reader.valueLog[reader.pos++] << 8),
        false));
  }
  
  /**
   * Peeks at the address at pos without advancing, so the read that follows still consumes the
   * same entry.
   */
  private static String formatAddressAt(RecordingBusAccess reader) {
    return(formatImm16(reader.addrLog[reader.pos], false));
  }
  
  private static String formatIndirectByte(RecordingBusAccess reader) {
    return(new StringBuffer("(").append(formatAddressAt(reader)).append(")").toString());
  }
  
  /**
   * Peeks at the address, then consumes two entries as a little-endian word.
   */
  private static String formatIndirectWord(RecordingBusAccess reader) {
    return(new StringBuffer("(").append(formatAddressAt(reader)).append("):")
      .append(formatWordLE(reader)).toString());
  }
  
  private static String formatPortValue(TrackedChannel tracker) {
    return(formatImm8(tracker.lastValue, false));
  }
  
  private static String formatPortAddress(TrackedChannel tracker) {
    return(formatImm8(tracker.lastAddr, false));
  }
  
  /**
   * Port operands addressed through C show the port number from the tracker, not from register C.
   */
  private static String formatPortIndirect(TrackedChannel tracker) {
    return(new StringBuffer("(C:").append(formatPortAddress(tracker)).append(")").toString());
  }
  
  private static String formatPortIndirectValue(TrackedChannel tracker) {
    return(new StringBuffer("(C:").append(formatPortAddress(tracker)).append("):")
      .append(formatPortValue(tracker)).toString());
  }
  
  /**
   * flag selects binary with a '%' prefix; otherwise the value is '$' followed by hex.
   */
  private static String formatImm8(int value, boolean flag) {
    if (flag) {
      return(localDisplay(value, BINARY_DIGITS, "%", null));
    } else {
      return(new StringBuffer("$").append(Log.hex(value, 1)).toString());
    }
  }
  
  private static String formatImm8Value(int value) {
    return(formatImm8(value, false));
  }
  
  /**
   * In binary the high byte follows '%' and the low byte follows '_', so 0x12A5 gives
   * %0001_0010_1010_0101.
   */
  private static String formatImm16(int value, boolean flag) {
    if (flag) {
      return(new StringBuffer()
        .append(localDisplay(value >>> 8, BINARY_DIGITS, "%", null))
        .append(localDisplay(value & 0xff, BINARY_DIGITS, "_", null)).toString());
    } else {
      return(new StringBuffer("$").append(Log.hex(value, 2)).toString());
    }
  }
  
  /**
   * Joins bytes that were read separately; callers pass the high byte first, even though memory
   * holds the low byte first.
   */
  private static String formatImm16Pair(int hi, int lo, boolean flag) {
    return(formatImm16(hi << 8 | lo, flag));
  }
  
  private static String formatPortIndirectImm(int value) {
    return(new StringBuffer("(").append(formatImm8(value, false)).append(")").toString());
  }
  
  private static String formatIndirectPair(int hi, int lo) {
    return(new StringBuffer("(").append(formatImm16Pair(hi, lo, false)).append(")").toString());
  }
  
  /**
   * Appends True or False as conditionHolds finds it against the current flags.
   */
  private String formatConditionFlag(int index) {
    if (conditionHolds(index)) {
      return(new StringBuffer().append(CONDITION_NAMES[index]).append(":").append("True").toString());
    } else {
      return(new StringBuffer().append(CONDITION_NAMES[index]).append(":").append("False").toString());
    }
  }
  
  /**
   * Sign-extends the 8-bit displacement by adding its low seven bits and subtracting bit 7, then
   * wraps the sum to 16 bits. Base 0x1002 with 0xFE gives 0x1000, and with 0x05 gives 0x1007.
   */
  private static String formatRelativeTarget(int base, int displacement) {
    return(Log.hex(
      base
      +(displacement&0x7f)
      -(displacement&0x80)
    &0xffff, 2));
  }
  
  private static String formatRelativeAddress(int base, int displacement) {
    return(new StringBuffer("$").append(formatRelativeTarget(base, displacement)).toString());
  }
  
  /**
   * Shows a written operand with its new value. A register's value comes from the Cpu; for field 6
   * the peeked address is followed by the write value consumed from the log.
   */
  private String formatOperandAssign(int regKind, int index) {
    int reg = REGISTER_INDEX_TABLE[regKind][index];
    if (index != 6) {
      return(formatRegisterAssign(reg));
    } else if (regKind == 0) {
      return(
        new StringBuffer().append(REGISTER_NAMES[reg])
        .append(formatAddressAt(opcodeReader)).append(")<-")
        .append(formatByte(opcodeReader)).toString());
    } else {
      return(new StringBuffer().append(REGISTER_NAMES[reg])
        .append(formatImm8Value(indexDisplacement)).append(":")
        .append(formatAddressAt(opcodeReader)).append(")<-")
        .append(formatByte(opcodeReader)).toString());
    }
  }
  
  /**
   * The register name, '<-' and its current Cpu value; sizes split as in registerValueText, but
   * the snapshot is not used.
   */
  private String formatRegisterAssign(int reg) {
    if (reg <= 1) {
      return(
        REGISTER_NAMES[reg]+"<-"+formatImm16(cpu.getRegister(reg), false));
    } else if (reg < 16) {
      return(REGISTER_NAMES[reg]+"<-"+formatImm8Value(cpu.getRegister(reg)));
    } else {
      return(REGISTER_NAMES[reg]
        +"<-"+formatImm16(cpu.getRegister(reg), false));
    }
  }
  
  /**
   * Builds 'name:old<-new', with old from the snapshot (in binary when flag is set) and new from
   * the Cpu; an INC A on 0x12 shows A:$12<-$13.
   */
  private String formatRegisterStore(int reg, boolean flag) {
    if (reg <= 1) {
      return(REGISTER_NAMES[reg]+":"+formatImm16(registers[reg], flag)
        +"<-"+formatImm16(cpu.getRegister(reg), false));
    } else if (reg < 16) {
      return(REGISTER_NAMES[reg]+":"+formatImm8(registers[reg], flag)
        +"<-"+formatImm8Value(cpu.getRegister(reg)));
    } else {
      int offset = 4 + ((reg-16) << 1);
      return(REGISTER_NAMES[reg]
        +":"+formatImm16Pair(registers[offset], registers[offset+1], flag)
        +"<-"+formatImm16(cpu.getRegister(reg), false));
    }
  }
  
  /**
   * Renders the last port value with the labels installed for the last port address, or as plain
   * bits when none are installed. Kind 6 uses the read labels and kind 7 the write labels.
   */
  private String formatPortState(int kind) {
    TrackedChannel tc = portReader;
    String[] format = null;
    switch (kind) {
    case 6:
      format = tc.readLabels[tc.lastAddr];
      break;
    case 7:
      format = tc.writeLabels[tc.lastAddr];
      break;
    }
    if (format == null) {
      format = FLAG_BITS_LOW;
    }
    return(localDisplay(portReader.lastValue, format, "[", "]"));
  }
  
  /**
   * Shifts the tested flag bit down and XORs it with the condition index, whose low bit says
   * whether the condition wants the bit set. With F = 0x40, NZ gives (1 ^ 0) & 1 = 1, which is
   * false, and Z gives (1 ^ 1) & 1 = 0, which is true.
   */
  private boolean conditionHolds(int index) {
    boolean val = false;
    if ((((flags >>> FLAG_BIT_INDEX[index]) ^ index) & 1) == 0) {
      val = true;
    }
    return(val);
  }
  
  /**
   * Decodes the byte after a DD (reg 0) or FD (reg 1) prefix. reg + 20 is IX or IY, reg + 1 picks
   * the 8-bit row with the index halves and (IX+ or (IY+, and reg + 6 picks the pair row. Unknown
   * sub-opcodes produce a placeholder line.
   */
  private String decodeIndexedPrefix(int reg) {
    int a = opcodeReader.readWordLE();
    switch (a) {
    case 0x09: case 0x19: case 0x29: case 0x39:
      {
        // Row 6 or 7 puts the index register at pair field 2, so 0x29 adds IX or IY to itself.
        int reg2 = reg+20;
        prefixedBytes(PREFIX_NAMES[reg], a);
        return(formatLine(putMnemonic(ADC_SBC_MNEMONICS[(a >>> 1)&7], false,
          registerValueText(reg2, false), indexedOperand(reg+6, a >>> 4, false)),
          formatRegisterAssign(reg2)));
      }
    case 0x21:
      {
        int w = opcodeReader.readWordLE();
        int x = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a, w, x);
        return(formatLine(putMnemonic(LD_MNEMONIC, false,
          REGISTER_NAMES[reg+20], formatImm16Pair(x, w, false)), ""));
      }
    case 0x22:
      {
        int w = opcodeReader.readWordLE();
        int x = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a, w, x);
        return(formatLine(putMnemonic(LD_MNEMONIC, false,
          formatIndirectPair(x, w), registerValueText(reg+20, false)), ""));
      }
    case 0x23:
    case 0x2b:
      prefixedBytes(PREFIX_NAMES[reg], a);
      return(formatLine(putMnemonic(INC_DEC_MNEMONICS[(a>>>3)&1], false, null,
        indexedOperand(reg+6, a >>> 4, false)), formatOperandAssign(reg+6, a >>> 4)));
    case 0x24: case 0x25: case 0x2c: case 0x2d:
    case 0x34: case 0x35:
      {
        // Field 4 or 5 is the undocumented IXh/IXl form. For field 6 the displacement is read
        // first because the operand text needs it.
        int c = (a >>> 3) & 7;
        if (c != 6) {
          prefixedBytes(PREFIX_NAMES[reg], a);
        } else {
          // Reading the displacement here, before any formatting, puts it in indexDisplacement for
          // indexedOperand and formatOperandAssign.
          indexDisplacement = opcodeReader.readWordLE();
          prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement);
        }
        return(formatLine(putMnemonic(INC_DEC_MNEMONICS[(a&1)], c != 6, null,
          indexedOperand(reg+1, c, false)), formatOperandAssign(reg+1, c)));
      }
    case 0x26:
    case 0x2e:
      {
        int b = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a, b);
        // LD IXh,n and LD IXl,n are always flagged.
        return(formatLine(putMnemonic(LD_MNEMONIC, true,
          registerOperand(reg+1, (a >>> 3) & 7),
          formatImm8Value(b)), ""));
      }
    case 0x2a:
      {
        int w = opcodeReader.readWordLE();
        int x = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a, w, x);
        return(formatLine(putMnemonic(LD_MNEMONIC, false, REGISTER_NAMES[reg+20],
          new StringBuffer().append(formatIndirectPair(x, w)).append(":")
            .append(formatWordLE(opcodeReader)).toString()), ""));
      }
    case 0x36:
      {
        // The displacement comes before the immediate in the instruction, and so in the log.
        indexDisplacement = opcodeReader.readWordLE();
        int b = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement, b);
        return(formatLine(putMnemonic(LD_MNEMONIC, false,
          registerOperand(reg+1, (a >>> 3) & 7), formatImm8Value(b)), ""));
      }
    case 0x44: case 0x45: case 0x46:
    case 0x4c: case 0x4d: case 0x4e:
    case 0x54: case 0x55: case 0x56:
    case 0x5c: case 0x5d: case 0x5e:
    case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x67:
    case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x6c: case 0x6d: case 0x6f:
    case 0x7c: case 0x7d: case 0x7e:
      {
        int dst = (a >>> 3) & 7;
        int src = a & 7;
        if (src != 6) {
          prefixedBytes(PREFIX_NAMES[reg], a);
        } else {
          indexDisplacement = opcodeReader.readWordLE();
          prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement);
        }
        // Flagged whenever the source is not (IX+d), which in these cases is exactly when IXh or
        // IXl appears on either side.
        return(formatLine(putMnemonic(LD_MNEMONIC, dst == 4 || dst == 5 || src != 6,
          registerOperand(reg+1, dst), indexedOperand(reg+1, src, false)), ""));
      }
    case 0x66:
    case 0x6e:
      // With an (IX+d) source, H and L keep their plain meaning, so the destination comes from row
      // 0.
      indexDisplacement = opcodeReader.readWordLE();
      prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement);
      return(formatLine(putMnemonic(LD_MNEMONIC, false,
        registerOperand(0, (a >>> 3) & 7), indexedOperand(reg+1, a & 7, false)), ""));
    case 0x70: case 0x71: case 0x72: case 0x73: case 0x74: case 0x75: case 0x77:
      // Likewise, the source register comes from row 0 when the destination is (IX+d).
      indexDisplacement = opcodeReader.readWordLE();
      prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement);
      return(formatLine(putMnemonic(LD_MNEMONIC, false,
        registerOperand(reg+1, (a >>> 3) & 7), indexedOperand(0, a & 7, false)), ""));
    case 0x84: case 0x85: case 0x86:
    case 0x8c: case 0x8d: case 0x8e:
    case 0x94: case 0x95: case 0x96:
    case 0x9c: case 0x9d: case 0x9e:
    case 0xa4: case 0xa5: case 0xa6:
    case 0xac: case 0xad: case 0xae:
    case 0xb4: case 0xb5: case 0xb6:
    case 0xbc: case 0xbd: case 0xbe:
      {
        // Binary display for AND, XOR and OR as in the unprefixed table; IXh and IXl sources are
        // flagged.
        boolean flag = a >= 0xa0 && a < 0xb8;
        int src = a & 7;
        if (src != 6) {
          prefixedBytes(PREFIX_NAMES[reg], a);
        } else {
          indexDisplacement = opcodeReader.readWordLE();
          prefixedBytes(PREFIX_NAMES[reg], a, indexDisplacement);
        }
        return(formatLine(putMnemonic(ALU_MNEMONICS[(a >>> 3) & 7], src != 6,
          indexedOperand(reg+1, src, flag)),
          (a&0x38) == 0x38 ? registerValueText(4, false) : formatRegisterStore(4, flag)));
      }
    case 0xcb:
      {
        // The order is DD CB d op: the displacement comes before the operation byte.
        indexDisplacement = opcodeReader.readWordLE();
        int b = opcodeReader.readWordLE();
        int c = b & 7;
        // d is 1 for the BIT group (op bits 6–7 = 01), which writes nothing back.
        int d = (b & 0xc0) == 0x40 ? 1 : 0;
        boolean flag = (c != 6);
        // register that also receives the result; -1 when there is none
        int dst_b = (d == 0 && !flag) ? -1 : c;
        prefixedBytes(PREFIX_NAMES[reg], 0xcb, indexDisplacement, b);
        // The comment text stays empty for BIT. Otherwise it shows the register copy, if there is
        // one, followed by the write to (IX+d) consumed from the log.
        return(formatLine(putMnemonic(CB_MNEMONICS[(b >>> 3)], flag,
          registerOperand(reg+1, 6)
          +(dst_b == -1 ? "" :
            new StringBuffer(",").append(registerOperand(0, c))
            .toString())),
          d != 0 ? "" :
          new StringBuffer()
          .append(dst_b == -1 ? "" :
            new StringBuffer().append(registerOperand(0, c))
            .append("<-")
            .toString())
            .append(formatOperandAssign(reg+1, 6))
          .toString()));
      }
    case 0xe1:
      {
        String b = REGISTER_NAMES[reg+20];
        prefixedBytes(PREFIX_NAMES[reg], a);
        return(formatLine(putMnemonic(" POP  ", false, null, b),
          new StringBuffer().append(b).append("<-")
          .append(formatIndirectWord(opcodeReader)).toString()));
      }
    case 0xe3:
      {
        // As in unprefixed EX (SP),HL, the second data access is passed over.
        int c = opcodeReader.readWordLE();
        opcodeReader.readWordLE();
        int d = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a);
        return(formatLine(putMnemonic(" EX   ", false,
          new StringBuffer().append(memoryAtRegister(1))
            .append(":").append(formatImm16Pair(d, c, false)).toString(),
          registerValueText(reg+20, false)), ""));
      }
    case 0xe5:
      {
        // The high byte is written first; c is the address of the second write and d its value.
        int b = opcodeReader.readWordLE();
        String c = formatIndirectByte(opcodeReader);
        int d = opcodeReader.readWordLE();
        prefixedBytes(PREFIX_NAMES[reg], a);
        return(formatLine(putMnemonic(" PUSH ", false,
          null, registerValueText(reg+20, false)),
          new StringBuffer().append(c)
          .append("<-").append(formatImm16Pair(b, d, false)).toString()));
      }
    case 0xe9:
      prefixedBytes(PREFIX_NAMES[reg], a);
      return(formatLine(putMnemonic(JP_MNEMONIC, false, null,
        memoryAtRegister(reg+20)), ""));
    case 0xf9:
      prefixedBytes(PREFIX_NAMES[reg], a);
      return(formatLine(putMnemonic(LD_MNEMONIC, false,
        registerValueText(1, false),
        registerValueText(reg+20, false)), ""));
    default:
      prefixedBytes(PREFIX_NAMES[reg], a);
      return(formatLine(putMnemonic("?___  _____________________", false, null, null), ""));
    }
  }
  
  /**
   * Static register text from REGISTER_LABELS; a field 6 operand of row 1 or 2 gets '0**H)' in
   * place of the unknown displacement.
   */
  private static String staticRegName(int regKind, int line) {
    int reg = REGISTER_INDEX_TABLE[regKind][line];
    if (line == 6 && regKind != 0) {
      return(new StringBuffer().append(REGISTER_LABELS[reg]).append("0**H)").toString());
    } else {
      return(REGISTER_LABELS[reg]);
    }
  }
  
  /**
   * Like staticRegName, but writes the displacement as '0', its hex value and 'H)', treating it as
   * unsigned.
   */
  private static String staticIndexedOperand(int regKind, int line, int index) {
    int reg = REGISTER_INDEX_TABLE[regKind][line];
    if (line == 6 && regKind != 0) {
      return(new StringBuffer().append(REGISTER_LABELS[reg])
        .append("0").append(Log.hex(index, 1)).append("H)").toString());
    } else {
      return(REGISTER_LABELS[reg]);
    }
  }
  
  private static String staticIndirectRegName(int line) {
    return(staticIndirectName(REGISTER_INDEX_TABLE[4][line]));
  }
  
  private static String staticIndirectName(int reg) {
    return(new StringBuffer("(").append(REGISTER_LABELS[reg]).append(")").toString());
  }
  
  /**
   * Assembler-style immediate: binary digits with a 'B' suffix when flag is set, otherwise '0' +
   * hex + 'H'.
   */
  private static String formatHexByteOrBinary(int[] binary, int addr, boolean flag) {
    if (flag) {
      return(localDisplay(binary[addr], BINARY_DIGITS, null, "B"));
    } else {
      return(new StringBuffer("0").append(Log.hex(binary[addr], 1)).append("H").toString());
    }
  }
  
  private static String formatHexByte(int[] binary, int addr) {
    return(formatHexByteOrBinary(binary, addr, false));
  }
  
  /**
   * Reads two bytes low first: 0x34 at addr and 0x12 at addr+1 give 0x1234, written as '0' + hex +
   * 'H'.
   */
  private static String formatHexWord(int[] binary, int addr) {
    return(new StringBuffer("0").append(Log.hex(binary[addr]|binary[addr+1]<<8, 2)).append("H").toString());
  }
  
  private static String formatIndirectHexByte(int[] binary, int addr) {
    return(new StringBuffer("(").append(formatHexByte(binary, addr)).append(")").toString());
  }
  
  private static String formatIndirectHexWord(int[] binary, int addr) {
    return(new StringBuffer("(").append(formatHexWord(binary, addr)).append(")").toString());
  }
  
  /**
   * origin is the address after the displacement byte; formatRelativeTarget handles the sign.
   */
  private static String formatRelativeHex(int[] binary, int addr, int origin) {
    return(new StringBuffer("0").append(formatRelativeTarget(origin, binary[addr])).append("H").toString());
  }
  
  /**
   * These wrappers fix some of appendPaddedLine's flag and operand arguments.
   */
  private static void appendLine(StringBuffer buf, String mnemw) {
    appendPaddedLine(buf, mnemw, false, null, null);
  }
  
  private static void appendLineWithOperand(StringBuffer buf, String mnemw, String src) {
    appendPaddedLine(buf, mnemw, false, null, src);
  }
  
  private static void appendLineWithOperands(StringBuffer buf, String mnem, String dst, String src) {
    appendPaddedLine(buf, mnem, false, dst, src);
  }
  
  private static void appendFlaggedLine(StringBuffer buf, String mnem, boolean undocumented) {
    appendPaddedLine(buf, mnem, undocumented, null, null);
  }
  
  private static void appendFlaggedLineWithOperand(StringBuffer buf, String mnem, boolean undocumented, String src) {
    appendPaddedLine(buf, mnem, undocumented, null, src);
  }
  
  private static void appendLineFromParts(StringBuffer buf, String[] mnemw, String src) {
    appendPaddedLine(buf, mnemw[0], false, mnemw[1], src);
  }
  
  private static void appendFlaggedLineFromParts(StringBuffer buf, String[] mnemw, boolean undocumented, String src) {
    appendPaddedLine(buf, mnemw[0], undocumented, mnemw[1], src);
  }
  
  /**
   * Appends the instruction to buf starting at s. When the form is undocumented, '*' replaces the
   * mnemonic's first character. The text is padded with spaces to 20 characters from s and ends
   * with ';', and text of 20 or more characters gets no padding.
   */
  private static void appendPaddedLine(StringBuffer buf, String mnem, boolean undocumented, String dst, String src) {
    int s = buf.length();
    buf.append(mnem);
    if (undocumented) {
      buf.replace(s, s+1, "*");
    }
    if (dst != null) {
      buf.append(dst);
      if (src != null) {
        buf.append(",").append(src);
      }
    } else if (src != null) {
      buf.append(src);
    }
    for (int x = s+20, y = buf.length(); y < x; y++) {
      buf.append(" ");
    }
    buf.append(";");
  }
  
  /**
   * True when addr, the index of the last byte the instruction needs, lies past the array. In that
   * case it has already appended a placeholder line, so the caller only sets curPc to 0.
   */
  private static boolean checkBounds(StringBuffer buf, int[] binary, int addr) {
    boolean val = false;
    if (addr >= binary.length) {
      appendLine(buf, "?___  ___________");
      val = true;
    }
    return(val);
  }
  
  /**
   * Disassembles the instruction at index pc into buf and returns the index to continue from. The
   * line starts with baseAddr + pc and a blank byte field that is filled in at the end. Multi-byte
   * forms check bounds before reading operands, and an instruction cut short by the end of the
   * data shows the bytes that remain.
   */
  public static int disassembleOne(StringBuffer buf, int[] binary, int pc, int baseAddr, boolean step) {
    int bufStart = buf.length();
    // The blank field between the colons receives the instruction bytes once the length is known.
    buf.append(Log.hex(baseAddr+pc, 2)).append(" :             :");
    
    // addr is the next unread index. Cases that only break leave it at the end of the instruction;
    // CB and ED first advance it past their second byte. Being at least 1, it never collides with
    // the 0 marker.
    int addr = pc + 1;
    // end of the instruction; 0 when the data ran out, negative for an unknown instruction
    int curPc;
    int a;
    
  decode:
    {
    switch (a = binary[pc]) {
    case 0x00:
      appendLine(buf, " NOP  ");
      break;
    case 0x01: case 0x11: case 0x21: case 0x31:
      // The word operand occupies addr and addr + 1, so the last index needed is checked.
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        staticRegName(4, a >>> 4), formatHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0x02: case 0x12:
      appendLineWithOperands(buf, LD_MNEMONIC,
        staticIndirectRegName((a >>> 4)), REGISTER_LABELS[4]);
      break;
    case 0x03: case 0x13: case 0x23: case 0x33:
    case 0x0b: case 0x1b: case 0x2b: case 0x3b:
      appendLineWithOperand(buf, INC_DEC_MNEMONICS[(a>>>3)&1],
        staticRegName(4, (a >>> 4)));
      break;
    case 0x04: case 0x14: case 0x24: case 0x34:
    case 0x0c: case 0x1c: case 0x2c: case 0x3c:
    case 0x05: case 0x15: case 0x25: case 0x35:
    case 0x0d: case 0x1d: case 0x2d: case 0x3d:
      appendLineWithOperand(buf, INC_DEC_MNEMONICS[(a&1)],
        staticRegName(0, (a >>> 3) & 7));
      break;
    case 0x06: case 0x0e: case 0x16: case 0x1e:
    case 0x26: case 0x2e: case 0x36: case 0x3e:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        staticRegName(0, (a >>> 3) & 7),
        formatHexByte(binary, addr));
      curPc = addr+1;
      break decode;
    case 0x07: case 0x0f: case 0x17: case 0x1f:
      appendLine(buf, ROTATE_A_MNEMONICS[(a >>> 3) & 3]);
      break;
    case 0x08:
      appendLineWithOperands(buf, EX_MNEMONIC, REGISTER_LABELS[16],
        "AF'");
      break;
    case 0x09: case 0x19: case 0x29: case 0x39:
      appendLineWithOperands(buf, ADC_SBC_MNEMONICS[(a >>> 1) & 7],
        REGISTER_LABELS[19],
        staticRegName(4, (a >>> 4)));
      break;
    case 0x0a: case 0x1a:
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[4],
        staticIndirectRegName((a >>> 4)));
      break;
    case 0x10:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      // The displacement counts from baseAddr + addr + 1, the address after this two-byte
      // instruction, so at 0x8000 a displacement of 0xFE targets 0x8000.
      appendLineWithOperand(buf, " DJNZ ",
        formatRelativeHex(binary, addr, baseAddr+addr+1));
      curPc = addr+1;
      break decode;
    case 0x18:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperand(buf, JR_MNEMONIC,
        formatRelativeHex(binary, addr, baseAddr+addr+1));
      curPc = addr+1;
      break decode;
    case 0x20: case 0x28: case 0x30: case 0x38:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, JR_MNEMONIC,
        CONDITION_NAMES[(a >>> 3) & 3],
        formatRelativeHex(binary, addr, baseAddr+addr+1));
      curPc = addr+1;
      break decode;
    case 0x22:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        formatIndirectHexWord(binary, addr),
        REGISTER_LABELS[19]);
      curPc = addr+2;
      break decode;
    case 0x2a:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[19],
        formatIndirectHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0x32:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        formatIndirectHexWord(binary, addr),
        REGISTER_LABELS[4]);
      curPc = addr+2;
      break decode;
    case 0x3a:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[4],
        formatIndirectHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0x27: appendLine(buf, " DAA  "); break;
    case 0x2f: appendLine(buf, " CPL  "); break;
    case 0x37: appendLine(buf, " SCF  "); break;
    case 0x3f: appendLine(buf, " CCF  "); break;
    case 0x40: case 0x41: case 0x42: case 0x43: case 0x44: case 0x45: case 0x46: case 0x47:
    case 0x48: case 0x49: case 0x4a: case 0x4b: case 0x4c: case 0x4d: case 0x4e: case 0x4f:
    case 0x50: case 0x51: case 0x52: case 0x53: case 0x54: case 0x55: case 0x56: case 0x57:
    case 0x58: case 0x59: case 0x5a: case 0x5b: case 0x5c: case 0x5d: case 0x5e: case 0x5f:
    case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x66: case 0x67:
    case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x6c: case 0x6d: case 0x6e: case 0x6f:
    case 0x70: case 0x71: case 0x72: case 0x73: case 0x74: case 0x75:
    case 0x77: case 0x78: case 0x79: case 0x7a: case 0x7b: case 0x7c: case 0x7d: case 0x7e: case 0x7f:
      appendLineWithOperands(buf, LD_MNEMONIC,
        staticRegName(0, (a >>> 3) & 7),
        staticRegName(0, a & 7));
      break;
    case 0x76: appendLine(buf, " HALT "); break;
    case 0x80: case 0x81: case 0x82: case 0x83:
    case 0x84: case 0x85: case 0x86: case 0x87:
    case 0x88: case 0x89: case 0x8a: case 0x8b:
    case 0x8c: case 0x8d: case 0x8e: case 0x8f:
    case 0x90: case 0x91: case 0x92: case 0x93:
    case 0x94: case 0x95: case 0x96: case 0x97:
    case 0x98: case 0x99: case 0x9a: case 0x9b:
    case 0x9c: case 0x9d: case 0x9e: case 0x9f:
    case 0xa0: case 0xa1: case 0xa2: case 0xa3:
    case 0xa4: case 0xa5: case 0xa6: case 0xa7:
    case 0xa8: case 0xa9: case 0xaa: case 0xab:
    case 0xac: case 0xad: case 0xae: case 0xaf:
    case 0xb0: case 0xb1: case 0xb2: case 0xb3:
    case 0xb4: case 0xb5: case 0xb6: case 0xb7:
    case 0xb8: case 0xb9: case 0xba: case 0xbb:
    case 0xbc: case 0xbd: case 0xbe: case 0xbf:
      appendLineFromParts(buf, ALU_MNEMONICS[(a >>> 3) & 7],
        staticRegName(0, a & 7));
      break;
    case 0xc0: case 0xc8: case 0xd0: case 0xd8:
    case 0xe0: case 0xe8: case 0xf0: case 0xf8:
      appendLineWithOperand(buf, RET_MNEMONIC,
        CONDITION_NAMES[(a >>> 3) & 7]);
      break;
    case 0xc1: case 0xd1: case 0xe1: case 0xf1:
      appendLineWithOperand(buf, " POP  ",
        staticRegName(5, (a >>> 4) & 3));
      break;
    case 0xc2: case 0xca: case 0xd2: case 0xda:
    case 0xe2: case 0xea: case 0xf2: case 0xfa:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, JP_MNEMONIC,
        CONDITION_NAMES[(a >>> 3) & 7], formatHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0xc3:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperand(buf, JP_MNEMONIC, formatHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0xc4: case 0xcc: case 0xd4: case 0xdc:
    case 0xe4: case 0xec: case 0xf4: case 0xfc:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, CALL_MNEMONIC,
        CONDITION_NAMES[(a >>> 3) & 7], formatHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0xc5: case 0xd5: case 0xe5: case 0xf5:
      appendLineWithOperand(buf, " PUSH ",
        staticRegName(5, (a >>> 4) & 3));
      break;
    case 0xc6: case 0xce: case 0xd6: case 0xde:
    case 0xe6: case 0xee: case 0xf6: case 0xfe:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineFromParts(buf, ALU_MNEMONICS[(a >>> 3) & 7],
        formatHexByteOrBinary(binary, addr,
          a >= 0xe6 && a < 0xfe));
      curPc = addr+1;
      break decode;
    case 0xc7: case 0xcf: case 0xd7: case 0xdf:
    case 0xe7: case 0xef: case 0xf7: case 0xff:
      appendLineWithOperand(buf, " RST  ",
        new StringBuffer().append(Log.hex(a & 0x38, 1)).append("H").toString());
      break;
    case 0xc9: appendLine(buf, RET_MNEMONIC); break;
    case 0xcb:
      {
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      // addr++ makes the curPc = addr step after the switch cover both bytes.
      int op = binary[addr++];
      appendLineFromParts(buf, CB_MNEMONICS[op >>> 3],
        staticRegName(0, (op & 7)));
      }
      break;
    case 0xcd:
      if (checkBounds(buf, binary, addr+1)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperand(buf, CALL_MNEMONIC, formatHexWord(binary, addr));
      curPc = addr+2;
      break decode;
    case 0xd3:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, OUT_MNEMONIC,
        formatIndirectHexByte(binary, addr),
        REGISTER_LABELS[4]);
      curPc = addr+1;
      break decode;
    case 0xd9: appendLine(buf, " EXX  "); break;
    case 0xdb:
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      appendLineWithOperands(buf, IN_MNEMONIC,
        REGISTER_LABELS[4], formatIndirectHexByte(binary, addr));
      curPc = addr+1;
      break decode;
    case 0xdd:
      // Delegates with addr at the byte after the prefix; the result follows the same 0 and
      // negative conventions as curPc.
      curPc = disassembleIndexed(buf, binary, addr, 0);
      break decode;
    case 0xe3:
      appendLineWithOperands(buf, EX_MNEMONIC,
        staticIndirectName(1),
        REGISTER_LABELS[19]);
      break;
    case 0xe9:
      appendLineWithOperand(buf, JP_MNEMONIC,
        staticIndirectName(19));
      break;
    case 0xeb:
      appendLineWithOperands(buf, EX_MNEMONIC,
        REGISTER_LABELS[18],
        REGISTER_LABELS[19]);
      break;
    case 0xed:
      {
      if (checkBounds(buf, binary, addr)) {
        curPc = 0;
        break decode;
      }
      int op = binary[addr++];
      switch (op) {
      case 0x40: case 0x48: case 0x50: case 0x58:
      case 0x60: case 0x68: case 0x70: case 0x78:
        {
          int b = (op >>> 3) & 7;
          appendPaddedLine(buf, IN_MNEMONIC,
            b == 6, staticRegName(0, b), "(C)");
        }
        break;
      case 0x41: case 0x49: case 0x51: case 0x59:
      case 0x61: case 0x69: case 0x71: case 0x79:
        {
          int b = (op >>> 3) & 7;
          appendPaddedLine(buf, OUT_MNEMONIC,
            b == 6, "(C)",
            b != 6 ? staticRegName(0, b) : "0");
        }
        break;
      case 0x42: case 0x4a: case 0x52: case 0x5a:
      case 0x62: case 0x6a: case 0x72: case 0x7a:
        appendLineWithOperands(buf, ADC_SBC_MNEMONICS[(op >>> 1) & 7],
          REGISTER_LABELS[19],
          staticRegName(4, (op >>> 4) & 3));
        break;
      case 0x43: case 0x53: case 0x63: case 0x73:
        if (checkBounds(buf, binary, addr+1)) {
          curPc = 0;
          break decode;
        }
        appendPaddedLine(buf, LD_MNEMONIC,
          op == 0x63, formatIndirectHexWord(binary, addr),
          staticRegName(4, (op >>> 4) & 3));
        curPc = addr+2;
        break decode;
      case 0x44: case 0x4c: case 0x54: case 0x5c:
      case 0x64: case 0x6c: case 0x74: case 0x7c:
        appendFlaggedLine(buf, " NEG  ", op != 0x44);
        break;
      case 0x45: case 0x55: case 0x5d: case 0x65:
      case 0x6d: case 0x75: case 0x7d:
        appendFlaggedLine(buf, " RETN ", op != 0x45);
        break;
      case 0x46: case 0x4e: case 0x56: case 0x5e:
      case 0x66: case 0x6e: case 0x76: case 0x7e:
        appendFlaggedLineWithOperand(buf, " IM   ", (op>>>5) == 3 || ((op>>>3)&3) == 1,
          ((op>>>4)&1) == 0 ? "0" :
            new StringBuffer().append(1 + ((op>>>3)&1)).toString());
        break;
      case 0x47: case 0x4f: case 0x57: case 0x5f:
        {
          int b = (op >>> 3) & 3;
          appendLineWithOperands(buf, LD_MNEMONIC,
            staticRegName(3, b),
            staticRegName(3, b^2));
        }
        break;
      case 0x4b: case 0x5b: case 0x6b: case 0x7b:
        if (checkBounds(buf, binary, addr+1)) {
          curPc = 0;
          break decode;
        }
        appendPaddedLine(buf, LD_MNEMONIC,
          op == 0x6b, staticRegName(4, (op >>> 4) & 3),
          formatIndirectHexWord(binary, addr));
        curPc = addr+2;
        break decode;
      case 0x4d:
        appendLine(buf, " RETI ");
        break;
      case 0x67: case 0x6f:
        appendLine(buf, RLD_RRD_MNEMONICS[(op >>> 3) & 1]);
        break;
      case 0xa0: case 0xa8: case 0xb0: case 0xb8:
      case 0xa1: case 0xa9: case 0xb1: case 0xb9:
      case 0xa2: case 0xaa: case 0xb2: case 0xba:
      case 0xa3: case 0xab: case 0xb3: case 0xbb:
        appendLine(buf, BLOCK_MNEMONICS[(op >>> 3) & 3][op & 3]);
        break;
      default:
        appendLine(buf, "?___  ___________");
        // Negative, so that the caller shows both bytes read but restarts at the unknown
        // sub-opcode.
        curPc = -addr;
        break decode;
      }
      }
      break;
    case 0xf3: appendLine(buf, " DI   "); break;
    case 0xf9:
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[1],
        REGISTER_LABELS[19]);
      break;
    case 0xfb: appendLine(buf, " EI   "); break;
    case 0xfd:
      curPc = disassembleIndexed(buf, binary, addr, 1);
      break decode;
    default:
      break;
    }
    // Reached only by cases that break out of the switch.
    curPc = addr;
    }
    int curAddr;
    // Out of data: all remaining bytes are shown. A stepping caller moves to the end; otherwise
    // the same pc is returned.
    if (curPc == 0) {
      curPc = binary.length;
      curAddr = step ? curPc : pc;
    } else if (curPc < 0) {
      curPc = -curPc;
      curAddr = curPc - 1;
    } else {
      curAddr = curPc;
    }
    // Offset 7 skips the address text and the ' : ' that follow it; each byte replaces two
    // characters and moves three columns on.
    int col = bufStart + 7;
    for (int x = pc; x < curPc; x++) {
      buf.replace(col, col+2, Log.hex(binary[x],1));
      col += 3;
    }
    return(curAddr);
  }
  
  /**
   * Static counterparts of REGISTER_NAMES. Index 22 is the closed '(HL)' because there is no
   * runtime address to add.
   */
  private static final String[] REGISTER_LABELS = new String[] {
    "PC", "SP", "I", "R",
    "A", "F",
    "B", "C",
    "D", "E",
    "H", "L",
    "IXh","IXl",
    "IYh","IYl",
    "AF", "BC", "DE", "HL", "IX", "IY",
    "(HL)",
    "(IX+",
    "(IY+",
  };
  
  /**
   * Static decode of the byte after DD (reg 0) or FD (reg 1), starting at index pc. It returns the
   * end index, 0 when the data ran out, or the negated index past an unknown byte, matching
   * disassembleOne's handling.
   */
  private static int disassembleIndexed(StringBuffer buf, int[] binary, int pc, int reg) {
    int reg2 = reg+20;
    if (checkBounds(buf, binary, pc)) {
      return 0;
    }
    int a;
    switch (a = binary[pc++]) {
    case 0x09: case 0x19: case 0x29: case 0x39:
      appendLineWithOperands(buf, ADC_SBC_MNEMONICS[(a >>> 1)&7],
        REGISTER_LABELS[reg2],
        staticRegName(reg+6, a >>> 4));
      return(pc);
    case 0x21:
      if (checkBounds(buf, binary, pc+1)) {
        return 0;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[reg2],
        formatHexWord(binary, pc));
      return(pc+2);
    case 0x22:
      if (checkBounds(buf, binary, pc+1)) {
        return 0;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        formatIndirectHexWord(binary, pc),
        REGISTER_LABELS[reg2]);
      return(pc+2);
    case 0x23: case 0x2b:
      appendLineWithOperand(buf, INC_DEC_MNEMONICS[(a>>>3)&1],
        staticRegName(reg+6, (a >>> 4)));
      return(pc);
    case 0x24: case 0x25: case 0x2c: case 0x2d:
    case 0x34: case 0x35:
      {
        int line = (a >>> 3) & 7;
        int curAddr;
        if (line == 6) {
          if (checkBounds(buf, binary, pc)) {
            return 0;
          }
          // The displacement is read here so it can appear in the operand text.
          curAddr = binary[pc++];
        } else {
          curAddr = -1;
        }
        appendFlaggedLineWithOperand(buf, INC_DEC_MNEMONICS[(a&1)], line != 6,
          staticIndexedOperand(reg+1, line, curAddr));
        return(pc);
      }
    case 0x26: case 0x2e:
      if (checkBounds(buf, binary, pc)) {
        return 0;
      }
      appendPaddedLine(buf, LD_MNEMONIC, true,
        staticRegName(reg+1, (a >>> 3) & 7), formatHexByte(binary, pc));
      return(pc+1);
    case 0x2a:
      if (checkBounds(buf, binary, pc+1)) {
        return 0;
      }
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[reg2],
        formatIndirectHexWord(binary, pc));
      return(pc+2);
    case 0x36:
      {
        if (checkBounds(buf, binary, pc+1)) {
          return 0;
        }
        int curAddr = binary[pc++];
        appendLineWithOperands(buf, LD_MNEMONIC,
          staticIndexedOperand(reg+1, (a >>> 3) & 7, curAddr), formatHexByte(binary, pc));
        return(pc+1);
      }
    case 0x44: case 0x45: case 0x46:
    case 0x4c: case 0x4d: case 0x4e:
    case 0x54: case 0x55: case 0x56:
    case 0x5c: case 0x5d: case 0x5e:
    case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x67:
    case 0x68: case 0x69: case 0x6a: case 0x6b: case 0x6c: case 0x6d: case 0x6f:
    case 0x7c: case 0x7d: case 0x7e:
      {
        int src = a & 7;
        int curAddr;
        if (src == 6) {
          if (checkBounds(buf, binary, pc)) {
            return 0;
          }
          curAddr = binary[pc++];
        } else {
          curAddr = -1;
        }
        int dst = (a >>> 3) & 7;
        appendPaddedLine(buf, LD_MNEMONIC, dst == 4 || dst == 5 || src != 6,
          staticRegName(reg+1, dst),
          staticIndexedOperand(reg+1, src, curAddr));
        return(pc);
      }
    case 0x66: case 0x6e:
      {
        if (checkBounds(buf, binary, pc)) {
          return 0;
        }
        int src = a & 7;
        int curAddr = binary[pc++];
        appendLineWithOperands(buf, LD_MNEMONIC,
          staticRegName(0, (a >>> 3) & 7),
          staticIndexedOperand(reg+1, src, curAddr));
        return(pc);
      }
    case 0x70: case 0x71: case 0x72: case 0x73: case 0x74: case 0x75: case 0x77:
      {
        if (checkBounds(buf, binary, pc)) {
          return 0;
        }
        int src = a & 7;
        int curAddr = binary[pc++];
        appendLineWithOperands(buf, LD_MNEMONIC,
          staticIndexedOperand(reg+1, (a >>> 3) & 7, curAddr),
          staticRegName(0, src));
        return(pc);
      }
    case 0x84: case 0x85: case 0x86:
    case 0x8c: case 0x8d: case 0x8e:
    case 0x94: case 0x95: case 0x96:
    case 0x9c: case 0x9d: case 0x9e:
    case 0xa4: case 0xa5: case 0xa6:
    case 0xac: case 0xad: case 0xae:
    case 0xb4: case 0xb5: case 0xb6:
    case 0xbc: case 0xbd: case 0xbe:
      {
        int src = a & 7;
        int curAddr;
        if (src == 6) {
          if (checkBounds(buf, binary, pc)) {
            return 0;
          }
          curAddr = binary[pc++];
        } else {
          curAddr = -1;
        }
        appendFlaggedLineFromParts(buf, ALU_MNEMONICS[(a>>>3)&7], src != 6,
          staticIndexedOperand(reg+1, src, curAddr));
        return(pc);
      }
    case 0xcb:
      {
        if (checkBounds(buf, binary, pc+1)) {
          return 0;
        }
        // The order is DD CB d op: the displacement comes first and the operation second.
        int curAddr = binary[pc++];
        a = binary[pc++];
        int src = a & 7;
        int b = (a&0xc0) == 0x40 ? 1 : 0;
        boolean undocumented = src != 6;
        // register that also receives the result; -1 when there is none
        int dst = b == 0 && !undocumented ? -1 : src;
        appendFlaggedLineFromParts(buf, CB_MNEMONICS[(a>>>3)], undocumented,
          staticIndexedOperand(reg+1, 6, curAddr)
          +(dst == -1 ? "" : new StringBuffer(",").append(staticRegName(0, src)).toString()));
        return(pc);
      }
    case 0xe1:
      appendLineWithOperand(buf, " POP  ",
        REGISTER_LABELS[reg2]);
      return(pc);
    case 0xe3:
      appendLineWithOperands(buf, " EX   ",
        staticIndirectName(1),
        REGISTER_LABELS[reg2]);
      return(pc);
    case 0xe5:
      appendLineWithOperand(buf, " PUSH ",
        REGISTER_LABELS[reg2]);
      return(pc);
    case 0xe9:
      appendLineWithOperand(buf, JP_MNEMONIC,
        staticIndirectName(reg2));
      return(pc);
    case 0xf9:
      appendLineWithOperands(buf, LD_MNEMONIC,
        REGISTER_LABELS[1],
        REGISTER_LABELS[reg2]);
      return(pc);
    default:
      appendLine(buf, "?___  ___________");
      // pc already points past the unknown byte, so the caller restarts at it.
      return(-pc);
    }
  }
  
  /**
   * Appends one dump row aligned to 16 bytes. The row holds the row address, up to restCols bytes
   * in hex starting at pc, blanks for columns before pc or after restCols runs out, and the bytes
   * as text from hexChars. hexChars needs an entry for each byte value that appears. Returns the
   * index where the next row starts.
   */
  public static int dumpHexCharLine(StringBuffer buf, int[] data, int pc, int baseAddr, int restCols,
    String[] hexChars) {
    
    int curAddr = baseAddr+pc;
    // start may be negative when pc is not at a row boundary; those columns lie before pc and are
    // never read. baseAddr 0x8003 with pc 0 gives start -3 and row 8000, and the call returns 13.
    int start = pc-(curAddr&0xf);
    int end = start+16;
    int base = curAddr&0xfff0;
    StringBuffer ascii = new StringBuffer();
    buf.append(Log.hex(base&0xfff0,2)).append(" :");
    for (int curPc = start; curPc < end; curPc++) {
      if (curPc < pc || restCols <= 0) {
        buf.append("   ");
        ascii.append(" ");
      } else {
        buf.append(" ").append(Log.hex(data[curPc],1));
        ascii.append(hexChars[data[curPc]]);
        restCols--;
      }
    }
    buf.append(" : ").append(ascii);
    return(end);
  }
  
  /**
   * Appends one Intel HEX data record (type 00) with the bytes from pc up to the next 16-byte
   * address boundary, or fewer when restCols is smaller, and returns the index after the last byte
   * written.
   */
  public static int intelHexRecord(StringBuffer buf, int[] data, int pc, int baseAddr, int restCols) {
    int curAddr = baseAddr+pc;
    // cols is the end index: 16 minus the address's offset within its 16-byte block, plus pc.
    int cols = 16-(curAddr&0xf)+pc;
    
    if (cols-pc > restCols) {
      cols = restCols;
      cols += pc;
    }
    // The sum of the count, both address bytes and the data; the record ends with its two's
    // complement in one byte. For baseAddr 0x100, pc 0, data 01 02 03 and restCols 3, the sum is 3
    // + 1 + 0 + 6 = 10 and the checksum is 0xF6.
    int checkSum = cols-pc+(curAddr>>>8)+(curAddr&0xff);
    buf.append(":").append(Log.hex(cols-pc,1)).append(Log.hex(curAddr&0xffff,2)).append("00");
    
    for (; pc < cols; pc++) {
      buf.append(Log.hex(data[pc],1));
      checkSum += data[pc];
    }
    buf.append(Log.hex(-checkSum&0xff,1)).append("\n");
    return(cols);
  }
  
}

/*
 * Records a tape as a list of ops, each a type and an operand, in the order calls arrive. Text,
 * section and data ops carry an index into textItems, sections or the block arrays, while tone and
 * code ops carry a value. Bytes for a data block go into writeBuffer between startBlock and
 * endBlock and only become an op when endBlock copies them out. explod walks the ops to build a
 * listing. seek and playFrom walk the same ops through reind, which updates the shared playback
 * fields sidx, ridx, pos, time, status and lastCode.
 */
package hal8999.cmt;

import hal8999.util.Log;

/** Collects text lines, sections, data blocks and format ops for a
 *  CMT tape image. Renders a listing of them to a string and steps
 *  through the ops for playback.
 *
 *  @see hal8999.cmt.FormatDetector */
public final class CmtWriter{
  /**
   * Each entry is {type, operand}. Only the first opCount entries are valid, and the array grows
   * in steps of 32.
   */
  public int[][] ops;
  public int opCount;
  private String[] textItems;
  private int textCount;
  /**
   * Each entry has four slots: 0 is the name given to newSection, 1 is text added by
   * appendSectionText, 2 is set by setSub, and 3 is read by getSectionNote.
   */
  public String[][] sections;
  public int sectionCount;
  /**
   * blockData, blockLabels, blockNames, blockKeys and blockTimestamps are parallel arrays indexed
   * by block number. blockAlloc always replaces them together.
   */
  public int[][] blockData;
  private String[] blockLabels;
  private String[] blockNames;
  private String[] blockKeys;
  private long[] blockTimestamps;
  public int blockCount;
  private int[] writeBuffer;
  /**
   * -1 means no block is open. Otherwise it is the number of bytes staged for the open block.
   */
  private int writePos;
  /**
   * Captured by startBlock and consumed by endBlock when the block is committed.
   */
  private String pendingName;
  private String pendingKey;
  private long pendingTime;

  /** Op types stored in ops[i][0]; type 0 is a text line. */
  private static final int OP_NEXT_SECTION = 1; //adr = 1 : next section
  private static final int OP_NONE = 2;         //adr = 2 : marker, sets a status bit only
  private static final int OP_LONG = 3;         //adr = 3 : long tone
  private static final int OP_MEDIUM = 4;       //adr = 4 : medium tone
  private static final int OP_SHORT = 5;        //adr = 5 : short tone
  private static final int OP_CODE = 6;         //adr = 6 : format code
  private static final int OP_DATA = 7;         //adr = 7 : data block

  /**
   * -1 means no code was set and becomes 0x30. For example, format(-1) renders
   * speed(0x30)+frame(0x30) = "<*" + ",8N>".
   */
  private static int formatOrDefault(final int s){
    return (s == -1) ? 0x30: s;
  }

  static public final String fstr(final String n, final int s){
    return new StringBuffer().append(n).append(format(s)).toString();
  }

  static public final String fstr(final String n, final int s, final String f){
    return new StringBuffer().append(n).append(format(s)).append(f).toString();
  }

  /**
   * For example, s=0x112 has speed bits 2 and frame bits 0x110, so the result is "<600" + ",6O>" =
   * "<600,6O>".
   */
  static public final String format(final int s){
    final int f = formatOrDefault(s);
    return new StringBuffer().append(speed(f)).append(frame(f)).toString();
  }

  /**
   * The speed and frame come from separate codes, and -1 is not replaced here. format(-1, -1)
   * yields "<?8:?>".
   */
  static public final String format(final int s, final int f){
    return new StringBuffer().append(speed(s)).append(frame(f)).toString();
  }

  /**
   * Bit 3 selects the doubled rates and the low three bits pick 1, 2 or 4. Any other pattern gives
   * "*". For example, 0x0A gives "<x2:1200".
   */
  private static String speed(final int s){
    if(s == -1) return "<?";
    //speed
    return ((s & 8) == 0) ?
      ((s & 7) == 1) ? "<300" :
      ((s & 7) == 2) ? "<600" :
      ((s & 7) == 4) ? "<1200" :
      "<*" :
    ((s & 7) == 1) ? "<x2:600" :
    ((s & 7) == 2) ? "<x2:1200" :
    ((s & 7) == 4) ? "<x2:2400" :
    "<x2:*";
  }

  /**
   * Bits 4-7 give the data bits: 0x00, 0x10 and 0x20 give 5, 6 and 7, and any other value gives 8.
   * Bits 8-11 give the parity: 0x100 is odd, 0x200 is even, and anything else is none.
   */
  private static String frame(final int s){
    //binary length
    if(s == -1) return "8:?>";
    String blen;
    switch(s & 0xf0){
      case 0x00: blen = ",5"; break;
      case 0x10: blen = ",6"; break;
      case 0x20: blen = ",7"; break;
      default: blen = ",8"; break;
    }
    //parity
    switch(s & 0xf00){
      case 0x100: return blen + "O>";
      case 0x200: return blen + "E>";
      default: return blen + "N>";
    }
  }

  static public final String fstr(final int[] x, final int l){
    return new StringBuffer(" [").append(Log.join(x,l)).append(']').toString();
  }

  static public final String fstr(final String x){
    return new StringBuffer(" [").append(x).append(']').toString();
  }

  /**
   * e is an exclusive end, so the printed end is e-1. A negative e prints "????" as the end, as
   * FormatDetector does with -1.
   */
  static public final String fstr(final int s, final int e){
    return (e < 0) ?
      new StringBuffer(" [").append(Log.hex(s,2)).append("-????]").toString():
      new StringBuffer(" [").append(Log.hex(s,2)).append('-').append(Log.hex(e-1,2)).append(']').toString();
  }

  /**
   * For example, ystr(37) gives " (37byte)".
   */
  static public final String ystr(final int s){
    return new StringBuffer(" (").append(s).append("byte)").toString();
  }

  /**
   * Set from OP_CODE ops by reind and reset to -1 at each section op. getBlobSize then falls back
   * to its defaults.
   */
  private int lastCode;       //format code of the current section, used by getBlobSize()
  public int ridx       =  0;
  public int sidx       =  0;
  public int opi        =  0;
  public int pos        =  0;
  public int time       =  0;
  public int status     =  0;
  public int hitRindex  =  0;// Counts data blocks reached in the current section
  public int bytes;
  /**
   * writePos starts at -1, so write calls are ignored until startBlock. The arrays start small and
   * grow on demand.
   */
  public CmtWriter(final int bytes){
    blockCount = sectionCount = textCount = opCount = 0;
    writePos = -1;
    ridx = sidx = opi = pos = hitRindex = 0;
    this.bytes = bytes;
    ops = new int[32][];
    textItems = new String[16];
    sections = new String[16][];
    blockAlloc(16);
    writeBuffer = new int[65536];
  }
  public CmtWriter(){
    this(255);
  }

  /**
   * Grows ops by 32 slots when full, so ops keep their indexes and operands stay valid.
   */
  final void append(final int op, final int operand){
    if(opCount == ops.length){
      final int[][] t = ops;
      ops = new int[opCount + 32][];
      System.arraycopy(t, 0, ops, 0, opCount);
    }
    ops[opCount] = new int[]{op, operand};
    opCount++;
  }

  /**
   * Tone ops from IplToCmt use operand -1. Merging two of them adds to -2, and reind only treats
   * exactly -1 as the 4800 default.
   */
  public final void addOrMergeOp(final int op, final int operand){
    // Adds to the previous op when it has the same type.
    final int i = opCount - 1;
    // Merges runs of the same type, so two addOrMergeOp(5, 10) calls make one op with operand 20; an
    // empty op list always appends.
    if((i < 0) || (ops[i][0] != op)) append(op, operand);
    else ops[i][1] += operand;
  }

  /**
   * The op's operand is the index of the stored text, which explod uses to print the line.
   */
  public final void setText(final String t){
    if(textCount == textItems.length){
      final String[] st = textItems;
      textItems = new String[textCount + 16];
      System.arraycopy(st, 0, textItems, 0, textCount);
    }
    textItems[textCount] = t;
    append(0, textCount);
    textCount++;
  }

  /**
   * The section op's operand is the new section's 0-based index, which seek matches against s-1.
   */
  public final void newSection(final String k){
    if(sectionCount == sections.length){
      final String[][] s = sections;
      sections = new String[sectionCount + 16][];
      System.arraycopy(s, 0, sections, 0, sectionCount);
    }
    sections[sectionCount] = new String[4];
    sections[sectionCount][0] = k;
    append(OP_NEXT_SECTION, sectionCount);
    sectionCount++;
  }

  /**
   * Does nothing before the first section. Later calls join text to the last section without a
   * separator.
   */
  public final void appendSectionText(final String s){
    if(sectionCount == 0) return;
    if(sections[sectionCount - 1][1] == null) sections[sectionCount - 1][1] = s;
    else sections[sectionCount - 1][1] = new StringBuffer().append(sections[sectionCount - 1][1]).append(s).toString();
  }

  public final void setSub(final String s){
    if(sectionCount == 0) return;
    sections[sectionCount - 1][2] = s;
  }

  /**
   * Replaces all five arrays with new empty ones of the given size. Callers that already hold
   * blocks must copy them back, as endBlock does.
   */
  private void blockAlloc(final int size){
    blockData = new int[size][];
    blockLabels = new String[size];
    blockNames = new String[size];
    blockKeys = new String[size];
    blockTimestamps = new long[size];
  }

  /**
   * Ignored while a block is open, so a second start keeps the first block's name, key and time.
   */
  public final void startBlock(final String name, final String key, final long time){
    if(writePos >= 0) return;
    writePos = 0;
    pendingName = name;
    pendingKey = key;
    pendingTime = time;
  }

  /**
   * Bytes written while no block is open are dropped. The buffer grows by 32768 when full.
   */
  public final void write(final int b){
    if(writePos == -1) return;
    if(writePos == writeBuffer.length){
      final int[] t = writeBuffer;
      writeBuffer = new int[writePos + 32768];
      System.arraycopy(t, 0, writeBuffer, 0, writePos);
    }
    writeBuffer[writePos++] = b;
  }

  public final void endBlock(final String label){
    if(writePos == -1) return;
    final String n = pendingName;
    final String k = pendingKey;
    final long t = pendingTime;
    final int[] d = writeBuffer;
    final int l = writePos;
    // Closing happens before the empty check, so an empty block still closes but adds no op and no
    // entry.
    writePos = -1;
    if(l == 0) return;
    // writeBuffer is reused by the next block, so exactly l bytes are copied into a block of their
    // own.
    final int[] blob = new int[l];
    for(int i = 0; i < l; i++) blob[i] = d[i];
    if(blockCount == blockData.length){
      final int[][] ad = blockData;
      final String[] al = blockLabels;
      final String[] an = blockNames;
      final String[] ak = blockKeys;
      final long[] at = blockTimestamps;
      blockAlloc(blockCount + 16);
      for(int i = 0; i < blockCount; i++){
        blockData[i] = ad[i];
        blockLabels[i] = al[i];
        blockNames[i] = an[i];
        blockKeys[i] = ak[i];
        blockTimestamps[i] = at[i];
      }
    }
    blockData[blockCount] = blob;
    blockLabels[blockCount] = label;
    blockNames[blockCount] = n;
    blockKeys[blockCount] = k;
    // Share the string instance of an earlier block with an equal key
    if(k != null)
      for(int i = 0; i < blockCount; i++)
        if(k == blockKeys[i]) break;
        else if(k.equals(blockKeys[i])){ blockKeys[blockCount] = blockKeys[i]; break; }
    blockTimestamps[blockCount] = t;
    // The data op's operand is the block index, which reind stores into ridx.
    append(OP_DATA, blockCount);
    blockCount++;
  }

  /**
   * Ends any open block with a null label. When no block is open, writePos is -1 and nothing
   * happens.
   */
  public final void close(){
    endBlock(null);
  }

  /**
   * The last code set by setFormat or asFormatCode, starting at -1. DatToCmt reads it to label
   * detected blocks.
   */
  int format = -1;
  public final void setFormat(final int s){
    format = s;
    append(OP_CODE, format);
  }
  /**
   * For example, f=0x135 becomes 0x132, and f=-1 becomes 0x30 and then 0x32.
   */
  public final void asFormatCode(final int f){
    final int ff = (f!=-1) ? f : 0x30;
    format = (ff & 0xff0) | 2; // Keep the frame bits and set speed code 2
    append(OP_CODE, format);
  }

  /**
   * pf starts at 0x80, each tone, marker or section op ORs in its bit, and a data op resets it to
   * 0x01. A block line is written when pf shares a bit with f. So f=0x20 lists only the first
   * block after each section heading. f=0 never lists blocks and indents headings with an extra
   * tab.
   */
  public final String explod(final int f){
    final StringBuffer sb = new StringBuffer();
    // Width for the 1-based section numbers, so they line up in the listing.
    final int d = Log.digits(sectionCount);
    // pf collects the op flags seen since the last data block; f selects which of them list a block
    int pf =  0x80;
    for(int i = 0; i < opCount; i++){
      final int v = ops[i][1];
      switch(ops[i][0]){
        case 0: sb.append(textItems[v]).append("\n");
        break;
        case OP_NEXT_SECTION:
          final String h1, h2;
          if(f == 0){
            h1 = "\t#"; h2 = "\t\t";
          } else {
            h1 = "#"; h2 = "\t";
          }
          sb.append(h1).append(Log.pad(v+1, d))
           .append(" : ")
          .append(sections[v][0]).append("\n");
          if(sections[v][1] != null)
            sb.append(Log.indent(sections[v][1], h2)).append("\n");
          pf |= 0x20;
        break; //section
        case OP_NONE: pf |= 0x10; break;
        case OP_LONG: pf |= 0x08; break;
        case OP_MEDIUM: pf |= 0x04; break;
        case OP_SHORT: pf |= 0x02; break;
        case OP_DATA:
          if((pf & f) > 0) sb.append("\t").append(blockLabels[v]).append("\n");
          pf = 0x01;
        break;
        default:
        break;
      }
    }
    return sb.toString();
  }
  public final String getSectionName(){
    return getSectionItem(sidx, 0);
  }
  public final String getSectionSub(){
    return getSectionItem(sidx, 2);
  }
  public final String getSectionNote(){
    return getSectionItem(sidx, 3);
  }
  /**
   * An index past the end falls back to the last section. For example, i=7 with 3 sections reads
   * section index 2.
   */
  public final String getSectionItem(int i, final int item){
    if(i >= sectionCount) i = sectionCount - 1;
    return sections[i][item];
  }

  // Percent of the current block played; 0 and 100 only at its very start and end
  public final int getProgress(){
    int per;
    // For example, pos=1 in a 200-byte block gives 100/200=0, which is raised to 1, so only pos 0
    // shows 0.
    if(pos == 0) per = 0;
    else if(pos == blockData[ridx].length) per = 100;
    else if((per = (pos*100)/blockData[ridx].length) == 0) per = 1;
    else if(per == 100) per = 99;
    return per;
  }
  /**
   * s keeps the caller's value unless the low nibble of lastCode is one of the listed speed codes.
   * The result is (data bits + start + parity + stop) times s. For lastCode 0x32, s=8 and the
   * result is (8+1+0+1)*8 = 80. With lastCode -1, s is kept and each unit counts 10 bits.
   */
  public final int getBlobSize(int s){
    switch(lastCode & 0xf){
      case 1  : s = 16; break;
      case 2  : s =  8; break;
      case 4  : s =  4; break;
      case 9  : s =  8; break;
      case 10 : s =  4; break;
      case 12 : s =  2; break;
      default : break;
    }
    final int bits;
    switch(lastCode & 0xf0){
      case 0x00: bits = 5; break;
      case 0x10: bits = 6; break;
      case 0x20: bits = 7; break;
      default: bits = 8; break;
    }
    final int parity;
    switch(lastCode & 0xf00){
      case 0x100: parity = 1; break;
      case 0x200: parity = 1; break;
      default: parity = 0; break;
    }
    return (bits + 1/*Start Bit*/ + parity + 1/*Stop Bit*/) * s;
  }
  public final String getBlockName(){
    return blockLabels[ridx];
  }
  /**
   * s is 1-based. The first loop leaves opi on the section op, or on opCount if there is none. The
   * second loop replays ops from there through reind. It returns false with opi on the section's
   * first data op, and true if the next section or the end comes first.
   */
  public final boolean seek(final int s){ // section seek
    opi = 0;
    for(int c = 0; c < opCount; c++, opi++)
      if((ops[opi][0] == OP_NEXT_SECTION) && (ops[opi][1] == s - 1)){
        sidx = s - 1; hitRindex = 0;
        break;
      }
    if(opi == opCount) return true;
    for(int c = opi; c < opCount; c++, opi++){
      if(reind()) return false;
      if(sidx != s - 1) break;
    }
    return true;
  }

  /**
   * Applies the op at opi to the playback state.
   * @return true when the op starts a data block
   */
  private boolean reind(){
    // status bits are only ORed in here and never cleared. time adds up tone lengths since the
    // last section op.
    final int operand = ops[opi][1];
    switch(ops[opi][0]){
      case OP_NEXT_SECTION: sidx = operand; hitRindex = 0; status |= 0x20; lastCode = -1; time = 0; break;
      case OP_NONE: status |= 0x10; break;
      // An operand of -1 counts as 40*120 = 4800. For example, a long and then a short tone, both
      // -1, add 9600.
      case OP_LONG  : status |= 0x08; time += (operand == -1) ? 40*120: operand; break;
      case OP_MEDIUM: status |= 0x04; time += (operand == -1) ? 40*120: operand; break;
      case OP_SHORT : status |= 0x02; time += (operand == -1) ? 40*120: operand; break;
      case OP_CODE: lastCode = formatOrDefault(operand); break;
      case OP_DATA:
        hitRindex++; ridx = operand; pos = 0; status |= 0x01; return true;
      default: break;
    }
    return false;
  }
  /**
   * Steps forward from position and wraps to op 0 at the end of the list. Each visit to op 0
   * resets sidx, hitRindex and ridx and sets status bit 0x80. It returns only once reind reaches a
   * data op, leaving opi on it.
   */
  public final void playFrom(final int position){
    time = 0;
    for(opi = position; ; opi++){
      // wraps around to the start of the tape
      if(opi == opCount) opi = 0;
      if(opi == 0){
        sidx = hitRindex = ridx = 0;
        status |= 0x80;
      }
      if(reind()) return;
    }
  }
}

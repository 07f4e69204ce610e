/*
 * Turns a user string into a data block that loads a fixed header table plus the string's bytes.
 * convertIplString validates and parses the string, and generateIpl frames the bytes into records
 * inside one data block. The block sits between medium and short tone ops before it and short,
 * medium and long tone ops after it.
 */
package hal8999.cmt;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

/** Builds an auto-run IPL block from a user string and emits it as
 *  a CMT data block.
 *
 *  @see hal8999.cmt.CmtWriter */
public final class IplToCmt{
  public   IplToCmt(){}
  public   static final String getVersion(){
    return "Ipl2Cmt : Version 6.0.0";
  }

  private static final int[] head = {
      0x01,0x00,0x00,0x40,   0x00,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
      0x00,0x01,0x01,0x79,   0x09,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,   0x61,0x75,0x74,0x6F,   0x20,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,   0x67,0x6F,0x20,0x74,   0x6F,0x20,0x00,0x00,   0x00,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,   0x6C,0x69,0x73,0x74,   0x20,0x00,0x00,0x00,   0x00,0x00,0x00,0x00,
      0x00,0x00,0x00,0x00,   0x72,0x75,0x6E,0x0D
  };
  public static String convertIplString(final CmtWriter cmt, final String as) throws AssemblerException{
    // Null or empty strings are rejected, and a NumberFormatException from parsing is rethrown as
    // an AssemblerException. A null parse result is reported as too long.
    if((as == null) || (as.length() == 0)) throw new AssemblerException("Ipl2Cmt", "No Data", "IPL String Not Found");
    int[] ipl;
    try{ ipl = Log.parseBytes(as, 91, -1); }
    catch(final NumberFormatException x){
      throw new AssemblerException("Ipl2Cmt", x);
    }
    if(ipl == null) throw new AssemblerException("Ipl2Cmt", "IPL String Too Long", new StringBuffer("IPL : ").append(as).toString());
    return generateIpl(cmt, ipl, new StringBuffer("*IPL\t").append(as).toString());
  }
  private static String generateIpl(final CmtWriter cmt, final int[] ipl, final String desc){
    // size covers the header table, the user bytes and one trailing zero. addr is the load address
    // of the last of those bytes.
    final int size = (head.length + ipl.length + 1);
    final int addr = 0xEA68 + size - 1;
    // Header first, then the user bytes; the last byte stays 0
    final int[] org = new int[size];
    System.arraycopy(ipl, 0, org, head.length, ipl.length);
    System.arraycopy(head, 0, org, 0, head.length);
    int raw = 0;
    // Each tone op is merged into the previous op if that op has the same type.
    cmt.addOrMergeOp(4, -1);
    cmt.addOrMergeOp(5, -1);

    // Code 2 means speed bits 2 and frame bits 0, which format renders as "<600,5N>".
    cmt.setFormat(2);

    cmt.startBlock(desc, null, -1);
    // Load address 0xEA68 and its checksum
    cmt.write(0x3A);
    cmt.write(0xEA);
    cmt.write(0x68);
    // 0xAE is (-0xEA-0x68)&0xff, the checksum FormatDetector tests after its 0x3A signatures.
    cmt.write(0xAE);
    // Records of up to 255 bytes: 0x3A, length, data, checksum
    for(int i = 0, blobSize = size; blobSize > 0; blobSize -= i){
      i = (blobSize > 255) ? 255: blobSize;
      cmt.write(0x3A);
      cmt.write(i);
      int chk = 0;
      for(int j = 0; j < i; j++){
        cmt.write(org[raw]);
        chk += 0xff - org[raw++];
      }
      cmt.write(chk&0xFF);
    }
    // End record
    cmt.write(0x3A);
    // A record with length 0 and checksum 0 ends the data.
    cmt.write(0x00);
    cmt.write(0x00);
    cmt.endBlock(CmtWriter.fstr("MONITOR:IPL/N", 2, CmtWriter.fstr(0xEA68, addr)));
    // The closing tones come in the reverse order of the opening ones, and a long tone is added
    // last.
    cmt.addOrMergeOp(5, -1);
    cmt.addOrMergeOp(4, -1);
    cmt.addOrMergeOp(3, -1);
    return "[IPL/N]";
  }
}

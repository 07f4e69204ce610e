package hal8999.cmt;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Splits a raw .cmt byte stream (what the recorder writes) into
 *  tape blocks: BASIC header and body, monitor records, $$$ boot
 *  records and plain data between them, each labelled by the
 *  format detector and framed by tone ops.
 *
 *  @see hal8999.cmt.FormatDetector
 *  @see hal8999.cmt.CmtWriter */
public final class CmtConverter{
  static{
    final String[] v = { getVersion(), FormatDetector.getVersion() };
  }

  public static final String getVersion(){
    return "Cmt2Cmt : Version 6.0.0";
  }

  /** start and end are byte positions in the file, -1 meaning its start or end. */
  public static String convert(final CmtWriter cmt, final File src,
    final long start, final long end
  ) throws AssemblerException{
    final long length = src.length();
    if(length == 0) throw new AssemblerException("Cmt2Cmt", "No Data / File Not Found", src);
    final long s = (start == -1) ? 0: start,
      e = (end == -1) ? length: (end > length) ? length: end;
    if(e <= s) throw new AssemblerException("Cmt2Cmt", "Illegal Parameter",
      new StringBuffer("Start : ").append(s).append("\nEnd : ").append(e-1).toString(), src
    );
    final int[] data = new int[(int)(e - s)];
    BufferedInputStream is = null;
    try{
      is = new BufferedInputStream(new FileInputStream(src));
      // Skips to the start offset one byte at a time; start is never beyond the clamped end here.
      for(long cp = 0; cp < s; cp++) is.read();
      for(int i = 0; i < data.length; i++) data[i] = is.read() & 0xff;
      return splitBlocks(cmt, data, src.getName(), src.getParent(), s);
    }catch(final IOException x){
      throw new AssemblerException("Cmt2Cmt", x, src);
    }finally{
      // The writer is closed even when reading fails.
      cmt.close();
      if(is != null){
        try{ is.close(); }
        catch(final IOException x){ Log.error("Cmt2Cmt", x); }
      }
    }
  }

  private static String splitBlocks(final CmtWriter cmt, final int[] d,
    final String name, final String path, final long base
  ){
    final StringBuffer sb = new StringBuffer();
    boolean afterHeader = false;
    int p = 0;
    while(p < d.length){
      int q = blockEnd(d, p);
      final boolean basicHeader = (p + 16 <= d.length) && isBasicHeader(d, p);
      if(q < 0){
        // plain data up to the next recognised block
        for(q = p + 1; q < d.length && blockEnd(d, q) < 0; q++);
      }
      if(afterHeader){
        // a BASIC body follows its header after a short mark
        cmt.addOrMergeOp(5, 0x3C0);
      } else {
        cmt.addOrMergeOp(4, -1);
        cmt.addOrMergeOp(5, -1);
      }
      final int format = cmt.format;
      cmt.startBlock(new StringBuffer("*CMT\t").append(name).append("\t0x")
        .append(Long.toHexString(base + p).toUpperCase()).append("\t0x")
        .append(Long.toHexString(base + q - 1).toUpperCase()).toString(), path, base + p);
      final int[] buf = FormatDetector.newDataBuffer();
      int i = 0;
      for(int k = p; k < q; k++){
        cmt.write(d[k]);
        // Only the first buf.length bytes reach the detector, but it is told the full block
        // length.
        if(i < buf.length) buf[i++] = d[k];
      }
      final String label = FormatDetector.detect(buf, i, q - p, format, name);
      cmt.endBlock(label);
      sb.append(label).append('\n');
      // Remembers a header so the next block, its body, gets only the short mark and the header
      // gets no closing tone ops.
      afterHeader = basicHeader;
      if(!afterHeader){
        cmt.addOrMergeOp(5, -1);
        cmt.addOrMergeOp(4, -1);
        cmt.addOrMergeOp(3, -1);
      }
      p = q;
    }
    return sb.toString();
  }

  /**
   * Returns the end (exclusive) of the block that starts at p, or -1 when no known block starts
   * there. A BASIC header is followed by its body, which runs to the end of the first run of ten
   * or more zeros (the program end and its padding).
   */
  private static int blockEnd(final int[] d, final int p){
    final int n = d.length;
    if(p + 16 <= n && isBasicHeader(d, p)) return p + 16;
    // A body is recognised only directly after a 16-byte header.
    if(p >= 16 && isBasicHeader(d, p - 16)){
      int zeros = 0, k = p;
      for(; k < n; k++){
        if(d[k] == 0) zeros++;
        else if(zeros >= 10) break;
        else zeros = 0;
      }
      // The block ends at the first non-zero byte after ten or more zeros, or at the file end.
      // Example: body from 16 with zeros 28..39 and a non-zero byte at 40 gives 40.
      return k;
    }
    if(p + 9 <= n && d[p] == 0x24 && d[p + 1] == 0x24 && d[p + 2] == 0x24) return p + 9;
    // monitor format: ':' hi lo sum, then ':' len data.. sum records up to ':' 00 00; a broken
    // chain is not taken as a monitor block
    if(p + 4 <= n && d[p] == 0x3A && ((d[p + 1] + d[p + 2] + d[p + 3]) & 0xff) == 0){
      int k = p + 4;
      while(k + 3 <= n && d[k] == 0x3A){
        final int len = d[k + 1];
        if(len == 0) return (d[k + 2] == 0) ? k + 3: -1;
        // Each record is ':' len sum plus len data bytes.
        k += 3 + len;
      }
    }
    return -1;
  }

  private static boolean isBasicHeader(final int[] d, final int p){
    for(int k = 0; k < 10; k++) if(d[p + k] != 0xD3) return false;
    return true;
  }
}

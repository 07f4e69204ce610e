/*
 * Copies a byte range of a file into a CmtWriter data block. convert checks and clamps the range
 * and opens the file. copyRange then streams each byte of the range into the open block and keeps
 * the first bytes for FormatDetector. The detected label closes the block. The writer is closed in
 * a finally block, so a block opened before a read error is still ended.
 */
package hal8999.cmt;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Copies a byte range of a file into a CMT data block and labels
 *  it with the detected format.
 *
 *  @see hal8999.cmt.FormatDetector
 *  @see hal8999.cmt.CmtWriter */
public final class DatToCmt{
  static{
    final String[] v = { getVersion(), FormatDetector.getVersion() };
  }

  public static final String getVersion(){
    return "Dat2Cmt : Version 6.0.0";
  }

  /**
   * start and end of -1 mean the file's start and end. end is exclusive and clamped to the file
   * length. For example, with a 100-byte file, start 10 and end 200 copy bytes 10 to 99, which is
   * 90 bytes.
   */
  public static String convert(final CmtWriter cmt, final File src,
    final long start, final long end
  ) throws AssemblerException{
    final long length = src.length();
    if(length == 0) throw new AssemblerException("Dat2Cmt", "No Data / File Not Found", src);
    final long s = (start == -1) ? 0: start,
      e = (end == -1) ? length: (end > length) ? length: end;
    if(e <= s) throw new AssemblerException("Dat2Cmt", "Illegal Parameter",
      new StringBuffer("Start : ").append(s).append("\nEnd : ").append(e-1).toString(), src
    );
    String err = "";
    final String path = src.getParent(), name = src.getName();
    BufferedInputStream is = null;
    try{
      is = new BufferedInputStream(new FileInputStream(src));
      err = copyRange(cmt, is, s, e, name, path);
    }catch(final IOException x){
      throw new AssemblerException("Dat2Cmt", x, src);
    }finally{
      // If endBlock already ran, writePos is -1 and this does nothing. After an IOException it
      // commits the partial block with a null label.
      cmt.close();
      if(is != null){
        try{ is.close(); }
        catch(final IOException x){ Log.error("Dat2Cmt", x); }
      }
    }
    return err;
  }

  private static String copyRange(final CmtWriter cmt, final BufferedInputStream is,
    final long s, final long e, final String name, final String path
  ) throws IOException{
    // Read before the block is written, so the label shows the writer's last set format code.
    final int format = cmt.format;
    // The name is kept unchanged when it already ends in .cmt. The parent path becomes the block
    // key and the start offset becomes its timestamp.
    cmt.startBlock(
      name.toLowerCase().endsWith(".cmt") ? name:
      new StringBuffer("*CMT\t").append(name).toString(),
      path, s
    );
    int data;
    for(long cp = 0; cp < s; cp++) is.read();
    final int[] buf = FormatDetector.newDataBuffer();
    int i = 0;
    for(long cp = s; cp < e; cp++){
      cmt.write(data = is.read());
      // Every byte in the range goes to the block, but only the first buf.length bytes are kept
      // for detection.
      if(i < buf.length) buf[i++] = data;
    }
    // i is the number of bytes kept for detection, and e-s is the full block size used in the
    // fallback label.
    cmt.endBlock(FormatDetector.detect(buf, i, (int)(e - s), format, name));
    return "";
  }
}

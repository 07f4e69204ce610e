/*
 * Labels a data block from its first bytes. detect tries each signature at every offset in table
 * order. Negative entries copy the matched byte into pad, and the first match that passes its case
 * checks builds the label through CmtWriter.fstr. If nothing matches, the label is the given name
 * plus the format text and the block size.
 */
package hal8999.cmt;

/** Format detection for raw binary blocks. Searches the head of a
 *  data block for known byte signatures and builds a label for the
 *  format found. Stateless.
 *
 *  @see hal8999.cmt.CmtWriter */
public final class FormatDetector{
  /**
   * formats[0] is indexed like signatures. Signature 4 takes its label from formats[1] instead,
   * choosing slot 0 or 1 by the decode test in detect.
   */
  private        final static String[][] formats =
  new String[][]{
    new String[]{ "unknownFormat",
      "Enix:PacLand", 
      "Hudson:MOMO", "BASIC", 
      null,
      "YAMETE!!",
      "BondSoft:0x3A", "MONITOR", "FujiOnkyo:0x6E", 
      "BondSoft:0xAA", "TecnoSoft:0x3F", "WestSide:0x3C", 
      "DataFile",
      "CarryLab:JE6#Loader",
      "CarryLab:JE6#Data", "HudsonCOMPAC:FORM/PC"
    },
    new String[]{ "MONITOR", "BondSoft:YAMETE!!" }
  };
  // Signatures, indexed like formats[0]. A negative entry -n takes any byte and stores it in pad[n-1].
  private static final int[][] signatures =
  new int[][]{
    new int[]{
        0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15
    },new int[]{
        211,211,211,211,211,211,211,211,211,211,
        211,211,211,211,211,211,211,211,211,211,
        211,211,211,211,211,211,211,211,211,211,
        170, -5, -6, -7, -8, -9,-10
    },new int[]{
        211,211,211,211,211,211,211,211,
        211,211,211,211,211,211,211,211
    },new int[]{
        211,211,211,211,211,211,211,211,211,211,
        -5, -6, -7, -8, -9,-10
    },new int[]{
      36, 36, 36, -5, -6, -7, -8, -9,-10
    },new int[]{ 
      58,-1, -2, -3, 58, 12,212, 32, 210, 32,
      195,32, 32, 32,33, 32, 33, 32, 105, 58, 
      0, 0, 58
    },new int[]{
      58,-1, -2, -3, 58, 152
    },new int[]{
      58,-1, -2, -3, 58
    },new int[]{
      110,-1, -2, -3, 110
    },new int[]{
      170,-1, -2, -3, 170
    },new int[]{
      63,-1, -2, -3, 63
    },new int[]{
      60,-1, -2, -3, 60
    },new int[]{
      156,156,156,156,156,156
    },new int[]{
      74, 69, 54
    },new int[]{
      255, 255, 255, 255,-5,-6, -7,-8, -9, -10
    },new int[]{
      62,
      -5,-6,-7,-8,-9,-10,-11,-12,-13,-14,-15,-16,-17,-18,-19,
      0,
      -1,-2,-3,-4,
      0
    }
  };

  public   static final String getVersion(){
    return "CmtUtil : Version 6.0.0";
  }

  /**
   * 37 is the length of the longest signature, signatures[1]: thirty bytes of 211, then 170, then
   * six wildcards.
   */
  public      static int[] newDataBuffer(){
    return new int[37];
  }

  /**
   * data holds len valid bytes. size is the full block size, shown only in the fallback label.
   * format supplies the speed and frame text.
   */
  public      static String detect(final int[] data, final int len,
    final int size, final int format, final String name
  ){
    // Holds the wildcard bytes: entry -n stores into pad[n-1]. Slots left over from an earlier
    // failed attempt keep their values.
    final int[] pad = new int[20];
    for(int p = 0; p < len; p++){
      final int rest = len - p;
      // Starts at 1 because signatures[0] holds indexes, not a signature.
      for(int i = 1; i < signatures.length; i++){
        if(rest < signatures[i].length) continue;
        // s stays the signature index on a match and becomes -1 on a mismatch. ptr advances once
        // per entry, because wildcards consume a byte too.
        int s = i, ptr = p;
        for(int j = 0; j < signatures[i].length; j++){
          if(signatures[i][j] < 0){
            pad[-1 - signatures[i][j]] = data[ptr++];
          } else if(signatures[i][j] != data[ptr]){ s = -1;
            break;
          } else ptr++;
        }
        if(s == -1) continue;

        switch(s){
          case 1:
          case 3:
          case 15:
            return CmtWriter.fstr(formats[0][s], format, CmtWriter.fstr(pad, 4));
          // The three bytes of 36 are followed by six wildcards in pad[4..9]. If either byte pair
          // test holds, each byte from pad[4] on is rotated right by one bit and negated mod 256.
          // For example, 0x03 rotates to 0x81 and negates to 0x7F.
          case 4:{
            int v = 0;
            if(
              ((pad[5] == 0x1d) && (pad[8] == 0x1d)) ||
              ((pad[4] == 0x79) && (pad[6] == 0x19))
            ){
              v = 1;
              // decode the bytes after the header
              for(int k = 4; k < pad.length; k++){
                final int pw = pad[k];
                pad[k] = (0 - (((pw >>> 1) | (pw << 7)) & 0xff))&0xff;
              }
            }
            return CmtWriter.fstr(formats[1][v], format, CmtWriter.fstr(pad, 4));
          }
          case 6:
            // The address formed from the two wildcard bytes is compared with 60008 (0xEA68). A
            // match switches to the label at index 7, and the checksum test below still applies.
            if(((pad[0] << 8) | pad[1]) == 60008) s = 7;
            break;
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
            break;
          case 14:
            // Accepted only when exactly 10 bytes were buffered and pad[4] is not 255 or 211.
            // Otherwise the search moves to the next signature.
            if((len == 10) && (pad[4] != 255) && (pad[4] != 211)){
              return CmtWriter.fstr(formats[0][s], format, CmtWriter.fstr(pad, 4));
            }
            continue;
          // Signatures 2, 5, 12 and 13 give a label with no bracketed detail.
          default:
            return CmtWriter.fstr(formats[0][s], format);
        }
        // address header: the third byte is the checksum of the two address bytes
        if(((-pad[0] - pad[1])&0xff) == pad[2])
          return CmtWriter.fstr(formats[0][s], format, CmtWriter.fstr((pad[0] << 8) | pad[1], -1));
      }
    }
    return CmtWriter.fstr(name, format, CmtWriter.ystr(size));
  }
}

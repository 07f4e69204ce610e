/*
 * Writes separator text lines into a CmtWriter. addSource frames a text between two rule lines and
 * then opens a section named after the file, so those three text ops come before that section's
 * op.
 */
package hal8999.cmt;

import java.io.File;

public final class CmtHeader{
  static{
    final String[] formatName = {"\tfmt=BAS","\tfmt=BIN","\tfmt=NEC","\tfmt=HEX"};
    final int[] hexDigits = {
      0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x41,0x42,0x43,0x44,0x45,0x46
    };
    final int[] cmtHeadNec = {
      0x3A,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x31,0x46,0x46,0x0D,0x0A
    };
    final int[] cmtHeadBas = {
      0x3A,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x31
    };
  }
public static void addSource(CmtWriter writer, String text, File file){
  writer.setText("================================================");
  writer.setText(text);
  writer.setText("================================================");
  writer.newSection(file.getName());
}
public static void insertHeader(CmtWriter writer){
  writer.setText("================================================");
}
}

/*
 * Converts a tab-separated script into cassette output through a CmtWriter. convertFile opens the
 * script with its detected encoding and passes the reader to convertReader. convertReader takes
 * the first token of each line as an op: some directives set state or open sections, other
 * directives pick an operand code, and plain file names pick one by extension. The operand then
 * selects writer calls or an outside converter. srcPath, ipl, obj, sub and writer.format carry
 * over between lines, and parseTicks reads writer.format, so a *USART line changes how later plain
 * lengths are scaled.
 */
package hal8999.cmt;

import emu.j80.Config;
import hal8999.j80.audio.PrinterPort;
import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class Cas2CmtConverter {
	
	static {
		// Runs once when the class is initialised, calling getVersion on each listed converter
		// class.
		String v[] = { "Cas2Cmt : Version 6.3.0",
					   "Bas2Cmt : Version 6.0.0", "Bin2Cmt : Version 6.0.0",
					    CmtConverter.getVersion(), IplToCmt.getVersion(),
					    DatToCmt.getVersion(), T88Writer.getVersion(),
					    N80Writer.getVersion(), FormatDetector.getVersion()
					  };
	}
	
	public final static String convertFile(CmtWriter writer, File csv, String subfilter) throws AssemblerException {

		// File.length is also 0 for a file that does not exist, so both cases are reported here.
		if (csv.length() == 0)
			throw new AssemblerException("Cas2Cmt", "No Data / File Not Found", csv);

		// Base directory for relative names in the script; *SRC can replace it for later lines.
		String csvPath = csv.getParent();
		BufferedReader br = null;
		try {
			String enc = Log.detectEncoding(csv);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(csv), enc));
			return convertReader(writer, br, subfilter, csvPath);
		}
		catch (IOException e) {
			throw new AssemblerException("Cas2Cmt", e, csv);
		}
		catch (AssemblerException e2) {
			// Converter errors are rethrown with the script file attached.
			throw new AssemblerException(e2, csv);
		}
		finally {
			// The writer is closed first, on success and on failure alike; a failure to close the
			// reader is only logged.
			writer.close();
			if (br != null) {
				try {
					br.close();
				}
				catch (IOException e3) {
					Log.printError("Cas2Cmt", e3);
				}
			}
		}
	}

	private final static String convertReader(CmtWriter writer, BufferedReader br, String subfilter, String csvPath) throws AssemblerException {

		int lineCount = 0;

		StringTokenizer st;
		// ipl, obj and sub keep their values across lines, so a value set on one line stays until
		// another line replaces it.
		String line = "", op, ipl = null;
		File obj = null;
		// Used only when a content line comes before any *TITLE.
		String title = " < No Title >", sub = null;

		// -1 means no section has been opened yet.
		int sectionIndex = -1;

		String srcPath = csvPath;
		try {

			while ((line = br.readLine()) != null) {
				lineCount++;
				if (line.length() == 0)
					continue;
				// StringTokenizer merges runs of tabs, so empty columns do not shift the tokens.
				st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens()) continue;
				op = st.nextToken();
				if (op.startsWith("//"))
					continue;

				// Text lines are handled before any section is opened, so they never create one.
				if (op.startsWith("##")) {
					if (st.hasMoreTokens())
						writer.setText(st.nextToken());
					else
						writer.setText("");
					continue;
				}
				else if (op.equals("*SRC")) {
					if (st.hasMoreTokens()) {
						op = st.nextToken();
						if (!op.startsWith("//"))
							srcPath = Log.resolvePath(csvPath, op);
					}
					continue;
				}
				else if (op.equals("*TITLE")) {
					// Each *TITLE opens a new section; without a usable name a placeholder title
					// is used.
					sectionIndex++;
					if (st.hasMoreTokens()) {
						op = st.nextToken();
						if (op.startsWith("//"))
							op = " < Title Not Defined >";
					}
					else
						op = " < Title Not Defined >";
					title = op;

					writer.newSection(title);

					continue;
				}
				else if (op.equals("*OUT") || op.equals("*OBJ"))
					continue;

				// The first content line without a preceding *TITLE opens a section with the
				// default title.
				if (sectionIndex == -1) {
					writer.newSection(title);
					sectionIndex = 0;
				}

				// A bare %% line appends only a newline.
				if (op.startsWith("%%")) {
					if (st.hasMoreTokens()) {
						op = st.nextToken();
						writer.appendSectionText(op);
					}
					writer.appendSectionText("\n");

					continue;
				}

				// Codes: 0 usart, 10 to 13 pulses and index, 20 ipl, 30 to 34 file formats, 40 and
				// 41 sub paths; unknown * directives skip the line.
				int operand = 0;
				if (op.startsWith("*")) {
					if (op.equals("*USART"))
						operand = 0;
					else if (op.equals("*MARK"))
						operand = 10;
					else if (op.equals("*SPACE"))
						operand = 11;
					else if (op.equals("*BLANK"))
						operand = 12;
					else if (op.equals("*INDEX"))
						operand = 13;
					else if (op.equals("*IPL"))
						operand = 20;
					else if (op.equals("*BIN"))
						operand = 30;
					else if (op.equals("*BAS"))
						operand = 31;
					else if (op.equals("*N80"))
						operand = 32;
					else if (op.equals("*T88"))
						operand = 33;
					else if (op.equals("*CMT"))
						operand = 34;
					else if (op.equals("*KEY"))
						operand = 40;
					else if (op.equals("*PNL"))
						operand = 41;
					else
						continue;

					// These ops need an argument token; if it is missing or is a comment, the
					// whole line is skipped.
					if (operand >= 20) {
						if (!st.hasMoreTokens())
							continue;
						op = st.nextToken();
						if (op.startsWith("//"))
							continue;
						if (operand == 20) {
							//ipl
							ipl = op;
						}
						else if (operand >= 40) {
							sub = Log.resolvePath(srcPath, op);
						}
						else {
							obj = Log.resolveFile(srcPath, op);
						}
					}
				}
				else {
					// The extension check ignores case, and any other extension is treated as CMT
					// (34).
					String _op = op.toLowerCase();
					if (_op.endsWith(".bin"))
						operand = 30;
					else if (_op.endsWith(".bas"))
						operand = 31;
					else if (_op.endsWith(".n80"))
						operand = 32;
					else if (_op.endsWith(".t88"))
						operand = 33;
					else
						operand = 34;
					obj = Log.resolveFile(srcPath, op);

				}

				switch (operand) {
					case 0 : {
							//Usart Op
							int usartOp = -1, usartType = -1, usartParity = -1;

							// A later option overrides an earlier one in the same group, and
							// unknown tokens are ignored.
							while (st.hasMoreTokens()) {
								op = st.nextToken();
								if (op.startsWith("//"))
									break;
								else if (op.equals("-300"))
									usartOp = 1;
								else if (op.equals("-600"))
									usartOp = 2;
								else if (op.equals("-1200"))
									usartOp = 4;
								else if (op.equals("-x2"))
									usartOp = 8;
								else if (op.equals("-x2:600"))
									usartOp = 8 + 1;
								else if (op.equals("-x2:1200"))
									usartOp = 8 + 2;
								else if (op.equals("-x2:2400"))
									usartOp = 8 + 4;

								else if (op.equals("-5"))
									usartType = 0;
								else if (op.equals("-6"))
									usartType = 16;
								else if (op.equals("-7"))
									usartType = 32;
								else if (op.equals("-8"))
									usartType = 48;

								else if (op.equals("-odd"))
									usartParity = 256;
								else if (op.equals("-even"))
									usartParity = 512;
							}

							// A missing group gets 48, which its mask reduces: 0 for speed and
							// parity, 0x30 for the character length. Example: "-1200 -even" gives
							// 4 | 0x30 | 0x200 = 0x234.
							if (usartOp != -1 || usartType != -1 || usartParity != -1) {
								if (usartOp == -1)
									usartOp = (1 + 2) << 4;
								if (usartType == -1)
									usartType = (1 + 2) << 4;
								if (usartParity == -1)
									usartParity = (1 + 2) << 4;
								operand = 0x00 | (usartOp & 0xF) | (usartType & 0xF0) | (usartParity & 0xF00);
							}
							else {
								operand = -1;
							}

							// Kept on the writer so that parseTicks can test bit 0x8 on later
							// lines; -1 has that bit set.
							writer.format = operand;
							writer.append(6, operand);

						}
					break;

					case 10 :
					// Only a mark passes isMark as true; mark, space and blank use ops 5, 4 and 3.
					writer.addOrMergeOp(4 + 1, parseTicks(writer, st, true));
					break;

					case 11 :
					writer.addOrMergeOp(4, parseTicks(writer, st, false));
					break;

					case 12 :
					writer.addOrMergeOp(3, parseTicks(writer, st, false));
					break;

					// A non-numeric index throws NumberFormatException, which is reported below
					// with the line number.
					case 13 : {
							int index = -1;
							if (st.hasMoreTokens()) {
								op = st.nextToken();
								if (!op.startsWith("//"))
									index = Integer.parseInt(op);
							}
							writer.append(2, index);
						}
					break;

					case 20 :
					IplToCmt.convertIplString(writer, ipl);
					break;

					// name= and address= may appear anywhere; the first bare number is start and
					// the second is an inclusive end, made exclusive by the +1. Example: "0x8000
					// 0x80FF" gives start 32768 and end 33024.
					case 30 : {
							long start = -1, end = -1;
							int addr = -1;
							String name = null;
							while (st.hasMoreTokens()) {
								op = st.nextToken();
								if (op.startsWith("//"))
									break;
								else if (op.startsWith("name="))
									name = op.substring("name=".length());
								else if (op.startsWith("address="))
									addr = Log.getInt(op);
								else if (start == -1) {
									start = Long.decode(op).longValue();
								}
								else if (end == -1)
									end = Long.decode(op).longValue() + 1;
							}
							PrinterPort.convertBinFile(writer, obj, start, end, addr, name);
						}
					break;

					// Any bare token sets start, so the last one wins.
					case 31 : {
							long start = -1;
							boolean mode = false;
							String name = null;
							int rem = -1;
							while (st.hasMoreTokens()) {
								op = st.nextToken();
								if (op.startsWith("//"))
									break;
								else if (op.equals("-all"))
									mode = true;
								else if (op.startsWith("name="))
									name = op.substring("name=".length());
								else if (op.startsWith("rem="))
									rem = Log.getInt(op);
								else
									start = Long.decode(op).longValue();
							}
							Config.convertBasToCmt(writer, obj, start, name, rem, mode);
						}
					break;

					case 32 :
					N80Writer.writeN80(writer, obj);
					break;

					case 33 : case 34 : {
							long start = -1L;
							long end = -1L;
							if (st.hasMoreTokens()) {
								op = st.nextToken();
								if (!op.startsWith("//")) {
									start = Long.decode(op).longValue();
									if (st.hasMoreTokens()) {
										op = st.nextToken();
										if (!op.startsWith("//"))
											end = Long.decode(op).longValue() + 1;
									}
								}
							}

							// T88 goes to DatToCmt only when both bounds are given; CMT goes there
							// whenever a start is given.
							if (operand == 33)
								if (start != -1 && end != -1)
									DatToCmt.convert(writer, obj, start, end);
								else
									T88Writer.writeT88(writer, obj, start, end);
							else {
								if (start != -1)
									DatToCmt.convert(writer, obj, start, end);
								else
									CmtConverter.convert(writer, obj, start, end);
							}

						}
					break;

					case 40 : {
							// With no further token, sub is set outright; otherwise it is set only
							// when some listed token equals subfilter, so a null subfilter sets
							// nothing.
							if (st.hasMoreTokens() && !(op = st.nextToken()).startsWith("//")) {

								if (subfilter != null)
									while (true) {

										if (op.equals(subfilter)) {
											writer.setSub(sub);
											break;
										}
										else if (st.hasMoreTokens()) {
											op = st.nextToken();
											if (op.startsWith("//"))
												break;
										}
										else
											break;
									}
							}
							else
								writer.setSub(sub);
						}
					break;

					case 41 : {
							// Stores sub in slot 3 of the last section's row, and does nothing
							// when sectionCount is zero.
							if (writer.sectionCount != 0) {
								writer.sections[writer.sectionCount - 1][3] = sub;
							}
						}
					break;

					default :
					break;
				}

			}
		}
		catch (IOException e) {
			// The message holds the number and text of the failing line.
			title = "Line(" + lineCount + ") : " + line;
			throw new AssemblerException("Cas2Cmt", e, title);
		}
		catch (NumberFormatException e2) {
			title = "Line(" + lineCount + ") : " + line;
			throw new AssemblerException("Cas2Cmt", e2, title);
		}
		catch (AssemblerException e3) {
			// The converter's message is wrapped together with the current title and line.
			title = "Error : " + e3.getMessage() + "\n" + "Title : " + title + "\n" + "Line(" + lineCount + ") : " + line;
			throw new AssemblerException("Cas2Cmt", "Converter Error", title);
		}

		// Success always returns an empty string.
		return "";

	}

	// Reads a length given in ticks, msec, sec or plain units; -1 when none is given.
	private static int parseTicks(CmtWriter writer, StringTokenizer st, boolean isMark) {
		String op;
		int ticks = -1;

		if (st.hasMoreTokens()) {
			op = st.nextToken();
			if (op.startsWith("//"))
				return -1;
			int idx;
			// "msec" is tested before "sec" because "msec" also contains "sec". With 4800 ticks
			// per second, "250msec" gives 250 * 4800 / 1000 = 1200.
			if ((idx = op.indexOf("tick")) >= 0)
				ticks = Integer.parseInt(op.substring(0, idx));
			else if ((idx = op.indexOf("msec")) >= 0)
				ticks = ( Integer.parseInt(op.substring(0, idx)) * 4800 ) / 1000;
			else if ((idx = op.indexOf("sec")) >= 0)
				ticks = Integer.parseInt(op.substring(0, idx)) * 4800;
			else {
				// A plain number is doubled for a mark and quadrupled otherwise when bit 0x8 is
				// clear; when it is set, a mark is kept as is and other lengths are doubled.
				if ( (writer.format & 0x8) == 0)
					ticks = isMark ? ( Integer.parseInt(op) << 1 ) : ( Integer.parseInt(op) << 2 );
				else
					ticks = isMark ? Integer.parseInt(op) : ( Integer.parseInt(op) << 1 );
			}
		}

		return ticks;
	}


}

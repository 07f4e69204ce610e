/*
 * Two-pass assembler core that turns source files into a 65536-entry int code image, leaving
 * CPU-specific mnemonics and operand classes to a subclass. assemble calls runPasses, which resets
 * state and runs assembleFile twice: first with definingPass set, where overlapping writes and
 * redefinitions are rejected, then again after symbols.init(). assembleFile feeds each line to
 * processLine, which tokenizes it and dispatches to conditionals, macro recording and expansion
 * (through runLines), directives, the subclass's encodeMnemonic, EQU and labels. All emitters
 * share the location counter held by the symbol evaluator and the per-line token cursor. Image
 * entries are -1 when unused; values carrying bits in 0xF0000 are tagged placeholders rather than
 * plain bytes.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Two-pass assembler core: directives, conditionals, macros and the code image.
 * Subclasses encode the mnemonics and classify the operands of a concrete CPU.
 */
public abstract class Assembler
{
    // --processing flags
    private boolean definingPass;
    /**
     * When set, assembleFile and runLines catch errors line by line, record hasError and keep
     * going instead of stopping at the first error.
     */
    private boolean debug;
    /**
     * Set by a caught line error in debug mode; after the first run it clears all state, and after
     * the second run it makes runPasses abend.
     */
    private boolean hasError;
    /**
     * Set once an error has been wrapped with its file and line, so the assembleFile levels of
     * enclosing INCLUDE files rethrow it unchanged instead of wrapping it again.
     */
    private boolean fatal;

    // --output data
    private BufferedWriter listing;
    /**
     * Written between the listing columns and the source text; runLines sets "+\t" while a
     * macro-expanded line is processed and restores "\t" afterwards.
     */
    private String indent;
    /**
     * Entries below 0x10000 are plain bytes; DEFS stores its fill value, which is -2 when no fill
     * is given, and assemble copies only entries that are zero or more.
     */
    private int[] image; // code image, key=address(0~65535), -1 = unused

    // --sub systems
    private String line; // parsed input line
    /**
     * Tokens of the current line, filled by tokenize; the array grows when needed and is never
     * shrunk.
     */
    private String[] tokens; // input tokens
    /**
     * len counts the tokens of the line and pos indexes the next unread one; pos == 1 after
     * reading a keyword means no label came before it.
     */
    private int len, pos; // length, pointer
    /**
     * Holds the symbols and the location counter that every emitter reads and advances.
     */
    private ExpressionEvaluator symbols;
    /**
     * Records MACRO, REPT, IRP and IRPC bodies; its level and count fields track the open blocks.
     */
    private MacroTable macros;
    /**
     * Classes of up to five operand tokens, computed by evalExpression before any pattern is
     * tried; 0xF0000 in a slot means no operand is there.
     */
    private int[] operands = new int[5]; // buffer filled by encodeOperands
    /**
     * Operand bytes or tagged placeholders collected for one pattern, used in order to fill the
     * zero bytes of its opcode.
     */
    private int[] value = new int[3]; // buffer filled by encodeOperands

    // --static messages
    private static final String[] BANNERS = {
        "------------------------\n"
        , "####     PASS:1     ####\n"
        , "####     PASS:2     ####\n"
        , "####  SYMBOL TABLE  ####\n"
        , "####     ABEND!     ####\n"
    };

    /**
     * Skip the characters listed in du.
     */
    final static int skipChars(String s, int i, int e, String du) { // returns tokenBegin index
        // Returns the first index from i whose character is not in du, or e when all remaining
        // characters are in it.
        for(; i < e; ++i) {
            if(du.indexOf(s.charAt(i)) == -1) break;
        }
        return i;
    }

    /**
     * Advance chars and find the token end.
     * Stops at a delimiter (a space inside parentheses does not count), jumps over quoted text
     * and brace blocks; the quote of AF' does not start a string.
     */
    final static int findTokenEnd(String s, int i, int e, String du) { //delims
        // The returned index points at the delimiter itself, because the check comes before i
        // advances. Inside parentheses only a space is ignored, so "(IX + 3)" stays one token
        // while a comma still ends it.
        int a = 0, p = 0, j = 0; // a: AF' state, p: parenthesis depth, j: brace depth
        // Only a caller that passes '}' in du asks for a block end; in that mode the index of the
        // matching '}' is returned.
        boolean blk = du.indexOf('}') != -1 ? true : false; // true when the end of a block is searched
        // Starting just after a '{' means the search begins inside a block of depth one.
        if(blk && i > 0 && s.charAt(i - 1) == '{') j = 1; // started block
        while(i < e) {
            char c = s.charAt(i);
            if(j > 0) { // in block
                switch(c) {
                case '{': ++j; break;
                case '}':
                    --j;
                    if(blk && j == 0) return i;
                    break;
                }
                i++;
                continue;
            }
            // A character that is not a space is checked even inside parentheses, so tabs, commas
            // and ';' always end the token there.
            if((p == 0 || c != ' ') && du.indexOf(c) != -1) return i;
            i++;
            switch(c) {
            case '(': ++p; break;
            case ')': --p; break;
            // Outside a block the depth is zero, so an opening brace sets it to one rather than
            // incrementing it.
            case '{': j = 1; break;
            default:
                // A quote right after "AF" ends the token after the quote, so "AF'" is one token;
                // any other quote skips to its closing quote, or to e if there is none.
                if(c == '\'' || c == '"') {
                    if(a == 2) return i;
                    while(i < e && s.charAt(i++) != c) ;
                    break;
                }
                // a becomes 1 after 'A', becomes 2 after an 'F' that follows it, and drops back to
                // 0 on any other character.
                a = (a == 1) && (c == 'F' || c == 'f') ? 2 : 0;
                if(a == 0 && (c == 'A' || c == 'a')) a = 1;
                break;
            }
        }
        return i; // token end
    }

    /**
     * Given the index of an opening brace or quote, returns the index just past its matching
     * close: braces nest, quotes do not. Any other character returns i unchanged, and a group that
     * is never closed throws Syntax Error.
     */
    final static int skipGroup(String text, char leftPar, int i, int e) throws AssemblerException
    {
        if(leftPar == '{') {
            i++;
            for(int j = 1; i < e;) {
                char c;
                if((c = text.charAt(i++)) == '{') ++j;
                else if(c == '}' && --j == 0) return i;
            }
            throw new AssemblerException("Syntax Error");
        }
        else if(leftPar == '\'' || leftPar == '"') {
            i++;
            while(i < e) {
                if(text.charAt(i++) == leftPar) return i;
            }
            throw new AssemblerException("Syntax Error");
        }
        return i;
    }

    // true for a brace block or a quoted text that is not a single character
    private static boolean hasBlockBrace(String t)
    {
        // 'A' holds one character and counts as a character literal, giving false, while "AB" or
        // an empty '' gives true, so DB and DW expand it as a string.
        int i = 0, e = t.length();
        while(i < e) {
            char c;
            if((c = t.charAt(i++)) == '{') return true;
            if(c != '\'' && c != '"') continue;
            int n = 0;
            while(i < e && t.charAt(i++) != c) n++;
            if(n != 1) return true;
        }
        return false;
    }

    /**
     * Removes exactly one trailing colon, so "L1:" becomes "L1" and "L1" is returned as it is.
     */
    final static String stripColon(String token)
    {
        if(token.endsWith(":")) return token.substring(0, token.length() -1);
        else return token;
    }

    /**
     * Receives the upper-cased first word; it returns true once it has emitted the instruction,
     * and false lets processLine go on to EQU and label handling.
     */
    protected abstract boolean encodeMnemonic(String mnemonic) throws AssemblerException, IOException;

    /**
     * Classifies one operand token, which is null for an empty slot, into the tagged value that
     * encodeOperands compares against pattern types.
     */
    protected abstract int evalExpression(String token) throws AssemblerException;

    /**
     * Consulted only when a 0x030000 or 0x040000 pattern type differs from the operand class; a
     * true result makes the operand contribute a zero byte.
     */
    protected boolean matchesOperand(int type, int expect) // subclasses may accept an operand of another type
    {
    	return false;
    }

    /**
     * The image array is allocated once and refilled with -1 on every run. Without symclear,
     * symbols and macros survive, which assembleText relies on.
     */
    private final void resetState(BufferedWriter listing, boolean symclear) {
        if(this.image == null) this.image = new int[65536];
        Arrays.fill(this.image, -1);
        this.listing = null;
        this.indent = "\t";
        if(symclear) {
            this.symbols.clear();
            this.macros.clear();
        }
    }

    /**
     * Lines written at the top of the listing.
     */
    public String[] getVersion() {
        return new String[] { "Asm2Hex : Version 0.6.9" };
    }

    /**
     * Delegates to the private constructor, which creates the symbol evaluator, the macro table
     * and the token buffer.
     */
    public Assembler()
	{
		this((byte) 0);
    }

    private Assembler(byte dummy) {
        this.symbols = new ExpressionEvaluator(5000);
        this.macros = new MacroTable();
        this.tokens = new String[100];
    }

    /**
     * Skips offset bytes by reading them one at a time, then copies length bytes into the image
     * starting at addr and returns the address after the last one. read() gives -1 at end of file,
     * and -1 & 0xff stores 0xFF. Only the defining pass rejects slots that are already filled.
     */
    private int includeBinary(File target, int offset, int length, int addr) throws AssemblerException, IOException
    {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(target));
            for(int i = 0; i < offset; ++i) {
                bis.read();
            }
            if(this.definingPass) {
                for(int i = 0; i < length; ++i) {
                    if(this.image[addr] >= 0) throw new AssemblerException("Illegal Operation");
                    this.image[addr++] = (bis.read() & 0xff);
                }
            }
            else {
                for(int i = 0; i < length; ++i) {
                    this.image[addr++] = (bis.read() & 0xff);
                }
            }
        }
        catch(IOException ex) {
            throw ex;
        }
        catch(AssemblerException ex) {
            throw ex;
        }
        finally {
            if(bis != null) {
                try { bis.close(); } catch(IOException ignored) { Log.exception("Asm2Hex", ignored); }
            }
        }
        return addr;
    }

    /**
     * Emits the value low byte first, at least one byte, while the unsigned shift leaves a nonzero
     * value: 0x1234 gives 34 12, 0 gives 00, and -1 gives four FF bytes. Any unread token is an
     * error. It returns true so a subclass can pass the result straight back from encodeMnemonic.
     */
    protected final boolean emitValue(int val) throws AssemblerException, IOException {
        if(hasMoreTokens()) throw new AssemblerException("Missing Operand");
        int a = this.symbols.getLocation(), i = 0;
        do {
            emitByte(val & 0xFF);
            ++i;
        } while((val >>>= 8) > 0);
        writeBytesLine(this.image, a, i, false, this.line);
        return true;
    }

    /**
     * Writes banner n between two separator lines, and does nothing without a listing writer.
     */
    private void writeBanner(int n) throws IOException {
        if(this.listing == null) return;
        listing.write(BANNERS[0]);
        listing.write(BANNERS[n]);
        listing.write(BANNERS[0]);
    }

    /**
     * Runs both passes and copies the image into the caller's array, so source address i lands at
     * index i - ip. Addresses below ip set restrict, and copying stops at the end of the array. It
     * returns (size << 16) | first index; for example, bytes at 0x8000-0x80FF with ip 0x8000 give
     * 0x01000000. An assembly error yields 0.
     */
    public final int assemble(File file, int[] image, int ip, String path) {
        Log.begin(path, file);
        int imsta = 65535, imend = 0;
        boolean restrict = false;
        try {
            runPasses(file);
            int y = -ip;
            for(int i = 0; i < this.image.length; ++i) {
                if(y >= image.length) break;
                if(y < 0) restrict = true;
                else {
                    int x = this.image[i];
                    if(x >= 0) {
                        image[y] = x;
                        if(imsta > y) imsta = y;
                        if(imend < y) imend = y;
                    }
                }
                ++y;
            }
        }
        catch(AssemblerException ex) {
            Log.error(path, ex);
            imsta = imend = 0;
        }
        // imsta still 65535 means no byte was copied at all, which is the only case that logs "No
        // Object".
        if(imend == 0) {
            if(imsta == 65535) Log.warn(path, "No Object");
            return 0;
        }
        // The logged range is in source addresses, so ip is added back to the array indices.
        Log.info(path, new StringBuffer(">> 0x") .append(Log.hex(ip + imsta, 2)) .append("-0x") .append(Log.hex(ip + imend, 2)) .toString() );
        if(restrict) Log.warn(path, "Out of Range");
        return ((imend - imsta + 1) << 16) | imsta;
    }

    /**
     * Returns "" on success and null after an abend; assemble uses only the image it leaves
     * behind.
     */
    private final String runPasses(File file) throws AssemblerException {
        resetState(null, true);
		try {
			this.debug = this.listing != null;
			this.hasError = this.fatal = false;
			if(this.listing != null) {
				String[] versions = getVersion();
				this.listing.write("------------------------------------------------\n");
				for(int i = 0; i < versions.length; ++i) {
					this.listing.write(new StringBuffer() .append(versions[i]) .append("\n") .toString());
				}
				this.listing.write("------------------------------------------------\n");
			}
			// The first call runs with definingPass true, which is the defining pass: emitByte and the
			// symbol code reject overlaps and redefinitions only when definingPass is set. The pass flags
			// are the reverse of what the banner numbers suggest.
			this.listing = null; this.definingPass = true; this.assembleFile(file, 0);
			this.listing = null;
			// After errors in the first run, everything is cleared and definingPass stays set, so
			// the next run is again a defining pass.
			if(this.hasError) {
				Arrays.fill(this.image, -1);
				this.symbols.clear();
				this.macros.clear();
				this.hasError = false;
				writeBanner(1); // Banner:Pass1
			}
			else {
				// Macros are cleared so MACRO definitions are read again, while symbols are
				// prepared with init() rather than clear() for the non-defining run.
				this.symbols.init();
				this.macros.clear();
				this.definingPass = this.debug = false;
				writeBanner(2); // Banner:Pass2
			}
			this.assembleFile(file, 0);
			if(this.hasError) {
				writeBanner(4); // Banner:Abend
				System.out.print("\n");
				System.out.print(BANNERS[4]);
				return null;
			}
			// The symbol table is dumped only after an error-free second run.
			writeBanner(3);
			this.symbols.dumpSymbols(this.listing);
			if(this.listing != null) this.listing.write(BANNERS[0]);
        }
        catch(IOException ex) {
            throw new AssemblerException("Asm2Hex", ex);
        }
        catch(AssemblerException ex) {
            throw ex;
        }
        return ""; // no syntax error
    }

    /**
     * Reads the file line by line as Windows-31J and returns the conditional flags it ends with,
     * so an IF left open in an included file still applies in the including file. A -1 flag (END)
     * stops the file. A negative flag with bit 31 (CHAIN) makes the rest of the file only be
     * traced, and the bit is cleared before the flags are returned.
     */
    private final int assembleFile(File file, int flags) throws AssemblerException, IOException
	{
        String parent = file.getParent();
        int ln = 0;
        String s = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "Windows-31J"));
            while((s = reader.readLine()) != null) {
                ++ln;
                // Empty lines bypass processLine; they are only traced, with the skip marker while
                // a false conditional is active.
                if(s.length() == 0) {
                    if(flags > 0) this.trace(";;                   -", s);
                    else this.trace(s);
                    continue;
                }
                if(this.debug) {
                    try {
                        flags = processLine(s, parent, flags);
                    }
                    catch(AssemblerException ex) {
                        this.hasError = true;
                        if(this.fatal) throw ex;
                        String m = ex.getMessage();
                        // Outside debug mode the first error propagates. In debug mode a "Fatal
                        // Error" from runLines, or an already wrapped error, still ends the run.
                        if(m == "Fatal Error") throw ex;
                        this.trace("! ", m, s);
                    }
                }
                else flags = processLine(s, parent, flags);
                if(flags == -1) break; // .end
                if(flags >= 0) continue;
                while((s = reader.readLine()) != null) {
                    ++ln;
                    this.trace(";;                    ", s);
                }
                flags &= 0x7FFFFFFF; // flag:chain
                break;
            }
            if(this.listing != null) this.listing.write(new StringBuffer("[EOF:").append(file.getName()).append("]\n").toString());
        }
        catch(IOException ex) {
            // While s is empty (no text read yet, or a blank line) the IOException passes
            // unchanged; otherwise it becomes an AssemblerException naming the line and file.
            if(s.equals("")) throw ex;
            this.fatal = true;
            this.trace("! ", "Fatal Error", s);
            s = new StringBuffer("Line(").append(ln).append(") : ").append(s).toString();
            throw new AssemblerException("Asm2Hex", ex.getMessage(), s, file);
        }
        catch(AssemblerException ex) {
            // Only the innermost file wraps the error with its name and line; because fatal is
            // then set, outer INCLUDE levels rethrow it untouched.
            if(this.fatal) throw ex;
            this.fatal = true;
            String m = ex.getMessage();
            this.trace("! ", m, s);
            s = new StringBuffer("Line(").append(ln).append(") : ").append(s).toString();
            throw new AssemblerException("Asm2Hex", m, s, file);
        }
        finally {
            if(reader != null) {
                try { reader.close(); } catch(IOException ignored) { Log.exception("Asm2Hex", ignored); }
            }
        }
        return flags;
    }

    /**
     * Assembles one instruction at address 0 in non-defining mode, keeping existing symbols and
     * macros. Only the first token is passed as the mnemonic. Errors are only logged, and the
     * image entries emitted so far are copied. The result is the location after emission, that is,
     * the number of entries written.
     */
    public final int assembleText(int[] image, String text)
    {
        resetState(null, false);
        this.definingPass = false;
        try {
            this.setLocation(0);
            if(this.tokenize(text) > 0) {
                String t = nextToken().toUpperCase();
                if(!this.encodeMnemonic(t)) Log.warn(null, "Syntax Error");
            }
        }
        catch(IOException ioex) {
            Log.warn(null, ioex.getMessage());
        }
        catch(AssemblerException asmex) {
            Log.warn(null, asmex.getMessage());
        }
        int m = this.symbols.getLocation();
        System.arraycopy(this.image, 0, image, 0, m);
        return m;
    }

    // flags: 0 = active, 1 = condition false, 2 = a branch was taken, +4 for each IF nested in a skipped block;
    // -1 = END, bit 31 = CHAIN
    private final int processLine(String text, String parent, int flags) throws AssemblerException, IOException
	{
        if(tokenize(text) == 0) {
            if(flags > 0) trace(";;                   -", text);
            else trace(text);
            return flags;
        }

        // The loop repeats only after a label that is followed by more tokens, so the statement
        // after the label is read with pos above 1.
        while(true) {
        String t = nextToken(), u = t.toUpperCase(); // t=word, u=WORD

        // ---IF
        if(u.equals("IF")) {
            // Inside a skipped region each nested IF adds 4, so its ENDIF can be matched: flags 1,
            // then an inner IF gives 5, the inner ENDIF gives 1, and ELSE gives 0.
            if(flags > 0) {
                trace(";;                   -", this.line);
                return flags + 4;
            }
            // While a macro is being recorded, conditionals are stored in its body and evaluated
            // only when the body is expanded.
            if(macros.isBusy()) macros.addLine(this.line);
            else {
                if(nextNumber() == 0) flags = 1; // fail
            }
            trace(this.line);
            return flags;
        }
        // ---ELSEIF
        if(u.equals("ELSEIF")) {
            // Once a branch has been taken (2), or inside a nested skipped IF (4 and up), ELSEIF
            // changes nothing.
            if(flags > 1) {
                trace(";;                   -", this.line);
                return flags;
            }
            if(macros.isBusy()) macros.addLine(this.line);
            else {
                // If the preceding branch was active, all later branches are skipped until ENDIF;
                // otherwise the condition is tested.
                if(flags == 0) flags = 2;
                else {
                    if(nextNumber() != 0) flags = 0;
                }
            }
            trace(this.line);
            return flags;
        }
        // ---ELSE
        if(u.equals("ELSE")) {
            if(flags > 1) {
                trace(";;                   -", this.line);
                return flags;
            }
            if(macros.isBusy()) macros.addLine(this.line);
            else {
                if(flags == 0) flags = 2;
                else flags = 0;
            }
            trace(this.line);
            return flags;
        }
        // ---ENDIF
        if(u.equals("ENDIF")) {
            // Values of 4 and up belong to a nested IF inside a skipped block, so only one nesting
            // level is removed; otherwise the whole conditional ends.
            if(flags > 3) {
                trace(";;                   -", this.line);
                return flags - 4;
            }
            if(macros.isBusy()) macros.addLine(this.line);
            trace(this.line);
            return 0;// freed
        }
        // ---Neglect
        if(flags > 0) {
            trace(";;                   -", this.line);
            return flags;
        }
        // ---ENDM
        if(u.equals("ENDM")) {
            // level exceeds count by the number of open blocks, so equal values mean there is no
            // block for this ENDM to close.
            if(macros.count == macros.level) throw new AssemblerException("Syntax Error");
            boolean run;
            // An ENDM that closes an inner block while an outer one is still open is recorded as
            // body text and not acted on.
            if(--macros.level > macros.count) { // end of a nested block: keep it in the body
                macros.macros[macros.count].add(this.line);
                run = false;
            }
            else if(macros.names[macros.count] == null) run = true; // REPT/IRP/IRPC: expand now
            else {
                // Closing a named MACRO commits its definition by advancing count; nothing is
                // expanded until the macro is called.
                macros.level = ++macros.count;
                run = false;
            }
            trace(this.line);
            if(run) {
                Macro m = macros.macros[macros.count];
                // Each repetition adds an enter marker, the body lines and an exit marker: REPT 3
                // with a two-line body needs 12 entries.
                String[] b = new String[(m.lineCount + 2) * m.count];
                int n = 0;
                // IRP and IRPC blocks carry one argument per repetition in body. Each occurrence
                // of the parameter name in a line, whose offset is kept in bits 8 and up of
                // argPositions, is replaced by that argument.
                if(m.body != null) {
                    int plen = m.params[0].length();
                    for(int r = 0; r < m.count; ++r) {
                        b[n++] = "\0LOOP_ENTER";
                        String arg = m.body[r];
                        for(int k = 0; k < m.lineCount; ++k) {
                            m.expandBuffer.delete(0, m.expandBuffer.length());
                            m.expandBuffer.append(m.lines[k]);
                            int[] at = m.argPositions[k];
                            for(int q = at.length - 1; q >= 0; --q) { // from the end, so earlier offsets stay valid
                                int o = at[q] >>> 8;
                                m.expandBuffer.replace(o, o + plen, arg);
                            }
                            b[n++] = m.expandBuffer.toString();
                        }
                        b[n++] = "\0LOOP_EXIT";
                    }
                }
                else {
                    for(int r = 0; r < m.count; ++r) {
                        b[n++] = "\0LOOP_ENTER";
                        for(int k = 0; k < m.lineCount; ++k) {
                            b[n++] = m.lines[k];
                        }
                        b[n++] = "\0LOOP_EXIT";
                    }
                }
                // The expanded lines run through processLine with the current flags, and the flags
                // they end with carry on.
                flags = runLines(b, parent, flags);
            }
            return flags;
        }
        // ---REPT
        if(u.equals("REPT")) {
            // Statements with a label print the current address in the listing; bare ones are
            // traced without it.
            boolean bare = pos == 1; // no label before the keyword
            if(macros.isBusy()) macros.addFirstLine(this.line);
            else {
                String[] args;
                if((args = remainingTokens()).length > 0) {
                    // The count must lie in 0..65535; REPT 0 records a block that expands zero
                    // times.
                    int n = symbols.evaluateValue(args[0], -1, -1);
                    if(n >= 0 && n <= 65535) {
                        macros.level++;
                        macros.storeMacro(null, new Macro(n));
                    }
                    else throw new AssemblerException("Illegal Operation");
                }
                else throw new AssemblerException("Syntax Error");
            }
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            return flags;
        }
        // ---IRP
        if(u.equals("IRP")) {
            boolean bare = pos == 1;
            if(macros.isBusy()) macros.addFirstLine(this.line);
            else {
                String[] args;
                if((args = remainingTokens()).length >= 2) {
                    // IRP NAME,a,b,c takes the first operand as the parameter name and the rest as
                    // one argument per repetition.
                    String[] params = new String[args.length - 1];
                    System.arraycopy(args, 1, params, 0, params.length);
                    macros.level++;
                    macros.storeMacro(null, new Macro(args[0], params));
                }
                else throw new AssemblerException("Syntax Error");
            }
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            return flags;
        }
        // ---IRPC
        if(u.equals("IRPC")) {
            boolean bare = pos == 1;
            if(macros.isBusy()) macros.addFirstLine(this.line);
            else {
                String[] args;
                if((args = remainingTokens()).length >= 2) {
                	String indexParam = args[0];
                    // Each character of the evaluated string becomes a literal argument: printable
                    // ASCII is quoted, as 'A', and anything else is written as ""& plus its code,
                    // so a tab becomes ""&9.
                    String irpcString = symbols.evaluateStringValue(args[1]);
                    int cCount = irpcString.length();
                    String[] contents = new String[cCount];
                    for(int i = 0; i < contents.length; ++i) {
                    	char ch = irpcString.substring(i, i+1).charAt(0);
                    	if(ch >= 0x20 && ch < 0x7f) { // printable ASCII
                            contents[i] = new StringBuffer("'").append(irpcString.substring(i, i+1)).append("'").toString();
                    	}
                    	else {
                            contents[i] = new StringBuffer("\"\"&").append((int)ch).toString();
                    	}
                    }
                    macros.level++;
                    macros.storeMacro(null, new Macro(indexParam, contents));
                }
                else throw new AssemblerException("Syntax Error");
            }
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            return flags;
        }
        // ---MACRO
        if(acceptKeyword("MACRO")) {
            boolean bare = pos == 2;
            macros.defineMacro(t, remainingTokens());
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            return flags;
        }
        // Macro-buffering
        if(macros.isBusy()) {
            macros.addLine(this.line);
            trace(this.line);
            return flags;
        }
        // MACRO-CALL
        if(macros.findMacro(t, len - pos)) {
            boolean bare = pos == 1;
            String[] b = macros.macros[macros.foundIndex].expand(remainingTokens());
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            return runLines(b, parent, flags);
        }
        // .end
        if(u.equals("END")) {
            // -1 stops both assembleFile and runLines from reading further lines.
            writeAddressLine(symbols.getLocation(), this.line);
            return -1;
        }
        // .import
        if(u.equals("BINCLUDE")) {
            // BINCLUDE file[, start[, length]]; without a length, the bytes from start to the end
            // of the file are taken.
            boolean bare = pos == 1;
            File incfile = Log.resolve(parent, symbols.evaluateStringValue(nextToken()));
            int start = 0, length = 0;
            if(hasMoreTokens()) {
                if((start = nextNumber()) < 0) throw new AssemblerException("Syntax Error");
            }
            if(hasMoreTokens()) {
                if((length = nextNumber()) < 0) throw new AssemblerException("Syntax Error");
            }
            else length = (int) incfile.length() - start;
            int addr = this.symbols.getLocation();
            if(bare) trace(this.line);
            else writeAddressLine(addr, this.line);
            // The address line uses the start location, so the location counter moves only after
            // the listing line is written.
            this.symbols.setLocation(includeBinary(incfile, start, length, addr)); // after writeAddressLine()
            return flags;
        }
		// .include
        if(u.equals("INCLUDE")) {
            boolean bare = pos == 1;
            File incfile = Log.resolve(parent, symbols.evaluateStringValue(nextToken()));
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            // The included file continues with the current conditional flags and hands back its
            // final flags.
            return assembleFile(incfile, flags);
        }
        // .chain
        if(u.equals("CHAIN")) {
            boolean bare = pos == 1;
            File incfile = Log.resolve(parent, symbols.evaluateStringValue(nextToken()));
            if(bare) trace(this.line);
            else writeAddressLine(symbols.getLocation(), this.line);
            // Bit 31 makes the calling assembleFile trace the rest of its own file without
            // assembling it.
            return assembleFile(incfile, flags) | 0x80000000;
        }
        // .org
        if(u.equals("ORG")) {
            // setLocation rejects negative values, keeps the low 16 bits, and in the defining pass
            // refuses an address that is already filled.
            int adr = setLocation(nextNumber());
            writeAddressLine(adr, this.line);
            return flags;
        }
        // .defs,ds
        if(u.equals("DEFS")||u.equals("DS")) {
            int a = nextNumber();
            // Without a fill value, -2 marks the space as reserved: later overlapping emits fail
            // in the defining pass, and assemble does not copy those entries.
            int v = hasMoreTokens() ? nextNumber() : -2; // fill value
            v = reserveSpace(a, v);
            writeAddressLine(v, this.line);
            return flags;
        }
        // .defb,db
        if(u.equals("DEFB")||u.equals("DB")) {
            emitDataBytes();
            return flags;
        }
        // .defw,dw
        if(u.equals("DEFW")||u.equals("DW")) {
            emitDataWords();
            return flags;
        }
        // opcode
        if(encodeMnemonic(u)) return flags;
        if(this.pos != 1) throw new AssemblerException("Syntax Error");

        // .equ
        if(acceptKeyword("EQU")) {
            // The defining pass defines the symbol from the next token, while the second pass only
            // reads its value for the listing.
            int n = definingPass ? symbols.defineSymbol(t, nextToken()) : symbols.getSymbol(t, false);
            writeAddressLine(n, this.line);
            return flags;
        }
        // label: the rest of the line is read in the next round
        if(definingPass) {
        	// The defining pass enters the label at the current location; the second pass looks it
        	// up. Remaining tokens are then parsed as a statement.
        	int adr = symbols.add(t);
            if(hasMoreTokens()) continue;
            writeAddressLine(adr, this.line);
            return flags;
        } else {
        	int adr = symbols.getSymbol(t, true);
            if(hasMoreTokens()) continue;
            writeAddressLine(adr, this.line);
            return flags;
        }
        }// END while(interpreting)
    }

    /**
     * Marker entries are compared by identity, so only the enter and exit strings placed by ENDM
     * expansion open and close a symbol scope. In debug mode an error is recorded and the next
     * line runs; otherwise any error becomes "Fatal Error". A negative flag (END or CHAIN) stops
     * the remaining lines.
     */
    private int runLines(String[] b, String parent, int flags) throws AssemblerException, IOException
    {
        for(int i = 0; i < b.length;) {
            this.indent = "+\t";
            String s = b[i++];
            if(s == "\0LOOP_ENTER") {
                int scope = this.symbols.openScope();
                this.trace(new StringBuffer("#").append(Log.hex(scope, 2)).toString());
                this.indent = "\t";
                continue;
            }
            else if(s == "\0LOOP_EXIT") {
                this.symbols.closeScope();
                this.indent = "\t";
                continue;
            }
            try {
                flags = processLine(s, parent, flags);
            }
            catch(AssemblerException ex) {
                String m = ex.getMessage();
                this.trace("! ", m, this.line);
                this.indent = "\t";
                if(this.debug) {
                    this.hasError = true;
                    if(m == "Fatal Error") throw ex;
                }
                else throw new AssemblerException("Fatal Error");
            }
            this.indent = "\t";
            if(flags < 0) break;
        }
        return flags;
    }

    /**
     * Source-only listing line: blank address and byte columns, then indent and text.
     */
    private final void trace(String s) throws IOException {
        if(this.listing == null) return;
        this.listing.write("                      ");
        this.listing.write(this.indent);
        this.listing.write(s); this.listing.write("\n");
    }

    /**
     * Listing line with a custom prefix x, such as the skip marker, in place of the address and
     * byte columns.
     */
    private final void trace(String x, String s) throws IOException {
        if(this.listing == null) return;
        this.listing.write(x);
        this.listing.write(this.indent);
        this.listing.write(s); this.listing.write("\n");
    }

    /**
     * Listing line for an error: prefix, the message padded to 20 characters, then the source
     * line.
     */
    private final void trace(String x, String y, String s) throws IOException {
        if(this.listing == null) return;
        this.listing.write(x);
        this.listing.write(Log.pad(y, 20));
        this.listing.write(this.indent);
        this.listing.write(s); this.listing.write("\n");
    }

    /**
     * Listing line that shows only an address, used by directives that emit nothing.
     */
    private final void writeAddressLine(int adr, String v) throws IOException {
        if(this.listing == null) return;
        this.listing.write(new StringBuffer("  ").append(Log.hex(adr,2)).toString());
        this.listing.write("                ");
        this.listing.write(this.indent);
        this.listing.write(v); this.listing.write("\n");
    }

    /**
     * Writes one listing row: each image entry as hex, or as a mark for a tagged placeholder (d,
     * n, l, m, e). The row is padded to seven byte columns, and a leading "* " appears when ln is
     * set. Addresses wrap at 0xFFFF.
     */
    private final void writeBytesLine(int[] image, int adr, int sz, boolean ln, String text) throws IOException {
        if(this.listing == null) return;
        this.listing.write(ln ? "* " : "  ");
        this.listing.write(Log.hex(adr, 2));
        this.listing.write("  ");
        int sta = adr, end = adr + sz;
        while(adr < end) {
            int v = image[(adr++) & 0xFFFF];
            switch(v & 0xF0000) {
            case 0x000000: this.listing.write(Log.hex(v, 1)); break;
            case 0x030000: case 0x040000: this.listing.write(" d"); break;
            case 0x050000: this.listing.write(" n"); break;
            case 0x060000: this.listing.write(" l"); break;
            case 0x070000: this.listing.write(" m"); break;
            case 0x080000: this.listing.write(" e"); break;
            default:
                this.listing.write("**"); break;
            }
        }
        end = sta + 7;
        while(adr < end) {
            this.listing.write("  ");
            adr++;
        }
        this.listing.write(this.indent);
        this.listing.write(text); this.listing.write("\n");
    }

    /**
     * Wraps data over rows of seven entries, and only the first row carries the source text: ten
     * bytes give a row of 7 and then a padded row of 3.
     */
    private final void writeDataLine(int[] image, int adr, int sz, String text) throws IOException {
        if(this.listing == null) return;
        this.listing.write("  ");
        this.listing.write(Log.hex(adr, 2));
        this.listing.write("  ");
        int sta = adr, org = adr;
        while(sz > 0) {
            if(sta != org) {
                this.listing.write("        ");
            }
            int end = sta + (sz > 7 ? 7 : sz);
            while(adr < end) {
                int v = image[(adr++) & 0xFFFF];
                switch(v & 0xF0000) {
                case 0x050000: this.listing.write(" n"); break;
                case 0x060000: this.listing.write(" h"); break;
                case 0x070000: this.listing.write(" l"); break;
                default:
                    this.listing.write(Log.hex(v, 1));
                    break;
                }
            }
            end = sta + 7;
            while(adr < end) {
                this.listing.write("  ");
                adr++;
            }
            this.listing.write(this.indent);
            if(sta == org) this.listing.write(text);
            this.listing.write("\n");
            sz -= 7;
            sta += 7;
        }
    }

    // ---Tokenizer
    private final int tokenize(String text)
    {
        this.line = text; this.pos = 0; this.len = 0;
        int i = 0, k, leng = text.length();
        while(i < leng) {
            k = skipChars(text, i, leng, " \t,");
            if((i=findTokenEnd(text, k, leng, " \t,;")) - k == 0) break;
            // The token array starts at 100 entries and is doubled when a line needs more.
            if(this.len == this.tokens.length) this.tokens = Arrays.copyOf(this.tokens, this.len * 2);
            this.tokens[this.len++] = text.substring(k, i);
        }
        return this.len;
    }

    // ---
    private final boolean hasMoreTokens()
    {
        if(this.pos < this.len) return true;
        else return false;
    }

    /**
     * Compares case-insensitively and consumes the token only when it matches.
     */
    private final boolean acceptKeyword(String s)
    {
        if(this.pos < this.len && this.tokens[this.pos].toUpperCase().equals(s)) {
            ++this.pos;
            return true;
        }
        else return false;
    }

    /**
     * Throws "Missing Operand" when the line has no token left.
     */
    private final String nextToken() throws AssemblerException
    {
        if(this.pos < this.len) return this.tokens[this.pos++];
        else throw new AssemblerException("Missing Operand");
    }

    /**
     * Consumes one token and evaluates it numerically, throwing "Missing Operand" when none is
     * left.
     */
    private final int nextNumber() throws AssemblerException
    {
        if(this.pos < this.len) return this.symbols.evaluateValue(this.tokens[this.pos++], -1, -1);
        else throw new AssemblerException("Missing Operand");
    }

    /**
     * Looks aft tokens ahead without consuming anything; null past the end.
     */
    private final String peekToken(int aft)
    {
        aft += this.pos;
        if(aft < this.len) return this.tokens[aft];
        else return null;
    }

    /**
     * Copies the unread tokens without advancing pos.
     */
    private final String[] remainingTokens()
    {
        String[] work = new String[this.len - this.pos];
        System.arraycopy(this.tokens, this.pos, work, 0, work.length);
        return work;
    }

    // evaluates an operand and tags the result with flag
    protected final int evalOperand(String t, int adr, int flag) throws AssemblerException
	{
		int ret;
		// For a relative operand in the defining pass, an unresolved result (bit 0x100000) is
		// returned tagged at once, skipping the range check.
		if(flag == 0x080000) { // relative offset
	        if(definingPass) {
	            if(((ret = this.symbols.evaluateExpression(t, adr)) & 0x100000) == 0x100000) return ret | flag;
            } else ret = this.symbols.evaluateValue(t, adr, 0xffff);
	        // Read as a 16-bit value, results 128 through 0xFF7F fail: 0x0005 and 0xFFFB (-5) pass
	        // while 0x0090 is rejected; character literals are exempt.
	        if(ret > 127 && ret < 0xff80 && !ExpressionEvaluator.isCharLiteral(t)) throw new AssemblerException("Offset Out of Range");
	    }
		else {
	        // The defining pass may return values with bit 0x100000 set for expressions it cannot
	        // resolve yet; the second pass always evaluates to a value.
	        if(definingPass) ret = this.symbols.evaluateExpression(t, adr);
	        else ret = this.symbols.evaluateValue(t, adr, 0xffff);
	    }
        return ret | flag;
    }

    /**
     * Matches the operands against the given instruction patterns and emits the first one that fits.
     * A pattern holds the opcode bytes (low byte first, 0 = operand byte), the minimal length
     * (bits 0-2) and the listing mark (bit 3), then the expected operand types.
     * If no pattern fits, throws AssemblerException "Missing Operand".
     */
    protected final boolean encodeOperands(int[][] list) throws AssemblerException, IOException
	{
        // The start address z serves as the listing address and, plus 2, as the base for relative
        // operands.
        int z = this.symbols.getLocation();
        // classify all operands in advance
        operands[0] = evalExpression(peekToken(0));
		operands[1] = evalExpression(peekToken(1));
		operands[2] = evalExpression(peekToken(2));
		operands[3] = evalExpression(peekToken(3));
		operands[4] = evalExpression(peekToken(4));
        for(int p = 0; p < list.length; ++p) {
            int[] con = list[p];
            int k = 0, i = 2;
            match: while(true) {
                if(i < con.length) {
                    // Pattern operand types start at con[2], so type i is checked against the
                    // operand in slot i - 2.
                    int y = operands[i - 2], v = y & 0xF0000, pi;
                    switch(con[i] & 0xF0000) {
                    // A 16-bit operand of class 0x020000 gives low and high bytes; an unresolved
                    // one gives the placeholders 0x070000 and 0x060000 plus its low 16 bits.
                    case 0x020000:
                        if(v == 0x020000) {
                            if((y & 0x100000) == 0x100000) {
                                value[k++] = 0x070000;
                                value[k++] = 0x060000 | y & 0xFFFF;
                                break;
                            }
                            value[k++] = y & 0xFF;
                            value[k++] = y >>> 8 & 0xFF;
                            break;
                        }
                        break match;
                    case 0x030000: case 0x040000:
                        // An exact class match gives its low byte; another class is accepted only
                        // through matchesOperand.
                        if(v != con[i]) {
                            if(matchesOperand(y, con[i])) {
                                value[k++] = 0;
                                break;
                            }
                            break match;
                        }
                        if((y & 0x100000) == 0x100000) {
                            value[k++] = y ^ 0x100000;
                            break;
                        }
                        value[k++] = y & 0xFF;
                        break;
                    case 0x050000:
                        if(v == 0x010000) {
                            if(((pi = evalOperand(peekToken(i - 2), -1, 0x050000)) & 0x100000) == 0x100000) {
                                value[k++] = pi ^ 0x100000;
                                break;
                            }
                            value[k++] = pi & 0xFF;
                            break;
                        }
                        break match;
                    case 0x060000:
                        if(v == 0x010000) {
                            if(((pi = evalOperand(peekToken(i - 2), -1, 0x060000)) & 0x100000) == 0x100000) {
                                value[k++] = 0x070000;
                                value[k++] = pi ^ 0x100000;
                                break;
                            }
                            value[k++] = pi & 0xFF;
                            value[k++] = pi >>> 8 & 0xFF;
                            break;
                        }
                        break match;
                    case 0x080000:
                        // The offset is measured from z + 2, the address after a two-byte
                        // instruction.
                        if(v == 0x010000) { // relative to the next instruction
                            if(((pi = evalOperand(peekToken(i - 2), z + 2, 0x080000)) & 0x100000) == 0x100000) {
                                value[k++] = pi ^ 0x100000;
                                break;
                            }
                            value[k++] = pi & 0xFF;
                            break;
                        }
                        break match;
                    case 0x090000:
                        // The operand must equal the constant in the pattern's low 16 bits; it
                        // adds no byte, and an unresolved value throws.
                        if(v == 0x010000) {
                            if(((pi = evalOperand(peekToken(i - 2), -1, 0x060000)) & 0x100000) == 0x100000)
                                throw new AssemblerException("Missing Operand");
                            if((pi & 0xFFFF) == (con[i] & 0xFFFF)) break;
                        }
                        break match;
                    case 0x0A0000:
                        if(v == 0x020000) {
                            if((y & 0x100000) == 0x100000) {
                                value[k++] = 0xA0000 | y & 0xFFFF;
                                break;
                            }
                            value[k++] = y & 0xFF;
                            break;
                        }
                        break match;
                    default:
                        if(y == con[i]) break;
                        break match;
                    }
                    ++i;
                    continue;
                }
                // All pattern types matched, and the slot after them must be empty, or the next
                // pattern is tried.
                if(operands[i - 2] == 0xF0000) { // no further operand
                    int code = con[0], min = con[1] & 7, n = 0, j = 0;
                    while(true) {
                        int b;
                        // A zero opcode byte takes the next collected value; once all values are
                        // used and n reaches the minimum length, the instruction is done. For
                        // example, opcode 0x3E, minimum 2 and value 0x12 emit 3E 12.
                        if((b = code & 0xFF) == 0) {
                            if(j == k) {
                                if(n >= min) {
                                    writeBytesLine(this.image, z, n, (con[1] & 8) == 8, this.line);
                                    return true;
                                }
                            }
                            else b = value[j++];
                        }
                        // A zero byte emitted here, while n is below the minimum, is a genuine 00
                        // opcode byte.
                        emitByte(b);
                        n++;
                        code >>>= 8;
                    }
                }
                break;
            }
        }
        throw new AssemblerException("Missing Operand");
    }

    /**
     * Strings and brace blocks add one byte per character (its low 8 bits); other operands add one
     * byte, or the tagged placeholder 0x050000 plus the low 16 bits when unresolved. A line with
     * no operand fails.
     */
    private final void emitDataBytes() throws AssemblerException, IOException
	{
		String t;
        int adr = this.symbols.getLocation(), j = 0;
        while(hasMoreTokens()) { // sequential
            if(hasBlockBrace(t=nextToken())) {// <text>,{}
                int s = (t = this.symbols.evaluateString(t, true)).length();
                for(int i=0; i < s; ++i) {
                    emitByte(t.charAt(i) & 0xFF); ++j;
                }
                continue;
            }
            int v;
            if(((v = evalOperand(t, -1, 0x050000)) & 0x100000) == 0x100000) {
                emitByte(0x050000 | v & 0xFFFF);
            }
            else emitByte(v & 0xFF);
            ++j;
        }
        if(j == 0) throw new AssemblerException("Missing Operand");
        writeDataLine(this.image, adr, j, this.line);
    }

    /**
     * Each character of a string becomes a little-endian word, so 'A' gives 41 00, and 0x1234
     * gives 34 12. An unresolved value is stored as 0x070000 followed by 0x060000 plus its low 16
     * bits.
     */
    private final void emitDataWords() throws AssemblerException, IOException
	{
		String t;
        int adr = this.symbols.getLocation(), j = 0;
        while(hasMoreTokens()) { // sequential
            if(hasBlockBrace(t=nextToken())) {// <text>,{}
                int s = (t = this.symbols.evaluateString(t, true)).length();
                for (int i=0; i < s; ++i) {
                    char c = t.charAt(i);
                    emitWord(c & 0xFF, (c>>>8) & 0xFF); j += 2;
                }
                continue;
            }
            int v;
            if(((v = evalOperand(t, -1, 0x060000)) & 0x100000) == 0x100000) {
                emitWord(0x070000, 0x060000 | v & 0xFFFF);
            }
            else emitWord(v & 0xFF, (v >>> 8) & 0xFF);
            j += 2;
        }
        if(j == 0) throw new AssemblerException("Missing Operand");
        writeDataLine(this.image, adr, j, this.line);
    }

    /**
     * Only the target address is checked for overlap; the location is stored masked to 16 bits.
     */
    private int setLocation(int pc) throws AssemblerException
	{
        if(pc < 0) {
            throw new AssemblerException("Illegal Operation");
        }
 		int z = pc&0xFFFF;
        if(definingPass && image[z] >= 0) {
            throw new AssemblerException("Illegal Operation");
        }
        return this.symbols.setLocation(z);
    }

    /**
     * Fills size entries from the current location with flag, wrapping the address at 0xFFFF, then
     * returns the start address. In the defining pass any filled entry fails.
     */
    private int reserveSpace(int size, int flag) throws AssemblerException
	{
        if(size < 0) {
            throw new AssemblerException("Illegal Operation");
        }
		int z = this.symbols.getLocation();
		int e = z + size;
        for(int pc=z, adr; pc < e; ++pc) {
			adr = pc&0xFFFF;
			if(definingPass && image[adr] != -1) {
	            throw new AssemblerException("Illegal Operation");
			}
			image[adr] = flag;
		}
		symbols.setLocation(e);
        return z;
    }

    /**
     * Writes val at the location counter and advances it by one; only the defining pass refuses a
     * slot that is already filled.
     */
    private void emitByte(int val) throws AssemblerException
	{
        int pc = this.symbols.getLocation();
        if(definingPass && image[pc] != -1) {
            throw new AssemblerException("Illegal Operation");
        }
        image[pc] = val;
        symbols.setLocation(pc + 1);
    }

    /**
     * Stores the first argument at the location and the second at the next address, wrapping at
     * 0xFFFF; each slot is overlap-checked in the defining pass.
     */
    private void emitWord(int flags, int dat) throws AssemblerException
	{
        int pc = this.symbols.getLocation();
        if(definingPass && image[pc] != -1) {
            throw new AssemblerException("Illegal Operation");
        }
        image[pc] = flags;
        pc = (pc + 1) & 0xFFFF;
        if(definingPass && image[pc] != -1) {
            throw new AssemblerException("Illegal Operation");
        }
        image[pc] = dat;
        symbols.setLocation(pc + 1);
    }

}

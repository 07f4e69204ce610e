/*
 * Keeps an assembler's symbol table and evaluates operand expressions against it. Symbols sit in
 * parallel name/value arrays filled from index 0 upward, with slot 0 holding "$", the current
 * location. Labels are stored as 0x1xxxx (relative) and constants as plain 16-bit values.
 * parseTokens turns an expression into codes starting at index 1, and parseExpression evaluates
 * them by recursive precedence descent, leaving the result at index 0 of the same arrays.
 * Local-label state (localPrefix, localDepth, localCount) is shared by qualifyName and the lookup
 * in parseTokens, so setLocation, add and the scope calls must run in source order before
 * dependent expressions.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;
import hal8999.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;

final class ExpressionEvaluator {
    // operators + '(' + ')'
    // operator code: precedence level in the upper 16 bits (lower binds tighter),
    // operator number within that level in the low bits
    private static final String operatorNames[] = {
        "==", "!=", ")", "(", "~", "!", "*", "/", "%", "+",
        "-", "<<", ">>", "<=", "<", ">=", ">", "&&", "||", "&",
        "^", "|", "?", ":"
    };
    /**
     * Indexes match operatorNames, which lists two-character operators before their one-character
     * prefixes ("<=" before "<", "&&" before "&") because parseTokens takes the first name that
     * matches; ')' is 0x10000 and '(' is 0x10001, so parseExpression finds the closing code as the
     * opening code minus 1.
     */
    private static final int operatorCodes[] = {
        0x70000, 0x70001, 0x10000, 0x10001, 0x20000, 0x20001, 0x30000, 0x30001, 0x30002, 0x40000,
        0x40001, 0x50000, 0x50001, 0x60000, 0x60001, 0x60002, 0x60003, 0xb0000, 0xc0000, 0x80000,
        0x90000, 0xa0000, 0xd0000, 0xd0001
    };
    /**
     * Names in definition order; the first null ends the used part, since entries are only
     * appended and clear() wipes them all.
     */
    private String symbolNames[];
    /**
     * Bit 16 set (0x1xxxx) marks a location-relative label, a clear bit an absolute constant; the
     * low 16 bits are the address or value.
     */
    private int value[];
    /**
     * Counter for placeholder values given to expressions with undefined symbols; init() keeps it,
     * only clear() resets it.
     */
    private int expressionCount;
    private int location;
    /**
     * Last non-local label name, prepended to names that start with '.'.
     */
    private String localPrefix;
    /**
     * Number of closed scopes; its hex text is inserted after '#' in names while localDepth is
     * positive.
     */
    private int localCount;
    private int localDepth;
    /**
     * Token buffers: index 0 holds the evaluation result and tokens start at index 1; a non-null
     * string marks a string token or result, whose value entry is then 0.
     */
    private String tokenStrings[];
    private int tokenValues[];

    ExpressionEvaluator() {
        this(65536);
    }

    ExpressionEvaluator(int tableSize) {
        if (tableSize > 0x10000)
            tableSize = 0x10000;
        // Slot 0 is reserved for "$", so tableSize slots hold at most tableSize - 1 other symbols.
        symbolNames = new String[tableSize];
        value = new int[tableSize];
        symbolNames[0] = "$";       // current location
        tokenStrings = new String[100];
        tokenValues = new int[100];
    }

    /**
     * Forgets every symbol and the placeholder counter, keeping only "$"; localDepth is left as it
     * is.
     */
    final void clear() {
        Arrays.fill(symbolNames, null);
        symbolNames[0] = "$";       // current location
        expressionCount = 0;
        init();
    }

    /**
     * Resets the location to 0 and drops local-label state while keeping defined symbols and the
     * placeholder counter.
     */
    final void init() {
        value[location = 0] = 0;
        localPrefix = null;
        localCount = 0;
    }

    // 0xrxxxx
    // r: 0 - absolute address
    // r: 1 - relative address
    final int setLocation(int loc) {
        // Masks loc to 16 bits and adds the relative flag, e.g. setLocation(0x12345) stores
        // location 0x2345 and returns 0x12345.
        value[0] = 65536 | (location = loc & 0xffff);
        return value[0];
    }

    final int getLocation() {
        return location;
    }

    /**
     * With local set, a name without '.' becomes the new prefix and "A.B" sets the prefix to "A";
     * a name starting with '.' gets the prefix prepended, e.g. ".1" after label "LOOP" becomes
     * "LOOP.1"; inside a scope Log.toHex(localCount, 2) is inserted after '#'.
     */
    private String qualifyName(String name, boolean local) {
        int dotIndex;
        if ((dotIndex = name.indexOf('.')) < 0) {
            if (local)
                localPrefix = name;
        } else if (dotIndex == 0) {
            if (localPrefix != null)
                name = (new StringBuffer()).append(localPrefix).append(name).toString();
        } else if (local) {
            localPrefix = name.substring(0, dotIndex);
        }
        if (localDepth > 0) {
            int poundIndex = name.indexOf('#');
            if (poundIndex >= 0)
                name = (new StringBuffer(name.substring(0, poundIndex + 1))).append(Log.toHex(localCount, 2)).append(name.substring(poundIndex + 1)).toString();
        }
        return name;
    }

    /**
     * Enters a scope and returns the number its '#' names will carry; closeScope leaves it and
     * advances the number so the next scope's names differ.
     */
    final int openScope() throws AssemblerException {
        localDepth++;
        if (localCount > 0xffff)
            throw new AssemblerException("Too Many Symbol");
        else
            return localCount;
    }

    final void closeScope() {
        localDepth--;
        localCount++;
    }

    /**
     * The expression is evaluated absolute (loc -1), so the stored value has no relative flag.
     * Repeating a definition with the same value returns quietly, a different value is an error,
     * and an undefined symbol in the expression propagates its exception.
     */
    final int defineSymbol(String name, String expr) throws AssemblerException {
        name = qualifyName(Assembler.stripColon(name), false);
        int result = evaluateValue(expr, -1, 0xffff);
        for (int i = 0; i < symbolNames.length; i++)
            if (symbolNames[i] == null) {
                symbolNames[i] = name;
                value[i] = result;
                return result;
            } else if (name.equals(symbolNames[i])) {
                if (result == value[i])
                    return result;
                else
                    throw new AssemblerException("Redefined Symbol");
            }

        throw new AssemblerException("Too Many Symbol");
    }

    /**
     * Stores the label with the relative flag and returns the plain address; qualifyName with
     * local set also makes a label without '.' the new local prefix. Any existing entry of that
     * name is an error, even at the same address.
     */
    final int add(String name) throws AssemblerException {
        name = qualifyName(Assembler.stripColon(name), true);
        for (int i = 0; i < symbolNames.length; i++)
            if (symbolNames[i] == null) {
                symbolNames[i] = name;
                value[i] = 65536 | location;
                return location;
            } else if (name.equals(symbolNames[i]))
                throw new AssemblerException("Redefined Symbol");

        throw new AssemblerException("Too Many Symbol");
    }

    // slow
    final int getSymbol(String name, boolean local) throws AssemblerException {
        name = qualifyName(Assembler.stripColon(name), local);
        for (int i = 0; i < symbolNames.length; i++) {
            if (symbolNames[i] == null)
                break;
            if (symbolNames[i].equals(name))
                return value[i] & 0xffff;
        }

        throw new AssemblerException("Undefined Symbol");
    }

    /**
     * Pads names with tabs to a common column: a 5-character name gets (23-5)/8 = 2 tabs plus the
     * tab before the value, and names of 16 characters or more get no padding tabs.
     */
    final void dumpSymbols(BufferedWriter out) throws IOException {
        if (out == null)
            return;
        for (int i = 0; i < symbolNames.length; i++) {
            if (symbolNames[i] == null)
                break;
            out.write(symbolNames[i]);
            int tabCount = (23 - symbolNames[i].length()) / 8;
            for (int j = 0; j < tabCount; j++)
                out.write("\t");

            out.write((new StringBuffer("\t0")).append(Log.toHex(value[i], 2)).append("H\n").toString());
        }
    }

    // undefined symbols yield a placeholder value; AssemblerException is rethrown undeclared
    final int evaluateExpression(String e, int location) {
        // An undefined symbol does not fail the call: the result is 0x100000 plus a running
        // counter, e.g. the first two such expressions give 0x100000 and 0x100001, numbers with
        // bit 20 set, apart from 16-bit values and 0x1xxxx labels.
        int res = 0;
        try {
            try {
                res = evaluateValue(e, location, 0xffff);
            }
            catch (AssemblerException ex) {
                if (ex.getMessage() == "Undefined Symbol") {
                    if (expressionCount > 0xffff)
                        throw new AssemblerException("Too Many Expression");
                    res = 0x100000 | expressionCount++;
                } else {
                    throw ex;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return res;
    }

    // 0xrxxxx   absolute/relative
    final int evaluateValue(String expr, int loc, int mask) throws AssemblerException {
        // loc -1 gives absolute symbol values and a positive loc turns labels into distances from
        // loc. A string result is rejected, and mask trims the number, e.g. -1 & 0xffff = 0xffff.
        parseTokens(expr, loc);
        if (tokenStrings[0] != null)
            throw new AssemblerException("Syntax Error");
        else
            return tokenValues[0] & mask;
    }

    final String evaluateStringValue(String expr) throws AssemblerException {
        return evaluateString(expr, false);
    }

    /**
     * With allowChar a numeric result becomes a one-character string from its low byte, e.g. 65+1
     * gives "B"; without it only a string result is accepted. An empty string result is always
     * refused.
     */
    final String evaluateString(String expr, boolean allowChar) throws AssemblerException {
        parseTokens(expr, -1);
        if (tokenStrings[0] == null) {
            if (allowChar)
                return (new StringBuffer()).append((char)(tokenValues[0] & 0xff)).toString();
            else
                throw new AssemblerException("Syntax Error");
        }
        if (tokenStrings[0].length() == 0)
            throw new AssemblerException("Syntax Error");
        else
            return tokenStrings[0];
    }

    // tokenizes expr and evaluates it into tokenValues[0] / tokenStrings[0]
    private void parseTokens(String expr, int loc) throws AssemblerException {
        // Codes below 0x10000 are operands, higher ones operators, and 0xff0000 ends the list;
        // index 0 stays free for parseExpression's result.
        int tokenCount = 1;
        for (int start = 0, end = expr.length(); start < end;) {
            char headChar;
            if ((headChar = expr.charAt(start)) == ' ') {
                start++;
                continue;
            }
            int groupEnd;
            // skipGroup returning start means no group begins here; otherwise the group is a
            // literal handled after this branch.
            if ((groupEnd = Assembler.skipGroup(expr, headChar, start, end)) == start) {
                boolean matched = false;
                for (int i = 0; i < operatorNames.length; i++)
                    if (expr.startsWith(operatorNames[i], start)) {
                        matched = true;
                        tokenValues[tokenCount] = operatorCodes[i];
                        tokenStrings[tokenCount++] = null;
                        start += operatorNames[i].length();
                        break;
                    }

                if (matched)
                    continue;
                int wordEnd;
                // A word runs to the next operator character or space; groupEnd is reused as its
                // end.
                for (wordEnd = groupEnd, groupEnd = end; wordEnd < groupEnd; wordEnd++)
                    if ("()~!*/%+-&^|<>=?: ".indexOf(expr.charAt(wordEnd)) != -1) {
                        groupEnd = wordEnd;
                        break;
                    }

                // An operator character that matched no operator, such as a lone '=', yields an
                // empty word and a syntax error.
                if (groupEnd == start)
                    throw new AssemblerException("Syntax Error");
                // A '%' token followed by 0 or 1 is a binary literal where an operand is expected:
                // first in the list, or after an operator or '(' (codes above 0x10000, which
                // excludes ')'). E.g. "%101" gives 5, while in "6%10" the token before '%' is the
                // number 6, so it stays modulo.
                if (tokenCount > 1 && tokenValues[tokenCount - 1] == 0x30002 && (tokenCount == 2 || tokenValues[tokenCount - 2] > 0x10000) && "01".indexOf(headChar) >= 0) {
                    // '%' in operand position starts a binary literal
                    tokenValues[tokenCount - 1] = parseNumber(expr.substring(start - 1, groupEnd).toUpperCase());
                    start = groupEnd;
                } else if ("0123456789".indexOf(headChar) >= 0) {
                    tokenValues[tokenCount] = parseNumber(expr.substring(start, groupEnd).toUpperCase());
                    tokenStrings[tokenCount++] = null;
                    start = groupEnd;
                } else if (groupEnd - start > 1 && expr.charAt(start) == '$' && "0123456789ABCDEFabcdef".indexOf(expr.charAt(start + 1)) >= 0) {
                    tokenValues[tokenCount] = parseNumber(expr.substring(start, groupEnd).toUpperCase());
                    tokenStrings[tokenCount++] = null;
                    start = groupEnd;
                } else if (groupEnd - start > 1 && expr.charAt(start) == '@' && "01234567".indexOf(expr.charAt(start + 1)) >= 0) {
                    tokenValues[tokenCount] = parseNumber(expr.substring(start, groupEnd).toUpperCase());
                    tokenStrings[tokenCount++] = null;
                    start = groupEnd;
                } else {
                    String word = expr.substring(start, groupEnd);
                    // References get the same '.' prefix and '#' rewriting as qualifyName, but
                    // never change localPrefix.
                    if (localPrefix != null && word.startsWith("."))
                        word = (new StringBuffer()).append(localPrefix).append(word).toString();
                    if (localDepth > 0) {
                        int poundIndex = word.indexOf('#');
                        if (poundIndex >= 0)
                            word = (new StringBuffer(word.substring(0, poundIndex + 1))).append(Log.toHex(localCount, 2)).append(word.substring(poundIndex + 1)).toString();
                    }
                    boolean found = false;
                    for (int i = 0; i < symbolNames.length && symbolNames[i] != null; i++) {
                        if (symbolNames[i].equals(word)) {
                            // A positive loc makes a relative label its distance from loc: a label
                            // at 0x1234 gives 0x34 at loc 0x1200 and (0x1234-0x1240)&0xffff =
                            // 0xfff4 at loc 0x1240. Constants, loc 0 and loc -1 read absolute.
                            tokenValues[tokenCount] = loc == -1 ? value[i] & 0xffff : value[i] > 0xffff && loc > 0 ? (value[i] & 0xffff) - loc & 0xffff : value[i] & 0xffff;
                            tokenStrings[tokenCount++] = null;
                            start = groupEnd;
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        throw new AssemblerException("Undefined Symbol");
                }
                continue;
            }
            // A three-character group (delimiter, character, delimiter) becomes that character's
            // number, e.g. 65 for A; any longer group becomes a string token without its
            // delimiters.
            if (groupEnd - start == 3) {
                tokenValues[tokenCount] = expr.charAt(start + 1) & 0xff;
                tokenStrings[tokenCount++] = null;
                start += 3;
            } else {
                tokenValues[tokenCount] = 0;
                tokenStrings[tokenCount++] = expr.substring(start + 1, groupEnd - 1);
                start = groupEnd;
            }
        }

        tokenValues[tokenCount] = 0xff0000;   // end-of-expression marker
        // 13 is the loosest level (?:), so the whole list is parsed; stopping before the marker
        // means leftover tokens such as an unmatched ')'.
        int eval = parseExpression(tokenValues, tokenStrings, 1, 13);
        if (tokenValues[eval] != 0xff0000)
            throw new AssemblerException("Syntax Error");
        else
            return;
    }

    /**
     * prio 1 reads an operand or parenthesized expression, prio 2 unary operators, and each higher
     * prio parses its left side at prio-1 then loops over its own binary operators. Returns the
     * index after what it consumed, with the value in tv[0] and any string in ts[0]; true
     * comparisons and logic give 255, false 0.
     */
    private static final int parseExpression(int tv[], String ts[], int index, int prio) throws AssemblerException {
        int eval = 0;
        if (prio == 1) { // '(' number ')'
            int t = tv[index];
            // The low bit tells '(' (1) from ')' (0), so a ')' in operand position is an error.
            if ((t & 0xf0000) == 65536) {
                if ((t & 1) == 1) {
                    eval = parseExpression(tv, ts, index + 1, 13);
                    if (tv[eval] != t - 1)
                        throw new AssemblerException("Syntax Error : ')'");
                    else
                        return eval + 1;
                } else {
                    throw new AssemblerException("Syntax Error : '('");
                }
            } else if (t < 65536) {
                tv[0] = t;
                ts[0] = ts[index];
                return index + 1;
            } else {
                throw new AssemblerException("Syntax Error");
            }
        } else if (prio == 2 && ((tv[index] & 0xf0000) == 262144 || tv[index] == 131072 || tv[index] == 131073)) {
            eval = parseExpression(tv, ts, index + 1, prio);
            if (ts[0] != null)
                throw new AssemblerException("Syntax Error");
            switch (tv[index]) {
            case 131072:
                tv[0] = tv[0] ^ -1;
                break;

            case 131073:
                tv[0] = tv[0] != 0 ? 0 : 255;
                break;

            case 262145:
                tv[0] = -tv[0];
                break;
            }
            return eval;
        } else {
            eval = parseExpression(tv, ts, index, prio - 1);
        }
        int v = tv[0];
        String os = ts[0];
        // The condition is parsed at level 12 and must be numeric; the true branch, parsed at 13,
        // stops at ':', and the false branch is parsed at 13, so "a?b:c?d:e" nests to the right.
        if (prio == 13 && tv[eval] == 851968) {
            if (os != null)
                throw new AssemblerException("Syntax Error");
            int cond = v;
            int as = parseExpression(tv, ts, eval + 1, 13);
            if (tv[as] != 851969)
                throw new AssemblerException("Syntax Error : ':'");
            v = tv[0];
            os = ts[0];
            int bs = parseExpression(tv, ts, as + 1, 13);
            // If either branch is a string the result is a string, and a numeric chosen branch
            // becomes its low-byte character, e.g. 0?"AB":66 gives "B".
            if (os == null && ts[0] == null) {
                if (cond != 0)
                    tv[0] = v;
                return bs;
            }
            if (cond == 0) {
                if (ts[0] != null)
                    return bs;
                ts[0] = (new StringBuffer()).append((char)(tv[0] & 0xff)).toString();
            } else {
                ts[0] = os != null ? os : (new StringBuffer()).append((char)(v & 0xff)).toString();
            }
            return bs;
        }
        // A ':' ends the true branch of an enclosing conditional without being consumed.
        if (prio == 13 && tv[eval] == 851969) {
            return eval;
        }
        int op;
        ops:
        while ((op = tv[eval]) >>> 16 == prio) {
            int y = parseExpression(tv, ts, eval + 1, prio - 1);
            // A string on either side makes this a string operation, which only '+', '&', '==' and
            // '!=' accept.
            boolean isStringOp = os == null && ts[0] == null ? false : true;
            switch (op) {
            case 196608:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v *= tv[0];
                break;

            case 196609:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                if (tv[0] == 0)
                    throw new AssemblerException("Division by Zero");
                v /= tv[0];
                break;

            case 196610:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                if (tv[0] == 0)
                    throw new AssemblerException("Division by Zero");
                v %= tv[0];
                break;

            // String '+' concatenates, turning a numeric side into its low-byte character, e.g.
            // "A"+66 gives "AB".
            case 262144:
                if (isStringOp) {
                    if (os == null) {
                        os = ts[0] = (new StringBuffer()).append((char)(v & 0xff)).append(ts[0]).toString();
                    } else if (ts[0] == null) {
                        os = ts[0] = (new StringBuffer()).append(os).append((char)(tv[0] & 0xff)).toString();
                    } else {
                        os = ts[0] = (new StringBuffer()).append(os).append(ts[0]).toString();
                    }
                } else {
                    v += tv[0];
                }
                break;

            case 262145:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v -= tv[0];
                break;

            case 327680:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v <<= tv[0];
                break;

            case 327681:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v >>= tv[0];
                break;

            case 393216:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v > tv[0] ? 0 : 255;
                break;

            case 393217:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v >= tv[0] ? 0 : 255;
                break;

            case 393218:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v < tv[0] ? 0 : 255;
                break;

            case 393219:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v <= tv[0] ? 0 : 255;
                break;

            // String comparison yields a number; a numeric side is compared as its one-character
            // string, and os is cleared so the result counts as numeric.
            case 458752:
                if (isStringOp) {
                    if (os == null)
                        v = ts[0].equals((new StringBuffer()).append((char)(v & 0xff)).toString()) ? 255 : 0;
                    else if (ts[0] == null)
                        v = os.equals((new StringBuffer()).append((char)(tv[0] & 0xff)).toString()) ? 255 : 0;
                    else
                        v = ts[0].equals(os) ? 255 : 0;
                    os = null;
                } else {
                    v = v == tv[0] ? 255 : 0;
                }
                break;

            case 458753:
                if (isStringOp) {
                    if (os == null)
                        v = ts[0].equals((new StringBuffer()).append((char)(v & 0xff)).toString()) ? 0 : 255;
                    else if (ts[0] == null)
                        v = os.equals((new StringBuffer()).append((char)(tv[0] & 0xff)).toString()) ? 0 : 255;
                    else
                        v = ts[0].equals(os) ? 0 : 255;
                    os = null;
                } else {
                    v = v != tv[0] ? 255 : 0;
                }
                break;

            // On strings '&' also concatenates, like '+'.
            case 524288:
                if (isStringOp) {
                    if (os == null) {
                        os = (new StringBuffer()).append((char)(v & 0xff)).append(ts[0]).toString();
                    } else if (ts[0] == null) {
                        os = (new StringBuffer()).append(os).append((char)(tv[0] & 0xff)).toString();
                    } else {
                        os = (new StringBuffer()).append(os).append(ts[0]).toString();
                    }
                } else {
                    v &= tv[0];
                }
                break;

            case 589824:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v ^= tv[0];
                break;

            case 655360:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v |= tv[0];
                break;

            case 720896:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v == 0 || tv[0] == 0 ? 0 : 255;
                break;

            case 786432:
                if (isStringOp)
                    throw new AssemblerException("Syntax Error");
                v = v != 0 || tv[0] != 0 ? 255 : 0;
                break;

            // Only '~' or '!' after an operand reach here: the code is printed and the loop ends
            // after its operand.
            default:
                System.out.println(Log.toHex(op, 3));
                eval = y;
                break ops;
            }
            eval = y;
        }
        // No masking here; evaluateValue applies the mask, so 0xffff+1 stays 0x10000 until then.
        tv[0] = v;
        ts[0] = os;
        return eval;
    }

    // 16bit integer
    private static final int parseNumber(String num) throws AssemblerException {
        int start;
        int radix;
        String digits;
        int end = num.length();
        // Forms are tried in the order H, $, O/Q, @, B, %, D, so "0BH" reads as hex 11 rather than
        // binary.
        if (num.endsWith("H")) {
            end--;
            start = 0;
            radix = 16;
            // Index 0 of each digit string is '_', skipped as a separator, so "1_000" gives 1000;
            // other indexes are the digit value plus 1.
            digits = "_0123456789ABCDEF";
        } else if (num.startsWith("$")) {
            start = 1;
            radix = 16;
            digits = "_0123456789ABCDEF";
        } else if (num.endsWith("O") || num.endsWith("Q")) {
            end--;
            start = 0;
            radix = 8;
            digits = "_01234567";
        } else if (num.startsWith("@")) {
            start = 1;
            radix = 8;
            digits = "_01234567";
        } else if (num.endsWith("B")) {
            end--;
            start = 0;
            radix = 2;
            digits = "_01";
        } else if (num.startsWith("%")) {
            start = 1;
            radix = 2;
            digits = "_01";
        } else if (num.endsWith("D")) {
            end--;
            start = 0;
            radix = 10;
            digits = "_0123456789";
        } else {
            start = 0;
            radix = 10;
            digits = "_0123456789";
        }
        int value = 0;
        do {
            if (start >= end)
                break;
            int i;
            if ((i = digits.indexOf(num.charAt(start))) == -1) {
                throw new AssemblerException("Bad Number Format");
            }
            if (i != 0)
                value = value * radix + (i - 1);
            start++;
        } while (true);
        // Digits accumulate in an int and are cut to 16 bits, so "10000H" gives 0; no digits at
        // all gives 0.
        return value & 0xffff;
    }

    /**
     * True when str parses as a number from 128 to 255, e.g. "80H" true and "7FH" false; a string
     * that is not a valid number keeps the preset 127 and gives false.
     */
    static final boolean isCharLiteral(String str) {
        int value = 127;
        try {
            value = parseNumber(str.toUpperCase());
        } catch (AssemblerException e) { }
        return value >= 128 && value <= 255;
    }

    /**
     * Casting to an inferred type parameter lets a checked exception be thrown without a throws
     * clause; the RuntimeException return type lets callers write throw, though the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

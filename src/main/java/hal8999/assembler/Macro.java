/*
 * Stores one macro's lines and expands them by substituting arguments for parameter names. add
 * records where parameter names appear as whole tokens in each line, packed as (offset << 8) |
 * parameter index, and expand copies each line and splices in the matching argument at those
 * offsets. Positions are recorded only when params is set, and the position arrays and buffer are
 * created by the first such add.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;

final class Macro {

    private Macro() {
    }

    String params[];
    /**
     * Grows by doubling in add; only the first lineCount entries are used.
     */
    String lines[] = new String[16];
    int lineCount;
    int count;
    String body[];
    /**
     * Per line, the packed parameter positions found by add, left to right.
     */
    int argPositions[][];
    private int positionBuffer[];
    /**
     * Shared by all expand calls and rebuilt for each line.
     */
    StringBuffer expandBuffer;

    /**
     * Accepts at most 15 parameter names, all distinct; duplicates or 16 or more are a syntax
     * error.
     */
    Macro(String[] params) throws AssemblerException {
        this();
        if (params.length >= 16)
            throw new AssemblerException("Syntax Error");
        for (int p1 = 0; p1 < params.length; p1++) {
            String param = params[p1];
            for (int p2 = p1 + 1; p2 < params.length; p2++) {
                if (params[p2].equals(param))
                    throw new AssemblerException("Syntax Error");
            }
        }
        this.params = params;
    }

    Macro(int i) {
        this();
        count = i;
    }

    /**
     * Lines go to body rather than lines, so add and expand do not see them.
     */
    Macro(String name, String[] body) {
        this();
        params = new String[]{name};
        count = body.length;
        this.body = body;
    }

    final void add(String line) {
        // Growing lines also widens argPositions to the same length, keeping one slot per line.
        if (lineCount == lines.length) {
            String lines[] = this.lines;
            this.lines = new String[this.lines.length << 1];
            System.arraycopy(lines, 0, this.lines, 0, lines.length);
            if (argPositions != null) {
                int argPositions[][] = this.argPositions;
                this.argPositions = new int[this.lines.length][];
                for (int i = 0; i < argPositions.length; i++)
                    this.argPositions[i] = argPositions[i];

            }
        }
        if (params != null) {
            if (argPositions == null) {
                argPositions = new int[lines.length][];
                positionBuffer = new int[22];
                expandBuffer = new StringBuffer();
            }
            int argCount = 0;
            for (int start = 0, end = line.length(); start < end;) {
                // Only whole tokens between separators are compared, so a parameter name inside a
                // longer word is left alone.
                start = Assembler.skipChars(line, start, end, " \t,{}()~!*/%+-&^|<>=?: ");
                int tokEnd = Assembler.findTokenEnd(line, start, end, " \t,;}()~!*/%+-&^|<>=?: ");
                if (tokEnd - start == 0)
                    break;
                String token = line.substring(start, tokEnd);
                for (int p = 0; p < params.length; p++)
                    if (token.equals(params[p])) {
                        if (argCount == positionBuffer.length) {
                            int argCopy[] = positionBuffer;
                            positionBuffer = new int[positionBuffer.length << 1];
                            System.arraycopy(argCopy, 0, positionBuffer, 0, argCopy.length);
                        }
                        // token position in the upper bits, parameter index in the low byte
                        positionBuffer[argCount++] = (start << 8) | p;
                        break;
                    }

                start = tokEnd;
            }

            argPositions[lineCount] = new int[argCount];
            System.arraycopy(positionBuffer, 0, argPositions[lineCount], 0, argCount);
        }
        lines[lineCount++] = line;
    }

    /**
     * Returns a new array with one expanded copy per line; args must be indexed like params, and
     * each replacement swaps exactly the parameter name's length for the argument text.
     */
    final String[] expand(String args[]) {
        String result[] = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            expandBuffer.delete(0, expandBuffer.length());
            expandBuffer.append(lines[i]);
            int lineArgs[] = argPositions[i];
            // replace from the end so earlier positions stay valid
            for (int j = lineArgs.length - 1; j >= 0; j--) {
                int location = lineArgs[j];
                int start = location >>> 8;
                int argIndex = location & 255;
                expandBuffer.replace(start, start + params[argIndex].length(), args[argIndex]);
            }

            result[i] = expandBuffer.toString();
        }

        return result;
    }
}

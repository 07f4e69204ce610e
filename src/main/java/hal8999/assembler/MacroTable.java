/*
 * Keeps macros in parallel arrays that grow by doubling, matched by name and parameter count
 * together, so one name may carry macros of different arity. defineMacro raises level above count
 * and places the new macro at index count; addFirstLine raises level again and addLine feeds
 * further lines. findMacro searches only below count, so the entry being built stays out of
 * lookups while count is unchanged.
 */
package hal8999.assembler;

import hal8999.util.AssemblerException;

final class MacroTable {
    String names[];
    Macro macros[];
    int count;
    int level;
    /**
     * Index of the last match; valid only after findMacro returns true.
     */
    int foundIndex;

    MacroTable() {
        names = new String[16];
        macros = new Macro[16];
        clear();
    }

    final void clear() {
        count = 0;
        level = 0;
    }

    final void defineMacro(String label, String[] macroDef) throws AssemblerException {
        // A definition may not start while another is open, and names starting with '.' are
        // refused.
        if (level > count)
            throw new AssemblerException("Syntax Error");
        if (label.startsWith("."))
            throw new AssemblerException("Syntax Error");
        label = Assembler.stripColon(label);
        int argCount = macroDef.length;
        for (int i = 0; i < count; i++)
            if (names[i].equals(label) && macros[i].params.length == argCount)
                throw new AssemblerException("Redefined Symbol");

        level++;
        storeMacro(label, new Macro(macroDef));
    }

    final void storeMacro(String name, Macro macro) {
        if (count == macros.length) {
            String names[] = this.names;
            this.names = new String[this.names.length << 1];
            System.arraycopy(names, 0, this.names, 0, names.length);
            Macro macros[] = this.macros;
            this.macros = new Macro[this.names.length];
            System.arraycopy(macros, 0, this.macros, 0, names.length);
        }
        macros[count] = macro;
        names[count] = name;
    }

    final void addFirstLine(String line) {
        level++;
        macros[count].add(line);
    }

    final void addLine(String line) {
        macros[count].add(line);
    }

    final boolean isBusy() {
        if (level > count)
            return true;
        else
            return false;
    }

    final boolean findMacro(String name, int argCount) {
        String label = Assembler.stripColon(name);
        for (int i = 0; i < count; i++)
            if (names[i].equals(label) && macros[i].params.length == argCount) {
                foundIndex = i;
                return true;
            }

        return false;
    }
}

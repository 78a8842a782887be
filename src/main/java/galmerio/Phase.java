/*
 * One named step of a parsed script: an ordered list of commands read through a cursor, plus the
 * name of the phase to run after it.
 */
package galmerio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Phase {

    private String nextPhase;

    /**
     * -1 means nothing has been read yet; nextCommand advances before reading.
     */
    private int cursor = -1;
    private List commands = new ArrayList();
    private String name;

    Phase() {
    }

    Phase(String phaseName) {
        this();
        name = phaseName;
    }

    /**
     * Leaves name and nextPhase as empty strings rather than null; ScriptParser.validatePhases
     * treats empty and null alike.
     */
    void reset() {
        cursor = -1;
        name = new String();
        nextPhase = new String();
        commands.clear();
    }

    String getNextPhase() {
        return nextPhase;
    }

    public ScriptCommand nextCommand() {
        ScriptCommand retval;
        cursor += 1;
        // One step past the last command yields a new default ScriptCommand. With two commands,
        // calls return index 0, then index 1, then a fresh command.
        if (cursor == commands.size()) {
            retval = new ScriptCommand();
        } else {
            retval = (ScriptCommand) commands.get(cursor);
        }
        return retval;
    }

    public ScriptCommand firstCommand() {
        cursor = -1;
        return nextCommand();
    }

    void addCommand(ScriptCommand command) {
        commands.add(command);
    }

    void setNextPhase(String id) {
        nextPhase = id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Phase '");
        sb.append(name);
        sb.append("' Next phase: '");
        sb.append(nextPhase);
        sb.append("'\nCommands:");
        if (commands.size() != 0) {
            ScriptCommand command;
            // Each command is written after a newline; with no commands, one newline ends the
            // text.
            for (Iterator iter = commands.iterator(); iter.hasNext(); sb.append(command.toString())) {
                command = (ScriptCommand) iter.next();
                sb.append('\n');
            }

        } else {
            sb.append('\n');
        }
        return sb.toString();
    }
}

package galmerio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class allows the caller to inspect a particular command.
 *
 */
public class ScriptCommand {

    public enum Operation {
        UNDEFINED,
        VERIFY,
        ERASE,
        BURN,
        DISCONNECT,
        ACTIVATE;
    }
    

    /** The action of this command */
    private Operation action;

    /** Argument list for command */
    private List args;

    /**
     * Creates an UDEFINED command.
     */
    ScriptCommand() {
        this.action = Operation.UNDEFINED;
        this.args = new ArrayList();
    }
    
    /**
     * Instantiates a script command without arguments.
     * @param action The action of the command
     */
    ScriptCommand(Operation action) {
        this.action = action;
        this.args = new ArrayList();
    }

    /**
     * Instantiates a script command that has arguments.
     * 
     * @param action The action of the command
     * @param args The arguments of the command
     */
    ScriptCommand(Operation action, List args) {
        this.action = action;
        this.args = args;
    }
    
    public Argument getArg(int index) {
        return (Argument) args.get(index);
    }
    
    
    
    /**
     * Returns true if this command is a defined command
     */
    public boolean isDefined() {
        return getAction() != Operation.UNDEFINED;
    }
    

    public Operation getAction() {
        return action;
    }

    public String toString() {
        StringBuilder result;
        
        result = new StringBuilder();
        result.append(action == null ? "???" : action);
        for (Iterator i = args.iterator(); i.hasNext();) {
            Argument a = (Argument) i.next();
            result.append(' ');
            result.append(a);
        }
        return result.toString();
    }
}

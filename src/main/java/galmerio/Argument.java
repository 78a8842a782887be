/*
 * Holds one parsed command argument as a number, a string or an identifier, and turns it into text
 * or an int. The kind set by the constructor decides which field each conversion reads.
 */
package galmerio;

import com.telnonex.support.Logger;

/**
 * This class represents a murkyly typed command argument.
 *
 */
public class Argument {

    private static final Logger LOG = Logger.forClass(Argument.class);

    enum Kind {
        UNDEFINED, NUMBER, STRING, IDENTIFIER;
    }

    /** The type of argument */
    private Kind kind;

    /** For the number kind this is the argument */
    private int number;

    /** For the string kind, this is the text */
    private String text;

    /**
     * The no-argument form gives UNDEFINED, which toString shows as "???" and toInt as 0.
     */
    Argument() {
        this.kind = Kind.UNDEFINED;
    }

    Argument(int number) {
        this.kind = Kind.NUMBER;
        this.number = number;
    }
    
    /**
     * Kind is taken as given, and only STRING and IDENTIFIER read text in the conversions.
     */
    Argument(Kind kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    public String toString() {
        String result;
        
        switch (kind) {
            case UNDEFINED:
                result = "???";
                break;
            case NUMBER:
                result = Integer.toString(number);
                break;
            case STRING:
            case IDENTIFIER:
                result = text;
                break;
            default:
                result = "???";
                break;
        }
        return result;
    }
    
    /**
     * Returns 0 unless the kind is NUMBER or a STRING that parses as an int, e.g. STRING "42"
     * gives 42, while STRING "4x" or any IDENTIFIER gives 0.
     */
    public int toInt() {
        int result;
        
        result = 0;
        switch (kind) {
            case UNDEFINED:
                break;
            case NUMBER:
                result = number;
                break;
            case STRING:
                // A parse failure leaves result at the 0 set above.
                try {
                    result = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    // do nothing
                }
                break;
            case IDENTIFIER:
                break;
            default:
                break;
        }        
        return result;
    }

}

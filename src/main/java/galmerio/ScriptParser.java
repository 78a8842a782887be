/*
 * Parses a text script into a Script in one fixed order: the header with its grammar number, the
 * meta block of keys, an optional sequence block of phases and their commands, then a check of the
 * links between phases. Tokens come from one regular expression built from TokenType. nextToken
 * keeps a single lookahead Token that every parse method reads and advances in place. Failed rules
 * become a ParseException carrying tokenIndex, thrown through sneakyThrow. matcher and tokenIndex
 * are instance fields reset by each parse, so an instance runs one parse at a time.
 */
package galmerio;

import com.telnonex.support.Logger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptParser {

    private static final Logger LOG = Logger.forClass(ScriptParser.class);
    private Matcher matcher;
    private int tokenIndex;

    /**
     * Each step leaves the lookahead on the first token it did not consume, and the next step
     * starts there. Without a sequence label no phases are read, and validatePhases has nothing to
     * check. Input from a label other than command or phase after the last phase onward is never
     * read.
     */
    public Script parse(String script) throws ParseException {
        Script obj = new Script();
        reset(script);
        ScriptParser.Token lookahead = new ScriptParser.Token();
        nextToken(lookahead);
        parseScript(lookahead, obj);
        parseMeta(lookahead, obj);
        parseSequence(lookahead, obj);
        validatePhases(obj);
        return obj;
    }

    /**
     * Whitespace and comments are dropped here. The result is copied into the caller's Token, so
     * all parse methods share one object; EOI ends the loop because its type is neither whitespace
     * nor comment.
     */
    private void nextToken(ScriptParser.Token lookahead) {
        ScriptParser.Token next;
        do {
            next = scan();
        } while (next.type == TokenType.WHITE || next.type == TokenType.COMMENT);

        lookahead.copyFrom(next);
    }

    private void skipToken(ScriptParser.Token lookahead) {
        nextToken(lookahead);
    }

    private void skipToLabel(ScriptParser.Token lookahead) {
        do {
            nextToken(lookahead);
        } while (lookahead.type != TokenType.LABEL && lookahead.type != TokenType.EOI);

    }

    /**
     * Checks without consuming; expectKeyword and skipToken move past the label. The text is the
     * label name without its colon.
     */
    private String expectLabel(ScriptParser.Token lookahead) {
        check(lookahead.type != TokenType.LABEL, "Expected label. Got " + lookahead.text);
        return lookahead.text;
    }

    private void expectKeyword(ScriptParser.Token lookahead, String expected) {
        String msg = "Expected '" + expected + "' label";
        check(!expectLabel(lookahead).equals(expected), msg);
        skipToken(lookahead);
    }

    /**
     * Unlike expectLabel this never throws, because the type test runs first.
     */
    private boolean isLabel(ScriptParser.Token lookahead, String label) {
        return lookahead.type == TokenType.LABEL && expectLabel(lookahead).equals(label);
    }

    private int expectNumber(ScriptParser.Token lookahead) {
        check(lookahead.type != TokenType.NUMBER, "Expected number");
        return toInt(lookahead.text);
    }

    private int readNumber(ScriptParser.Token lookahead) {
        int retval;
        retval = expectNumber(lookahead);
        skipToken(lookahead);
        return retval;
    }

    private String expectIdentifier(ScriptParser.Token lookahead) {
        check(lookahead.type != TokenType.IDENTIFIER, "Expected identifier");
        return lookahead.text;
    }

    private String readIdentifier(ScriptParser.Token lookahead) {
        String retval;
        retval = expectIdentifier(lookahead);
        skipToken(lookahead);
        return retval;
    }

    private String expectString(ScriptParser.Token lookahead) {
        check(lookahead.type != TokenType.STRING, "Expected string literal");
        return lookahead.text;
    }

    private String readString(ScriptParser.Token lookahead) {
        String retval;
        retval = expectString(lookahead);
        skipToken(lookahead);
        return retval;
    }

    /**
     * Splits the string on spaces and picks the command by its first word, checking the word count
     * per command. verify_hw and activate take no arguments, and any words after them are ignored.
     */
    private ScriptCommand parseCommand(String source) {
        ScriptCommand operation;
        List args = new ArrayList();
        List pieces = new ArrayList();
        StringTokenizer st = new StringTokenizer(source, " ");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t != null && t.length() != 0) {
                pieces.add(t);
            }
        }

        check(pieces.size() == 0, "Eh? No command in command block? WTF?");
        String command = (String) pieces.get(0);
        if (command.equals("verify_hw")) {
            operation = new ScriptCommand(ScriptCommand.Operation.VERIFY);
        } else if (command.equals("activate")) {
            operation = new ScriptCommand(ScriptCommand.Operation.ACTIVATE);
        } else if (command.equals("erase")) {
            // Example: "erase 0x8000 512 4" gives the arguments 32768, 512 and 4. Words inside a
            // string reach toInt with 0x or 0b prefixes, which NUMBER tokens cannot carry.
            check(pieces.size() != 4, "Expected base address, page size, and page count for 'erase' command");
            int address = toInt((String) pieces.get(1));
            args.add(new Argument(address));
            int pageSize = toInt((String) pieces.get(2));
            args.add(new Argument(pageSize));
            int pageCount = toInt((String) pieces.get(3));
            args.add(new Argument(pageCount));
            operation = new ScriptCommand(ScriptCommand.Operation.ERASE, args);
        } else if (command.equals("burn")) {
            check(pieces.size() != 2, "Expected content id for 'burn' commnad");
            args.add(new Argument(Argument.Kind.IDENTIFIER, (String) pieces.get(1)));
            operation = new ScriptCommand(ScriptCommand.Operation.BURN, args);
        } else if (!command.equals("disconnect_to")) {
            throw sneakyThrow(new ParseException("Unknown command '" + command + "'", tokenIndex));
        } else {
            // Needs a target word. A timeout is added only when there are exactly three words;
            // with four or more, the extra words are ignored and no timeout is added.
            check(pieces.size() == 1, "Expected disconect target APP_OLD, APP_NEW, or BSL");
            String target = (String) pieces.get(1);
            check(!(target.equals("APP_OLD") || target.equals("APP_NEW") || target.equals("BSL")),
                    "Expected disconnect target to be APP_OLD, APP_NEW or BSL, not " + target);
            args.add(new Argument(Argument.Kind.IDENTIFIER, target));
            if (pieces.size() == 3) {
                int timeout = toInt((String) pieces.get(2));
                args.add(new Argument(timeout));
            }
            operation = new ScriptCommand(ScriptCommand.Operation.DISCONNECT, args);
        }
        return operation;
    }

    /**
     * At most one phase may have a null or empty next phase, and each named next phase must exist.
     * Only the count is checked, not which phase lacks a link, and a script where every phase
     * names a next one passes.
     */
    private void validatePhases(Script obj) {
        boolean bCond = false;
        Iterator iter = obj.allPhases().iterator();
        while (iter.hasNext()) {
            Phase p;
            String next;
            p = (Phase) iter.next();
            next = p.getNextPhase();
            if (next == null || next.length() == 0) {
                check(bCond, "Only 1 phase (the last) cannot have a next_phase");
                bCond = true;
                continue;
            }
            check(obj.getPhase(next) == null, "The phase '" + next + "' is referenced but does not exist");
        }
    }

    /**
     * Every phase needs at least one command label, because expectKeyword demands it. After the
     * string, a label other than command ends the list and is left for the caller; a non-label
     * token other than EOI is an error. Recursion depth grows with the number of commands.
     */
    private void parseCommands(ScriptParser.Token lookahead, Phase obj) {
        expectKeyword(lookahead, "command");
        String cmd = readString(lookahead);
        ScriptCommand command = parseCommand(cmd);
        if (command.getAction() != ScriptCommand.Operation.UNDEFINED) {
            obj.addCommand(command);
        }
        if (lookahead.type != TokenType.EOI) {
            expectLabel(lookahead);
            if (isLabel(lookahead, "command")) {
                parseCommands(lookahead, obj);
            }
        }
    }

    /**
     * The token after the phase name must be a label: next_phase followed by an identifier, or
     * command. Each phase is stored before the next phase label is checked, and every further
     * phase recurses.
     */
    private void parsePhase(ScriptParser.Token lookahead, Script obj) {
        expectKeyword(lookahead, "phase");
        String phaseName = readIdentifier(lookahead);
        Phase currentPhase = new Phase(phaseName);
        String nextPhaseLabel = expectLabel(lookahead);
        if (nextPhaseLabel.equals("next_phase")) {
            skipToken(lookahead);
            String nextPhase = readIdentifier(lookahead);
            currentPhase.setNextPhase(nextPhase);
        }
        parseCommands(lookahead, currentPhase);
        obj.putPhase(phaseName, currentPhase);
        if (isLabel(lookahead, "phase")) {
            parsePhase(lookahead, obj);
        }
    }

    /**
     * Runs only when the lookahead is the sequence label that parseMetaKeys stopped on. Both
     * first-phase names are resolved after all phases are read, so they may name any phase in the
     * block. The BSL one becomes the current phase.
     */
    private void parseSequence(ScriptParser.Token lookahead, Script obj) {
        if (lookahead.type == TokenType.LABEL) {
            String opLabel = expectLabel(lookahead);
            if (opLabel.equals("sequence")) {
                skipToken(lookahead);
                expectKeyword(lookahead, "first_phase_app");
                String firstPhaseApp = readIdentifier(lookahead);
                expectKeyword(lookahead, "first_phase_bsl");
                String firstPhaseBsl = readIdentifier(lookahead);
                parsePhase(lookahead, obj);
                check(obj.getPhase(firstPhaseApp) == null, "Could not find first phase app named '" + firstPhaseApp + "'");
                obj.setFirstAppPhaseId(firstPhaseApp);
                Phase firstPhase = obj.getPhase(firstPhaseBsl);
                check(firstPhase == null, "Could not find first phase bsl named '" + firstPhaseBsl + "'");
                obj.setFirstBslPhaseId(firstPhaseBsl);
                obj.setCurrentPhase(firstPhase);
            }
        }
    }

    /**
     * Expects the header as three tokens, for example "script: grammar: 2".
     */
    private void parseScript(ScriptParser.Token lookahead, Script obj) {
        expectKeyword(lookahead, "script");
        expectKeyword(lookahead, "grammar");
        int grammarVer = readNumber(lookahead);
        obj.setGrammar(grammarVer);
    }

    private void parseMeta(ScriptParser.Token lookahead, Script obj) {
        expectKeyword(lookahead, "meta");
        parseMetaKeys(lookahead, obj);
    }

    /**
     * Reads labelled keys until the sequence label, which is left unconsumed, or until end of
     * input. Duplicate checks run before a value is read. content may appear more than once, and
     * its ids accumulate. A value of the wrong token type fails in the read call, e.g. hw_ver: "3"
     * gives Expected number.
     */
    private void parseMetaKeys(ScriptParser.Token lookahead, Script obj) {
        String key;
        do {
            key = expectLabel(lookahead);
            if (key.equals("hw_ver")) {
                skipToken(lookahead);
                check(obj.hasMetaNumber(key), "Duplicate 'hw_ver' key");
                int hardwareVer = readNumber(lookahead);
                obj.putMetaNumber(key, hardwareVer);
            } else if (key.equals("content")) {
                skipToken(lookahead);
                parseContentList(lookahead, obj);
            } else if (key.equals("id")) {
                skipToken(lookahead);
                check(obj.hasMetaString(key), "Duplicate 'id' key");
                String id = readIdentifier(lookahead);
                obj.putMetaString(key, id);
            } else if (key.equals("pkgVer")) {
                skipToken(lookahead);
                check(obj.hasMetaString(key), "Duplicate 'pkgVer' key");
                String pkgVer = readIdentifier(lookahead);
                obj.putMetaString(key, pkgVer);
            } else if (key.equals("name")) {
                skipToken(lookahead);
                check(obj.hasMetaString(key), "Duplicate 'name' key");
                String name = readString(lookahead);
                obj.putMetaString(key, name);
            } else if (key.equals("date")) {
                skipToken(lookahead);
                check(obj.hasMetaString(key), "Duplicate 'date' key");
                String date = readString(lookahead);
                obj.putMetaString(key, date);
            } else if (key.equals("dfuFlavor")) {
                skipToken(lookahead);
                check(obj.hasMetaNumber(key), "Duplicate 'dfuFlavor' key");
                int flavor = readNumber(lookahead);
                obj.putMetaNumber(key, flavor);
            } else {
                if (key.equals("sequence")) {
                    break;
                }
                String msg = "Unexpected '" + key + "' in meta block";
                // The unknown key is skipped together with everything up to the next label, so its
                // value is never checked.
                skipToLabel(lookahead);
            }
        } while (!key.equals("sequence") && lookahead.type != TokenType.EOI);
        // Required after the loop: at least one content id, hw_ver, dfuFlavor and id; pkgVer, name
        // and date are optional.
        check(obj.contentIdCount() == 0, "No 'content' items in meta block");
        check(!obj.hasMetaNumber("hw_ver"), "Missing 'hw_ver' key");
        check(!obj.hasMetaNumber("dfuFlavor"), "Missing 'dfu_flavor' key");
        check(!obj.hasMetaString("id"), "Missing 'id' key");
    }

    /**
     * Reads one or more identifiers separated by commas. A digits-only id such as 123 lexes as
     * NUMBER and fails with Expected identifier, while fw-1.2 stays one identifier.
     */
    private void parseContentList(ScriptParser.Token lookahead, Script obj) {
        String id;
        do {
            id = readIdentifier(lookahead);
            check(obj.hasContentId(id), "Duplicate content item: " + id);
            obj.addContentId(id);
            if (lookahead.type != TokenType.COMMA) {
                break;
            }
            skipToken(lookahead);
        } while (true);
    }

    /**
     * Throws when its first argument is true, so each call passes the failure condition, e.g.
     * check(pieces.size() == 0, ...).
     */
    private void check(boolean ok, String reason) {
        if (ok) {
            throw sneakyThrow(new ParseException(reason, tokenIndex));
        }
    }

    /**
     * Joins the patterns of every TokenType except EOI as "|(pattern)" in enum order. These outer
     * parentheses are what number COMMENT as group 1 through IDENTIFIER as group 9; substring(1)
     * then drops the leading bar.
     */
    private void reset(String source) {
        tokenIndex = 0;
        StringBuilder sb = new StringBuilder();
        for (ScriptParser.TokenType tokenType : ScriptParser.TokenType.values()) {
            if (tokenType.pattern != null) {
                sb.append(String.format("|(%s)", tokenType.pattern));
            }
        }

        Pattern pattern = Pattern.compile(new String(sb.substring(1)), Pattern.MULTILINE);
        matcher = pattern.matcher(source);
    }

    /**
     * Matcher.find skips characters that no pattern matches, such as the colon after a name with
     * digits like hw2:, so they vanish silently. Running out of input yields EOI. tokenIndex
     * counts whitespace and comment tokens too.
     */
    private ScriptParser.Token scan() {
        ScriptParser.Token retval;
        if (matcher.find()) {
            if (matcher.group(ScriptParser.TokenType.COMMENT.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.COMMENT, matcher.group(ScriptParser.TokenType.COMMENT.group));
            } else if (matcher.group(ScriptParser.TokenType.WHITE.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.WHITE, matcher.group(ScriptParser.TokenType.WHITE.group));
            } else if (matcher.group(ScriptParser.TokenType.COMMA.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.COMMA, matcher.group(ScriptParser.TokenType.COMMA.group));
            } else if (matcher.group(ScriptParser.TokenType.LABEL.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.LABEL, matcher.group(ScriptParser.TokenType.LABEL.group));
            } else if (matcher.group(ScriptParser.TokenType.STRING.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.STRING, matcher.group(ScriptParser.TokenType.STRING.group));
            } else if (matcher.group(ScriptParser.TokenType.NUMBER.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.NUMBER, matcher.group(ScriptParser.TokenType.NUMBER.group));
            } else if (matcher.group(ScriptParser.TokenType.IDENTIFIER.group) != null) {
                retval = new ScriptParser.Token(ScriptParser.TokenType.IDENTIFIER, matcher.group(ScriptParser.TokenType.IDENTIFIER.group));
            } else {
                retval = new ScriptParser.Token(ScriptParser.TokenType.EOI, null);
            }
        } else {
            retval = new ScriptParser.Token(ScriptParser.TokenType.EOI, null);
        }
        tokenIndex += 1;
        return retval;
    }

    /**
     * Examples: 0x1F gives 31, 0b101 gives 5 and 017 gives 15; a lone 0 takes the decimal branch
     * and gives 0.
     */
    private int toInt(String s) {
        // Integer.parseInt does not understand the 0x, 0b and leading-zero prefixes
        if (s.startsWith("0x")) {
            return Integer.parseInt(s.substring(2), 16);
        } else if (s.startsWith("0b")) {
            return Integer.parseInt(s.substring(2), 2);
        } else if (s.startsWith("0") && s.length() > 1) {
            // A leading zero followed by 8 or 9, as in 08, throws NumberFormatException, which is
            // not turned into a ParseException.
            return Integer.parseInt(s.substring(1), 8);
        }
        return Integer.parseInt(s);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so callers need no throws clause,
        // and the exception passed in is thrown unchanged. The RuntimeException return type lets
        // callers write throw sneakyThrow(...), which the compiler treats as ending the branch.
        throw (T) thrown;
    }

    /**
     * Enum order is the alternation order, so where two types could match at the same spot the
     * earlier one wins: hw_ver: becomes a LABEL before IDENTIFIER can take hw_ver. group must
     * equal the pattern's position among all capture groups, so adding a group to any pattern
     * shifts every later number.
     */
    private static enum TokenType {
        EOI(null, -1),
        COMMENT(";.*$", 1),
        WHITE("\\s+", 2),
        COMMA(",", 3),
        LABEL("([A-Za-z_\\-]+):", 5),
        /**
         * The token text is the inner group, without quotes; it may span lines because [^"] also
         * matches line breaks.
         */
        STRING("\"([^\"]*)\"", 7),
        /**
         * The negative lookahead keeps digits that run into letters, dots, underscores or dashes
         * out of NUMBER: 12ab and 1.2 both become IDENTIFIER.
         */
        NUMBER("[0-9]+(?![A-Za-z0-9\\._\\-])", 8),
        IDENTIFIER("[A-Za-z0-9\\._\\-]+", 9);

        public final String pattern;
        public final int group;

        TokenType(String s, int grp) {
            this.pattern = s;
            this.group = grp;
        }
    }

    private static class Token {
        private ScriptParser.TokenType type;
        private String text;

        private Token() {
        }

        private Token(ScriptParser.TokenType type, String text) {
            this.type = type;
            this.text = text;
        }

        private void copyFrom(ScriptParser.Token other) {
            this.type = other.type;
            this.text = other.text;
        }

        @Override
        public String toString() {
            return String.format("(%s %s)", type.name(), text);
        }
    }
}

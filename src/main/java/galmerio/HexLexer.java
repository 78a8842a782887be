package galmerio;

/**
 * Tokenizer for the hexadecimal text program format: <code>@</code> address
 * markers, hex numbers, comments starting with <code>#</code> or <code>;</code>
 * and a closing <code>q</code>.
 * <p>
 * Sample hex file:
 * <pre>
 <br/>	# comment line
 <br/>	@0f0000
 <br/>	aa 00 08 14 00 00 00 00 00 08 80 58 14 00 08 00
 <br/>	00 ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff
 * </pre>
 */
class HexLexer {
    enum TokenType {
        AT,
        NUMBER,
        COMMENT,
        QUIT,
        EOI,
        ERROR,
    }

    private final String input;
    private final int length;
    private int pos;
    private String text;
    private int number;

    HexLexer(final String anInput) {
        input = anInput;
        length = anInput.length();
    }

    TokenType nextToken() {
        while (pos < length && input.charAt(pos) <= ' ') {
            pos++;
        }

        TokenType tokType;
        if (pos >= length) {
            tokType = TokenType.EOI;
        } else {
            char ch = input.charAt(pos);
            if (ch == 'Q' || ch == 'q') {
                text = Character.toString(ch);
                pos++;
                tokType = TokenType.QUIT;
            } else if (isHexDigit(ch)) {
                int start = pos;
                while (++pos < length && isHexDigit(input.charAt(pos))) {
                }
                text = input.substring(start, pos);
                number = Integer.parseInt(text, 16);
                tokType = TokenType.NUMBER;
            } else if (ch == '@') {
                tokType = TokenType.AT;
                text = Character.toString(ch);
                pos++;
            } else {
                if (ch == '#' || ch == ';') {
                    int start = ++pos;
                    while (pos < length) {
                        ch = input.charAt(pos++);
                        if (ch == '\r' || ch == '\n') break;
                    }
                    tokType = TokenType.COMMENT;
                    text = input.substring(start, pos).trim();
                } else {
                    tokType = TokenType.ERROR;
                }
            }
        }
        return tokType;
    }

    String getText() {
        return text;
    }

    int getNumber() {
        return number;
    }

    byte getByte() {
        int i = number;
        if (i >= 0 && i > 255) {
        }
        return (byte)i;
    }

    private static boolean isHexDigit(char ch) {
        return Character.isDigit(ch) ||
                ('A' <= ch && ch <= 'F') ||
                ('a' <= ch && ch <= 'f');
    }
}

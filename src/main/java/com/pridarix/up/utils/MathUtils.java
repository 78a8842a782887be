/*
 * Evaluates arithmetic expressions made of numbers, + - * / and parentheses, producing a double.
 * MathExpressionTokenizer moves a position cursor through the string and returns one Number,
 * Operation, LeftBracket or RightBracket token per call, using the last token it returned to
 * decide whether a '-' starts a negative number. SimpleExpressionEngine.evaluate builds a fresh
 * engine for each call and feeds those tokens into an operand stack and an operator stack. Stacked
 * operators are applied when an operator of no higher precedence arrives, when a closing bracket
 * arrives, and for whatever is left at the end. Parse and evaluation errors are thrown as
 * unchecked exceptions rather than returned.
 */
package com.pridarix.up.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MathUtils {

    public static final String tag = MathUtils.class.getSimpleName();

    /**
     * Stacked operators are applied to the top two operands when a new operator of lower or equal
     * precedence arrives, when a closing bracket arrives, or when the input ends.
     */
    public static class SimpleExpressionEngine {

        public static final String tag = SimpleExpressionEngine.class.getSimpleName();

        private static Map<String, Integer> operatorPrecedence = new HashMap<>();
        private static char minusSign = '-';

        static {
            operatorPrecedence.put("+", 1);
            operatorPrecedence.put("-", 1);
            operatorPrecedence.put("*", 2);
            operatorPrecedence.put("/", 2);
        }

        /**
         * Shared between evaluateTokens and applyTopOperator, and recreated at the start of each
         * evaluateTokens run.
         */
        Stack<Double> operandStack;

        Stack<MathExpressionTokenizer.Token> operatorStack;

        private SimpleExpressionEngine() {

        }

        private double evaluateTokens(String expression) {
            operandStack = new Stack<>();
            operatorStack = new Stack<>();

            MathExpressionTokenizer tokenizer = new MathExpressionTokenizer(expression);
            while (tokenizer.hasMoreTokens()) {
                MathExpressionTokenizer.Token token = tokenizer.nextToken();
                switch (token.type) {
                    case Number :
                        operandStack.push(token.value);
                        break;
                    case Operation :
                        // For "2+3*4", '*' (2) meets '+' (0) on top, so both are stacked and the
                        // result is 2+(3*4)=14. For "8-3-2", the second '-' meets an equal '-', so
                        // 8-3=5 is folded first, giving 3, which keeps equal levels left to right.
                        while (operatorStack.size() > 0) {
                            MathExpressionTokenizer.Token top = operatorStack.peek();
                            // A bracket on top stops the folding, so operators inside parentheses
                            // never consume operands from outside them.
                            if (top != null && top.type != MathExpressionTokenizer.TokenType.LeftBracket &&
                                    top.type != MathExpressionTokenizer.TokenType.RightBracket) {
                                if (top.precedence >= token.precedence) {
                                    // If top op has same or higher precedence, time to push it to calculate
                                    double val = applyTopOperator();
                                    operandStack.push(val);
                                    continue;
                                }
                            }
                            break;
                        }
                        operatorStack.push(token);
                        break;
                    case LeftBracket :
                        operatorStack.push(token);
                        break;
                    case RightBracket :
                        // Applies operators down to the matching '(', which is popped and dropped.
                        // A ')' with no matching '(' pops an empty stack and throws
                        // EmptyStackException.
                        MathExpressionTokenizer.Token top = operatorStack.pop();
                        while (top.type != MathExpressionTokenizer.TokenType.LeftBracket) {
                            // Apply operator inside bracket
                            double op2 = operandStack.pop();
                            double op1 = operandStack.pop();
                            double val = applyOperator(op1, op2, top.text);
                            operandStack.push(val);

                            top = operatorStack.pop();
                        }
                        break;
                }
            }

            // Leftover operators run from the top down. A '(' that is never closed ends up here
            // and throws, either from applyOperator or from an empty operand stack.
            while (operatorStack.size() != 0) {
                double val = applyTopOperator();
                operandStack.push(val);
            }
            return operandStack.pop();
        }

        /**
         * Evaluate an expression
         * @param expression The expression to evaluate, 0 is returned when null or empty
         * @return Value of expression in type double
         */
        public static double evaluate(String expression) {
            // Returns 0 for null or empty input without tokenizing.
            if (expression == null || expression.length() == 0)
                return 0;

            // Each call gets its own engine, so separate evaluations never share stacks.
            SimpleExpressionEngine engine = new SimpleExpressionEngine();
            return engine.evaluateTokens(expression);
        }

        private double applyTopOperator() {
            MathExpressionTokenizer.Token op = operatorStack.pop();
            // The right operand was pushed last, so it is popped first: for "8/2" op2=2 and op1=8,
            // giving 4. Swapping these pops would give 0.25.
            double op2 = operandStack.pop();
            double op1 = operandStack.pop();
            return applyOperator(op1, op2, op.text);
        }

        /**
         * Apply operator into two operans and return the result
         * @param op1 The first operand
         * @param op2 The second operand
         * @param operator Operator apply to two operands
         * @return Result of the operation
         */
        private double applyOperator(double op1, double op2, String operator) {
            double result;
            if (operator.equals("+")) {
                result = op1 + op2;
            } else if (operator.equals("-")) {
                result = op1 - op2;
            } else if (operator.equals("*")) {
                result = op1 * op2;
            } else if (operator.equals("/")){
                // Division is in double, so dividing by zero yields Infinity or NaN rather than
                // throwing.
                result = op1 / op2;
            } else {
                // Reached for any other token text, including a bracket token popped at the end of
                // evaluation.
                throw new RuntimeException("Operation " + operator + " not supported");
            }
            return result;
        }
    }

    /**
     * A tokenizer to separate tokens of mathmatical expression. A minus sign right after an operator negates the following number, like 3 * -2.
     */
    public static class MathExpressionTokenizer {
        private String expression;

        /**
         * Index of the next unread character. It advances only past characters that have been
         * consumed.
         */
        private int position;

        /**
         * The previously returned token, used to tell a negating minus from a subtraction.
         */
        private Token lastToken;

        /**
         * Constructor for a tokenizer
         * @param expression The input expression to parse
         */
        public MathExpressionTokenizer(String expression) {
            this.expression = expression;
        }

        /**
         * Whether there is still any tokens left
         * @return true if the expression is not fully consumed
         */
        public boolean hasMoreTokens() {
            return expression != null && expression.length() > position;
        }

        /**
         * Get next token from expression
         * @return The next token
         */
        public Token nextToken() {
            // Per-call state: builder collects the digits and at most one dot, sign becomes -1
            // after a negating minus, and hasDot enforces a single decimal point.
            StringBuilder builder = new StringBuilder();

            Token token = new Token();
            int sign = 1;
            boolean hasDot = false;

            while (position < expression.length()) {
                char ch = expression.charAt(position);

                if (ch == ' ') {
                    position++; // Ignore blank
                    continue;
                }

                if (ch == '.') {
                    // A dot must follow at least one digit and may appear only once: "0.5" is
                    // accepted, while ".5" and "1.2.3" throw.
                    if (builder.length() == 0 || hasDot) {
                        throw new RuntimeException("Expression " + expression + " parsing error at "
                                        + position + " of " + ch + " , multiple . or start with .");
                    } else {
                        builder.append(ch);
                        position++;
                        hasDot = true;
                        continue;
                    }
                }

                if (ch >= '0' && ch <= '9') {
                    token.type = TokenType.Number;
                    builder.append(ch);
                    position++;
                    continue;
                }

                // Build the previous token if there is one
                if (builder.length() > 0) {
                    // A non-digit ends the number without being consumed, so the next call reads
                    // it.
                    break;
                } else {
                    token = new Token();
                    token.text = "" + ch;

                    if (ch == '(') {
                        token.type = TokenType.LeftBracket;
                        position++;
                        token.precedence = 10;
                        lastToken = token;
                        return token;
                    } else if (ch == ')') {
                        token.type = TokenType.RightBracket;
                        position++;
                        token.precedence = 10;
                        lastToken = token;
                        return token;
                    } else if (sign == -1) {
                        // A negating minus must be followed by digits: "3*-*2" throws here when it
                        // reaches the second '*'.
                        throw new RuntimeException("Expression " + expression + " parsing error at "
                                        + position + " of " + ch + " , neg sign must be followed by a number");
                    } else if (ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                        // A '-' negates only at the start or right after an operator. After '('
                        // the last token is a LeftBracket, so the '-' there is returned as an
                        // operator. In "2*-3", '-' follows '*', so 3 is read as -3 and the product
                        // is -6.
                        if ((this.lastToken == null || this.lastToken.type == TokenType.Operation) && ch == '-') {
                            // Minus sign after an operator negates the following number
                            sign = -1;
                            position++;
                            continue;
                        }

                        token.type = TokenType.Operation;
                        // Multiplication and division get 2 and addition and subtraction get 0;
                        // the engine only compares these with >=.
                        if (ch == '*' || ch == '/') {
                            token.precedence = 2;
                        } else {
                            token.precedence = 0;
                        }
                        position++;
                        lastToken = token;
                        return token;
                    } else {
                        throw new RuntimeException("Expression " + expression + " parsing error at "
                                        + position + " of " + ch + " , unsupported character");
                    }
                }
            }

            // Reached when a non-digit stops a number or the input ends. The pending sign is
            // applied here, so "-2.5" gives -2.5.
            token.text = builder.toString();
            token.value = sign * Double.parseDouble(token.text);
            lastToken = token;
            return token;
        }

        /**
         * Token type
         */
        public enum TokenType {
            Number,
            Operation,
            LeftBracket,
            RightBracket
        }

        /**
         * Representation of token
         */
        public static class Token {
            public TokenType type;

            public String text;

            /**
             * Set only for Number tokens.
             */
            public double value;

            /**
             * Set only for operator and bracket tokens.
             */
            public int precedence;
        }
    }

}

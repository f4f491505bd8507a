/*
 * Parses and evaluates in a single pass with no syntax tree: evaluate resets a shared cursor,
 * parseExpression climbs precedence and calls parseOperand for each operand, and parseOperand
 * reads numbers, names, calls, parentheses and signs, recursing back into parseExpression.
 * Operators, functions, constants and variables sit in maps filled through the fluent add and set
 * methods. Errors surface as the checked ExpressionException, except a short argument list, which
 * a function handler meets as the unchecked ExpressionEvaluationException.
 */
package com.jallelor.sdk.quality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates arithmetic expressions over doubles: numbers, variables and constants (case
 * sensitive), parentheses, unary minus and plus, the binary operators + - * / ^, operators added
 * with addOperator and functions added with addFunction. Binary operators bind by their left and
 * right precedence: + and - 20, * and / 30, ^ 40 (right associative).
 */
public class ExpressionEvaluator {

    /**
     * Called with the function's name and its already evaluated arguments; the name lets one
     * handler serve several functions.
     */
    public interface FunctionHandler {
        double evaluate(String name, Arguments arguments);
    }

    /**
     * Gets the operator symbol too, so one handler can serve several symbols.
     */
    public interface OperatorHandler {
        double evaluate(double left, char symbol, double right);
    }

    /** Side value of an operator that takes operands on both sides. */
    public static final int BOTH_SIDES = 'B';

    /**
     * Sits between * and / (30) and ^ (40): -2^2 is -(2^2) = -4, while -2*3 is (-2)*3 = -6.
     */
    private static final int UNARY_PRECEDENCE = 35;

    public static class Operator {
        final char symbol;
        /**
         * precedenceLeft decides whether the operator joins the operand to its left;
         * precedenceRight + 1 is the minimum precedence for operators inside its right operand.
         */
        final int precedenceLeft;
        final int precedenceRight;
        final int side;
        /** True for the evaluator's own arithmetic operators. */
        final boolean internal;
        final OperatorHandler handler;

        public Operator(char symbol, int precedenceLeft, int precedenceRight, int side, boolean internal, OperatorHandler handler) {
            this.symbol = symbol;
            this.precedenceLeft = precedenceLeft;
            this.precedenceRight = precedenceRight;
            this.side = side;
            this.internal = internal;
            this.handler = handler;
        }
    }

    /** The evaluated arguments of one function call, handed out in order. */
    public static class Arguments {
        private final String function;
        private final List<Double> values;
        private int index = 0;

        Arguments(String function, List<Double> values) {
            this.function = function;
            this.values = values;
        }

        /**
         * Unchecked because FunctionHandler.evaluate declares no checked exception; arguments a
         * handler leaves unread are not reported.
         */
        public double next() {
            if (index >= values.size()) {
                throw new ExpressionEvaluationException(new ExpressionException("Too few arguments for " + function));
            }
            return values.get(index++);
        }
    }

    /**
     * Keyed by symbol, so an added operator with an existing symbol, such as a custom '+',
     * replaces the built-in one.
     */
    private final Map<Character, Operator> operators = new HashMap<>();
    private final Map<String, FunctionHandler> functions = new HashMap<>();
    private final Map<String, Double> constants = new HashMap<>();
    private final Map<String, Double> variables = new HashMap<>();

    /**
     * Parse cursor shared by every private parse method; evaluate is synchronized so two calls
     * cannot interleave on it.
     */
    private String expression;
    private int position;

    public ExpressionEvaluator() {
        addOperator(new Operator('+', 20, 20, BOTH_SIDES, true, (a, s, b) -> a + b));
        addOperator(new Operator('-', 20, 20, BOTH_SIDES, true, (a, s, b) -> a - b));
        addOperator(new Operator('*', 30, 30, BOTH_SIDES, true, (a, s, b) -> a * b));
        addOperator(new Operator('/', 30, 30, BOTH_SIDES, true, (a, s, b) -> a / b));
        // Right precedence 39 lets a following ^ join the right operand, so 2^3^2 is 2^9 = 512.
        addOperator(new Operator('^', 40, 39, BOTH_SIDES, true, (a, s, b) -> Math.pow(a, b)));
    }

    public ExpressionEvaluator addOperator(Operator operator) {
        operators.put(operator.symbol, operator);
        return this;
    }

    public ExpressionEvaluator addFunction(String name, FunctionHandler handler) {
        functions.put(name, handler);
        return this;
    }

    /** A constant wins over a variable of the same name. */
    public ExpressionEvaluator setConstant(String name, double value) {
        constants.put(name, value);
        return this;
    }

    public ExpressionEvaluator setVariable(String name, double value) {
        variables.put(name, value);
        return this;
    }

    public synchronized double evaluate(String expression) throws ExpressionException {
        if (expression == null) throw new ExpressionException("No expression");
        this.expression = expression;
        this.position = 0;
        final double result = parseExpression(0);
        skipSpaces();
        // Anything left unread is an error: "2 3" parses 2, stops at '3' because it is no
        // operator, and fails here; so does "1e5".
        if (position < expression.length()) {
            throw new ExpressionException("Unexpected '" + expression.charAt(position) + "' at " + position + " in " + expression);
        }
        return result;
    }

    // Precedence climbing: an operator joins the current operand while its left precedence is at
    // least minPrecedence; its right operand takes operators that bind tighter than its right
    // precedence.
    private double parseExpression(int minPrecedence) throws ExpressionException {
        double left = parseOperand();
        while (true) {
            skipSpaces();
            if (position >= expression.length()) return left;
            final Operator operator = operators.get(expression.charAt(position));
            // Example 8-3-2: the right operand of the first '-' is parsed with minimum 21, so the
            // second '-' (20) is left to this loop, giving (8-3)-2 = 3.
            if (operator == null || operator.precedenceLeft < minPrecedence) return left;
            position++;
            // Example 2+3*4: right is parsed with minimum 21, so '*' (30) joins it, giving 2+12 =
            // 14.
            final double right = parseExpression(operator.precedenceRight + 1);
            left = operator.handler.evaluate(left, operator.symbol, right);
        }
    }

    private double parseOperand() throws ExpressionException {
        skipSpaces();
        if (position >= expression.length()) throw new ExpressionException("Missing operand at end of " + expression);
        final char c = expression.charAt(position);
        // A sign before an operand is always unary, even when '-' or '+' is redefined through
        // addOperator.
        if (c == '-' || c == '+') {
            position++;
            final double value = parseExpression(UNARY_PRECEDENCE);
            return c == '-' ? -value : value;
        }
        if (c == '(') {
            position++;
            final double value = parseExpression(0);
            expect(')');
            return value;
        }
        if (Character.isDigit(c) || c == '.') return parseNumber();
        if (Character.isLetter(c) || c == '_') {
            final String name = parseName();
            skipSpaces();
            // A name followed by '(' is a call, even with spaces between, as in "f (1)".
            if (position < expression.length() && expression.charAt(position) == '(') {
                return callFunction(name);
            }
            Double value = constants.get(name);
            if (value == null) value = variables.get(name);
            if (value == null) throw new ExpressionException("Unknown variable '" + name + "' in " + expression);
            return value;
        }
        throw new ExpressionException("Unexpected '" + c + "' at " + position + " in " + expression);
    }

    private double callFunction(String name) throws ExpressionException {
        final FunctionHandler handler = functions.get(name);
        if (handler == null) throw new ExpressionException("Unknown function '" + name + "' in " + expression);
        position++; // '('
        final List<Double> values = new ArrayList<>();
        skipSpaces();
        if (position < expression.length() && expression.charAt(position) == ')') {
            position++;
        } else {
            do {
                values.add(parseExpression(0));
                skipSpaces();
            } while (position < expression.length() && expression.charAt(position++) == ',');
            // The character before the cursor must be ')'; at end of input the loop stops without
            // consuming, so "f(1" fails here.
            if (expression.charAt(position - 1) != ')') throw new ExpressionException("Missing ')' after arguments of " + name);
        }
        return handler.evaluate(name, new Arguments(name, values));
    }

    private double parseNumber() throws ExpressionException {
        final int start = position;
        // Digits and dots only, with no sign or exponent; "1.2.3" and "." are read whole and
        // rejected below.
        while (position < expression.length() && (Character.isDigit(expression.charAt(position)) || expression.charAt(position) == '.')) {
            position++;
        }
        try {
            return Double.parseDouble(expression.substring(start, position));
        } catch (NumberFormatException e) {
            throw new ExpressionException("Bad number '" + expression.substring(start, position) + "' in " + expression);
        }
    }

    private String parseName() {
        final int start = position;
        while (position < expression.length() && (Character.isLetterOrDigit(expression.charAt(position)) || expression.charAt(position) == '_')) {
            position++;
        }
        return expression.substring(start, position);
    }

    private void expect(char c) throws ExpressionException {
        skipSpaces();
        if (position >= expression.length() || expression.charAt(position) != c) {
            throw new ExpressionException("Expected '" + c + "' at " + position + " in " + expression);
        }
        position++;
    }

    private void skipSpaces() {
        while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) position++;
    }
}

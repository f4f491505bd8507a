package com.jallelor.sdk.quality;

/**
 * Thrown by ExpressionEvaluator when an expression cannot be parsed or names something unknown.
 */
public class ExpressionException extends Exception {
    public ExpressionException(String message) {
        super(message);
    }
}

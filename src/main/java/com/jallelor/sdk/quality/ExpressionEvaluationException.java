package com.jallelor.sdk.quality;

/**
 * Unchecked wrapper for an ExpressionException raised while a frame is scored.
 */
public class ExpressionEvaluationException extends RuntimeException {
    public ExpressionEvaluationException(Throwable cause) {
        super(cause);
    }
}

/*
 * IOException carrying a numeric error code and its own message. getMessage returns that message
 * rather than the superclass one, which the no-argument super call never sets.
 */
package ixrerex.core;

import java.io.IOException;

public class ErrorCodeException extends IOException {
    public int errorCode;
    public String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, String errorMessage) {
        super();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getMessage() {
        return this.errorMessage;
    }
}

/*
 * Carries an ErrorCode out of a failed load, with the code's name as the exception message, and
 * formats any Throwable as one line for logs.
 */
package com.quaviza.common;

/**
 * A load that failed, with the ErrorCode that the host is told.
 */
public class DocumentException extends Exception {
    /**
     * Public and not final, so a catcher can read or replace the code that the host gets.
     */
    public ErrorCode errorCode;

    public DocumentException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    /**
     * One line for an error message: the exception's class and its message, e.g.
     * "IOException: Stream closed".
     */
    public static String describe(Throwable e) {
        if (e == null) {
            // A null Throwable gives an empty string rather than "null".
            return "";
        }
        String message = e.getMessage();
        // Without a message only the simple class name appears, e.g. "NullPointerException".
        return message == null ? e.getClass().getSimpleName()
                : e.getClass().getSimpleName() + ": " + message;
    }
}

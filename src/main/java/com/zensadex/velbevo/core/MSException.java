/*
 * Checked exception that carries a message and an optional numeric code from ErrorCodes. Only the
 * (message, code) constructor sets both fields; the others leave errorMessage at its default and
 * the code at UNKNOWN_ERROR.
 */
package com.zensadex.velbevo.core;

public class MSException extends Exception {
    private String errorMessage = "unknown error";
    private int errorCode = ErrorCodes.UNKNOWN_ERROR;

    public MSException(Object exception) {
        // Uses the argument's toString as the message, so a null argument throws
        // NullPointerException.
        super(exception.toString());
    }

    public MSException(String message) {
        super(message);
    }


    public MSException(String message, int errorCode) {
        super(message);
        this.errorMessage = message;
        this.errorCode = errorCode;

    }

    public MSException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Can differ from getMessage(), which holds the real message for every constructor.
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
}

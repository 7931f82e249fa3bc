/*
 * Unchecked exception that carries an integer error code with its message. When no code is passed,
 * including the cause-only constructor through the field initializer, the code is
 * ErrorCodes.UNKNOWN_ERROR.
 */
package com.zensadex.velbevo.scanner;

import com.zensadex.velbevo.scanner.core.ErrorCodes;

/*
 * Scanner error carrying an optional error code.
 */
public class ScannerException extends RuntimeException {
    private int errorCode = ErrorCodes.UNKNOWN_ERROR;

    public ScannerException(String message) {
        super(message);
        errorCode = ErrorCodes.UNKNOWN_ERROR;
    }

    public ScannerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ScannerException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}

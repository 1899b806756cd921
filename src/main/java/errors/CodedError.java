package errors;

import app.errors.EventError;

/** An EventError that carries a numeric code; code 1 marks a recoverable start-up failure. */
public class CodedError extends EventError {

    private final int errorCode;

    /**
     * The message goes to EventError; the code is kept only here.
     */
    public CodedError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

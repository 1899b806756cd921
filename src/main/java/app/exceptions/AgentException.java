package app.exceptions;

import errors.CodedError;

/** A coded failure while starting the agent; code 8 means the session is excluded from monitoring. */
public class AgentException extends CodedError {

    /**
     * The code is passed unchanged to CodedError.
     */
    public AgentException(int errorCode, String message) {
        super(errorCode, message);
    }
}

package parsing;

/** A streaming parser stopped before the end of its input. */
public class ParseFailureException extends RuntimeException {

    /**
     * Only a message is kept; no cause is chained.
     */
    public ParseFailureException(String message) {
        super(message);
    }
}

package crypto;

/** Encryption could not be set up. */
public class CryptoException extends RuntimeException {

    public CryptoException(String message) {
        super(message);
    }

    /**
     * Wraps the underlying failure, keeping it as the cause.
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }
}

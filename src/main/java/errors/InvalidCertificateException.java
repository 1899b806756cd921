package errors;

/** The remote server presented a certificate that is not trusted. */
public class InvalidCertificateException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public InvalidCertificateException(String message) {
        super(message);
    }
}

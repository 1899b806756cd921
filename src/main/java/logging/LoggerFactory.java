package logging;

/** Hands out the SDK's loggers, one tagged with each owner's simple name. */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner.getSimpleName());
    }
}

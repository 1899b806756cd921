package logging;

/** Hands out the SDK's loggers, one tagged with each owner's simple name. */
public abstract class LoggerFactory {

    public static Logger getLogger(Class<?> owner) {
        // Each call makes a new Logger. Classes with the same simple name share a tag.
        return new Logger(owner.getSimpleName());
    }

    /** The agent's session logger, which it registers for configuration and lifecycle. */
    public static Logger createSessionLogger() {
        return new SessionLogger();
    }
}

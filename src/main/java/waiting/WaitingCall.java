package waiting;

/**
 * A call suspended until a channel can serve it.
 */
public interface WaitingCall {
}

/*
 * Policies that ChannelFactory reads to choose between RendezvousChannel and BufferedChannel.
 */
package channels;

public enum OverflowPolicy {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}

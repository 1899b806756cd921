package channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ChannelFactoryTest {
    /**
     * Counts how many of the offers the channel accepts. offer returns a Boolean.
     */
    private static int accepted(Channel channel, int tries) {
        int n = 0;
        for (int i = 0; i < tries; i++) {
            if ((Boolean) channel.offer(i)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void capacityAndPolicyPickTheChannel() {
        // Capacity -1 with SUSPEND gives a BufferedChannel, which here accepts all five offers.
        assertTrue(ChannelFactory.createChannel(-1, OverflowPolicy.SUSPEND, null) instanceof BufferedChannel);
        assertEquals(5, accepted(ChannelFactory.createChannel(-1, OverflowPolicy.SUSPEND, null), 5));
        assertEquals(0, accepted(ChannelFactory.createChannel(0, OverflowPolicy.SUSPEND, null), 1));
        // Capacity 0 refuses offers under SUSPEND but accepts every offer under DROP_OLDEST.
        assertEquals(3, accepted(ChannelFactory.createChannel(0, OverflowPolicy.DROP_OLDEST, null), 3));
        // Capacity -2 takes a buffer of 64: 64 of the 70 offers fit.
        assertEquals(64, accepted(ChannelFactory.createChannel(-2, OverflowPolicy.SUSPEND, null), 70));
        assertEquals(2, accepted(ChannelFactory.createChannel(2, OverflowPolicy.SUSPEND, null), 5));
        assertEquals(1000, accepted(ChannelFactory.createChannel(Integer.MAX_VALUE, OverflowPolicy.DROP_LATEST, null), 1000));
        // With these defaults the channel accepts nothing.
        assertEquals(0, accepted(ChannelFactory.createChannelWithDefaults(7, null, null, 7, null), 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void conflatedTakesOnlySuspend() {
        // Capacity -1 accepts only SUSPEND. Any other policy throws.
        ChannelFactory.createChannel(-1, OverflowPolicy.DROP_LATEST, null);
    }

    @Test
    public void offerAfterCloseThrows() {
        Channel channel = ChannelFactory.createChannel(4, OverflowPolicy.SUSPEND, null);
        assertTrue(channel.close(null));
        try {
            channel.offer(1);
            fail();
        } catch (SendOnClosedException expected) {
        }
    }
}

package channels;

/**
 * A channel one side sends into and the other receives from.
 */
public interface Channel extends SendChannel, ReceiveChannel {
    /**
     * One shared factory, which holds no state of its own.
     */
    Factory FACTORY = new Factory();

    final class Factory {
        /**
         * The buffer a channel created with the default capacity (-2) gets.
         */
        public int getDefaultCapacity() {
            return 64;
        }
    }
}

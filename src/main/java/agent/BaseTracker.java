package agent;

import agent.transport.BaseTransport;

/**
 * Base tracker on top of the transport.
 */
public abstract class BaseTracker extends BaseTransport {
}

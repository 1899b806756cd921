package app.config;

import android.content.Context;

import agent.transport.EventService;

/**
 * The challenge key source a request may look up (service 18). Nothing in the agent reads from it
 * yet, so it only takes what it is built from.
 */
public class ChallengeKeyProvider {

    public ChallengeKeyProvider(Config config, Context context, EventService.SessionState sessionState) {
    }
}

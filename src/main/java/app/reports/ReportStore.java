package app.reports;

import java.util.Collection;
import java.util.List;

/**
 * The on-disk backup of events: stored encrypted, read back per session, deleted once sent.
 */
public interface ReportStore {

    /** Every stored event of the session, or null when it has none. */
    Collection getBySession(String session);

    /** Stores the events; returns how many were written. */
    int write(Collection events);

    /** Up to limit stored events of the session, by event number; null when it has none. */
    Collection queryBySession(String session, int limit);

    boolean clearAll();

    boolean deleteSession(String session);

    /** The stored events of the session with the given event numbers. */
    Iterable getBySessionAndIds(String session, List ids);

    /**
     * When true, the crawler does nothing.
     */
    boolean isEmpty();

    /** Stores the events and lists the event numbers written in writtenIds. */
    int write(Collection events, Collection writtenIds);

    /**
     * Removes the given events from the backup; the crawler stops when this returns false.
     */
    boolean deleteEvents(Iterable events);

    /**
     * The crawler casts each session to String.
     */
    Iterable getAllSessions();
}

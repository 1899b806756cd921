package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.MapConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventRepositoryTest {

    /**
     * A null rule gives an empty triggerRules list, which the repository treats as invalid.
     */
    private static Map<String, Object> event(String name, String type, String labelAs, Map<String, Object> rule) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("type", type);
        event.put("labelAs", labelAs);
        event.put("triggerRules", rule == null ? Collections.emptyList() : Collections.singletonList(rule));
        return event;
    }

    private static MapConfiguration config(List<Map<String, Object>> events) {
        return new MapConfiguration(Collections.singletonMap("custom_events", (Object) events), 0);
    }

    @Test
    public void validRulesAreParsedAndInvalidOnesSkippedWhileAnEmptyListKeepsThePrevious() {
        EventRepository repository = new EventRepository(new AppContextImpl());
        Map<String, Object> startsWith = Collections.singletonMap("startsWith", (Object) "Card");
        // Of seven entries only checkout and form survive: the empty name, type page, label other,
        // no rules and operator equals are skipped.
        repository.applyConfig(config(Arrays.asList(
                event("checkout", "content", "event", startsWith),
                event("", "content", "event", startsWith),
                event("bad type", "page", "event", startsWith),
                event("bad label", "content", "other", startsWith),
                event("no rules", "content", "event", null),
                event("bad operator", "content", "event", Collections.singletonMap("equals", (Object) "x")),
                event("form", "content", "formValidationStruggle", Collections.singletonMap("contains", (Object) "error")))));

        // Valid entries keep their configured order.
        List<RuleEvent> parsed = new ArrayList<>(repository.eventsByType.get("content"));
        assertEquals(2, parsed.size());
        RuleEvent checkout = parsed.get(0);
        assertEquals("checkout", checkout.name);
        // With no fire rate given, the rate is "once".
        assertEquals("once", checkout.fireRate);
        // Worked mapping: startsWith gives rule 2 and contains gives 1; label event gives 2 and
        // formValidationStruggle gives 1.
        assertEquals(Integer.valueOf(2), checkout.ruleId);
        assertEquals("Card", checkout.ruleValue);
        assertEquals(2, checkout.labelId);
        assertEquals(Integer.valueOf(1), parsed.get(1).ruleId);
        assertEquals(1, parsed.get(1).labelId);

        Map<String, Collection<RuleEvent>> before = repository.eventsByType;
        repository.applyConfig(config(Collections.<Map<String, Object>>emptyList()));
        // An empty list leaves the very same map in place, not a copy.
        assertSame(before, repository.eventsByType);

        // A stop marks the rules incomplete and keeps them.
        checkout.completed = true;
        repository.onAgentStopped();
        assertFalse(checkout.completed);
        assertTrue(repository.eventsByType.get("content").contains(checkout));
    }
}

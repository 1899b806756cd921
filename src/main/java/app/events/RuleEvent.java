/*
 * Holds one rule event's name, fire rate, rule id, value and label, plus a completion flag that
 * starts false and that markIncomplete resets.
 */
package app.events;

public class RuleEvent {

    public final String name;
    public final String fireRate;
    public final Integer ruleId;
    public final String ruleValue;
    public boolean completed;
    public final int labelId;
    
    public RuleEvent(String name, String fireRate, Integer ruleId, String ruleValue,
                       Integer labelId) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        // Unboxing a null labelId throws NullPointerException.
        this.labelId = labelId;
    }

    public void markIncomplete() {
        this.completed = false;
    }
    
    @Override
    public String toString() {
        // A null ruleId prints as null under %d.
        return String.format(
                "Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                name, fireRate, ruleId, ruleValue, labelId, this.completed);
    }
}

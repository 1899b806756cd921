/*
 * Gives access to the four chain heads that Pipeline builds and NodeCollector forwards.
 */
package masking;

public interface Stages {
    Stage getEnd();

    Stage getFirst();

    Stage getLast();

    Stage getStart();
}

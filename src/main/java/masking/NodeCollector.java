/*
 * Forwards the four chain heads of a wrapped Stages and fans a configuration change out along each
 * chain. applyConfig walks the start, last, end and first chains in that order. Within each chain,
 * only stages that are ConfigSubscribers and list the config's key receive the config.
 */
package masking;

import java.util.Collection;

import app.config.Config;
import app.config.ConfigSubscriber;

public class NodeCollector implements ConfigSubscriber, Stages {
    public final Stages source;

    public NodeCollector(Stages stages) {
        this.source = stages;
    }

    @Override // masking.Stages
    public Stage getEnd() {
        return this.source.getEnd();
    }

    @Override // masking.Stages
    public Stage getFirst() {
        return this.source.getFirst();
    }

    @Override // masking.Stages
    public Stage getLast() {
        return this.source.getLast();
    }

    @Override // masking.Stages
    public Stage getStart() {
        return this.source.getStart();
    }

    @Override // app.config.ConfigSubscriber
    public void applyConfig(Config config) {
        // A stage that can be reached from more than one head receives the same config once for
        // each chain it is in.
        applyToAll(this.source.getStart(), config);
        applyToAll(this.source.getLast(), config);
        applyToAll(this.source.getEnd(), config);
        applyToAll(this.source.getFirst(), config);
    }

    public final void applyToAll(Stage stage, Config config) {
        // Follows getNext links until null; a null head does nothing.
        while (stage != null) {
            if ((stage instanceof ConfigSubscriber) && ((ConfigSubscriber) stage).getKeys().contains(config.getKey())) {
                ((ConfigSubscriber) stage).applyConfig(config);
            }
            stage = stage.getNext();
        }
    }

    @Override // app.config.ConfigSubscriber
    public Collection<Config.Key> getKeys() {
        return Config.KEYS;
    }
}

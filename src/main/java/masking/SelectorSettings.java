/*
 * Holds the selector settings read by the path tracker: a minimum anchor count and an ordered list
 * of anchor keys. fromOptions keeps one shared instance, replacing it whenever the config has a
 * non-empty "selector" section. A null or empty config returns whatever instance was stored last.
 */
package masking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.config.Config;
import app.agent.Strings;

public class SelectorSettings {

  public static SelectorSettings defaultSettings;
  public final int minimumAnchors;
  public final List anchorPriority;

  public SelectorSettings(int minimumAnchors, List anchorPriority) {
    this.minimumAnchors = minimumAnchors;
    this.anchorPriority = anchorPriority;
  }

  public synchronized static SelectorSettings fromOptions(Config config) {
    if (defaultSettings == null) {
      defaultSettings = new SelectorSettings(1, Arrays.asList("id", "hint", "content_description", "class_name"));
    }
    // Only a non-empty "selector" section replaces the stored settings; otherwise the earlier
    // value, possibly built from a previous config, is returned unchanged.
    if (config != null && !config.isEmpty()) {
      Config section = config.getSection("selector");
      if (section != null && !section.isEmpty()) {
        int minimumAnchors = (Integer) section.getOrDefault("minimumAnchorsInPath", 1);
        Collection list = section.getOrDefault("anchorsPriority", Arrays.asList("id", "hint", "content_description", "class_name"));
        List priority = new ArrayList();
        // Keys are lowercased, so ["Hint","ID"] becomes ["hint","id","class_name"] once the check
        // below runs.
        for (String anchor : (Collection<String>) list) {
          priority.add(anchor.toLowerCase());
        }
        // Appending "class_name" when it is missing gives every view at least one key to fall back
        // on, as the last choice.
        if (!priority.contains("class_name")) {
          priority.add("class_name");
        }
        defaultSettings = new SelectorSettings(minimumAnchors, priority);
      }
    }
    return defaultSettings;
  }

  public List getAnchorPriority() {
    return anchorPriority;
  }

  public int getMinimumAnchors() {
    return minimumAnchors;
  }

  @Override
  public String toString() {
    return Strings.builder("SelectorBuilderSettings{minimumAnchorsInPath=")
            .append(minimumAnchors).append(", anchors=").append(anchorPriority).append('}').toString();
  }
}

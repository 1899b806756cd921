package plugins;

import com.evdevel.StoryboardReactModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the recording bridge (the Storyboard module) with React Native; no view managers.
 */
public class PluginPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // One bridge module, built anew each time React Native asks for this package's modules.
        return Collections.singletonList(new StoryboardReactModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // No native views are exposed, so no managers are registered.
        return Collections.emptyList();
    }
}

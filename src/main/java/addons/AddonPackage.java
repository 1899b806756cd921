package addons;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.pelreza.petfinder.notification.NotificationManagerModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers the NotificationManager module with React Native; no view managers.
 */
public class AddonPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // One new module per call, bound to this React context; the returned list is immutable, so
        // callers cannot add to it.
        return Collections.singletonList(new NotificationManagerModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

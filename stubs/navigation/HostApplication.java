// Stand-in for React Native Navigation's application base (host type, imported as
// navigation.HostApplication): an Application that hands the host its ReactNativeHost.
package navigation;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class HostApplication extends Application {
    public abstract ReactNativeHost getReactNativeHost();
}

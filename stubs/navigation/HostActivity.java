// Stand-in for React Native Navigation's activity base (host type, imported as
// navigation.HostActivity): a plain Activity whose onCreate sets up the content view.
package navigation;

import android.app.Activity;
import android.os.Bundle;

public abstract class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();
    }

    protected void initContentView() {
    }
}

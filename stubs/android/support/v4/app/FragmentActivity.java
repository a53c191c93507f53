// Stands in for the support library's FragmentActivity (not served in a usable version): hands on to the platform.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call; the support library returns one shared manager.
        return new FragmentManager(getFragmentManager());
    }
}

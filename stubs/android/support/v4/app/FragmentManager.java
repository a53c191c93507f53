// Stands in for the support library's FragmentManager (not served in a usable version): wraps the platform's.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public Fragment findFragmentById(int id) {
        // A platform fragment of another class throws ClassCastException here; the support manager
        // holds only its own fragments.
        return (Fragment) mManager.findFragmentById(id);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }
}

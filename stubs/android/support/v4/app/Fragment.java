// Stands in for the support library's Fragment (not served in a usable version): hands on to the platform.
package android.support.v4.app;

/**
 * Unlike the support library's Fragment, this is a platform Fragment subclass.
 */
public class Fragment extends android.app.Fragment {
}

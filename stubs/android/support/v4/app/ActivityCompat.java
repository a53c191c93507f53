// Stands in for the support library's ActivityCompat (not served in a usable version): inherits the permission check.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

/**
 * Only the inherited checkSelfPermission exists here; the support library's ActivityCompat also
 * offers requestPermissions.
 */
public class ActivityCompat extends ContextCompat {
}

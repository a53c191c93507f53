// Stands in for the support library's ContextCompat (not served in a usable version): hands on to the platform.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23; the support version also works on older platforms.
        return context.checkSelfPermission(permission);
    }
}

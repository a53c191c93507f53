package com.britelix.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own list of open activities (not android.app.ActivityManager).
 */
public class ActivityManager {

    /**
     * One eager instance; every method locks on it.
     */
    private static final ActivityManager sInstance = new ActivityManager();

    private final List<Activity> mActivities = new ArrayList<Activity>();

    private ActivityManager() {
    }

    public static ActivityManager get() {
        return sInstance;
    }

    public synchronized void addActivity(Activity activity) {
        // Null and an activity already listed are ignored.
        if (activity != null && !mActivities.contains(activity)) {
            mActivities.add(activity);
        }
    }

    /**
     * Called from onDestroy: forgets the activity and finishes it only if it is not finishing yet.
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        mActivities.remove(activity);
        // Skips finish for an activity that is already finishing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}

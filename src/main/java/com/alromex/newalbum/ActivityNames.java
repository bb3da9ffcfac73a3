package com.alromex.newalbum;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The label of the activity at the index of the activity_000_classes array; the app's label
     * for an index outside it.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}

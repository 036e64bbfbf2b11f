package com.lordenia.gims.sans.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    /**
     * The title of the screen at the index in R.array.activity_000_classes: the label it has in
     * the manifest. An index outside the array gives the app's name.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classes.length) {
            return context.getString(R.string.app_name);
        }
        PackageManager pm = context.getPackageManager();
        try {
            // The array holds class names relative to the app's package, so the package name and a
            // dot are put in front to give the activity's full class name.
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[activityIndex]);
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity the manifest does not declare gets its bare class name from the array as
            // its title.
            return classes[activityIndex];
        }
    }
}

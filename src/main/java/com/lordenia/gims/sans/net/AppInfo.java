package com.lordenia.gims.sans.net;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    /**
     * @return the package's versionName, or "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none; callers always get a string.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

package com.pelvedex.unofficial;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The label of the activity named by activity_000_classes[index] (names relative to the
     * package). A bad index, or a class the package does not declare, gives the app's label.
     */
    public static String getLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index >= 0 && index < classNames.length) {
            ComponentName component = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls through to the app's label.
            }
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}

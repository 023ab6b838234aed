/*
 * Gives the resource id of the app's label and turns an id back into text. An id of 0, which is
 * what labelRes holds for a label not given as a resource, falls back to the PackageManager's
 * label.
 */
package com.prineRo;

import android.content.Context;

/**
 * The app's name as the screens quote it when there is nothing else to share: the index is the
 * resource of the application's label.
 */
public final class AppLabels {

    private AppLabels() {
    }

    public static int getIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int index) {
        return index != 0 ? context.getString(index) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

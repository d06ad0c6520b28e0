/*
 * Resolves resource names to ids in the app's own package through Resources.getIdentifier, which
 * matches on both name and resource type.
 */
package com.core;

import android.content.Context;

/**
 * Looks up the app's own resources by name (0 when there is none).
 */
public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}

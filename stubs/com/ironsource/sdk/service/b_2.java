/* Stand-in for ironSource's SDK service (not served by Maven Central): derives a value from a context. */
package com.ironsource.sdk.service;

import android.content.Context;

public final class b_2 {
    /** The package name of the given context. */
    public static String a(Context context) {
        return context.getPackageName();
    }
}

/*
 * Builds an Android NotificationChannel through one static method that forwards its three
 * arguments unchanged.
 */
package com.google.android.gms.common.wrappers;

import android.app.NotificationChannel;

public final /* synthetic */ class InstantApps$$ExternalSyntheticApiModelOutline0 {
    /**
     * Callable only on Android API 26 or later, where NotificationChannel exists.
     */
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}

/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Written from the app's calls: it checks the device and manifest, stores the registration id per
 * app and sends the REGISTER request to the device's GCM service (package com.google.android.gsf).
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String GSF_PACKAGE = "com.google.android.gsf";

    private GCMRegistrar() {
    }

    /** Throws IllegalStateException when the device has no GCM service. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the app does not declare its C2D_MESSAGE permission. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /** The id stored for this app, "" when none. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, this stub returns an id stored under an older app version instead of
        // "".
        return getPreferences(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}

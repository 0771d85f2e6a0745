/*
 * Plain stand-in for Google's GCM service (the device's com.google.android.gsf package), which
 * can't be had. Here the host (a test) hands it the app's REGISTER request, and it answers with
 * the REGISTRATION broadcast carrying a registration id made new for each request.
 */
package com.google.android.gsf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GcmService {

    private GcmService() {
    }

    public static void answer(Context context, Intent register) {
        String app = ((PendingIntent) register.getParcelableExtra("app")).getCreatorPackage();
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        answer.setPackage(app);
        answer.addCategory(app);
        answer.putExtra("registration_id", register.getStringExtra("sender") + ":" + UUID.randomUUID());
        context.sendBroadcast(answer);
    }
}

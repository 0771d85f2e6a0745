/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * Stores or clears the registration id from the GCM service's answers and calls the app back.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    private final String[] mSenderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    /** Returning true retries the registration. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(this, intent);
            return;
        }
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        if (registrationId != null) {
            GCMRegistrar.getPreferences(this).edit().putString("regId", registrationId).commit();
            onRegistered(this, registrationId);
        } else if (intent.getStringExtra("unregistered") != null) {
            String old = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.getPreferences(this).edit().remove("regId").commit();
            onUnregistered(this, old);
        } else if ("SERVICE_NOT_AVAILABLE".equals(error) && onRecoverableError(this, error)) {
            // This stub sends REGISTER again at once; the real library instead schedules the retry
            // with a growing backoff delay.
            GCMRegistrar.register(this, mSenderIds);
        } else if (error != null) {
            onError(this, error);
        }
    }
}

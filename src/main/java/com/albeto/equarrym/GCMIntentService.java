package com.albeto.equarrym;

import Utils.General;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM registration callbacks for the sender id in General. A successful registration
 * stores its id in General.regId, which ends the wait in First_Screen_Activity's background task.
 * Errors and unregistration are only logged.
 */
public class GCMIntentService extends GCMBaseIntentService {
	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";

	public static int id = 0;

	public GCMIntentService() {
		super(General.SENDER_ID);

	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {

		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		// A volatile write, seen by the polling task without further locking.
		General.regId = regId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

	}
}

/*
 * Robolectric tests for First_Screen_Activity, the form that registers the app with GCM and opens
 * Webview. setUp clears the static General.regId and installs a fake com.google.android.gsf
 * package, so GCMRegistrar.checkDevice passes until a test removes it. open() runs the activity
 * through resume, so its REGISTER request and permission request are already pending when a test
 * looks. deliver(null) then plays the GCM service, receiver and GCMIntentService in turn, so it
 * must follow an open() that started REGISTER. Tests share GCMRegistrar's stored id and
 * General.regId within a run, and the assertions fix the form's check order and the permission
 * retry rule.
 */
package com.albeto.equarrym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import Utils.General;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gsf.GcmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {

    private static final String[] PERMISSIONS = {permission.CAMERA,
            permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() {
        // General.regId is static, so without this reset an id left by an earlier test would make
        // the activity look registered.
        General.regId = null;
        app = RuntimeEnvironment.getApplication();
        // Without this package GCMRegistrar.checkDevice throws IllegalStateException during
        // onCreate, as deviceWithoutGcmServiceCannotOpenTheForm expects.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    private First_Screen_Activity open() {
        // setup() runs create, start and resume, so registration and the permission request happen
        // before the caller gets the activity.
        return Robolectric.buildActivity(First_Screen_Activity.class).setup().get();
    }

    /** Plays the device's part: the GCM service answers, the receiver and GCMIntentService run. */
    private void deliver(Intent answer) {
        // With no ready answer, the REGISTER intent the activity started is consumed here; if none
        // was started, getNextStartedService gives null and GcmService.answer fails on it.
        if (answer == null) {
            GcmService.answer(app, shadowOf(app).getNextStartedService());
            // Idling runs the REGISTRATION broadcast's receiver, which starts GCMIntentService;
            // that started-service intent is then taken as the answer.
            shadowOf(Looper.getMainLooper()).idle();
            answer = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(GCMIntentService.class, answer).handleIntent();
    }

    private void click(First_Screen_Activity activity, String url, String mobile) {
        activity.edt_url.setText(url);
        // Errors are cleared first so an assertNull on getError afterwards reflects only this
        // click, not an earlier one.
        activity.edt_url.setError(null);
        activity.edt_mobileno.setText(mobile);
        activity.edt_mobileno.setError(null);
        activity.btn_go.performClick();
    }

    @Test
    public void registersWithGcmOnceAndStoresTheId() {
        open();
        // peek leaves the REGISTER intent queued, because deliver(null) below takes it with
        // getNextStartedService.
        Intent request = shadowOf(app).peekNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals(General.SENDER_ID, request.getStringExtra("sender"));
        deliver(null);
        // GcmService builds the id as sender + ":" + a random UUID, so only the prefix can be
        // checked.
        assertTrue(General.regId.startsWith(General.SENDER_ID + ":"));
        assertEquals(General.regId, GCMRegistrar.getRegistrationId(app));

        open();
        // The first request was consumed by deliver, so null here means the second launch, finding
        // a stored id, sent no REGISTER.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(General.regId, GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void gcmErrorsAndUnregistrationReachTheService() {
        // ACCOUNT_MISSING is not SERVICE_NOT_AVAILABLE, so the base service calls onError rather
        // than retrying.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "ACCOUNT_MISSING"));
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "id-1"));
        // The unregistered answer removes the stored id and passes the old one, id-1, to
        // onUnregistered, which the log line checks.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("unregistered", "com.albeto.equarrym"));
        String logs = ShadowLog.getLogsForTag("GCMIntentService").toString();
        assertTrue(logs, logs.contains("Received error: ACCOUNT_MISSING"));
        assertTrue(logs, logs.contains("unregistered = id-1"));
        // getRegistrationId gives "" once the id is removed.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void deviceWithoutGcmServiceCannotOpenTheForm() {
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
        try {
            open();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("com.google.android.gsf"));
        }
    }

    @Test
    public void goRegistersSavesTheUrlAndOpensWebApp() throws InterruptedException {
        First_Screen_Activity activity = open();
        click(activity, "quarry.example.com", "9876543210");
        // regId is still null, so Go shows a "Loading..." progress dialog and waits for
        // registration.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Loading...", shadowOf(loading).getMessage());

        deliver(null);
        // Polls with real sleeps for up to 10 s, idling the main looper each round, because the
        // activity finishes only after registration completes outside the test thread; on timeout
        // the next assertion fails.
        for (long end = System.currentTimeMillis() + 10000;
                !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals("User Registered Sucsessfully", ShadowToast.getTextOfLatestToast());
        SharedPreferences pref = app.getSharedPreferences("PREFERENCE", 0);
        assertFalse(pref.getBoolean("FirstRun", true));
        assertEquals("quarry.example.com", pref.getString("URLPREF", null));
        assertEquals(Webview.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnLoadingStopsWaitingForRegistration() throws InterruptedException {
        First_Screen_Activity activity = open();
        click(activity, "quarry.example.com", "9876543210");
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Backing out of the dialog must end the wait: setting regId afterwards and idling must
        // neither finish the activity nor show the success toast.
        loading.onBackPressed();
        General.regId = "id";
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void formChecksStopAtTheFirstFailure() {
        // With an id already set, Go goes straight to the form checks, and no progress dialog may
        // appear.
        General.regId = "id";
        First_Screen_Activity activity = open();
        click(activity, "", "9876543210");
        assertEquals("Please Enter E-Quarry Url", activity.edt_url.getError().toString());

        // 5 and 14 digits are rejected while 6 and 13 pass below, so the accepted length is 6 to
        // 13; the url error stays null because an empty url is checked first.
        for (String mobile : new String[] {"12345", "12345678901234"}) {
            click(activity, "quarry.example.com", mobile);
            assertNull(activity.edt_url.getError());
            assertEquals("Please Enter Valid Mobile Number.", activity.edt_mobileno.getError().toString());
        }
        // A valid-length number with a malformed url clears the mobile error and shows an "Alert"
        // dialog instead of a field error, so url form is checked last.
        for (String mobile : new String[] {"123456", "1234567890123"}) {
            click(activity, "not a url", mobile);
            assertNull(activity.edt_mobileno.getError());
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Alert", shadowOf(alert).getTitle());
            assertEquals("Please Enter Valid E-Quarry Url",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog);
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void asksForPermissionsAgainAfterADenialUnlessToldNotTo() {
        First_Screen_Activity activity = open();
        // onCreate requests all three permissions together with request code 124.
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(124, first.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(first.requestedPermissions));

        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED};
        // One denial without a rationale to show must not trigger a new request, so the last
        // request stays the same object.
        activity.onRequestPermissionsResult(124, PERMISSIONS, denied);
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        // Once the shadow reports a rationale should be shown for the denied permission, the same
        // denial makes the activity request again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                permission.READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(124, PERMISSIONS, denied);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantedPermissionsAreNotRequested() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }

    @Test
    public void checkNotNullNamesTheMissingSetting() {
        First_Screen_Activity activity = open();
        // A non-null value passes; null must throw NullPointerException whose message is
        // R.string.error_config formatted with the setting's name.
        activity.checkNotNull("set", "x");
        try {
            activity.checkNotNull(null, "x");
            fail();
        } catch (NullPointerException e) {
            assertEquals(activity.getString(R.string.error_config, "x"), e.getMessage());
        }
    }
}

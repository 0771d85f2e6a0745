/*
 * Robolectric tests for Webview, the screen that shows the saved E-Quarry url. start saves
 * FirstRun false and URLPREF, then builds the activity through resume, so each test fixes the url
 * before onCreate reads it. The tests drive the WebView's chrome client and download listener
 * directly through its shadow. Downloads are fetched from a local HttpServer serving 20000 seeded
 * random bytes, and download waits on the notification manager with real sleeps, since the
 * transfer finishes off the main looper. The results checked are the saved file's bytes, progress
 * notifications and the "Done!" dialog's text.
 */
package com.albeto.equarrym;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    private SharedPreferences pref;
    private HttpServer server;
    /**
     * 20000 bytes, so the test can expect an intermediate "50% complete" notification before the
     * download ends.
     */
    private final byte[] served = new byte[20000];

    @Before
    public void setUp() throws Exception {
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0);
        // A fixed seed gives the same bytes each run; they are compared with the saved file.
        new Random(7).nextBytes(served);
        // Port 0 lets the system choose a free port, read back through getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            // Sending the exact length gives the client the total size of the file.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once so the next test's server starts cleanly.
        server.stop(0);
    }

    private ActivityController<Webview> start(String url) {
        pref.edit().putBoolean("FirstRun", false).putString("URLPREF", url).commit();
        return Robolectric.buildActivity(Webview.class).setup();
    }

    private Webview open(String url) {
        return start(url).get();
    }

    private String load(String url) {
        return shadowOf(open(url).web_app).getLastLoadedUrl();
    }

    private WebChromeClient chrome(Webview activity) {
        return shadowOf(activity.web_app).getWebChromeClient();
    }

    @Test
    public void loadsTheSavedUrlWithAScheme() {
        assertEquals("http://quarry.example.com", load("quarry.example.com"));
        assertEquals("https://quarry.example.com/a", load("https://quarry.example.com/a"));
    }

    @Test
    public void withoutSavedUrlGoesBackToRegistration() {
        // FirstRun false but no URLPREF: the screen must set FirstRun back to true and start
        // MainActivity.
        pref.edit().putBoolean("FirstRun", false).commit();
        Activity activity = Robolectric.buildActivity(Webview.class).setup().get();
        assertTrue(pref.getBoolean("FirstRun", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressShowsWhileLoadingAndHidesAt100() {
        Webview activity = open("quarry.example.com");
        View layout = activity.findViewById(R.id.progressBarLayout);
        ProgressBar bar = activity.findViewById(R.id.progressbar);
        // Calling the chrome client directly: at 40 the bar layout shows with progress 40, and at
        // 100 it is hidden.
        chrome(activity).onProgressChanged(activity.web_app, 40);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome(activity).onProgressChanged(activity.web_app, 100);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void fileInputOpensPickerAndHandsBackThePick() {
        Webview activity = open("quarry.example.com");
        Uri picked = Uri.parse("content://files/photo.jpg");
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        // First round returns an OK result with the picked uri, second a cancel with no data; the
        // page must get [picked], then null.
        for (Intent result : new Intent[] {new Intent().setData(picked), null}) {
            assertTrue(chrome(activity).onShowFileChooser(activity.web_app, page, null));
            IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
            assertEquals("*/*", content.getType());
            shadowOf(activity).receiveResult(chooser.intent,
                    result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        // A result arriving after both callbacks were answered must not reach the page again, so
        // answers stays at two.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
        assertNull(answers.get(1));
    }

    /**
     * Hands the page's download listener a url, leaving the screen at once when asked, and waits
     * for the notification to go; returns the "Done!" dialog's text, or null when none shows.
     */
    private String download(String path, List<String> notified, boolean leave)
            throws InterruptedException {
        ActivityController<Webview> screen = start("quarry.example.com");
        // Clears earlier dialogs so getLatestAlertDialog only sees one shown by this download.
        ShadowAlertDialog.reset();
        NotificationManager manager = screen.get().getSystemService(NotificationManager.class);
        shadowOf(screen.get().web_app).getDownloadListener().onDownloadStart(
                "http://127.0.0.1:" + server.getAddress().getPort() + path, "", "", "", 0);
        // Finishing and destroying the screen before the transfer ends checks that the download
        // keeps running without it.
        if (leave) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
        // Waits up to 20 s for the download notification to be removed, recording every title and
        // text seen on the way.
        for (long end = System.currentTimeMillis() + 20000; !shadowOf(manager).getAllNotifications().isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                notified.add(shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText());
            }
        }
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        if (done == null) {
            return null;
        }
        assertEquals("Done!", shadowOf(done).getTitle());
        return ((TextView) done.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void downloadSavesTheFileUnderNotification() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> notified = new ArrayList<>();
        File saved = new File(Environment.getExternalStorageDirectory(), "E_quarry/report.pdf");
        // The file lands in E_quarry under external storage, and the dialog reads "Result"
        // followed by its path.
        assertEquals("Result" + saved.getAbsolutePath(), download("/files/report.pdf", notified, false));
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        assertTrue(notified.toString(), notified.contains("Downloading... 50% complete"));
    }

    @Test
    public void leavingDuringADownloadStillSavesItWithoutADialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saved = new File(Environment.getExternalStorageDirectory(), "E_quarry/report.pdf");
        // After leaving, no dialog is shown, yet the full file must still be written.
        assertNull(download("/files/report.pdf", new ArrayList<>(), true));
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void downloadErrorsShowInTheDialog() throws Exception {
        // With storage unmounted the dialog reads "No Sd Card" and no E_quarry folder may be
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("No Sd Card", download("/files/report.pdf", new ArrayList<>(), false));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "E_quarry").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.pdf";
        // The server has no context for /missing.pdf and answers 404; the dialog must name
        // FileNotFoundException and the url.
        assertEquals("FileNotFoundException " + missing, download("/missing.pdf", new ArrayList<>(), false));
    }
}

/*
 * Shows the stored server URL in a WebView with JavaScript, zoom and file access turned on. When
 * no URL is stored, it sends the user back through MainActivity instead. Page progress drives a
 * progress bar inside an overlay layout. File inputs open a system content picker, and the pick
 * returns through onActivityResult to the single pending callback in mUploadMessage. Page
 * downloads run in DownloadAsyncTask, which shows a notification through NotificationHelper, saves
 * the file to external storage and reports the outcome in a dialog.
 */
package com.albeto.equarrym;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class Webview extends Activity {

	WebView web_app;
	private ProgressBar progressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		web_app = findViewById(R.id.web_app);
		progressBar = findViewById(R.id.progressbar);

		web_app.getSettings().setJavaScriptEnabled(true);
		web_app.getSettings().setLoadWithOverviewMode(true);
		web_app.getSettings().setAllowFileAccess(true);
		web_app.setDownloadListener(new CustomDownloadListener());
		web_app.getSettings().setSupportZoom(true);
		web_app.setWebViewClient(new WebViewClient());
		web_app.setWebChromeClient(new CustomWebChromeClient());

		SharedPreferences pref = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		String response = pref.getString("URLPREF",
				"default_value_here_if_string_is_missing");

		// The sentinel default marks a missing URLPREF. FirstRun is then reset to true and
		// MainActivity is started, which routes on to First_Screen_Activity.
		if (response.equals("default_value_here_if_string_is_missing")) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("FirstRun", true);
			ed.commit();
			Intent intent = new Intent(Webview.this, MainActivity.class);
			Webview.this.startActivity(intent);

		} else {
			String url = response;
			if (url.startsWith("http://") || url.startsWith("https://")) {

				web_app.loadUrl(url);
			} else {
				url = "http://" + response;
				web_app.loadUrl(url);
			}
		}

	}


	/**
	 * Tracks load progress and opens the file picker.
	 */
	class CustomWebChromeClient extends WebChromeClient {

		@SuppressWarnings("deprecation")
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Resetting to 0 and then incrementing by progress sets the bar to the current value.
			// At 40 it ends at 40, not at the sum of earlier calls.
			progressBar.setProgress(0);
			final FrameLayout frameLayout = findViewById(R.id.progressBarLayout);
			// The overlay is shown on every callback and hidden only when progress reaches 100.
			frameLayout.setVisibility(View.VISIBLE);
			// Window progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled by 100;
			// 50 becomes 5000.
			Webview.this.setProgress(progress * 100);
			progressBar.incrementProgressBy(progress);
			if (progress == 100) {
				frameLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * Android 5.0 and later ask here; the pick goes back as a one-element array, or null when
		 * cancelled.
		 */
		@Override
		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			openFileChooser(new ValueCallback<Uri>() {
				@Override
				public void onReceiveValue(Uri value) {
					filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
				}
			});
			return true;
		}

		/**
		 * Each overload ends in the two-argument one. acceptType and capture are not used there,
		 * so the picker always allows any type.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			openFileChooser(valueCallback, "");
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback,
				String acceptType, String capture) {
			openFileChooser(valueCallback, "");
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback,
				String acceptType) {
			// Only one pending callback is held, so a new pick replaces one that was never
			// answered.
			mUploadMessage = valueCallback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("*/*");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			startActivityForResult(Intent.createChooser(i, "File Chooser"),
					FILECHOOSER_RESULTCODE);
		}
	}

	/**
	 * Shared by the chooser client and onActivityResult. It is set when the picker opens and
	 * cleared after a result is delivered.
	 */
	private static ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			// A cancelled picker or a result with no data gives null, which still answers the
			// callback.
			Uri result = data == null || resultCode != RESULT_OK ? null : data
					.getData();
			mUploadMessage.onReceiveValue(result);
			// Cleared so a later result with this request code finds no callback and returns
			// early.
			mUploadMessage = null;
		}
	}

	class CustomDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Each download gets its own task and helper, and all of them share notification id 1.
			DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(getApplicationContext());
			downloadAsyncTask.execute(url);
		}
	}

	private class DownloadAsyncTask extends AsyncTask<String, Integer, String> {
		private NotificationHelper mNotificationHelper;

		public DownloadAsyncTask(Context context) {
			mNotificationHelper = new NotificationHelper(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mNotificationHelper.createNotification();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mNotificationHelper.progressUpdate(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(String... params) {

			// Ten one-second steps publish 10, 20, up to 100 before the file is fetched. The
			// notification therefore counts up over about ten seconds, separate from the real
			// transfer.
			for (int i = 10; i <= 100; i+=10){
				try {
					Thread.sleep(1000);
					publishProgress(i);

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				try{
					String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/E_quarry";
					File folder = new File(path);
					String fileurl = params[0];

					// The name is the URL from its last slash on: ".../docs/report.pdf" gives
					// "/report.pdf", saved as report.pdf in the E_quarry folder. A URL without a
					// slash makes substring(-1) throw, and the catch below turns that into the
					// message.
					File myfile = new File(folder,fileurl.substring(fileurl.lastIndexOf("/")));
					// The folder must exist before the output stream opens a file inside it.
					folder.mkdirs();

					FileOutputStream f = new FileOutputStream(myfile);
					InputStream in = new URL(fileurl).openStream();
					// The whole body is buffered in memory, then written to the file in one call.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int length = 0;

					while( (length = in.read(buffer)) != -1){
						out.write(buffer,0,length);
					}

					f.write(out.toByteArray());
					f.flush();
					f.close();

					// Whatever text is returned becomes the dialog message in onPostExecute.
					return "Result" + myfile.getAbsolutePath();
				}catch(Exception e){
					Log.e(Webview.class.toString(), e.getMessage(), e);
					return e.getClass().getSimpleName() + " " + e.getMessage();
				}
			}
			else{
				return "No Sd Card";
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Webview.this);
			dialogBuilder.setMessage(result).setPositiveButton("Ok",null).setTitle("Done!");
			// A screen left during the download has no window for the dialog.
			if (!isDestroyed()) {
				dialogBuilder.show();
			}

			// Runs on every completion, whether or not the dialog was shown, so the ongoing
			// notification is removed.
			mNotificationHelper.completed();
		}
	}

}

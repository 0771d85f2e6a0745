/*
 * Registration screen: it takes a server URL and a mobile number, checks them, then waits in a
 * background task for a GCM registration id before it saves the URL and opens Webview. init starts
 * GCM registration when no id is stored yet. GCMIntentService.onRegistered later fills
 * General.regId, which E_quarry_api polls from its background thread. On Android 6.0 and later,
 * camera and storage permissions are requested at startup. After a denial they are asked for again
 * while the system still allows it.
 */
package com.albeto.equarrym;

import Utils.General;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class First_Screen_Activity extends Activity {
	Button btn_go;

	EditText edt_mobileno, edt_url;
	/**
	 * Ties requestPermissions to its case in onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	TextView txt_company, txt_phone, txt_register, txturl, txtmo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// init binds btn_go and the other views, so it must run before the listener below is set.
		init();

		requestPermissionsIfNeeded();

		btn_go.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = edt_url.getText().toString();

				// Checks run in order (empty URL, mobile length, URL pattern), so only the first
				// failing one is reported.
				if (edt_url.getText().toString().equals("")) {
					edt_url.setError("Please Enter E-Quarry Url");
				}
				else if (!isValidMobile(edt_mobileno.getText().toString())) {
					edt_mobileno.setError("Please Enter Valid Mobile Number.");
				}
				else if (!Patterns.WEB_URL.matcher(url).matches()) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(First_Screen_Activity.this);
					dialogBuilder.setMessage("Please Enter Valid E-Quarry Url")
							.setPositiveButton("Ok", null).setTitle("Alert");
					dialogBuilder.show();
				}
				else {
					// Starts the wait for a registration id. The task reads edt_url again when it
					// finishes.
					new E_quarry_api().execute();
				}
			}
		});

	}

	void init() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// A null or empty id means none is stored. register then asks GCM for one, and the answer
		// arrives later through GCMIntentService.onRegistered.
		General.regId = GCMRegistrar.getRegistrationId(this);

		if (General.regId == null || General.regId.equals("")) {
			GCMRegistrar.register(this, General.SENDER_ID);
		} else {
			Log.v("TAG", "Already registered");
		}
		btn_go = findViewById(R.id.btn_go);
		edt_url = findViewById(R.id.edt_url);
		edt_mobileno = findViewById(R.id.edt_mobileno);
		txt_company = findViewById(R.id.txt_company);
		txt_phone = findViewById(R.id.txt_phone);
		txt_register = findViewById(R.id.txt_register);
		txturl = findViewById(R.id.txturl);
		txtmo = findViewById(R.id.txtmo);

		// One typeface is loaded from assets and shared by all seven views below.
		Typeface typeface = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "OPENSANS-REGULAR.TTF");
		edt_url.setTypeface(typeface);
		edt_mobileno.setTypeface(typeface);
		txt_company.setTypeface(typeface);
		txturl.setTypeface(typeface);
		txtmo.setTypeface(typeface);
		txt_phone.setTypeface(typeface);
		txt_register.setTypeface(typeface);

	}

	/**
	 * Registration task. A progress dialog stays up until a registration id exists, then
	 * preferences are saved and Webview opens. Cancelling the dialog ends the wait.
	 */
	public class E_quarry_api extends AsyncTask<Void, Void, Void> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute. A cancelled task skips
		 * onPostExecute, so nothing is saved and this screen stays.
		 */
		ProgressDialog pg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pg = new ProgressDialog(First_Screen_Activity.this);
			pg.setIndeterminate(true);
			// Back cancels the dialog and the task, so a registration that fails or never
			// completes does not hold the user here.
			pg.setCancelable(true);
			pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(false);
				}
			});
			pg.setMessage("Loading...");
			pg.setProgress(0);
			pg.setMax(100);
			pg.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String url = edt_url.getText().toString();

			// Wait until GCM registration has delivered a registration id
			while (General.regId == null || General.regId.equals("")) {
				// Polls every 500 ms until onRegistered has set the id or the task is cancelled.
				if (isCancelled()) {
					return null;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Reached only once the id is non-empty, either from init or from the service
			// callback.
			Log.i("Regid", General.regId);
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);

			Toast.makeText(First_Screen_Activity.this, "User Registered Sucsessfully", Toast.LENGTH_LONG).show();

			// Clearing FirstRun and storing URLPREF sends later launches from MainActivity
			// straight to Webview.
			SharedPreferences pref = getSharedPreferences("PREFERENCE",
						MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean("FirstRun", false);
				ed.putString("URLPREF", edt_url.getText().toString());
				// commit writes synchronously, so Webview's read of URLPREF right after sees the
				// new value.
				ed.commit();

			if (pg.isShowing()) {
				pg.dismiss();
			}
			Intent i = new Intent(First_Screen_Activity.this, Webview.class);
			startActivity(i);
			// Finishing removes the registration screen, so Back from Webview does not return to
			// it.
			finish();
		}
	}
	/**
	 * Accepts any string of 6 to 13 characters, digits or not. "12345" fails with 5 characters,
	 * and "+911234567890" passes with 13.
	 */
	private boolean isValidMobile(String mno) {
		if (mno.length() >= 6 && mno.length() <= 13) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runtime permissions exist only from API 23. Older versions grant them at install.
	 */
	private void requestPermissionsIfNeeded() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestMissingPermissions();
		}
	}

	/**
	 * Throws a NullPointerException whose message is R.string.error_config formatted with the
	 * given name.
	 */
	public void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	/**
	 * Gathers whichever of the three permissions are not yet granted and requests them in one
	 * call. permissionsNeeded only chooses the branch, and both branches request the same list.
	 */
	private void requestMissingPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();

		final List<String> permissionsList = new ArrayList<String>();
		if (!addPermission(permissionsList,
				android.Manifest.permission.CAMERA)) {
			permissionsNeeded.add("Camera");
		}
		if (!addPermission(permissionsList,
				android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			permissionsNeeded.add("Read Storage");
		}
		if (!addPermission(permissionsList,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionsNeeded.add("Write Storage");
		}

		// An empty list means every permission is already granted, so nothing is requested.
		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				String message = "You need to grant access to "
						+ permissionsNeeded.get(0);
				for (int i = 1; i < permissionsNeeded.size(); i++)
					message = message + ", " + permissionsNeeded.get(i);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(
							permissionsList.toArray(new String[permissionsList
									.size()]),
							REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
				}
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(
						permissionsList.toArray(new String[permissionsList
								.size()]),
						REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
			}
			return;
		}
	}

	/**
	 * Adds the permission when it is not granted. Returns false only in that case and when no
	 * rationale should be shown. Returns true below API 23 and when the permission is granted.
	 */
	private boolean addPermission(List<String> permissionsList,
			String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(permission);
				// Check for Rationale Option
				if (!shouldShowRequestPermissionRationale(permission))
					return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
			// All three permissions default to granted, so only denials in the result count. A
			// denial triggers the request again while the user can still be asked, which
			// don't-ask-again ends.
			Map<String, Integer> perms = new HashMap<String, Integer>();

			perms.put(android.Manifest.permission.CAMERA,
					PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);
			perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);

			// grantResults matches permissions index by index, and each reported result overrides
			// its default above.
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);

			if (perms.get(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			} else if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)
					|| shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
					|| shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermissionsIfNeeded();
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}

	}

}

/*
 * Launch router: reads the FirstRun flag, which defaults to true. It opens First_Screen_Activity
 * on first run or Webview after registration, and finishes itself so Back does not return here.
 */
package com.albeto.equarrym;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences pref = getSharedPreferences("PREFERENCE",
				MODE_PRIVATE);
		// First_Screen_Activity sets this to false. Webview sets it back to true when no URL is
		// stored.
		boolean isFirstRun = pref.getBoolean("FirstRun",
				true);
		if (isFirstRun) {
			Intent intent = new Intent(MainActivity.this,
					First_Screen_Activity.class);
			 MainActivity.this.startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(MainActivity.this,
					Webview.class);
			 MainActivity.this.startActivity(intent);
			finish();
		}

	}

}

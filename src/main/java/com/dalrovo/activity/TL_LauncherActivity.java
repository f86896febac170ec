/*
 * Splash screen that shows the launcher layout in portrait for two seconds, then opens the next
 * screen and finishes itself. It opens TL_PrivacyActivity while privacy_show in the evnelix_perfs
 * preferences is unset or false, and TL_MainActivity once that flag is true.
 */
package com.dalrovo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.dalrovo.tourling_for_work.R;

public class TL_LauncherActivity extends AppCompatActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Posting through a main-looper Handler runs the task on the UI thread after 2000 ms.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					// The user left the splash with Back: no next screen.
					if (isFinishing()) return;

					Intent i;

					SharedPreferences prefs = getSharedPreferences("evnelix_perfs", MODE_PRIVATE);

					if(!prefs.getBoolean("privacy_show", false)){
						i = new Intent(TL_LauncherActivity.this, TL_PrivacyActivity.class);
					} else {
						i = new Intent(TL_LauncherActivity.this, TL_MainActivity.class);
					}

					startActivity(i);

					// Closing the splash means Back from the next screen does not return to it.
					finish();

				}

			}, 2000);
	}
}

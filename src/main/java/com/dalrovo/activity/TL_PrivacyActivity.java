/*
 * Privacy consent screen that shows a bundled HTML page in a WebView and stores the user's choice
 * under privacy_show in the evnelix_perfs preferences. Agree stores true, opens TL_MainActivity
 * and finishes this screen. Cancel stores false and starts the home screen without finishing this
 * activity.
 */
package com.dalrovo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrovo.tourling_for_work.R;

public class TL_PrivacyActivity extends BaseActivity{

    private WebView webView;
    private TextView cancelButton;
    private TextView agreeButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_privacy;
    }



    @Override
    protected void onReady() {
        // Loads tl_privacy.html from the app's assets folder; it needs webView, which is set in
        // onInit.
        webView.loadUrl("file:///android_asset/tl_privacy.html");
    }

    @Override
    protected void onInit(Bundle bundle) {
        webView = findViewById(R.id.privacy_web);
        cancelButton = findViewById(R.id.privacy_cancel);
        agreeButton = findViewById(R.id.privacy_agree);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePrivacyChoice(false);
                Intent intent =new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePrivacyChoice(true);
                Intent intent = new Intent(TL_PrivacyActivity.this, TL_MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void savePrivacyChoice(boolean show) {
        SharedPreferences prefs = getSharedPreferences("evnelix_perfs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("privacy_show",show);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}

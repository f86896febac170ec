package com.dalrovo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalrovo.tourling_for_work.R;

import app.core.AppInfo;
import app.core.EventMessage;
import app.core.TalkManager;
import app.core.UpdateChecker;

import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;

public class TL_SettingsActivity extends BaseActivity {
    @Override
    protected boolean shouldRegisterEventBus() {
        // Needed so onEvents below gets EventBus messages; without it the screen would not close
        // itself on event 41.
        return true;
    }

    private TextView copyrightView;
    private TextView icpView;
    private TextView versionView;

    /**
     * The checker is created and not kept, so any work it does must start from its constructor.
     */
    private void checkForUpdate(){
        new UpdateChecker(true,this);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    private void openAccount(){
        startActivity(new Intent(this, TL_AccountActivity.class));
    }
    private void openBackgroundSettings(){
        startActivity(new Intent(this,TL_SettingsBackgroundActivity.class));
    }
    private void openLocationSettings(){
        startActivity(new Intent(this, TL_SettingsLocationActivity.class));
    }
    private void openRecordSettings(){
        startActivity(new Intent(this, TL_SettingsRecordActivity.class));
    }

    private void onAccountClick(View v){openAccount();}
    private void onAboutClick(View v){
        checkForUpdate();
    }
    /**
     * The privacy_layout row (服务条款) opens the user-agreement URL, and the doc_layout row (隐私政策)
     * opens the privacy URL.
     */
    private void onTermsClick(View v){openUrl(AppInfo.getUserAgreementUrl());}
    private void onPrivacyPolicyClick(View v){openUrl(AppInfo.getPrivacyUrl());}
    private void onUploadClick(View v){uploadLogs();}
    private void onGpsClick(View v){
        openLocationSettings();
    }
    private void onRecordClick(View v){
        openRecordSettings();
    }
    private void onBackgroundClick(View v){
        openBackgroundSettings();
    }

    /**
     * Passes the URL to whatever app handles ACTION_VIEW for it, usually a browser. Both web rows
     * and the filing-number link use this.
     */
    private void openUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
    private void uploadLogs(){
        TalkManager.getInstance().startLogUpload();
    }
    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.settings);
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }
    /**
     * Only what == 41 is handled, and it closes the screen. Every other value falls through the
     * switch and is ignored.
     */
    @Subscribe
    public void onEvents(EventMessage msg){
        switch (msg.what){
            case 41:
                finish();
                break;
        }
    }
    @Override
    protected void onReady(){
        String  copyright = getResources().getString(R.string.copyright);
        String text = String.format(copyright,Calendar.getInstance().get(Calendar.YEAR)+"");
        copyrightView.setText(text);

        // Shown as name(code), with the version code in parentheses directly after the name.
        String info = AppInfo.getVersionName()+"("+AppInfo.getVersionCode()+")";
        versionView.setText(info);
        String icpLabel = "备案号：";
        String icp = icpLabel+AppInfo.getIcpNumber();

        // Only the number part of the text is a blue, clickable link
        SpannableString sp = new SpannableString(icp);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openUrl(AppInfo.getBeianUrl());
            }
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the theme's link color but removes the underline that ClickableSpan draws
                // by default.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // The start index equals the label's length. For example, the 4-character label followed
        // by a 10-character number gives 14 characters, so the span covers 4 to 14 and only the
        // number is clickable.
        sp.setSpan(span,icp.length()-AppInfo.getIcpNumber().length(),icp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLUE),icp.length()-AppInfo.getIcpNumber().length(),icp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        icpView.setText(sp);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpan, and the
        // link would do nothing.
        icpView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each row's listener calls a private handler. The terms and privacy rows are crossed by id,
     * as the comment on onTermsClick notes.
     */
    @Override
    protected void onInit(Bundle savedInstanceState) {
        copyrightView = findViewById(R.id.settings_copyright_textview);
        icpView = findViewById(R.id.settings_icp_textview);
        versionView = findViewById(R.id.about_version);
        RelativeLayout accountLayout = findViewById(R.id.account_layout);
        RelativeLayout termsLayout = findViewById(R.id.privacy_layout);
        RelativeLayout privacyLayout = findViewById(R.id.doc_layout);
        RelativeLayout aboutLayout = findViewById(R.id.about_layout);
        RelativeLayout uploadLayout = findViewById(R.id.upload_layout);
        RelativeLayout gpsLayout = findViewById(R.id.gps_layout);
        RelativeLayout recordLayout = findViewById(R.id.record_layout);
        RelativeLayout backgroundLayout = findViewById(R.id.background_layout);
        accountLayout.setOnClickListener(v->this.onAccountClick(v));
        aboutLayout.setOnClickListener(v->this.onAboutClick(v));
        termsLayout.setOnClickListener(v->this.onTermsClick(v));
        privacyLayout.setOnClickListener(v->this.onPrivacyPolicyClick(v));
        uploadLayout.setOnClickListener(v->this.onUploadClick(v));
        gpsLayout.setOnClickListener(v->this.onGpsClick(v));
        recordLayout.setOnClickListener(v->this.onRecordClick(v));
        backgroundLayout.setOnClickListener(v->this.onBackgroundClick(v));
    }
    @Override
    protected void onActivityResult(int req, int rsp, Intent data){
        super.onActivityResult(req,rsp,data);
    }
}

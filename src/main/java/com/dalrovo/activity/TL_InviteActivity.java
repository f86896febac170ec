/*
 * Shows two ways to join a channel: a QR code and a password that can be copied, both built from
 * values in the starting intent. onInit binds the views and the copy handler, and onReady then
 * reads the extras, builds the QR payload through createQrCode and decides what is visible. The
 * password block runs before the title block, because the title block reads the visibility the
 * password block set. With no password, no QR code is generated and the password row and copy icon
 * are hidden.
 */
package com.dalrovo.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dalrovo.tourling_for_work.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 邀请二维码
public class TL_InviteActivity extends BaseActivity
{
	
	private ImageView qrCodeImage;
    private TextView qrTitle;
    private TextView codeTitle;
    private TextView codeValue;
    private ImageView copyButton;
	/**
	 * Filled from intent extras in onReady. A missing string extra leaves null, and channelCid
	 * falls back to 0.
	 */
	private String channelPassword;
    private String channelTitle;
	private String channelManager;
	private int channelCid;
	
    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite;
    }

    @Override
    protected String getTitleText() {
        return "邀请";
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        qrCodeImage = findViewById(R.id.qr_code);
        qrTitle = findViewById(R.id.qr_title);
        codeTitle = findViewById(R.id.code_title);
        codeValue = findViewById(R.id.code_value);
        copyButton = findViewById(R.id.code_copy_btn);
        copyButton.setOnClickListener(this::onCopyClick);
    }

    @Override
    protected void onReady() {
        Intent data = getIntent();
        if (data != null) {
            channelPassword = data.getStringExtra("channel_pwd");
            channelTitle = data.getStringExtra("channel_title");
			channelManager = data.getStringExtra("channel_manager");
			channelCid = data.getIntExtra("channel_cid", 0);
        }

        // TextUtils.isEmpty is true for both null and "", so a missing extra takes the else
        // branch.
        if(!TextUtils.isEmpty(channelPassword)){
            copyButton.setVisibility(View.VISIBLE);
            codeValue.setVisibility(View.VISIBLE);
            // The payload is the tl2k scheme followed by a JSON object built by concatenation, each
            // text value quoted and escaped; a manager not yet known is written as "null", which the
            // scanner still accepts. The cid is written as a quoted string, so cid 7 becomes "d":"7".
            Bitmap qr = createQrCode("tl2k://{\"t\":\"qr_code_join_channel\",\"a\":"+JSONObject.quote(channelTitle)+",\"g\":"+JSONObject.quote(String.valueOf(channelManager))+",\"w\":"+JSONObject.quote(channelPassword)+",\"d\":\"" +channelCid+ "\"}", 500, 500);
			// createQrCode returns null when encoding fails; the QR prompt is then hidden and the
			// image view is left unchanged.
			if(qr!=null){
				qrCodeImage.setImageBitmap(qr);
				qrTitle.setVisibility(View.VISIBLE);
			} else {
				qrTitle.setVisibility(View.GONE);
			}
            codeValue.setText(channelPassword);
        } else {
            copyButton.setVisibility(View.GONE);
            codeValue.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(channelTitle)){
            // Each prompt shows only above its QR code or password.
            qrTitle.setVisibility(qrCodeImage.getDrawable() != null ? View.VISIBLE : View.GONE);
            codeTitle.setVisibility(codeValue.getVisibility());
            // The text before the title is 23 characters plus a space, so the title starts at
            // index 24. For a title "Alpha", bold, 18 dip and black all cover indices 24 to 29.
            String qrTip = "使用途聆应用程序的扫一扫功能扫描以下二维码加入 " + channelTitle + " 队伍:";
            SpannableString qrSpan = new SpannableString(qrTip);
            qrSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 24, 24 + channelTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            qrSpan.setSpan(new AbsoluteSizeSpan(18, true), 24, 24 + channelTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			qrSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 24, 24 + channelTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            qrTitle.setText(qrSpan);
            // Here the prefix is 24 characters plus a space, so the title starts at 25. Bold
            // begins one earlier, on the space at 24. For "Alpha", bold covers 24 to 30, while
            // size and colour cover 25 to 30.
            String codeTip = "安装了途聆应用程序的任何人都可以使用以下口令加入 " + channelTitle + " 队伍:";
            SpannableString codeSpan = new SpannableString(codeTip);
            codeSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 24, 24 + channelTitle.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            codeSpan.setSpan(new AbsoluteSizeSpan(18, true), 25, 25 + channelTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			codeSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 25, 25 + channelTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            codeTitle.setText(codeSpan);
        } else {
            // Without a title, both prompts are hidden even when the QR code and password are
            // shown.
            qrTitle.setVisibility(View.GONE);
            codeTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    private void onCopyClick(View view) {
        copyCodeToClipboard();
    }

    private void copyCodeToClipboard(){

		// The copy icon is visible only when channelPassword is non-empty, so it holds text
		// whenever this runs.
		ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		clip.setPrimaryClip(ClipData.newPlainText("", channelPassword));

		Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
	}
	
	/**
     * 将字符串转成bitmap二维码
     * @param contents
     * @param width
     * @param height
     * @return
     */
    public static Bitmap createQrCode(String contents, int width, int height) {
        // Encodes as UTF-8 so that Chinese titles survive. Error correction level H lets a scanner
        // recover roughly 30% damage, and MARGIN 1 keeps a one-module quiet zone.
        try {
            Map<EncodeHintType, Object> qrParam = new HashMap<>();
            qrParam.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            qrParam.put(EncodeHintType.MARGIN, 1);
            int qrColor = Color.BLACK;
            int bgColor = Color.WHITE;

            QRCodeWriter writer = new QRCodeWriter();
            // The matrix is scaled to the requested size, so each pixel coordinate maps to one
            // bit.
            BitMatrix result = writer.encode(contents, BarcodeFormat.QR_CODE, width, height, qrParam);
            // RGB_565 is enough for two colours and uses 2 bytes per pixel, so a 500 by 500 bitmap
            // takes about 500 KB instead of about 1 MB with ARGB_8888.
            Bitmap qrcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Copies the bits pixel by pixel; at 500 by 500 that is 250,000 setPixel calls.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    qrcodeBitmap.setPixel(x, y, result.get(x, y) ? qrColor : bgColor);
                }
            }
            return qrcodeBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
	
}

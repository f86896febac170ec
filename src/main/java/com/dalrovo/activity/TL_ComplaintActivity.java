/*
 * Collects a complaint about the current channel. The channel's name is filled in, the user ticks
 * three options, picks start and end times through chained date and time dialogs, attaches a file
 * by name and writes a description. Submitting checks that the description is not blank, packs the
 * form into a ComplaintRecord, shows a toast and closes the screen.
 */
package com.dalrovo.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cymero.sdk.entity.Channel;
import com.dalrovo.tourling_for_work.R;

import app.core.TalkManager;

import java.util.Calendar;
import java.util.Locale;

public class TL_ComplaintActivity extends BaseActivity {

    private TextView teamNameView;
    private RadioButton checkBox1;
    private RadioButton checkBox2;
    private RadioButton checkBox3;
    private TextView startTimeView, endTimeView;
    private EditText descriptionInput;
    private TextView uploadedFilesView;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_complaint;
    }

    @Override
    protected String getTitleText() {
        return "投诉";
    }

    @Override
    protected int getToolbarId() {
        return R.id.complaint_toolbar;
    }


    /**
     * teamNameView must already be bound by onInit; with no current channel, the name field keeps
     * whatever the layout sets.
     */
    @Override
    protected void onReady() {

        Channel team = TalkManager.getInstance().getCurrentChannel();
        if (team == null) {
            return;
        }
        teamNameView.setText(team.name);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);

        teamNameView = findViewById(R.id.teamNameInput);
        checkBox1 = findViewById(R.id.checkbox1);
        checkBox2 = findViewById(R.id.checkbox2);
        checkBox3 = findViewById(R.id.checkbox3);
        startTimeView = findViewById(R.id.startTimeInput);
        endTimeView = findViewById(R.id.endTimeInput);
        descriptionInput = findViewById(R.id.descriptionInput);
        uploadedFilesView = findViewById(R.id.uploadedFilesText);

        startTimeView.setOnClickListener(this::onStartTimeClick);
        endTimeView.setOnClickListener(this::onEndTimeClick);

        findViewById(R.id.uploadButton).setOnClickListener(this::onUploadClick);

        findViewById(R.id.submitButton).setOnClickListener(this::onSubmitClick);

    }

    private void onStartTimeClick(View view) {
        showDatePicker(startTimeView);
    }

    private void onEndTimeClick(View view) {
        showDatePicker(endTimeView);
    }

    private void onUploadClick(View view) {
        openFilePicker();
    }

    private void onSubmitClick(View view) {
        submitComplaint();
    }

    /**
     * Snapshot of the form at submit time; the three flags mirror checkBox1 to checkBox3 in order.
     */
    private static class ComplaintRecord {
        String teamName;
        boolean checked1;
        boolean checked2;
        boolean checked3;
        String startTime;
        String endTime;
        String description;
        ComplaintRecord(String teamName, boolean checked1, boolean checked2, boolean checked3 , String startTime, String endTime, String description) {
            this.teamName = teamName;
            this.checked1 = checked1;
            this.checked2 = checked2;
            this.checked3 = checked3;
            this.startTime = startTime;
            this.endTime = endTime;
            this.description = description;
        }
    }

    /**
     * Opens a date dialog set to today. Choosing a date chains into showTimePicker for the same
     * field, so the field is written only after both dialogs are confirmed, and cancelling either
     * one leaves the old text.
     */
    private void showDatePicker(TextView timeView) {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener dateListener = (view, year, month, dayOfMonth) -> showTimePicker(timeView, calendar, view, year, month, dayOfMonth);

        new DatePickerDialog(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(TextView timeView, Calendar calendar, DatePicker view, int year, int month, int dayOfMonth) {
        TimePickerDialog.OnTimeSetListener timeListener = (view1, hourOfDay, minute) -> formatDateTime(year, month, dayOfMonth, timeView, view1, hourOfDay, minute);

        // The last argument selects a 24-hour clock, which matches the two-digit hour in
        // formatDateTime; the dialog starts at the current hour and minute.
        new TimePickerDialog(this, timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    private static void formatDateTime(int year, int month, int dayOfMonth, TextView timeView, TimePicker view, int hourOfDay, int minute) {
        // DatePicker months count from 0, hence month + 1. Example: month 0, day 7, hour 9 and
        // minute 5 give the year followed by "-01-07 09:05".
        timeView.setText(String.format(Locale.getDefault(), "%d-%02d-%02d %02d:%02d", year, month + 1, dayOfMonth, hourOfDay, minute));
    }
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Request code 1 ties this picker to the check in onActivityResult, and any MIME type is
        // accepted.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String fileName = getFileName(uri);
            // Only the file name is shown.
            uploadedFilesView.setText(String.format("已上传文件：%s", fileName));
        }
    }

    /**
     * For content uris the display name column is tried first; if that yields nothing, the last
     * path segment is used. Example: a path ending in /docs/report.pdf gives "report.pdf", and a
     * path with no slash is returned whole.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            // try-with-resources closes the cursor whether or not a row is found.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1) {
                        result = cursor.getString(index);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    private void submitComplaint() {
        String description = descriptionInput.getText().toString().trim();
        // The text is trimmed, so a description of only spaces counts as empty and shows an error
        // on the field instead of submitting.
        if (description.isEmpty()) {
            descriptionInput.setError("请描述问题");
            return;
        }
        // The record keeps the untrimmed description text.
        ComplaintRecord complaint = new ComplaintRecord(
                teamNameView.getText().toString(),
                checkBox1.isChecked(),
                checkBox2.isChecked(),
                checkBox3.isChecked(),
                startTimeView.getText().toString(),
                endTimeView.getText().toString(),
                descriptionInput.getText().toString()
        );
        // 模拟提交逻辑
        Toast.makeText(this, "投诉已提交", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

}

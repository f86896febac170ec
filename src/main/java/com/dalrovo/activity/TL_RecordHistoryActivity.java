/*
 * Shows the voice history records of the current channel in a vertical list and lets the user play
 * back one record at a time. onReady asks TalkManager to load the session's history, then the
 * inner adapter copies the channel's records into the shared records list. While copying, it marks
 * owners that cannot be named in unknownOwners. EventBus messages drive the playback state: the
 * events marked as playback start and finish set playing and playingIndex. Reload requests that
 * arrive during playback are held in reloadPending and run once playback finishes.
 */
package com.dalrovo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.cymero.tlDev.HistoryRecord;
import com.bumptech.glide.Glide;
import com.dalrovo.tourling_for_work.R;

import app.core.EventMessage;
import app.core.TalkManager;
import app.core.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class TL_RecordHistoryActivity extends BaseActivity {
    private RecyclerView historyView;
    private RecordAdapter adapter;
    private TextView emptyView;
    /**
     * Shared with the adapter, which reads it for item count, view type and binding; only
     * reloadRecords clears and refills it.
     */
    private ArrayList<HistoryRecord> records = new ArrayList<>();
    /**
     * Owner ids whose rows show "--" instead of a name; rebuilt on every reload, and an id is
     * added once per matching record, so it can repeat.
     */
    private ArrayList<Integer> unknownOwners = new ArrayList<>();
    /**
     * Adapter position of the row being played, or -1 when none; set on row click before
     * playHistory, and reset when the finish event arrives.
     */
    private int playingIndex = -1;
    private boolean playing = false;
    private boolean reloadPending = false;

    private String formatTime(long time){
        // time is in units of 100 ms, so 10 gives 1000 ms after the epoch. Values at or below zero
        // are shifted by the fixed millisecond offset before formatting.
        Date date = time > 0 ? new Date(time * 100L) : new Date(time * 100L + 1407300000000L);
        // A new formatter is built on each call, using the device's default locale and time zone,
        // with a two-digit year.
        SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.getDefault());
        return df.format(date);
    }

    /**
     * Must be called after every change to records so the placeholder matches the list.
     */
    private void updateEmptyView(){
        if(records.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Returning true lets onEvents receive EventBus messages.
     */
    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Subscribe
    public void onEvents(@NonNull EventMessage message){
        // Codes 11, 27 and 14 all take the same path: reload at once when idle, or defer until
        // playback ends.
        switch (message.what){
            case 11:
            case 27:{
                // reload now, or after the current playback has finished
                if(!playing) {
                    reloadPending = false;
                    adapter.reloadRecords();
                }else{
                    reloadPending = true;
                }
                break;
            }
            case 12:{
                // playback started
                playing = true;
                // Rebinding all rows lets the row at playingIndex switch to the volume icon.
                adapter.notifyDataSetChanged();
                break;
            }
            case 13:{
                // playback finished
                playingIndex = -1;
                playing = false;
                // playingIndex is reset first, so whichever path runs next draws no row as
                // playing; a deferred reload also redraws every row.
                if(reloadPending)
                    adapter.reloadRecords();
                else
                    adapter.notifyDataSetChanged();
                break;
            }
            case 14:{
                if(!playing) {
                    reloadPending = false;
                    adapter.reloadRecords();
                }else{
                    reloadPending = true;
                }
                break;
            }
            // Code 10 only stops a playback in progress and changes no local state here.
            case 10:{
                if(playing){
                    TalkManager.getInstance().stopHistoryPlay();
                }
                break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_history;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.session_history);
    }

    @Override
    protected int getToolbarId() {
        return R.id.history_record_toolbar;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        // The adapter is not attached yet; onReady creates it.
        historyView = findViewById(R.id.history_view);
        emptyView = findViewById(R.id.empty_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        historyView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onReady() {
        int talkId = TalkManager.getInstance().getSessionId();
        // History is requested before the adapter exists; the first reloadRecords shows what
        // TalkManager already holds, and later reload events refresh the list.
        TalkManager.getInstance().loadHistory(talkId);
        adapter = new RecordAdapter();
        historyView.setAdapter(adapter);
        adapter.reloadRecords();
    }

    @Override
    public void onBackPressed() {
        // Any running history playback is asked to stop before the normal back handling.
        if(playing){
            TalkManager.getInstance().stopHistoryPlay();
        }
        super.onBackPressed();
    }

    @Override
    protected void onNavigationClick(){
        onBackPressed();
    }

    private class RecordAdapter extends RecyclerView.Adapter{
        private class RecordViewHolder extends RecyclerView.ViewHolder{
            private final ImageView playIcon, avatarView;
            private final TextView timeView, lengthView;
            private final RelativeLayout timeLayout;
            public RecordViewHolder(@NonNull View v) {
                super(v);
                playIcon = v.findViewById(R.id.history_play);
                avatarView = v.findViewById(R.id.history_avatar);
                timeView = v.findViewById(R.id.history_time);
                lengthView = v.findViewById(R.id.record_second);
                timeLayout = v.findViewById(R.id.time_layout);
            }
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            // View type 0, given by getItemViewType to the current user's own records, uses the
            // second item layout; every other row uses the first.
            if(viewType == 0){
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_record_history_item2, parent, false);
            }else{
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_record_history_item, parent, false);
            }
            return new RecordViewHolder(v);
        }

        public void bindItem(@NonNull RecordViewHolder holder, int index){
            HistoryRecord record = records.get(index);
            if(record != null){
                // Length is stored in 100 ms units and clamped to 1–120 seconds. For example, 35
                // shows "3.5″", 0 or below shows "1.0″", and 1500 shows "120.0″".
                float second = ((float)record.recordLengthIn100ms)/10f;
                if(second <= 0) second = 1;
                if(second > 120) second = 120;
                holder.lengthView.setText(second + "″");
                holder.playIcon.setVisibility(View.VISIBLE);
                // Compares against the holder's current adapter position, so the icon follows the
                // row being played.
                if(playingIndex == holder.getBindingAdapterPosition()) {
                    holder.playIcon.setImageResource(R.drawable.round_volume_up_24);
                }else {
                    holder.playIcon.setImageResource(R.drawable.round_history_24);
                }
                String userIcon = TalkManager.getInstance().getUserIcon(record.owner);
                // The default icon is set explicitly when there is no URL, so a recycled holder
                // does not keep another user's avatar.
                if(!TextUtils.isEmpty(userIcon)){
                    Glide.with(TL_RecordHistoryActivity.this)
                            .load(UserProfile.getInstance().fixAvatarUrl(userIcon))
                            .placeholder(R.drawable.baseline_account_circle_24)
                            .into(holder.avatarView);
                }else{
                    holder.avatarView.setImageResource(R.drawable.baseline_account_circle_24);
                }
                String nick = TalkManager.getInstance().getUserNick(record.owner);
                // Name priority: "--" for unknown owners, then the nickname from TalkManager, then
                // the nickname stored on the record; "/" and the formatted tag time follow.
                if(unknownOwners.contains(record.owner)){
                    holder.timeView.setText("--" + "/" + formatTime(record.tag));
                }else if(!TextUtils.isEmpty(nick)) {
                    holder.timeView.setText(nick + "/" + formatTime(record.tag));
                }else{
                    holder.timeView.setText(record.nickName + "/" + formatTime(record.tag));
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While anything is playing, a click on any row only stops playback.
                        // Otherwise playback is refused while a talk is active. playing itself is
                        // set later, by the playback-start event.
                        if(playing){
                            TalkManager.getInstance().stopHistoryPlay();
                        }else{
                            if(TalkManager.getInstance().isTalking()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(TL_RecordHistoryActivity.this);
                                builder.setMessage("队伍用户正在发起对讲，无法播放历史语音。");
                                // The dialog's only button closes it through cancelDialog.
                                builder.setPositiveButton("知道了", TL_RecordHistoryActivity::cancelDialog);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                                return;
                            }
                            // Saved before playHistory so that the later redraw marks this row.
                            playingIndex = holder.getBindingAdapterPosition();
                            TalkManager.getInstance().playHistory(playingIndex, record);
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((RecordViewHolder) holder, position);
        }

        /**
         * Clears both lists, then rebuilds them from the current channel's records and members,
         * and finally redraws the rows and the empty view.
         */
        public void reloadRecords(){
            if(records.size() > 0) records.clear();
            if(unknownOwners.size() > 0) unknownOwners.clear();
            Channel channel = TalkManager.getInstance().getCurrentChannel();
            // With no current channel, the list stays empty and the empty view is shown.
            if(channel == null){
                notifyDataSetChanged();
                updateEmptyView();
                return;
            }
            // items is a separate list, so records never shares storage with the list TalkManager
            // returns.
            ArrayList<HistoryRecord> items = new ArrayList<>();
            ArrayList<HistoryRecord> res = TalkManager.getInstance().getHistoryRecords(channel.cid);
            if(res != null)
                items.addAll(res);
            ArrayList<Contact> contacts = TalkManager.getInstance().getChannelMembers(channel.cid);
            ArrayList<Integer> memberIds = new ArrayList<>();
            if(contacts != null){
                for(Contact contact: contacts) {
                    memberIds.add(contact.id);
                }
            }
            // With a member list, an owner missing from it is unknown. Without members, a record
            // lacking nickName marks its owner unknown. For example, members [5, 7] and owners 5,
            // 9, 9 give unknownOwners [9, 9].
            if(!items.isEmpty()){
                if(!memberIds.isEmpty()){
                    for(HistoryRecord record: items){
                        if(!memberIds.contains(record.owner)){
                            unknownOwners.add(record.owner);
                        }
                    }
                }else{
                    for(HistoryRecord record: items){
                        if(TextUtils.isEmpty(record.nickName)){
                            unknownOwners.add(record.owner);
                        }
                    }
                }
                records.addAll(items);
            }
            notifyDataSetChanged();
            updateEmptyView();
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Null records and other users' records get type 1.
            HistoryRecord record = records.get(position);
            if(record != null && record.owner == UserProfile.getInstance().getUserId())
                return 0;
            return 1;
        }
    }

    /**
     * Used as the dialog's positive-button listener; it only cancels the dialog.
     */
    private static void cancelDialog(@NonNull DialogInterface dialog, int whichButton){
        dialog.cancel();
    }
}

/*
 * Screen that lists entries from TalkManager.getFriendList in a vertical RecyclerView, showing
 * each entry as a formatted time and a title. onInit sets up the layout manager, and onReady,
 * which needs the recyclerView set in onInit, creates the adapter and fills it. Any EventBus
 * message with what == 15 reloads the list. The adapter holds no data of its own: it reads and
 * rewrites the activity's shared messages list, and the empty view is shown whenever that list is
 * empty.
 */
package com.dalrovo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.tourling_for_work.R;

import app.core.EventMessage;
import app.core.TalkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

public class TL_MsgActivity extends BaseActivity {
    private class MessageAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_msg_item, parent, false);
            return new MessageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindMessage((MessageViewHolder) holder, position);
        }

        /**
         * Clears messages and refills it from getFriendList; a null or empty result leaves the
         * list empty. notifyDataSetChanged then redraws every row, and afterwards the empty view
         * is updated.
         */
        public void reloadMessages() {
            if (messages.size() > 0) {
                messages.clear();
            }
            ArrayList arrayList = TalkManager.getInstance().getFriendList();
            if (null != arrayList && arrayList.size() > 0) {
                messages.addAll(arrayList);
            }
            MessageAdapter.this.notifyDataSetChanged();
            updateEmptyView();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public void bindMessage(@NonNull MessageViewHolder holder, int position) {
            // Each entry must itself be an ArrayList whose item 0 is a time string and item 1 a
            // title string. Any other shape throws ClassCastException or
            // IndexOutOfBoundsException.
            ArrayList message = (ArrayList)messages.get(position);
            String time = (String)message.get(0);
            String title = (String)message.get(1);
            holder.timeView.setText(formatTime(time));
            holder.titleView.setText(title);
        }

        private class MessageViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView timeView;

            public MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.msg_title);
                timeView = itemView.findViewById(R.id.msg_time);
            }
        }
    }

    private RecyclerView recyclerView;
    private TextView emptyView;
    private TL_MsgActivity.MessageAdapter adapter;
    /**
     * Raw list shared by the adapter and updateEmptyView; it holds whatever getFriendList returned
     * last.
     */
    private ArrayList messages = new ArrayList<>();

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_msg;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.msg);
    }

    @Override
    protected int getToolbarId() {
        return R.id.msg_toolbar;
    }

    @Override
    protected void onReady() {
        adapter = new TL_MsgActivity.MessageAdapter();
        recyclerView.setAdapter(adapter);
        adapter.reloadMessages();
    }

    @Override
    protected void onInit(Bundle bundle) {
        recyclerView = findViewById(R.id.msg_view);
        emptyView = findViewById(R.id.empty_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    private void updateEmptyView() {
        if (messages.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the string as epoch milliseconds in decimal and formats it in the device's default
     * time zone, so the string 1000 is one second after the epoch. Null gives an empty string, and
     * a non-numeric string makes Long.parseLong throw NumberFormatException.
     */
    private String formatTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String formatted = "";
        if (null != time) {
            long mls = Long.parseLong(time);
            formatted =  dateFormat.format(new Date(mls));
        }
        return formatted;
    }

    @Subscribe
    public void onEvents(EventMessage msg) {
        // Other message codes are ignored.
        if (msg.what == 15) {
            adapter.reloadMessages();
        }
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }
}

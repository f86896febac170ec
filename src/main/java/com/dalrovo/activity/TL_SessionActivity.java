/*
 * Talk screen of the current team, driven by TalkManager. It reads the session id, the talker and
 * the members from TalkManager and sends talk requests and team actions to it. It redraws when the
 * results come back as EventBus events handled on the main thread. cid, set by showTeam, binds the
 * screen to one team, and events naming another team are filtered against it. pttOn is local
 * push-to-talk state: a press sets it, and a release or a talk-ended event clears it. The owner
 * query decides which menu items show and which member gets the captain mark.
 */
package com.dalrovo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymero.sdk.entity.Channel;
import com.cymero.sdk.entity.Contact;
import com.dalrovo.tourling_for_work.R;

import app.core.EventMessage;
import app.core.InputValidator;
import app.core.SettingsStore;
import app.core.TalkManager;
import app.core.UserProfile;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 对讲: the talk screen of the current team. Push-to-talk (held, or one press on and one off in
 * single-trigger mode), who is talking, the members, and the team's actions: invite, voice history,
 * mute, rename, remove members, clear history, quit, delete, complaint, messages, Bluetooth button.
 */
public class TL_SessionActivity extends BaseActivity {

    /**
     * Role value that onOwnerResult stores in TalkManager for the owner; the menu and the member
     * list both compare against it.
     */
    private static final int OWNER = 1;

    private TextView talkerView;
    private TextView pttButton;
    private MemberAdapter adapter;
    private final ArrayList<Contact> members = new ArrayList<>();
    private int cid;
    /**
     * True from the moment a talk is requested until release or a talk-ended event. It sets the
     * button look and decides whether a single-trigger press stops the talk or starts one.
     */
    private boolean pttOn;
    /**
     * Owner name from the owner query, passed to the invite screen; it stays null until that query
     * succeeds.
     */
    private String ownerNick;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_session;
    }

    @Override
    protected String getTitleText() {
        // Empty while no channel is current; showTeam sets the title again once the team is known.
        Channel channel = TalkManager.getInstance().getCurrentChannel();
        return channel == null ? "" : channel.name;
    }

    @Override
    protected int getToolbarId() {
        return R.id.m_toolbar;
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        talkerView = findViewById(R.id.talker_view);
        pttButton = findViewById(R.id.ptt_btn);
        pttButton.setOnTouchListener(this::onPttTouch);
        RecyclerView memberView = findViewById(R.id.member_view);
        memberView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MemberAdapter();
        memberView.setAdapter(adapter);
    }

    @Override
    protected void onReady() {
        // The button label is set first so that it matches the single-trigger setting before any
        // team data arrives.
        showPtt();
        showTeam();
    }

    // the home screen may open this screen on an event 7 before the team is entered
    private void showTeam() {
        // cid is read again here and on each event 7 that carries a different session id, so later
        // queries and event filters follow the team TalkManager holds now.
        cid = TalkManager.getInstance().getSessionId();
        getSupportActionBar().setTitle(getTitleText());
        showTalker();
        // Both requests answer later: reloadMembers runs on event 11, and onOwnerResult runs on
        // the owner callback.
        TalkManager.getInstance().refreshCurrentMembers();
        TalkManager.getInstance().queryChannelOwner(this::onOwnerResult, cid);
    }

    @Override
    protected void onNavigationClick() {
        onBackPressed();
    }

    // held: down talks, up ends; single trigger: each press starts or ends a talk
    private boolean onPttTouch(View v, MotionEvent event) {
        // The mode is read on every touch, so a settings change applies from the next press.
        boolean single = UserProfile.getInstance().isSingleTriggerOpen();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Example: in single-trigger mode an idle DOWN starts a talk and the next DOWN stops
            // it, while UP is ignored. In held mode DOWN starts, and UP or CANCEL stops, so an
            // interrupted gesture does not leave the talk on.
            if (single && pttOn) stopTalk();
            else startTalk();
        } else if (!single && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            stopTalk();
        }
        // Returning true consumes the whole gesture, so this listener also receives UP and CANCEL
        // and the view produces no click.
        return true;
    }

    private void startTalk() {
        // While someone else holds the floor, nothing is sent and pttOn stays false, so the
        // matching UP finds nothing to release in stopTalk.
        if (!TalkManager.getInstance().isTalkIdle()) {
            Toast.makeText(this, TalkManager.getInstance().getTalkerName() + " 正在讲话", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag and the label change before the request is sent, so the button shows talking at
        // once; an event 35 later resets both.
        pttOn = true;
        showPtt();
        TalkManager.getInstance().requestTalk();
    }

    private void stopTalk() {
        // This guard keeps stopTalk idempotent: an UP after a refused start, or after event 35 has
        // already cleared the flag, sends no second release.
        if (!pttOn) return;
        pttOn = false;
        showPtt();
        TalkManager.getInstance().releaseTalk();
    }

    private void showPtt() {
        pttButton.setSelected(pttOn);
        if (pttOn) pttButton.setText("讲话中");
        else pttButton.setText(UserProfile.getInstance().isSingleTriggerOpen() ? "点击说话" : "按住说话");
    }

    private void showTalker() {
        String name = TalkManager.getInstance().getTalkerName();
        // Blank when nobody talks or when the talk belongs to another session, for example a talk
        // in session 12 while this screen shows session 7.
        if (TextUtils.isEmpty(name) || TalkManager.getInstance().getTalkingSessionId() != cid) {
            talkerView.setText("");
        } else if ("本机正在讲话".equals(name)) {
            talkerView.setText(name);
        } else {
            talkerView.setText(name + " 正在讲话");
        }
    }

    private void onOwnerResult(boolean success, int code, int userId, String uin) {
        // On failure the owner stays unknown: no role is stored, rename, remove and delete stay
        // hidden, and an invite carries a null owner name.
        if (!success) return;
        ownerNick = uin;
        // The stored role feeds both isOwner and the captain mark in the list, so the list is
        // redrawn and the menu rebuilt right after.
        TalkManager.getInstance().putMemberRole(userId, OWNER);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    // UserProfile keeps the undisturbed state under this key, "0" when muted
    private boolean isVoiceOn() {
        // Any value other than "0", null included, counts as voice on.
        return !"0".equals(SettingsStore.getInstance().getValue("voice_state"));
    }

    private boolean isOwner() {
        // True only after onOwnerResult has stored OWNER for this user's id; until then the
        // owner-only items stay hidden.
        return TalkManager.getInstance().getMemberRole(UserProfile.getInstance().getUserId()) == OWNER;
    }

    private void reloadMembers() {
        // The list is replaced rather than merged, and a null result from TalkManager leaves it
        // empty.
        members.clear();
        ArrayList list = TalkManager.getInstance().getChannelMembers(cid);
        if (list != null) members.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.session_menu, menu);
        // This runs again after each invalidateOptionsMenu, which onOwnerResult and event 9
        // trigger, so visibility and the mute title follow the latest state.
        boolean owner = isOwner();
        menu.findItem(R.id.rename_item).setVisible(owner);
        menu.findItem(R.id.remove_item).setVisible(owner);
        menu.findItem(R.id.delete_item).setVisible(owner);
        menu.findItem(R.id.mute_item).setTitle(isVoiceOn() ? "静音" : "取消静音");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.invite_item) {
            invite();
        } else if (id == R.id.history_item) {
            open(TL_RecordHistoryActivity.class);
        } else if (id == R.id.mute_item) {
            // Asks for the opposite of the current voice state; the toast and the new menu title
            // come only when event 9 reports the change.
            TalkManager.getInstance().setMute(!isVoiceOn(), cid);
        } else if (id == R.id.rename_item) {
            showRenameDialog();
        } else if (id == R.id.remove_item) {
            showRemoveDialog();
        } else if (id == R.id.clear_item) {
            // Destructive actions run only after confirmation, and nothing here waits for their
            // result.
            confirm("确定清除本队伍的历史语音吗？", () -> TalkManager.getInstance().clearHistoryRecord(cid));
        } else if (id == R.id.quit_item) {
            confirm("确定退出该队伍吗？", () -> TalkManager.getInstance().quitChannelById(cid));
        } else if (id == R.id.delete_item) {
            confirm("删除后所有成员都将离开该队伍，确定删除吗？", () -> TalkManager.getInstance().deleteChannelById(cid));
        } else if (id == R.id.complaint_item) {
            open(TL_ComplaintActivity.class);
        } else if (id == R.id.msg_item) {
            open(TL_MsgActivity.class);
        } else if (id == R.id.ble_item) {
            open(TL_SettingsBLEActivity.class);
        }
        // Every item falls through to the superclass, whether it was handled here or not.
        return super.onOptionsItemSelected(item);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void confirm(String message, Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The action runs only on the positive button; cancel just closes the dialog.
        builder.setPositiveButton(getString(R.string.setting_about_confirm), (dialog, which) -> action.run());
        builder.setNegativeButton(getString(R.string.setting_about_cancel), null);
        builder.show();
    }

    // TL_InviteActivity shows the join code as text and as a QR code
    private void invite() {
        // The id and name come from TalkManager's current channel rather than from cid, and
        // nothing happens when no channel is current.
        Channel channel = TalkManager.getInstance().getCurrentChannel();
        if (channel == null) return;
        TalkManager.getInstance().fetchChannelPasswordWithCallback(channel.cid, (ok, password) -> {
            // On failure the callback's second argument carries the error text, and that text is
            // shown as it is.
            if (!ok) {
                Toast.makeText(this, password, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, TL_InviteActivity.class);
            intent.putExtra("channel_pwd", password);
            intent.putExtra("channel_title", channel.name);
            // Null if the owner query has not succeeded yet.
            intent.putExtra("channel_manager", ownerNick);
            intent.putExtra("channel_cid", channel.cid);
            startActivity(intent);
        });
    }

    private void showRenameDialog() {
        View layout = getLayoutInflater().inflate(R.layout.dialog_create_channel_layout, null);
        EditText et = layout.findViewById(R.id.channel_name_value);
        ((TextView) layout.findViewById(R.id.header_title)).setText("修改队伍名称");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // The input is trimmed before validation, so "  ab  " is checked and sent as "ab".
        builder.setPositiveButton(getString(R.string.setting_about_confirm), (dialog, which) -> rename(et.getText().toString().trim()));
        builder.setNegativeButton(getString(R.string.setting_about_cancel), null);
        builder.show();
    }

    private void rename(String name) {
        // An invalid name is refused here with the rule shown in the toast, and no request is
        // sent.
        if (!InputValidator.isValidName(name)) {
            Toast.makeText(this, "队伍名称必须只包含汉字，数字和字母，且长度为10位以内", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a failure is reported here; the title changes when event 26 names this cid.
        TalkManager.getInstance().renameChannelWithCallback((ok, message) -> {
            if (!ok) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }, name, cid);
    }

    private void showRemoveDialog() {
        // The current user is left out, so nobody can tick themselves. others keeps the same
        // indexes as names and checked.
        ArrayList<Contact> others = new ArrayList<>();
        for (Contact member : members) {
            if (member.id != UserProfile.getInstance().getUserId()) others.add(member);
        }
        String[] names = new String[others.size()];
        boolean[] checked = new boolean[others.size()];
        for (int i = 0; i < names.length; i++) names[i] = others.get(i).nick;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("移除成员");
        // checked is the array the dialog was built with and is updated in place, so the confirm
        // handler reads the final ticks.
        builder.setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
        builder.setPositiveButton(getString(R.string.setting_about_confirm), (dialog, which) -> {
            ArrayList<Integer> uids = new ArrayList<>();
            for (int i = 0; i < checked.length; i++) {
                // Ticks map back through others: with others [A, B, C], ticking rows 0 and 2 sends
                // the ids of A and C.
                if (checked[i]) uids.add(others.get(i).id);
            }
            // Confirming with nothing ticked sends no request.
            if (!uids.isEmpty()) TalkManager.getInstance().removeMembers(this::onRemoveResult, cid, uids);
        });
        builder.setNegativeButton(getString(R.string.setting_about_cancel), null);
        builder.show();
    }

    private void onRemoveResult(boolean ok, String message) {
        // A failure is dropped silently; on success the list is redrawn once the refresh answers
        // with event 11.
        if (!ok) return;
        Toast.makeText(this, "已移除", Toast.LENGTH_SHORT).show();
        TalkManager.getInstance().refreshCurrentMembers();
    }

    // some of these are posted off the main thread
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvents(EventMessage msg) {
        switch (msg.what) {
            case 9:
                // The toast reads the stored state after the change, and the menu is rebuilt so
                // its mute title flips as well.
                Toast.makeText(this, isVoiceOn() ? "已取消静音" : "已静音", Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
                break;
            case 7:
                // An event 7 for the team already shown is ignored; a different session id rebinds
                // the whole screen to that team.
                if (TalkManager.getInstance().getSessionId() != cid) showTeam();
                break;
            case 10:
                showTalker();
                break;
            case 35:
                // the talk ended, own or another member's
                pttOn = false;
                // Clearing pttOn here keeps a later UP or press from sending a release for a talk
                // that has already ended.
                showPtt();
                showTalker();
                break;
            case 11:
                reloadMembers();
                break;
            case 26:
                // msg.extra carries the renamed team's cid as text and msg.obj the new name, so
                // only a rename of this team changes the title.
                if (String.valueOf(cid).equals(msg.extra)) getSupportActionBar().setTitle((String) msg.obj);
                break;
            case 44:
                Toast.makeText(this, "已呼叫AI助手", Toast.LENGTH_SHORT).show();
                break;
            case 45:
                Toast.makeText(this, "AI助手已退出", Toast.LENGTH_SHORT).show();
                break;
            case 31:
            case 32:
            case 36:
            case 37:
            case 43:
            case 46:
                // the team is gone (deleted, quit, released) or the user is: back to the home screen
                finish();
                break;
        }
    }

    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final TextView stateView;

            Holder(View item) {
                super(item);
                nameView = item.findViewById(R.id.member_name);
                stateView = item.findViewById(R.id.member_state);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_member_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Contact member = members.get(position);
            // The role is looked up on every bind, so the redraw after onOwnerResult adds the
            // captain mark.
            String role = TalkManager.getInstance().getMemberRole(member.id) == OWNER ? "（队长）" : "";
            holder.nameView.setText(member.nick + role);
            // state 3 is online, isPresent in this team
            holder.stateView.setText(member.isPresent ? "在队伍中" : member.state == 3 ? "在线" : "离线");
        }

        @Override
        public int getItemCount() {
            // Counts the screen's members list, which reloadMembers replaces before notifying the
            // adapter.
            return members.size();
        }
    }
}

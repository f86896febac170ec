/*
 * Runs the main screen of a push-to-talk client: it shows the signed-in user's name, avatar and
 * connection state, and lists talk channels grouped under a current-channel header and a
 * recent-channel header. onInit wires the views and the ChannelAdapter, and onReady then starts
 * either an automatic login or the login screen and registers the hardware PTT key receiver. From
 * then on, EventMessage objects delivered through EventBus reach onEvents, which updates the state
 * labels, rebuilds the list from TalkManager and opens the session screen once a requested channel
 * switch completes. The loggedIn flag decides what a row tap does, and tipType ties the permission
 * tip banner to its dismiss and settings actions. Users can create channels, join by a numeric
 * code or a scanned QR code, and switch channels, with the settings, camera-permission and scan
 * results coming back through activity-result launchers.
 */
package com.dalrovo.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.ChannelListItem;
import common.PttKeyReceiver;

import com.cymero.sdk.entity.Channel;
import com.bumptech.glide.Glide;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;
import com.dalrovo.tourling_for_work.R;
import com.tencent.bugly.crashreport.CrashReport;

import app.core.LocationHelper;
import app.core.MainThreadPoster;
import app.core.EventMessage;
import app.core.ThreadDispatcher;
import app.core.InputValidator;
import app.core.SettingsStore;
import app.core.TalkManager;
import app.core.UpdateChecker;
import app.core.UserProfile;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class TL_MainActivity extends BaseActivity {

    /**
     * Set when a row tap asks TalkManager to switch channel; the event that rebuilds the list
     * (case 7) then opens the session screen, and openSession clears the flag.
     */
    private boolean pendingSessionOpen;
    private LocationHelper locationHelper;
    private TextView userNameView;
    private TextView userStateView;
    private RecyclerView channelListView;
    /**
     * Adapter rows in display order: header rows and channel rows, all ChannelListItem objects,
     * rebuilt from scratch by refreshItems.
     */
    private final ArrayList channelItems=new ArrayList();
    /**
     * Snapshot of TalkManager's channel list, copied on each refreshItems call.
     */
    private final ArrayList sourceChannels=new ArrayList();
    private ChannelAdapter adapter;
    private TextView sessionNameView;
    private ImageView avatarView;
    private RelativeLayout noDataView;
    private  TextView createButton;
    /**
     * Holds the single "user offline" dialog so repeated row taps while offline don't stack
     * dialogs; dismissed and cleared when the online event (case 3) arrives.
     */
    private AlertDialog onlineDialog;
    /**
     * True only after the online event (case 3); set false again by the initialising and offline
     * events, and consulted by row taps.
     */
    private boolean loggedIn;
    private ContentLoadingProgressBar progressBar;
    private boolean loginLaunched;
    private RelativeLayout tipsView;
    private TextView tipsText;
    private PttKeyReceiver pttKeyReceiver;
    /**
     * Which tip the banner shows: 0 none, 1 notification permission, 2 battery optimisation;
     * dismissTips and openPermissionSettings act on the current value.
     */
    private int tipType=0;
    /**
     * Time of the last back press in milliseconds, used by onBackPressed to detect a double press.
     */
    long lastBackPressTime=0;

    /**
     * Asks PowerManager whether the app is exempt from battery optimisation, so checkTips can
     * decide whether to show the battery tip.
     */
    public boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager=(PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Reports whether the user has allowed notifications for the app; checkTips gives this tip
     * priority over the battery tip.
     */
    public boolean areNotificationsEnabled(){

        NotificationManager notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        return  notificationManager.areNotificationsEnabled();
    }

    @Override
    protected boolean shouldRegisterEventBus() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getTitleText() {
        return   "";
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Runs after onInit has bound the views, so it can clear the labels it resets; it starts the
     * login flow and registers the PTT key broadcast receiver that onDestroy unregisters.
     */
    @Override
    protected void onReady() {

        pendingSessionOpen=false;
        loggedIn=false;
        userStateView.setText("");
        sessionNameView.setText("");
        initSession();
        registerPttReceiver();
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {

        // The progress bar is tinted with the main colour and hidden until showLoading(true) is
        // called by a network action.
        progressBar=findViewById(R.id.progress);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this,R.color.main_color),
                PorterDuff.Mode.MULTIPLY
        );
        progressBar.setVisibility(View .GONE);
        userNameView= findViewById(R.id.user_name);
        userStateView=findViewById(R.id.user_state);
        sessionNameView=findViewById(R.id.session_name);
        avatarView=this.findViewById(R.id.user_avatar);
        noDataView= findViewById(R.id.no_data_view);
        createButton=findViewById(R.id.create_btn);
        noDataView.setVisibility(View.GONE);

        createButton.setOnClickListener(this::onCreateClick);

        channelListView=findViewById(R.id.channel_view);
        // A vertical linear layout shows the header and channel rows as one list; the adapter
        // reads channelItems directly.
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        channelListView.setLayoutManager(linearLayoutManager);
        adapter=new ChannelAdapter();
        channelListView.setAdapter(adapter);

        this.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建意图以启动新的活动
                Intent intent = new Intent(TL_MainActivity.this, TL_AccountActivity.class);
                // 启动新活动
                startActivity(intent);
            }
        });

        this.tipsView=this.findViewById(R.id.tips_view);
        this.tipsText=this.findViewById(R.id.tips_text);
        // The tip banner starts hidden and only checkTips shows it, once the user is online.
        this.tipsView.setVisibility(View.GONE);
        View notNowBtn=this.findViewById(R.id.tips_not_now);
        notNowBtn.setOnClickListener(this::onTipsDismiss);

        View nowBtn=this.findViewById(R.id.tips_now);
        nowBtn.setOnClickListener(this::onTipsOpenSettings);



    }

    /**
     * Exits the app only on a second press within 1000 ms. Example: a press at t=10000 stores the
     * time and shows a toast; a press at 10600 (gap 600) shuts TalkManager down and ends the
     * process, while a press at 11200 (gap 1200) stores the new time and shows the toast again.
     */
    @Override
    public void onBackPressed() {
       long currentTimeInMillis=System.currentTimeMillis();
       if(currentTimeInMillis-lastBackPressTime<1000)
       {
           // TalkManager is shut down before the process is ended so its connections are closed
           // first.
           TalkManager.getInstance().shutdown();
           System.exit(0);
           android.os.Process.killProcess(android.os.Process.myPid());
       }
       else {
           lastBackPressTime=currentTimeInMillis;
           Toast.makeText(this,"连续侧滑两次退出应用",Toast.LENGTH_SHORT).show();
       }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.menu_main,menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Location updates are stopped first; unless the activity is only being recreated for a
     * configuration change, the talk service is shut down and the process ended.
     */
    @Override
    protected void onDestroy() {
        locationHelper.stopUpdates();
        if (!isChangingConfigurations()) {
            TalkManager.getInstance().shutdown();
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        unregisterPttReceiver();
        super.onDestroy();
    }

    /**
     * Each menu entry opens its dialog or screen; the call to super is still returned so default
     * handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.create_channel)
        {
            showCreateChannelDialog();
        }
        else if(item.getItemId()==R.id.join_channel){
            showJoinChannelDialog();
        }
        else if(item.getItemId()==R.id.settings){
            openSettings();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The update check runs only when stored credentials exist, so a signed-out user sees the
        // login screen without an update prompt.
        if(!UserProfile.getInstance().isCredentialsEmpty()){
            new UpdateChecker(false,this);
        }
    }

    /**
     * The profile and avatar load only with a network, while the login check always runs; the
     * LocationHelper is created here, and event 25 and onDestroy start and stop it.
     */
    private void initSession(){
        //只有在有网络的时候才加载头像
        if(isNetworkAvailable())
        {
            loadUserInfo();
        }
        checkLoginState();
        locationHelper=new LocationHelper(TL_MainActivity.this);
    }

    /**
     * Re-evaluated when the user comes online and after returning from a settings screen. A stored
     * value of 1 for either key, written by dismissTips, suppresses that tip; the notification tip
     * is checked first, so at most one tip is shown.
     */
    private void checkTips()
    {
        int elect=SettingsStore.parseIntOrZero(SettingsStore.getInstance().getValue("save_elect_show"));
        int notice=SettingsStore.parseIntOrZero(SettingsStore.getInstance().getValue("notice_show"));
        if(!this.areNotificationsEnabled()&&notice==0)
        {
            tipType=1;
            tipsText.setText("请在设置页面打开途聆应用程序的通知权限。这将允许您能及时发现未听到的消息。");
            if(tipsView.getVisibility()== View.GONE) tipsView.setVisibility(View.VISIBLE);
        }
        else if(!this.isIgnoringBatteryOptimizations()&&elect==0)
        {
            tipType=2;
            tipsText.setText("为使应用程序正常运行并及时发现未听消息，我们建议您允许途聆应用程序使用后台进程，禁用电池优化");
            if(tipsView.getVisibility()==View.GONE) tipsView.setVisibility(View.VISIBLE);
        }
        else {
            tipType=0;
            if(tipsView.getVisibility()==View.VISIBLE) tipsView.setVisibility(View.GONE);
        }
    }

    /**
     * Three outcomes: no credentials opens the login screen, credentials with a network start an
     * automatic login behind the progress bar, and credentials without a network show the offline
     * label and toast.
     */
    private void checkLoginState() {
        if (UserProfile.getInstance().isCredentialsEmpty()) {
            loginLaunched=true;
            openLogin();
        } else if(isNetworkAvailable()){
            loginLaunched=false;
            showLoading(true);
            // The outcome arrives later as events handled in onEvents; case 3 hides the progress
            // bar and marks the user online.
            TalkManager.getInstance().autoLogin();
        }
        else{
            showOfflineMessage();
        }
    }

    /**
     * Vibrates for 200 ms when someone else starts talking; an empty talker name, or the label
     * used when this device itself is talking, produces no vibration.
     */
    private void vibrateIfNeeded() {
        String talkerName = TalkManager.getInstance().getTalkerName();
         if (!TextUtils.isEmpty(talkerName)&&!"本机正在讲话".equals(talkerName)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
    }

    /**
     * Builds the create-channel dialog from the shared dialog layout; without a network it only
     * shows a toast and returns.
     */
    private void showCreateChannelDialog() {
        if(!isNetworkAvailable()){
            Toast.makeText(this,"网络不可用",Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(TL_MainActivity.this);
        View inflatedLayout=this.getLayoutInflater().inflate(R.layout.dialog_create_channel_layout,null);
        EditText et= inflatedLayout.findViewById(R.id.channel_name_value);
        TextView nameView= inflatedLayout.findViewById(com.cymero.sdk.R.id.header_title);

        // 设置过滤器，丢弃含有不允许字符的输入
        et.setFilters(new InputFilter[]{new ChannelNameFilter()});
        nameView.setText("创建队伍名称");
        et.setHint("队伍");
        et.setHintTextColor(Color.parseColor("#999999"));
        builder.setView(inflatedLayout);
        et.setTextSize(16);
        builder.setPositiveButton(getString(R.string.setting_about_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty or whitespace-only name closes the dialog without any message.
                String name = et.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    if(!InputValidator.isValidName(name)) {
                        Toast.makeText(TL_MainActivity.this, "队伍名称必须只包含汉字，数字和字母，且长度为10位以内", Toast.LENGTH_SHORT).show();
                    }else {
                        // The progress bar stays visible until the create callback hides it,
                        // whether the call succeeds or fails.
                        showLoading(true);
                        // 创建并处理队伍的逻辑
                        TalkManager.getInstance().createChannelWithCallback(name, new TalkManager.CreateCallback() {
                            @Override
                            public void onResult(boolean success, int channelId, String message) {
                               showLoading(false);
                                if (success) {
                                   Toast.makeText(TL_MainActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
                                } else{
                                    // A channelId of -1 means the callback's own message is shown;
                                    // any other failure shows a generic retry message.
                                    if(channelId==-1) {
                                        Toast.makeText(TL_MainActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        Toast.makeText(TL_MainActivity.this, "创建失败，稍后重试", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.setting_about_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The keyboard request comes after show() and is delayed 250 ms so the dialog window
        // exists and the field can take focus when the soft input is requested.
        builder.show();

        // 延迟打开键盘
        et.requestFocus();
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et, 0);
            }
        }, 250); // 延迟时间为 250 毫秒
    }

    /**
     * 自定义输入过滤器，丢弃含有字母、标记、数字、标点、分隔符、格式字符、代理项和空白以外字符的输入
     */
    public class ChannelNameFilter implements InputFilter {

        /**
         * Matches any single character outside the allowed Unicode categories; symbol classes such
         * as math or currency signs (for example '+' or '$') are not in the list, so they count as
         * disallowed.
         */
        private Pattern pattern;
        public ChannelNameFilter() {
            // 匹配字母、标记、数字、标点、分隔符、格式字符、代理项和空白以外的字符
            pattern = Pattern.compile("[^\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{Cf}\\p{Cs}\\s]");
        }

        /**
         * The whole source chunk is tested, so one disallowed character in a paste drops the
         * entire pasted text; returning null keeps the input unchanged, and returning the empty
         * string discards it.
         */
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source == null) {
                return null;
            }
            String input = source.toString();
            if (pattern.matcher(input).find()) {
                // 含有不允许的字符,返回空字符串以丢弃该输入
                return "";
            } else {
                // 接受输入的字符
                return null;
            }
        }
    }

    /**
     * Joins by code through TalkManager; it does nothing for an empty code and only shows a toast
     * without a network.
     */
    private void joinChannelByCode(String code) {
        if(!isNetworkAvailable()){
            Toast.makeText(this,"网络不可用",Toast.LENGTH_SHORT).show();
            return;
        }
         if (!TextUtils.isEmpty(code)) {
                showLoading(true);
                // 加入队伍
                TalkManager.getInstance().joinChannelWithCallback(code, new TalkManager.JoinCallback() {
                    @Override
                    public void onResult(boolean success, String message,int cid) {
                        showLoading(false);
                        if(success) {
                           // Waits 500 ms before looking for the joined channel by cid in
                           // TalkManager's list, then switches to it only if it was found and a
                           // different channel is current; with no current channel no switch is
                           // made.
                           MainThreadPoster.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Channel targetChannel = null;
                                    boolean exists = false;
                                    ArrayList<Channel> sourceChannels = TalkManager.getInstance().getChannels();
                                    //0.5秒后查找是否存在该频道
                                    for (Channel channel : sourceChannels) {
                                         if (channel != null) {
                                             if (cid == channel.cid) {
                                                 exists = true;
                                                 targetChannel = channel;
                                                break;
                                            }
                                        }
                                    }
                                    //当前频道
                                    Channel current=TalkManager.getInstance().getCurrentChannel();
                                    if (exists&&current!=null&&current.cid!= targetChannel.cid) {
                                        //切换频道到加入的频道
                                        TalkManager.getInstance().switchSession(targetChannel);
                                    }
                                }
                            },500L);
                        }
                        else {
                            Toast.makeText(TL_MainActivity.this,message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
    }

    /**
     * 扫描二维码进入聊天组
     */
    private void handleQrCode(String qrCode) {
        if(TextUtils.isEmpty(qrCode)) {
            Toast.makeText(this,"二维码为空",Toast.LENGTH_SHORT).show();
            return;
        }
          if(!qrCode.startsWith("tl2k://"))
        {
            Toast.makeText(this,"二维码无效",Toast.LENGTH_SHORT).show();
            return;
         }
         //去除反馈回来的固定的字符串
         qrCode=qrCode.substring(7);
        //内容格式{d:队伍ID,g:创建者,a:队伍名,w:口令,"t":"qr_code_join_channel"(任务类型)}
         if(!TextUtils.isEmpty(qrCode)) {
             JSONObject jsonObject;
             try {
                 jsonObject = new JSONObject(qrCode);
                 String taskType = jsonObject.optString("t");
                 String channelName = jsonObject.optString("a");
                 String password = jsonObject.optString("w");
                 String creatorName = jsonObject.optString("g");
                 // optInt yields 0 when "d" is missing, so such a code is checked against cid 0 in
                 // showJoinConfirm.
                 int cid = jsonObject.optInt("d");
                 if (!TextUtils.isEmpty(taskType) && "qr_code_join_channel".equals(taskType)) {
                     // A payload with the right task type but an empty creator or code is dropped
                     // without any message, while malformed JSON shows the invalid-code toast.
                     if (!TextUtils.isEmpty(creatorName) && !TextUtils.isEmpty(password)) {
                         showJoinConfirm(creatorName, channelName, password, cid);
                     }
                 }
             } catch (JSONException e) {
                 Toast.makeText(this,"二维码无效",Toast.LENGTH_SHORT).show();
             }
         }
    }

    /**
     * 统一管理事件扩展
     */
    @Subscribe
    public void onEvents(EventMessage event) {

        // Dispatches on the numeric event code; the codes are matched as plain integers, so each
        // case is described only by what it does here.
        switch (event.what) {
            // Cases 0, 1, 4, 5 and 6 all show the initialising label and mark the user as not
            // logged in; case 6 also restarts the login check.
            case 0: {
                userStateView.setText("(初始化)");
                loggedIn = false;
            }
            break;

            case 5: {
                userStateView.setText("(初始化)");
                loggedIn = false;
            }
            break;

            case 6: {
                userStateView.setText("(初始化)");
                loggedIn = false;
                checkLoginState();
            }
            break;

            case 1: {
                userStateView.setText("(初始化)");
                loggedIn = false;
            }
            break;

            case 22:
                showLoading(false);
                break;

            case 4: {
                userStateView.setText("(初始化)");
                loggedIn = false;
            }
            break;

           case 2: {
               userStateView.setText("(离线)");
                loggedIn = false;
            }
            break;

            // Case 3 is the only place loggedIn becomes true: it hides the progress bar, shows the
            // nickname, re-evaluates the tip banner and closes any pending offline dialog.
            case 3:{
               showLoading(false);
               userStateView.setText("(在线)");
               loggedIn=true;
                userNameView.setText(UserProfile.getInstance().getNickName());
                checkTips();
               if(onlineDialog!=null&&onlineDialog.isShowing()){
                   onlineDialog.dismiss();
                   onlineDialog=null;
               }
            }
            break;

            // Case 7 rebuilds the list, and if a row tap requested a switch it now opens the
            // session screen.
            case 7: {
               showLoading(false);
               refreshChannelList();
               if(pendingSessionOpen) openSession();
            }
            break;

            case 8:
               userStateView.setText("(离线)");
                break;

            case 10: {
               vibrateIfNeeded();
            }
            break;

            case 16:{
               userNameView.setText(UserProfile.getInstance().getNickName());
            }
            break;

            case 17:
                Toast.makeText(this,(String) event.obj,Toast.LENGTH_LONG).show();
                break;

            // Cases 11, 31 and 32 only rebuild the channel list from TalkManager.
            case 11:
               adapter.refreshItems();
               break;

            case 23:{
                userNameView.setText(UserProfile.getInstance().getNickName());

                // Glide refuses to start a load for a destroyed activity, so the avatar load stops
                // once the activity is destroyed.
                if (TL_MainActivity.this.isDestroyed()) return;
                Glide.with(TL_MainActivity.this).load(UserProfile.getInstance().getAvatarThumb()).placeholder(R.drawable.baseline_account_circle_24).into(avatarView);
            }
            break;

            case 24:
               restartSession();
               break;

            case 28:{
                showLoading(false);
                Toast.makeText(TL_MainActivity.this,"日志上传成功",Toast.LENGTH_SHORT).show();
            }
            break;

            case 29: {
                showLoading(false);
                Toast.makeText(TL_MainActivity.this,"日志上传失败",Toast.LENGTH_SHORT).show();
            }
            break;

            // Case 30 only shows the progress bar; cases 22, 28 and 29 hide it.
            case 30: {
               showLoading(true);
                break;
            }

            case 31:
            case 32:
               adapter.refreshItems();
               break;

           case 36:
               handleSessionExpired();
               break;

            // Cases 38 and 48 carry a String in event.obj: a join code for joinChannelByCode and
            // raw QR text for handleQrCode.
            case 38: {
                joinChannelByCode((String) event.obj);
            }
            break;

            case 25:
               locationHelper.startUpdates();
                break;

            case 41:
               logoutAndRestart();
               break;

            case 43:
              showKickedDialog();
              break;

            case 47:{
               userNameView.setText(UserProfile.getInstance().getNickName());
            }
            break;

            case 48: {
                handleQrCode((String) event.obj);
            }
            break;

        }

    }

    //处理登录会话过期
    private void handleSessionExpired()
    {
        // Stored credentials are cleared before the login screen opens, so a later checkLoginState
        // sends the user to login again instead of retrying the automatic login.
        UserProfile.getInstance().clear();
        TalkManager.getInstance().kickOut();
        //刷新数据
        refreshChannelList();
        userStateView.setText("");
        sessionNameView.setText("");
        Toast.makeText(CrashReport.getContext(),"用户登录已过期",Toast.LENGTH_SHORT).show();
        // The login screen opens 1 s later, on the UI thread because the task is posted to a view,
        // which leaves the expiry toast time to show.
        userStateView.postDelayed(new Runnable() {
            @Override
            public void run() {
                openLogin();
            }
        },1000);
     }

    //处理点击的事件
    private void onCreateClick(View view)
    {
        showCreateChannelDialog();
    }

    private void onTipsDismiss(View view)
    {
        dismissTips();
    }

    private void onTipsOpenSettings(View view)
    {
        openPermissionSettings();
    }

    /**
     * Hides the banner and stores "1" under the key for the tip being shown, so checkTips will not
     * show that tip again.
     */
    private void dismissTips()
    {
        if(tipsView.getVisibility()==View.VISIBLE) tipsView.setVisibility(View.GONE);
        if(tipType==2)
        {
           SettingsStore.getInstance().setValue("1","save_elect_show");
        }
        else if(tipType==1){

            SettingsStore.getInstance().setValue("1","notice_show");
        }
    }

    /**
     * Both branches use the app notification settings action; from API 26 the package goes in
     * EXTRA_APP_PACKAGE, and earlier versions get the "app_package" and "app_uid" extras instead.
     */
    private void openPermissionSettings()
    {
        if(tipType==1){
            Intent intent=new Intent();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName());
            }
            else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package",getPackageName());
                intent.putExtra("app_uid",getApplicationInfo().uid);
            }
            // Launched for a result so onSettingsResult can re-run checkTips when the user
            // returns.
            settingsLauncher.launch(intent);
        }
        else if(tipType==2)
        {
            Intent intent=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.fromParts("package",getPackageName(),null));
            settingsLauncher.launch(intent);
        }
    }
    /**
     * All three launchers are registered in field initialisers, because registerForActivityResult
     * must be called before the activity is started.
     */
    private final  ActivityResultLauncher settingsLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onSettingsResult);
    private final  ActivityResultLauncher permissionLauncher=registerForActivityResult(new ActivityResultContracts.RequestPermission(),this::onCameraPermissionResult);
    private final  ActivityResultLauncher scanLauncher=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),this::onScanResult);

    /**
     * Only an OK result is parsed; an OK result with null contents shows a "cancel" toast, and any
     * other result code is ignored.
     */
    private void onScanResult(ActivityResult result)
    {
        if(result!=null&&result.getResultCode()==RESULT_OK)
        {
            ScanIntentResult scanResult= ScanIntentResult.parseActivityResult(result.getResultCode(),result.getData());
            if (scanResult.getContents()==null) {
                Toast.makeText(CrashReport.getContext(),"取消",Toast.LENGTH_LONG).show();
            } else {
                handleQrCode(scanResult.getContents());
            }
        }
    }

    private void onSettingsResult(ActivityResult result)
    {
        checkTips();
    }

    /**
     * Scans when the camera permission is granted; otherwise offers the app's system settings
     * page.
     */
    private void onCameraPermissionResult(Boolean granted)
    {
        if(granted)
        {
           startScan();
        }
        else{
            showCameraPermissionDialog();
        }
    }

    private void unregisterPttReceiver()
    {
        unregisterReceiver(pttKeyReceiver);
    }

    private void refreshChannelList()
    {
        adapter.refreshItems();
    }

    private boolean hasCameraPermission() {
        return hasPermission(this, Manifest.permission.CAMERA);
    }

    /**
     * Row kinds come from ChannelListItem.type: 0 and 2 are the current and recent header rows,
     * and 1 and 3 are the current channel and other channels.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        private final int headerType = 0;
        private final int itemType = 1;
       @Override
        public int getItemViewType(int position) {
            // 根据数据项的类型返回不同的类型标识
            ChannelListItem channelItem = (ChannelListItem) channelItems.get(position);
            if (channelItem.type == 0 ||
                    channelItem.type == 2
            ) {
                return headerType;
            } else {

                return itemType;
            }
        }

        // 创建 ViewHolder 对象
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView;
            if (getItemViewType(viewType) == headerType) {
                // 加载头部布局文件
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_channel_header, parent, false);
            } else {
                // 加载队伍布局文件
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_channel_item, parent, false);
            }

            // 创建 ViewHolder 实例
         return new ItemViewHolder(itemView);
        }

        // 绑定数据到 ViewHolder
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
             bindItem(((ItemViewHolder)holder),position);
        }

        /**
         * Rebuilds every row from TalkManager. The current channel becomes a type 1 item and all
         * others become type 3 items; the inserts at index 0 then give the order current header,
         * current item, recent header, others. Example: channels 3, 5 and 7 with 5 current give
         * five rows: current header, 5, recent header, 3, 7.
         */
        public void refreshItems() {

            if(channelItems.size()>0) channelItems.clear();
            if(sourceChannels.size()>0) sourceChannels.clear();

            Channel current=TalkManager.getInstance().getCurrentChannel();
            ArrayList<Channel> all = TalkManager.getInstance().getChannels();
            sourceChannels.addAll(all);
            ArrayList<ChannelListItem> others = new ArrayList<>();
            ChannelListItem currentItem=null;
            if (all != null && all.size() > 0) {
                for (Channel channel : all) {
                    //更新当前频道
                    if (channel != null && current != null && current.cid == channel.cid) {
                        ChannelListItem currentChannelItem = new ChannelListItem();
                        currentChannelItem.channel = channel;
                        currentChannelItem.type = 1;
                        currentItem=currentChannelItem;
                    } else {
                        //放到最近队伍里
                        ChannelListItem otherItem = new ChannelListItem();
                        otherItem.channel = channel;
                        otherItem.type = 3;
                        others.add(otherItem);
                    }
                }
            } else {
                sessionNameView.setText("");
            }

            // 当前队伍标题
            ChannelListItem currentHeaderItem = new ChannelListItem();
            currentHeaderItem.type = 0;
            currentHeaderItem.title = "当前队伍";

            ChannelListItem recentHeaderItem=new ChannelListItem();
            recentHeaderItem.type=2;
            recentHeaderItem.title="最近队伍";

            if(!others.isEmpty()) {
                // 添加其他队伍
                channelItems.addAll(others);
               //添加最近群标题
                channelItems.add(0,recentHeaderItem);
            }
            if(currentItem!=null) {


                // 添加当前队伍
                channelItems.add(0, currentItem);
                //添加当前队伍标题
                channelItems.add(0, currentHeaderItem);
            }

            // The whole list is redrawn, because rows are rebuilt rather than updated in place.
            notifyDataSetChanged();
            if(current==null) {

                sessionNameView.setText("");
            }
            else {

                sessionNameView.setText("当前所在队伍："+current.name);
            }

            // The empty view shows only when there is neither a current nor any other channel.
            if(channelItems.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
            }
            else{
                noDataView.setVisibility(View.GONE);
            }

        }

        /**
         * Header rows only get their title; channel rows get name, online marker, counts, a
         * coloured initials badge and a click handler.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            //绑定数据
            int viewType=getItemViewType(position);
            if(viewType==headerType){
                ChannelListItem channelItem = getItem(position);
                if(channelItem!=null)
                 holder.headerText.setText(channelItem.title);
            }
            else {
                ChannelListItem channelItem = getItem(position);
                if(channelItem!=null) {
                    Channel channel = channelItem.channel;
                    if(channel!=null) {
                        holder.channelName.setText(channel.name);

                        // The online marker shows only on the row whose cid equals TalkManager's
                        // session id.
                        if (channel.cid != TalkManager.getInstance().getSessionId()) {
                            holder.onlineIcon.setVisibility(View.GONE);
                        } else {
                            holder.onlineIcon.setVisibility(View.VISIBLE);
                        }

                        int members = channel.memberCount;
                        int online = channel.presenceCount;
                        holder.onlineMembers.setText("" + online);

                        // A member count of 0 is shown as 1.
                        if (members == 0)// 默认1人
                        {
                            holder.membersCount.setText("1");
                        } else {
                            holder.membersCount.setText("" + members);
                        }

                        if (channel.type == 2)// dialog
                        {
                            holder.typeIcon.setImageResource(R.drawable.dialog_type);
                        } else// channel
                        {
                            holder.typeIcon.setImageResource(R.drawable.channel_type);
                        }


                        holder.typeIcon.setVisibility(View.GONE);

                        //绘制背景颜色
                        GradientDrawable drawable=(GradientDrawable)holder.avatarText.getBackground().mutate();
                        // The badge colour comes from TalkManager per cid, so a channel keeps the
                        // same colour across rebuilds.
                        drawable.setColor(TalkManager.getInstance().getChannelColor(channel.cid));
                        holder.avatarText.setBackground(drawable);

                        //绘制名称
                        if(!TextUtils.isEmpty(channel.name)) {
                            String initials = "";
                            // The badge uses the first two characters, upper-cased, when the
                            // trimmed name is longer than two, otherwise the first. Example:
                            // "alpha team" gives "AL", and "ab" gives "A".
                            if (channel.name.trim().length() > 2) {
                                initials = channel.name.trim().substring(0, 2).toUpperCase();
                                holder.avatarText.setText(initials);
                            } else {
                                initials = channel.name.trim().substring(0, 1).toUpperCase();
                                holder.avatarText.setText(initials);
                            }
                        }

                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While offline a tap only shows the offline dialog, and only if
                                // one is not already showing.
                                if (!loggedIn) {
                                    if (onlineDialog != null && onlineDialog.isShowing()) return;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TL_MainActivity.this);
                                    builder.setMessage("用户处于离线状态");
                                    builder.setPositiveButton("知道了", (dialog, which) -> {
                                        dialog.cancel();
                                    });
                                    onlineDialog = builder.create();
                                    onlineDialog.show();
                                } else {
                                    // A tap on another channel starts a switch and lets the
                                    // list-rebuild event open the session; a tap on the active
                                    // channel opens it at once.
                                    if (channel.cid != TalkManager.getInstance().getSessionId()) {
                                        showLoading(true);
                                        pendingSessionOpen = true;
                                        TalkManager.getInstance().switchSession(channel);
                                    } else
                                        //打开会话界面
                                        openSession();
                                }
                            }
                        });
                    }
                }
            }
        }


        /**
         * 获取特定位置的数据模型
         *
         * @param position 数据位置
         * @return 数据模型
         */
        private ChannelListItem getItem(int position) {
            return (ChannelListItem) channelItems.get(position);
        }

        @Override
        public int getItemCount() {
            return channelItems.size();
        }

        /**
         * One holder type serves both layouts, so on a header row the channel fields resolve to
         * null and on a channel row headerText does; bindItem uses only the fields that match the
         * row type.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            private final RelativeLayout itemLayout;
            private final TextView channelName;
            private final ImageView onlineIcon;
            private final TextView membersCount;
            private final TextView onlineMembers;
            private final ImageView typeIcon;
            private final TextView avatarText;
           private final TextView headerText;

           private ItemViewHolder(View item) {
                super(item);
                itemLayout = item.findViewById(R.id.item_view);
                channelName = item.findViewById(R.id.channel_name);
                onlineIcon = item.findViewById(R.id.online_view);
                membersCount = item.findViewById(R.id.channel_members);
                onlineMembers = item.findViewById(R.id.channel_online_members);
                typeIcon = item.findViewById(R.id.channel_type);
                avatarText = item.findViewById(R.id.channel_image);
                headerText = item.findViewById(R.id.channel_header);
            }

        }
    }

    /**
     * Does nothing before onInit has found the progress bar.
     */
    private void showLoading(boolean show)
    {
        if(progressBar==null) return;
        if(show){
         progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
    }

    // 有登录信息但没有网络
    private void showOfflineMessage() {
        userStateView.setText("(离线)");
        Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
    }

        /**
     * 处理离开当前会话逻辑
     */
    private void restartSession()
    {
        logoutAndRestart();
    }

    /**
     * Starts the QR scanner with the app's own capture activity, camera 0, a beep and an unlocked
     * orientation; the result arrives in onScanResult.
     */
    private void startScan() {
        ScanOptions options = new ScanOptions();
        options.setCaptureActivity(TL_ScanActivity.class);
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("请将二维码对准扫描框");
        options.setCameraId(0);
        options.setBeepEnabled(true);
        options.setBarcodeImageEnabled(true);
        options.setOrientationLocked(false);
        scanLauncher.launch(new ScanContract().createIntent(CrashReport.getContext(),options));
    }
    /**
     * Hides the progress bar before leaving, so it is not still visible on return.
     */
    private void openLogin() {
        showLoading(false);
        startActivity(new Intent(this,TL_LoginActivity.class));
        loginLaunched=true;
   }

   /**
    * The profile is cleared and TalkManager logged out through ThreadDispatcher with a null thread
    * name; the view updates are then dispatched to the thread named by mainThreadName.
    */
   private void logoutAndRestart() {
    showLoading(true);
       ThreadDispatcher.runOn(null, new Runnable() {
           @Override
           public void run() {
               UserProfile.getInstance().clear();
               TalkManager.getInstance().logout();
               ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), new Runnable() {
                   @Override
                   public void run() {
                       //刷新队伍列表
                       refreshChannelList();
                       userStateView.setText("");
                       sessionNameView.setText("");
                       // The login screen opens 2 s after the list and labels are cleared, and
                       // only then is the progress bar hidden.
                       userStateView.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               showLoading(false);
                               openLogin();
                           }
                       }, 2000);
                   }
               });
           }
       });
   }

   /**
    * Clearing pendingSessionOpen stops a later list-rebuild event from opening the session a
    * second time.
    */
   private void openSession()
    {
       startActivity(new Intent(this,TL_SessionActivity.class));
       pendingSessionOpen=false;
    }

    private void openSettings(){
        startActivity(new Intent(this,TL_SettingsActivity.class));
    }
    
    private void registerPttReceiver()
    {
        // IntentFilter action matching is exact and case-sensitive, so every spelling of the
        // key-down and key-up broadcasts is listed separately.
        IntentFilter filter = new IntentFilter();
        // ptt_down 相关
        filter.addAction("android.intent.action.B_KEY_DOWN");
        filter.addAction("android.intent.action.B_KEY_UP");
        filter.addAction("com.android.intent.ptt.down");
        filter.addAction("android.intent.action.PTT.DOWN");
        filter.addAction("android.intent.action.ptt.DOWN");
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("com.ptt.key.down");
        filter.addAction("com.hebs.action.ACTION_START_PTT");
        filter.addAction("android.intent.action.ptt.down");
        filter.addAction("com.zello.ptt.down");

        // ptt_up 相关
        filter.addAction("com.android.intent.ptt.up");
        filter.addAction("android.intent.action.PTT.UP");
        filter.addAction("android.intent.action.ptt.UP");
        filter.addAction("android.intent.action.PTT.up");
        filter.addAction("com.ptt.key.up");
        filter.addAction("com.hebs.action.ACTION_STOP_PTT");
        filter.addAction("android.intent.action.ptt.up");
        filter.addAction("com.zello.ptt.up");
        // Registered as exported because these key broadcasts are sent from outside the app;
        // onDestroy unregisters this instance.
        pttKeyReceiver = new PttKeyReceiver();
        // 使用 ContextCompat.registerReceiver 进行注册
        ContextCompat.registerReceiver(this, pttKeyReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * TalkManager is initialised with the application context and an Intent targeting this
     * activity before the nickname and avatar are shown.
     */
    private void loadUserInfo()
    {
        //更新用户信息,传递激活页面对象
        TalkManager.getInstance().init(getApplicationContext() ,new Intent(this,TL_MainActivity.class));
        userNameView.setText(UserProfile.getInstance().getNickName());

        if (this.isDestroyed()) return;
        Glide.with(this).load(UserProfile.getInstance().getAvatarThumb()).placeholder(R.drawable.baseline_account_circle_24).into(avatarView);
    }

    private void scanOrRequestPermission() {
        if(!hasCameraPermission()) {
            requestCameraPermission();
        }
        else{
            startScan();
        }
    }

    private void requestCameraPermission() {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }

    /**
     * This dialog uses the framework AlertDialog, not the AndroidX one used elsewhere, and the
     * field accepts only digits.
     */
    private void showJoinChannelDialog() {
        // 使用 AlertDialog 来显示输入框
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TL_MainActivity.this);
        View inflatedLayout = getLayoutInflater().inflate(R.layout.dialog_create_channel_layout, null);
        EditText et = inflatedLayout.findViewById(R.id.channel_name_value);
        //限制只能输入纯数字忽略联想键盘
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView nameView = inflatedLayout.findViewById(com.cymero.sdk.R.id.header_title);

        nameView.setText("加入队伍口令");
        et.setHint("口令");
        et.setHintTextColor(Color.parseColor("#999999"));
        builder.setView(inflatedLayout);
        et.setTextSize(16);

        // 获取剪贴板服务
        ClipboardManager clipboard = (ClipboardManager) TL_MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard!=null) {
            // 检查剪贴板是否包含数据
            if (clipboard.hasPrimaryClip()) {
                // 获取剪贴板中的数据
                ClipData clip = clipboard.getPrimaryClip();
                // The first clipboard item pre-fills the field only when its text is exactly 6
                // characters long.
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item clipboardItem = clip.getItemAt(0);
                    // 获取剪贴板项中的文本
                    CharSequence pasteText = clipboardItem.coerceToText(TL_MainActivity.this);
                    // 这里处理获取到的文本
                    if (!TextUtils.isEmpty(pasteText)) {
                        // 6位文本作为口令填入
                        if (pasteText.length() == 6) et.setText(pasteText);
                    }
                }
            }
        }

        builder.setPositiveButton(getString(R.string.setting_about_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String channelCode = et.getText().toString().trim();
                if (!TextUtils.isEmpty(channelCode)) {
                    joinChannelByCode(channelCode);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.setting_about_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The neutral button asks for the camera permission if needed and then scans.
        builder.setNeutralButton("扫一扫", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              scanOrRequestPermission();
            }
        });

        builder.show();
        // 延迟打开键盘
        et.requestFocus();
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(et, 0);
            }
        }, 250); // 延迟时间为 250 毫秒
    }

    /**
     * The channel name is emphasised in the prompt, and confirming joins with the code only if
     * TalkManager does not already hold that cid.
     */
    private void showJoinConfirm(String creatorName,String channelName,String password,int cid)
    {
        String message = "确定加入由" + creatorName + "创建的" + channelName + "口令队伍吗？";
        SpannableString spannableString = new SpannableString(message);
        // The prompt starts with a 5-character lead-in and then the creator, followed by a
        // 3-character suffix, so the name starts at 8 plus the creator's length. Example: creator
        // "Ann" and channel "Hike" give a bold span from 11 to 15.
        int startNumIndex = 8 + creatorName.length();
        int endNumIndex = 8 + creatorName.length() + channelName.length();
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startNumIndex, endNumIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 加粗
        // The size span uses 22 dp, because the second argument marks the size as
        // device-independent.
        spannableString.setSpan(new AbsoluteSizeSpan(22, true), startNumIndex, endNumIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 增大字体大小
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), startNumIndex, endNumIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置颜色

        AlertDialog.Builder builder = new AlertDialog.Builder(TL_MainActivity.this);
        builder.setTitle("加入口令队伍");
        builder.setMessage(spannableString);
        builder.setPositiveButton(getResources().getString(R.string.setting_channel_dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!TalkManager.getInstance().containsChannel(cid))
                   joinChannelByCode(password);
                else {
                  Toast.makeText(TL_MainActivity.this,"队伍已存在，无须重复加入",Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.setting_channel_dialog_cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The dialog's only button ends the whole process, the same way a double back press does.
     */
    private void showKickedDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("当前帐号已在其他设备上登录");

        builder.setPositiveButton("退出应用", (dialog, which) -> {
            //退出应用
            onExitConfirm(dialog,which);
        });

        builder.create().show();
    }

    private void showCameraPermissionDialog()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("没有相机权限");
        builder.setMessage("请在设置中打开途聆的相机权限");

        builder.setPositiveButton("确定",(dialog, which) -> {
            openAppSettings(dialog,which);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            onCancelClick(dialog,which);
        });

        builder.show();
    }

    /**
     * Static because it uses no activity state; TalkManager is shut down before the process ends.
     */
    private static void onExitConfirm(DialogInterface dialog, int which)
    {
        TalkManager.getInstance().shutdown();
        System.exit(0);
        //杀死当前程序
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens the system details page for this package, where the camera permission can be granted
     * by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which)
    {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private static void onCancelClick(DialogInterface dialog,int which)
    {
        dialog.dismiss();
    }
}

package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import app.core.TalkManager;
import app.core.UserProfile;

/**
 * Hardware PTT keys of handsets and headsets, registered by TL_MainActivity for their broadcasts:
 * a press talks, a release ends the talk; in single-trigger mode each press starts or ends a talk.
 */
public class PttKeyReceiver extends BroadcastReceiver {

    private static final List<String> DOWN = Arrays.asList(
            "android.intent.action.B_KEY_DOWN", "com.android.intent.ptt.down", "android.intent.action.PTT.DOWN",
            "android.intent.action.ptt.DOWN", "android.intent.action.PTT.down", "com.ptt.key.down",
            "com.hebs.action.ACTION_START_PTT", "android.intent.action.ptt.down", "com.zello.ptt.down");
    private static final List<String> UP = Arrays.asList(
            "android.intent.action.B_KEY_UP", "com.android.intent.ptt.up", "android.intent.action.PTT.UP",
            "android.intent.action.ptt.UP", "android.intent.action.PTT.up", "com.ptt.key.up",
            "com.hebs.action.ACTION_STOP_PTT", "android.intent.action.ptt.up", "com.zello.ptt.up");

    private boolean talking;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean down = DOWN.contains(intent.getAction());
        if (!down && !UP.contains(intent.getAction())) return;
        if (UserProfile.getInstance().isSingleTriggerOpen()) {
            if (!down) return;
            down = !talking;
        }
        talking = down;
        if (down) TalkManager.getInstance().requestTalk2();
        else TalkManager.getInstance().releaseTalk2();
    }
}

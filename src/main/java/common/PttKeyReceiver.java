package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import app.core.TalkManager;
import app.core.UserProfile;

/**
 * Hardware PTT keys of handsets and headsets, registered by TL_MainActivity for their broadcasts:
 * a press talks, a release ends the talk; in single-trigger mode each press starts or ends a talk.
 */
public class PttKeyReceiver extends BroadcastReceiver {

    private boolean talking;

    @Override
    public void onReceive(Context context, Intent intent) {
        // TL_MainActivity's filter lets in the keys' actions only; a press ends in "down" or "start_ptt"
        String action = intent.getAction().toLowerCase(Locale.ROOT);
        boolean down = action.endsWith("down") || action.endsWith("start_ptt");
        if (UserProfile.getInstance().isSingleTriggerOpen()) {
            if (!down) return;
            down = !talking;
        }
        talking = down;
        if (down) TalkManager.getInstance().requestTalk();
        else TalkManager.getInstance().releaseTalk();
    }
}

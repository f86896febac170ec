package testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrovo.activity.TL_LauncherActivity;
import com.dalrovo.activity.TL_LoginActivity;
import com.dalrovo.activity.TL_MainActivity;
import com.dalrovo.tourling_for_work.R;

import app.core.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens as the app reaches them: each screen an activity starts is opened from the intent it
 * sent. Activities opened here are let go of EventBus by done(), as a finished test leaves them.
 */
public final class Screens {
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens the screen of the expected class that the app started (last, awaited), dropping the other starts. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Backend.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && expected.getName().equals(i.getComponent().getClassName())) intent = i;
        }
        assertNotNull(expected.getSimpleName() + " not started", intent);
        return open(expected, intent);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /** The screen recreated as a configuration change (e.g. night mode) does; returns the new instance. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T a) {
        for (ActivityController<?> c : opened) {
            if (c.get() == a) {
                c.recreate();
                idle();
                return (T) c.get();
            }
        }
        throw new AssertionError("not opened here: " + a);
    }

    /** The app from its launcher (privacy already agreed to), to the home screen. */
    public static TL_MainActivity launch() throws Exception {
        Backend.host();
        RuntimeEnvironment.getApplication().getSharedPreferences("evnelix_perfs", 0).edit().putBoolean("privacy_show", true).commit();
        Activity splash = open(TL_LauncherActivity.class, null);
        wait(2);
        return next(splash, TL_MainActivity.class);
    }

    /** Launches the app and logs in on the login screen it opens; the phone is registered first. */
    public static TL_MainActivity loggedIn(String phone, String nick) throws Exception {
        Backend.signUp(phone, "secret88", nick);
        UserProfile.getInstance().clear(); // no account stored from an earlier test
        TL_MainActivity main = launch();
        TL_LoginActivity login = next(main, TL_LoginActivity.class);
        type(login, R.id.user_account, phone);
        type(login, R.id.user_pass, "secret88");
        click(login, R.id.logo_checkbox);
        click(login, R.id.loginButton);
        Backend.await(() -> "(在线)".equals(text(main, R.id.user_state)));
        return main;
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    public static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        View b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    /** The row at position of a list on screen. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets go of the screens of a finished test (their onDestroy is not run: the home screen's exits). */
    public static void done() {
        for (ActivityController<?> c : opened) {
            if (EventBus.getDefault().isRegistered(c.get())) EventBus.getDefault().unregister(c.get());
        }
        opened.clear();
    }
}

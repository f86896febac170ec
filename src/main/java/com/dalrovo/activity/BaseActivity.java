/*
 * Gives every screen of the app a common setup: a subclass supplies its layout id and, optionally,
 * a toolbar id, a title and an event-bus flag, and onCreate inflates, colours and wires the screen
 * before running the onInit and then the onReady hooks. Each instance is kept in ActivityStack
 * from onCreate until onDestroy and starts NetworkMonitor with itself as the listener, whose
 * messages it writes to FileLogger. The activity_main layout is treated specially: it gets no back
 * arrow, and destroying it stops monitoring and clears notifications. Keyboard, permission and dp
 * helpers are shared with subclasses.
 */
package com.dalrovo.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalrovo.tourling_for_work.R;

import app.core.ActivityStack;
import app.core.FileLogger;
import app.core.NetworkMonitor;
import app.core.ThreadDispatcher;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity implements NetworkMonitor.ConnectivityListener {

    /**
     * CONFIGURATION
     */

    // the content layout id
    protected abstract int getLayoutId();

    // get the title text for toolbar
    protected String getTitleText() { return ""; }

    // get the id for the toolbar for the `setSupportActionBar(toolbar);`
    // Use `return 0` if you don't want there to be a toolbar for this activity
    protected int getToolbarId() { return 0; }

    // override if this activity should register event bus
    protected boolean shouldRegisterEventBus() { return false; }


    /**
     * INHERITED METHODS
     */

    protected void onStart2() {}

    // fired when toolbar navigation button is clicked
    protected void onNavigationClick() {}

    // called near the end of onCreate, after the base setup
    protected void onReady() {}


    /**
     * NETWORK
     */

    protected boolean isNetworkAvailable() {
        // Asks the shared NetworkMonitor instance, the same one that onCreate starts with this
        // activity as its listener.
        return NetworkMonitor.getInstance().isNetworkAvailable();
    }


    /**
     * PERMISSION
     */

    protected boolean hasPermission(Activity activity, String perm) {
        // Checks the Activity passed in, not necessarily this one, so a helper can test
        // permissions for another screen.
        return ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * DPI
     */

    protected int dpToPx(float dp) {
        // Adds 0.5 before truncating so the result rounds half up: 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, which becomes 5 px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }


    /**
     * TOOLBAR
     */

    private void setupToolbar() {
        // An id of 0 means the subclass wants no toolbar; a non-zero id missing from the layout is
        // also skipped, so the toolbar field stays null in both cases.
        if (getToolbarId() == 0) return;

        this.toolbar = findViewById(getToolbarId());
        if (toolbar == null) return;

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getTitleText());
        this.toolbar.setTitleTextColor(getResources().getColor(com.cymero.sdk.R.color.white));

        // remove navigation arrow on main page
        if (getLayoutId() == R.layout.activity_main) {
            // The main screen is the root of navigation, so it shows no navigation icon at all.
            this.toolbar.setNavigationIcon(null);
        } else {
            this.toolbar.setNavigationIcon(R.drawable.back);
        }

        // Clicks go to the onNavigationClick hook, which does nothing unless a subclass overrides
        // it, so the back arrow has no effect by default.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick();
            }
        });
    }


    /**
     * WINDOW COLORS
     */

    private void setupWindowColors() {
        // Runs before setContentView in onCreate; the status bar uses the app's main colour and
        // the navigation bar white.
        getWindow().setStatusBarColor(getResources().getColor(R.color.main_color));
        getWindow().setNavigationBarColor(getResources().getColor(com.cymero.sdk.R.color.white));
    }


    /**
     * KEYBOARD
     */

    private void hideSoftKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View cf = getCurrentFocus();
        // With no focused view there is nothing to read a token from, so a new View created here
        // keeps getWindowToken from being called on null.
        if (cf == null) cf = new View(this);
        inputMethodManager.hideSoftInputFromWindow(cf.getWindowToken(), 0);
    }

    /**
     * Hands hideSoftKeyboard to ThreadDispatcher.runOn under the main thread's name, so callers
     * need not be on that thread themselves.
     */
    public void hideKeyboardAsync() {
        ThreadDispatcher.runOn(ThreadDispatcher.mainThreadName(), () -> hideSoftKeyboard());
    }

    /**
     * Static, so it uses the application instance's InputMethodManager rather than this
     * activity's.
     */
    private static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) TL_MainApplication.getInstance().getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }


    /**
     * CYCLE
     */

    protected void onInit(Bundle savedInstanceState) {}

    /**
     * The order matters: the layout must be inflated before setupToolbar can find the toolbar, and
     * onInit runs after the toolbar exists but before event-bus registration and onReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindowColors();
        setContentView(getLayoutId());

        // Paired with the remove in onDestroy, so ActivityStack holds this activity only while it
        // is alive.
        ActivityStack.getInstance().add(this);

        setupToolbar();
        onInit(savedInstanceState);

        // lock portrait except on the privacy page
        if (getLayoutId() != R.layout.activity_privacy)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The isRegistered check keeps a second register call from being made, which EventBus
        // rejects for a subscriber that is already registered.
        if (shouldRegisterEventBus()) {
            if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        }

        // This activity is passed as the listener, so onResult below receives the connectivity
        // reports.
        NetworkMonitor.getInstance().startMonitoring(this);

        onReady();

        // Runs last, after the subclass hooks, so its padding and background are applied to the
        // fully set-up decor view.
        setupEdgeToEdge();
    }

    @Override
    protected void onDestroy() {
        // Uses the same flag as onCreate, so only activities that registered try to unregister.
        if (shouldRegisterEventBus()) {
            if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        }

        // Only the main screen's destruction stops NetworkMonitor and cancels every notification
        // the app has posted; other screens leave both running.
        if (getLayoutId() == R.layout.activity_main) {
            NetworkMonitor.getInstance().stopMonitoring();

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        // Removed before super.onDestroy so ActivityStack no longer lists an activity that is
        // being torn down.
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }


    /**
     * KEYBOARD
     */

    public void showKeyboard(View view) {
        view.requestFocus();
        // Focus is requested at once, but the IME call is posted with a 250 ms delay on the view's
        // queue.
        view.postDelayed(() -> BaseActivity.showSoftKeyboard(view), 250L);
    }


    /**
     * Set only by setupToolbar; stays null when the layout has no toolbar or getToolbarId returns
     * 0.
     */
    private Toolbar toolbar;


    /**
     * NETWORK MONITOR
     */

    @Override
    public void onResult(boolean connected, String message) {
        // Every report is logged at INFO level with its message, whether connected is true or
        // false.
        FileLogger.getInstance(this).log("INFO", message);
    }


    /**
     * EDGE TO EDGE
     */

    private void setupEdgeToEdge() {
        // Edge-to-edge handling applies only from API 35 on; older devices keep the default window
        // insets.
        if (Build.VERSION.SDK_INT < 35) return;

        // The decor background shows through where the padding below leaves room for the system
        // bars, so those strips take the main colour.
        getWindow().getDecorView().setBackgroundColor(getColor(R.color.main_color));

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                new OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                        // Pads only top and bottom: with a 24 px status bar and a 48 px navigation
                        // bar the decor view gets padding (0, 24, 0, 48), while left and right
                        // stay 0.
                        view.setPadding(0, statusInsets.top, 0, navInsets.bottom);
                        // Returns the insets unconsumed, so child views are still passed the same
                        // insets.
                        return insets;
                    }
                });
    }

}

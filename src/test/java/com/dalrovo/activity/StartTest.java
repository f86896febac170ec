/*
 * Walks the first start from the launcher screen to the privacy screen, then checks each of its
 * two buttons. privacy() hosts the backend and opens the launcher. It lets Screens.wait pass the
 * launcher's delay and returns the privacy activity the launcher started. The second launcher run
 * in the agree test goes straight to the home screen, so consent must persist between launches
 * within one test.
 */
package com.dalrovo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrovo.tourling_for_work.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Backend;
import testing.Screens;

/** First start: splash, privacy (agree or cancel), home; a second start skips the privacy screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Screens.done();
    }

    private TL_PrivacyActivity privacy() throws Exception {
        Backend.host();
        TL_LauncherActivity splash = Screens.open(TL_LauncherActivity.class, null);
        Screens.wait(2);
        return Screens.next(splash, TL_PrivacyActivity.class);
    }

    @Test
    public void agreeingLeadsHomeAndTheNextStartSkipsPrivacy() throws Exception {
        TL_PrivacyActivity privacy = privacy();
        // The privacy text comes from a page bundled in the app's assets.
        assertEquals("file:///android_asset/tl_privacy.html", shadowOf((android.webkit.WebView) privacy.findViewById(R.id.privacy_web)).getLastLoadedUrl());
        Screens.click(privacy, R.id.privacy_agree);
        assertTrue(privacy.isFinishing());
        Screens.next(privacy, TL_MainActivity.class);

        TL_LauncherActivity again = Screens.open(TL_LauncherActivity.class, null);
        Screens.wait(2);
        Screens.next(again, TL_MainActivity.class);
    }

    @Test
    public void cancelGoesHome() throws Exception {
        TL_PrivacyActivity privacy = privacy();
        Screens.click(privacy, R.id.privacy_cancel);
        Intent home = shadowOf(privacy).getNextStartedActivity();
        // Cancel leaves the app for the device's home screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}

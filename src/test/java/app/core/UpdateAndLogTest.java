package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;
import testing.Backend;
import testing.Screens;

/** Version check with APK download, and log upload, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndLogTest {

    @Test
    public void checksVersionAndOffersTheDownloadedUpdate() throws Exception {
        StandInServer s = Backend.start();
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new UpdateChecker(true, a);
        Backend.await(() -> "当前已经是最新版本".equals(Screens.toast()));

        s.publishRelease(2, "1.1", "fixes", new byte[] {9, 8, 7});
        new UpdateChecker(false, a);
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("fixes"));
        File apk = new File(CacheDirs.getCacheDirectory(), "evnelix_android_2.apk");
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void uploadsTheLog() throws Exception {
        StandInServer s = Backend.start();
        UserProfile.getInstance().setCredentials("tl10001", "888888", "TL2000");
        FileLogger logger = FileLogger.getInstance(RuntimeEnvironment.getApplication());
        logger.info("hello log");
        AtomicBoolean done = new AtomicBoolean();
        logger.upload(new FileLogger.UploadCallback() {
            public void onSuccess() { done.set(true); }
            public void onFailure(String error) { }
        });
        Backend.await(done::get);
        assertTrue(new String(s.lastLogUpload()).contains("[INFO] hello log"));
        assertEquals("tl10001", s.lastLogFields().get("Account"));
    }
}

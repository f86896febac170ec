/*
 * Drives UpdateChecker and FileLogger against the server that Backend.start runs, with Robolectric
 * activities as their hosts. The update test publishes a release and then destroys the host
 * activity mid-download; it asserts the APK lands in the cache and that only a later check with a
 * live activity shows the dialog. HttpUtil.downloadToFile is fed raw HTTP replies from a one-shot
 * socket server, so a truncated body and an unwritable target can both be checked. The log test
 * uploads one line and reads it back from the server along with the account field.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
        // The checker built with true reports "already the latest version" as a toast when the
        // server has no newer release.
        new UpdateChecker(true, a);
        Backend.await(() -> "当前已经是最新版本".equals(Screens.toast()));

        // Version code 2, name "1.1", release notes "fixes" and a three-byte APK; the cached file
        // below is named after the version code 2.
        s.publishRelease(2, "1.1", "fixes", new byte[] {9, 8, 7});
        ActivityController<AppCompatActivity> left = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new UpdateChecker(false, left.get());
        left.pause().stop().destroy(); // the user leaves while the update downloads
        File apk = new File(CacheDirs.getCacheDirectory(), "evnelix_android_2.apk");
        Backend.await(apk::exists);
        AtomicBoolean downloaded = new AtomicBoolean();
        // The marker goes on the thread named for the update check and is queued behind the
        // download work, so once it has run, any dialog for the destroyed activity would already
        // exist.
        ThreadDispatcher.runOn("co.tl2k.android.checkupdate_thread", () -> downloaded.set(true));
        Backend.await(downloaded::get);
        assertNull(ShadowDialog.getLatestDialog());

        // A third check, this time with a live activity, shows a dialog carrying the release
        // notes, and the file keeps exactly the published bytes.
        new UpdateChecker(false, a);
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("fixes"));
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aDownloadCutShortOrNotSavedFails() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File apk = new File(dir, "cut.apk");
        // The chunk header announces 0xa = 10 bytes, but only 3 arrive before the connection
        // drops. The download must report failure and leave no partial file behind.
        assertFalse(HttpUtil.downloadToFile(serveOnce("Transfer-Encoding: chunked\r\n\r\na\r\nabc"), apk));
        assertFalse(apk.exists());
        // A complete three-byte body, but the "missing" directory does not exist, so the file
        // cannot be written and the download fails.
        assertFalse(HttpUtil.downloadToFile(serveOnce("Content-Length: 3\r\n\r\nabc"), new File(dir, "missing/x.apk")));
    }

    /** A server that answers one request with "200 OK", these headers and body, then drops the connection. */
    private static String serveOnce(String rest) throws Exception {
        // Port 0 lets the system pick a free port; backlog 1 on loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Both sockets are closed by the try block, so only one request is ever answered and
            // the connection drops right after the reply.
            try (ServerSocket ss = server; Socket c = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                // Reads the request headers up to the blank line before answering.
                for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) { }
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + rest).getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/a.apk";
    }

    @Test
    public void uploadsTheLog() throws Exception {
        StandInServer s = Backend.start();
        // Credentials are set first, because the server is checked below for the "Account" field
        // of the upload.
        UserProfile.getInstance().setCredentials("tl10001", "tok1", "TL2000");
        FileLogger logger = FileLogger.getInstance(RuntimeEnvironment.getApplication());
        logger.info("hello log");
        AtomicBoolean done = new AtomicBoolean();
        logger.upload(new FileLogger.UploadCallback() {
            public void onSuccess() { done.set(true); }
            // A failure leaves done false, so the await below times out.
            public void onFailure(String error) { }
        });
        Backend.await(done::get);
        assertTrue(new String(s.lastLogUpload()).contains("[INFO] hello log"));
        assertEquals("tl10001", s.lastLogFields().get("Account"));
    }
}

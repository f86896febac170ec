/*
 * Follows the app's own start chain. It opens the activity named by the package's launch intent
 * and runs the main looper for three seconds. It then opens whatever activity that screen started,
 * and repeats until a screen starts nothing more. The visible texts of the last screen are
 * gathered by a recursive walk and printed. Its decor view is drawn into a bitmap and saved as a
 * PNG. Native graphics mode makes Robolectric render real pixels for that drawing.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): the app from the activity its launcher intent names, against the
 * stand-in server, with Robolectric as the host. Each screen the app starts is opened in turn; the
 * one it stays on is printed (activity, visible texts) and drawn to target/start.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.host();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity screen = null;
        while (intent != null) {
            // The class of the next screen is loaded by name from the started intent; asSubclass
            // throws if it is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume and makes the activity visible, so its views
            // have sizes when drawn below.
            screen = Robolectric.buildActivity(cls, intent).setup().get();
            // Three seconds of main-looper time lets timed posts, such as a splash delay, run and
            // start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // This returns null once the screen has started nothing, which ends the loop; the
            // screen kept is the last one opened.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View decor = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Texts:" + texts);
        // The bitmap is ARGB_8888 at the decor's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void collect(View v, StringBuilder texts) {
        // isShown is false for any view under a hidden parent, so hidden branches are skipped
        // whole.
        if (!v.isShown()) return;
        // Each non-empty text is added in brackets, in depth-first order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}

package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network monitoring as the screens start it and the home screen stops it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void monitorsAgainAfterAStop() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.startMonitoring(null);
        monitor.stopMonitoring(); // the home screen is closed and opened again
        monitor.startMonitoring(null);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        monitor.stopMonitoring();
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }
}

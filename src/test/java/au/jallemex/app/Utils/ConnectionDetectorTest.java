package au.jallemex.app.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The callback-based connectivity check answers its caller, whether the phone is online or not. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDetectorTest {

    @Test
    public void theCallbackAnswersWithAndWithoutANetwork() throws Exception {
        LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();
        // With the phone's network up, the ping decides (the test machine may have no route out).
        ConnectionDetector.isConnectingToInternet(answers::add);
        assertNotNull(answers.poll(60, TimeUnit.SECONDS));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        ConnectionDetector.isConnectingToInternet(answers::add);
        assertEquals(Boolean.FALSE, answers.poll(60, TimeUnit.SECONDS));
    }
}

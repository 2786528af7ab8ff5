/*
 * Runs the app from its launcher under Robolectric and prints what shows. It starts the test web
 * service, opens the launcher activity with the launcher intent, and lets about four seconds pass.
 * It then opens the first activity that got started, if any, prints that screen's texts too, and
 * stops the service.
 */
package au.jallemex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.activity.SplashScreenActivity;
import server.WebService;

/**
 * The README's start command (not part of the test run): starts the web-service replacement,
 * launches the launcher activity as the system would, lets its routing run and prints the screen
 * that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebService service = TestWebService.start();
        System.out.println("Web service replacement: " + service.baseUrl() + "/webservice/");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        print(splash);
        // Each round sleeps 500 ms of real time so background threads can answer, then runs 500 ms
        // of main-looper tasks; eight rounds give four seconds of each.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Only the first started activity is taken; if the routing started none, only the splash
        // screen is printed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // One more second on the main looper lets the new screen's posted work show before its
            // texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(screen);
        }
        service.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView's text, indented by two
     * spaces; buttons and edit boxes count because they are TextViews. A view that isn't VISIBLE
     * is skipped together with all its children.
     */
    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

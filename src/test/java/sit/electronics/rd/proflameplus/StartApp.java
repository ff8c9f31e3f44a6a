package sit.electronics.rd.proflameplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints the page it opened and
 * each script it sent to the page in its first seconds. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Page opened: " + activity.webView.getUrl());
        PageWebViewShadow page = Shadow.extract(activity.webView);
        for (String script : page.getScripts()) {
            System.out.println("Script sent: " + script);
        }
    }
}

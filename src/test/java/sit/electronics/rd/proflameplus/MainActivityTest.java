/*
 * Checks MainActivity as its page sees it. The tests cover which page opens with and without an
 * accepted policy, the periodic Wi-Fi state and name messages, and the answers to the page's
 * time-offset and version requests. They also cover the back key, outside links, socket messages
 * across the lifecycle, and the location permission and GPS prompts. Each test builds the
 * activity, acts through the bridge, the controller or the shadows, moves time, and asserts on the
 * recorded scripts or the current page.
 */
package sit.electronics.rd.proflameplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.TimeZone;

public class MainActivityTest extends AppHarness {

    @Test
    public void firstStartOpensThePolicyAndShowsProgressUntilThePageLoads() {
        // Only onCreate runs here, not the rest of setup(), so the state right after creation can
        // be checked before the looper runs anything.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutProgress).getVisibility());
        assertEquals(PAGES + "policy.html?language=en", page());

        // Runs the tasks already due without moving the clock. After that the page is shown and
        // the progress layout hidden.
        seconds(0);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.layoutProgress.getVisibility());
    }

    @Test
    public void acceptingThePolicyOpensTheHomePageAndStartsTheMainCycle() {
        start();
        bridge().htmlRequestSetPolicyProflameConnect();
        seconds(1);
        // The default "0" makes this fail if the preference was never written.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("policy_proflame_connect", "0"));
        assertEquals(PAGES + "logo.html?language=en", page());
        seconds(1);
        assertTrue(scripts().contains("send_wifi_status_to_html(\"false\")"));

        // A fresh activity reads the stored answer and goes straight to the home page.
        start();
        assertEquals(PAGES + "logo.html?language=en", page());
    }

    @Test
    public void mainCycleSendsTheWifiStateAndClosesTheSocketWithTheScreenOff() {
        acceptPolicy();
        wifi("Home");
        start();
        open("index.html?ip=10.0.0.7&name=Living");
        // With the screen off, one second of the main cycle on the fireplace page sends the Wi-Fi
        // state once and closes the socket once.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        seconds(1);
        assertEquals(1, Collections.frequency(scripts(), "send_wifi_status_to_html(\"true\")"));
        assertEquals(1, Collections.frequency(scripts(), "closeWebsockFromApp()"));
    }

    @Test
    public void wifiNameGoesToThePageOnRequestAndEverySecondOnTheSearchPage() {
        acceptPolicy();
        wifi("Home");
        start();
        // No name is sent in these two seconds on the home page, so the single one counted next is
        // the reply to the request.
        seconds(2);
        bridge().htmlRequestSSID();
        seconds(1);
        assertEquals(1, Collections.frequency(scripts(), "sendSSIDtoHtml(\"Home\")"));

        open("searchFireplace.html");
        seconds(3);
        // One reply plus one message per second for three seconds on the search page: 1 + 3 = 4.
        assertEquals(4, Collections.frequency(scripts(), "sendSSIDtoHtml(\"Home\")"));
    }

    @Test
    public void aWifiNameWithABackslashReachesThePageWhole() throws Exception {
        acceptPolicy();
        wifi("Home\\Office");
        start();
        seconds(2);
        open("searchFireplace.html");
        seconds(1);
        assertEquals("Home\\Office", lastArgument("sendSSIDtoHtml"));
    }

    @Test
    public void withoutWifiThePageHearsSoAndTheNameSaysNoConnection() {
        acceptPolicy();
        start();
        seconds(2);
        bridge().htmlRequestSSID();
        seconds(1);
        assertTrue(scripts().contains("send_wifi_status_to_html(\"false\")"));
        assertTrue(scripts().contains("sendSSIDtoHtml(\"NO CONNECTION WIFI NOT FOUND NAME\")"));
    }

    @Test
    public void timeOffsetIsThatOfTheZoneWhenItsDateDiffersFromUtc() {
        // Picks a zone whose date differs from UTC's. From 10:00 UTC, +14:00 reaches midnight or
        // later, which is the next day; before 10:00, -12:00 falls before midnight, which is the
        // day before. The expected offsets are in minutes: 14 × 60 = 840 and -12 × 60 = -720.
        boolean late = ZonedDateTime.now(ZoneOffset.UTC).getHour() >= 10;
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(late ? "GMT+14:00" : "GMT-12:00"));
        try {
            acceptPolicy();
            start();
            bridge().requestGMT();
            seconds(1);
            assertTrue(scripts().contains(late ? "sendGMTtoHtml(\"840\")" : "sendGMTtoHtml(\"-720\")"));
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even when the
            // assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void versionGoesToThePageOnRequest() {
        acceptPolicy();
        start();
        bridge().requestVersionApp();
        seconds(1);
        assertTrue(scripts().contains("versionApplication(\"2.0.54.350\")"));
    }

    @Test
    public void backKeyTellsThePageAndLeavesAnExternalPrivacyPageForHome() {
        acceptPolicy();
        start();
        activity.webView.loadUrl("https://policies.google.com/privacy");
        activity.onBackPressed();
        assertEquals("onBackPressed()", scripts().get(scripts().size() - 1));
        seconds(1);
        assertEquals(PAGES + "logo.html?language=en", page());
    }

    @Test
    public void backKeyOnAnExternalPrivacyPageBeforeAcceptingReopensThePolicy() {
        start();
        activity.webView.loadUrl("https://www.garanteprivacy.it/");
        activity.onBackPressed();
        // No time passes before the check: before the policy is accepted, the back key returns to
        // the policy page at once.
        assertEquals(PAGES + "policy.html?language=en", page());
    }

    @Test
    public void anOutsideLinkOpensInTheBrowserAndNotInTheApp() {
        start();
        // The client keeps the outside address out of the web view, so the policy page stays, and
        // it opens the address through an ACTION_VIEW intent instead.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://policies.google.com/privacy");
        assertEquals(PAGES + "policy.html?language=en", page());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://policies.google.com/privacy", browser.getDataString());
    }

    @Test
    public void pauseAndStopCloseTheSocketAndResumeReopensIt() {
        acceptPolicy();
        start();
        open("index.html?ip=10.0.0.7&name=Living");
        controller.pause().stop();
        // Pause and stop each close the socket once.
        assertEquals(2, Collections.frequency(scripts(), "closeWebsockFromApp()"));
        controller.restart().start().resume();
        assertTrue(scripts().contains("closeOpenWebsockFromApp()"));
    }

    @Test
    public void locationPermissionAndGpsAreAskedForAtStartAndRestart() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the positive button; seconds(0) then runs whatever the click posted before the
        // started intent is read.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        seconds(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // With the recorded dialogs cleared, a dialog found after restart comes from the restart,
        // and assertNotSame shows that a new permission request was made.
        ShadowAlertDialog.reset();
        controller.pause().stop().restart();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}

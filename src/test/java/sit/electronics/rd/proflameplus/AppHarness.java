/*
 * Gives each test a Robolectric application with fine location granted, and lets it set the stored
 * policy answer and the phone's Wi-Fi before start() builds MainActivity through its full setup.
 * After that, a test acts as the page through bridge() and open(). It reads what the app sent back
 * through scripts(), lastArgument() and page(), and moves time with seconds(). Setup calls must
 * come before start(), because the activity reads them as it starts.
 */
package sit.electronics.rd.proflameplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;

/** Starts MainActivity as Android does and plays the page, the phone's Wi-Fi and the clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    static final String PAGES = "file:///android_asset/app_html/";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void grantLocation() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so start() finds the permission already held. A test that needs
        // it missing must deny it afterwards.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    void acceptPolicy() {
        // commit() writes at once, so an activity built right after it reads the policy as
        // accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("policy_proflame_connect", "1").commit();
    }

    void wifi(String ssid) {
        // Reports a connected Wi-Fi network, then gives the Wi-Fi manager a connection with the
        // given SSID, so both services agree on the phone's network.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    ShadowNsdManager nsd() {
        return shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
    }

    WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    MainActivity.WebViewInterface bridge() {
        return (MainActivity.WebViewInterface) shadowOf(activity.webView).getJavascriptInterface("MainActivityInterface");
    }

    /** Each script that the app sent to the page, in order. */
    List<String> scripts() {
        return ((PageWebViewShadow) Shadow.extract(activity.webView)).getScripts();
    }

    /** The page opens another page, as a link does. */
    void open(String page) {
        activity.webView.loadUrl(PAGES + page);
    }

    /** What the page's function got last: the WebView decodes the script's URL, then the page reads its argument. */
    String lastArgument(String function) throws JSONException {
        // Throws IndexOutOfBoundsException if the function was never called. For
        // sendSSIDtoHtml("Home\\Office") the tokener reads the JSON string after the opening
        // parenthesis and stops at its closing quote, which gives Home\Office.
        List<String> calls = scripts().stream().filter(script -> script.startsWith(function + "(")).toList();
        String call = Uri.decode(calls.get(calls.size() - 1));
        return (String) new JSONTokener(call.substring(function.length() + 1)).nextValue();
    }

    String page() {
        return activity.webView.getUrl();
    }

    static void seconds(int seconds) {
        // Moves the main looper's clock and runs each task due by then, so work repeated every
        // second fires once per elapsed second. seconds(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

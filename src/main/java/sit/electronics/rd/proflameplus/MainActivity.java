/*
 * Hosts a WebView that shows local HTML pages and bridges them to Android Wi-Fi and network
 * service discovery (NSD). JavaScript calls into WebViewInterface, whose methods mostly just set
 * flag fields; two one-second Handler loops on the main thread poll those flags and answer by
 * loading "javascript:" URLs into the WebView. The loop started in onCreate reads proflame_ap,
 * where "next" loads the configuration page and "exit" restarts mainFunction and loads the logo
 * page; the loop started by mainFunction reports Wi-Fi, screen, SSID, time-zone and version state.
 * Configuration joins the networkSSID access point through searchConnectionWifiPROFLAMEAP, and
 * then advertises credentials for 15 seconds through registerService. Scanning discovers
 * "_http._tcp." services for 30 seconds and queues parsed rows for sendScanInformationToHtml.
 * deleteServiceAndProflameAPWiFi tears all of this down.
 */
package sit.electronics.rd.proflameplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The activity owns every piece of state shared between the JavaScript bridge thread, the network
 * and NSD callback threads, and the main-thread polling loops. Most hand-offs are plain fields
 * written on one thread and read by a loop within about one second.
 */
public class MainActivity extends Activity {

    /**
     * The only WebView. Every reply to the page goes through loadUrl on it, and several methods
     * branch on getUrl() to learn which page is showing.
     */
    WebView webView;

    LinearLayout layoutProgress;

    /**
     * The request code that onRequestPermissionsResult matches to recognise the fine-location
     * request made in onCreate and onRestart.
     */
    final int LOCATION_PERMISSION_CODE = 1;

    WifiManager wifiConnectionAP;

    /**
     * An empty starting value, so that the first mainFunction call has something to pass to
     * removeCallbacks. mainFunction replaces it with the real status loop.
     */
    Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * mainFunction replaces this handler on each call, after removing the pending status loop from
     * the old one.
     */
    Handler handler_time = new Handler();

    /**
     * Request flags kept as the strings "true" and "false" rather than booleans. A bridge method
     * sets one to "true", and the polling loop that handles it resets it to "false" before
     * answering, so each request is answered once.
     */
    String send_GMT_HTML = "false";
    String send_ssid = "false";
    /**
     * The last SSID read by the status loop, or a fallback text. It holds "NO NAME" until the
     * first status tick has run.
     */
    String name_ssid = "NO NAME";

    /**
     * Scan rows waiting to be sent to the page. The resolve callback adds to the list and
     * sendScanInformationToHtml drains it, both while holding the activity's lock.
     */
    List<String> device_scan_list = new ArrayList<>();
    String send_info_scan = "false";
    /**
     * Set by requestVersionApp; the status loop answers it once and clears it.
     */
    boolean request_version = false;

    //VARIABLE FOR CONFIGURATION
    String networkSSID = "PROFLAME_AP";
    /**
     * The access-point passphrase. It is used both as the WPA2 passphrase of the Android 10+
     * network specifier and as the quoted preSharedKey of the older WifiConfiguration path.
     */
    String networkPass = "<AP_PASSPHRASE>";

    /**
     * Navigation mailbox: "" means idle, "next" means load the configuration page, and "exit"
     * means restart mainFunction and show the logo page. Network callbacks, the legacy connection
     * poll and bridge methods set it; only the onCreate loop reads it and clears it back to "".
     */
    String proflame_ap = "";

    /**
     * Kept as fields so that deleteServiceAndProflameAPWiFi can later unbind the process and
     * release the Android 10+ access-point request.
     */
    NetworkRequest networkRequest;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The manager and listener of the credential advertisement. They stay null until
     * registerService runs, which is why every unregister call catches NullPointerException.
     */
    NsdManager nsdManagerConfigurationService;
    NsdManager.RegistrationListener registrationForConfig;

    /**
     * Used only by the pre-Android 10 scan path, to add and enable the access-point profile.
     */
    WifiManager wifiManager;

    /**
     * Shared by all the warning dialogs; each new dialog overwrites these fields.
     */
    AlertDialog alert;
    AlertDialog.Builder alertDialogBuilder;

    /**
     * An empty starting value, so that removeCallbacks in deleteServiceAndProflameAPWiFi has a
     * target before the first legacy search runs.
     */
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * An empty starting value with the same role as scanRunnable.
     */
    Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Handlers for the legacy connection poll and the scan loop. searchConnectionWifiPROFLAMEAP
     * replaces both on each legacy search.
     */
    Handler ConnectionWIFIAP = new Handler();
    Handler ScanConnectionWIFIAP = new Handler();

    /**
     * Elapsed wait, in milliseconds, of the legacy connection poll. The poll adds 1000 per tick
     * and gives up once the total reaches final_count. With 55000, tick 56 sees the value 55000
     * and times out, about 56 seconds after the search starts.
     */
    int count_wait = 0;
    int final_count = 55000;

    /**
     * Parallel lists: the discovery listener at index i was started on the manager at index i, so
     * stopServiceDiscovery can pair them.
     */
    List<NsdManager.DiscoveryListener> discoverServicesArray = new ArrayList<>();
    List<NsdManager> nsdManagerArray = new ArrayList<>();
    /**
     * The timer that stops discovery 30 seconds after a scan starts. The empty runnable only gives
     * removeCallbacks a target before the first scan.
     */
    Handler handlerDeleteDelayService = new Handler();
    Runnable runnableDeleteDelayService = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Counts resolve retries after FAILURE_ALREADY_ACTIVE. It is shared by every service found in
     * one scan and reset to 0 at the start of each scan.
     */
    int counter_failure_already_active = 0;

    /**
     * Created on the first scan and set back to null once onDiscoveryStopped has released it and
     * it is no longer held.
     */
    WifiManager.MulticastLock multicastLock = null;

    //SET POLICY ON SHARED PREFERENCE
    public void setPolicyProflameConnect() {
        // Stores the policy acceptance as the string "1" in the default shared preferences.
        // apply() writes it to disk asynchronously, but a following read in the same process
        // already sees it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor edt = pref.edit();
        edt.putString("policy_proflame_connect", "1");
        edt.apply();
    }

    //GET POLICY ON SHARED PREFERENCE
    public String getPolicyProflameConnect() {
        // Returns "0" until the policy has been accepted. onCreate and onBackPressed compare the
        // result with "1".
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return pref.getString("policy_proflame_connect", "0");
    }

    //TEXT AS A JAVASCRIPT STRING FOR loadUrl("javascript:..."): THE WEBVIEW PERCENT-DECODES THE URL, SO % IS SENT AS %25
    static String jsString(String text) {
        // JSONObject.quote adds double quotes and escapes quotes, backslashes and control
        // characters, which makes a valid JavaScript string literal. Example: 50%off"x becomes
        // "50%off\"x", and the replace step turns it into "50%25off\"x". The WebView decodes %25
        // back to %, so the script receives the original text.
        return JSONObject.quote(text).replace("%", "%25");
    }

    //SEND SCAN INFORMATION TO HTML (SYNCHRONIZED: THE RESOLVE LISTENER ADDS TO THE LIST FROM ANOTHER THREAD)
    synchronized void sendScanInformationToHtml() {

        if (send_info_scan.equals("true")) {

            send_info_scan = "false";

            for (int i = 0; i < device_scan_list.size(); i++) {

                // Each row becomes one call to the page's sendResultsScan function, in the order
                // the rows were queued.
                webView.loadUrl("javascript:sendResultsScan(" + jsString(device_scan_list.get(i)) + ")");
            }

            // A fresh list replaces the delivered rows, so each row reaches the page once.
            device_scan_list = new ArrayList<>();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.e("LOC", "OK");
            } else {
                Log.e("LOC", "NOT OK");

                alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage("\nLocation and High Precision permissions are needed. Enable then or reinstall the application.").setTitle("Warning")
                        .setCancelable(false)
                        .setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.finish();
                                        System.exit(0);
                                    }
                                });

                alert = alertDialogBuilder.create();

                alert.show();

                // getButton returns the button only after show() has built the dialog, so the
                // colour has to be set after show().
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                positiveButton.setTextColor(Color.BLUE);
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView adds content, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);

        layoutProgress = findViewById(R.id.layoutProgress);

        webView.setVisibility(View.GONE);

        WebSettings web_set = webView.getSettings();

        web_set.setDomStorageEnabled(true);
        web_set.setDatabaseEnabled(true);

        //ENABLE ACTION JS
        web_set.setJavaScriptEnabled(true);

        //ENABLE ZOOM
        web_set.setBuiltInZoomControls(true);
        web_set.setSupportZoom(true);
        web_set.setDisplayZoomControls(false);
        web_set.setTextSize(WebSettings.TextSize.NORMAL);

        //JS INTERFACE
        webView.addJavascriptInterface(new WebViewInterface(), "MainActivityInterface");

        //OVERSCROLL
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {

                //THE APP'S OWN PAGES STAY IN THE WEBVIEW, OUTSIDE PAGES OPEN IN THE BROWSER WITHOUT THE BRIDGE
                if (url.startsWith("file:///android_asset/")) {

                    view.loadUrl(url);

                } else {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                webView.setVisibility(View.VISIBLE);

                layoutProgress.setVisibility(View.GONE);

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                layoutProgress.setVisibility(View.VISIBLE);

                super.onPageStarted(view, url, favicon);
            }

        });

        //LOCATION PERMISSION
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {

            Log.e("log", "Location access enable ");

        } else {

            Log.e("log", "Location access disable ");

            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    LOCATION_PERMISSION_CODE
            );
        }

        //GPS
        try {

            // When the GPS provider is off, a dialog that cannot be cancelled offers only a button
            // that opens the location settings. A NullPointerException, raised when no
            // LocationManager is returned, shows the same dialog. onRestart repeats this check
            // after the user comes back from settings.
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Log.e("GPS", "GPS is Enabled in your device");

            } else {

                alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage("\nEnable the GPS and set high precision Location").setTitle("Location and high precision permission is needed")
                        .setCancelable(false)
                        .setPositiveButton("Enable",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {

                                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                        startActivity(callGPSSettingIntent);
                                    }
                                });

                alert = alertDialogBuilder.create();

                alert.show();

                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                positiveButton.setTextColor(Color.BLUE);
            }

        } catch (NullPointerException e) {

            Log.e("GPS", "Error permission: " + e);

            alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage("\nEnable the GPS and set high precision Location").setTitle("Location and high precision permission is needed")
                    .setCancelable(false)
                    .setPositiveButton("Enable",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                    startActivity(callGPSSettingIntent);
                                }
                            });

            alert = alertDialogBuilder.create();

            alert.show();

            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            positiveButton.setTextColor(Color.BLUE);
        }

        //HANDLER CODE LOOP
        Handler proflame_ap_loop = new Handler();

        proflame_ap_loop.postDelayed(new Runnable() {
            @Override
            public void run() {

                //LOAD CONFIGURATION PAGE
                if (proflame_ap.equals("next")) {

                    // Clearing the mailbox before acting means a value is handled once, even
                    // though the loop runs again a second later.
                    proflame_ap = "";

                    webView.loadUrl("file:///android_asset/app_html/configPage.html");

                    proflame_ap_loop.postDelayed(this, 1000);

                }
                //LOAD LOGO PAGE
                else if (proflame_ap.equals("exit")) {

                    proflame_ap = "";

                    // mainFunction runs before the logo page loads, so access-point teardown and a
                    // fresh status loop come first.
                    mainFunction();

                    webView.loadUrl("file:///android_asset/app_html/logo.html?language=" + Locale.getDefault().getLanguage());

                    proflame_ap_loop.postDelayed(this, 1000);

                }
                //SEND SSID TO HTML
                else {

                    if (send_ssid.equals("true")) {

                        send_ssid = "false";

                        webView.loadUrl("javascript:sendSSIDtoHtml(" + jsString(name_ssid) + ")");

                        proflame_ap_loop.postDelayed(this, 1000);

                    } else {

                        // While the fireplace search page is shown, the SSID is pushed every
                        // second even without a request. It is the value last read by the status
                        // loop.
                        if (webView.getUrl().contains("searchFireplace.html")) {

                            webView.loadUrl("javascript:sendSSIDtoHtml(" + jsString(name_ssid) + ")");

                        }

                        proflame_ap_loop.postDelayed(this, 1000);
                    }
                }

                //SEND SCAN INFORMATION TO HTML
                sendScanInformationToHtml();
            }
        }, 1000);

        //LOAD POLICY PAGE IF USER DOESN'T ACCEPT PRIVACY PREVIUSLY
        if (getPolicyProflameConnect().equals("1") == true) {

            mainFunction();

            webView.loadUrl("file:///android_asset/app_html/logo.html?language=" + Locale.getDefault().getLanguage());

        } else {

            webView.loadUrl("file:///android_asset/app_html/policy.html?language=" + Locale.getDefault().getLanguage());
        }
    }

    //MAIN CYCLE
    public void mainFunction() {

        device_scan_list = new ArrayList<>();

        //DELETE SERVICE OR PROFLAME AP IF ARE LOADED
        deleteServiceAndProflameAPWiFi();

        try {

            handler_time.removeCallbacks(timeRunnable);

        } catch (NullPointerException e) { }

        handler_time = new Handler();

        timeRunnable = new Runnable() {
            public void run() {

                //SEND SCAN INFORMATION TO HTML
                sendScanInformationToHtml();

                // Each status tick reads the Wi-Fi NetworkInfo and the screen state. When
                // connected, the page always hears "true", and on index.html its websocket is
                // closed while the screen is off. When disconnected, "false" is sent only while
                // the screen is on.
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                //CHECK DISPLAY POWER
                PowerManager screenManager = (PowerManager) getSystemService(POWER_SERVICE);

                //SEND STATUS WI-FI TO INDEX HTML
                if (networkInfo.isConnected()) {

                    Log.e("log", "Wifi enabled");
                    webView.loadUrl("javascript:send_wifi_status_to_html(\"true\")");

                    if (screenManager.isInteractive() == false) {

                        Log.e("log", "Display Off");

                        if (webView.getUrl().contains("index.html")) {

                            webView.loadUrl("javascript:closeWebsockFromApp()");
                        }
                    }

                } else {

                    Log.e("log", "Wifi disabled");

                    if (screenManager.isInteractive() == true) {

                        Log.e("log", "Display On");

                        webView.loadUrl("javascript:send_wifi_status_to_html(\"false\")");
                    }
                }

                //SEND VERSION APPLICATION TO HTML
                if (request_version == true) {

                    request_version = false;

                    // The version comes from BuildConfig at build time and is sent once per
                    // requestVersionApp call.
                    webView.loadUrl("javascript:versionApplication(\"" + BuildConfig.VERSION_NAME + "\")");
                }

                //SEND GMT REQUEST
                if (send_GMT_HTML.equals("true")) {

                    send_GMT_HTML = "false";

                    //OFFSET OF THE PHONE'S TIME ZONE FROM GMT, IN MINUTES
                    int time_difference_GMT_PHONE = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;

                    Log.e("log", "Difference Time: " + time_difference_GMT_PHONE);

                    webView.loadUrl("javascript:sendGMTtoHtml(\"" + time_difference_GMT_PHONE + "\")");
                }

                //GET NAME SSID
                if (networkInfo.isConnected()) {

                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    try {

                        // getSSID returns a readable SSID wrapped in double quotes, and splitting
                        // on the quote takes the text between them. Example: "\"HomeNet\"" splits
                        // into "" and "HomeNet". Text without quotes, such as <unknown ssid>,
                        // yields one element, so the index throws and the fallback text is stored.
                        String name = "" + wifiInfo.getSSID();

                        name_ssid = name.split("\"")[1];
                    }

                    catch (IllegalArgumentException | NullPointerException | ArrayIndexOutOfBoundsException e) {

                        Log.e("GPS", "Error get SSID: " + e);

                        name_ssid = "REQUEST WITH DATA OR NULL";
                    }

                } else {

                    name_ssid = "NO CONNECTION WIFI NOT FOUND NAME";
                }

                // The loop posts itself again. It stops only when mainFunction or
                // request_configuration_page removes it from handler_time.
                handler_time.postDelayed(this, 1000);
            }
        };

        handler_time.postDelayed(timeRunnable, 1000);

    } //END MAIN FUNCTION

    //DELETE SERVICE AND PROFLAME_AP_WIFI
    public void deleteServiceAndProflameAPWiFi() {

        handlerDeleteDelayService.removeCallbacks(runnableDeleteDelayService);

        try {

            // unregisterService throws IllegalArgumentException for a listener that is not
            // registered, and the field is null before the first registration. Both cases are only
            // logged.
            nsdManagerConfigurationService.unregisterService(registrationForConfig);

            Log.e("SERVICE", "-----------DELETE SERVICE-----------");

        }

        catch (IllegalArgumentException | NullPointerException e) {

            Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
        }

        try {

            for (int i = 0; i < nsdManagerArray.size(); i++) {

                nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                discoverServicesArray = new ArrayList<>();
                nsdManagerArray = new ArrayList<NsdManager>();
            }

        } catch (IllegalArgumentException | NullPointerException e) { }

        //REMOVE HANDLER CONFIGURATION
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 this stops the scan loop and the connection poll of a legacy search
            // that is still running.
            try {
                ScanConnectionWIFIAP.removeCallbacks(scanRunnable);
            } catch (NullPointerException e) {

            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                ConnectionWIFIAP.removeCallbacks(connectionRunnable);
            } catch (NullPointerException e) {

            }
        }

        //DELETE PROFLAME_AP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Unbinding returns process traffic to the default network. Unregistering the
                // callback also releases the requestNetwork request, so the system drops the
                // access-point connection. A NullPointerException means no Android 10+ request was
                // made yet.
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (NullPointerException e) {

            }
        }

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Saved profiles are only removed when Wi-Fi is connected and fine location is granted.
        // Otherwise any saved profiles stay.
        if (networkInfo.isConnected()) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                WifiManager wifiManagerConfig = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                //GET LIST AP
                List<WifiConfiguration> list = wifiManagerConfig.getConfiguredNetworks();

                for (WifiConfiguration config : list) {

                    Log.e("", "" + config.SSID);

                    // Saved SSIDs keep their surrounding quotes, so they are matched with contains
                    // rather than equals. Any saved name that embeds networkSSID is also removed.
                    if (config.SSID != null && config.SSID.contains("" + networkSSID)) {

                        Log.e("NAME WIFI", "REMOVE NETWORK");

                        wifiManagerConfig.removeNetwork(config.networkId);

                        wifiManagerConfig.saveConfiguration();

                    } else {

                        Log.e("NAME WIFI", "NO ERASE");
                    }
                }
            }
        }
    }

    /**
     * Clears the advertisement and discovery, then joins the access point in one of two ways. On
     * Android 10+ it files a network request for networkSSID and networkPass, and the callbacks
     * set proflame_ap. Below that it runs a scan loop that adds and enables a WifiConfiguration,
     * plus a one-second poll that watches the connected SSID until it matches or final_count runs
     * out.
     */
    public void searchConnectionWifiPROFLAMEAP() {

        Log.e("log", "---------------");
        Log.e("log", "search PROFLAME_AP");
        Log.e("log", "---------------");

        //DELETE SERVICE
        try {

            nsdManagerConfigurationService.unregisterService(registrationForConfig);

            Log.e("SERVICE", "-----------DELETE SERVICE-----------");

        } catch (IllegalArgumentException | NullPointerException e) {

            Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
        }

        //DELETE SCAN SERVICE
        try {

            for (int i = 0; i < nsdManagerArray.size(); i++) {

                nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                discoverServicesArray = new ArrayList<>();
                nsdManagerArray = new ArrayList<NsdManager>();
            }

        } catch (IllegalArgumentException | NullPointerException e) { }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Log.e("AP ", "For new configuration AP");

            // The specifier names one SSID with WPA2, and requestNetwork lets the system offer
            // that network to the user.
            final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

            builder.setSsid(networkSSID);

            builder.setWpa2Passphrase(networkPass);

            final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

            final NetworkRequest.Builder builderNetwork = new NetworkRequest.Builder();

            builderNetwork.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            builderNetwork.setNetworkSpecifier(wifiNetworkSpecifier);

            networkRequest = builderNetwork.build();

            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // ConnectivityManager runs these callbacks on its own thread. They only bind or unbind
            // the process and set proflame_ap, which the main-thread loop picks up within a
            // second.
            networkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(Network network)
                {
                    super.onAvailable(network);

                    // Binding the whole process routes the WebView's traffic over the access
                    // point, even though the access point is not the default network.
                    connectivityManager.bindProcessToNetwork(network);

                    proflame_ap = "next";
                }

                @Override
                public void onUnavailable()
                {
                    super.onUnavailable();

                    // onUnavailable is reported when the request cannot be met. The process is
                    // unbound and the request released before "exit" sends the app back to the
                    // logo page.
                    connectivityManager.bindProcessToNetwork(null);

                    connectivityManager.unregisterNetworkCallback(networkCallback);

                    proflame_ap = "exit";
                }
            };

            connectivityManager.requestNetwork(networkRequest, networkCallback);

        } else {

            Log.e("AP ", "For old configuration AP");

            //SCAN WIFI PROFLAME_AP
            ScanConnectionWIFIAP = new Handler();

            // startScan only triggers a scan, and getScanResults returns the latest results the
            // system holds, so the loop repeats every 8 seconds until a result contains
            // networkSSID. The first run comes 2 seconds after the search starts.
            scanRunnable = new Runnable() {
                public void run() {

                    WifiManager mg = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    mg.startScan();

                    List < ScanResult > listResults = mg.getScanResults();

                    for (ScanResult result : listResults) {

                        //WiFi name
                        Log.e("WIFI found ", "" + result.SSID);

                        //WHEN PROFLAME_AP FOUND
                        if (result.SSID != null && result.SSID.contains("" + networkSSID)) {

                            Log.e("NAME SSID WIFI AP", "|" + result.SSID + "|");

                            WifiConfiguration wifiConfig = new WifiConfiguration();

                            // WifiConfiguration expects a text SSID and passphrase inside double
                            // quotes. Example: the SSID AB is stored as "\"AB\"".
                            wifiConfig.SSID = String.format("\"%s\"", result.SSID);

                            wifiConfig.preSharedKey = String.format("\"%s\"", networkPass);

                            Log.e("PASS ", "***");

                            // Allowing all these ciphers, key types and protocols lets the profile
                            // match the access point whether it runs WPA or WPA2 (RSN).
                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);

                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                            // addNetwork returns the new profile id, and enableNetwork with true
                            // asks the device to connect to that profile in preference to others.
                            int netId = wifiManager.addNetwork(wifiConfig);

                            wifiManager.startScan();

                            wifiManager.enableNetwork(netId, true);

                            ScanConnectionWIFIAP.removeCallbacks(scanRunnable);

                            // Returning here stops the loop, because the repost at the end is
                            // skipped.
                            return;
                        }
                    }

                    ScanConnectionWIFIAP.postDelayed(scanRunnable, 8000);
                }
            };

            ScanConnectionWIFIAP.postDelayed(scanRunnable, 2000);

            //CONNECTION WIFI TO PROFLAME_AP
            ConnectionWIFIAP = new Handler();

            // Polls the connected SSID every second. A match stops the scan loop and sends "next".
            // At timeout the scan loop is stopped, mainFunction restarts the status loop and
            // "exit" is sent, and the poll loop then runs mainFunction again before loading the
            // logo. Otherwise 1000 ms are added and the poll runs again.
            connectionRunnable = new Runnable() {
                public void run() {

                    wifiConnectionAP = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    WifiInfo wifiInfo = wifiConnectionAP.getConnectionInfo();

                    String ssid_name = "" + wifiInfo.getSSID();

                    Log.e("SSIDAP", ssid_name + "!!!");

                    //IF proflameAP find
                    if (ssid_name.contains(networkSSID)) {

                        ScanConnectionWIFIAP.removeCallbacks(scanRunnable);

                        Log.e("AP", ssid_name + " found");

                        proflame_ap = "next";

                        count_wait = 0;

                        ConnectionWIFIAP.removeCallbacks(connectionRunnable);
                    }

                    //TIMEOUT: BACK TO MAIN CYCLE
                    else if (count_wait >= final_count) {

                        count_wait = 0;

                        ScanConnectionWIFIAP.removeCallbacks(scanRunnable);

                        mainFunction();

                        proflame_ap = "exit";

                        ConnectionWIFIAP.removeCallbacks(connectionRunnable);
                    }

                    //WAIT CONNECTION AP
                    else {

                        count_wait = count_wait + 1000;

                        ConnectionWIFIAP.postDelayed(connectionRunnable, 1000);
                    }
                }
            };

            ConnectionWIFIAP.postDelayed(connectionRunnable, 1000);
        }
    }

    //REGISTER SERVICE
    private void registerService(String ssid, String pass, String name, String key) {

        registrationForConfig = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {

                Log.e("RESPONSE NAME SERVICE ", serviceInfo.getServiceName());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

                Log.e("ER", "onRegistrationFailed");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {

                Log.e("DELETE NAME SERVICE ", "" + serviceInfo.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

                Log.e("ER", "onUnregistrationFailed");
            }
        };

        NsdServiceInfo serviceInfo = new NsdServiceInfo();

        serviceInfo.setServiceName("prflcnf");
        serviceInfo.setServiceType("_http._tcp.");
        serviceInfo.setPort(3000);
        serviceInfo.setAttribute("ssid", "" + ssid);
        serviceInfo.setAttribute("pass", "" + pass);
        serviceInfo.setAttribute("name", "" + name);
        serviceInfo.setAttribute("key", "" + key);

        nsdManagerConfigurationService = (NsdManager) getSystemService(Context.NSD_SERVICE);

        try {

            nsdManagerConfigurationService.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationForConfig);

        } catch (NullPointerException | IllegalArgumentException e) {

            Log.e("ER SERVICE", "" + e);
        }

        // This handler is local and not stored, so nothing can cancel it. Fifteen seconds after
        // each registration, the advertisement and the access-point link are torn down.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                //DELETE SERVICE AND PROFLAME_AP_WIFI (FUNCTION)
                deleteServiceAndProflameAPWiFi();
            }
        }, 15000);
    }

    @Override
    public void onBackPressed() {

        Log.e("Key", "onBackPressed");

        //SEND ACTION BACK TO HTML
        webView.loadUrl("javascript:onBackPressed()");

        if (webView.getUrl().contains("google") || webView.getUrl().contains("apple") || webView.getUrl().contains("garanteprivacy")) {

            if (getPolicyProflameConnect().equals("1") == true) {

                proflame_ap = "exit";

            } else {

                webView.loadUrl("file:///android_asset/app_html/policy.html?language=" + Locale.getDefault().getLanguage());
            }

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.e("State", "onStop");

        if (webView.getUrl().contains("index.html")) {

            webView.loadUrl("javascript:closeWebsockFromApp()");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e("State", "onPause");

        if (webView.getUrl().contains("index.html")) {

            webView.loadUrl("javascript:closeWebsockFromApp()");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("State", "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.e("State", "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.e("State", "onResume");

        //CHECK DISPLAY POWER
        PowerManager screenManager = (PowerManager) getSystemService(POWER_SERVICE);

        //REOPEN WEBSOCKET ON INDEX HTML
        if (screenManager.isInteractive() == true) {

            Log.e("log", "Display On");

            if (webView.getUrl().contains("index.html")) {

                webView.loadUrl("javascript:closeOpenWebsockFromApp()");
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.e("State", "onRestart");

        //LOCATION PERMISSION
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {

            Log.e("log", "Location access enable ");

        } else {

            Log.e("log", "Location access disable ");

            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    LOCATION_PERMISSION_CODE
            );
        }

        //GPS
        try {

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                Log.e("GPS", "GPS is Enabled in your device");

            } else {

                alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage("\nEnable the GPS and set high precision Location").setTitle("Location and high precision permission is needed")
                        .setCancelable(false)
                        .setPositiveButton("Enable",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {

                                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                        startActivity(callGPSSettingIntent);
                                    }
                                });

                alert = alertDialogBuilder.create();

                alert.show();

                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

                positiveButton.setTextColor(Color.BLUE);
            }

        } catch (NullPointerException e) {

            Log.e("GPS", "Error permission: " + e);

            alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setMessage("\nEnable the GPS and set high precision Location").setTitle("Location and high precision permission is needed")
                    .setCancelable(false)
                    .setPositiveButton("Enable",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {

                                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                                    startActivity(callGPSSettingIntent);
                                }
                            });

            alert = alertDialogBuilder.create();

            alert.show();

            Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);

            positiveButton.setTextColor(Color.BLUE);
        }
    }

    //CLASS REQUEST TO JS INTERFACE
    public class WebViewInterface {

        //POLICY
        @JavascriptInterface
        public void htmlRequestSetPolicyProflameConnect() {

            Log.e("log", "-------------------");
            Log.e("log", "REQUEST htmlRequestSetPolicyProflameConnect");
            Log.e("log", "-------------------");

            //CREATE SHARED PREFERENCE TO SET POLICY
            setPolicyProflameConnect();

            // "exit" makes the onCreate loop start mainFunction and load the logo page.
            proflame_ap = "exit";
        }

        //REQUEST SSID FOR PHONE
        @JavascriptInterface
        public void htmlRequestSSID() {

            Log.e("log", "-------------------");
            Log.e("log", "REQUEST SSID");
            Log.e("log", "-------------------");

            // The next tick of the onCreate loop sends name_ssid, which is the value last stored
            // by the status loop.
            send_ssid = "true";
        }

        //REQUEST GMT FOR MOBILE PHONE
        @JavascriptInterface
        public void requestGMT() {

            Log.e("log", "-------------------");
            Log.e("log", "REQUEST GMT");
            Log.e("log", "-------------------");

            // Only the status loop answers this, so the reply waits while that loop is stopped
            // during configuration.
            send_GMT_HTML = "true";
        }

        //REQUEST VERSION APPLICATION
        @JavascriptInterface
        public void requestVersionApp() {

            Log.e("log", "-------------------");
            Log.e("log", "REQUEST VERSION APP");
            Log.e("log", "-------------------");

            request_version = true;
        }

        //KILL APP
        @JavascriptInterface
        public void killApp() {

            Log.e("log", "-------------------");
            Log.e("log", "REQUEST KILL APP");
            Log.e("log", "-------------------");

            // System.exit ends the process at once, without the activity's lifecycle callbacks.
            System.exit(0);
        }

        //REGISTER SERVICE
        @JavascriptInterface
        public void sendServiceConfiguration(String ssid_web, String pass_web, String name_web, String key_web) {

            Log.e("tag", "-------------------");
            Log.e("tag", "HTML wants SERVICE CONFIGURATION REQUEST");
            Log.e("tag", "-------------------");

            try {

                nsdManagerConfigurationService.unregisterService(registrationForConfig);

                Log.e("SERVICE", "-----------DELETE SERVICE-----------");

            } catch (IllegalArgumentException | NullPointerException e) {

                Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
            }

            try {

                for (int i = 0; i < nsdManagerArray.size(); i++) {

                    nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                    discoverServicesArray = new ArrayList<>();
                    nsdManagerArray = new ArrayList<NsdManager>();
                }

            } catch (IllegalArgumentException | NullPointerException e) { }

            handlerDeleteDelayService.removeCallbacks(runnableDeleteDelayService);

            //ADD SERVICE
            registerService(ssid_web, pass_web, name_web, key_web);
        }

        //BACK TO LOGO PAGE
        @JavascriptInterface
        public void backToLogoPage() {

            Log.e("log", "-------------------");
            Log.e("log", "backToLogoPage()");
            Log.e("log", "-------------------");

            proflame_ap = "exit";
        }

        //SCAN SERVICE
        @JavascriptInterface
        public void htmlRequestScan(final String full_scan) {

            counter_failure_already_active = 0;

            //LOCKING THE MULTICASTLOCK
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (multicastLock == null) multicastLock = wifi.createMulticastLock("multicastLock");

            // With reference counting, each acquire needs its own release. Example: two scans give
            // a count of 2; one onDiscoveryStopped brings it to 1, the lock is still held and the
            // field is kept.
            multicastLock.setReferenceCounted(true);

            multicastLock.acquire();

            Log.e("log", "-------------------");
            Log.e("log", "HTML wants scan");
            Log.e("log", "Full scan: " + full_scan);
            Log.e("log", "-------------------");

            try {

                nsdManagerConfigurationService.unregisterService(registrationForConfig);

                Log.e("SERVICE", "-----------DELETE SERVICE-----------");

            } catch (IllegalArgumentException | NullPointerException e) {

                Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
            }

            try {

                for (int i = 0; i < nsdManagerArray.size(); i++) {

                    nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                    discoverServicesArray = new ArrayList<>();
                    nsdManagerArray = new ArrayList<NsdManager>();
                }

            } catch (IllegalArgumentException | NullPointerException e) { }

            NsdManager nsdManagerScan = (NsdManager) getSystemService(Context.NSD_SERVICE);

            NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {

                    Log.e("Nsd", "Discovery failed: Error code:" + errorCode);
                }

                @Override
                public void onDiscoveryStarted(String serviceType) {

                    Log.d("Nsd", "Service discovery started");
                }

                @Override
                public void onServiceFound(final NsdServiceInfo serviceInfoScan) {

                    // Each found service is resolved to get its host and TXT data.
                    // FAILURE_ALREADY_ACTIVE is reported while another resolve is still in
                    // progress.
                    NsdManager nsdManagerScan = (NsdManager) getSystemService(Context.NSD_SERVICE);

                    nsdManagerScan.resolveService(serviceInfoScan, new NsdManager.ResolveListener() {

                        @Override
                        public void onResolveFailed(NsdServiceInfo resolveServiceInfo, int errorCode) {

                            Log.e("Nsd", resolveServiceInfo.getServiceName() + " failed: " + errorCode);

                            switch (errorCode) {

                                case NsdManager.FAILURE_ALREADY_ACTIVE:

                                    Log.e("Nsd", "FAILURE_ALREADY_ACTIVE");

                                    // The resolve is retried at once, up to 400 times per scan.
                                    // After that, all advertisement and discovery is stopped and
                                    // htmlRequestScan restarts the scan with the same full_scan,
                                    // which resets the counter to 0.
                                    if (counter_failure_already_active < 400) {

                                        counter_failure_already_active = counter_failure_already_active + 1;

                                        onServiceFound(resolveServiceInfo);

                                    } else {

                                        //DELETE ALL SERVICES
                                        try {

                                            nsdManagerConfigurationService.unregisterService(registrationForConfig);

                                            Log.e("SERVICE", "-----------DELETE SERVICE-----------");

                                        } catch (IllegalArgumentException | NullPointerException e) {

                                            Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
                                        }

                                        try {

                                            for (int i = 0; i < nsdManagerArray.size(); i++) {

                                                nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                                                discoverServicesArray = new ArrayList<NsdManager.DiscoveryListener>();

                                                nsdManagerArray = new ArrayList<NsdManager>();
                                            }

                                        } catch (IllegalArgumentException | NullPointerException e) {

                                        }

                                        htmlRequestScan(full_scan);
                                    }

                                    break;

                                // Internal errors and the max-limit error stop everything without
                                // starting a new scan.
                                case NsdManager.FAILURE_INTERNAL_ERROR:

                                    Log.e("Nsd", "FAILURE_INTERNAL_ERROR");

                                    //DELETE ALL SERVICES
                                    try {

                                        nsdManagerConfigurationService.unregisterService(registrationForConfig);

                                        Log.e("SERVICE", "-----------DELETE SERVICE-----------");

                                    } catch (IllegalArgumentException | NullPointerException e) {

                                        Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
                                    }

                                    try {

                                        for (int i = 0; i < nsdManagerArray.size(); i++) {

                                            nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                                            discoverServicesArray = new ArrayList<NsdManager.DiscoveryListener>();

                                            nsdManagerArray = new ArrayList<NsdManager>();
                                        }

                                    } catch (IllegalArgumentException | NullPointerException e) {

                                    }

                                    break;

                                case NsdManager.FAILURE_MAX_LIMIT:

                                    Log.e("Nsd", "FAILURE_MAX_LIMIT");

                                    //DELETE ALL SERVICES
                                    try {

                                        nsdManagerConfigurationService.unregisterService(registrationForConfig);

                                        Log.e("SERVICE", "-----------DELETE SERVICE-----------");

                                    } catch (IllegalArgumentException | NullPointerException e) {

                                        Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
                                    }

                                    try {

                                        for (int i = 0; i < nsdManagerArray.size(); i++) {

                                            nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                                            discoverServicesArray = new ArrayList<NsdManager.DiscoveryListener>();

                                            nsdManagerArray = new ArrayList<NsdManager>();
                                        }

                                    } catch (IllegalArgumentException | NullPointerException e) {

                                    }

                                    break;
                            }
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {

                            Log.e("Nsd", "" + serviceInfo.getServiceName());

                            //SKIP THE CONFIGURATION SERVICE (IT CARRIES KEY AND PASS)
                            if (("" + serviceInfo).contains("key=") == true && ("" + serviceInfo).contains("pass=") == true) {

                                Log.e("NO SCAN", "NO PROFLAME SCAN");
                            }

                            else {

                                //ADD INFO TO LIST TO SEND TO HTML
                                if (("" + serviceInfo).contains("mac=") == true && ("" + serviceInfo).contains("rev=") == true && ("" + serviceInfo).contains("name=") == true) {

                                    // Example text "mac=AABB, rev=R1, name=Living}": the part
                                    // between mac= and rev= is "AABB, ", dropping the last
                                    // character gives "AABB,", and the text before the comma gives
                                    // "AABB". The same steps give "R1" for the revision. The name
                                    // is "Living}" with the trailing brace dropped.
                                    String mac = ("" + serviceInfo).split("mac=")[1].split("rev=")[0];

                                    String mac_v_1 = mac.substring(0, mac.length() - 1).split(",")[0];

                                    Log.e("Nsd", mac_v_1);

                                    String revision_date = ("" + serviceInfo).split("rev=")[1].split("name=")[0];

                                    String revision_date_v_1 = revision_date.substring(0, revision_date.length() - 1).split(",")[0];

                                    Log.e("Nsd", revision_date_v_1);

                                    String name_device = ("" + serviceInfo).split("name=")[1];

                                    if (name_device.contains("}")) {

                                        name_device = name_device.substring(0, name_device.length() -1);
                                    }

                                    Log.e("Nsd", name_device);

                                    synchronized (MainActivity.this) {

                                        // The host text starts with "/" when no host name is
                                        // attached, and substring(1) removes it. Fields are joined
                                        // with --||--, and full_scan follows --|!|--. The activity
                                        // lock matches sendScanInformationToHtml, which drains the
                                        // list on the main thread.
                                        device_scan_list.add("PROFLAMESCAN--||--" + mac_v_1 + "--||--" + name_device + "--||--" + ("" + serviceInfo.getHost()).substring(1) + "--||--" + revision_date_v_1 + "--|!|--" + full_scan);

                                        send_info_scan = "true";
                                    }

                                } else {

                                    Log.e("NO SCAN", "NO DEVICE PROFLAME");
                                }
                            }
                        }

                    });
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {

                    Log.e("Nsd", "service lost" + serviceInfo);
                }

                // Each stopped discovery releases one hold on the multicast lock. The
                // NullPointerException catch covers the case where the field was already set back
                // to null.
                @Override
                public void onDiscoveryStopped(String serviceType) {

                    Log.i("Nsd", "Discovery stopped: " + serviceType);

                    //RELEASE_MULTICAST_LOCK

                    try {

                        multicastLock.release();

                        if (!multicastLock.isHeld()) multicastLock = null;

                    } catch (NullPointerException e) {

                    }
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {

                    Log.e("Nsd", "Discovery failed: Error code:" + errorCode);
                }
            };

            // The listener and its manager are stored at the same index, so the teardown code can
            // stop this discovery.
            nsdManagerScan.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

            discoverServicesArray.add(discoveryListener);

            nsdManagerArray.add(nsdManagerScan);

            //DELETE ALL SERVICES AFTER 30 SECONDS

            handlerDeleteDelayService.removeCallbacks(runnableDeleteDelayService);

            // The old timer is removed from the old handler before both are replaced, so only the
            // newest scan's 30-second teardown is pending. deleteServiceAndProflameAPWiFi and
            // sendServiceConfiguration can cancel it through these fields.
            handlerDeleteDelayService = new Handler();

            runnableDeleteDelayService = new Runnable() {
                @Override
                public void run() {

                    //DELETE ALL SERVICES
                    try {

                        nsdManagerConfigurationService.unregisterService(registrationForConfig);

                        Log.e("SERVICE", "-----------DELETE SERVICE-----------");
                    }

                    catch (IllegalArgumentException | NullPointerException e) {

                        Log.e("SERVICE", "-----------SERVICE NOT FOUND-----------");
                    }

                    try {

                        for (int i = 0; i < nsdManagerArray.size(); i++) {

                            nsdManagerArray.get(i).stopServiceDiscovery(discoverServicesArray.get(i));

                            discoverServicesArray = new ArrayList<>();
                            nsdManagerArray = new ArrayList<NsdManager>();
                        }

                    } catch (IllegalArgumentException | NullPointerException e) { }
                }
            };

            handlerDeleteDelayService.postDelayed(runnableDeleteDelayService, 30000);
        }

        //SEARCH WIFI NETWORK
        @JavascriptInterface
        public void request_configuration_page() {

            // Stops the status loop so that it does not report Wi-Fi or SSID state while the
            // device switches to the access point. The loop restarts when mainFunction runs after
            // "exit".
            handler_time.removeCallbacks(timeRunnable);

            Log.e("log", "-------------------");
            Log.e("log", "HTML wants request configuration page");
            Log.e("log", "-------------------");

            //SEARCH AP
            searchConnectionWifiPROFLAMEAP();
        }
    }
}

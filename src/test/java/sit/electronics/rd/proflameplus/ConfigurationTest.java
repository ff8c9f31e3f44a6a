/*
 * Drives the add-fireplace flow. The home page asks for the configuration page, the app registers
 * one network callback, and each test plays the system's answer on it. The tests check that the
 * process binds to the access point, the configuration page opens and the per-second Wi-Fi state
 * messages stop. They also check that the set-up service is registered with the page's settings
 * and then dropped, either after 15 seconds or on return to the home page.
 */
package sit.electronics.rd.proflameplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Set;

public class ConfigurationTest extends AppHarness {

    final Network accessPoint = ShadowNetwork.newInstance(7);

    Set<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf(connectivity()).getNetworkCallbacks();
    }

    /** The home page asks to add a fireplace and the phone joins its access point. */
    ConnectivityManager.NetworkCallback addFireplace() {
        acceptPolicy();
        start();
        seconds(1);
        bridge().request_configuration_page();
        // Exactly one callback must be waiting, so the one returned is the request for the
        // fireplace's access point.
        assertEquals(1, callbacks().size());
        return callbacks().iterator().next();
    }

    NsdManager.RegistrationListener setUpService() {
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("prflcnf");
        key.setServiceType("_http._tcp.");
        // The tests read a null listener as no registration left under this name and type.
        return nsd().getRegistrationListener(key);
    }

    long wifiStates() {
        return scripts().stream().filter(script -> script.startsWith("send_wifi_status_to_html(")).count();
    }

    @Test
    public void addingAFireplaceStopsTheMainCycleAndOpensTheConfigPageOnItsAccessPoint() {
        ConnectivityManager.NetworkCallback callback = addFireplace();
        long sent = wifiStates();
        callback.onAvailable(accessPoint);
        assertEquals(accessPoint, connectivity().getBoundNetworkForProcess());
        seconds(1);
        assertEquals(PAGES + "configPage.html", page());
        seconds(2);
        // The count was taken before the network came up and is unchanged two seconds after the
        // page opened, so the main cycle no longer runs.
        assertEquals(sent, wifiStates());
    }

    @Test
    public void accessPointUnavailableBringsTheHomePageBack() {
        addFireplace().onUnavailable();
        assertTrue(callbacks().isEmpty());
        seconds(1);
        assertEquals(PAGES + "logo.html?language=en", page());
    }

    @Test
    public void homeWifiGoesToTheFireplaceAndTheSetUpIsDropped15SecondsLater() {
        wifi("Home");
        WifiConfiguration saved = new WifiConfiguration();
        // Android stores a plain-text SSID inside double quotes. This saved network must be gone
        // once the set-up is dropped.
        saved.SSID = "\"PROFLAME_AP\"";
        wifiManager().addNetwork(saved);
        addFireplace().onAvailable(accessPoint);
        seconds(1);
        bridge().sendServiceConfiguration("Home", "secret", "Living room", "1234");

        NsdServiceInfo registered = nsd().getRegisteredServiceInfo(setUpService());
        // Each argument of sendServiceConfiguration lands in its own TXT attribute: ssid, pass,
        // name and key, in that order.
        assertEquals(3000, registered.getPort());
        assertEquals("Home", new String(registered.getAttributes().get("ssid")));
        assertEquals("secret", new String(registered.getAttributes().get("pass")));
        assertEquals("Living room", new String(registered.getAttributes().get("name")));
        assertEquals("1234", new String(registered.getAttributes().get("key")));

        // The service is still registered 14 seconds after the call and gone at 15, which pins the
        // timeout at 15 seconds.
        seconds(14);
        assertNotNull(setUpService());
        seconds(1);
        assertNull(setUpService());
        assertNull(connectivity().getBoundNetworkForProcess());
        assertTrue(callbacks().isEmpty());
        assertTrue(wifiManager().getConfiguredNetworks().isEmpty());
    }

    @Test
    public void backToTheHomePageRestartsTheMainCycleAndDropsTheSetUp() {
        addFireplace().onAvailable(accessPoint);
        seconds(1);
        bridge().sendServiceConfiguration("Home", "secret", "Living room", "1234");
        bridge().backToLogoPage();
        seconds(1);
        assertEquals(PAGES + "logo.html?language=en", page());
        assertNull(setUpService());
        assertTrue(callbacks().isEmpty());
        long sent = wifiStates();
        seconds(1);
        // One more status after one more second shows the main cycle running again at one message
        // per second.
        assertEquals(sent + 1, wifiStates());
    }
}

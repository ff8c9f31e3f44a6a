/*
 * Runs the page's fireplace scan against Robolectric's NsdManager shadow. scanFinds() starts
 * discovery from the page and reports one service as found, and each test answers the resolve
 * request with TXT attributes built by resolved(). The tests check the result string sent to the
 * page, which services are left out, the 30-second end of the scan with its Wi-Fi lock released,
 * and how resolve failures are handled.
 */
package sit.electronics.rd.proflameplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class ScanTest extends AppHarness {

    static final String HTTP = "_http._tcp.";

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh service that
     * scanFinds() names and resolved() copies.
     */
    NsdServiceInfo service = new NsdServiceInfo();

    /** Starts a scan from the page and lets it find the service. */
    NsdManager.ResolveListener scanFinds() {
        acceptPolicy();
        start();
        bridge().htmlRequestScan("true");
        service.setServiceName("fireplace");
        service.setServiceType(HTTP);
        nsd().getDiscoveryListeners(HTTP).get(0).onServiceFound(service);
        return nsd().getResolveListeners(service).get(0);
    }

    NsdServiceInfo resolved(String... txt) throws UnknownHostException {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(service.getServiceName());
        info.setServiceType(HTTP);
        info.setHost(InetAddress.getByName("192.168.1.20"));
        // Reads the arguments as name, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < txt.length; i += 2) {
            info.setAttribute(txt[i], txt[i + 1]);
        }
        return info;
    }

    boolean sentResults() {
        return scripts().stream().anyMatch(script -> script.startsWith("sendResultsScan("));
    }

    int locks() {
        return shadowOf(wifiManager()).getActiveLockCount();
    }

    @Test
    public void scanSendsEachFireplaceAndStopsAfter30Seconds() throws Exception {
        scanFinds().onServiceResolved(resolved("mac", "AA:BB:CC:DD:EE:FF", "rev", "2.1", "name", "Living room"));
        seconds(1);
        assertTrue(scripts().contains(
                "sendResultsScan(\"PROFLAMESCAN--||--AA:BB:CC:DD:EE:FF--||--Living room--||--192.168.1.20--||--2.1--|!|--true\")"));
        seconds(28);
        // At 29 seconds the scan still holds one lock and one discovery listener. At 30 seconds
        // both are gone.
        assertEquals(1, locks());
        assertEquals(1, nsd().getDiscoveryListeners(HTTP).size());
        seconds(1);
        assertEquals(0, locks());
        assertNull(nsd().getDiscoveryListeners(HTTP));
    }

    @Test
    public void aNameWithQuotesReachesThePageWhole() throws Exception {
        scanFinds().onServiceResolved(resolved("mac", "AA", "rev", "1", "name", "Den \"North\" 100%"));
        seconds(1);
        assertEquals("PROFLAMESCAN--||--AA--||--Den \"North\" 100%--||--192.168.1.20--||--1--|!|--true",
                lastArgument("sendResultsScan"));
    }

    @Test
    public void scanLeavesOutTheSetUpServiceAndServicesThatAreNoFireplace() throws Exception {
        NsdManager.ResolveListener resolve = scanFinds();
        // Two services are dropped: one that carries key and pass like the set-up service, and one
        // with none of mac, rev or name.
        resolve.onServiceResolved(resolved("mac", "AA", "rev", "1", "name", "Own", "key", "1234", "pass", "secret"));
        resolve.onServiceResolved(resolved("path", "/printer"));
        seconds(1);
        assertFalse(sentResults());
    }

    @Test
    public void resolveAlreadyActiveRetriesAndInternalErrorStopsDiscovery() {
        NsdManager.ResolveListener resolve = scanFinds();
        resolve.onResolveFailed(service, NsdManager.FAILURE_ALREADY_ACTIVE);
        List<NsdManager.ResolveListener> resolving = nsd().getResolveListeners(service);
        // FAILURE_ALREADY_ACTIVE starts a second resolve of the same service while discovery keeps
        // running.
        assertEquals(2, resolving.size());
        assertEquals(1, nsd().getDiscoveryListeners(HTTP).size());

        resolving.get(1).onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
        // FAILURE_INTERNAL_ERROR ends the whole scan: discovery stops and the lock is released.
        assertNull(nsd().getDiscoveryListeners(HTTP));
        assertEquals(0, locks());
    }
}

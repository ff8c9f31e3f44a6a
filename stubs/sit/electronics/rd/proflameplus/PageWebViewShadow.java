package sit.electronics.rd.proflameplus;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's WebView under Robolectric (not the real browser engine).
 * On Android, loadUrl("javascript:...") runs a script on the open page and getUrl() stays the
 * page's URL; here a script is only recorded, in order, and getUrl() stays the last page loaded.
 * Loading a page reports its start and finish to the WebViewClient, as a page that loads does.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

    private static final String SCRIPT = "javascript:";

    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith(SCRIPT)) {
            scripts.add(url.substring(SCRIPT.length()));
        } else {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** Each script sent to the page, in order, without its "javascript:" prefix. */
    public List<String> getScripts() {
        return scripts;
    }
}

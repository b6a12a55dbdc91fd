/*
 * Shows the rides site in a WebView with JavaScript and DOM storage on, and gives its pages a
 * bridge object for starting and stopping the watch service. When starting, the bridge hands the
 * service the WebView's cookie for the polled endpoint, so the service's requests carry the page's
 * session. Notifications reopen the activity with a URL extra, which is read in onCreate for a
 * fresh launch or in onNewIntent for a running one. On API 33 and later it also asks for the
 * notification permission.
 */
package top.misavan.entregador;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The launcher: the rides site in a WebView, whose page starts and stops the ride watch. */
public class MainActivity extends Activity {
    private static final String SITE_URL = "https://rides.example/";

    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The bridge is added before the first loadUrl, so the first page already sees it under
        // this name.
        webView.addJavascriptInterface(new RideWatchBridge(), "ArmagedaoNative");
        setContentView(webView);
        // A plain launch has no extra, so url is null and SITE_URL loads instead.
        String url = getIntent().getStringExtra(RideWatchForegroundService.EXTRA_OPEN_URL);
        webView.loadUrl(url != null ? url : SITE_URL);
        // Without this permission no alert shows on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** The notifications open this activity with CLEAR_TOP | SINGLE_TOP, so a running one gets the URL here. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launch intent.
        setIntent(intent);
        String url = intent.getStringExtra(RideWatchForegroundService.EXTRA_OPEN_URL);
        // An intent without the extra leaves the current page as it is.
        if (url != null) webView.loadUrl(url);
    }

    /** Called by the page as window.ArmagedaoNative. */
    class RideWatchBridge {
        @JavascriptInterface public void startRideWatch(String endpoint, int intervalMs) {
            // The cookie is read from the WebView's own store for the endpoint URL; when there is
            // none, an empty string is sent instead of null.
            String cookie = CookieManager.getInstance().getCookie(endpoint);
            Intent start = new Intent(MainActivity.this, RideWatchForegroundService.class)
                .setAction(RideWatchForegroundService.ACTION_START)
                .putExtra(RideWatchForegroundService.EXTRA_ENDPOINT, endpoint)
                .putExtra(RideWatchForegroundService.EXTRA_COOKIE, cookie != null ? cookie : "")
                .putExtra(RideWatchForegroundService.EXTRA_INTERVAL_MS, intervalMs);
            // From API 26 the service has to be started with startForegroundService, since the
            // page can ask for it while the app is not in front.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(start);
            } else {
                startService(start);
            }
        }

        @JavascriptInterface public void stopRideWatch() {
            // Stopping goes through startService with ACTION_STOP rather than stopService, so the
            // service ends itself when it handles that action.
            startService(new Intent(MainActivity.this, RideWatchForegroundService.class)
                .setAction(RideWatchForegroundService.ACTION_STOP));
        }
    }
}

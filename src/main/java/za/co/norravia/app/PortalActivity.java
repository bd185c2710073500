package za.co.norravia.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Shows a verified school page in a WebView. Its GETs go through SyncNetwork.intercept, and one
 * SyncBridge hands each recognised portal page its offline-store port once the page finishes.
 */
public class PortalActivity extends Activity {
    private SyncBridge bridge;
    /** Whether the current page came from the stored copy (intercept's offline marker). */
    private volatile boolean offline;
    /** open()'s action, handed to the first page only. */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        bridge = new SyncBridge(this, view);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView page, String url, Bitmap favicon) {
                bridge.navigation();
                String start = bridge.tokenScript();
                if (action != null && !action.isEmpty()) {
                    start += "window.__MZ_MOBILE_ACTION=" + JSONObject.quote(action) + ";";
                }
                action = null;
                page.evaluateJavascript(start, null);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView page, WebResourceRequest request) {
                WebResourceResponse response = SyncNetwork.intercept(
                        getApplicationContext(), request, bridge.canCache());
                if (request.isForMainFrame()) offline = response != null
                        && response.getResponseHeaders().containsKey("X-MyManzo-Offline");
                return response;
            }

            @Override
            public void onPageFinished(WebView page, String url) {
                bridge.connect(offline);
            }
        });
        setContentView(view);
        action = getIntent().getStringExtra("mobile_action");
        view.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        bridge.close();
        super.onDestroy();
    }
}

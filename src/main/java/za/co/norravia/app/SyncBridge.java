/*
 * Connects a WebView portal page to the native offline store through a WebMessage channel, passing
 * JSON requests in and JSON answers back. Each navigation clears the unlock flags, issues a fresh
 * token and closes the old port, and every callback compares the token it captured with the
 * current one so that work for an earlier page is dropped. Requests run one at a time on a bounded
 * queue, "prepare" runs on its own thread, and replies go back on the UI thread. The flags and
 * token are changed while holding the SyncStore instance lock.
 */
package za.co.norravia.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncBridge {
    private final Activity activity;
    private final WebView view;
    /**
     * One worker with at most 128 waiting tasks; a further execute throws
     * RejectedExecutionException, which is answered with a busy error.
     */
    private final ThreadPoolExecutor jobs = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(128));
    /**
     * Prepare runs here, so a long run does not hold the single jobs thread.
     */
    private final ExecutorService preparation = Executors.newSingleThreadExecutor();
    private volatile WebMessagePort port;
    private volatile String token = "";
    private volatile boolean cacheWrites = false;
    private volatile String authorisedScope = "";
    private volatile boolean dataReady = false;

    SyncBridge(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
        navigation();
    }

    /**
     * Locks both this bridge and the store so no request sees half-reset state. The new token is
     * two 36-character UUID strings joined, 72 characters in all. Replacing it makes every earlier
     * callback's issued check fail.
     */
    synchronized void navigation() {
        synchronized (SyncStore.get(activity)) {
            dataReady = false;
            cacheWrites = false;
            authorisedScope = "";
            token = UUID.randomUUID().toString() + UUID.randomUUID();
            if (port != null) {
                try { port.close(); } catch (Exception ignored) {}
                port = null;
            }
        }
    }

    boolean canCache() { return cacheWrites; }
    /**
     * JSONObject.quote escapes the token into a valid JavaScript string literal.
     */
    String tokenScript() { return "window.__MZ_SYNC_PORT_TOKEN=" + JSONObject.quote(token) + ";"; }

    void connect(boolean offline) {
        // The token and URL are captured now, so a navigation before the callbacks run makes them
        // stop at the issued check.
        final String issued = token;
        final String page = view.getUrl();
        // Only recognised portal pages receive a message channel; anything else locks the store.
        view.evaluateJavascript("!!document.querySelector('.mymanzo-pl-wrap,.mymanzo-teacher-portal,#mymanzo_teacher_dashboard_workspace_screen,#mymanzo_management_portal,#ms12-management,.mymanzo-admin-portal,body.wp-admin')", value -> {
            if (!issued.equals(token)) return;
            if (!"true".equals(value)) { SyncStore.get(activity).lock(); return; }
            synchronized (SyncStore.get(activity)) {
                // Checked again inside the lock because navigation may have run since the check
                // above.
                if (!issued.equals(token)) return;
                // Online, the store stays locked until bootstrap succeeds; offline, the saved
                // identity becomes the scope, and reads stay locked if that lookup throws.
                if (!offline) SyncStore.get(activity).lock();
                else try { authorisedScope = SyncStore.get(activity).identity(); dataReady = true; } catch (Exception error) { dataReady = false; }
            }
            // Element 0 stays native; element 1 is handed to the page.
            WebMessagePort[] channel = view.createWebMessageChannel();
            final WebMessagePort local = channel[0];
            port = local;
            local.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort receiver, WebMessage message) {
                    // Messages on a replaced port or under an old token are ignored.
                    if (port != local || !issued.equals(token)) return;
                    try {
                        // Null or oversized data throws into the outer catch, which sends no
                        // reply.
                        String raw = message.getData(); if (raw == null || raw.length() > 24_000_000) throw new IllegalArgumentException("Offline request is too large.");
                        JSONObject request = new JSONObject(raw);
                        final String id = request.optString("id");
                        // Requests without a valid id are dropped unanswered.
                        if (!id.matches("[A-Za-z0-9_-]{1,100}")) return;
                        // A page with 128 requests already waiting is told so at once.
                        try { jobs.execute(() -> {
                            if (port != local || !issued.equals(token)) return;
                            JSONObject response = new JSONObject();
                            try {
                                String method = request.getString("method");
                                JSONArray args = request.optJSONArray("args");
                                if (args == null) args = new JSONArray();
                                Object result;
                                if ("bootstrap".equals(method)) {
                                    // The lambda lets bootstrap stop once the port or token
                                    // changes; the earlier scope is passed in.
                                    JSONObject boot = SyncNetwork.bootstrap(activity, args.getString(0), () -> port == local && issued.equals(token), authorisedScope);
                                    synchronized (SyncStore.get(activity)) {
                                        if (port != local || !issued.equals(token)) return;
                                        // Inside the lock the new scope is recorded, reads and
                                        // cache writes are enabled, and the page URL with its role
                                        // is saved both in the store and in preferences.
                                        authorisedScope = boot.getString("scope");
                                        dataReady = true;
                                        cacheWrites = true;
                                        String role = SyncNetwork.portalRole(page, boot);
                                        SyncStore.get(activity).call("put", new JSONArray().put("meta").put("workspace").put("last-url").put(new JSONObject().put("url", page).put("role", role)));
                                        activity.getSharedPreferences("school_device", Context.MODE_PRIVATE).edit().putString("effective_role", role).apply();
                                    }
                                    SchoolPortalPlugin.enrollTrustedDevice(activity, args.getString(0));
                                    result = boot;
                                } else if ("prepare".equals(method)) {
                                    // The prepare task sends its own reply, so the return below
                                    // skips the shared answer call. Its stop check also fails once
                                    // cacheWrites is cleared.
                                    if (!dataReady) throw new SecurityException("Open your verified school workspace first.");
                                    final JSONArray requested = args.optJSONArray(0);
                                    preparation.execute(() -> {
                                        JSONObject preparedResponse = new JSONObject();
                                        try {
                                            SyncNetwork.prepare(activity, page, requested, () -> port == local && issued.equals(token) && cacheWrites);
                                            preparedResponse.put("id", id).put("result", new JSONObject().put("prepared", true));
                                        } catch (Exception error) { try { preparedResponse.put("id", id).put("error", "Some module files could not finish preparing. Reconnect to retry."); } catch (Exception ignored) {} }
                                        answer(local, issued, preparedResponse);
                                    });
                                    return;
                                } else {
                                    // matches needs the whole name to fit, so "put" passes but
                                    // "putAll" does not.
                                    if (!method.matches("status|put|get|list|remove|enqueue|pending|pendingFields|ack|settings|use|modules|evict|stats|invalidateCaches")) throw new SecurityException("Invalid offline operation.");
                                    synchronized (SyncStore.get(activity)) {
                                        if (port != local || !issued.equals(token)) return;
                                        // Before unlocking only "status" answers, with unlocked
                                        // false. Once unlocked, every call first checks the
                                        // authorised scope against the store identity.
                                        if (!dataReady) { if ("status".equals(method)) result = new JSONObject().put("unlocked", false); else throw new SecurityException("Open your verified school workspace or sign in online first."); }
                                        else { SyncNetwork.verifyPageScope(authorisedScope, SyncStore.get(activity).identity()); result = SyncStore.get(activity).call(method, args); }
                                    }
                                }
                                response.put("id", id).put("result", result);
                            } catch (Exception error) {
                                try {
                                    // A null exception message is replaced with a generic text.
                                    response.put("id", id).put("error", error.getMessage() == null ? "Offline data is unavailable." : error.getMessage());
                                    // Clearing both flags refuses later reads and stops any
                                    // prepare run until bootstrap succeeds again.
                                    if (error instanceof SyncNetwork.AuthenticationRequired) { cacheWrites = false; dataReady = false; response.put("authDenied", true); }
                                } catch (Exception ignored) {}
                            }
                            answer(local, issued, response);
                        }); } catch (RejectedExecutionException busy) {
                            answer(local, issued, new JSONObject().put("id", id).put("error", "Too many offline requests are waiting. Try again."));
                        }
                    } catch (Exception ignored) {}
                }
            });
            // The first message carries the token and the page's port, sent only to the SITE
            // origin.
            view.postWebMessage(new WebMessage(issued, new WebMessagePort[]{channel[1]}), Uri.parse(SyncNetwork.SITE));
        });
    }

    /**
     * The reply is serialised on the calling thread and posted on the UI thread, and it is dropped
     * if the port or token changed meanwhile.
     */
    private void answer(WebMessagePort local, String issued, JSONObject value) {
        final String reply = value.toString();
        activity.runOnUiThread(() -> { if (port == local && issued.equals(token)) try { local.postMessage(new WebMessage(reply)); } catch (Exception ignored) {} });
    }

    /**
     * navigation runs first, invalidating the token and closing the port; shutdownNow then
     * interrupts the running tasks and discards queued ones.
     */
    void close() { navigation(); jobs.shutdownNow(); preparation.shutdownNow(); }
}

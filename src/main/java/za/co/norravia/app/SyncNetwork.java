/*
 * Routes the WebView's school-site traffic and offline preparation through one guarded HTTP path,
 * keeping verified copies in SyncStore for later offline use. bootstrap fetches a device lease and
 * authorizes the store; prepare downloads a controller page plus listed assets; intercept proxies
 * live GET requests and falls back to stored assets when the network path throws. The static
 * assetDenials map is read and bumped under the store's monitor, so a denial that arrives during a
 * download changes the epoch and makes storeAsset refuse the stale copy. Stored HTML is served
 * again only while its permission stamp still matches the current one.
 */
package za.co.norravia.app;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Same-origin authentication, resource type checks, and resource interception. */
final class SyncNetwork {
    /**
     * Origin used for cookie lookups and the bootstrap URL; school() checks the same host
     * separately.
     */
    static final String SITE = "https://school-portal.example";

    /**
     * Keyed by scope plus "|" plus key(url); the value counts denials for that identity and URL
     * and acts as an epoch. Entries are only ever incremented in this class.
     */
    static final Map<String, Long> assetDenials = new HashMap<>();

    /**
     * A separate IOException subtype so callers can tell a sign-in problem apart from other I/O
     * failures.
     */
    static class AuthenticationRequired extends IOException {
        AuthenticationRequired(String message) { super(message); }
    }

    /**
     * A null or empty expected account skips the check; otherwise any difference throws, including
     * a null actual value.
     */
    static void verifyPageScope(String expected, String actual) throws AuthenticationRequired {
        if (expected != null && !expected.isEmpty() && !expected.equals(actual)) {
            throw new AuthenticationRequired("The school account changed. Reopen the workspace to continue.");
        }
    }

    /**
     * Profile media URLs are rebuilt with sorted query parameters, no fragment and no "v"
     * parameter, so "/?v=2&myschool_profile_media=X" and "/?myschool_profile_media=X&v=3" share
     * one key. Every other URL is hashed verbatim, so any query difference yields a separate
     * entry. The result is 64 lowercase hex characters.
     */
    static String key(String url) throws Exception {
        String identity = url;
        if (profileMedia(url)) {
            Uri info = Uri.parse(url);
            Uri.Builder builder = info.buildUpon().clearQuery().fragment(null);
            List<String> parameters = new ArrayList<>(info.getQueryParameterNames());
            Collections.sort(parameters);
            for (String parameter : parameters) {
                if ("v".equals(parameter)) { continue; }
                for (String value : info.getQueryParameters(parameter)) {
                    builder.appendQueryParameter(parameter, value);
                }
            }
            identity = builder.build().toString();
        }
        StringBuilder out = new StringBuilder();
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(identity.getBytes(StandardCharsets.UTF_8));
        // Each digest byte becomes exactly two hex digits; Locale.ROOT keeps the digits ASCII
        // whatever the device locale.
        for (byte item : bytes) { out.append(String.format(Locale.ROOT, "%02x", item)); }
        return out.toString();
    }

    /**
     * Requires exactly https, the exact school host, no user info and no explicit port, so even an
     * explicit ":443" is rejected because getPort then returns 443. An unparseable URL yields
     * false.
     */
    static boolean school(String url) {
        try {
            URI info = new URI(url);
            return "https".equals(info.getScheme())
                    && "school-portal.example".equals(info.getHost())
                    && info.getUserInfo() == null && info.getPort() == -1;
        } catch (Exception failure) { return false; }
    }

    static HttpURLConnection connection(String url) throws Exception {
        if (!school(url)) { throw new SecurityException("Only school pages are allowed."); }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects come back as 3xx statuses instead of being followed, so callers see them as
        // non-200 results.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000); connection.setReadTimeout(60000);
        connection.setRequestProperty("X-MZ-School-App", "1");
        // Reuses the WebView's cookies so these requests carry the same sign-in session as the
        // page.
        String cookie = CookieManager.getInstance().getCookie(SITE);
        if (cookie != null) { connection.setRequestProperty("Cookie", cookie); }
        return connection;
    }

    /**
     * Closes the source when done. The size check runs before each write, so at most limit bytes
     * are ever buffered; a body of exactly limit bytes is accepted, one byte more throws.
     */
    static byte[] bytes(InputStream source, int limit) throws Exception {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) {
                    throw new IOException("Offline item exceeds cache limit."); }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The status line's header entry has a null key, which equalsIgnoreCase rejects, so only real
     * Set-Cookie headers are copied back into the WebView's store.
     */
    static void cookies(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"set-cookie".equalsIgnoreCase(header.getKey())) { continue; }
            for (String value : header.getValue()) {
                CookieManager.getInstance().setCookie(SITE, value);
            }
        }
    }

    /**
     * Precedence: a management view wins only if status allows management; portal=management falls
     * back to the status role when not allowed; a known portal name is returned as is; otherwise
     * paths under /wp-admin give "admin" and everything else gives the status role.
     */
    static String portalRole(String url, JSONObject status) {
        Uri info = Uri.parse(url);
        String portal = info.getQueryParameter("portal");
        if ("management".equals(info.getQueryParameter("mymanzo_view"))
                && status.optBoolean("management")) { return "management"; }
        if ("management".equals(portal)) {
            return status.optBoolean("management") ? "management" : status.optString("role");
        }
        if (Arrays.asList("teacher", "parent", "learner", "alumni", "admin").contains(portal)) {
            return portal;
        }
        return info.getPath() != null && info.getPath().startsWith("/wp-admin") ? "admin" : status.optString("role");
    }

    static JSONObject bootstrap(Context context, String deviceId, BooleanSupplier current,
            String pageAccount) throws Exception {
        // The device id is validated before any network call: 24 to 100 characters, letters,
        // digits, underscore or hyphen only.
        if (!deviceId.matches("[A-Za-z0-9_-]{24,100}")) {
            throw new IllegalArgumentException("Invalid app device identity."); }
        SyncStore store = SyncStore.get(context);
        HttpURLConnection connection = connection(SITE + "/wp-json/myschool-offline/v1"
                + "/bootstrap?deviceId=" + URLEncoder.encode(deviceId, "UTF-8"));
        try {
            int status = connection.getResponseCode();
            // The URL is checked again against school() after the response arrives, before
            // anything in the body is trusted.
            if (!school(connection.getURL().toString())) {
                throw new SecurityException("School authentication redirected outside the school."); }
            // Error statuses read the error stream so the server's message can be shown; the body
            // is capped at 8 << 20 = 8,388,608 bytes. An error with no body or one that is not JSON
            // reads as an empty object, so its status still decides below.
            JSONObject data;
            try {
                data = new JSONObject(new String(bytes(status >= 400
                        ? connection.getErrorStream() : connection.getInputStream(), 8 << 20),
                        StandardCharsets.UTF_8));
            } catch (Exception unreadable) {
                if (status < 400) throw unreadable;
                data = new JSONObject();
            }
            // All store changes happen under the store's monitor, the same lock used by
            // storeAsset, assetEpoch and discardDenied.
            synchronized (store) {
                // Aborts before touching the store if the screen changed while the request was in
                // flight.
                if (!current.getAsBoolean()) {
                    throw new SecurityException("The school screen changed during offline preparation.");
                }
                if (status >= 400) {
                    if (status == 401 || status == 403) {
                        // On 401 or 403 the last authorization is invalidated before the error is
                        // thrown.
                        store.invalidateLast();
                        throw new AuthenticationRequired(data.optString("message", "Refresh your school sign-in."));
                    }
                    throw new IllegalStateException(data.optString("message", "Sign in online to prepare offline access."));
                }
                // A missing protocol field reads as 0 and is rejected just like any value other
                // than 1.
                if (data.optInt("protocol") != 1) {
                    throw new IllegalStateException("The school has not enabled this offline protocol yet.");
                }
                if (!current.getAsBoolean()) {
                    throw new SecurityException("The school screen changed during offline preparation.");
                }
                // A scope that differs from the page's account locks the store before the error
                // propagates.
                try { verifyPageScope(pageAccount, data.getString("scope")); }
                catch (AuthenticationRequired changed) { store.lock(); throw changed; }
                // The lease length is taken from the server's own two timestamps and added to the
                // local clock, so device clock skew does not shift it. Example: serverTime 1000
                // and leaseExpires 61000 give now plus 60000 ms; a negative difference clamps to
                // now.
                long expires = System.currentTimeMillis() + Math.max(0L,
                        data.getLong("leaseExpires") - data.getLong("serverTime"));
                store.authorize(data.getString("scope"), expires, data.getString("role"));
                store.call("put", new JSONArray().put("meta").put("workspace").put("bootstrap").put(data));
                // One-time import of legacy drafts, marked dirty. The flag is written after the
                // loop, so a failure partway through repeats the import on the next bootstrap.
                if (store.call("get", new JSONArray().put("meta").put("workspace")
                        .put("legacy-migrated")) == JSONObject.NULL) {
                    JSONArray legacy = new OfflineVault(context)
                            .exportVerifiedScope(data.getString("scope"));
                    for (int index = 0; index < legacy.length(); index++) {
                        JSONObject item = legacy.getJSONObject(index);
                        if ("draft".equals(item.optString("kind"))) {
                            store.call("put", new JSONArray().put("draft").put("legacy")
                                    .put(item.getString("id")).put(item)
                                    .put(new JSONObject().put("dirty", true)));
                        }
                    }
                    store.call("put", new JSONArray().put("meta").put("workspace")
                            .put("legacy-migrated").put(true));
                }
                return data;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Without a bootstrap permissionStamp the result is just the revoked-records JSON, or "{}"
     * when none exist. Otherwise it is an object of revoked records, scope stamp and epoch, so a
     * change to any of them changes the string.
     */
    static String permissionStamp(SyncStore store) throws Exception {
        Object revoked = store.call("get", new JSONArray().put("meta").put("workspace").put("revoked-records"));
        String records = revoked == JSONObject.NULL ? "{}" : revoked.toString();
        Object bootstrap = store.call("get", new JSONArray().put("meta").put("workspace").put("bootstrap"));
        if (!(bootstrap instanceof JSONObject)
                || ((JSONObject) bootstrap).optString("permissionStamp").isEmpty()) {
            return records;
        }
        JSONObject value = (JSONObject) bootstrap;
        return new JSONObject()
                .put("revoked", revoked == JSONObject.NULL ? new JSONObject() : revoked)
                .put("scope", value.getString("permissionStamp"))
                .put("epoch", value.optString("permissionEpoch", ""))
                .toString();
    }

    /**
     * Non-HTML entries always pass. HTML is refused while the revalidation flag is true; otherwise
     * its stored stamp, defaulting to "{}", must equal the current permissionStamp.
     */
    static boolean cachedHtmlAllowed(SyncStore store, JSONObject item) throws Exception {
        if (!item.optString("type").contains("text/html")) { return true; }
        if (Boolean.TRUE.equals(store.call("get", new JSONArray().put("meta").put("workspace")
                .put("revalidation-required")))) {
            return false;
        }
        // Cached HTML is only served while its permission stamp matches the current one.
        return item.optString("permissions", "{}").equals(permissionStamp(store));
    }

    static long assetEpoch(SyncStore store, String url, String scope) throws Exception {
        synchronized (store) {
            // Returns 0 for a URL never denied under this scope.
            return assetDenials.getOrDefault(scope + "|" + key(url), 0L);
        }
    }

    /**
     * Callers capture denialEpoch before their request; if the identity changed or a denial was
     * recorded since then, nothing is written and false is returned.
     */
    static boolean storeAsset(SyncStore store, String url, String scope,
            long denialEpoch, JSONObject value) throws Exception {
        synchronized (store) {
            if (!scope.equals(store.identity())
                    || assetEpoch(store, url, scope) != denialEpoch) {
                return false;
            }
            store.call("put", new JSONArray().put("asset").put("workspace").put(key(url)).put(value));
            return true;
        }
    }

    static void discardDenied(SyncStore store, String url, int status,
            String scope) throws Exception {
        synchronized (store) {
            // Only 401, 403 and 404 for the current identity count as denials; any other status
            // does nothing.
            if ((status == 401 || status == 403 || status == 404) && scope.equals(store.identity())) {
                try {
                    String denied = scope + "|" + key(url);
                    assetDenials.put(denied, assetDenials.getOrDefault(denied, 0L) + 1L);
                    store.call("remove", new JSONArray().put("asset").put("workspace").put(key(url)));
                } catch (Exception failure) {
                    // If the removal fails the store is locked, so a copy that should have been
                    // dropped cannot be served.
                    store.lock();
                    throw failure;
                }
            }
        }
    }

    /**
     * Returning null lets the WebView load the request itself; non-school URLs, non-GET methods
     * and the excluded API, logout and revoke paths are never proxied or cached.
     */
    static WebResourceResponse intercept(Context context, WebResourceRequest request,
            boolean firstView) {
        String url = request.getUrl().toString();
        if (!school(url) || !"GET".equals(request.getMethod())
                || url.matches(".*(admin-ajax\\.php|/wp-json/|logout|revoke-primary).*")) {
            return null;
        }
        SyncStore store = SyncStore.get(context);
        try {
            // A locked store, or a failure reading its status, leaves the request to the WebView.
            if (!store.status().optBoolean("unlocked")) { return null; }
        } catch (Exception failure) { return null; }
        HttpURLConnection connection = null;
        final String assetKey;
        final String scope;
        final long denialEpoch;
        try {
            // Key, scope and epoch are captured before the request so a denial recorded during the
            // download is detected in storeAsset.
            assetKey = key(url);
            scope = store.identity();
            denialEpoch = assetEpoch(store, url, scope);
        } catch (Exception failure) { return null; }
        try {
            connection = connection(url);
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if (!header.getKey().equalsIgnoreCase("Host")) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            // Denials are recorded before the success check so a 401, 403 or 404 always drops the
            // stored copy.
            discardDenied(store, url, status, scope);
            // Only 200 from a school URL is served live. Other statuses return null at the end of
            // this block without trying the stored copy; only a thrown exception reaches the
            // fallback below.
            if (status == 200 && school(connection.getURL().toString())) {
                cookies(connection); String type = connection.getContentType(); if (type == null
                        || !type.matches(".*(javascript|css|image/|font/|text/html).*")) {
                    return null;
                }
                // A declared length over 5 MiB is refused before reading; an unknown length of -1
                // proceeds and bytes() enforces the same cap.
                if (connection.getContentLengthLong() > (5 << 20)) { return null; }
                byte[] data = bytes(connection.getInputStream(), 5 << 20);
                String text = new String(data, StandardCharsets.UTF_8); boolean html
                        = type.contains("text/html");
                // Only non-HTML responses on a first view are stored, and only while the identity
                // is unchanged.
                if (firstView && !html && scope.equals(store.identity())
                        && (!html || text.matches("(?s).*(mymanzo-teacher-portal|mymanzo_teacher_dashboard_workspace_screen|mymanzo_management_portal|mymanzo-pl-wrap).*"))) {
                    storeAsset(store, url, scope, denialEpoch,
                            new JSONObject().put("body", Base64.encodeToString(data, Base64.NO_WRAP))
                            .put("type", type).put("url", url));
                }
                // The live response is returned whether or not storeAsset accepted the copy.
                return response(type, data, false);
            }
            return null;
        } catch (Exception ignored) { } finally {
            if (connection != null) { connection.disconnect(); }
        }
        // The network path failed: serve the stored copy for the same identity, if allowed.
        try {
            // The identity captured before the request must still be current before any stored
            // copy is used.
            if (!scope.equals(store.identity())) { return null; }
            Object value = store.call("get", new JSONArray().put("asset").put("workspace").put(assetKey));
            if (!(value instanceof JSONObject)) { return null; }
            JSONObject asset = (JSONObject) value;
            if (!cachedHtmlAllowed(store, asset)) { return null; }
            // Fallback responses carry the offline marker header.
            return response(asset.getString("type"), Base64.decode(asset.getString("body"), Base64.NO_WRAP), true);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Matches only the root path with a myschool_profile_media parameter of exactly 32 lowercase
     * hex digits in the raw query, so percent-encoded forms do not match.
     */
    static boolean profileMedia(String url) {
        try {
            URI info = new URI(url);
            return "/".equals(info.getPath()) && info.getRawQuery() != null
                    && Pattern.compile(
                    "(?:^|&)myschool_profile_media=[a-f0-9]{32}(?:&|$)")
                    .matcher(info.getRawQuery()).find();
        } catch (Exception failure) { return false; }
    }

    /**
     * Critical means the controller page itself, any .js or .css path, or a deep-analysis PNG
     * named with 16 hex digits. An unparseable URL throws.
     */
    static boolean criticalResource(String controller, String url) throws Exception {
        return url.equals(controller)
                || new URI(url).getPath().matches("(?i).+\\.(js|css)$")
                || new URI(url).getPath()
                .matches("(?i).*/deep-analysis/image-[a-f0-9]{16}\\.png$");
    }

    static void verifyResourceType(String controller, String url, String contentType)
            throws Exception {
        if (!criticalResource(controller, url)) { return; }
        String path = new URI(url).getPath().toLowerCase(Locale.ROOT);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        // Each clause applies only to its own category, so a .css answered with text/html fails,
        // while non-matching categories are unconstrained. A null type becomes "", which fails
        // every category.
        boolean valid = (!url.equals(controller) || type.startsWith("text/html"))
                && (!path.endsWith(".css") || type.startsWith("text/css"))
                && (!path.endsWith(".js") || type.contains("javascript") || type.contains("ecmascript"))
                && (!path.matches(".*/deep-analysis/image-[a-f0-9]{16}\\.png$") || type.startsWith("image/png"));
        if (!valid) {
            throw new IOException("A required module file needs an online sign-in or a fresh download.");
        }
    }

    static void prepare(Context context, String controller, JSONArray resources,
            BooleanSupplier current) throws Exception {
        SyncStore store = SyncStore.get(context); String scope = store.identity();
        // The set keeps insertion order and drops duplicates, so the controller is fetched first.
        LinkedHashSet<String> items = new LinkedHashSet<>();
        if (school(controller)) { items.add(controller); }
        if (resources != null) {
            // The limit is checked on the raw array before filtering, so 201 entries throw even if
            // most would be dropped.
            if (resources.length() > 200) {
                throw new IllegalArgumentException("Too many offline resources."); }
            for (int index = 0; index < resources.length(); index++) {
                String value = resources.getString(index); if (school(value) && (
                        new URI(value).getPath().matches("(?i).+\\.(js|css|png|jpg|jpeg|gif|webp|svg|woff2?|ttf)$")
                        || profileMedia(value))) { items.add(value); }
            }
        }
        for (String url : items) {
            if (!current.getAsBoolean() || !scope.equals(store.identity())) {
                throw new SecurityException("The school screen changed during offline preparation."); }
            // The stamp is captured before the download and stored with the asset, so
            // cachedHtmlAllowed later compares against the permissions that held at fetch time.
            String permissions = permissionStamp(store);
            long denialEpoch = assetEpoch(store, url, scope);
            HttpURLConnection connection = connection(url);
            try {
                int status = connection.getResponseCode(); discardDenied(store, url, status, scope);
                if (status != 200 || !school(connection.getURL().toString())) {
                    // Failures on non-critical resources skip that item; failures on critical ones
                    // abort the whole preparation.
                    if (criticalResource(controller, url)) {
                        throw new IOException("A module file could not be prepared."); }
                    continue; }
                String contentType = connection.getContentType(); verifyResourceType(controller, url, contentType);
                if (contentType == null) { continue; } byte[] data = bytes(connection.getInputStream(), 5 << 20);
                // HTML must contain one of the workspace markers; a controller page answered with
                // anything else throws.
                if (contentType.contains("text/html") && !new String(data, StandardCharsets.UTF_8)
                        .matches("(?s).*(mymanzo-teacher-portal|mymanzo_teacher_dashboard_workspace_screen|mymanzo_management_portal|mymanzo-pl-wrap).*")) {
                    if (criticalResource(controller, url)) {
                        throw new IOException("Open your signed-in school workspace to prepare this page."); }
                    continue;
                }
                // Rechecked after the download, since the screen or identity may change while
                // bytes are read.
                if (!current.getAsBoolean() || !scope.equals(store.identity())) {
                    throw new SecurityException("The school screen changed during offline preparation."); }
                // A refused write, meaning the identity changed or a denial arrived mid-download,
                // is fatal only for critical resources.
                if (!storeAsset(store, url, scope, denialEpoch,
                        new JSONObject().put("body", Base64.encodeToString(data, Base64.NO_WRAP))
                        .put("type", contentType).put("url", url).put("permissions", permissions))
                        && criticalResource(controller, url)) {
                    throw new IOException("Module access changed during preparation.");
                }
            } finally { connection.disconnect(); }
        }
    }

    private static WebResourceResponse response(String type, byte[] data, boolean offline) {
        Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store");
        if (offline) { headers.put("X-MyManzo-Offline", "1"); }
        // The MIME type is the part before ";", so "text/css; charset=utf-8" becomes "text/css";
        // the encoding is always reported as UTF-8, and no-store keeps the WebView from caching
        // its own copy.
        return new WebResourceResponse(type.split(";")[0], "UTF-8", 200, "OK", headers,
                new ByteArrayInputStream(data));
    }
}

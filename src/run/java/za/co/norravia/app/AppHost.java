/*
 * The host of a run: launches MainActivity under Robolectric as Android launches it and plays
 * what surrounds the app here: the web app posting plug-in calls into the WebView's androidBridge
 * (a com.getcapacitor.MessageHandler) and reading window.Capacitor.fromNative answers; the user at
 * dialogs, the PIN field and the fingerprint prompt (Robolectric's biometric shadows stand for the
 * hardware); the WebView loading a portal page (its requests, page events and the page script's
 * answer to the workspace-marker check); and the portal page talking on the port SyncBridge hands
 * it. Start (the README's start command) and the tests both drive the app through it.
 */
package za.co.norravia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import za.co.norravia.stub.AndroidKeyStoreProvider;

final class AppHost {
    static final String SITE = "https://school-portal.example";
    private static final Pattern MARKERS = Pattern.compile("class=\"[^\"]*\\b(mymanzo-pl-wrap|"
            + "mymanzo-teacher-portal|mymanzo-admin-portal|wp-admin)\\b|id=\"(mymanzo_teacher_dashboard_"
            + "workspace_screen|mymanzo_management_portal|ms12-management)\"");

    interface Check {
        boolean done() throws Exception;
    }

    final MainActivity main;
    private final ShadowWebView appView;
    private final MessageHandler androidBridge;
    private final Map<String, JSONObject> answers = new HashMap<>();
    private String lastScript;
    private int nextCallback;
    private Object seenPrompt;
    /** Where the host tells what the screen shows (a dialog, a prompt, a portal page); may be null. */
    PrintStream out;
    ActivityController<PortalActivity> portal;
    WebView portalView;
    private RoboWebMessagePort pagePort;
    /** The mobile action the open page was handed at its start, or null. */
    String pageAction;
    private int pageRead;

    /** A new app process on a phone with an enrolled fingerprint, launched from its icon. */
    AppHost() throws Exception {
        AndroidKeyStoreProvider.install();
        java.lang.reflect.Field store = SyncStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowBiometricManager biometrics = Shadow.extract(main.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        appView = shadowOf(main.getBridge().getWebView());
        androidBridge = (MessageHandler) appView.getJavascriptInterface("androidBridge");
    }

    /** Posts a plug-in call as Capacitor's native-bridge.js does; returns its callback id. */
    String post(String method, JSONObject options) throws Exception {
        String id = String.valueOf(++nextCallback);
        androidBridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "SchoolPortal").put("methodName", method)
                .put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /** The call's answer (fromNative's object), or null when the app waits on the user first. */
    JSONObject answer(String id) throws Exception {
        until(() -> answers.containsKey(id) || waitingOnUser(), 30000);
        return answers.remove(id);
    }

    JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    /** Runs the app's main thread until the check holds; false when the wait ran out. */
    boolean until(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!check.done()) {
            if (System.currentTimeMillis() > end) return false;
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(2));
            }
            String script = appView.getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript)) {
                lastScript = script;
                if (script.startsWith("window.Capacitor.fromNative(")) {
                    JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
                    answers.put(answer.getString("callbackId"), answer);
                }
            }
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) openPortal(started);
        }
        return true;
    }

    /** True once the app is idle with a dialog or fingerprint prompt not reported yet. */
    boolean waitingOnUser() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) return false;
        Object prompt = ShadowBiometricPrompt.getCurrentPrompt();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Object shown = prompt != null ? prompt : dialog != null && dialog.isShowing() ? dialog : null;
        if (shown == null || shown == seenPrompt) return false;
        seenPrompt = shown;
        if (out != null) {
            out.println(prompt != null ? "[fingerprint prompt]" : "[dialog] "
                    + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        return true;
    }

    /** The user presses the showing dialog's button with this label. */
    void press(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
                AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("No button " + label);
    }

    /** The user types into the PIN field and presses Continue; the field's error if it stays. */
    CharSequence pin(String digits) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(digits);
        press("Continue");
        return dialog.isShowing() ? field.getError() : null;
    }

    void fingerprint() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /** Android starts the PortalActivity that open() asked for, and its WebView loads the page. */
    private void openPortal(Intent intent) throws Exception {
        if (!PortalActivity.class.getName().equals(intent.getComponent().getClassName())) return;
        if (portal != null) portal.pause().stop().destroy();
        portal = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        portalView = (WebView) ((ViewGroup) portal.get().findViewById(android.R.id.content)).getChildAt(0);
        load();
    }

    /**
     * Plays the WebView loading its URL: the main-frame request (fetched by the browser itself when
     * intercept leaves it), page start, the page's school-site files, page finish, and the page's
     * answer to SyncBridge's marker check; then takes the port the page was handed.
     */
    void load() throws Exception {
        ShadowWebView web = shadowOf(portalView);
        String url = web.getLastLoadedUrl();
        WebViewClient client = web.getWebViewClient();
        WebResourceResponse response = client.shouldInterceptRequest(portalView, request(url, true));
        String html;
        try {
            html = new String(response != null ? read(response.getData())
                    : read(connect(url, "GET").getInputStream()), UTF_8);
        } catch (java.io.IOException offline) {
            html = "";
        }
        client.onPageStarted(portalView, url, null);
        Matcher action = Pattern.compile("__MZ_MOBILE_ACTION=(\"(?:[^\"\\\\]|\\\\.)*\")")
                .matcher(String.valueOf(web.getLastEvaluatedJavascript()));
        pageAction = action.find() ? new JSONArray("[" + action.group(1) + "]").getString(0) : null;
        Matcher files = Pattern.compile(Pattern.quote(SITE) + "/[^\"'\\s]+").matcher(html);
        while (files.find()) client.shouldInterceptRequest(portalView, request(files.group(), false));
        client.onPageFinished(portalView, url);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(String.valueOf(MARKERS.matcher(html).find()));
        List<RoboWebMessagePort[]> ports = web.getCreatedPorts();
        pagePort = ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
        pageRead = 0;
        if (out != null) out.println("[portal] " + url + (pagePort == null ? "" : " (port handed over)")
                + (pageAction == null ? "" : " action " + pageAction));
    }

    /** The portal page sends one message on its port; SyncBridge's reply, null if it has no port. */
    JSONObject page(JSONObject message) throws Exception {
        if (pagePort == null) return null;
        String id = message.getString("id");
        pagePort.postMessage(new WebMessage(message.toString()));
        JSONObject[] reply = {null};
        until(() -> {
            List<String> received = pagePort.getReceivedMessages();
            while (reply[0] == null && pageRead < received.size()) {
                JSONObject next = new JSONObject(received.get(pageRead++));
                if (id.equals(next.optString("id"))) reply[0] = next;
            }
            return reply[0] != null;
        }, 60000);
        return reply[0];
    }

    WebResourceResponse intercept(String url) {
        return shadowOf(portalView).getWebViewClient().shouldInterceptRequest(portalView, request(url, false));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static byte[] read(InputStream input) throws Exception {
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    private static HttpURLConnection connect(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        String cookie = CookieManager.getInstance().getCookie(SITE);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    /** Signs in on the site's login page as the WebView does; true when a session cookie came. */
    static boolean signIn(String user, String password) throws Exception {
        List<String> cookies = login(user, password);
        for (String cookie : cookies) CookieManager.getInstance().setCookie(SITE, cookie);
        return !cookies.isEmpty();
    }

    private static List<String> login(String user, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SITE + "/wp-login.php").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(("log=" + URLEncoder.encode(user, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(UTF_8));
        }
        return connection.getHeaderFields().getOrDefault("Set-Cookie", List.of());
    }

    /** Another phone signs in to the account, trusts itself and holds the live app session. */
    static void otherDevice(String user, String password, String role) throws Exception {
        String cookie = login(user, password).get(0).split(";")[0];
        String device = "other-phone-0123456789abcdef";
        JSONObject enrolled = rest("device-enroll", cookie, new JSONObject().put("device_id", device));
        rest("device-resume", null, new JSONObject().put("role", role).put("device_id", device)
                .put("token", enrolled.getString("token")));
    }

    private static JSONObject rest(String route, String cookie, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                SITE + "/wp-json/mz-mobile/v1/" + route).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(UTF_8));
        }
        return new JSONObject(new String(read(connection.getInputStream()), UTF_8));
    }

    /** The site stand-in's test controls: reset, down or up. */
    static void site(String control) throws Exception {
        HttpURLConnection connection = connect(SITE + "/__stub/" + control, "POST");
        if (connection.getResponseCode() != 200) throw new IllegalStateException("site " + control);
    }

    /**
     * Leaves on the device what the app's earlier version stored in its PIN vault: the PIN's
     * PBKDF2 hash and salt, and the items sealed under the vault's keystore key.
     */
    void legacyVault(String pin, JSONArray items) throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("mymanzo_offline_vault_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKey());
        byte[] sealed = cipher.doFinal(items.toString().getBytes(UTF_8));
        byte[] iv = cipher.getIV();
        byte[] value = new byte[1 + iv.length + sealed.length];
        value[0] = (byte) iv.length;
        System.arraycopy(iv, 0, value, 1, iv.length);
        System.arraycopy(sealed, 0, value, 1 + iv.length, sealed.length);
        main.getSharedPreferences("school_device", Context.MODE_PRIVATE).edit()
                .putString("vault_pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString("vault_pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .putString("vault_items", Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }
}

/*
 * Bridges the web app to native screens and the school's mz-mobile REST routes. open() checks a
 * portal link, then for signed-in or trusted portals asks for a fingerprint or app PIN. It then
 * restores a server session through TrustedSessionRestore and starts PortalActivity. Every server
 * call goes through privateDeviceRequest or accountRequest, which send and store WebView cookies
 * so native and web share one session. All methods share the "school_device" SharedPreferences
 * keys: signed_in_<role>, push_token, pending_unreg_token, biometrics_enabled, effective_role and
 * open_settings_next. Network work runs on background threads and dialogs and activity starts are
 * posted to the UI thread.
 */
package za.co.norravia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.EditText;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "SchoolPortal")
public class SchoolPortalPlugin extends Plugin {
    /**
     * HOST is the only host open() accepts for both the requested URL and a restored home URL;
     * SITE is the base of every REST route and the origin whose WebView cookies are sent.
     */
    private static final String HOST = "school-portal.example";
    private static final String SITE = "https://school-portal.example";

    /**
     * Returns true only when the device reports fingerprint hardware and BiometricManager says
     * weak biometrics can authenticate right now, so hardware with no enrolled finger counts as
     * unavailable. Any RuntimeException also yields false, sending callers to the PIN path.
     */
    private boolean fingerprintAvailable() {
        try {
            if (!getContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_FINGERPRINT)) return false;
            BiometricManager manager = BiometricManager.from(getContext());
            return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Sends {"token": token} to the device route with the given method, POST to register and
     * DELETE to remove, carrying the WebView cookie so the server can tie the token to the
     * signed-in account. It blocks and returns true only on a 2xx status; an empty token, any
     * exception or any other status gives false.
     */
    private static boolean privateDeviceRequest(
            Context context, String method, String token) {
        if (token == null || token.isEmpty()) return false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    SITE + "/wp-json/mz-mobile/v1/device").openConnection();
            connection.setRequestMethod(method);
            // Six-second connect and read limits keep a stalled server from holding the calling
            // thread for long.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("X-MZ-School-App", "1");
            connection.setRequestProperty("Content-Type", "application/json");
            String cookie = CookieManager.getInstance().getCookie(SITE);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            byte[] body = new JSONObject().put("token", token)
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // The exact body length is set before the stream is opened, which sends a
            // Content-Length header instead of chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // getResponseCode completes the exchange; e.g. 204 counts as success, while 302 or 401
            // both return false.
            int status = connection.getResponseCode();
            return status >= 200 && status < 300;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success, failure and exception alike, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Re-sends the stored push_token as a POST on a new thread; nothing happens when no token is
     * stored, and the result is not reported anywhere.
     */
    public static void registerPrivateDevice(Context context) {
        SharedPreferences device = context.getSharedPreferences(
                "school_device", Context.MODE_PRIVATE);
        String token = device.getString("push_token", "");
        if (!token.isEmpty()) {
            new Thread(() -> privateDeviceRequest(context, "POST", token)).start();
        }
    }

    public static void unregisterCommunityDevice(Context context) {
        // Intentionally a no-op.
    }

    private static void unregisterDeviceRequest(Context context, String token) {
        privateDeviceRequest(context, "DELETE", token);
    }

    /**
     * Retries the DELETE that signOut records when its own removal failed. The pending key is
     * removed only after a 2xx, so a failed retry leaves it for the next call;
     * getBiometricsEnabled triggers this on every call.
     */
    private void retryPendingUnregister() {
        SharedPreferences device = getContext().getSharedPreferences(
                "school_device", Context.MODE_PRIVATE);
        String token = device.getString("pending_unreg_token", "");
        if (token.isEmpty()) return;
        new Thread(() -> {
            if (privateDeviceRequest(getContext(), "DELETE", token)) {
                device.edit().remove("pending_unreg_token").apply();
            }
        }).start();
    }

    /** Thrown for every account-bridge HTTP error (any 4xx/5xx status). */
    private static final class AccountRequestException extends IllegalStateException {
        final String code;   /* Server error code, e.g. mz_other_device */
        /**
         * HTTP status of the rejected request, always 400 or above; open() treats 401 and 403 as
         * meaning the remembered home is no longer valid.
         */
        final int status;

        AccountRequestException(int status, String code, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    /**
     * Convenience overload with no body; a POST through it sends an empty, zero-length body.
     */
    private JSONObject accountRequest(String method, String path) throws Exception {
        return accountRequest(method, path, null);
    }

    /**
     * Uses the plugin's own context so instance methods need not pass one.
     */
    private JSONObject accountRequest(
            String method, String path, JSONObject body) throws Exception {
        return accountRequest(getContext(), method, path, body);
    }

    /**
     * Blocking request to the account bridge. Redirects are turned into an error and Set-Cookie
     * headers are copied into the WebView cookie store. The body, taken from the error stream when
     * the status is 400 or more, is parsed as a JSON object, and a status of 400 or more becomes
     * an AccountRequestException carrying the server's code and message.
     */
    private static JSONObject accountRequest(
            Context context, String method, String path, JSONObject body)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                SITE + "/wp-json/mz-mobile/v1/" + path).openConnection();
        try {
            // With redirects off, a 3xx reaches the check below instead of being followed to
            // another address.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            /* Device resume and activation get a longer read window. */
            connection.setReadTimeout(
                    ("device-resume".equals(path) || "activate".equals(path))
                            ? TrustedSessionRestore.TIMEOUT_MS : 10000);
            connection.setRequestProperty("X-MZ-School-App", "1");
            connection.setRequestProperty("Accept", "application/json");
            // Content-Type is only declared when there is a JSON body to describe.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            String cookie = CookieManager.getInstance().getCookie(SITE);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // Only POST writes a body; a POST with a null body sends zero bytes, and GET sends
            // nothing.
            if ("POST".equals(method)) {
                byte[] bytes = body == null ? new byte[0]
                        : body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Any 3xx status stops here with a user-facing message before cookies or body are
            // read.
            if (status >= 300 && status < 400) throw new IllegalStateException(
                    "The school sign-in address changed. Reopen the app to retry.");
            for (Map.Entry<String, List<String>> header :
                    connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, so that entry is
                // skipped before the case-insensitive Set-Cookie match.
                if (header.getKey() == null
                        || !"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    // Each Set-Cookie value is stored against SITE so the WebView and later
                    // requests use the same session.
                    CookieManager.getInstance().setCookie(SITE, value);
                }
            }
            // Flushing writes the updated cookies to persistent storage right away.
            CookieManager.getInstance().flush();
            // For error statuses the body is only available from getErrorStream; getInputStream
            // would throw instead.
            InputStream responseStream = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null when the error response has no body, which is
            // reported as the bridge being unavailable.
            if (responseStream == null) throw new IllegalStateException("School account bridge is unavailable");
            byte[] bytes;
            try (InputStream stream = responseStream;
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
                bytes = output.toByteArray();
            }
            // The JSONObject constructor throws for an empty or non-object body, so even a 2xx
            // with no JSON fails here.
            JSONObject result = new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8));
            // The thrown exception carries the server's "code" (empty when absent) and its
            // "message", or a generic text when the body has none.
            if (status >= 400) throw new AccountRequestException(
                    status, result.optString("code", ""),
                    result.optString("message", "School account request was rejected"));
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /** Prevents concurrent background enrollments. */
    private static final AtomicBoolean trustedEnrollmentInFlight =
            new AtomicBoolean(false);

    /**
     * Best-effort trusted-device enrollment. Returns immediately if the device
     * was removed, is already trusted, the id is invalid, or an enrollment is
     * already running.
     */
    public static void enrollTrustedDevice(Context context, String deviceId) {
        // The id must be 24 to 100 characters of letters, digits, underscore or hyphen; e.g. a
        // 20-character id returns here without any request.
        if (TrustedDeviceStore.removed(context)
                || TrustedDeviceStore.has(context)
                || deviceId == null || !deviceId.matches("[A-Za-z0-9_-]{24,100}")) {
            return;
        }
        // compareAndSet claims the flag atomically, so a second caller arriving while one
        // enrollment runs returns at once.
        if (!trustedEnrollmentInFlight.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("device_id", deviceId);
                JSONObject result = accountRequest(
                        context, "POST", "device-enroll", request);
                // getString throws when the response has no token, which lands in the catch below
                // and saves nothing; a missing offline_scope is stored as an empty string.
                TrustedDeviceStore.save(context, deviceId,
                        result.getString("token"),
                        result.optString("offline_scope", ""));
            } catch (Exception e) {
                /* Enrollment is best-effort. */
            } finally {
                // Cleared in finally so a later call can enroll again even after a failed attempt.
                trustedEnrollmentInFlight.set(false);
            }
        }).start();
    }

    /**
     * Starts a school page inside the app. Public, guest and applicant pages, and devices whose
     * trust was removed, open directly. Portals already marked signed in, or any trusted device,
     * go through unlockPortal and then session restore. Other portals first ask the server whether
     * the cookie session is already linked to that role.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        String portal = call.getString("portal", "public");
        String action = call.getString("action", "");
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) {
            call.reject("Only the school website may open inside the app");
            return;
        }

        // Every successful path ends here: PortalActivity is started with the URL, portal name and
        // mobile_action, and the call resolves. If the start throws, the call is rejected instead.
        Consumer<String> launch = destination -> {
            try {
                Intent intent = new Intent(getActivity(), PortalActivity.class);
                intent.putExtra("url", destination);
                intent.putExtra("portal", portal);
                intent.putExtra("mobile_action", action);
                getActivity().startActivity(intent);
                call.resolve();
            } catch (RuntimeException error) {
                call.reject("Could not open the school portal", error);
            }
        };

        SharedPreferences device = getContext().getSharedPreferences(
                "school_device", Context.MODE_PRIVATE);
        // One-element arrays let the lambdas below change this flag and call Runnables that are
        // assigned later, which plain local variables captured by lambdas cannot do.
        boolean[] knownPortal = { device.getBoolean("signed_in_" + portal, false) };
        final Runnable[] restoreToPortal = new Runnable[1];
        final Runnable[] pinOrPortalLogin = new Runnable[1];
        final Runnable[] unlockToPortal = new Runnable[1];
        // Set when the user confirms a take-over of the other device's
        // live session; the next restore attempt sends it to the server.
        AtomicBoolean takeOver = new AtomicBoolean(false);
        // Runs after a fingerprint or PIN succeeds, and again from the "Try again" button; offline
        // data is unlocked before the restore request starts.
        Runnable unlockThenRestore = () -> {
            /* Unlock offline data, then restore the session. */
            TrustedDeviceStore.unlockOffline(getContext());
            restoreToPortal[0].run();
        };
        restoreToPortal[0] = () -> {
            // With no signed-in flag and no trusted device there is no session to restore, so the
            // requested URL opens as given.
            if (!knownPortal[0] && !TrustedDeviceStore.has(getContext())) {
                launch.accept(url);
                return;
            }
            new Thread(() -> {
                try {
                    // TrustedSessionRestore.restore receives the trusted flag and a function that
                    // performs one route request and returns a verified URL. For "device-resume"
                    // the request adds the device id, its token and take_over; getAndSet(false)
                    // means a confirmed take-over is sent only once.
                    String destination = TrustedSessionRestore.restore(
                            TrustedDeviceStore.has(getContext()), route -> {
                        JSONObject request = new JSONObject();
                        request.put("role", portal);
                        if ("device-resume".equals(route)) {
                            request.put("device_id",
                                    TrustedDeviceStore.deviceId(getContext()));
                            request.put("token",
                                    TrustedDeviceStore.token(getContext()));
                            request.put("take_over",
                                    takeOver.getAndSet(false));
                        }
                        JSONObject resumed = accountRequest("POST", route, request);
                        String verifiedUrl = resumed.optString("url", "");
                        Uri target = Uri.parse(verifiedUrl);
                        // A returned URL must also be https on HOST; e.g. an empty "url" parses
                        // with no scheme and fails here with a retry message.
                        if (!"https".equals(target.getScheme())
                                || !HOST.equals(target.getHost())) {
                            throw new IllegalStateException(
                                    "The school did not return a valid home address. Please try again.");
                        }
                        // When a device resume returns an offline scope, it is bound to this
                        // device id and token and offline data is unlocked again under it.
                        if ("device-resume".equals(route)
                                && !resumed.optString("offline_scope", "")
                                        .isEmpty()) {
                            TrustedDeviceStore.bindScope(getContext(),
                                    resumed.getString("offline_scope"),
                                    request.getString("device_id"),
                                    request.getString("token"));
                            TrustedDeviceStore.unlockOffline(getContext());
                        }
                        return verifiedUrl;
                    });
                    // The restore ran on a background thread, so the activity start is posted back
                    // to the UI thread.
                    getActivity().runOnUiThread(() -> launch.accept(destination));
                } catch (Exception error) {
                    // Only the exception's class name is logged, not its message.
                    Log.w("SchoolPortal",
                            "Trusted session restore failed: "
                                    + error.getClass().getSimpleName());
                    if (error instanceof AccountRequestException
                            && (((AccountRequestException) error).status == 401
                                || ((AccountRequestException) error).status == 403)) {
                        /* A 401/403 means the remembered home is no longer
                         * valid; forget it.
                         */
                        SyncStore.get(getContext()).invalidateLast();
                    }
                    // When the server reports mz_other_device and this device is trusted, the user
                    // can take the session over. Confirming sets takeOver and goes back
                    // through fingerprint or PIN, so the next resume sends take_over true.
                    if (error instanceof AccountRequestException
                            && "mz_other_device".equals(
                                    ((AccountRequestException) error).code)
                            && TrustedDeviceStore.has(getContext())) {
                        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                                .setTitle("Account open on another device")
                                .setMessage("Continue here to end the other device's app session. " +
                                        "Confirm with your fingerprint or app PIN. " +
                                        "Cancel keeps the other device signed in.")
                                .setPositiveButton("Continue on this phone", (dialog, which) -> {
                                    takeOver.set(true);
                                    unlockToPortal[0].run();
                                })
                                .setNegativeButton("Cancel", (dialog, which) ->
                                        call.reject("Sign-in cancelled. The other device remains signed in."))
                                .setCancelable(false)
                                .show());
                        return;
                    }
                    // On a network failure the last page saved in SyncStore under
                    // meta/workspace/last-url is reopened, but only when it belongs to this portal
                    // role and SyncNetwork.school accepts its URL.
                    if (error instanceof IOException) {
                        try {
                            Object value = SyncStore.get(getContext()).call(
                                    "get", new JSONArray()
                                            .put("meta").put("workspace").put("last-url"));
                            if (value instanceof JSONObject) {
                                JSONObject state = (JSONObject) value;
                                if (portal.equals(state.optString("role")) &&
                                        SyncNetwork.school(state.optString("url"))) {
                                    getActivity().runOnUiThread(() ->
                                            launch.accept(state.optString("url")));
                                    return;
                                }
                            }
                        } catch (Exception ignored) {
                            // Fall through to an explanatory prompt.
                        }
                    }
                    // Network failures get a fixed explanation; other errors show their own
                    // message, or a generic text when the message is null.
                    final String message = error instanceof IOException
                            ? "The school server did not respond in time. "
                            + "Your device unlock was accepted and this device is still trusted. "
                            + "Check your connection and try again."
                            : error.getMessage() == null
                                    ? "School sign-in could not finish. Please try again."
                                    : error.getMessage();
                    // "Try again" repeats unlock and restore without a new fingerprint, "School
                    // password" opens the requested URL for a normal web login, and "Cancel"
                    // rejects the call. The dialog can't be dismissed any other way, so the call
                    // is always finished by one of them.
                    getActivity().runOnUiThread(() -> new AlertDialog.Builder(
                                    getActivity())
                            .setTitle("Could not open School Home")
                            .setMessage(message)
                            .setPositiveButton("Try again", (dialog, which) ->
                                    unlockThenRestore.run())
                            .setNeutralButton("School password", (dialog, which) ->
                                    launch.accept(url))
                            .setNegativeButton("Cancel", (dialog, which) -> call.reject(
                                    "Sign-in cancelled. Your device is still trusted."))
                            .setCancelable(false)
                            .show());
                }
            }).start();
        };
        // PIN fallback: with no PIN set in OfflineVault the requested URL opens directly for a web
        // login.
        pinOrPortalLogin[0] = () -> getActivity().runOnUiThread(() -> {
            OfflineVault vault = new OfflineVault(getContext());
            if (!vault.hasPin()) {
                launch.accept(url);
                return;
            }
            EditText field = new EditText(getActivity());
            field.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            field.setSingleLine(true);
            field.setHint("4-digit app PIN");
            // Input is capped at 12 characters and digits only, though the hint asks for four.
            field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Unlock myschool")
                    .setMessage("Enter your local app PIN, or use your school username and password.")
                    .setView(field)
                    .setNegativeButton("School login", (value, which) ->
                            launch.accept(url))
                    .setPositiveButton("Continue", null)
                    .setOnCancelListener(ignored -> call.reject("Sign-in cancelled."))
                    .create();
            // The positive button's listener is replaced after the dialog is shown because
            // AlertDialog buttons dismiss automatically; this way a wrong PIN keeps the dialog
            // open with an error on the field.
            dialog.setOnShowListener(ignored -> dialog.getButton(
                    AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                try {
                    // If unlock throws, its message is shown on the field and nothing else
                    // happens; on success the vault is locked again at once, so the PIN only
                    // confirms the user before restore.
                    vault.unlock(field.getText().toString());
                    vault.lock();
                    dialog.dismiss();
                    unlockThenRestore.run();
                } catch (Exception error) {
                    field.setError(error.getMessage());
                }
            }));
            dialog.show();
        });
        // The stored preference defaults to true. When it is off or no fingerprint is available,
        // the PIN dialog is used instead of a biometric prompt.
        Runnable unlockPortal = () -> {
            boolean appPreference = getContext()
                    .getSharedPreferences("school_device", Context.MODE_PRIVATE)
                    .getBoolean("biometrics_enabled", true);
            if (!appPreference || !fingerprintAvailable()) {
                pinOrPortalLogin[0].run();
                return;
            }
            getActivity().runOnUiThread(() -> {
                try {
                    BiometricManager manager = BiometricManager.from(getContext());
                    int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;
                    // Checked again on the UI thread just before building the prompt; any change
                    // since fingerprintAvailable() also falls back to the PIN dialog.
                    if (manager.canAuthenticate(authenticators)
                            != BiometricManager.BIOMETRIC_SUCCESS) {
                        pinOrPortalLogin[0].run();
                        return;
                    }
                    // BiometricPrompt needs the hosting activity, here cast to MainActivity, and a
                    // main-thread executor so its callbacks run on the UI thread.
                    BiometricPrompt prompt = new BiometricPrompt(
                            (MainActivity) getActivity(),
                            ContextCompat.getMainExecutor(getContext()),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationSucceeded(
                                        BiometricPrompt.AuthenticationResult result) {
                                    unlockThenRestore.run();
                                }

                                // Any error, including the user tapping the "Use app PIN" negative
                                // button, falls back to the PIN dialog; a single failed match is
                                // not an error and the prompt stays open.
                                @Override
                                public void onAuthenticationError(
                                        int errorCode, CharSequence errString) {
                                    pinOrPortalLogin[0].run();
                                }
                            });
                    BiometricPrompt.PromptInfo.Builder promptBuilder =
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle("Unlock your school portal")
                                    .setSubtitle("Use your fingerprint to continue")
                                    .setAllowedAuthenticators(authenticators);
                    // Android requires this fallback when device credentials are not allowed.
                    promptBuilder.setNegativeButtonText("Use app PIN");
                    // A RuntimeException while building or showing the prompt also goes to the PIN
                    // dialog, so the user is never left without a way forward.
                    prompt.authenticate(promptBuilder.build());
                } catch (RuntimeException ignored) {
                    pinOrPortalLogin[0].run();
                }
            });
        };
        // Assigned so the take-over confirmation can rerun the same unlock chain.
        unlockToPortal[0] = unlockPortal;
        if ("public".equals(portal) || "guest".equals(portal)
                || "applicant".equals(portal)) {
            // Genuinely public WordPress routes do not have authenticated state.
            getActivity().runOnUiThread(() -> launch.accept(url));
            return;
        }
        // Once trust has been removed, signed-in portals open without any unlock step.
        if (TrustedDeviceStore.removed(getContext())) {
            launch.accept(url);
            return;
        }
        if (knownPortal[0] || TrustedDeviceStore.has(getContext())) {
            unlockPortal.run();
        } else {
            // A new device may already have a legitimate cookie session. Ask
            // WordPress instead of silently dropping to the WebView home page.
            new Thread(() -> {
                try {
                    // The portal counts as linked when it is the "primary" value or appears in the
                    // "linked" array; e.g. primary "parent" with linked ["teacher"] matches both
                    // portals.
                    JSONObject links = accountRequest("GET", "links");
                    boolean linked = portal.equals(links.optString("primary", ""));
                    JSONArray linkedArray = links.optJSONArray("linked");
                    if (linkedArray != null) {
                        for (int index = 0; index < linkedArray.length(); index++) {
                            if (portal.equals(linkedArray.optString(index))) {
                                linked = true;
                                break;
                            }
                        }
                    }
                    // A linked portal is remembered as signed in so later opens skip this lookup,
                    // and then goes through the normal unlock path.
                    if (linked) {
                        getContext().getSharedPreferences("school_device",
                                        Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean("signed_in_" + portal, true).apply();
                        knownPortal[0] = true;
                        unlockPortal.run();
                        return;
                    }
                } catch (Exception ignored) {
                    // Fall back to the portal login page.
                }
                // Reached when the portal is not linked or the lookup failed, so the requested URL
                // opens for a web login.
                getActivity().runOnUiThread(() -> launch.accept(url));
            }).start();
        }
    }

    /**
     * A non-empty token is required, and at least one of the six role flags must be set. The token
     * is stored before the topic subscription, so it is kept even when a later step fails. The
     * call resolves only after the subscription succeeds and the server accepts the private device
     * POST.
     */
    @PluginMethod
    public void setPushToken(PluginCall call) {
        String token = call.getString("token", "");
        if (token.isEmpty()) {
            call.reject("Missing push token");
            return;
        }
        SharedPreferences preferences =
                getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE);
        boolean signedIn = false;
        for (String role : new String[] {
                "teacher", "management", "learner", "parent", "alumni", "admin"
        }) {
            if (preferences.getBoolean("signed_in_" + role, false)) {
                signedIn = true;
                break;
            }
        }
        if (!signedIn) {
            call.reject("Sign in to a school portal before enabling notifications");
            return;
        }
        getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE)
                .edit().putString("push_token", token).apply();
        FirebaseMessaging.getInstance().subscribeToTopic("manzolwandle_public")
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        call.reject("Could not subscribe to school updates");
                        return;
                    }
                    // The completion listener runs on the main thread, so the blocking POST is
                    // moved to a new thread.
                    new Thread(() -> {
                        if (privateDeviceRequest(getContext(), "POST", token)) {
                            call.resolve(new JSObject());
                        } else {
                            call.reject("Could not connect private school alerts. "
                                    + "Please sign in again and retry.");
                        }
                    }).start();
                });
    }

    /**
     * Returns the stored effective_role, or an empty string when none has been saved.
     */
    @PluginMethod
    public void getEffectiveRole(PluginCall call) {
        JSObject result = new JSObject();
        result.put("role", getContext().getSharedPreferences(
                "school_device", Context.MODE_PRIVATE).getString("effective_role", ""));
        call.resolve(result);
    }

    /**
     * Also starts a retry of any pending push-token removal before reporting the preference
     * (default true) and current fingerprint availability.
     */
    @PluginMethod
    public void getBiometricsEnabled(PluginCall call) {
        retryPendingUnregister();
        JSObject result = new JSObject();
        result.put("enabled", getContext().getSharedPreferences(
                "school_device", Context.MODE_PRIVATE)
                .getBoolean("biometrics_enabled", true));
        result.put("available", fingerprintAvailable());
        call.resolve(result);
    }

    @PluginMethod
    public void trustedDeviceStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("trusted", TrustedDeviceStore.has(getContext()));
        result.put("removed", TrustedDeviceStore.removed(getContext()));
        call.resolve(result);
    }

    /**
     * The server removal must succeed: if device-remove throws, the call is rejected and the local
     * trust, role flags and cookies stay as they were. Only then is revoke-primary tried,
     * best-effort, before local state is cleared. The call resolves after the cookies are removed
     * and flushed.
     */
    @PluginMethod
    public void removeTrustedDevice(PluginCall call) {
        /* Forget the remembered home before removing the device. */
        SyncStore.get(getContext()).invalidateLast();
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("device_id", TrustedDeviceStore.deviceId(getContext()));
                request.put("token", TrustedDeviceStore.token(getContext()));
                accountRequest("POST", "device-remove", request);
                try {
                    accountRequest("POST", "revoke-primary");
                } catch (Exception ignored) {
                    /* Best-effort. */
                }
                TrustedDeviceStore.clear(getContext());
                SharedPreferences.Editor editor =
                        getContext().getSharedPreferences(
                                "school_device", Context.MODE_PRIVATE).edit();
                for (String role : new String[] {
                        "teacher", "management", "learner", "parent", "alumni", "admin"
                }) editor.remove("signed_in_" + role);
                editor.apply();
                // CookieManager cookie removal is run on the UI thread, and resolving from its
                // callback means JavaScript sees the call finish only after cookies are gone.
                getActivity().runOnUiThread(() -> CookieManager.getInstance()
                        .removeAllCookies(done -> {
                            CookieManager.getInstance().flush();
                            call.resolve();
                        }));
            } catch (Exception error) {
                call.reject("Could not remove this trusted device. Connect to the internet and try again.");
            }
        }).start();
    }

    /**
     * Enrolls the stored device id on demand and stores the returned token and offline scope. Any
     * failure, including a missing token in the response, rejects with a sign-in hint.
     */
    @PluginMethod
    public void trustDevice(PluginCall call) {
        String deviceId = TrustedDeviceStore.deviceId(getContext());
        if (deviceId.isEmpty()) {
            call.reject("Sign in to your school portal once before trusting this device.");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("device_id", deviceId);
                JSONObject result = accountRequest("POST", "device-enroll", request);
                TrustedDeviceStore.save(getContext(), deviceId,
                        result.getString("token"),
                        result.optString("offline_scope", ""));
                call.resolve();
            } catch (Exception error) {
                call.reject("Sign in to your school portal, then try trusting this device again.");
            }
        }).start();
    }

    /**
     * One-shot flag: read and removed in one call, so only the first caller after it is set sees
     * true.
     */
    @PluginMethod
    public void consumeSettingsRequest(PluginCall call) {
        SharedPreferences preferences =
                getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE);
        boolean requested = preferences.getBoolean("open_settings_next", false);
        if (requested) {
            preferences.edit().remove("open_settings_next").apply();
        }
        JSObject result = new JSObject();
        result.put("requested", requested);
        call.resolve(result);
    }

    @PluginMethod
    public void setBiometricsEnabled(PluginCall call) {
        // getBoolean returns null when the key is missing, which is rejected rather than stored as
        // false.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Missing fingerprint preference");
            return;
        }
        getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE)
                .edit().putBoolean("biometrics_enabled", enabled).apply();
        call.resolve();
    }

    /**
     * Clears the effective role and all six signed-in flags locally only; no server call is made
     * and cookies are kept.
     */
    @PluginMethod
    public void clearEffectiveRole(PluginCall call) {
        SharedPreferences.Editor editor =
                getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE)
                .edit().remove("effective_role");
        for (String role : new String[] {
                "teacher", "management", "learner", "parent", "alumni", "admin"
        }) {
            editor.remove("signed_in_" + role);
        }
        editor.apply();
        call.resolve();
    }

    /**
     * Forgets the last home, removes the push token from the server and revokes the primary role
     * best-effort. It then clears local token and role flags, drops Firebase subscriptions and
     * cookies, and resolves after cookies are flushed.
     */
    @PluginMethod
    public void signOut(PluginCall call) {
        /* Forget the remembered home page. */
        SyncStore.get(getContext()).invalidateLast();
        SharedPreferences preferences =
                getContext().getSharedPreferences("school_device", Context.MODE_PRIVATE);
        String token = preferences.getString("push_token", "");
        new Thread(() -> {
            // True when there was no token, or when the DELETE returned 2xx; otherwise the token
            // is kept as pending_unreg_token for retryPendingUnregister.
            boolean currentRemoved = token.isEmpty()
                    || privateDeviceRequest(getContext(), "DELETE", token);
            try {
                accountRequest("POST", "revoke-primary");
            } catch (Exception ignored) {
                /* Best-effort; cookies are cleared below. */
            }
            SharedPreferences.Editor editor = preferences.edit()
                    .remove("push_token");
            if (!currentRemoved && !token.isEmpty()) {
                editor.putString("pending_unreg_token", token);
            }
            for (String role : new String[] {
                    "teacher", "management", "learner", "parent", "alumni", "admin"
            }) editor.remove("signed_in_" + role);
            editor.apply();
            // The unsubscribe and token deletion tasks are started but not awaited, so the call
            // can resolve before they finish.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("manzolwandle_public");
            FirebaseMessaging.getInstance().deleteToken();
            getActivity().runOnUiThread(() -> CookieManager.getInstance().removeAllCookies(done -> {
                CookieManager.getInstance().flush();
                call.resolve();
            }));
        }).start();
    }

    /**
     * Always resolves. The "links" route gives primary and linked roles; if it fails, the "status"
     * route's parent and management booleans are mapped into a linked list marked legacy. If both
     * fail, available is false with an empty list.
     */
    @PluginMethod
    public void getRoleLinks(PluginCall call) {
        new Thread(() -> {
            try {
                JSONObject status = accountRequest("GET", "links");
                JSObject result = new JSObject();
                result.put("available", true);
                result.put("primary", status.optString("primary", ""));
                result.put("linked", status.optJSONArray("linked") == null
                        ? new JSONArray() : status.optJSONArray("linked"));
                call.resolve(result);
            } catch (Exception error) {
                // Fall back to the legacy status route.
                JSObject result = new JSObject();
                try {
                    JSONObject status = accountRequest("GET", "status");
                    JSONArray linked = new JSONArray();
                    if (status.optBoolean("parent", false)) linked.put("parent");
                    if (status.optBoolean("management", false)) linked.put("management");
                    result.put("available", true);
                    result.put("linked", linked);
                    result.put("legacy", true);
                } catch (Exception ignored) {
                    result.put("available", false);
                    result.put("linked", new JSONArray());
                }
                call.resolve(result);
            }
        }).start();
    }

    /**
     * Returns the server's JSON unchanged; failures reject with the exception message, which for
     * an HTTP error is the server's own message.
     */
    @PluginMethod
    public void securityPreferences(PluginCall call) {
        new Thread(() -> {
            try {
                call.resolve(JSObject.fromJSONObject(accountRequest("GET", "security-preferences")));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void setSecurityPreferences(PluginCall call) {
        // Defaults to false when email_2fa is missing, so an empty call asks the server to turn it
        // off.
        boolean enabled = call.getBoolean("email_2fa", false);
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("email_2fa", enabled);
                call.resolve(JSObject.fromJSONObject(accountRequest("POST", "security-preferences", request)));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        }).start();
    }

    /**
     * Posts with no body and passes the server's error message straight through on failure.
     */
    @PluginMethod
    public void unlinkParent(PluginCall call) {
        new Thread(() -> {
            try {
                accountRequest("POST", "unlink-parent");
                call.resolve();
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void unlinkRole(PluginCall call) {
        String role = call.getString("role", "");
        // Only these six roles can be unlinked; public, guest, applicant or an empty value is
        // rejected before any request.
        if (!Arrays.asList("teacher", "management", "parent",
                "learner", "alumni", "admin").contains(role)) {
            call.reject("Choose a linked portal");
            return;
        }
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("role", role);
                accountRequest("POST", "unlink", request);
                call.resolve();
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        }).start();
    }
}

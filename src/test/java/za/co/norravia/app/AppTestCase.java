/*
 * Base of the app tests, with helpers that send plug-in calls and portal-page messages and assert
 * on their answers. The setup helpers build on each other: openTeacher signs in and opens the
 * teacher portal, teacherWorkspace then bootstraps the page, and trustedTeacher then waits until
 * the device is stored as trusted.
 */
package za.co.norravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test: the site stand-in reset, then the app launched fresh under its host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String DEVICE = "phone-0123456789abcdefghijkl";
    static final String TEACHER_HOME = "https://school-portal.example/portal/?portal=teacher";
    AppHost host;

    @Before
    public void launch() throws Exception {
        AppHost.site("reset");
        host = new AppHost();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the same school_device file the app uses.
        return host.main.getSharedPreferences("school_device", 0);
    }

    static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments alternate key and value and must come in an even count; options("url", u,
        // "portal", "teacher") gives {"url": u, "portal": "teacher"}.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    /** Resolves and returns the call's data. */
    JSONObject ok(String method, Object... options) throws Exception {
        JSONObject answer = host.call(method, options(options));
        assertNotNull(method + " got no answer", answer);
        assertTrue(method + ": " + answer, answer.getBoolean("success"));
        // A resolved call without a data object yields an empty object, so callers can read fields
        // without a null check.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /** Rejects and returns the message. */
    String refused(String method, Object... options) throws Exception {
        JSONObject answer = host.call(method, options(options));
        assertNotNull(method + " got no answer", answer);
        assertEquals(method + ": " + answer, false, answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    JSONObject page(String method, Object... args) throws Exception {
        // The method name doubles as the message id, which host.page uses to pick this message's
        // reply from the port.
        JSONObject message = new JSONObject().put("id", method).put("method", method)
                .put("args", new org.json.JSONArray(args));
        JSONObject reply = host.page(message);
        assertNotNull(method + " got no reply", reply);
        return reply;
    }

    /** Signs teacher1 in and opens the teacher portal with a fingerprint. */
    void openTeacher() throws Exception {
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        String call = host.post("open", options("url", TEACHER_HOME, "portal", "teacher"));
        // The first answer is null because the app stops at the fingerprint prompt; only after the
        // finger is accepted does the same call resolve.
        assertEquals(null, host.answer(call));
        host.fingerprint();
        assertTrue(host.answer(call).getBoolean("success"));
    }

    /** openTeacher, then the page bootstraps. */
    JSONObject teacherWorkspace() throws Exception {
        openTeacher();
        return page("bootstrap", DEVICE).getJSONObject("result");
    }

    /** teacherWorkspace, then waits for the background enrollment that bootstrap starts. */
    JSONObject trustedTeacher() throws Exception {
        JSONObject boot = teacherWorkspace();
        // Fails unless TrustedDeviceStore.has turns true within 10 seconds.
        assertTrue(host.until(() -> TrustedDeviceStore.has(host.main), 10000));
        return boot;
    }
}

package za.co.norravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestCase {
    @Test
    public void startsWithThePluginAnsweringThroughTheBridge() throws Exception {
        assertNotNull(host.main.getBridge().getPlugin("SchoolPortal"));
        // ok fails unless success is true; a fresh install reports neither trusted nor removed.
        JSONObject status = ok("trustedDeviceStatus");
        assertFalse(status.getBoolean("trusted"));
        assertFalse(status.getBoolean("removed"));
    }

    @Test
    public void startReSendsTheStoredPushToken() throws Exception {
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        prefs().edit().putString("push_token", "fcm-stored").apply();
        // A second MainActivity in the same process reads the token written above; the site's list
        // is polled through host.until for up to 10 seconds rather than read once.
        Robolectric.buildActivity(MainActivity.class).setup();
        URL registered = new URL(AppHost.SITE + "/__stub/push-tokens/teacher1");
        assertTrue(host.until(() -> new String(AppHost.read(registered.openStream())).contains("fcm-stored"), 10000));
    }

    @Test
    public void effectiveRoleIsReadAndClearedWithTheSignedInFlags() throws Exception {
        assertEquals("", ok("getEffectiveRole").getString("role"));
        prefs().edit().putString("effective_role", "parent").putBoolean("signed_in_parent", true).apply();
        assertEquals("parent", ok("getEffectiveRole").getString("role"));
        ok("clearEffectiveRole");
        assertEquals("", ok("getEffectiveRole").getString("role"));
        // clearEffectiveRole empties the role and also removes the signed_in_parent flag written
        // at the start.
        assertFalse(prefs().contains("signed_in_parent"));
    }

    @Test
    public void biometricsPreferenceIsStoredAndRefusedWithoutAValue() throws Exception {
        assertTrue(ok("getBiometricsEnabled").getBoolean("enabled"));
        assertTrue(ok("getBiometricsEnabled").getBoolean("available"));
        ok("setBiometricsEnabled", "enabled", false);
        assertFalse(ok("getBiometricsEnabled").getBoolean("enabled"));
        // With no enabled option the call is rejected with this message, and the earlier false
        // stays stored.
        assertEquals("Missing fingerprint preference", refused("setBiometricsEnabled"));
        assertFalse(ok("getBiometricsEnabled").getBoolean("enabled"));
    }

    @Test
    public void settingsRequestIsConsumedOnce() throws Exception {
        prefs().edit().putBoolean("open_settings_next", true).apply();
        assertTrue(ok("consumeSettingsRequest").getBoolean("requested"));
        // The second read is false, so consuming the request also clears the flag.
        assertFalse(ok("consumeSettingsRequest").getBoolean("requested"));
    }
}

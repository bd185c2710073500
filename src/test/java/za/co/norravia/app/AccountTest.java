package za.co.norravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends AppTestCase {
    @Test
    public void pushTokenNeedsATokenAndASignedInPortal() throws Exception {
        // Checks run in order: the missing token is reported before any sign-in state is looked
        // at.
        assertEquals("Missing push token", refused("setPushToken"));
        assertEquals("Sign in to a school portal before enabling notifications",
                refused("setPushToken", "token", "fcm-1"));
        // The local signed-in flag alone is not enough; without a site session cookie, registering
        // the token with the site fails.
        prefs().edit().putBoolean("signed_in_teacher", true).apply();
        assertEquals("Could not connect private school alerts. Please sign in again and retry.",
                refused("setPushToken", "token", "fcm-1"));
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        ok("setPushToken", "token", "fcm-2");
        assertEquals("fcm-2", prefs().getString("push_token", ""));
    }

    @Test
    public void signOutClearsTheDeviceAndKeepsAFailedRemovalForTheNextRetry() throws Exception {
        openTeacher();
        ok("setPushToken", "token", "fcm-1");
        // With the site down, signOut still answers ok and clears the local state, but the
        // unregistered token is kept in pending_unreg_token.
        AppHost.site("down");
        ok("signOut");
        AppHost.site("up");
        assertEquals("fcm-1", prefs().getString("pending_unreg_token", ""));
        assertFalse(prefs().contains("push_token"));
        assertFalse(prefs().contains("signed_in_teacher"));
        assertNull(CookieManager.getInstance().getCookie(AppHost.SITE));
        ok("getBiometricsEnabled");
        // While signed out, a later call does not drain the pending removal, so this 1.5 s wait is
        // expected to run out.
        assertFalse(host.until(() -> !prefs().contains("pending_unreg_token"), 1500));
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        ok("getBiometricsEnabled");
        // After a new sign-in, the next call removes the pending token within 10 s.
        assertTrue(host.until(() -> !prefs().contains("pending_unreg_token"), 10000));
    }

    @Test
    public void signOutEndsTheServerSession() throws Exception {
        openTeacher();
        // The cookie is saved and put back after sign-out; available false then shows that the
        // site session itself ended, not just the local cookie.
        String session = CookieManager.getInstance().getCookie(AppHost.SITE);
        ok("signOut");
        assertFalse(prefs().contains("pending_unreg_token"));
        CookieManager.getInstance().setCookie(AppHost.SITE, session);
        assertFalse(ok("getRoleLinks").getBoolean("available"));
    }

    @Test
    public void roleLinksFallBackToLegacyStatusThenUnavailable() throws Exception {
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        JSONObject links = ok("getRoleLinks");
        assertEquals("teacher", links.getString("primary"));
        assertEquals("[\"parent\"]", links.getJSONArray("linked").toString());
        assertFalse(links.has("legacy"));
        CookieManager.getInstance().removeAllCookies(null);
        // legacy1 answers through the legacy path, marked legacy: true, with parent and management
        // linked; with no cookie at all, getRoleLinks reports unavailable with an empty list.
        assertTrue(AppHost.signIn("legacy1", "legacy-pass-1"));
        links = ok("getRoleLinks");
        assertTrue(links.getBoolean("legacy"));
        assertEquals("[\"parent\",\"management\"]", links.getJSONArray("linked").toString());
        CookieManager.getInstance().removeAllCookies(null);
        links = ok("getRoleLinks");
        assertFalse(links.getBoolean("available"));
        assertEquals(0, links.getJSONArray("linked").length());
    }

    @Test
    public void securityPreferencesAreReadAndSetOnTheSite() throws Exception {
        assertEquals("You are not currently logged in.", refused("securityPreferences"));
        assertTrue(AppHost.signIn("manager1", "manage-pass-1"));
        assertTrue(ok("securityPreferences").getBoolean("email_2fa"));
        // With no email_2fa option, the call turns two-factor email off.
        assertFalse(ok("setSecurityPreferences").getBoolean("email_2fa"));
        assertFalse(ok("securityPreferences").getBoolean("email_2fa"));
        assertTrue(ok("setSecurityPreferences", "email_2fa", true).getBoolean("email_2fa"));
    }

    @Test
    public void unlinkingRemovesOnlyLinkedNonPrimaryRoles() throws Exception {
        // An unknown role is refused even while signed out, so the role check comes before the
        // session check.
        assertEquals("Choose a linked portal", refused("unlinkRole", "role", "guest"));
        assertTrue(AppHost.signIn("teacher1", "teach-pass-1"));
        assertEquals("The primary role cannot be unlinked.", refused("unlinkRole", "role", "teacher"));
        // Parent is teacher1's only linked role, so the linked list is empty after it is removed.
        ok("unlinkParent");
        assertEquals("The parent portal is not linked to this account.", refused("unlinkParent"));
        assertEquals(0, ok("getRoleLinks").getJSONArray("linked").length());
        CookieManager.getInstance().removeAllCookies(null);
        assertTrue(AppHost.signIn("manager1", "manage-pass-1"));
        ok("unlinkRole", "role", "management");
        assertEquals("The management portal is not linked to this account.",
                refused("unlinkRole", "role", "management"));
    }

    @Test
    public void removingTrustNeedsTheSite() throws Exception {
        trustedTeacher();
        AppHost.site("down");
        assertEquals("Could not remove this trusted device. Connect to the internet and try again.",
                refused("removeTrustedDevice"));
        // A failed removal leaves the device trusted.
        assertTrue(ok("trustedDeviceStatus").getBoolean("trusted"));
    }
}

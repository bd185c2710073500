package za.co.norravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network path's rules on addresses, cache keys, file types and portal roles. */
@RunWith(RobolectricTestRunner.class)
public class SyncNetworkTest {
    private static final String SITE = "https://school-portal.example";

    @Test
    public void onlyTheSchoolOriginItselfIsAccepted() {
        assertTrue(SyncNetwork.school(SITE + "/portal/?portal=teacher"));
        assertFalse(SyncNetwork.school("http://school-portal.example/"));
        assertFalse(SyncNetwork.school("https://school-portal.example:443/"));
        assertFalse(SyncNetwork.school("https://user@school-portal.example/"));
        assertFalse(SyncNetwork.school("https://school-portal.example.evil/"));
        assertFalse(SyncNetwork.school("not a url"));
        assertThrows(SecurityException.class, () -> SyncNetwork.connection("https://evil.example/"));
    }

    @Test
    public void profileMediaKeysIgnoreTheVersionAndParameterOrder() throws Exception {
        String media = "myschool_profile_media=" + "0123456789abcdef".repeat(2);
        assertEquals(SyncNetwork.key(SITE + "/?v=2&" + media + "&size=s"), SyncNetwork.key(SITE + "/?size=s&" + media + "&v=3"));
        assertNotEquals(SyncNetwork.key(SITE + "/a.css?v=2"), SyncNetwork.key(SITE + "/a.css?v=3"));
        assertTrue(SyncNetwork.key(SITE + "/a.css").matches("[a-f0-9]{64}"));
    }

    @Test
    public void criticalFilesMustCarryTheirOwnType() throws Exception {
        String page = SITE + "/portal/?portal=teacher";
        SyncNetwork.verifyResourceType(page, SITE + "/a.js", "application/javascript; charset=utf-8");
        SyncNetwork.verifyResourceType(page, SITE + "/logo.png", "text/html");
        assertThrows(IOException.class, () -> SyncNetwork.verifyResourceType(page, SITE + "/a.css", "text/html"));
        assertThrows(IOException.class, () -> SyncNetwork.verifyResourceType(page, page, "application/json"));
        assertThrows(IOException.class, () -> SyncNetwork.verifyResourceType(page,
                SITE + "/deep-analysis/image-0123456789abcdef.png", null));
    }

    @Test
    public void portalRoleFollowsTheViewThenThePortalThenThePath() throws Exception {
        JSONObject manager = new JSONObject().put("role", "teacher").put("management", true);
        JSONObject teacher = new JSONObject().put("role", "teacher").put("management", false);
        assertEquals("management", SyncNetwork.portalRole(SITE + "/?mymanzo_view=management&portal=parent", manager));
        assertEquals("teacher", SyncNetwork.portalRole(SITE + "/portal/?portal=management", teacher));
        assertEquals("parent", SyncNetwork.portalRole(SITE + "/portal/?portal=parent", teacher));
        assertEquals("admin", SyncNetwork.portalRole(SITE + "/wp-admin/", teacher));
        assertEquals("teacher", SyncNetwork.portalRole(SITE + "/portal/?portal=guest", teacher));
    }
}

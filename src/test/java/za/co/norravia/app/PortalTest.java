package za.co.norravia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PortalTest extends AppTestCase {
    private static final String CSS = "https://school-portal.example/wp-content/portal/portal.css";
    private static final String JS = "https://school-portal.example/wp-content/portal/portal.js";

    @Test
    public void pagePortIsRefusedBeforeBootstrapThenServesTheStore() throws Exception {
        openTeacher();
        assertFalse(page("status").getJSONObject("result").getBoolean("unlocked"));
        assertEquals("Open your verified school workspace or sign in online first.",
                page("get", "record", "lessons", "l1").getString("error"));
        assertEquals("Open your verified school workspace first.", page("prepare", new JSONArray()).getString("error"));
        assertEquals("Invalid offline operation.", page("lock").getString("error"));

        JSONObject boot = page("bootstrap", DEVICE).getJSONObject("result");
        assertEquals(1, boot.getInt("protocol"));
        assertTrue(boot.getString("scope").matches("[a-f0-9]{64}"));
        assertEquals("teacher", ok("getEffectiveRole").getString("role"));

        page("put", "record", "lessons", "l1", new JSONObject().put("title", "Fractions"));
        assertEquals("Fractions", page("get", "record", "lessons", "l1").getJSONObject("result").getString("title"));
        JSONObject command = new JSONObject().put("operationId", "op-000001").put("patch", new JSONObject().put("title", "Decimals"));
        assertTrue(page("enqueue", "lessons", "l1", command).getJSONObject("result").getBoolean("queued"));
        assertEquals(1, page("pending").getJSONArray("result").length());
        assertEquals("Decimals", page("pendingFields", "lessons", "l1").getJSONObject("result").getString("title"));
        assertTrue(page("put", "record", "lessons", "l1", new JSONObject()).getJSONObject("result").getBoolean("keptPending"));
        assertEquals("Unsynced changes cannot be removed.", page("remove", "record", "lessons", "l1").getString("error"));
        page("ack", "op-000001", new JSONObject().put("operationId", "op-000001").put("status", "applied")
                .put("record", new JSONObject().put("title", "Decimals").put("revision", 2)));
        assertEquals(0, page("pending").getJSONArray("result").length());
        assertEquals(2, page("list", "record", "lessons").getJSONArray("result").getJSONObject(0).getInt("revision"));

        assertTrue(page("prepare", new JSONArray().put(JS)).getJSONObject("result").getBoolean("prepared"));
        page("use", "lessons");
        assertEquals(1, page("modules").getJSONArray("result").getJSONObject(0).getInt("visits"));
        assertEquals(10L << 20, page("settings", new JSONObject().put("budgetBytes", 1)).getJSONObject("result").getLong("budgetBytes"));
        assertFalse(page("evict").getJSONObject("result").getBoolean("overBudget"));
        assertTrue(page("stats").getJSONObject("result").getLong("bytes") > 0);
        assertTrue(page("invalidateCaches").getJSONObject("result").getInt("removed") > 0);
        assertTrue(page("remove", "record", "lessons", "l1").isNull("result"));
    }

    @Test
    public void anotherAccountsPageLocksTheStore() throws Exception {
        teacherWorkspace();
        assertTrue(AppHost.signIn("parent1", "parent-pass-1"));
        JSONObject reply = page("bootstrap", DEVICE);
        assertEquals("The school account changed. Reopen the workspace to continue.", reply.getString("error"));
        assertTrue(reply.getBoolean("authDenied"));
        assertFalse(page("status").getJSONObject("result").getBoolean("unlocked"));
    }

    @Test
    public void bootstrapWithoutASessionIsDenied() throws Exception {
        openTeacher();
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        JSONObject reply = page("bootstrap", DEVICE);
        assertEquals("You are not currently logged in.", reply.getString("error"));
        assertTrue(reply.getBoolean("authDenied"));
        AppHost.site("bare");
        reply = page("bootstrap", DEVICE);
        assertEquals("Refresh your school sign-in.", reply.getString("error"));
        assertTrue(reply.getBoolean("authDenied"));
        assertEquals("Invalid app device identity.", page("bootstrap", "short").getString("error"));
    }

    @Test
    public void interceptServesLiveStoresFirstViewFilesAndFallsBackOffline() throws Exception {
        teacherWorkspace();
        WebResourceResponse live = host.intercept(CSS);
        assertEquals("text/css", live.getMimeType());
        assertFalse(live.getResponseHeaders().containsKey("X-MyManzo-Offline"));
        byte[] css = AppHost.read(live.getData());
        assertNull(host.intercept("https://school-portal.example/wp-json/mz-mobile/v1/links"));
        AppHost.site("down");
        WebResourceResponse stored = host.intercept(CSS);
        assertEquals("1", stored.getResponseHeaders().get("X-MyManzo-Offline"));
        assertArrayEquals(css, AppHost.read(stored.getData()));
        assertNull(host.intercept(JS));
    }

    @Test
    public void preparationFailsOnAMissingCriticalFileOnly() throws Exception {
        teacherWorkspace();
        JSONArray files = new JSONArray().put("https://school-portal.example/wp-content/portal/missing.png").put(JS);
        assertTrue(page("prepare", files).getJSONObject("result").getBoolean("prepared"));
        assertEquals("Some module files could not finish preparing. Reconnect to retry.",
                page("prepare", files.put("https://school-portal.example/wp-content/portal/missing.js")).getString("error"));
    }

    @Test
    public void storedPageIsRefusedOnceItsPermissionsChange() throws Exception {
        teacherWorkspace();
        page("prepare", new JSONArray().put(JS));
        AppHost.site("down");
        assertEquals("1", host.intercept(TEACHER_HOME).getResponseHeaders().get("X-MyManzo-Offline"));
        AppHost.site("up");
        ok("unlinkParent");
        host.load();
        page("bootstrap", DEVICE);
        AppHost.site("down");
        assertNull(host.intercept(TEACHER_HOME));
        assertEquals("1", host.intercept(JS).getResponseHeaders().get("X-MyManzo-Offline"));
    }

    @Test
    public void deniedFileIsDroppedFromTheStore() throws Exception {
        teacherWorkspace();
        String missing = "https://school-portal.example/wp-content/portal/gone.css";
        SyncStore store = SyncStore.get(host.main);
        SyncNetwork.storeAsset(store, missing, store.identity(), 0, new JSONObject().put("type", "text/css").put("body", ""));
        assertNull(host.intercept(missing));
        AppHost.site("down");
        assertNull(host.intercept(missing));
    }
}

package za.co.norravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.norravia.stub.AndroidKeyStoreProvider;

/** The store's rules, on a store of its own. */
@RunWith(RobolectricTestRunner.class)
public class SyncStoreTest {
    private static final String SCOPE = "a".repeat(64);
    private SyncStore store;

    @Before
    public void authorize() throws Exception {
        AndroidKeyStoreProvider.install();
        store = new SyncStore(RuntimeEnvironment.getApplication(), "rules.sqlite");
        store.authorize(SCOPE, System.currentTimeMillis() + 60000, "teacher");
    }

    private Object call(String operation, Object... args) throws Exception {
        return store.call(operation, new JSONArray(args));
    }

    private String refused(String operation, Object... args) {
        return assertThrows(Exception.class, () -> call(operation, args)).getMessage();
    }

    @Test
    public void onlyALiveLeaseOnAHexScopeOpensTheData() throws Exception {
        long later = System.currentTimeMillis() + 60000;
        assertThrows(IllegalArgumentException.class, () -> store.authorize("A".repeat(64), later, "teacher"));
        assertThrows(IllegalArgumentException.class, () -> store.authorize(SCOPE, System.currentTimeMillis() - 1, "teacher"));
        call("put", "record", "lessons", "l1", new JSONObject().put("a", 1));
        store.invalidateLast();
        assertEquals("Unlock your school account online to refresh offline access.", refused("get", "record", "lessons", "l1"));
        assertThrows(IllegalStateException.class, () -> store.unlockLast());
        assertFalse(store.status().getBoolean("unlocked"));
        assertTrue(store.status().getBoolean("prepared"));
    }

    @Test
    public void namesKindsAndKeysAreChecked() throws Exception {
        assertEquals("Invalid offline module.", refused("put", "record", "Lessons", "l1", 1));
        assertEquals("Invalid offline data type.", refused("put", "secret", "lessons", "l1", 1));
        assertEquals("Invalid offline record.", refused("put", "record", "lessons", "", 1));
        assertEquals("Invalid offline operation identity.", refused("enqueue", "lessons", "l1", new JSONObject().put("operationId", "x")));
        assertEquals("Invalid local save entry.", refused("enqueue", "lessons", "l1",
                new JSONObject().put("operationId", "op-000001"), new JSONObject().put("secret", 1)));
        assertEquals(0, ((JSONArray) call("pending")).length());
        assertEquals("Unknown offline operation.", refused("drop"));
    }

    @Test
    public void queuedEditsAreIdempotentAndBlockedOnesWaitLast() throws Exception {
        JSONObject first = new JSONObject().put("operationId", "op-000001").put("patch", new JSONObject().put("a", 1));
        JSONObject second = new JSONObject().put("operationId", "op-000002").put("patch", new JSONObject().put("a", 2));
        call("enqueue", "lessons", "l1", first, new JSONObject().put("record", new JSONObject().put("revision", 4)));
        call("enqueue", "lessons", "l1", first);
        assertEquals("Offline operation identity was reused.", refused("enqueue", "lessons", "l1",
                new JSONObject().put("operationId", "op-000001")));
        call("enqueue", "lessons", "l1", second);
        assertEquals(2, ((JSONObject) call("pendingFields", "lessons", "l1")).getInt("a"));
        assertEquals("Server acknowledgement does not match this edit.", refused("ack", "op-000001",
                new JSONObject().put("operationId", "op-000002").put("status", "applied")));
        assertTrue(((JSONObject) call("ack", "op-000001", new JSONObject().put("operationId", "op-000001")
                .put("status", "conflict"))).getBoolean("retained"));
        JSONArray pending = (JSONArray) call("pending");
        assertEquals("op-000002", pending.getJSONObject(0).getString("operationId"));
        assertEquals("blocked", pending.getJSONObject(1).getString("status"));
        assertEquals(1, ((JSONObject) call("stats")).getInt("ready"));
        JSONObject acked = (JSONObject) call("ack", "op-000002", new JSONObject().put("operationId", "op-000002").put("status", "applied"));
        assertTrue(acked.getBoolean("pendingForRecord"));
        JSONObject local = (JSONObject) ((JSONArray) call("list", "record", "lessons")).get(0);
        assertTrue(local.getBoolean("dirty"));
        assertEquals(4, local.getInt("revision"));
    }

    @Test
    public void settingsClampTheBudgetAndRefuseBadModules() throws Exception {
        assertEquals(10L << 20, ((JSONObject) call("settings", new JSONObject().put("budgetBytes", 1))).getLong("budgetBytes"));
        assertEquals(200L << 20, ((JSONObject) call("settings", new JSONObject().put("budgetBytes", 1L << 40))).getLong("budgetBytes"));
        assertEquals("Invalid offline module.", refused("settings", new JSONObject().put("selectedModules", new JSONArray().put("Bad"))));
        JSONObject settings = (JSONObject) call("settings", JSONObject.NULL);
        assertTrue(settings.getBoolean("configured"));
        assertEquals(0, settings.getJSONArray("selectedModules").length());
    }

    @Test
    public void evictionOverBudgetDropsCleanEntriesAndKeepsUnsyncedOnes() throws Exception {
        call("settings", new JSONObject().put("budgetBytes", 1));
        call("put", "snapshot", "lessons", "big", "x".repeat(11 << 20));
        call("put", "draft", "lessons", "mine", "local", new JSONObject().put("dirty", true));
        call("use", "lessons");
        JSONObject evicted = (JSONObject) call("evict");
        assertEquals("[\"big\"]", evicted.getJSONArray("removed").toString());
        assertFalse(evicted.getBoolean("overBudget"));
        assertEquals("local", call("get", "draft", "lessons", "mine"));
        assertTrue(((JSONArray) call("modules")).getJSONObject(0).getBoolean("evicted"));
        assertEquals("Unsynced changes cannot be removed.", refused("remove", "draft", "lessons", "mine"));
    }
}

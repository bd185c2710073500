/*
 * Keeps per-account offline data in SQLite, sealing every payload and the settings blob with
 * AES-GCM under a key held in the Android keystore. A scope must first be authorized online with a
 * lease, and only while that lease is live does the instance hold it in active and let call run
 * data operations; status and lock work without it. call dispatches on an operation name with
 * positional JSONArray arguments: cached entries are put, read, listed and evicted, while local
 * edits go into an outbox and stay marked dirty, so they are not overwritten or evicted until the
 * server acknowledges them. The instance methods are synchronized, so active and the multi-step
 * writes are never interleaved between threads.
 */
package za.co.norravia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Encrypted offline store. */
final class SyncStore extends SQLiteOpenHelper {
  /**
   * Keystore alias of the AES key; it is created on first use and then reused on later runs.
   */
  private static final String KEY = "mymanzo-sync-v1";
  private static final String LAST = "last_scope";
  /**
   * Upper limit, checked on the plaintext before encryption, for one sealed value; at 16 MiB it is
   * far above the largest budget's share of a single item.
   */
  private static final int MAX_JSON_BYTES = 16 * 1024 * 1024;
  /**
   * Storage budget in bytes used until settings set one; updates are clamped between MIN_BUDGET
   * and MAX_BUDGET.
   */
  private static final long DEFAULT_BUDGET = 50L * 1024L * 1024L;
  private static final long MIN_BUDGET = 10L * 1024L * 1024L;
  private static final long MAX_BUDGET = 200L * 1024L * 1024L;
  /**
   * Longest lease kept locally (14 days), however far in the future the server lease lies.
   */
  private static final long MAX_LEASE_MS = 14L * 24L * 60L * 60L * 1000L;

  /**
   * Process-wide instance handed out by get; it holds the application context, so it never keeps
   * an activity alive.
   */
  private static SyncStore instance;
  /**
   * Scope of the unlocked account; the empty string means locked, and every data operation checks
   * it through account().
   */
  private String active = "";

  static synchronized SyncStore get(Context context) {
    if (instance == null) instance = new SyncStore(context.getApplicationContext());
    return instance;
  }

  SyncStore(Context context) {
    this(context, "offline-sync.sqlite");
  }

  SyncStore(Context context, String file) {
    super(context, file, null, 1);
  }

  @Override public void onConfigure(SQLiteDatabase db) {
    try (Cursor cursor = db.rawQuery("PRAGMA secure_delete=ON", null)) { cursor.moveToFirst(); }
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE accounts(scope TEXT PRIMARY KEY,role TEXT NOT NULL,lease INTEGER NOT NULL,"
      + "settings BLOB)");
    db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
    db.execSQL("CREATE TABLE entries(scope TEXT NOT NULL,kind TEXT NOT NULL,module TEXT NOT NULL,"
      + "cache_key TEXT NOT NULL,payload BLOB NOT NULL,bytes INTEGER NOT NULL,dirty INTEGER NOT NULL,"
      + "revision INTEGER NOT NULL,updated INTEGER NOT NULL,used INTEGER NOT NULL,"
      + "PRIMARY KEY(scope,kind,module,cache_key))");
    db.execSQL("CREATE TABLE outbox(seq INTEGER PRIMARY KEY AUTOINCREMENT,scope TEXT NOT NULL,"
      + "operation_id TEXT NOT NULL,module TEXT NOT NULL,record_key TEXT NOT NULL,payload BLOB NOT NULL,"
      + "request_hash TEXT NOT NULL,bytes INTEGER NOT NULL,status TEXT NOT NULL DEFAULT 'pending',"
      + "created INTEGER NOT NULL,UNIQUE(scope,operation_id))");
    db.execSQL("CREATE TABLE usage(scope TEXT NOT NULL,module TEXT NOT NULL,visits INTEGER NOT NULL DEFAULT 0,"
      + "last_used INTEGER NOT NULL,evicted INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(scope,module))");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  /**
   * Looks up the AES-GCM key by alias and generates it inside the keystore the first time, so the
   * key material never sits in this process's storage.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(KEY, null);
  }

  /**
   * Sealed layout is [IV length byte][IV][ciphertext with GCM tag]. Strings are JSON-quoted, so
   * open's tokenizer returns a String again; other values are written with String.valueOf. For
   * example, a 12-byte IV puts the ciphertext at offset 13.
   */
  private byte[] seal(Object value) throws Exception {
    byte[] plain = (value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value))
      .getBytes(StandardCharsets.UTF_8);
    if (plain.length > MAX_JSON_BYTES) throw new IllegalArgumentException("Offline item exceeds the device limit.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(plain);
    byte[] iv = cipher.getIV();
    byte[] output = new byte[1 + iv.length + encrypted.length];
    output[0] = (byte) iv.length;
    System.arraycopy(iv, 0, output, 1, iv.length);
    System.arraycopy(encrypted, 0, output, 1 + iv.length, encrypted.length);
    return output;
  }

  /**
   * Reverses seal: reads the IV length from byte 0, authenticates with a 128-bit tag, and parses
   * the plaintext back into a JSON value. Tampered or foreign bytes fail in doFinal.
   */
  private Object open(byte[] value) throws Exception {
    int ivLength = value[0] & 0xff;
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, value, 1, ivLength));
    String json = new String(cipher.doFinal(value, 1 + ivLength, value.length - 1 - ivLength), StandardCharsets.UTF_8);
    return new JSONTokener(json).nextValue();
  }

  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters; enqueue uses it to spot a reused
   * operation id.
   */
  private String hash(String value) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
    StringBuilder output = new StringBuilder();
    for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item));
    return output.toString();
  }

  /**
   * Returns 0 when the query yields no row, so a missing account reads as lease 0 and is treated
   * as expired.
   */
  private long scalar(String sql, String... args) {
    try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
      return cursor.moveToFirst() ? cursor.getLong(0) : 0;
    }
  }

  /**
   * Precondition for every data operation: it clears active and throws when no scope is unlocked
   * or its lease has passed.
   */
  private void account() {
    if (active.isEmpty() || scalar("SELECT lease FROM accounts WHERE scope=?", active) <= System.currentTimeMillis()) {
      active = "";
      throw new IllegalStateException("Unlock your school account online to refresh offline access.");
    }
  }

  private void module(String value) {
    // Module names are 1 to 80 characters: a lowercase letter, then lowercase letters, digits,
    // underscore or hyphen.
    if (!value.matches("[a-z][a-z0-9_-]{0,79}")) throw new IllegalArgumentException("Invalid offline module.");
  }

  private void cacheKey(String value) {
    if (value.isEmpty() || value.length() > 256) throw new IllegalArgumentException("Invalid offline record.");
  }

  /**
   * Scope must be 64 lowercase hex characters and the server lease still in the future. Example: a
   * lease 30 days ahead is stored as now plus 14 days.
   */
  synchronized JSONObject authorize(String scope, long serverLease, String role) throws Exception {
    if (!scope.matches("[a-f0-9]{64}") || serverLease <= System.currentTimeMillis())
      throw new IllegalArgumentException("Sign in online to prepare offline access.");
    ContentValues values = new ContentValues();
    values.put("role", role);
    values.put("lease", Math.min(serverLease, System.currentTimeMillis() + MAX_LEASE_MS));
    // Update first and insert only when no row exists, so an existing account keeps its sealed
    // settings column; a replace would wipe it.
    if (getWritableDatabase().update("accounts", values, "scope=?", new String[] { scope }) == 0) {
      values.put("scope", scope);
      getWritableDatabase().insertOrThrow("accounts", null, values);
    }
    // Records the scope so unlockLast can reopen it later without going online.
    ContentValues marker = new ContentValues();
    marker.put("key", LAST);
    marker.put("value", scope);
    getWritableDatabase().insertWithOnConflict("meta", null, marker, SQLiteDatabase.CONFLICT_REPLACE);
    active = scope;
    return status();
  }

  /**
   * Reopens the last authorized scope. account() then clears it again and throws if its lease has
   * run out.
   */
  synchronized JSONObject unlockLast() throws Exception {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key='last_scope'", null)) {
      if (!cursor.moveToFirst()) throw new IllegalStateException("Sign in online to prepare this device first.");
      active = cursor.getString(0);
    }
    account();
    return status();
  }

  synchronized String identity() {
    account();
    return active;
  }

  /**
   * Sets the last scope's lease to 0, so account() rejects it until authorize runs again; its data
   * stays in place.
   */
  synchronized void invalidateLast() {
    try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key='last_scope'", null)) {
      if (cursor.moveToFirst()) {
        ContentValues values = new ContentValues();
        values.put("lease", 0);
        getWritableDatabase().update("accounts", values, "scope=?", new String[] { cursor.getString(0) });
      }
    }
    active = "";
  }

  synchronized void lock() {
    active = "";
  }

  /**
   * Drops an expired active scope before reporting. prepared is true when any account row exists,
   * whatever its lease.
   */
  synchronized JSONObject status() throws Exception {
    if (!active.isEmpty() && scalar("SELECT lease FROM accounts WHERE scope=?", active) <= System.currentTimeMillis())
      active = "";
    JSONObject status = new JSONObject()
      .put("unlocked", !active.isEmpty())
      .put("prepared", scalar("SELECT COUNT(*) FROM accounts") > 0);
    if (!active.isEmpty()) try (Cursor cursor = getReadableDatabase()
      .rawQuery("SELECT role,lease FROM accounts WHERE scope=?", new String[] { active })) {
      if (cursor.moveToFirst()) status.put("role", cursor.getString(0)).put("leaseExpires", cursor.getLong(1));
    }
    return status;
  }

  /**
   * Loads the decrypted settings of the active scope, or defaults when none are stored. A non-null
   * update replaces selectedModules as a whole and clamps budgetBytes, then seals and saves the
   * result. Example: 5 MiB becomes 10 MiB and 500 MiB becomes 200 MiB. An invalid module name
   * throws before anything is saved.
   */
  private JSONObject settings(JSONObject update) throws Exception {
    account();
    JSONObject current = new JSONObject().put("budgetBytes", DEFAULT_BUDGET)
      .put("selectedModules", new JSONArray()).put("configured", false);
    try (Cursor cursor = getReadableDatabase()
      .rawQuery("SELECT settings FROM accounts WHERE scope=?", new String[] { active })) {
      if (cursor.moveToFirst() && !cursor.isNull(0)) current = (JSONObject) open(cursor.getBlob(0));
    }
    if (update != null) {
      if (update.has("selectedModules")) {
        JSONArray modules = new JSONArray();
        JSONArray input = update.getJSONArray("selectedModules");
        for (int i = 0; i < input.length(); i++) {
          String value = input.getString(i);
          module(value);
          modules.put(value);
        }
        current.put("selectedModules", modules);
      }
      if (update.has("budgetBytes"))
        current.put("budgetBytes", Math.max(MIN_BUDGET,
          Math.min(MAX_BUDGET, update.getLong("budgetBytes"))));
      // Any update, even one with only a budget, marks the settings as configured.
      current.put("selectedAt", System.currentTimeMillis()).put("configured", true);
      ContentValues values = new ContentValues();
      values.put("settings", seal(current));
      getWritableDatabase().update("accounts", values, "scope=?", new String[] { active });
    }
    return current;
  }

  /**
   * Dispatches an operation; in holds its arguments by position. Only status and lock run without
   * an unlocked, unexpired account.
   */
  synchronized Object call(String operation, JSONArray in) throws Exception {
    if (operation.equals("status")) return status();
    if (operation.equals("lock")) {
      lock();
      return new JSONObject();
    }
    account();
    SQLiteDatabase db = getWritableDatabase();
    long now = System.currentTimeMillis();
    if (operation.equals("settings"))
      return settings(in.length() > 0 && !in.isNull(0) ? in.getJSONObject(0) : null);
    // Arguments are kind, module, key, value and optional options {dirty, ack, revision}.
    if (operation.equals("put")) {
      String kind = in.getString(0), module = in.getString(1), itemKey = in.getString(2);
      module(module);
      cacheKey(itemKey);
      if (!kind.matches("snapshot|response|record|draft|asset|upload|meta"))
        throw new IllegalArgumentException("Invalid offline data type.");
      JSONObject options = in.optJSONObject(4) == null ? new JSONObject() : in.optJSONObject(4);
      // A pending local edit is only overwritten by another edit or an acknowledgement.
      if (scalar("SELECT dirty FROM entries WHERE scope=? AND kind=? AND module=? AND cache_key=?",
        active, kind, module, itemKey) > 0 && !options.optBoolean("dirty") && !options.optBoolean("ack"))
        return new JSONObject().put("keptPending", true);
      // CONFLICT_REPLACE below rewrites the whole row, so dirty, revision and timestamps always
      // come from this call. The stored byte count is the sealed size, not the JSON size.
      byte[] payload = seal(in.get(3));
      ContentValues values = new ContentValues();
      values.put("scope", active);
      values.put("kind", kind);
      values.put("module", module);
      values.put("cache_key", itemKey);
      values.put("payload", payload);
      values.put("bytes", payload.length);
      values.put("dirty", options.optBoolean("dirty") ? 1 : 0);
      values.put("revision", options.optLong("revision"));
      values.put("updated", now);
      values.put("used", now);
      db.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      return new JSONObject().put("saved", true).put("bytes", payload.length);
    }
    // Both return JSON NULL for a missing entry. get refreshes used, which sets both list order
    // and eviction order.
    if (operation.equals("get") || operation.equals("remove")) {
      String kind = in.getString(0), module = in.getString(1), itemKey = in.getString(2);
      module(module);
      cacheKey(itemKey);
      try (Cursor cursor = db.rawQuery("SELECT payload,dirty FROM entries WHERE scope=? AND kind=? "
        + "AND module=? AND cache_key=?", new String[] { active, kind, module, itemKey })) {
        if (!cursor.moveToFirst()) return JSONObject.NULL;
        if (operation.equals("remove")) {
          // Dirty entries back an outbox command and may only be cleared through ack.
          if (cursor.getInt(1) > 0) throw new IllegalStateException("Unsynced changes cannot be removed.");
          db.delete("entries", "scope=? AND kind=? AND module=? AND cache_key=?",
            new String[] { active, kind, module, itemKey });
          return new JSONObject().put("removed", true);
        }
        db.execSQL("UPDATE entries SET used=? WHERE scope=? AND kind=? AND module=? AND cache_key=?",
          new Object[] { now, active, kind, module, itemKey });
        return open(cursor.getBlob(0));
      }
    }
    // Module is optional; the list runs from most to least recently used and decrypts every
    // payload.
    if (operation.equals("list")) {
      String kind = in.getString(0), module = in.optString(1, "");
      JSONArray output = new JSONArray();
      String where = "scope=? AND kind=?";
      String[] args = new String[] { active, kind };
      if (!module.isEmpty()) {
        module(module);
        where += " AND module=?";
        args = new String[] { active, kind, module };
      }
      try (Cursor cursor = db.query("entries", null, where, args, null, null, "used DESC")) {
        while (cursor.moveToNext()) output.put(new JSONObject()
          .put("key", cursor.getString(cursor.getColumnIndexOrThrow("cache_key")))
          .put("module", cursor.getString(cursor.getColumnIndexOrThrow("module"))).put("kind", kind)
          .put("bytes", cursor.getLong(cursor.getColumnIndexOrThrow("bytes")))
          .put("revision", cursor.getLong(cursor.getColumnIndexOrThrow("revision")))
          .put("updatedAt", cursor.getLong(cursor.getColumnIndexOrThrow("updated")))
          .put("dirty", cursor.getInt(cursor.getColumnIndexOrThrow("dirty")) != 0)
          .put("value", open(cursor.getBlob(cursor.getColumnIndexOrThrow("payload")))));
      }
      return output;
    }
    // Arguments are module, record key, command (with operationId) and an optional object of local
    // copies. Enqueueing is idempotent: the same id with an identical command returns queued
    // again, and the same id with a different command throws.
    if (operation.equals("enqueue")) {
      String module = in.getString(0), recordKey = in.getString(1);
      module(module);
      cacheKey(recordKey);
      JSONObject command = in.getJSONObject(2);
      String operationId = command.optString("operationId"), requestHash = hash(command.toString());
      if (!operationId.matches("[A-Za-z0-9_-]{8,100}"))
        throw new IllegalArgumentException("Invalid offline operation identity.");
      try (Cursor cursor = db.rawQuery("SELECT request_hash FROM outbox WHERE scope=? AND operation_id=?",
        new String[] { active, operationId })) {
        if (cursor.moveToFirst() && !requestHash.equals(cursor.getString(0)))
          throw new IllegalArgumentException("Offline operation identity was reused.");
        if (cursor.moveToFirst()) return new JSONObject().put("operationId", operationId).put("queued", true);
      }
      byte[] payload = seal(command);
      ContentValues values = new ContentValues();
      values.put("scope", active);
      values.put("operation_id", operationId);
      values.put("module", module);
      values.put("record_key", recordKey);
      values.put("payload", payload);
      values.put("request_hash", requestHash);
      values.put("bytes", payload.length);
      values.put("created", now);
      // One transaction covers the outbox row, the dirty marks and the local copies, so an invalid
      // local kind rolls the queued command back as well.
      db.beginTransaction();
      try {
        db.insertOrThrow("outbox", null, values);
        // Marks both the record entry and its presentation entry as dirty, so later clean puts and
        // evictions leave them alone.
        db.execSQL("UPDATE entries SET dirty=1 WHERE scope=? AND module=? AND cache_key IN (?,?)",
          new Object[] { active, module, recordKey, "presentation:" + recordKey });
        JSONObject local = in.optJSONObject(3);
        if (local != null) for (Iterator<String> keys = local.keys(); keys.hasNext();) {
          String kind = keys.next();
          if (!kind.matches("record|presentation|snapshot"))
            throw new IllegalArgumentException("Invalid local save entry.");
          // Recursive put on the same monitor; dirty=true passes the keep-pending guard. A
          // presentation copy is stored as kind response under key "presentation:" plus the record
          // key, and every copy takes the revision of the local record, or 0.
          call("put", new JSONArray().put(kind.equals("presentation") ? "response" : kind).put(module)
            .put(kind.equals("presentation") ? "presentation:" + recordKey : recordKey)
            .put(local.get(kind)).put(new JSONObject().put("dirty", true)
              .put("revision", local.optJSONObject("record") == null ? 0
                : local.getJSONObject("record").optLong("revision"))));
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      return new JSONObject().put("operationId", operationId).put("queued", true);
    }
    // Returns queued commands oldest first with blocked ones last. The limit defaults to 100 and
    // is clamped to 1..500, so 1000 becomes 500 and 0 becomes 1.
    if (operation.equals("pending")) {
      JSONArray output = new JSONArray();
      try (Cursor cursor = db.query("outbox", null, "scope=?", new String[] { active }, null, null,
        "CASE WHEN status='blocked' THEN 1 ELSE 0 END,seq",
        String.valueOf(Math.min(500, Math.max(1, in.optInt(0, 100)))))) {
        while (cursor.moveToNext()) output.put(new JSONObject()
          .put("operationId", cursor.getString(cursor.getColumnIndexOrThrow("operation_id")))
          .put("module", cursor.getString(cursor.getColumnIndexOrThrow("module")))
          .put("recordKey", cursor.getString(cursor.getColumnIndexOrThrow("record_key")))
          .put("status", cursor.getString(cursor.getColumnIndexOrThrow("status")))
          .put("command", open(cursor.getBlob(cursor.getColumnIndexOrThrow("payload")))));
      }
      return output;
    }
    // Merges the patch objects of every queued command for one record in queue order, so later
    // edits win. Example: {a:1,b:2} then {b:3} gives {a:1,b:3}.
    if (operation.equals("pendingFields")) {
      String module = in.getString(0), recordKey = in.getString(1);
      module(module);
      cacheKey(recordKey);
      JSONObject output = new JSONObject();
      try (Cursor cursor = db.rawQuery("SELECT payload FROM outbox WHERE scope=? AND module=? "
        + "AND record_key=? ORDER BY seq", new String[] { active, module, recordKey })) {
        while (cursor.moveToNext()) {
          JSONObject command = (JSONObject) open(cursor.getBlob(0));
          JSONObject patch = command.optJSONObject("patch");
          if (patch != null) for (Iterator<String> keys = patch.keys(); keys.hasNext();) {
            String field = keys.next();
            output.put(field, patch.get(field));
          }
        }
      }
      return output;
    }
    // Arguments are the operation id and the server result, whose operationId must match. Any
    // status outside applied, merged, unchanged or deleted leaves the command queued as blocked.
    if (operation.equals("ack")) {
      String operationId = in.getString(0);
      JSONObject result = in.getJSONObject(1);
      if (!operationId.equals(result.optString("operationId")))
        throw new IllegalArgumentException("Server acknowledgement does not match this edit.");
      if (!result.optString("status").matches("applied|merged|unchanged|deleted")) {
        db.execSQL("UPDATE outbox SET status='blocked' WHERE scope=? AND operation_id=?",
          new Object[] { active, operationId });
        return new JSONObject().put("retained", true);
      }
      boolean stillDirty = false;
      db.beginTransaction();
      try (Cursor cursor = db.rawQuery("SELECT module,record_key,seq FROM outbox "
        + "WHERE scope=? AND operation_id=?", new String[] { active, operationId })) {
        if (cursor.moveToFirst()) {
          String module = cursor.getString(0), recordKey = cursor.getString(1);
          long sequence = cursor.getLong(2);
          // Counts the other queued commands for the same record. The record stays dirty while any
          // remain, and only the last acknowledgement clears the marks and stores the server's
          // record.
          long later = scalar("SELECT COUNT(*) FROM outbox WHERE scope=? AND module=? "
            + "AND record_key=? AND seq<>?",
            active, module, recordKey, Long.toString(sequence));
          stillDirty = later > 0;
          db.delete("outbox", "scope=? AND operation_id=?", new String[] { active, operationId });
          if (later == 0) db.execSQL("UPDATE entries SET dirty=0 WHERE scope=? AND module=? "
            + "AND cache_key IN (?,?)", new Object[] { active, module, recordKey, "presentation:" + recordKey });
          if (later == 0 && result.has("record")) {
            // The ack flag passes the keep-pending guard, and dirty is left unset, so the server
            // copy is stored clean with its revision.
            call("put", new JSONArray().put("record").put(module).put(recordKey)
              .put(result.getJSONObject("record"))
              .put(new JSONObject().put("ack", true).put("revision",
                result.getJSONObject("record").optLong("revision"))));
          }
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      // An unknown operation id changes nothing yet still reports acknowledged with
      // pendingForRecord false.
      return new JSONObject().put("acknowledged", true)
        .put("pendingForRecord", stillDirty);
    }
    // The insert-or-ignore creates the row with visits 0, so the first use counts as 1; each use
    // also clears the evicted flag.
    if (operation.equals("use")) {
      String module = in.getString(0);
      module(module);
      db.execSQL("INSERT OR IGNORE INTO usage(scope,module,last_used) VALUES(?,?,?)",
        new Object[] { active, module, now });
      db.execSQL("UPDATE usage SET visits=visits+1,last_used=?,evicted=0 WHERE scope=? AND module=?",
        new Object[] { now, active, module });
      return new JSONObject();
    }
    if (operation.equals("modules")) {
      JSONArray output = new JSONArray();
      try (Cursor cursor = db.rawQuery("SELECT module,visits,last_used,evicted FROM usage WHERE scope=?",
        new String[] { active })) {
        while (cursor.moveToNext()) output.put(new JSONObject().put("key", cursor.getString(0))
          .put("visits", cursor.getInt(1)).put("lastUsed", cursor.getLong(2))
          .put("evicted", cursor.getInt(3) != 0));
      }
      return output;
    }
    // Drops the scope's clean non-meta entries and marks all its modules evicted; dirty entries
    // and outbox commands are untouched. removed counts only the first delete.
    if (operation.equals("invalidateCaches")) {
      db.beginTransaction();
      try {
        int removed = db.delete("entries", "scope=? AND dirty=0 AND kind<>'meta'", new String[] { active });
        // The workspace preparation manifests are dropped as well; other metadata stays.
        db.delete("entries", "scope=? AND kind='meta' AND module='workspace' "
          + "AND cache_key LIKE 'preparation:%' AND dirty=0", new String[] { active });
        db.execSQL("UPDATE usage SET evicted=1 WHERE scope=?", new Object[] { active });
        db.setTransactionSuccessful();
        return new JSONObject().put("removed", removed).put("preservedPending", true);
      } finally {
        db.endTransaction();
      }
    }
    // bytes counts only this scope's entries, and ready excludes blocked commands from the pending
    // count.
    if (operation.equals("stats")) return new JSONObject()
      .put("bytes", scalar("SELECT COALESCE(SUM(bytes),0) FROM entries WHERE scope=?", active))
      .put("pending", scalar("SELECT COUNT(*) FROM outbox WHERE scope=?", active))
      .put("ready", scalar("SELECT COUNT(*) FROM outbox WHERE scope=? AND status<>'blocked'", active))
      .put("budgetBytes", settings(null).getLong("budgetBytes"));
    // Totals are summed over every scope and include outbox bytes, while the budget comes from the
    // active scope's settings. pending counts bytes that eviction cannot free.
    if (operation.equals("evict")) {
      long total = scalar("SELECT COALESCE(SUM(bytes),0) FROM entries")
        + scalar("SELECT COALESCE(SUM(bytes),0) FROM outbox");
      long budget = settings(null).getLong("budgetBytes");
      long pending = scalar("SELECT COALESCE(SUM(bytes),0) FROM entries WHERE dirty=1")
        + scalar("SELECT COALESCE(SUM(bytes),0) FROM outbox");
      JSONArray removed = new JSONArray();
      db.beginTransaction();
      try (Cursor cursor = db.rawQuery("SELECT rowid,scope,module,cache_key,bytes,used FROM entries WHERE dirty=0 "
        + "AND kind<>'meta' ORDER BY used,rowid", null)) {
        while (cursor.moveToNext()) {
          // Entries are kept while within budget and used in the last 30 days.
          if (total <= budget && cursor.getLong(5) >= now - 30L * 24L * 60L * 60L * 1000L) continue;
          db.delete("entries", "rowid=? AND dirty=0", new String[] { cursor.getString(0) });
          db.execSQL("UPDATE usage SET evicted=1 WHERE scope=? AND module=?",
            new Object[] { cursor.getString(1), cursor.getString(2) });
          // Any eviction also drops the scope's workspace preparation manifests.
          db.delete("entries", "scope=? AND kind='meta' AND module='workspace' "
            + "AND cache_key LIKE 'preparation:%' AND dirty=0", new String[] { cursor.getString(1) });
          // Evicting a workspace entry marks every module of that scope as evicted.
          if ("workspace".equals(cursor.getString(2))) db.execSQL(
            "UPDATE usage SET evicted=1 WHERE scope=?", new Object[] { cursor.getString(1) });
          total -= cursor.getLong(4);
          removed.put(cursor.getString(3));
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      // VACUUM runs only after the transaction has ended, since SQLite refuses it inside one, and
      // it rebuilds the file to give freed pages back.
      if (removed.length() > 0) db.execSQL("VACUUM");
      return new JSONObject().put("removed", removed).put("remainingBytes", total)
        .put("pendingBytes", pending).put("overBudget", total > budget);
    }
    throw new IllegalArgumentException("Unknown offline operation.");
  }
}

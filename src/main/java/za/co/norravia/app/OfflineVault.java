package za.co.norravia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's older PIN-locked offline vault, read from what its earlier version stored in the
 * "school_device" preferences: vault_pin_salt and vault_pin_hash (PBKDF2-SHA256 of the PIN) and
 * vault_items, a JSON array of items (each with scope, kind and id) sealed with AES-GCM under the
 * keystore key ALIAS as [IV length byte][IV][ciphertext with tag]. Nothing writes it any more.
 */
final class OfflineVault {
    private static final String PREFS = "school_device";
    private static final String ALIAS = "mymanzo_offline_vault_v1";
    private static final int ITERATIONS = 10000;

    private final SharedPreferences prefs;
    private boolean unlocked = false;

    OfflineVault(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean hasPin() {
        return !prefs.getString("vault_pin_salt", "").isEmpty()
            && !prefs.getString("vault_pin_hash", "").isEmpty();
    }

    /** Throws, with the text shown under the PIN field, unless the PIN matches. */
    void unlock(String pin) throws Exception {
        if (!hasPin()) throw new IllegalStateException("No app PIN is set on this device.");
        byte[] salt = Base64.decode(prefs.getString("vault_pin_salt", ""), Base64.NO_WRAP);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        if (!MessageDigest.isEqual(hash,
            Base64.decode(prefs.getString("vault_pin_hash", ""), Base64.NO_WRAP))) {
            throw new IllegalArgumentException("Incorrect app PIN");
        }
        unlocked = true;
    }

    void lock() {
        unlocked = false;
    }

    /** The stored items of a scope the server has verified; an empty array when none are stored. */
    JSONArray exportVerifiedScope(String scope) throws Exception {
        JSONArray result = new JSONArray();
        String sealed = prefs.getString("vault_items", "");
        if (sealed.isEmpty()) return result;
        byte[] value = Base64.decode(sealed, Base64.NO_WRAP);
        int ivLength = value[0] & 0xff;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) ks.getKey(ALIAS, null),
            new GCMParameterSpec(128, value, 1, ivLength));
        JSONArray items = new JSONArray(new String(
            cipher.doFinal(value, 1 + ivLength, value.length - 1 - ivLength), StandardCharsets.UTF_8));
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (scope.equals(item.optString("scope"))) result.put(item);
        }
        return result;
    }
}

/*
 * Keeps a school device credential in private shared preferences: the device id in plain text and
 * the resume token encrypted with an AES-GCM key from the Android keystore, with the IV stored
 * beside it. save validates and writes both, optionally binding an offline scope through a SHA-256
 * digest of id and token. token decrypts the token again, and unlockOffline recomputes that digest
 * before reopening the sync store. clear drops the ciphertext and sets a removal flag that keeps
 * has false until save or allow removes it.
 */
package za.co.norravia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TrustedDeviceStore {
    private static final String PREFS = "school_device";
    /**
     * Renaming the alias makes key() generate a new key, so any ciphertext already stored could no
     * longer be decrypted.
     */
    private static final String ALIAS = "mymanzo_trusted_device_v1";
    private static final String CIPHER = "AES/GCM/NoPadding";

    private TrustedDeviceStore() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean has(Context c) {
        SharedPreferences p = prefs(c);
        // The empty-string defaults stand for an absent key, so all three values must be present
        // and the removal flag unset.
        return !p.getBoolean("trust_removed", false)
            && !p.getString("trusted_resume_cipher", "").isEmpty()
            && !p.getString("trusted_resume_iv", "").isEmpty()
            && !p.getString("trusted_device_id", "").isEmpty();
    }

    static boolean removed(Context c) {
        return prefs(c).getBoolean("trust_removed", false);
    }

    static String deviceId(Context c) {
        return prefs(c).getString("trusted_device_id", "");
    }

    // Loads the AES key from the Android keystore, creating it on first use.
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // Reusing the existing key keeps earlier ciphertext decryptable across calls and restarts.
        if (ks.containsAlias(ALIAS)) return (SecretKey) ks.getKey(ALIAS, null);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return g.generateKey();
    }

    static void save(Context c, String deviceId, String token, String offlineScope) throws Exception {
        // For example, a 23-character id or a token containing a hyphen is rejected before
        // anything is encrypted or stored.
        if (!deviceId.matches("[A-Za-z0-9_-]{24,100}") || !token.matches("[A-Za-z0-9]{48,100}")) {
            throw new IllegalArgumentException("Invalid school device credential");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        // With no parameter spec the cipher chooses the IV itself, and getIV returns it for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        prefs(c).edit()
            .putString("trusted_device_id", deviceId)
            .putString("trusted_resume_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString("trusted_resume_cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .remove("trust_removed")
            .apply();
        // An empty scope leaves any earlier binding in place, which then no longer matches this
        // token in unlockOffline.
        if (!offlineScope.isEmpty()) bindScope(c, offlineScope, deviceId, token);
    }

    // Remembers the offline scope that this device id and token may unlock without going online.
    static void bindScope(Context c, String scope, String deviceId, String token) throws Exception {
        prefs(c).edit()
            .putString("trusted_offline_scope", scope)
            .putString("trusted_offline_binding", binding(deviceId, token))
            .apply();
    }

    private static String binding(String deviceId, String token) throws Exception {
        // The device id regex excludes newlines, so the separator keeps id and token apart; the
        // 32-byte digest becomes 44 Base64 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest((deviceId + "\n" + token).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /**
     * Best-effort: reopens SyncStore's last authorised scope when it is the scope bound to this
     * trusted device id and token. SyncStore keeps an expired lease locked.
     */
    static void unlockOffline(Context c) {
        try {
            String scope = prefs(c).getString("trusted_offline_scope", "");
            // Calling token decrypts with the keystore key, so a failure there falls into the
            // catch and nothing is unlocked.
            if (!has(c) || scope.isEmpty() || !prefs(c).getString("trusted_offline_binding", "")
                .equals(binding(deviceId(c), token(c)))) return;
            SyncStore store = SyncStore.get(c);
            // Holding the store's monitor keeps the unlock and the conditional relock from
            // interleaving with other code synchronized on the same store.
            synchronized (store) {
                store.unlockLast();
                // The store is relocked when its identity differs from the scope bound to this
                // credential.
                if (!scope.equals(store.identity())) store.lock();
            }
        } catch (Exception ignored) {
            /* Stays locked. */
        }
    }

    static String token(Context c) throws Exception {
        // Returns early without touching the keystore when the credential is incomplete or trust
        // was removed.
        if (!has(c)) return "";
        SharedPreferences p = prefs(c);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            new GCMParameterSpec(128, Base64.decode(p.getString("trusted_resume_iv", ""), Base64.NO_WRAP))
        );
        return new String(
            cipher.doFinal(Base64.decode(p.getString("trusted_resume_cipher", ""), Base64.NO_WRAP)),
            StandardCharsets.UTF_8
        );
    }

    // Drops the stored resume token but keeps the device id, and marks trust as removed.
    static void clear(Context c) {
        prefs(c).edit()
            .remove("trusted_resume_cipher")
            .remove("trusted_resume_iv")
            .putBoolean("trust_removed", true)
            .apply();
    }

    static void allow(Context c) {
        // Only the flag is removed; after clear the ciphertext is gone, so has stays false until
        // save runs again.
        prefs(c).edit().remove("trust_removed").apply();
    }
}

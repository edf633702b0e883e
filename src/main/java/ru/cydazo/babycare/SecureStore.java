/*
 * Encrypts small strings with an AES-GCM key held in the Android Keystore and stores them,
 * Base64-encoded, in a private SharedPreferences file. put encrypts and writes, get reads and
 * decrypts, and remove deletes an entry. All three are synchronized on the class, so they never
 * interleave. The key is created on first use under a fixed alias and reused afterwards.
 */
package ru.cydazo.babycare;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Шифрованное хранилище кодов синхронизации. AES-GCM-ключ живёт в Android Keystore. */
final class SecureStore {

    private static final String PREFS = "BabyCareSecure";
    private static final String ALIAS = "babycare_sync_v1";

    private SecureStore() {}

    /**
     * Generates a key only when the alias is absent, so every value shares one key. Randomized
     * encryption is required, so the cipher itself picks each IV.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    static synchronized void put(Context context, String name, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Decryption needs this IV, so it is stored in front of the ciphertext.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Формат: длина IV (int) + IV + шифротекст
        ByteBuffer frame = ByteBuffer.allocate(4 + iv.length + encrypted.length);
        frame.putInt(iv.length).put(iv).put(encrypted);

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        requireCommitted(prefs.edit()
            .putString(name, Base64.encodeToString(frame.array(), Base64.NO_WRAP))
            .commit());
    }

    static synchronized String get(Context context, String name) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(name, null);
        if (stored == null) return null;

        ByteBuffer frame = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
        int ivLength = frame.getInt();
        // Rejects an IV length outside 12–32 bytes, or a frame with nothing after the IV. A
        // damaged ciphertext or tag instead fails in doFinal.
        if (ivLength < 12 || ivLength > 32 || frame.remaining() <= ivLength) {
            throw new IllegalStateException("bad secure value");
        }
        byte[] iv = new byte[ivLength];
        frame.get(iv);
        byte[] encrypted = new byte[frame.remaining()];
        frame.get(encrypted);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the GCM default that put relies on.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    static synchronized void remove(Context context, String name) throws Exception {
        requireCommitted(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(name).commit()
        );
    }

    /**
     * Turns a false from commit into an exception, so callers cannot miss a lost write.
     */
    static void requireCommitted(boolean ok) throws IOException {
        if (!ok) throw new IOException("secure preferences commit failed");
    }
}

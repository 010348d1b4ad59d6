/*
 * The constructor loads or creates the key once per instance, and encryptText and decryptText both
 * use that key. If the preferences entry is lost, the next instance makes a new key and older
 * output no longer decrypts.
 */
package com.ralvovio.utils.secret;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a random key made on first use and kept in the app's own preferences.
 * A text encrypts to Base64 of a fresh 12-byte IV followed by the ciphertext.
 */
public class KeystoreManager {

    private static final String PREFS = "_ks";
    private static final String KEY = "k";
    private static final int IV_LENGTH = 12;

    private final SecretKey key;

    public KeystoreManager(Context context) throws KeystoreManagerException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        try {
            if (stored == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                // commit writes synchronously, so the key is stored before anything is encrypted
                // with it.
                prefs.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            } else {
                // A corrupt stored value makes Base64.decode throw IllegalArgumentException, which
                // is caught and wrapped.
                key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeystoreManagerException(e);
        }
    }

    public String encryptText(String text) throws KeystoreManagerException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on each call makes the same text encrypt differently every time,
            // since GCM needs an IV that is never reused with one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // doFinal appends the 128-bit tag. For "abc" that gives 3 + 16 = 19 bytes, so with the
            // IV the output is 31 bytes, or 44 Base64 characters.
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf keeps the IV at the front and zero-fills the rest, which arraycopy then
            // overwrites with the body.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new KeystoreManagerException(e);
        }
    }

    /**
     * Throws for anything encryptText did not make with this key, "" included.
     */
    public String decryptText(String text) throws KeystoreManagerException {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first 12 bytes, matching the layout encryptText writes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A failed tag check and malformed input both come out as the one checked exception
            // type.
            throw new KeystoreManagerException(e);
        }
    }
}

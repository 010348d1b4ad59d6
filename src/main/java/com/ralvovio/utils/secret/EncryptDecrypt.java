package com.ralvovio.utils.secret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CTR with a fixed key and IV, written as upper-case hex. The same text always gives the same
 * hex, and any hex decrypts to some text without failing.
 */
public class EncryptDecrypt {

    private static final String SEED = "com.ralvovio.utils.secret";

    private static byte[] crypt(int mode, byte[] input) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptStringToHex(String text) {
        StringBuilder builder = new StringBuilder();
        for (byte b : crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8))) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Pairs of hex digits are read as bytes; an odd last digit is ignored.
     */
    public static String decryptStringFromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return new String(crypt(Cipher.DECRYPT_MODE, bytes), StandardCharsets.UTF_8);
    }
}

/*
 * Wraps text encryption behind one shared instance that init creates; getInstance returns null
 * until init has run. encrypt prefers KeystoreManager and falls back to EncryptDecrypt hex output
 * tagged with a package-derived prefix. decrypt checks for that prefix first, then tries the
 * keystore, and otherwise returns its input unchanged. authorization hashes the signature value,
 * the current minute count and the version code.
 */
package com.ralvovio.utils.secret;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class SecretHelper {

    private static final String TAG = SecretHelper.class.getSimpleName();

    private static SecretHelper instance;

    private KeystoreManager keystoreManager;

    private int versionCode;

    private int cachedVersionCode;

    //加密数据的前缀
    private String packagePrefix;

    //签名md5
    private String signatureSha1;

    public static void init(Context context) {
        instance = new SecretHelper(context);
    }

    public static SecretHelper getInstance() {
        return instance;
    }

    /**
     * If the KeystoreManager constructor throws, the remaining assignments are skipped, leaving
     * keystoreManager, signatureSha1 and packagePrefix null and versionCode 0.
     */
    private SecretHelper(Context context) {
        try {
            keystoreManager = new KeystoreManager(context);
            versionCode = getVersionCode(context);
            // signatureSha1 holds MD5.encode of the SHA-1 fingerprint string from Utils, not the
            // raw fingerprint. packagePrefix is the upper-cased MD5.encode of the package name.
            this.signatureSha1 = MD5.encode(Utils.getSignatureSHA1(context));
            this.packagePrefix = MD5.encode(context.getPackageName()).toUpperCase();
        } catch (KeystoreManagerException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no keystoreManager the text is returned as given. A keystore exception, or an empty
     * result for non-empty input, switches to the prefixed hex form, which decrypt recognizes by
     * its prefix.
     */
    public String encrypt(String orgText) {
        String encryptText = orgText;
        if (keystoreManager != null) {
            try {
                encryptText = keystoreManager.encryptText(orgText);
                if (TextUtils.isEmpty(encryptText) && !TextUtils.isEmpty(orgText)) {
                    encryptText = encryptHex(orgText);
                }
            } catch (KeystoreManagerException e) {
                encryptText = encryptHex(orgText);
            }
        }
        return encryptText;
    }

    /**
     * Skips both the keystore and the prefix, so its output is read back with decryptNew or
     * decryptHexNormal; null or empty input returns "".
     */
    public String encryptNew(String orgText) {
        if (TextUtils.isEmpty(orgText)) {
            return "";
        }
        return EncryptDecrypt.encryptStringToHex(orgText);
    }

    //增加前缀
    private String encryptHex(String orgText) {
        return packagePrefix + EncryptDecrypt.encryptStringToHex(orgText);
    }

    /**
     * Prefixed text decodes through decryptHex. An empty result there falls through to the
     * keystore, and a keystore exception or missing keystoreManager returns encryptText itself.
     */
    public String decrypt(String encryptText) {
        String orgText = decryptHex(encryptText);
        if (!TextUtils.isEmpty(orgText)) {
            return orgText;
        }
        if (keystoreManager != null) {
            try {
                orgText = keystoreManager.decryptText(encryptText);
            } catch (KeystoreManagerException e) {
                e.printStackTrace();
                orgText = encryptText;
            }
        } else {
            orgText = encryptText;
        }
        return orgText;
    }

    public String decryptNew(String encryptText) {
        if (TextUtils.isEmpty(encryptText)) {
            return "";
        }
        return EncryptDecrypt.decryptStringFromHex(encryptText);
    }

    /**
     * Unlike decryptNew, only null maps to ""; an empty string is still passed to EncryptDecrypt.
     */
    public String decryptHexNormal(String encryptText) {
        String orgText = "";
        if (encryptText != null) {
            orgText = EncryptDecrypt.decryptStringFromHex(encryptText);
        }
        return orgText;
    }

    private String decryptHex(String encryptText) {
        if (encryptText != null) {
            // Non-null text without the prefix returns "", which is what makes decrypt move on to
            // the keystore.
            if (encryptText.startsWith(packagePrefix)) {
                encryptText = encryptText.replace(packagePrefix, "");
                return EncryptDecrypt.decryptStringFromHex(encryptText);
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * MD5( sig+时间戳分+ 版本号/10)。
     * i。sig: 签名 SHA1 的 MD5 值
     * ii.时间戳分由当前时间戳除以60000得到。
     * iii.版本号:应用的 versionCode
     */
    public String authorization() {
        // With signature "ab", a minute count of 28000000 and versionCode 1234, this hashes "ab" +
        // "28000000" + "123". Integer division means versions 1230 to 1239 give the same value,
        // and the result changes whenever the minute count does.
        return MD5.encode(signature() + String.valueOf(System.currentTimeMillis() / 60000) + String.valueOf(getVersionCode() / 10));
    }

    public String authorization(String token) {
        // The token sits between the minute count and the version digits, so the same token gives
        // a different hash each minute.
        return MD5.encode(signature() + String.valueOf(System.currentTimeMillis() / 60000) + token + String.valueOf(getVersionCode() / 10));
    }

    public String signature() {
        return signatureSha1;
    }

    private int getVersionCode() {
        return this.versionCode;
    }

    private int getVersionCode(Context context) {
        // cachedVersionCode starts at 0 on each new instance, so the constructor's call always
        // queries PackageManager. A missing package returns 0 and caches nothing.
        if (cachedVersionCode > 0) {
            return cachedVersionCode;
        }
        try {
            PackageInfo info = null;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            cachedVersionCode = info.versionCode;
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }


}

/*
 * Computes hex fingerprints of the app's signing certificates with MessageDigest. getSignatures
 * reads the certificates from PackageManager, and getSignatureString digests and hex-encodes one
 * of them. getSignature applies that to the calling package's first certificate, and the public
 * getters keep the result in static fields so the lookup runs once per process.
 */
package com.ralvovio.utils.secret;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA1";
    private static final String SHA256 = "SHA256";

    private static Signature[] getSignatures(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // Flag 64 is PackageManager's GET_SIGNATURES value, which is what fills
            // packageInfo.signatures. An unknown package returns null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 64);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * 获取应用签名信息
     */
    @SuppressWarnings("unused")
    private static Map<String, String> getSingInfo(Context context, String packageName, String mark) {
        // Every signature writes the same key, so the map holds at most one entry, from the last
        // signature. An unrecognized mark gives an empty map, and a null array throws inside the
        // try and also leaves it empty.
        Map<String, String> signatureMap = new HashMap<>();
        Signature[] signatures = getSignatures(context, packageName);
        try {
            for (Signature sig : signatures) {
                if (MD5.equals(mark)) {
                    signatureMap.put(MD5, getSignatureString(sig, MD5));
                } else if (SHA1.equals(mark)) {
                    signatureMap.put(SHA1, getSignatureString(sig, SHA1));
                } else if (SHA256.equals(mark)) {
                    signatureMap.put(SHA256, getSignatureString(sig, SHA256));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signatureMap;
    }

    /**
     * 获取签名字符串
     */
    private static String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        // Returned as-is when MessageDigest has no algorithm by that name.
        String fingerPrint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(hexBytes);
                StringBuilder builder = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // ORing with 0x100 forces three hex digits so that substring(1, 3) keeps a
                    // zero-padded pair. Byte 0x0A gives 266, "10a", then "0a"; byte 0xF0 is masked
                    // to 240 first, giving "1f0", then "f0".
                    builder.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
                }
                fingerPrint = builder.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerPrint;
    }

    /**
     * 获取指定类型的签名值
     */
    private static String getSignature(Context context, String type) {
        String signature = "";
        try {
            // Only the first signature is digested. A null array from getSignatures raises
            // NullPointerException, which is caught, and "" is returned.
            Signature[] signArr = getSignatures(context, context.getPackageName());
            Signature sig = signArr[0];
            signature = getSignatureString(sig, type);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return signature;
    }

    private static String signatureMd5Cache;
    private static String signatureSha1Cache;
    private static String signatureSha256Cache;

    public static String getSignatureMd5(Context context) {
        // The cache tests only for null, so an "" or "error!" result is kept too and later calls
        // never retry.
        if (signatureMd5Cache == null) {
            signatureMd5Cache = getSignature(context, MD5);
        }
        return signatureMd5Cache;
    }

    public static String getSignatureSHA1(Context context) {
        if (signatureSha1Cache == null) {
            signatureSha1Cache = getSignature(context, SHA1);
        }
        return signatureSha1Cache;
    }
}

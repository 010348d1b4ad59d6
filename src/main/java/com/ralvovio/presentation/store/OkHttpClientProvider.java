/*
 * Supplies OkHttpClient builders set up with 10-second timeouts and a cookie jar that keeps
 * cookies in Android's WebView CookieManager. HTTP calls and WebViews therefore share one cookie
 * store. Also builds an X509TrustManager from a stream of certificates held in a fresh key store.
 */
package com.ralvovio.presentation.store;

import android.webkit.CookieManager;

import com.ralvovio.presentation.remote.RemoteConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkHttpClientProvider {

    private static final int count = 20172;

    /**
     * Returns the same fresh builder as provideDefaultClient; no TLS settings are changed here.
     */
    public static OkHttpClient.Builder provideUnsafeSSLClient() {
        return provideDefaultClient();
    }

    /**
     * Each call returns a new builder, so interceptors a caller adds stay on its own client, while
     * cookies go to the process-wide CookieManager.
     */
    public static OkHttpClient.Builder provideDefaultClient() {
        return new OkHttpClient.Builder()
                .cookieJar(new WebViewCookieHandler())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unused")
    private static X509TrustManager trustUnSafeManagerForCertificates() {
        TrustManager[] trustManagers =
                new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(final X509Certificate[] chain,
                                                           final String authType) {
                            }

                            @Override
                            public void checkServerTrusted(final X509Certificate[] chain,
                                                           final String authType) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };

        return (X509TrustManager) trustManagers[0];
    }

    @SuppressWarnings("unused")
    private static X509TrustManager trustManagerForCertificates(InputStream in)
            throws GeneralSecurityException {
        return trustManagerForCertificates(in, KeyStore.getDefaultType(), "");
    }

    /**
     * Reads every certificate from the stream and stores each in an empty key store under the
     * aliases "0", "1" and so on. The platform's default TrustManagerFactory then builds a trust
     * manager from them. Throws IllegalArgumentException if the stream holds no certificate, and
     * IllegalStateException unless exactly one X509TrustManager results.
     */
    private static X509TrustManager trustManagerForCertificates(InputStream in, String keyStoreType, String pwd)
            throws GeneralSecurityException {
        // Build a keyStore containing the certificates
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // The stream is read but not closed here, so closing it stays with the caller.
        Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);
        if (certificates.isEmpty()) {
            throw new IllegalArgumentException("abc");
        }
        KeyStore keyStore = newEmptyKeyStore(keyStoreType, pwd.toCharArray());
        int index = 0;
        for (Certificate certificate : certificates) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }
        // Initialize a trust manager factory with the certificates
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("def" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    private static KeyStore newEmptyKeyStore(String keyStoreType, char[] password)
            throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            InputStream in = null;
            // Loading from a null stream creates an empty key store. An IOException is rethrown as
            // AssertionError, so the method declares only GeneralSecurityException.
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static class WebViewCookieHandler implements CookieJar {
        /**
         * Fetched once per jar; this instance is the one the app's WebViews also use.
         */
        private CookieManager mCookieManager = CookieManager.getInstance();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            String urlString = url.toString();

            if(urlString.contains(RemoteConfigManager.INSTANCE.getHost())){
                for (Cookie cookie : cookies) {
                    mCookieManager.setCookie(urlString, cookie.toString());
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            String urlString = url.toString();
            String cookie = mCookieManager.getCookie(urlString);
            if (null != cookie && !cookie.isEmpty()) {
                String[] cookieHeaders = cookie.split(";");
                List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
                for (String header : cookieHeaders) {
                    // A bare token without "=" does not parse and is skipped.
                    Cookie parsed = Cookie.parse(url, header);
                    if (parsed != null) cookies.add(parsed);
                }
                return cookies;
            }
            return Collections.emptyList();
        }
    }
}

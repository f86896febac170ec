/*
 * Builds one OkHttpClient on first use and caches it in the single enum constant, so every later
 * getClient call returns the same instance. Creation wraps the platform default trust manager in
 * an SSLContext and adds OkHttp's hostname verifier, 15-second read and write timeouts, and no
 * redirects that switch between HTTP and HTTPS.
 */
package com.evnelix.api.net;

import android.text.TextUtils;

import com.cymero.sdk.entity.TLLogger;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public enum OkHttpClientHelper {
    /*单例*/
    INSTANCE;
    /**
     * Stays null until the first getClient call builds it; afterwards it is returned as is, so
     * settings read during creation never change for this client.
     */
    private OkHttpClient okHttpClient = null;

    //获取Client
    public OkHttpClient getClient() {
        TLLogger.Log().d("httpHlpr" , "OkHttpClientHelper getClient");
        if (okHttpClient == null) {
            TLLogger.Log().d("httpHlpr" , "OkHttpClientHelper create client");
            X509TrustManager xtm = null;
            SSLContext sslContext = null;
            try {
                // the platform's default trust store checks the server's certificate chain
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null KeyStore makes the factory load the system's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                // OkHttp's sslSocketFactory overload needs this same X509TrustManager together
                // with the socket factory.
                xtm = (X509TrustManager) tmf.getTrustManagers()[0];
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{xtm}, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException | KeyStoreException e) {
                e.printStackTrace();
            }
            HostnameVerifier verifier = OkHostnameVerifier.INSTANCE; // the server's name must match its certificate

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            
            // The debug flag is read only here, at creation, so turning it on later adds no
            // logging.
            if (TextUtils.equals("release", "debug") || NewYRequest.isDebug) {
                builder.addInterceptor(new LogInterceptor());
            }

            //核心代码
            builder.sslSocketFactory(sslContext.getSocketFactory(), xtm)
                    .hostnameVerifier(verifier)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .followSslRedirects(false);

            // The built client is stored before returning, which makes this creation branch run
            // once.
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }
}

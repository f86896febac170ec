package com.evnelix.api.net;

import android.text.TextUtils;

import com.cymero.sdk.entity.TLLogger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public enum OkHttpClientHelper {
    /*单例*/
    INSTANCE;
    private OkHttpClient okHttpClient = null;

    //获取Client
    public OkHttpClient getClient() {
        TLLogger.Log().d("httpHlpr" , "OkHttpClientHelper getClient");
        if (okHttpClient == null) {
            TLLogger.Log().d("httpHlpr" , "OkHttpClientHelper create client");
            X509TrustManager xtm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType ) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    X509Certificate[] x509Certificates = new X509Certificate[0];
                    return x509Certificates;
                }
            };

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{xtm}, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            HostnameVerifier DO_NOT_VERIFY = (hostname, session) -> true;

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            
            if (TextUtils.equals("release", "debug") || NewYRequest.isDebug) {
                builder.addInterceptor(new LogInterceptor());
            }

            //核心代码
            builder.sslSocketFactory(sslContext.getSocketFactory(), xtm)
                    .hostnameVerifier(DO_NOT_VERIFY)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .followSslRedirects(false);

            okHttpClient = builder.build();
        }
        return okHttpClient;
    }
}

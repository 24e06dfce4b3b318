package com.quavavel.internetbooster;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import f.a0;
import f.c0;
import f.d0;
import f.g_2;
import f.y;
import f.z;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A util class to deal with creating appropriate client and a couple of helper methods
 * for sending request to the backend
 */
public class NetworkClient {
    public static final y MEDIA_TYPE_JSON = y.f("application/json");
    private static final String hostname = "api.backend.example";
    /**
     * Built once by getClient and reused by every later call. Stays null if building it failed.
     */
    private static a0 client;

    /**
     * Builds a multipart upload of the content at uri. The media part is labelled with the current
     * time in milliseconds, so uploads in the same millisecond share a label.
     */
    public static c0 fileUploadRequest(Context context, Uri uri, String uuid, String mimeType, String token) {
        ContentResolver cR = context.getContentResolver();
        y m = y.f(mimeType);
        d0 requestBody = new UriRequestBody(m, cR, uri);

        z multipartBody = new z.a_2()
                .e(z.f_3)
                .a("uuid", uuid)
                .b("media", String.valueOf(System.currentTimeMillis()), requestBody)
                .d();

        return new c0.a_2()
                .i("https://api.backend.example/support-v2/media")
                .a("authorization", "Bearer " + token)
                .g(multipartBody)
                .b();
    }

    /**
     * Returns the shared client and builds it on first use. If any caught step throws, the error
     * is only printed and null is returned. A later call then tries again.
     */
    public static a0 getClient(Context context) {
        if (client != null) {
            return client;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The bundled certificate becomes the only entry of an empty in-memory key store. As a
            // result, only chains ending in it satisfy the trust manager.
            InputStream caInput = context.getResources().openRawResource(R.raw.a3a2s1d7c8xv);
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // The cast assumes the first trust manager is an X509TrustManager. A
            // ClassCastException is not among the caught exceptions.
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            // Ties hostname to this sha256 value. Changing the server key means changing this
            // value as well.
            g_2 certificatePinner = new g_2.a_2()
                    .a(hostname, "sha256/QukGUibSTe/g++7anGvF0SC7P5nSzgXAmwDaOvIvHyw=")
                    .b();

            // The lambda accepts a session only when its host equals hostname, ignoring case.
            client = new a0.a_2()
                    .L(sslContext.getSocketFactory(), trustManager)
                    .J((host, session) -> host.equalsIgnoreCase(hostname))
                    .c(certificatePinner)
                    .b();
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException | CertificateException e) {
            e.printStackTrace();
        }


        return client;
    }

    /**
     * Defaults are path "/" and method "GET". A JSON body is attached only for PUT or POST with a
     * non-null body; otherwise any body is ignored. The headers object is iterated without a null
     * check, so callers must supply it.
     */
    public static c0 request(PluginCall call) {
        String path = call.getString("path", "/");
        String method = call.getString("method", "GET");
        String body = call.getString("body", null);
        JSObject headersRequest = call.getObject("headers");

        c0.a_2 requestBuilder = new c0.a_2();
        if ((method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("POST")) && body != null) {
            requestBuilder.f(method, d0.c(body, NetworkClient.MEDIA_TYPE_JSON));
        }

        for (Iterator<String> iter = headersRequest.keys(); iter.hasNext(); ) {
            String key = iter.next();
            requestBuilder.a(key, headersRequest.getString(key));
        }

        // path is appended to the fixed base URL as given, so it needs a leading "/".
        return requestBuilder
                .i("https://api.backend.example" + path)
                .b();

    }
}

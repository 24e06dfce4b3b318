/*
 * Builds OkHttp requests and a shared HTTPS client for a single backend host. getClient lazily
 * creates one client that trusts only a bundled CA certificate, accepts only the configured host
 * name and pins that host's key, then caches it in a static field for later calls. request turns a
 * Capacitor PluginCall's path, method, body and headers into a request, and fileUploadRequest
 * builds a multipart upload that streams a content Uri. Callers execute these requests with the
 * client from getClient.
 */
package com.quavavel.internetbooster;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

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
    /**
     * Content type of every body that request builds for PUT, POST and PATCH.
     */
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json");
    /**
     * Shared by the certificate pin and the host name check, so both apply to the same host.
     */
    private static final String hostname = "api.backend.example";
    /**
     * Cached after the first successful build, and null until then or after a failed build.
     */
    private static OkHttpClient client;

    /**
     * The mimeType must be a well-formed media type, since MediaType.get throws
     * IllegalArgumentException otherwise.
     */
    public static Request fileUploadRequest(Context context, Uri uri, String uuid, String mimeType, String token) {
        ContentResolver cR = context.getContentResolver();
        MediaType m = MediaType.get(mimeType);
        RequestBody requestBody = new UriRequestBody(m, cR, uri);

        // Two form fields are sent: "uuid" as plain text and "media" as the file. The file name is
        // the current time in milliseconds, so two uploads get distinct names unless they start in
        // the same millisecond.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uuid", uuid)
                .addFormDataPart("media", String.valueOf(System.currentTimeMillis()), requestBody)
                .build();

        return new Request.Builder()
                .url("https://api.backend.example/support-v2/media")
                .addHeader("authorization", "Bearer " + token)
                .post(multipartBody)
                .build();
    }

    public static OkHttpClient getClient(Context context) {
        // The first client built is reused for every later call, whatever Context is passed then.
        if (client != null) {
            return client;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The certificate is read from a bundled raw resource, not from the device's trust
            // store.
            InputStream caInput = context.getResources().openRawResource(R.raw.a3a2s1d7c8xv);
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty key store, so the bundled certificate is its only
            // entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Only the first trust manager is used, cast to X509TrustManager, because OkHttp needs
            // that type alongside the socket factory.
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{trustManager}, null);

            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add(hostname, "sha256/QukGUibSTe/g++7anGvF0SC7P5nSzgXAmwDaOvIvHyw=")
                    .build();

            // A connection must pass three checks: a chain to the bundled CA, an exact
            // case-insensitive host name match, and the SHA-256 key pin.
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier((host, session) -> host.equalsIgnoreCase(hostname))
                    .certificatePinner(certificatePinner)
                    .build();
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | KeyManagementException | CertificateException e) {
            // After a failure the field is still null, so this call returns null and the next call
            // tries the whole build again.
            e.printStackTrace();
        }


        return client;
    }

    /**
     * Defaults are path "/" and method "GET". PUT, POST and PATCH carry the JSON body, an empty one
     * when none is given; other methods are sent as given, with no body. The headers object is
     * iterated without a null check, so callers must supply it.
     */
    public static Request request(PluginCall call) {
        String path = call.getString("path", "/");
        String method = call.getString("method", "GET");
        String body = call.getString("body", null);
        JSObject headersRequest = call.getObject("headers");

        Request.Builder requestBuilder = new Request.Builder();
        if (method.equalsIgnoreCase("PUT") || method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PATCH")) {
            // OkHttp rejects these methods without a body, so a missing body becomes an empty JSON
            // body.
            requestBuilder.method(method, RequestBody.create(body != null ? body : "", NetworkClient.MEDIA_TYPE_JSON));
        } else {
            // GET and other bodiless methods must get a null body, since OkHttp refuses a body for
            // GET.
            requestBuilder.method(method, null);
        }

        for (Iterator<String> iter = headersRequest.keys(); iter.hasNext(); ) {
            String key = iter.next();
            requestBuilder.addHeader(key, headersRequest.getString(key));
        }

        // The path is appended directly to the base URL, so it should begin with a slash; for
        // example "/status" is sent to that path on the backend host.
        return requestBuilder
                .url("https://api.backend.example" + path)
                .build();

    }
}

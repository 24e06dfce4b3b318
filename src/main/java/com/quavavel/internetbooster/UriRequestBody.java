package com.quavavel.internetbooster;

import android.content.ContentResolver;
import android.net.Uri;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class to attempt to create a `RequestBody` with a local file via `Uri`
 */
public class UriRequestBody extends RequestBody {
    private final Uri uri;
    private final ContentResolver contentResolver;
    private final MediaType mediaType;

    public UriRequestBody(MediaType mediaType, ContentResolver cR, Uri uri) {
        // Only uri is checked. mediaType and cR are stored as given.
        if (uri == null) throw new NullPointerException("uri == null");
        this.mediaType = mediaType;
        this.contentResolver = cR;
        this.uri = uri;
    }

    @Override
    public long contentLength() throws IOException {
        // Always -1, because the content is never measured before it is written.
        return -1;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    /**
     * A fresh stream is opened on each call and closed once written, so the content must still be
     * readable when the body is written.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        InputStream in = this.contentResolver.openInputStream(uri);
        try (Source source = Okio.source(in)) {
            sink.writeAll(source);
        }
    }
}

package com.quavavel.internetbooster;

import android.content.ContentResolver;
import android.net.Uri;

import f.d0;
import f.y;

import g.f_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class to attempt to create a `d0` with a local file via `Uri`
 */
public class UriRequestBody extends d0 {
    private final Uri uri;
    private final ContentResolver contentResolver;
    private final y mediaType;

    public UriRequestBody(y mediaType, ContentResolver cR, Uri uri) {
        // Only uri is checked. mediaType and cR are stored as given.
        if (uri == null) throw new NullPointerException("uri == null");
        this.mediaType = mediaType;
        this.contentResolver = cR;
        this.uri = uri;
    }

    @Override
    public long a() throws IOException {
        // Always -1, because the content is never measured before it is written.
        return -1;
    }

    @Override
    public y b() {
        return mediaType;
    }

    /**
     * A fresh stream is opened on each call, so the content must still be readable when the body
     * is written.
     */
    @Override
    public void f(f_2 sink) throws IOException {
        InputStream in = this.contentResolver.openInputStream(uri);
        sink.m(g.o.e(in));
    }
}

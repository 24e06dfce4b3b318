/**
 * Robolectric runs the app here without Conscrypt, so that OkHttp and the local DNS-over-HTTPS
 * server both use the JVM's TLS, which trusts the server through javax.net.ssl.trustStore.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.quavavel.internetbooster;

import org.robolectric.annotation.ConscryptMode;

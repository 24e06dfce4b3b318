/*
 * Receives either a result string or a problem string from an operation.
 */
package com.quavavel.internetbooster.listener;

public interface ResultListener {

    void onResult(String result);
    void onFailure(String problem);
}

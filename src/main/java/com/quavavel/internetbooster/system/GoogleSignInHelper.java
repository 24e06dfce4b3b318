package com.quavavel.internetbooster.system;

import android.app.Activity;
import android.content.Intent;

import c.b.b.b.i.h_2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.quavavel.internetbooster.NetworkOptimizer;

/**
 * Builds the sign-in client once per Activity and turns sign-in results into callbacks.
 */
public class GoogleSignInHelper {

    private final Activity activity;
    private final GoogleSignInClient signInClient;
    private SignInCallback callback;

    public interface SignInCallback {
        void onSignInSucceeded(GoogleSignInAccount account);
        void onSignInFailed(String errorMessage);
    }

    public interface SignOutCallback {
        void onSignedOut();
    }

    public GoogleSignInHelper(Activity activity) {
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.q)
                .b()
                .a();
        signInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * On an ApiException the failure callback receives the exception message; with no callback
     * set, only the log line remains.
     */
    private void handleSignInResult(h_2<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.m(ApiException.class);
            NetworkOptimizer.logDebug(account.x() + " <- email -- personId -> " + account.D());
            if (callback != null) {
                callback.onSignInSucceeded(account);
            }
        } catch (ApiException e) {
            if (callback != null) {
                callback.onSignInFailed(e.getMessage());
            }
            NetworkOptimizer.logDebug("signInResult:failed code=" + e.b());
        }
    }

    /**
     * Returns null when no account has signed in on this device.
     */
    public GoogleSignInAccount getLastAccount() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public void handleSignInIntent(Intent data, SignInCallback callback) {
        // Replaces any earlier callback before the result is handled.
        this.callback = callback;
        h_2<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    public Intent getSignInIntent() {
        return signInClient.l();
    }

    /**
     * The callback may be null; sign-out still runs, with no notification.
     */
    public void signOut(SignOutCallback callback) {
        signInClient
                .n()
                .b(task -> {
                    if (callback != null) {
                        callback.onSignedOut();
                    }
                });
    }

}

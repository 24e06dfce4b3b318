/*
 * Runs Google sign-in for an activity with the default options plus the email scope.
 * getSignInIntent supplies the intent the activity launches. The result intent it gets back goes
 * to handleSignInIntent, which stores the callback and turns the intent's task into
 * onSignInSucceeded or onSignInFailed. getLastAccount reads the cached signed-in account, and
 * signOut ends the session and reports when the task is done.
 */
package com.quavavel.internetbooster.system;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.quavavel.internetbooster.NetworkOptimizer;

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
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Built once and shared by getSignInIntent and signOut.
        signInClient = GoogleSignIn.getClient(activity, gso);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as that exception, so
            // the catch below handles the failures the task reports.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            NetworkOptimizer.logDebug(account.getEmail() + " <- email -- personId -> " + account.getId());
            if (callback != null) {
                callback.onSignInSucceeded(account);
            }
        } catch (ApiException e) {
            if (callback != null) {
                callback.onSignInFailed(e.getMessage());
            }
            NetworkOptimizer.logDebug("signInResult:failed code=" + e.getStatusCode());
        }
    }

    public GoogleSignInAccount getLastAccount() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    /**
     * Replaces any earlier callback; the task taken from the intent is read at once, within this
     * call.
     */
    public void handleSignInIntent(Intent data, SignInCallback callback) {
        this.callback = callback;
        Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    public Intent getSignInIntent() {
        return signInClient.getSignInIntent();
    }

    public void signOut(SignOutCallback callback) {
        signInClient
                .signOut()
                .addOnCompleteListener(task -> {
                    // onSignedOut fires when the task completes, whether sign-out succeeded or
                    // not.
                    if (callback != null) {
                        callback.onSignedOut();
                    }
                });
    }

}

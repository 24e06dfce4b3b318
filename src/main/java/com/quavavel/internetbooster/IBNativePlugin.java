/*
 * Exposes the native functions that the web page calls through Capacitor. Each method reads
 * options from the PluginCall, passes them to a helper, and resolves or rejects the call. In most
 * methods this happens inside the helper's callback, so the answer can come later and on another
 * thread. Progress and subscribed data go to the page as the named events boostProgress,
 * appListProgress, appEvent and appEventError rather than through the call. The billing, sign-in
 * and topic helpers are created once in load and used by the methods that need them. VPN
 * activation and sign-in may first pass through an activity result, which resumes in the method
 * named by startActivityForResult.
 */
package com.quavavel.internetbooster;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.database.DatabaseError;
import com.google.gson.Gson;
import com.quavavel.internetbooster.dns.AppListModel;
import com.quavavel.internetbooster.services.AppSelector;
import com.quavavel.internetbooster.services.AutoBoostService;
import com.quavavel.internetbooster.system.AppLister;
import com.quavavel.internetbooster.system.BillingManager;
import com.quavavel.internetbooster.system.GoogleSignInHelper;
import com.quavavel.internetbooster.system.MemoryCleaner;
import com.quavavel.internetbooster.system.MemoryInfoReader;
import com.quavavel.internetbooster.system.PingTester;
import com.quavavel.internetbooster.system.PropertyWriter;
import com.quavavel.internetbooster.system.PropsReader;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one place where the web page reaches native code: each method hands the call's options to
 * the helper for its job and answers with what the helper gives.
 */
@CapacitorPlugin(name = "IBNativePlugin")
public class IBNativePlugin extends Plugin {

    /**
     * One serializer shared by the app-list and selected-app answers; the JSON keys are
     * AppListModel's field names.
     */
    private final Gson gson = new Gson();
    private BillingManager billingManager;
    private GoogleSignInHelper signInHelper;
    private TopicSubscriber topicSubscriber;

    /**
     * Capacitor calls load when it registers the plugin, before any of its methods are called, so
     * the helper fields are ready for them.
     */
    @Override
    public void load() {
        billingManager = new BillingManager(getActivity());
        signInHelper = new GoogleSignInHelper(getActivity());
        topicSubscriber = new TopicSubscriber();
    }

    @PluginMethod
    public void activateVpn(PluginCall call) {
        // prepare returns an intent when the user still has to grant VPN permission, and null when
        // permission is already granted.
        Intent permission = VpnService.prepare(getContext());
        if (permission != null) {
            // The call is kept and resumed in vpnPermissionResult, with the same options.
            startActivityForResult(call, permission, "vpnPermissionResult");
            return;
        }
        // The whole options object goes to NetworkOptimizer unchanged.
        NetworkOptimizer.activateVpn(getContext(), call.getData());
        call.resolve();
    }

    @ActivityCallback
    private void vpnPermissionResult(PluginCall call, ActivityResult result) {
        // Any result other than RESULT_OK counts as a refusal, including the user backing out of
        // the dialog.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("VPN permission denied");
            return;
        }
        NetworkOptimizer.activateVpn(getContext(), call.getData());
        call.resolve();
    }

    @PluginMethod
    public void deactivateVpn(PluginCall call) {
        NetworkOptimizer.deactivateVpn(getContext());
        call.resolve();
    }

    @PluginMethod
    public void boostMemory(PluginCall call) {
        // Root is off unless the page asks for it; the launcher is spared unless dontKillLauncher
        // is false.
        MemoryCleaner cleaner = new MemoryCleaner(getContext(), call.getBoolean("useRoot", false));
        cleaner.setDontKillLauncher(call.getBoolean("dontKillLauncher", true));
        // Missing exceptions default to an empty array, which gives an empty excluded list.
        cleaner.setExcludedPackages(strings(call.getArray("exceptions", new JSArray())));
        // The call resolves only when cleaning completes. Each cleaned app sends a boostProgress
        // event in between, for example {app, total: 12, current: 3} for the third of twelve.
        cleaner.cleanAsync(new MemoryCleaner.CleanListener() {
            @Override
            public void onComplete() {
                call.resolve();
            }

            @Override
            public void onProgress(String cleanedApp, int total, int current) {
                JSObject progress = new JSObject();
                progress.put("app", cleanedApp);
                progress.put("total", total);
                progress.put("current", current);
                notifyListeners("boostProgress", progress);
            }
        });
    }

    @PluginMethod
    public void getMemoryInfo(PluginCall call) {
        MemoryInfoReader reader = new MemoryInfoReader(getContext());
        JSObject result = new JSObject();
        // Both numbers are passed through from MemoryInfoReader as it reports them.
        result.put("available", reader.getAvailableMemory());
        result.put("total", reader.getTotalMemory());
        call.resolve(result);
    }

    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        AppLister lister = new AppLister(getContext());
        lister.setListener(new AppLister.AppListListener() {
            @Override
            public void onAppsLoaded(List<AppListModel> installedApps) {
                try {
                    JSObject result = new JSObject();
                    // gson writes the list as a JSON array string, which is parsed back into a
                    // JSArray; a parse failure rejects the call.
                    result.put("apps", new JSArray(gson.toJson(installedApps)));
                    call.resolve(result);
                } catch (JSONException e) {
                    call.reject(e.getMessage());
                }
            }

            @Override
            public void onProgress(int total, int current) {
                JSObject progress = new JSObject();
                progress.put("total", total);
                progress.put("current", current);
                notifyListeners("appListProgress", progress);
            }
        });
        // The listener is set before loading starts, so no progress or result is sent without it.
        lister.startLoading();
    }

    @PluginMethod
    public void selectApp(PluginCall call) {
        // Resolves as soon as the service starts, not when an app has been chosen; the choice is
        // read later with getSelectedApp.
        getContext().startService(new Intent(getContext(), AppSelector.class));
        call.resolve();
    }

    @PluginMethod
    public void getSelectedApp(PluginCall call) {
        AppListModel app = NetworkOptimizer.getSelectedAppInfo(getContext());
        // If no app has been chosen, the call is rejected rather than resolved with empty data.
        if (app == null) {
            call.reject("No app selected");
            return;
        }
        try {
            call.resolve(new JSObject(gson.toJson(app)));
        } catch (JSONException e) {
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void autoBoost(PluginCall call) {
        // With no action given, START_AB is used. The comparison below ignores case, so start_ab
        // also takes the foreground path.
        String action = call.getString("action", "START_AB");
        Intent intent = new Intent(getContext(), AutoBoostService.class).setAction(action);
        intent.putExtra("dontKillLauncher", call.getBoolean("dontKillLauncher", true));
        intent.putStringArrayListExtra("passiveAppList", strings(call.getArray("passiveAppList", new JSArray())));
        intent.putStringArrayListExtra("exceptions", strings(call.getArray("exceptions", new JSArray())));
        if (action.equalsIgnoreCase("START_AB")) {
            // Starting the service as a foreground service obliges it to call startForeground soon
            // after it starts; every other action uses a plain startService.
            ContextCompat.startForegroundService(getContext(), intent);
        } else {
            getContext().startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void isAutoBoostRunning(PluginCall call) {
        JSObject result = new JSObject();
        result.put("running", AutoBoostService.isRunning());
        call.resolve(result);
    }

    @PluginMethod
    public void ping(PluginCall call) {
        // The call resolves with whatever average PingTester reports; no reject path is wired.
        PingTester.ping(call.getString("address"), average -> {
            JSObject result = new JSObject();
            result.put("average", average);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void readNetworkProps(PluginCall call) {
        new PropsReader().readSystemProps(new PropsReader.CommandCallback() {
            @Override
            public void onResult(Map<String, String> result) {
                JSObject props = new JSObject();
                // Each property becomes a top-level key of the answer, with its string value.
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    props.put(entry.getKey(), entry.getValue());
                }
                call.resolve(props);
            }

            @Override
            public void onTerminated(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @PluginMethod
    public void writeNetworkProps(PluginCall call) {
        // The call's whole data object is handed to PropertyWriter as the properties to write.
        new PropertyWriter().writeAsync(call.getData(), new PropertyWriter.DoneCallback() {
            @Override
            public void onDone() {
                call.resolve();
            }

            @Override
            public void onTerminated(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @PluginMethod
    public void request(PluginCall call) {
        send(call, NetworkClient.request(call));
    }

    @PluginMethod
    public void uploadFile(PluginCall call) {
        // uri, uuid and token are read from the options; the MIME type comes from the content
        // resolver.
        Uri uri = Uri.parse(call.getString("uri"));
        String mimeType = NetworkOptimizer.getMimeType(getContext().getContentResolver(), uri);
        send(call, NetworkClient.fileUploadRequest(getContext(), uri, call.getString("uuid"), mimeType, call.getString("token")));
    }

    /**
     * Requests from request and uploadFile are sent through here. A missing client rejects the
     * call before anything is sent.
     */
    private void send(PluginCall call, Request request) {
        OkHttpClient client = NetworkClient.getClient(getContext());
        if (client == null) {
            call.reject("No HTTP client");
            return;
        }
        // enqueue runs the callbacks on OkHttp's own threads, so the call is resolved off the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call httpCall, Response response) throws IOException {
                JSObject result = new JSObject();
                // Any HTTP status resolves the call, including 4xx and 5xx; the page reads status
                // to tell them apart. Only transport failures reject it.
                result.put("status", response.code());
                // string() reads the whole body into memory and closes it.
                result.put("body", response.body().string());
                call.resolve(result);
            }

            @Override
            public void onFailure(Call httpCall, IOException e) {
                call.reject(e.toString());
            }
        });
    }

    @PluginMethod
    public void loadSkus(PluginCall call) {
        // The callback's names become the skus array of the answer.
        billingManager.loadSkus(strings(call.getArray("skus", new JSArray())), skuNames -> {
            JSObject result = new JSObject();
            result.put("skus", new JSArray(skuNames));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        // The call resolves even when billing fails; the page checks responseCode. A null purchase
        // list gives an empty purchases array.
        billingManager.purchase(call.getString("sku"), call.getString("accountName"), (purchases, responseCode) -> {
            JSObject result = new JSObject();
            result.put("responseCode", responseCode);
            JSArray bought = new JSArray();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Each purchase is sent as Play's original JSON string, not as an object.
                    bought.put(purchase.getOriginalJson());
                }
            }
            result.put("purchases", bought);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        // The call is kept and resumed in signInResult once the sign-in screen returns.
        startActivityForResult(call, signInHelper.getSignInIntent(), "signInResult");
    }

    @ActivityCallback
    private void signInResult(PluginCall call, ActivityResult result) {
        signInHelper.handleSignInIntent(result.getData(), new GoogleSignInHelper.SignInCallback() {
            @Override
            public void onSignInSucceeded(GoogleSignInAccount account) {
                call.resolve(account(account));
            }

            @Override
            public void onSignInFailed(String errorMessage) {
                call.reject(errorMessage);
            }
        });
    }

    @PluginMethod
    public void getLastAccount(PluginCall call) {
        GoogleSignInAccount account = signInHelper.getLastAccount();
        JSObject result = new JSObject();
        // account() is called only for a non-null account; with no signed-in account, null is put
        // under the account key.
        result.put("account", account == null ? null : account(account));
        call.resolve(result);
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        // The call resolves with no data once sign-out completes.
        signInHelper.signOut(call::resolve);
    }

    /**
     * Only email and id are passed to the page.
     */
    private static JSObject account(GoogleSignInAccount account) {
        JSObject result = new JSObject();
        result.put("email", account.getEmail());
        result.put("id", account.getId());
        return result;
    }

    @PluginMethod
    public void subscribeEvent(PluginCall call) {
        String name = call.getString("name");
        // Every event carries the subscription name, so the page can tell several subscriptions
        // apart. The call itself resolves at once, before any data arrives.
        topicSubscriber.attach(name, new TopicSubscriber.EventCallback() {
            @Override
            public void onError(DatabaseError error) {
                JSObject event = new JSObject();
                event.put("name", name);
                event.put("error", error.getMessage());
                notifyListeners("appEventError", event);
            }

            @Override
            public void onData(JSObject object) {
                JSObject event = new JSObject();
                event.put("name", name);
                event.put("data", object);
                notifyListeners("appEvent", event);
            }
        });
        call.resolve();
    }

    @PluginMethod
    public void unsubscribeEvent(PluginCall call) {
        // Stops the subscription attached under this name.
        topicSubscriber.detach(call.getString("name"));
        call.resolve();
    }

    @PluginMethod
    public void openSupport(PluginCall call) {
        // The action and all four extras are copied as given; a missing option becomes a null
        // extra.
        Intent intent = new Intent(getContext(), SupportActivity.class).setAction(call.getString("action"));
        for (String key : new String[]{"email", "firstName", "lastName", "firebaseToken"}) {
            intent.putExtra(key, call.getString(key));
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void playVideo(PluginCall call) {
        Intent intent = new Intent(getContext(), VideoActivity.class);
        String videoUrl = call.getString("videoUrl");
        // The extra is set only when the page gave a URL.
        if (videoUrl != null) {
            intent.putExtra("videoUrl", videoUrl);
        }
        getActivity().startActivity(intent);
        call.resolve();
    }

    /**
     * Turns a JSArray into the string lists the helpers take, element by element through
     * optString; an empty array gives an empty list.
     */
    private static ArrayList<String> strings(JSArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}

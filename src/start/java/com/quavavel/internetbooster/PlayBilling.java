package com.quavavel.internetbooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service, which this machine lacks: the billing library binds
 * to it as on a device. It says billing is supported, knows no product unless a test's own call adds
 * one to products, and refuses every purchase (BILLING_UNAVAILABLE), so nothing is ever paid.
 */
public class PlayBilling extends Binder {

    private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_SKU_DETAILS = 2;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;
    private static final int BILLING_UNAVAILABLE = 3;

    /** Product details as the store gives them (JSON); empty unless a test adds some. */
    public static final ArrayList<String> products = new ArrayList<>();

    public static void install() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ACTION).setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        ComponentName service = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(intent).setComponent(service), service, new PlayBilling());
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        reply.writeNoException();
        if (code == IS_BILLING_SUPPORTED) {
            reply.writeInt(0);
            return true;
        }
        Bundle answer = new Bundle();
        if (code == GET_SKU_DETAILS || code == GET_SKU_DETAILS_EXTRA_PARAMS) {
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(products));
        } else {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            answer.putString("DEBUG_MESSAGE", "no purchase on this machine");
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}

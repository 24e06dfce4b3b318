/*
 * Background work that reads the value stored under "verification_url", passes it through the
 * y.a_2 builder and client.a, and maps the outcome onto the result it returns. A missing or
 * non-string value skips the call. An Exception thrown while sending or reading ends in the catch
 * that yields b_2.
 */
package com.quavavel.internetbooster.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.booster.core.HttpClients;
import app.booster.core.Utils;

import f.b0;
import f.d_2;
import f.e_2;
import f.v;
import f.x;
import f.y;

public class VerifyPurchaseTask extends Worker {
    public Context context;

    public VerifyPurchaseTask(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        this.context = context;
    }

    @Override
    public ListenableWorker.a_2 doWork() {
        String verificationUrl = null;

        Object object = d().a_5.get("verification_url");

        // Any value that is not a String leaves verificationUrl null, which sends the work to the
        // a_3 branch below.
        if (object instanceof String) {
            verificationUrl = (String) object;
        }

        ListenableWorker.a_2 result;

        if (verificationUrl != null) {
            String str = "verifying url -> " + verificationUrl;
            Utils.log();

            v client = HttpClients.getInstance().getClient(context);

            y.a_2 builder = new y.a_2();
            builder.a(d_2.n);
            builder.a(verificationUrl);

            y request = builder.a();

            try {
                e_2 call = client.a(request);

                x response = (x) call;

                b0 httpResponse = response.a();
                try {
                    // There are three outcomes: b() false gives b_2, b() true with h present gives
                    // c_2, and b() true with h null gives a_3, the same result as a missing URL.
                    if (httpResponse.b()) {
                        if (httpResponse.h != null) {
                            str = "response -> " + httpResponse.h.m();
                            result = new ListenableWorker.a_2.c_2(a.x.e_2.c);
                        } else {
                            result = new ListenableWorker.a_2.a_3();
                        }
                    } else {
                        result = new ListenableWorker.a_2.b_2();
                    }
                } catch (Throwable th) {
                    // Rethrowing inside try/finally closes httpResponse on the way out and
                    // attaches any failure from close to the original throwable as suppressed.
                    try {
                        throw th;
                    } finally {
                        if (httpResponse != null) {
                            try {
                                httpResponse.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                    }
                }

                httpResponse.close();
            } catch (Exception e) {
                result = new ListenableWorker.a_2.b_2();
                e.printStackTrace();
            }
        } else {
            Utils.log();

            result = new ListenableWorker.a_2.a_3();
        }

        return result;
    }
}

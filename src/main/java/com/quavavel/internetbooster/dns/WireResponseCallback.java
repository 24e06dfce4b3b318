/*
 * Finishes a DohTask from a wire-format DNS reply. The body is parsed, given back the client's
 * query id and serialized into the task. An HTTP error, a network failure or an unparsable body
 * hands back the original query bytes instead.
 */
package com.quavavel.internetbooster.dns;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.minidns.dnsmessage.DnsMessage;

class WireResponseCallback implements Callback {

    final DohTask task;
    final byte[] requestBytes;
    final int requestId;

    WireResponseCallback(DohTask task, byte[] clientQueryBytes, int queryId) {
        this.task = task;
        this.requestBytes = clientQueryBytes;
        this.requestId = queryId;
    }

    @Override
    public void onResponse(Call call, Response response) {
        if(response.isSuccessful()){

            try{
                DnsMessage dohResponse=new DnsMessage(response.body().bytes());
                // Restores the id that DohTask replaced with 0 before sending.
                task.responseBytes=dohResponse.asBuilder().setId(requestId).build().toArray();
                task.done=true;

            }catch (Exception e){
                // An unparsable response answers as a failure does.
                onFailure(call, new IOException(e));
            }
        } else {
            // So does an error status, once its response is closed.
            response.close();
            onFailure(call, new IOException("HTTP " + response.code()));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Set before done, as in onResponse.
        task.responseBytes = requestBytes;
        task.done = true;
    }
}

/*
 * Turns a JSON DNS answer into a wire-format response for a DojTask. The reply is built on the
 * client's own query, so it keeps that query's id and question. The header flags are copied from
 * the JSON, and each supported answer record is appended. On an HTTP error, a network failure or a
 * parse error, the task gets the original query bytes back instead. In both cases responseBytes is
 * assigned before done.
 */
package com.quavavel.internetbooster.dns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.minidns.dnsmessage.DnsMessage;
import org.minidns.dnsname.DnsName;
import org.minidns.record.A;
import org.minidns.record.AAAA;
import org.minidns.record.CNAME;
import org.minidns.record.DNAME;
import org.minidns.record.Data;
import org.minidns.record.MX;
import org.minidns.record.NS;
import org.minidns.record.Record;
import org.minidns.record.SOA;
import org.minidns.record.TXT;

class JsonResponseCallback implements Callback {

    final byte[] requestBytes;
    final DojTask task;

    JsonResponseCallback(DojTask pendingRequest, byte[] clientQueryBytes) {
        this.task = pendingRequest;
        this.requestBytes = clientQueryBytes;
    }

    @Override
    public void onResponse(Call call, Response response) {

        if(response.isSuccessful()){
            try{
                JsonParser parser=new JsonParser();
                JsonObject dojResponse=parser.parse(response.body().string()).getAsJsonObject();
                // A missing flag key makes Gson's get return null and the call on it throw, which
                // the catch turns into a failure.
                DnsMessage.Builder packetBuilder=task.request.asBuilder().setRecursionDesired(dojResponse.get("RD").getAsBoolean()).
                        setRecursionAvailable(dojResponse.get("RA").getAsBoolean()).setAuthenticData(dojResponse.get("AD").getAsBoolean()).
                        setCheckingDisabled(dojResponse.get("CD").getAsBoolean());

                // Without an Answer array, the reply carries only the copied flags and the query.
                if(dojResponse.has("Answer")){

                    // Each element must be an object with type, data, name and TTL; a missing key
                    // throws, and the whole reply becomes a failure.
                    for( JsonElement answer : dojResponse.get("Answer").getAsJsonArray()){

                        JsonObject info=answer.getAsJsonObject();

                        Data rdata=null;
                        Record.TYPE recordType= Record.TYPE.getType(info.get("type").getAsInt());
                        String data=info.get("data").getAsString();

                        // Types outside the cases below leave rdata null, so their records are
                        // skipped.
                        switch (recordType){
                            // A and AAAA take the address text as given.
                            case AAAA:{
                                rdata=new AAAA(data);
                                break;
                            }
                            case A:{
                                rdata=new A(data);
                                break;
                            }
                            case TXT:{
                                // The text as one DNS character-string: its length byte, then its
                                // bytes in the platform default charset.
                                byte[] text=data.getBytes();
                                // E.g. "hi" becomes three bytes: 2, then h and i.
                                rdata=new TXT(ByteBuffer.allocate(text.length+1).put((byte)text.length).put(text).array());
                                break;
                            }
                            case NS:{
                                rdata=new NS(DnsName.from(data));
                                break;
                            }
                            case SOA:{

                                // Expects mname, rname, serial, refresh, retry, expire and minimum
                                // in that order; any other count skips the record.
                                String[] chunks=data.split(" ");
                                if(chunks.length==7){

                                    // Non-numeric fields throw here, and the outer catch answers as
                                    // a failure does.
                                    rdata=new SOA(chunks[0],chunks[1],
                                            Long.valueOf(chunks[2]),Integer.valueOf(chunks[3]),
                                            Integer.valueOf(chunks[4]),Integer.valueOf(chunks[5]),
                                            Long.valueOf(chunks[6]));
                                }

                                break;
                            }
                            case MX:{
                                // The preference, then the exchange host, e.g. "10 mail.example.com.".
                                String[] chunks=data.split(" ");
                                // A data string with no space throws on chunks[1], and the reply
                                // ends in onFailure.
                                rdata=new MX(Integer.valueOf(chunks[0]),chunks[1]);
                                break;
                            }
                            case DNAME:{

                                rdata=new DNAME(data);
                                break;
                            }
                            case CNAME:{
                                rdata=new CNAME(data);
                                break;
                            }
                        }

                        if(rdata != null){
                            // Each record takes its owner name and TTL from the JSON and uses
                            // class 1, the Internet class.
                            packetBuilder.addAnswer(new Record<>(info.get("name").getAsString(),
                                    recordType,
                                    1, info.get("TTL").getAsLong(),
                                    rdata));
                        }
                    }
                }

                // The QR flag marks the message as a response; the bytes are stored before done is
                // set.
                task.responseBytes=packetBuilder.setQrFlag(true).build().toArray();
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

        // The client gets its own query back unchanged as the answer.
        task.responseBytes = requestBytes;
        task.done = true;
    }
}

package com.quavavel.internetbooster.dns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the request handlers' pending requests off the handler's thread.
 */
public class BackgroundRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The request is handed to the handler running on the calling thread, which writes its answer
     * back once it is done.
     */
    public static void submit(DnsRequestHandler.PendingRequest request) {
        DnsRequestHandler.track(request);
        executor.execute(request::execute);
    }
}

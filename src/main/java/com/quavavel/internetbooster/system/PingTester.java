/*
 * Measures the average round-trip time to an address by running the system ping with four probes
 * on a one-off worker thread and parsing its summary line. The callback runs on the worker thread
 * with the average, or with 0.0 for a null or empty address, a failed run or an unparsable
 * summary.
 */
package com.quavavel.internetbooster.system;

import com.quavavel.internetbooster.NetworkOptimizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PingTester {

    public interface PingCallback {
        void onResult(double averageMilliseconds);
    }

    public static void ping(String ipAddress, PingCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            if (ipAddress == null || ipAddress.isEmpty()) {
                callback.onResult(0.0);
                return;
            }
            NetworkOptimizer.logDebug("ping started for " + ipAddress);
            String pingCommand = "/system/bin/ping -c 4 " + ipAddress;
            String inputLine = "";

            try {
                Process process = Runtime.getRuntime().exec(pingCommand);
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inputLine = reader.readLine();
                // Reads until the first non-empty line containing avg; if none appears, inputLine
                // ends null and parsing below falls back to 0.0.
                while (inputLine != null) {
                    if ((inputLine.length() > 0) && inputLine.contains("avg")) {
                        break;
                    }
                    inputLine = reader.readLine();
                }
                reader.close();
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }

            double avgRtt;
            // For the summary rtt min/avg/max/mdev = 10.5/20.25/30.0/4.1 ms, afterEqual starts at
            // the '=', afterFirstSlash is 20.25/30.0/4.1 ms, and the text up to its next slash
            // gives 20.25.
            try {
                // Extract the average round trip time from the inputLine string
                String afterEqual = inputLine.substring(inputLine.indexOf("=")).trim();
                String afterFirstSlash = afterEqual.substring(afterEqual.indexOf('/') + 1).trim();
                String strAvgRtt = afterFirstSlash.substring(0, afterFirstSlash.indexOf('/'));
                avgRtt = Double.parseDouble(strAvgRtt);
                callback.onResult(avgRtt);
            }catch (Exception ex) {
                // A null line, a line without '=' or two slashes, or a non-number all end here and
                // report 0.0.
                ex.printStackTrace();
                callback.onResult(0.0);
            }


        });
        executor.shutdown();
    }

}

package com.quavavel.internetbooster.system;

import com.getcapacitor.l0;
import com.quavavel.internetbooster.NetworkOptimizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Writes property values from l0 through a root shell on a worker thread.
 */
public class PropertyWriter {

    private void applyProps(l0 props) {
        List<String> cleanupCommands = new ArrayList<>();


        for (String key : NetworkOptimizer.sysctlProperties) {
            String value = props.getString(key);
            // Keys that are absent or empty in props get no command and stay unchanged.
            if (value != null && !value.isEmpty()) {
                cleanupCommands.add("setprop " + key + " " + shellQuote(value));
            }
        }

            for (String key : NetworkOptimizer.procSysctlPaths) {
                String value = props.getString(key);
                if (value != null && !value.isEmpty()) {
                    // printf writes the value with no trailing newline added.
                    cleanupCommands.add("printf " + shellQuote(value) + " > " + key);
                }
            }

            String[] commands = cleanupCommands.toArray(new String[0]);
            NetworkOptimizer.logDebug(Arrays.toString(commands));

            final c.d.a.c.a_2 command =
                    new c.d.a.c.a_2(0, commands) {
                        @Override
                        public void a(int id, int exitcode) {
                            super.a(id, exitcode);
                            NetworkOptimizer.logDebug("RootTools exitcode -> --- " + exitcode);
                        }

                        @Override
                        public void c(int id, String line) {
                            super.c(id, line);
                            NetworkOptimizer.logDebug("RootTools Output -> --- " + line);
                        }

                        @Override
                        public void d(int id, String reason) {
                            super.d(id, reason);
                            NetworkOptimizer.logDebug("RootTools terminated -> --- " + reason);
                        }
                    };
            try {
                c.d.b.a_2.a(true).w(command);
            } catch (IOException | TimeoutException | c.d.a.b.a_2 e) {
                e.printStackTrace();
            }
            try {
                // The callback fires only after this fixed 2-second pause following submission,
                // whatever the outcome of the commands.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    // Wraps a value in single quotes so the root shell takes it literally
    private static String shellQuote(String value) {
        // Example: it's becomes 'it'\''s'; the quote closes, an escaped quote follows, and the
        // quote reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * onDone runs on the worker thread, not the main thread.
     */
    private void applyAndNotify(l0 props, DoneCallback callback) {
        applyProps(props);
        callback.onDone();
    }

    public void writeAsync(l0 props, DoneCallback callback) {
        Executors.newSingleThreadExecutor()
                .execute(() -> applyAndNotify(props,callback));
    }

}

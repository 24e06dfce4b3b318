/*
 * Applies values from a JSObject to system properties and proc sysctl paths through one batch in a
 * root shell, then reports back. writeAsync runs applyAndNotify on a one-off worker thread.
 * applyProps turns each non-empty value into a quoted setprop or printf command, queues them as
 * one Command, and blocks on a latch until the shell completes, terminates or cannot be opened.
 * The failure field, reset at the start of each run, carries the outcome to applyAndNotify, which
 * picks onTerminated or onDone.
 */
package com.quavavel.internetbooster.system;

import com.getcapacitor.JSObject;
import com.quavavel.internetbooster.NetworkOptimizer;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Writes property values from JSObject through a root shell on a worker thread.
 */
public class PropertyWriter {

    /** Why the shell could not run the writes; null while it ran them. */
    private String failure;

    private void applyProps(JSObject props) {
        failure = null;
        List<String> cleanupCommands = new ArrayList<>();


        // Only keys named in NetworkOptimizer.systemProperties are read from props; missing or
        // empty values produce no command.
        for (String key : NetworkOptimizer.systemProperties) {
            String value = props.getString(key);
            if (value != null && !value.isEmpty()) {
                cleanupCommands.add("setprop " + key + " " + shellQuote(value));
            }
        }

            for (String key : NetworkOptimizer.procSysctlPaths) {
                String value = props.getString(key);
                if (value != null && !value.isEmpty()) {
                    // The redirect overwrites the proc file with the value, and printf adds no
                    // newline of its own.
                    cleanupCommands.add("printf " + shellQuote(value) + " > " + key);
                }
            }

            String[] commands = cleanupCommands.toArray(new String[0]);
            // One count suffices: completion, termination and a failed shell open each count it
            // down, so await returns on whichever comes first.
            final CountDownLatch finished = new CountDownLatch(1);
            NetworkOptimizer.logDebug(Arrays.toString(commands));

            final Command command =
                    new Command(0, commands) {
                        @Override
                        public void commandCompleted(int id, int exitcode) {
                            super.commandCompleted(id, exitcode);
                            NetworkOptimizer.logDebug("RootTools exitcode -> --- " + exitcode);
                            finished.countDown();
                        }

                        @Override
                        public void commandOutput(int id, String line) {
                            super.commandOutput(id, line);
                            NetworkOptimizer.logDebug("RootTools Output -> --- " + line);
                        }

                        @Override
                        public void commandTerminated(int id, String reason) {
                            super.commandTerminated(id, reason);
                            NetworkOptimizer.logDebug("RootTools terminated -> --- " + reason);
                            // Setting failure here is what makes applyAndNotify call onTerminated.
                            failure = reason;
                            finished.countDown();
                        }
                    };
            try {
                RootShell.getShell(true).add(command);
            } catch (IOException | TimeoutException | RootDeniedException e) {
                e.printStackTrace();
                // The exception text becomes the failure, and the latch is released here because
                // no shell callback will come.
                failure = e.toString();
                finished.countDown();
            }
            try {
                // The callback fires only once the shell has run the commands, or failed to.
                finished.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    // Wraps a value in single quotes so the root shell takes it literally
    private static String shellQuote(String value) {
        // For example it's becomes 'it'\''s': the quote is closed, an escaped quote follows, and
        // the quote reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public interface DoneCallback {
        void onDone();

        void onTerminated(String errorMessage);
    }

    /**
     * onDone, or onTerminated when the shell could not run the writes, runs on the worker thread,
     * not the main thread.
     */
    private void applyAndNotify(JSObject props, DoneCallback callback) {
        applyProps(props);
        if (failure != null) {
            callback.onTerminated(failure);
        } else {
            callback.onDone();
        }
    }

    /**
     * Each call gets its own executor; shutdown lets the queued write run and then lets the thread
     * end.
     */
    public void writeAsync(JSObject props, DoneCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> applyAndNotify(props,callback));
        executor.shutdown();
    }

}

package com.quavavel.internetbooster.system;

import android.text.TextUtils;

import com.quavavel.internetbooster.NetworkOptimizer;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Reads system properties and proc values through a root shell and reports them as a map.
 */
public class PropsReader {


    public interface CommandCallback {
        void onResult(Map<String, String> result);

        void onTerminated(String errorMessage);
    }

    private CommandCallback callback;

    /** Echoed after each command, so the lines before it are that command's whole output. */
    private static final String END_OF_VALUE = "END_OF_VALUE";

    /**
     * Runs, as root, a "getprop" command for each system property and a "cat"
     * command for each proc path, and collects the output of each command in a
     * {@link Map} keyed by the property name or path it was read from.
     */
    private void runCommands() {

        List<String> commands = new ArrayList<>();

        // keys is filled in the same order as the commands, so entry i in keys names the output
        // of command i, which ends at the END_OF_VALUE line echoed after it.
        List<String> keys = new ArrayList<>();
        final Map<String, String> results = new HashMap<>();

        for (int i = 0; i < NetworkOptimizer.systemProperties.length; i++) {
            commands.add("getprop " + NetworkOptimizer.systemProperties[i]);
            commands.add("echo " + END_OF_VALUE);
            keys.add(NetworkOptimizer.systemProperties[i]);
        }

        for (int i = 0; i < NetworkOptimizer.procSysctlPaths.length; i++) {
            commands.add("cat " + NetworkOptimizer.procSysctlPaths[i]);
            commands.add("echo " + END_OF_VALUE);
            keys.add(NetworkOptimizer.procSysctlPaths[i]);
        }

        String[] arr = commands.toArray(new String[0]);

        NetworkOptimizer.logDebug(TextUtils.join(", ", Arrays.asList(arr)));

        // The results map is shared with the callback; onResult receives the same instance that
        // output lines have filled.
        Command command = new Command(
                arr.length, arr) {
            int currentIndex = 0;
            int previousIndex = -1;
            final StringBuffer outputBuffer = new StringBuffer();

            @Override
            public void commandCompleted(int id, int exitcode) {
                super.commandCompleted(id, exitcode);
                NetworkOptimizer.logDebug("RootTools exitcode -> " + id + " --- " + exitcode);
                callback.onResult(results);

            }

            @Override
            public void commandOutput(int id, String line) {
                super.commandOutput(id, line);
                // The marker ends the current command's output; a command that printed nothing
                // reads as an empty value.
                if (line.equals(END_OF_VALUE)) {
                    if (previousIndex != currentIndex) {
                        results.put(keys.get(currentIndex), "");
                    }
                    currentIndex = currentIndex + 1;
                    return;
                }
                // Output of a new command starts a fresh value
                if (previousIndex != currentIndex) {
                    outputBuffer.delete(0, outputBuffer.length());
                }

                String lineToAppend =
                        previousIndex == currentIndex ? "\n" + line : line;
                outputBuffer.append(lineToAppend);

                 // Each line overwrites the entry with all text gathered so far for the current
                 // key, so the map holds the latest text.
                 results.put(keys.get(currentIndex), outputBuffer.toString());
                previousIndex = currentIndex;
            }

            @Override
            public void commandTerminated(int id, String reason) {
                super.commandTerminated(id, reason);
                NetworkOptimizer.logDebug("RootTools terminated -> " + id + " --- " + reason);
                callback.onTerminated(reason);
            }
        };

        try {
            RootShell.getShell(true).add(command);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            e.printStackTrace();
            callback.onTerminated(e.toString());
        }
    }

    /**
     * The callback is kept in a field and replaced on each call.
     */
    public void readSystemProps(CommandCallback callback) {
        this.callback = callback;
        runCommands();
    }
}

// Stand-in for Stericson's RootShell Command: shell command lines run in one go, with callbacks for
// each output line, the exit code of the last line, or the reason the run was cut short.
package com.stericson.RootShell.execution;

public class Command {

    final int id;
    final String[] command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    public void commandTerminated(int id, String reason) {
    }

    public void commandCompleted(int id, int exitcode) {
    }

    @Override
    public String toString() {
        return String.join("\n", command);
    }
}

/*
 * Frees memory by asking the system to kill the background processes of installed apps, optionally
 * after queueing a root shell command. cleanAsync runs cleanMemory on a one-off worker thread.
 * cleanMemory queues the root command when useRoot is set, walks all installed applications in
 * killProcesses, then posts onComplete to the main thread. Progress calls come from the worker
 * thread, one per app that passes the skip checks. The excluded list and the launcher flag are
 * read when the worker starts, so set them before cleanAsync.
 */
package com.quavavel.internetbooster.system;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.quavavel.internetbooster.NetworkOptimizer;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

public class MemoryCleaner {

    public interface CleanListener {
        void onComplete();
        void onProgress(String cleanedApp, int total, int current);
    }

    private final boolean useRoot;
    /**
     * Weak, so a cleaner kept past its activity does not hold the context; a cleared reference
     * leaves the run with nothing to do except onComplete.
     */
    private final WeakReference<Context> contextRef;
    private List<String> excludedPackages = new ArrayList<>();
    /**
     * True by default, which keeps the home app alive.
     */
    private boolean dontKillLauncher = true;

    public MemoryCleaner(Context context, boolean useRoot) {
        this.contextRef = new WeakReference<>(context);
        this.useRoot = useRoot;
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void killProcesses(List<String> skippedPackages, boolean dontKillLauncher, CleanListener listener) {

        // On devices whose manufacturer string contains LG no process is killed, though the loop
        // still reports progress for each app.
        boolean isLgDevice = Build.MANUFACTURER.contains("LG");
        NetworkOptimizer.logDebug("attempting to clear memory");

        // Held for the whole run; a context already collected leaves nothing to clean.
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Null when no home activity resolves; then no package matches and the launcher gets no
        // special treatment.
        String launcherPackageName = findLauncherPackage(pm);
        NetworkOptimizer.logDebug("skip launcher -> " + launcherPackageName);

        int numPackages = packages.size();
        int currentPackage = 0;

        if (am != null) {
            for (ApplicationInfo packageInfo : packages) {
                // Incremented before the skip checks, so skipped apps still advance the count:
                // with 120 apps and the first two skipped, the first progress call is (name, 120,
                // 3).
                currentPackage++;

                // Skips null or empty names, this app itself and any excluded package.
                if (packageInfo.packageName == null ||
                        packageInfo.packageName.equals(context.getPackageName())
                        || skippedPackages.contains(packageInfo.packageName)
                        || packageInfo.packageName.isEmpty()) {
                    continue;
                }

                try {
                    // Progress is reported before the kill decision, so spared apps such as the
                    // launcher are reported too.
                    if (listener != null) {
                        listener.onProgress(packageInfo.packageName, numPackages, currentPackage);
                    }

                    boolean shouldKillProcess = true;

                    if (isLgDevice) {
                        shouldKillProcess = false;
                    } else {
                        if (packageInfo.packageName.equals(launcherPackageName)) {
                            // The launcher is spared while this flag is set
                            if (dontKillLauncher) {
                                shouldKillProcess = false;
                            }
                            NetworkOptimizer.logDebug("can kill launcher? -> " + shouldKillProcess);
                        }
                    }

                    if (shouldKillProcess) {
                        am.killBackgroundProcesses(packageInfo.packageName);
                    }
                } catch (Exception e) {
                    // A failure for one package is logged and the loop moves on to the next.
                    NetworkOptimizer.logDebug(e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        NetworkOptimizer.logDebug("finished killing processes --> completing observable");

    }

    private void runRootCleanup(CleanListener listener) {
        final Command command =
                new Command(0, NetworkOptimizer.shellCommands) {
                    @Override
                    public void commandCompleted(int id, int exitcode) {
                        super.commandCompleted(id, exitcode);
                        NetworkOptimizer.logDebug("RootTools exitcode -> " + id + " --- " + exitcode);
                    }

                    @Override
                    public void commandOutput(int id, String line) {
                        super.commandOutput(id, line);
                        NetworkOptimizer.logDebug("RootTools output -> " + id + " --- " + line);
                    }

                    @Override
                    public void commandTerminated(int id, String reason) {
                        super.commandTerminated(id, reason);
                        NetworkOptimizer.logDebug("RootTools terminated -> " + id + " --- " + reason);

                    }
                };
        try {
            // getShell(true) asks for a root shell; the command is only added here, and this
            // method does not wait for it to finish before the kills below begin.
            RootShell.getShell(true).add(command);
            if (listener != null) {
                // This progress call carries a description of the command and zeros for both
                // counts.
                listener.onProgress("executing command -> " + command.toString(), 0, 0);
            }

        } catch (IOException | TimeoutException | RootDeniedException e) {
            // A missing or denied root shell is only printed; cleaning goes on without it.
            e.printStackTrace();
        }
    }

    private String findLauncherPackage(PackageManager pm) {

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);

        ResolveInfo resolved = pm.resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null) {
            // The package of the resolved home activity is what killProcesses compares each app
            // against.
            return resolved.activityInfo.packageName;
        }

        return null;
    }

    private void cleanMemory(CleanListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());

        if (useRoot) {
            runRootCleanup(listener);
        }

        killProcesses(excludedPackages, dontKillLauncher, listener);

        // Posted even when the context was gone or root failed, so a run that reaches here still
        // ends with onComplete.
        mainThread.post(() -> {
            if (listener != null) {
                listener.onComplete();
            }
        });


    }


    public void cleanAsync(CleanListener listener) {
        // Each call gets its own executor; shutdown lets the queued clean run and then lets the
        // thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> cleanMemory(listener));
        executor.shutdown();
    }

    public void setDontKillLauncher(boolean dontKillLauncher) {
        this.dontKillLauncher = dontKillLauncher;
    }

    public void setExcludedPackages(List<String> packages) {
        // A copy is stored, so later changes to the caller's list do not affect the next run.
        this.excludedPackages.clear();
        this.excludedPackages = new ArrayList<>(packages);
    }
}

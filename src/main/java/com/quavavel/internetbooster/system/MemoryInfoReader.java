/*
 * Reads the device's available and total RAM in bytes from ActivityManager, refilling one shared
 * MemoryInfo on each call and returning 0 when the service is unavailable.
 */
package com.quavavel.internetbooster.system;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryInfoReader {
    private final ActivityManager activityManager;
    private final ActivityManager.MemoryInfo memoryInfo;

    public MemoryInfoReader(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
    }

   public long getAvailableMemory() {
        if (activityManager == null) {
            return 0L;
        }
        // Each getter refreshes the shared snapshot, so the value reflects the moment of the call.
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public long getTotalMemory() {
        if (activityManager == null) {
            return 0L;
        }

        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}

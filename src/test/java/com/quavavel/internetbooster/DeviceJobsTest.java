package com.quavavel.internetbooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.quavavel.internetbooster.services.AppSelector;
import com.quavavel.internetbooster.services.AutoBoostService;
import com.quavavel.internetbooster.system.MemoryCleaner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 4 to 11: memory, apps, app choice, auto boost, ping and the root shell's network properties. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private Application app;
    private BridgeClient client;
    private String boostProgress;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        install("com.other.app", "Other", false);
        install("com.kept.app", "Kept", true);
        client = new BridgeClient(Robolectric.buildActivity(MainActivity.class).setup().get());
        boostProgress = client.listen("boostProgress");
    }

    @After
    public void clearRoot() {
        System.clearProperty("rootshell.root");
    }

    private void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = client.call(method, new JSONObject(options), 10000);
        assertTrue(method + " " + answer, answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private void foreground(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService("usagestats");
        // One millisecond back: Robolectric's queryEvents(begin, end) leaves out events stamped at end,
        // and the poll may fall in this very millisecond.
        shadowOf(usage).addEvent(packageName, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    private File phone() throws Exception {
        File root = Files.createTempDirectory("phone").toFile();
        new File(root, "proc/sys/net/ipv4").mkdirs();
        new File(root, "proc/sys/net/core").mkdirs();
        new File(root, "system/etc").mkdirs();
        System.setProperty("rootshell.root", root.getPath());
        return root;
    }

    private static String read(File file) throws Exception {
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void boostKillsAllButTheExceptionsAndReportsProgress() throws Exception {
        call("boostMemory", "{\"exceptions\": [\"com.kept.app\"]}");
        String events = client.take(boostProgress).toString();
        assertTrue(events, events.contains("com.other.app"));
        assertFalse(events, events.contains("com.kept.app"));
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        assertEquals("com.other.app", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void launcherIsSparedUnlessTheFlagIsOff() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.kept.app";
        launcher.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        call("boostMemory", "{\"exceptions\": [\"com.other.app\"], \"dontKillLauncher\": true}");
        assertEquals(null, shadowOf(manager).getBackgroundPackage());
        call("boostMemory", "{\"exceptions\": [\"com.other.app\"], \"dontKillLauncher\": false}");
        assertEquals("com.kept.app", shadowOf(manager).getBackgroundPackage());
    }

    @Test
    public void rootBoostRunsTheShellCommandsToo() throws Exception {
        File root = phone();
        call("boostMemory", "{\"useRoot\": true}");
        assertEquals("net.ipv4.tcp_ecn = 0\n", read(new File(root, "system/etc/sysctl.conf")).substring(0, 21));
        assertEquals("1800\n", read(new File(root, "proc/sys/net/ipv4/tcp_keepalive_time")));
    }

    @Test
    public void boostWhoseContextIsGoneStillCompletes() throws Exception {
        Context context = new ContextWrapper(app);
        WeakReference<Context> gone = new WeakReference<>(context);
        MemoryCleaner cleaner = new MemoryCleaner(context, false);
        context = null;
        for (int i = 0; i < 100 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        boolean[] completed = new boolean[1];
        cleaner.cleanAsync(new MemoryCleaner.CleanListener() {
            @Override
            public void onComplete() {
                completed[0] = true;
            }

            @Override
            public void onProgress(String cleanedApp, int total, int current) {
            }
        });
        for (int i = 0; i < 100 && !completed[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(completed[0]);
    }

    @Test
    public void memoryFiguresComeInBytes() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1_000_000L;
        info.totalMem = 4_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        JSONObject memory = call("getMemoryInfo", "{}");
        assertEquals(1_000_000L, memory.getLong("available"));
        assertEquals(4_000_000L, memory.getLong("total"));
    }

    @Test
    public void installedAppsComeWithTheirDetailsAndProgress() throws Exception {
        String progress = client.listen("appListProgress");
        JSONArray apps = call("getInstalledApps", "{}").getJSONArray("apps");
        assertEquals(2, apps.length());
        JSONObject kept = apps.getJSONObject(0).getString("query").equals("com.kept.app") ? apps.getJSONObject(0) : apps.getJSONObject(1);
        assertEquals("Kept", kept.getString("name"));
        assertEquals("2.1", kept.getString("resolvedAddress"));
        assertEquals(21, kept.getInt("retries"));
        assertTrue(kept.getBoolean("active"));
        assertFalse(kept.getString("serverHost").isEmpty());
        assertEquals(2, client.take(progress).size());
    }

    @Test
    public void openingAnAppSelectsIt() throws Exception {
        foreground("com.other.app");
        call("selectApp", "{}");
        client.runLoopers();
        assertTrue(client.services.containsKey(AppSelector.class));
        JSONObject selected = call("getSelectedApp", "{}");
        assertEquals("com.other.app", selected.getString("query"));
        assertEquals("Other", selected.getString("name"));
    }

    @Test
    public void autoBoostBoostsListedAppsUntilTheScreenGoesOff() throws Exception {
        foreground("com.android.launcher");
        call("autoBoost", "{\"action\": \"START_AB\", \"passiveAppList\": [\"com.other.app\"], \"exceptions\": []}");
        client.runLoopers();
        assertTrue(call("isAutoBoostRunning", "{}").getBoolean("running"));

        SystemClock.sleep(1000);
        foreground("com.other.app");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("PASSIVE BOOST!", ShadowToast.getTextOfLatestToast());
        android.app.Notification shown = shadowOf(client.services.get(AutoBoostService.class).get()).getLastForegroundNotification();
        assertEquals("Optimizing Other", shown.extras.getString(android.app.Notification.EXTRA_TEXT));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        SystemClock.sleep(1000);
        foreground("com.android.launcher");
        SystemClock.sleep(1000);
        foreground("com.other.app");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        call("autoBoost", "{\"action\": \"STOP_SERVICE\"}");
        client.runLoopers();
        assertFalse(call("isAutoBoostRunning", "{}").getBoolean("running"));
    }

    @Test
    public void pingGivesTheAverageRoundTrip() throws Exception {
        assertTrue(call("ping", "{\"address\": \"127.0.0.1\"}").getDouble("average") > 0);
        assertEquals(0.0, call("ping", "{\"address\": \"\"}").getDouble("average"), 0);
    }

    @Test
    public void networkPropertiesAreReadAndWrittenThroughTheRootShell() throws Exception {
        File root = phone();
        Files.write(new File(root, "properties").toPath(), "persist.data_dsc_mtu=1400\n".getBytes());
        Files.write(new File(root, "proc/sys/net/ipv4/ip_forward").toPath(), new byte[0]);
        Files.write(new File(root, "proc/sys/net/ipv4/tcp_ecn").toPath(), "1".getBytes());
        JSONObject props = call("readNetworkProps", "{}");
        assertEquals("1400", props.getString("persist.data_dsc_mtu"));
        assertEquals("", props.getString("/proc/sys/net/ipv4/ip_forward"));
        assertEquals("1", props.getString("/proc/sys/net/ipv4/tcp_ecn"));

        call("writeNetworkProps", "{\"persist.data_dsc_mtu\": \"1500\", \"/proc/sys/net/ipv4/tcp_ecn\": \"0\"}");
        assertEquals("persist.data_dsc_mtu=1500\n", read(new File(root, "properties")));
        assertEquals("0", read(new File(root, "proc/sys/net/ipv4/tcp_ecn")));
    }

    @Test
    public void readingPropertiesWithoutTheShellGivesTheReason() throws Exception {
        System.setProperty("rootshell.root", "/nonexistent/phone");
        JSONObject answer = client.call("readNetworkProps", new JSONObject(), 10000);
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains("Shell not open"));

        System.clearProperty("rootshell.root");
        answer = client.call("readNetworkProps", new JSONObject(), 10000);
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.toString(), answer.getJSONObject("error").getString("message").contains("Root Access Denied"));
    }
}

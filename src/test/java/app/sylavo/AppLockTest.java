/*
 * Checks the AppLock plugin's status, usage, settings-screen and Health Connect calls through
 * BridgeTest's bridge, asserting on both data replies and error messages. install registers a
 * package with the shadow package manager plus today's foreground minutes, so launcher visibility
 * and usage can differ per app.
 */
package app.sylavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.health.connect.aidl.*;
import android.os.*;
import android.provider.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.robolectric.shadows.*;

public class AppLockTest extends BridgeTest {
  @Test public void status() throws Exception {
    JSONObject r = data("status", "{}");
    assertTrue(r.getBoolean("usage"));
    assertFalse(r.getBoolean("accessibility"));
    // A fresh app has no rules stored, so the count is 0.
    assertEquals(0, r.getInt("rules"));
    assertTrue(r.has("health"));
  }

  /**
   * A null label installs the package and its usage but no launcher activity.
   */
  void install(String pkg, String label, long minutes) throws Exception {
    PackageInfo pi = new PackageInfo(); pi.packageName = pkg;
    pi.applicationInfo = new ApplicationInfo(); pi.applicationInfo.packageName = pkg; pi.applicationInfo.nonLocalizedLabel = label;
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.installPackage(pi);
    used(pkg, minutes);
    if (label == null) return;   // no launcher entry
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(main, f);
  }

  @Test public void usageListsLauncherAppsUsedAMinuteOrMore() throws Exception {
    AppOpsManager ops = app.getSystemService(AppOpsManager.class);
    // With usage access set to ignored the call must fail before any app is listed; access is then
    // allowed for the rest of the test.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    assertEquals("usage_permission_missing", error("usage", "{}"));
    shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    install("com.a", "A", 30); install("com.b", "B", 90); install("com.brief", "Brief", 0); install("com.service", null, 60);
    JSONArray apps = data("usage", "{\"days\":1}").getJSONArray("apps");
    assertEquals(2, apps.length());
    // Only com.a and com.b remain: Brief has 0 minutes and com.service no launcher entry. Order is
    // by minutes, B's 90 before A's 30, and the exact string also fixes the key order.
    assertEquals("{\"pkg\":\"com.b\",\"minutes\":90,\"label\":\"B\"}", apps.getJSONObject(0).toString());
    assertEquals("com.a", apps.getJSONObject(1).getString("pkg"));
  }

  @Test public void settingsScreensOpenAsNewTasks() throws Exception {
    String[][] screens = {{"openUsageSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS},
      {"openAccessibilitySettings", Settings.ACTION_ACCESSIBILITY_SETTINGS}, {"openNotifListenerSettings", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS}};
    for (String[] s : screens) {
      call(s[0], "{}");
      Intent i = shadowOf(app).getNextStartedActivity();
      assertEquals(s[1], i.getAction());
      // Each screen must open with its settings action and FLAG_ACTIVITY_NEW_TASK set.
      assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
  }

  @Test public void healthPermissionsAndHealthRead() throws Exception {
    call("healthPermissions", "{}");
    // The permission request goes out as an activity-for-result intent carrying the androidx
    // permissions extra.
    Intent i = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Set.of("android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP", "android.permission.health.READ_HEART_RATE"),
      Set.of(i.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")));
    assertEquals("health_connect_unavailable", error("healthRead", "{}"));
    ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, new IHealthConnectService.Default());
    // Without a healthconnect binder the read reports unavailable; once a default service is
    // registered it fails on permissions instead.
    assertEquals("health_permission_missing", error("healthRead", "{}"));
  }
}

/*
 * call posts a bridge message with a new callback id to the WebView's androidBridge interface,
 * then runs the main looper until the last evaluated script is the fromNative reply for that id,
 * and returns its JSON argument. data and error unwrap that reply, and used adds a package's
 * foreground time to the usage stats shadow.
 */
package app.sylavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.content.pm.*;
import android.os.*;
import com.getcapacitor.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

/** Starts MainActivity under Robolectric and sends plugin calls through Capacitor's bridge, as the web side does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  ActivityController<MainActivity> ac;
  MainActivity activity;
  Application app;
  /**
   * Each test instance starts at 0, so its first call uses callback id 1.
   */
  int ids;

  @Before public void startApp() {
    // Set before buildActivity, since setup runs MainActivity's onCreate and with it the bridge's
    // WebView.
    PackageInfo pi = new PackageInfo(); pi.packageName = "com.google.android.webview"; pi.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(pi);
    ac = Robolectric.buildActivity(MainActivity.class).setup(); activity = ac.get(); app = activity.getApplication();
  }

  @After public void stopApp() { ac.pause().stop().destroy(); }

  JSONObject call(String method, String options) throws Exception {
    String id = String.valueOf(++ids);
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
      + "\",\"pluginId\":\"AppLock\",\"methodName\":\"" + method + "\",\"type\":\"message\",\"options\":" + options + "}");
    // Gives up after 10 seconds with an AssertionError.
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
        System.out.println("AppLock." + method + " -> " + js);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      // Runs one queued main-looper task at a time, or sleeps 5 ms when the looper is idle.
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask(); else Thread.sleep(5);
    }
    throw new AssertionError("no reply to " + method);
  }

  JSONObject data(String method, String options) throws Exception { return call(method, options).getJSONObject("data"); }

  String error(String method, String options) throws Exception { return call(method, options).getJSONObject("error").getString("message"); }

  void used(String pkg, long minutes) {
    long now = System.currentTimeMillis();
    shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
      .setPackageName(pkg).setFirstTimeStamp(now - 2000).setLastTimeStamp(now - 1000).setTotalTimeInForeground(minutes * 60_000).build());
  }
}

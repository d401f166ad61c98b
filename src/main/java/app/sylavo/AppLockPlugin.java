/*
 * Bridges a web layer to native Android features through Capacitor: each @PluginMethod reads its
 * arguments from the PluginCall, does one native step and settles the call with resolve or reject.
 * Most state lives in the SharedPreferences returned by Rules.sp, which this class writes (rules,
 * block list, flags) and also drains (the events and money_q queues, which it only reads and
 * resets). Methods that need a grant check it first and reject with a fixed code string. Settings
 * screens and consent dialogs are only launched; their outcome shows up later through status or
 * info.
 */
package app.sylavo;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered with Capacitor under the name AppLock, the name the web side uses to reach these
 * methods.
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  /**
   * Asks AppOpsManager for this app's usage-stats mode; only MODE_ALLOWED counts, so MODE_DEFAULT,
   * MODE_IGNORED and MODE_ERRORED all read as not granted.
   */
  boolean usageGranted() {
    AppOpsManager a = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
    int mode = a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getContext().getPackageName());
    return mode == AppOpsManager.MODE_ALLOWED;
  }

  /**
   * The secure setting lists enabled services as package/class names; requiring the slash right
   * after our package name keeps a package whose name only starts with ours, such as app.sylavo2,
   * from matching. A null setting gives false.
   */
  boolean accGranted() {
    String enabled = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    return enabled != null && enabled.contains(getContext().getPackageName() + "/");
  }

  /**
   * Collects grant state in one object: usage and accessibility come from the two checks above,
   * and rules is the length of what Rules.get returns.
   */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("usage", usageGranted());
    r.put("accessibility", accGranted());
    r.put("rules", Rules.get(getContext()).length());
    r.put("health", HealthBridge.available(getContext()));
    call.resolve(r);
  }

  @PluginMethod
  public void openUsageSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the call
    // resolves as soon as the screen is launched, not when the user returns.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void openAccessibilitySettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void setRules(PluginCall call) {
    // A missing rules argument stores an empty array, which replaces any earlier list.
    JSArray rules = call.getArray("rules", new JSArray());
    Rules.sp(getContext()).edit().putString("rules", rules.toString()).apply();
    // apply() updates the in-memory preferences before returning, so the new list is already
    // visible when the service is started; n echoes how many rules were stored.
    UsageLockService.start(getContext());
    JSObject r = new JSObject(); r.put("ok", true); r.put("n", rules.length());
    call.resolve(r);
  }

  /**
   * Drains the events queue: returns the stored JSON array and resets it to an empty array, so a
   * second call right after returns nothing.
   */
  @PluginMethod
  public void pendingEvents(PluginCall call) {
    String ev = Rules.sp(getContext()).getString("events", "[]");
    Rules.sp(getContext()).edit().putString("events", "[]").apply();
    JSObject r = new JSObject();
    // If the stored text isn't a valid JSON array, an empty array is returned; the stored text has
    // already been cleared either way.
    try { r.put("events", new JSArray(ev)); } catch (Exception e) { r.put("events", new JSArray()); }
    call.resolve(r);
  }

  /**
   * Lists launchable apps with at least one minute in the foreground over the requested days,
   * longest first.
   */
  @PluginMethod
  public void usage(PluginCall call) {
    if (!usageGranted()) { call.reject("usage_permission_missing"); return; }
    int days = call.getInt("days", 1);
    UsageStatsManager usm = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
    // Counts back from the value of Rules.dayStart(): days 1 starts there, days 3 starts 2 ×
    // 86,400,000 ms earlier; the range ends now.
    long start = Rules.dayStart() - (days - 1) * 86_400_000L;
    // Aggregated per package over the range, so each map value holds one app's totals.
    java.util.Map<String, android.app.usage.UsageStats> stats = usm.queryAndAggregateUsageStats(start, System.currentTimeMillis());
    PackageManager pm = getContext().getPackageManager();
    java.util.List<JSObject> list = new java.util.ArrayList<>();
    for (android.app.usage.UsageStats s : stats.values()) {
      long ms = s.getTotalTimeInForeground();
      // Anything under 60,000 ms is dropped; 90,000 ms is kept and reported as 1.5 minutes.
      if (ms < 60_000) continue;
      if (pm.getLaunchIntentForPackage(s.getPackageName()) == null) continue; // only apps with a launcher
      JSObject o = new JSObject();
      o.put("pkg", s.getPackageName());
      o.put("minutes", ms / 60000.0);
      // If the package info can't be loaded, the label falls back to the package name.
      try { android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(s.getPackageName(), 0);
        o.put("label", pm.getApplicationLabel(ai).toString());
      } catch (Exception e) { o.put("label", s.getPackageName()); }
      list.add(o);
    }
    // Comparing b against a sorts by minutes in descending order.
    list.sort((a, b) -> Double.compare(b.optDouble("minutes"), a.optDouble("minutes")));
    JSArray arr = new JSArray(); for (JSObject o : list) arr.put(o);
    JSObject r = new JSObject(); r.put("apps", arr); r.put("days", days);
    call.resolve(r);
  }

  /**
   * Reports build flags and version from BuildConfig plus which optional grants and services are
   * active.
   */
  @PluginMethod
  public void info(PluginCall call) {
    JSObject r = new JSObject();
    r.put("full", BuildConfig.FULL);
    r.put("adblock", BuildConfig.ADBLOCK);
    r.put("version", BuildConfig.VERSION_NAME);
    r.put("calendar", Extras.has(getContext(), android.Manifest.permission.READ_CALENDAR));
    r.put("sms", Extras.has(getContext(), android.Manifest.permission.READ_SMS));
    // Read by its raw key and matched with contains on the package name alone, without the slash
    // used for accessibility.
    String nl = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
    r.put("notifListener", nl != null && nl.contains(getContext().getPackageName()));
    r.put("vpn", vpnRunning());
    call.resolve(r);
  }

  /**
   * Requests the listed runtime permissions with request code 77 and resolves at once; the user's
   * answers are not reported through this call.
   */
  @PluginMethod
  public void requestPerms(PluginCall call) {
    JSArray perms = call.getArray("perms", new JSArray());
    String[] arr = new String[perms.length()];
    for (int i = 0; i < arr.length; i++) arr[i] = perms.optString(i);
    androidx.core.app.ActivityCompat.requestPermissions(getActivity(), arr, 77);
    call.resolve();
  }

  @PluginMethod
  public void today(PluginCall call) {
    Extras.saveToday(getContext(), call.getString("step", ""), call.getString("habits", ""));
    Extras.updateWidgets(getContext());
    // ongoing:true turns it on and wins when ongoingOff is also true; with neither flag set
    // nothing changes.
    if (Boolean.TRUE.equals(call.getBoolean("ongoing", false))) Extras.ongoing(getContext(), true);
    else if (Boolean.TRUE.equals(call.getBoolean("ongoingOff", false))) Extras.ongoing(getContext(), false);
    call.resolve();
  }

  @PluginMethod
  public void calendarRead(PluginCall call) {
    if (!Extras.has(getContext(), android.Manifest.permission.READ_CALENDAR)) { call.reject("calendar_permission_missing"); return; }
    // days defaults to 1; the result of Extras.readCalendar is converted through its string form
    // into a JSArray, and any failure, including a parse error, rejects with the exception
    // message.
    try { JSObject r = new JSObject(); r.put("events", new JSArray(Extras.readCalendar(getContext(), call.getInt("days", 1)).toString())); call.resolve(r); }
    catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  @PluginMethod
  public void calendarAdd(PluginCall call) {
    if (!Extras.has(getContext(), android.Manifest.permission.WRITE_CALENDAR)) { call.reject("calendar_permission_missing"); return; }
    // A missing begin or end defaults to 0L and a missing title to a fixed default; the id from
    // Extras.addEvent is passed back as is.
    try { JSObject r = new JSObject(); r.put("id", Extras.addEvent(getContext(), call.getString("title", "SylaVo"), call.getLong("begin", 0L), call.getLong("end", 0L))); call.resolve(r); }
    catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  @PluginMethod
  public void smsRead(PluginCall call) {
    if (!Extras.has(getContext(), android.Manifest.permission.READ_SMS)) { call.reject("sms_permission_missing"); return; }
    // Same pattern as calendarRead, with a default window of 7 days.
    try { JSObject r = new JSObject(); r.put("sms", new JSArray(Extras.readSms(getContext(), call.getInt("days", 7)).toString())); call.resolve(r); }
    catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  /**
   * Only stores the notif_money flag; a missing on argument stores false.
   */
  @PluginMethod
  public void moneyCapture(PluginCall call) {
    Rules.sp(getContext()).edit().putBoolean("notif_money", call.getBoolean("on", false)).apply();
    call.resolve();
  }

  @PluginMethod
  public void openNotifListenerSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  /**
   * Drains money_q the same way pendingEvents drains events, returning it under items.
   */
  @PluginMethod
  public void moneyQueue(PluginCall call) {
    String q = Rules.sp(getContext()).getString("money_q", "[]");
    Rules.sp(getContext()).edit().putString("money_q", "[]").apply();
    JSObject r = new JSObject();
    try { r.put("items", new JSArray(q)); } catch (Exception e) { r.put("items", new JSArray()); }
    call.resolve(r);
  }

  /**
   * Reads DnsVpn's static running field by reflection; it is non-null from the moment a tunnel is
   * established until stop() runs. If the class or field can't be reached, the answer is false.
   */
  boolean vpnRunning() {
    try { return Class.forName("app.sylavo.DnsVpn").getDeclaredField("running").get(null) != null; } catch (Exception e) { return false; }
  }

  // stores the block-list; on:true → start the tunnel (asking for VPN consent first if needed); on:false → stop it
  @PluginMethod
  public void blocker(PluginCall call) {
    JSArray domains = call.getArray("domains", new JSArray());
    // The block-list and categories are saved before the on flag is checked, so even a stop
    // request replaces them.
    Rules.sp(getContext()).edit().putString("block_domains", domains.toString())
      .putString("block_cats", call.getString("cats", "")).apply();
    try {
      Class<?> vpn = Class.forName("app.sylavo.DnsVpn");
      Intent svc = new Intent(getContext(), vpn);
      // on:false sends the stop action, which DnsVpn handles by closing the tunnel.
      if (!call.getBoolean("on", false)) { svc.setAction("stop"); getContext().startService(svc); call.resolve(); return; }
      // prepare returns null when this app already holds VPN consent, otherwise an intent for the
      // system consent dialog.
      Intent prep = android.net.VpnService.prepare(getContext());
      // Here only the dialog is launched, with request code 78; the service is not started, and
      // needsConsent tells the web side to call again once consent is given.
      if (prep != null) { getActivity().startActivityForResult(prep, 78); JSObject r = new JSObject(); r.put("needsConsent", true); call.resolve(r); return; }
      // Starting the service while it already runs reloads the saved list without building a new
      // tunnel.
      getContext().startService(svc);
      JSObject r = new JSObject(); r.put("on", true); call.resolve(r);
    } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  @PluginMethod
  public void healthPermissions(PluginCall call) {
    // Anything thrown by HealthBridge rejects with its message.
    try { HealthBridge.requestPermissions(getActivity()); call.resolve(); }
    catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
  }

  @PluginMethod
  public void healthRead(PluginCall call) {
    int days = call.getInt("days", 7);
    // Settles from the callback: a non-null err rejects with it, otherwise json is parsed into the
    // result, and a parse failure rejects with parse.
    HealthBridge.read(getContext(), days, (json, err) -> {
      if (err != null) { call.reject(err); return; }
      try { call.resolve(new JSObject(json)); } catch (Exception e) { call.reject("parse"); }
    });
  }
}

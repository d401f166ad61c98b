package app.sylavo;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * The rules, kept in the app's one preferences file: per app a calm window ("from"/"to", may cross midnight)
 * and a daily limit in minutes ("limit"). check() tells whether an app is locked now, and why.
 */
public class Rules {
  /**
   * Every class in the app shares this one "sylavo" preferences file.
   */
  static SharedPreferences sp(Context c) { return c.getSharedPreferences("sylavo", Context.MODE_PRIVATE); }

  static JSONArray get(Context c) {
    // Unreadable JSON counts as no rules, so no app is locked.
    try { return new JSONArray(sp(c).getString("rules", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  // appends o to the JSON array kept under key ("events", "money_q")
  static void append(Context c, String key, JSONObject o) {
    // A missing key starts a new array. Any failure drops o silently.
    try { sp(c).edit().putString(key, new JSONArray(sp(c).getString(key, "[]")).put(o).toString()).apply(); } catch (Exception e) {}
  }

  static long dayStart() {
    Calendar k = Calendar.getInstance();
    // Local midnight of today, in the default time zone.
    k.set(Calendar.HOUR_OF_DAY, 0); k.set(Calendar.MINUTE, 0); k.set(Calendar.SECOND, 0); k.set(Calendar.MILLISECOND, 0);
    return k.getTimeInMillis();
  }

  /**
   * For example, "7:05" gives 425 and " 22 : 00 " gives 1320. A string without ":" or with
   * non-numbers throws.
   */
  static int minutes(String hm) { String[] p = hm.split(":"); return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim()); }

  // null when pkg may be used now, else "kind|label" (kind: calm or limit)
  static String check(Context c, String pkg) {
    JSONArray rules = get(c);
    Calendar k = Calendar.getInstance();
    int now = k.get(Calendar.HOUR_OF_DAY) * 60 + k.get(Calendar.MINUTE);
    for (int i = 0; i < rules.length(); i++) {
      JSONObject r = rules.optJSONObject(i);
      // Every rule for pkg is tried in order, and the first one that locks wins.
      if (r == null || !pkg.equals(r.optString("pkg"))) continue;
      String label = r.optString("label", pkg);
      if (r.has("from") && r.has("to")) {
        int from = minutes(r.optString("from")), to = minutes(r.optString("to"));
        // from is inclusive and to is exclusive. When from > to the window crosses midnight:
        // 22:00–07:00 locks at 23:30 and 06:00 but not at 07:00. When from == to it never locks.
        if (from <= to ? now >= from && now < to : now >= from || now < to) return "calm|" + label;
      }
      // The limit is in minutes and may be fractional. A limit of 0 locks at once, since any usage
      // is >= 0.
      if (r.has("limit") && usedMs(c, pkg) >= r.optDouble("limit") * 60_000) return "limit|" + label;
    }
    return null;
  }

  static long usedMs(Context c, String pkg) {
    UsageStatsManager usm = (UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE);
    UsageStats s = usm.queryAndAggregateUsageStats(dayStart(), System.currentTimeMillis()).get(pkg);
    // An app with no usage since midnight counts as 0 ms.
    return s == null ? 0 : s.getTotalTimeInForeground();
  }
}

/*
 * Static helpers behind the app's today, calendar, SMS and permission features. saveToday puts the
 * step and habit texts into the shared preferences that TodayWidget.views and ongoing both read,
 * so it has to run before updateWidgets or ongoing for new text to appear. readCalendar and
 * readSms copy provider rows into JSON arrays of plain objects, while addEvent writes one event
 * row.
 */
package app.sylavo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Telephony;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TimeZone;

/** Today's texts (widget, ongoing notification), the calendar, the SMS inbox and runtime permissions. */
public class Extras {
  static boolean has(Context c, String perm) { return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED; }

  static void saveToday(Context c, String step, String habits) {
    // apply updates the in-memory preferences at once, so a widget or notification refresh right
    // after it already reads the new texts.
    Rules.sp(c).edit().putString("today_step", step).putString("today_habits", habits).apply();
  }

  static void updateWidgets(Context c) {
    AppWidgetManager m = AppWidgetManager.getInstance(c);
    // Pushes the same views to every placed TodayWidget; with none placed the id array is empty.
    m.updateAppWidget(m.getAppWidgetIds(new ComponentName(c, TodayWidget.class)), TodayWidget.views(c));
  }

  static void ongoing(Context c, boolean on) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    // Id 4345 is shared by notify and cancel; switching off returns before any channel is made.
    if (!on) { nm.cancel(4345); return; }
    // Low importance plus setSilent keep the update quiet; creating the same channel id on later
    // calls does not add a second channel.
    nm.createNotificationChannel(new NotificationChannel("today", "Today", NotificationManager.IMPORTANCE_LOW));
    SharedPreferences sp = Rules.sp(c);
    nm.notify(4345, new NotificationCompat.Builder(c, "today").setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(sp.getString("today_step", "")).setContentText(sp.getString("today_habits", ""))
      .setOngoing(true).setSilent(true).build());
  }

  // instances from today's start over `days` days
  static JSONArray readCalendar(Context c, int days) throws Exception {
    Uri.Builder u = CalendarContract.Instances.CONTENT_URI.buildUpon();
    long from = Rules.dayStart();
    // The Instances URI takes the window as two millisecond path segments, so days 2 gives from to
    // from + 172,800,000. The long literal keeps days * 86_400_000L from overflowing int.
    ContentUris.appendId(u, from); ContentUris.appendId(u, from + days * 86_400_000L);
    JSONArray a = new JSONArray();
    try (Cursor k = c.getContentResolver().query(u.build(), new String[]{CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN, CalendarContract.Instances.END}, null, null, CalendarContract.Instances.BEGIN)) {
      while (k != null && k.moveToNext()) a.put(new JSONObject().put("title", k.getString(0)).put("begin", k.getLong(1)).put("end", k.getLong(2)));
    }
    return a;
  }

  // into the first calendar; returns the new event's id
  static long addEvent(Context c, String title, long begin, long end) throws Exception {
    long cal;
    try (Cursor k = c.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, CalendarContract.Calendars._ID)) {
      // Sorting by _ID makes the lowest-id calendar the target; a null cursor or an empty table
      // ends with the no_calendar exception.
      if (k == null || !k.moveToFirst()) throw new Exception("no_calendar");
      cal = k.getLong(0);
    }
    ContentValues v = new ContentValues();
    v.put(CalendarContract.Events.CALENDAR_ID, cal); v.put(CalendarContract.Events.TITLE, title);
    v.put(CalendarContract.Events.DTSTART, begin); v.put(CalendarContract.Events.DTEND, end);
    v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    // The insert returns the event's Uri with its id as the last segment, which parseId reads.
    return ContentUris.parseId(c.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v));
  }

  // inbox messages of the last `days` days, newest first
  static JSONArray readSms(Context c, int days) throws Exception {
    // Counted back from now, not from midnight as readCalendar is; days 2 keeps messages at most
    // 48 hours old.
    long since = System.currentTimeMillis() - days * 86_400_000L;
    JSONArray a = new JSONArray();
    try (Cursor k = c.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
        Telephony.Sms.DATE}, Telephony.Sms.DATE + ">=?", new String[]{String.valueOf(since)}, Telephony.Sms.DATE + " DESC")) {
      while (k != null && k.moveToNext()) a.put(new JSONObject().put("address", k.getString(0)).put("body", k.getString(1)).put("date", k.getLong(2)));
    }
    return a;
  }
}

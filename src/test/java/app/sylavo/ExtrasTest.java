package app.sylavo;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** today and its widget and notification, calendar, SMS, info and requestPerms. */
public class ExtrasTest extends BridgeTest {
  static final long DAY = 86_400_000L;

  @Test public void todayFillsTheWidgetAndTheOngoingNotification() throws Exception {
    AppWidgetManager awm = AppWidgetManager.getInstance(app);
    int id = shadowOf(awm).createWidget(TodayWidget.class, R.layout.widget_today);
    call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"2 of 3 habits\",\"ongoing\":true}");
    View w = shadowOf(awm).getViewFor(id);
    assertEquals("Walk 10 min", ((TextView) w.findViewById(R.id.today_step)).getText().toString());
    assertEquals("2 of 3 habits", ((TextView) w.findViewById(R.id.today_habits)).getText().toString());
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(4345);
    assertEquals("Walk 10 min", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"3 of 3 habits\",\"ongoingOff\":true}");
    assertNull(shadowOf(nm).getNotification(4345));
  }

  @Test public void calendarAddThenReadKeepsTheDaysAsked() throws Exception {
    shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    Robolectric.setupContentProvider(ProviderStub.class, "com.android.calendar");
    assertEquals("no_calendar", error("calendarAdd", "{\"title\":\"Walk\"}"));
    ContentValues cal = new ContentValues(); cal.put("name", "Phone");
    app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
    long day = Rules.dayStart();
    long id = data("calendarAdd", "{\"title\":\"Walk\",\"begin\":" + (day + DAY / 2) + ",\"end\":" + (day + DAY / 2 + 3_600_000) + "}").getLong("id");
    assertTrue(id > 0);
    data("calendarAdd", "{\"title\":\"Later\",\"begin\":" + (day + 3 * DAY) + ",\"end\":" + (day + 3 * DAY + 3_600_000) + "}");
    JSONArray ev = data("calendarRead", "{\"days\":2}").getJSONArray("events");
    assertEquals(1, ev.length());
    assertEquals("Walk", ev.getJSONObject(0).getString("title"));
    assertEquals(day + DAY / 2, ev.getJSONObject(0).getLong("begin"));
  }

  @Test public void calendarAndSmsNeedTheirPermissions() throws Exception {
    assertEquals("calendar_permission_missing", error("calendarRead", "{}"));
    assertEquals("calendar_permission_missing", error("calendarAdd", "{}"));
    assertEquals("sms_permission_missing", error("smsRead", "{}"));
  }

  @Test public void smsReadKeepsTheDaysAsked() throws Exception {
    shadowOf(app).grantPermissions(READ_SMS);
    Robolectric.setupContentProvider(ProviderStub.class, "sms");
    long now = System.currentTimeMillis();
    for (Object[] m : new Object[][]{{"+100", "recent", now - 3_600_000}, {"+200", "old", now - 3 * DAY}}) {
      ContentValues v = new ContentValues(); v.put("address", (String) m[0]); v.put("body", (String) m[1]); v.put("date", (Long) m[2]);
      app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }
    JSONArray sms = data("smsRead", "{\"days\":2}").getJSONArray("sms");
    assertEquals(1, sms.length());
    assertEquals("+100", sms.getJSONObject(0).getString("address"));
    assertEquals("recent", sms.getJSONObject(0).getString("body"));
  }

  @Test public void infoReportsVersionGrantsListenerAndVpn() throws Exception {
    shadowOf(app).grantPermissions(READ_CALENDAR);
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "app.sylavo/app.sylavo.MoneyListener");
    JSONObject r = data("info", "{}");
    assertEquals("2.0-full", r.getString("version"));
    assertTrue(r.getBoolean("full") && r.getBoolean("adblock"));
    assertTrue(r.getBoolean("calendar"));
    assertFalse(r.getBoolean("sms"));
    assertTrue(r.getBoolean("notifListener"));
    assertFalse(r.getBoolean("vpn"));
  }

  @Test public void requestPermsAsksForThePermissionsPassed() throws Exception {
    call("requestPerms", "{\"perms\":[\"" + READ_SMS + "\",\"" + READ_CALENDAR + "\"]}");
    assertArrayEquals(new String[]{READ_SMS, READ_CALENDAR}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }
}

/*
 * Runs the plugin's today, calendar, SMS, info, permission-request and money-capture calls end to
 * end. Calendar and SMS cases first expect the permission error, then grant permissions and mount
 * ProviderStub under the calendar and sms authorities so the queries reach SQLite tables; post
 * hands a notification from com.bank straight to MoneyListener.
 */
package app.sylavo;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.os.*;
import android.provider.*;
import android.service.notification.*;
import android.view.*;
import android.widget.*;
import org.json.*;
import org.junit.*;
import org.robolectric.*;

public class ExtrasTest extends BridgeTest {
  static final long DAY = 86_400_000L;

  @Test public void todayFillsTheWidgetAndTheOngoingNotification() throws Exception {
    AppWidgetManager awm = AppWidgetManager.getInstance(app);
    // The widget must exist before today is called, so updateWidgets finds its id.
    int id = shadowOf(awm).createWidget(TodayWidget.class, R.layout.widget_today);
    call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"2 of 3 habits\",\"ongoing\":true}");
    View w = shadowOf(awm).getViewFor(id);
    assertEquals("Walk 10 min 2 of 3 habits", ((TextView) w.findViewById(R.id.today_step)).getText() + " " + ((TextView) w.findViewById(R.id.today_habits)).getText());
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // 4345 is the id Extras.ongoing posts under; ongoingOff in the next call cancels it.
    assertEquals("2 of 3 habits", shadowOf(nm).getNotification(4345).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    call("today", "{\"step\":\"Walk 10 min\",\"habits\":\"3 of 3 habits\",\"ongoingOff\":true}");
    assertNull(shadowOf(nm).getNotification(4345));
  }

  JSONObject event(String title, long begin) throws Exception {
    return data("calendarAdd", "{\"title\":\"" + title + "\",\"begin\":" + begin + ",\"end\":" + (begin + 3_600_000) + "}");
  }

  @Test public void calendarAddThenReadKeepsTheDaysAsked() throws Exception {
    assertEquals("calendar_permission_missing", error("calendarRead", "{}"));
    assertEquals("calendar_permission_missing", error("calendarAdd", "{}"));
    shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
    Robolectric.setupContentProvider(ProviderStub.class, "com.android.calendar");
    // Walk starts at noon today and Later at noon three days on; days 2 reads from midnight to two
    // days later, so only Walk fits.
    long noon = Rules.dayStart() + DAY / 2;
    ContentValues cal = new ContentValues(); cal.put("name", "Phone");
    // A calendar row must exist first, or calendarAdd finds no calendar.
    app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal);
    assertTrue(event("Walk", noon).getLong("id") > 0);
    event("Later", noon + 3 * DAY);
    assertEquals("[{\"title\":\"Walk\",\"begin\":" + noon + ",\"end\":" + (noon + 3_600_000) + "}]", data("calendarRead", "{\"days\":2}").getJSONArray("events").toString());
  }

  @Test public void smsReadKeepsTheDaysAsked() throws Exception {
    assertEquals("sms_permission_missing", error("smsRead", "{}"));
    shadowOf(app).grantPermissions(READ_SMS);
    Robolectric.setupContentProvider(ProviderStub.class, "sms");
    // Messages 1 hour and 3 days old; days 2 keeps only the first, whose address is +3600000.
    for (long ago : new long[]{3_600_000, 3 * DAY}) {
      ContentValues v = new ContentValues(); v.put("address", "+" + ago); v.put("body", "hi"); v.put("date", System.currentTimeMillis() - ago);
      app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }
    JSONArray sms = data("smsRead", "{\"days\":2}").getJSONArray("sms");
    assertEquals("+3600000 1", sms.getJSONObject(0).getString("address") + " " + sms.length());
  }

  @Test public void infoReportsVersionGrantsListenerAndVpn() throws Exception {
    shadowOf(app).grantPermissions(READ_CALENDAR);
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "app.sylavo/app.sylavo.MoneyListener");
    // calendar is true because READ_CALENDAR was granted and sms false because READ_SMS was not;
    // the listener setting names MoneyListener.
    assertEquals("{\"full\":true,\"adblock\":true,\"version\":\"2.0-full\",\"calendar\":true,\"sms\":false,\"notifListener\":true,\"vpn\":false}",
      data("info", "{}").toString());
  }

  @Test public void requestPermsAsksForThePermissionsPassed() throws Exception {
    call("requestPerms", "{\"perms\":[\"" + READ_SMS + "\",\"" + READ_CALENDAR + "\"]}");
    // The request keeps the order in which the permissions were passed.
    assertArrayEquals(new String[]{READ_SMS, READ_CALENDAR}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  void post(String text) {
    Notification n = new Notification.Builder(app, "pay").setContentTitle("Bank").setContentText(text).build();
    // The last argument, 5, is the post time that shows up as t in the queue.
    Robolectric.buildService(MoneyListener.class).create().get().onNotificationPosted(
      new StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0, n, android.os.Process.myUserHandle(), null, 5));
  }

  @Test public void moneyCaptureQueuesPaymentsOnce() throws Exception {
    post("Charged 40 EUR");                 // capture off
    call("moneyCapture", "{\"on\":true}");
    post("See you at 12 in room 4");        // no amount
    post("You paid $12.50 at Cafe");
    // Only the message with an amount is queued, with its pkg, title, text and post time.
    assertEquals("[{\"pkg\":\"com.bank\",\"title\":\"Bank\",\"text\":\"You paid $12.50 at Cafe\",\"t\":5}]", data("moneyQueue", "{}").getJSONArray("items").toString());
    // Reading the queue empties it, so a second read gets nothing.
    assertEquals(0, data("moneyQueue", "{}").getJSONArray("items").length());
  }
}

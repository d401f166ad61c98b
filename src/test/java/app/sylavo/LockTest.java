/*
 * Covers the locking path: setRules starting and stopping UsageLockService, Rules.check on calm
 * windows and limits, a service tick that opens LockActivity or posts a notification,
 * LockActivity's event record and the boot broadcast. rules commits the rules JSON straight into
 * preferences, and at moves the default time zone so the local clock reads a chosen time.
 */
package app.sylavo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.os.*;
import android.widget.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class LockTest extends BridgeTest {
  /**
   * A limit of 0 is always reached, since any used time, even none, is at least 0 ms.
   */
  static final String GAME = "[{\"pkg\":\"com.example.game\",\"label\":\"Example Game\",\"limit\":0}]", LOCK = UsageLockService.class.getName();

  void rules(String json) { Rules.sp(app).edit().putString("rules", json).commit(); }

  @Test public void setRulesStartsAndStopsTheLock() throws Exception {
    // n is the number of rules stored.
    assertEquals(1, data("setRules", "{\"rules\":" + GAME + "}").getInt("n"));
    assertEquals(1, data("status", "{}").getInt("rules"));
    assertEquals(LOCK, shadowOf(app).getNextStartedService().getComponent().getClassName());
    data("setRules", "{\"rules\":[]}");
    assertEquals(LOCK, shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  // local time of day becomes hh:mm
  static void at(int hh, int mm) {
    // Target time of day minus now, folded into -12 h to +12 h. If now is 10:00 UTC and the target
    // 23:30, 13.5 h plus 12 h is 25.5 h, mod 24 is 1.5 h, minus 12 gives -10.5 h, so local time is
    // 23:30 of the previous day.
    long off = Math.floorMod((hh * 60 + mm) * 60_000L - System.currentTimeMillis() + 43_200_000L, 86_400_000L) - 43_200_000L;
    TimeZone.setDefault(new SimpleTimeZone((int) off, "test"));
  }

  @Test public void checkWindowsLimitsAndOtherApps() {
    rules("[{\"pkg\":\"night\",\"label\":\"Night\",\"from\":\"22:00\",\"to\":\"07:00\"},{\"pkg\":\"day\",\"label\":\"Day\",\"from\":\"09:00\",\"to\":\"17:00\"},"
      + "{\"pkg\":\"over\",\"label\":\"Over\",\"limit\":30},{\"pkg\":\"under\",\"label\":\"Under\",\"limit\":30}]");
    used("over", 40); used("under", 20);
    // at changes the JVM-wide default zone, so it is restored in finally.
    TimeZone tz = TimeZone.getDefault();
    try {
      // 22:00 to 07:00 crosses midnight, so 23:30 and 06:00 both fall in it; 23:30 is outside
      // Day's 09:00 to 17:00.
      at(23, 30); assertEquals("calm|Night", Rules.check(app, "night")); assertNull(Rules.check(app, "day"));
      at(6, 0); assertEquals("calm|Night", Rules.check(app, "night"));
      at(12, 0); assertNull(Rules.check(app, "night")); assertEquals("calm|Day", Rules.check(app, "day"));
      // 40 used minutes reach the 30-minute limit, 20 do not, and a package with no rule is never
      // locked.
      assertEquals("limit|Over", Rules.check(app, "over"));
      assertNull(Rules.check(app, "under"));
      assertNull(Rules.check(app, "com.other"));
    } finally { TimeZone.setDefault(tz); }
  }

  void tick() { Robolectric.buildService(UsageLockService.class).create().startCommand(0, 1); shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void tickLocksTheAppInFront() {
    rules(GAME);
    // A move-to-foreground event a second ago makes the game the app in front.
    shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
      .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    ShadowSettings.setCanDrawOverlays(true);
    tick();
    Intent lock = shadowOf(app).getNextStartedActivity();
    assertEquals(LockActivity.class.getName() + " com.example.game limit|Example Game",
      lock.getComponent().getClassName() + " " + lock.getStringExtra("pkg") + " " + lock.getStringExtra("why"));

    ShadowSettings.setCanDrawOverlays(false);
    tick();
    assertNull(shadowOf(app).getNextStartedActivity());
    Notification alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4344);
    // The suffix appears only if the notification has no full-screen intent, so the assert also
    // requires one.
    assertEquals("Example Game is resting now", alert.extras.getCharSequence(Notification.EXTRA_TEXT) + (alert.fullScreenIntent == null ? " (no full-screen intent)" : ""));
  }

  @Test public void lockScreenRecordsItsEventOnce() throws Exception {
    Intent i = new Intent(app, LockActivity.class).putExtra("pkg", "com.example.game").putExtra("why", "calm|Example Game");
    LockActivity lock = Robolectric.buildActivity(LockActivity.class, i).setup().get();
    assertTrue(((TextView) lock.findViewById(R.id.lock_text)).getText().toString().startsWith("Example Game is resting"));
    lock.findViewById(R.id.lock_home).performClick();
    assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // pendingEvents returns what LockActivity appended under events and clears it, so the second
    // read is empty.
    JSONArray ev = data("pendingEvents", "{}").getJSONArray("events");
    assertEquals("com.example.game calm|Example Game 1", ev.getJSONObject(0).getString("pkg") + " " + ev.getJSONObject(0).getString("why") + " " + ev.length());
    assertEquals(0, data("pendingEvents", "{}").getJSONArray("events").length());
  }

  @Test public void bootStartsTheLock() {
    rules(GAME);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LOCK, shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}

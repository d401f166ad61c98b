/*
 * Runs as a foreground service that polls every two seconds while the screen is interactive. Each
 * poll reads recent usage events to track the latest package brought to the foreground and asks
 * Rules.check whether it is blocked. A non-null reason opens LockActivity with the package and
 * reason, either directly or through a full-screen notification. The service stops itself once
 * Rules.get returns an empty value.
 */
package app.sylavo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

/**
 * The app lock. Polls the foreground app (UsageStatsManager queryEvents) and launches the full-screen
 * LockActivity when Rules reports that the foreground app is currently blocked.
 *
 * It ignores SylaVo itself and stops when no rules are configured.
 */
public class UsageLockService extends Service {
  /**
   * This handler runs on the main looper, so tick and check always execute on the main thread.
   */
  Handler h = new Handler(Looper.getMainLooper());
  /**
   * fg persists across ticks, so a window with no foreground events re-checks the previous package
   * and keeps a blocked app locked.
   */
  String fg = "";
  /**
   * lastQ is the end of the previous query window, and lastShown throttles lock launches.
   */
  long lastQ = 0, lastShown = 0;

  static void start(Context c) {
    Intent i = new Intent(c, UsageLockService.class);
    // With no rules, the service is stopped instead of started, so callers need no check of their
    // own.
    if (Rules.get(c).length() == 0) { c.stopService(i); return; }
    c.startForegroundService(i);
  }

  @Override public int onStartCommand(Intent in, int f, int s) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    nm.createNotificationChannel(new NotificationChannel("lock","App lock (running)", NotificationManager.IMPORTANCE_MIN));
    nm.createNotificationChannel(new NotificationChannel("lockalert","App lock screen", NotificationManager.IMPORTANCE_HIGH));
    Notification n = new NotificationCompat.Builder(this,"lock")
      .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("SylaVo app lock is on")
      .setContentText("Calm windows and limits are active").setOngoing(true).setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_MIN).build();
    // From API 34, startForeground must be given a service type.
    if (Build.VERSION.SDK_INT>=34) startForeground(4343, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(4343, n);
    // Drops any pending tick so repeated start commands do not run two polling loops.
    h.removeCallbacksAndMessages(null);
    h.post(tick);
    return START_STICKY;
  }

  final Runnable tick = new Runnable() { public void run() {
    try {
      // Re-checked on every tick so that clearing all rules ends the service at the next poll.
      if (Rules.get(UsageLockService.this).length()==0) { stopSelf(); return; }
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null && pm.isInteractive()) check();
    } catch (Exception ignored) {}
    // Rescheduled even after an exception, which keeps polling alive.
    h.postDelayed(this, 2000);
  }};

  void check() {
    UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
    long now = System.currentTimeMillis();
    // The first query looks back 10 s. Later queries overlap the last window by 1 s so edge events
    // are not lost, e.g. lastQ 50000 queries from 49000.
    long from = (lastQ==0) ? now-10000 : lastQ-1000;
    UsageEvents ev = usm.queryEvents(from, now); lastQ = now;
    UsageEvents.Event e = new UsageEvents.Event();
    while (ev.hasNextEvent()) {
      ev.getNextEvent(e);
      int t = e.getEventType();
      // Events are read in time order, so fg ends as the last package to come forward.
      if (t==UsageEvents.Event.MOVE_TO_FOREGROUND || t==UsageEvents.Event.ACTIVITY_RESUMED) fg = e.getPackageName();
    }
    // Never locks SylaVo itself, which includes LockActivity.
    if (fg.isEmpty() || fg.equals(getPackageName())) return;
    String why = Rules.check(this, fg);
    if (why == null) return;
    // Launches at most once per 4 s while an app stays blocked, which is every other 2 s tick.
    if (now - lastShown < 4000) return; lastShown = now;     // debounce
    Intent li = new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("pkg", fg).putExtra("why", why);
    // On Android 10+ without overlay permission a background service can't startActivity() directly,
    // so a full-screen-intent notification launches the lock screen instead. Otherwise start it directly.
    boolean canOverlay = Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(this);
    if (Build.VERSION.SDK_INT >= 29 && !canOverlay) {
      // Fixed request code 99 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
      // replaced by the newest package and reason.
      PendingIntent pi = PendingIntent.getActivity(this, 99, li, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      // The display name is the second "|" field of the reason, e.g. "x|Foo" gives "Foo". Without
      // that field it falls back to "This app".
      String appName = why.split("\\|").length>1 ? why.split("\\|")[1] : "This app";
      Notification alert = new NotificationCompat.Builder(this,"lockalert")
        .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("⏸️ Pause for a moment")
        .setContentText(appName + " is resting now").setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER).setFullScreenIntent(pi,true)
        .setContentIntent(pi).setAutoCancel(true).build();
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(4344, alert);
    } else {
      startActivity(li);
    }
  }

  @Override public void onDestroy(){ h.removeCallbacksAndMessages(null); super.onDestroy(); }
  @Override public IBinder onBind(Intent i){ return null; }
}

package app.sylavo;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import java.util.regex.Pattern;

/** While "notif_money" is on, queues each posted notification that carries a money amount into "money_q". */
public class MoneyListener extends NotificationListenerService {
  /**
   * A currency symbol or code. The lookarounds stop codes matching inside words, so "try" in
   * "entry" doesn't count.
   */
  static final String CUR = "([$€£¥₹₽₺₩₴]|(?<![a-z])(usd|eur|gbp|jpy|cny|inr|rub|try|uah|kzt|chf|cad|aud|brl|pln)(?![a-z]))";
  /**
   * Needs a symbol or code touching a digit, with at most one space between. "$12.50" and "40 EUR"
   * match; "at 12 in room 4" doesn't.
   */
  static final Pattern AMOUNT = Pattern.compile(CUR + "\\s?\\d|\\d\\s?" + CUR, Pattern.CASE_INSENSITIVE);

  @Override public void onNotificationPosted(StatusBarNotification sbn) {
    // Read per notification, so toggling capture takes effect immediately.
    if (!Rules.sp(this).getBoolean("notif_money", false)) return;
    Bundle x = sbn.getNotification().extras;
    // A missing title or text becomes "", and styled text is kept as plain text.
    String title = String.valueOf(x.getCharSequence(Notification.EXTRA_TITLE, "")), text = String.valueOf(x.getCharSequence(Notification.EXTRA_TEXT, ""));
    if (!AMOUNT.matcher(title + "\n" + text).find()) return;
    try { Rules.append(this, "money_q", new JSONObject().put("pkg", sbn.getPackageName()).put("title", title).put("text", text).put("t", sbn.getPostTime())); }
    catch (Exception e) {}
  }
}

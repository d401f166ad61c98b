package app.sylavo;

import static org.junit.Assert.*;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** moneyCapture, the notification listener and moneyQueue. */
public class MoneyTest extends BridgeTest {
  void post(String title, String text) {
    Notification n = new Notification.Builder(app, "pay").setContentTitle(title).setContentText(text).build();
    Robolectric.buildService(MoneyListener.class).create().get().onNotificationPosted(
      new StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis()));
  }

  @Test public void capturedPaymentIsQueuedOnce() throws Exception {
    call("moneyCapture", "{\"on\":true}");
    post("Payment", "You paid $12.50 at Cafe");
    JSONArray q = data("moneyQueue", "{}").getJSONArray("items");
    assertEquals(1, q.length());
    assertEquals("com.bank", q.getJSONObject(0).getString("pkg"));
    assertEquals("You paid $12.50 at Cafe", q.getJSONObject(0).getString("text"));
    assertEquals(0, data("moneyQueue", "{}").getJSONArray("items").length());
  }

  @Test public void nothingQueuedWhileOffOrWithoutAnAmount() throws Exception {
    call("moneyCapture", "{\"on\":false}");
    post("Card", "Charged 40 EUR");
    call("moneyCapture", "{\"on\":true}");
    post("Lunch", "See you at 12 in room 4");
    assertEquals(0, data("moneyQueue", "{}").getJSONArray("items").length());
  }
}

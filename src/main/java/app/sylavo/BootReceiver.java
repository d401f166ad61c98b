/*
 * Starts the app-lock service through UsageLockService.start on any broadcast received.
 */
package app.sylavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    UsageLockService.start(c);
  }
}

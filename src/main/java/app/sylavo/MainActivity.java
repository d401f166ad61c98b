/*
 * Registers AppLockPlugin before super.onCreate, so the bridge starts with it.
 */
package app.sylavo;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle b) { registerPlugin(AppLockPlugin.class); super.onCreate(b); }
}

/*
 * Shows which app is locked and why, sends the user home on the button, and appends pkg, why and
 * time to the events list in preferences.
 */
package app.sylavo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/** The full-screen lock screen UsageLockService opens: which app rests and why, one way home; each lock is an event. */
public class LockActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.lock);
    String pkg = getIntent().getStringExtra("pkg"), why = String.valueOf(getIntent().getStringExtra("why"));
    String[] w = why.split("\\|");
    // A why of "calm|Game" gives the name Game; without a '|' the pkg is shown, and any kind but
    // limit gets the calm text.
    String name = w.length > 1 ? w[1] : pkg;
    ((TextView) findViewById(R.id.lock_text)).setText(name + " is resting now\n" + ("limit".equals(w[0]) ? "Today's limit is reached" : "Calm time"));
    findViewById(R.id.lock_home).setOnClickListener(v -> {
      startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      finish();
    });
    // Failures are dropped so the screen still shows.
    try { Rules.append(this, "events", new JSONObject().put("pkg", pkg).put("why", why).put("t", System.currentTimeMillis())); } catch (Exception e) {}
  }
}

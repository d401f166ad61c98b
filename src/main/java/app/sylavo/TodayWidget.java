/*
 * Builds the widget's views from the today_step and today_habits preferences, empty when unset;
 * onUpdate and Extras.updateWidgets both push these views, so either path shows the texts stored
 * last.
 */
package app.sylavo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/** Home-screen widget with today's step and habits, as stored by the plugin's `today`. */
public class TodayWidget extends AppWidgetProvider {
  static RemoteViews views(Context c) {
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
    v.setTextViewText(R.id.today_step, Rules.sp(c).getString("today_step", ""));
    v.setTextViewText(R.id.today_habits, Rules.sp(c).getString("today_habits", ""));
    return v;
  }

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { m.updateAppWidget(ids, views(c)); }
}

// Stand-in for the phone's calendar and SMS providers, which Robolectric lacks: rows go to the in-memory SQLite
// table named by the Uri's first segment (calendars, events, inbox); instances/when/<begin>/<end> are the events
// overlapping that range.
package app.sylavo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ProviderStub extends ContentProvider {
  SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)");
    db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
    db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
    return true;
  }

  @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
    java.util.List<String> p = u.getPathSegments();
    if (!"instances".equals(p.get(0))) return db.query(p.get(0), cols, sel, args, null, null, order);
    return db.rawQuery("SELECT " + String.join(",", cols) + " FROM (SELECT _id, title, dtstart AS begin, dtend AS end FROM events)"
      + " WHERE begin < ? AND end > ?" + (order == null ? "" : " ORDER BY " + order), new String[]{p.get(3), p.get(2)});
  }

  @Override public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, String.valueOf(db.insert(u.getPathSegments().get(0), null, v))); }
  @Override public String getType(Uri u) { return null; }
  /**
   * delete and update do nothing here and return 0, while the real providers remove or change
   * matching rows.
   */
  @Override public int delete(Uri u, String sel, String[] args) { return 0; }
  @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
}

/*
 * Reads daily step totals, average heart rate and sleep minutes from Health Connect and hands them
 * to the caller as a JSON string. `available` checks that the Health Connect SDK can be used, and
 * `requestPermissions` opens the system consent screen. `read` checks both availability and the
 * granted permissions before it queries anything, then makes one aggregate query and one sleep
 * query per day. Every outcome reaches the caller through a single `HealthCb.done` call, carrying
 * either the JSON or an error string.
 */
package app.sylavo

import android.app.Activity
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Health Connect read bridge (steps / sleep / heart-rate), consent-gated. */
object HealthBridge {
    /**
     * Read-only permissions for the three record types; `read` needs every one of them, so a
     * partial grant still fails with `health_permission_missing`.
     */
    val PERMS = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class)
    )

    @JvmStatic
    fun available(c: Context): Boolean =
        HealthConnectClient.getSdkStatus(c) == HealthConnectClient.SDK_AVAILABLE

    @JvmStatic
    fun requestPermissions(a: Activity) {
        val intent = PermissionController.createRequestPermissionResultContract()
            .createIntent(a, PERMS)
        // The consent result goes to the activity's `onActivityResult` under request code 7071;
        // `read` checks the granted set again rather than relying on it.
        a.startActivityForResult(intent, 7071)
    }

    @JvmStatic
    fun read(c: Context, days: Int, cb: HealthCb) {
        // This callback fires on the caller's thread, while every later outcome is reported from
        // an IO dispatcher thread.
        if (!available(c)) { cb.done(null, "health_connect_unavailable"); return }
        val client = HealthConnectClient.getOrCreate(c)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val granted = client.permissionController.getGrantedPermissions()
                if (!granted.containsAll(PERMS)) { cb.done(null, "health_permission_missing"); return@launch }
                val zone = ZoneId.systemDefault()
                val arr = JSONArray()
                // most recent `days` days, oldest first
                for (d in (days - 1) downTo 0) {
                    val day = LocalDate.now().minusDays(d.toLong())
                    val s = day.atStartOfDay(zone).toInstant()
                    val e = day.plusDays(1).atStartOfDay(zone).toInstant()
                    // Aggregated metrics with no data come back as null, which the `?: 0L`
                    // defaults below turn into 0.
                    val agg = client.aggregate(AggregateRequest(
                        setOf(StepsRecord.COUNT_TOTAL, HeartRateRecord.BPM_AVG),
                        TimeRangeFilter.between(s, e)))
                    // Sleep window is shifted 6h earlier so a night starting the previous evening
                    // counts toward this day.
                    val sWin = s.minusSeconds(6 * 3600L)
                    // For day D, the window runs from 18:00 on D-1 to 18:00 on D in the device
                    // zone.
                    val eWin = e.minusSeconds(6 * 3600L)
                    val sleep = client.readRecords(ReadRecordsRequest(SleepSessionRecord::class,
                        TimeRangeFilter.between(sWin, eWin)))
                    // Each session adds its full start-to-end length, truncated to whole minutes.
                    val sleepMin = sleep.records.sumOf {
                        java.time.Duration.between(it.startTime, it.endTime).toMinutes()
                    }
                    arr.put(JSONObject()
                        .put("date", day.toString())
                        .put("steps", agg[StepsRecord.COUNT_TOTAL] ?: 0L)
                        .put("hr_avg", agg[HeartRateRecord.BPM_AVG] ?: 0L)
                        .put("sleep_min", sleepMin))
                }
                // Success shape: {"days":[{"date":"yyyy-MM-dd","steps","hr_avg","sleep_min"},
                // ...]}.
                cb.done(JSONObject().put("days", arr).toString(), null)
            } catch (t: Throwable) { cb.done(null, t.message ?: "health_error") }
        }
    }
}

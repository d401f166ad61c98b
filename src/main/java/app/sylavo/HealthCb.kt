/*
 * Callback contract for `HealthBridge.read`: one call per read, carrying either JSON or an error.
 */
package app.sylavo

interface HealthCb {
    fun done(json: String?, err: String?)
}

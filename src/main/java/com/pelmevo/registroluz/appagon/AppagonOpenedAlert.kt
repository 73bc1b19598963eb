/*
 * Queues the IDs of opened alerts as a JSON array string in the "appagon_background" preferences
 * so they can be handed over one at a time. captureIntent takes an ID from an intent extra and
 * appends it through record, and consume removes and returns the oldest ID. record and consume are
 * synchronized on the object and write with commit.
 */
package com.pelmevo.registroluz.appagon

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray
import org.json.JSONException

object AppagonOpenedAlert {
    const val EXTRA_ALERT_ID = "appagon.alert.ID"
    const val ACTION_OPEN_ALERT = "appagon.action.OPEN_ALERT"

    private const val PREFS = "appagon_background"
    private const val PENDING_IDS = "opened_alert_ids"

    @Synchronized
    fun record(context: Context, id: String): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unreadable stored array is logged and reported as false, leaving the stored value
        // untouched; duplicate IDs are not filtered.
        val identifiers = try {
            JSONArray(preferences.getString(PENDING_IDS, "[]") ?: "[]")
        } catch (error: Exception) {
            Log.e("AppagonAlerts", "Could not read pending opened-alert IDs.", error)
            return false
        }

        identifiers.put(id)

        return preferences
            .edit()
            .putString(PENDING_IDS, identifiers.toString())
            .commit()
    }

    fun captureIntent(context: Context, intent: Intent): Boolean {
        // A missing or blank ID counts as success because there is nothing to store.
        val id = intent.getStringExtra(EXTRA_ALERT_ID)?.takeIf { it.isNotBlank() } ?: return true
        // On failure the extra stays on the intent, so a later call can try again.
        if (!record(context, id)) return false

        // Prevent the same alert ID from being recorded again if the intent is redelivered.
        intent.removeExtra(EXTRA_ALERT_ID)
        return true
    }

    @Synchronized
    @Throws(JSONException::class)
    fun consume(context: Context): String? {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val identifiers = try {
            JSONArray(preferences.getString(PENDING_IDS, "[]") ?: "[]")
        } catch (error: Exception) {
            // Unlike record, an unreadable array is thrown as IllegalStateException.
            throw IllegalStateException("Could not read pending opened-alert IDs.", error)
        }

        if (identifiers.length() == 0) return null

        // First in, first out: ["a","b","c"] returns "a" and leaves ["b","c"].
        val consumedId = identifiers.getString(0)
        val remainingIdentifiers = JSONArray()
        for (index in 1 until identifiers.length()) {
            remainingIdentifiers.put(identifiers.get(index))
        }

        return if (preferences
                .edit()
                .putString(PENDING_IDS, remainingIdentifiers.toString())
                .commit()
        ) {
            consumedId
        } else {
            // If the shortened array cannot be committed, the ID is not returned and stays queued.
            throw IllegalStateException("Could not consume the opened-alert ID.")
        }
    }
}

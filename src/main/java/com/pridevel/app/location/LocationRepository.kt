/*
 * Keeps location fixes for each tracking session in a local SQLite database and tracks which fixes
 * have been uploaded. ensureSession records a session row once, and insertPoint appends fixes
 * flagged unsynced. getUnsyncedPoints hands them out oldest first in batches, markPointsSynced
 * flags them by row id, and deleteSyncedPoints prunes flagged rows older than a cutoff. The
 * private helper creates both tables and their indexes on first open and rebuilds them when the
 * version changes.
 */
package com.pridevel.app.location

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LocationRepository(context: Context) {
  /**
   * Holds the application context so the repository keeps no shorter-lived context alive.
   */
  private val dbHelper = DBHelper(context.applicationContext)

  fun ensureSession(sessionId: String, mode: String) {
    val db = dbHelper.writableDatabase
    val cv = ContentValues().apply {
      put("session_id", sessionId)
      put("mode", mode)
      put("created_at", System.currentTimeMillis())
    }
    // session_id is the primary key, so repeat calls for the same id are ignored and keep the
    // first mode and created_at.
    db.insertWithOnConflict(TABLE_SESSIONS, null, cv, SQLiteDatabase.CONFLICT_IGNORE)
  }

  fun insertPoint(
    sessionId: String,
    mode: String,
    latitude: Double,
    longitude: Double,
    accuracy: Float,
    speed: Float?,
    bearing: Float?,
    altitude: Double?,
    provider: String,
    recordedAtMs: Long,
  ) {
    val db = dbHelper.writableDatabase
    val cv = ContentValues().apply {
      put("session_id", sessionId)
      put("mode", mode)
      put("lat", latitude)
      put("lng", longitude)
      put("accuracy", accuracy)
      // Null speed, bearing or altitude is stored as SQL NULL and read back as null by the OrNull
      // helpers.
      put("speed", speed)
      put("bearing", bearing)
      put("altitude", altitude)
      put("provider", provider)
      put("recorded_at", recordedAtMs)
      // Every new fix starts unsynced until markPointsSynced flags its id.
      put("synced", 0)
    }
    db.insert(TABLE_POINTS, null, cv)
  }

  fun getUnsyncedPoints(sessionId: String, limit: Int = 200): List<LocationPoint> {
    val db = dbHelper.readableDatabase
    val list = mutableListOf<LocationPoint>()
    // Oldest first with a cap: with 450 unsynced fixes and the default limit, this returns the 200
    // oldest, and later calls return the rest once those are marked.
    val c = db.query(
      TABLE_POINTS,
      null,
      "session_id=? AND synced=0",
      arrayOf(sessionId),
      null,
      null,
      "recorded_at ASC",
      limit.toString(),
    )
    c.use {
      while (it.moveToNext()) {
        list.add(readPoint(it))
      }
    }
    return list
  }

  fun markPointsSynced(ids: List<Long>) {
    // Returning early avoids building "IN ()", which SQLite rejects.
    if (ids.isEmpty()) return
    val db = dbHelper.writableDatabase
    // The ids are Longs, so the joined text holds only numbers, e.g. [3, 7, 9] becomes "3,7,9".
    val idList = ids.joinToString(",")
    db.execSQL("UPDATE $TABLE_POINTS SET synced=1 WHERE id IN ($idList)")
  }

  fun deleteSyncedPoints(olderThanMs: Long) {
    val db = dbHelper.writableDatabase
    // Only synced fixes recorded before the millisecond cutoff are removed; unsynced fixes stay
    // however old they are.
    db.delete(TABLE_POINTS, "synced=1 AND recorded_at<?", arrayOf(olderThanMs.toString()))
  }

  fun clearSession(sessionId: String) {
    val db = dbHelper.writableDatabase
    // The two deletes run as separate statements, with the fixes removed before the session row.
    db.delete(TABLE_POINTS, "session_id=?", arrayOf(sessionId))
    db.delete(TABLE_SESSIONS, "session_id=?", arrayOf(sessionId))
  }

  private fun readPoint(c: Cursor): LocationPoint {
    return LocationPoint(
      id = c.getLong(c.getColumnIndexOrThrow("id")),
      sessionId = c.getString(c.getColumnIndexOrThrow("session_id")),
      mode = c.getString(c.getColumnIndexOrThrow("mode")),
      lat = c.getDouble(c.getColumnIndexOrThrow("lat")),
      lng = c.getDouble(c.getColumnIndexOrThrow("lng")),
      accuracy = c.getFloat(c.getColumnIndexOrThrow("accuracy")),
      speed = c.getFloatOrNull("speed"),
      bearing = c.getFloatOrNull("bearing"),
      altitude = c.getDoubleOrNull("altitude"),
      provider = c.getString(c.getColumnIndexOrThrow("provider")),
      recordedAt = c.getLong(c.getColumnIndexOrThrow("recorded_at")),
    )
  }

  private fun Cursor.getFloatOrNull(name: String): Float? {
    val idx = getColumnIndex(name)
    // A missing column (index -1) gives null as well as a SQL NULL value.
    return if (idx == -1 || isNull(idx)) null else getFloat(idx)
  }

  private fun Cursor.getDoubleOrNull(name: String): Double? {
    val idx = getColumnIndex(name)
    return if (idx == -1 || isNull(idx)) null else getDouble(idx)
  }

  data class LocationPoint(
    val id: Long,
    val sessionId: String,
    val mode: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    val provider: String,
    val recordedAt: Long,
  )

  private class DBHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
      db.execSQL(
        """
        CREATE TABLE $TABLE_SESSIONS (
          session_id TEXT PRIMARY KEY,
          mode TEXT NOT NULL,
          created_at INTEGER
        )
        """.trimIndent()
      )
      db.execSQL(
        """
        CREATE TABLE $TABLE_POINTS (
          id INTEGER PRIMARY KEY AUTOINCREMENT,
          session_id TEXT NOT NULL,
          mode TEXT NOT NULL,
          lat REAL NOT NULL,
          lng REAL NOT NULL,
          accuracy REAL,
          speed REAL,
          bearing REAL,
          altitude REAL,
          provider TEXT,
          recorded_at INTEGER,
          synced INTEGER DEFAULT 0
        )
        """.trimIndent()
      )
      db.execSQL("CREATE INDEX idx_points_session ON $TABLE_POINTS(session_id)")
      // These indexes back the session_id and synced filters in the queries above.
      db.execSQL("CREATE INDEX idx_points_synced ON $TABLE_POINTS(synced)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
      // Any version change drops both tables, losing every stored fix including unsynced ones,
      // then recreates them empty.
      db.execSQL("DROP TABLE IF EXISTS $TABLE_POINTS")
      db.execSQL("DROP TABLE IF EXISTS $TABLE_SESSIONS")
      onCreate(db)
    }
  }

  companion object {
    const val DB_NAME = "fauji_location.db"
    const val DB_VERSION = 1
    const val TABLE_SESSIONS = "sessions"
    const val TABLE_POINTS = "location_points"
  }
}

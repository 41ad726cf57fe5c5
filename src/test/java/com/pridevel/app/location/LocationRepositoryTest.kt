/*
 * Tests LocationRepository against a Robolectric application context, covering session rows and
 * the location-point backlog. Each test writes only through the repository's public calls. It then
 * reads the results back either with getUnsyncedPoints or, for columns no public call returns, by
 * opening the repository's own database file read-only and running raw SQL through rows().
 */
package com.pridevel.app.location

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * Built on the same application context whose database path rows() opens, so both see the same
   * file.
   */
  private val repo = LocationRepository(context)

  /**
   * Fills every field but session, timestamp and speed with fixed values; the 1.5f speed default
   * is what the backlog test reads back.
   */
  private fun insert(sessionId: String, recordedAt: Long, speed: Float? = 1.5f) =
    repo.insertPoint(sessionId, "walk", 31.5, 74.3, 5f, speed, null, null, "gps", recordedAt)

  /** Rows of a query on the repository's database file, where no public call shows them. */
  private fun rows(sql: String): List<Pair<String, String>> {
    val path = context.getDatabasePath(LocationRepository.DB_NAME).path
    SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
      db.rawQuery(sql, null).use { c ->
        val rows = mutableListOf<Pair<String, String>>()
        // Only the first two columns are read, each as text, so numeric columns come back as
        // strings such as recorded_at "50" and synced "0" or "1".
        while (c.moveToNext()) rows.add(c.getString(0) to c.getString(1))
        // Returning inside both use blocks closes the cursor and the read-only database before the
        // list reaches the caller.
        return rows
      }
    }
  }

  /**
   * Sorting by session_id keeps the list comparison independent of insertion order.
   */
  private fun sessions() = rows("SELECT session_id, mode FROM sessions ORDER BY session_id")

  @Test
  fun ensureSessionStoresTheSessionAndKeepsTheFirstMode() {
    repo.ensureSession("s1", "walk")
    // The assertion shows this second call with another mode adds no duplicate row and leaves
    // "walk" in place.
    repo.ensureSession("s1", "drive")
    assertEquals(listOf("s1" to "walk"), sessions())
  }

  @Test
  fun unsyncedPointsAreThisSessionsOldestFirstUpToLimit() {
    // Points go in out of time order, with an older point in another session, so the result checks
    // filtering by session and ordering by recorded_at; limit 2 gives 100 and 200 and leaves out
    // 300.
    insert("s1", 300L, speed = null)
    insert("s1", 100L)
    insert("s1", 200L)
    insert("s2", 50L)

    val points = repo.getUnsyncedPoints("s1", limit = 2)
    assertEquals(listOf(100L, 200L), points.map { it.recordedAt })
    assertTrue(points.all { it.sessionId == "s1" })
    assertEquals(1.5f, points[0].speed)
    assertNull(points[0].bearing)
    assertNull(points[0].altitude)

    // Without a limit all three s1 points return, and the last one shows a null speed comes back
    // as null rather than 0.
    val nullSpeed = repo.getUnsyncedPoints("s1").last()
    assertEquals(300L, nullSpeed.recordedAt)
    assertNull(nullSpeed.speed)
  }

  @Test
  fun markPointsSyncedTakesThoseIdsOutOfTheBacklog() {
    insert("s1", 100L)
    insert("s1", 200L)
    insert("s1", 300L)
    val ids = repo.getUnsyncedPoints("s1").map { it.id }

    // An empty id list leaves all three points unsynced.
    repo.markPointsSynced(emptyList())
    assertEquals(3, repo.getUnsyncedPoints("s1").size)

    // The ids are in recorded_at order, so marking the first two leaves only the 300 point.
    repo.markPointsSynced(ids.take(2))
    assertEquals(listOf(ids[2]), repo.getUnsyncedPoints("s1").map { it.id })
  }

  @Test
  fun deleteSyncedPointsRemovesOnlySyncedPointsBeforeTheCutoff() {
    insert("s1", 100L)
    insert("s1", 300L)
    // Only the 100 and 300 points are synced; the 50 and 400 points added afterwards stay
    // unsynced.
    repo.markPointsSynced(repo.getUnsyncedPoints("s1").map { it.id })
    insert("s1", 50L)
    insert("s1", 400L)

    // With cutoff 200, only the synced 100 point goes: 300 is synced but later, and 50 is earlier
    // but unsynced.
    repo.deleteSyncedPoints(200L)

    assertEquals(
      listOf("50" to "0", "300" to "1", "400" to "0"),
      rows("SELECT recorded_at, synced FROM location_points ORDER BY recorded_at"),
    )
  }

  @Test
  fun clearSessionRemovesOnlyThatSession() {
    repo.ensureSession("s1", "walk")
    repo.ensureSession("s2", "drive")
    insert("s1", 100L)
    insert("s2", 200L)

    // Removes the s1 session row and its points together while s2's row and point stay.
    repo.clearSession("s1")

    assertEquals(listOf("s2" to "drive"), sessions())
    assertTrue(repo.getUnsyncedPoints("s1").isEmpty())
    assertEquals(listOf(200L), repo.getUnsyncedPoints("s2").map { it.recordedAt })
  }
}

/*
 * Runs one of three jobs per call to runOnce, chosen by kind: a callback, an idle-connection sweep
 * of a pool, or a write on an HTTP/2 connection. The sweep returns a delay in nanoseconds, and the
 * other two jobs return -1.
 */
package pool.conn

import app.achievements.WeeklyDraftHolder
import connection.Connection
import http2.Http2Connection
import http2.TaskCallback
import java.io.IOException
import util.closeQuietly

// kind 0 runs a callback, kind 1 evicts idle pooled connections, any other kind writes to an HTTP/2 connection.
class PooledTask : Task {
  val kind: Int
  val target: Any

  /**
   * Every PooledTask is cancelable.
   */
  constructor(kind: Int, target: Any, name: String) : super(name, true) {
    this.kind = kind
    this.target = target
  }

  constructor(connectionPool: WeeklyDraftHolder, name: String) : this(1, connectionPool, name)

  override fun runOnce(): Long {
    when (kind) {
      0 -> {
        (target as TaskCallback).invoke()
        return -1L
      }

      1 -> {
        val connectionPool = target as WeeklyDraftHolder
        val now = System.nanoTime()
        var inUseConnectionCount = 0
        var idleConnectionCount = 0
        var longestIdleDurationNs = Long.MIN_VALUE
        var longestIdleConnection: Connection? = null
        for (connection in connectionPool.weekStart) {
          synchronized(connection) {
            // A connection that still has calls after pruning counts as in use and is left out of
            // idle tracking.
            if (connectionPool.pruneLeakedCalls(connection, now) > 0) {
              inUseConnectionCount++
              return@synchronized
            }
            idleConnectionCount++

            val idleDurationNs = now - connection.idleAtNanos
            if (idleDurationNs > longestIdleDurationNs) {
              longestIdleDurationNs = idleDurationNs
              longestIdleConnection = connection
            }
          }
        }

        val keepAliveDurationNs = connectionPool.revision
        // With keep-alive at 300 s and the idlest connection idle for 120 s among 3 idle ones,
        // this returns 180 s in nanoseconds.
        return if (longestIdleDurationNs >= keepAliveDurationNs ||
          idleConnectionCount > 5
        ) {
          val connection = longestIdleConnection!!
          synchronized(connection) {
            // Checked again under the lock: a new call or a changed idle time since the scan
            // returns 0 for an immediate rescan.
            if (connection.calls.isNotEmpty()) return 0L
            if (connection.idleAtNanos + longestIdleDurationNs != now) return 0L
            // Set before removal so no new streams start on a connection being closed.
            connection.noNewStreams = true
            connectionPool.weekStart.remove(connection)
          }
          connection.socket!!.closeQuietly()
          if (connectionPool.weekStart.isEmpty()) {
            // The pool's draftId tasks are cancelled once no connections remain.
            connectionPool.draftId.cancelAll()
          }
          0L
        } else if (idleConnectionCount > 0) {
          keepAliveDurationNs - longestIdleDurationNs
        } else if (inUseConnectionCount > 0) {
          keepAliveDurationNs
        } else {
          -1L
        }
      }

      else -> {
        val streamReset = target as Http2Connection
        try {
          streamReset.B.l(2, 0, false)
        } catch (e: IOException) {
          // The exception goes to a instead of leaving runOnce.
          streamReset.a(2, 2, e)
        }
        return -1L
      }
    }
  }
}

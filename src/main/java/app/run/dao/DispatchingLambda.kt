/*
 * Runs one of six callbacks chosen by tag, casting dao, payload and the invoke argument to
 * different types in each branch, so a mismatched combination fails with ClassCastException. Tags
 * 0 to 4 each do a single step: insert a location point, remove a posted runnable, write a value,
 * unlock, or drop a queued command. The remaining branch treats the argument as an optional
 * failure and posts a follow-up ServiceRunnable to the main looper.
 */
package app.run.dao

import android.os.Handler
import android.os.Looper
import androidx.sqlite.SQLiteConnection
import app.listener.ConnectionAction
import app.task.PostedRunnable
import client.NetClient
import com.example.relay_apk.db.LocationPointEntity
import com.example.relay_apk.run.RunRecordingService
import dispatch.HandlerDispatcher
import jobs.RunCommand
import jobs.RunErrorEvent
import jobs.RunPublisher
import locks.LockWaiter
import locks.OwnerLock
import prefs.MappingWriter
import service.ServiceRunnable

/**
 * 按 tag 分派的多用途回调：插入定位点、移除已投递的回调、写入偏好值、解锁，
 * 以及处理录制服务中任务的完成。
 */
class DispatchingLambda(
    val dao: Any,
    val tag: Int,
    val payload: Any,
) : ConnectionAction<Any?, Any?> {

    override fun invoke(conn: Any?): Any? {
        return when (tag) {
            0 -> {
                // Returns the insert adapter's result for this point, and the argument must be a
                // SQLiteConnection.
                val pointEntity = payload as LocationPointEntity
                (dao as RunDaoImpl).pointInsertAdapter.insertAndReturnId(conn as SQLiteConnection, pointEntity)
            }

            1 -> {
                val runnable = payload as PostedRunnable
                val view = dao as HandlerDispatcher
                view.handler.removeCallbacks(runnable)
            }

            2 -> {
                val tableName = payload as String
                val client = dao as NetClient
                val db = conn as MappingWriter
                // The value is stored under NetClient.valueKey before writeValue runs on the same
                // writer, and this branch always returns null.
                db.set(NetClient.valueKey, tableName)
                client.writeValue(db, tableName)
                null
            }

            3 -> {
                val lock = (payload as LockWaiter).owner
                val navigator = dao as OwnerLock
                navigator.unlock(lock)
            }

            4 -> {
                val command = payload as RunCommand
                val service = dao as RunRecordingService
                service.commandQueue.remove(command)
                Unit
            }

            else -> {
                val publisher = payload as RunPublisher
                val e = conn as Throwable?
                val service = dao as RunRecordingService
                if (e != null) {
                    service.autoPaused2 = true
                    publisher.completeWithState(RunErrorEvent(e, false))
                    Handler(Looper.getMainLooper()).post(ServiceRunnable(service, 4))
                } else if (!service.hasPermission && service.runState == "running") {
                    Handler(Looper.getMainLooper()).post(ServiceRunnable(service, 5))
                } else {
                    Handler(Looper.getMainLooper()).post(ServiceRunnable(service, 6))
                }
                Unit
            }
        }
    }
}

package app.ble

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.media.AudioRecord
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import app.ble2.FitnessMachineParser
import app.ble2.GattCallback
import app.ble2.TrainerGattClient
import app.codec.PhotoInfo
import app.codec.PhotoStore
import app.intercom.IntercomAudioEngine
import app.sport.ActivityChoice
import com.example.relay_apk.db.RunEntity
import com.example.relay_apk.ui.DeviceListCallback
import com.example.relay_apk.ui.PhotoGalleryAdapter
import com.example.relay_apk.ui.PhotoViewHolder
import com.example.relay_apk.ui.RouteDrawActivity
import com.example.relay_apk.ui.RunPhotoGalleryActivity
import com.example.relay_apk.ui.SaveRunActivity
import com.example.relay_apk.ui.VoiceQueryListener
import stopRunnable.PendingCommand
import java.util.UUID
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.route.FetchToken
import app.route.Route
import app.route.RouteStore
import app.route.RouteUtils
import app.ui4.ProfileFragment
import com.example.relay_apk.ui.RoutePlannerActivity
import com.example.relay_apk.ui.SportPreflightActivity
import sheet.SheetDialog
import java.io.File

/**
 * A step posted or clicked for a screen, chosen by kind: 1 a notification of a trainer's GATT
 * connection; 2 the intercom's microphone loop (own thread); 7 save a drawn route (worker); 8 save
 * the planned route into the local route library (worker); 13 a saved run for the save screen;
 * 17 the workout picker's spoken choice; 20 hand a finished share video on (worker); 15 load the route list of the preflight sheet again (click); 23 run a
 * profile action while its row is still current. The five-argument form picks the route chosen
 * in the preflight sheet once it proved readable.
 */
class ActionCallback private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Runnable, View.OnClickListener {

    constructor(target: Any, first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) :
        this(kind, target, first, second, third, fourth)

    /** The readable route the preflight sheet chose: sheet, label, sheet token and route id. */
    constructor(activity: SportPreflightActivity, sheet: Any?, label: TextView?, sheetToken: Long, routeId: String?) :
        this(PICKED, activity, sheet, label, sheetToken, routeId)

    /** The thumbnail of a gallery photo for its row: owner, photo, gallery request and row holder. */
    constructor(adapter: PhotoGalleryAdapter, owner: String?, photo: PhotoInfo, requestSeq: Long, holder: PhotoViewHolder) :
        this(THUMBNAIL, adapter, owner, photo, requestSeq, holder)

    override fun onClick(view: View?) = run()

    override fun run() {
        when (kind) {
            1 -> onMachineData()
            2 -> captureAudio()
            7 -> saveDrawnRoute()
            8 -> saveRoute()
            20 -> handOverVideo()
            13 -> {
                // The saved run reaches the save screen while it still shows that run.
                val activity = (target as androidx.appcompat.app.u_2).c as SaveRunActivity
                val entity = first as RunEntity? ?: return
                val current = activity.run
                if (!activity.isSessionActive() || current == null || !activity.isRunMatchingStart(entity, current.startedAtEpochMs)) return
                activity.run = entity
                activity.updateActionButtons()
            }
            17 -> {
                // The workout picker heard a choice: the matching workout opens, else the examples are shown again.
                val activity = (target as VoiceQueryListener).activity
                if (first as Long != activity.speechGeneration || !activity.isSessionValid()) return
                if (second as String? != activity.sportType) return
                val choice = fourth as ActivityChoice?
                if (choice == null) {
                    activity.voiceStatusView?.text = activity.localizedText("not_heard", activity.voiceExamples())
                    return
                }
                activity.launchWorkout(choice.activity, !choice.draft, "slow_jog" == choice.activity, null)
            }
            THUMBNAIL -> loadThumbnail()
            15 -> {
                val activity = target as SportPreflightActivity
                val sheet = first as SheetDialog
                val token = fourth as Long
                if (!activity.isCurrentDialog(sheet, token)) return
                (second as android.view.ViewGroup).removeAllViews()
                activity.loadLocalRoutes(sheet, second as android.widget.LinearLayout, third as TextView, token)
            }
            23 -> {
                val fragment = target as ProfileFragment
                val row = first as View
                // The row must still show this request's data.
                if (!fragment.isAdded || row !== fragment.view && row.parent == null) return
                if (second as Long != fragment.summarySeq) return
                (fourth as Runnable).run()
            }
            PICKED -> {
                val activity = target as SportPreflightActivity
                val sheet = first as SheetDialog
                val token = third as Long
                val routeId = fourth as String?
                if (!activity.isCurrentDialog(sheet, token) || !activity.isSessionValid()) return
                if (!RouteUtils.setSelectedRoute(activity, activity.ownerId, activity.sportType, routeId)) {
                    (second as TextView?)?.text = LanguageStrings.localize(LanguageText.app, "路线选择未保存，请重试")
                    return
                }
                sheet.dismiss()
                activity.refreshState()
            }
            else -> throw IllegalStateException("ActionCallback kind $kind")
        }
    }

    /**
     * The share video's worker step: the finished file goes to its sink (first the request, second
     * the file, third the sink) while its record and account still match; else the error sink
     * (fourth) tells that they changed.
     */
    private fun handOverVideo() {
        val model = target as app.video.MapExportViewModel
        val request = first as Long
        val file = second as File?
        try {
            val record = model.offlineMap
            if (file == null || !file.isFile || record == null) throw java.io.IOException("video_missing")
            app.video.RunShareExporter.verifySnapshot(model.context, record,
                app.session.SessionManager(model.context), app.video.CancelCheck(model, request, 0))
            model.mainHandler.post(com.example.relay_apk.ui.DispatchRunnable(model, third, file, request, 3))
        } catch (e: Exception) {
            model.mainHandler.post(app.video.StatusTask(model, request, fourth as com.example.relay_apk.ui.MessageSink, 0))
        }
    }

    /** Stores the planned route for its owner, then tells the planner while the save is still the latest. */
    private fun saveRoute() {
        val activity = target as RoutePlannerActivity
        val version = first as Long
        val owner = second as String?
        val routesDir = third as File
        val route = fourth as Route
        val failure = try {
            val store = RouteStore(routesDir, owner, null, null)
            val id = store.saveNew(route)
            store.assignSport(id, activity.sport)
            null
        } catch (e: Exception) {
            e
        }
        activity.runOnUiThread {
            val token: FetchToken = activity.fetchToken
            if (version != token.version || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.saving = false
            if (failure == null) {
                activity.routeSaved = true
                activity.statusText.text = LanguageStrings.localize(LanguageText.app, "路线已保存到本地路线库")
            } else {
                activity.statusText.text = LanguageStrings.localize(LanguageText.app, "路线保存失败：") + (failure.message ?: "")
            }
            activity.refreshControls()
        }
    }

    /** A notification of the trainer: a bike or rower data record, a control point answer or a machine status. */
    private fun onMachineData() {
        val client = (target as GattCallback).connection
        val gatt = first as BluetoothGatt
        val uuid = third as UUID
        val value = fourth as ByteArray
        if (!TrainerGattClient.isCurrent(client, gatt, second as Long)) return
        when (uuid) {
            client.getServiceUuid() -> {
                // A record with more data to follow yields no sample until its last fragment.
                val sample = try {
                    client.randomSource.decode(value, SystemClock.elapsedRealtime())
                } catch (e: IllegalArgumentException) {
                    client.setError("invalid_machine_data")
                    return
                } ?: return
                client.sensorSource = sample
                client.publishState()
            }
            FitnessMachineParser.serviceUuidG -> {
                // The answer to a written command: 0x80, the command's opcode, the result (1 success).
                val session = client.generationState
                val pending = session.state as PendingCommand? ?: return
                if (value.size < 3 || (value[0].toInt() and 255) != 0x80 || (value[1].toInt() and 255) != (pending.bytes[0].toInt() and 255)) return
                session.state = null
                val success = value[2].toInt() == 1
                // Opcode 0 asks for control of the machine.
                if ((value[1].toInt() and 255) == 0) session.controlGranted = success
                if (success) {
                    // A confirmed target is the machine's own now (in the slots the status reads):
                    // resistance (0x04, 0.1 units), power (0x05, W), simulated grade (0x11, 0.01 %).
                    val sent = pending.bytes
                    fun int16(at: Int) = ((sent[at].toInt() and 255) or (sent[at + 1].toInt() shl 8)).toShort().toDouble()
                    when (sent[0].toInt() and 255) {
                        0x04 -> if (sent.size >= 3) client.targetPower = int16(1) * 0.1
                        0x05 -> if (sent.size >= 3) client.targetCadence = int16(1)
                        0x11 -> if (sent.size >= 5) client.targetResistance = int16(3) * 0.01
                    }
                    client.publishState()
                } else client.setError("control_point_result_" + (value[2].toInt() and 255))
            }
            FitnessMachineParser.serviceUuidH -> {
                // Status 0xFF: the machine took control back.
                if (value.isNotEmpty() && (value[0].toInt() and 255) == 0xFF) {
                    client.generationState.controlGranted = false
                    client.publishState()
                }
            }
        }
    }

    /**
     * The intercom microphone loop (its own thread): 20 ms PCM frames go to the forwarder while this
     * recorder is still the engine's and the capture condition holds.
     */
    private fun captureAudio() {
        val engine = target as IntercomAudioEngine
        val generation = first as Long
        val recorder = second as AudioRecord
        val condition = third as BooleanSupplier
        @Suppress("UNCHECKED_CAST")
        val forward = fourth as Consumer<ByteArray>
        // 640 bytes are 20 ms of 16 kHz mono 16-bit audio.
        val pcm = ByteArray(640)
        while (engine.recorder === recorder && engine.recordToken == generation && condition.asBoolean) {
            var read = 0
            while (read < pcm.size) {
                val n = recorder.read(pcm, read, pcm.size - read)
                if (n <= 0) break
                read += n
            }
            if (read < pcm.size) {
                // A recorder that stops delivering is released, unless another took its place.
                if (engine.recorder === recorder && engine.recordToken == generation) engine.releaseRecorder()
                return
            }
            forward.accept(pcm.copyOf())
        }
    }

    /** Stores the drawn route in the local route library of the draft's owner and sport. */
    private fun saveDrawnRoute() {
        val model = target as RouteDrawActivity.RouteDrawViewModel
        val context = first as Context
        val route = third as Route
        val failure = try {
            if (!model.isSessionValid(context)) throw java.io.IOException("账号或运动已切换，路线未保存")
            val store = RouteStore.create(context, model.accountId, model.sport)
            store.assignSport(store.saveNew(route), model.sport)
            null
        } catch (e: Exception) {
            e
        }
        // The ticket is confirmed once the route is stored, and given back when the save failed, so
        // the next save is not refused.
        val ticket = second as DeviceListCallback
        if (failure == null) model.saveTickets.confirmTicket(ticket)
        else synchronized(model.saveTickets) { model.saveTickets.inFlight = false }
        synchronized(model) {
            model.loading = false
            model.message = if (failure == null) LanguageStrings.localize(LanguageText.app, "路线已保存到本机路线库")
            else LanguageStrings.localize(LanguageText.app, "路线保存失败：") + (failure.message ?: "")
        }
        model.notifyUpdate()
    }

    /** Reads a gallery photo on the gallery's worker and shows it small on its row while the row still shows it. */
    private fun loadThumbnail() {
        val adapter = target as PhotoGalleryAdapter
        val owner = first as String?
        val photo = second as PhotoInfo
        val requestSeq = third as Long
        val holder = fourth as PhotoViewHolder
        val gallery = adapter.activity
        val bitmap = try {
            val image = PhotoStore(gallery).getPhoto(owner, photo.photoId)?.image
            RunPhotoGalleryActivity.decodeSampledBitmap(480, image)
        } catch (e: Exception) {
            null
        }
        gallery.runOnUiThread {
            if (bitmap == null) return@runOnUiThread
            if (requestSeq != gallery.requestSeq || holder.photoPath != photo.photoId || !gallery.isSessionValid()) {
                bitmap.recycle()
                return@runOnUiThread
            }
            holder.releaseBitmap()
            holder.bitmap = bitmap
            holder.imageView.setImageBitmap(bitmap)
        }
    }

    private companion object {
        const val PICKED = 1000
        const val THUMBNAIL = 1001
    }
}

/*
 * Runs one deferred callback, with kind choosing a branch that casts target and payload to the
 * types that branch expects. Most branches treat index as a generation or request token and return
 * early when it no longer matches the session or fragment, so stale results are dropped. The
 * run-review branches post a coach-review request, then turn its reply into numeric codes for the
 * session callback. Other branches forward results to an activity result registry, HiHealth calls
 * or a listener, or update Bluetooth, schedule and leaderboard UI.
 */
package app.plan

import app.ble.HeartRateBleManager
import app.entitlement.EntitlementResult
import app.ble2.RunGrowthCallback
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import status.PublicRegionCallback as JsonFields
import app.listener.ListenerHolder
import app.map.RecordSupport
import app.journey.TextJoiner as Toasts
import androidx.activity.result.ActivityResultRegistry as ResultRegistry
import app.ui.dialog.DialogBuilder
import app.ui4.FitnessDevicesFragment
import app.ui4.LeaderboardFragment
import app.ui4.RunDataUtils
import app.ui4.ScheduleLoadCallback
import android.app.Activity.RESULT_CANCELED
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.widget.TextView
import com.example.relay_apk.R
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult as NutritionSaveCallback
import app.plan.TrainingPlanUtils as RunReviewChecks
import com.huawei.hihealth.HiHealthKitApi
import com.huawei.hihealth.HiHealthKitExtendApi
import com.huawei.hihealth.listener.ResultCallback
import com.huawei.hihealthkit.auth.IAuthorizationListener
import java.io.Serializable
import org.json.JSONObject

/**
 * Deferred task; [kind] selects the action that [run] performs on [target] and [payload].
 */
class TaskRunnable(
  @JvmField val index: Int,
  @JvmField val kind: Int,
  @JvmField val target: Any?,
  @JvmField val payload: Any?
) : Runnable {
  /**
   * Places connection in target and listener in payload, so the caller must pass a kind whose
   * casts fit them.
   */
  constructor(connection: ServiceConnection?, listener: IAuthorizationListener?, index: Int, kind: Int) : this(index, kind, connection, listener)
  /**
   * Always builds a kind 9 task, which hands serializable and index to the holder's listener.
   */
  constructor(holder: ListenerHolder?, index: Int, serializable: Serializable?) : this(index, 9, holder, serializable)

  override fun run() {
    when (kind) { 
      // isCurrent is checked again after the entitlement is read; a denial reports code 9, and a
      // failure building the JSON body reports code 10 before anything is posted.
      0 -> {
        val session = target as RunSession
        if (!session.isCurrent(index)) return;
        val allowed = (payload as EntitlementResult).allowed
        val callback = session.callback
        if (!allowed) {
          callback.onResult(9, null)
          return
        }
        if (!session.isCurrent(index)) return;
        val body: JSONObject = try {
          val request = JSONObject().apply {
            put("domain", session.status)
            session.lastError?.let { put("activity_session_id", it) }
          }
          val merged = RecordSupport.withClientRequestId(session.pendingResult, request)
          // The merged body is stored in pendingResult before posting, so the next call to
          // withClientRequestId receives it as its first argument.
          session.pendingResult = merged
          merged
        } catch (e: Exception) {
          callback.onResult(10, null)
          return
        }
        session.api.postToSession(
          "/runs/${session.serverRunId}/coach-review",
          body,
          session.session.userId,
          session.session.token,
          DialogBuilder(session, index, 3)
        )
      }
      // A stale index is ignored; otherwise classifyError maps the payload text to a code.
      1 -> {
        val session = (target as DialogBuilder).target as RunSession
        if (!session.isCurrent(index)) return
        session.callback.onResult(RunSession.classifyError(payload as String), null)
      }
      2 -> {
        val relay = payload as JSONObject
        val session = (target as DialogBuilder).target as RunSession
        val currentIndex = index
        val serverRunId = session.serverRunId
        val callback = session.callback
        if (session.isCurrent(currentIndex)) {
          try {
            RunReviewChecks.checkRunIdentity(serverRunId, "run_id", relay)
            // The status "generating" reports code 3 and schedules a retry for the same index; a
            // missing status falls back to an empty string and counts as finished.
            if ("generating" == relay.optString("status", "")) {
              callback.onResult(3, null)
              RunSession.scheduleRetry(session, currentIndex)
            } else {
              // pendingResult is cleared before validation, so a reply that then fails validation
              // still leaves it null and reports code 10 below.
              session.pendingResult = null
              RunReviewChecks.checkRunIdentity(serverRunId, "run_id", relay)
              RunReviewChecks.validateCanonicalReview(serverRunId, relay)
              callback.onResult(1, relay)
            }
          } catch (dr: IllegalArgumentException) {
            callback.onResult(10, null)
          }
        }
      }
      // Same handling as kind 1, but the session is reached through a RunGrowthCallback.
      3 -> {
        val session = (target as RunGrowthCallback).target as RunSession
        if (!session.isCurrent(index)) return;
        session.callback.onResult(RunSession.classifyError(payload as String), null)
      }
      4 -> {
        val relay = target as ResultRegistry
        // A null synchronous value is dispatched as null.
        val livedataOrNull = (payload as NutritionSaveCallback<*>).value as Serializable?
        // The served registry drops a result with no key, keeps one with no callback yet under its
        // key, and delivers at most one result per launch.
        relay.dispatchResult(index, livedataOrNull)
      }
      5 -> {
        val relay = target as ResultRegistry
        val e = payload as IntentSender.SendIntentException
        // The sender failure travels as an extra on an intent-sender request intent, delivered as
        // RESULT_CANCELED under request code index.
        val intent = Intent()
          .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
          .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
        relay.dispatchResult(index, RESULT_CANCELED, intent)
      }
      6 -> {
        val callback = payload as ResultCallback
        HiHealthKitApi.k(index, target as HiHealthKitApi, callback)
      }
      7 -> {
        HiHealthKitApi.s(target as HiHealthKitApi, payload as IAuthorizationListener, index)
      }
      8 -> {
        HiHealthKitExtendApi.s(target as HiHealthKitExtendApi, payload as IAuthorizationListener, index)
      }
      9 -> {
        val connection = (target as ListenerHolder).listener
        connection.deliver(index, payload as Serializable?)
      }
      10 -> {
        val fragment = target as FitnessDevicesFragment
        val manager = payload as HeartRateBleManager?
        if (!fragment.isAdded || index != fragment.searchGeneration || fragment.smartRingSession !== manager || manager == null) {
          return
        }
        // The manager is disconnected and released before the fragment drops its reference, and
        // both status views then show localized text.
        manager.disconnect()
        manager.statusListener = null
        manager.releaseConnectionResources()
        fragment.smartRingSession = null
        fragment.heartRateStatus?.text = LanguageStrings.localize(LanguageText.current, "已验证心率来源 · 训练服务正在接管连接")
        fragment.setSmartRingStatus(
          R.color.teal_brand,
          "有效首心率已验证 · 训练服务正在接管连接"
        )
      }
      11 -> {
        val fragment = target as ScheduleLoadCallback
        val callback = payload as TextView
        // A result from an older planner generation is dropped; otherwise the text view is
        // re-enabled and a failure toast is shown.
        if (index != fragment.planner.generation) return
        callback.isEnabled = true
        val context = fragment.planner.requireContext()
        Toasts.show(
          LanguageText.current,
          "标记已读失败，请稍后重试",
          context,
          0
        )
      }
      12 -> {
        val fragment = target as LeaderboardFragment
        // Requiring busy as well as a matching revision lets only the first task for a revision
        // proceed, since busy is cleared next.
        if (index != fragment.revision || !fragment.busy) return
        fragment.busy = false
        (payload as androidx.appcompat.app.i).dismiss()
        fragment.publicStatus = null
        fragment.fetchPublicRegion()
        fragment.reloadRanking()
      }
      else -> {
        // Any kind not listed above, including negatives, lands here and expects a JsonFields
        // target whose owner is a LeaderboardFragment.
        val fragment = target as JsonFields
        val data = payload as JSONObject
        if (index != (fragment.owner as LeaderboardFragment).requestSeq) return
        val publicOptedIn = data.opt("privacy_opted_in")
        // Only a real Boolean sets publicStatus; a missing key or any other type leaves it null
        // and prompts a refresh.
        if (publicOptedIn is Boolean) {
          (fragment.owner as LeaderboardFragment).publicStatus = publicOptedIn
          (fragment.owner as LeaderboardFragment).updatePublicButton(null)
        } else {
          (fragment.owner as LeaderboardFragment).publicStatus = null
          (fragment.owner as LeaderboardFragment).updatePublicButton(
            "公开参榜状态未确认，请先刷新核对后再操作"
          )
        }
        // getBoolean throws JSONException when privacy_opted_in is missing, and that or any parse
        // failure is replaced by a localized error line; a true flag adds no suffix, while false
        // appends a localized note.
        try {
          val region = RunDataUtils.parseOwnRegion(
            data,
            (fragment.owner as LeaderboardFragment).loadRegions()
          )
          (fragment.owner as LeaderboardFragment).ownRegionText.text =
            LanguageStrings.localize(LanguageText.current, "我的参榜地区：") +
            (region?.displayName() ?: LanguageStrings.localize(LanguageText.current, "未设置")) +
            (if (data.getBoolean("privacy_opted_in")) "" else LanguageStrings.localize(
            LanguageText.current, "\n公开参榜未开启，设置地区不会开启它")
                      )
        } catch (ex: Exception) {
          (fragment.owner as LeaderboardFragment).ownRegionText.text = 
            LanguageStrings.localize(LanguageText.current, "本人参榜地区读取异常，请刷新")
        }
      }
    }
  }
}

/*
 * Bundles unrelated roles into one class: the integer kind, fixed at construction, picks the role,
 * and target holds the object that role works on. Constructors either take the target directly or
 * build it from kind, such as a main-looper Handler, an atomic counter, a state holder or a
 * HashSet. Each interface method casts target to the type its role needs, so calling a method
 * meant for another kind throws ClassCastException. Builder methods configure a kind-4
 * ContentInfo.Builder, and build wraps the result in a new kind-5 instance whose getters read the
 * ContentInfo.
 */
package app.compat

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat as AccessibilityNode
import app.accessibility.NodeProviderAdapter
import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.view.ContentInfo
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.k_2
import gpsRunnable.BinderProxy as BaseProxy
import binder.Parcels
import app.session.JsonCallback2 as JsonResponseListener
import com.example.relay_apk.ui.AnalyticsPrivacyActivity
import com.example.relay_apk.ui.InviteActivity
import com.example.relay_apk.ui.InviteSummary
import com.example.relay_apk.ui.UiActionRunnable
import com.example.relay_apk.ui.ActivityAction3
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.zab
import concurrent.PendingFuture
import contentapi.ContentInfoApi
import contentinfo.ContentInfoBuilder
import contentinfo.ContentInfoHolder
import contentinfo.ContentInfoSource
import errors.MatchException
import flow.DataStream
import flow.StateHolder
import flowinternal.Sentinels
import futures.FailureValue
import futures.ResolvableFutureBase
import gms.telemetry.client.ClientNotificationClient
import gms.telemetry.client.ClientTelemetryClient
import gms.telemetry.client.NotificationService
import gms.telemetry.client.TelemetryService
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import menu.MenuCallback
import menu.MenuModel
import menu.MenuPresenterCallback
import menu.SubMenuModel
import org.json.JSONObject
import app.ranking.RankFetcher
import app.task.BackgroundTask as PayloadRunnable
import store.DataState
import store.FinalState
import store.StaleState
import store.Store
import store.StoreState
import store.UninitializedState
import com.google.android.gms.tasks.TaskCompletionSource as TaskSource
import tianditu.ClientCallbacks
import tianditu.RemoteAction
import tianditu.RouteListener

// Behaviour depends on [kind]; [target] holds the state used by that kind.
open class ContentInfoCompat : ContentInfoSource, ContentInfoBuilder, RemoteAction, Store<Any?>,
  MenuPresenterCallback, MenuCallback, JsonResponseListener {
  /**
   * Fixed for the instance's life; accept, onError, onSuccess and toString branch on it.
   */
  val kind: Int
  /**
   * Mutable and nullable; kind 2 leaves it null, and most methods cast it without a null check.
   */
  var target: Any? = null

  constructor(kind: Int, target: Any?) {
    this.kind = kind
    this.target = target
  }

  constructor(client: RankFetcher, listener: RouteListener) : this(11, client)

  /**
   * requireNonNull throws before any field is set when callbacks is null.
   */
  constructor(callbacks: ClientCallbacks?) : this(10, Objects.requireNonNull(callbacks))

  /**
   * Any kind not listed below gets an empty HashSet, so for example kind 7 holds a new HashSet.
   */
  constructor(kind: Int) {
    this.kind = kind
    when (kind) {
      // Messages from an async handler are not held back by synchronization barriers on the main
      // looper.
      1 -> this.target = Handler.createAsync(Looper.getMainLooper())
      2 -> {}
      // The adapter receives this instance before target is assigned, so target is still null
      // during the adapter's constructor.
      6 -> this.target = NodeProviderAdapter(this)
      13 -> this.target = AtomicInteger(0)
      // Starts uninitialized, which updateState replaces with the first state it is given.
      14 -> this.target = StateHolder(UninitializedState.INSTANCE)
      else -> this.target = HashSet<Any>()
    }
  }

  constructor(initial: Boolean) : this(18, AtomicBoolean(initial))

  constructor(info: ContentInfo) : this(5, info)

  /**
   * Kind 4 holds a builder that setFlags, setLinkUri, setExtras and build all cast target to.
   */
  constructor(clip: ClipData, source: Int) : this(4, ContentInfoApi.newBuilder(clip, source))

  override fun getClip(): ClipData {
    return (target as ContentInfo).clip
  }

  /**
   * Sends target to the client's remote service as a binder transaction with code 1, then
   * completes result with null. Kind 16 sends a required parcelable to the notification service,
   * and other kinds send nullable TelemetryData to the telemetry service.
   */
  override fun accept(client: Any?, result: Any?) {
    val taskSource = result as TaskSource<Void>?
    when (kind) {
      16 -> {
        val proxy: BaseProxy = (client as ClientNotificationClient).getService() as NotificationService
        val parcel = Parcel.obtain()
        // The interface token goes first so the receiving side can check the descriptor before
        // reading the body.
        parcel.writeInterfaceToken(proxy.descriptor)
        val payload = target as android.os.Parcelable
        val marker = Parcels.MARKER
        // Presence flag 1 precedes the body, the same layout the other branch uses for non-null
        // data.
        parcel.writeInt(1)
        payload.writeToParcel(parcel, 0)
        try {
          // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the call does not wait
          // for the remote side.
          proxy.remote.transact(1, parcel, null, 1)
        } finally {
          // Recycled in finally, so the pooled parcel goes back even if transact throws, and in
          // that case result is never completed.
          parcel.recycle()
        }
        taskSource!!.setResult(null)
      }

      else -> {
        val proxy: BaseProxy = (client as ClientTelemetryClient).getService() as TelemetryService
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        val marker = Parcels.MARKER
        val telemetry = target as TelemetryData?
        if (telemetry == null) {
          // Flag 0 with no body lets the remote side read a null TelemetryData.
          parcel.writeInt(0)
        } else {
          parcel.writeInt(1)
          telemetry.writeToParcel(parcel, 0)
        }
        try {
          proxy.remote.transact(1, parcel, null, 1)
        } finally {
          parcel.recycle()
        }
        taskSource!!.setResult(null)
      }
    }
  }

  /**
   * Closing a submenu closes the whole menu tree from its root, and then the presenter's callback
   * e, if any, is told.
   */
  override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
    if (menu is SubMenuModel) {
      menu.parentMenu.getRootMenu().close(false)
    }
    val callback = (target as k_2).e
    callback?.onCloseMenu(menu, allMenusAreClosing)
  }

  override fun build(): ContentInfoHolder {
    // Wraps the built ContentInfo in a kind-5 instance so getClip, getFlags and getSource can read
    // it.
    return ContentInfoHolder(ContentInfoCompat((target as ContentInfo.Builder).build()))
  }

  override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
    // The served ActionMenuView keeps its item click listener private, so none is reached here.
    target as ActionMenuView
    return false
  }

  override fun onOpenSubMenu(menu: MenuModel): Boolean {
    val presenter = target as k_2
    // The presenter's own menu c is never reported as an opened submenu, and its callback is not
    // consulted.
    if (menu === presenter.c) {
      return false
    }
    (menu as SubMenuModel).menuItem!!
    val callback = presenter.e
    return callback?.onOpenSubMenu(menu) ?: false
  }

  override fun getFlags(): Int {
    return (target as ContentInfo).flags
  }

  override fun onMenuModeChange(menu: MenuModel) {
    // The served ActionMenuView keeps its menu callback private, so the change goes to none.
    target as ActionMenuView
  }

  override suspend fun update(transform: suspend (Any?) -> Any?): Any? {
    return (target as Store<Any?>).update { transform(it) }
  }

  override fun getContentInfo(): ContentInfo {
    return target as ContentInfo
  }

  override fun setLinkUri(uri: Uri?) {
    ContentInfoApi.setLinkUri(target as ContentInfo.Builder, uri)
  }

  override fun getSource(): Int {
    return (target as ContentInfo).source
  }

  override val data: DataStream<Any?>
    get() = (target as Store<Any?>).data

  override fun setFlags(flags: Int) {
    ContentInfoApi.setFlags(target as ContentInfo.Builder, flags)
  }

  open fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNode? {
    return null
  }

  open fun findFocus(focus: Int): AccessibilityNode? {
    return null
  }

  /**
   * The message is ignored; kind 27 posts action 1 to AnalyticsPrivacyActivity, and any other kind
   * posts action 8 to InviteActivity.
   */
  override fun onError(message: String?) {
    when (kind) {
      27 -> {
        val action = UiActionRunnable(1, this)
        (target as AnalyticsPrivacyActivity).runOnUiThread(action)
      }

      else -> {
        val action = UiActionRunnable(8, this)
        (target as InviteActivity).runOnUiThread(action)
      }
    }
  }

  override fun onSuccess(response: JSONObject?) {
    when (kind) {
      27 -> {
        val action = PayloadRunnable(this, 24, response)
        (target as AnalyticsPrivacyActivity).runOnUiThread(action)
      }

      else -> {
        val summary: InviteSummary
        try {
          // Malformed JSON goes through onError, posting the error action and returning without a
          // summary.
          summary = InviteSummary.fromJson(response)
        } catch (e: IllegalArgumentException) {
          onError("invalid invite")
          return
        }
        val action = ActivityAction3(this, 5, summary)
        (target as InviteActivity).runOnUiThread(action)
      }
    }
  }

  open fun currentState(): StoreState? {
    return (target as StateHolder).current() as StoreState?
  }

  open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
    return false
  }

  /**
   * The compare-and-set succeeds only while the future's value is null, so a second call or an
   * earlier completion leaves it untouched and only the winner runs complete.
   */
  open fun setException(e: Exception) {
    val future = target as PendingFuture
    val failure = FailureValue(e)
    if (ResolvableFutureBase.atomicHelper.casValue(future, null, failure)) {
      ResolvableFutureBase.complete(future)
    }
  }

  // Replaces the stored state unless it is final or a newer data state; retries until the swap succeeds.
  open fun updateState(newState: StoreState) {
    // If another thread changes the holder between the read and the swap, compareAndSet fails and
    // the choice is made again against the newer state.
    do {
      val holder = target as StateHolder
      var expected = holder.current()
      val current = expected as StoreState?
      var updated: Any? = when {
        current is StaleState || current == UninitializedState.INSTANCE -> newState
        // A DataState at version 3 is replaced by version 5 but kept against version 3 or lower,
        // so ties keep the current one.
        current is DataState -> if (newState.version > current.version) newState else current
        current is FinalState -> current
        else -> throw MatchException(0)
      }
      // Both sides of the swap use the sentinel form of null, not null itself.
      val nullMarker = Sentinels.NULL
      if (expected == null) {
        expected = nullMarker
      }
      if (updated == null) {
        updated = nullMarker
      }
    } while (!holder.compareAndSet(expected, updated))
  }

  override fun setExtras(extras: Bundle?) {
    ContentInfoApi.setExtras(target as ContentInfo.Builder, extras)
  }

  override fun toString(): String {
    // Only kind 5 prints the wrapped ContentInfo, and other kinds use the default Object form.
    return when (kind) {
      5 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
      else -> super.toString()
    }
  }

  companion object {
    /**
     * Volatile so a write from one thread is seen by other threads without locking.
     */
    @Volatile
    @JvmField
    var instance: ContentInfoCompat? = null
  }
}

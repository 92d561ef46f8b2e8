/*
 * One class plays several callback roles, and the constructor's kind picks how some of them
 * behave. Component creation and result mapping branch on kind, while inset handling and the
 * entitlement and status callbacks ignore it.
 */
package com.example.relay_apk.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.ble.ConnectionState
import app.ble.StatusListener
import app.entitlement.EntitlementListener
import app.entitlement.EntitlementResult
import com.google.android.material.textfield.w_2
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.installations.FirebaseInstallationsRegistrar
import com.google.firebase.platforminfo.DefaultUserAgentPublisher
import tasks.ResultMapper
import tasks.TaskResult

class CallbackAdapter(val kind: Int) : OnApplyWindowInsetsListener, w_2, ComponentFactory<Any>, ResultMapper, EntitlementListener, StatusListener {
  override fun create(container: ComponentContainer): Any = when (kind) {
    // Kind 6 runs the factory of the first component the installations registrar declares, and the
    // !! throws if that factory returns null. Any other kind builds the user-agent publisher
    // component.
    INSTALLATIONS_KIND -> FirebaseInstallationsRegistrar().components[0].factory.create(container)!!
    else -> DefaultUserAgentPublisher.component().factory.create(container)
  }

  /**
   * Copies the system-bar insets into the view's padding, replacing any padding set earlier, and
   * returns the same insets object.
   */
  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat { val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); return insets }
  /**
   * Kind 12 maps every result to 403 whatever its content, and every other kind maps to -1.
   */
  override fun map(result: TaskResult): Any = when(kind) { EVENT_KIND -> 403; else -> -1 }
  override fun onResult(result: EntitlementResult) = Unit
  override fun onStatus(sensorState: ConnectionState, status: String) { sensorState.toString() }

  private companion object {
    const val INSTALLATIONS_KIND = 6
    const val EVENT_KIND = 12
  }
}

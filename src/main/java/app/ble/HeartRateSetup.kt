/*
 * Handles the outcome of service discovery for a HeartRateBleManager by choosing a heart-rate
 * endpoint and then enabling notifications on it. The endpoint is either the standard measurement
 * characteristic or a smart ring notify/write pair from the F618 service. Broadcast mode considers
 * only the standard service, while long-scan and reconnect modes accept only the smart ring
 * profile. The chosen objects are handed back through the shared Ref holders, some owner fields
 * and owner.activeSession. Failures go to owner.failAndRetry, with a retry flag that separates
 * transient errors from profile mismatches.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The Ref holders act as outputs shared with whoever created this object; invoke fills them with
 * the notify characteristic, its descriptor, the notify UUID and the ring session.
 */
class HeartRateSetup(
    private val owner: HeartRateBleManager,
    private val gatt: BluetoothGatt,
    private val device: BluetoothDevice,
    private val status: Int,
    private val sessionId: Long,
    private val reconnectMode: Boolean,
    private val targetNotifyCharacteristic: Ref.ObjectRef<Any?>,
    private val targetNotifyDescriptor: Ref.ObjectRef<Any?>,
    private val targetWriteType: Ref.ObjectRef<Any?>,
    private val smartRingAssembly: Ref.ObjectRef<Any?>,
    private val callbackDeviceName: String?,
) : () -> Unit {
    override fun invoke() {
        when {
            // When discovery failed, onAuthenticationFailure gets the first chance to handle it;
            // only a false return leads to a retryable failure report.
            status != BluetoothGatt.GATT_SUCCESS -> if (!owner.onAuthenticationFailure(
                    device, sessionId, status
                )
            ) {
                owner.failAndRetry(
                    "无法发现心率服务（stage=services，gattStatus=$status）",
                    retryOnFailure = true,
                    userRequested = false,
                )
            }
            else -> {
                // Either service may be absent, so the lookups below stay nullable until an
                // endpoint is chosen.
                val standardService = gatt.getService(HeartRateBleManager.HEART_RATE_SERVICE)
                val f618Service = gatt.getService(HeartRateBleManager.GARMIN_HEART_RATE_SERVICE)
                val standardHrm = standardService?.getCharacteristic(
                    HeartRateBleManager.HEART_RATE_MEASUREMENT
                )
                // gattCandidates is null when the F618 service is missing, which later leaves
                // selection null. Each entry records whether the characteristic has a CCCD.
                val gattCandidates = f618Service?.characteristics?.map {
                    BleGattCandidate(
                        uuid = it.uuid.toString(),
                        properties = it.properties,
                        hasCccd = it.getDescriptor(HeartRateBleManager.CLIENT_CHARACTERISTIC_CONFIG) != null,
                    )
                }
                val standardPrimaryProperties = standardHrm?.properties
                val standardCccdPresent = standardHrm
                    ?.getDescriptor(HeartRateBleManager.CLIENT_CHARACTERISTIC_CONFIG) != null
                // In broadcast mode the F618 service is ignored. The standard measurement
                // qualifies only if it supports notify and has a CCCD, and a missing
                // characteristic counts as not qualifying.
                val endpointSelection = if (owner.broadcastMode) {
                    val standardOk = standardPrimaryProperties?.let {
                        (it and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                            standardCccdPresent
                    } ?: false
                    if (standardOk) {
                        Choice(
                            kind = GattEndpointKind.STANDARD_HRS,
                            ring = null,
                        )
                    } else {
                        Choice(
                            kind = GattEndpointKind.NONE,
                            detail = "standard_HRS=missing_notify_or_CCCD",
                        )
                    }
                } else {
                    // selection is null without an F618 service; otherwise it holds either an
                    // error string or the chosen notify and write UUIDs with a write kind.
                    val selection = gattCandidates?.let { candidates ->
                        // UUIDs are compared in lower case; duplicates make the ring profile ambiguous.
                        val normalized = candidates.map {
                            BleGattCandidate(
                                uuid = it.uuid.lowercase(Locale.ROOT),
                                properties = it.properties,
                                hasCccd = it.hasCccd,
                            )
                        }
                        // Example: two characteristics both reporting
                        // 0000b001-0000-1000-8000-00805f9b34fb, including ones differing only in
                        // letter case, give a set of size 1 against a list of size 2. The profile
                        // is then rejected as duplicate_uuid.
                        if (normalized.map { it.uuid }.toSet().size != normalized.size) {
                            RingProfileSelection(error = "duplicate_uuid")
                        } else {
                            // Only notifiable characteristics with a CCCD are offered to
                            // SensorUtil.findByAddress with the b001 UUID; a null result becomes
                            // missing_or_ambiguous_notify.
                            val notifyCandidate = SensorUtil.findByAddress(
                                "0000b001-0000-1000-8000-00805f9b34fb",
                                normalized.filter {
                                    (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                                        it.hasCccd
                                },
                            )
                            if (notifyCandidate == null) {
                                RingProfileSelection(error = "missing_or_ambiguous_notify")
                            } else {
                                // Write candidates need WRITE or WRITE_NO_RESPONSE but no CCCD; a
                                // null result from the b002 lookup becomes
                                // missing_or_ambiguous_write.
                                val writeCandidate = SensorUtil.findByAddress(
                                    "0000b002-0000-1000-8000-00805f9b34fb",
                                    normalized.filter {
                                        (it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
                                    },
                                )
                                if (writeCandidate == null) {
                                    RingProfileSelection(error = "missing_or_ambiguous_write")
                                } else {
                                    // A characteristic with both write properties gets DEFAULT, so
                                    // acknowledged writes win over no-response writes.
                                    val writeKind = if (
                                        (writeCandidate.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                                    ) {
                                        CharacteristicWriteKind.DEFAULT
                                    } else {
                                        CharacteristicWriteKind.NO_RESPONSE
                                    }
                                    RingProfileSelection(
                                        notifyUuid = notifyCandidate.uuid,
                                        writeUuid = writeCandidate.uuid,
                                        writeKind = writeKind,
                                    )
                                }
                            }
                        }
                    }
                    when {
                        // Outside broadcast mode a valid ring profile wins. The standard service
                        // is only a fallback, and its detail keeps the reason the ring profile was
                        // rejected.
                        selection != null && selection.error == null -> Choice(
                            kind = GattEndpointKind.SMART_RING,
                            ring = selection,
                        )
                        // Example: an F618 service without a b001 notify characteristic, plus a
                        // notifiable standard measurement with a CCCD, yields STANDARD_HRS with
                        // detail F618=missing_or_ambiguous_notify; fallback=standard_HRS.
                        standardPrimaryProperties?.let {
                            (it and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                                standardCccdPresent
                        } == true -> Choice(
                            kind = GattEndpointKind.STANDARD_HRS,
                            ring = null,
                            detail = selection?.error?.let { "F618=$it; fallback=standard_HRS" },
                        )
                        else -> Choice(
                            kind = GattEndpointKind.NONE,
                            detail = selection?.error?.let { "F618=$it; HRS=unavailable" }
                                ?: "HRS=missing_notify_or_CCCD; F618=absent",
                        )
                    }
                }
                // In long-scan or reconnect mode any kind other than SMART_RING skips this block,
                // including a usable STANDARD_HRS. These cases end in the non-retryable
                // ring_profile_required failure below.
                if (!((owner.longScanMode || reconnectMode) && endpointSelection.kind != GattEndpointKind.SMART_RING)) {
                    when (endpointSelection.kind) {
                        // NONE fails without retry; outside broadcast mode the message carries the
                        // selection detail.
                        GattEndpointKind.NONE -> owner.failAndRetry(
                            if (owner.broadcastMode) {
                                "此设备未提供标准蓝牙心率服务（180D/2A37 Notify/2902），请确认广播模式"
                            } else {
                                "心率服务不匹配（stage=characteristics，${endpointSelection.detail}），未启动测量"
                            },
                            retryOnFailure = false,
                            userRequested = false,
                        )
                        GattEndpointKind.SMART_RING, GattEndpointKind.STANDARD_HRS -> {
                            val ringProfile = endpointSelection.ring
                            val selectedNotify = when (endpointSelection.kind) {
                                GattEndpointKind.STANDARD_HRS -> standardHrm
                                // Both !! operands are non-null here, because SMART_RING is chosen
                                // only from an error-free selection, and that selection exists
                                // only when f618Service was found. UUID.fromString accepts the
                                // lower-cased string.
                                GattEndpointKind.SMART_RING -> f618Service!!.getCharacteristic(UUID.fromString(ringProfile!!.notifyUuid))
                                GattEndpointKind.NONE -> null
                            }
                            val selectedNotifyDescriptor = selectedNotify?.getDescriptor(
                                HeartRateBleManager.CLIENT_CHARACTERISTIC_CONFIG
                            )
                            // The chosen characteristic is checked again for notify and a CCCD,
                            // since the ring lookup by UUID can return null. This check happens
                            // before any ref or session is set.
                            if (selectedNotify == null || selectedNotifyDescriptor == null ||
                                (selectedNotify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                            ) {
                                owner.failAndRetry(
                                    "设备未提供可用的心率通知，Smart Ring 协议尚未匹配",
                                    retryOnFailure = false,
                                    userRequested = false,
                                )
                            } else {
                                // Both kinds fill the refs, but only the standard service also
                                // sets the owner's notifyCharacteristic and notifyDescriptor.
                                targetNotifyCharacteristic.element = selectedNotify
                                targetNotifyDescriptor.element = selectedNotifyDescriptor
                                if (endpointSelection.kind == GattEndpointKind.STANDARD_HRS) {
                                    owner.notifyCharacteristic = selectedNotify
                                    owner.notifyDescriptor = selectedNotifyDescriptor
                                }
                                if (endpointSelection.kind == GattEndpointKind.SMART_RING) {
                                    // For a smart ring the write characteristic must resolve
                                    // before a session is made; if it is missing, the return skips
                                    // enabling notifications.
                                    val selectedWrite = f618Service!!.getCharacteristic(
                                        UUID.fromString(ringProfile!!.writeUuid)
                                    )
                                    if (selectedWrite == null) {
                                        owner.failAndRetry(
                                            "Smart Ring 写入特性不匹配，未启动测量",
                                            retryOnFailure = false,
                                            userRequested = false,
                                        )
                                        return
                                    }
                                    targetWriteType.element = selectedNotify.uuid
                                    val selectedWriteType = if (ringProfile.writeKind == CharacteristicWriteKind.DEFAULT) {
                                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                    } else {
                                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                    }
                                    // The RingSession wraps the write characteristic and is stored
                                    // both in smartRingAssembly and as owner.activeSession.
                                    // callbackDeviceName must be non-null here, because the !!
                                    // throws otherwise. When CharacteristicCheck receives this
                                    // same ref, a stored session stops it forwarding standard
                                    // measurements.
                                    smartRingAssembly.element = RingSession(
                                        owner = owner,
                                        gatt = gatt,
                                        characteristic = selectedWrite,
                                        writeType = selectedWriteType,
                                        sessionId = sessionId,
                                        address = callbackDeviceName!!,
                                        sportType = owner.pendingValue,
                                    ).also { owner.activeSession = it }
                                }
                                // setCharacteristicNotification only turns on local delivery of
                                // notifications. The CCCD write below is what asks the device to
                                // send them, so both steps are required.
                                if (!gatt.setCharacteristicNotification(selectedNotify, true)) {
                                    owner.failAndRetry(
                                        "无法开启心率通知",
                                        retryOnFailure = true,
                                        userRequested = false,
                                    )
                                } else {
                                    // On Android 13+ writeDescriptor returns a status code. Older
                                    // versions return a boolean, mapped here to GATT_SUCCESS or
                                    // GATT_FAILURE so one comparison serves both.
                                    val descriptorWriteStatus = if (Build.VERSION.SDK_INT >=
                                        Build.VERSION_CODES.TIRAMISU
                                    ) {
                                        gatt.writeDescriptor(
                                            selectedNotifyDescriptor,
                                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                                        )
                                    } else {
                                        @Suppress("DEPRECATION")
                                        run {
                                            selectedNotifyDescriptor.value =
                                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                            if (gatt.writeDescriptor(selectedNotifyDescriptor)) {
                                                BluetoothGatt.GATT_SUCCESS
                                            } else {
                                                BluetoothGatt.GATT_FAILURE
                                            }
                                        }
                                    }
                                    // This only reports whether the request was started; the
                                    // device's answer arrives later in the descriptor-write
                                    // callback. Subscription failures pass retryOnFailure = true, while
                                    // profile mismatches pass false.
                                    if (descriptorWriteStatus != BluetoothGatt.GATT_SUCCESS) {
                                        owner.failAndRetry(
                                            "无法订阅心率数据",
                                            retryOnFailure = true,
                                            userRequested = false,
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached only in long-scan or reconnect mode when the choice was not
                    // SMART_RING; no retry is requested.
                    owner.failAndRetry(
                        "本款戒指协议未匹配（stage=characteristics，reason=ring_profile_required），未启动测量",
                        retryOnFailure = false,
                        userRequested = false,
                    )
                }
            }
        }
    }
}

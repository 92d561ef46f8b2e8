package app.coroutine

/** The state of a stored value: read (with its version), failed to read, or closed for good. */
sealed class RemoteCall(@JvmField val version: Int)

/** The value was read: its data, the data's hash and the version it was read at. */
class BluetoothAction(@JvmField val value: Any?, @JvmField val hashCode: Int, version: Int) : RemoteCall(version)

/** Reading failed with cause; the version is that of the last write, or -1. */
class Appointment(@JvmField val cause: Throwable, version: Int) : RemoteCall(version)

/** The store is closed; its state no longer changes. */
class PlanManager(@JvmField val cause: Throwable) : RemoteCall(Int.MAX_VALUE)

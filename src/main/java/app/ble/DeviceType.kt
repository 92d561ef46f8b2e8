package app.ble

/** Ring protocol variant: LUCKRING, or the older public device-type form. */
enum class DeviceType { LUCKRING, LEGACY_PUBLIC }

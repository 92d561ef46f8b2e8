// Stand-in for the glasses SDK's GlassPermission: the rights an app asks the companion app for, by name.
package com.qualerix.sprite.aiapp.externalapp.auth

enum class GlassPermission(val permission: String) {
    DEVICE_MANAGE("device_manage"),
    CAMERA("camera"),
    MEDIA("media"),
    MICROPHONE("microphone"),
}

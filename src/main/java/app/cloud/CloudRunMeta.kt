package app.cloud

import com.example.relay_apk.ui.RunShareHelper
import org.json.JSONObject

/** Share facts of a cloud run: the device names the upload listed in its share context. */
class CloudRunMeta(@JvmField val shareDeviceNamesJson: String?) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): CloudRunMeta {
            val devices = json.optJSONObject("share_context")?.optJSONArray("device_names")
            return CloudRunMeta(devices?.let { RunShareHelper.normalizeDeviceNames(it.toString()) })
        }
    }
}

package sharing

/** Review status labels when resource strings are off. */
object ShareLabels {
    @JvmStatic fun statusLabel(status: String?): String = when (status) {
        "rejected" -> "未通过"
        "submitted" -> "已提交"
        "reviewing" -> "审核中"
        "approved" -> "已通过"
        else -> "未知"
    }
}

package app.backup

/** The ranges a local backup, restore or clear covers, in the order the scope dialog lists them. */
enum class BackupCategory(@JvmField val label: String) {
    ACTIVITIES("运动记录、轨迹与照片"),
    ROUTES("本机路线"),
    ROADBOOKS("路书"),
    MAPS("离线地图"),
    PREFERENCES("个人设置、装备与户外目标"),
    THRESHOLDS("训练阈值草稿")
}

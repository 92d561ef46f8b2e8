package common

/** Which recorded sports the coach service accepts for upload. */
object SportTypes {
    private val uploadable = setOf("running", "trail_running", "cycling", "hiking", "walking", "citywalk", "rowing")

    @JvmStatic fun isUploadable(sportType: String?): Boolean = sportType != null && sportType in uploadable
}

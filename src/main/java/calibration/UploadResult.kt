package calibration

/** How one batch upload of calibration events ended: keep draining, try later, or give up. */
enum class UploadResult { SUCCESS, RETRY, STOP }

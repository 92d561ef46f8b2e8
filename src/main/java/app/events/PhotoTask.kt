package app.events

/** Product data of a transport event: the product id it is reported under. */
data class PhotoTask(val productId: Int)
